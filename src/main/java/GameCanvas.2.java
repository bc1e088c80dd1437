/*
 * Builds the main screen of a MIDP game: a Canvas that is also the Runnable for a thread running
 * this object and the CommandListener for its own commands. The constructor fills two fixed
 * tables, mapData and origin, and sizes the per-slot image and state arrays. It then opens the
 * save store and, in a fixed order, starts a FrameThread, loads images, calls resetRound and
 * resetGame, forces gameState to -2, and registers itself for commands. After that it marks itself
 * initialized, loads a string table, and last starts a thread on itself. All state lives in
 * instance fields shared by the constructor, both threads and the command callbacks, so the order
 * of these steps decides what each thread can see.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

/**
 * Màn hình chính của game — kế thừa Canvas, implement Runnable và CommandListener.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {


    private byte         gameState      = -2;
    private boolean      gameRunning    = false;
    private int          levelNumber    = 1;
    /**
     * Read through getHeight while field initializers run, which is before the constructor body.
     * Java runs initializers top to bottom, so groundY can use this value only because it is
     * declared later; moved above this line, it would read 0.
     */
    private int          canvasHeight   = getHeight();
    /**
     * Becomes true only after every step from starting FrameThread through setCommandListener has
     * completed without an exception. If any of those steps throws, for example a missing image,
     * it stays false and the thread on this object is never started.
     */
    private boolean      initialized    = false;
    boolean      active         = true;
    byte  stageNo           = 0;

    /**
     * Stays null until near the end of construction, when it is loaded from /data/speak.txt. It
     * also stays null if any earlier step in the guarded block throws, since that skips the load.
     */
    private StringTable  notepad;               
    public byte          gameDifficulty = 1;    
    private Image        background;            
    /**
     * Holds two entries, filled from /img/logo_0.png and /img/logo_1.png by the loop in the
     * constructor; the loop bound of 2 must match this length.
     */
    private Image[]      numberImages   = new Image[2];
    private int[][][][]  mapData;
    private boolean      gamePaused     = false;
    private byte         itemCount      = 10;
    private int[][]      origin;

    private Image[]      poseRun;
    private Image[]      poseStand;
    private Image[]      poseSpecial;
    private Image[]      poseHurt;
    private Image[]      cursorImages;
    private Image[]      poseDie;
    private Image[]      signImages;
    private int          actionPoints = 40;
    private Image[]      hillImages;
    private Image[]      poseBullet;
    private Cell[]       actor;
    private byte[]       itemTimers;
    private byte[]       itemFrames;
    private byte[]       stateFrames;
    private byte         hitSequence    = 1;
    private byte         bounceLevel    = 1;
    private byte[]       prevWallIdx;
    private byte         currentWallFlag = 18;
    private byte[]       wallFlags;
    /**
     * Allocated in the constructor as 10 rows of three ints each, the same row width as the
     * entries of mapData.
     */
    private int[][]      wallData;    
    private Image[]      riverAnim;
    private byte         actionState    = 0;
    private boolean      enemyActive    = false;
    private boolean      waveActive   = false;
    private boolean      roundFinished   = false;
    private boolean      isBlinking    = false;
    private byte         lives         = 5;
    private int          deathTimer = 0;
    private byte[]       playerInfo          = new byte[4];
    /**
     * Derived from canvasHeight minus 60, 85 and 15, which is 160 in all. On a 320-pixel-high
     * canvas it is 160; on a 208-pixel one it is 48. It is computed once, when the object is
     * built.
     */
    private int          groundY        = canvasHeight - 60 - 85 - 15;
   
    private byte         bisheng        = 0;
    private SaveDatabase db;


    public GameCanvas(Display disp) {
        // Four groups of three tables each; every table is a list of three-int rows, with real
        // rows first and the remainder padded with {-1, -1, -1}. The padding is not uniform: the
        // first table of the first group has 22 real rows and 8 padding rows (30 in all), while
        // its second table has 22 real and 7 padding (29). The third tables hold 23 real rows and
        // 6 padding (29). Code reading a table must therefore stop at the first -1 row or respect
        // the array length, not assume a fixed size. The middle column is not strictly ascending
        // (20 is followed by 12), so nothing should rely on sorted order.
        mapData = new int[][][][]{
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
        origin = new int[][]{
            new int[]{30, 1, 2, 1, 4, 1, 2, 4},
            new int[]{30, 2, 0, 1, 3, 2, 2, 7},
            new int[]{30, 1, 2, 2, 4, 3, 2, 4},
            new int[]{60, 1, 2, 3, 7, 4, 2, 3},
            new int[]{50, 1, 2, 3, 4, 3, 2, 7},
            new int[]{150, 1, 3, 5, 12, 10, 5, 10},
            new int[]{150, 1, 0, 6, 12, 10, 2, 3},
            new int[]{300, 2, 3, 8, 7, 15, 2, 4}
        };

        // The slot arrays stateFrames, itemTimers, itemFrames, prevWallIdx, actor and the four
        // pose arrays have 8 entries each. The other image arrays have their own sizes: poseDie 6,
        // signImages 4, poseBullet 3, and cursorImages, hillImages and riverAnim 2.
        stateFrames = new byte[8];
        poseRun = new Image[8];
        poseStand = new Image[8];
        poseSpecial = new Image[8];
        poseHurt = new Image[8];
        cursorImages = new Image[2];
        poseDie = new Image[6];
        signImages = new Image[4];
        hillImages = new Image[2];
        poseBullet = new Image[3];
        // Only the array is created here; its eight Cell entries stay null until other code fills
        // them.
        actor = new Cell[8];
        itemTimers = new byte[8];
        itemFrames = new byte[8];
        wallFlags = new byte[5];
        wallData = new int[10][3];
        riverAnim = new Image[2];
        prevWallIdx = new byte[8];

        // Opening the save store is guarded on its own. A RecordStoreException only prints a stack
        // trace and leaves db null, while the rest of construction still runs.
        try {
            db = new SaveDatabase();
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
            background = Image.createImage("/img/MLColorSmall.png");
            for (int i = 0; i < 2; i++) {
                numberImages[i] = Image.createImage("/img/logo_" + i + ".png");
            }
            // Images are loaded before resetRound and resetGame run, and that order is kept as
            // given.
            loadCommonImages();
            resetRound();
            resetGame();
            // Overrides whatever value resetRound and resetGame left in gameState, so the screen
            // always leaves a successful construction in state -2.
            gameState = -2;
            // From here on, commands attached to this screen are delivered to this object's
            // commandAction.
            setCommandListener(this);
            // Set before notepad is loaded. If the StringTable constructor throws, initialized is
            // already true but the thread below is never started.
            initialized = true;
            notepad = new StringTable(GameMidlet.instance, "/data/speak.txt");
            // Started last so that run sees every field set up by the steps above; it runs on its
            // own thread alongside the earlier FrameThread.
            new Thread(this).start();
        } catch (Exception e) {
            System.out.println("GameCanvas err");
        }
    }
}
