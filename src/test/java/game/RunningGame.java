package game;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Base of the tests that share one started game for the whole class. */
public abstract class RunningGame
{
    static Harness h;

    @BeforeClass
    public static void startGame()
    {
        h = Harness.start();
    }

    @AfterClass
    public static void stopGame()
    {
        h.stop();
    }
}
