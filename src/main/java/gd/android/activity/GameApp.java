/*
 * Base for the game itself. A subclass supplies start, pause and destroy, which GameActivity calls
 * as its lifecycle runs, and attach links the app to that activity. The constructor publishes the
 * latest instance statically. quit clears the shared audio manager and asks the activity to exit.
 */
package gd.android.activity;

import java.util.HashMap;

public abstract class GameApp {
    public static GameApp instance;
    @SuppressWarnings({ "rawtypes" })
    private final HashMap handlers;
    private GameActivity activity;

    protected GameApp() {
        instance = this;
        handlers = new HashMap();
    }

    public final void attach(GameActivity activity) {
        this.activity = activity;
    }

    public final GameActivity getActivity() {
        return this.activity;
    }

    public final void quit() {
        GameActivity.audioManager = null;
        if (this.activity != null) {
            this.activity.exitGame();
        }

    }

    protected abstract void start();

    protected abstract void pause();

    protected abstract void destroy();
}
