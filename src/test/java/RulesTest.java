/*
 * JUnit tests that check the game's text table, text layout, saved records, collision grid,
 * enemies, clock and loading screen. Text table, layout and database objects are built directly
 * and their results checked. The other tests start the game through the Game harness, move it into
 * play with toMenu and toPlay, and then write private fields, call private methods by name, hold
 * keys and wait on conditions to force each case. Several tests call freeze before calling private
 * methods or reading the screen directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The rules the jobs rest on: the text table, text layout, saved records, the collision grid,
 * enemies, the clock and the loading screen.
 */
public class RulesTest
{
    @Test
    public void stringTableAnswersBySectionAndKey() throws Exception
    {
        // Keys take the form "section.name". A missing key or section comes back as text ("null:
        // key") rather than an exception, and a null key gives "error: null".
        StringTable table = new StringTable(null, "/rules.txt");
        assertEquals("1", table.get("c.x"));
        assertEquals("two words", table.get("c.y"));
        assertEquals("v=w", table.get("c.k"));
        assertEquals("a line ending in LF alone loses its last character", "ab", table.get("c.q"));
        assertEquals("end", table.get("d.last"));
        // A bare section name also resolves, and here it yields the same "1" as c.x.
        assertEquals("1", table.get("c"));
        assertEquals("null: c.none", table.get("c.none"));
        assertEquals("null: empty.x", table.get("empty.x"));
        assertEquals("null: none.x", table.get("none.x"));
        assertEquals("error: null", table.get(null));
        // getValue is private, so it is reached by reflection; an index past the section's entries
        // returns "out: section[index]".
        Method value = StringTable.class.getDeclaredMethod("getValue", String.class, int.class);
        value.setAccessible(true);
        assertEquals("out: c[9]", value.invoke(table, "c", 9));

        // Every dialogue key the game uses must resolve to non-empty text that does not end in a
        // backslash.
        StringTable speak = new StringTable(null, "/data/speak.txt");
        String[] keys = { "begin.1.4", "begin.2.3", "begin.3.2", "begin.4.1", "fight.1.1", "fight.2.1", "fight.3.2", "fight.4.0",
            "fight_over.1.3", "fight_over.2.3", "fight_over.3.3", "fight_over.4.3", "explain.show" };
        for (String key : keys)
            for (int c = key.startsWith("explain") ? 0 : key.charAt(key.length() - 1) - '0'; c >= 0; c--)
            {
                String k = key.startsWith("explain") ? key : key.substring(0, key.length() - 1) + c;
                String text = speak.get(k);
                assertFalse(k + ": " + text, text.startsWith("null:") || text.length() == 0 || text.endsWith("\\"));
            }
    }

    @Test
    public void textLayoutWrapsWholeWordsAndBreaksAtBackslashN() throws Exception
    {
        Game.start(null);
        Font font = Font.getDefaultFont();
        TextLayout words = new TextLayout(20, new StringBuffer("aaaa bbbb"), font, 0);
        // This width fits "aaaa bb" but not "aaaa bbbb", so bbbb wraps whole and line two starts
        // at index 5, just past the space.
        words.layout(font.stringWidth("aaaa bb"));
        assertEquals(2, words.getLineCount());
        assertEquals("the word moves whole", 5, layoutArray(words, "lineStarts")[1]);

        TextLayout digits = new TextLayout(20, new StringBuffer("12345678"), font, 0);
        // Four digits plus one pixel fit, so the fifth digit overflows; with no space to break at,
        // the line breaks right before it, at index 4.
        digits.layout(font.stringWidth("1234") + 1);
        assertEquals("the overflowing character starts the line", 4, layoutArray(digits, "lineStarts")[1]);

        // The Java literal holds a backslash and an n, not a newline. Layout removes both
        // characters, leaving "abcd", and starts line two at index 2.
        StringBuffer text = new StringBuffer("ab\\ncd");
        TextLayout broken = new TextLayout(20, text, font, 0);
        broken.layout(220);
        assertEquals(2, broken.getLineCount());
        assertEquals(2, layoutArray(broken, "lineStarts")[1]);
        assertEquals("abcd", text.toString());

        // The broken line's width counts only a and b, not the removed marker.
        assertEquals("the broken line's width", font.charWidth('a') + font.charWidth('b'), layoutArray(broken, "lineWidths")[0]);
        assertEquals("the moved word's width", 4 * font.charWidth('b'), layoutArray(words, "lineWidths")[1]);
        TextLayout twoBreaks = new TextLayout(2, new StringBuffer("aa bb cc dd"), font, 0);
        // Another layout with limit 20 is built between twoBreaks' construction and its layout,
        // and twoBreaks must still give 3 lines, so the limit is held per instance.
        new TextLayout(20, new StringBuffer("x"), font, 0);
        twoBreaks.layout(font.stringWidth("aa ") + 1);
        assertEquals("a layout keeps to its own limit", 3, twoBreaks.getLineCount());
    }

