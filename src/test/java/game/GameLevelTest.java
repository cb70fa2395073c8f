/*
 * Checks GameLevel's rules without the canvas loop: each test builds its own level on the running
 * canvas, ticks it by hand, and reaches private members through Harness.get and reflection. load
 * ticks twice after startLevel and asserts state 2, which the other tests take to mean a loaded,
 * playable stage. Time is moved forward by passing future timestamps to tick and update instead of
 * waiting, except where a real pause is needed. The helpers tell actors apart by getHealth, which
 * they compare with a kind number.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

import unnamed.Attributes;
import unnamed.CooldownBar;
import unnamed.FrameSetList;
import unnamed.PlayerActor;
import unnamed.Rect;
import unnamed.Sprite;
import unnamed.TimedSprite;

/** The rules play rests on, on a stage that the test ticks itself. */
public class GameLevelTest extends RunningGame
{
    private GameLevel level;
    private PlayerActor hero;

    @Before
    public void loadStage()
    {
        level = load(0);
        hero = (PlayerActor) Harness.get(level, "hero");
    }

    private static GameLevel load(int stage)
    {
        GameLevel level = new GameLevel(h.canvas);
        level.startLevel(stage);
        level.tick(System.currentTimeMillis());
        level.tick(System.currentTimeMillis());
        assertEquals(2, Harness.get(level, "state"));
        return level;
    }

    private Sprite[] actors()
    {
        return (Sprite[]) Harness.get(level, "activeActors");
    }

    /**
     * Scans only the first actorCount slots of activeActors and returns the first loaded actor of
     * that kind other than the hero, or null if there is none.
     */
    private Sprite first(int kind)
    {
        for(int i = 0; i < (Integer) Harness.get(level, "actorCount"); i++)
        {
            if(actors()[i].isLoaded() && actors()[i].getHealth() == kind && actors()[i] != hero)
            {
                return actors()[i];
            }
        }
        return null;
    }

    /**
     * moveActor finds the actor by the hero's type, and its return code tells what stopped the
     * move: in these tests 1 for +x, 3 for -x, 2 for +y, 4 for -y, 5 for the left border and 0 for
     * a free move.
     */
    private int move(int vx, int vy)
    {
        return level.moveActor(hero.getType(), vx, vy);
    }

    /**
     * activateActor and placeActor are private, so they are called by reflection: first activation
     * with the object definition at that index, then placement at x, y.
     */
    private void place(Sprite actor, int definition, int x, int y) throws Exception
    {
        Attributes attributes = ((Attributes[]) Harness.get(level, "objectDefs"))[definition];
        Method activate = GameLevel.class.getDeclaredMethod("activateActor", Sprite.class, Attributes.class);
        Method place = GameLevel.class.getDeclaredMethod("placeActor", Sprite.class, int.class, int.class);
        activate.setAccessible(true);
        place.setAccessible(true);
        activate.invoke(level, actor, attributes);
        place.invoke(level, actor, x, y);
    }

    @Test
    public void loadersReadTheMapAndItsSpriteSets()
    {
        byte[] tiles = (byte[]) Harness.get(level, "tileMap");
        assertEquals(1, tiles[5 * 15]);
        assertEquals(1, tiles[7]);
        assertEquals(0, tiles[0]);
        assertEquals(3, ((int[]) Harness.get(level, "spawnOrder")).length);
        Rect stump = new Rect();
        first(0).fillBounds(stump);
        // The first kind-0 actor is the solid that the next test pushes against; comparing its
        // bounds as text checks its position and size together.
        assertEquals("100,90,40,28", stump.toString());

        FrameSetList heroFrames = ((FrameSetList[]) Harness.get(level, "spriteSets"))[0];
        assertEquals("the leap reads four frames", 4, heroFrames.getFrameCount(6));
        assertEquals(24, heroFrames.getImageWidth(8, 1));
        assertEquals(8, heroFrames.getOffsetY(1, 0));

        // Stage 9 is the last record, so loading it checks that the reader steps correctly past
        // every earlier stage's data.
        GameLevel last = load(9);
        int[] spawns = (int[]) Harness.get(last, "spawnOrder");
        assertEquals("the last record is found past the others", 12, spawns.length);
        // Every definition up to index 13 must be filled except indices 1 and 2; later indices may
        // be null.
        for(int i = 0; i < ((Object[]) Harness.get(last, "objectDefs")).length; i++)
        {
            assertTrue(i > 13 || i == 1 || i == 2 || ((Object[]) Harness.get(last, "objectDefs"))[i] != null);
        }
    }

    @Test
    public void solidsBlockEachAxisAndTheBorderClamps()
    {
        Rect solid = new Rect();
        first(0).fillBounds(solid);
        // From 25 px left of the solid, a 7 px step is cut to 1 px and the hero stops at the
        // solid's x minus 24; each following pair repeats this from another side, with 16 px for
        // the approach from above.
        hero.setPosition(solid.getX() - 25, solid.getY());
        assertEquals(1, move(7, 0));
        assertEquals(solid.getX() - 24, hero.getX());
        hero.setPosition(solid.getX() + solid.getWidth() + 1, solid.getY());
        assertEquals(3, move(-7, 0));
        assertEquals(solid.getX() + solid.getWidth(), hero.getX());
        hero.setPosition(solid.getX(), solid.getY() - 17);
        assertEquals(2, move(0, 7));
        assertEquals(solid.getY() - 16, hero.getY());
        hero.setPosition(solid.getX(), solid.getY() + solid.getHeight() + 1);
        assertEquals(4, move(0, -7));
        assertEquals(solid.getY() + solid.getHeight(), hero.getY());

        // Near the left border, a -7 step clamps x to 0 and returns 5; the step back to the right
        // is free and returns 0.
        hero.setPosition(2, 300);
        assertEquals(5, move(-7, 0));
        assertEquals(0, hero.getX());
        assertEquals(0, move(7, 0));
        assertEquals(7, hero.getX());
        assertEquals("an id that no actor has moves nothing", 0, level.moveActor(-1, 7, 0));
    }

