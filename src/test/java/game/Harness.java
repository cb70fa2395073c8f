package game;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.ListMenu;
import unnamed.TextLabel;

/**
 * Starts the game behind the licence check (TryMidlet) in MicroEmulator, in this JVM, and sends it
 * keys and taps the way the emulator does.
 */
final class Harness
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

    final TryMidlet midlet;
    final DisplayAccess display;
    GameCanvas canvas;
    private final List<GameCanvas> canvases = new ArrayList<>();
    private final List<Thread> threads = new ArrayList<>();

    private Harness(TryMidlet midlet)
    {
        this.midlet = midlet;
        started();
        this.display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Starts the MIDlet on a screen of the given size. */
    static Harness launch(int width, int height)
    {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice",
            "" + width, "" + height, "game.TryMidlet" });
        return new Harness((TryMidlet) MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the MIDlet and waits for the main menu (or the landscape screen). */
    static Harness start(int width, int height)
    {
        Harness harness = launch(width, height);
        harness.waitFor(() -> harness.state() == 1 || harness.state() == 102, 10000);
        return harness;
    }

    static Harness start()
    {
        return start(240, 320);
    }

    /** Starts the game again in the same MIDlet (and record store) and waits for the main menu. */
    void restart()
    {
        midlet.startApp();
        started();
        waitFor(() -> state() == 1, 10000);
    }

    private void started()
    {
        canvas = TryMidlet.canvas;
        canvases.add(canvas);
        threads.add(TryMidlet.thread);
    }

    /** Ends the canvas loops, which destroys the MIDlet, and waits for them. */
    void stop()
    {
        for(int i = 0; i < canvases.size(); i++)
        {
            if(!(Boolean) get(canvases.get(i), "exitRequested"))
            {
                canvases.get(i).requestExit();
            }
            try
            {
                threads.get(i).join(5000);
            }
            catch(InterruptedException exception)
            {
                throw new IllegalStateException(exception);
            }
        }
    }

    void key(int code)
    {
        display.keyPressed(code);
        display.keyReleased(code);
        pause(250);
    }

    void hold(int code, long ms)
    {
        display.keyPressed(code);
        pause(ms);
        display.keyReleased(code);
        pause(100);
    }

    void tap(int x, int y)
    {
        display.pointerPressed(x, y);
        pause(150);
        display.pointerReleased(x, y);
        pause(250);
    }

    int state()
    {
        return (Integer) get(canvas, "state");
    }

    ListMenu menu()
    {
        return (ListMenu) get(canvas, "menu");
    }

    /** The ids of the menu's items, 1 for NEW GAME up to 8 for RESTART. */
    String menuItems()
    {
        StringBuilder ids = new StringBuilder();
        TextLabel[] items = (TextLabel[]) get(menu(), "items");
        for(int i = 0; i < (Integer) get(menu(), "itemCount"); i++)
        {
            ids.append(items[i].getId());
        }
        return ids.toString();
    }

    int selected()
    {
        return (Integer) get(menu(), "selectedIndex");
    }

    GameLevel level()
    {
        return (GameLevel) get(canvas, "gameLevel");
    }

    int levelState()
    {
        return (Integer) get(level(), "state");
    }

    /** Starts stage 1 from the main menu and waits until it is played. */
    void newGame()
    {
        key(FIRE);
        key(FIRE);
        waitFor(() -> state() == 2 && levelState() == 2, 10000);
    }

    static Object get(Object owner, String name)
    {
        try
        {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            while(type.getSuperclass() != null && !hasField(type, name))
            {
                type = type.getSuperclass();
            }
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        }
        catch(ReflectiveOperationException exception)
        {
            throw new IllegalStateException(exception);
        }
    }

    private static boolean hasField(Class<?> type, String name)
    {
        for(Field field : type.getDeclaredFields())
        {
            if(field.getName().equals(name))
            {
                return true;
            }
        }
        return false;
    }

    void waitFor(BooleanSupplier condition, long ms)
    {
        long end = System.currentTimeMillis() + ms;
        while(!condition.getAsBoolean())
        {
            if(System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
            pause(20);
        }
    }

    static void pause(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch(InterruptedException exception)
        {
            throw new IllegalStateException(exception);
        }
    }
}
