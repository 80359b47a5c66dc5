package gd.android.activity;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import gd.android.display.GameView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: launches GameActivity as Android does and plays the steps given in -Dplay.
 * Not a test (its name matches no surefire include); run it with
 * {@code mvn -q test -Dtest=Play -Dplay="wait 25000; shot; DPAD_DOWN; CENTER; wait 1000; shot"}.
 * Steps (separated by ';'):
 *   KEY                press and release (held 120 ms). KEY: DPAD_UP|UP, DPAD_DOWN|DOWN, DPAD_LEFT|LEFT,
 *                      DPAD_RIGHT|RIGHT, DPAD_CENTER|CENTER, BACK, MENU, 0-9, any KeyEvent KEYCODE_ name, or #N (code N)
 *   keydown KEY / keyup KEY / hold KEY MS
 *   tap X Y            touch press and release at game coordinates (600x360)
 *   touchdown X Y / drag X Y / touchup X Y
 *   wait MS            real time, the main looper idling meanwhile
 *   shot               the screen to target/screens/NNN.png (001, 002, ...)
 *   background         the app goes to the background (pause, stop; its surface goes away)
 *   foreground         it comes back (restart, start, resume; a new surface comes up)
 * The app's files directory is kept in target/play-files between runs; a toast shown is printed on the step's line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Play.Screen.class, qualifiers = "w600dp-h360dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@SuppressWarnings("removal")
public class Play {
    /**
     * How long a key or tap is held between its down and up events.
     */
    static final long PRESS_MS = 120;

    /** The device display: GameView's surface draws into a Bitmap (Robolectric's own holder gives no canvas). */
    @Implements(SurfaceView.class)
    public static class Screen extends ShadowSurfaceView {
        /**
         * Lock shared by the posting thread and shot(), so a screenshot never copies a
         * half-written front bitmap.
         */
        public static final Object POSTED = new Object();
        public static Bitmap front;
        public static int frames;
        private final Holder holder = new Holder();

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }

        /**
         * Keeps the bitmap while it matches the screen size, otherwise makes a new black one. The
         * minimum of 1 keeps createBitmap from getting a zero size before the screen size is
         * known.
         */
        public static Bitmap size(Bitmap b) {
            int w = Math.max(1, GameActivity.screenWidth), h = Math.max(1, GameActivity.screenHeight);
            if (b == null || b.getWidth() != w || b.getHeight() != h) {
                b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                b.eraseColor(Color.BLACK);
            }
            return b;
        }

        /** Double-buffered like a real surface: a frame shows once it is posted. */
        public static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
            private Bitmap back;
            private Thread owner;

            /** One canvas at a time, as a real surface: another thread waits for it to be posted (a second), the same thread gets null. */
            @Override
            public synchronized Canvas lockCanvas() {
                long end = System.currentTimeMillis() + 1000;
                while (owner != null && owner != Thread.currentThread() && System.currentTimeMillis() < end) {
                    try {
                        wait(50);
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
                // The surface is still owned here only when this thread owns it or the second ran
                // out; both give null.
                if (owner != null) return null;
                owner = Thread.currentThread();
                back = size(back);
                return new Canvas(back);
            }

            @Override
            public Canvas lockCanvas(android.graphics.Rect dirty) {
                return lockCanvas();
            }

            @Override
            public synchronized void unlockCanvasAndPost(Canvas canvas) {
                // Ownership is released and waiters are woken even when nothing was locked, so a
                // post without a canvas frees the surface too.
                owner = null;
                notifyAll();
                if (back == null) return;
                synchronized (POSTED) {
                    front = size(front);
                    // The whole back bitmap is copied to the front; frames counts posts, not
                    // distinct pictures.
                    new Canvas(front).drawBitmap(back, 0, 0, null);
                    frames++;
                }
            }
        }
    }

    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    private GameView view;
    private int shots, toasts;
    private File kept;
    /**
     * Set from checkExit, which may run on the game's own thread while the play thread reads it.
     */
    private volatile Integer exitStatus;

