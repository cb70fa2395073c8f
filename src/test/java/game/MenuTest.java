package game;

import static game.Harness.DOWN;
import static game.Harness.FIRE;
import static game.Harness.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 2, 9 and 10: splash, main menu, credits, quit and the landscape screen. */
public class MenuTest
{
    private Harness h;

    @After
    public void stop()
    {
        if(h != null)
        {
            h.stop();
        }
    }

    @Test
    public void splashesThenMainMenuMovedByKeysAndPointer()
    {
        h = Harness.launch(240, 320);
        h.waitFor(() -> h.canvas != null && h.state() == 100, 5000);
        long splash1 = System.currentTimeMillis();
        h.waitFor(() -> h.state() == 101, 5000);
        long splash2 = System.currentTimeMillis();
        h.waitFor(() -> h.state() == 1, 5000);
        long menu = System.currentTimeMillis();
        assertTrue(splash2 - splash1 >= 1900);
        assertTrue(menu - splash2 >= 1400);

        assertEquals("145", h.menuItems());
        h.key(DOWN);
        h.key(DOWN);
        h.key(DOWN);
        assertEquals("the highlight stops on the last item", 2, h.selected());
        h.key(UP);
        assertEquals(1, h.selected());

        // rows are 14 px from y 139: a press on QUIT, then a drag up by a row, moves the highlight
        h.display.pointerPressed(120, 170);
        Harness.pause(150);
        h.display.pointerDragged(120, 158);
        Harness.pause(150);
        h.display.pointerReleased(120, 158);
        Harness.pause(250);
        assertEquals(1, h.selected());
        assertEquals("a drag selects nothing", 1, h.state());

        h.tap(120, 145);
        assertEquals("a tap on NEW GAME selects it", 4, h.state());
    }

    @Test
    public void creditsReturnToTheMenu()
    {
        h = Harness.start();
        h.key(DOWN);
        h.key(FIRE);
        assertEquals(6, h.state());
        h.key(FIRE);
        assertEquals(1, h.state());
        assertEquals("145", h.menuItems());
    }

    @Test
    public void quitEndsTheMidlet()
    {
        h = Harness.start();
        h.key(DOWN);
        h.key(DOWN);
        h.key(FIRE);
        h.waitFor(() -> MIDletBridge.getCurrentMIDlet() != h.midlet, 5000);
        assertTrue((Boolean) Harness.get(h.canvas, "exitRequested"));
    }

    @Test
    public void landscapeScreenShowsInvalidModeAndExitsOnFire()
    {
        h = Harness.start(320, 240);
        assertEquals(102, h.state());
        h.key(FIRE);
        h.waitFor(() -> MIDletBridge.getCurrentMIDlet() != h.midlet, 5000);
    }
}
