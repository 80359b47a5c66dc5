/*
 * Builds progress in one run: the tutorial is won, the hero dies once and a shop item is bought.
 * The test then zeroes the matching static fields of Game and Achievements and starts GameRun
 * again. After that, every value it checks can only come from what the game reloaded from its
 * records on start.
 */
package app.anim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import gd.android.activity.Play;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Play.Screen.class, qualifiers = "w600dp-h360dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordsTest {
    // the stage reached, purchases, achievements and records are there again after the app is started anew
    @Test
    public void progressSurvivesARestart() throws Exception {
        GameRun run = GameRun.start();
        run.toMenu();
        run.newGame();
        // Winning the tutorial advances to stage 1; until then waits for that stage to start
        // playing.
        assertTrue(run.fight(3000));
        assertTrue(run.until(Game.MODE_PLAY, 2000));
        assertEquals(1, Game.stage);
        int kills = Game.killCount;
        // A 5000-point hit from the first enemy kills the hero, which counts the one death checked
        // later.
        Game.player.takeHit(Game.actors[Game.enemyIds[0]], 5000);
        assertTrue(run.until(Game.MODE_MENU, 500));
        // With 2500 coins, the buy at record (9, 69) leaves the 500 expected after restart, so it
        // costs 2000 and gives one elixir.
        Game.coins = 2500;
        ShopTest.openShop(run);
        run.tapUi(9, 69);
        run.key(KeyEvent.KEYCODE_BACK);

        // a new start of the app: nothing is kept but what the records hold
        Game.stage = 0;
        Game.continueAvailable = false;
        Game.coins = 0;
        Game.elixirCount = 0;
        Game.killCount = 0;
        Game.deathCount = 0;
        // Clearing the flag in memory makes the later check prove it was read back from the
        // records.
        Achievements.getInstance().unlocked[13] = false;
        run = GameRun.start();
        assertEquals(1, Game.stage);
        assertTrue(Game.continueAvailable);
        assertEquals(500, Game.coins);
        assertEquals(1, Game.elixirCount);
        assertEquals(kills, Game.killCount);
        assertEquals(1, Game.deathCount);
        assertTrue(Achievements.getInstance().unlocked[13]);
        run.toMenu();
        run.newGame();
        assertEquals("the menu goes on from the saved stage", 1, Game.level);
    }
}