    @Test
    public void play() throws Exception {
        String input = System.getProperty("play", "").trim();
        if (input.isEmpty()) {
            System.out.println("Play: no input (-Dplay=\"...\"), nothing to do");
            return;
        }
        // The security manager in place before is put back in finally, whatever the steps do.
        SecurityManager old = System.getSecurityManager();
        trapExit();
        try {
            kept = new File(System.getProperty("basedir", "."), "target/play-files");
            // Kept files go in before the activity is built, so the game finds them on its first
            // start.
            int files = copy(kept, RuntimeEnvironment.getApplication().getFilesDir());
            controller = Robolectric.buildActivity(GameActivity.class).setup();
            activity = controller.get();
            System.out.println("start: screen " + GameActivity.screenWidth + "x" + GameActivity.screenHeight
                    + ", game " + GameActivity.gameWidth + "x" + GameActivity.gameHeight
                    + ", " + files + " files kept in " + kept.getPath());
            surfaceUp();
            idle(0);
            int n = 0;
            for (String raw : input.split("[;\n]")) {
                String step = raw.trim();
                if (step.isEmpty()) continue;
                String result;
                try {
                    result = run(step.split("\\s+"));
                } catch (SecurityException e) {
                    if (exitStatus == null) throw e;
                    result = "exit";
                }
                System.out.printf(Locale.ROOT, "%03d %-24s %s%s (frames %d)%n", ++n, step, result, toasts(), Screen.frames);
                // Files are copied out after every step, so a later failure still leaves the last
                // saved state in target/play-files.
                copy(activity.getFilesDir(), kept);
                if (exitStatus != null) {
                    System.out.println("the game exited (System.exit(" + exitStatus + ")); stopping");
                    break;
                }
            }
        } finally {
            System.setSecurityManager(old);
            if (activity != null) copy(activity.getFilesDir(), kept);
        }
    }

    /** The surface comes up, as on a device when the view shows. */
    private void surfaceUp() {
        // Without a GameView there is no surface to bring up.
        view = GameView.get();
        if (view == null) return;
        SurfaceHolder holder = view.getHolder();
        // The cast holds because the Screen shadow returns its own Holder from getHolder.
        for (SurfaceHolder.Callback cb : ((Screen.Holder) holder).getCallbacks()) cb.surfaceCreated(holder);
        ((Screen.Holder) holder).emitSurfaceChanged(PixelFormat.RGBA_8888, GameActivity.screenWidth, GameActivity.screenHeight);
    }

