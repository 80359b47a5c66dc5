/*
 * Hosts the game on Android. onCreate records the screen size, disables the keyguard, keeps the
 * screen on, builds the GameApp by reflection and shows the shared GameView. Lifecycle calls reach
 * the GameApp: onResume and startGame call start, onPause and onStop call pause, and onDestroy
 * calls destroy and then ends the process. Key events are forwarded to the view held by
 * DisplayManager. Static fields expose the latest activity, the screen size and system services to
 * the rest of the program.
 */
package gd.android.activity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.os.Vibrator;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import gd.android.display.DisplayManager;
import gd.android.display.GameView;

public class GameActivity extends Activity {
    public static int screenWidth;
    public static int screenHeight;
    public static int gameWidth;
    public static int gameHeight;
    /**
     * Set in the constructor, so it points at the most recently created activity. GameView reads
     * it for keyboard and background state.
     */
    public static GameActivity instance;
    /**
     * startGame acts only while this is true and clears it, so each request starts the app once.
     */
    public static boolean needsStart = false;
    public static AudioManager audioManager;
    public static KeyguardManager keyguardManager;
    public static KeyguardManager.KeyguardLock keyguardLock;
    private static GameApp app;
    /**
     * Guards app.destroy and exitGame. onResume clears it again.
     */
    private boolean finished;
    private boolean keyboardVisible;
    public Vibrator vibrator;
    public Handler handler;
    public boolean inBackground = false;
    /**
     * Decides whether onDestroy kills the process by pid before calling System.exit.
     */
    private boolean exitOnDestroy = true;

    public GameActivity() {
        instance = this;
    }

    /**
     * Hides the keyboard from the game view's window through the input method manager. The call is
     * skipped when no keyboard is marked as shown.
     */
    private void hideSoftKeyboard() {
        if (!this.keyboardVisible) {
            System.out.println("Canceling the hiding of the softkeyboard as it is not visible anyway.");
        } else {
            GameView view = DisplayManager.getInstance(app).getView();
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            this.keyboardVisible = false;
        }
    }

    /**
     * Skipped once destroy has already run.
     */
    public final void exitGame() {
        if (!this.finished) {
            this.onDestroy();
            super.finish();
        }

    }

    public final void dismissKeyboard() {
        this.hideSoftKeyboard();
        this.keyboardVisible = false;
    }

    /**
     * Sets the shared view as content before start, so the app draws into the shown surface. A
     * failure in start is printed, not thrown.
     */
    public final void startGame() {
        if (needsStart) {
            needsStart = false;
            this.setContentView(DisplayManager.getInstance(app).getView());

            try {
                app.start();
            } catch (Exception e) {
                System.out.println("starApp() failed: " + e);
            }

        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.handler = new Handler();
        keyguardManager = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
        // The keyguard is disabled here and again in onResume, and re-enabled in onPause.
        keyguardLock = keyguardManager.newKeyguardLock("");
        keyguardLock.disableKeyguard();
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        this.vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Screen size in pixels, which GameView later uses to scale between screen and game
        // coordinates.
        Display display = this.getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        try {
            // The concrete GameApp is loaded by class name and needs an accessible no-argument
            // constructor; any failure here exits the game.
            app = (GameApp) Class.forName("app.anim.GameHolder").newInstance();
            app.attach(this);
            // The app must be attached first, because GameView.getInstance builds the view from
            // app.getActivity().
            this.setContentView(GameView.getInstance(app));
        } catch (Exception e) {
            e.printStackTrace();
            this.exitGame();
        }

    }

    /**
     * Tears down in order: hide the keyboard, drop the DisplayManager singleton so a later start
     * pairs a new one, destroy the app at most once per finished cycle, then end the process.
     */
    protected void onDestroy() {
        this.hideSoftKeyboard();
        super.onDestroy();
        DisplayManager.getInstance(app);
        DisplayManager.reset();
        if (!this.finished) {
            this.finished = true;
            app.destroy();
        }

        if (this.exitOnDestroy) {
            Process.killProcess(Process.myPid());
        }

        System.exit(0);
    }

    /**
     * The view converts the key and passes it to the current screen; the result says whether a
     * screen was there to take it.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return DisplayManager.getInstance(app).getView().onKeyDown(keyCode, event);
    }

    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return DisplayManager.getInstance(app).getView().onKeyMultiple(keyCode, repeatCount, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return DisplayManager.getInstance(app).getView().onKeyUp(keyCode, event);
    }

    /**
     * Pause failures are caught so the keyguard is still re-enabled and super.onPause still runs.
     */
    protected void onPause() {
        try {
            this.hideSoftKeyboard();
            app.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }

        keyguardLock.reenableKeyguard();
        super.onPause();
    }

    protected void onRestart() {
        super.onRestart();
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Every return to the foreground sets the view as content again, routes volume keys to the
     * music stream and calls start. Clearing finished lets the next onDestroy call app.destroy
     * again.
     */
    protected void onResume() {
        super.onResume();
        this.inBackground = false;
        keyguardLock.disableKeyguard();
        this.setContentView(DisplayManager.getInstance(app).getView());
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.finished = false;

        try {
            app.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        // Set before pausing; GameView.surfaceDestroyed reads it to decide whether to discard its
        // singletons.
        this.inBackground = true;
        this.hideSoftKeyboard();
        app.pause();
        super.onStop();
    }
}
