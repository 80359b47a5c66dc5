package app.anim;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import gd.android.activity.GameActivity;
import gd.android.activity.Play;
import gd.android.display.GameView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts GameActivity as Android does, then drives the game loop tick by tick (no sleeping between ticks). */
final class GameRun {
    /** The status of a System.exit the game called; a device would end the process there. */
    static volatile Integer exitStatus;
    private static GameRun current;
    ActivityController<GameActivity> controller;
    GameActivity activity;
    GameView view;

    static GameRun start() throws InterruptedException {
        GameRun run = launch();
        run.stopLoop();
        return run;
    }

    /** The game as a device runs it: its own update thread drives it in real time. */
    static GameRun launch() {
        if (current != null) current.leave();
        GameRun run = current = new GameRun();
        trapExit();
        GameHolder.game = null;
        run.controller = Robolectric.buildActivity(GameActivity.class).setup();
        run.activity = run.controller.get();
        run.view = GameView.get();
        SurfaceHolder holder = run.view.getHolder();
        for (SurfaceHolder.Callback cb : ((Play.Screen.Holder) holder).getCallbacks()) cb.surfaceCreated(holder);
        ((Play.Screen.Holder) holder).emitSurfaceChanged(PixelFormat.RGBA_8888, GameActivity.screenWidth, GameActivity.screenHeight);
        return run;
    }

    /** The app goes to the background and its surface goes away, as when the user leaves it. */
    void leave() {
        controller.pause().stop();
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback cb : ((Play.Screen.Holder) holder).getCallbacks()) cb.surfaceDestroyed(holder);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("removal")
    private static void trapExit() {
        exitStatus = null;
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                for (StackTraceElement e : new Throwable().getStackTrace()) {
                    if (e.getClassName().equals(GameActivity.class.getName())) {
                        exitStatus = status;
                        throw new SecurityException("System.exit(" + status + ")");
                    }
                }
            }
        });
    }

    /** Stops the update thread; the test then ticks the game itself, without the 70 ms wait. */
    void stopLoop() throws InterruptedException {
        Game.updateCount = 100;
        Game.updater.join();
        Game.tickMs = 0;
    }

    void ticks(int n) {
        for (int i = 0; i < n; i++) {
            Game.tick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Ticks until the game shows the given mode; false if it does not within max ticks. */
    boolean until(int mode, int max) throws InterruptedException {
        for (int i = 0; i < max && Game.mode != mode; i++) {
            ticks(1);
            if (Game.mode == Game.MODE_LOADING) Thread.sleep(5);
        }
        return Game.mode == mode;
    }

    void key(int code) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        ticks(1);
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        ticks(1);
    }

    void hold(int code, int n) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        ticks(n);
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        ticks(1);
    }

    void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(now, now, action, x * (float) GameActivity.screenWidth / 600, y * (float) GameActivity.screenHeight / 360, 0);
        view.dispatchTouchEvent(ev);
        ev.recycle();
    }

    void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        ticks(1);
        touch(MotionEvent.ACTION_UP, x, y);
        ticks(2);
    }

    /** Taps the centre of UI record (group, index) of f.bin. */
    void tapUi(int group, int index) {
        short[] r = AnimationData.getRect(group, index);
        tap(r[0] + r[2] / 2, r[1] + r[3] / 2);
    }

    /** The last frame the display showed. */
    Bitmap screen() {
        synchronized (Play.Screen.POSTED) {
            return Play.Screen.size(Play.Screen.front).copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    void toMenu() throws InterruptedException {
        if (!until(Game.MODE_MENU, 2000)) throw new AssertionError("no main menu, mode " + Game.mode);
    }

    /** The nearest foe of the win list (list A) still standing, or null. */
    static Actor nearestFoe() {
        Actor best = null;
        for (int i = 0; i < Game.foeCount; i++) {
            Actor a = Game.actors[Game.foeIds[i]];
            if (a != null && !a.hasFlag(8192) && (best == null
                    || Math.abs(a.attrs[8] - Game.player.attrs[8]) < Math.abs(best.attrs[8] - Game.player.attrs[8]))) best = a;
        }
        return best;
    }

    /** Plays the hero with the D-pad and the attack key against list A until the stage changes; false on time-out. */
    boolean fight(int maxTicks) throws InterruptedException {
        int level = Game.level;
        for (int i = 0; i < maxTicks; i++) {
            if (Game.mode != Game.MODE_PLAY || Game.level != level) return true;
            strike(nearestFoe());
        }
        return false;
    }

    /** One move of the hero towards the foe: line up, close in, face it and attack. */
    void strike(Actor foe) {
        if (foe == null) {
            ticks(1);
            return;
        }
        int dx = foe.attrs[8] - Game.player.attrs[8], dy = foe.attrs[9] - Game.player.attrs[9];
        if (Math.abs(dy) > 8) {
            hold(dy < 0 ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN, 1);
        } else if (Math.abs(dx) > 45) {
            hold(dx < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, 1);
        } else {
            if (Game.player.attrs[15] != (dx < 0 ? 0 : 1)) key(dx < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT);
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            ticks(2);
        }
    }

    /** From the main menu, the first item: the tutorial, a new run or the saved stage. */
    void newGame() throws InterruptedException {
        SceneController.mainMenuIndex = -1;
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        if (!until(Game.MODE_PLAY, 2000)) throw new AssertionError("stage did not start, mode " + Game.mode);
    }
}
