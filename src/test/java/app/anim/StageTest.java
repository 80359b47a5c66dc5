package app.anim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import gd.a.record.RecordStore;
import gd.android.activity.Play;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Play.Screen.class, qualifiers = "w600dp-h360dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StageTest {
    /** The menu's first item with the given progress saved. */
    static GameRun newGame(int stage, boolean continueAvailable) throws Exception {
        GameRun run = GameRun.start();
        run.toMenu();
        Game.stage = stage;
        Game.continueAvailable = continueAvailable;
        run.newGame();
        return run;
    }

    /** A saved game that goes on at stage 1, as the menu's first item finds it after the tutorial. */
    static GameRun stageOne() throws Exception {
        GameRun run = newGame(1, true);
        assertEquals(1, Game.level);
        return run;
    }

    /** A new game with nothing saved: the tutorial. */
    static GameRun tutorial() throws Exception {
        return newGame(0, false);
    }

    // a first new game is the tutorial; winning it saves progress and the next stage begins
    @Test
    public void tutorialThenStageOne() throws Exception {
        GameRun run = GameRun.start();
        run.toMenu();
        run.newGame();
        assertEquals(0, Game.stage);
        assertTrue("tutorial loadout", Game.freeSkills);
        assertTrue(Game.player != null && Game.enemyCount == 2);
        int x = Game.player.attrs[8];
        assertEquals("start icon", Game.effectLayer, Game.actors[1].lockId);
        run.hold(KeyEvent.KEYCODE_DPAD_RIGHT, 10);
        assertTrue("walks right", Game.player.attrs[8] > x);
        run.ticks(10);
        assertEquals("the start icon goes once played through", -1, Game.actors[1].lockId);
        Bitmap hud = run.screen();
        assertNotEquals("HP bar", 0, hud.getPixel(80, 26) & 0xffffff);
        assertTrue(run.fight(3000));
        assertTrue("foes died", Game.killCount >= 2);
        assertTrue(run.until(Game.MODE_PLAY, 2000));
        assertEquals(1, Game.stage);
        assertTrue(Game.continueAvailable);
        assertFalse("tutorial loadout given back", Game.bonusFlagA);
        assertTrue(RecordStore.hasRecord("SanGuo_Progress"));
    }

    // walking into the tutorial's claim plays its scene: the screen fades, a soldier walks in along its keys
    // while the hero stands; then the hero answers the keys again. Leaving the tutorial gives its loadout back.
    @Test
    public void claimPlaysItsScene() throws Exception {
        GameRun run = tutorial();
        Actor soldier = Game.actors[2];
        run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        for (int i = 0; i < 100 && Game.currentScene < 0; i++) run.ticks(1);
        assertEquals(7, Game.currentScene);
        run.ticks(1);
        int lastX = 660, tint = 0;
        for (int i = 0; i < 100 && Game.currentScene >= 0; i++) {
            assertEquals("the hero keeps his place", 230, Game.player.attrs[8]);
            if (soldier.hasFlag(16)) {
                assertTrue("the soldier walks in", soldier.attrs[8] <= lastX && soldier.attrs[8] >= 520);
                lastX = soldier.attrs[8];
            }
            tint = Math.max(tint, Game.tintAlpha);
            run.ticks(1);
        }
        assertEquals("the scene ends", -1, Game.currentScene);
        assertEquals(255, tint);
        assertEquals(0, Game.tintAlpha);
        assertTrue(soldier.hasFlag(16) && soldier.attrs[8] == 520 && soldier.attrs[9] == 270);
        run.ticks(3);
        assertTrue("the hero walks again", Game.player.attrs[8] > 230);
        run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        run.key(KeyEvent.KEYCODE_BACK);
        run.tapUi(4, 7);
        run.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Game.MODE_MENU, Game.mode);
        assertFalse("tutorial loadout given back", Game.bonusFlagA);
    }

    // a stage won while a skill's missile flies: the next stage still loads
    @Test
    public void stageWonWithAMissileInFlightLoadsTheNext() throws Exception {
        GameRun run = tutorial();
        run.tapUi(5, 12);
        for (int i = 0; i < 100 && BulletFactory.count == 0; i++) run.ticks(1);
        assertTrue("a missile flies", BulletFactory.count > 0);
        for (int i = 0; i < Game.foeCount; i++) Game.actors[Game.foeIds[i]].setFlag(8192);
        assertTrue(run.until(Game.MODE_LOADING, 100));
        assertTrue("the next stage loads", run.until(Game.MODE_PLAY, 2000));
        assertEquals(1, Game.level);
    }

    // on-screen controls: the D-pad walks, attack strikes, run runs, skills cost energy and wait for their timer
    @Test
    public void touchControlsAndSkills() throws Exception {
        GameRun run = stageOne();
        short[] right = AnimationData.getRect(5, 7);
        int x = Game.player.attrs[8];
        run.touch(MotionEvent.ACTION_DOWN, right[0] + 5, right[1] + 5);
        run.ticks(8);
        run.touch(MotionEvent.ACTION_UP, right[0] + 5, right[1] + 5);
        run.ticks(1);
        assertTrue("walks right", Game.player.attrs[8] > x);
        run.tapUi(5, 2);
        assertEquals("attack", 5, Game.player.attrs[3]);
        run.ticks(30);
        short[] runButton = AnimationData.getRect(5, 8);
        run.touch(MotionEvent.ACTION_DOWN, runButton[0] + 5, runButton[1] + 5);
        run.ticks(4);
        assertEquals("runs", 2, Game.player.attrs[3]);
        run.touch(MotionEvent.ACTION_UP, runButton[0] + 5, runButton[1] + 5);
        run.ticks(20);
        run.tapUi(5, 10);
        assertEquals("skill 2", 42, Game.player.attrs[3]);
        assertEquals(1000 - 350, Game.player.counters[6], 2);
        assertTrue(Game.skillTimers[1] > 0);
        run.ticks(40);
        Game.player.counters[6] = 100;
        run.tapUi(5, 12);
        assertNotEquals("too little energy for skill 4", 44, Game.player.attrs[3]);
        assertEquals("\u5143\u6c14\u4e0d\u8db3\uff0c\u65e0\u6cd5\u91ca\u653e\u6b64\u6280\u80fd", ShadowToast.getTextOfLatestToast());
    }

    // solid actors block each other where their bodies stand: after a step left the hero walks back past his start
    @Test
    public void heroWalksBackAfterAStepLeft() throws Exception {
        GameRun run = stageOne();
        run.ticks(100);
        int x = Game.player.attrs[8];
        run.hold(KeyEvent.KEYCODE_DPAD_LEFT, 2);
        assertTrue("a step left", Game.player.attrs[8] < x);
        run.hold(KeyEvent.KEYCODE_DPAD_RIGHT, 30);
        assertTrue("walks right", Game.player.attrs[8] > x);
    }

    // the same key pressed again within six ticks is a repeat (the double tap), later it is not
    @Test
    public void doubleTapIsARepeat() throws Exception {
        GameRun run = stageOne();
        run.ticks(100);
        run.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        run.ticks(1);
        assertTrue(KeyInput.isDoubleTapped(8));
        run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        run.ticks(8);
        run.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        run.ticks(8);
        run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        run.ticks(1);
        assertFalse(KeyInput.isDoubleTapped(8));
    }

    // BACK pauses; resume goes on; the last item, confirmed, leaves for the main menu
    @Test
    public void pauseResumesOrQuits() throws Exception {
        GameRun run = stageOne();
        run.key(KeyEvent.KEYCODE_BACK);
        assertTrue(Game.paused);
        int x = Game.player.attrs[8];
        run.hold(KeyEvent.KEYCODE_DPAD_RIGHT, 5);
        assertEquals("the stage stands still", x, Game.player.attrs[8]);
        run.key(KeyEvent.KEYCODE_DPAD_DOWN);
        run.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(Game.paused);
        run.key(KeyEvent.KEYCODE_BACK);
        run.tapUi(4, 7);
        assertTrue("asks first", SceneController.showingPause);
        run.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Game.MODE_MENU, Game.mode);
    }

    // walking into a wave's area starts it: its soldiers appear and the camera stays until they fall
    @Test
    public void waveLocksTheCameraUntilItsSoldiersFall() throws Exception {
        GameRun run = newGame(2, false);
        Actor a = Game.actors[7], b = Game.actors[8];
        assertFalse(a.hasFlag(16));
        Game.invincible = true;
        try {
            walkIntoTheWave(run, a, b);
        } finally {
            Game.invincible = false;
        }
    }

    private static void walkIntoTheWave(GameRun run, Actor a, Actor b) {
        Game.player.setPosition((short) 990, (short) 280);
        for (int i = 0; i < 400 && Game.activeWave == null; i++) run.hold(KeyEvent.KEYCODE_DPAD_RIGHT, 1);
        assertTrue(a.hasFlag(16) && b.hasFlag(16));
        int x = Game.player.attrs[8], y = Game.player.attrs[9];
        run.hold(KeyEvent.KEYCODE_DPAD_UP, 5);
        assertTrue("the hero walks up in the wave", Game.player.attrs[9] < y);
        run.hold(KeyEvent.KEYCODE_DPAD_RIGHT, 10);
        assertTrue("and on", Game.player.attrs[8] > x);
        run.hold(KeyEvent.KEYCODE_DPAD_RIGHT, 120);
        assertEquals("camera locked", 1000, Game.cameraX);
        // strikes the soldier still standing; one whose life is gone is left to fall
        for (int i = 0; i < 3000 && !(a.hasFlag(8192) && b.hasFlag(8192)); i++) run.strike(a.counters[4] > 0 ? a : b.counters[4] > 0 ? b : null);
        run.ticks(30);
        assertEquals(null, Game.activeWave);
        run.hold(KeyEvent.KEYCODE_DPAD_RIGHT, 60);
        assertTrue("the camera moves on", Game.cameraX > 1000);
    }

    // the hero's death ends the stage: the death is recorded and the main menu returns
    @Test
    public void deathEndsTheStage() throws Exception {
        GameRun run = stageOne();
        Game.player.counters[4] = 10;
        Game.player.takeHit(Game.actors[Game.enemyIds[0]], 100);
        assertEquals(1, Game.deathCount);
        assertTrue(RecordStore.hasRecord("SanGuo_GameRecord"));
        assertTrue(run.until(Game.MODE_MENU, 500));
        assertTrue(Game.player.hasFlag(8192));
    }
}
