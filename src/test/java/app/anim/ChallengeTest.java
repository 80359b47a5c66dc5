/*
 * Two tests of the two-choice selector opened by menu item 1. Backing out of it returns to the
 * menu. Choosing the right-hand side starts level 9 in hard mode, and the test fights it through
 * and checks the win count, the cleared flag and the saved record.
 */
package app.anim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import gd.a.record.RecordStore;
import gd.android.activity.Play;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Play.Screen.class, qualifiers = "w600dp-h360dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChallengeTest {
    // menu item 1 opens the two-choice selector; back returns to the menu
    @Test
    public void selectorBackReturnsToMenu() throws Exception {
        GameRun run = GameRun.start();
        run.toMenu();
        run.tapUi(0, 5);
        assertEquals(Game.MODE_SELECT, Game.mode);
        assertEquals(53, Game.screenId);
        run.key(KeyEvent.KEYCODE_BACK);
        assertEquals(Game.MODE_MENU, Game.mode);
    }

    // the hard side starts challenge 1 with doubled foes; clearing it keeps its record
    @Test
    public void hardChallengeKeepsItsRecord() throws Exception {
        GameRun run = GameRun.start();
        run.toMenu();
        run.tapUi(0, 5);
        run.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        run.ticks(5);
        assertEquals(1, SceneController.selectedSide);
        run.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(run.until(Game.MODE_PLAY, 2000));
        assertEquals(9, Game.level);
        assertTrue(Game.hardMode);
        // In hard mode, counter 4 of the first foe reads 600 as soon as play starts, before any
        // fighting.
        assertEquals(600, Game.actors[Game.enemyIds[0]].counters[4]);
        assertTrue(run.fight(6000));
        // The saved results are checked only after the return to the menu, which the test waits up
        // to 100 steps for once the fight is won.
        assertTrue(run.until(Game.MODE_MENU, 100));
        assertEquals(1, Game.challengeWins[0]);
        assertTrue(Achievements.getInstance().challengeCleared[0]);
        assertTrue(RecordStore.hasRecord("SanGuo_ChallengeRecord"));
    }
}
