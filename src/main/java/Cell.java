public final class Cell
{

    public int x;
    public int y;
    public boolean visible;
    public byte kind;
    public byte level;
    public int value;
    public byte state;
    public int health;
    public byte speed;
    public byte dir;
    public byte frame;
    public byte subFrame;
    public int timer;
    public boolean flipped;
    public boolean solid;
    public byte team;
    public boolean dead;

    /**
     * A new cell always starts visible, not flipped, not dead, at frame 0 and subFrame 0, whatever
     * values are passed for those.
     */
    public Cell(int x, int y, byte baseY, byte type, boolean random, byte kind, byte level, int value, byte state, int health, byte speed, byte dir, byte frame, byte subFrame, int timer, boolean flag, boolean solid, byte team, boolean dead)
    {
        this.x = x;
        this.y = y;
        visible = true;
        this.kind = kind;
        this.level = level;
        this.value = value;
        this.state = state;
        this.health = health;
        this.speed = speed;
        this.dir = dir;
        this.frame = 0;
        this.subFrame = 0;
        this.timer = timer;
        this.flipped = false;
        this.solid = solid;
        this.team = team;
        this.dead = false;
    }
}
