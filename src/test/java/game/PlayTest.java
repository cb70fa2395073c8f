/*
 * Plays the game through the emulator with real keys, taps and time, and reads the level through
 * Harness. The canvas state (1 menu, 2 playing, 4 intro, 5 after the final stage) and the level
 * state (2 playing, 3 paused) are compared as ints. Stages are cleared with clearStages rather
 * than by playing, and progress goes through the "prog" record store, which the emulator keeps in
 * memory.
 */
package game;

import static game.Harness.DOWN;
import static game.Harness.FIRE;
import static game.Harness.RIGHT;
import static game.Harness.RIGHT_SOFT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import unnamed.PlayerActor;
import unnamed.Rect;
import unnamed.Sprite;

/** New game, play, stage clear and victory, pause, death, continue. */
public class PlayTest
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

    private PlayerActor hero()
    {
        return (PlayerActor) Harness.get(h.level(), "hero");
    }

    /**
     * Counts the loaded actors of a kind among the first actorCount slots, skipping null slots.
     */
    private int count(int kind)
    {
        int n = 0;
        Sprite[] actors = (Sprite[]) Harness.get(h.level(), "activeActors");
        for(int i = 0; i < (Integer) Harness.get(h.level(), "actorCount"); i++)
        {
            n += actors[i] != null && actors[i].isLoaded() && actors[i].getHealth() == kind ? 1 : 0;
        }
        return n;
    }

    private int stage()
    {
        return (Integer) Harness.get(h.level(), "level");
    }

    /** Pauses, strikes every enemy past its grace (as an anvil strike does) and resumes, until done. */
    private void clearStages(java.util.function.BooleanSupplier done)
    {
        // Each pass waits 2200 ms so enemies leave their grace period; only while a stage is
        // playing does it open the pause menu, and if that pauses the level it hits the whole area
        // with damage 99 and resumes with FIRE. The loop gives up after 60 s so that a stuck test
        // fails on its assertions instead of hanging.
        long end = System.currentTimeMillis() + 60000;
        while(!done.getAsBoolean() && System.currentTimeMillis() < end)
        {
            Harness.pause(2200);
            if(h.state() == 2 && h.levelState() == 2)
            {
                h.key(RIGHT_SOFT);
                if(h.levelState() == 3)
                {
                    h.level().hitActorsInRect(0, 0, 660, 484, 99, true);
                    h.key(FIRE);
                }
            }
        }
    }

    @Test
    public void newGameShowsIntroThenLoadsStageOne()
    {
        h = Harness.start();
        h.key(FIRE);
        assertEquals(4, h.state());
        // FIRE is sent without Harness.key's 250 ms pause, and the loop below polls without
        // sleeping, so messageLines is caught while the loading screen is still up.
        h.display.keyPressed(FIRE);
        h.display.keyReleased(FIRE);
        String[] loading = null;
        long end = System.currentTimeMillis() + 5000;
        while(loading == null && System.currentTimeMillis() < end)
        {
            loading = (String[]) Harness.get(h.level(), "messageLines");
        }
        assertNotNull("the loading screen was shown", loading);
        h.waitFor(() -> h.levelState() == 2, 5000);
        // The hint line is one of three texts; the loader ends at progress 95, and the hero starts
        // at 320, 240.
        assertEquals("STAGE 1", loading[0]);
        assertTrue(Arrays.asList("Pick up acorns.", "Bombs will only", "Anvil strike deals").contains(loading[2]));
        assertEquals(95, Harness.get(h.level(), "loadProgress"));
        assertEquals(320, hero().getX());
        assertEquals(240, hero().getY());
    }

    @Test
    public void heroWalksActsAndMeetsEnemiesAndPickups()
    {
        h = Harness.start();
        h.newGame();
        int x = hero().getX();
        // Holding RIGHT for 400 ms walks the hero; the viewport's x must then lie between 0 and
        // the hero's x.
        h.hold(RIGHT, 400);
        assertTrue("arrow keys walk", hero().getX() > x);

        Rect view = (Rect) Harness.get(h.level(), "viewport");
        assertTrue("the camera follows", view.getX() > 0 && view.getX() < hero().getX());
        x = hero().getX();
        // A press at x 5, held for 400 ms, walks the hero to the left.
        h.display.pointerPressed(5, 160);
        Harness.pause(400);
        h.display.pointerReleased(5, 160);
        Harness.pause(200);
        assertTrue("pressing away from the hero walks toward the press", hero().getX() < x);

        // Waits for three kind-4 and three kind-1 actors, so the stage is fully spawned before
        // FIRE.
        h.waitFor(() -> count(4) == 3 && count(1) == 3, 2000);
        h.key(FIRE);
        assertTrue("FIRE starts the Squirrel's dash", hero().isBusy());

        Image screen = Image.createImage(240, 320);
        int[] bar = new int[1];
        // Repaints until the pixel at 16, 6 is no longer white, then accepts either of the two bar
        // colours.
        do
        {
            h.canvas.paint(screen.getGraphics());
            screen.getRGB(bar, 0, 1, 16, 6, 1, 1);
        } while((bar[0] & 0xFFFFFF) == 0xFFFFFF);
        assertTrue("the HUD shows the health bar", (bar[0] & 0xFFFFFF) == 0x37A9F5 || (bar[0] & 0xFFFFFF) == 0xDB4D4D);
    }

    @Test
    public void clearedStageIsSavedAndTheNextStarts() throws Exception
    {
        h = Harness.start();
        h.newGame();
        // Stops once stage() is 1 and the level is playing; record 1 of "prog" must then hold the
        // int 1.
        clearStages(() -> stage() == 1 && h.levelState() == 2);
        assertEquals(1, stage());
        RecordStore store = RecordStore.openRecordStore("prog", false);
        assertEquals(1, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
        store.closeRecordStore();
    }

    @Test
    public void stageTenEndsInVictoryAndFireReturnsToTheMenu()
    {
        h = Harness.start();
        h.newGame();
        // Saving progress 9 before returning to the menu adds item id 2, giving "1245"; choosing
        // it starts stage index 9, and clearing that stage reaches state 5.
        h.canvas.saveProgress(9);
        h.key(RIGHT_SOFT);
        h.key(DOWN);
        h.key(FIRE);
        assertEquals("1245", h.menuItems());
        h.key(DOWN);
        h.key(FIRE);
        h.waitFor(() -> h.levelState() == 2, 5000);
        assertEquals(9, stage());
        clearStages(() -> h.state() == 5);
        assertEquals(5, h.state());
        h.key(FIRE);
        assertEquals(1, h.state());
    }

    @Test
    public void pauseResumesOrReturnsToTheMenu()
    {
        h = Harness.start();
        h.newGame();
        // RIGHT_SOFT pauses the level with item ids 6 and 7, and FIRE on the first item resumes
        // play.
        h.key(RIGHT_SOFT);
        assertEquals(3, h.levelState());
        assertEquals("67", h.menuItems());
        h.key(FIRE);
        assertEquals(2, h.levelState());

        // From the pause menu, FIRE on the second item returns to the main menu and leaves
        // actorCount at 0.
        h.tap(230, 310);
        assertEquals("a tap in the bottom-right corner pauses", 3, h.levelState());
        h.key(DOWN);
        h.key(FIRE);
        assertEquals(1, h.state());
        assertEquals("145", h.menuItems());
        assertEquals(0, Harness.get(h.level(), "actorCount"));
    }

    @Test
    public void deadHeroOffersRestartWhichReplaysTheStage()
    {
        h = Harness.start();
        h.newGame();
        h.waitFor(() -> count(4) == 3, 2000);
        // Taking every remaining hit kills the hero; the menu then lists ids 8 and 7, and FIRE on
        // 8 replays the stage with remaining back at 16 and three kind-4 actors again.
        hero().takeHit(hero().getRemaining());
        h.waitFor(() -> "87".equals(h.menuItems()) && h.levelState() == 3, 5000);
        h.key(FIRE);
        assertEquals(2, h.levelState());
        assertTrue(hero().isLoaded());
        assertEquals(16, hero().getRemaining());
        h.waitFor(() -> count(4) == 3, 2000);
    }

    @Test
    public void continueAfterARestartStartsTheSavedStage()
    {
        h = Harness.start();
        assertEquals("145", h.menuItems());
        // After saving, restart runs startApp again on the same record store, and the menu now
        // lists id 2; choosing it starts stage 3.
        h.canvas.saveProgress(3);
        h.restart();
        assertEquals("1245", h.menuItems());
        h.key(DOWN);
        h.key(FIRE);
        h.waitFor(() -> h.state() == 2 && h.levelState() == 2, 5000);
        assertEquals(3, stage());
    }
}
