/*
 * Lazily creates one manager paired with the shared GameView, giving callers that view and a way
 * to switch the shown screen. reset drops the manager, so the next getInstance pairs a new one
 * with whatever GameView.getInstance then returns. get returns null until getInstance has run.
 */
package gd.android.display;

import gd.android.activity.GameApp;

public final class DisplayManager {
    private static DisplayManager instance;

    protected final GameApp app;
    private GameView view;

    private DisplayManager(GameApp app, GameView view) {
        this.app = app;
        this.view = view;
    }

    public static DisplayManager getInstance(GameApp app) {
        if (instance == null) {
            GameView view = GameView.getInstance(app);
            instance = new DisplayManager(app, view);
        }

        return instance;
    }

    public static DisplayManager get() {
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    public final GameView getView() {
        return this.view;
    }

    /**
     * Bounds that are not Displayable, and null, are ignored.
     */
    public final void setCurrent(Bounds displayable) {
        if (displayable != null && displayable instanceof Displayable) {
            this.view.setCurrent((Displayable) displayable);
        }
    }
}
