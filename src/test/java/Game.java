import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Test helper: runs GameMidlet in MicroEmulator's headless mode on the 240x320 device, as a phone
 * would, and plays it through its canvas: keys, soft keys, and what the canvas holds and draws.
 */
final class Game
{
    interface Condition
    {
        boolean holds() throws Exception;
    }

    private static boolean emulatorUp;
    final GameCanvas canvas;
    /**
     * While set, every wait renews the game's own hold on enemy attacks (the one after a respawn),
     * so that the wave's enemies can't strike the player or knock him back.
     */
    boolean calm;

    private Game(GameCanvas canvas)
    {
        this.canvas = canvas;
    }

    /**
     * Starts a new game with an empty record store, or with the one "fury" record given.
     */
    static Game start(String fury) throws Exception
    {
        if (!emulatorUp)
        {
            System.setProperty("javax.sound.midi.Synthesizer", "MidiOut");
            System.setProperty("javax.sound.midi.Receiver", "MidiOut");
            org.microemu.app.Headless.main(new String[] {
                "--device", "org/microemu/device/large/device.xml", "--appclassloader", "system", "GameMidlet"
            });
            emulatorUp = true;
        }
        stopRunning();
        try
        {
            RecordStore.deleteRecordStore("furyDatabase");
        }
        catch (Exception noStore)
        {
        }
        if (fury != null)
        {
            RecordStore store = RecordStore.openRecordStore("furyDatabase", true);
            byte[] record = ("fury|" + fury).getBytes();
            store.addRecord(record, 0, record.length);
            store.closeRecordStore();
        }
        return restart();
    }

    /** Starts the MIDlet again on the record store as it stands, as after leaving the game. */
    static Game restart() throws Exception
    {
        stopRunning();
        MidiOut.notes.clear();
        GameMidlet midlet = new GameMidlet();
        org.microemu.MIDletBridge.setCurrentMIDlet(midlet);
        midlet.startApp();
        return new Game(midlet.canvas);
    }

    private static void stopRunning() throws Exception
    {
        if (GameMidlet.instance == null)
            return;
        Game old = new Game(GameMidlet.instance.canvas);
        old.freeze();
        ((MidiPlayer) old.get("sound")).release();
    }

    Object get(String field) throws Exception
    {
        Field f = GameCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(canvas);
    }

    int num(String field) throws Exception
    {
        return ((Number) get(field)).intValue();
    }

    boolean flag(String field) throws Exception
    {
        return ((Boolean) get(field)).booleanValue();
    }

    void set(String field, Object value) throws Exception
    {
        Field f = GameCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(canvas, value);
    }

    /** Calls one of the canvas's own methods by name. */
    Object call(String method, Object... args) throws Exception
    {
        for (Method m : GameCanvas.class.getDeclaredMethods())
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length)
            {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        throw new NoSuchMethodException(method);
    }

