/*
 * Launches AniMidlet headless with in-memory record stores, then reads its static fields by
 * reflection to check that startApp ran but the MIDlet ended without showing a canvas.
 */
package game;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class StartTest
{
    /** The licence stand-in refuses, so AniMidlet ends before any screen is shown. */
    @Test
    public void startEndsAtTheLicenceCheck() throws Exception
    {
        // Clearing instance and display first means the later checks reflect only this launch, not
        // values that another test left in the same JVM.
        Field instance = AniMidlet.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AniMidlet.display = null;

        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "game.AniMidlet" });

        assertNotNull("startApp ran", instance.get(null));
        assertNull("the MIDlet was destroyed", MIDletBridge.getCurrentMIDlet());
        assertNull("no GameCanvas was shown", AniMidlet.display);
        Field gameCanvas = AniMidlet.class.getDeclaredField("gameCanvas");
        gameCanvas.setAccessible(true);
        assertNull(gameCanvas.get(null));
    }
}
