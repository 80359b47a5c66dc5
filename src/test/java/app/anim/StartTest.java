package app.anim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import gd.android.activity.GameActivity;
import gd.android.activity.Play;
import gd.android.display.Displayable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Play.Screen.class, qualifiers = "w600dp-h360dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    static int count(Bitmap b, int rgb) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y += 4)
            for (int x = 0; x < b.getWidth(); x += 4)
                if ((b.getPixel(x, y) & 0xffffff) == rgb) n++;
        return n;
    }

    // the launcher activity creates the game, which runs its own loop and draws the 600x360 canvas
    @Test
    public void startsTheLoopAndDraws() throws Exception {
        GameRun run = GameRun.launch();
        assertEquals("the story intro comes first", Game.MODE_INTRO, Game.mode);
        assertEquals(600, GameActivity.gameWidth);
        assertEquals(360, GameActivity.gameHeight);
        assertTrue(Game.updater.isAlive());
        int frames = Play.Screen.frames;
        Thread.sleep(1000);
        assertTrue("the loop repaints", Play.Screen.frames - frames >= 3);
        run.stopLoop();
    }

    // leaving the app mid-stage pauses the game, stops its loop and gives the keyguard back; coming back
    // starts the loop again and holds the keyguard off
    @Test
    public void backgroundPausesAndResumeRestarts() throws Exception {
        GameRun run = GameRun.start();
        ShadowKeyguardManager.ShadowKeyguardLock keyguard = Shadow.extract(GameActivity.keyguardLock);
        assertFalse(keyguard.isEnabled());
        run.toMenu();
        run.newGame();
        run.controller.pause();
        assertTrue(Game.paused);
        assertTrue("keyguard back while paused", keyguard.isEnabled());
        Game.updater.join(1000);
        assertFalse(Game.updater.isAlive());
        Game.tickMs = 70;
        run.controller.resume();
        assertFalse(keyguard.isEnabled());
        assertTrue(Game.updater.isAlive());
        run.stopLoop();
        assertEquals(Game.MODE_PLAY, Game.mode);
    }

    // a repaint while no screen is current gives the surface back, so the game's frames show again after it
    @Test
    public void repaintWithNoScreenFreesTheSurface() throws Exception {
        GameRun run = GameRun.start();
        run.view.setCurrent(null);
        Displayable.repaint();
        run.view.setCurrent(GameHolder.game);
        run.stopLoop();
        int frames = Play.Screen.frames;
        run.ticks(1);
        assertTrue(Play.Screen.frames > frames);
    }

    // coming back while the stopped loop still sleeps out its last tick starts the loop again
    @Test
    public void quickReturnRestartsTheLoop() throws Exception {
        GameRun run = GameRun.launch();
        Game.tickMs = 1000;
        Thread.sleep(200);
        run.controller.pause();
        run.controller.resume();
        Game.tickMs = 70;
        Thread.sleep(1200);
        assertTrue(Game.updater.isAlive());
        run.stopLoop();
    }

    // the story intro plays its pictures, then gives way to the main menu
    @Test
    public void introGivesWayToMenu() throws Exception {
        GameRun run = GameRun.start();
        boolean sceneShown = false;
        for (int i = 0; i < 60 && !sceneShown; i++) {
            run.ticks(1);
            sceneShown = count(run.screen(), 0x282846) > 1000;
        }
        assertTrue("scene A of the story", sceneShown);
        run.toMenu();
        run.ticks(2);
        Bitmap menu = run.screen();
        short[] item = AnimationData.getRect(0, 4);
        assertEquals(Game.MODE_MENU, Game.mode);
        assertTrue("with its items", (menu.getPixel(item[0] + item[2] / 2, item[1] + 2) & 0xffffff) != 0);
    }
}
