/*
 * Runs the whole MIDlet through Harness and checks the screens reached from launch: the canvas
 * state goes through 100 and 101 to 1 for the menu, then 4 after NEW GAME, 6 for credits, and 102
 * on a landscape screen. Each test starts its own emulator, and @After stops it only if one was
 * started. Menu contents are compared as the joined item ids from Harness.menuItems.
 */
package game;

import static game.Harness.DOWN;
import static game.Harness.FIRE;
import static game.Harness.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.Rect;

/** Splash, main menu, credits, quit and the landscape screen. */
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
        // h.canvas is checked first because it may still be null when launch returns.
        h.waitFor(() -> h.canvas != null && h.state() == 100, 5000);
        long splash1 = System.currentTimeMillis();
        h.waitFor(() -> h.state() == 101, 5000);
        long splash2 = System.currentTimeMillis();
        h.waitFor(() -> h.state() == 1, 5000);
        long menu = System.currentTimeMillis();
        // The timestamps are taken when each state is first seen, so the first splash must last at
        // least 1900 ms and the second at least 1400 ms.
        assertTrue(splash2 - splash1 >= 1900);
        assertTrue(menu - splash2 >= 1400);

        // "145" is three items, so three DOWNs leave the highlight on index 2.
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
    public void menuIsCentredInsideItsBorder()
    {
        h = Harness.start();
        Rect grid = (Rect) Harness.get(h.menu(), "grid");
        // The grid must sit centred on the 240 by 320 screen, with the same integer division.
        assertEquals((240 - grid.getWidth()) / 2, grid.getX());
        assertEquals((320 - grid.getHeight()) / 2, grid.getY());

        Image screen = Image.createImage(240, 320);
        int[] column = new int[320];
        // Repainting until the top pixel of column 20 is no longer white waits out the paints that
        // leave it white.
        do
        {
            h.canvas.paint(screen.getGraphics());
            screen.getRGB(column, 0, 1, 20, 0, 1, 320);
        } while((column[0] & 0xFFFFFF) == 0xFFFFFF);
        // top and bottom move inwards along column 20 to the first pixels in the border colour;
        // the border must span the grid with equal margins above and below, and the cap colour
        // must sit just above it.
        int top = 0, bottom = 319;
        while((column[top] & 0xFFFFFF) != 0x5C3A1E)
        {
            top++;
        }
        while((column[bottom] & 0xFFFFFF) != 0x5C3A1E)
        {
            bottom--;
        }
        assertTrue("the border's middle covers the menu", top <= grid.getY() && bottom >= grid.getY() + grid.getHeight() - 1);
        assertEquals("and is centred on it", grid.getY() - top, bottom + 1 - (grid.getY() + grid.getHeight()));
        assertEquals("the cap sits above it", 0x8B5A2B, column[top - 1] & 0xFFFFFF);

        int[] row = new int[240];
        // A row 3 px into the grid checks the border's sides at x 20 and 219, with the outer
        // colour just outside each one.
        screen.getRGB(row, 0, 240, 0, grid.getY() + 3, 240, 1);
        assertEquals(0x5C3A1E, row[20] & 0xFFFFFF);
        assertEquals(0x5C3A1E, row[219] & 0xFFFFFF);
        assertEquals(0x2E4A3A, row[19] & 0xFFFFFF);
        assertEquals(0x2E4A3A, row[220] & 0xFFFFFF);
    }

    @Test
    public void creditsReturnToTheMenu()
    {
        h = Harness.start();
        // One DOWN reaches the second of the three items, which opens credits, and FIRE leads back
        // to the same menu.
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
        // exitRequested is already true here, so Harness.stop does not request exit a second time.
        assertTrue((Boolean) Harness.get(h.canvas, "exitRequested"));
    }

    @Test
    public void landscapeScreenShowsInvalidModeAndExitsOnFire()
    {
        // A 320 by 240 screen gives state 102 instead of the menu, and FIRE there ends the MIDlet.
        h = Harness.start(320, 240);
        assertEquals(102, h.state());
        h.key(FIRE);
        h.waitFor(() -> MIDletBridge.getCurrentMIDlet() != h.midlet, 5000);
    }
}
