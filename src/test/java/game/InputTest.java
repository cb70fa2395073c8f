/*
 * Drives KeyState, PointerState and ListMenu directly, with no loop running; the running canvas is
 * used only to build them and to supply its font. Key presses are read back as action bits,
 * pointer events as action codes with drag deltas, and menu choices through a Listener that
 * records each call as text.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.KeyState;
import unnamed.ListMenu;
import unnamed.Listener;
import unnamed.PointerState;
import unnamed.TextLabel;

/** Key and pointer mapping, and menu navigation. */
public class InputTest extends RunningGame
{
    @Test
    public void keysMapToActionBits()
    {
        KeyState keys = new KeyState(h.canvas, false);
        // Each pair is a key code and the action bit it must produce: Harness's UP, RIGHT, DOWN,
        // LEFT, FIRE and RIGHT_SOFT codes, plus -6 and the '0' key. consumePressed returns the bit
        // once and then 0.
        int[][] map = { { -1, 1 }, { -4, 2 }, { -2, 4 }, { -3, 8 }, { -5, 64 }, { -6, 128 }, { -7, 256 }, { '0', 262144 } };
        for(int[] pair : map)
        {
            keys.press(pair[0]);
            assertEquals(pair[1], keys.consumePressed());
            assertEquals(0, keys.consumePressed());
        }
        // The pressed bits keep only the latest press, while the held bits build up until the
        // matching release clears one of them.
        keys.press(-1);
        keys.press(-3);
        assertEquals("a second press replaces the first", 8, keys.consumePressed());
        assertTrue(keys.isHeld(1) && keys.isHeld(8));
        keys.release(-1);
        assertFalse(keys.isHeld(1));
        assertTrue(keys.isHeld(8));
    }

    @Test
    public void pointerTellsTapsFromDrags()
    {
        PointerState pointer = new PointerState(10);
        // As the assertions show, event 1 is a press, 3 a move and 2 a release. With
        // PointerState(10), a 6 px move stays a tap (action 1), while a move to 12 px right and 5
        // px up is a drag (action 3), with deltas measured from the press point.
        pointer.onEvent(100, 100, (byte) 1);
        pointer.onEvent(106, 100, (byte) 3);
        assertEquals("a small move is no drag", 1, pointer.consumeAction());
        assertFalse(pointer.isDragged());
        pointer.onEvent(112, 95, (byte) 3);
        assertEquals(3, pointer.consumeAction());
        assertEquals(12, pointer.getDeltaX());
        assertEquals(-5, pointer.getDeltaY());
        pointer.onEvent(112, 95, (byte) 2);
        assertTrue("a release keeps telling the drag", pointer.isDragged());
        assertFalse(pointer.isPressed());
        // A new press clears the drag flag left by the previous gesture.
        pointer.onEvent(50, 50, (byte) 1);
        assertFalse(pointer.isDragged());
    }

    @Test
    public void menuNavigationStaysOnItsItems()
    {
        final StringBuilder calls = new StringBuilder();
        ListMenu menu = new ListMenu(5);
        menu.setListener(new Listener()
        {
            public void onToggle(boolean enabled)
            {
                calls.append("toggle ");
            }

            public void onSelect(int index)
            {
                calls.append("select ").append(index).append(' ');
            }
        });
        // With this padding, grid and position, three items make the menu 60 px high starting at y
        // 40, so the taps at y 65 land on the second item.
        menu.setPadding(100, 20);
        menu.setGridSize(1, 5, 1, 5);
        menu.setContext(0, h.canvas.font);
        TextLabel[] labels = new TextLabel[3];
        for(int i = 0; i < 3; i++)
        {
            labels[i] = new TextLabel();
            labels[i].setText("ITEM", 10 + i, null);
        }
        menu.setItems(labels);
        menu.setPosition(20, 40);
        assertEquals(60, menu.getHeight());

        KeyState keys = new KeyState(h.canvas, true);
        // UP on the first item does nothing, and four DOWNs over three items stop on the last one,
        // so FIRE selects it; onSelect receives the item's id 12, not its index.
        keys.press(-1);
        menu.handleKey(keys);
        for(int i = 0; i < 4; i++)
        {
            keys.press(-2);
            menu.handleKey(keys);
        }
        keys.press(-5);
        menu.handleKey(keys);
        assertEquals("up at the top stays, down stops on the last item", "select 12 ", calls.toString());

        PointerState pointer = new PointerState(10);
        calls.setLength(0);
        pointer.onEvent(30, 65, (byte) 1);
        menu.handlePointer(pointer);
        pointer.onEvent(30, 65, (byte) 2);
        menu.handlePointer(pointer);
        // A press and release at x 200, outside the items, call onToggle instead of onSelect.
        pointer.onEvent(200, 65, (byte) 1);
        menu.handlePointer(pointer);
        pointer.onEvent(200, 65, (byte) 2);
        menu.handlePointer(pointer);
        assertEquals("a tap selects its row, a tap outside toggles", "select 11 toggle ", calls.toString());
    }
}
