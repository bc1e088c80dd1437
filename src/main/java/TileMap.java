import javax.microedition.lcdui.Image;

/**
 * The stage map: a collision grid of screen columns for every world and stage, the list of bars
 * that resetGame and each scroll step write into it, the breakables that the punch breaks, and the
 * images that drawBar draws for them. A grid cell of 0, 5 or 7 can be walked through; 2 and 6
 * are blocks to vault over, 7 is a trap, 11 to 14 are breakables and any other value is a wall.
 */
public final class TileMap
{

    public int tileWidth = 10;
    public int tileHeight = 10;
    /**
     * [world-1][stage-1][row][screen column]. Allocated here, since the canvas calls resetGame
     * before init runs; init leaves it alone.
     */
    public byte tileGrid[][][][] = new byte[4][3][21][60];
    /**
     * [world-1][stage-1][n] = {row, map column, type}, sorted by column; barCount[(world-1)*3 +
     * (stage-1)] bars are used.
     */
    public byte mapBars[][][][] = new byte[4][3][][];
    public int barCount[] = new int[12];
    /**
     * [type-2][1] is a bar's width in columns; [0] is not read.
     */
    public byte barSizes[][] = {
        {
            0, 2
        }, {
            0, 2
        }, {
            0, 2
        }, {
            0, 3
        }, {
            0, 3
        }, {
            0, 2
        }, {
            0, 2
        }, {
            0, 2
        }, {
            0, 2
        }, {
            0, 3
        }, {
            0, 3
        }, {
            0, 3
        }, {
            0, 3
        }
    };
    /**
     * [type-2] for types 2 to 10; [9] is an intact breakable and [8] one breaking.
     */
    public Image barImages[] = new Image[10];
    /**
     * [world-2][stage-1][i] = {row, map column, unused, state}, state 0 intact, 1 hit, 2 broken.
     */
    public byte breakables[][][][] = new byte[3][3][10][4];
    public Image laserImage;
    public Image flameImage;
    public Image shadowImage;
    public Image sparkImage;

    /**
     * One list serves every stage of a world: {row, map column, type}. World 1 leaves out the
     * breakables (types above 10), which it does not draw. Type 12 drops an HP pickup.
     */
    private static final byte BARS[][] = {
        {
            14, 12, 12
        }, {
            16, 20, 11
        }, {
            14, 28, 2
        }, {
            16, 36, 7
        }, {
            12, 44, 5
        }, {
            18, 52, 3
        }, {
            12, 60, 8
        }, {
            18, 68, 9
        }, {
            12, 76, 10
        }, {
            16, 84, 6
        }
    };

    public TileMap()
    {
        restore();
    }

    /**
     * Called at each stage load: puts back the bars and breakables that play has cleared, and
     * loads the images still missing. The grid keeps what resetGame wrote into it.
     */
    public final void init()
    {
        restore();
        try
        {
            for (int i = 0; i < barImages.length; i++)
                if (barImages[i] == null)
                    barImages[i] = Image.createImage("/img/bar/bar_" + i + ".png");
            if (laserImage == null)
                laserImage = Image.createImage("/img/bar/laser.png");
            if (flameImage == null)
                flameImage = Image.createImage("/img/bar/flame.png");
            if (shadowImage == null)
                shadowImage = Image.createImage("/img/bar/shadow.png");
            if (sparkImage == null)
                sparkImage = Image.createImage("/img/bar/spark.png");
        }
        catch (Exception exception)
        {
            System.out.println("load bar image err");
        }
    }

    private void restore()
    {
        for (int w = 0; w < 4; w++)
        {
            for (int s = 0; s < 3; s++)
            {
                int n = 0;
                int k = 0;
                mapBars[w][s] = new byte[BARS.length][];
                for (int i = 0; i < BARS.length; i++)
                {
                    if (BARS[i][2] <= 10 || w > 0)
                        mapBars[w][s][n++] = new byte[] {
                            BARS[i][0], BARS[i][1], BARS[i][2]
                        };
                    if (BARS[i][2] > 10 && w > 0)
                        breakables[w - 1][s][k++] = new byte[] {
                            BARS[i][0], BARS[i][1], 0, 0
                        };
                }
                barCount[w * 3 + s] = n;
            }
        }
    }
}