    /** One of the layout's per-line arrays: "lineStarts" or "lineWidths". */
    private static int[] layoutArray(TextLayout layout, String field) throws Exception
    {
        // The field names must match TextLayout's private declarations, or getDeclaredField
        // throws.
        Field f = TextLayout.class.getDeclaredField(field);
        f.setAccessible(true);
        return (int[]) f.get(layout);
    }

    @Test
    public void saveDatabaseKeepsOneKeyValueRecordPerKey() throws Exception
    {
        Game.start(null);
        // Starting with no store means the record count below is exactly what these puts wrote.
        RecordStore.deleteRecordStore("furyDatabase");
        SaveDatabase db = new SaveDatabase();
        db.put("fury", "12");
        // A second put for "fury" replaces its record, so three keys give three records.
        db.put("fury", "23");
        db.put("pipe", "a|b");
        // A null value is read back as the empty string.
        db.put("none", null);
        RecordStore store = RecordStore.openRecordStore("furyDatabase", false);
        assertEquals(3, store.getNumRecords());
        boolean found = false;
        for (RecordEnumeration e = store.enumerateRecords(null, null, false); e.hasNextElement();)
            found |= new String(e.nextRecord()).equals("fury|23");
        store.closeRecordStore();
        assertTrue(found);
        // A new instance reads the store again, so these gets check what was persisted.
        SaveDatabase read = new SaveDatabase();
        assertEquals("23", read.get("fury"));
        assertEquals("a|b", read.get("pipe"));
        assertEquals("", read.get("none"));
        assertNull(read.get("missing"));

        store = RecordStore.openRecordStore("furyDatabase", false);
        // A record with no '|' makes the loading constructor throw
        // StringIndexOutOfBoundsException.
        store.addRecord("broken".getBytes(), 0, 6);
        store.closeRecordStore();
        try
        {
            new SaveDatabase();
            fail("a record without '|' is read");
        }
        catch (StringIndexOutOfBoundsException expected)
        {
        }
    }

    @Test
    public void gridCellsAreWalkableBlockingOrVaultedAndTheTrapCatchesAStandingPlayer() throws Exception
    {
        Game g = Game.start(null);
        g.toMenu(false);
        g.toPlay();
        // Ending the wave opens the street so the player can walk and scroll.
        g.killWave();
        g.waitFor("the street to open", 1000, () -> !g.flag("waveActive"));
        g.holdUntil(Canvas.KEY_NUM4, "facing left", 3000, () -> g.flag("facingLeft"));
        assertEquals(0, g.num("playerColumn"));
        // At column 0, key 1 must not start a vault.
        g.hold(Canvas.KEY_NUM1, 300);
        assertFalse("no vault off the left edge", g.flag("vaulting"));
        g.holdUntil(Canvas.KEY_NUM6, "facing right", 3000, () -> !g.flag("facingLeft"));
        // The live grid of the first map is written in place, so each pass tests one value at cell
        // [14][4] against a walk to the right.
        byte[][] grid = ((TileMap) g.get("tileMap")).tileGrid[0][0];
        for (int value : new int[] { 0, 5, 7, 3, 4, 8, 11 })
        {
            grid[14][4] = (byte) value;
            int scroll = g.num("scrollX");
            g.hold(Canvas.KEY_NUM6, 250);
            // Values 0, 5 and 7 let scrollX grow; 3, 4, 8 and 11 stop the walk.
            boolean walkable = value == 0 || value == 5 || value == 7;
            assertEquals("cell " + value, walkable, g.num("scrollX") > scroll);
        }
        // Two type 2 cells side by side are vaulted with key 3, landing at column 6.
        grid[14][4] = 2;
        grid[14][5] = 2;
        g.holdUntil(Canvas.KEY_NUM3, "the vault", 3000, () -> g.num("playerColumn") == 6);
        // While the 4 at column 18 is present, key 3 leaves the player at column 6. Once it is
        // cleared, the vault over the type 6 pair lands at column 13.
        grid[14][10] = 6;
        grid[14][11] = 6;
        grid[14][18] = 4;
        g.hold(Canvas.KEY_NUM3, 400);
        assertEquals("no vault onto a wall", 6, g.num("playerColumn"));
        grid[14][18] = 0;
        g.holdUntil(Canvas.KEY_NUM3, "the vault over a type 6 block", 3000, () -> g.num("playerColumn") == 13);

        // Type 7 can be walked on, yet it sets onTrap under a player standing on it.
        grid[14][13] = 7;
        g.waitFor("the trap under a standing player", 2000, () -> g.flag("onTrap"));
    }

