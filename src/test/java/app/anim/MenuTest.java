/*
 * Checks the main menu on a GameRun whose update thread is stopped, so every step is a manual
 * tick. The tests cover D-pad movement of mainMenuIndex, the sound item's switch and its effect on
 * Game.sound's MediaPlayer, and the help and about views. Each test starts its own run, and launch
 * first leaves any run still current. toMenu waits for MODE_MENU before any input is sent.
 */
package app.anim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.KeyEvent;

import gd.android.activity.Play;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Play.Screen.class, qualifiers = "w600dp-h360dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {
    // the D-pad walks the six items, wrapping at both ends
    @Test
    public void dpadMovesThroughTheItems() throws Exception {
        GameRun run = GameRun.start();
        run.toMenu();
        // -1 means no item is selected yet, so the first DOWN selects item 0.
        assertEquals(-1, SceneController.mainMenuIndex);
        run.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(0, SceneController.mainMenuIndex);
        run.key(KeyEvent.KEYCODE_DPAD_UP);
        // UP from item 0 wraps to the last of the six items, index 5.
        assertEquals(5, SceneController.mainMenuIndex);
        run.key(KeyEvent.KEYCODE_DPAD_DOWN);
        run.key(KeyEvent.KEYCODE_DPAD_DOWN);
        // From 5, two DOWNs go 5 to 0 (wrapping at the bottom) and then to 1.
        assertEquals(1, SceneController.mainMenuIndex);
    }

    // item 2 switches music and effects off, then on again; a player no longer playing is released
    @Test
    public void soundSwitchesOffAndOn() throws Exception {
        GameRun run = GameRun.start();
        run.toMenu();
        // Keep the current player, because switching sound back on replaces Game.sound.player.
        MediaPlayer music = Game.sound.player;
        run.tapUi(0, 6);
        // ShadowMediaPlayer reaches END only after release(), so the menu player was released, not
        // just paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
        // The tap also selects item 2, so the CENTER key below toggles the same item back on.
        assertEquals(2, SceneController.mainMenuIndex);
        assertFalse(Game.sound.musicEnabled);
        assertFalse(Game.sound.effectsEnabled);
        run.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(Game.sound.musicEnabled);
        assertTrue(Game.sound.effectsEnabled);
        assertEquals("the menu music plays again", 0, Game.sound.currentId);
        // Take the player started by the switch-on, so the check after newGame concerns that
        // player.
        music = Game.sound.player;
        run.newGame();
        assertEquals("the stage's music takes over", ShadowMediaPlayer.State.END, shadowOf(music).getState());
    }

    // help (item 3) opens its picture and Back closes it; about (item 4) closes with its close button
    @Test
    public void helpAndAboutOpenAndClose() throws Exception {
        GameRun run = GameRun.start();
        run.toMenu();
        run.tapUi(0, 7);
        assertTrue(SceneController.showingHelpPicture);
        assertTrue(Game.helpPicture != null);
        run.key(KeyEvent.KEYCODE_BACK);
        assertFalse(SceneController.showingHelpPicture);
        run.tapUi(0, 8);
        assertTrue(SceneController.showingAbout);
        run.tapUi(3, 5);
        // One extra tick lets the close take effect before showingAbout is read.
        run.ticks(1);
        assertFalse(SceneController.showingAbout);
        // Closing about must return to the menu mode, not to another screen.
        assertEquals(Game.MODE_MENU, Game.mode);
    }
}
