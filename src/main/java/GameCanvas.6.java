/*
 * Draws the screen's border mask, the boss dialogue scenes and the stage elements, and gives the
 * step direction of an enemy. drawSpeech branches on bossPhase to draw a full-screen scene or a
 * ground strip with portraits, then looks up the dialogue text in the string table by a key such
 * as "begin.<world>.<combo>", lays it out with TextLayout and paints it in a clipped band.
 * drawElement maps one TileMap cell from its row and column to pixels, relative to scrollX and
 * below a 60-pixel top band. For breakable cells it also moves the matching spawn's state on,
 * clears occupancy, queues effects or turns enemies non-solid. Drawing errors are caught and
 * printed, so a failing frame is left partly drawn and does not stop the game.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This file shows one part of the GameCanvas class. This part draws the screen borders,
// the speech box and the stage elements, and gives the movement direction of an enemy.
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    private int screenWidth = getWidth();
    private int screenHeight = getHeight();
    /**
     * Vertical inset that centres a square play area on a portrait screen; on a 176x208 screen it
     * is (208-176)/2 = 16.
     */
    private int offsetY = (this.screenHeight - this.screenWidth) / 2;
    /**
     * Inset on all four sides of the play area; at 0 the side strips in drawBorders are zero
     * pixels wide.
     */
    private int scrollOffset = 0;
    boolean active = true;
    byte mode = (byte) 0;

    private boolean facingLeft;
    private boolean bossActive;
    /**
     * Font.getFont(0, 0, 8) asks MIDP for the system face, plain style, small size. Its height
     * sets the height of the speech lines.
     */
    private Font smallFont = Font.getFont(0, 0, 8);
    /**
     * Gives the dialogue text for keys built from a prefix, world and combo.
     */
    private StringTable screen;
    private byte bossPhase;
    public byte world = (byte) 1;
    public byte stage = (byte) 1;
    private TileMap tileMap = new TileMap();
    private byte animFrame2 = (byte) 0;
    private boolean flashing = false;
    private byte ammo = (byte) 0;
    private byte comboCount = (byte) 0;
    private byte effectFrame = (byte) 0;
    private Image groundTile;
    private Image groundEdge;
    private Image fontImage;
    private Image panelImage;
    private Image furySmallImage;
    private Image backdrop;
    private Image coinImage;
    private Image bulletImage;
    private Image explosionImage;
    private boolean blinkOn2;
    private boolean blinkOff;
    /**
     * Used in the dialogue keys, and its parity picks which side of the screen the speech text
     * starts on.
     */
    private int combo;
    /**
     * Passed to TextLayout.paint as the scroll position of the speech text.
     */
    private int menuScroll = 0;
    /**
     * Dialogue text kept across frames: while non-null, drawSpeech reuses it instead of looking
     * the key up again.
     */
    private StringBuffer textBuffer;
    /**
     * Built anew on every drawSpeech call from textBuffer, so only the text persists between
     * frames.
     */
    private TextLayout speechBox;
    /**
     * Each unit lifts the speech text 10 pixels up.
     */
    private byte bobOffset;
    private int bestScore;
    private byte enemyCount;
    private Cell[] enemies;
    private byte stageIndex;
    /**
     * Indexed by stageIndex; gives how many entries of enemies drawElement scans for a match.
     */
    private byte[] cellTypes;
    private byte effectCount;
    /**
     * Each row holds a tile row, a screen-relative column and a flag; drawElement writes the flag
     * as 1.
     */
    private int[][] effects;
    private boolean isJumping;
    /**
     * Column offset subtracted from cell columns, so x = (column - scrollX) * tileWidth.
     */
    private int scrollX;
    private byte animFrame3;

    private void drawBorders(Graphics g) {
        try {
            g.setColor(0);
            // Outlines the play area. With scrollOffset 0 and offsetY 16 on 176x208, the outline
            // starts at (0,16) and is 176 wide and 176 high.
            g.drawRect(this.scrollOffset, this.scrollOffset + this.offsetY, this.screenWidth - (this.scrollOffset * 2), this.screenHeight - ((this.scrollOffset + this.offsetY) * 2));
            // The four fills black out the left, right, top and bottom strips outside that
            // rectangle, hiding anything drawn past it.
            g.fillRect(0, 0, this.scrollOffset, this.screenHeight);
            g.fillRect(this.screenWidth - this.scrollOffset, 0, this.scrollOffset, this.screenHeight);
            g.fillRect(0, 0, this.screenWidth, this.scrollOffset + this.offsetY);
            g.fillRect(0, this.screenHeight - (this.scrollOffset + this.offsetY), this.screenWidth, this.scrollOffset + this.offsetY);

        } catch (Exception e) {
            System.out.println("draw screen err");
        }
    }

    private void drawSpeech(Graphics g) {
        // Draws nothing unless a boss sequence is active. A bossPhase of 3 or more also draws
        // nothing.
        if (this.bossActive) {
            try {
                if (this.bossPhase >= (byte) 3) {
                } else {
                    // Phase 1 is a full-screen scene: the screen is cleared to black and the
                    // images are placed at fixed pixel positions.
                    if (this.bossPhase == (byte) 1) {
                        g.setClip(0, 0, this.screenWidth, this.screenHeight);
                        g.setColor(0);
                        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                        // Anchor 40 is BOTTOM|RIGHT, so the backdrop's bottom-right corner sits at
                        // x 76. Anchor 36 is BOTTOM|LEFT, and anchor 0 means top-left.
                        g.drawImage(this.backdrop, 76, this.screenHeight - 62, 40);
                        if (this.world == (byte) 2) {
                            g.drawImage(this.bulletImage, 127, 28, 0);
                        } else {
                            g.drawImage(this.coinImage, 141, this.screenHeight - 62, 36);
                        }
                        g.drawImage(this.explosionImage, 83, 9, 0);
                        if (this.textBuffer == null) {
                            // The key is "fight.<world>.<combo>", e.g. world 2 and combo 1 give
                            // "fight.2.1". It is looked up only while textBuffer is null.
                            this.textBuffer = new StringBuffer(this.screen.get(new StringBuffer().append("fight.").append(this.world).append(".").append(this.combo).toString()));
                        }
                        this.speechBox = new TextLayout(20, this.textBuffer, this.smallFont, 16777215);
                        // The wrap width leaves room for the portrait, whose width is fontImage's
                        // width.
                        this.speechBox.layout(220 - this.fontImage.getWidth());
                        // Clipping to the bottom band, one fontImage tall, hides text lines that
                        // bobOffset pushes above it.
                        g.setClip(0, this.screenHeight - this.fontImage.getHeight(), this.screenWidth, this.fontImage.getHeight());
                        this.speechBox.paint(g, this.fontImage.getWidth() + 3, ((this.screenHeight - this.fontImage.getHeight()) + 1) - (10 * this.bobOffset), 220 - this.fontImage.getWidth(), this.menuScroll, 20, TextLayout.maxLines, 1);
                        return;
                    }
                    // Pass 0 puts groundTile's bottom at the screen bottom, and pass 1 puts it
                    // fontImage-height plus groundTile-height higher. The edge image goes once at
                    // the left and once flush right.
                    for (int i = 0; i < 2; i++) {
                        g.drawImage(this.groundTile, 0, this.screenHeight - (i * (this.fontImage.getHeight() + this.groundTile.getHeight())), 36);
                        g.drawImage(this.groundEdge, 0 + ((this.screenWidth - this.groundEdge.getWidth()) * i), this.screenHeight, 36);
                    }
                    // Phases 0 and 2 draw a coloured panel above the ground tile and a black band
                    // two small-font lines tall behind the text.
                    if (this.bossPhase == (byte) 0 || this.bossPhase == (byte) 2) {
                        g.setColor(3231626);
                        g.fillRect(this.groundEdge.getWidth(), (this.screenHeight - this.fontImage.getHeight()) - this.groundTile.getHeight(), this.screenWidth - (this.groundEdge.getWidth() * 2), this.fontImage.getHeight() - this.groundTile.getHeight());
                        g.setColor(0);
                        g.fillRect(this.groundEdge.getWidth(), (this.screenHeight - this.groundTile.getHeight()) - (2 * (this.smallFont.getHeight() + 1)), this.screenWidth - (this.groundEdge.getWidth() * 2), 2 * (this.smallFont.getHeight() + 1));
                    }
                    // blinkOn2 wins when both flags are set: it draws the left portrait pair
                    // anchored bottom-left. Otherwise blinkOff draws the right pair anchored
                    // bottom-right at the screen edge.
                    if (this.blinkOn2 || this.blinkOff) {
                        if (this.blinkOn2) {
                            g.drawImage(this.fontImage, 0, this.screenHeight - this.groundTile.getHeight(), 36);
                            g.drawImage(this.furySmallImage, 0, this.screenHeight - this.groundTile.getHeight(), 36);
                        } else if (this.blinkOff) {
                            g.drawImage(this.fontImage, this.screenWidth, this.screenHeight - this.groundTile.getHeight(), 40);
                            g.drawImage(this.panelImage, this.screenWidth, this.screenHeight - this.groundTile.getHeight(), 40);
                        }
                    }
                    if (this.bossPhase == (byte) 0) {
                        if (this.textBuffer == null) {
                            // Key "begin.<world>.<combo>", cached in textBuffer like the fight
                            // text.
                            this.textBuffer = new StringBuffer(this.screen.get(new StringBuffer().append("begin.").append(this.world).append(".").append(this.combo).toString()));
                        }
                        this.speechBox = new TextLayout(20, this.textBuffer, this.smallFont, 16777215);
                        this.speechBox.layout(220 - this.fontImage.getWidth());
                        // The clip spans two text lines of font height plus 2, and the ground tile
                        // beneath them.
                        g.setClip(0, (this.screenHeight - this.groundTile.getHeight()) - (2 * (this.smallFont.getHeight() + 2)), this.screenWidth, this.groundTile.getHeight() + (2 * (this.smallFont.getHeight() + 2)));
                        // In worlds 1 and 2, an even combo starts the text at fontImage width + 3,
                        // clear of the left portrait, and an odd combo starts it at 3. In other
                        // worlds the sides swap: even gives 0, odd gives width + 6.
                        if (this.world == (byte) 1 || this.world == (byte) 2) {
                            this.speechBox.paint(g, ((1 - (this.combo % 2)) * (this.fontImage.getWidth() + 3)) + ((this.combo % 2) * 3), ((this.screenHeight - this.groundTile.getHeight()) - (2 * (this.smallFont.getHeight() + 1))) - (10 * this.bobOffset), 220 - this.fontImage.getWidth(), this.menuScroll, 20, TextLayout.maxLines, 1);
                            return;
                        } else {
                            this.speechBox.paint(g, ((this.combo % 2) * (this.fontImage.getWidth() + 3)) + ((this.combo % 2) * 3), ((this.screenHeight - this.groundTile.getHeight()) - (2 * (this.smallFont.getHeight() + 1))) - (10 * this.bobOffset), 220 - this.fontImage.getWidth(), this.menuScroll, 20, TextLayout.maxLines, 1);
                            return;
                        }
                    } else if (this.bossPhase == (byte) 2) {
                        if (this.textBuffer == null) {
                            // Key "fight_over.<world>.<combo>". Text placement uses the same
                            // parity formula as the non-1/2 worlds in phase 0.
                            this.textBuffer = new StringBuffer(this.screen.get(new StringBuffer().append("fight_over.").append(this.world).append(".").append(this.combo).toString()));
                        }
                        this.speechBox = new TextLayout(20, this.textBuffer, this.smallFont, 16777215);
                        this.speechBox.layout(220 - this.fontImage.getWidth());
                        g.setClip(0, (this.screenHeight - this.groundTile.getHeight()) - (2 * (this.smallFont.getHeight() + 2)), this.screenWidth, this.groundTile.getHeight() + (2 * (this.smallFont.getHeight() + 2)));
                        this.speechBox.paint(g, ((this.combo % 2) * (this.fontImage.getWidth() + 3)) + ((this.combo % 2) * 3), ((this.screenHeight - this.groundTile.getHeight()) - (2 * (this.smallFont.getHeight() + 1))) - (10 * this.bobOffset), 220 - this.fontImage.getWidth(), this.menuScroll, 20, TextLayout.maxLines, 1);
                        return;
                    } else {
                        // Other phases below 3, which can only be negative, keep the ground and
                        // panel drawn above but show no text.
                        return;
                    }
                }
            } catch (Exception e) {
                System.out.println("draw speak err");
                e.printStackTrace();
            }
        }
    }

    private void showText(String s, Font f) {
        this.textBuffer = new StringBuffer(s);
        // The first constructor argument evaluates to 60, where drawSpeech passes 20.
        this.speechBox = new TextLayout(- 20 + ((byte) 80), this.textBuffer, f, 16777215);
        // Wraps at the full 220 pixels because no portrait is shown beside this text.
        this.speechBox.layout(220);
        // The layout's line count is kept in bestScore.
        this.bestScore = this.speechBox.getLineCount();
    }

    // Draws one stage element; elements above type 10 are breakable and are cleared once hit.
    private void drawElement(Graphics g, int i) {
        // Clips out the 60-pixel top band, so elements never draw over it.
        g.setClip(0, 60, this.screenWidth, this.screenHeight - 60);
        try {
            // Cells are laid out as [row, column, type]; this branch takes the breakable types
            // above 10.
            if (tileMap.cells[this.world - 1][this.stage - 1][i][2] > (byte) 10) {
                // spawns is indexed from world - 2, so breakable cells are only handled from world
                // 2 on; in world 1 they draw nothing.
                if (this.world > 1) {
                    for (int j = 0; j < this.enemyCount; j++) {
                        // A spawn matches the cell by equal row and column. A spawn row of 0 never
                        // matches, and a cleared cell, whose row is set to 0, no longer matches
                        // any spawn.
                        if (tileMap.spawns[this.world - 2][this.stage - 1][j][0] != 0 && tileMap.spawns[this.world - 2][this.stage - 1][j][0] == tileMap.cells[this.world - 1][this.stage - 1][i][0] && tileMap.spawns[this.world - 2][this.stage - 1][j][1] == tileMap.cells[this.world - 1][this.stage - 1][i][1]) {
                            // Spawn state 0 draws the intact sprite 9. State 1 draws sprite 8 once
                            // and moves the spawn to state 2, which is handled at once below.
                            if (tileMap.spawns[this.world - 2][this.stage - 1][j][3] == (byte) 0) {
                                // Cell at row 2, column 7 with scrollX 3 and 16x16 tiles: x =
                                // (7-3)*16 = 64, y = 60 + 2*16 = 92, bottom-left anchored.
                                g.drawImage(tileMap.sprites[9], (tileMap.cells[this.world - 1][this.stage - 1][i][1] - scrollX) * tileMap.tileWidth, 60 + (tileMap.cells[this.world - 1][this.stage - 1][i][0] * tileMap.tileHeight), 36);
                                return;
                            } else if (tileMap.spawns[this.world - 2][this.stage - 1][j][3] == (byte) 1) {
                                g.drawImage(tileMap.sprites[8], (tileMap.cells[this.world - 1][this.stage - 1][i][1] - scrollX) * tileMap.tileWidth, 60 + (tileMap.cells[this.world - 1][this.stage - 1][i][0] * tileMap.tileHeight), 36);
                                tileMap.spawns[this.world - 2][this.stage - 1][j][3] = 2;
                                if (this.facingLeft) {
                                    if (this.animFrame3 >= (byte) 2 && this.isJumping) {
                                        tileMap.spawns[this.world - 2][this.stage - 1][j][3] = 2;
                                    }
                                } else if (this.animFrame3 >= (byte) 5 && this.isJumping) {
                                    tileMap.spawns[this.world - 2][this.stage - 1][j][3] = 2;
                                }
                                if (tileMap.spawns[this.world - 2][this.stage - 1][j][3] == (byte) 2) {
                                    // Type 12 queues an effect before clearing. effectCount is
                                    // raised first, so the new entry is at index effectCount - 1.
                                    if (tileMap.cells[this.world - 1][this.stage - 1][i][2] == (byte) 12) {
                                        this.effectCount = (byte) (this.effectCount + 1);
                                        // 60 / tileHeight turns the top band into rows, so the
                                        // effect row is in whole-screen tile rows; with 16-pixel
                                        // tiles, row 2 becomes 3 + 2 = 5.
                                        this.effects[this.effectCount - 1][0] = (60 / tileMap.tileHeight) + tileMap.cells[this.world - 1][this.stage - 1][i][0];
                                        this.effects[this.effectCount - 1][1] = (tileMap.cells[this.world - 1][this.stage - 1][i][1] - this.scrollX) + 1;
                                        this.effects[this.effectCount - 1][2] = 1;
                                        for (int k = 0; k < 3; k++) {
                                            // Clears three occupancy columns starting at the
                                            // cell's screen-relative column. Setting the cell's
                                            // row to 0 then stops it matching any spawn.
                                            tileMap.occupancy[this.world - 1][this.stage - 1][tileMap.cells[this.world - 1][this.stage - 1][i][0]][(tileMap.cells[this.world - 1][this.stage - 1][i][1] - this.scrollX) + k] = (byte) 0;
                                        }
                                        tileMap.cells[this.world - 1][this.stage - 1][i][0] = (byte) 0;
                                    } else if (tileMap.cells[this.world - 1][this.stage - 1][i][2] <= (byte) 12) {
                                        for (int k = 0; k < 3; k++) {
                                            tileMap.occupancy[this.world - 1][this.stage - 1][tileMap.cells[this.world - 1][this.stage - 1][i][0]][(tileMap.cells[this.world - 1][this.stage - 1][i][1] - scrollX) + k] = (byte) 0;
                                        }
                                        tileMap.cells[this.world - 1][this.stage - 1][i][0] = (byte) 0;
                                    } else {
                                        // Types above 12 look for a solid enemy whose pixel
                                        // position equals the spawn's tile position. The first
                                        // match loses solidity and the cell is cleared, and then
                                        // the method returns.
                                        for (int k = 0; k < this.cellTypes[this.stageIndex]; k++) {
                                            if (this.enemies[k].x == (tileMap.spawns[this.world - 2][this.stage - 1][j][1] - this.scrollX) * tileMap.tileWidth && this.enemies[k].y - 60 == tileMap.spawns[this.world - 2][this.stage - 1][j][0] * tileMap.tileHeight && this.enemies[k].solid) {
                                                if (this.enemies[k].solid) {
                                                    this.enemies[k].solid = false;
                                                    tileMap.cells[this.world - 1][this.stage - 1][i][0] = (byte) 0;
                                                }
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return;
                }
                return;
            } else if (tileMap.cells[this.world - 1][this.stage - 1][i][2] == (byte) 0) {
                return;
            } else {
                byte j = tileMap.cells[this.world - 1][this.stage - 1][i][2];
                // Sprite index is type - 2, so type 2 uses sprites[0].
                g.drawImage(tileMap.sprites[j - 2], (tileMap.cells[this.world - 1][this.stage - 1][i][1] - scrollX) * tileMap.tileWidth, 60 + (tileMap.cells[this.world - 1][this.stage - 1][i][0] * tileMap.tileHeight), 36);
                // Type 5 adds a laser strip clipped to half its width and shifted right 5 pixels
                // per ammo. animFrame2 slides the image left by half its width per frame to choose
                // the half shown.
                if (j == (byte) 5) {
                    // The clip top is the element's base minus the laser height, matching the
                    // bottom-left anchor of the drawn laser.
                    g.setClip(((tileMap.cells[this.world - 1][this.stage - 1][i][1] - scrollX) * tileMap.tileWidth) + (this.ammo * (byte) 5), (60 + (tileMap.cells[this.world - 1][this.stage - 1][i][0] * tileMap.tileHeight)) - tileMap.laserImage.getHeight(), tileMap.laserImage.getWidth() / 2, tileMap.laserImage.getHeight());
                    if (this.flashing) {
                        // Transform 2 is Sprite.TRANS_MIRROR, so while flashing the laser is drawn
                        // mirrored.
                        g.drawRegion(tileMap.laserImage, 0, 0, tileMap.laserImage.getWidth(), tileMap.laserImage.getHeight(), 2, ((((tileMap.cells[this.world - 1][this.stage - 1][i][1] - scrollX) * tileMap.tileWidth) - ((this.animFrame2 * tileMap.laserImage.getWidth()) / 2)) + (this.ammo * (byte) 5)), 60 + (tileMap.cells[this.world - 1][this.stage - 1][i][0] * tileMap.tileHeight), 36);
                        return;
                    } else {
                        g.drawImage(tileMap.laserImage, ((((tileMap.cells[this.world - 1][this.stage - 1][i][1] - scrollX) * tileMap.tileWidth) - ((this.animFrame2 * tileMap.laserImage.getWidth()) / 2)) + (this.ammo * (byte) 5)), 60 + (tileMap.cells[this.world - 1][this.stage - 1][i][0] * tileMap.tileHeight), 36);
                        return;
                    }
                } else if (j == (byte) 3) {
                    // Type 3 draws a shadow offset 10 right and 15 up. A flame strip of three
                    // frames follows, clipped to one frame; comboCount picks it, e.g. 2 shifts the
                    // strip left by two thirds of its width.
                    g.drawImage(tileMap.shadowImage, ((tileMap.cells[this.world - 1][this.stage - 1][i][1] - scrollX) * tileMap.tileWidth) + 10, (60 + (tileMap.cells[this.world - 1][this.stage - 1][i][0] * tileMap.tileHeight)) - 15, 36);
                    g.setClip(((tileMap.cells[this.world - 1][this.stage - 1][i][1] - scrollX) * tileMap.tileWidth) + 15, (60 + (tileMap.cells[this.world - 1][this.stage - 1][i][0] * tileMap.tileHeight)) - 30, tileMap.flameImage.getWidth() / 3, tileMap.flameImage.getHeight());
                    g.drawImage(tileMap.flameImage, (((tileMap.cells[this.world - 1][this.stage - 1][i][1] - scrollX) * tileMap.tileWidth) + 15) - ((this.comboCount * tileMap.flameImage.getWidth()) / 3), (60 + (tileMap.cells[this.world - 1][this.stage - 1][i][0] * tileMap.tileHeight)) - 30, 0);
                    return;
                } else if (j < (byte) 8) {
                    return;
                } else {
                    // Offsets of the spark animation above the element
                    int h, i2;
                    if (j == (byte) 8) {
                        h = 42;
                        i2 = 3;
                    } else if (j == (byte) 9) {
                        h = 25;
                        i2 = 10;
                    } else {
                        h = 0;
                        i2 = 10;
                    }
                    // Types 8 to 10 show one of four spark frames above the sprite's top, picked
                    // by effectFrame. h shifts the spark right, and i2 moves it down into the
                    // sprite.
                    g.setClip(((tileMap.cells[this.world - 1][this.stage - 1][i][1] - scrollX) * tileMap.tileWidth) + h, (60 + (tileMap.cells[this.world - 1][this.stage - 1][i][0] * tileMap.tileHeight)) - tileMap.sprites[j - 2].getHeight() - tileMap.sparkImage.getHeight() + i2, tileMap.sparkImage.getWidth() / 4, tileMap.sparkImage.getHeight());
                    g.drawImage(tileMap.sparkImage, (((tileMap.cells[this.world - 1][this.stage - 1][i][1] - scrollX) * tileMap.tileWidth) + h) - ((this.effectFrame * tileMap.sparkImage.getWidth()) / 4), (60 + (tileMap.cells[this.world - 1][this.stage - 1][i][0] * tileMap.tileHeight)) - tileMap.sprites[j - 2].getHeight() - tileMap.sparkImage.getHeight() + i2, 0);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("draw bar err");
        }
    }

    // Only enemies of kind 5 or 6 move; the sign gives the direction.
    private byte getMoveDirection(byte i) {
        if (this.enemies[i].kind == (byte) 5 || this.enemies[i].kind == (byte) 6) {
            // For kinds 5 and 6, a visible enemy gives -1 and a hidden one gives 1; e.g. kind 5
            // with visible set returns -1. Every other kind returns 0.
            return this.enemies[i].visible ? (byte) -1 : (byte) 1;
        }
        return (byte) 0;
    }
}
