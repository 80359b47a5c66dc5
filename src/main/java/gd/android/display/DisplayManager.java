package gd.android.display;

import gd.android.activity.GameApp;

public final class DisplayManager {
    private static DisplayManager instance;

    protected final GameApp activity;
    private GameView view;

    private DisplayManager(GameApp activity, GameView view) {
        this.activity = activity;
        this.view = view;
    }

    public static DisplayManager getInstance(GameApp activity) {
        if (instance == null) {
            GameView view = GameView.getInstance(activity);
            instance = new DisplayManager(activity, view);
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

    public final void setCurrent(Bounds displayable) {
        if (displayable != null && displayable instanceof Displayable) {
            this.view.setCurrent((Displayable) displayable);
        }
    }
}
