/*
 * Draws the player character and individual enemies on an MIDP canvas. Every position is measured
 * from a play area that starts 60 pixels down the screen, with rows and columns scaled by 10 or by
 * the tile size. Poses come from horizontal sprite strips: each draw clips to one frame's width
 * and shifts the strip left by frame index times frame width. drawRegion with transform 2
 * (Sprite.TRANS_MIRROR) gives left-facing poses. paintScene picks one player pose from a priority
 * chain of flags, and while drawing it also changes game state: it completes pending turns and
 * marks enemies that the beam hits.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Captured once when the canvas is constructed and used for the play-area clip and the burst
     * effect's vertical placement.
     */
    private int screenWidth = getWidth();
    private int screenHeight = getHeight();
    boolean active = true;
    byte gameState = 0;
    /**
     * Set to 1 when a turn is pending; paintScene flips facingLeft only once 300 ms have passed
     * since turnStartTime, then clears both requests.
     */
    private byte turnLeftRequest;
    private byte turnRightRequest;
    private long turnStartTime;
    private long currentTime;
    private boolean active2;
    private boolean facingLeft;
    public byte mode = 1;
    private TileMap tileMap = new TileMap();
    private Image[] hurtImages;
    private int frameCount;
    private Enemy[] enemies;
    private byte levelIndex;
    /**
     * Indexed by levelIndex to give how many entries of enemies the beam hit test scans, so it
     * must not exceed enemies.length.
     */
    private byte[] enemyCounts;
    private Image barImage;
    private Image walkImage;
    private Image animImage;
    private Image jumpImage;
    private Image byAttackImage;
    private Image beamPoseImage;
    private Image idleImage;
    private Image headImage;
    private Image beamImage;
    private Image[] animFrames;
    private Image bulletImage2;
    private byte blinkStep;
    private boolean blink;
    private boolean actionQueued;
    private boolean doorOpening;
    private boolean busy;
    private byte actionType;
    private boolean beamAttack;
    private boolean dashing;
    private boolean playerHidden;
    private boolean burstActive;
    private boolean showIdle;
    private boolean restingPose;
    /**
     * Values 0, 1 and 20 show only the pose; 2 to 19 send the beam out and back, as traced in
     * paintScene.
     */
    private byte beamTimer;
    private byte beamOffset;
    private boolean isPaused;
    /**
     * Read as row (index 0), column (index 1) and a tile code whose image is tileImages[code - 2],
     * so the code must be at least 2.
     */
    private byte[] collisionInfo;
    private int enemyLeft;
    private int enemyRight;
    private int enemyTop;
    private int crouchHeight;
    private int byAttackHeight;
    private int manRestHeight;
    private int manRestHalfWidth;
    private int baseY;
    /**
     * Used as the player's tile column: multiplied by 10 or tileWidth for x, and compared with
     * enemy columns in the beam test.
     */
    private int cameraX;
    /**
     * The player's tile row; its baseline is y = 60 + row * 10, which enemies must match exactly
     * to be hit.
     */
    private int attackRow;
    private byte beamOriginOffset;
    private byte bounceCount;
    private byte walkFrame;
    private byte animFrame3;
    private byte doorStep;
    private byte attackStep;

    // Drawing.
    private void drawSprite(Graphics g, byte b, int i) {
        // Draws enemy b's hurt image as a strip of i frames, clipped to one frame at a bottom-left
        // anchor (36 = BOTTOM|LEFT) and shifted by getMoveDirection(b) times frameCount.
        // Unmirrored, the strip moves left by i-1 frames so the last frame fills the clip;
        // mirrored, it is drawn from x, where the flipped strip also begins with that last frame.
        byte b1 = this.getMoveDirection(b);
        // spriteIndex 6 reuses image 5; every other index goes straight into hurtImages.
        byte b2 = this.enemies[b].spriteIndex == 6 ? (byte) 5 : this.enemies[b].spriteIndex;
        g.setClip(this.enemies[b].x + b1 * this.frameCount, this.enemies[b].y - this.hurtImages[b2].getHeight(), this.hurtImages[b2].getWidth() / i, this.hurtImages[b2].getHeight());
        if(this.enemies[b].unmirrored)
            g.drawImage(this.hurtImages[b2], this.enemies[b].x - (i - 1) * this.hurtImages[b2].getWidth() / i + b1 * this.frameCount, this.enemies[b].y, 36);
        else
            g.drawRegion(this.hurtImages[b2], 0, 0, this.hurtImages[b2].getWidth(), this.hurtImages[b2].getHeight(), 2, this.enemies[b].x + b1 * this.frameCount, this.enemies[b].y, 36);
    }

    /**
     * Draws exactly one player pose. Priority runs doorOpening, actionQueued, active2, then the
     * idle/beam/walk/rest group when neither busy nor dashing, and otherwise the attack strip. Any
     * exception, such as a missing image or a bad index, is caught, printed, and ends drawing
     * before the final clip reset.
     */
    private void paintScene(Graphics g) {
        try {
            // Door strip has 4 frames. Mirrored, the offset -doorStep*w/4 shows original frame
            // 3-doorStep, so doorStep 3 facing left and doorStep 0 facing right both show frame 0
            // at the player.
            if(this.doorOpening) {
                if(this.facingLeft) {
                    if(this.doorStep == 3) {
                        g.setClip(this.cameraX * 10, 60 + this.attackRow * 10 - this.crouchHeight, this.jumpImage.getWidth() / 4, this.crouchHeight);
                        g.drawRegion(this.jumpImage, 0, 0, this.jumpImage.getWidth(), this.jumpImage.getHeight(), 2, -this.doorStep * this.jumpImage.getWidth() / 4 + this.cameraX * 10, 60 + this.attackRow * 10 - this.enemyRight, 20);
                    } else {
                        // Other door steps are placed from collisionInfo: 10 px left of the tile's
                        // column and 10 px below the top of its tile image, with anchor 0
                        // (top-left).
                        g.setClip(this.collisionInfo[1] * this.tileMap.tileWidth - 10, 60 + this.collisionInfo[0] * this.tileMap.tileHeight - this.tileMap.tileImages[this.collisionInfo[2] - 2].getHeight() + 10, this.jumpImage.getWidth() / 4, this.crouchHeight);
                        g.drawRegion(this.jumpImage, 0, 0, this.jumpImage.getWidth(), this.jumpImage.getHeight(), 2, -this.doorStep * this.jumpImage.getWidth() / 4 + this.collisionInfo[1] * this.tileMap.tileWidth - 10, 60 + this.collisionInfo[0] * this.tileMap.tileHeight - this.tileMap.tileImages[this.collisionInfo[2] - 2].getHeight() + 10, 0);
                    }
                } else if(this.doorStep == 0) {
                    g.setClip(this.cameraX * 10, 60 + this.attackRow * 10 - this.crouchHeight, this.jumpImage.getWidth() / 4, this.crouchHeight);
                    g.drawImage(this.jumpImage, -this.doorStep * this.jumpImage.getWidth() / 4 + this.cameraX * 10, 60 + this.attackRow * 10 - this.enemyRight, 20);
                } else {
                    g.setClip(this.collisionInfo[1] * this.tileMap.tileWidth - 10, 60 + this.attackRow * this.tileMap.tileHeight - this.tileMap.tileImages[this.collisionInfo[2] - 2].getHeight() + 10, this.jumpImage.getWidth() / 4, this.crouchHeight);
                    g.drawImage(this.jumpImage, -this.doorStep * this.jumpImage.getWidth() / 4 + this.collisionInfo[1] * this.tileMap.tileWidth - 10, 60 + this.collisionInfo[0] * this.tileMap.tileHeight - this.tileMap.tileImages[this.collisionInfo[2] - 2].getHeight() + 10, 0);
                }
            } else if(this.actionQueued) {
                // Six-frame strip. Facing right, animFrame3 0–4 alternates frames 0 and 1, then
                // 5→2, 6→3, 7→4, 8→5.
                if(!this.facingLeft) {
                    g.setClip(this.cameraX * 10 + 8, 60 + this.attackRow * 10 - this.enemyTop, this.animImage.getWidth() / 6, this.enemyTop);
                    g.drawImage(this.animImage, -(this.animFrame3 < 5 ? (byte) (this.animFrame3 % 2) : (byte) (this.animFrame3 - 3)) * this.animImage.getWidth() / 6 + this.cameraX * 10 + 8, 60 + this.attackRow * 10, 36);
                } else {
                    // Mirrored index k shows original frame 5-k. animFrame3 0–3 gives frames 5, 4,
                    // 3, 2; from 4 on it alternates frames 0 and 1 (4→0, 5→1). The window sits 23
                    // px left of the column instead of 8 px right.
                    g.setClip(this.cameraX * 10 - 15 - 8, 60 + this.attackRow * 10 - this.enemyTop, this.animImage.getWidth() / 6, this.enemyTop);
                    g.drawRegion(this.animImage, 0, 0, this.animImage.getWidth(), this.animImage.getHeight(), 2, -(this.animFrame3 > 3 ? (byte) (5 - (this.animFrame3 % 2)) : this.animFrame3) * this.animImage.getWidth() / 6 + this.cameraX * 10 - 15 - 8, 60 + this.attackRow * 10, 36);
                }
            } else if(this.active2) {
                // Six-frame strip selected by bounceCount, mirrored when facing left.
                g.setClip(this.cameraX * 10, 60 + this.attackRow * 10 - this.enemyLeft, this.barImage.getWidth() / 6, this.enemyLeft);
                if(this.facingLeft)
                    g.drawRegion(this.barImage, 0, 0, this.barImage.getWidth(), this.barImage.getHeight(), 2, -this.bounceCount * this.barImage.getWidth() / 6 + this.cameraX * 10, 60 + this.attackRow * 10, 36);
                else
                    g.drawImage(this.barImage, -this.bounceCount * this.barImage.getWidth() / 6 + this.cameraX * 10, 60 + this.attackRow * 10, 36);
            } else if(!this.busy && !this.dashing) {
                // The idle image is a single frame, so it is drawn without a clip.
                if(this.showIdle) {
                    g.drawImage(this.idleImage, this.cameraX * 10, 60 + this.attackRow * 10, 36);
                } else if(!this.restingPose && !this.burstActive) {
                    if(this.beamAttack) {
                        // beamOffset rises then falls: timer 2..10 gives 0..8 and 11..19 gives
                        // 8..0. For example, timer 5 gives offset 3 and timer 15 gives offset 4.
                        if(this.beamTimer != 0 && this.beamTimer != 1 && this.beamTimer != 20) {
                            if(this.beamTimer <= 10)
                                this.beamOffset = (byte) (this.beamTimer - 2);
                            else
                                this.beamOffset = (byte) (19 - this.beamTimer);
                            if(this.facingLeft) {
                                // The beam sprite is drawn only while its column stays at 0 or
                                // more, but the hit test below still runs for columns off the left
                                // edge.
                                if(this.cameraX - this.beamOffset >= 0)
                                    g.drawImage(this.beamImage, (this.cameraX - this.beamOffset) * this.tileMap.tileWidth, 60 + this.attackRow * this.tileMap.tileHeight - 34, 36);
                                // Enemies on the player's row that the beam reaches get hit.
                                for (int i = 0; i < this.enemyCounts[this.levelIndex]; i++) {
                                    // An enemy is hit when the beam column lies in [x / tileWidth,
                                    // x / tileWidth + widthTiles) and its y equals the player's
                                    // baseline. Enemies in state 7 or 5 are skipped; a hit sets
                                    // state 4 and restarts animFrame3 at 1.
                                    if(this.cameraX - this.beamOffset >= this.enemies[i].x / this.tileMap.tileWidth && this.cameraX - this.beamOffset < this.enemies[i].x / this.tileMap.tileWidth + this.enemies[i].widthTiles
                                            && this.attackRow * this.tileMap.tileHeight + 60 == this.enemies[i].y && this.enemies[i].state != 7 && this.enemies[i].state != 5) {
                                        this.enemies[i].state = 4;
                                        this.animFrame3 = 1;
                                    }
                                }
                            } else {
                                // Facing right, the beam starts beamOriginOffset columns ahead of
                                // the player and is drawn only up to column 24. The hit test runs
                                // regardless.
                                if(this.cameraX + this.beamOffset + this.beamOriginOffset <= 24)
                                    g.drawImage(this.beamImage, (this.cameraX + this.beamOriginOffset + this.beamOffset) * this.tileMap.tileWidth, 60 + this.attackRow * this.tileMap.tileHeight - 34, 36);
                                for (int i = 0; i < this.enemyCounts[this.levelIndex]; i++) {
                                    if(this.cameraX + this.beamOriginOffset + this.beamOffset >= this.enemies[i].x / this.tileMap.tileWidth && this.cameraX + this.beamOriginOffset + this.beamOffset < this.enemies[i].x / this.tileMap.tileWidth + this.enemies[i].widthTiles
                                            && this.attackRow * this.tileMap.tileHeight + 60 == this.enemies[i].y && this.enemies[i].state != 7 && this.enemies[i].state != 5) {
                                        this.enemies[i].state = 4;
                                        this.animFrame3 = 1;
                                    }
                                }
                            }
                        }
                        // Three-frame pose strip. Both branches end up showing original frame 0 at
                        // timer 0 or 20, frame 1 at timer 1, and frame 2 while the beam is out,
                        // because the mirrored indices are reversed.
                        g.setClip(this.cameraX * 10, 60 + this.attackRow * 10 - this.beamPoseImage.getHeight(), this.beamPoseImage.getWidth() / 3, this.beamPoseImage.getHeight());
                        if(this.facingLeft) {
                            int frame;
                            if(this.beamTimer != 0 && this.beamTimer != 20)
                                frame = this.beamTimer == 1 ? 1 : 0;
                            else
                                frame = 2;
                            g.drawRegion(this.beamPoseImage, 0, 0, this.beamPoseImage.getWidth(), this.beamPoseImage.getHeight(), 2, -frame * this.beamPoseImage.getWidth() / 3 + this.cameraX * this.tileMap.tileWidth, 60 + this.attackRow * this.tileMap.tileHeight, 36);
                        } else {
                            int frame;
                            if(this.beamTimer != 0 && this.beamTimer != 20)
                                frame = this.beamTimer == 1 ? 1 : 2;
                            else
                                frame = 0;
                            g.drawImage(this.beamPoseImage, -frame * this.beamPoseImage.getWidth() / 3 + this.cameraX * this.tileMap.tileWidth, 60 + this.attackRow * this.tileMap.tileHeight, 36);
                        }
                    } else if(!this.playerHidden) {
                        // Two-frame walk strip, clipped to the player's height enemyRight.
                        g.setClip(this.cameraX * 10, 60 + this.attackRow * 10 - this.enemyRight, this.walkImage.getWidth() / 2, this.enemyRight);
                        // A turn applies only when the request points away from the current facing
                        // and the delay has passed; until then the old facing keeps being drawn.
                        if(!this.facingLeft && this.turnLeftRequest == 1 || this.facingLeft && this.turnRightRequest == 1) {
                            this.currentTime = System.currentTimeMillis();
                            if(this.currentTime - this.turnStartTime >= 300L) {
                                this.facingLeft = !this.facingLeft;
                                this.turnLeftRequest = 0;
                                this.turnRightRequest = 0;
                            }
                        }
                        if(this.facingLeft)
                            g.drawRegion(this.walkImage, 0, 0, this.walkImage.getWidth(), this.walkImage.getHeight(), 2, -this.walkFrame * this.walkImage.getWidth() / 2 + this.cameraX * 10, 60 + this.attackRow * 10, 36);
                        else
                            g.drawImage(this.walkImage, -this.walkFrame * this.walkImage.getWidth() / 2 + this.cameraX * 10, 60 + this.attackRow * 10, 36);
                    }
                } else {
                    // The clip is half the head image's width. Unpaused, the image is drawn half a
                    // width to the left so its right half shows; paused, its left half shows.
                    g.setClip(this.cameraX * 10, 60 + this.attackRow * 10 - this.manRestHeight, this.manRestHalfWidth, this.manRestHeight);
                    if(!this.isPaused)
                        g.drawImage(this.headImage, this.cameraX * 10 - this.manRestHalfWidth, 60 + this.attackRow * 10 - this.manRestHeight, 0);
                    else
                        g.drawImage(this.headImage, this.cameraX * 10, 60 + this.attackRow * 10 - this.manRestHeight, 0);
                    if (this.burstActive) {
                        for (int i = 0; i < 3; i++) {
                            // Two diagonal lines of three five-frame copies, stepping 20 px across
                            // and 10 px down, positioned from screenHeight - baseY / 2 and
                            // animated by blinkStep.
                            g.setClip(i * 20, this.screenHeight - this.baseY / 2 - 30 + i * 10 - this.animFrames[0].getHeight(), this.animFrames[0].getWidth() / 5, this.animFrames[0].getHeight());
                            g.drawImage(this.animFrames[0], i * 20 - this.blinkStep * this.animFrames[0].getWidth() / 5, this.screenHeight - this.baseY / 2 - 30 + i * 10, 36);
                            g.setClip(40 - i * 20, this.screenHeight - this.baseY / 2 + 10 + i * 10 - this.animFrames[0].getHeight(), this.animFrames[0].getWidth() / 5, this.animFrames[0].getHeight());
                            g.drawImage(this.animFrames[0], 40 - i * 20 - this.blinkStep * this.animFrames[0].getWidth() / 5, this.screenHeight - this.baseY / 2 + 10 + i * 10, 36);
                        }
                        g.setClip(40 + this.animFrames[0].getWidth() / 5, this.screenHeight - this.baseY / 2 - this.animFrames[1].getHeight(), this.animFrames[1].getWidth() / 5, this.animFrames[1].getHeight());
                        g.drawImage(this.animFrames[1], 40 + this.animFrames[0].getWidth() / 5 - this.blinkStep * this.animFrames[1].getWidth() / 5, this.screenHeight - this.baseY / 2, 36);
                        // The clip widens to the whole play area so the unclipped bullet images
                        // are visible.
                        if (this.blink) {
                            g.setClip(0, 60, this.screenWidth, this.screenHeight - 60);
                            g.drawImage(this.bulletImage2, 40 + 2 * this.animFrames[0].getWidth() / 5 + 12, this.screenHeight - this.baseY / 2 - 39, 0);
                            for (int i = 0; i < 3; i++) {
                                for (int j = 0; j < 2; j++) {
                                    // (j*2 - 1) is -1 or +1, so each i places copies i*10 px above
                                    // and below; at i = 0 both land on the same spot.
                                    g.drawImage(this.bulletImage2, 40 + this.animFrames[0].getWidth() / 5 + 12 - i * 20, this.screenHeight - this.baseY / 2 - 39 + (j * 2 - 1) * i * 10, 0);
                                }
                            }
                        }
                    }
                    g.setClip(0, 60, this.screenWidth, this.screenHeight - 60);
                }
            } else {
                // Four-frame strip at attackStep. actionType 1 or 3, or dashing right, draws
                // normally; 2 or 4, or dashing left, draws mirrored. Any other combination draws
                // nothing.
                g.setClip(this.cameraX * 10, 60 + this.attackRow * 10 - this.byAttackHeight, this.byAttackImage.getWidth() / 4, this.byAttackHeight);
                if(this.actionType == 1 || this.actionType == 3 || !this.facingLeft && this.dashing)
                    g.drawImage(this.byAttackImage, -this.attackStep * this.byAttackImage.getWidth() / 4 + this.cameraX * this.tileMap.tileWidth, 60 + this.attackRow * this.tileMap.tileHeight, 36);
                else if(this.actionType == 2 || this.actionType == 4 || this.facingLeft && this.dashing)
                    g.drawRegion(this.byAttackImage, 0, 0, this.byAttackImage.getWidth(), this.byAttackImage.getHeight(), 2, -this.attackStep * this.byAttackImage.getWidth() / 4 + this.cameraX * this.tileMap.tileWidth, 60 + this.attackRow * this.tileMap.tileHeight, 36);
                g.setClip(0, 60, this.screenWidth, this.screenHeight - 60);
            }
            // Restores the play-area clip so whatever is drawn next is not confined to a sprite
            // frame window.
            g.setClip(0, 60, this.screenWidth, this.screenHeight - 60);
        } catch (Exception ex) {
            System.out.println("draw fury err");
        }
    }

}
