/*
 * Plays a stage start, a return to the menu through the pause menu, and the quit item against a
 * local AdServer, and counts its requests by path or query text to check that each step fetched a
 * page. The static AppState fields are set before Harness.start, so they are already in place when
 * the game launches; @After stops both the emulator and the server.
 */
package game;

import static game.Harness.DOWN;
import static game.Harness.FIRE;
import static game.Harness.RIGHT_SOFT;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.AdServer;
import unnamed.AppState;
import unnamed.Connection;

/** Stage starts, returns to the menu and the exit ask the ad SDK, which fetches. */
public class AdsTest
{
    private Harness h;
    private AdServer server;

    @After
    public void stop()
    {
        h.stop();
        server.stop();
    }

    @Test
    public void stageStartMenuReturnAndQuitFetchAds() throws Exception
    {
        server = new AdServer();
        AppState.connection = new Connection();
        AppState.retryCount = 2;
        AppState.state = 0;
        h = Harness.start();
        h.newGame();
        // Waits for two page requests and for AppState.state to become 1, then pauses 200 ms so
        // the remaining image requests can arrive before they are counted.
        h.waitFor(() -> server.count("/page") == 2 && AppState.state == 1, 5000);
        Harness.pause(200);
        assertEquals(1, server.count("oi=-1"));
        assertEquals(6, server.count("/image"));

        h.key(RIGHT_SOFT);
        h.key(DOWN);
        h.key(FIRE);
        h.waitFor(() -> server.count("/page") == 4, 5000);

        // Resetting state to 0 before quitting lets the final assertions show that the exit's
        // fetch set it back to 1.
        AppState.state = 0;
        h.key(DOWN);
        h.key(DOWN);
        h.key(FIRE);
        h.waitFor(() -> MIDletBridge.getCurrentMIDlet() != h.midlet, 5000);
        assertEquals("the exit fetched its page", 1, server.count("oi=1&"));
        assertEquals(1, AppState.state);
        assertEquals("AD1", ((String[]) Harness.get(AppState.connection, "texts"))[9].substring(0, 3));
    }
}
