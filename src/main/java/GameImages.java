/*
 * Keeps shared bitmaps and fixed integer tables in public fields. loadImages reads the current
 * world and stage from the canvas reached through GameMidlet.instance, and creates from resources
 * only the images that situation needs. Outside world 4 it loads the footpath, plus the corner
 * unless on stage 1; in world 4 it loads the six house floor tiles. Each image is created once and
 * kept, so calling loadImages again after a world or stage change adds only what is still missing.
 * The tables are set by field initializers and are never changed in this class.
 */
import javax.microedition.lcdui.Image;

public final class GameImages
    implements Runnable
{

    /**
     * Of all the image fields, only footpath, corner and floorTiles are assigned in this class;
     * every other field, and every slot of the other arrays, starts null.
     */
    public Image footpath;
    public Image corner;
    public Image tiles[] = new Image[19];
    public Image roof;
    public Image wall;
    public Image door;
    public Image fence;
    public Image tree;
    public Image bush;
    public Image arrows[] = new Image[2];
    public Image lamp;
    public Image rock;
    public Image bridge;
    public Image cloud[] = new Image[2];
    public Image sign;
    public Image gate;
    public Image well;
    public Image crate;
    public Image barrel;
    public Image flag[] = new Image[2];
    public Image banner[] = new Image[2];
    public Image coin;
    public Image gem;
    public Image key;
    public Image cage;
    public Image lever;
    public Image pipe;
    public Image tower;
    public Image stoneWall;
    public Image ladder;
    public Image chest;
    public Image bench;
    public Image pot;
    public Image stool;
    public Image shelf;
    public Image bed;
    public Image stove;
    public Image sink;
    public Image mirror;
    public Image rug;
    public Image candle;
    public Image clock;
    public Image book;
    public Image map;
    public Image scroll;
    public Image ring[] = new Image[2];
    public Image hat;
    public Image boot;
    public Image sword[] = new Image[2];
    public Image shield;
    public Image bow;
    public Image staff;
    public Image orb;
    public Image potion;
    public Image scale;
    public Image anvil;
    public Image forge;
    public Image kiln;
    public Image net[] = new Image[2];
    public Image rope;
    public Image hook;
    public Image drum[] = new Image[2];
    public Image horn;
    /**
     * Sized [3][2] to match the loops in loadImages: the first index is i and the second is j in
     * the file name "floor_i_j.png".
     */
    public Image floorTiles[][] = new Image[3][2];
    public Image stairs;
    public Image hearth;
    public Image ceiling;
    public Image doorway;
    /**
     * Sized [4][3][10][3]: four groups of three rows, each row holding ten triples of ints. Rows
     * with fewer than ten values are padded with zero triples from new int[3], and the second
     * value of a triple may be negative. In several places a row begins with the triple that ends
     * the previous row's non-zero part, e.g. {10, 6, 160} in the first group.
     */
    public int roomLayouts[][][][] = { 
        {
            {
                {
                    1, 1, 150
                }, new int[] {
                    2, 2, 60
                }, new int[] {
                    3, 0, 56
                }, new int[] {
                    4, 0, 49
                }, new int[] {
                    5, 3, 154
                }, new int[] {
                    6, 0, 49
                }, new int[] {
                    7, 4, 212
                }, new int[] {
                    8, 0, 44
                }, new int[] {
                    9, 5, 120
                }, new int[] {
                    10, 6, 160
                }
            }, new int[][] {
                new int[] {
                    10, 6, 160
                }, new int[] {
                    6, 0, 49
                }, new int[] {
                    11, 4, 200
                }, new int[] {
                    12, -3, 100
                }, new int[] {
                    7, 1, 212
                }, new int[] {
                    4, 0, 49
                }, new int[] {
                    13, 3, 175
                }, new int[] {
                    2, 2, 60
                }, new int[3], new int[3]
            }, new int[][] {
                new int[] {
                    11, 4, 160
                }, new int[] {
                    4, 0, 50
                }, new int[] {
                    10, 6, 160
                }, new int[] {
                    12, -3, 100
                }, new int[] {
                    13, 2, 170
                }, new int[] {
                    6, 0, 50
                }, new int[] {
                    9, 5, 120
                }, new int[] {
                    12, -3, 100
                }, new int[] {
                    3, 0, 60
                }, new int[3]
            }
        }, new int[][][] {
            {
                {
                    14, 7, 176
                }, new int[] {
                    15, 0, 49
                }, new int[] {
                    16, 1, 165
                }, new int[] {
                    8, 0, 44
                }, new int[] {
                    10, 6, 160
                }, new int[] {
                    17, 8, 64
                }, new int[] {
                    19, 9, 110
                }, new int[] {
                    18, 8, 64
                }, new int[] {
                    20, 10, 195
                }, new int[3]
            }, new int[][] {
                new int[] {
                    20, 10, 195
                }, new int[] {
                    15, 0, 49
                }, new int[] {
                    7, 11, 212
                }, new int[] {
                    8, 0, 44
                }, new int[] {
                    19, 9, 110
                }, new int[] {
                    16, 11, 165
                }, new int[] {
                    12, -3, 100
                }, new int[] {
                    21, 11, 210
                }, new int[3], new int[3]
            }, new int[][] {
                new int[] {
                    21, 11, 210
                }, new int[] {
                    12, -9, 100
                }, new int[] {
                    20, 10, 195
                }, new int[] {
                    15, 0, 49
                }, new int[] {
                    16, 11, 165
                }, new int[] {
                    12, -9, 100
                }, new int[] {
                    7, 10, 212
                }, new int[] {
                    8, 0, 44
                }, new int[3], new int[3]
            }
        }, new int[][][] {
            {
                {
                    14, 7, 176
                }, new int[] {
                    2, 14, 60
                }, new int[] {
                    3, 0, 56
                }, new int[] {
                    4, 0, 49
                }, new int[] {
                    5, 12, 154
                }, new int[] {
                    6, 0, 49
                }, new int[] {
                    7, 13, 212
                }, new int[] {
                    21, 11, 210
                }, new int[] {
                    22, 0, 85
                }, new int[3]
            }, new int[][] {
                new int[] {
                    16, 11, 165
                }, new int[] {
                    22, 0, 44
                }, new int[] {
                    7, 13, 212
                }, new int[] {
                    12, -9, 100
                }, new int[] {
                    21, 11, 210
                }, new int[] {
                    6, 0, 49
                }, new int[] {
                    7, 13, 212
                }, new int[] {
                    4, 0, 49
                }, new int[3], new int[3]
            }, new int[][] {
                new int[] {
                    2, 2, 60
                }, new int[] {
                    7, 16, 212
                }, new int[] {
                    12, -9, 100
                }, new int[] {
                    5, 7, 154
                }, new int[] {
                    22, 0, 44
                }, new int[] {
                    19, 9, 110
                }, new int[] {
                    12, -15, 100
                }, new int[] {
                    7, 16, 212
                }, new int[] {
                    6, 0, 49
                }, new int[3]
            }
        }, new int[][][] {
            {
                {
                    23, 11, 210
                }, new int[] {
                    24, 17, 105
                }, new int[] {
                    25, 18, 148
                }, new int[] {
                    26, 19, 210
                }, new int[] {
                    27, 18, 148
                }, new int[] {
                    28, 0, 148
                }, new int[3], new int[3], new int[3], new int[3]
            }, new int[][] {
                new int[] {
                    28, 0, 148
                }, new int[] {
                    27, 18, 148
                }, new int[] {
                    29, 19, 165
                }, new int[] {
                    30, 18, 108
                }, new int[] {
                    23, 11, 210
                }, new int[] {
                    31, 18, 180
                }, new int[3], new int[3], new int[3], new int[3]
            }, new int[][] {
                new int[] {
                    31, 18, 180
                }, new int[] {
                    29, 19, 165
                }, new int[] {
                    28, 0, 148
                }, new int[] {
                    23, 19, 210
                }, new int[] {
                    30, 18, 108
                }, new int[] {
                    27, 18, 148
                }, new int[3], new int[3], new int[3], new int[3]
            }
        }
    };
    /**
     * Shaped [4][3] like the first two levels of roomLayouts, and every entry is 10, the row
     * length there, including rows whose tail is zero padding.
     */
    public byte slotCounts[][] = {
        {
            10, 10, 10
        }, {
            10, 10, 10
        }, {
            10, 10, 10
        }, {
            10, 10, 10
        }
    };
    /**
     * Three rows of one pair each, the same shape as a single half of each stage3Bands row.
     */
    public int stage2Band[][] = {
        {
            410, 510
        }, {
            775, 875
        }, {
            421, 521
        }
    };
    /**
     * [3][2][2]. As in stage2Band, each inner pair's second value is the first plus 100, e.g. 370 and
     * 470.
     */
    public int stage3Bands[][][] = {
        {
            {
                370, 470
            }, {
                810, 910
            }
        }, {
            {
                210, 310
            }, {
                719, 819
            }
        }, {
            {
                272, 372
            }, {
                680, 780
            }
        }
    };

    /**
     * Does nothing; the tables are filled by field initializers and the images by loadImages.
     */
    public GameImages()
    {
    }

    public final void loadImages()
    {
        // Any exception, such as an IOException from createImage for a missing resource, is
        // swallowed and skips the rest of the block, so later images stay null for this call; a
        // later call retries them through the null checks.
        try
        {
            // Reads world and stage through the static GameMidlet.instance, so the MIDlet must
            // already be constructed. World 4 takes the floor-tile branch instead of footpath and
            // corner.
            if (GameMidlet.instance.canvas.world != 4)
            {
                // The null checks let repeated calls keep images already loaded and fetch only the
                // missing ones.
                if (footpath == null)
                    footpath = Image.createImage("/img/footpath.png");
                // On stage 1 the corner is skipped, and it stays null if it was never loaded
                // before.
                if (GameMidlet.instance.canvas.stage != 1 && corner == null)
                    corner = Image.createImage("/img/corner.png");
            } else
            {
                // Loads six files, with i from 0 to 2 and j from 0 to 1; e.g. i = 2, j = 1 reads
                // "/img/house/floor_2_1.png".
                for (int i = 0; i < 3; i++)
                {
                    for (int j = 0; j < 2; j++)
                        if (floorTiles[i][j] == null)
                            floorTiles[i][j] = Image.createImage("/img/house/floor_" + i + "_" + j + ".png");

                }

            }
        }
        catch (Exception exception) { }
    }

	/**
	 * Empty, so running this object on a thread loads nothing; images come only from calling
	 * loadImages.
	 */
	public void run() {
	}
}