    /** The toasts shown since the last step, as a device shows them over the game (ShadowToast keeps each text in its field "text"). */
    private String toasts() {
        List<android.widget.Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        StringBuilder s = new StringBuilder();
        // The field toasts counts the toasts already printed, so each one appears on one step's
        // line only.
        for (; toasts < shown.size(); toasts++) {
            s.append(", toast \"").append((String) ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text")).append('"');
        }
        return s.toString();
    }

    /** Copies the files of one directory into another (the kept files directory in and out); their number. */
    private static int copy(File from, File to) throws java.io.IOException {
        // Only plain files are copied. listFiles gives null when the directory does not exist,
        // which counts as zero files.
        File[] files = from.listFiles(File::isFile);
        if (files == null || files.length == 0) return 0;
        to.mkdirs();
        for (File f : files) Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        return files.length;
    }

    private String run(String[] a) throws Exception {
        // Step names are matched without case. An op not listed below is taken as a key name, so a
        // mistyped step fails in code().
        String op = a[0].toLowerCase(Locale.ROOT);
        switch (op) {
            case "wait": idle(Long.parseLong(a[1])); return "ok";
            case "shot": return shot();
            case "background": {   // as when the user goes to the home screen: the surface goes away
                // Same order as on a device: pause, stop, then the surface callbacks see it
                // destroyed.
                controller.pause().stop();
                if (view != null) {
                    SurfaceHolder holder = view.getHolder();
                    for (SurfaceHolder.Callback cb : ((Screen.Holder) holder).getCallbacks()) cb.surfaceDestroyed(holder);
                }
                idle(0);
                return "paused, stopped, surface destroyed";
            }
            case "foreground": {
                controller.restart().resume();
                surfaceUp();
                idle(0);
                return "restarted, started, resumed, surface created";
            }
            case "keydown": return key(KeyEvent.ACTION_DOWN, code(a[1]));
            case "keyup": return key(KeyEvent.ACTION_UP, code(a[1]));
            case "hold": {
                int c = code(a[1]);
                String down = key(KeyEvent.ACTION_DOWN, c);
                idle(Long.parseLong(a[2]));
                return down + ", " + key(KeyEvent.ACTION_UP, c);
            }
            case "tap": case "touch": {
                String down = touch(MotionEvent.ACTION_DOWN, a);
                idle(PRESS_MS);
                return down + ", " + touch(MotionEvent.ACTION_UP, a);
            }
            case "touchdown": return touch(MotionEvent.ACTION_DOWN, a);
            case "drag": return touch(MotionEvent.ACTION_MOVE, a);
            case "touchup": return touch(MotionEvent.ACTION_UP, a);
            default: {
                int c = code(a[0]);
                String down = key(KeyEvent.ACTION_DOWN, c);
                idle(PRESS_MS);
                return down + ", " + key(KeyEvent.ACTION_UP, c);
            }
        }
    }

    static int code(String name) {
        String n = name.toUpperCase(Locale.ROOT);
        // "#N" gives key code N as it is. Other names get the DPAD_ and KEYCODE_ prefixes they
        // lack, e.g. "center" becomes KEYCODE_DPAD_CENTER and "5" becomes KEYCODE_5.
        if (n.startsWith("#")) return Integer.parseInt(n.substring(1));
        switch (n) {
            case "UP": case "DOWN": case "LEFT": case "RIGHT": case "CENTER": n = "DPAD_" + n; break;
            default:
        }
        int c = KeyEvent.keyCodeFromString(n.startsWith("KEYCODE_") ? n : "KEYCODE_" + n);
        if (c == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("unknown key or step: " + name);
        return c;
    }

    private String key(int action, int code) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, with a repeat count of 0.
        boolean handled = activity.dispatchKeyEvent(new KeyEvent(now, now, action, code, 0));
        // Lets the main looper run whatever the key posted before the result is reported.
        idle(0);
        return (action == KeyEvent.ACTION_DOWN ? "down" : "up") + " key " + code + (handled ? "" : " (not handled)");
    }

    /** Game coordinates to the view's, the inverse of GameView.onTouch. */
    private String touch(int action, String[] a) {
        int gx = Integer.parseInt(a[1]), gy = Integer.parseInt(a[2]);
        // Falls back to 600x360 while the game size is still 0.
        int gw = GameActivity.gameWidth > 0 ? GameActivity.gameWidth : 600;
        int gh = GameActivity.gameHeight > 0 ? GameActivity.gameHeight : 360;
        // E.g. a 600x360 game on a 1200x720 screen: tap 100 50 lands at view 200,100.
        float x = gx * (float) GameActivity.screenWidth / gw, y = gy * (float) GameActivity.screenHeight / gh;
        long now = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
        boolean handled = view != null && view.dispatchTouchEvent(ev);
        ev.recycle();
        idle(0);
        // actionToString gives "ACTION_DOWN" and the like; dropping the seven-character prefix
        // leaves "down".
        return MotionEvent.actionToString(action).substring(7).toLowerCase(Locale.ROOT) + " at view " + (int) x + "," + (int) y
                + (handled ? "" : " (not handled)");
    }

    /** Waits in real time while the main looper runs what is due (its clock follows). */
    private void idle(long ms) {
        Looper main = Looper.getMainLooper();
        // The looper is advanced by the real time passed in each slice, so posted delays fall due
        // as they would on a device.
        long end = System.nanoTime() + ms * 1_000_000L, last = System.nanoTime();
        // A do loop: even a wait of 0 idles the looper once, running what is due now.
        do {
            long now = System.nanoTime();
            shadowOf(main).idleFor(Duration.ofNanos(now - last));
            last = now;
            if (now >= end) break;
            try {
                // Sleeps in slices of 1 to 10 ms so the looper clock stays close to real time.
                Thread.sleep(Math.min(10, Math.max(1, (end - now) / 1_000_000L)));
            } catch (InterruptedException e) {
                break;
            }
        } while (exitStatus == null);
    }

    private String shot() throws Exception {
        File dir = new File(System.getProperty("basedir", "."), "target/screens");
        dir.mkdirs();
        File f = new File(dir, String.format(Locale.ROOT, "%03d.png", ++shots));
        synchronized (Screen.POSTED) {
            // Before any frame is posted, this saves a black picture of the screen's size.
            Bitmap b = Screen.size(Screen.front);
            try (FileOutputStream out = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return "wrote " + f.getPath();
    }

    /** A device ends the process when the game calls System.exit; here the play stops instead. */
    private void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // The status is recorded before throwing, so play() can tell this exception from
                // any other.
                exitStatus = status;
                throw new SecurityException("System.exit(" + status + ") trapped by Play");
            }
        });
    }
}
