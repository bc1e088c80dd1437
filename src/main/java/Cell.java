/**
 * Mutable record for one entity: position, side, kind and action, combat stats, reward and status
 * flags, all in public fields that other code reads and writes directly. The constructor copies
 * most of the given values into these fields.
 */
public final class Cell
{

    public int x;
    public int y;
    public boolean onRight;
    public byte kind;
    public byte action;
    public int hp;
    /**
     * speed, damage, width, windup and attackFrame are bytes, so each holds only -128 to 127,
     * unlike hp, reach and reward, which are ints.
     */
    public byte speed;
    public int reach;
    public byte damage;
    public byte width;
    public byte windup;
    public byte attackFrame;
    public int reward;
    public boolean removed;
    public boolean hidden;
    public byte movePattern;
    public boolean invincible;

    /**
     * A new cell always starts onRight, not removed, not invincible, at windup 0 and attackFrame 0, whatever
     * values are passed for those.
     */
    public Cell(int x, int y, byte baseY, byte type, boolean random, byte kind, byte action, int hp, byte speed, int reach, byte damage, byte width, byte windup, byte attackFrame, int reward, boolean flag, boolean hidden, byte movePattern, boolean invincible)
    {
        this.x = x;
        this.y = y;
        onRight = true;
        this.kind = kind;
        this.action = action;
        this.hp = hp;
        this.speed = speed;
        this.reach = reach;
        this.damage = damage;
        this.width = width;
        this.windup = 0;
        this.attackFrame = 0;
        this.reward = reward;
        this.removed = false;
        this.hidden = hidden;
        this.movePattern = movePattern;
        this.invincible = false;
    }
}
