/*
 * Drives a game canvas through numbered screens held in one byte state, with two soft-key commands
 * moving between them in commandAction. Starting a game from the menu calls resetGame, which
 * clears the tile grid of the current world and stage, restores per-play flags and counters, and
 * repaints map bars for the visible columns through applyMapBars. resetRound and clearPending
 * reset smaller groups of counters. Images are cut from one message-board sheet in
 * loadCommonImages and dropped again in releaseImages. On each transition the MidiPlayer is
 * stopped, resumed, released or reloaded, subject to soundEnabled.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Set false when a game is started from the menu, and true when state 9 is entered from states
     * 4, 5 or 6.
     */
    private boolean running;
    private boolean gameOver = false;

    byte mode = 0;

    /**
     * Screen selector for commandAction; it starts at -2, which no command branch handles, and is
     * moved among 0, 1, 2, 4, 5, 6, 7, 8 and 9.
     */
    private byte state = -2;

    /**
     * Menu entry chosen in state 1, read as 0 to 4 by commandAction; any other value makes OK do
     * nothing there.
     */
    private byte menuIndex;

    private boolean soundEnabled;
    /**
     * world and stage are 1-based: every grid lookup subtracts one, and barCount is indexed as
     * (world - 1) * 3 + (stage - 1), so each world holds three stages.
     */
    public byte world = 1;
    public byte stage = 1;
    private byte attackPhase2;
    private int scrollX = 0;
    private Font defaultFont = Font.getDefaultFont();
    private boolean active2;
    private boolean facingLeft;
    private boolean bossActive;
    private byte[] collisionInfo;
    private byte bossPhase;
    private byte bonusCount;
    private byte score;
    private byte blinkPhase;
    private byte roundStep;
    private int roundCounter;
    private byte bossPhase2;

    private byte cursorX;
    private byte cursorY;

    private byte lives;
    private int energy;
    private int score2;
    private StringTable screen;
    private TileMap tileMap = new TileMap();
    private Image backImage;
    private int menuY;
    private boolean animating;

    /**
     * Scratch graphics reused for each image cut in loadCommonImages; afterwards it still draws
     * into the last one.
     */
    private Graphics bufferGraphics;

    private Image bannerImage;
    private MidiPlayer sound = new MidiPlayer();

    private boolean burstActive;

    private byte doorStep;
    private boolean actionQueued;

    private boolean busy;

    private byte cameraMode;

    private byte animFrame;

    private byte currentStep;

    private byte stageIndex;

    private boolean blink;
    private boolean dashing;

    private boolean doorOpening;
    private byte ammo2;

    private byte alertLevel;
    private byte attackRange;
    boolean active = true;

    private boolean flashing2;

    private byte blinkTimer2;
    private boolean hitFlag;
    /**
     * Set to 1 whenever state 7 is entered; Back in state 7 returns to the menu only while it
     * equals 1.
     */
    private byte difficulty;

    private boolean goalReached;

    private byte aimX;
    private byte aimY;

    private int level = 1;
    private boolean cutscene;

    private int scrollOffset = 0;

    private boolean blinkState;

    private byte effectCount;
    private boolean flickerDone;
    private byte npcOffset;

    private int menuScroll = 0;

    private boolean confirmed;

    private Command okCommand;

    private Command backCommand;
    private boolean blinkOn2;

    private boolean blinkOff;

    private int combo;
    private byte attackStep;
    /**
     * Read once, at construction, from the canvas width.
     */
    private int screenWidth = ((Displayable) this).getWidth();

    private int flickerCount;

    private boolean isJumping;
    private boolean isPlanted;

    private boolean falling;

    private int attackRow;

    private byte[] cellTypes;
    private boolean isPaused;
    private byte blinkStep;
    private Image arrowImage;
    private Image bubbleDownImage;
    private Image bubbleLeftImage;
    private Image bubbleRightImage;
    private Image buttonImage;
    private Image backgroundImage;
    private byte bounceCount;
    private int blockCount;
    private Image iconImage;

    private byte animTick;

    private int animCounter;

    private int cameraX;
    private Image[] digitImages = new Image[2];
    private byte attackRange2;

    private byte hintIndex;

    /**
     * Prepares a fresh play of the current world and stage, so callers set world and stage first;
     * cellTypes must already hold at least 5 entries and collisionInfo at least 4, or the writes
     * below throw.
     */
    private void resetGame() {
        goalReached = false;
        blinkState = false;
        dashing = false;
        cursorX = 0;
        cursorY = 0;
        score2 = 0;
        scrollX = 0;
        animCounter = 0;
        level = 1;
        stageIndex = 0;
        ammo2 = 0;
        bounceCount = 0;
        animTick = 0;
        animFrame = 2;
        animFrame = 0;
        doorStep = 0;
        attackStep = 0;
        cameraMode = 1;
        attackRow = 14;
        cameraX = 0;
        attackRange2 = 4;
        alertLevel = 0;
        TileMap map = tileMap;
        byte worldNo = world;
        byte stageNo = stage;

        final byte worldIdx = (byte) (worldNo);
        TileMap mapRef = map;
        // Clears the whole 21-row by 60-column grid of this world and stage before bars are
        // re-applied.
        for (int row = 0; row < 21; row++)
            for (int col = 0; col < 60; col++) {

                mapRef.tileGrid[worldIdx - 1][stageNo - 1][row][col] = 0;
            }
        hitFlag = true;
        cutscene = false;
        active2 = false;
        facingLeft = false;
        actionQueued = false;
        isJumping = false;
        doorOpening = false;
        busy = false;
        falling = false;
        isPlanted = false;
        burstActive = false;
        blinkStep = 0;
        flickerDone = false;
        blink = false;
        flickerCount = 10;
        isPaused = false;
        attackRange = 0;
        attackPhase2 = 0;
        npcOffset = 0;
        // The first four cell types become 4 and the fifth 6, or 7 on stage 3, so currentStep
        // below always starts at 4.
        for (int i = 0; i < 5; i++) {
            if (i == 4) {
                if (stage == 3) {
                    cellTypes[4] = 7;
                } else {
                    cellTypes[4] = 6;
                }
            } else {
                cellTypes[i] = 4;
            }
        }

        flashing2 = false;
        blinkTimer2 = 0;
        currentStep = cellTypes[0];
        // Runs after scrollX is zeroed, so bars are placed relative to the left edge of the map.
        applyMapBars();
        for (int i = 0; i < 4; i++) {
            collisionInfo[i] = 0;
        }
        energy = 0;
        // World 2 gives blinkOn2 true and blinkOff false, world 1 leaves both false, and any other
        // world sets only blinkOff.
        if (world == 2) {
            blinkOn2 = true;
            blinkOff = false;
        } else {
            blinkOn2 = false;
            if (world == 1) {
                blinkOff = false;
            } else {
                blinkOff = true;
            }
        }
        if (stage == 1) {
            bossActive = true;
            bossPhase = 0;
        } else {
            bossActive = false;
        }
    }

    /**
     * Stage 1 starts with bossActive true and bossPhase 0; other stages start with bossActive
     * false and bossPhase 3.
     */
    private void resetRound() {
        menuIndex = 0;
        blockCount = 0;
        effectCount = 0;
        hintIndex = 0;
        blinkPhase = 0;
        roundStep = 0;
        aimX = 0;
        aimY = 0;
        bonusCount = 0;
        score = 0;
        roundCounter = 0;
        if (stage == 1) {
            bossActive = true;
            bossPhase = 0;
        } else {
            bossActive = false;
            bossPhase = 3;
        }
        confirmed = false;
        blinkOn2 = false;
        blinkOff = false;
        combo = 0;
        menuY = 102;
        animating = false;
        bossPhase2 = 0;
    }

    private void clearPending() {
        gameOver = false;
        scrollOffset = 0;
    }

    // Copies the map bars that lie in the visible columns into the tile grid.
    private void applyMapBars() {
        // Each bar record holds its row at [0], map column at [1] and tile type at [2], and
        // barSizes[type - 2][1] is its length in cells. The first bar that starts beyond visible
        // column 24 ends the loop, so bars listed after it are not applied.
        for (int n = 0; n < tileMap.barCount[(world - 1) * 3 + (stage - 1)]; n++) {
            try {
                if (tileMap.mapBars[world - 1][stage - 1][n][1] - scrollX >= 0
                        && tileMap.mapBars[world - 1][stage - 1][n][1] - scrollX <= 24) {
                    // A bar starting on screen, in visible columns 0 to 24, is written cell by
                    // cell. For example, map column 30 with scrollX 10 and length 3 fills cells
                    // 20, 21 and 22 of its row with the type.
                    for (int k = 0; k < tileMap.barSizes[tileMap.mapBars[world - 1][stage - 1][n][2] - 2][1]; k++)
                        tileMap.tileGrid[world - 1][stage - 1][tileMap.mapBars[world - 1][stage
                                - 1][n][0]][tileMap.mapBars[world - 1][stage - 1][n][1] - scrollX +
                                        k] = tileMap.mapBars[world - 1][stage - 1][n][2];
                    // The cell just past the bar's end is cleared. A bar that starts left of the
                    // screen by no more than its length gets only this clearing.
                    tileMap.tileGrid[world - 1][stage - 1][tileMap.mapBars[world - 1][stage - 1][n][0]][tileMap.mapBars[world
                            - 1][stage - 1][n][1] - scrollX
                            + tileMap.barSizes[tileMap.mapBars[world - 1][stage - 1][n][2] - 2][1]] = 0;
                } else if (tileMap.mapBars[world - 1][stage - 1][n][1] - scrollX >= -tileMap.barSizes[tileMap.mapBars[world
                        - 1][stage - 1][n][2] - 2][1]
                        && tileMap.mapBars[world - 1][stage - 1][n][1] - scrollX < 0)
                    tileMap.tileGrid[world - 1][stage - 1][tileMap.mapBars[world - 1][stage - 1][n][0]][tileMap.mapBars[world
                            - 1][stage - 1][n][1] - scrollX
                            + tileMap.barSizes[tileMap.mapBars[world - 1][stage - 1][n][2] - 2][1]] = 0;
                else if (tileMap.mapBars[world - 1][stage - 1][n][1] - scrollX >= -4
                        && tileMap.mapBars[world - 1][stage - 1][n][1] - scrollX > 24)
                    break;
            } catch (Exception ex) {
                // Any out-of-range index from a record lands here; the loop then carries on with
                // the next bar.
                System.out.println("change map bar");
            }
        }
    }

    /**
     * Copies four pieces of the sheet into small images by drawing it at a negative offset: 10x5
     * from (5,0) and from (5,15), and 5x10 from (0,5) and from (15,5). A failure at any step is
     * logged and leaves the images after it null.
     */
    private void loadCommonImages() {
        try {
            bannerImage = Image.createImage("/img/msgboard.png");
            backgroundImage = Image.createImage(10, 5);
            bufferGraphics = backgroundImage.getGraphics();
            bufferGraphics.drawImage(bannerImage, -5, 0, 0);
            bubbleDownImage = Image.createImage(10, 5);
            bufferGraphics = bubbleDownImage.getGraphics();
            bufferGraphics.drawImage(bannerImage, -5, -15, 0);
            bubbleLeftImage = Image.createImage(5, 10);
            bufferGraphics = bubbleLeftImage.getGraphics();
            bufferGraphics.drawImage(bannerImage, 0, -5, 0);
            bubbleRightImage = Image.createImage(5, 10);
            bufferGraphics = bubbleRightImage.getGraphics();
            bufferGraphics.drawImage(bannerImage, -15, -5, 0);
            arrowImage = Image.createImage("/img/music_point.png");
            repaint();
        } catch (Exception ex) {
            System.out.println("load common image fail");
        }
    }

    /**
     * bannerImage and the pieces cut from it are kept; only the four other images are dropped.
     */
    private void releaseImages() {
        backImage = null;
        for (int i = 0; i < 2; i++)
            digitImages[i] = null;
        iconImage = null;
        buttonImage = null;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            // OK in state 0 goes to menu state 1 and starts track 1 if sound is on.
            if (state == 0) {
                releaseImages();
                setSoftKey(0, "\u0110\u1ed3ng \u00dd");
                setSoftKey(1, "Tho\u00e1t");
                state = 1;
                if (soundEnabled) {
                    sound.play(1);
                }
                return;
            }
            // Menu entries: 0 starts from world 1 stage 1, 1 resets with the current world and
            // stage, 2 toggles sound, 3 shows the explain.show text in state 8, and 4 opens state
            // 7, where OK exits.
            if (state == 1) {
                int menuIdx = menuIndex;
                switch (menuIdx) {
                    default:
                        break;
                    case 0:
                        // Set before resetGame, because it clears and fills the grid of whichever
                        // world and stage are current.
                        world = 1;
                        stage = 1;

                        resetGame();
                        lives = 5;
                        state = 9;

                        sound.release();
                        setSoftKey(0, "");
                        setSoftKey(1, "");
                        running = false;
                        releaseTitleImages();
                        break;
                    // Replays the current world and stage; like entry 0 it sets five lives,
                    // releases the player, leaves running false and enters state 9.
                    case 1:
                        resetGame();
                        lives = 5;
                        state = 9;
                        sound.release();
                        running = false;
                        releaseTitleImages();
                        setSoftKey(0, "");
                        setSoftKey(1, "");
                        break;
                    case 2:
                        if (soundEnabled) {
                            soundEnabled = false;
                            sound.stop();
                        } else {
                            soundEnabled = true;
                            sound.play(1);
                        }
                        // Flips soundEnabled and stops or restarts track 1 to match.
                        updateMenuIndex();
                        break;
                    case 3:
                        showText(screen.get("explain.show"), defaultFont);
                        menuScroll = 0;
                        setSoftKey(0, "T\u00f9y Ch\u1ecdn");
                        setSoftKey(1, "");
                        state = 8;
                        break;
                    case 4:
                        setSoftKey(0, "\u0110\u1ed3ng \u00dd");
                        setSoftKey(1, "Quay L\u1ea1i");
                        difficulty = 1;
                        state = 7;
                        break;
                }
                return;
            }
            // Releases the player before destroying the MIDlet and clearing the static instance.
            if (state == 7) {
                sound.release();
                GameMidlet.instance.destroyApp(true);
                ((MIDlet) GameMidlet.instance).notifyDestroyed();
                GameMidlet.instance = null;
                return;
            }
            if (state == 8) {
                menuScroll = 0;
                setSoftKey(0, "\u0110\u1ed3ng \u00dd");
                setSoftKey(1, "Tho\u00e1t");
                state = 1;
                return;
            }
            // Pausing from play state 2 is refused while bossActive is true; otherwise state 6 is
            // entered and music stops.
            if (state == 2 && !bossActive) {
                setSoftKey(0, "Ti\u1ebfp T\u1ee5c");
                setSoftKey(1, "T\u00f9y Ch\u1ecdn");
                state = 6;
                sound.stop();
                return;
            }
            if (state == 6) {
                setSoftKey(0, "T\u1ea1m D\u1eebng");
                setSoftKey(1, "");
                state = 2;
                if (soundEnabled) {
                    // Resumes with -1, not the track 1 used on menu screens.
                    sound.play(-1);
                    return;
                }
                return;
            }
            // From states 4 and 5, OK reloads the menu music and returns to state 9 with running
            // true.
            if (state == 5 || state == 4) {
                sound.release();
                sound.loadResource("/sound/menu.mid");
                state = 9;
                running = true;
                return;
            }
        } else if (command == backCommand) {
            // Back in state 0 turns sound off before showing the menu, so track 1 is not started.
            if (state == 0) {
                soundEnabled = false;
                state = 1;
                setSoftKey(0, "\u0110\u1ed3ng \u00dd");
                setSoftKey(1, "Tho\u00e1t");
                return;
            }
            // Back in the menu opens exit state 7 and stops music if it was playing.
            if (state == 1) {
                setSoftKey(0, "\u0110\u1ed3ng \u00dd");
                setSoftKey(1, "Quay L\u1ea1i");
                difficulty = 1;
                state = 7;
                if (soundEnabled) {
                    sound.stop();
                }
                return;
            }
            if (state == 7) {
                if (difficulty == 1) {
                    setSoftKey(0, "\u0110\u1ed3ng \u00dd");
                    setSoftKey(1, "Tho\u00e1t");
                    state = 1;
                    if (soundEnabled) {
                        sound.play(1);
                        return;
                    }
                }
                return;
            }
            // Back while paused abandons play: menu music is loaded and state 9 is entered, as OK
            // does from states 4 and 5.
            if (state == 6) {
                sound.release();
                sound.loadResource("/sound/menu.mid");
                state = 9;
                running = true;
                return;
            }
            // Back in states 4 and 5 opens exit state 7 instead.
            if (state == 5 || state == 4) {
                setSoftKey(0, "\u0110\u1ed3ng \u00dd");
                setSoftKey(1, "Quay L\u1ea1i");
                difficulty = 1;
                state = 7;
            }
        }
    }
}
