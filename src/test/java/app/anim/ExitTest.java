/*
 * Drives the launched game to its main menu through GameRun, then checks that Back and the menu's
 * exit item both open an exit confirmation. Cancelling leaves the app running, and confirming
 * makes GameActivity call System.exit. GameRun's security manager traps that call: it records the
 * status in exitStatus and throws, so the test JVM keeps running.
 */
package app.anim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
public class ExitTest {
    // BACK asks before leaving: cancel keeps the game, confirm ends the app after its own destroy
    @Test
    public void backAsksThenExits() throws Exception {
        GameRun run = GameRun.start();
        run.toMenu();
        run.key(KeyEvent.KEYCODE_BACK);
        assertTrue(SceneController.showingExitConfirm);
        run.tapUi(2, 3);
        run.ticks(1);
        assertFalse(SceneController.showingExitConfirm);
        // Still null because the trap sets exitStatus only when a System.exit call comes from a
        // GameActivity frame.
        assertEquals(null, GameRun.exitStatus);
        run.tapUi(0, 9);
        assertTrue("the exit item asks too", SceneController.showingExitConfirm);
        run.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Status 0 proves the confirmed exit reached System.exit.
        assertEquals(Integer.valueOf(0), GameRun.exitStatus);
        assertNull("the app's destroy ran", GameHolder.game);
    }
}
