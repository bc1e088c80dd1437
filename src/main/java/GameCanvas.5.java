/*
 * Draws a state-driven game screen and builds the enemy wave for the current world and stage.
 * loadImages loads any NPC sprites that are still null for the current world, resets npcOffset and
 * scrollX, and then calls spawnNpcs for group 0. spawnNpcs reads rows from frameTable and per-type
 * stats from collisionGrid and turns them into Cell objects in enemies. paint branches on the
 * state byte: splash, loading bar, menu, scrolling text, exit dialog, play field, pause and result
 * screens. The play branch relies on scrollX, tile sizes and the enemy arrays that spawnNpcs
 * fills.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
	/**
	 * Starts at -2, the splash screen. paint maps -1 to the loading bar, 0 to the title, 1 to the
	 * menu, 2 to play, 7 to the exit dialog, 8 to the scrolling text and 9 to the loading text;
	 * the other values draw the frame or result screens.
	 */
	private byte state = -2;
	private boolean running;
	private int speed = 1;
	private int tick = 0;
	private int screenWidth = getWidth();
	private int screenHeight = getHeight();
	/**
	 * Computed once when the object is built. For example, a 240x320 canvas gives (320-240)/2 =
	 * 40.
	 */
	private int offsetY = (screenHeight - screenWidth) / 2;
	private int scrollOffset = 0;
	private boolean gameOver = false;
	boolean active = true;
	byte mode = 0;
	private boolean isSpecial = false;
	private boolean facingLeft;
	private boolean bossActive;
	/**
	 * MIDP constants: system face, plain style, large size.
	 */
	private Font largeFont = Font.getFont(0, 0, 16);
	private Font defaultFont = Font.getDefaultFont();
	private byte bossPhase;
	private byte bonusCount;
	private byte aimX;
	private byte aimY;
	private Image hpBarImage;
	private Image digitImage;
	private int barWidth;
	private int barHeight;
	private int cursorStep;
	private Random random = new Random();
	public byte world = 1;
	public byte stage = 1;
	private TileMap tileMap = new TileMap();
	private GameImages gameImages = new GameImages();
	private Image cornerImage;
	private Image topEdgeImage;
	private Image bottomEdgeImage;
	private Image leftEdgeImage;
	private Image rightEdgeImage;
	private int blockCount;
	private Image backImage;
	private Image[] digitImages = new Image[2];
	private Image iconImage;
	private Image arrowImage;
	private Image buttonImage;
	private int menuY;
	private byte fadeStep = 0;
	private Image cloudImage;
	private Image groundImage;
	private int menuWidth;
	private int menuHeight;
	private Image pointImage;
	private byte hintIndex;
	private byte blinkOn;
	private boolean soundEnabled;
	private MidiPlayer sound = new MidiPlayer();
	private byte musicTrack;
	private boolean blinkOn2;
	private boolean blinkOff;
	private Image bannerImage2;
	private Image hpBg;
	private Image hudBg;
	private int menuScroll = 0;
	private TextLayout speechBox;
	private int bestScore;
	private int brickHeight;
	private int[] enemyX = new int[15];
	private boolean flashing2;
	private byte blinkTimer2;
	private Image gameOverImage;
	private Image[] pulseImages = new Image[2];
	private byte bossPhase2;
	/**
	 * Indexed [world-1][stage-1][row]. Each row holds tile row, tile column and NPC type. A tile
	 * row of -1 ends the list early.
	 */
	private int[][][][] frameTable;
	/**
	 * Indexed by NPC type. Columns 0 to 5 are passed in order into the Cell constructor, starting
	 * with hit points.
	 */
	private int[][] collisionGrid;
	private Image[] moveImages;
	private Image[] idleImages;
	private Image[] attackImages;
	private Image[] hurtImages;
	private Image[] buttonImages;
	private Image[] dieFrames;
	private Image healthBar;
	private Cell[] enemies;
	private byte[] hitTimers_h;
	private byte[] enemyFlags;
	private byte[] enemyFrames;
	private byte[] deadTimers;
	private byte stageIndex;
	private byte scrollSegment;
	private byte segmentLength;
	/**
	 * cellTypes[g] is the highest number of NPCs that spawn group g creates.
	 */
	private byte[] cellTypes;
	private byte npcOffset;
	private byte currentStep;
	private byte effectCount;
	private Image effectImage;
	private int[][] effects;
	private int energy;
	private int camZ;
	private int score2;
	private int baseY;
	private int scrollX;
	private int floorScroll;
	private boolean hitFlag;
	private int attackRow;

	/**
	 * Each image slot is loaded only while it is null, so later calls reuse images already in
	 * memory. The first failing createImage skips all remaining loads and also the spawn at the
	 * end.
	 */
	private void loadImages() {
		try {
			int npcCount = 0;
			// npcCount is how many NPC indices get sprites. A world outside 1 to 4 leaves it at 0,
			// so only the fire images and the shared images load.
			switch (world) {
			case 1:
				npcCount = 4;
				break;
			case 2:
				for (int i = 0; i < 2; i++) {
					if (pulseImages[i] == null) {
						// The two rain frames are only needed in world 2, where paint tiles them
						// over the play field.
						pulseImages[i] = Image.createImage("/img/rain" + i + ".png");
					}
				}
				npcCount = 3;
				break;
			case 3:
				npcCount = 4;
				break;
			case 4:
				npcCount = 5;
				break;
			}

			for (int i = 0; i < npcCount; i++) {
				// Indices 3, 5 and 6 get no stop image. Index 3 is still in range for worlds 1, 3
				// and 4.
				if (i != 3 && i != 5 && i != 6 && idleImages[i] == null) {
					idleImages[i] = Image.createImage(
							new StringBuffer("/img/npc/npc_").append(i)
									.append("_stop.png").toString());
				}
				if (attackImages[i] == null) {
					attackImages[i] = Image.createImage(
							new StringBuffer("/img/npc/npc_").append(i)
									.append("_fight.png").toString());
				}
				if (i != 6) {
					if (hurtImages[i] == null) {
						hurtImages[i] = Image
								.createImage(new StringBuffer(
										"/img/npc/npc_").append(i)
										.append("_by_attack.png").toString());
					}
					if (moveImages[i] == null) {
						moveImages[i] = Image
								.createImage(new StringBuffer(
										"/img/npc/npc_").append(i)
										.append("_move.png").toString());
					}
				}
			}

			// fire_0 and fire_1 are loaded for every world.
			for (int i = 0; i < 2; i++) {
				if (buttonImages[i] == null) {
					buttonImages[i] = Image.createImage("/img/npc/fire_" + i + ".png");
				}
			}

			// The six frames are loaded only for world 4.
			if (world == 4) {
				for (int i = 0; i < 6; i++) {
					if (dieFrames[i] == null) {
						dieFrames[i] = Image
								.createImage(new StringBuffer(
										"/img/npc/the_fire_").append(i)
										.append(".png").toString());
					}
				}
			}

			if (healthBar == null) {
				healthBar = Image.createImage("/img/npc/npc_1_fire.png");
			}
			if (effectImage == null) {
				effectImage = Image.createImage("/img/HP_start.png");
			}
			// Both are reset so that group 0 reads frameTable from its first row and x positions
			// are measured from scroll 0.
			npcOffset = 0;
			scrollX = 0;
			spawnNpcs(world, stage, (byte) 0);
		} catch (Exception e) {
			System.out.println("load npc err");
			return;
		}
	}

	/**
	 * Fills enemies[0..n-1] with new Cell objects, where n is at most cellTypes[groupIndex]. Rows
	 * are read from frameTable starting at npcOffset. Slots past n are left as they were.
	 */
	private void spawnNpcs(byte world, byte stage, byte groupIndex) {
		try {
			// The loop stops at the group size or at the first row whose tile row is -1, whichever
			// comes first.
			for (byte npcIndex = 0; npcIndex < cellTypes[groupIndex]; npcIndex++) {
				if (frameTable[world - 1][stage - 1][npcIndex + npcOffset][0] == -1) {
					break;
				}
				// Screen x equals map column minus scrollX, times tile width. For example, column
				// 12 with scrollX 4 and tileWidth 10 gives (12-4)*10 = 80.
				int npcX = (frameTable[world - 1][stage - 1][npcIndex + npcOffset][1] - scrollX) * tileMap.tileWidth;
				// The +60 puts tile row 0 just below the 60-pixel HUD band that the play screen
				// draws at the top.
				int npcY = frameTable[world - 1][stage - 1][npcIndex + npcOffset][0] * tileMap.tileHeight + 60;
				// The per-slot timers are cleared so a reused slot does not carry timers over from
				// the previous enemy.
				hitTimers_h[npcIndex] = 0;
				enemyFrames[npcIndex] = 0;
				deadTimers[npcIndex] = 0;
				enemyFlags[npcIndex] = 0;
				byte npcType;
				byte creNumFram2;
				boolean nextLevel;
				byte creNum2;
				// types 13 and 14 are variants of types 2 and 4
				if ((creNum2 = (byte) frameTable[world - 1][stage - 1][npcIndex + npcOffset][2]) == 13) {
					npcType = 2;
					creNumFram2 = 1;
					nextLevel = true;
				} else if (creNum2 == 14) {
					npcType = 4;
					creNumFram2 = 1;
					nextLevel = true;
				} else {
					npcType = (byte) frameTable[world - 1][stage - 1][npcIndex + npcOffset][2];
					creNumFram2 = 2;
					nextLevel = false;
				}
				// The stats row is chosen by the resolved type, so 13 and 14 share the stats of 2
				// and 4.
				int hp = collisionGrid[npcType][0];
				byte numberCre = (byte) collisionGrid[npcType][1];
				int monsNumFrai = collisionGrid[npcType][2];
				byte k = (byte) collisionGrid[npcType][3];
				byte txSkill = (byte) collisionGrid[npcType][4];
				int dpSkill = collisionGrid[npcType][5];
				byte direction;
				// Types 5, 6 and 7 always get direction 0. Math.abs(Integer.MIN_VALUE) stays
				// negative, but its remainder by 2 is 0, so the random branch always yields 0 or
				// 1.
				if (npcType == 5 || npcType == 6 || npcType == 7) {
					direction = 0;
				} else {
					direction = (byte) (Math.abs(random.nextInt()) % 2);
				}
				enemies[npcIndex] = new Cell(npcX, npcY, (byte) 3, (byte) 2, true, npcType, creNumFram2, hp, numberCre, monsNumFrai, k, txSkill, (byte) 0, (byte) 0, dpSkill, false, nextLevel, direction, false);
			}

			// the boss appears with the last group of stage 3
			if (groupIndex == 4 && this.stage == 3) {
				bossActive = true;
				blinkOn2 = false;
				blinkOff = false;
				bossPhase = 1;
				// The current music is released before the boss tune is loaded. musicTrack is then
				// set to -1.
				sound.release();
				sound.loadResource("/sound/boss.mid");
				musicTrack = -1;
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("creat npc err");
			return;
		}
	}

	protected final void paint(final Graphics g) {
		// The splash image is centered on a white background.
		if (state == -2) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(backImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		} else if (state == -1) {
			// This fill uses whatever color the Graphics already holds. The bar outline is 101x6,
			// and blockCount sets how many pixels of the 100-pixel interior are filled.
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(digitImages[fadeStep], (screenWidth - digitImages[fadeStep].getWidth()) / 2, (screenHeight - digitImages[fadeStep].getHeight()) / 2, 0);
			g.setColor(0);
			g.drawRect((screenWidth - 100) / 2, (screenHeight - digitImages[fadeStep].getHeight()) / 2 + 80, 101, 6);
			g.setColor(0xFFFFFF);
			g.fillRect(((screenWidth - 100) / 2) + 1, (screenHeight - digitImages[fadeStep].getHeight()) / 2 + 81, blockCount, 5);
		} else if (state == 0) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(iconImage, 11, menuY, 0);
			g.drawImage(buttonImage, 133, 139, 0);
			// The arrow sits at x 175 or x 139 depending on soundEnabled, which marks the current
			// sound choice.
			if (!soundEnabled) {
				g.drawImage(arrowImage, 175, 162, 0);
			} else {
				g.drawImage(arrowImage, 139, 162, 0);
			}
		} else if (state == 1) {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(cloudImage, 0, 0, 0);
			// Pointers are drawn on both sides of the menu window, one of them mirrored. They move
			// outward by 2*(blinkOn+1) pixels: 2 when blinkOn is 0 and 4 when it is 1.
			g.drawImage(pointImage, 89 - pointImage.getWidth() - (2 * (blinkOn + 1)), 220 + (pointImage.getHeight() - menuHeight / 6) / 2, 0);
			g.drawRegion(pointImage, 0, 0, pointImage.getWidth(), pointImage.getHeight(), Sprite.TRANS_MIRROR, 89 + menuWidth + (2 * (blinkOn + 1)), 220 + (pointImage.getHeight() - menuHeight / 6) / 2, 0);
			// The clip shows one sixth of groundImage. hintIndex picks the strip: with hintIndex 2
			// the image moves up by 2*menuHeight/6.
			g.setClip(89, 220, menuWidth, menuHeight / 6);
			g.drawImage(groundImage, 89, 220 - (hintIndex * menuHeight / 6), 0);
		} else if (state == 8) {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			int paddingX = 10;
			int paddingY = 10;
			// The text is clipped 15 pixels above the bottom to leave room for the scroll arrows.
			g.setClip(0, 0, screenWidth, screenHeight - 15);
			speechBox.paint(g, paddingX, paddingY, 220, menuScroll, 20, TextLayout.maxLines, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
			// The down arrow shows while more than 6 lines lie below menuScroll, measured against
			// bestScore. The up arrow shows once menuScroll is above 0.
			if (menuScroll < bestScore - 6) {
				g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_ROT90, screenWidth / 2 - 5, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
			}
			if (menuScroll > 0) {
				g.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), Sprite.TRANS_ROT270, screenWidth / 2 + 5, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
			}
		} else if (state == 9) {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xFFFFFF);
			g.setFont(defaultFont);
			g.drawString("Đang Tải", screenWidth / 2, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
			// The number of dots equals mode.
			for (int i = 0; i < mode; i++) {
				g.drawString(".", (screenWidth + largeFont.stringWidth("Đang Tải")) / 2 + (5 * (mode + 1)), screenHeight / 2, Graphics.BOTTOM | Graphics.LEFT);
			}
		} else if (state == 7) {
			String content = "Bạn muốn thoát?";
			int x = 10;
			int y = screenHeight / 2 - 30;
			int width = screenWidth - 20;
			int height = 60;
			// dialog frame: edges, black body, then the four clipped corners
			if (width >= 10) {
				for (int i = x + 5; i < x + width - 5; i += 10) {
					g.drawImage(topEdgeImage, i, y, 0);
					g.drawImage(bottomEdgeImage, i, y + height - 5, 0);
				}
				for (int i = y + 5; i < y + height - 5; i += 10) {
					g.drawImage(leftEdgeImage, x, i, 0);
					g.drawImage(rightEdgeImage, x + width - 5, i, 0);
				}
				g.setColor(0x000000);
				g.fillRect(x + 5, y + 5, width - 10, height - 10);
				g.setClip(x, y, 5, 5);
				g.drawImage(cornerImage, x, y, 0);
				g.setClip(x + width - 5, y, 5, 5);
				g.drawImage(cornerImage, x + width, y, Graphics.TOP | Graphics.RIGHT);
				g.setClip(x, y + height - 5, 5, 5);
				g.drawImage(cornerImage, x, y + height, Graphics.BOTTOM | Graphics.LEFT);
				g.setClip(x + width - 5, y + height - 5, 5, 5);
				g.drawImage(cornerImage, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
				// The clip is restored so the prompt text is not limited to the last corner.
				g.setClip(0, 0, screenWidth, screenHeight);
			} else {
				System.out.println("width must >10 ");
			}
			g.setColor(0xFFFFFF);
			g.setFont(defaultFont);
			g.drawString(content, screenWidth / 2, ((screenHeight - defaultFont.getHeight()) / 2) + 1, Graphics.TOP | Graphics.HCENTER);
		} else if (state == 2) {
			g.setClip(0, 0, screenWidth, screenHeight);
			try {
				g.drawImage(hudBg, 0, 0, 0);
				// score digits, one clipped strip per digit
				g.setClip(128, 4, barWidth / 10, barHeight);
				g.drawImage(digitImage, 128 - score2 / 10000 * barWidth / 10, 4, 0);
				g.setClip(128 + barWidth / 10, 4, barWidth / 10, barHeight);
				g.drawImage(digitImage, 128 + (1 - score2 / 1000 % 10) * barWidth / 10, 4, 0);
				g.setClip(128 + 2 * barWidth / 10, 4, barWidth / 10, barHeight);
				g.drawImage(digitImage, 128 + (2 - score2 % 1000 / 100) * barWidth / 10, 4, 0);
				g.setClip(128 + 3 * barWidth / 10, 4, barWidth / 10, barHeight);
				g.drawImage(digitImage, 128 + (3 - score2 % 100 / 10) * barWidth / 10, 4, 0);
				g.setClip(128 + 4 * barWidth / 10, 4, barWidth / 10, barHeight);
				g.drawImage(digitImage, 128 + (4 - score2 % 10) * barWidth / 10, 4, 0);
				// Vẽ thanh sức
				g.setClip(0, 0, screenWidth, 60);
				// camZ and energy give how many icons are tiled in the two rows at y 21 and y 33.
				for (int i = 0; i < camZ; i++) {
					g.drawImage(hpBg, 78 + i * hpBg.getWidth(), 21, 0);
				}
				for (int i = 0; i < energy; i++) {
					g.drawImage(bannerImage2, 78 + i * bannerImage2.getWidth(), 33, 0);
				}
				// hpBarImage is cut into slots cursorStep/11 wide. The four slots show bonusCount,
				// glyph 9, aimX and aimY, using the same shift as the score. The group is hidden
				// while the boss is active.
				if (!bossActive) {
					g.setClip(157, 45, cursorStep / 11, hpBarImage.getHeight());
					g.drawImage(hpBarImage, 157 - bonusCount * cursorStep / 11, 45, 0);
					g.setClip(157 + cursorStep / 11, 45, cursorStep / 11, hpBarImage.getHeight());
					g.drawImage(hpBarImage, 157 - 9 * cursorStep / 11, 45, 0);
					g.setClip(157 + 2 * cursorStep / 11, 45, cursorStep / 11, hpBarImage.getHeight());
					g.drawImage(hpBarImage, 157 + (2 - aimX) * (cursorStep / 11), 45, 0);
					g.setClip(157 + 3 * cursorStep / 11, 45, cursorStep / 11, hpBarImage.getHeight());
					g.drawImage(hpBarImage, 157 + (3 - aimY) * (cursorStep / 11), 45, 0);
				}
				g.setClip(0, 60, screenWidth, screenHeight - 60);
				// Worlds 1 to 3 get the footpath, and in stage 3 also gray columns. World 4 uses
				// floor tiles instead.
				if (world != 4) {
					for (int i = 0; i < screenWidth; i++) {
						g.drawImage(gameImages.footpath, i, screenHeight - baseY, Graphics.BOTTOM | Graphics.LEFT);
					}
					if (stage == 3) {
						for (int i = 0; i < 2; i++) {
							// Layout x values are in pixels, while scrollX counts 10-pixel steps,
							// so scrollX*10 converts between them.
							if ((gameImages.positions[world - 1][i][0] - scrollX * 10) <= screenWidth) {
								g.setColor(0x545454);
								g.fillRect(gameImages.positions[world - 1][i][0] - scrollX * 10 + brickHeight, 60,
										100 - 2 * brickHeight, screenHeight);
							}
						}
					}
				}
				g.setClip(0, 60, screenWidth, 100);
				g.setColor(0);
				g.fillRect(0, 60, screenWidth, 85);
				// Background pieces are drawn in the band from y 60 to y 160. Pieces are skipped
				// once they start past the right edge or end past the left edge.
				for (int i = 0; i < gameImages.tileTypes[world - 1][stage - 1]; i++) {
					if (enemyX[i] - (scrollX * 10) < screenWidth
							&& enemyX[i] - (scrollX * 10) >= -gameImages.roomLayouts[world - 1][stage - 1][i][2]) {
						drawTile(gameImages.roomLayouts[world - 1][stage - 1][i][0], i, g, enemyX[i] - (scrollX * 10));
					}
				}
				g.setClip(0, 60, screenWidth, screenHeight - 60);
				if (world == 4) {
					for (int i = 0; i < 5; i++) {
						for (int j = 0; j < 2; j++) {
							// Three rows of floor tiles alternate two images each, repeated five
							// times. floorScroll moves the whole floor left.
							g.drawImage(gameImages.floorTiles[0][j],
									-200 - floorScroll + j * gameImages.floorTiles[0][0].getWidth()
											+ i * (gameImages.floorTiles[0][0].getWidth() + gameImages.floorTiles[0][1].getWidth()),
									145, 0);
							g.drawImage(gameImages.floorTiles[1][j],
									-200 - floorScroll + gameImages.floorTiles[0][0].getWidth()
											+ j * gameImages.floorTiles[1][0].getWidth()
											+ i * (gameImages.floorTiles[1][0].getWidth() + gameImages.floorTiles[1][1].getWidth()),
									145 + gameImages.floorTiles[0][0].getHeight(), 0);
							g.drawImage(gameImages.floorTiles[2][j],
									-200 - floorScroll + gameImages.floorTiles[0][0].getWidth()
											+ gameImages.floorTiles[1][0].getWidth()
											+ j * gameImages.floorTiles[2][0].getWidth()
											+ i * (gameImages.floorTiles[2][0].getWidth() + gameImages.floorTiles[2][1].getWidth()),
									145 + gameImages.floorTiles[0][0].getHeight() + gameImages.floorTiles[1][0].getHeight(), 0);
						}
					}
				} else {
					// road with lane markings
					g.setColor(0x545454);
					g.fillRect(0, 145 + brickHeight, screenWidth, baseY);
					g.setColor(0x848484);
					for (int i = 0; i < 25; i++) {
						// Lane marks are 45 pixels apart and move left by 10 pixels per scroll
						// step.
						g.fillRect(5 + i * 45 - scrollX * 10, screenHeight - (baseY + 3) / 2, 25, 3);
					}
				}
				// Each effect row holds tile row, tile column and an active flag. While hitFlag is
				// clear and a segment has started, the column is pulled back by
				// scrollX-(scrollSegment-1)*segmentLength. Once the column goes negative, the
				// effect is turned off.
				for (int i = 0; i < effectCount; i++) {
					if (effects[i][2] != 0) {
						if (!hitFlag && scrollSegment != 0) {
							effects[i][1] -= scrollX - (scrollSegment - 1) * segmentLength;
						}
						if (effects[i][1] >= 0) {
							g.drawImage(effectImage, effects[i][1] * tileMap.tileWidth, effects[i][0] * tileMap.tileHeight, Graphics.BOTTOM | Graphics.LEFT);
						} else {
							effects[i][2] = 0;
						}
					}
				}
				int firstRow;
				// Drawing starts from row 10, except in stages 2 and 3 of worlds 1 to 3, where it
				// starts from row 0.
				if (stage != 2 && stage != 3 || world == 4) {
					firstRow = 10;
				} else {
					firstRow = 0;
				}
				// draw row by row so that lower objects overlap upper ones
				for (int i = firstRow; i < 20; i++) {
					for (int j = 0; j < tileMap.counts[(world - 1) * 3 + (stage - 1)]; j++) {
						if (tileMap.spawns[world - 1][stage - 1][j][1] - scrollX >= -4
								&& tileMap.spawns[world - 1][stage - 1][j][1] - scrollX <= 24
								&& i == tileMap.spawns[world - 1][stage - 1][j][0]) {
							drawElement(g, j);
						}
					}
					if (currentStep > 0 && hitFlag) {
						for (byte j = 0; j < cellTypes[stageIndex]; j++) {
							// (y-60)/tileHeight reverses the +60 pixel offset that spawnNpcs adds,
							// giving each enemy's row.
							if (i == (enemies[j].y - 60) / tileMap.tileHeight) {
								drawElement(g, j);
							}
						}
					}
					if (i == attackRow) {
						drawPlayer(g);
					}
				}
				// The image is drawn only on even blinkTimer2 values, so it blinks as the timer
				// counts.
				if (flashing2 && blinkTimer2 % 2 == 0) {
					g.drawImage(gameOverImage, screenWidth / 3, screenHeight / 2, Graphics.BOTTOM | Graphics.LEFT);
				}

				// bossPhase2 selects rain frame 0 or 1, and the frame is tiled 3 across and 4
				// down.
				if (world == 2) {
					for (int x = 0; x < 3; x++) {
						for (int y = 0; y < 4; y++) {
							g.drawImage(pulseImages[bossPhase2],
									x * (pulseImages[bossPhase2].getWidth()), y * (pulseImages[bossPhase2].getHeight()),
									0);
						}
					}
				}
				drawSpeech(g);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("paint play err");
			}
		} else if (state == 3) {
			drawBorders(g);
		} else if (state == 5) {
			drawBorders(g);
			// State 5 draws the same frame as state 3 and adds the end text only when gameOver is
			// set.
			if (gameOver) {
				g.setFont(largeFont);
				g.setColor(0xFFFFFF);
				g.drawString("KẾT THÚC", screenWidth / 2, (screenHeight - largeFont.getHeight()) / 2, Graphics.BOTTOM | Graphics.HCENTER);
			}
		} else if (state == 6) {
			g.setColor(0xFF0000);
			g.setFont(largeFont);
			g.drawString("—TẠM DỪNG—", screenWidth / 2, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
		} else if (state == 4) {
			g.setFont(largeFont);
			g.setColor(0xFFFFFF);
			g.drawString("TUYỆT VỜI!!!", screenWidth / 2, (screenHeight - largeFont.getHeight()) / 2, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}
}
