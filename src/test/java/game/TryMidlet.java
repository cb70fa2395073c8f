package game;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

/**
 * Test code only: does what AniMidlet.startApp does after a passing licence check, so tests and
 * tries begin behind the check. Run it in MicroEmulator's window with target/test-classes on the
 * class path and game.TryMidlet as the MIDlet.
 */
public class TryMidlet extends AniMidlet
{
    public static GameCanvas canvas;
    public static Thread thread;

    public void startApp()
    {
        try
        {
            Field instance = AniMidlet.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, this);
        }
        catch(Exception exception)
        {
            throw new IllegalStateException(exception);
        }
        canvas = new GameCanvas(this);
        thread = new Thread(canvas);
        thread.start();
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
    }
}