    @Test
    public void enemiesRewardTheirDeathEndTheWaveStepByRowHitOnceATickAndShowTheirBar() throws Exception
    {
        Game g = Game.start(null);
        g.toMenu(false);
        g.toPlay();
        Cell[] enemies = (Cell[]) g.get("enemies");
        g.set("energy", 8);
        g.set("score", 99998);
        // With hp 0 and action 5 the enemy is removed: three remain, the score reaches 99999 and
        // energy stays 8.
        enemies[0].hp = 0;
        enemies[0].action = 5;
        g.waitFor("the enemy's removal", 3000, () -> g.num("enemiesLeft") == 3);
        assertEquals(99999, g.num("score"));
        assertEquals(8, g.num("energy"));
        assertTrue(g.flag("waveActive"));
        // Killing the rest ends the wave: wavesCleared becomes 1, waveActive clears and goFlashing
        // is set.
        g.killWave();
        g.waitFor("the end of the wave", 3000, () -> g.num("wavesCleared") == 1);
        assertFalse(g.flag("waveActive"));
        assertTrue(g.flag("goFlashing"));

        g.freeze();
        Cell enemy = enemies[1];
        enemy.x = 100;
        // Rows are 10 pixels apart from y 60, so y 230 is row 17. Each call moves the enemy one
        // row, 17 to 16 and 11 to 12.
        enemy.y = 60 + 17 * 10;
        g.call("chasePlayer", Byte.valueOf((byte) 1));
        assertEquals("down to the player's row", 60 + 16 * 10, enemy.y);
        enemy.y = 60 + 11 * 10;
        g.call("chasePlayer", Byte.valueOf((byte) 1));
        assertEquals(60 + 12 * 10, enemy.y);

        // two enemies end their blow on the player in the same tick
        for (Cell other : enemies)
            if (other != null)
                other.removed = true;
        // enemyStats[0][7] is used as the kind 0 attack frame, so both enemies sit at the same
        // frame of their blow.
        int[][] grid = (int[][]) g.get("enemyStats");
        for (int i = 0; i < 2; i++)
        {
            enemies[i].removed = false;
            enemies[i].kind = 0;
            g.setDown(enemies[i], (byte) 3);
            enemies[i].attackFrame = (byte) grid[0][7];
            enemies[i].damage = 3;
        }
        g.set("playerHp", 50);
        g.call("updateEnemyAttacks");
        // Two blows of 3 arrive in one tick but only one is applied: 50 becomes 47, not 44.
        assertEquals("one hit a tick", 47, g.num("playerHp"));

        // a mirrored kind 1 shows its fire bar above its right end
        enemy.kind = 1;
        enemy.action = 3;
        enemy.attackFrame = 3;
        enemy.onRight = false;
        enemy.x = 100;
        enemy.y = 200;
        Image image = Image.createImage(240, 320);
        g.call("drawEnemy", image.getGraphics(), Byte.valueOf((byte) 1));
        int[] bar = new int[1];
        image.getRGB(bar, 0, 1, 125, 155, 1, 1);
        Game.assertColour("the bar", 0xf08c1e, bar[0] & 0xffffff);
    }

    @Test
    public void clockRollsOverAtFiftyNineSecondsAndLoadingShowsOneDotPerStep() throws Exception
    {
        Game g = Game.start(null);
        g.toMenu(false);
        g.toPlay();
        // The clock is set to 0:59 with clockTicks at 19; the next second sets units and tens to 0
        // and minutes to 1.
        g.set("clockUnits", (byte) 9);
        g.set("clockTens", (byte) 5);
        g.set("clockMinutes", (byte) 0);
        g.set("clockTicks", 19);
        g.waitFor("a minute", 2000, () -> g.num("clockMinutes") == 1);
        assertEquals(0, g.num("clockTens"));

        g.freeze();
        // A column counts as white if any pixel from y-4 to y+1 is white. Each white run from x
        // 150 to 239 counts as one dot, so five loading steps give five runs.
        g.set("state", (byte) 9);
        g.set("loadingDots", (byte) 5);
        int[] screen = g.screen();
        int y = g.num("screenHeight") / 2 - 2;
        int dots = 0;
        boolean inDot = false;
        for (int x = 150; x < 240; x++)
        {
            boolean white = false;
            for (int dy = -4; dy <= 1; dy++)
                white |= Game.pixel(screen, x, y + dy) == 0xffffff;
            if (white && !inDot)
                dots++;
            inDot = white;
        }
        assertEquals(5, dots);
    }
}
