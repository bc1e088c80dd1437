/*
 * Holds the whole state of a game screen as fields of one full-screen Canvas: the screen size and
 * fonts taken when it is built, flags and counters, many images, parallel object arrays, score and
 * progress values, and helper objects for tiles, HUD images, MIDI sound and saved records. Only a
 * few fields get values at construction. Every other field starts at Java's default of zero, false
 * or null, and stays that way until some code assigns it. So any array or image field must be
 * given a value before it is read.
 */
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStoreException;


/**
 * Because the class is final and not abstract, the language requires it to define run() for
 * Runnable and commandAction(Command, Displayable) for CommandListener, so one object can serve as
 * a thread body and as its own command listener.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    // Application States
    /**
     * Screen selector for commandAction; it starts at -2, which no command branch handles, and is
     * moved among 0, 1, 2, 4, 5, 6, 7, 8 and 9.
     */
    /**
     * Starts at -2, the splash screen. paint maps -1 to the loading bar, 0 to the title, 1 to the
     * menu, 2 to play, 7 to the exit dialog, 8 to the scrolling text and 9 to the loading text;
     * the other values draw the frame or result screens.
     */
    /**
     * Values handled in run() are -2, -1, 0, 1, 2, 3, 5 and 9. Any other value, such as 4, falls
     * through every branch and only ticks and repaints.
     */
    private byte state = -2;
    /**
     * Set false when a game is started from the menu, and true when state 9 is entered from states
     * 4, 5 or 6.
     */
    private boolean backToMenu;
    /**
     * The tick starts at 1, not 0. Progress fields such as world, stage, bestWorld and bestStage
     * below also start at 1.
     */
    /**
     * Shared tick counter, advanced once per 50 ms pass. Branches test it with modulo to pace
     * events, and several of them reset it to 0 or 1 to restart their own timing.
     */
    private int tick = 1; 

    // Animation Timers
    private int invincibleTimer = 0;
    private int attackHoldTimer = 0;

    // Screen Dimensions
    /**
     * Read once, at construction, from the canvas width.
     */
    /**
     * Screen size is read once, when the object is built, and is not read again later.
     */
    /**
     * Width and height are read once, when the canvas is built. Every clip reset uses them with
     * the 60-pixel top band, which gives a play area of width by height - 60.
     */
    /**
     * Captured once when the canvas is constructed and used for the play-area clip and the burst
     * effect's vertical placement.
     */
    /**
     * screenWidth and screenHeight are read once, while the object is being built; if the canvas size changes
     * later, for example after switching to full-screen mode, these fields keep the old size.
     */
    /**
     * Evaluated once at construction from the canvas size. On a 240x320 screen, offsetY = (320 -
     * 240) / 2 = 40.
     */
    /**
     * Both values are read once, when the canvas is constructed. screenHeight is the y at which
     * falling monsters stop.
     */
    /**
     * Read once, when the object is constructed.
     */
    private int screenWidth = this.getWidth();
    /**
     * Read through getHeight while field initializers run, which is before the constructor body.
     * Java runs initializers top to bottom, so roadHeight can use this value only because it is
     * declared later; moved above this line, it would read 0.
     */
    private int screenHeight = this.getHeight();
    /**
     * This initializer depends on screenWidth and screenHeight being declared above it, because
     * Java runs field initializers in declaration order. For a 240 by 320 screen it gives (320 -
     * 240) / 2 = 40. On a landscape screen it is negative, since integer division truncates toward
     * zero, so 320 by 240 gives -40.
     */
    /**
     * Half the amount by which the height exceeds the width. For example, on a 240x320 screen this
     * is (320 - 240) / 2 = 40; on a screen wider than it is tall it is negative.
     */
    /**
     * Computed once when the object is built. For example, a 240x320 canvas gives (320-240)/2 =
     * 40.
     */
    /**
     * Vertical inset that centres a square play area on a portrait screen; on a 176x208 screen it
     * is (208-176)/2 = 16.
     */
    /**
     * Half the amount by which the screen is taller than it is wide, for example 176x208 gives
     * (208-176)/2 = 16; a landscape screen gives a negative value. It is computed from the screenWidth
     * and screenHeight fields, so it must stay declared after them, because Java runs field initializers
     * in textual order.
     */
    /**
     * Vertical margin that centres a square play area on a taller screen: for a 240x320 screen it
     * is (320 - 240) / 2 = 40.
     */
    private int offsetY = ((this.screenHeight - this.screenWidth) / 2);
    /**
     * Inset on all four sides of the play area; at 0 the side strips in drawBorders are zero
     * pixels wide.
     */
    private int borderInset = 0;

    // Game Flags
    private boolean slideDone = false;
    /**
     * Becomes true only after every step from starting FrameThread through setCommandListener has
     * completed without an exception. If any of those steps throws, for example a missing image,
     * it stays false and the thread on this object is never started.
     */
    private boolean initialized = false;
    boolean active = true;
    byte loadingDots = 0; 
    private boolean upHeld = false;
    private boolean downHeld = false;
    private boolean rightHeld = false;
    private boolean leftHeld = false;

    // Cursor Position & Timing
    /**
     * Set to 1 when a turn is pending; drawPlayer flips facingLeft only once 300 ms have passed
     * since startTime, then clears both requests.
     */
    private byte leftTaps;
    private byte rightTaps;
    private long startTime;
    private long lastTime;
    private long elapsed;
    private boolean walking; 
    private boolean facingLeft; 
    private boolean dialogueActive;

    // Fonts
    /**
     * MIDP constants: system face, plain style, large size.
     */
    /**
     * The three fonts are looked up once per canvas instead of on every paint.
     */
    /**
     * The arguments are the MIDP face, style and size constants: system face, plain style, and
     * SIZE_LARGE (16) or SIZE_MEDIUM (8).
     */
    private Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /**
     * Font.getFont(0, 0, 8) asks MIDP for the system face, plain style, small size. Its height
     * sets the height of the speech lines.
     */
    private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Font defaultFont = Font.getDefaultFont();
    /**
     * Stays null until near the end of construction, when it is loaded from /data/speak.txt. It
     * also stays null if any earlier step in the guarded block throws, since that skips the load.
     */
    /**
     * Gives the dialogue text for keys built from a prefix, world and dialogueLine.
     */
    private StringTable texts;

    private byte dialoguePhase; 
    private byte clockMinutes; 
    private byte clockTens; 
    private byte clockUnits; 
    
    // Score & Input
    private int clockTicks;
    private byte blinkPhase;
    private byte roundStep;
    private int roundCounter;
    private boolean clockStopped;

    // Images (HUD & UI)
    private Image timeDigits; 
    private Image scoreDigits;
    private int scoreDigitsWidth;
    private int scoreDigitsHeight;
    private int timeDigitsWidth;

    // Utility Classes
    private Random random = new Random();
    
    // Game Progress
    /**
     * world and stage are 1-based: every grid lookup subtracts one, and barCount is indexed as
     * (world - 1) * 3 + (stage - 1), so each world holds three stages.
     */
    /**
     * world and stage are 1-based: every roomLayouts lookup uses world - 1 and stage - 1, so both
     * must be at least 1 whenever the house methods run.
     */
    /**
     * world and stage are 1-based: drawRoom subtracts 1 from each before indexing
     * scenery.roomLayouts, so a value of 0 would throw ArrayIndexOutOfBoundsException.
     */
    /**
     * World and stage are 1-based and are used as `world - 1` and `stage - 1` to index
     * `tileMap.tileGrid`. Saved progress stores each of them as a single digit.
     */
    public byte world = 1;
    public byte stage = 1;    
    private byte bestWorld = 1;      
    private byte bestStage = 1;

    /**
     * The tile map, HUD image holder and sound player (below) are all created eagerly with the
     * canvas, so they are never null, unlike the image and array fields that are left unset.
     */
    /**
     * Both helpers are created with the canvas; drawRoom takes every image and the level table
     * from scenery.
     */
    private TileMap tileMap = new TileMap();

    /**
     * Holds the house layout table, the tile images and every cached house image; the load and
     * release methods both work on this one instance.
     */
    private GameImages scenery = new GameImages();

    /**
     * In drawRoom, arrowsFrame picks which third of the three-frame strip scenery.arrows[0] room type
     * 3 shows, and signFrame picks which half of the fan strip room type 4 shows.
     */
    private byte arrowsFrame = 0;
    private byte signFrame = 0;
    /**
     * hatFrame picks the half of newts_trader shown in room type 20, bannerFrame shifts the flag frames in
     * room type 10, and stoolFrame picks the stool half in room type 16.
     */
    private byte hatFrame = 0;
    private byte bannerFrame = 0;

    private byte stoolFrame = 0;
    private byte laserFrame = 0;
    private boolean laserReturning = false; 
    private byte laserShift = 0;        
    private byte gaugeFrame = 0;   
    private byte flameFrame = 0;
    private byte sparkFrame = 0;

    private boolean flameRising;

    // Commands
    private Command okCommand;
    private Command backCommand;

    // More Images (UI Backgrounds, Icons)
    private Image msgBoard;
    private Image boardTop;

    private Image boardBottom; 
    private Image boardLeft; 
    private Image boardRight; 

    /**
     * Scratch graphics reused for each image cut in loadCommonImages; afterwards it still draws
     * into the last one.
     */
    private Graphics bufferGraphics;

    /**
     * Loading progress: loadTitle adds 10 twice and then sets it to 100, with a repaint after each
     * step.
     */
    private int loadProgress;

    private Image splashImage;

    /**
     * This array is created with two slots, but both stay null until images are stored in them.
     */
    /**
     * Holds two entries, filled from /img/logo_0.png and /img/logo_1.png by the loop in the
     * constructor; the loop bound of 2 must match this length.
     */
    private Image[] logoImages = new Image[2];

    private Image musicImage;
    private Image musicPointer; 

    private Image onOffImage; 
    private int musicY; 
    private boolean musicRising;
    /**
     * Set to 1 in loadTitle once the menu and speech images have been loaded.
     */
    private byte logoIndex = 0; 

    private boolean firstLoad = true; 
    private boolean vibrate = false; 

    private Image titleImage; 
    private Image menuImage;  

    /**
     * Size of the menu image, copied in loadTitle after that image exists.
     */
    private int menuWidth;
    private int menuHeight;

    private Image pointImage; 

    // Options / Menu State
    /**
     * Menu entry chosen in state 1, read as 0 to 4 by commandAction; any other value makes OK do
     * nothing there.
     */
    private byte menuIndex; 
    private byte menuStrip;

    private byte pointerShift;

    // Sound System
    private boolean soundEnabled;
    
    /**
     * The sound player exists from construction, whatever the values of soundEnabled or
     * firstLoad are.
     */
    private MidiPlayer sound = new MidiPlayer(); 

    private byte musicLoops;

    private Image speakUpBank;   
    private Image speakBank; 

    private Image speakBox;
    private Image womanImage; 

    private Image furySmall; 
    private Image furyLarge;       
    private Image voidoidImage;

    private Image rexImage;

    private Image sharpImage;
    private boolean leftPortrait; 

    private boolean rightPortrait; 
    /**
     * Used in the dialogue keys, and its parity picks which side of the screen the speech text
     * starts on.
     */
    private int dialogueLine; 

    private Image furyLogo;
    private Image scoreLogo;

    private Image timeLogo;
    private Image mapBox;
    private Image smallMap;

    private Image scoreBox; 
    private Image hpBox;    
    private Image bigGun;        
    private Image gunImage;  
    private Image gunBox; 
    private Image gunBg; 
    private Image hpState; 
    private Image gunState;
    private Image blueBg;        
    private Image hpBg;          
    private Image hudBg;         
    private Image hpLogo;  

    /**
     * Passed to TextLayout.paint as the scroll position of the speech text.
     */
    private int textPosition = 0;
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
    private int textLines;
    private int footpathHeight;

    /**
     * The array is allocated as 10 rows of 4 ints, all zero, so only its shape is fixed here.
     * Index 10 or higher in the first dimension, or 4 or higher in the second, throws
     * ArrayIndexOutOfBoundsException.
     */
    /**
     * One row per house slot, holding the tile width, the tile height, the number of tiles across
     * and the number of rows; filled by updateSlot and zeroed by releaseHouseImages.
     */
    /**
     * One row per room slot, so dir must lie in 0..9. Column 0 is the horizontal tile step and
     * column 1 the vertical step. Column 2 is the number of tiles per row and column 3 the number
     * of rows, as the shared tiling pass in drawRoom reads them.
     */
    private int[][] slotTiling = new int[10][4];
    
    /**
     * The array holds 15 ints, all starting at 0, so valid indexes run from 0 to 14.
     */
    /**
     * X offset of each house slot, written by loadHouseImages. Only the first ten entries are ever
     * written here, because there are at most ten slots.
     */
    private int[] slotX = new int[15];

    private boolean goFlashing;
    private byte goTimer; 
    private Image goImage;

    /**
     * Like logoImages, this has two slots that stay null until images are assigned.
     */
    private Image[] rainImages = new Image[2];
    
    private byte rainFrame; 
    /**
     * This four-level array is null until it is assigned. Each inner level may have its own
     * length, so code reading it must not assume rectangular dimensions.
     */
    /**
     * Indexed [world-1][stage-1][row]. Each row holds tile row, tile column and NPC type. A tile
     * row of -1 ends the list early.
     */
    private int[][][][] spawnTable;

    private boolean invincibleHidden;

    private byte breakableCount = 10;
    /**
     * Indexed by NPC type. Columns 0 to 5 are passed in order into the Cell constructor, starting
     * with hit points.
     */
    /**
     * In drawing, row 4 column 7 is the upper bound for theFireImages indices. Column 0 of a
     * hurt-strip row sets the hp steps that switch actions in the hurt branch.
     */
    /**
     * Indexed by enemy type. Column 2 and column 4 give the left and right reach used in hit tests,
     * column 6 is the windup length and column 7 is the number of attack frames.
     */
    private int[][] enemyStats;

    /**
     * Walk strips of four equal frames placed side by side, indexed by kind; kinds 5 and 6 share
     * strip 5. The clip shows a quarter of the width.
     */
    // Mảng hình ảnh của các NPC
    private Image[] moveImages; // Ảnh di chuyển
    /**
     * Two-frame idle strips; the clip shows half the width, and idleFrames picks the half.
     */
    private Image[] idleImages; 
    /**
     * Attack images are read at different frame counts: the full width for kinds 0, 2, 4 and 7,
     * halves for kinds 1 and 5, and thirds for kinds 3 and 6.
     */
    private Image[] attackImages; // Ảnh tấn công
    /**
     * Hurt strips are read as 2 frames by default, 3 for kind 3 and 4 for kinds 5 and 6. The
     * divisor frames holds that count.
     */
    private Image[] hurtImages; // Ảnh khi bị tấn công
    /**
     * Element 0 is drawn once and element 1 is repeated after it to form a chain beside kinds 0
     * and 2 in action 3.
     */
    private Image[] fireImages; 
    /**
     * Single frames for kind 4 in action 3, indexed directly by the enemy's attackFrame.
     */
    private Image[] theFireImages;
    /**
     * Elements 0 to 2 are the main icon chosen by attackFrame parity, and element 3 is the repeated
     * trail icon.
     */
    private Image[] bossFireImages;
    /**
     * Multiplied by the byte from getMoveDirection to shift moving sprites and their clip windows
     * sideways by the same amount.
     */
    private int moveShift = 40;
    
    /**
     * Overlay drawn for kind 5 at attackFrame 0 or 1, indexed by that attackFrame.
     */
    private Image[] lightImages; 
    /**
     * Overlays 0 to 2 drawn on even attackFrames of kind 5's attack; index 2 also covers attackFrame 8.
     */
    private Image[] laserImages; 
    private byte kind5Attacks; 
    private byte kind6Attacks; 

    /**
     * Four-frame strip shown above kind 1 during its attack; a quarter of its width is exposed at
     * a time.
     */
    private Image fireBar; 

    // Game Objects
    /**
     * Cell state is spread over these parallel arrays, all indexed by the same byte id passed to
     * drawEnemy.
     */
    // Mảng NPC hiện tại
    /**
     * Slot i here pairs with slot i of walkFrames, idleFrames, fightFrames and dyingTimers, so the
     * arrays must be the same length and be filled in together.
     */
    private Cell[] enemies;
    private byte[] walkFrames; 
    private byte[] idleFrames; 
    private byte[] fightFrames; 
    /**
     * Frame index into kind 3's three-frame hurt strip while the enemy is in action 7.
     */
    private byte kind3HurtFrame = 1;
    /**
     * Frame index into the four-frame hurt strip shared by kinds 5 and 6 while in action 7.
     */
    private byte kind5HurtFrame = 1;
    private byte[] dyingTimers;
    /**
     * stepPlayerRight advances this from 0 up to 4 and then wraps it back to 0.
     */
    private byte waveIndex;
    private byte waveColumns = 18;

    private byte wavesCleared;

    /**
     * waveSizes[g] is the highest number of NPCs that spawn group g creates.
     */
    /**
     * Indexed by waveIndex; gives how many entries of enemies drawBar scans for a match.
     */
    /**
     * Indexed by waveIndex to give how many entries of enemies the beam hit test scans, so it
     * must not exceed enemies.length.
     */
    /**
     * waveSizes[waveIndex] is the number of enemy slots the loops scan, so those first slots of
     * enemies must be non-null.
     */
    /**
     * While waveIndex is below 4, this is read at waveIndex and at waveIndex + 1, so it needs at
     * least five entries.
     */
    private byte[] waveSizes; 
    
    /**
     * Running sum of the sizes of the waves already passed.
     */
    private byte spawnRow; 
    /**
     * Reset to 0 each time stepPlayerRight starts a new wave.
     */
    private byte spawnTimer;
    /**
     * Counts the kills still needed: it drops by one per removed enemy, and reaching zero ends the
     * wave in updateEnemies.
     */
    /**
     * stepPlayerLeft clears waveActive only while this is 0 and the player stands at column 0.
     */
    private byte enemiesLeft;  
    
    private byte pickupCount;   

    private Image pickupImage;
    /**
     * Allocated in the constructor as 10 rows of three ints each, the same row width as the
     * entries of spawnTable.
     */
    /**
     * Each row holds a tile row, a screen-relative column and a flag; drawBar writes the flag
     * as 1.
     */
    /**
     * Each row holds tile row, tile column and an active flag. pickupCount is the number of rows in
     * use.
     */
    /**
     * Each entry holds row, column and a flag that is nonzero while the coin is still uncollected.
     * Only the first pickupCount entries are used.
     */
    private int[][] pickups;

    private Image runImage; 
    private Image stopImage; 

    private Image fightImage; 

    private Image jumpImage; 

    private Image byAttackImage; 
    private Image rengImage;    
    private Image deadImage;

    private Image restImage; 
    private Image frisbeeImage;

    private Image[] killImages;

    private Image bulletImage; 

    // Player State
    private byte burstFrame; 
    private boolean burstOpen;
    /**
     * Either this flag or an odd poseFrame puts action 4 into its hurt phase. Otherwise that action
     * shows the walk pose.
     */
    private boolean burstBlink; 
    private int burstBlinks;
    private boolean punching; 

    private boolean punchLanded;
    /**
     * While this is set, updatePlayer does nothing. The move routines jump over the block recorded
     * in vaultBlock instead of taking a single step.
     */
    private boolean vaulting;
    private boolean beingHit;
    private byte hitReaction;
    /**
     * While true, the hurt branch drains hp by 5 per draw instead of 1.
     */
    private boolean beaming;
    private boolean dashing;
    private boolean onTrap;
    private boolean trapFlash;
    private byte moveDir;  
    private boolean burstActive;     
    private boolean vaultHeld;
    private boolean falling;
    private boolean respawning;
    private boolean attackHold;

    /**
     * Lives is a byte, so it holds at most 127 and wraps to -128 if it is incremented past that.
     */
    private byte lives = 5;
    private int maxEnergy; 
    /**
     * Raised by 5 for each coin collected and capped at maxEnergy.
     */
    private int energy; 
    
    /**
     * Lowered by enemy damage in updateEnemyAttacks. A value below zero is clamped to zero and
     * starts the falling sequence.
     */
    private int playerHp;
    /**
     * Values 0, 1 and 20 show only the pose; 2 to 19 send the beam out and back, as traced in
     * drawPlayer.
     */
    private byte beamTimer;
    private byte beamReach; 
    private int score;
    /**
     * Counts consecutive hits from type 1 enemies; the third one picks a different reaction and
     * resets the count to zero.
     */
    private byte type1Hits; 
    private int deathTimer; 
    private boolean restBlink;
    /**
     * Read as row (index 0), column (index 1) and a tile code whose image is barImages[code - 2],
     * so the code must be at least 2.
     */
    // [row, target column, tile type, tile width]
    private byte[] vaultBlock = new byte[4];
    /**
     * These hold image heights set in loadFuryImages: runHeight is the height of man_run.png,
     * stopHeight of man_stop.png and fightHeight of fury_Fight.png.
     */
    private int runHeight;

    private int stopHeight;
    private int fightHeight;
    /**
     * jumpHeight is the height of man_jump.png and byAttackHeight the height of by_attack.png,
     * both set in loadFuryImages.
     */
    private int jumpHeight;
    private int byAttackHeight;
    /**
     * Height and half width of man_rest.png. The half width uses integer division, so a width of
     * 31 gives 15.
     */
    private int manRestHeight;
    private int manRestHalfWidth;
    /**
     * Derived from screenHeight minus 60, 85 and 15, which is 160 in all. On a 320-pixel-high
     * canvas it is 160; on a 208-pixel one it is 48. It is computed once, when the object is
     * built.
     */
    private int roadHeight = screenHeight - 60 - 85 - 15;
    /**
     * Column offset subtracted from cell columns, so x = (column - scrollX) * tileWidth.
     */
    /**
     * Number of columns the map has scrolled. scrollX + playerColumn is the absolute column that is
     * compared with the band limits.
     */
    private int scrollX;
    /**
     * Advanced only in world 4, where it cycles through 0..46.
     */
    private int floorShift;
    /**
     * While this is true, right moves step playerColumn instead of scrolling, and no further wave
     * spawns.
     */
    private boolean waveActive; 

    /**
     * The player's tile column and row. The mirrored chain of kinds 0 and 2 uses them to find
     * where to stop.
     */
    /**
     * Used as the player's tile column: multiplied by 10 or tileWidth for x, and compared with
     * enemy columns in the beam test.
     */
    /**
     * Player column in tiles. Together with playerWidth, the player's front column is playerColumn +
     * playerWidth, and playerRow is the player's tile row.
     */
    /**
     * Cell of the player's left edge on screen. Rows stay within 0..19, and playerColumn + playerWidth
     * stays at or below 24.
     */
    private int playerColumn;
    /**
     * The player's tile row; its baseline is y = 60 + row * 10, which enemies must match exactly
     * to be hit.
     */
    private int playerRow;
    private byte playerWidth; 
    /**
     * Walk frame, cycling through 0..5.
     */
    private byte runFrame;
    private byte stopFrame; 
    /**
     * Right moves set this to 0 and left moves set it to 8. It is left unchanged while dashing.
     */
    private byte poseFrame;

    private byte vaultStep;
    private byte hitStep;

    /**
     * Set when state 7 is entered: 1 from the menu, where Back in state 7 returns to it, and 2
     * after a game, where Back reloads the menu through state 9.
     */
    private byte exitFrom;
    /**
     * The save database starts as null, unlike the helpers created above, so it must be assigned
     * before it is used.
     */
    private SaveDatabase recordStore;

    /*
     * Builds the main screen of a MIDP game: a Canvas that is also the Runnable for a thread running
     * this object and the CommandListener for its own commands. The constructor fills two fixed
     * tables, spawnTable and enemyStats, and sizes the per-slot image and state arrays. It then opens the
     * save store and, in a fixed order, starts a FrameThread, loads images, calls resetRound and
     * resetGame, forces state to -2, and registers itself for commands. After that it marks itself
     * initialized, loads a string table, and last starts a thread on itself. All state lives in
     * instance fields shared by the constructor, both threads and the command callbacks, so the order
     * of these steps decides what each thread can see.
     */
    /**
     * Màn hình chính của game — kế thừa Canvas, implement Runnable và CommandListener.
     */


    public GameCanvas(Display disp) {
        // Four groups of three tables each; every table is a list of three-int rows, with real
        // rows first and the remainder padded with {-1, -1, -1}. The padding is not uniform: the
        // first table of the first group has 22 real rows and 8 padding rows (30 in all), while
        // its second table has 22 real and 7 padding (29). The third tables hold 23 real rows and
        // 6 padding (29). Code reading a table must therefore stop at the first -1 row or respect
        // the array length, not assume a fixed size. The middle column is not strictly ascending
        // (20 is followed by 12), so nothing should rely on sorted order.
        spawnTable = new int[][][][]{
            new int[][][]{
                new int[][]{
                    new int[]{16, 12, 0},
                    new int[]{12, 20, 1},
                    new int[]{15, 32, 0},
                    new int[]{18, 34, 1},
                    new int[]{13, 42, 1},
                    new int[]{16, 44, 0},
                    new int[]{18, 50, 0},
                    new int[]{15, 52, 0},
                    new int[]{14, 62, 2},
                    new int[]{16, 66, 0},
                    new int[]{18, 72, 1},
                    new int[]{15, 74, 0},
                    new int[]{12, 78, 2},
                    new int[]{15, 82, 1},
                    new int[]{17, 90, 1},
                    new int[]{15, 92, 0},
                    new int[]{13, 96, 2},
                    new int[]{16, 100, 0},
                    new int[]{17, 102, 1},
                    new int[]{19, 105, 0},
                    new int[]{15, 105, 1},
                    new int[]{14, 107, 1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1}
                },
                new int[][]{
                    new int[]{12, 20, 2},
                    new int[]{16, 12, 1},
                    new int[]{15, 32, 0},
                    new int[]{14, 34, 1},
                    new int[]{13, 42, 2},
                    new int[]{16, 44, 1},
                    new int[]{18, 50, 2},
                    new int[]{15, 52, 2},
                    new int[]{14, 62, 2},
                    new int[]{16, 66, 2},
                    new int[]{18, 72, 0},
                    new int[]{17, 74, 1},
                    new int[]{12, 78, 3},
                    new int[]{15, 82, 2},
                    new int[]{17, 90, 1},
                    new int[]{14, 92, 2},
                    new int[]{13, 96, 2},
                    new int[]{16, 100, 2},
                    new int[]{17, 102, 3},
                    new int[]{19, 105, 1},
                    new int[]{15, 105, 0},
                    new int[]{18, 106, 1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1}
                },
                new int[][]{
                    new int[]{12, 20, 2},
                    new int[]{16, 12, 2},
                    new int[]{15, 32, 1},
                    new int[]{14, 33, 2},
                    new int[]{13, 42, 1},
                    new int[]{16, 44, 0},
                    new int[]{18, 50, 2},
                    new int[]{16, 52, 2},
                    new int[]{14, 62, 2},
                    new int[]{16, 66, 2},
                    new int[]{18, 72, 0},
                    new int[]{17, 74, 2},
                    new int[]{12, 78, 2},
                    new int[]{15, 82, 1},
                    new int[]{17, 90, 1},
                    new int[]{16, 91, 1},
                    new int[]{13, 96, 7},
                    new int[]{16, 100, 2},
                    new int[]{17, 102, 1},
                    new int[]{19, 105, 0},
                    new int[]{15, 105, 1},
                    new int[]{18, 102, 2},
                    new int[]{16, 106, 2},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1}
                }
            },
            new int[][][]{
                new int[][]{
                    new int[]{14, 18, 1},
                    new int[]{16, 20, 1},
                    new int[]{15, 30, 1},
                    new int[]{13, 31, 0},
                    new int[]{15, 36, 1},
                    new int[]{13, 43, 0},
                    new int[]{16, 48, 1},
                    new int[]{18, 54, 1},
                    new int[]{16, 60, 1},
                    new int[]{14, 62, 1},
                    new int[]{18, 66, 1},
                    new int[]{15, 70, 0},
                    new int[]{15, 80, 1},
                    new int[]{12, 88, 1},
                    new int[]{17, 90, 0},
                    new int[]{14, 92, 1},
                    new int[]{13, 98, 1},
                    new int[]{16, 102, 1},
                    new int[]{17, 105, 1},
                    new int[]{19, 100, 1},
                    new int[]{15, 105, 0},
                    new int[]{12, 102, 0},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1}
                },
                new int[][]{
                    new int[]{14, 26, 1},
                    new int[]{16, 26, 1},
                    new int[]{15, 32, 1},
                    new int[]{13, 34, 2},
                    new int[]{13, 42, 2},
                    new int[]{16, 44, 1},
                    new int[]{18, 46, 1},
                    new int[]{17, 50, 2},
                    new int[]{14, 60, 1},
                    new int[]{16, 65, 1},
                    new int[]{18, 70, 2},
                    new int[]{13, 71, 1},
                    new int[]{12, 78, 1},
                    new int[]{15, 82, 2},
                    new int[]{17, 85, 2},
                    new int[]{18, 88, 2},
                    new int[]{13, 96, 1},
                    new int[]{16, 100, 1},
                    new int[]{17, 102, 1},
                    new int[]{19, 105, 1},
                    new int[]{15, 106, 2},
                    new int[]{14, 108, 2},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1}
                },
                new int[][]{
                    new int[]{12, 20, 2},
                    new int[]{16, 12, 2},
                    new int[]{15, 32, 1},
                    new int[]{14, 33, 2},
                    new int[]{13, 42, 1},
                    new int[]{16, 44, 0},
                    new int[]{18, 50, 2},
                    new int[]{16, 52, 2},
                    new int[]{14, 62, 2},
                    new int[]{16, 66, 2},
                    new int[]{18, 72, 0},
                    new int[]{17, 74, 2},
                    new int[]{12, 78, 2},
                    new int[]{15, 82, 1},
                    new int[]{17, 90, 1},
                    new int[]{16, 91, 1},
                    new int[]{13, 96, 6},
                    new int[]{16, 100, 2},
                    new int[]{17, 102, 1},
                    new int[]{19, 105, 0},
                    new int[]{15, 105, 1},
                    new int[]{18, 102, 2},
                    new int[]{16, 106, 2},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1}
                }
            },
            new int[][][]{
                new int[][]{
                    new int[]{14, 18, 1},
                    new int[]{16, 20, 1},
                    new int[]{15, 30, 1},
                    new int[]{13, 31, 2},
                    new int[]{13, 43, 2},
                    new int[]{16, 48, 1},
                    new int[]{18, 54, 1},
                    new int[]{17, 55, 2},
                    new int[]{16, 60, 1},
                    new int[]{14, 62, 1},
                    new int[]{18, 66, 2},
                    new int[]{15, 70, 2},
                    new int[]{15, 80, 2},
                    new int[]{12, 88, 1},
                    new int[]{17, 90, 2},
                    new int[]{14, 92, 1},
                    new int[]{13, 98, 1},
                    new int[]{16, 102, 1},
                    new int[]{17, 105, 1},
                    new int[]{19, 100, 1},
                    new int[]{15, 105, 2},
                    new int[]{12, 102, 2},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1}
                },
                new int[][]{
                    new int[]{14, 26, 1},
                    new int[]{16, 26, 1},
                    new int[]{15, 32, 1},
                    new int[]{13, 34, 2},
                    new int[]{13, 42, 2},
                    new int[]{16, 44, 1},
                    new int[]{18, 46, 1},
                    new int[]{17, 50, 2},
                    new int[]{14, 60, 1},
                    new int[]{16, 65, 1},
                    new int[]{18, 70, 2},
                    new int[]{13, 71, 1},
                    new int[]{12, 78, 1},
                    new int[]{15, 82, 2},
                    new int[]{17, 85, 2},
                    new int[]{18, 88, 2},
                    new int[]{13, 96, 1},
                    new int[]{16, 100, 1},
                    new int[]{17, 102, 1},
                    new int[]{19, 105, 1},
                    new int[]{15, 106, 2},
                    new int[]{14, 108, 2},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1}
                },
                new int[][]{
                    new int[]{12, 20, 2},
                    new int[]{16, 12, 2},
                    new int[]{15, 32, 1},
                    new int[]{14, 33, 2},
                    new int[]{13, 42, 1},
                    new int[]{16, 44, 0},
                    new int[]{18, 50, 2},
                    new int[]{16, 52, 2},
                    new int[]{14, 62, 2},
                    new int[]{16, 66, 2},
                    new int[]{18, 72, 0},
                    new int[]{17, 74, 2},
                    new int[]{12, 78, 2},
                    new int[]{15, 82, 1},
                    new int[]{17, 90, 1},
                    new int[]{16, 91, 1},
                    new int[]{13, 96, 7},
                    new int[]{16, 100, 2},
                    new int[]{17, 102, 1},
                    new int[]{19, 105, 0},
                    new int[]{15, 105, 1},
                    new int[]{18, 102, 2},
                    new int[]{16, 106, 2},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1}
                }
            },
            new int[][][]{
                new int[][]{
                    new int[]{14, 18, 4},
                    new int[]{16, 20, 1},
                    new int[]{15, 30, 1},
                    new int[]{13, 31, 2},
                    new int[]{13, 43, 2},
                    new int[]{16, 48, 4},
                    new int[]{18, 54, 1},
                    new int[]{17, 55, 2},
                    new int[]{16, 60, 4},
                    new int[]{14, 62, 4},
                    new int[]{18, 66, 2},
                    new int[]{15, 70, 2},
                    new int[]{15, 80, 2},
                    new int[]{12, 88, 4},
                    new int[]{17, 90, 2},
                    new int[]{14, 92, 1},
                    new int[]{13, 98, 4},
                    new int[]{16, 102, 1},
                    new int[]{17, 105, 2},
                    new int[]{19, 100, 4},
                    new int[]{15, 105, 2},
                    new int[]{12, 102, 2},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1}
                },
                new int[][]{
                    new int[]{14, 26, 4},
                    new int[]{16, 26, 1},
                    new int[]{15, 32, 1},
                    new int[]{13, 34, 2},
                    new int[]{13, 42, 2},
                    new int[]{16, 44, 4},
                    new int[]{18, 46, 1},
                    new int[]{17, 50, 2},
                    new int[]{14, 60, 4},
                    new int[]{16, 65, 1},
                    new int[]{18, 70, 2},
                    new int[]{13, 71, 1},
                    new int[]{12, 78, 1},
                    new int[]{15, 82, 4},
                    new int[]{17, 85, 2},
                    new int[]{18, 88, 2},
                    new int[]{13, 96, 4},
                    new int[]{16, 100, 4},
                    new int[]{17, 102, 1},
                    new int[]{19, 105, 1},
                    new int[]{15, 106, 2},
                    new int[]{14, 108, 2},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1}
                },
                new int[][]{
                    new int[]{12, 20, 2},
                    new int[]{16, 12, 2},
                    new int[]{15, 32, 1},
                    new int[]{14, 33, 4},
                    new int[]{13, 42, 1},
                    new int[]{16, 44, 0},
                    new int[]{18, 50, 4},
                    new int[]{16, 52, 2},
                    new int[]{14, 62, 2},
                    new int[]{16, 66, 4},
                    new int[]{18, 72, 0},
                    new int[]{17, 74, 2},
                    new int[]{12, 78, 2},
                    new int[]{15, 82, 4},
                    new int[]{17, 90, 1},
                    new int[]{16, 91, 1},
                    new int[]{13, 96, 7},
                    new int[]{16, 100, 2},
                    new int[]{17, 102, 1},
                    new int[]{19, 105, 0},
                    new int[]{15, 105, 4},
                    new int[]{18, 102, 2},
                    new int[]{16, 106, 2},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1},
                    new int[]{-1, -1, -1}
                }
            }
        };

        // Eight rows of eight ints, the same count as the eight-slot arrays allocated just below.
        // The constructor itself never reads these values; they are stored as given.
        enemyStats = new int[][]{
            new int[]{30, 1, 2, 1, 4, 1, 2, 4},
            new int[]{30, 2, 0, 1, 3, 2, 2, 7},
            new int[]{30, 1, 2, 2, 4, 3, 2, 4},
            new int[]{60, 1, 2, 3, 7, 4, 2, 3},
            new int[]{50, 1, 2, 3, 4, 3, 2, 7},
            new int[]{150, 1, 3, 5, 12, 10, 5, 10},
            new int[]{150, 1, 0, 6, 12, 10, 2, 3},
            new int[]{300, 2, 3, 8, 7, 15, 2, 4}
        };

        // The slot arrays fightFrames, walkFrames, idleFrames, dyingTimers, actor and the four
        // pose arrays have 8 entries each. The other image arrays have their own sizes: theFireImages 6,
        // bossFireImages 4, laserImages 3, and fireImages, lightImages and killImages 2.
        fightFrames = new byte[8];
        moveImages = new Image[8];
        idleImages = new Image[8];
        attackImages = new Image[8];
        hurtImages = new Image[8];
        fireImages = new Image[2];
        theFireImages = new Image[6];
        bossFireImages = new Image[4];
        lightImages = new Image[2];
        laserImages = new Image[3];
        // Only the array is created here; its eight Cell entries stay null until other code fills
        // them.
        enemies = new Cell[8];
        walkFrames = new byte[8];
        idleFrames = new byte[8];
        waveSizes = new byte[5];
        pickups = new int[10][3];
        killImages = new Image[2];
        dyingTimers = new byte[8];

        // Opening the save store is guarded on its own. A RecordStoreException only prints a stack
        // trace and leaves db null, while the rest of construction still runs.
        try {
            recordStore = new SaveDatabase();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

        // Every step from here to the end shares one catch, so the first exception skips all
        // remaining steps, including setting initialized and starting the thread on this object.
        try {
            // Started before any image is loaded or initialized is set. Anything that thread does
            // with this object while construction continues sees initialized as false and the
            // image fields possibly still null.
            new FrameThread(this).start();
            // Image.createImage with a resource path reads from the application JAR and throws
            // IOException if the resource is missing; that exception lands in the catch below.
            splashImage = Image.createImage("/img/MLColorSmall.png");
            for (int i = 0; i < 2; i++) {
                logoImages[i] = Image.createImage("/img/logo_" + i + ".png");
            }
            // Images are loaded before resetRound and resetGame run, and that order is kept as
            // given.
            loadCommonImages();
            resetRound();
            resetGame();
            // Overrides whatever value resetRound and resetGame left in state, so the screen
            // always leaves a successful construction in state -2.
            state = -2;
            // From here on, commands attached to this screen are delivered to this object's
            // commandAction.
            setCommandListener(this);
            // Set before texts is loaded. If the StringTable constructor throws, initialized is
            // already true but the thread below is never started.
            initialized = true;
            texts = new StringTable(GameMidlet.instance, "/data/speak.txt");
            // Started last so that run sees every field set up by the steps above; it runs on its
            // own thread alongside the earlier FrameThread.
            new Thread(this).start();
        } catch (Exception e) {
            System.out.println("GameCanvas err");
        }
    }

    /*
     * Drives a game canvas through numbered screens held in one byte state, with two soft-key commands
     * moving between them in commandAction. Starting a game from the menu calls resetGame, which
     * clears the tile grid of the current world and stage, restores per-play flags and counters, and
     * repaints map bars for the visible columns through applyMapBars. resetRound and resetTransition
     * reset smaller groups of counters. Images are cut from one message-board sheet in
     * loadCommonImages and dropped again in releaseSplashImages. On each transition the MidiPlayer is
     * stopped, resumed, released or reloaded, subject to soundEnabled.
     */

    /**
     * Prepares a fresh play of the current world and stage, so callers set world and stage first;
     * waveSizes must already hold at least 5 entries and vaultBlock at least 4, or the writes
     * below throw.
     */
    private void resetGame() {
        onTrap = false;
        trapFlash = false;
        dashing = false;
        leftTaps = 0;
        rightTaps = 0;
        score = 0;
        scrollX = 0;
        floorShift = 0;
        tick = 1;
        waveIndex = 0;
        wavesCleared = 0;
        runFrame = 0;
        stopFrame = 0;
        arrowsFrame = 2;
        arrowsFrame = 0;
        vaultStep = 0;
        hitStep = 0;
        moveDir = 1;
        playerRow = 14;
        playerColumn = 0;
        playerWidth = 4;
        type1Hits = 0;
        // Clears the whole 21-row by 60-column grid of this world and stage before bars are
        // re-applied.
        for (int row = 0; row < 21; row++)
            for (int col = 0; col < 60; col++) {

                tileMap.tileGrid[world - 1][stage - 1][row][col] = 0;
            }
        waveActive = true;
        attackHold = false;
        walking = false;
        facingLeft = false;
        punching = false;
        punchLanded = false;
        vaulting = false;
        beingHit = false;
        falling = false;
        respawning = false;
        burstActive = false;
        burstFrame = 0;
        burstOpen = false;
        burstBlink = false;
        burstBlinks = 10;
        restBlink = false;
        beamReach = 0;
        beamTimer = 0;
        spawnRow = 0;
        // The first four cell types become 4 and the fifth 6, or 7 on stage 3, so enemiesLeft
        // below always starts at 4.
        for (int i = 0; i < 5; i++) {
            if (i == 4) {
                if (stage == 3) {
                    waveSizes[4] = 7;
                } else {
                    waveSizes[4] = 6;
                }
            } else {
                waveSizes[i] = 4;
            }
        }

        goFlashing = false;
        goTimer = 0;
        enemiesLeft = waveSizes[0];
        textBuffer = null;
        // Runs after scrollX is zeroed, so bars are placed relative to the left edge of the map.
        applyMapBars();
        for (int i = 0; i < 4; i++) {
            vaultBlock[i] = 0;
        }
        energy = 0;
        // World 2 gives leftPortrait true and rightPortrait false, world 1 leaves both false, and any other
        // world sets only rightPortrait.
        if (world == 2) {
            leftPortrait = true;
            rightPortrait = false;
        } else {
            leftPortrait = false;
            if (world == 1) {
                rightPortrait = false;
            } else {
                rightPortrait = true;
            }
        }
        if (stage == 1) {
            dialogueActive = true;
            dialoguePhase = 0;
        } else {
            dialogueActive = false;
        }
    }

    /**
     * Stage 1 starts with dialogueActive true and dialoguePhase 0; other stages start with dialogueActive
     * false and dialoguePhase 3.
     */
    private void resetRound() {
        menuIndex = 0;
        loadProgress = 0;
        pickupCount = 0;
        menuStrip = 0;
        blinkPhase = 0;
        roundStep = 0;
        clockTens = 0;
        clockUnits = 0;
        clockMinutes = 0;
        clockTicks = 0;
        roundCounter = 0;
        if (stage == 1) {
            dialogueActive = true;
            dialoguePhase = 0;
        } else {
            dialogueActive = false;
            dialoguePhase = 3;
        }
        clockStopped = false;
        leftPortrait = false;
        rightPortrait = false;
        dialogueLine = 0;
        musicY = 102;
        musicRising = false;
        rainFrame = 0;
    }

    private void resetTransition() {
        slideDone = false;
        borderInset = 0;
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
            msgBoard = Image.createImage("/img/msgboard.png");
            boardTop = Image.createImage(10, 5);
            bufferGraphics = boardTop.getGraphics();
            bufferGraphics.drawImage(msgBoard, -5, 0, 0);
            boardBottom = Image.createImage(10, 5);
            bufferGraphics = boardBottom.getGraphics();
            bufferGraphics.drawImage(msgBoard, -5, -15, 0);
            boardLeft = Image.createImage(5, 10);
            bufferGraphics = boardLeft.getGraphics();
            bufferGraphics.drawImage(msgBoard, 0, -5, 0);
            boardRight = Image.createImage(5, 10);
            bufferGraphics = boardRight.getGraphics();
            bufferGraphics.drawImage(msgBoard, -15, -5, 0);
            musicPointer = Image.createImage("/img/music_point.png");
            repaint();
        } catch (Exception ex) {
            System.out.println("load common image fail");
        }
    }

    /**
     * msgBoard and the pieces cut from it are kept; only the four other images are dropped.
     */
    private void releaseSplashImages() {
        splashImage = null;
        for (int i = 0; i < 2; i++)
            logoImages[i] = null;
        musicImage = null;
        onOffImage = null;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            // OK in state 0 goes to menu state 1 and starts track 1 if sound is on.
            if (state == 0) {
                releaseSplashImages();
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
                switch (menuIndex) {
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
                        backToMenu = false;
                        releaseTitleImages();
                        break;
                    // Replays the current world and stage; like entry 0 it sets five lives,
                    // releases the player, leaves backToMenu false and enters state 9.
                    case 1:
                        resetGame();
                        lives = 5;
                        state = 9;
                        sound.release();
                        backToMenu = false;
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
                        updateMenuStrip();
                        break;
                    case 3:
                        showText(texts.get("explain.show"), defaultFont);
                        textPosition = 0;
                        setSoftKey(0, "T\u00f9y Ch\u1ecdn");
                        setSoftKey(1, "");
                        state = 8;
                        break;
                    case 4:
                        setSoftKey(0, "\u0110\u1ed3ng \u00dd");
                        setSoftKey(1, "Quay L\u1ea1i");
                        exitFrom = 1;
                        state = 7;
                        break;
                }
                return;
            }
            // Releases the player before destroying the MIDlet and clearing the static instance.
            if (state == 7) {
                sound.release();
                GameMidlet.instance.destroyApp(true);
                GameMidlet.instance.notifyDestroyed();
                GameMidlet.instance = null;
                return;
            }
            if (state == 8) {
                textPosition = 0;
                setSoftKey(0, "\u0110\u1ed3ng \u00dd");
                setSoftKey(1, "Tho\u00e1t");
                state = 1;
                return;
            }
            // Pausing from play state 2 is refused while dialogueActive is true; otherwise state 6 is
            // entered and music stops.
            if (state == 2 && !dialogueActive) {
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
            // From states 4 and 5, OK reloads the menu music and returns to state 9 with backToMenu
            // true.
            if (state == 5 || state == 4) {
                sound.release();
                sound.loadResource("/sound/menu.mid");
                state = 9;
                backToMenu = true;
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
                exitFrom = 1;
                state = 7;
                if (soundEnabled) {
                    sound.stop();
                }
                return;
            }
            if (state == 7) {
                if (exitFrom == 1) {
                    setSoftKey(0, "\u0110\u1ed3ng \u00dd");
                    setSoftKey(1, "Tho\u00e1t");
                    state = 1;
                    if (soundEnabled) {
                        sound.play(1);
                        return;
                    }
                } else {
                    // After a game the title art is gone, so the menu is reached through state 9,
                    // as OK from states 4 and 5 does.
                    sound.release();
                    sound.loadResource("/sound/menu.mid");
                    state = 9;
                    backToMenu = true;
                }
                return;
            }
            // Back while paused abandons play: menu music is loaded and state 9 is entered, as OK
            // does from states 4 and 5.
            if (state == 6) {
                sound.release();
                sound.loadResource("/sound/menu.mid");
                state = 9;
                backToMenu = true;
                return;
            }
            // Back in states 4 and 5 opens exit state 7 instead.
            if (state == 5 || state == 4) {
                setSoftKey(0, "\u0110\u1ed3ng \u00dd");
                setSoftKey(1, "Quay L\u1ea1i");
                exitFrom = 2;
                state = 7;
            }
        }
    }

    /*
     * Loads, releases and sizes the images this canvas draws, keeping each image in a field or in the
     * shared GameImages holder so later draw code can use it. loadHouseImages walks the house slots
     * of the current world and stage in scenery.roomLayouts and loads only the images each slot's
     * house type needs. For each slot it also stores the slot's x offset in slotX and asks updateSlot
     * to fill the matching row of slotTiling. releaseHouseImages reads the same layout to drop those
     * images, so world and stage must still name the loaded layout when it runs. loadTitle reports
     * progress through loadProgress and repaint and calls loadSpeakImages, while loadFuryImages loads
     * the character sprites and records their sizes.
     */
     // Routines that load and release the house, title, speech and fury images,
     // and the helper that sizes house image slots.

    /**
     * Each slot's house type picks which images go into scenery. Every field is loaded only if
     * it is still null, so an image shared by several types or slots is created once and stays
     * cached until releaseHouseImages clears it.
     */
    private void loadHouseImages() {
        int offset = 0;

        // The slot loop stops after ten slots or at the first slot whose type is zero or negative,
        // so a non-positive type ends the list and later slots are never read. slot < 10 is tested
        // first, so index 10 is never touched.
        for(int slot = 0; slot < 10 && this.scenery.roomLayouts[world - 1][this.stage - 1][slot][0] > 0; ++slot) {
            GameImages images = this.scenery;
            // Column 0 of a slot row is its house type, column 1 is a signed tile reference used
            // by updateSlot, and column 2 is the slot width.
            int houseType = this.scenery.roomLayouts[this.world - 1][this.stage - 1][slot][0];

            try {
                // Several types reuse the same fields. For example, cat.png goes into gem for
                // types 2, 6, 17 and 18, and f_colour_door_header.png goes into gate for types 7,
                // 11 and 13. The null checks keep these from being loaded twice.
                switch(houseType) {
                    case 1:
                        if (images.roof == null) {
                            images.roof = Image.createImage("/img/house/yellow_colour_widows.png");
                        }
                        break;
                    case 2:
                        if (images.bridge == null) {
                            images.bridge = Image.createImage("/img/house/black_door.png");
                        }

                        if (images.gem == null) {
                            images.gem = Image.createImage("/img/house/cat.png");
                        }
                        break;
                    case 3:
                        if (images.bush == null) {
                            images.bush = Image.createImage("/img/house/hair_door_frame .png");
                        }

                        if (images.tree == null) {
                            images.tree = Image.createImage("/img/house/hair_shop_door.png");
                        }

                        // Both numbered frames are built from the same prefix with the index 0 or
                        // 1 appended.
                        for(int i = 0; i < 2; ++i) {
                            if (images.arrows[i] == null) {
                                images.arrows[i] = Image.createImage((new StringBuffer()).append("/img/house/facia_hair_shop_").append(i).append(".png").toString());
                            }
                        }
                        break;
                    case 4:
                        for(int i = 0; i < 2; ++i) {
                            if (images.cloud[i] == null) {
                                images.cloud[i] = Image.createImage((new StringBuffer()).append("/img/house/ATM_").append(i).append(".png").toString());
                            }
                        }

                        if (images.sign == null) {
                            images.sign = Image.createImage("/img/house/bank_logo.png");
                        }
                        break;
                    case 5:
                        if (images.fence == null) {
                            images.fence = Image.createImage("/img/house/red_colour_widows.png");
                        }
                        break;
                    case 6:
                        if (images.rock == null) {
                            images.rock = Image.createImage("/img/house/green_wall.png");
                        }

                        if (images.gem == null) {
                            images.gem = Image.createImage("/img/house/cat.png");
                        }
                        break;
                    case 7:
                        if (images.wall == null) {
                            images.wall = Image.createImage("/img/house/f_colour_widwos.png");
                        }

                        if (images.gate == null) {
                            images.gate = Image.createImage("/img/house/f_colour_door_header.png");
                        }

                        if (images.lamp == null) {
                            images.lamp = Image.createImage("/img/house/pink_colour_widows.png");
                        }

                        if (images.fence == null) {
                            images.fence = Image.createImage("/img/house/red_colour_widows.png");
                        }
                        break;
                    case 8:
                        if (images.door == null) {
                            images.door = Image.createImage("/img/house/brown_door.png");
                        }
                        break;
                    case 9:
                        if (images.well == null) {
                            images.well = Image.createImage("/img/house/brown_widows.png");
                        }
                        break;
                    case 10:
                        if (images.crate == null) {
                            images.crate = Image.createImage("/img/house/KFC_tablet.png");
                        }

                        if (images.barrel == null) {
                            images.barrel = Image.createImage("/img/house/KFC_widows.png");
                        }

                        for(int i = 0; i < 2; ++i) {
                            if (images.flag[i] == null) {
                                images.flag[i] = Image.createImage((new StringBuffer()).append("/img/house/KFC_door_").append(i).append(".png").toString());
                            }

                            if (images.banner[i] == null) {
                                images.banner[i] = Image.createImage((new StringBuffer()).append("/img/house/KFC_red_wall_").append(i).append(".png").toString());
                            }
                        }

                        if (images.coin == null) {
                            images.coin = Image.createImage("/img/house/KFC_black_wall.png");
                        }
                        break;
                    case 11:
                        if (images.roof == null) {
                            images.roof = Image.createImage("/img/house/yellow_colour_widows.png");
                        }

                        if (images.wall == null) {
                            images.wall = Image.createImage("/img/house/f_colour_widwos.png");
                        }

                        if (images.gate == null) {
                            images.gate = Image.createImage("/img/house/f_colour_door_header.png");
                        }
                        break;
                    case 12:
                        if (images.well == null) {
                            images.well = Image.createImage("/img/house/brown_widows.png");
                        }
                        break;
                    case 13:
                        if (images.well == null) {
                            images.well = Image.createImage("/img/house/brown_widows.png");
                        }

                        if (images.tree == null) {
                            images.tree = Image.createImage("/img/house/hair_shop_door.png");
                        }

                        if (images.gate == null) {
                            images.gate = Image.createImage("/img/house/f_colour_door_header.png");
                        }

                        // Type 13 needs only the first hair-shop facia frame, unlike type 3, which
                        // loads both.
                        if (images.arrows[0] == null) {
                            images.arrows[0] = Image.createImage("/img/house/facia_hair_shop_0.png");
                        }
                        break;
                    case 14:
                        if (images.pipe == null) {
                            images.pipe = Image.createImage("/img/house/2-1-1_bg.png");
                        }

                        if (images.lever == null) {
                            images.lever = Image.createImage("/img/house/2-1-1_ding.png");
                        }

                        if (images.tower == null) {
                            images.tower = Image.createImage("/img/house/2-1-1_bg2.png");
                        }

                        if (images.stoneWall == null) {
                            images.stoneWall = Image.createImage("/img/house/2-1-1_ding_up.png");
                        }

                        if (images.key == null) {
                            images.key = Image.createImage("/img/house/2-1-1_door.png");
                        }

                        if (images.cage == null) {
                            images.cage = Image.createImage("/img/house/2-1-1_widwos.png");
                        }
                        break;
                    case 15:
                        if (images.ladder == null) {
                            images.ladder = Image.createImage("/img/house/2-1-2_drink.png");
                        }
                        break;
                    case 16:
                        if (images.bench == null) {
                            images.bench = Image.createImage("/img/house/bank.png");
                        }

                        if (images.chest == null) {
                            images.chest = Image.createImage("/img/house/2-1-3_zhuzi.png");
                        }

                        if (images.shelf == null) {
                            images.shelf = Image.createImage("/img/house/2-1-3_pang.png");
                        }

                        if (images.pot == null) {
                            images.pot = Image.createImage("/img/house/2-1-3_cemen.png");
                        }

                        if (images.stool == null) {
                            images.stool = Image.createImage("/img/house/2-1-3_zheng.png");
                        }

                        if (images.bed == null) {
                            images.bed = Image.createImage("/img/house/2-1-3_up.png");
                        }
                        break;
                    case 17:
                    // Types 17 and 18 fall through to the same image set.
                    case 18:
                        if (images.sink == null) {
                            images.sink = Image.createImage("/img/house/basket_widows.png");
                        }

                        if (images.stove == null) {
                            images.stove = Image.createImage("/img/house/bast_door.png");
                        }

                        if (images.mirror == null) {
                            images.mirror = Image.createImage("/img/house/bast_j.png");
                        }

                        if (images.rug == null) {
                            images.rug = Image.createImage("/img/house/net.png");
                        }

                        if (images.gem == null) {
                            images.gem = Image.createImage("/img/house/cat.png");
                        }
                        break;
                    case 19:
                        if (images.scroll == null) {
                            images.scroll = Image.createImage("/img/house/2-1-7_title.png");
                        }

                        if (images.book == null) {
                            images.book = Image.createImage("/img/house/2-1-7_windows.png");
                        }

                        if (images.candle == null) {
                            images.candle = Image.createImage("/img/house/2-1-7_up.png");
                        }

                        if (images.clock == null) {
                            images.clock = Image.createImage("/img/house/2-1-7_door.png");
                        }
                        break;
                    case 20:
                        for(int i = 0; i < 2; ++i) {
                            if (images.ring[i] == null) {
                                images.ring[i] = Image.createImage((new StringBuffer()).append("/img/house/2-1-8_widows_").append(i).append(".png").toString());
                            }

                            if (images.sword[i] == null) {
                                images.sword[i] = Image.createImage((new StringBuffer()).append("/img/house/2-1-8_title_").append(i).append(".png").toString());
                            }
                        }

                        if (images.map == null) {
                            images.map = Image.createImage("/img/house/2-1-8_blank.png");
                        }

                        if (images.boot == null) {
                            images.boot = Image.createImage("/img/house/2-1-8_color.png");
                        }

                        if (images.hat == null) {
                            images.hat = Image.createImage("/img/house/coofe.png");
                        }
                        break;
                    case 21:
                        if (images.staff == null) {
                            images.staff = Image.createImage("/img/house/2-2-8_widows.png");
                        }

                        if (images.bow == null) {
                            images.bow = Image.createImage("/img/house/2-2-8_door.png");
                        }

                        if (images.shield == null) {
                            images.shield = Image.createImage("/img/house/2-2-8_zhuzi.png");
                        }

                        if (images.candle == null) {
                            images.candle = Image.createImage("/img/house/2-1-7_up.png");
                        }
                        break;
                    case 22:
                        if (images.orb == null) {
                            images.orb = Image.createImage("/img/house/3-1-8.png");
                        }
                        break;
                    case 23:
                        if (images.scale == null) {
                            images.scale = Image.createImage("/img/house/4-1-1_black_widows.png");
                        }

                        if (images.potion == null) {
                            images.potion = Image.createImage("/img/house/4-1-1_down.png");
                        }

                        if (images.forge == null) {
                            images.forge = Image.createImage("/img/house/4-1-1_door.png");
                        }
                        break;
                    case 24:
                        for(int i = 0; i < 2; ++i) {
                            if (images.drum[i] == null) {
                                images.drum[i] = Image.createImage((new StringBuffer()).append("/img/house/4-1_blank").append(i).append(".png").toString());
                            }
                        }
                        break;
                    case 25:
                    // Types 25 and 27 share one image set; type 28 loads only the sky.png part of
                    // it, together with two images of its own.
                    case 27:
                        if (images.horn == null) {
                            images.horn = Image.createImage("/img/house/sky.png");
                        }

                        if (images.kiln == null) {
                            images.kiln = Image.createImage("/img/house/guolu.png");
                        }

                        for(int i = 0; i < 2; ++i) {
                            if (images.net[i] == null) {
                                images.net[i] = Image.createImage((new StringBuffer()).append("/img/house/guandao_").append(i).append(".png").toString());
                            }
                        }

                        if (images.rope == null) {
                            images.rope = Image.createImage("/img/house/anqu.png");
                        }

                        if (images.hook == null) {
                            images.hook = Image.createImage("/img/house/youtong.png");
                        }
                        break;
                    case 26:
                        if (images.anvil == null) {
                            images.anvil = Image.createImage("/img/house/2-1-1_widwos.png");
                        }

                        if (images.stairs == null) {
                            images.stairs = Image.createImage("/img/house/tizi.png");
                        }

                        if (images.hearth == null) {
                            images.hearth = Image.createImage("/img/house/yantong.png");
                        }
                        break;
                    case 28:
                        if (images.horn == null) {
                            images.horn = Image.createImage("/img/house/sky.png");
                        }

                        if (images.doorway == null) {
                            images.doorway = Image.createImage("/img/house/peng.png");
                        }

                        if (images.ceiling == null) {
                            images.ceiling = Image.createImage("/img/house/tie.png");
                        }
                        break;
                    case 29:
                        if (images.anvil == null) {
                            images.anvil = Image.createImage("/img/house/2-1-1_widwos.png");
                        }

                        if (images.forge == null) {
                            images.forge = Image.createImage("/img/house/4-1-1_door.png");
                        }

                        if (images.hearth == null) {
                            images.hearth = Image.createImage("/img/house/yantong.png");
                        }
                        break;
                    case 30:
                        if (images.rope == null) {
                            images.rope = Image.createImage("/img/house/anqu.png");
                        }
                        break;
                    case 31:
                        if (images.kiln == null) {
                            images.kiln = Image.createImage("/img/house/guolu.png");
                        }
                }
            } catch (Exception e) {
                // A failed image load skips the rest of this type's case and only prints the type.
                // The slot's offset and updateSlot still run, so later slots keep their positions.
                System.out.println((new StringBuffer()).append("temp_house_type=").append(houseType).toString());
            }

            // x offset of this slot: sum of the widths of all slots before it
            for(int prev = slot; prev > 0; --prev) {
                // Adds the widths of all slots before this one. For example, with widths 120, 80
                // and 100, slot 2 gets 120 + 80 = 200 and slot 0 gets 0. The sum is rebuilt from
                // scratch for every slot.
                offset += this.scenery.roomLayouts[world - 1][this.stage - 1][prev - 1][2];
            }

            this.slotX[slot] = offset;
            // offset is reset so that the next slot's sum starts from zero.
            offset = 0;
            // updateSlot reads scenery.tiles, so the tile images must already be loaded
            // before this call.
            this.updateSlot(slot);
        }

    }

    /**
     * Turns a slot's layout row into slotTiling. The absolute value of column 1, minus one, picks
     * a tile image, and the sign of column 1 picks how the row count is computed.
     */
    private void updateSlot(int slot) {
        // A tile reference of zero means the slot has no tiles, so its bounds stay all zero.
        if (this.scenery.roomLayouts[world - 1][this.stage - 1][slot][1] == 0) {
            for(int i = 0; i < 4; ++i) {
                this.slotTiling[slot][i] = 0;
            }

        } else {
            // Both 3 and -3 select tiles[2], because the sign is dropped before the index is
            // taken.
            this.slotTiling[slot][0] = this.scenery.tiles[Math.abs(this.scenery.roomLayouts[world - 1][this.stage - 1][slot][1]) - 1].getWidth();
            this.slotTiling[slot][1] = this.scenery.tiles[Math.abs(this.scenery.roomLayouts[world - 1][this.stage - 1][slot][1]) - 1].getHeight();
            // Integer division gives the number of whole tiles that fit the slot width. For
            // example, a 120-wide slot with a 40-wide tile holds 3 tiles; any remainder is
            // dropped.
            this.slotTiling[slot][2] = this.scenery.roomLayouts[world - 1][this.stage - 1][slot][2] / this.slotTiling[slot][0];
            // A negative tile reference fixes the row count at 4 whatever the tile height.
            if (this.scenery.roomLayouts[world - 1][this.stage - 1][slot][1] < 0) {
                this.slotTiling[slot][3] = 4;
            } else {
                // Otherwise the row count is the number of whole tiles that fit into 85. For
                // example, a 20-high tile gives 85 / 20 = 4 rows and a 30-high tile gives 2.
                this.slotTiling[slot][3] = 85 / this.slotTiling[slot][1];
            }

        }
    }

    /**
     * Undoes loadHouseImages for the current world and stage by setting to null each image field
     * that a slot's type uses, which lets loadHouseImages load it again next time.
     */
    private void releaseHouseImages() {
        for(int slot = 0; slot < 10; ++slot) {
            for(int i = 0; i < 4; ++i) {
                this.slotTiling[slot][i] = 0;
            }

            // This returns at the first empty slot, as the load loop stops there too. That slot's
            // slotTiling row has already been zeroed, but rows after it are left as they were.
            if (this.scenery.roomLayouts[world - 1][this.stage - 1][slot][0] <= 0) {
                return;
            }

            GameImages images = this.scenery;
            // The cases follow the loader's grouping. A shared field such as catImage or candle is
            // cleared as soon as any slot type that uses it is released.
            switch(this.scenery.roomLayouts[world - 1][this.stage - 1][slot][0]) {
                case 1:
                    images.roof = null;
                    break;
                case 2:
                    images.bridge = null;
                    images.gem = null;
                    break;
                case 3:
                    images.bush = null;
                    images.tree = null;

                    for(int i = 0; i < 2; ++i) {
                        images.arrows[i] = null;
                    }
                    break;
                case 4:
                    for(int i = 0; i < 2; ++i) {
                        images.cloud[i] = null;
                    }

                    images.sign = null;
                    break;
                case 5:
                    images.fence = null;
                    break;
                case 6:
                    images.rock = null;
                    images.gem = null;
                    break;
                case 7:
                    images.wall = null;
                    images.gate = null;
                    images.lamp = null;
                    images.fence = null;
                    break;
                case 8:
                    images.door = null;
                    break;
                case 9:
                    images.well = null;
                    break;
                case 10:
                    images.crate = null;
                    images.barrel = null;

                    for(int i = 0; i < 2; ++i) {
                        images.flag[i] = null;
                        images.banner[i] = null;
                    }

                    images.coin = null;
                    break;
                case 11:
                    images.roof = null;
                    images.wall = null;
                    images.gate = null;
                    break;
                case 12:
                    images.well = null;
                    break;
                case 13:
                    images.well = null;
                    images.tree = null;
                    images.gate = null;
                    images.arrows[0] = null;
                    break;
                case 14:
                    images.pipe = null;
                    images.lever = null;
                    images.tower = null;
                    images.stoneWall = null;
                    images.key = null;
                    images.cage = null;
                    break;
                case 15:
                    images.ladder = null;
                    break;
                case 16:
                    images.bench = null;
                    images.chest = null;
                    images.shelf = null;
                    images.pot = null;
                    images.stool = null;
                    images.bed = null;
                    break;
                case 17:
                // Types 17 and 18 release the same set together, matching the loader.
                case 18:
                    images.sink = null;
                    images.stove = null;
                    images.mirror = null;
                    images.rug = null;
                    images.gem = null;
                    break;
                case 19:
                    images.scroll = null;
                    images.book = null;
                    images.candle = null;
                    images.clock = null;
                    break;
                case 20:
                    for(int i = 0; i < 2; ++i) {
                        images.ring[i] = null;
                        images.sword[i] = null;
                    }

                    images.map = null;
                    images.boot = null;
                    images.hat = null;
                    break;
                case 21:
                    images.staff = null;
                    images.bow = null;
                    images.shield = null;
                    images.candle = null;
                    break;
                case 22:
                    images.orb = null;
                    break;
                case 23:
                    images.scale = null;
                    images.potion = null;
                    images.forge = null;
                    break;
                case 24:
                    for(int i = 0; i < 2; ++i) {
                        images.drum[i] = null;
                    }
                    break;
                case 25:
                case 27:
                    images.horn = null;
                    images.kiln = null;

                    for(int i = 0; i < 2; ++i) {
                        images.net[i] = null;
                    }

                    images.rope = null;
                    images.hook = null;
                    break;
                case 26:
                    images.anvil = null;
                    images.stairs = null;
                    images.hearth = null;
                    break;
                case 28:
                    images.horn = null;
                    images.doorway = null;
                    images.ceiling = null;
                    break;
                case 29:
                    images.anvil = null;
                    images.forge = null;
                    images.hearth = null;
                    break;
                case 30:
                    images.rope = null;
                    break;
                case 31:
                    images.kiln = null;
                    break;
                // Types outside 1 to 31 load nothing, so there is nothing to clear.
                default:
                    break;
            }
        }

    }

    /**
     * Loads the title, menu and pointer images in stages. After each stage it raises loadProgress,
     * requests a repaint and sleeps 50 ms, giving a progress display the chance to be drawn
     * between steps. It ends by starting the menu music.
     */
    private void loadTitle() {
        try {
            if (this.titleImage == null) {
                this.titleImage = Image.createImage("/img/title.png");
            }
            // First progress step: 10 is added once the title image exists.
            this.loadProgress += 10;
            this.repaint();
            // The 50 ms pause lets the queued repaint run before the next load starts; an
            // interruption here jumps to the catch and skips every later step.
            Thread.sleep(50L);
            if (this.menuImage == null) {
                this.menuImage = Image.createImage("/img/menu.png");
            }

            // The menu size is read on every call, which works because the image is loaded just
            // above if it was still null.
            this.menuWidth = this.menuImage.getWidth();
            this.menuHeight = this.menuImage.getHeight();
            // The speech images are loaded here, as part of the title load, for the current stage
            // and world.
            this.loadSpeakImages();
            this.loadProgress += 10;
            this.repaint();
            Thread.sleep(50L);
            // logoIndex becomes 1 only after the menu and speech images have been loaded.
            this.logoIndex = 1;
            if (this.pointImage == null) {
                this.pointImage = Image.createImage("/img/point.png");
            }

            // Progress is set straight to 100 rather than incremented, so it reads complete
            // whatever its earlier value was.
            this.loadProgress = 100;
            this.repaint();
            Thread.sleep(50L);
            // The music is loaded only if every earlier step succeeded, since any exception skips it.
            this.sound.release();
            this.sound.loadResource("/sound/menu.mid");
        } catch (Exception e) {
            // Any failure, including a missing resource or an interrupted sleep, is only printed.
            // Fields loaded before the failure keep their images.
            System.out.println("load title err");
        }

    }

    /**
     * Clears only the title, menu and pointer images; the speech images from loadSpeakImages are
     * not touched.
     */
    private void releaseTitleImages() {
        this.titleImage = null;
        this.menuImage = null;
        this.pointImage = null;
    }

    /**
     * Only stages 1 and 3 show speech images; for any other stage the fields are left exactly as
     * they were.
     */
    private void loadSpeakImages() {
        try {
            // Both stages share the speech boxes, the small fury image and woman.png.
            if (this.stage == 1 || this.stage == 3) {
                if (this.speakUpBank == null) {
                    this.speakUpBank = Image.createImage("/img/speak/speak_up_bank.png");
                }

                if (this.speakBank == null) {
                    this.speakBank = Image.createImage("/img/speak/speak_bank.png");
                }

                if (this.speakBox == null) {
                    this.speakBox = Image.createImage("/img/speak/speak_box.png");
                }

                if (this.furySmall == null) {
                    this.furySmall = Image.createImage("/img/speak/fury_small.png");
                }

                if (this.womanImage == null) {
                    this.womanImage = Image.createImage("/img/speak/woman.png");
                }

                // Stage 3 adds the large fury image, sharp.png and one creature image chosen by
                // world.
                if (this.stage == 3) {
                    if (this.furyLarge == null) {
                        this.furyLarge = Image.createImage("/img/speak/fury_large.png");
                    }

                    if (this.sharpImage == null) {
                        this.sharpImage = Image.createImage("/img/speak/sharp.png");
                    }

                    // World 2 loads T-Rex.png into rexImage and every other world loads
                    // Voidoid.png into voidoidImage. Neither branch clears the field the other branch
                    // uses.
                    if (this.world == 2) {
                        if (this.rexImage == null) {
                            this.rexImage = Image.createImage("/img/speak/T-Rex.png");
                        }
                    } else if (this.voidoidImage == null) {
                        this.voidoidImage = Image.createImage("/img/speak/Voidoid.png");
                    }
                } else {
                    // On stage 1 the stage-3-only images are dropped so they can be reclaimed, and
                    // they load again if stage 3 is reached.
                    this.furyLarge = null;
                    this.sharpImage = null;
                    this.rexImage = null;
                    this.voidoidImage = null;
                }
            }
        } catch (Exception e) {
            System.out.println("load speak img err");
        }

    }

    /**
     * Loads every character sprite each time it is called, without checking for null, and records
     * the sizes that are needed later alongside them.
     */
    private void loadFuryImages() {
        try {
            // Each height is read straight after its own image loads, so a failure later on still
            // leaves the earlier pairs of image and size consistent.
            this.runImage = Image.createImage("/img/man_run.png");
            this.runHeight = this.runImage.getHeight();
            this.stopImage = Image.createImage("/img/man_stop.png");
            this.stopHeight = this.stopImage.getHeight();
            this.fightImage = Image.createImage("/img/fury_Fight.png");
            this.fightHeight = this.fightImage.getHeight();
            this.jumpImage = Image.createImage("/img/man_jump.png");
            this.jumpHeight = this.jumpImage.getHeight();
            this.byAttackImage = Image.createImage("/img/by_attack.png");
            this.byAttackHeight = this.byAttackImage.getHeight();
            this.rengImage = Image.createImage("/img/reng.png");
            this.deadImage = Image.createImage("/img/man_dead.png");
            this.restImage = Image.createImage("/img/man_rest.png");
            this.manRestHeight = this.restImage.getHeight();
            // man_rest.png provides both its height and its half width.
            this.manRestHalfWidth = this.restImage.getWidth() / 2;
            this.frisbeeImage = Image.createImage("/img/frisbee.png");

            // Frames kill_0 and kill_1 go into killImages[0] and killImages[1], so killImages must
            // already hold at least two slots when this runs.
            for(int i = 0; i < 2; ++i) {
                this.killImages[i] = Image.createImage((new StringBuffer()).append("/img/kill_").append(i).append(".png").toString());
            }

            // bullet.png goes into bulletImage, a different field from rexImage, which
            // loadSpeakImages may fill with T-Rex.png.
            this.bulletImage = Image.createImage("/img/bullet.png");
        } catch (Exception e) {
            // A failure stops the remaining loads and only prints a message; sprites loaded
            // earlier keep their values.
            System.out.println("load fury image fail");
        }

    }

    /*
     * Draws a state-driven game screen and builds the enemy wave for the current world and stage.
     * loadNpcImages loads any NPC sprites that are still null for the current world, resets spawnRow and
     * scrollX, and then calls spawnNpcs for group 0. spawnNpcs reads rows from spawnTable and per-type
     * stats from enemyStats and turns them into Cell objects in enemies. paint branches on the
     * state byte: splash, loading bar, menu, scrolling text, exit dialog, play field, pause and result
     * screens. The play branch relies on scrollX, tile sizes and the enemy arrays that spawnNpcs
     * fills.
     */

	/**
	 * Each image slot is loaded only while it is null, so later calls reuse images already in
	 * memory. The first failing createImage skips all remaining loads and also the spawn at the
	 * end.
	 */
	private void loadNpcImages() {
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
					if (rainImages[i] == null) {
						// The two rain frames are only needed in world 2, where paint tiles them
						// over the play field.
						rainImages[i] = Image.createImage("/img/rain" + i + ".png");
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
				if (fireImages[i] == null) {
					fireImages[i] = Image.createImage("/img/npc/fire_" + i + ".png");
				}
			}

			// The six frames are loaded only for world 4.
			if (world == 4) {
				for (int i = 0; i < 6; i++) {
					if (theFireImages[i] == null) {
						theFireImages[i] = Image
								.createImage(new StringBuffer(
										"/img/npc/the_fire_").append(i)
										.append(".png").toString());
					}
				}
			}

			if (fireBar == null) {
				fireBar = Image.createImage("/img/npc/npc_1_fire.png");
			}
			if (pickupImage == null) {
				pickupImage = Image.createImage("/img/HP_start.png");
			}
			// Both are reset so that group 0 reads spawnTable from its first row and x positions
			// are measured from scroll 0.
			spawnRow = 0;
			scrollX = 0;
			spawnNpcs(world, stage, (byte) 0);
		} catch (Exception e) {
			System.out.println("load npc err");
			return;
		}
	}

	/**
	 * Fills enemies[0..n-1] with new Cell objects, where n is at most waveSizes[groupIndex]. Rows
	 * are read from spawnTable starting at spawnRow. Slots past n are left as they were.
	 */
	private void spawnNpcs(byte world, byte stage, byte groupIndex) {
		try {
			// The loop stops at the group size or at the first row whose tile row is -1, whichever
			// comes first.
			for (byte npcIndex = 0; npcIndex < waveSizes[groupIndex]; npcIndex++) {
				if (spawnTable[world - 1][stage - 1][npcIndex + spawnRow][0] == -1) {
					break;
				}
				// Screen x equals map column minus scrollX, times tile width. For example, column
				// 12 with scrollX 4 and tileWidth 10 gives (12-4)*10 = 80.
				int npcX = (spawnTable[world - 1][stage - 1][npcIndex + spawnRow][1] - scrollX) * tileMap.tileWidth;
				// The +60 puts tile row 0 just below the 60-pixel HUD band that the play screen
				// draws at the top.
				int npcY = spawnTable[world - 1][stage - 1][npcIndex + spawnRow][0] * tileMap.tileHeight + 60;
				// The per-slot timers are cleared so a reused slot does not carry timers over from
				// the previous enemy.
				walkFrames[npcIndex] = 0;
				fightFrames[npcIndex] = 0;
				dyingTimers[npcIndex] = 0;
				idleFrames[npcIndex] = 0;
				byte npcType;
				byte action;
				boolean hidden;
				byte type;
				// types 13 and 14 are variants of types 2 and 4
				if ((type = (byte) spawnTable[world - 1][stage - 1][npcIndex + spawnRow][2]) == 13) {
					npcType = 2;
					action = 1;
					hidden = true;
				} else if (type == 14) {
					npcType = 4;
					action = 1;
					hidden = true;
				} else {
					npcType = (byte) spawnTable[world - 1][stage - 1][npcIndex + spawnRow][2];
					action = 2;
					hidden = false;
				}
				// The stats row is chosen by the resolved type, so 13 and 14 share the stats of 2
				// and 4.
				int hp = enemyStats[npcType][0];
				byte speed = (byte) enemyStats[npcType][1];
				int reach = enemyStats[npcType][2];
				byte damage = (byte) enemyStats[npcType][3];
				byte width = (byte) enemyStats[npcType][4];
				int reward = enemyStats[npcType][5];
				byte movePattern;
				// Types 5, 6 and 7 always get direction 0. Math.abs(Integer.MIN_VALUE) stays
				// negative, but its remainder by 2 is 0, so the random branch always yields 0 or
				// 1.
				if (npcType == 5 || npcType == 6 || npcType == 7) {
					movePattern = 0;
				} else {
					movePattern = (byte) (Math.abs(random.nextInt()) % 2);
				}
				enemies[npcIndex] = new Cell(npcX, npcY, (byte) 3, (byte) 2, true, npcType, action, hp, speed, reach, damage, width, (byte) 0, (byte) 0, reward, false, hidden, movePattern, false);
			}

			// the boss appears with the last group of stage 3
			if (groupIndex == 4 && this.stage == 3) {
				dialogueActive = true;
				leftPortrait = false;
				rightPortrait = false;
				dialoguePhase = 1;
				// The current music is released before the boss tune is loaded. musicLoops is then
				// set to -1.
				sound.release();
				sound.loadResource("/sound/boss.mid");
				musicLoops = -1;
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
			g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		} else if (state == -1) {
			// This fill uses whatever color the Graphics already holds. The bar outline is 101x6,
			// and loadProgress sets how many pixels of the 100-pixel interior are filled.
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(logoImages[logoIndex], (screenWidth - logoImages[logoIndex].getWidth()) / 2, (screenHeight - logoImages[logoIndex].getHeight()) / 2, 0);
			g.setColor(0);
			g.drawRect((screenWidth - 100) / 2, (screenHeight - logoImages[logoIndex].getHeight()) / 2 + 80, 101, 6);
			g.setColor(0xFFFFFF);
			g.fillRect(((screenWidth - 100) / 2) + 1, (screenHeight - logoImages[logoIndex].getHeight()) / 2 + 81, loadProgress, 5);
		} else if (state == 0) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(musicImage, 11, musicY, 0);
			g.drawImage(onOffImage, 133, 139, 0);
			// The arrow sits at x 175 or x 139 depending on soundEnabled, which marks the current
			// sound choice.
			if (!soundEnabled) {
				g.drawImage(musicPointer, 175, 162, 0);
			} else {
				g.drawImage(musicPointer, 139, 162, 0);
			}
		} else if (state == 1) {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(titleImage, 0, 0, 0);
			// Pointers are drawn on both sides of the menu window, one of them mirrored. They move
			// outward by 2*(pointerShift+1) pixels: 2 when pointerShift is 0 and 4 when it is 1.
			g.drawImage(pointImage, 89 - pointImage.getWidth() - (2 * (pointerShift + 1)), 220 + (menuHeight / 6 - pointImage.getHeight()) / 2, 0);
			g.drawRegion(pointImage, 0, 0, pointImage.getWidth(), pointImage.getHeight(), Sprite.TRANS_MIRROR, 89 + menuWidth + (2 * (pointerShift + 1)), 220 + (menuHeight / 6 - pointImage.getHeight()) / 2, 0);
			// The clip shows one sixth of menuImage. menuStrip picks the strip: with menuStrip 2
			// the image moves up by 2*menuHeight/6.
			g.setClip(89, 220, menuWidth, menuHeight / 6);
			g.drawImage(menuImage, 89, 220 - (menuStrip * menuHeight / 6), 0);
		} else if (state == 8) {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			int paddingX = 10;
			int paddingY = 10;
			// The text is clipped 15 pixels above the bottom to leave room for the scroll arrows.
			g.setClip(0, 0, screenWidth, screenHeight - 15);
			speechBox.paint(g, paddingX, paddingY, 220, textPosition, 20, speechBox.maxLines, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
			// The down arrow shows while more than 6 lines lie below textPosition, measured against
			// textLines. The up arrow shows once textPosition is above 0.
			if (textPosition < textLines - 6) {
				g.drawRegion(musicPointer, 0, 0, musicPointer.getWidth(), musicPointer.getHeight(), Sprite.TRANS_ROT90, screenWidth / 2 - 5, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
			}
			if (textPosition > 0) {
				g.drawRegion(musicPointer, 0, 0, musicPointer.getWidth(), musicPointer.getHeight(), Sprite.TRANS_ROT270, screenWidth / 2 + 5, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
			}
		} else if (state == 9) {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xFFFFFF);
			g.setFont(defaultFont);
			g.drawString("Đang Tải", screenWidth / 2, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
			// The number of dots equals loadingDots, one dot every 5 pixels.
			for (int i = 0; i < loadingDots; i++) {
				g.drawString(".", (screenWidth + defaultFont.stringWidth("Đang Tải")) / 2 + (5 * (i + 1)), screenHeight / 2, Graphics.BOTTOM | Graphics.LEFT);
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
					g.drawImage(boardTop, i, y, 0);
					g.drawImage(boardBottom, i, y + height - 5, 0);
				}
				for (int i = y + 5; i < y + height - 5; i += 10) {
					g.drawImage(boardLeft, x, i, 0);
					g.drawImage(boardRight, x + width - 5, i, 0);
				}
				g.setColor(0x000000);
				g.fillRect(x + 5, y + 5, width - 10, height - 10);
				g.setClip(x, y, 5, 5);
				g.drawImage(msgBoard, x, y, 0);
				g.setClip(x + width - 5, y, 5, 5);
				g.drawImage(msgBoard, x + width, y, Graphics.TOP | Graphics.RIGHT);
				g.setClip(x, y + height - 5, 5, 5);
				g.drawImage(msgBoard, x, y + height, Graphics.BOTTOM | Graphics.LEFT);
				g.setClip(x + width - 5, y + height - 5, 5, 5);
				g.drawImage(msgBoard, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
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
				g.setClip(128, 4, scoreDigitsWidth / 10, scoreDigitsHeight);
				g.drawImage(scoreDigits, 128 - score / 10000 * scoreDigitsWidth / 10, 4, 0);
				g.setClip(128 + scoreDigitsWidth / 10, 4, scoreDigitsWidth / 10, scoreDigitsHeight);
				g.drawImage(scoreDigits, 128 + (1 - score / 1000 % 10) * scoreDigitsWidth / 10, 4, 0);
				g.setClip(128 + 2 * scoreDigitsWidth / 10, 4, scoreDigitsWidth / 10, scoreDigitsHeight);
				g.drawImage(scoreDigits, 128 + (2 - score % 1000 / 100) * scoreDigitsWidth / 10, 4, 0);
				g.setClip(128 + 3 * scoreDigitsWidth / 10, 4, scoreDigitsWidth / 10, scoreDigitsHeight);
				g.drawImage(scoreDigits, 128 + (3 - score % 100 / 10) * scoreDigitsWidth / 10, 4, 0);
				g.setClip(128 + 4 * scoreDigitsWidth / 10, 4, scoreDigitsWidth / 10, scoreDigitsHeight);
				g.drawImage(scoreDigits, 128 + (4 - score % 10) * scoreDigitsWidth / 10, 4, 0);
				// Vẽ thanh sức
				g.setClip(0, 0, screenWidth, 60);
				// playerHp and energy give how many icons are tiled in the two rows at y 21 and y 33.
				for (int i = 0; i < playerHp; i++) {
					g.drawImage(hpBg, 78 + i * hpBg.getWidth(), 21, 0);
				}
				for (int i = 0; i < energy; i++) {
					g.drawImage(gunState, 78 + i * gunState.getWidth(), 33, 0);
				}
				// timeDigits is cut into slots timeDigitsWidth/11 wide. The four slots show clockMinutes,
				// glyph 9, clockTens and clockUnits, using the same shift as the score. The group is hidden
				// while the boss is active.
				if (!dialogueActive) {
					g.setClip(157, 45, timeDigitsWidth / 11, timeDigits.getHeight());
					g.drawImage(timeDigits, 157 - clockMinutes * timeDigitsWidth / 11, 45, 0);
					g.setClip(157 + timeDigitsWidth / 11, 45, timeDigitsWidth / 11, timeDigits.getHeight());
					g.drawImage(timeDigits, 157 - 9 * timeDigitsWidth / 11, 45, 0);
					g.setClip(157 + 2 * timeDigitsWidth / 11, 45, timeDigitsWidth / 11, timeDigits.getHeight());
					g.drawImage(timeDigits, 157 + (2 - clockTens) * (timeDigitsWidth / 11), 45, 0);
					g.setClip(157 + 3 * timeDigitsWidth / 11, 45, timeDigitsWidth / 11, timeDigits.getHeight());
					g.drawImage(timeDigits, 157 + (3 - clockUnits) * (timeDigitsWidth / 11), 45, 0);
				}
				g.setClip(0, 60, screenWidth, screenHeight - 60);
				// Worlds 1 to 3 get the footpath, and in stage 3 also gray columns. World 4 uses
				// floor tiles instead.
				if (world != 4) {
					for (int i = 0; i < screenWidth; i++) {
						g.drawImage(scenery.footpath, i, screenHeight - roadHeight, Graphics.BOTTOM | Graphics.LEFT);
					}
					if (stage == 3) {
						for (int i = 0; i < 2; i++) {
							// Layout x values are in pixels, while scrollX counts 10-pixel steps,
							// so scrollX*10 converts between them.
							if ((scenery.stage3Bands[world - 1][i][0] - scrollX * 10) <= screenWidth) {
								g.setColor(0x545454);
								g.fillRect(scenery.stage3Bands[world - 1][i][0] - scrollX * 10 + footpathHeight, 60,
										100 - 2 * footpathHeight, screenHeight);
							}
						}
					}
				}
				g.setClip(0, 60, screenWidth, 100);
				g.setColor(0);
				g.fillRect(0, 60, screenWidth, 85);
				// Background pieces are drawn in the band from y 60 to y 160. Pieces are skipped
				// once they start past the right edge or end past the left edge.
				for (int i = 0; i < scenery.slotCounts[world - 1][stage - 1]; i++) {
					if (slotX[i] - (scrollX * 10) < screenWidth
							&& slotX[i] - (scrollX * 10) >= -scenery.roomLayouts[world - 1][stage - 1][i][2]) {
						drawRoom(scenery.roomLayouts[world - 1][stage - 1][i][0], i, g, slotX[i] - (scrollX * 10));
					}
				}
				g.setClip(0, 60, screenWidth, screenHeight - 60);
				if (world == 4) {
					for (int i = 0; i < 5; i++) {
						for (int j = 0; j < 2; j++) {
							// Three rows of floor tiles alternate two images each, repeated five
							// times. floorShift moves the whole floor left.
							g.drawImage(scenery.floorTiles[0][j],
									-200 - floorShift + j * scenery.floorTiles[0][0].getWidth()
											+ i * (scenery.floorTiles[0][0].getWidth() + scenery.floorTiles[0][1].getWidth()),
									145, 0);
							g.drawImage(scenery.floorTiles[1][j],
									-200 - floorShift + scenery.floorTiles[0][0].getWidth()
											+ j * scenery.floorTiles[1][0].getWidth()
											+ i * (scenery.floorTiles[1][0].getWidth() + scenery.floorTiles[1][1].getWidth()),
									145 + scenery.floorTiles[0][0].getHeight(), 0);
							g.drawImage(scenery.floorTiles[2][j],
									-200 - floorShift + scenery.floorTiles[0][0].getWidth()
											+ scenery.floorTiles[1][0].getWidth()
											+ j * scenery.floorTiles[2][0].getWidth()
											+ i * (scenery.floorTiles[2][0].getWidth() + scenery.floorTiles[2][1].getWidth()),
									145 + scenery.floorTiles[0][0].getHeight() + scenery.floorTiles[1][0].getHeight(), 0);
						}
					}
				} else {
					// road with lane markings
					g.setColor(0x545454);
					g.fillRect(0, 145 + footpathHeight, screenWidth, roadHeight);
					g.setColor(0x848484);
					for (int i = 0; i < 25; i++) {
						// Lane marks are 45 pixels apart and move left by 10 pixels per scroll
						// step.
						g.fillRect(5 + i * 45 - scrollX * 10, screenHeight - (roadHeight + 3) / 2, 25, 3);
					}
				}
				// Each effect row holds tile row, tile column and an active flag. While waveActive is
				// clear and a segment has started, the column is pulled back by
				// scrollX-(wavesCleared-1)*waveColumns. Once the column goes negative, the
				// effect is turned off.
				for (int i = 0; i < pickupCount; i++) {
					if (pickups[i][2] != 0) {
						if (!waveActive && wavesCleared != 0) {
							pickups[i][1] -= scrollX - (wavesCleared - 1) * waveColumns;
						}
						if (pickups[i][1] >= 0) {
							g.drawImage(pickupImage, pickups[i][1] * tileMap.tileWidth, pickups[i][0] * tileMap.tileHeight, Graphics.BOTTOM | Graphics.LEFT);
						} else {
							pickups[i][2] = 0;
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
					for (int j = 0; j < tileMap.barCount[(world - 1) * 3 + (stage - 1)]; j++) {
						if (tileMap.mapBars[world - 1][stage - 1][j][1] - scrollX >= -4
								&& tileMap.mapBars[world - 1][stage - 1][j][1] - scrollX <= 24
								&& i == tileMap.mapBars[world - 1][stage - 1][j][0]) {
							drawBar(g, j);
						}
					}
					if (enemiesLeft > 0 && waveActive) {
						for (byte j = 0; j < waveSizes[waveIndex]; j++) {
							// (y-60)/tileHeight reverses the +60 pixel offset that spawnNpcs adds,
							// giving each enemy's row.
							if (i == (enemies[j].y - 60) / tileMap.tileHeight) {
								drawEnemy(g, j);
							}
						}
					}
					if (i == playerRow) {
						drawPlayer(g);
					}
				}
				// The image is drawn only on even goTimer values, so it blinks as the timer
				// counts.
				if (goFlashing && goTimer % 2 == 0) {
					g.drawImage(goImage, screenWidth / 3, screenHeight / 2, Graphics.BOTTOM | Graphics.LEFT);
				}

				// rainFrame selects rain frame 0 or 1, and the frame is tiled 3 across and 4
				// down.
				if (world == 2) {
					for (int x = 0; x < 3; x++) {
						for (int y = 0; y < 4; y++) {
							g.drawImage(rainImages[rainFrame],
									x * (rainImages[rainFrame].getWidth()), y * (rainImages[rainFrame].getHeight()),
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
			// State 5 draws the same frame as state 3 and adds the end text only when slideDone is
			// set.
			if (slideDone) {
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

    /*
     * Draws the screen's border mask, the boss dialogue scenes and the stage elements, and gives the
     * step direction of an enemy. drawSpeech branches on dialoguePhase to draw a full-screen scene or a
     * ground strip with portraits, then looks up the dialogue text in the string table by a key such
     * as "begin.<world>.<dialogueLine>", lays it out with TextLayout and paints it in a clipped band.
     * drawBar maps one TileMap cell from its row and column to pixels, relative to scrollX and
     * below a 60-pixel top band. For breakable cells it also moves the matching spawn's state on,
     * clears occupancy, queues effects or turns enemies non-hidden. Drawing errors are caught and
     * printed, so a failing frame is left partly drawn and does not stop the game.
     */

    private void drawBorders(Graphics g) {
        try {
            g.setColor(0);
            // Outlines the play area. With borderInset 0 and offsetY 16 on 176x208, the outline
            // starts at (0,16) and is 176 wide and 176 high.
            g.drawRect(this.borderInset, this.borderInset + this.offsetY, this.screenWidth - (this.borderInset * 2), this.screenHeight - ((this.borderInset + this.offsetY) * 2));
            // The four fills black out the left, right, top and bottom strips outside that
            // rectangle, hiding anything drawn past it.
            g.fillRect(0, 0, this.borderInset, this.screenHeight);
            g.fillRect(this.screenWidth - this.borderInset, 0, this.borderInset, this.screenHeight);
            g.fillRect(0, 0, this.screenWidth, this.borderInset + this.offsetY);
            g.fillRect(0, this.screenHeight - (this.borderInset + this.offsetY), this.screenWidth, this.borderInset + this.offsetY);

        } catch (Exception e) {
            System.out.println("draw screen err");
        }
    }

    private void drawSpeech(Graphics g) {
        // Draws nothing unless a boss sequence is active. A dialoguePhase of 3 or more also draws
        // nothing.
        if (this.dialogueActive) {
            try {
                if (this.dialoguePhase >= 3) {
                } else {
                    // Phase 1 is a full-screen scene: the screen is cleared to black and the
                    // images are placed at fixed pixel positions.
                    if (this.dialoguePhase == 1) {
                        g.setClip(0, 0, this.screenWidth, this.screenHeight);
                        g.setColor(0);
                        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                        // Anchor 40 is BOTTOM|RIGHT, so the furyLarge's bottom-right corner sits at
                        // x 76. Anchor 36 is BOTTOM|LEFT, and anchor 0 means top-left.
                        g.drawImage(this.furyLarge, 76, this.screenHeight - 62, 40);
                        if (this.world == 2) {
                            g.drawImage(this.rexImage, 127, 28, 0);
                        } else {
                            g.drawImage(this.voidoidImage, 141, this.screenHeight - 62, 36);
                        }
                        g.drawImage(this.sharpImage, 83, 9, 0);
                        if (this.textBuffer == null) {
                            // The key is "fight.<world>.<dialogueLine>", e.g. world 2 and dialogueLine 1 give
                            // "fight.2.1". It is looked up only while textBuffer is null.
                            this.textBuffer = new StringBuffer(this.texts.get("fight." + this.world + "." + this.dialogueLine));
                        }
                        this.speechBox = new TextLayout(20, this.textBuffer, this.smallFont, 16777215);
                        // The wrap width leaves room for the portrait, whose width is speakBox's
                        // width.
                        this.speechBox.layout(220 - this.speakBox.getWidth());
                        // Clipping to the bottom band, one speakBox tall, hides text lines that
                        // bobOffset pushes above it.
                        g.setClip(0, this.screenHeight - this.speakBox.getHeight(), this.screenWidth, this.speakBox.getHeight());
                        this.speechBox.paint(g, this.speakBox.getWidth() + 3, ((this.screenHeight - this.speakBox.getHeight()) + 1) - (10 * this.bobOffset), 220 - this.speakBox.getWidth(), this.textPosition, 20, this.speechBox.maxLines, 1);
                        return;
                    }
                    // Pass 0 puts speakUpBank's bottom at the screen bottom, and pass 1 puts it
                    // speakBox-height plus speakUpBank-height higher. The edge image goes once at
                    // the left and once flush right.
                    for (int i = 0; i < 2; i++) {
                        g.drawImage(this.speakUpBank, 0, this.screenHeight - (i * (this.speakBox.getHeight() + this.speakUpBank.getHeight())), 36);
                        g.drawImage(this.speakBank, 0 + ((this.screenWidth - this.speakBank.getWidth()) * i), this.screenHeight, 36);
                    }
                    // Phases 0 and 2 draw a coloured panel above the ground tile and a black band
                    // two small-font lines tall behind the text.
                    if (this.dialoguePhase == 0 || this.dialoguePhase == 2) {
                        g.setColor(3231626);
                        g.fillRect(this.speakBank.getWidth(), (this.screenHeight - this.speakBox.getHeight()) - this.speakUpBank.getHeight(), this.screenWidth - (this.speakBank.getWidth() * 2), this.speakBox.getHeight() - this.speakUpBank.getHeight());
                        g.setColor(0);
                        g.fillRect(this.speakBank.getWidth(), (this.screenHeight - this.speakUpBank.getHeight()) - (2 * (this.smallFont.getHeight() + 1)), this.screenWidth - (this.speakBank.getWidth() * 2), 2 * (this.smallFont.getHeight() + 1));
                    }
                    // leftPortrait wins when both flags are set: it draws the left portrait pair
                    // anchored bottom-left. Otherwise rightPortrait draws the right pair anchored
                    // bottom-right at the screen edge.
                    if (this.leftPortrait || this.rightPortrait) {
                        if (this.leftPortrait) {
                            g.drawImage(this.speakBox, 0, this.screenHeight - this.speakUpBank.getHeight(), 36);
                            g.drawImage(this.furySmall, 0, this.screenHeight - this.speakUpBank.getHeight(), 36);
                        } else if (this.rightPortrait) {
                            g.drawImage(this.speakBox, this.screenWidth, this.screenHeight - this.speakUpBank.getHeight(), 40);
                            g.drawImage(this.womanImage, this.screenWidth, this.screenHeight - this.speakUpBank.getHeight(), 40);
                        }
                    }
                    if (this.dialoguePhase == 0) {
                        if (this.textBuffer == null) {
                            // Key "begin.<world>.<dialogueLine>", cached in textBuffer like the fight
                            // text.
                            this.textBuffer = new StringBuffer(this.texts.get("begin." + this.world + "." + this.dialogueLine));
                        }
                        this.speechBox = new TextLayout(20, this.textBuffer, this.smallFont, 16777215);
                        this.speechBox.layout(220 - this.speakBox.getWidth());
                        // The clip spans two text lines of font height plus 2, and the ground tile
                        // beneath them.
                        g.setClip(0, (this.screenHeight - this.speakUpBank.getHeight()) - (2 * (this.smallFont.getHeight() + 2)), this.screenWidth, this.speakUpBank.getHeight() + (2 * (this.smallFont.getHeight() + 2)));
                        // In worlds 1 and 2, an even dialogueLine starts the text at speakBox width + 3,
                        // clear of the left portrait, and an odd dialogueLine starts it at 3. In other
                        // worlds the sides swap: even gives 0, odd gives width + 6.
                        if (this.world == 1 || this.world == 2) {
                            this.speechBox.paint(g, ((1 - (this.dialogueLine % 2)) * (this.speakBox.getWidth() + 3)) + ((this.dialogueLine % 2) * 3), ((this.screenHeight - this.speakUpBank.getHeight()) - (2 * (this.smallFont.getHeight() + 1))) - (10 * this.bobOffset), 220 - this.speakBox.getWidth(), this.textPosition, 20, this.speechBox.maxLines, 1);
                            return;
                        } else {
                            this.speechBox.paint(g, ((this.dialogueLine % 2) * (this.speakBox.getWidth() + 3)) + ((this.dialogueLine % 2) * 3), ((this.screenHeight - this.speakUpBank.getHeight()) - (2 * (this.smallFont.getHeight() + 1))) - (10 * this.bobOffset), 220 - this.speakBox.getWidth(), this.textPosition, 20, this.speechBox.maxLines, 1);
                            return;
                        }
                    } else if (this.dialoguePhase == 2) {
                        if (this.textBuffer == null) {
                            // Key "fight_over.<world>.<dialogueLine>". Text placement uses the same
                            // parity formula as the non-1/2 worlds in phase 0.
                            this.textBuffer = new StringBuffer(this.texts.get("fight_over." + this.world + "." + this.dialogueLine));
                        }
                        this.speechBox = new TextLayout(20, this.textBuffer, this.smallFont, 16777215);
                        this.speechBox.layout(220 - this.speakBox.getWidth());
                        g.setClip(0, (this.screenHeight - this.speakUpBank.getHeight()) - (2 * (this.smallFont.getHeight() + 2)), this.screenWidth, this.speakUpBank.getHeight() + (2 * (this.smallFont.getHeight() + 2)));
                        this.speechBox.paint(g, ((this.dialogueLine % 2) * (this.speakBox.getWidth() + 3)) + ((this.dialogueLine % 2) * 3), ((this.screenHeight - this.speakUpBank.getHeight()) - (2 * (this.smallFont.getHeight() + 1))) - (10 * this.bobOffset), 220 - this.speakBox.getWidth(), this.textPosition, 20, this.speechBox.maxLines, 1);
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
        // The line limit set here is 60, where drawSpeech passes 20.
        this.speechBox = new TextLayout(60, this.textBuffer, f, 16777215);
        // Wraps at the full 220 pixels because no portrait is shown beside this text.
        this.speechBox.layout(220);
        // The layout's line count is kept in textLines.
        this.textLines = this.speechBox.getLineCount();
    }

    // Draws one stage element; elements above type 10 are breakable and are cleared once hit.
    private void drawBar(Graphics g, int bar) {
        // Clips out the 60-pixel top band, so elements never draw over it.
        g.setClip(0, 60, this.screenWidth, this.screenHeight - 60);
        try {
            // Cells are laid out as [row, column, type]; this branch takes the breakable types
            // above 10.
            if (tileMap.mapBars[this.world - 1][this.stage - 1][bar][2] > 10) {
                // breakables is indexed from world - 2, so breakable cells are only handled from world
                // 2 on; in world 1 they draw nothing.
                if (this.world > 1) {
                    for (int j = 0; j < this.breakableCount; j++) {
                        // A spawn matches the cell by equal row and column. A spawn row of 0 never
                        // matches, and a cleared cell, whose row is set to 0, no longer matches
                        // any spawn.
                        if (tileMap.breakables[this.world - 2][this.stage - 1][j][0] != 0 && tileMap.breakables[this.world - 2][this.stage - 1][j][0] == tileMap.mapBars[this.world - 1][this.stage - 1][bar][0] && tileMap.breakables[this.world - 2][this.stage - 1][j][1] == tileMap.mapBars[this.world - 1][this.stage - 1][bar][1]) {
                            // Spawn state 0 draws the intact sprite 9. State 1 draws sprite 8 and
                            // moves the spawn to state 2 once the punch reaches its striking frame;
                            // state 2 is handled at once below.
                            if (tileMap.breakables[this.world - 2][this.stage - 1][j][3] == 0) {
                                // Cell at row 2, column 7 with scrollX 3 and 16x16 tiles: x =
                                // (7-3)*16 = 64, y = 60 + 2*16 = 92, bottom-left anchored.
                                g.drawImage(tileMap.barImages[9], (tileMap.mapBars[this.world - 1][this.stage - 1][bar][1] - scrollX) * tileMap.tileWidth, 60 + (tileMap.mapBars[this.world - 1][this.stage - 1][bar][0] * tileMap.tileHeight), 36);
                                return;
                            } else if (tileMap.breakables[this.world - 2][this.stage - 1][j][3] == 1) {
                                g.drawImage(tileMap.barImages[8], (tileMap.mapBars[this.world - 1][this.stage - 1][bar][1] - scrollX) * tileMap.tileWidth, 60 + (tileMap.mapBars[this.world - 1][this.stage - 1][bar][0] * tileMap.tileHeight), 36);
                                if (this.facingLeft) {
                                    if (this.poseFrame >= 2 && this.punchLanded) {
                                        tileMap.breakables[this.world - 2][this.stage - 1][j][3] = 2;
                                    }
                                } else if (this.poseFrame >= 5 && this.punchLanded) {
                                    tileMap.breakables[this.world - 2][this.stage - 1][j][3] = 2;
                                }
                                if (tileMap.breakables[this.world - 2][this.stage - 1][j][3] == 2) {
                                    // Type 12 queues an effect before clearing. pickupCount is
                                    // raised first, so the new entry is at index pickupCount - 1.
                                    if (tileMap.mapBars[this.world - 1][this.stage - 1][bar][2] == 12) {
                                        this.pickupCount = (byte) (this.pickupCount + 1);
                                        // 60 / tileHeight turns the top band into rows, so the
                                        // effect row is in whole-screen tile rows; with 16-pixel
                                        // tiles, row 2 becomes 3 + 2 = 5.
                                        this.pickups[this.pickupCount - 1][0] = (60 / tileMap.tileHeight) + tileMap.mapBars[this.world - 1][this.stage - 1][bar][0];
                                        this.pickups[this.pickupCount - 1][1] = (tileMap.mapBars[this.world - 1][this.stage - 1][bar][1] - this.scrollX) + 1;
                                        this.pickups[this.pickupCount - 1][2] = 1;
                                        for (int k = 0; k < 3; k++) {
                                            // Clears three occupancy columns starting at the
                                            // cell's screen-relative column. Setting the cell's
                                            // row to 0 then stops it matching any spawn.
                                            tileMap.tileGrid[this.world - 1][this.stage - 1][tileMap.mapBars[this.world - 1][this.stage - 1][bar][0]][(tileMap.mapBars[this.world - 1][this.stage - 1][bar][1] - this.scrollX) + k] = 0;
                                        }
                                        tileMap.mapBars[this.world - 1][this.stage - 1][bar][0] = 0;
                                    } else if (tileMap.mapBars[this.world - 1][this.stage - 1][bar][2] <= 12) {
                                        for (int k = 0; k < 3; k++) {
                                            tileMap.tileGrid[this.world - 1][this.stage - 1][tileMap.mapBars[this.world - 1][this.stage - 1][bar][0]][(tileMap.mapBars[this.world - 1][this.stage - 1][bar][1] - scrollX) + k] = 0;
                                        }
                                        tileMap.mapBars[this.world - 1][this.stage - 1][bar][0] = 0;
                                    } else {
                                        // Types above 12 look for a hidden enemy whose pixel
                                        // position equals the spawn's tile position. The first
                                        // match loses solidity and the cell is cleared, and then
                                        // the method returns.
                                        for (int k = 0; k < this.waveSizes[this.waveIndex]; k++) {
                                            if (this.enemies[k].x == (tileMap.breakables[this.world - 2][this.stage - 1][j][1] - this.scrollX) * tileMap.tileWidth && this.enemies[k].y - 60 == tileMap.breakables[this.world - 2][this.stage - 1][j][0] * tileMap.tileHeight && this.enemies[k].hidden) {
                                                if (this.enemies[k].hidden) {
                                                    this.enemies[k].hidden = false;
                                                    tileMap.mapBars[this.world - 1][this.stage - 1][bar][0] = 0;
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
            } else if (tileMap.mapBars[this.world - 1][this.stage - 1][bar][2] == 0) {
                return;
            } else {
                byte type = tileMap.mapBars[this.world - 1][this.stage - 1][bar][2];
                // Sprite index is type - 2, so type 2 uses barImages[0].
                g.drawImage(tileMap.barImages[type - 2], (tileMap.mapBars[this.world - 1][this.stage - 1][bar][1] - scrollX) * tileMap.tileWidth, 60 + (tileMap.mapBars[this.world - 1][this.stage - 1][bar][0] * tileMap.tileHeight), 36);
                // Type 5 adds a laser strip clipped to half its width and shifted right 5 pixels
                // per laserShift. laserFrame slides the image left by half its width per frame to choose
                // the half shown.
                if (type == 5) {
                    // The clip top is the element's base minus the laser height, matching the
                    // bottom-left anchor of the drawn laser.
                    g.setClip(((tileMap.mapBars[this.world - 1][this.stage - 1][bar][1] - scrollX) * tileMap.tileWidth) + (this.laserShift * 5), (60 + (tileMap.mapBars[this.world - 1][this.stage - 1][bar][0] * tileMap.tileHeight)) - tileMap.laserImage.getHeight(), tileMap.laserImage.getWidth() / 2, tileMap.laserImage.getHeight());
                    if (this.laserReturning) {
                        // Transform 2 is Sprite.TRANS_MIRROR, so while laserReturning the laser is drawn
                        // mirrored.
                        g.drawRegion(tileMap.laserImage, 0, 0, tileMap.laserImage.getWidth(), tileMap.laserImage.getHeight(), 2, ((((tileMap.mapBars[this.world - 1][this.stage - 1][bar][1] - scrollX) * tileMap.tileWidth) - ((this.laserFrame * tileMap.laserImage.getWidth()) / 2)) + (this.laserShift * 5)), 60 + (tileMap.mapBars[this.world - 1][this.stage - 1][bar][0] * tileMap.tileHeight), 36);
                        return;
                    } else {
                        g.drawImage(tileMap.laserImage, ((((tileMap.mapBars[this.world - 1][this.stage - 1][bar][1] - scrollX) * tileMap.tileWidth) - ((this.laserFrame * tileMap.laserImage.getWidth()) / 2)) + (this.laserShift * 5)), 60 + (tileMap.mapBars[this.world - 1][this.stage - 1][bar][0] * tileMap.tileHeight), 36);
                        return;
                    }
                } else if (type == 3) {
                    // Type 3 draws a shadow offset 10 right and 15 up. A flame strip of three
                    // frames follows, clipped to one frame; flameFrame picks it, e.g. 2 shifts the
                    // strip left by two thirds of its width.
                    g.drawImage(tileMap.shadowImage, ((tileMap.mapBars[this.world - 1][this.stage - 1][bar][1] - scrollX) * tileMap.tileWidth) + 10, (60 + (tileMap.mapBars[this.world - 1][this.stage - 1][bar][0] * tileMap.tileHeight)) - 15, 36);
                    g.setClip(((tileMap.mapBars[this.world - 1][this.stage - 1][bar][1] - scrollX) * tileMap.tileWidth) + 15, (60 + (tileMap.mapBars[this.world - 1][this.stage - 1][bar][0] * tileMap.tileHeight)) - 30, tileMap.flameImage.getWidth() / 3, tileMap.flameImage.getHeight());
                    g.drawImage(tileMap.flameImage, (((tileMap.mapBars[this.world - 1][this.stage - 1][bar][1] - scrollX) * tileMap.tileWidth) + 15) - ((this.flameFrame * tileMap.flameImage.getWidth()) / 3), (60 + (tileMap.mapBars[this.world - 1][this.stage - 1][bar][0] * tileMap.tileHeight)) - 30, 0);
                    return;
                } else if (type < 8) {
                    return;
                } else {
                    // Offsets of the spark animation above the element
                    int sparkRight, sparkDown;
                    if (type == 8) {
                        sparkRight = 42;
                        sparkDown = 3;
                    } else if (type == 9) {
                        sparkRight = 25;
                        sparkDown = 10;
                    } else {
                        sparkRight = 0;
                        sparkDown = 10;
                    }
                    // Types 8 to 10 show one of four spark frames above the sprite's top, picked
                    // by sparkFrame. sparkRight shifts the spark right, and sparkDown moves it down into the
                    // sprite.
                    g.setClip(((tileMap.mapBars[this.world - 1][this.stage - 1][bar][1] - scrollX) * tileMap.tileWidth) + sparkRight, (60 + (tileMap.mapBars[this.world - 1][this.stage - 1][bar][0] * tileMap.tileHeight)) - tileMap.barImages[type - 2].getHeight() - tileMap.sparkImage.getHeight() + sparkDown, tileMap.sparkImage.getWidth() / 4, tileMap.sparkImage.getHeight());
                    g.drawImage(tileMap.sparkImage, (((tileMap.mapBars[this.world - 1][this.stage - 1][bar][1] - scrollX) * tileMap.tileWidth) + sparkRight) - ((this.sparkFrame * tileMap.sparkImage.getWidth()) / 4), (60 + (tileMap.mapBars[this.world - 1][this.stage - 1][bar][0] * tileMap.tileHeight)) - tileMap.barImages[type - 2].getHeight() - tileMap.sparkImage.getHeight() + sparkDown, 0);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("draw bar err");
        }
    }

    // Only enemies of kind 5 or 6 move; the sign gives the direction.
    private byte getMoveDirection(byte id) {
        if (this.enemies[id].kind == 5 || this.enemies[id].kind == 6) {
            // For kinds 5 and 6, an onRight enemy gives -1 and a left one gives 1; e.g. kind 5
            // with onRight set returns -1. Every other kind returns 0.
            return this.enemies[id].onRight ? (byte) -1 : (byte) 1;
        }
        return 0;
    }

    /*
     * Draws the enemies of a stage on a MIDP canvas, one enemy per call, using horizontal sprite
     * strips that show one frame through a clip window. drawEnemy takes one index into the parallel
     * arrays enemies, walkFrames, idleFrames, fightFrames and dyingTimers. It chooses a strip and
     * frame from the enemy's action code and kind, and draws the frame mirrored with TRANS_MIRROR when
     * the enemy's onRight flag is false. drawBossFire adds the icon overlay for kind 7 and is
     * called only from drawEnemy. Both methods leave the clip on the play area below a 60-pixel top
     * band. The hurt branch also changes enemy hp and action, so each draw call moves enemy state
     * forward.
     */

    /**
     * Draws enemy id by switching on its action code and then its kind. Each branch sets a clip one
     * frame wide and places the whole strip so the wanted frame falls inside it. A strip drawn at
     * x - k*frameWidth shows frame k. Several branches skip an invincible enemy while invincibleHidden. Actions 4
     * and 5 also depend on burstBlink and dyingTimers state, and action 4 writes hp, action and invincible
     * back into the enemy. Other action codes draw nothing.
     */
    private void drawEnemy(Graphics g, byte id) {
        try {
            // A removed or hidden enemy draws nothing, but the clip is still reset to the play area
            // below.
            if (!enemies[id].removed && !enemies[id].hidden) {
                // Shared by the branches as an index into a strip array or a frame number; kind 6
                // is mapped to strip 5 throughout.
                byte strip;
                switch (enemies[id].action) {
                case 1:
                case 6:
                    // In actions 1 and 6, kinds 3, 5 and 6 show frame 0 of their walk strip. The
                    // other kinds show their two-frame idle strip.
                    if (enemies[id].kind == 3 || enemies[id].kind == 5 ||
                            enemies[id].kind == 6) {

                        if (enemies[id].kind == 6) {
                            strip = 5;
                        } else {
                            strip = enemies[id].kind;
                        }
                        byte dir = getMoveDirection(id);

                        // The clip is one quarter of the strip wide and ends at y, which matches
                        // the bottom anchor 4|32 (LEFT|BOTTOM) used by the draw.
                        g.setClip(enemies[id].x + dir * moveShift,
                                enemies[id].y - moveImages[strip].getHeight(),
                                moveImages[strip]
                                        .getWidth() / 4,
                                moveImages[strip].getHeight());
                        // This test equals not (invincible and invincibleHidden): an invincible enemy is hidden only
                        // while invincibleHidden is set.
                        if (((!enemies[id].invincible) || (enemies[id].invincible && (!invincibleHidden)))) {
                            if (enemies[id].onRight) {
                                g.drawImage(moveImages[strip],
                                        enemies[id].x + dir * moveShift,
                                        enemies[id].y, 4 | 32);
                            } else {
                                // Mirroring reverses the order of frames in the strip. Shifting
                                // the strip three quarters left therefore puts the mirror of frame
                                // 0 in the clip. Example: a strip 64 wide is drawn from x - 48, so
                                // the clip x..x+16 holds its last quarter.
                                g.drawRegion(moveImages[strip], 0, 0, moveImages[strip].getWidth(), moveImages[strip].getHeight(), Sprite.TRANS_MIRROR, -3 * moveImages[strip].getWidth() / 4 + enemies[id].x + dir * moveShift, enemies[id].y, 4 | 32);
                            }
                        }

                    } else {
                        // The clip is half the idle strip wide. idleFrames[id] picks the frame:
                        // with width 40 and flag 1 the strip starts at x - 20, so the clip x..x+20
                        // shows the right half.
                        g.setClip(enemies[id].x, enemies[id].y
                                        - idleImages[enemies[id].kind].getHeight(),
                                idleImages[enemies[id].kind].getWidth() / 2,
                                idleImages[enemies[id].kind].getHeight());
                        if (((!enemies[id].invincible) || (enemies[id].invincible && (!invincibleHidden)))) {
                            if (enemies[id].onRight) {
                                g.drawImage(idleImages[enemies[id].kind],
                                        -idleFrames[id]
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
                                        -idleFrames[id]
                                                * idleImages[enemies[id].kind].getWidth() / 2
                                                + enemies[id].x,
                                        enemies[id].y, 4 | 32);
                            }
                        }
                    }
                    break;
                // Action 2 walks through the four-frame strip, with walkFrames[id] as the frame
                // index. Example: width 64 and frame 2 draw the strip at x - 32 + dir*moveShift,
                // so the third frame fills the clip.
                case 2: {
                    if (enemies[id].kind == 6) {
                        strip = 5;
                    } else {
                        strip = enemies[id].kind;
                    }

                    byte dir = getMoveDirection(id);
                    g.setClip(enemies[id].x + dir * moveShift,
                            enemies[id].y - moveImages[strip].getHeight(),
                            moveImages[strip].getWidth() / 4,
                            moveImages[strip].getHeight());
                    if (((!enemies[id].invincible) || (enemies[id].invincible && (!invincibleHidden)))) {
                        if (enemies[id].onRight) {
                            g.drawImage(moveImages[strip],
                                    -walkFrames[id] * moveImages[strip].getWidth() / 4
                                            + enemies[id].x + dir * moveShift,
                                    enemies[id].y, 4 | 32);
                        } else {
                            // Here the offset counts frames from the left of the mirrored strip,
                            // so frame k shows the mirror of source frame 3 - k.
                            g.drawRegion(moveImages[strip], 0, 0, moveImages[strip].getWidth(), moveImages[strip].getHeight(), Sprite.TRANS_MIRROR, -walkFrames[id] * moveImages[strip].getWidth() / 4 + enemies[id].x + dir * moveShift, enemies[id].y, 4 | 32);
                        }
                    }
                }
                    break;
                case 3:
                    // In action 3, kinds 0, 2, 4 and 7 use a single full-width attack image plus an
                    // overlay drawn outside the sprite's clip.
                    if (enemies[id].kind == 0 || enemies[id].kind == 2 ||
                            enemies[id].kind == 4 ||
                            enemies[id].kind == 7) {

                        g.setClip(enemies[id].x, enemies[id].y
                                        - attackImages[enemies[id].kind].getHeight(),
                                attackImages[enemies[id].kind].getWidth(),
                                attackImages[enemies[id].kind].getHeight());
                        if (enemies[id].onRight) {
                            if (((!enemies[id].invincible) || (enemies[id].invincible && (!invincibleHidden)))) {
                                // When fightFrames[id] is 0, frame 2 of the walk strip is drawn in
                                // place of the attack image, inside the clip sized to the attack
                                // image.
                                if (fightFrames[id] == 0) {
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
                            g.setClip(0, 60, screenWidth,
                                    screenHeight - 60);
                            switch (enemies[id].kind) {
                            case 0:
                            case 2:
                                // The chain grows with attackFrame. 0 draws nothing, 1 or 2 draw the
                                // first image only, and each further step adds one repeated image.
                                if (enemies[id].attackFrame != 0) {
                                    g.drawImage(fireImages[0], enemies[id].x,
                                            enemies[id].y - 32, 8 | 32);
                                    // Example for attackFrame 4: the first image is right-anchored at
                                    // x. Repeats i = 2 and 3 are left-anchored at x - headWidth -
                                    // (linkWidth+5) and x - headWidth - 2*(linkWidth+5), which
                                    // leaves 5-pixel gaps going left.
                                    for (int i = 2; i < enemies[id].attackFrame; i++) {
                                            // Both images are bottom-anchored. Raising the repeat
                                            // by half the height difference centres it vertically
                                            // on the first image.
                                            g.drawImage(fireImages[1],
                                                    enemies[id].x
                                                            - fireImages[0].getWidth()
                                                            - (i - 1)
                                                            * (fireImages[1].getWidth() + 5),
                                                    enemies[id].y - 32 - (fireImages[0].getHeight() - fireImages[1].getHeight())
                                                            / 2,
                                                    4 | 32);

                                    }
                                }
                                break;
                            case 4:
                                // The frame is taken straight from attackFrame and drawn only while
                                // attackFrame is below enemyStats[4][7] - 1, so the last steps
                                // show no frame. Anchor 2|8 is VCENTER|RIGHT, 45 pixels above y.
                                if (enemies[id].attackFrame < enemyStats[4][7] - 1) {
                                    g.drawImage(theFireImages[enemies[id].attackFrame],
                                            enemies[id].x,
                                            enemies[id].y - 45, 2 | 8);
                                }
                                break;
                            case 7:
                                drawBossFire(g, id);
                                break;
                            }
                        } else {
                            if (((!enemies[id].invincible) || (enemies[id].invincible && (!invincibleHidden)))) {
                                // A quarter-width shift of the mirrored walk strip shows the
                                // mirror of source frame 2, the same pose the unmirrored branch
                                // uses.
                                if (fightFrames[id] == 0) {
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

                            g.setClip(0, 60, screenWidth,
                                    screenHeight - 60);
                            switch (enemies[id].kind) {
                            case 0:
                            case 2:
                                if (enemies[id].attackFrame != 0) {
                                    // When mirrored, the chain runs to the right: the first image
                                    // is left-anchored just past the attack image's right edge.
                                    g.drawRegion(fireImages[0], 0, 0,
                                            fireImages[0].getWidth(),
                                            fireImages[0].getHeight(),
                                            Sprite.TRANS_MIRROR,
                                            enemies[id].x + attackImages[enemies[id].kind].getWidth(),
                                            enemies[id].y - 32, 4 | 32);
                                    // Repeated images are placed at x + headWidth +
                                    // (i-1)*(linkWidth+5). The one that meets the stop test is
                                    // drawn before the loop ends. Example: tileWidth 16 and
                                    // playerColumn 10 stop at the first image whose left edge is
                                    // at least 160, provided y equals 60 + playerRow*tileHeight.
                                    for (int i = 2; i < enemies[id].attackFrame; i++) {
                                        g.drawRegion(fireImages[1], 0, 0,
                                                fireImages[1].getWidth(),
                                                fireImages[1].getHeight(),
                                                Sprite.TRANS_MIRROR,
                                                enemies[id].x
                                                        + fireImages[0].getWidth()
                                                        + (i - 1)
                                                        * (fireImages[1].getWidth() + 5),
                                                enemies[id].y - 32 - (fireImages[0].getHeight() - fireImages[1].getHeight())
                                                        / 2,
                                                4 | 32);
                                        // stop once the chain reaches the player's tile
                                        if (enemies[id].y == 60 + playerRow * tileMap.tileHeight
                                                && enemies[id].x + fireImages[0].getWidth()
                                                        + (i - 1) * (fireImages[1].getWidth() + 5)
                                                        >= playerColumn * tileMap.tileWidth) {
                                            break;
                                        }
                                    }
                                }
                                break;
                            case 4:
                                // The mirrored die frame is left-anchored (2|4 is VCENTER|LEFT)
                                // one tile width times width away from x.
                                if (enemies[id].attackFrame < enemyStats[4][7] - 1) {
                                    g.drawRegion(theFireImages[enemies[id].attackFrame], 0, 0,
                                            theFireImages[enemies[id].attackFrame].getWidth(),
                                            theFireImages[enemies[id].attackFrame].getHeight(),
                                            Sprite.TRANS_MIRROR,
                                            enemies[id].x + enemies[id].width * tileMap.tileWidth,
                                            enemies[id].y - 45, 2 | 4);
                                }
                                break;
                            case 7:
                                drawBossFire(g, id);
                                break;
                            }
                        }
                    } else if (enemies[id].kind == 1) {
                        g.setClip(enemies[id].x,
                                enemies[id].y - attackImages[enemies[id].kind].getHeight(),
                                attackImages[enemies[id].kind].getWidth() / 2,
                                attackImages[enemies[id].kind].getHeight());
                        if (enemies[id].onRight) {
                            if (enemies[id].attackFrame == 0) {
                                g.drawImage(attackImages[1],
                                        enemies[id].x
                                                - attackImages[1].getWidth() / 2,
                                        enemies[id].y, 4 | 32);
                            } else {
                                g.drawImage(attackImages[1],
                                        enemies[id].x, enemies[id].y, 4 | 32);
                                // The bar shows frame 5 - attackFrame, so attackFrame 2 shows frame 3
                                // and attackFrame 5 shows frame 0. Larger attackFrames skip the bar. Its
                                // clip starts 20 pixels left of x and 10 pixels above the sprite
                                // top, and anchor 0 places it by its top-left corner.
                                if (5 - enemies[id].attackFrame >= 0) {
                                    g.setClip(enemies[id].x - 20,
                                            enemies[id].y - attackImages[1].getHeight() - 10,
                                            fireBar.getWidth() / 4,
                                            fireBar.getHeight());
                                    g.drawImage(fireBar,
                                            -(5
                                                    - enemies[id].attackFrame)
                                                    * fireBar.getWidth() / 4
                                                    + enemies[id].x - 20,
                                            enemies[id].y - attackImages[1].getHeight() - 10,
                                            0);
                                }
                            }
                        } else {
                            if (enemies[id].attackFrame == 0) {
                                // Left-anchored at x, the clip covers the left half of the
                                // mirrored strip, which is the mirror of frame 1. This matches the
                                // unmirrored choice for attackFrame 0.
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
                                // the right end: attackFrame 3 shifts the strip one quarter right and
                                // shows the mirror of source frame 1.
                                if ((enemies[id].attackFrame - 2) <= 3) {
                                    g.setClip(enemies[id].x + attackImages[1].getWidth() / 2 - fireBar.getWidth() / 4,
                                            enemies[id].y - attackImages[1].getHeight() - 10,
                                            fireBar.getWidth() / 4,
                                            fireBar.getHeight());
                                    g.drawRegion(
                                            fireBar,
                                            0,
                                            0,
                                            fireBar.getWidth(),
                                            fireBar.getHeight(),
                                            Sprite.TRANS_MIRROR,
                                            enemies[id].x
                                                    + attackImages[1].getWidth()
                                                    / 2
                                                    + (enemies[id].attackFrame - 2)
                                                    * fireBar.getWidth() / 4,
                                            enemies[id].y - attackImages[1].getHeight() - 10,
                                            8 | 16);
                                }
                            }
                        }
                    } else if (enemies[id].kind == 3 || enemies[id].kind == 6) {
                        // Kinds 3 and 6 use a three-frame attack strip that moves with
                        // dir*moveShift, like the walk.
                        byte dir = getMoveDirection(id);

                        g.setClip(enemies[id].x + dir * moveShift,
                                enemies[id].y - attackImages[enemies[id].kind].getHeight(),
                                attackImages[enemies[id].kind].getWidth() / 3,
                                attackImages[enemies[id].kind].getHeight());
                        // attackFrame 3 reuses frame 2, which keeps the frame index within 0..2 for
                        // attackFrames 0 to 3.
                        if (enemies[id].attackFrame == 3) {
                            strip = 2;
                        } else {
                            strip = enemies[id].attackFrame;
                        }
                        if (((!enemies[id].invincible) || (enemies[id].invincible && (!invincibleHidden)))) {
                            if (enemies[id].onRight) {
                                g.drawImage(
                                        attackImages[enemies[id].kind],
                                        -strip
                                                * attackImages[enemies[id].kind].getWidth() / 3
                                                + enemies[id].x + dir * moveShift,
                                        enemies[id].y, 4 | 32);
                            } else {
                                g.drawRegion(attackImages[enemies[id].kind],
                                                0,
                                        0,
                                        attackImages[enemies[id].kind].getWidth(),
                                        attackImages[enemies[id].kind].getHeight(),
                                        Sprite.TRANS_MIRROR,
                                        enemies[id].x
                                                - strip
                                                * attackImages[enemies[id].kind].getWidth() / 3
                                                + dir * moveShift,
                                        enemies[id].y, 4 | 32);

                            }
                        }
                    } else if (enemies[id].kind == 5) {
                        byte dir = getMoveDirection(id);
                        // For kind 5, attackFrames 0, 1 and 9 show the walk pose. Every other
                        // attackFrame shows the two-frame attack strip with its overlays.
                        if (enemies[id].attackFrame == 0 ||
                                enemies[id].attackFrame == 1 ||
                                enemies[id].attackFrame == 9) {

                            g.setClip(enemies[id].x + dir * moveShift,
                                    enemies[id].y - moveImages[5].getHeight(),
                                    moveImages[5].getWidth() / 4,
                                    moveImages[5].getHeight());
                            if (enemies[id].onRight) {
                                if ((!enemies[id].invincible)
                                        || (enemies[id].invincible && (!invincibleHidden))) {
                                    g.drawImage(moveImages[5], enemies[id].x + dir * moveShift,
                                            enemies[id].y, 4 | 32);
                                }
                                // Only attackFrames 0 and 1 add the light overlay. Anchor 1|2
                                // centres it at x + 16, 16 pixels below the attack sprite's top,
                                // and it needs the play-area clip first.
                                if (enemies[id].attackFrame == 0 || enemies[id].attackFrame == 1) {
                                    g.setClip(0, 60, screenWidth,
                                            screenHeight - 60);
                                    g.drawImage(lightImages[enemies[id].attackFrame],
                                            enemies[id].x + 16 + dir * moveShift,
                                            enemies[id].y - attackImages[5].getHeight() + 16,
                                            1 | 2);
                                }
                            } else {
                                if ((!enemies[id].invincible)
                                        || (enemies[id].invincible && (!invincibleHidden))) {
                                    g.drawRegion(
                                            moveImages[5],
                                            0,
                                            0,
                                            moveImages[5].getWidth(),
                                            moveImages[5].getHeight(),
                                            Sprite.TRANS_MIRROR,
                                            -moveImages[5].getWidth() / 4
                                                    + enemies[id].x + dir * moveShift,
                                            enemies[id].y, 4 | 32);

                                }
                                if (enemies[id].attackFrame == 0 || enemies[id].attackFrame == 1) {
                                    g.setClip(0, 60, screenWidth,
                                            screenHeight - 60);
                                    // Mirrored, the overlay's centre moves to a quarter walk width
                                    // minus 16 past x, which reflects the +16 offset within the
                                    // frame.
                                    g.drawRegion(
                                            lightImages[enemies[id].attackFrame],
                                            0,
                                            0,
                                            lightImages[enemies[id].attackFrame].getWidth(),
                                            lightImages[enemies[id].attackFrame].getHeight(),
                                            Sprite.TRANS_MIRROR,
                                            enemies[id].x
                                                    + moveImages[5].getWidth()
                                                    / 4 - 16 + dir * moveShift,
                                            enemies[id].y - attackImages[5].getHeight() + 16,
                                            1 | 2);
                                }
                            }
                        } else {
                            // The clip is half the attack strip wide, one of its two frames.
                            g.setClip(enemies[id].x + dir * moveShift,
                                    enemies[id].y - attackImages[5].getHeight(),
                                    attackImages[5].getWidth() / 2,
                                    attackImages[5].getHeight());
                            if (enemies[id].onRight) {
                                if ((!enemies[id].invincible)
                                        || (enemies[id].invincible && (!invincibleHidden))) {
                                    // attackFrame % 2 picks the frame, so odd attackFrames show the
                                    // second half.
                                    g.drawImage(attackImages[5],
                                            -(enemies[id].attackFrame % 2)
                                                    * attackImages[5].getWidth() / 2
                                                    + enemies[id].x + dir * moveShift,
                                            enemies[id].y, 4 | 32);
                                }
                                // Even attackFrames also draw a laserImages overlay with index
                                // attackFrame/2 - 1: attackFrames 2, 4 and 6 give 0, 1 and 2, and
                                // attackFrame 8 is clamped to 2. Even attackFrames here are at least 2
                                // because 0 is handled above.
                                if (enemies[id].attackFrame % 2 == 0) {
                                    if (enemies[id].attackFrame / 2 == 4) {
                                        strip = 2;
                                    } else {
                                        strip = (byte) (enemies[id].attackFrame / 2 - 1);
                                    }
                                    g.setClip(0, 60, screenWidth,
                                            screenHeight
                                                    - 60);
                                    g.drawImage(laserImages[strip],
                                            enemies[id].x + 16 + dir * moveShift,
                                            enemies[id].y - attackImages[5].getHeight() + 32,
                                            8 | 16);
                                }
                            } else {
                                if ((!enemies[id].invincible)
                                        || (enemies[id].invincible && (!invincibleHidden))) {
                                    // The mirrored strip is drawn without a frame offset, so the
                                    // clip always covers the left half of the mirrored strip,
                                    // whatever the attackFrame.
                                    g.drawRegion(
                                            attackImages[5],
                                            0,
                                            0,
                                            attackImages[5].getWidth(),
                                            attackImages[5].getHeight(),
                                            Sprite.TRANS_MIRROR,
                                            enemies[id].x + dir * moveShift,
                                            enemies[id].y, 4 | 32);
                                }
                                if (enemies[id].attackFrame % 2 == 0) {
                                    if (enemies[id].attackFrame / 2 == 4) {
                                        strip = 2;
                                    } else {
                                        strip = (byte) (enemies[id].attackFrame / 2 - 1);
                                    }
                                    g.setClip(0, 60, screenWidth,
                                            screenHeight - 60);
                                    // Mirrored, the overlay is left-anchored (4|16, LEFT|TOP) at
                                    // half the attack width minus 16 past x, in place of the right
                                    // anchor at x + 16.
                                    g.drawRegion(
                                            laserImages[strip],
                                            0,
                                            0,
                                            laserImages[strip].getWidth(),
                                            laserImages[strip].getHeight(),
                                            Sprite.TRANS_MIRROR,
                                            enemies[id].x
                                                    + attackImages[5].getWidth()
                                                    / 2 - 16 + dir * moveShift,
                                            enemies[id].y - attackImages[5].getHeight() + 32,
                                            4 | 16);
                                }
                            }
                        }
                    }
                    break;
                // Action 4 alternates between a hurt phase and a walk phase, and it updates the
                // enemy's hp and action as it draws.
                case 4: {
                    byte dir = getMoveDirection(id);
                    if (enemies[id].kind == 6) {
                        strip = 5;
                    } else {
                        strip = enemies[id].kind;
                    }
                    int frames;
                    // frames is the frame count of the hurt strip and sets both the clip width and
                    // the mirrored offset.
                    if (poseFrame % 2 == 1 || burstBlink) {
                        if (enemies[id].kind == 3) {
                            frames = 3;
                        } else if (enemies[id].kind == 5 ||
                                enemies[id].kind == 6) {
                            frames = 4;
                        } else {
                            frames = 2;
                        }

                        g.setClip(enemies[id].x + dir * moveShift,
                                enemies[id].y - hurtImages[strip].getHeight(),
                                hurtImages[strip].getWidth()
                                        / frames,
                                hurtImages[strip].getHeight());

                        // While hp is positive, each hurt-phase draw drains it. Draining by 5
                        // can step over the multiples tested below: 52 goes to 47 and never hits
                        // 50.
                        if (enemies[id].hp > 0) {
                            int hurtFrame = 0;
                            if (beaming) {
                                enemies[id].hp -= 5;
                            } else {
                                enemies[id].hp--;
                            }
                            // For strip 5 (kinds 5 and 6) and kind 7, each positive multiple of a
                            // fifth of enemyStats[idx][0] marks the enemy invincible, returns it to
                            // action 3 and clears invincibleTimer. With an entry of 100, that happens
                            // at 80, 60, 40 and 20.
                            if ((strip == 5 || strip == 7)
                                    && enemies[id].hp > 0
                                    && enemies[id].hp
                                    % (enemyStats[strip][0] / 5) == 0) {
                                enemies[id].invincible = true;
                                enemies[id].action = 3;
                                invincibleTimer = 0;
                            }

                            // A multiple of half the entry selects hurt frame 1. If hp is still
                            // positive, the action becomes 7 and break leaves the switch without
                            // drawing; only the final clip reset still runs. With an entry of 100,
                            // hp 50 goes to action 7, and hp 0 draws frame 1.
                            if (enemies[id].hp
                                    % (enemyStats[strip][0] / 2) == 0) {
                                hurtFrame = 1;
                                if (enemies[id].hp > 0) {
                                    enemies[id].action = 7;
                                    break;
                                }
                            }
                            if (enemies[id].onRight) {
                                // hurtFrame 1 moves the strip left by half its width, whatever
                                // frames is.
                                g.drawImage(hurtImages[strip],
                                        enemies[id].x
                                                - hurtFrame
                                                * hurtImages[strip].getWidth() / 2
                                                + dir * moveShift,
                                        enemies[id].y, 4 | 32);
                            } else {
                                // The mirrored draw always shifts by one frame width plus 15
                                // pixels, whatever hurtFrame is.
                                g.drawRegion(
                                        hurtImages[strip],
                                        0,
                                        0,
                                        hurtImages[strip].getWidth(),
                                        hurtImages[strip].getHeight(),
                                        Sprite.TRANS_MIRROR,
                                        enemies[id].x - 1
                                                * hurtImages[strip].getWidth() / frames
                                                - 15 + dir * moveShift, enemies[id].y,
                                        4 | 32);
                            }
                        } else {
                            // Once hp has reached zero or below, action 5 takes over on the
                            // following calls.
                            enemies[id].action = 5;
                        }
                    }
                    else {
                        // In the walk phase, a positive hp shows walk frame 2 and returns the
                        // enemy to action 1. The hurt state therefore ends at the first walk-phase
                        // draw. A spent hp draws nothing and leaves the action unchanged.
                        if (enemies[id].hp > 0) {
                            g.setClip(enemies[id].x + dir * moveShift,
                                    enemies[id].y - moveImages[strip].getHeight(),
                                    moveImages[strip].getWidth() / 4,
                                    moveImages[strip].getHeight());
                            if (enemies[id].onRight) {
                                g.drawImage(moveImages[strip],
                                        enemies[id].x - 2
                                                * moveImages[strip].getWidth() / 4
                                                + dir * moveShift, enemies[id].y,
                                        4 | 32);
                            } else {
                                // The quarter-width shift of the mirrored strip shows the mirror
                                // of source frame 2, the same pose as the unmirrored draw.
                                g.drawRegion(moveImages[strip], 0, 0,
                                        moveImages[strip].getWidth(),
                                        moveImages[strip].getHeight(),
                                        Sprite.TRANS_MIRROR, enemies[id].x - moveImages[strip].getWidth() / 4 + dir * moveShift, enemies[id].y, 4 | 32);
                            }
                            enemies[id].action = 1;
                        }
                    }
                }
                    break;
                case 5: {
                    // The dying sprite is drawn only on even dyingTimers values, so it flickers.
                    // The last argument is 3 for kind 3 and 2 otherwise.
                    if (dyingTimers[id] % 2 == 0) {
                        if (enemies[id].kind == 3) {
                            drawDyingEnemy(g, id, 3);
                        } else {
                            drawDyingEnemy(g, id, 2);
                        }
                    }
                }
                    break;
                case 7: {
                    int frames;

                    byte dir = getMoveDirection(id);
                    byte shownFrame;
                    byte mirrorFrame;
                    // In action 7, kind 3 takes its frame from kind3HurtFrame in a three-frame strip,
                    // kinds 5 and 6 take theirs from kind5HurtFrame in a four-frame strip, and other
                    // kinds hold frame 1 of two.
                    if (enemies[id].kind == 3) {
                        frames = 3;
                        shownFrame = kind3HurtFrame;
                        mirrorFrame = kind3HurtFrame;
                        strip = 3;
                    } else if (enemies[id].kind != 5 &&
                            enemies[id].kind != 6) {
                        frames = 2;
                        shownFrame = 1;
                        mirrorFrame = 0;
                        strip = enemies[id].kind;
                    } else {
                        frames = 4;
                        shownFrame = kind5HurtFrame;
                        mirrorFrame = kind5HurtFrame;
                        strip = 5;
                    }

                    g.setClip(enemies[id].x + dir * moveShift,
                            enemies[id].y - hurtImages[strip].getHeight(),
                            hurtImages[strip].getWidth()
                                    / frames,
                            hurtImages[strip].getHeight());
                    if (enemies[id].onRight) {
                        g.drawImage(hurtImages[strip],
                                enemies[id].x - shownFrame
                                        * hurtImages[strip].getWidth() / frames
                                        + dir * moveShift, enemies[id].y,
                                4 | 32);
                    } else {
                        // The mirrored strip runs in reverse. For the two-frame case, mirrorFrame
                        // 0 shows the mirror of frame 1, the same pose as the unmirrored draw.
                        g.drawRegion(hurtImages[strip], 0, 0,
                                hurtImages[strip].getWidth(),
                                hurtImages[strip].getHeight(),
                                Sprite.TRANS_MIRROR, enemies[id].x - mirrorFrame
                                        * hurtImages[strip].getWidth() / frames
                                        + dir * moveShift, enemies[id].y, 4 | 32);
                    }
                }
                    break;
                default:
                    break;
                }
            }
            // Every path ends here, including the early break in action 4, so the caller always
            // gets the play-area clip back.
            g.setClip(0, 60, screenWidth,
                    screenHeight - 60);

        } catch (Exception e) {
            // Any exception while drawing this enemy is printed and swallowed, and the call
            // returns normally.
            System.out.println("draw npc err");
            e.printStackTrace();
        }
    }


    /**
     * Draws kind 7's overlay: one main icon chosen from attackFrame, then a row of up to two trail
     * icons beside it. It is drawn 42 pixels above y and mirrored to the other side of x when
     * onRight is false.
     */
    private void drawBossFire(Graphics g, byte id) {

        g.setClip(0, 60, screenWidth, screenHeight - 60);

        int icon;
        // Even attackFrames pick icon 0, attackFrame 1 picks icon 1, and other odd attackFrames pick icon
        // 2.
        if (enemies[id].attackFrame % 2 == 0) {
            icon = 0;
        } else if (enemies[id].attackFrame == 1) {
            icon = 1;
        } else {
            icon = 2;
        }
        if (enemies[id].onRight) {
            // Anchor 2|8 (VCENTER|RIGHT) puts the icon to the left of x. The mirrored draw instead
            // left-anchors it one tile width times width from x, minus 7.
            g.drawImage(bossFireImages[icon], enemies[id].x,
                    enemies[id].y - 42, 2 | 8);
        } else {
            g.drawRegion(
                    bossFireImages[icon],
                    0,
                    0,
                    bossFireImages[icon].getWidth(),
                    bossFireImages[icon].getHeight(),
                    Sprite.TRANS_MIRROR,
                    enemies[id].x + enemies[id].width
                            * tileMap.tileWidth - 7,
                    enemies[id].y - 42, 2 | 4);
        }
        // attackFrame 0 draws no trail.
        if (enemies[id].attackFrame > 0) {
            byte trail;
            int shift;
            // Below 3, the trail has attackFrame icons and no shift. From 3 on, it holds at two icons
            // and moves one extra tile width away. Example: attackFrame 4 draws icon 0 and two trail
            // icons placed a tile further out.
            if (enemies[id].attackFrame < 3) {
                trail = enemies[id].attackFrame;
                shift = 0;
            } else {
                trail = 2;
                shift = 1;
            }
            for (int i = 0; i < trail; i++) {

                if (enemies[id].onRight) {
                    // Trail icons step away from the main icon by the trail icon's width plus 10
                    // pixels, measured from the edge of whichever main icon was chosen.
                    g.drawImage(bossFireImages[3], enemies[id].x
                                    - bossFireImages[icon].getWidth()
                                    - i
                                    * (bossFireImages[3].getWidth() + 10)
                                    - shift * tileMap.tileWidth,
                            enemies[id].y - 42, 2 | 8);
                } else {
                    // Mirrored, the trail runs to the right, starting past the main icon's
                    // mirrored position and using the same spacing and extra tile shift.
                    g.drawRegion(
                            bossFireImages[3],
                            0,
                            0,
                            bossFireImages[3].getWidth(),
                            bossFireImages[3].getHeight(),
                            Sprite.TRANS_MIRROR,
                            enemies[id].x + enemies[id].width
                                    * tileMap.tileWidth
                                    + bossFireImages[icon].getWidth()
                                    + i * (bossFireImages[3].getWidth() + 10)
                                    + shift * tileMap.tileWidth,
                            enemies[id].y - 42, 2 | 4);
                }
            }
        }
    }

    /*
     * Draws the player character and individual enemies on an MIDP canvas. Every position is measured
     * from a play area that starts 60 pixels down the screen, with rows and columns scaled by 10 or by
     * the tile size. Poses come from horizontal sprite strips: each draw clips to one frame's width
     * and shifts the strip left by frame index times frame width. drawRegion with transform 2
     * (Sprite.TRANS_MIRROR) gives left-facing poses. drawPlayer picks one player pose from a priority
     * chain of flags, and while drawing it also changes game state: it completes pending turns and
     * marks enemies that the beam hits.
     */

    // Drawing.
    private void drawDyingEnemy(Graphics g, byte id, int frames) {
        // Draws enemy id's hurt image as a strip of that many frames, clipped to one frame at a bottom-left
        // anchor (36 = BOTTOM|LEFT) and shifted by getMoveDirection(id) times moveShift.
        // Unmirrored, the strip moves left by frames-1 frames so the last frame fills the clip;
        // mirrored, it is drawn from x, where the flipped strip also begins with that last frame.
        byte dir = this.getMoveDirection(id);
        // Kind 6 reuses image 5; every other index goes straight into hurtImages.
        byte strip = this.enemies[id].kind == 6 ? 5 : this.enemies[id].kind;
        g.setClip(this.enemies[id].x + dir * this.moveShift, this.enemies[id].y - this.hurtImages[strip].getHeight(), this.hurtImages[strip].getWidth() / frames, this.hurtImages[strip].getHeight());
        if(this.enemies[id].onRight)
            g.drawImage(this.hurtImages[strip], this.enemies[id].x - (frames - 1) * this.hurtImages[strip].getWidth() / frames + dir * this.moveShift, this.enemies[id].y, 36);
        else
            g.drawRegion(this.hurtImages[strip], 0, 0, this.hurtImages[strip].getWidth(), this.hurtImages[strip].getHeight(), 2, this.enemies[id].x + dir * this.moveShift, this.enemies[id].y, 36);
    }

    /**
     * Draws exactly one player pose. Priority runs vaulting, punching, walking, then the
     * idle/beam/walk/rest group when neither beingHit nor dashing, and otherwise the attack strip. Any
     * exception, such as a missing image or a bad index, is caught, printed, and ends drawing
     * before the final clip reset.
     */
    private void drawPlayer(Graphics g) {
        try {
            // Door strip has 4 frames. Mirrored, the offset -vaultStep*w/4 shows original frame
            // 3-vaultStep, so vaultStep 3 facing left and vaultStep 0 facing right both show frame 0
            // at the player.
            if(this.vaulting) {
                if(this.facingLeft) {
                    if(this.vaultStep == 3) {
                        g.setClip(this.playerColumn * 10, 60 + this.playerRow * 10 - this.jumpHeight, this.jumpImage.getWidth() / 4, this.jumpHeight);
                        g.drawRegion(this.jumpImage, 0, 0, this.jumpImage.getWidth(), this.jumpImage.getHeight(), 2, -this.vaultStep * this.jumpImage.getWidth() / 4 + this.playerColumn * 10, 60 + this.playerRow * 10 - this.stopHeight, 20);
                    } else {
                        // Other door steps are placed from vaultBlock: 10 px left of the tile's
                        // column and 10 px below the top of its tile image, with anchor 0
                        // (top-left).
                        g.setClip(this.vaultBlock[1] * this.tileMap.tileWidth - 10, 60 + this.vaultBlock[0] * this.tileMap.tileHeight - this.tileMap.barImages[this.vaultBlock[2] - 2].getHeight() + 10, this.jumpImage.getWidth() / 4, this.jumpHeight);
                        g.drawRegion(this.jumpImage, 0, 0, this.jumpImage.getWidth(), this.jumpImage.getHeight(), 2, -this.vaultStep * this.jumpImage.getWidth() / 4 + this.vaultBlock[1] * this.tileMap.tileWidth - 10, 60 + this.vaultBlock[0] * this.tileMap.tileHeight - this.tileMap.barImages[this.vaultBlock[2] - 2].getHeight() + 10, 0);
                    }
                } else if(this.vaultStep == 0) {
                    g.setClip(this.playerColumn * 10, 60 + this.playerRow * 10 - this.jumpHeight, this.jumpImage.getWidth() / 4, this.jumpHeight);
                    g.drawImage(this.jumpImage, -this.vaultStep * this.jumpImage.getWidth() / 4 + this.playerColumn * 10, 60 + this.playerRow * 10 - this.stopHeight, 20);
                } else {
                    g.setClip(this.vaultBlock[1] * this.tileMap.tileWidth - 10, 60 + this.playerRow * this.tileMap.tileHeight - this.tileMap.barImages[this.vaultBlock[2] - 2].getHeight() + 10, this.jumpImage.getWidth() / 4, this.jumpHeight);
                    g.drawImage(this.jumpImage, -this.vaultStep * this.jumpImage.getWidth() / 4 + this.vaultBlock[1] * this.tileMap.tileWidth - 10, 60 + this.vaultBlock[0] * this.tileMap.tileHeight - this.tileMap.barImages[this.vaultBlock[2] - 2].getHeight() + 10, 0);
                }
            } else if(this.punching) {
                // Six-frame strip. Facing right, poseFrame 0–4 alternates frames 0 and 1, then
                // 5→2, 6→3, 7→4, 8→5.
                if(!this.facingLeft) {
                    g.setClip(this.playerColumn * 10 + 8, 60 + this.playerRow * 10 - this.fightHeight, this.fightImage.getWidth() / 6, this.fightHeight);
                    g.drawImage(this.fightImage, -(this.poseFrame < 5 ? this.poseFrame % 2 : this.poseFrame - 3) * this.fightImage.getWidth() / 6 + this.playerColumn * 10 + 8, 60 + this.playerRow * 10, 36);
                } else {
                    // Mirrored index k shows original frame 5-k. poseFrame 0–3 gives frames 5, 4,
                    // 3, 2; from 4 on it alternates frames 0 and 1 (4→0, 5→1). The window sits 23
                    // px left of the column instead of 8 px right.
                    g.setClip(this.playerColumn * 10 - 15 - 8, 60 + this.playerRow * 10 - this.fightHeight, this.fightImage.getWidth() / 6, this.fightHeight);
                    g.drawRegion(this.fightImage, 0, 0, this.fightImage.getWidth(), this.fightImage.getHeight(), 2, -(this.poseFrame > 3 ? 5 - (this.poseFrame % 2) : this.poseFrame) * this.fightImage.getWidth() / 6 + this.playerColumn * 10 - 15 - 8, 60 + this.playerRow * 10, 36);
                }
            } else if(this.walking) {
                // Six-frame strip selected by runFrame, mirrored when facing left.
                g.setClip(this.playerColumn * 10, 60 + this.playerRow * 10 - this.runHeight, this.runImage.getWidth() / 6, this.runHeight);
                if(this.facingLeft)
                    g.drawRegion(this.runImage, 0, 0, this.runImage.getWidth(), this.runImage.getHeight(), 2, -this.runFrame * this.runImage.getWidth() / 6 + this.playerColumn * 10, 60 + this.playerRow * 10, 36);
                else
                    g.drawImage(this.runImage, -this.runFrame * this.runImage.getWidth() / 6 + this.playerColumn * 10, 60 + this.playerRow * 10, 36);
            } else if(!this.beingHit && !this.dashing) {
                // The idle image is a single frame, so it is drawn without a clip.
                if(this.falling) {
                    g.drawImage(this.deadImage, this.playerColumn * 10, 60 + this.playerRow * 10, 36);
                } else if(!this.respawning && !this.burstActive) {
                    if(this.beaming) {
                        // beamReach rises then falls: timer 2..10 gives 0..8 and 11..19 gives
                        // 8..0. For example, timer 5 gives offset 3 and timer 15 gives offset 4.
                        if(this.beamTimer != 0 && this.beamTimer != 1 && this.beamTimer != 20) {
                            if(this.beamTimer <= 10)
                                this.beamReach = (byte) (this.beamTimer - 2);
                            else
                                this.beamReach = (byte) (19 - this.beamTimer);
                            if(this.facingLeft) {
                                // The beam sprite is drawn only while its column stays at 0 or
                                // more, but the hit test below still runs for columns off the left
                                // edge.
                                if(this.playerColumn - this.beamReach >= 0)
                                    g.drawImage(this.frisbeeImage, (this.playerColumn - this.beamReach) * this.tileMap.tileWidth, 60 + this.playerRow * this.tileMap.tileHeight - 34, 36);
                                // Enemies on the player's row that the beam reaches get hit.
                                for (int i = 0; i < this.waveSizes[this.waveIndex]; i++) {
                                    // An enemy is hit when the beam column lies in [x / tileWidth,
                                    // x / tileWidth + width) and its y equals the player's
                                    // baseline. Enemies in state 7 or 5 are skipped; a hit sets
                                    // state 4 and restarts poseFrame at 1.
                                    if(this.playerColumn - this.beamReach >= this.enemies[i].x / this.tileMap.tileWidth && this.playerColumn - this.beamReach < this.enemies[i].x / this.tileMap.tileWidth + this.enemies[i].width
                                            && this.playerRow * this.tileMap.tileHeight + 60 == this.enemies[i].y && this.enemies[i].action != 7 && this.enemies[i].action != 5) {
                                        this.enemies[i].action = 4;
                                        this.poseFrame = 1;
                                    }
                                }
                            } else {
                                // Facing right, the beam starts playerWidth columns ahead of
                                // the player and is drawn only up to column 24. The hit test runs
                                // regardless.
                                if(this.playerColumn + this.beamReach + this.playerWidth <= 24)
                                    g.drawImage(this.frisbeeImage, (this.playerColumn + this.playerWidth + this.beamReach) * this.tileMap.tileWidth, 60 + this.playerRow * this.tileMap.tileHeight - 34, 36);
                                for (int i = 0; i < this.waveSizes[this.waveIndex]; i++) {
                                    if(this.playerColumn + this.playerWidth + this.beamReach >= this.enemies[i].x / this.tileMap.tileWidth && this.playerColumn + this.playerWidth + this.beamReach < this.enemies[i].x / this.tileMap.tileWidth + this.enemies[i].width
                                            && this.playerRow * this.tileMap.tileHeight + 60 == this.enemies[i].y && this.enemies[i].action != 7 && this.enemies[i].action != 5) {
                                        this.enemies[i].action = 4;
                                        this.poseFrame = 1;
                                    }
                                }
                            }
                        }
                        // Three-frame pose strip. Both branches end up showing original frame 0 at
                        // timer 0 or 20, frame 1 at timer 1, and frame 2 while the beam is out,
                        // because the mirrored indices are reversed.
                        g.setClip(this.playerColumn * 10, 60 + this.playerRow * 10 - this.rengImage.getHeight(), this.rengImage.getWidth() / 3, this.rengImage.getHeight());
                        if(this.facingLeft) {
                            int frame;
                            if(this.beamTimer != 0 && this.beamTimer != 20)
                                frame = this.beamTimer == 1 ? 1 : 0;
                            else
                                frame = 2;
                            g.drawRegion(this.rengImage, 0, 0, this.rengImage.getWidth(), this.rengImage.getHeight(), 2, -frame * this.rengImage.getWidth() / 3 + this.playerColumn * this.tileMap.tileWidth, 60 + this.playerRow * this.tileMap.tileHeight, 36);
                        } else {
                            int frame;
                            if(this.beamTimer != 0 && this.beamTimer != 20)
                                frame = this.beamTimer == 1 ? 1 : 2;
                            else
                                frame = 0;
                            g.drawImage(this.rengImage, -frame * this.rengImage.getWidth() / 3 + this.playerColumn * this.tileMap.tileWidth, 60 + this.playerRow * this.tileMap.tileHeight, 36);
                        }
                    } else if(!this.trapFlash) {
                        // Two-frame walk strip, clipped to the player's height stopHeight.
                        g.setClip(this.playerColumn * 10, 60 + this.playerRow * 10 - this.stopHeight, this.stopImage.getWidth() / 2, this.stopHeight);
                        // A turn applies only when the request points away from the current facing
                        // and the delay has passed; until then the old facing keeps being drawn.
                        if(!this.facingLeft && this.leftTaps == 1 || this.facingLeft && this.rightTaps == 1) {
                            this.lastTime = System.currentTimeMillis();
                            if(this.lastTime - this.startTime >= 300L) {
                                this.facingLeft = !this.facingLeft;
                                this.leftTaps = 0;
                                this.rightTaps = 0;
                            }
                        }
                        if(this.facingLeft)
                            g.drawRegion(this.stopImage, 0, 0, this.stopImage.getWidth(), this.stopImage.getHeight(), 2, -this.stopFrame * this.stopImage.getWidth() / 2 + this.playerColumn * 10, 60 + this.playerRow * 10, 36);
                        else
                            g.drawImage(this.stopImage, -this.stopFrame * this.stopImage.getWidth() / 2 + this.playerColumn * 10, 60 + this.playerRow * 10, 36);
                    }
                } else {
                    // The clip is half the head image's width. Without restBlink, the image is drawn half a
                    // width to the left so its right half shows; with it, its left half shows.
                    g.setClip(this.playerColumn * 10, 60 + this.playerRow * 10 - this.manRestHeight, this.manRestHalfWidth, this.manRestHeight);
                    if(!this.restBlink)
                        g.drawImage(this.restImage, this.playerColumn * 10 - this.manRestHalfWidth, 60 + this.playerRow * 10 - this.manRestHeight, 0);
                    else
                        g.drawImage(this.restImage, this.playerColumn * 10, 60 + this.playerRow * 10 - this.manRestHeight, 0);
                    if (this.burstActive) {
                        for (int i = 0; i < 3; i++) {
                            // Two diagonal lines of three five-frame copies, stepping 20 px across
                            // and 10 px down, positioned from screenHeight - roadHeight / 2 and
                            // animated by burstFrame.
                            g.setClip(i * 20, this.screenHeight - this.roadHeight / 2 - 30 + i * 10 - this.killImages[0].getHeight(), this.killImages[0].getWidth() / 5, this.killImages[0].getHeight());
                            g.drawImage(this.killImages[0], i * 20 - this.burstFrame * this.killImages[0].getWidth() / 5, this.screenHeight - this.roadHeight / 2 - 30 + i * 10, 36);
                            g.setClip(40 - i * 20, this.screenHeight - this.roadHeight / 2 + 10 + i * 10 - this.killImages[0].getHeight(), this.killImages[0].getWidth() / 5, this.killImages[0].getHeight());
                            g.drawImage(this.killImages[0], 40 - i * 20 - this.burstFrame * this.killImages[0].getWidth() / 5, this.screenHeight - this.roadHeight / 2 + 10 + i * 10, 36);
                        }
                        g.setClip(40 + this.killImages[0].getWidth() / 5, this.screenHeight - this.roadHeight / 2 - this.killImages[1].getHeight(), this.killImages[1].getWidth() / 5, this.killImages[1].getHeight());
                        g.drawImage(this.killImages[1], 40 + this.killImages[0].getWidth() / 5 - this.burstFrame * this.killImages[1].getWidth() / 5, this.screenHeight - this.roadHeight / 2, 36);
                        // The clip widens to the whole play area so the unclipped bullet images
                        // are visible.
                        if (this.burstBlink) {
                            g.setClip(0, 60, this.screenWidth, this.screenHeight - 60);
                            g.drawImage(this.bulletImage, 40 + 2 * this.killImages[0].getWidth() / 5 + 12, this.screenHeight - this.roadHeight / 2 - 39, 0);
                            for (int i = 0; i < 3; i++) {
                                for (int j = 0; j < 2; j++) {
                                    // (j*2 - 1) is -1 or +1, so each i places copies i*10 px above
                                    // and below; at i = 0 both land on the same spot.
                                    g.drawImage(this.bulletImage, 40 + this.killImages[0].getWidth() / 5 + 12 - i * 20, this.screenHeight - this.roadHeight / 2 - 39 + (j * 2 - 1) * i * 10, 0);
                                }
                            }
                        }
                    }
                    g.setClip(0, 60, this.screenWidth, this.screenHeight - 60);
                }
            } else {
                // Four-frame strip at hitStep. hitReaction 1 or 3, or dashing right, draws
                // normally; 2 or 4, or dashing left, draws mirrored. Any other combination draws
                // nothing.
                g.setClip(this.playerColumn * 10, 60 + this.playerRow * 10 - this.byAttackHeight, this.byAttackImage.getWidth() / 4, this.byAttackHeight);
                if(this.hitReaction == 1 || this.hitReaction == 3 || !this.facingLeft && this.dashing)
                    g.drawImage(this.byAttackImage, -this.hitStep * this.byAttackImage.getWidth() / 4 + this.playerColumn * this.tileMap.tileWidth, 60 + this.playerRow * this.tileMap.tileHeight, 36);
                else if(this.hitReaction == 2 || this.hitReaction == 4 || this.facingLeft && this.dashing)
                    g.drawRegion(this.byAttackImage, 0, 0, this.byAttackImage.getWidth(), this.byAttackImage.getHeight(), 2, -this.hitStep * this.byAttackImage.getWidth() / 4 + this.playerColumn * this.tileMap.tileWidth, 60 + this.playerRow * this.tileMap.tileHeight, 36);
                g.setClip(0, 60, this.screenWidth, this.screenHeight - 60);
            }
            // Restores the play-area clip so whatever is drawn next is not confined to a sprite
            // frame window.
            g.setClip(0, 60, this.screenWidth, this.screenHeight - 60);
        } catch (Exception ex) {
            System.out.println("draw fury err");
        }
    }


    /*
     * A MIDP canvas keeps the game's running state in fields, and its drawRoom method draws the
     * fixed scenery of one room into a shared play band between y 60 and the floor line at y 145, with
     * one footpath strip below that. Room geometry comes from two tables read side by side.
     * scenery.roomLayouts is indexed by the 1-based world and stage and by the room slot dir; it gives the
     * obstacle tile and the room width in pixels. slotTiling is indexed by the same slot and gives tile step
     * and tile counts. Several room types animate by clipping a strip image down to one frame, picked
     * by counter fields that drawRoom only reads, so the frame drawn follows whatever those counters
     * hold at paint time.
     */
    /**
     * Implements Runnable and CommandListener, so an instance can be given to a Thread and to
     * setCommandListener as well as being shown as a Canvas.
     */

    // Draws the scenery of one room: room is the room type, dir its slot in the level layout, mx its x offset.
    private void drawRoom(int room, int dir, Graphics g, int mx) {
        // Shared background pass: it fills slotTiling[dir][3] rows of slotTiling[dir][2] obstacle tiles from
        // (mx, 60). For example, slotTiling[dir] = {12, 10, 5, 3} gives tiles at x mx, mx+12, up to
        // mx+48, on rows y 60, 70 and 80.
        int row;
        // A zero obstacle entry means no tiling. Otherwise the absolute value minus one indexes
        // tiles, so 2 and -2 both select tiles[1].
        if (scenery.roomLayouts[world - 1][stage - 1][dir][1] != 0) {
            for (row = 0; row < slotTiling[dir][3]; row++) {
                // Room type 9 leaves out the top row of this pass; its own case then draws a
                // half-tile-shifted row one step lower.
                if (room != 9 || row != 0) {

                for (int column = 0; column < slotTiling[dir][2]; column++) {
                    g.drawImage(scenery.tiles[Math.abs(scenery.roomLayouts[world - 1][stage - 1][dir][1]) - 1], mx + column * slotTiling[dir][0], 60 + row * slotTiling[dir][1], Graphics.TOP | Graphics.LEFT);
                }
                }
            }
        }


        // Each room type then draws its fixtures over the tiling, relative to mx. Most pieces are
        // bottom-anchored to the floor line at y 145, and roomLayouts[...][dir][2] serves as the room
        // width for centring and right alignment.
        switch (room) {
            case 1:
                // If any shelf draw throws, the remaining shelves are skipped but the rest of the
                // paint still runs.
                try {
                    for (int k = 0; k < 2; k++) {
                        for (int p = 0; p < 3; p++) {
                            // Shelves form a 2x3 grid. Column p starts p+1 tile steps plus p shelf
                            // widths in from mx, and the lower row's bottom sits three tile rows
                            // above the floor, the upper row a further three rows plus one shelf
                            // height higher.
                            g.drawImage(scenery.roof, mx + (p + 1) * slotTiling[dir][0] + p * scenery.roof.getWidth(), 145 - 3 * (k + 1) * slotTiling[dir][1] - k * scenery.roof.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;

            case 2:
                // The fireplace is centred in the room width, and its bottom rests on the top edge
                // of the band filled below, so the two do not overlap.
                g.drawImage(scenery.bridge, mx + (scenery.roomLayouts[world - 1][stage - 1][dir][2] - scenery.bridge.getWidth()) / 2, 145 - 3 * slotTiling[dir][1], Graphics.BOTTOM | Graphics.LEFT);
                // The band colour depends only on world: world 1 uses the darker grey, every other
                // world the lighter one.
                if (world == 1) {
                    g.setColor(0x161616);
                } else {
                    g.setColor(0x525252);
                }
                // The band is three tile rows tall and ends on the floor line, spanning the full
                // room width.
                g.fillRect(mx, 145 - 3 * slotTiling[dir][1], scenery.roomLayouts[world - 1][stage - 1][dir][2], 3 * slotTiling[dir][1]);
                // drawGauge receives the same Graphics and mx, and it runs after the band is
                // filled, so whatever it draws lands on top of the band.
                drawGauge(g, mx);
                break;

            case 3:
                // The cabinet sits at the room's left edge, and the bannister is centred on the
                // cabinet's width.
                g.drawImage(scenery.bush, mx, 145, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(scenery.tree, mx + (scenery.bush.getWidth() - scenery.tree.getWidth()) / 2, 145, Graphics.BOTTOM | Graphics.LEFT);
                // The clip window is one third of the arrow strip wide and ends at mx. The strip
                // is right-anchored at mx + cnt*w/3, so with w = 30, cnt 0 shows columns 20..30,
                // cnt 1 shows 10..20 and cnt 2 shows 0..10.
                g.setClip(mx - scenery.arrows[0].getWidth() / 3, 148 - scenery.arrows[0].getHeight(), scenery.arrows[0].getWidth() / 3, scenery.arrows[0].getHeight());
                g.drawImage(scenery.arrows[0], mx + arrowsFrame * scenery.arrows[0].getWidth() / 3, 148, Graphics.BOTTOM | Graphics.RIGHT);
                // This restores the clip to the full play band plus footpath, not to whatever clip
                // the caller had set; later cases rely on this same band.
                g.setClip(0, 60, screenWidth, 85 + scenery.footpath.getHeight());
                g.setColor(0x4F4C9B);
                // The fill covers the room from y 60 down to the cabinet's top, which is 85 minus
                // the cabinet height.
                g.fillRect(mx, 60, scenery.bush.getWidth(), 85 - scenery.bush.getHeight());
                g.drawImage(scenery.arrows[1], mx + 1, 145 - scenery.bush.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                break;

            case 4:
                g.setColor(0);
                // The whole 85-pixel room area is blacked out before the stairs go on top.
                g.fillRect(mx, 60, scenery.roomLayouts[world - 1][stage - 1][dir][2], 85);
                g.drawImage(scenery.cloud[1], mx + (scenery.roomLayouts[world - 1][stage - 1][dir][2] - scenery.cloud[1].getWidth()) / 2, 145, Graphics.BOTTOM | Graphics.LEFT);
                // The upper stair piece is stacked on the lower one with a 2-pixel gap, and both
                // are centred in the room width.
                g.drawImage(scenery.cloud[0], mx + (scenery.roomLayouts[world - 1][stage - 1][dir][2] - scenery.cloud[0].getWidth()) / 2, 145 - scenery.cloud[1].getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
                // two-frame animation: the clip shows one half of the strip
                g.setClip(mx + (scenery.roomLayouts[world - 1][stage - 1][dir][2] - scenery.sign.getWidth() / 2) / 2, 60, scenery.sign.getWidth() / 2, 22);
                // The window starts at (W - f/2)/2, and the strip is shifted left by signFrame halves.
                // For example, with W 100 and f 40 the window covers x 40..60: signFrame 0 puts the
                // strip at 40 and shows its columns 0..20, while signFrame 1 puts it at 20 and shows
                // columns 20..40.
                g.drawImage(scenery.sign, mx + (scenery.roomLayouts[world - 1][stage - 1][dir][2] - (1 + 2 * signFrame) * scenery.sign.getWidth() / 2) / 2, 71, Graphics.VCENTER | Graphics.LEFT);
                g.setClip(0, 60, screenWidth, 85 + scenery.footpath.getHeight());
                break;

            case 5:
                for (int k = 0; k < 2; k++) {
                    for (int p = 0; p < 2; p++) {
                        // Paintings form a 2x2 grid beginning two tile steps in, with rows two and
                        // four tile rows above the floor plus one painting height for the upper
                        // row.
                        g.drawImage(scenery.fence, mx + (p + 2) * slotTiling[dir][0] + p * scenery.fence.getWidth(), 145 - 2 * (k + 1) * slotTiling[dir][1] - k * scenery.fence.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
                break;

            case 6:
                g.drawImage(scenery.rock, mx, 145, Graphics.BOTTOM | Graphics.LEFT);
                drawGauge(g, mx);
                break;

            case 7:
                // This draws a row of slotTiling[dir][2]+1 obstacle tiles on the third tile row, shifted
                // half a step left so they straddle the room's left edge. It uses the same roomLayouts
                // entry without the zero check above, so this room type needs a nonzero obstacle
                // entry.
                for (int k = 0; k < slotTiling[dir][2] + 1; k++) {
                    g.drawImage(scenery.tiles[Math.abs(scenery.roomLayouts[world - 1][stage - 1][dir][1]) - 1], mx + k * slotTiling[dir][0] - slotTiling[dir][0] / 2, 60 + 2 * slotTiling[dir][1], 0);
                }
                g.drawImage(scenery.wall, mx + slotTiling[dir][0], 145, Graphics.BOTTOM | Graphics.LEFT);
                // The crown is centred over the door frame, half a tile row below the tile row
                // drawn above.
                g.drawImage(scenery.gate, mx + slotTiling[dir][0] - (scenery.gate.getWidth() - scenery.wall.getWidth()) / 2, 60 + 2 * slotTiling[dir][1] + slotTiling[dir][1] / 2, 0);
                for (int k = 0; k < 2; k++) {
                    for (int p = 0; p < 2; p++) {
                        // Lamps form a 2x2 group counted in from the right edge. Their horizontal
                        // spacing adds the painting's width, not the lamp's.
                        g.drawImage(scenery.lamp, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] - (p + 1) * slotTiling[dir][0] - p * scenery.fence.getWidth(), 145 - 2 * (k + 1) * slotTiling[dir][1] - slotTiling[dir][1] / 2 - k * scenery.lamp.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }
                break;

            case 8:
                g.drawImage(scenery.door, mx, 145, Graphics.BOTTOM | Graphics.LEFT);
                break;

            case 9:
                // Same half-step-shifted row as room type 7, but on the second tile row, with the
                // same need for a nonzero obstacle entry.
                for (int k = 0; k < slotTiling[dir][2] + 1; k++) {
                    g.drawImage(scenery.tiles[Math.abs(scenery.roomLayouts[world - 1][stage - 1][dir][1]) - 1], mx + k * slotTiling[dir][0] - slotTiling[dir][0] / 2, 60 + slotTiling[dir][1], 0);
                }
                for (int k = 0; k < 3; k++) {
                    // Three wells are right-anchored and counted leftward from the room's right
                    // edge, on the fifth tile row.
                    g.drawImage(scenery.well, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] - (k + 1) * slotTiling[dir][0] - slotTiling[dir][0] / 2 - k * scenery.well.getWidth(), 60 + 4 * slotTiling[dir][1], Graphics.TOP | Graphics.RIGHT);
                }
                break;

            case 10:
                // This clip leaves out the footpath strip, so the per-column wall copies cannot
                // spill below the floor line; the clip is widened again inside the flag loop.
                g.setClip(0, 60, screenWidth, 85);
                // The wall is drawn once per pixel column of the room width, each copy one pixel
                // to the right of the last, so a room W pixels wide makes W draw calls.
                for (int k = 0; k < scenery.roomLayouts[world - 1][stage - 1][dir][2]; k++) {
                    g.drawImage(scenery.crate, mx + k, 60, 0);
                }

                for (int k = 0; k < 3; k++) {
                    // Three barrels run rightward from half a tile in on the left and three mirror
                    // them from the right edge, spaced one barrel width plus a quarter tile apart,
                    // just below the wall.
                    g.drawImage(scenery.barrel, mx + slotTiling[dir][0] / 2 + k * (scenery.barrel.getWidth() + slotTiling[dir][0] / 4), 60 + scenery.crate.getHeight() + 4, 0);
                    g.drawImage(scenery.barrel, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] - slotTiling[dir][0] / 2 - k * (scenery.barrel.getWidth() + slotTiling[dir][0] / 4), 60 + scenery.crate.getHeight() + 4, Graphics.TOP | Graphics.RIGHT);
                }

                for (int k = 0; k < 2; k++) {
                    // k 0 and 1 place the two flag bases on either side of the room's centre.
                    g.drawImage(scenery.flag[k], mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] / 2 + (k - 1) * scenery.flag[0].getWidth(), 145, Graphics.BOTTOM | Graphics.LEFT);
                    // Each flag frame is clipped to half the width of flag[0], and bannerFrame slides the
                    // strip left by one half so the other frame shows through.
                    g.setClip(mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] / 2 - scenery.flag[0].getWidth() + (k - 1) * scenery.banner[0].getWidth() / 2 + (k << 1) * scenery.flag[0].getWidth(), 145 - scenery.flag[0].getHeight(), scenery.banner[0].getWidth() / 2, scenery.banner[k].getHeight());
                    g.drawImage(scenery.banner[k], mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] / 2 - scenery.flag[0].getWidth() + (k - 1 - bannerFrame) * scenery.banner[0].getWidth() / 2 + (k << 1) * scenery.flag[0].getWidth(), 145 - scenery.flag[0].getHeight(), 0);
                    // The clip goes back to the play band before the coins, which hang below the
                    // flag image.
                    g.setClip(0, 60, screenWidth, 85 + scenery.footpath.getHeight());
                    for (int p = 0; p < 4; p++) {
                    // Four coins are stacked downward under each flag, one coin height apart.
                    g.drawImage(scenery.coin, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] / 2 - scenery.flag[0].getWidth() + (k - 1) * scenery.banner[0].getWidth() / 2 + (k << 1) * scenery.flag[0].getWidth(), 145 - scenery.flag[0].getHeight() + scenery.banner[0].getHeight() + p * scenery.coin.getHeight(), 0);
                    }
                }   break;

            case 11:
                for (int k = 0; k < 2; k++) {
                    for (int p = 0; p < 3; p++) {
                        g.drawImage(scenery.roof, mx + slotTiling[dir][0] + p * (scenery.roof.getHeight() + (slotTiling[dir][0] + slotTiling[dir][0] / 2)), 145 - 4 * slotTiling[dir][1] - k * (scenery.roof.getHeight() + 2 * slotTiling[dir][1]), Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
                g.drawImage(scenery.wall, mx + (scenery.gate.getWidth() - scenery.wall.getWidth()) / 2, 145, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(scenery.gate, mx, 145 - scenery.wall.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                break;

            case 12:
                for (int k = 0; k < 2; k++) {
                    g.drawImage(scenery.well, mx + slotTiling[dir][0] + k * (scenery.well.getWidth() + 2 * slotTiling[dir][1]), 60 - scenery.well.getHeight() / 2, 0);
                }

                g.setColor(0x545454);
                // The floor fill starts just below the last tiled row, at slotTiling[dir][3] rows down,
                // and runs to the bottom of the footpath strip.
                g.fillRect(mx, 60 + slotTiling[dir][3] * slotTiling[dir][1], scenery.roomLayouts[world - 1][stage - 1][dir][2], 85 + scenery.footpath.getHeight() - slotTiling[dir][3] * slotTiling[dir][1]);

                // The footpath image, rotated, is repeated once per pixel row down both side edges
                // to form vertical borders. The count stops 3 pixels short of the fill height.
                for (int k = 0; k < 85 + scenery.footpath.getHeight() - slotTiling[dir][3] * slotTiling[dir][1] - 3; k++) {
                    g.drawRegion(scenery.footpath, 0, 0, scenery.footpath.getWidth(), scenery.footpath.getHeight(), Sprite.TRANS_MIRROR_ROT270, mx, 60 + slotTiling[dir][3] * slotTiling[dir][1] + k, 0);
                    g.drawRegion(scenery.footpath, 0, 0, scenery.footpath.getWidth(), scenery.footpath.getHeight(), Sprite.TRANS_MIRROR_ROT90, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2], 60 + slotTiling[dir][3] * slotTiling[dir][1] + k, Graphics.TOP | Graphics.RIGHT);
                }
                // The corner pieces sit 2 pixels outside each edge at the footpath's bottom, and
                // the left one is mirrored.
                g.drawImage(scenery.corner, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] + 2, 145 + scenery.footpath.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                g.drawRegion(scenery.corner, 0, 0, scenery.corner.getWidth(), scenery.corner.getHeight(), Sprite.TRANS_MIRROR, mx - 2, 145 + scenery.footpath.getHeight(), Graphics.BOTTOM | Graphics.LEFT);

                break;

            case 13:
                for (int k = 0; k < 2; k++) {
                    for (int p = 0; p < 3; p++) {
                        g.drawImage(scenery.well, mx + (p + 1) * slotTiling[dir][0] + p * scenery.well.getWidth(), 145 - 2 * slotTiling[dir][1] - k * (2 * slotTiling[dir][1] + scenery.well.getHeight()), Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
                g.drawImage(scenery.tree, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] - (scenery.gate.getWidth() - scenery.tree.getWidth()) / 2, 145, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawImage(scenery.gate, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2], 145 - scenery.tree.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
                g.drawImage(scenery.arrows[0], mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] + slotTiling[dir][0] / 2 - 20, 145, Graphics.BOTTOM | Graphics.LEFT);

                break;

            case 14:
                // The keg and tray are each drawn once per pixel column of the room width, just
                // under the keyhole's height.
                for (int k = 0; k < scenery.roomLayouts[world - 1][stage - 1][dir][2]; k++) {
                    g.drawImage(scenery.pipe, mx + k, 60 + scenery.stoneWall.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                    g.drawImage(scenery.lever, mx + k, 60 + scenery.stoneWall.getHeight() + 4, 0);
                }

                // Integer division tiles only whole key_divines pieces across the keyhole width,
                // so any leftover part-width is left blank.
                for (int k = 0; k < scenery.stoneWall.getWidth() / scenery.tower.getWidth(); k++) {
                    g.drawImage(scenery.tower, mx + k * scenery.tower.getWidth() + (scenery.roomLayouts[world - 1][stage - 1][dir][2] - scenery.stoneWall.getWidth()) / 2, 60 + scenery.stoneWall.getHeight(), 0);
                }

                g.drawImage(scenery.stoneWall, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] / 2, 60, Graphics.TOP | Graphics.HCENTER);

                // The two toll images meet back to back at the room's centre, one right-anchored
                // and one left-anchored.
                g.drawImage(scenery.key, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] / 2, 145, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawImage(scenery.key, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] / 2, 145, Graphics.BOTTOM | Graphics.LEFT);

                for (int k = 0; k < 2; k++) {
                    // Two pedestals are counted in from each side, one tile row above the floor,
                    // and the pairs mirror each other.
                    g.drawImage(scenery.cage, mx + slotTiling[dir][0] + k * (slotTiling[dir][0] + scenery.cage.getWidth()), 145 - slotTiling[dir][1], Graphics.BOTTOM | Graphics.LEFT);
                    g.drawImage(scenery.cage, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] - slotTiling[dir][0] - k * (slotTiling[dir][0] + scenery.cage.getWidth()), 145 - slotTiling[dir][1], Graphics.BOTTOM | Graphics.RIGHT);
                }
                break;

            case 15:
                // The gate's top-left corner is at the room's top-left.
                g.drawImage(scenery.ladder, mx, 60, 0);

                break;

            case 16:
                g.setColor(0xE96F86);
                // This paints a 16-pixel strip along the top of the room; the plaque below is
                // centred at y 68, the middle of that strip.
                g.fillRect(mx, 60, scenery.roomLayouts[world - 1][stage - 1][dir][2], 16);

                g.drawImage(scenery.bench, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] / 2, 68, Graphics.VCENTER | Graphics.HCENTER);

                // The left crystal is right-anchored at mx+2, so all but 2 of its pixels lie left
                // of the room edge, while the right one starts at the room's right edge.
                g.drawImage(scenery.chest, mx + 2, 60, Graphics.TOP | Graphics.RIGHT);
                g.drawImage(scenery.chest, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2], 60, 0);


                // The stone and sword pieces mirror each other, one tile step in from each side.
                g.drawImage(scenery.shelf, mx + slotTiling[dir][0], 145, Graphics.BOTTOM | Graphics.LEFT);
                g.drawRegion(scenery.shelf, 0, 0, scenery.shelf.getWidth(), scenery.shelf.getHeight(), Sprite.TRANS_MIRROR, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] - slotTiling[dir][0], 145, Graphics.BOTTOM | Graphics.RIGHT);

                g.drawImage(scenery.pot, mx + slotTiling[dir][0] + scenery.shelf.getWidth(), 145, Graphics.BOTTOM | Graphics.LEFT);
                g.drawRegion(scenery.pot, 0, 0, scenery.pot.getWidth(), scenery.pot.getHeight(), Sprite.TRANS_MIRROR, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] - slotTiling[dir][0] - scenery.shelf.getWidth(), 145, Graphics.BOTTOM | Graphics.RIGHT);

                // the two halves of the animated piece, each mirrored into its own clip
                g.setClip(mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] / 2 - scenery.stool.getWidth() / 2, 141 - scenery.stool.getHeight(), scenery.stool.getWidth() / 2, scenery.stool.getHeight());
                // The left window shows the mirrored strip right-anchored at centre + stoolFrame*s/2,
                // and the right window shows the plain strip left-anchored at centre - stoolFrame*s/2.
                // With stoolFrame 0 both windows show the strip's first half, and with stoolFrame 1 its second
                // half, always symmetric about the room's centre.
                g.drawRegion(scenery.stool, 0, 0, scenery.stool.getWidth(), scenery.stool.getHeight(), Sprite.TRANS_MIRROR, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] / 2 + stoolFrame * scenery.stool.getWidth() / 2, 141, Graphics.BOTTOM | Graphics.RIGHT);
                g.setClip(mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] / 2, 141 - scenery.stool.getHeight(), scenery.stool.getWidth() / 2, scenery.stool.getHeight());
                g.drawImage(scenery.stool, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] / 2 - stoolFrame * scenery.stool.getWidth() / 2, 141, Graphics.BOTTOM | Graphics.LEFT);
                g.setClip(0, 60, screenWidth, 85 + scenery.footpath.getHeight());

                // The buffet stands on top of the sword pieces' height, centred in the room.
                g.drawImage(scenery.bed, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] / 2, 145 - scenery.pot.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
                break;

            case 17:
            case 18:
                // Room types 17 and 18 share the sinks and stove, which are inset one tile step
                // from each side.
                g.drawImage(scenery.sink, mx + slotTiling[dir][0], 60, 0);
                g.drawImage(scenery.sink, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] - slotTiling[dir][0], 60, Graphics.TOP | Graphics.RIGHT);
                g.drawImage(scenery.stove, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] / 2, 60 + 5 * slotTiling[dir][1], Graphics.TOP | Graphics.HCENTER);

                // Type 17 draws the rug and mirror as they are; type 18 mirrors both and also
                // calls drawGauge.
                if (room == 17) {
                    g.drawImage(scenery.rug, mx, 145, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawImage(scenery.mirror, mx, 145, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    g.drawRegion(scenery.rug, 0, 0, scenery.rug.getWidth(), scenery.rug.getHeight(), Sprite.TRANS_MIRROR, mx, 145, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawRegion(scenery.mirror, 0, 0, scenery.mirror.getWidth(), scenery.mirror.getHeight(), Sprite.TRANS_MIRROR, mx, 145, Graphics.BOTTOM | Graphics.LEFT);
                    drawGauge(g, mx);
                }   break;

            case 19:
                g.drawImage(scenery.scroll, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] / 2, 60, Graphics.TOP | Graphics.HCENTER);
                // The books sit one and a half tile rows below the chimes, inset one tile step
                // from each side.
                g.drawImage(scenery.book, mx + slotTiling[dir][0], 60 + scenery.scroll.getHeight() + 3 * slotTiling[dir][1] / 2, 0);
                g.drawImage(scenery.book, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] - slotTiling[dir][0], 60 + scenery.scroll.getHeight() + 3 * slotTiling[dir][1] / 2, Graphics.TOP | Graphics.RIGHT);
                g.drawImage(scenery.candle, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] / 2, 60 + scenery.scroll.getHeight(), Graphics.TOP | Graphics.HCENTER);

                g.setColor(0xB8B9BB);

                // A strip one tile row tall is painted three rows above the floor, spanning the
                // room width.
                g.fillRect(mx, 145 - 3 * slotTiling[dir][1], scenery.roomLayouts[world - 1][stage - 1][dir][2], slotTiling[dir][1]);

                // The pendulum hangs centred, with its bottom half a tile row above the floor.
                g.drawImage(scenery.clock, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] / 2, 145 - slotTiling[dir][1] / 2, Graphics.HCENTER | Graphics.BOTTOM);
                break;

            case 20:
                for (int k = 0; k < 2; k++) {
                    // Two cartwheels are stacked on each side, each level two tile rows plus one
                    // wheel height higher than the last.
                    g.drawImage(scenery.ring[0], mx + slotTiling[dir][0] / 2, 145 - (k + 1) * (2 * slotTiling[dir][1] + scenery.ring[0].getHeight()), 0);
                    g.drawImage(scenery.ring[0], mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] - slotTiling[dir][0] / 2, 145 - (k + 1) * (2 * slotTiling[dir][1] + scenery.ring[0].getHeight()), Graphics.TOP | Graphics.RIGHT);
                }

                g.drawImage(scenery.map, mx + 3 * slotTiling[dir][0], 60 + slotTiling[dir][1], 0);
                g.drawImage(scenery.map, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] - 3 * slotTiling[dir][0], 60 + slotTiling[dir][1], Graphics.TOP | Graphics.RIGHT);
                // The boot image is repeated once per pixel for 9*step - 6 columns, starting 3
                // pixels past the left map. For example, a step of 12 gives 102 draws.
                for (int k = 0; k < 9 * slotTiling[dir][0] - 6; k++) {
                    g.drawImage(scenery.boot, mx + 3 * slotTiling[dir][0] + 3 + k, 60 + slotTiling[dir][1], 0);
                }

                g.setClip(mx + (scenery.roomLayouts[world - 1][stage - 1][dir][2] - scenery.hat.getWidth() / 2) / 2, 60 + slotTiling[dir][1] + (scenery.boot.getHeight() - scenery.hat.getHeight()) / 2, scenery.hat.getWidth() / 2, scenery.hat.getHeight());
                // The window is half the trader's width, centred in the room. An offset of +w/4
                // (spd 0) shows the strip's first half and -w/4 (spd 1) shows its second half.
                g.drawImage(scenery.hat, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] / 2 + (1 - 2 * hatFrame) * scenery.hat.getWidth() / 4, 60 + slotTiling[dir][1] + scenery.boot.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                g.setClip(0, 60, screenWidth, 85 + scenery.footpath.getHeight());
                // The swords are centred under the boot row and alternate outward from the middle:
                // swords[1] at one step out and swords[0] at the next, mirrored left and right.
                g.drawImage(scenery.sword[0], mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] / 2, 60 + slotTiling[dir][1] + scenery.boot.getHeight(), Graphics.TOP | Graphics.HCENTER);

                for (int k = 0; k < 2; k++) {
                    g.drawImage(scenery.sword[1], mx + (scenery.roomLayouts[world - 1][stage - 1][dir][2] - scenery.sword[0].getWidth()) / 2 - k * (scenery.sword[1].getWidth() + scenery.sword[0].getWidth()), 60 + slotTiling[dir][1] + scenery.boot.getHeight(), Graphics.TOP | Graphics.RIGHT);
                    g.drawImage(scenery.sword[1], mx + (scenery.roomLayouts[world - 1][stage - 1][dir][2] + scenery.sword[0].getWidth()) / 2 + k * (scenery.sword[1].getWidth() + scenery.sword[0].getWidth()), 60 + slotTiling[dir][1] + scenery.boot.getHeight(), Graphics.TOP | Graphics.LEFT);
                    g.drawImage(scenery.sword[0], mx + (scenery.roomLayouts[world - 1][stage - 1][dir][2] - scenery.sword[0].getWidth()) / 2 - (k + 1) * (scenery.sword[1].getWidth() + scenery.sword[0].getWidth()), 60 + slotTiling[dir][1] + scenery.boot.getHeight(), Graphics.TOP | Graphics.LEFT);
                    g.drawImage(scenery.sword[0], mx + (scenery.roomLayouts[world - 1][stage - 1][dir][2] + scenery.sword[0].getWidth()) / 2 + (k + 1) * (scenery.sword[1].getWidth() + scenery.sword[0].getWidth()), 60 + slotTiling[dir][1] + scenery.boot.getHeight(), Graphics.TOP | Graphics.RIGHT);
                }

                for (int k = 0; k < 2; k++) {
                    // Two pairs of wheels sit on the floor, meeting at the room's centre.
                    g.drawImage(scenery.ring[1], mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] / 2 - k * scenery.ring[1].getWidth(), 145, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawImage(scenery.ring[1], mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] / 2 + k * scenery.ring[1].getWidth(), 145, Graphics.BOTTOM | Graphics.LEFT);
                }
                break;

            case 21:
                for (int k = 0; k < 2; k++) {
                    for (int p = 0; p < 2; p++) {
                        // The banners form 2x2 groups near each side, mirrored about the centre,
                        // two tile rows plus one banner height apart vertically.
                        g.drawImage(scenery.staff, mx + (k + 1) * (slotTiling[dir][0] + scenery.staff.getWidth()), 145 - (p + 1) * (2 * slotTiling[dir][1] + scenery.staff.getHeight()), Graphics.TOP | Graphics.RIGHT);
                        g.drawImage(scenery.staff, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] - (k + 1) * (slotTiling[dir][0] + scenery.staff.getWidth()), 145 - (p + 1) * (2 * slotTiling[dir][1] + scenery.staff.getHeight()), Graphics.TOP | Graphics.LEFT);
                    }
                }

                g.drawImage(scenery.bow, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] / 2, 145, Graphics.BOTTOM | Graphics.HCENTER);
                // The columns flank the centred altar, touching its left and right edges.
                g.drawImage(scenery.shield, mx + (scenery.roomLayouts[world - 1][stage - 1][dir][2] - scenery.bow.getWidth()) / 2, 145, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawImage(scenery.shield, mx + (scenery.roomLayouts[world - 1][stage - 1][dir][2] + scenery.bow.getWidth()) / 2, 145, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(scenery.candle, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] / 2, 60 + 2 * slotTiling[dir][1], Graphics.TOP | Graphics.HCENTER);
                break;

            case 22:
                g.drawImage(scenery.orb, mx, 60, 0);
                break;

            case 23:
                for (int k = 0; k < 2; k++) {
                    for (int p = 0; p < 3; p++) {
                        // Each of the two lantern rows has three lanterns from the left plus one
                        // right-anchored at the right edge, inset by one step.
                        g.drawImage(scenery.scale, mx + slotTiling[dir][0] + p * (scenery.scale.getWidth() + slotTiling[dir][0]), 60 + k * (scenery.scale.getHeight() + slotTiling[dir][1]), 0);
                    }
                    g.drawImage(scenery.scale, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] - slotTiling[dir][0], 60 + k * (scenery.scale.getHeight() + slotTiling[dir][1]), Graphics.TOP | Graphics.RIGHT);
                }
                g.drawImage(scenery.potion, mx, 145, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(scenery.forge, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] - 3 * slotTiling[dir][0], 145, Graphics.BOTTOM | Graphics.RIGHT);
                break;

            case 24:
                for (int k = 0; k < 2; k++) {
                    // Two statue[0] images are laid side by side, followed by two statue[1]
                    // images, all along the top edge.
                    g.drawImage(scenery.drum[0], mx + k * scenery.drum[0].getWidth(), 60, 0);
                    g.drawImage(scenery.drum[1], mx + 2 * scenery.drum[0].getWidth() + k * scenery.drum[1].getWidth(), 60, 0);
                }

                g.setColor(0x3A4A4A);
                // The floor band's height is twice the horizontal step slotTiling[dir][0], not the
                // vertical one.
                g.fillRect(mx, 145 - 2 * slotTiling[dir][0], scenery.roomLayouts[world - 1][stage - 1][dir][2], 2 * slotTiling[dir][0]);
                break;

            case 25:
            case 27:
                // Room types 25 and 27 share the backdrop and floor band; only the props differ.
                g.drawImage(scenery.horn, mx, 60, 0);
                g.setColor(0x3A4A4A);
                g.fillRect(mx, 145 - 2 * slotTiling[dir][0], scenery.roomLayouts[world - 1][stage - 1][dir][2], 2 * slotTiling[dir][0]);

                if (room == 25) {
                for (int k = 0; k < 2; k++) {
                    for (int p = 0; p < 2; p++) {
                        // A 2x2 net grid starts one tile step left of mx, so its first column
                        // extends past the room's left edge.
                        g.drawImage(scenery.net[p], mx - slotTiling[dir][0] + k * (scenery.net[0].getWidth() + slotTiling[dir][0]), 60 + p * scenery.net[0].getHeight(), 0);
                    }
                }

                // The incinerator is rotated 90 degrees into the bottom-right corner, one tile row
                // above the floor.
                g.drawRegion(scenery.kiln, 0, 0, scenery.kiln.getWidth(), scenery.kiln.getHeight(), Sprite.TRANS_ROT90, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2], 145 - slotTiling[dir][1], Graphics.BOTTOM | Graphics.RIGHT);

                } else {
                    // In type 27 the incinerator is mirrored and centred on the floor, with the
                    // lute at the left edge and the forge at the right.
                    g.drawRegion(scenery.kiln, 0, 0, scenery.kiln.getWidth(), scenery.kiln.getHeight(), Sprite.TRANS_MIRROR, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] / 2, 145, Graphics.BOTTOM | Graphics.HCENTER);

                    g.drawImage(scenery.rope, mx, 145, Graphics.BOTTOM | Graphics.LEFT);

                    g.drawImage(scenery.hook, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2], 145, Graphics.BOTTOM | Graphics.RIGHT);

                }   break;

            case 26:
                for (int k = 0; k < 2; k++) {
                    for (int p = 0; p < 2; p++) {
                        // Anvils form a 2x2 grid counted in from the right edge, spaced by anvil
                        // size plus two steps across and three rows down.
                        g.drawImage(scenery.anvil, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] - slotTiling[dir][0] - k * (scenery.anvil.getWidth() + 2 * slotTiling[dir][0]), 60 + p * (scenery.anvil.getHeight() + 3 * slotTiling[dir][1]), Graphics.TOP | Graphics.RIGHT);
                    }
                }

                for (int k = 0; k < 6; k++) {
                    // Six scale pieces are stacked upward starting one piece height above the
                    // floor.
                    g.drawImage(scenery.stairs, mx + slotTiling[dir][0], 145 - (k + 1) * scenery.stairs.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                }
                // The seventh piece is rotated 180 degrees and fills the gap at floor level
                // beneath the stack.
                g.drawRegion(scenery.stairs, 0, 0, scenery.stairs.getWidth(), scenery.stairs.getHeight(), Sprite.TRANS_ROT180, mx + slotTiling[dir][0], 145, Graphics.BOTTOM | Graphics.LEFT);
                // The cauldron hangs at the top, just right of the stack.
                g.drawImage(scenery.hearth, mx + 3 * slotTiling[dir][0] / 2 + scenery.stairs.getWidth(), 60, 0);
                break;

            case 28:
                g.drawImage(scenery.horn, mx, 60, 0);
                for (int k = 0; k < 6; k++) {
                    // Six targets stand on the ground row, whose twelve tiles are drawn after the
                    // targets along the floor line.
                    g.drawImage(scenery.doorway, mx + k * scenery.doorway.getWidth(), 145 - scenery.ceiling.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                }
                for (int k = 0; k < 12; k++) {
                    g.drawImage(scenery.ceiling, mx + k * scenery.ceiling.getWidth(), 145, Graphics.BOTTOM | Graphics.LEFT);
                }

                break;

            case 29:
                // Both anvils start two tile rows above y 60 and three steps in from their anchor;
                // the left one starts three steps left of mx.
                g.drawImage(scenery.anvil, mx - 3 * slotTiling[dir][0], 60 - 2 * slotTiling[dir][1], 0);
                g.drawImage(scenery.anvil, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] - 3 * slotTiling[dir][0], 60 - 2 * slotTiling[dir][1], Graphics.TOP | Graphics.RIGHT);
                g.drawImage(scenery.forge, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] / 2, 145, Graphics.BOTTOM | Graphics.HCENTER);
                // The cauldron is right-anchored half a step right of mx, so most of it lies left
                // of the room edge.
                g.drawImage(scenery.hearth, mx + slotTiling[dir][0] / 2, 60, Graphics.TOP | Graphics.RIGHT);
                break;

            case 30:
                g.setColor(0x3C4A4B);
                // A band three tile rows tall sits on the floor, with the lute one row up and one
                // step in from the right edge.
                g.fillRect(mx, 145 - 3 * slotTiling[dir][1], scenery.roomLayouts[world - 1][stage - 1][dir][2], 3 * slotTiling[dir][1]);
                g.drawImage(scenery.rope, mx + scenery.roomLayouts[world - 1][stage - 1][dir][2] - slotTiling[dir][0], 145 - slotTiling[dir][1], Graphics.BOTTOM | Graphics.RIGHT);
                break;

            case 31:
                g.setColor(0x3C4A4B);
                g.fillRect(mx, 145 - 3 * slotTiling[dir][1], scenery.roomLayouts[world - 1][stage - 1][dir][2], 3 * slotTiling[dir][1]);
                for (int k = 0; k < 2; k++) {
                    // Two incinerators stand on the floor, starting two steps in and spaced by
                    // their width plus one step.
                    g.drawImage(scenery.kiln, mx + 2 * slotTiling[dir][0] + k * (scenery.kiln.getWidth() + slotTiling[dir][0]), 145, Graphics.BOTTOM | Graphics.LEFT);
                }
                break;

            // Room types outside 1..31 get only the shared obstacle tiling.
            default:
                break;
        }
    }


    /*
     * Runs a game screen whose single background thread drives a numbered state machine. Each pass of
     * run() updates the timers and animations for the current `state`, advances the shared tick
     * counter `tick`, sleeps 50 ms and requests a repaint. The game starts with a timed wait, then
     * reads saved progress and title assets, then animates menus. State 9 builds the HUD and loads
     * level art before play state 2 begins. States 3 and 5 slide a transition, then either move to the
     * next stage or world or stay on the game-over screen. Images live in shared fields that the load
     * and release helpers fill and clear, so the order of those calls matters.
     */
    /**
     * run() loops only while `initialized` is true, so the flag must already be set when the thread
     * enters run(); otherwise the loop exits at once.
     */
  
  public final void run() {
    try {
      while (initialized) {
        // Initial wait: `tick` starts at 1, so the state switches when it reaches 40, about two
        // seconds at 50 ms per pass. Resetting `tick` to 0 gives state -1 its own fresh count.
        if (state == -2) {
          if (tick % 40 == 0) {
            state = -1;
            tick = 0;
          }
        } else if (state == -1) {
          // `firstLoad` acts as a one-shot guard here. It is cleared below, so the saved
          // record is read and the title is loaded only once.
          if (firstLoad) {
            try {
              // The "fury" record keeps the world in its first character and the stage in its
              // second. For example, "23" gives world 2, stage 3, and sets both the saved and the
              // current pair. A non-digit or a short string throws into the catch, which keeps any
              // fields already assigned.
              if (recordStore.get("fury") != null) {
                String stateData = recordStore.get("fury");
                // parseInt on a single character yields 0 to 9 for a digit and throws for anything
                // else.
                bestWorld = (byte) Integer.parseInt(String.valueOf(stateData.charAt(0)));
                bestStage = (byte) Integer.parseInt(String.valueOf(stateData.charAt(1)));
                world = (byte) Integer.parseInt(String.valueOf(stateData.charAt(0)));
                stage = (byte) Integer.parseInt(String.valueOf(stateData.charAt(1)));
              } else {
                bestWorld = 1;
                bestStage = 1;
                world = 1;
                stage = 1;
              }
            } catch (Exception e) {
              e.printStackTrace();
              System.out.println("read rote1 fail");
            }
            loadTitle();
            logoIndex = 1;
            firstLoad = false;
          }
          // Because `tick` was reset to 0 on entering this state, the menu appears after 20 more
          // passes, about one second. If the icon images fail to load, they stay null.
          if (tick % 20 == 0) {
            try {
              musicImage = Image.createImage("/img/music.png");
              onOffImage = Image.createImage("/img/ON_OFF.png");
            } catch (Exception ex) {}
            state = 0;
          }
        } else if (state == 0) {
          // Bobs the menu one pixel every two passes. `musicRising` flags the upward leg: musicY
          // drops to 102, then climbs back to 110.
          if (tick % 2 == 0) {
            if (musicRising) {
              if (musicY > 102) {
                musicY--;
              } else {
                musicRising = false;
              }
            } else if (musicY < 110) {
              musicY++;
            } else {
              musicRising = true;
            }
          }
        } else if (state == 1) {
          if (tick % 2 == 0) {
            // Toggles every second pass, giving a blink with a 100 ms phase.
            if (pointerShift == 0) {
              pointerShift = 1;
            } else {
              pointerShift = 0;
            }
          }
        } else if (state == 9) {
          // A false `backToMenu` means a new level must be loaded and play then begins. A true
          // `backToMenu` returns to the title menu in state 1 instead.
          if (!backToMenu) {
            try {
              furyLogo = Image.createImage("/img/state/fury_logo.png");
              scoreLogo = Image.createImage("/img/state/score_logo.png");
              timeLogo = Image.createImage("/img/state/time_logo.png");
              mapBox = Image.createImage("/img/state/s_map_box.png");
              smallMap = Image.createImage("/img/state/small_map.png");
              scoreBox = Image.createImage("/img/state/score_commbox.png");
              hpBox = Image.createImage("/img/state/HP_commbox.png");
              bigGun = Image.createImage("/img/state/big_gun.png");
              gunImage = Image.createImage("/img/state/gun.png");
              gunBox = Image.createImage("/img/state/gun_commbox.png");
              gunBg = Image.createImage("/img/state/gun_bg.png");
              hpState = Image.createImage("/img/state/HP_state.png");
              gunState = Image.createImage("/img/state/gun_state.png");
              blueBg = Image.createImage("/img/state/blue_bg.png");
              hpBg = Image.createImage("/img/state/HP_bg.png");
              hpLogo = Image.createImage("/img/state/hp_logo.png");
              timeDigits = Image.createImage("/img/time.png");
              // timeDigitsWidth, scoreDigitsWidth and scoreDigitsHeight keep the sizes of the time and score images for
              // later layout.
              timeDigitsWidth = timeDigits.getWidth();
              scoreDigits = Image.createImage("/img/source.png");
              scoreDigitsWidth = scoreDigits.getWidth();
              scoreDigitsHeight = scoreDigits.getHeight();
              // Energy capacity is the number of HP-segment widths that fit in the HP box, minus
              // 2. For example, a 100 px box with 10 px segments gives 100 / 10 - 2 = 8.
              maxEnergy = hpBox.getWidth() / hpState.getWidth() - 2;
              playerHp = maxEnergy;
              // Draws the static parts of the HUD once into an offscreen image 60 px tall. The
              // per-frame drawing can then place a single image instead of many.
              hudBg = Image.createImage(screenWidth, 60);
              Graphics hudG = hudBg.getGraphics();
              hudG.setColor(0);
              hudG.fillRect(0, 0, screenWidth, 60);
              
              // Shifts every HUD piece down one pixel inside the black strip.
              hudG.translate(0, 1);
              hudG.drawImage(furyLogo, 0, 0, 0);
              hudG.drawImage(scoreLogo, furyLogo.getWidth() + 1, 0, 0);
              hudG.drawImage(scoreBox, screenWidth - scoreBox.getWidth(), 0, 0);
              hudG.drawImage(hpLogo, furyLogo.getWidth() + 1, scoreLogo.getHeight() + 1, 0);
              hudG.drawImage(hpBox, furyLogo.getWidth() + 1 + hpLogo.getWidth(), scoreBox.getHeight() + 2, 0);
              hudG.drawImage(gunBg, furyLogo.getWidth() + 1 + hpLogo.getWidth(), scoreBox.getHeight() + 2 + hpBox.getHeight() + 2, 0);
              
              hudG.drawImage(gunBox, furyLogo.getWidth() + 1, 60 - blueBg.getHeight() - 1 - gunBox.getHeight(), 0);
              hudG.drawImage(bigGun, furyLogo.getWidth() + 1 + (gunBox.getWidth() - bigGun.getWidth()) / 2, 60 - blueBg.getHeight() - 1 - (gunBox.getHeight() + bigGun.getHeight()) / 2, 0);
              for (int idx = 0; idx < 3; ++idx) {
                hudG.drawImage(gunImage, furyLogo.getWidth() + 1 + hpLogo.getWidth() + idx * gunImage.getWidth(), 60 - blueBg.getHeight() - 1 - gunImage.getHeight(), 0);
              }
              hudG.drawImage(timeLogo, furyLogo.getWidth() + 1 + hpLogo.getWidth() + 3 * gunImage.getWidth(), 60 - blueBg.getHeight() - 1 - timeLogo.getHeight(), 0);
              
              hudG.drawImage(mapBox, screenWidth - mapBox.getWidth(), scoreBox.getHeight() + 2, 0);
              hudG.drawImage(smallMap, screenWidth - (mapBox.getWidth() + smallMap.getWidth()) / 2, scoreBox.getHeight() + 2 + (mapBox.getHeight() - smallMap.getHeight()) / 2, 0);
              
              hudG.drawImage(blueBg, 0, 60 - blueBg.getHeight() - 1, 0);
              // After compositing, the source images are dropped so only `hudBg` keeps them.
              // gunImage, hpState, gunState and hpBg are not cleared.
              furyLogo = null;
              scoreLogo = null;
              timeLogo = null;
              mapBox = null;
              smallMap = null;
              scoreBox = null;
              hpBox = null;
              bigGun = null;
              gunBox = null;
              gunBg = null;
              blueBg = null;
              hpLogo = null;
            } catch (Exception ex) {}
            tileMap.init();
            scenery.loadImages();
            // In world 4, footpathHeight is not updated and keeps its previous value.
            if (world != 4) {
              footpathHeight = scenery.footpath.getHeight();
            }
            try {
              // Loads brick_0 to brick_18. The first failure skips the remaining bricks without
              // any error.
              for (int idx = 0; idx < 19; idx++) {
                scenery.tiles[idx] = Image.createImage(new StringBuffer("/img/house/brick_").append(idx).append(".png").toString());
              }
            } catch (Exception ex) {}
            loadHouseImages();
            loadFuryImages();
            loadNpcImages();
            loadSpeakImages();
            // Stage 3 gets the npc_5 art in world 2 and the boss art in every other world. Stage 1
            // frees the npc_5 and npc_7 art instead.
            if (stage == 3) {
              if (world == 2) {
                loadNpc5Images();
              } else {
                loadBossImages();
              }
            } else if (stage == 1) {
              releaseNpc5Images();
              releaseNpc7Images();
            }
            slotX[0] = 0;
            setSoftKey(0, "Tạm Dừng");
            setSoftKey(1, "");
            // The previous track is released before the play track loads. play is called with -1
            // for the level music, and with 1 for the title and game-over music.
            sound.release();
            sound.loadResource("/sound/play.mid");
            if (soundEnabled) {
              sound.play(-1);
            }
            state = 2;
            // musicLoops is -1 while the level music is loaded and 1 after the game-over track.
            musicLoops = -1;
          } else {
            releaseHouseImages();
            loadTitle();
            setSoftKey(0, "Đồng Ý");
            setSoftKey(1, "Thoát");
            state = 1;
            if (soundEnabled) {
              sound.play(1);
            }
          }
        } else if (state == 2) {
          // While `dialogueActive` is set, the whole play update is skipped, but `tick` still
          // advances and the screen still repaints.
          if (!dialogueActive) {
            if (tick % 2 == 0) {
              if (world == 2) {
                if (rainFrame == 0) {
                  rainFrame = 1;
                } else {
                  rainFrame = 0;
                }
              }
              if (arrowsFrame < 2) {
                arrowsFrame++;
              } else {
                arrowsFrame = 0;
              }
              
              // These four counters flip together every second pass, so they always hold the same
              // 0 or 1.
              if (signFrame == 0) {
                signFrame = 1;
                hatFrame = 1;
                bannerFrame = 1;
                laserFrame = 1;
              } else {
                signFrame = 0;
                hatFrame = 0;
                bannerFrame = 0;
                laserFrame = 0;
              }
              
              // `laserShift` ping-pongs between 0 and 8, one step every second pass, with `laserReturning`
              // marking the downward leg. A full cycle takes 16 steps, or 32 passes.
              if (laserReturning) {
                if (laserShift > 0) {
                  laserShift--;
                } else {
                  laserReturning = false;
                }
              } else if (laserShift < 8) {
                laserShift++;
              } else {
                laserReturning = true;
              }
            }
            
            // Toggles every 30 passes, about every 1.5 seconds.
            if (tick % 30 == 0) {
              if (gaugeFrame == 0) {
                gaugeFrame = 1;
              } else {
                gaugeFrame = 0;
              }
            }
            
            // sparkFrame cycles 0 to 3 every third pass. flameFrame rises to 2 and falls to 0 in
            // the same rhythm, with `flameRising` as its direction flag.
            if (tick % 3 == 0) {
              if (sparkFrame < 3) {
                sparkFrame++;
              } else {
                sparkFrame = 0;
              }
              if (flameRising) {
                if (flameFrame < 2) {
                  flameFrame++;
                } else {
                  flameRising = false;
                }
              } else if (flameFrame > 0) {
                flameFrame--;
              } else {
                flameRising = true;
              }
            }
            
            if (tick % 20 == 0) {
              if (stoolFrame == 0) {
                stoolFrame = 1;
              } else {
                stoolFrame = 0;
              }
            }
            
            // Counts up like an odometer. Every 20 passes clockUnits steps through 0 to 9. Its rollover
            // advances clockTens up to 5 before it wraps, and clockTens's rollover advances clockMinutes. When
            // clockMinutes is already 9, `clockStopped` latches and the values freeze at 9, 5, 9.
            clockTicks++;
            if (clockTicks % 20 == 0 && !clockStopped) {
              if (clockUnits < 9) {
                clockUnits = (byte) (clockUnits + 1);
                clockTicks = 0;
              } else {
                clockUnits = 0;
                if (clockTens < 5) {
                  clockTens = (byte) (clockTens + 1);
                } else {
                  clockTens = 0;
                  if (clockMinutes < 9) {
                    clockMinutes = (byte) (clockMinutes + 1);
                  } else {
                    clockStopped = true;
                    clockUnits = 9;
                    clockTens = 5;
                    clockMinutes = 9;
                  }
                }
              }
            }
            
            // Once the goal tile is reached, HP (playerHp) drains by 1 every 4 passes while `trapFlash`
            // flips, until `tick` passes 20. If HP drops below 0, it is clamped to 0 and the
            // fall sequence starts. For example, HP 3 becomes 2, 1, 0, -1 at levels 4, 8, 12
            // and 16, and the player falls.
            if (onTrap) {
              if (tick > 20) {
                onTrap = false;
                trapFlash = false;
                tick = 1;
              } else if (tick % 4 == 0) {
                trapFlash = !trapFlash;
                playerHp--;
                if (playerHp < 0) {
                  playerHp = 0;
                  deathTimer = 0;
                  falling = true;
                  beingHit = false;
                  onTrap = false;
                  trapFlash = false;
                  hitReaction = 0;
                }
              }
            }
            
            // Advances goTimer once every 4 passes up to 8, then clears `goFlashing`. The timer
            // is not reset here.
            if (goFlashing && tick % 4 == 0) {
              if (goTimer < 8) {
                goTimer++;
              } else {
                goFlashing = false;
              }
            }
            
            if (tick % 2 == 0) {
              // The attackHold holds enemy attacks for 11 update passes, about 22 ticks, after which
              // `attackHoldTimer` goes back to 0.
              if (attackHold) {
                attackHoldTimer++;
                if (attackHoldTimer > 10) {
                  attackHold = false;
                  attackHoldTimer = 0;
                }
              } else {
                updateEnemyAttacks();
              }
              
              updatePlayer();
              // Movement updates only run when no action is busy and no dash is running. The checks
              // go in priority order: slide, step, beam, fall, idle, then respawn refill or
              // burst.
              if (!beingHit && !dashing) {
                // A slide counts vaultStep from 3 down to -1 when facing left, or from 0 up to 4 when
                // facing right. On finishing it performs the move and resets vaultStep to that side's
                // starting value.
                if (vaulting) {
                  if (facingLeft) {
                    if (vaultStep >= 0) {
                      vaultStep--;
                      if (vaultStep == -1) {
                        stepPlayerLeft();
                        vaulting = false;
                        vaultStep = 3;
                      }
                    }
                  } else if (vaultStep < 4) {
                    vaultStep++;
                    if (vaultStep == 4) {
                      stepPlayerRight(waveActive);
                      vaulting = false;
                      vaultStep = 0;
                    }
                  }
                } else if (punching) {
                  // When the path is blocked, the step animates poseFrame across the full 0 to 8
                  // range. On a free path it covers only half: 0 to 4 facing right, or 8 down to 4
                  // facing left.
                  punchLanded = isPathBlocked();
                  if (punchLanded) {
                    if (!facingLeft) {
                      if (poseFrame < 8) {
                        poseFrame++;
                      } else {
                        poseFrame = 0;
                        punching = false;
                      }
                    } else if (poseFrame > 0) {
                      poseFrame--;
                    } else {
                      poseFrame = 8;
                      punching = false;
                    }
                  } else if (!facingLeft) {
                    if (poseFrame < 4) {
                      poseFrame++;
                    } else {
                      poseFrame = 0;
                      punching = false;
                    }
                  } else if (poseFrame > 4) {
                    poseFrame--;
                  } else {
                    poseFrame = 8;
                    punching = false;
                  }
                } else if (beaming) {
                  if (beamTimer < 20) {
                    beamTimer += 3;
                    if (poseFrame == 1) {
                      poseFrame = 0;
                    } else {
                      poseFrame = 1;
                    }
                  } else {
                    poseFrame = 0;
                    beamTimer = 0;
                    beaming = false;
                  }
                } else if (falling) {
                  deathTimer++;
                  if (deathTimer > 15) {
                    falling = false;
                    respawning = true;
                    if (lives > 0) {
                      lives--;
                    } else {
                      resetTransition();
                      setSoftKey(0, "Tùy Chọn");
                      setSoftKey(1, "Thoát");
                      sound.release();
                      sound.loadResource("/sound/over.mid");
                      musicLoops = 1;
                      if (soundEnabled) {
                        sound.play(1);
                      }
                      state = 5;
                    }
                  }
                } else if (!respawning && !burstActive) {
                  // While idle, standing on a tile of value 7 at column playerColumn, row playerRow, on
                  // a pass divisible by 4 sets `onTrap`. It also resets `tick` to 1 so the
                  // drain above starts timing from there.
                  if (!walking) {
                    if (stopFrame == 0) {
                      stopFrame = 1;
                    } else {
                      stopFrame = 0;
                    }
                    if (tick % 4 == 0 && (tileMap.tileGrid[world - 1][stage - 1][playerRow][playerColumn] == 7) && !onTrap) {
                      onTrap = true;
                      tick = 1;
                    }
                  }
                } else {
                  // restBlink flips every pass during the respawn or a burst. The respawn refills
                  // HP (playerHp) by 3 per pass until it is no longer below maxEnergy, then starts the
                  // attackHold. For example, with max 8, HP goes 0, 3, 6, 9.
                  restBlink = !restBlink;
                  if (respawning) {
                    if (playerHp < maxEnergy) {
                      playerHp += 3;
                    } else {
                      respawning = false;
                      attackHold = true;
                      attackHoldTimer = 0;
                    }
                  } else if (!burstOpen) {
                    if (burstFrame < 4) {
                      burstFrame++;
                    } else {
                      burstOpen = true;
                    }
                  } else if (burstBlinks > 0) {
                    burstBlink = !burstBlink;
                    if (burstBlink) {
                      hurtAllEnemies();
                    }
                    burstBlinks--;
                  } else {
                    burstBlink = false;
                    if (burstFrame > 0) {
                      burstFrame--;
                    } else {
                      burstActive = false;
                      burstOpen = false;
                      burstFrame = 0;
                      burstBlinks = 15;
                    }
                  }
                }
              } else if (hitReaction == 1 || (!facingLeft && dashing)) {
                if (hitStep < 3) {
                  hitStep++;
                } else {
                  if (!dashing) {
                    hitReaction = 0;
                    beingHit = false;
                    facingLeft = false;
                  } else {
                    dashing = false;
                  }
                  hitStep = 0;
                }
              } else if (hitReaction != 2 && (!facingLeft || !dashing)) {
                if (hitReaction == 3 || hitReaction == 4) {
                  if (hitReaction == 3) {
                    hitStep++;
                    if (hitStep > 0) {
                      hitStep = 0;
                      hitReaction = 0;
                      beingHit = false;
                    }
                  } else {
                    hitStep--;
                    if (hitStep <= 2) {
                      hitStep = 3;
                      hitReaction = 0;
                      beingHit = false;
                    }
                  }
                }
              } else if (hitStep > 0) {
                hitStep--;
              } else {
                if (!dashing) {
                  facingLeft = true;
                  hitReaction = 0;
                  beingHit = false;
                } else {
                  dashing = false;
                }
                hitStep = 3;
              }
            }
            
            // Unlike the movement updates, enemies update on every pass while `waveActive` is set and
            // there are active NPCs.
            if (waveActive && enemiesLeft > 0) { updateEnemies(); }
          }
        } else if (state == 3 || state == 5) {
          // The transition slides 10 px every second pass until it reaches half the screen width.
          // For a 240 px screen that takes 12 steps, about 1.2 seconds, and then sets `slideDone`.
          if (tick % 2 == 0 && !slideDone) {
            if (borderInset < screenWidth / 2) {
              borderInset += 10;
            } else {
              slideDone = true;
            }
          }
          // State 5, the game-over screen, stays put after the slide. Only state 3 moves on to the
          // next stage or world.
          if (slideDone && state != 5) {
            // The next stage in the same world swaps the stage art, clears the 8 enemy slots,
            // respawns the NPCs and resumes play music in state 2.
            if (stage < 3) {
              releaseHouseImages();
              resetPickups();
              stage++;
              if (stage == 3) {
                if (world == 2) {
                  loadNpc5Images();
                } else {
                  loadBossImages();
                }
                loadSpeakImages();
              }
              tileMap.init();
              scenery.loadImages();
              loadHouseImages();
              spawnRow = 0;
              scrollX = 0;
              for (int idx = 0; idx < 8; ++idx) {
                enemies[idx] = null;
              }
              spawnNpcs(world, stage, (byte) 0);
              resetGame();
              borderInset = 0;
              setSoftKey(0, "Tạm Dừng");
              setSoftKey(1, "");
              state = 2;
              sound.release();
              sound.loadResource("/sound/play.mid");
              if (soundEnabled) { sound.play(-1); }
              musicLoops = -1;
            } else if (world < 4) {
              releaseHouseImages();
              resetPickups();
              releaseNpc7Images();
              releaseNpc5Images();
              world++;
              stage = 1;
              tileMap.init();
              scenery.loadImages();
              loadHouseImages();
              loadNpcImages();
              loadSpeakImages();
              for (int idx = 0; idx < 2; ++idx) {
                if (rainImages[idx] == null) {
                  rainImages[idx] = Image.createImage(new StringBuffer().append("/img/rain").append(idx).append(".png").toString());
                }
              }
              resetGame();
              borderInset = 0;
              if (world == 2) {
                leftPortrait = true;
                rightPortrait = false;
              } else {
                leftPortrait = false;
                rightPortrait = true;
              }
              setSoftKey(0, "Tạm Dừng");
              setSoftKey(1, "");
              sound.release();
              sound.loadResource("/sound/play.mid");
              if (soundEnabled) { sound.play(-1); }
              state = 2;
              musicLoops = -1;
            } else {
              // Finishing stage 3 of world 4 leaves the play loop for state 4.
              state = 4;
            }
            // This is reached once per transition, because every branch above changes `state` away
            // from 3.
            saveProgress();
          }
        }
        
        // Wrapping past 10000 keeps `tick` small. The wrap to 0 still satisfies the modulo checks
        // on the next pass.
        if (tick > 10000) {
          tick = 0;
        } else {
          tick++;
        }
        
        // A 50 ms sleep gives about 20 passes per second. The repaint follows the state update, so
        // each frame shows the latest values.
        Thread.sleep(50L);
        repaint();
      }
    } catch (Exception e) {
      System.out.println("run err");
      e.printStackTrace();
    }
  }
  
  /**
   * Clears exactly the slots that loadNpc5Images fills: light 0 and 1, attack 5 and 6, laser
   * frames 0 to 2, and move and hurt slot 5. All other slots are left as they are.
   */
  private void releaseNpc5Images() {
     for (int idx = 0; idx < 2; ++idx) {
        lightImages[idx] = null;
        attackImages[idx + 5] = null;
     }

     for (int idx = 0; idx < 3; ++idx) {
        laserImages[idx] = null;
     }

     moveImages[5] = null;
     hurtImages[5] = null;
  }

  /**
   * Loads only the slots that are still null, so calling it again reuses images already loaded.
   * The first failure returns at once, leaving any later slots null.
   */
  private void loadNpc5Images() {
     try {
        for (int idx = 0; idx < 2; ++idx) {
          if (lightImages[idx] == null) {
            lightImages[idx] = Image.createImage(new StringBuffer().append("/img/npc/light_").append(idx).append(".png").toString());
          }

          if (attackImages[idx + 5] == null) {
            attackImages[idx + 5] = Image.createImage(new StringBuffer().append("/img/npc/npc_").append(idx + 5).append("_fight.png").toString());
          }
        }

        for (int idx = 0; idx < 3; ++idx) {
          if (laserImages[idx] == null) {
            laserImages[idx] = Image.createImage(new StringBuffer().append("/img/npc/laser_").append(idx).append(".png").toString());
          }
        }

        if (moveImages[5] == null) {
          moveImages[5] = Image.createImage("/img/npc/npc_5_move.png");
        }

        if (hurtImages[5] == null) {
          hurtImages[5] = Image.createImage("/img/npc/npc_5_by_attack.png");
        }
     } catch (Exception e) {
        return;
     }
  }

  /**
   * Clears icon slots 0 to 3 and the move, attack, idle and hurt images in slot 7. The arrays must
   * already exist, or the assignments throw.
   */
  private void releaseNpc7Images() {
     for (int idx = 0; idx < 4; ++idx) {
        bossFireImages[idx] = null;
     }

     moveImages[7] = null;
     attackImages[7] = null;
     idleImages[7] = null;
     hurtImages[7] = null;
  }
  

    /*
     * Runs the game screen's enemy combat on an LCDUI canvas. Each enemy slot in enemies has matching
     * entries in walkFrames, idleFrames, fightFrames and dyingTimers, and waveSizes[waveIndex] gives
     * how many slots are scanned. updateEnemies moves each enemy through its states and tests tick
     * modulo small numbers to pace every step. updateEnemyAttacks turns a finished enemy attack into
     * damage on playerHp and a reaction in hitReaction. isPathBlocked and hurtAllEnemies put enemies into
     * state 4, the one state that updateEnemies leaves untouched.
     */

   /**
    * Loads only the slots that are still null, so calling this again is cheap. The first image
    * that fails to load ends the method silently, which leaves the slots after it null.
    * moveImages, attackImages, hurtImages and idleImages need at least 8 entries and bossFireImages at
    * least 4.
    */
   private void loadBossImages() {
      try {
         for (int i = 0; i < 4; ++i) {
            if (this.bossFireImages[i] == null) {
               this.bossFireImages[i] = Image.createImage("/img/npc/boss_fire_" + i + ".png");
            }
         }

         if (this.moveImages[7] == null) {
            this.moveImages[7] = Image.createImage("/img/npc/npc_7_move.png");
         }

         if (this.attackImages[7] == null) {
            this.attackImages[7] = Image.createImage("/img/npc/npc_7_fight.png");
         }

         if (this.hurtImages[7] == null) {
            this.hurtImages[7] = Image.createImage("/img/npc/npc_7_by_attack.png");
         }

         if (this.idleImages[7] == null) {
            this.idleImages[7] = Image.createImage("/img/npc/npc_7_stop.png");
         }
      } catch (Exception e) {
      }

   }

   /**
    * Only the active flags are cleared; the row and column values stay. With pickupCount at zero,
    * the next entry goes into row 0. pickups must have at least 10 rows.
    */
   private void resetPickups() {
      this.pickupCount = 0;

      for(int i = 0; i < 10; ++i) {
         this.pickups[i][2] = 0;
      }

   }

   /**
    * Nothing is hit while the player is already reacting, falling, planted, bursting or dashing.
    * beingHit is set on the first hit, so each call lands at most one hit.
    */
   private void updateEnemyAttacks() {
      byte enemyState;
      byte damage;
      int attackFrame;
      boolean onRight;
      byte type;
      if (this.beingHit || this.falling || this.respawning || this.burstActive || this.dashing) {
         return;
      }

      int y;
      int x;
      for(int i = 0; i < this.enemies.length; ++i) {
         if (this.enemies[i] != null) {
            x = this.enemies[i].x;
            y = this.enemies[i].y;
            type = this.enemies[i].kind;
            onRight = this.enemies[i].onRight;
            boolean removed = this.enemies[i].removed;
            enemyState = this.enemies[i].action;
            damage = this.enemies[i].damage;
            attackFrame = this.enemies[i].attackFrame;
            if (!removed) {
               // an enemy at the end of its attack animation on the player's row lands a hit
               if (enemyState == 3 && !this.beingHit && attackFrame >= this.enemyStats[type][7] - 2 && (y - 60) / 10 == this.playerRow) {
                  // An enemy on the right hits when the player's front column times 10 lies
                  // between x minus column 2 and x plus column 4 (both times 10). This test uses a
                  // fixed factor of 10, where the other methods use tileMap.tileWidth.
                  if (onRight) {
                     if ((this.playerColumn + this.playerWidth) * 10 >= x - this.enemyStats[type][2] * 10 && (this.playerColumn + this.playerWidth) * 10 <= x + this.enemyStats[type][4] * 10) {
                        this.beingHit = true;
                        if (this.facingLeft) {
                           this.poseFrame = 8;
                        } else {
                           this.poseFrame = 0;
                        }

                        this.beaming = false;
                        this.playerHp -= damage;
                        // Type 1 hits build up type1Hits. Example: at 2 a hit makes it 3, which
                        // picks hitReaction 1 and resets it to 0 unless the player faces left.
                        if (type == 1) {
                           ++this.type1Hits;
                           if (this.facingLeft) {
                              this.hitReaction = 4;
                              this.hitStep = 4;
                           } else if (this.type1Hits >= 3) {
                              this.hitReaction = 1;
                              this.type1Hits = 0;
                           } else {
                              this.hitStep = -1;
                              this.hitReaction = 3;
                           }
                        } else {
                           this.type1Hits = 0;
                           if (this.facingLeft) {
                              this.hitReaction = 4;
                              this.hitStep = 4;
                           } else {
                              this.hitReaction = 1;
                           }
                        }
                     }
                  } else if (this.playerColumn * 10 <= x + this.enemyStats[type][4] * 10 + this.enemyStats[type][2] * 10 && this.playerColumn * 10 >= x) {
                     this.beingHit = true;
                     if (this.facingLeft) {
                        this.poseFrame = 8;
                     } else {
                        this.poseFrame = 0;
                     }

                     this.beaming = false;
                     this.playerHp -= damage * 2;
                     if (type == 1) {
                        if (this.facingLeft) {
                           ++this.type1Hits;
                           if (this.type1Hits >= 3) {
                              this.hitReaction = 2;
                              this.type1Hits = 0;
                           } else {
                              this.hitReaction = 4;
                              this.hitStep = 4;
                           }
                        } else {
                           this.hitReaction = 3;
                           this.hitStep = -1;
                        }
                     } else {
                        this.type1Hits = 0;
                        if (this.facingLeft) {
                           this.hitReaction = 2;
                        } else {
                           this.hitReaction = 3;
                           this.hitStep = -1;
                        }
                     }
                  }
               }

               // This check runs for every live enemy, not only one that just hit, so a negative
               // playerHp is always caught in the same call.
               if (this.playerHp < 0) {
                  this.playerHp = 0;
                  this.deathTimer = 0;
                  this.falling = true;
                  this.beingHit = false;
                  this.hitReaction = 0;
               }
            }
         }
      }

   }

   // draws one of the two frames of the gauge strip
   private void drawGauge(Graphics graphics, int x) {
      // The gauge image holds two frames side by side. Clipping to half the width and shifting the
      // draw left by gaugeFrame half-widths shows frame 0 or frame 1.
      graphics.setClip(x + 5, 145 - this.scenery.gem.getHeight() + 5, this.scenery.gem.getWidth() / 2, this.scenery.gem.getHeight());
      graphics.drawImage(this.scenery.gem, x + 5 - this.gaugeFrame * this.scenery.gem.getWidth() / 2, 145 - this.scenery.gem.getHeight() + 5, 0);
      // Sets the clip to the play area below y = 60 rather than restoring the caller's clip, so
      // callers must not rely on their own clip after this.
      graphics.setClip(0, 60, this.screenWidth, 85 + this.scenery.footpath.getHeight());
   }

   /**
    * Every enemy in a scanned slot moves to state 4 unless it is dying (5), in state 7, invincible
    * or disabled.
    */
   private void hurtAllEnemies() {
      for(int i = 0; i < this.waveSizes[this.waveIndex]; ++i) {
         if (this.enemies[i].action != 7 && this.enemies[i].action != 5 && !this.enemies[i].invincible && !this.enemies[i].hidden) {
            this.enemies[i].action = 4;
         }
      }

   }

   /**
    * Doubles as an action: besides answering, it puts overlapping enemies into state 4 and sets
    * the flag in column 3 of a matching spawn entry. It returns false at once when beingHit.
    */
   private boolean isPathBlocked() {
      int i;
      if (!this.beingHit) {
         int found;
         scan: {
            if (this.facingLeft) {
               // Example: at the left edge, playerColumn - 1 is -1, so the move counts as free.
               if (this.playerColumn - 1 < 0) {
                  return false;
               }

               // Tile types 11 to 14 mark cells tied to spawn entries. For any other tile, enemies
               // on the player's row that overlap the player's column block the way.
               if (this.tileMap.tileGrid[this.world - 1][this.stage - 1][this.playerRow][this.playerColumn - 1] > 14 || this.tileMap.tileGrid[this.world - 1][this.stage - 1][this.playerRow][this.playerColumn - 1] < 11) {
                  found = 0;

                  for(i = 0; i < this.waveSizes[this.waveIndex]; ++i) {
                     if (this.enemies[i].y == 60 + this.playerRow * this.tileMap.tileHeight && this.enemies[i].x + this.enemies[i].width * this.tileMap.tileWidth >= this.playerColumn * this.tileMap.tileWidth && this.playerColumn >= this.enemies[i].x / this.tileMap.tileWidth && this.enemies[i].action != 7 && this.enemies[i].action != 5 && !this.enemies[i].invincible && !this.enemies[i].hidden) {
                        this.enemies[i].action = 4;
                        ++found;
                     }
                  }

                  if (found > 0) {
                     return true;
                  }
                  break scan;
               }

               // breakables is indexed by world - 2, so world 1 has no spawn cells. Example: with a
               // spawn column of 10 and scrollX 4, the left test matches when playerColumn - 1 is 9 (10
               // + 3 - 4), and the right test matches when the front column is 6.
               if (this.world > 1) {
                  for(i = 0; i < this.breakableCount; ++i) {
                     if (this.tileMap.breakables[this.world - 2][this.stage - 1][i][0] != 0 && this.tileMap.breakables[this.world - 2][this.stage - 1][i][0] == this.playerRow && this.tileMap.breakables[this.world - 2][this.stage - 1][i][1] + 3 - this.scrollX == this.playerColumn - 1) {
                        if (this.tileMap.breakables[this.world - 2][this.stage - 1][i][3] == 0) {
                           this.tileMap.breakables[this.world - 2][this.stage - 1][i][3] = 1;
                        }

                        return true;
                     }
                  }
               }
            } else if (this.tileMap.tileGrid[this.world - 1][this.stage - 1][this.playerRow][this.playerColumn + this.playerWidth] <= 14 && this.tileMap.tileGrid[this.world - 1][this.stage - 1][this.playerRow][this.playerColumn + this.playerWidth] >= 11) {
               if (this.world > 1) {
                  for(i = 0; i < this.breakableCount; ++i) {
                     if (this.tileMap.breakables[this.world - 2][this.stage - 1][i][0] == this.playerRow && this.tileMap.breakables[this.world - 2][this.stage - 1][i][1] - this.scrollX == this.playerColumn + this.playerWidth) {
                        if (this.tileMap.breakables[this.world - 2][this.stage - 1][i][3] == 0) {
                           this.tileMap.breakables[this.world - 2][this.stage - 1][i][3] = 1;
                        }

                        return true;
                     }
                  }
               }
            } else {
               found = 0;

               // Facing right, the enemies that count are those starting between the player's
               // column and the front column on the same row.
               for(i = 0; i < this.waveSizes[this.waveIndex]; ++i) {
                  if (this.enemies[i].y == 60 + this.playerRow * this.tileMap.tileHeight && this.enemies[i].x <= (this.playerColumn + this.playerWidth) * this.tileMap.tileWidth && this.playerColumn <= this.enemies[i].x / this.tileMap.tileWidth && this.enemies[i].action != 7 && this.enemies[i].action != 5 && !this.enemies[i].invincible && !this.enemies[i].hidden) {
                     this.enemies[i].action = 4;
                     ++found;
                  }
               }

               if (found > 0) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Does nothing while dialogueActive. Per the state tests below: 1 waits, 2 walks, 6 winds up, 3
    * attacks, 7 recovers and 5 is dying. State 4 gets no step here.
    */
   private void updateEnemies() {
      for(byte i = 0; i < this.waveSizes[this.waveIndex]; ++i) {
         if (!this.enemies[i].removed && !this.enemies[i].hidden && !this.dialogueActive) {
            // invincibleTimer is shared: with one invincible enemy, counts 2, 4 and so on up to 28
            // toggle invincibleHidden 14 times, and count 30 ends the invincibility.
            if (this.enemies[i].invincible) {
               ++this.invincibleTimer;
               if (this.invincibleTimer % 30 == 0) {
                  this.enemies[i].invincible = false;
                  this.invincibleHidden = false;
                  this.invincibleTimer = 0;
               } else if (this.invincibleTimer % 2 == 0) {
                  this.invincibleHidden = !this.invincibleHidden;
               }
            }

            // turn the enemy toward the player
            if (this.enemies[i].onRight) {
               // An enemy on the right turns to face left once its right edge is at or left of the
               // player's column, or once it reaches x = 0, but not while attacking, dying or in
               // state 4.
               if (this.enemies[i].action != 4 && this.enemies[i].action != 5 && this.enemies[i].action != 3 && (this.enemies[i].x + this.enemies[i].width * this.tileMap.tileWidth <= this.playerColumn * this.tileMap.tileWidth || this.enemies[i].x == 0)) {
                  this.enemies[i].onRight = false;
                  if (this.enemies[i].kind == 5 || this.enemies[i].kind == 6) {
                     this.kind5HurtFrame = 2;
                  }

                  this.idleFrames[i] = 0;
                  this.walkFrames[i] = 0;
                  this.fightFrames[i] = 0;
               }
            } else if (this.enemies[i].action != 4 && this.enemies[i].action != 5 && (this.enemies[i].x >= (this.playerColumn + this.playerWidth) * this.tileMap.tileWidth || this.enemies[i].x / this.tileMap.tileWidth + this.enemies[i].width == 24)) {
               this.enemies[i].onRight = true;
               if (this.enemies[i].kind == 5 || this.enemies[i].kind == 6) {
                  this.kind5HurtFrame = 1;
               }

               this.walkFrames[i] = 4;
               this.fightFrames[i] = 2;
            }

            if (this.enemies[i].action != 1 && this.enemies[i].action != 6) {
               if (this.enemies[i].action == 2) {
                  // 4 - speed is used as a modulus, so speed must stay below 4. Example: speed 1
                  // animates every 3rd tick and moves every 4th tick.
                  if (this.tick % (4 - this.enemies[i].speed) == 0) {
                     switch(this.enemies[i].action) {
                     case 1:
                        if (this.idleFrames[i] == 0) {
                           this.idleFrames[i] = 1;
                        } else {
                           this.idleFrames[i] = 0;
                        }
                        break;
                     case 2:
                        // Walking cycles walkFrames through 0 to 3, counting up when the enemy is
                        // on the right and down otherwise.
                        if (this.enemies[i].onRight) {
                           if (this.walkFrames[i] < 3) {
                              ++this.walkFrames[i];
                           } else {
                              this.walkFrames[i] = 0;
                           }
                        } else if (this.walkFrames[i] > 0) {
                           --this.walkFrames[i];
                        } else {
                           this.walkFrames[i] = 3;
                        }
                        break;
                     case 3:
                        if (this.fightFrames[i] < 2) {
                           if (this.fightFrames[i] == 0) {
                              this.fightFrames[i] = 1;
                           } else {
                              this.fightFrames[i] = 0;
                           }
                        } else if (this.fightFrames[i] == 3) {
                           this.fightFrames[i] = 2;
                        } else {
                           this.fightFrames[i] = 3;
                        }
                        break;
                     default:
                        break;
                     }
                  }

                  if (this.tick % (5 - this.enemies[i].speed) == 0 && this.enemies[i].action == 2) {
                     // While vaulting is set, walking enemies stop into state 1 instead of
                     // moving. Otherwise movePattern chooses which move routine is used.
                     if (this.vaulting) {
                        this.enemies[i].action = 1;
                     } else if (this.enemies[i].movePattern == 0) {
                        this.chasePlayer(i);
                     } else if (this.enemies[i].movePattern == 1) {
                        this.walkLeftOrChase(i);
                     } else {
                        this.approachPlayer(i);
                     }
                  }
               } else if (this.enemies[i].action == 3) {
                  if (this.tick % 3 == 0) {
                     if (this.enemies[i].kind == 0 || this.enemies[i].kind == 2 || this.enemies[i].kind == 4 || this.enemies[i].kind == 7) {
                        if (this.fightFrames[i] == 0) {
                           this.fightFrames[i] = 1;
                        } else {
                           this.fightFrames[i] = 0;
                        }
                     }

                     // attackFrame runs up to column 7 minus 1 and then wraps on the next paced
                     // tick. Type 3 moves on every frame after the first, going left when on the
                     // right and right otherwise.
                     if (this.enemies[i].attackFrame < this.enemyStats[this.enemies[i].kind][7] - 1) {
                        ++this.enemies[i].attackFrame;
                        if (this.enemies[i].attackFrame > 0 && this.enemies[i].kind == 3) {
                           if (this.enemies[i].onRight) {
                              this.stepEnemyLeft(i);
                           } else {
                              this.stepEnemyRight(i);
                           }
                        }
                     } else {
                        this.enemies[i].attackFrame = 0;
                        // Types 5 and 6 swap: type 5 becomes 6 after every second finished attack,
                        // and type 6 returns to 5 after every fourth of its own.
                        if (this.enemies[i].kind == 5) {
                           ++this.kind5Attacks;
                           if (this.kind5Attacks % 2 == 0) {
                              this.enemies[i].kind = 6;
                           }
                        } else if (this.enemies[i].kind == 6) {
                           ++this.kind6Attacks;
                           if (this.kind6Attacks % 4 == 0) {
                              this.enemies[i].kind = 5;
                           }
                        }

                        this.enemies[i].action = 2;
                     }
                  }
               } else if (this.enemies[i].action == 7) {
                  if (this.tick % 2 == 0) {
                     if (this.enemies[i].kind == 3) {
                        if (this.enemies[i].onRight) {
                           if (this.kind3HurtFrame == 1) {
                              this.kind3HurtFrame = 2;
                           }
                        } else if (this.kind3HurtFrame == 1) {
                           this.kind3HurtFrame = 0;
                        }
                     } else if (this.enemies[i].kind == 5 || this.enemies[i].kind == 6) {
                        if (this.enemies[i].onRight) {
                           if (this.kind5HurtFrame < 3) {
                              ++this.kind5HurtFrame;
                           }
                        } else if (this.kind5HurtFrame > 0) {
                           --this.kind5HurtFrame;
                        }
                     }
                  }

                  // Recovery ends on ticks that are multiples of 20. The enemy goes back to state
                  // 1, and kind5HurtFrame is reset to match its side.
                  if (this.tick % 20 == 0) {
                     this.enemies[i].action = 1;
                     this.kind3HurtFrame = 1;
                     if (this.enemies[i].kind == 5 || this.enemies[i].kind == 6) {
                        if (this.enemies[i].onRight) {
                           this.kind5HurtFrame = 1;
                        } else {
                           this.kind5HurtFrame = 2;
                        }
                     }
                  }
               } else if (this.enemies[i].action == 5) {
                  // dyingTimers rises every second tick until it reaches 5, so a death takes about
                  // ten ticks before the slot is removed.
                  if (this.dyingTimers[i] < 5) {
                     if (this.tick % 2 == 0) {
                        ++this.dyingTimers[i];
                     }
                  } else {
                     this.kind3HurtFrame = 1;

                     try {
                        this.enemies[i].removed = true;
                        if (this.enemiesLeft > 0) {
                           --this.enemiesLeft;
                           // Example: a reward of 4 adds 20 to score, capped at 99999, and adds 4
                           // to energy, capped at maxEnergy.
                           this.score += 5 * this.enemies[i].reward;
                           if (this.score >= 99999) {
                              this.score = 99999;
                           }

                           this.energy += this.enemies[i].reward;
                           if (this.energy > this.maxEnergy) {
                              this.energy = this.maxEnergy;
                           }

                           if (this.enemies[i].kind == 3) {
                              // pickupCount only grows here and goes back to zero only in
                              // resetPickups, so the 10 rows of pickups limit the type 3 kills
                              // between resets.
                              ++this.pickupCount;
                              this.pickups[this.pickupCount - 1][0] = this.enemies[i].y / this.tileMap.tileHeight;
                              this.pickups[this.pickupCount - 1][1] = this.enemies[i].x / this.tileMap.tileWidth + 2;
                              this.pickups[this.pickupCount - 1][2] = 1;
                           }

                           // When the last needed kill happens before stage index 4, only waveActive
                           // is cleared. From index 4 on, the completion music plays and
                           // waveIndex goes back to 0. Stage 3 then starts the boss sequence, and
                           // any other stage sets state 3.
                           if (this.enemiesLeft == 0) {
                              if (this.waveIndex < 4) {
                                 this.waveActive = false;
                              } else {
                                 this.sound.release();
                                 this.sound.loadResource("/sound/complete.mid");
                                 this.musicLoops = 1;
                                 if (this.soundEnabled) {
                                    this.sound.play(1);
                                 }

                                 this.waveIndex = 0;
                                 if (this.stage == 3) {
                                    this.dialogueActive = true;
                                    this.leftPortrait = false;
                                    this.rightPortrait = false;
                                    this.dialoguePhase = 2;
                                 } else {
                                    this.state = 3;
                                 }

                                 this.resetTransition();
                              }

                              // The image is loaded once and kept. A failed load leaves it null,
                              // so the next wave end tries again.
                              if (this.goImage == null) {
                                 try {
                                    this.goImage = Image.createImage("/img/GO.png");
                                 } catch (Exception e) {
                                 }
                              }

                              this.goFlashing = true;
                              if (this.wavesCleared < 4) {
                                 ++this.wavesCleared;
                              }
                           }
                        }
                     } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("remove npc err");
                     }
                  }
               }
            } else if (this.enemies[i].action == 1) {
               // Idle enemies start walking on ticks that are multiples of 10.
               if (this.tick % 10 == 0) {
                  this.enemies[i].action = 2;
               }
            } else if (this.tick % 3 == 0) {
               if (this.enemies[i].windup < this.enemyStats[this.enemies[i].kind][6]) {
                  ++this.enemies[i].windup;
               } else {
                  this.enemies[i].action = 3;
                  this.enemies[i].windup = 0;
               }
            }
         }
      }

   }


    /*
     * Runs one step of grid movement for the player and the monsters of a side-scrolling level stored
     * in tileMap.tileGrid, which is indexed by world-1, stage-1, row and column. The player's position is
     * kept in map cells (playerColumn, playerRow, playerWidth). Each monster keeps pixel coordinates, and
     * its y carries a 60-pixel offset, so its map row is (y - 60) / tileMap.tileHeight. updatePlayer reads
     * the key flags, chooses a direction and passes the actual step to stepPlayerLeft or
     * stepPlayerRight. Those either move the player on screen or scroll the map through scrollX, and
     * they start a monster wave every 18 scrolled columns. The monster routines chase the player one
     * column at a time. In stages 2 and 3 of every world except 4, the player and the monsters on rows
     * under 10 are kept inside pixel bands read from scenery.stage2Band and scenery.stage3Bands.
     */

  // Tiles 0, 5 and 7 can be walked through; tile 7 finishes the level.
  private void updatePlayer() {
    if (!vaulting && (walking || vaultHeld || beingHit || dashing)) {

      // Frames cycle only when the player is not beingHit and not falling. Facing left they count down
      // 2, 1, 0, 5, and facing right they count up 4, 5, 0.
      if (walking && !beingHit && !falling) {
        if (facingLeft) {
          if (runFrame > 0)
            runFrame--;
          else
            runFrame = 5;
        } else if (runFrame > 4) {
          runFrame = 0;
        } else {
          runFrame++;
        }
      }

      if (vaultHeld) {
        // The probed cell is playerColumn + direction * (playerWidth + 2) - 1. With playerColumn 5 and
        // width 2, direction 1 probes column 8 and direction 0 probes column 4. Only tiles 2 and 6
        // start a push. blocks is indexed by tile - 2, and its entry [1] is used as the block
        // width in columns. At the left edge the probe would be column -1, so it finds no block.
        if (playerColumn + moveDir * (playerWidth + 2) - 1 >= 0
            && (tileMap.tileGrid[world - 1][stage - 1][playerRow][playerColumn + moveDir * (playerWidth + 2) - 1] == 2
            || tileMap.tileGrid[world - 1][stage - 1][playerRow][playerColumn + moveDir * (playerWidth + 2) - 1] == 6)) {

          vaultBlock[0] = (byte) playerRow;
          // With direction 1 the block column stays as probed. With direction 0 it moves left by
          // the block width: probed column 4 with a width-3 block gives 1.
          vaultBlock[1] = (byte) (playerColumn + moveDir * playerWidth + 2 * moveDir - 1
              + (moveDir - 1) * tileMap.barSizes[tileMap.tileGrid[world - 1][stage - 1][playerRow][playerColumn + moveDir * playerWidth + 2 * moveDir - 1] - 2][1]);
          vaultBlock[2] = tileMap.tileGrid[world - 1][stage - 1][playerRow][playerColumn + moveDir * playerWidth + 2 * moveDir - 1];
          vaultBlock[3] = tileMap.barSizes[tileMap.tileGrid[world - 1][stage - 1][playerRow][playerColumn + moveDir * playerWidth + 2 * moveDir - 1] - 2][1];

          // the cell behind the block has to be inside the map and free
          if (vaultBlock[1] + moveDir * vaultBlock[3] + (2 * moveDir - 1) * playerWidth >= 0
              && vaultBlock[1] + moveDir * vaultBlock[3] + (2 * moveDir - 1) * playerWidth <= 24
              && (tileMap.tileGrid[world - 1][stage - 1][playerRow][vaultBlock[1] + moveDir * vaultBlock[3] + (2 * moveDir - 1) * playerWidth] == 0
              || tileMap.tileGrid[world - 1][stage - 1][playerRow][vaultBlock[1] + moveDir * vaultBlock[3] + (2 * moveDir - 1) * playerWidth] == 5
              || tileMap.tileGrid[world - 1][stage - 1][playerRow][vaultBlock[1] + moveDir * vaultBlock[3] + (2 * moveDir - 1) * playerWidth] == 7)) {
            // The loop always finishes with vaulting set when playerWidth is 0 or more. The
            // jump itself is made by stepPlayerRight or stepPlayerLeft, which check vaulting. If
            // the tile test or the target test fails, clinging does nothing this step.
            for (byte step = 0; step < playerWidth + 1; step++) {
              if (step == playerWidth) {
                vaulting = true;
              }
            }
            return;
          }
        }
      } else if (!rightHeld && (!beingHit || hitReaction != 2) && (!facingLeft || !dashing)) {

        // run left
        if (leftHeld || beingHit && hitReaction == 1 || !facingLeft && dashing) {
          try {
            // The player stops without moving at column 0, in front of any tile other than 0, 5 or
            // 7, or once the level is finished.
            if (playerColumn - 1 < 0
                || tileMap.tileGrid[world - 1][stage - 1][playerRow][playerColumn - 1] != 0
                && tileMap.tileGrid[world - 1][stage - 1][playerRow][playerColumn - 1] != 5
                && tileMap.tileGrid[world - 1][stage - 1][playerRow][playerColumn - 1] != 7
                || onTrap) {
              return;
            }

            // In stage 2 outside world 4, the absolute column is held at the left limit of
            // stage2Band[world-1], whose pixel values are divided by tileMap.tileWidth. For example,
            // stage2Band 40..120 with tile 8 give columns 5..15. At scrollX 3 and playerColumn 2 the pin
            // sets scrollX to 5 - 2 = 3, so the player does not move. Outside the band, or on row
            // 10 and below, the player moves freely.
            if (stage == 2) {
              if (world != 4) {
                if (scrollX + playerColumn < scenery.stage2Band[world - 1][0] / tileMap.tileWidth
                    || scrollX + playerColumn + playerWidth > scenery.stage2Band[world - 1][1] / tileMap.tileWidth) {
                  stepPlayerLeft();
                } else if (playerRow >= 10) {
                  stepPlayerLeft();
                } else if (scrollX + playerColumn <= scenery.stage2Band[world - 1][0] / tileMap.tileWidth) {
                  scrollX = scenery.stage2Band[world - 1][0] / tileMap.tileWidth - playerColumn;
                } else {
                  stepPlayerLeft();
                }
              } else {
                stepPlayerLeft();
              }
            } else if (stage == 3 && world != 4) {
              if ((scrollX + playerColumn < scenery.stage3Bands[world - 1][0][0] / tileMap.tileWidth
                  || scrollX + playerColumn + playerWidth > scenery.stage3Bands[world - 1][0][1] / tileMap.tileWidth)
                  && (scrollX + playerColumn < scenery.stage3Bands[world - 1][1][0] / tileMap.tileWidth
                  || scrollX + playerColumn + playerWidth > scenery.stage3Bands[world - 1][1][1] / tileMap.tileWidth)) {
                stepPlayerLeft();
              } else if (playerRow >= 10) {
                stepPlayerLeft();
              } else if (scrollX + playerColumn >= scenery.stage3Bands[world - 1][0][0] / tileMap.tileWidth
                  && scrollX + playerColumn + playerWidth <= scenery.stage3Bands[world - 1][0][1] / tileMap.tileWidth) {
                if (scrollX + playerColumn <= scenery.stage3Bands[world - 1][0][0] / tileMap.tileWidth) {
                  scrollX = scenery.stage3Bands[world - 1][0][0] / tileMap.tileWidth - playerColumn;
                } else {
                  stepPlayerLeft();
                }
              } else if (scrollX + playerColumn >= scenery.stage3Bands[world - 1][1][0] / tileMap.tileWidth
                  && scrollX + playerColumn + playerWidth < scenery.stage3Bands[world - 1][1][1] / tileMap.tileWidth) {
                if (scrollX + playerColumn <= scenery.stage3Bands[world - 1][1][0] / tileMap.tileWidth) {
                  scrollX = scenery.stage3Bands[world - 1][1][0] / tileMap.tileWidth - playerColumn;
                } else {
                  stepPlayerLeft();
                }
              }
            } else {
              stepPlayerLeft();
            }

            // Tile 7 under the player's left cell finishes the level and sets tick back to 1.
            if (tileMap.tileGrid[world - 1][stage - 1][playerRow][playerColumn] != 7) {
              return;
            }
            onTrap = true;
            tick = 1;
            return;
          } catch (Exception e) {
            e.printStackTrace();
            return;
          }
        }

        // Up is handled only when no left run happened. The loop stops at the first blocked cell
        // above the player's width, so the row changes only when every cell is free. It then
        // moves up one row.
        if (upHeld) {
          if (playerRow - 1 >= 0) {
            for (int i = 0; i < playerWidth && (tileMap.tileGrid[world - 1][stage - 1][playerRow - 1][playerColumn + i] == 0
                || tileMap.tileGrid[world - 1][stage - 1][playerRow - 1][playerColumn + i] == 5
                || tileMap.tileGrid[world - 1][stage - 1][playerRow - 1][playerColumn + i] == 7
                || onTrap); i++) {
              if (i == playerWidth - 1) {
                playerRow--;
              }
            }
            if (tileMap.tileGrid[world - 1][stage - 1][playerRow][playerColumn] == 7) {
              onTrap = true;
              tick = 1;
              return;
            }
            return;
          }
        } else if (downHeld && playerRow < 19) {
          for (int i = 0; i < playerWidth && (tileMap.tileGrid[world - 1][stage - 1][playerRow + 1][playerColumn + i] == 0
              || tileMap.tileGrid[world - 1][stage - 1][playerRow + 1][playerColumn + i] == 5
              || tileMap.tileGrid[world - 1][stage - 1][playerRow + 1][playerColumn + i] == 7
              || onTrap); i++) {
            if (i == playerWidth - 1) {
              playerRow++;
            }
          }
          if (tileMap.tileGrid[world - 1][stage - 1][playerRow][playerColumn] == 7) {
            onTrap = true;
            tick = 1;
          }
          return;
        }

      // run right
      } else if ((tileMap.tileGrid[world - 1][stage - 1][playerRow][playerWidth + playerColumn] == 0
          || tileMap.tileGrid[world - 1][stage - 1][playerRow][playerWidth + playerColumn] == 5
          || tileMap.tileGrid[world - 1][stage - 1][playerRow][playerWidth + playerColumn] == 7) && !onTrap) {

        // This is the left-run band rule, mirrored. canFit fails once the absolute column plus the
        // width reaches the band's right limit, and scrollX is then set so the right edge rests on
        // that limit. For example, 120 / 8 = 15 with playerColumn 4 and width 2 gives scrollX 9.
        if (stage == 2) {
          if (world != 4) {
            if (scrollX + playerColumn < scenery.stage2Band[world - 1][0] / tileMap.tileWidth
                || scrollX + playerColumn + playerWidth > scenery.stage2Band[world - 1][1] / tileMap.tileWidth) {
              stepPlayerRight(waveActive);
            } else if (playerRow >= 10) {
              stepPlayerRight(waveActive);
            } else if (!canFit(scrollX + playerColumn, playerWidth, scenery.stage2Band[world - 1][1])) {
              scrollX = scenery.stage2Band[world - 1][1] / tileMap.tileWidth - playerColumn - playerWidth;
            } else {
              stepPlayerRight(waveActive);
            }
          } else {
            stepPlayerRight(waveActive);
          }
        } else if (stage == 3 && world != 4) {
          if ((scrollX + playerColumn < scenery.stage3Bands[world - 1][0][0] / tileMap.tileWidth
              || scrollX + playerColumn + playerWidth > scenery.stage3Bands[world - 1][0][1] / tileMap.tileWidth)
              && (scrollX + playerColumn < scenery.stage3Bands[world - 1][1][0] / tileMap.tileWidth
              || scrollX + playerColumn + playerWidth > scenery.stage3Bands[world - 1][1][1] / tileMap.tileWidth)) {
            stepPlayerRight(waveActive);
          } else if (playerRow >= 10) {
            stepPlayerRight(waveActive);
          } else if (scrollX + playerColumn >= scenery.stage3Bands[world - 1][0][0] / tileMap.tileWidth
              && scrollX + playerColumn + playerWidth <= scenery.stage3Bands[world - 1][0][1] / tileMap.tileWidth) {
            if (!canFit(scrollX + playerColumn, playerWidth, scenery.stage3Bands[world - 1][0][1])) {
              scrollX = scenery.stage3Bands[world - 1][0][1] / tileMap.tileWidth - playerColumn - playerWidth;
            } else {
              stepPlayerRight(waveActive);
            }
          } else if (scrollX + playerColumn >= scenery.stage3Bands[world - 1][1][0] / tileMap.tileWidth
              && scrollX + playerColumn + playerWidth < scenery.stage3Bands[world - 1][1][1] / tileMap.tileWidth) {
            if (!canFit(scrollX + playerColumn, playerWidth, scenery.stage3Bands[world - 1][1][1])) {
              scrollX = scenery.stage3Bands[world - 1][1][1] / tileMap.tileWidth - playerColumn - playerWidth;
            } else {
              stepPlayerRight(waveActive);
            }
          }
        } else {
          stepPlayerRight(waveActive);
        }

        if (tileMap.tileGrid[world - 1][stage - 1][playerRow][playerColumn] == 7) {
          onTrap = true;
          tick = 1;
          return;
        }
      }
    }
  }

  /**
   * Returns true when position + size lies strictly below limit / tileMap.tileWidth, where limit is in
   * pixels and the division rounds down. With tile 8 and limit 120, position 12 and size 2 give 14
   * < 15, which is true. Position 13 gives 15, which is false.
   */
  private boolean canFit(int position, int size, int limit) {
    if (position + size < limit / tileMap.tileWidth) {
      return true;
    }
    return false;
  }

  /**
   * Steps monster id toward the player or, when the player is within reach on the same row, sets
   * its state to 6. onRight chooses the side: true treats the monster as right of the player,
   * false as left. reach counts in tiles and width in columns.
   */
  private void approachPlayer(byte id) {
    if (enemies[id].onRight) {
      // With tile 8, playerColumn 10 and width 2, the player's right edge is at pixel 96. A monster
      // at x 120 with reach 2 gives 104 > 96, so it steps left. At x 112 it gives 96, and if it is
      // on playerRow it gets state 6.
      if (enemies[id].x - enemies[id].reach * tileMap.tileWidth > (playerColumn + playerWidth) * tileMap.tileWidth) {
        stepEnemyLeft(id);
        return;
      }
      if (enemies[id].x - enemies[id].reach * tileMap.tileWidth <= (playerColumn + playerWidth) * tileMap.tileWidth
          && enemies[id].x >= playerColumn * tileMap.tileWidth
          && enemies[id].y == playerRow * tileMap.tileHeight + 60) {
        enemies[id].action = 6;
        return;
      }
    } else {
      // From the left side, the monster steps right until its right edge plus its reach reaches
      // playerColumn. The contact test below works in columns, not pixels.
      if (enemies[id].x + enemies[id].width * tileMap.tileWidth + enemies[id].reach * tileMap.tileWidth < playerColumn * tileMap.tileWidth) {
        stepEnemyRight(id);
        return;
      }
      if (enemies[id].x / tileMap.tileWidth + enemies[id].width + enemies[id].reach >= playerColumn
          && enemies[id].x / tileMap.tileWidth <= playerColumn
          && enemies[id].y == playerRow * tileMap.tileHeight + 60) {
        enemies[id].action = 6;
      }
    }
  }

  // follows the player up or down before moving sideways
  private void chasePlayer(byte id) {
    // When the monster's row is less than playerRow, it moves down one row only if all cells across its width
    // beneath it are free and its row is under 20.
    if (enemies[id].y - 60 < playerRow * tileMap.tileHeight) {
      for (int i = 0; i < enemies[id].width
          && (tileMap.tileGrid[world - 1][stage - 1][(enemies[id].y - 60) / tileMap.tileHeight + 1][enemies[id].x / tileMap.tileWidth + i] == 0
          || tileMap.tileGrid[world - 1][stage - 1][(enemies[id].y - 60) / tileMap.tileHeight + 1][enemies[id].x / tileMap.tileWidth + i] == 5
          || tileMap.tileGrid[world - 1][stage - 1][(enemies[id].y - 60) / tileMap.tileHeight + 1][enemies[id].x / tileMap.tileWidth + i] == 7); i++) {
        if (i == enemies[id].width - 1 && (enemies[id].y - 60) / tileMap.tileHeight < 20) {
          enemies[id].y += tileMap.tileHeight;
        }
      }
      return;
    }
    // When its row is greater, the first blocked cell above ends the step and sets onRight to
    // whether x is positive. If every cell is free, the monster moves up one row.
    if (enemies[id].y - 60 > playerRow * tileMap.tileHeight) {
      for (int i = 0; i < enemies[id].width; i++) {
        if (tileMap.tileGrid[world - 1][stage - 1][(enemies[id].y - 60) / tileMap.tileHeight - 1][enemies[id].x / tileMap.tileWidth + i] != 0
            && tileMap.tileGrid[world - 1][stage - 1][(enemies[id].y - 60) / tileMap.tileHeight - 1][enemies[id].x / tileMap.tileWidth + i] != 5
            && tileMap.tileGrid[world - 1][stage - 1][(enemies[id].y - 60) / tileMap.tileHeight - 1][enemies[id].x / tileMap.tileWidth + i] != 7) {
          if (enemies[id].x > 0) {
            enemies[id].onRight = true;
            return;
          }
          enemies[id].onRight = false;
          return;
        }
        if (i == enemies[id].width - 1) {
          enemies[id].y -= tileMap.tileHeight;
        }
      }
      return;
    }
    // Horizontal chasing runs only when the monster is on the player's row.
    approachPlayer(id);
  }

  /**
   * Per-step monster update. If the cell to its left is free and the monster is not hidden, it goes
   * to chasePlayer with onRight false when x is at most one tile or the monster lies wholly
   * left of the player. Otherwise it steps one tile left with onRight true. A blocked left cell
   * makes it fall one row until y reaches screenHeight.
   */
  private void walkLeftOrChase(byte id) {
    try {
      if (tileMap.tileGrid[world - 1][stage - 1][(enemies[id].y - 60) / tileMap.tileHeight][enemies[id].x / tileMap.tileWidth - 1] == 0
          || tileMap.tileGrid[world - 1][stage - 1][(enemies[id].y - 60) / tileMap.tileHeight][enemies[id].x / tileMap.tileWidth - 1] == 5
          || tileMap.tileGrid[world - 1][stage - 1][(enemies[id].y - 60) / tileMap.tileHeight][enemies[id].x / tileMap.tileWidth - 1] == 7) {
        if (!enemies[id].hidden) {
          if (enemies[id].x > tileMap.tileWidth) {
            if (enemies[id].x + enemies[id].width * tileMap.tileWidth <= playerColumn * tileMap.tileWidth) {
              enemies[id].onRight = false;
              chasePlayer(id);
              return;
            }
            enemies[id].onRight = true;
            // The absolute pixel is scrollX * tile + x. On rows under 10 inside the band, a
            // monster at the band's left limit is pinned there. For example, limit 40, scrollX 3
            // and tile 8 give x = 40 - 24 = 16.
            if (stage == 2 && world != 4) {
              if (scrollX * tileMap.tileWidth + enemies[id].x >= scenery.stage2Band[world - 1][0]
                  && (scrollX + enemies[id].width) * tileMap.tileWidth + enemies[id].x <= scenery.stage2Band[world - 1][1]) {
                if ((enemies[id].y - 60) / tileMap.tileHeight < 10) {
                  if (scrollX * tileMap.tileWidth + enemies[id].x > scenery.stage2Band[world - 1][0]) {
                    enemies[id].x -= tileMap.tileWidth;
                    return;
                  }
                  enemies[id].x = scenery.stage2Band[world - 1][0] - scrollX * tileMap.tileWidth;
                  return;
                }
                enemies[id].x -= tileMap.tileWidth;
                return;
              }
              enemies[id].x -= tileMap.tileWidth;
              return;
            }
            // Stage 3 applies the same pin to whichever of the two stage3Bands holds the
            // monster.
            if (stage == 3 && world != 4) {
              if (scrollX * tileMap.tileWidth + enemies[id].x >= scenery.stage3Bands[world - 1][0][0]
                  && (scrollX + enemies[id].width) * tileMap.tileWidth + enemies[id].x <= scenery.stage3Bands[world - 1][0][1]
                  || scrollX * tileMap.tileWidth + enemies[id].x >= scenery.stage3Bands[world - 1][1][0]
                  && (scrollX + enemies[id].width) * tileMap.tileWidth + enemies[id].x <= scenery.stage3Bands[world - 1][1][1]) {
                if ((enemies[id].y - 60) / tileMap.tileHeight < 10) {
                  if (scrollX * tileMap.tileWidth + enemies[id].x >= scenery.stage3Bands[world - 1][0][0]
                      && (scrollX + enemies[id].width) * tileMap.tileWidth + enemies[id].x <= scenery.stage3Bands[world - 1][0][1]) {
                    if (scrollX * tileMap.tileWidth + enemies[id].x > scenery.stage3Bands[world - 1][0][0]) {
                      enemies[id].x -= tileMap.tileWidth;
                      return;
                    }
                    enemies[id].x = scenery.stage3Bands[world - 1][0][0] - scrollX * tileMap.tileWidth;
                    return;
                  }
                  if (scrollX * tileMap.tileWidth + enemies[id].x >= scenery.stage3Bands[world - 1][1][0]
                      && (scrollX + enemies[id].width) * tileMap.tileWidth + enemies[id].x <= scenery.stage3Bands[world - 1][1][1]) {
                    if (scrollX * tileMap.tileWidth + enemies[id].x > scenery.stage3Bands[world - 1][1][0]) {
                      enemies[id].x -= tileMap.tileWidth;
                      return;
                    }
                    enemies[id].x = scenery.stage3Bands[world - 1][1][0] - scrollX * tileMap.tileWidth;
                    return;
                  }
                  return;
                }
                enemies[id].x -= tileMap.tileWidth;
                return;
              }
              enemies[id].x -= tileMap.tileWidth;
              return;
            }
            enemies[id].x -= tileMap.tileWidth;
            return;
          }
          enemies[id].onRight = false;
          chasePlayer(id);
          return;
        }
        // A hidden monster stays where it is, even with a free cell to its left.
        return;
      }
      // blocked on the left: fall down
      if (enemies[id].y >= screenHeight) {
        return;
      }
      enemies[id].y += tileMap.tileHeight;
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("npc_x=" + enemies[id].x);
    }
  }

  /**
   * Steps the monster one tile right. If the cell past its right edge (x / tile + width) is
   * blocked, or the monster is hidden, it drops one row instead while y is under screenHeight.
   * Steps happen only while its right edge is left of pixel 240.
   */
  private void stepEnemyRight(int id) {
    if (tileMap.tileGrid[world - 1][stage - 1][(enemies[id].y - 60) / tileMap.tileHeight][enemies[id].x / tileMap.tileWidth + enemies[id].width] != 0
        && tileMap.tileGrid[world - 1][stage - 1][(enemies[id].y - 60) / tileMap.tileHeight][enemies[id].x / tileMap.tileWidth + enemies[id].width] != 5
        && tileMap.tileGrid[world - 1][stage - 1][(enemies[id].y - 60) / tileMap.tileHeight][enemies[id].x / tileMap.tileWidth + enemies[id].width] != 7
        || enemies[id].hidden) {
      if (enemies[id].y < screenHeight) {
        enemies[id].y += tileMap.tileHeight;
      }
    } else if (enemies[id].x + enemies[id].width * tileMap.tileWidth < 240) {
      if (stage == 2 && world != 4) {
        if (scrollX * tileMap.tileWidth + enemies[id].x >= scenery.stage2Band[world - 1][0]
            && (scrollX + enemies[id].width) * tileMap.tileWidth + enemies[id].x <= scenery.stage2Band[world - 1][1]) {
          if ((enemies[id].y - 60) / tileMap.tileHeight < 10) {
            // canFit compares the absolute column plus width with the band's right limit in
            // columns. When it fails, x is pinned so the right edge rests on the limit: limit 160,
            // scrollX 5, width 2 and tile 8 give x = 160 - 56 = 104.
            if (canFit(scrollX + enemies[id].x / tileMap.tileWidth, enemies[id].width, scenery.stage2Band[world - 1][1])) {
              enemies[id].x += tileMap.tileWidth;
              return;
            }
            enemies[id].x = scenery.stage2Band[world - 1][1] - (scrollX + enemies[id].width) * tileMap.tileWidth;
            return;
          }
          enemies[id].x += tileMap.tileWidth;
          return;
        }
        enemies[id].x += tileMap.tileWidth;
        return;
      }
      // Outside stages 2 and 3, or in world 4, no band applies.
      if (stage != 3 || world == 4) {
        enemies[id].x += tileMap.tileWidth;
        return;
      }
      // Outside both stage-3 bands, or on row 10 and below, the step is not limited.
      if ((scrollX * tileMap.tileWidth + enemies[id].x < scenery.stage3Bands[world - 1][0][0]
          || (scrollX + enemies[id].width) * tileMap.tileWidth + enemies[id].x > scenery.stage3Bands[world - 1][0][1])
          && (scrollX * tileMap.tileWidth + enemies[id].x < scenery.stage3Bands[world - 1][1][0]
          || (scrollX + enemies[id].width) * tileMap.tileWidth + enemies[id].x > scenery.stage3Bands[world - 1][1][1])) {
        enemies[id].x += tileMap.tileWidth;
        return;
      }
      if ((enemies[id].y - 60) / tileMap.tileHeight >= 10) {
        enemies[id].x += tileMap.tileWidth;
        return;
      }
      if (scrollX * tileMap.tileWidth + enemies[id].x >= scenery.stage3Bands[world - 1][0][0]
          && (scrollX + enemies[id].width) * tileMap.tileWidth + enemies[id].x <= scenery.stage3Bands[world - 1][0][1]) {
        if (canFit(scrollX + enemies[id].x / tileMap.tileWidth, enemies[id].width, scenery.stage3Bands[world - 1][0][1])) {
          enemies[id].x += tileMap.tileWidth;
          return;
        }
        enemies[id].x = scenery.stage3Bands[world - 1][0][1] - (scrollX + enemies[id].width) * tileMap.tileWidth;
        return;
      }
      if (scrollX * tileMap.tileWidth + enemies[id].x >= scenery.stage3Bands[world - 1][1][0]
          && (scrollX + enemies[id].width) * tileMap.tileWidth + enemies[id].x <= scenery.stage3Bands[world - 1][1][1]) {
        if (canFit(scrollX + enemies[id].x / tileMap.tileWidth, enemies[id].width, scenery.stage3Bands[world - 1][1][1])) {
          enemies[id].x += tileMap.tileWidth;
          return;
        }
        enemies[id].x = scenery.stage3Bands[world - 1][1][1] - (scrollX + enemies[id].width) * tileMap.tileWidth;
        return;
      }
    }
  }

  /**
   * Leftward counterpart of stepEnemyRight. A blocked left cell drops the monster one row. Only
   * a non-hidden monster whose x is past one tile moves, and the band limits pin x to the band's
   * left edge.
   */
  private void stepEnemyLeft(int id) {
    if (tileMap.tileGrid[world - 1][stage - 1][(enemies[id].y - 60) / tileMap.tileHeight][enemies[id].x / tileMap.tileWidth - 1] != 0
        && tileMap.tileGrid[world - 1][stage - 1][(enemies[id].y - 60) / tileMap.tileHeight][enemies[id].x / tileMap.tileWidth - 1] != 5
        && tileMap.tileGrid[world - 1][stage - 1][(enemies[id].y - 60) / tileMap.tileHeight][enemies[id].x / tileMap.tileWidth - 1] != 7) {
      if (enemies[id].y < screenHeight) {
        enemies[id].y += tileMap.tileHeight;
      }
    } else if (!enemies[id].hidden && enemies[id].x > tileMap.tileWidth) {
      if (stage == 2 && world != 4) {
        if (scrollX * tileMap.tileWidth + enemies[id].x >= scenery.stage2Band[world - 1][0]
            && (scrollX + enemies[id].width) * tileMap.tileWidth + enemies[id].x <= scenery.stage2Band[world - 1][1]) {
          if ((enemies[id].y - 60) / tileMap.tileHeight < 10) {
            if (scrollX * tileMap.tileWidth + enemies[id].x > scenery.stage2Band[world - 1][0]) {
              enemies[id].x -= tileMap.tileWidth;
              return;
            }
            enemies[id].x = scenery.stage2Band[world - 1][0] - scrollX * tileMap.tileWidth;
            return;
          }
          enemies[id].x -= tileMap.tileWidth;
          return;
        }
        enemies[id].x -= tileMap.tileWidth;
        return;
      }
      if (stage != 3 || world == 4) {
        enemies[id].x -= tileMap.tileWidth;
        return;
      }
      if ((scrollX * tileMap.tileWidth + enemies[id].x < scenery.stage3Bands[world - 1][0][0]
          || (scrollX + enemies[id].width) * tileMap.tileWidth + enemies[id].x > scenery.stage3Bands[world - 1][0][1])
          && (scrollX * tileMap.tileWidth + enemies[id].x < scenery.stage3Bands[world - 1][1][0]
          || (scrollX + enemies[id].width) * tileMap.tileWidth + enemies[id].x > scenery.stage3Bands[world - 1][1][1])) {
        enemies[id].x -= tileMap.tileWidth;
        return;
      }
      if ((enemies[id].y - 60) / tileMap.tileHeight >= 10) {
        enemies[id].x -= tileMap.tileWidth;
        return;
      }
      if (scrollX * tileMap.tileWidth + enemies[id].x >= scenery.stage3Bands[world - 1][0][0]
          && (scrollX + enemies[id].width) * tileMap.tileWidth + enemies[id].x <= scenery.stage3Bands[world - 1][0][1]) {
        if (scrollX * tileMap.tileWidth + enemies[id].x > scenery.stage3Bands[world - 1][0][0]) {
          enemies[id].x -= tileMap.tileWidth;
          return;
        }
        enemies[id].x = scenery.stage3Bands[world - 1][0][0] - scrollX * tileMap.tileWidth;
        return;
      }
      if (scrollX * tileMap.tileWidth + enemies[id].x >= scenery.stage3Bands[world - 1][1][0]
          && (scrollX + enemies[id].width) * tileMap.tileWidth + enemies[id].x <= scenery.stage3Bands[world - 1][1][1]) {
        if (scrollX * tileMap.tileWidth + enemies[id].x > scenery.stage3Bands[world - 1][1][0]) {
          enemies[id].x -= tileMap.tileWidth;
          return;
        }
        enemies[id].x = scenery.stage3Bands[world - 1][1][0] - scrollX * tileMap.tileWidth;
        return;
      }
    }
  }

  // moves the player on screen when stayOnScreen is set, otherwise scrolls the map
  private void stepPlayerRight(boolean stayOnScreen) {
    // Nothing moves once playerColumn + playerWidth reaches 24.
    if (!dashing)
      poseFrame = 0;
    if (playerColumn + playerWidth < 24) {
      // A door jump skips the block plus the player's own width. For example, playerColumn 10, block
      // width 3 and playerWidth 2 give 15, clamped so the right edge stays at 24.
      if (vaulting) {
        playerColumn += tileMap.barSizes[vaultBlock[2] - 2][1] + playerWidth;
        if (playerColumn + playerWidth >= 24)
          playerColumn = 24 - playerWidth;
        // collectPickups runs after every kind of move, so coins next to the new position are
        // collected.
        collectPickups(moveDir);
        return;
      }
      if (stayOnScreen) {
        playerColumn++;
        collectPickups(moveDir);
        return;
      }
      // Scrolling leaves playerColumn unchanged.
      scrollX++;
      if (world == 4) {
        if (floorShift < 46)
          floorShift++;
        else
          floorShift = 0;
      }
      collectPickups(moveDir);
      // applyMapBars is called only on this scrolling path.
      applyMapBars();

      // a new wave of monsters every 18 columns
      if (scrollX % 18 == 0 && !waveActive) {
        // waveActive prevents a second spawn at the same scrollX. It also stops further
        // scrolling, because updatePlayer passes it in as stayOnScreen.
        waveActive = true;
        // With waveSizes {3, 4, ...} and waveIndex 0, spawnRow grows by 3, waveIndex becomes 1
        // and enemiesLeft becomes 4. At waveIndex 4 the index wraps to 0 while spawnRow and enemiesLeft
        // keep their values.
        if (waveIndex < 4) {
          spawnTimer = 0;
          spawnRow += waveSizes[waveIndex];
          waveIndex++;
          enemiesLeft = waveSizes[waveIndex];
        } else {
          waveIndex = 0;
        }
        spawnNpcs(world, stage, waveIndex);
      }
    }
  }

  // picks up the coins the player touches and refills energy
  private void collectPickups(byte dir) {
    // Only the first pickupCount entries are checked, and collected ones (flag 0) are skipped. With
    // dir 1 the coin must be in column playerColumn + playerWidth; with dir 0 it must be in column
    // playerColumn - 1. Its row must equal playerRow + 60 / tileMap.tileHeight.
    for (int i = 0; i < pickupCount; i++) {
      if (pickups[i][2] != 0 && playerColumn + dir * playerWidth == pickups[i][1] + 1 - dir
          && playerRow + 60 / tileMap.tileHeight == pickups[i][0]) {
        // The coin is removed even when energy is already full. Energy 18 of 20 becomes 23 and is
        // then cut back to 20.
        if (energy < maxEnergy) {
          energy += 5;
          if (energy > maxEnergy)
            energy = maxEnergy;
        }
        pickups[i][2] = 0;
      }
    }
  }

  private void stepPlayerLeft() {
    // Nothing moves once the player is at column 0.
    if (!dashing)
      poseFrame = 8;
    if (playerColumn > 0) {
      if (vaulting) {
        // A door jump to the left is clamped at column 0. For example, playerColumn 10, block width 3
        // and width 2 give 5.
        playerColumn -= tileMap.barSizes[vaultBlock[2] - 2][1] + playerWidth;
        if (playerColumn < 0)
          playerColumn = 0;
        collectPickups(moveDir);
        return;
      }
      playerColumn--;
      collectPickups(moveDir);
      return;
    }
    // waveActive is cleared only at the left edge with enemiesLeft 0, which lets stepPlayerRight
    // scroll the map again.
    if (enemiesLeft == 0) {
      waveActive = false;
      playerColumn = 0;
    }
  }

    /*
     * A MIDP Canvas that turns key events into changes of a byte-coded screen state and a set of
     * shared movement and combat flags. keyPressed (and keyRepeated, which forwards to it) sends
     * number keys and game actions to onSelect, moveUp, moveDown, moveLeft and moveRight. Each of
     * these branches on state: 0 is the title, 1 the menu, 2 play, 8 a scrolling text page, and 4, 5
     * and 7 are the other screens handled here. In play they set flags such as walking, dashing,
     * punching or vaultHeld; in the boss fight onSelect counts dialogueLine presses through three phases.
     * setSoftKey keeps at most one OK and one BACK command on screen, and saveProgress stores the
     * furthest world and stage reached in recordStore.
     */
    
    /**
     * Slows the speed by one step per call down to a floor, where speed is a delay-like value that
     * only ever shrinks here. The floor depends on the stage. On stage 1 or in world 4 it is 10,
     * and a value below 10 is raised to 10. Elsewhere it is 5 while the tile window
     * [scrollX+offset, scrollX+offset+span] lies inside a pixel range taken from scenery and converted
     * to tiles by dividing by tileMap.tileWidth, and 10 when the window sticks out. For example,
     * speed 12 on stage 1 gives 11, and speed 7 gives 10.
     */
    private int adjustSpeed(int speed, int offset, byte span) {
        if (stage == 1 || world == 4) {
            if (speed > 10) {
                speed--;
            } else {
                speed = 10;
            }
        } else if (stage == 2) {
            // Stage 2 has one range. With a 16-pixel tile and a range of 64..320 it covers tiles
            // 4..20, so a window at 6..9 lies inside and may drop to 5.
            if (scrollX + offset < scenery.stage2Band[world - 1][0] / tileMap.tileWidth
                    || scrollX + offset + span > scenery.stage2Band[world - 1][1] / tileMap.tileWidth) {
                if (speed > 10) {
                    speed--;
                }
            } else if (speed > 5) {
                speed--;
            }
        } else if (scrollX + offset < scenery.stage3Bands[world - 1][0][0] / tileMap.tileWidth
                || scrollX + offset + span > scenery.stage3Bands[world - 1][0][1] / tileMap.tileWidth) {
            if (scrollX + offset < scenery.stage3Bands[world - 1][1][0] / tileMap.tileWidth
                    || scrollX + offset + span > scenery.stage3Bands[world - 1][1][1] / tileMap.tileWidth) {
                if (speed > 10) {
                    speed--;
                }
            } else if (speed > 5) {
                speed--;
            }
        } else if (speed > 5) {
            speed--;
        }
        return speed;
    }

    public final void keyPressed(int keyCode)
    { if (keyCode == KEY_NUM5) {	
            onSelect();
        } else if (keyCode == KEY_NUM2) {	
            moveUp();
        } else if (keyCode == KEY_NUM8) {	
            moveDown();
        } else if (keyCode == KEY_NUM4) {	
            moveLeft();
        } else if (keyCode == KEY_NUM6) {	
            moveRight();
        } else if (keyCode == KEY_NUM0) {	
            // An attack costs 5 energy. Because the test is strictly greater than 5, a player with
            // exactly 5 energy can't attack.
            if (energy > 5 && !vaultHeld && !falling && !beingHit) {
                if (!respawning) {
                    energy -= 5;
                    beaming = true;
                }
            }
        } else if (keyCode == KEY_NUM1) {	
            if (facingLeft) {
                vaultHeld = true;
            }
        } else if (keyCode == KEY_NUM3) {	
            if (!facingLeft) {
                vaultHeld = true;
            }
        } else if (keyCode == KEY_STAR) {	
            // In the menu the sound toggle is a menu item, so the star key does nothing there.
            if (state != 1) {
                soundEnabled = !soundEnabled;
                if (soundEnabled) {
                    sound.play(musicLoops);
                } else {
                    sound.stop();
                }
            }
        } else if (keyCode == KEY_POUND) {	
            // A burst costs a third of maxEnergy, rounded down by integer division. With maxEnergy
            // 90 it needs at least 30 energy and takes 30.
            if (energy >= maxEnergy / 3 && !vaultHeld && !falling && !beingHit && !respawning
                    && !beaming && !walking) {
                energy -= maxEnergy / 3;
                burstActive = true;
            }
        } else {
            // Keys not matched above fall back to getGameAction, so a direction pad reaches the
            // same handlers as the number keys.
            int gameAction = getGameAction(keyCode);
            if (gameAction == FIRE) {				
                onSelect();
            } else if (gameAction == UP) {			
                moveUp();
            } else if (gameAction == DOWN) {		
                moveDown();
            } else if (gameAction == LEFT) {		
                moveLeft();
            } else if (gameAction == RIGHT) {
                moveRight();
            }
        }
    }

    public final void keyRepeated(int keyCode) 
    {
        // Forwarding keeps a held key moving the cursor, the scroll or the player, and lets it
        // keep firing attacks while energy lasts.
        keyPressed(keyCode);
    }
    
    public final void keyReleased(int keyCode) 
    {
        // Releasing any key clears every held-direction flag together with walking and vaultHeld,
        // so the player stops even if another key is still down.
        leftHeld = false;   
        rightHeld = false;  
        upHeld = false;                        
        downHeld = false;    

        walking = false;           
        vaultHeld = false;
        
        // The value depends only on facing: 5 when facing left, 0 when facing right.
        if (facingLeft) {
            runFrame = 5;
        } else {
            runFrame = 0;
        }
    }
    
    private void onSelect()
    {
        if (state == 0)
        { 
          // Title images are released before the menu opens, and the menu music plays only if
          // sound is already on.
          releaseSplashImages();
          state = 1;             
          setSoftKey(0, "Đồng Ý");
          setSoftKey(1, "Thoát");
          if (soundEnabled) {
            sound.play(1);
          }
        }
        else if (state == 1)
        { 
          switch (menuIndex) {
            case 0:		
                // Item 0 restarts from world 1 stage 1. Item 1 skips this reset and keeps the
                // current world and stage. Both reset the game, give 5 lives and move to state 9
                // with backToMenu cleared.
                world = 1;
                stage = 1;        
                resetGame();
                lives = 5;
                state = 9;   
                sound.release();
                setSoftKey(0, "");  
                setSoftKey(1,"");        
                backToMenu = false;
                releaseTitleImages();
                break;
            case 1:		
                resetGame();
                lives = 5;
                state = 9;
                sound.release();
                backToMenu = false;
                releaseTitleImages();
                setSoftKey(0, ""); 
                setSoftKey(1,"");
                break;								
            case 2:			
                soundEnabled = !soundEnabled;				
                if (soundEnabled) {
                    sound.play(1);
                } else {
                    sound.stop();
                }
                // Re-derives menuStrip so the menu hint follows the new sound setting.
                updateMenuStrip();
                break;
            case 3:	
                showText(texts.get("explain.show"), defaultFont);
                // The text page always opens at its top.
                textPosition = 0;		                
                setSoftKey(0, "Tùy Chọn");	   
                setSoftKey(1,"");
                state = 8;
                break;
            case 4:		
                setSoftKey(0, "Đồng Ý");
                setSoftKey(1,"Quay Lại");
                exitFrom = 1;
                state = 7;
                break;
          }
        }
        else if (state == 2) {
            if (dialogueActive) { // check combo hit boss based on world
                dialogueLine++;
                // Each press in a boss fight bumps dialogueLine. The phase ends on the first press that
                // takes dialogueLine past that phase's limit for the current world.
                textBuffer = null;
                int maxCombo = 0; // number of presses that finishes the current phase
                if (dialoguePhase == 0) {
                    switch (world) {
                        case 1:
                            // Phase 0 limits are 4, 3, 2 and 1 for worlds 1 to 4. In world 1,
                            // presses 1 to 4 only flip the portrait flags, and press 5 ends the
                            // phase. A world outside 1..4 leaves maxCombo at 0, so its first press
                            // ends the phase.
                            maxCombo = 4;
                            break;
                        case 2:
                            maxCombo = 3;
                            break;
                        case 3:
                            maxCombo = 2;
                            break;
                        case 4:
                            maxCombo = 1;
                            break;
                    }
                    if (dialogueLine > maxCombo) {
                        dialogueActive = false;
                        dialoguePhase = 1;
                        dialogueLine = 0;
                        return;
                    } else if (dialogueLine % 2 == 0) {
                        // The portrait pattern alternates with the parity of dialogueLine. Worlds 1 and 2
                        // show leftPortrait on even counts, while worlds 3 and 4 show it on odd
                        // counts.
                        if (world == 1 || world == 2) 
                        {
                            rightPortrait = false;
                            leftPortrait = true;
                        } else 
                        {
                            rightPortrait = true;
                            leftPortrait = false;
                        }
                    } else 
                    {
                        if (world == 3 || world == 4) {
                            rightPortrait = false;
                            leftPortrait = true;
                        } else 
                        {
                            rightPortrait = true;
                            leftPortrait = false;
                        }
                    }
                } 
                else if (dialoguePhase == 1) // check combo hit boss based on world
                {
                    switch (world) {
                        case 1:
                            maxCombo = 1;
                            break;
                        case 2:
                            maxCombo = 1;
                            break;
                        case 3:
                            maxCombo = 2;
                            break;
                        case 4:
                            // World 4 has a limit of 0 in phase 1, so its first press already
                            // moves on to phase 2.
                            maxCombo = 0;
                            break;
                        default:
                            break;
                    }
                    if (dialogueLine > maxCombo) {                                      
                        // Leaving phase 1 starts the boss music if sound is on, marks musicLoops as
                        // -1 and drops the backdrop and effect images.
                        if (soundEnabled)
                            sound.play(-1);
                        musicLoops = -1;
                        dialogueActive = false;
                        dialoguePhase = 2;
                        dialogueLine = 0;
                        furyLarge = null;
                        sharpImage = null;
                        rexImage = null;
                        voidoidImage = null;
                        return;
                    }
                } 
                else if (dialoguePhase == 2) {                
                    // The fourth press in phase 2 ends the fight: progress is saved, waveIndex
                    // resets and state becomes 3.
                    if (dialogueLine > 3) {
                        dialoguePhase = 0;
                        dialogueLine = 0;
                        saveProgress();
                        waveIndex = 0;
                        state = 3;
                        return;
                    } 
                    else if (dialogueLine % 2 == 0)
                    { 
                        rightPortrait = true;
                        leftPortrait = false;
                    } else 
                    {
                        rightPortrait = false;
                        leftPortrait = true;
                    }
                }
            } 
            else if (!beaming && !falling && !beingHit && !respawning) 
            {
                // Outside a boss fight, select only queues an action, and only while the player is
                // free to act.
                punching = true;
            }
        } 
        else if (state == 5 || state == 4) 
        {
          // Reloads the menu music before going to state 9, and sets backToMenu back to true, unlike
          // the new-game paths above.
          sound.release();
          sound.loadResource("/sound/menu.mid");
          state = 9;
          backToMenu = true;
        }
    }

    public final void hideNotify()
    {
    }

    public final void showNotify()
    {
    }

    /**
     * Maps a menu position to a hint slot, where the sound item takes two slots (2 for on, 3 for
     * off). Items 3 and 4 therefore shift to 4 and 5, giving six slots.
     */
    private void updateMenuStrip() {
        if (menuIndex < 2) {
            menuStrip = menuIndex;
        } else if (menuIndex == 2) { // SOUND
            if (soundEnabled) {
                menuStrip = 2;
            } else {
                menuStrip = 3;
            }
        } else {
            menuStrip = (byte) (menuIndex + 1);
        }
    }

    private void moveLeft()
    {
        // Clearing rightTaps resets the right-tap counter, so a double tap needs two presses of the
        // same direction.
        rightTaps=0;
        if (state == 0)
        { 
          // On the title screen, left and right only flip the flag; the music isn't started or
          // stopped here.
          soundEnabled = !soundEnabled;
        }
        else if (state == 1)
        {
          if (menuIndex > 0) 
          {
            menuIndex--;
            updateMenuStrip();
          }
          else
          {
            // Wrapping to the last item sets menuStrip to 5 directly, the same value
            // updateMenuStrip gives for item 4.
            menuIndex = 4;
            menuStrip = (byte) (menuIndex+ 1);
          }
        }
        else if(!vaulting  && !beingHit  && !beaming && !dialogueActive && !falling && !respawning && !dashing && !onTrap)
        {
          // When the player faces right, the first left tap only records a time. A second tap
          // within 300 ms starts a dash with hitStep 0. A slower second tap leaves leftTaps at
          // 2, and the block below then turns the player left.
          if(!facingLeft)
          {
            // a second tap within 300 ms starts a dash
            if(leftTaps==0)
            {
              startTime=System.currentTimeMillis();
              leftTaps++;
            }
            else if(leftTaps==1)
            {
              lastTime=System.currentTimeMillis();
              leftTaps++;
              if(lastTime - startTime< 300)
              {
               dashing=true;
               hitStep=0;
               leftTaps=0;
              }
              startTime=0;
              lastTime=0;
            }
            else
            {
              leftTaps=0;
            }
            // dashing is known to be false before this branch, so the test fails only when this
            // same tap has just started a dash.
            if(leftTaps==2 && !dashing)
            {
              leftHeld=true;
              walking=true;
              poseFrame=8;
              vaultStep=0;
              moveDir=0;
              facingLeft=true;
              vaultStep=3;
              leftTaps=0;
            }
          }
          else
          {
           leftHeld=true;
           walking=true;
           poseFrame=8;
           vaultStep=0;
           moveDir=0;
           facingLeft=true;
           vaultStep=3;
           leftTaps=0;
          }
        }		
        // These resets run in every state, including the title and the menu, and end any queued
        // action or jump. The frame is the rest frame of the way the player now faces.
        punching = false;
        punchLanded = false;
        poseFrame = (byte) (facingLeft ? 8 : 0);
        rightHeld = false;   
        upHeld = false;                                      
        downHeld = false;   
    }

    private void moveRight()
    {
        // Clearing leftTaps resets the left-tap counter, which mirrors what moveLeft does with
        // rightTaps.
        leftTaps=0;
        if (state == 0)
        { 
          soundEnabled = !soundEnabled;
        }
        else if (state == 1)
        {
          if (menuIndex < 4) 
          {
            menuIndex++;
            updateMenuStrip();
          }
          else
          {
            // Wrapping from the last item back to the first, where menuStrip equals menuIndex.
            menuIndex = 0;
            menuStrip = 0;
          }
        }
        else if(!vaulting  && !beingHit  && !beaming && !dialogueActive && !falling && !respawning && !dashing && !onTrap)
        { 
          // A mirror of the left double tap. Facing left, a second right tap within 300 ms dashes
          // with hitStep 3, and a slower one turns the player right.
          if(facingLeft)
          {
            // a second tap within 300 ms starts a dash
            if(rightTaps==0)
            {
              startTime=System.currentTimeMillis();
              rightTaps++;
            }
            else if(rightTaps==1)
            {
              lastTime=System.currentTimeMillis();
              rightTaps++;
              if(lastTime - startTime< 300)
              {
               dashing=true;
               hitStep=3;
               rightTaps=0;
              }
              startTime=0;
              lastTime=0;
            }
            else
            {
              rightTaps=0;
            }
            if(rightTaps==2 && !dashing)
            {
              rightHeld=true;
              walking=true;
              poseFrame=0; 
              facingLeft=false;
              vaultStep=0;
              moveDir=1;
              rightTaps=0;
            }
          }
          else
          { 
           rightHeld=true;
           walking=true;
           poseFrame=0; 
           facingLeft=false;
           vaultStep=0;
           moveDir=1;
           rightTaps=0;
          }
        }		
        punching = false;
        punchLanded = false;
        poseFrame = 0;
        leftHeld = false;  
        upHeld = false;                                    
        downHeld = false;   
    }

    private void moveUp()
    {
        if (state == 1)
        {
          // In the menu, up and down only set held flags (upHeld, downHeld); menuIndex isn't
          // changed here.
          upHeld = true;
        }
        else if (state == 8)
        {
          if(textPosition>0)
          {
            textPosition--;
          }
        }
        else if (state == 2)
        {
          // In play, up sets its held flag only when nothing blocks movement. The bobOffset change
          // below also runs during a boss fight, which blocks this branch.
          if(!punching && !vaulting && !beingHit && !beaming && !dialogueActive && !falling && !respawning && !onTrap)
           {
            upHeld = true;
            walking = true;
            punching = false;
            punchLanded = false;
            poseFrame = 0;
           }
           if(dialogueActive && bobOffset > 0)
           {
            // During a boss fight, up and down move bobOffset and keep it within 0..3.
            bobOffset--;
           }
        }
        leftHeld = false;  
        rightHeld = false;          
        downHeld = false;   
    }

    private void moveDown()
    {
        if (state == 1)
        {
          downHeld = true;
        }
        else if (state == 8) 
        {
          // Scrolling stops once textPosition reaches textLines-6. With textLines 10 it can go down
          // to 4, and with textLines 6 or less it can't move down at all.
          if(textPosition<textLines-6)
          { 
            textPosition++;
          }
        } 
        else if (state == 2) 
        {
          if(!punching && !vaulting && !beingHit && !beaming && !dialogueActive && !falling && !respawning && !onTrap)
           {
            downHeld = true;
            walking = true;
            punching = false;
            punchLanded = false;
            poseFrame = 0;
           }
           if(dialogueActive && bobOffset < 3)
           {
            bobOffset++;
           }
        }
        leftHeld = false;  
        rightHeld = false;   
        upHeld = false;                          
    }
    
    private void saveProgress() {
        StringBuffer buffer = new StringBuffer();
        try {
            System.out.println("lv=" + stage);
            System.out.println("bestLV=" + bestStage);
            // Progress is compared world first, then stage. With world 2 stage 1 against a best of
            // world 1 stage 4, the new value wins.
            if (world > bestWorld || (world == bestWorld && stage > bestStage)) {
                bestWorld = world;
                bestStage = stage;
                // The two bytes are appended as decimal numbers with no separator, so world 2
                // stage 3 is stored as "23".
                buffer.append(bestWorld);
                buffer.append(bestStage);
                recordStore.put("fury", buffer.toString());
            }
        } catch (Exception exception) {
            System.out.println("write result fail");
            exception.printStackTrace();
        }
    }

    /**
     * Key 0 is the OK command with priority 1, and key 1 is the BACK command with priority 2. A
     * null or empty label removes the command. The same label leaves it alone, and a new label
     * replaces it, because a MIDP Command's label can't be changed after it is created.
     */
    private void setSoftKey(int key, String label)
    {
        if(key == 0)
        {
          if (label == null || label.equals("")) {
            if (okCommand != null) {
              removeCommand(okCommand);
            }
            okCommand = null;
            return;
          }
          else if (okCommand == null) {
            okCommand = new Command(label, Command.OK, 1);
            addCommand(okCommand);
          } 
          else if (!okCommand.getLabel().equals(label)) 
          {
            removeCommand(okCommand);
            okCommand = new Command(label, Command.OK, 1);
            addCommand(okCommand);
          }
        }
        else if(key == 1)
        {
          if (label == null || label.equals(""))
          {
            if (backCommand != null)
            {
              removeCommand(backCommand);
            }
            backCommand = null;
            return;
          }
          else if (backCommand == null)
          {
            backCommand = new Command(label, Command.BACK, 2);
            addCommand(backCommand);
          }
          else if (!backCommand.getLabel().equals(label))
          {
            removeCommand(backCommand);
            backCommand = new Command(label, Command.BACK, 2);
            addCommand(backCommand);
          }
        }
    }
  }
