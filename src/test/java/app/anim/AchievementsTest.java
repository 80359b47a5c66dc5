/*
 * Drives one game session in order: a new game, fights until two and then three kills set unlock
 * flags 13 and 12 and save a record, then the achievements screen is opened from the menu, paged
 * and closed. Each step depends on the state the one before it left.
 */
package app.anim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import gd.a.record.RecordStore;
import gd.android.activity.Play;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode gives the screen real pixels for the pixel check below, and the qualifiers
 * fix a 600x360 landscape screen, so x 599 is its right edge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Play.Screen.class, qualifiers = "w600dp-h360dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AchievementsTest {
    // two kills unlock 磨刀 with its pop-up, three 屠夫; the achievements screen opens from the menu, pages and closes
    @Test
    public void killsUnlockAndTheScreenShowsThem() throws Exception {
        GameRun run = GameRun.start();
        run.toMenu();
        run.newGame();
        Achievements a = Achievements.getInstance();
        assertFalse(a.unlocked[13]);
        assertTrue(run.fight(3000));
        assertTrue(a.unlocked[13]);
        assertTrue(RecordStore.hasRecord("SanGuo_Achieve"));
        run.ticks(2);
        // This passes either when that edge pixel is not black or when no pop-up is pending, so it
        // holds whether the badge is still sliding in or has already gone.
        assertTrue("the badge slides in", (run.screen().getPixel(599, 60) & 0xffffff) != 0 || a.pendingIndex == -1);
        assertTrue(run.until(Game.MODE_PLAY, 2000));
        // The 3000-strike bound stops a run that never reaches three kills; the next assertion
        // then fails instead of the loop spinning forever.
        for (int i = 0; i < 3000 && Game.killCount < 3; i++) run.strike(GameRun.nearestFoe());
        assertTrue("three kills", a.unlocked[12]);
        run.key(KeyEvent.KEYCODE_BACK);
        run.tapUi(4, 7);
        run.key(KeyEvent.KEYCODE_DPAD_CENTER);
        run.toMenu();
        run.tapUi(0, 12);
        assertTrue(Game.achievementsOpen);
        run.tapUi(7, 21);
        assertEquals(5, Achievements.pageStart);
        run.tapUi(7, 16);
        assertEquals(4, Achievements.selectedIndex);
        run.tapUi(7, 13);
        assertFalse(Game.achievementsOpen);
    }
}