    @Test
    public void enemiesIgnoreHitsInGraceThenDie()
    {
        // Three ticks let the stage spawn its enemies; the enemy's bonus field starts at 4 and
        // falls by the damage of each hit that lands.
        level.tick(System.currentTimeMillis());
        level.tick(System.currentTimeMillis());
        level.tick(System.currentTimeMillis());
        CooldownBar enemy = (CooldownBar) first(4);
        assertEquals(4, Harness.get(enemy, "bonus"));
        // A hit over 660 by 484 from the origin covers every enemy, yet it changes nothing during
        // the grace period.
        level.hitActorsInRect(0, 0, 660, 484, 1, true);
        assertEquals("no damage while the grace lasts", 4, Harness.get(enemy, "bonus"));

        // Ticking 2100 ms ahead ends the grace period; a damage-1 hit then takes bonus from 4 to
        // 3, and a damage-3 hit finishes the enemy.
        level.tick(System.currentTimeMillis() + 2100);
        level.hitActorsInRect(enemy.getX(), enemy.getY(), 1, 1, 1, true);
        assertEquals(3, Harness.get(enemy, "bonus"));
        level.hitActorsInRect(enemy.getX(), enemy.getY(), 1, 1, 3, true);
        assertTrue(enemy.isFinished());

        // The real 1100 ms pause and the two ticks 4000 ms ahead let the finished enemy unload and
        // collectedText count it as 1 of 3.
        Harness.pause(1100);
        level.tick(System.currentTimeMillis() + 4000);
        level.tick(System.currentTimeMillis() + 4000);
        assertFalse(enemy.isLoaded());
        assertEquals("1/3", Harness.get(level, "collectedText"));
    }

    @Test
    public void pooledEnemiesComeBackWithFullHitPoints()
    {
        // The enemies are killed after their grace period, then resetLevel and three ticks bring
        // them back from the projectiles pool; each must be loaded again with bonus back at 4, not
        // at the value left by the kill.
        level.tick(System.currentTimeMillis());
        level.tick(System.currentTimeMillis() + 2100);
        level.hitActorsInRect(0, 0, 660, 484, 3, true);
        level.resetLevel();
        for(int i = 0; i < 3; i++)
        {
            level.tick(System.currentTimeMillis());
        }
        CooldownBar[] pool = (CooldownBar[]) Harness.get(level, "projectiles");
        for(int i = 0; i < 3; i++)
        {
            assertTrue(pool[i].isLoaded());
            assertEquals(4, Harness.get(pool[i], "bonus"));
        }
    }

    @Test
    public void enemyContactHurtsTheHeroOncePerRecovery()
    {
        level.tick(System.currentTimeMillis());
        CooldownBar enemy = (CooldownBar) first(4);
        // Placing the enemy on the hero and steering it lands one hit, so remaining drops to 15; a
        // second contact at the same moment is ignored until hero.update runs 3000 ms later.
        enemy.setPosition(hero.getX(), hero.getY());
        level.steerProjectile(enemy);
        assertEquals(15, hero.getRemaining());
        level.steerProjectile(enemy);
        assertEquals("no hit inside the recovery window", 15, hero.getRemaining());
        hero.update(System.currentTimeMillis() + 3000);
        level.steerProjectile(enemy);
        assertEquals(14, hero.getRemaining());
    }

    @Test
    public void pickupsGiveTheirEffects() throws Exception
    {
        TimedSprite[] items = (TimedSprite[]) Harness.get(level, "items");
        // Each pickup is activated from a definition index and placed on the hero, and a 1 px move
        // triggers it: definition 9 raises speed, 6 charges timer 0, 7 charges timer 1 and 8
        // starts a frenzy.
        hero.setPosition(300, 300);

        place(items[0], 9, 300, 300);
        move(1, 0);
        assertEquals("an acorn raises the speed", 10, Harness.get(hero, "speed"));

        place(items[1], 6, hero.getX(), 300);
        move(1, 0);
        assertTrue("anvil strike charges", hero.isTimerActive(0));
        // think starts the charged action, and four updates 3000 ms apart carry it to its end.
        hero.think();
        assertTrue("the strike starts", hero.isBusy() && !hero.isIdle());
        hero.update(System.currentTimeMillis() + 3000);
        hero.update(System.currentTimeMillis() + 6000);
        hero.update(System.currentTimeMillis() + 9000);
        hero.update(System.currentTimeMillis() + 12000);
        assertTrue("and ends", hero.isIdle());

        place(items[2], 7, hero.getX(), 300);
        move(1, 0);
        assertTrue("bomb charges", hero.isTimerActive(1));
        hero.think();
        // The bomb needs real time: after 1500 ms a tick finds a kind-2 actor and shakeStep set to
        // 3.
        Harness.pause(1500);
        level.tick(System.currentTimeMillis());
        assertNotNull("the bomb fires missiles", first(2));
        assertEquals("and shakes the camera", 3, Harness.get(level, "shakeStep"));

        place(items[3], 8, hero.getX(), 300);
        move(1, 0);
        assertTrue("a frenzy", hero.isBusy() && !hero.isIdle());
    }
}
