/*
 * Draws the enemies of a stage on a MIDP canvas, one enemy per call, using horizontal sprite
 * strips that show one frame through a clip window. drawSprite takes one index into the parallel
 * arrays enemies, enemyTimers, enemyFlags, enemyFrames and deadTimers. It chooses a strip and
 * frame from the enemy's level code and kind, and draws the frame mirrored with TRANS_MIRROR when
 * the enemy's visible flag is false. drawSpriteIcons adds the icon overlay for kind 7 and is
 * called only from drawSprite. Both methods leave the clip on the play area below a 60-pixel top
 * band. The hurt branch also changes enemy value and level, so each draw call moves enemy state
 * forward.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    private byte state = -2;
    private boolean started;
    private int stageNumber = 1;
    private int blinkTimer3 = 0;
    /**
     * Width and height are read once, when the canvas is built. Every clip reset uses them with
     * the 60-pixel top band, which gives a play area of width by height - 60.
     */
    private int width = getWidth();
    private int height = getHeight();
    private int counter = 0;
    private boolean loading = false;
    private boolean gameOver = false;
    boolean soundEnabled = true;
    byte menuIndex = 0;
    private boolean showingHelp = false;
    public byte levelIndex = 1;
    public byte stageIndex = 1;
    private TileMap tileMap = new TileMap();
    private boolean paused;
    /**
     * In drawing, row 4 column 7 is the upper bound for dieFrames indices. Column 0 of a
     * hurt-strip row sets the value steps that switch levels in the hurt branch.
     */
    private int[][] collisionGrid;
    /**
     * Walk strips of four equal frames placed side by side, indexed by kind; kinds 5 and 6 share
     * strip 5. The clip shows a quarter of the width.
     */
    private Image[] moveImages;
    /**
     * Two-frame idle strips; the clip shows half the width, and enemyFlags picks the half.
     */
    private Image[] idleImages;
    /**
     * Attack images are read at different frame counts: the full width for kinds 0, 2, 4 and 7,
     * halves for kinds 1 and 5, and thirds for kinds 3 and 6.
     */
    private Image[] attackImages;
    /**
     * Hurt strips are read as 2 frames by default, 3 for kind 3 and 4 for kinds 5 and 6. The
     * divisor type1 holds that count.
     */
    private Image[] hurtImages;
    /**
     * Element 0 is drawn once and element 1 is repeated after it to form a chain beside kinds 0
     * and 2 in level 3.
     */
    private Image[] buttonImages;
    /**
     * Single frames for kind 4 in level 3, indexed directly by the enemy's subFrame.
     */
    private Image[] dieFrames;
    /**
     * Elements 0 to 2 are the main icon chosen by subFrame parity, and element 3 is the repeated
     * trail icon.
     */
    private Image[] iconImages;
    /**
     * Multiplied by the byte from getMoveDirection to shift moving sprites and their clip windows
     * sideways by the same amount.
     */
    private int frameCount;
    /**
     * Overlay drawn for kind 5 at subFrame 0 or 1, indexed by that subFrame.
     */
    private Image[] backdropImages;
    /**
     * Overlays 0 to 2 drawn on even subFrames of kind 5's attack; index 2 also covers subFrame 8.
     */
    private Image[] attackFrames;
    /**
     * Four-frame strip shown above kind 1 during its attack; a quarter of its width is exposed at
     * a time.
     */
    private Image healthBar;
    /**
     * Enemy state is spread over these parallel arrays, all indexed by the same byte id passed to
     * drawSprite.
     */
    private Enemy[] enemies;
    private byte[] enemyTimers;
    private byte[] enemyFlags;
    private byte[] enemyFrames;
    /**
     * Frame index into kind 3's three-frame hurt strip while the enemy is in level 7.
     */
    private byte attackPhase;
    /**
     * Frame index into the four-frame hurt strip shared by kinds 5 and 6 while in level 7.
     */
    private byte bossPose;
    private byte[] deadTimers;
    /**
     * Either this flag or an odd animFrame3 puts level 4 into its hurt phase. Otherwise that level
     * shows the walk pose.
     */
    private boolean blink;
    /**
     * While true, the hurt branch drains value by 5 per draw instead of 1.
     */
    private boolean attacking;
    /**
     * The player's tile column and row. The mirrored chain of kinds 0 and 2 uses them to find
     * where to stop.
     */
    private int playerColumn;
    private int playerRow;
    private byte animFrame3;

    /**
     * Draws enemy id by switching on its level code and then its kind. Each branch sets a clip one
     * frame wide and places the whole strip so the wanted frame falls inside it. A strip drawn at
     * x - k*frameWidth shows frame k. Several branches skip a dead enemy while paused. Levels 4
     * and 5 also depend on blink and deadTimers state, and level 4 writes value, level and dead
     * back into the enemy. Other level codes draw nothing.
     */
    private void drawSprite(Graphics g, byte id) {
        try {
            // A flipped or solid enemy draws nothing, but the clip is still reset to the play area
            // below.
            if (!enemies[id].flipped && !enemies[id].solid) {
                // Shared by the branches as an index into a strip array or a frame number; kind 6
                // is mapped to strip 5 throughout.
                byte imgIdx_areaType2;
                switch (enemies[id].level) {
                case 1:
                case 6:
                    // In levels 1 and 6, kinds 3, 5 and 6 show frame 0 of their walk strip. The
                    // other kinds show their two-frame idle strip.
                    if (enemies[id].kind == 3 || enemies[id].kind == 5 ||
                            enemies[id].kind == 6) {

                        if (enemies[id].kind == 6) {
                            imgIdx_areaType2 = 5;
                        } else {
                            imgIdx_areaType2 = enemies[id].kind;
                        }
                        byte dir = getMoveDirection(id);

                        // The clip is one quarter of the strip wide and ends at y, which matches
                        // the bottom anchor 4|32 (LEFT|BOTTOM) used by the draw.
                        g.setClip(enemies[id].x + dir * frameCount,
                                enemies[id].y - moveImages[imgIdx_areaType2].getHeight(),
                                moveImages[imgIdx_areaType2]
                                        .getWidth() / 4,
                                moveImages[imgIdx_areaType2].getHeight());
                        // This test equals not (dead and paused): a dead enemy is hidden only
                        // while the game is paused.
                        if (((!enemies[id].dead) || (enemies[id].dead && (!paused)))) {
                            if (enemies[id].visible) {
                                g.drawImage(moveImages[imgIdx_areaType2],
                                        enemies[id].x + dir * frameCount,
                                        enemies[id].y, 4 | 32);
                            } else {
                                // Mirroring reverses the order of frames in the strip. Shifting
                                // the strip three quarters left therefore puts the mirror of frame
                                // 0 in the clip. Example: a strip 64 wide is drawn from x - 48, so
                                // the clip x..x+16 holds its last quarter.
                                g.drawRegion(moveImages[imgIdx_areaType2], 0, 0, moveImages[imgIdx_areaType2].getWidth(), moveImages[imgIdx_areaType2].getHeight(), Sprite.TRANS_MIRROR, -3 * moveImages[imgIdx_areaType2].getWidth() / 4 + enemies[id].x + dir * frameCount, enemies[id].y, 4 | 32);
                            }
                        }

                    } else {
                        // The clip is half the idle strip wide. enemyFlags[id] picks the frame:
                        // with width 40 and flag 1 the strip starts at x - 20, so the clip x..x+20
                        // shows the right half.
                        g.setClip(enemies[id].x, enemies[id].y
                                        - idleImages[enemies[id].kind].getHeight(),
                                idleImages[enemies[id].kind].getWidth() / 2,
                                idleImages[enemies[id].kind].getHeight());
                        if (((!enemies[id].dead) || (enemies[id].dead && (!paused)))) {
                            if (enemies[id].visible) {
                                g.drawImage(idleImages[enemies[id].kind],
                                        -enemyFlags[id]
                                                * idleImages[enemies[id].kind].getWidth() / 2
                                                + enemies[id].x,
                                        enemies[id].y, 4 | 32);
                            } else {
                                // The same offset is applied to the mirrored strip, so flag 0
                                // shows the mirror of frame 1 and flag 1 shows the mirror of frame
                                // 0.
                                g.drawRegion(idleImages[enemies[id].kind],
                                        0, 0,
                                        idleImages[enemies[id].kind].getWidth(),
                                        idleImages[enemies[id].kind].getHeight(),
                                        Sprite.TRANS_MIRROR,
                                        -enemyFlags[id]
                                                * idleImages[enemies[id].kind].getWidth() / 2
                                                + enemies[id].x,
                                        enemies[id].y, 4 | 32);
                            }
                        }
                    }
                    break;
                // Level 2 walks through the four-frame strip, with enemyTimers[id] as the frame
                // index. Example: width 64 and timer 2 draw the strip at x - 32 + dir*frameCount,
                // so the third frame fills the clip.
                case 2: {
                    if (enemies[id].kind == 6) {
                        imgIdx_areaType2 = 5;
                    } else {
                        imgIdx_areaType2 = enemies[id].kind;
                    }

                    byte dir = getMoveDirection(id);
                    g.setClip(enemies[id].x + dir * frameCount,
                            enemies[id].y - moveImages[imgIdx_areaType2].getHeight(),
                            moveImages[imgIdx_areaType2].getWidth() / 4,
                            moveImages[imgIdx_areaType2].getHeight());
                    if (((!enemies[id].dead) || (enemies[id].dead && (!paused)))) {
                        if (enemies[id].visible) {
                            g.drawImage(moveImages[imgIdx_areaType2],
                                    -enemyTimers[id] * moveImages[imgIdx_areaType2].getWidth() / 4
                                            + enemies[id].x + dir * frameCount,
                                    enemies[id].y, 4 | 32);
                        } else {
                            // Here the offset counts frames from the left of the mirrored strip,
                            // so timer k shows the mirror of source frame 3 - k.
                            g.drawRegion(moveImages[imgIdx_areaType2], 0, 0, moveImages[imgIdx_areaType2].getWidth(), moveImages[imgIdx_areaType2].getHeight(), Sprite.TRANS_MIRROR, -enemyTimers[id] * moveImages[imgIdx_areaType2].getWidth() / 4 + enemies[id].x + dir * frameCount, enemies[id].y, 4 | 32);
                        }
                    }
                }
                    break;
                case 3:
                    // In level 3, kinds 0, 2, 4 and 7 use a single full-width attack image plus an
                    // overlay drawn outside the sprite's clip.
                    if (enemies[id].kind == 0 || enemies[id].kind == 2 ||
                            enemies[id].kind == 4 ||
                            enemies[id].kind == 7) {

                        g.setClip(enemies[id].x, enemies[id].y
                                        - attackImages[enemies[id].kind].getHeight(),
                                attackImages[enemies[id].kind].getWidth(),
                                attackImages[enemies[id].kind].getHeight());
                        if (enemies[id].visible) {
                            if (((!enemies[id].dead) || (enemies[id].dead && (!paused)))) {
                                // When enemyFrames[id] is 0, frame 2 of the walk strip is drawn in
                                // place of the attack image, inside the clip sized to the attack
                                // image.
                                if (enemyFrames[id] == 0) {
                                    g.drawImage(moveImages[enemies[id].kind],
                                            -2 * moveImages[enemies[id].kind].getWidth() / 4
                                                    + enemies[id].x,
                                            enemies[id].y, 4 | 32);
                                } else {
                                    g.drawImage(attackImages[enemies[id].kind],
                                            enemies[id].x, enemies[id].y, 4 | 32);
                                }
                            }

                            // The clip is widened to the whole play area so the overlays below can
                            // extend past the sprite's own bounds.
                            g.setClip(0, 60, width,
                                    height - 60);
                            switch (enemies[id].kind) {
                            case 0:
                            case 2:
                                // The chain grows with subFrame. 0 draws nothing, 1 or 2 draw the
                                // first image only, and each further step adds one repeated image.
                                if (enemies[id].subFrame != 0) {
                                    g.drawImage(buttonImages[0], enemies[id].x,
                                            enemies[id].y - 32, 8 | 32);
                                    // Example for subFrame 4: the first image is right-anchored at
                                    // x. Repeats i = 2 and 3 are left-anchored at x - headWidth -
                                    // (linkWidth+5) and x - headWidth - 2*(linkWidth+5), which
                                    // leaves 5-pixel gaps going left.
                                    for (int i = 2; i < enemies[id].subFrame; i++) {
                                            // Both images are bottom-anchored. Raising the repeat
                                            // by half the height difference centres it vertically
                                            // on the first image.
                                            g.drawImage(buttonImages[1],
                                                    enemies[id].x
                                                            - buttonImages[0].getWidth()
                                                            - (i - 1)
                                                            * (buttonImages[1].getWidth() + 5),
                                                    enemies[id].y - 32 - (buttonImages[0].getHeight() - buttonImages[1].getHeight())
                                                            / 2,
                                                    4 | 32);

                                    }
                                }
                                break;
                            case 4:
                                // The frame is taken straight from subFrame and drawn only while
                                // subFrame is below collisionGrid[4][7] - 1, so the last steps
                                // show no frame. Anchor 2|8 is VCENTER|RIGHT, 45 pixels above y.
                                if (enemies[id].subFrame < collisionGrid[4][7] - 1) {
                                    g.drawImage(dieFrames[enemies[id].subFrame],
                                            enemies[id].x,
                                            enemies[id].y - 45, 2 | 8);
                                }
                                break;
                            case 7:
                                drawSpriteIcons(g, id);
                                break;
                            }
                        } else {
                            if (((!enemies[id].dead) || (enemies[id].dead && (!paused)))) {
                                // A quarter-width shift of the mirrored walk strip shows the
                                // mirror of source frame 2, the same pose the unmirrored branch
                                // uses.
                                if (enemyFrames[id] == 0) {
                                    g.drawRegion(moveImages[enemies[id].kind], 0, 0,
                                            moveImages[enemies[id].kind].getWidth(),
                                            moveImages[enemies[id].kind].getHeight(),
                                            Sprite.TRANS_MIRROR,
                                            -moveImages[enemies[id].kind].getWidth() / 4
                                                    + enemies[id].x,
                                            enemies[id].y, 4 | 32);
                                } else {
                                    g.drawRegion(attackImages[enemies[id].kind], 0, 0,
                                            attackImages[enemies[id].kind].getWidth(),
                                            attackImages[enemies[id].kind].getHeight(),
                                            Sprite.TRANS_MIRROR,
                                            enemies[id].x, enemies[id].y, 4 | 32);
                                }
                            }

                            g.setClip(0, 60, width,
                                    height - 60);
                            switch (enemies[id].kind) {
                            case 0:
                            case 2:
                                if (enemies[id].subFrame != 0) {
                                    // When mirrored, the chain runs to the right: the first image
                                    // is left-anchored just past the attack image's right edge.
                                    g.drawRegion(buttonImages[0], 0, 0,
                                            buttonImages[0].getWidth(),
                                            buttonImages[0].getHeight(),
                                            Sprite.TRANS_MIRROR,
                                            enemies[id].x + attackImages[enemies[id].kind].getWidth(),
                                            enemies[id].y - 32, 4 | 32);
                                    // Repeated images are placed at x + headWidth +
                                    // (i-1)*(linkWidth+5). The one that meets the stop test is
                                    // drawn before the loop ends. Example: tileWidth 16 and
                                    // playerColumn 10 stop at the first image whose left edge is
                                    // at least 160, provided y equals 60 + playerRow*tileHeight.
                                    for (int i = 2; i < enemies[id].subFrame; i++) {
                                        g.drawRegion(buttonImages[1], 0, 0,
                                                buttonImages[1].getWidth(),
                                                buttonImages[1].getHeight(),
                                                Sprite.TRANS_MIRROR,
                                                enemies[id].x
                                                        + buttonImages[0].getWidth()
                                                        + (i - 1)
                                                        * (buttonImages[1].getWidth() + 5),
                                                enemies[id].y - 32 - (buttonImages[0].getHeight() - buttonImages[1].getHeight())
                                                        / 2,
                                                4 | 32);
                                        // stop once the chain reaches the player's tile
                                        if (enemies[id].y == 60 + playerRow * tileMap.tileHeight
                                                && enemies[id].x + buttonImages[0].getWidth()
                                                        + (i - 1) * (buttonImages[1].getWidth() + 5)
                                                        >= playerColumn * tileMap.tileWidth) {
                                            break;
                                        }
                                    }
                                }
                                break;
                            case 4:
                                // The mirrored die frame is left-anchored (2|4 is VCENTER|LEFT)
                                // one tile width times dir away from x.
                                if (enemies[id].subFrame < collisionGrid[4][7] - 1) {
                                    g.drawRegion(dieFrames[enemies[id].subFrame], 0, 0,
                                            dieFrames[enemies[id].subFrame].getWidth(),
                                            dieFrames[enemies[id].subFrame].getHeight(),
                                            Sprite.TRANS_MIRROR,
                                            enemies[id].x + enemies[id].dir * tileMap.tileWidth,
                                            enemies[id].y - 45, 2 | 4);
                                }
                                break;
                            case 7:
                                drawSpriteIcons(g, id);
                                break;
                            }
                        }
                    } else if (enemies[id].kind == 1) {
                        g.setClip(enemies[id].x,
                                enemies[id].y - attackImages[enemies[id].kind].getHeight(),
                                attackImages[enemies[id].kind].getWidth() / 2,
                                attackImages[enemies[id].kind].getHeight());
                        if (enemies[id].visible) {
                            if (enemies[id].subFrame == 0) {
                                g.drawImage(attackImages[1],
                                        enemies[id].x
                                                - attackImages[1].getWidth() / 2,
                                        enemies[id].y, 4 | 32);
                            } else {
                                g.drawImage(attackImages[1],
                                        enemies[id].x, enemies[id].y, 4 | 32);
                                // The bar shows frame 5 - subFrame, so subFrame 2 shows frame 3
                                // and subFrame 5 shows frame 0. Larger subFrames skip the bar. Its
                                // clip starts 20 pixels left of x and 10 pixels above the sprite
                                // top, and anchor 0 places it by its top-left corner.
                                if (5 - enemies[id].subFrame >= 0) {
                                    g.setClip(enemies[id].x - 20,
                                            enemies[id].y - attackImages[1].getHeight() - 10,
                                            healthBar.getWidth() / 4,
                                            healthBar.getHeight());
                                    g.drawImage(healthBar,
                                            -(5
                                                    - enemies[id].subFrame)
                                                    * healthBar.getWidth() / 4
                                                    + enemies[id].x - 20,
                                            enemies[id].y - attackImages[1].getHeight() - 10,
                                            0);
                                }
                            }
                        } else {
                            if (enemies[id].subFrame == 0) {
                                // Left-anchored at x, the clip covers the left half of the
                                // mirrored strip, which is the mirror of frame 1. This matches the
                                // unmirrored choice for subFrame 0.
                                g.drawRegion(attackImages[1], 0, 0,
                                        attackImages[1].getWidth(),
                                        attackImages[1].getHeight(),
                                        Sprite.TRANS_MIRROR, enemies[id].x,
                                        enemies[id].y, 4 | 32);
                            } else {
                                // Anchor 8|32 (RIGHT|BOTTOM) at x + w/2 places the mirrored strip
                                // over x - w/2..x + w/2. The clip x..x + w/2 then holds its right
                                // half, the mirror of frame 0.
                                g.drawRegion(attackImages[1], 0, 0,
                                        attackImages[1].getWidth(),
                                        attackImages[1].getHeight(),
                                        Sprite.TRANS_MIRROR,
                                        enemies[id].x + attackImages[1].getWidth() / 2,
                                        enemies[id].y, 8 | 32);
                                // The mirrored bar is right-anchored (8|16, RIGHT|TOP) inside a
                                // one-frame clip that ends at x + w/2. The frame is counted from
                                // the right end: subFrame 3 shifts the strip one quarter left and
                                // shows the mirror of source frame 1.
                                if ((enemies[id].subFrame - 2) <= 3) {
                                    g.setClip(enemies[id].x + attackImages[1].getWidth() / 2 - healthBar.getWidth() / 4,
                                            enemies[id].y - attackImages[1].getHeight() - 10,
                                            healthBar.getWidth() / 4,
                                            healthBar.getHeight());
                                    g.drawRegion(
                                            healthBar,
                                            0,
                                            0,
                                            healthBar.getWidth(),
                                            healthBar.getHeight(),
                                            Sprite.TRANS_MIRROR,
                                            enemies[id].x
                                                    + attackImages[1].getWidth()
                                                    / 2
                                                    - (enemies[id].subFrame - 2)
                                                    * healthBar.getWidth() / 4,
                                            enemies[id].y - attackImages[1].getHeight() - 10,
                                            8 | 16);
                                }
                            }
                        }
                    } else if (enemies[id].kind == 3 || enemies[id].kind == 6) {
                        // Kinds 3 and 6 use a three-frame attack strip that moves with
                        // dir*frameCount, like the walk.
                        byte dir = getMoveDirection(id);

                        g.setClip(enemies[id].x + dir * frameCount,
                                enemies[id].y - attackImages[enemies[id].kind].getHeight(),
                                attackImages[enemies[id].kind].getWidth() / 3,
                                attackImages[enemies[id].kind].getHeight());
                        // subFrame 3 reuses frame 2, which keeps the frame index within 0..2 for
                        // subFrames 0 to 3.
                        if (enemies[id].subFrame == 3) {
                            imgIdx_areaType2 = 2;
                        } else {
                            imgIdx_areaType2 = enemies[id].subFrame;
                        }
                        if (((!enemies[id].dead) || (enemies[id].dead && (!paused)))) {
                            if (enemies[id].visible) {
                                g.drawImage(
                                        attackImages[enemies[id].kind],
                                        -imgIdx_areaType2
                                                * attackImages[enemies[id].kind].getWidth() / 3
                                                + enemies[id].x + dir * frameCount,
                                        enemies[id].y, 4 | 32);
                            } else {
                                g.drawRegion(attackImages[enemies[id].kind],
                                                0,
                                        0,
                                        attackImages[enemies[id].kind].getWidth(),
                                        attackImages[enemies[id].kind].getHeight(),
                                        Sprite.TRANS_MIRROR,
                                        enemies[id].x
                                                - imgIdx_areaType2
                                                * attackImages[enemies[id].kind].getWidth() / 3
                                                + dir * frameCount,
                                        enemies[id].y, 4 | 32);

                            }
                        }
                    } else if (enemies[id].kind == 5) {
                        byte dir = getMoveDirection(id);
                        // For kind 5, subFrames 0, 1 and 9 show the walk pose. Every other
                        // subFrame shows the two-frame attack strip with its overlays.
                        if (enemies[id].subFrame == 0 ||
                                enemies[id].subFrame == 1 ||
                                enemies[id].subFrame == 9) {

                            g.setClip(enemies[id].x + dir * frameCount,
                                    enemies[id].y - moveImages[5].getHeight(),
                                    moveImages[5].getWidth() / 4,
                                    attackImages[5].getHeight());
                            if (enemies[id].visible) {
                                if ((!enemies[id].dead)
                                        || (enemies[id].dead && (!paused))) {
                                    g.drawImage(moveImages[5], enemies[id].x + dir * frameCount,
                                            enemies[id].y, 4 | 32);
                                }
                                // Only subFrames 0 and 1 add the backdrop overlay. Anchor 1|2
                                // centres it at x + 16, 16 pixels below the attack sprite's top,
                                // and it needs the play-area clip first.
                                if (enemies[id].subFrame == 0 || enemies[id].subFrame == 1) {
                                    g.setClip(0, 60, width,
                                            height - 60);
                                    g.drawImage(backdropImages[enemies[id].subFrame],
                                            enemies[id].x + 16 + dir * frameCount,
                                            enemies[id].y - attackImages[5].getHeight() + 16,
                                            1 | 2);
                                }
                            } else {
                                if ((!enemies[id].dead)
                                        || (enemies[id].dead && (!paused))) {
                                    g.drawRegion(
                                            moveImages[5],
                                            0,
                                            0,
                                            moveImages[5].getWidth(),
                                            moveImages[5].getHeight(),
                                            Sprite.TRANS_MIRROR,
                                            -moveImages[5].getWidth() / 4
                                                    + enemies[id].x + dir * frameCount,
                                            enemies[id].y, 4 | 32);

                                }
                                if (enemies[id].subFrame == 0 || enemies[id].subFrame == 1) {
                                    g.setClip(0, 60, width,
                                            height - 60);
                                    // Mirrored, the overlay's centre moves to a quarter walk width
                                    // minus 16 past x, which reflects the +16 offset within the
                                    // frame.
                                    g.drawRegion(
                                            backdropImages[enemies[id].subFrame],
                                            0,
                                            0,
                                            backdropImages[enemies[id].subFrame].getWidth(),
                                            backdropImages[enemies[id].subFrame].getHeight(),
                                            Sprite.TRANS_MIRROR,
                                            enemies[id].x
                                                    + moveImages[5].getWidth()
                                                    / 4 - 16 + dir * frameCount,
                                            enemies[id].y - attackImages[5].getHeight() + 16,
                                            1 | 2);
                                }
                            }
                        } else {
                            // The clip is half the attack strip wide, one of its two frames.
                            g.setClip(enemies[id].x + dir * frameCount,
                                    enemies[id].y - attackImages[5].getHeight(),
                                    attackImages[5].getWidth() / 2,
                                    attackImages[5].getHeight());
                            if (enemies[id].visible) {
                                if ((!enemies[id].dead)
                                        || (enemies[id].dead && (!paused))) {
                                    // subFrame % 2 picks the frame, so odd subFrames show the
                                    // second half.
                                    g.drawImage(attackImages[5],
                                            -(enemies[id].subFrame % 2)
                                                    * attackImages[5].getWidth() / 2
                                                    + enemies[id].x + dir * frameCount,
                                            enemies[id].y, 4 | 32);
                                }
                                // Even subFrames also draw an attackFrames overlay with index
                                // subFrame/2 - 1: subFrames 2, 4 and 6 give 0, 1 and 2, and
                                // subFrame 8 is clamped to 2. Even subFrames here are at least 2
                                // because 0 is handled above.
                                if (enemies[id].subFrame % 2 == 0) {
                                    if (enemies[id].subFrame / 2 == 4) {
                                        imgIdx_areaType2 = 2;
                                    } else {
                                        imgIdx_areaType2 = (byte) (enemies[id].subFrame / 2 - 1);
                                    }
                                    g.setClip(0, 60, width,
                                            height
                                                    - 60);
                                    g.drawImage(attackFrames[imgIdx_areaType2],
                                            enemies[id].x + 16 + dir * frameCount,
                                            enemies[id].y - attackImages[5].getHeight() + 32,
                                            8 | 16);
                                }
                            } else {
                                if ((!enemies[id].dead)
                                        || (enemies[id].dead && (!paused))) {
                                    // The mirrored strip is drawn without a frame offset, so the
                                    // clip always covers the left half of the mirrored strip,
                                    // whatever the subFrame.
                                    g.drawRegion(
                                            attackImages[5],
                                            0,
                                            0,
                                            attackImages[5].getWidth(),
                                            attackImages[5].getHeight(),
                                            Sprite.TRANS_MIRROR,
                                            enemies[id].x + dir * frameCount,
                                            enemies[id].y, 4 | 32);
                                }
                                if (enemies[id].subFrame % 2 == 0) {
                                    if (enemies[id].subFrame / 2 == 4) {
                                        imgIdx_areaType2 = 2;
                                    } else {
                                        imgIdx_areaType2 = (byte) (enemies[id].subFrame / 2 - 1);
                                    }
                                    g.setClip(0, 60, width,
                                            height - 60);
                                    // Mirrored, the overlay is left-anchored (4|16, LEFT|TOP) at
                                    // half the attack width minus 16 past x, in place of the right
                                    // anchor at x + 16.
                                    g.drawRegion(
                                            attackFrames[imgIdx_areaType2],
                                            0,
                                            0,
                                            attackFrames[imgIdx_areaType2].getWidth(),
                                            attackFrames[imgIdx_areaType2].getHeight(),
                                            Sprite.TRANS_MIRROR,
                                            enemies[id].x
                                                    + attackImages[5].getWidth()
                                                    / 2 - 16 + dir * frameCount,
                                            enemies[id].y - attackImages[5].getHeight() + 32,
                                            4 | 16);
                                }
                            }
                        }
                    }
                    break;
                // Level 4 alternates between a hurt phase and a walk phase, and it updates the
                // enemy's value and level as it draws.
                case 4: {
                    byte dir = getMoveDirection(id);
                    if (enemies[id].kind == 6) {
                        imgIdx_areaType2 = 5;
                    } else {
                        imgIdx_areaType2 = enemies[id].kind;
                    }
                    int type1;
                    // type1 is the frame count of the hurt strip and sets both the clip width and
                    // the mirrored offset.
                    if (animFrame3 % 2 == 1 || blink) {
                        if (enemies[id].kind == 3) {
                            type1 = 3;
                        } else if (enemies[id].kind == 5 ||
                                enemies[id].kind == 6) {
                            type1 = 4;
                        } else {
                            type1 = 2;
                        }

                        g.setClip(enemies[id].x + dir * frameCount,
                                enemies[id].y - hurtImages[imgIdx_areaType2].getHeight(),
                                hurtImages[imgIdx_areaType2].getWidth()
                                        / type1,
                                hurtImages[imgIdx_areaType2].getHeight());

                        // While value is positive, each hurt-phase draw drains it. Draining by 5
                        // can step over the multiples tested below: 52 goes to 47 and never hits
                        // 50.
                        if (enemies[id].value > 0) {
                            int hurtFrame = 0;
                            if (attacking) {
                                enemies[id].value -= 5;
                            } else {
                                enemies[id].value--;
                            }
                            // For strip 5 (kinds 5 and 6) and kind 7, each positive multiple of a
                            // fifth of collisionGrid[idx][0] marks the enemy dead, returns it to
                            // level 3 and clears blinkTimer3. With an entry of 100, that happens
                            // at 80, 60, 40 and 20.
                            if ((imgIdx_areaType2 == 5 || imgIdx_areaType2 == 7)
                                    && enemies[id].value > 0
                                    && enemies[id].value
                                    % (collisionGrid[imgIdx_areaType2][0] / 5) == 0) {
                                enemies[id].dead = true;
                                enemies[id].level = 3;
                                blinkTimer3 = 0;
                            }

                            // A multiple of half the entry selects hurt frame 1. If value is still
                            // positive, the level becomes 7 and break leaves the switch without
                            // drawing; only the final clip reset still runs. With an entry of 100,
                            // value 50 goes to level 7, and value 0 draws frame 1.
                            if (enemies[id].value
                                    % (collisionGrid[imgIdx_areaType2][0] / 2) == 0) {
                                hurtFrame = 1;
                                if (enemies[id].value > 0) {
                                    enemies[id].level = 7;
                                    break;
                                }
                            }
                            if (enemies[id].visible) {
                                // hurtFrame 1 moves the strip left by half its width, whatever
                                // type1 is.
                                g.drawImage(hurtImages[imgIdx_areaType2],
                                        enemies[id].x
                                                - hurtFrame
                                                * hurtImages[imgIdx_areaType2].getWidth() / 2
                                                + dir * frameCount,
                                        enemies[id].y, 4 | 32);
                            } else {
                                // The mirrored draw always shifts by one frame width plus 15
                                // pixels, whatever hurtFrame is.
                                g.drawRegion(
                                        hurtImages[imgIdx_areaType2],
                                        0,
                                        0,
                                        hurtImages[imgIdx_areaType2].getWidth(),
                                        hurtImages[imgIdx_areaType2].getHeight(),
                                        Sprite.TRANS_MIRROR,
                                        enemies[id].x - 1
                                                * hurtImages[imgIdx_areaType2].getWidth() / type1
                                                - 15 + dir * frameCount, enemies[id].y,
                                        4 | 32);
                            }
                        } else {
                            // Once value has reached zero or below, level 5 takes over on the
                            // following calls.
                            enemies[id].level = 5;
                        }
                    }
                    else {
                        // In the walk phase, a positive value shows walk frame 2 and returns the
                        // enemy to level 1. The hurt state therefore ends at the first walk-phase
                        // draw. A spent value draws nothing and leaves the level unchanged.
                        if (enemies[id].value > 0) {
                            g.setClip(enemies[id].x + dir * frameCount,
                                    enemies[id].y - moveImages[imgIdx_areaType2].getHeight(),
                                    moveImages[imgIdx_areaType2].getWidth() / 4,
                                    moveImages[imgIdx_areaType2].getHeight());
                            if (enemies[id].visible) {
                                g.drawImage(moveImages[imgIdx_areaType2],
                                        enemies[id].x - 2
                                                * moveImages[imgIdx_areaType2].getWidth() / 4
                                                + dir * frameCount, enemies[id].y,
                                        4 | 32);
                            } else {
                                // The quarter-width shift of the mirrored strip shows the mirror
                                // of source frame 2, the same pose as the unmirrored draw.
                                g.drawRegion(moveImages[imgIdx_areaType2], 0, 0,
                                        moveImages[imgIdx_areaType2].getWidth(),
                                        moveImages[imgIdx_areaType2].getHeight(),
                                        Sprite.TRANS_MIRROR, enemies[id].x - moveImages[imgIdx_areaType2].getWidth() / 4 + dir * frameCount, enemies[id].y, 4 | 32);
                            }
                            enemies[id].level = 1;
                        }
                    }
                }
                    break;
                case 5: {
                    // The dying sprite is drawn only on even deadTimers values, so it flickers.
                    // The last argument is 3 for kind 3 and 2 otherwise.
                    if (deadTimers[id] % 2 == 0) {
                        if (enemies[id].kind == 3) {
                            drawDying(g, id, 3);
                        } else {
                            drawDying(g, id, 2);
                        }
                    }
                }
                    break;
                case 7: {
                    int type1;

                    byte dir = getMoveDirection(id);
                    byte ti;
                    byte mirrorFrame;
                    // In level 7, kind 3 takes its frame from attackPhase in a three-frame strip,
                    // kinds 5 and 6 take theirs from bossPose in a four-frame strip, and other
                    // kinds hold frame 1 of two.
                    if (enemies[id].kind == 3) {
                        type1 = 3;
                        ti = attackPhase;
                        mirrorFrame = attackPhase;
                        imgIdx_areaType2 = 3;
                    } else if (enemies[id].kind != 5 &&
                            enemies[id].kind != 6) {
                        type1 = 2;
                        ti = 1;
                        mirrorFrame = 0;
                        imgIdx_areaType2 = enemies[id].kind;
                    } else {
                        type1 = 4;
                        ti = bossPose;
                        mirrorFrame = bossPose;
                        imgIdx_areaType2 = 5;
                    }

                    g.setClip(enemies[id].x + dir * frameCount,
                            enemies[id].y - hurtImages[imgIdx_areaType2].getHeight(),
                            hurtImages[imgIdx_areaType2].getWidth()
                                    / type1,
                            hurtImages[imgIdx_areaType2].getHeight());
                    if (enemies[id].visible) {
                        g.drawImage(hurtImages[imgIdx_areaType2],
                                enemies[id].x - ti
                                        * hurtImages[imgIdx_areaType2].getWidth() / type1
                                        + dir * frameCount, enemies[id].y,
                                4 | 32);
                    } else {
                        // The mirrored strip runs in reverse. For the two-frame case, mirrorFrame
                        // 0 shows the mirror of frame 1, the same pose as the unmirrored draw.
                        g.drawRegion(hurtImages[imgIdx_areaType2], 0, 0,
                                hurtImages[imgIdx_areaType2].getWidth(),
                                hurtImages[imgIdx_areaType2].getHeight(),
                                Sprite.TRANS_MIRROR, enemies[id].x - mirrorFrame
                                        * hurtImages[imgIdx_areaType2].getWidth() / type1
                                        + dir * frameCount, enemies[id].y, 4 | 32);
                    }
                }
                    break;
                default:
                    break;
                }
            }
            // Every path ends here, including the early break in level 4, so the caller always
            // gets the play-area clip back.
            g.setClip(0, 60, width,
                    height - 60);

        } catch (Exception e) {
            // Any exception while drawing this enemy is printed and swallowed, and the call
            // returns normally.
            System.out.println("draw npc err");
            e.printStackTrace();
        }
    }


    /**
     * Draws kind 7's overlay: one main icon chosen from subFrame, then a row of up to two trail
     * icons beside it. It is drawn 42 pixels above y and mirrored to the other side of x when
     * visible is false.
     */
    private void drawSpriteIcons(Graphics g, byte id) {

        g.setClip(0, 60, width, height - 60);

        int imgIdx_areaType2;
        // Even subFrames pick icon 0, subFrame 1 picks icon 1, and other odd subFrames pick icon
        // 2.
        if (enemies[id].subFrame % 2 == 0) {
            imgIdx_areaType2 = 0;
        } else if (enemies[id].subFrame == 1) {
            imgIdx_areaType2 = 1;
        } else {
            imgIdx_areaType2 = 2;
        }
        if (enemies[id].visible) {
            // Anchor 2|8 (VCENTER|RIGHT) puts the icon to the left of x. The mirrored draw instead
            // left-anchors it one tile width times dir from x, minus 7.
            g.drawImage(iconImages[imgIdx_areaType2], enemies[id].x,
                    enemies[id].y - 42, 2 | 8);
        } else {
            g.drawRegion(
                    iconImages[imgIdx_areaType2],
                    0,
                    0,
                    iconImages[imgIdx_areaType2].getWidth(),
                    iconImages[imgIdx_areaType2].getHeight(),
                    Sprite.TRANS_MIRROR,
                    enemies[id].x + enemies[id].dir
                            * tileMap.tileWidth - 7,
                    enemies[id].y - 42, 2 | 4);
        }
        // subFrame 0 draws no trail.
        if (enemies[id].subFrame > 0) {
            byte j;
            int type1;
            // Below 3, the trail has subFrame icons and no shift. From 3 on, it holds at two icons
            // and moves one extra tile width away. Example: subFrame 4 draws icon 0 and two trail
            // icons placed a tile further out.
            if (enemies[id].subFrame < 3) {
                j = enemies[id].subFrame;
                type1 = 0;
            } else {
                j = 2;
                type1 = 1;
            }
            for (int i = 0; i < j; i++) {

                if (enemies[id].visible) {
                    // Trail icons step away from the main icon by the trail icon's width plus 10
                    // pixels, measured from the edge of whichever main icon was chosen.
                    g.drawImage(iconImages[3], enemies[id].x
                                    - iconImages[imgIdx_areaType2].getWidth()
                                    - i
                                    * (iconImages[3].getWidth() + 10)
                                    - type1 * tileMap.tileWidth,
                            enemies[id].y - 42, 2 | 8);
                } else {
                    // Mirrored, the trail runs to the right, starting past the main icon's
                    // mirrored position and using the same spacing and extra tile shift.
                    g.drawRegion(
                            iconImages[3],
                            0,
                            0,
                            iconImages[3].getWidth(),
                            iconImages[3].getHeight(),
                            Sprite.TRANS_MIRROR,
                            enemies[id].x + enemies[id].dir
                                    * tileMap.tileWidth
                                    + iconImages[imgIdx_areaType2].getWidth()
                                    + i * (iconImages[3].getWidth() + 10)
                                    + type1 * tileMap.tileWidth,
                            enemies[id].y - 42, 2 | 4);
                }
            }
        }
    }
}
