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
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Because the class is final and not abstract, the language requires it to define run() for
 * Runnable and commandAction(Command, Displayable) for CommandListener, so one object can serve as
 * a thread body and as its own command listener.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    // Application States
    private byte state = -2;
    private boolean running;
    /**
     * The level starts at 1, not 0. Progress fields such as world, stage, phase and bestLevel
     * below also start at 1.
     */
    private int level = 1; 

    // Animation Timers
    private int blinkTimer3 = 0;
    private int counter = 0;

    // Screen Dimensions
    private int screenWidth = this.getWidth();
    private int screenHeight = this.getHeight();
    /**
     * This initializer depends on screenWidth and screenHeight being declared above it, because
     * Java runs field initializers in declaration order. For a 240 by 320 screen it gives (320 -
     * 240) / 2 = 40. On a landscape screen it is negative, since integer division truncates toward
     * zero, so 320 by 240 gives -40.
     */
    private int offsetY = ((this.screenHeight - this.screenWidth) / 2);
    private int scrollOffset = 0;

    // Game Flags
    private boolean gameOver = false;
    private boolean initialized = false;
    boolean active = true;
    byte mode = 0; 
    private boolean dirty = false;
    private boolean downHeld = false;
    private boolean fastDrop = false;
    private boolean isSpecial = false;

    // Cursor Position & Timing
    private byte cursorX;
    private byte cursorY;
    private long startTime;
    private long lastTime;
    private long elapsed;
    private boolean active2; 
    private boolean facingLeft; 
    private boolean bossActive;

    // Fonts
    private Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Font defaultFont = Font.getDefaultFont();
    private StringTable screen;

    private byte bossPhase; 
    private byte bonusCount; 
    private byte aimX; 
    private byte aimY; 
    
    // Score & Input
    private int score;
    private boolean confirmed;

    // Images (HUD & UI)
    private Image hpBarImage; 
    private Image digitImage;
    private int barWidth;
    private int barHeight;
    private int cursorStep;

    // Utility Classes
    private Random random = new Random();
    
    // Game Progress
    public byte world = 1;
    public byte stage = 1;    
    private byte phase = 1;      
    private byte bestLevel = 1;

    /**
     * The tile map, HUD image holder and sound player (below) are all created eagerly with the
     * canvas, so they are never null, unlike the image and array fields that are left unset.
     */
    private TileMap tileMap = new TileMap();

    private GameImages hud = new GameImages();

    private byte animFrame = 0;
    private byte animPhase = 0;
    private byte hitCount = 0;
    private byte bonusTimer = 0;

    private byte blinkTimer = 0;
    private byte animFrame2 = 0;
    private boolean flashing = false; 
    private byte ammo = 0;        
    private byte exitCode = 0;   
    private byte comboCount = 0;
    private byte effectFrame = 0;

    private boolean attract;

    // Commands
    private Command okCommand;
    private Command backCommand;

    // More Images (UI Backgrounds, Icons)
    private Image bannerImage;
    private Image backgroundImage;

    private Image bubbleDownImage; 
    private Image bubbleLeftImage; 
    private Image bubbleRightImage; 

    private Graphics bufferGraphics;

    private int blockCount;

    private Image backImage;

    /**
     * This array is created with two slots, but both stay null until images are stored in them.
     */
    private Image[] digitImages = new Image[2];

    private Image iconImage;
    private Image arrowImage; 

    private Image buttonImage; 
    private int menuY; 
    private boolean animating;
    private byte fadeStep = 0; 

    private boolean soundEnabled2 = true; 
    private boolean vibrate = false; 

    private Image cloudImage; 
    private Image groundImage;  

    private int menuWidth;
    private int menuHeight;

    private Image pointImage; 

    // Options / Menu State
    private byte menuIndex; 
    private byte hintIndex;

    private byte blinkOn;

    // Sound System
    private boolean soundEnabled;
    
    /**
     * The sound player exists from construction, whatever the values of soundEnabled or
     * soundEnabled2 are.
     */
    private MidiPlayer sound = new MidiPlayer(); 

    private byte musicTrack;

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
    private int combo; 

    private Image furyLogo;
    private Image rockImage;

    private Image gemImage;
    private Image doorImage;
    private Image keyImage;

    private Image heartImage; 
    private Image bombImage;    
    private Image bigGun;        
    private Image arrowUpImage;  
    private Image arrowDownImage; 
    private Image buttonOkImage; 
    private Image buttonBackImage; 
    private Image bannerImage2;
    private Image blueBg;        
    private Image hpBg;          
    private Image hudBg;         
    private Image borderImage;  

    private int textPosition = 0;
    private StringBuffer textBuffer;
    private TextLayout speechBox;    

    private byte bobOffset;
    private int bestScore;
    private int brickHeight;

    /**
     * The array is allocated as 10 rows of 4 ints, all zero, so only its shape is fixed here.
     * Index 10 or higher in the first dimension, or 4 or higher in the second, throws
     * ArrayIndexOutOfBoundsException.
     */
    private int[][] cellBounds = new int[10][4];
    
    /**
     * The array holds 15 ints, all starting at 0, so valid indexes run from 0 to 14.
     */
    private int[] enemyX = new int[15];

    private boolean flashing2;
    private byte blinkTimer2; 
    private Image gameOverImage;

    /**
     * Like digitImages, this has two slots that stay null until images are assigned.
     */
    private Image[] pulseImages = new Image[2];
    
    private byte bossPhase2; 
    /**
     * This four-level array is null until it is assigned. Each inner level may have its own
     * length, so code reading it must not assume rectangular dimensions.
     */
    private int[][][][] frameTable;

    private boolean paused;

    private byte enemyCount; 
    private int[][] collisionGrid;

    private Image[] moveImages; 
    private Image[] idleImages; 
    private Image[] attackImages; 
    private Image[] hurtImages; 
    private Image[] buttonImages; 
    private Image[] dieFrames;
    private Image[] iconImages;
    private int frameCount;
    
    private Image[] backdropImages; 
    private Image[] attackFrames; 
    private byte bossPhaseA; 
    private byte bossPhaseB; 

    private Image healthBar; 

    // Game Objects
    private Cell[] enemies;
    private byte[] enemyTimers; 
    private byte[] enemyFlags; 
    private byte[] enemyFrames; 
    private byte attackPhase;
    private byte bossPose;    
    private byte[] deadTimers;
    private byte stageIndex;
    private byte doorStep2;

    private byte ammo2;

    private byte[] cellTypes; 
    
    private byte npcOffset; 
    private byte currentStep;  
    
    private byte effectCount;   

    private Image effectImage;
    private int[][] effects;

    private Image barImage; 
    private Image barFillImage; 

    private Image animImage; 

    private Image jumpImage; 

    private Image byAttackImage; 
    private Image rengImage;    
    private Image itemImage;

    private Image headImage; 
    private Image frisbeeImage;

    private Image[] animFrames;

    private Image bulletImage2; 

    // Player State
    private byte blinkStep; 
    private boolean flickerDone;
    private boolean blink; 
    private int flickerCount;
    private boolean actionQueued; 

    private boolean isJumping;
    private boolean doorOpening;
    private boolean busy;
    private byte actionType;
    private boolean attacking;
    private boolean dashing;
    private boolean goalReached;
    private boolean blinkState;
    private byte cameraMode;  
    private boolean burstActive;     
    private boolean climbing;
    private boolean falling;
    private boolean isPlanted;
    private boolean cutscene;

    /**
     * Lives is a byte, so it holds at most 127 and wraps to -128 if it is incremented past that.
     */
    private byte lives;       
    private int maxEnergy; 
    private int energy; 
    
    private int camZ;
    private byte attackPhase2;
    private byte attackRange; 
    private int score2;
    private byte alertLevel; 
    private int deathTimer; 
    private boolean isPaused;
    private byte[] collisionInfo;
    private int enemyLeft;

    private int enemyRight;
    private int enemyTop;
    private int crouchHeight;
    private int byAttackHeight;
    private int manRestHeight;
    private int manRestHalfWidth;
    private int baseY; 
    private int scrollX;
    private int animCounter;
    private boolean hitFlag; 

    private int cameraX;
    private int attackRow;
    private byte attackRange2; 
    private byte bounceCount;
    private byte animTick; 
    private byte animFrame3;

    private byte doorStep;
    private byte attackStep;

    private byte difficulty;
    /**
     * The save database starts as null, unlike the helpers created above, so it must be assigned
     * before it is used.
     */
    private SaveDatabase recordStore;
  }