    /** Stops the game's threads, so that a test can drive its methods one step at a time. */
    void freeze() throws Exception
    {
        set("initialized", false);
        canvas.active = false;
        Field owner = FrameThread.class.getDeclaredField("canvas");
        owner.setAccessible(true);
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof FrameThread && owner.get(t) == canvas)
            {
                t.join(10000);
                assertTrue("the frame thread ends", !t.isAlive());
            }
        Thread.sleep(120);
    }

    int state() throws Exception
    {
        return num("state");
    }

    void key(int code) throws Exception
    {
        canvas.keyPressed(code);
        Thread.sleep(60);
        canvas.keyReleased(code);
        Thread.sleep(60);
    }

    void hold(int code, long millis) throws Exception
    {
        canvas.keyPressed(code);
        Thread.sleep(millis);
        canvas.keyReleased(code);
        Thread.sleep(60);
    }

    /** The right soft key. */
    void ok() throws Exception
    {
        canvas.commandAction((Command) get("okCommand"), canvas);
    }

    /** The left soft key. */
    void back() throws Exception
    {
        canvas.commandAction((Command) get("backCommand"), canvas);
    }

    void waitFor(String what, long millis, Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds())
        {
            holdAttacks();
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    void waitState(final int state, long millis) throws Exception
    {
        waitFor("state " + state, millis, () -> state() == state);
    }

    /** From the start to the menu, choosing music on or off at the sound prompt. */
    void toMenu(boolean music) throws Exception
    {
        waitState(0, 8000);
        if (music)
            key(Canvas.KEY_NUM4);
        key(Canvas.KEY_NUM5);
        waitState(1, 1000);
    }

    /** From the menu's chosen entry into play, past the stage's opening dialogue. */
    void toPlay() throws Exception
    {
        key(Canvas.KEY_NUM5);
        waitState(2, 8000);
        talk();
    }

    /** Reads each line of a dialogue as it shows, and fires to the next, to its end. */
    void talk() throws Exception
    {
        while (flag("dialogueActive"))
        {
            waitFor("a line of dialogue", 2000, () -> get("textBuffer") != null || !flag("dialogueActive"));
            key(Canvas.KEY_NUM5);
        }
    }

    /** What the canvas shows now, as 240x320 RGB pixels. */
    int[] screen() throws Exception
    {
        Image image = Image.createImage(240, 320);
        Method paint = GameCanvas.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(canvas, image.getGraphics());
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    static int pixel(int[] screen, int x, int y)
    {
        return screen[y * 240 + x] & 0xffffff;
    }

    /** Waits for a note of the track to reach the synthesizer. */
    void hears(String track, int note) throws Exception
    {
        waitFor(track + " music", 3000, () -> MidiOut.notes.contains(Integer.valueOf(note)));
    }

    /** Whether the loaded track is playing now. */
    boolean playing() throws Exception
    {
        Field f = MidiPlayer.class.getDeclaredField("player");
        f.setAccessible(true);
        javax.microedition.media.Player player = (javax.microedition.media.Player) f.get(get("sound"));
        return player != null && player.getState() == javax.microedition.media.Player.STARTED;
    }

    /**
     * Knocks out every enemy of the current wave, again for any that the spawn puts down after,
     * until the game has removed them and ended the wave.
     */
    void killWave() throws Exception
    {
        byte[] sizes = (byte[]) get("waveSizes");
        waitFor("the wave to end", 5000, () -> {
            Cell[] enemies = (Cell[]) get("enemies");
            for (int i = 0; i < sizes[num("waveIndex")]; i++)
                if (!enemies[i].removed && enemies[i].action != 5)
                {
                    enemies[i].hp = 0;
                    enemies[i].action = 5;
                }
            return num("enemiesLeft") == 0 || num("state") != 2;
        });
    }

    /** Holds a key, pressing it again while the player is not free to act, until the condition holds. */
    void holdUntil(int code, String what, long millis, Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        try
        {
            while (!condition.holds())
            {
                if (System.currentTimeMillis() > end)
                    fail("timed out waiting for " + what);
                holdAttacks();
                canvas.keyPressed(code);
                for (int i = 0; i < 15 && !condition.holds(); i++)
                    Thread.sleep(20);
            }
        }
        finally
        {
            canvas.keyReleased(code);
        }
    }

    private void holdAttacks() throws Exception
    {
        if (calm)
        {
            set("attackHold", true);
            set("attackHoldTimer", 0);
        }
    }

    /** Puts the enemy at the player's front column on his row, facing him, in the given state. */
    void setDown(Cell enemy, byte action) throws Exception
    {
        enemy.x = (num("playerColumn") + num("playerWidth")) * 10;
        enemy.y = 60 + num("playerRow") * 10;
        enemy.onRight = true;
        enemy.windup = 0;
        enemy.action = action;
    }

    /** Steps up or down, one lane at a time, until the player stands on the row. */
    void lane(int row) throws Exception
    {
        while (num("playerRow") != row)
        {
            int from = num("playerRow");
            holdUntil(from < row ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2, "a lane change", 8000, () -> num("playerRow") != from);
            assertTrue("one lane at a time", Math.abs(num("playerRow") - from) == 1);
        }
    }

    /** Walks right on a lane free of bars until the street has scrolled to the next wave. */
    void scrollToNextWave() throws Exception
    {
        lane(15);
        holdUntil(Canvas.KEY_NUM6, "the next wave", 8000, () -> flag("waveActive") && num("enemiesLeft") > 0);
    }

    /** Plays the five waves of the current stage. */
    void clearWaves() throws Exception
    {
        for (int wave = 0; wave < 5; wave++)
        {
            talk();
            killWave();
            if (wave < 4)
                scrollToNextWave();
        }
    }

    static void assertColour(String what, int expected, int actual)
    {
        assertTrue(what + ": " + Integer.toHexString(actual), expected == actual);
    }
}
