package app.anim;

import gd.android.activity.GameApp;
import gd.android.display.DisplayManager;

public class GameHolder extends GameApp {
    public static Game gameLogic = null;
    public static GameHolder instance2 = null;

    public GameHolder() {
        instance2 = this;
    }

    @Override
    public final void start() {
        if (gameLogic == null) {
            gameLogic = new Game();
        }
        DisplayManager.getInstance(instance2).setCurrent(gameLogic);
    }

    @Override
    public final void pause() {
        if (gameLogic != null) {
            gameLogic.pause();
        }
    }

    @Override
    public final void destroy() {
        GameHolder.instance2.quit();
        instance2 = null;
        gameLogic = null;
    }
}
