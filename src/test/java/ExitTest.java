import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The exit dialog, in a JVM of its own: once it ends the MIDlet, the emulator has no MIDlet left.
 */
public class ExitTest
{
    @Test
    public void backReturnsToTheMenuAndOkEndsTheMidlet() throws Exception
    {
        Game g = Game.start(null);
        g.toMenu(false);
        g.key(Canvas.KEY_NUM4);
        g.key(Canvas.KEY_NUM5);
        assertEquals(7, g.state());
        g.back();
        assertEquals(1, g.state());
        g.back();
        assertEquals(7, g.state());
        g.ok();
        assertNull(GameMidlet.instance);
    }
}
