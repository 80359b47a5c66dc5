/*
 * Application lifecycle bridge that creates one Game and reuses it across start calls, forwards
 * pause to it, and clears both static references on destroy so a later start builds a fresh Game.
 */
package app.anim;

import gd.android.activity.GameApp;
import gd.android.display.DisplayManager;

public class GameHolder extends GameApp {
    public static Game game = null;
    public static GameHolder holder = null;

    public GameHolder() {
        holder = this;
    }

    @Override
    public final void start() {
        if (game == null) {
            game = new Game();
        }
        DisplayManager.getInstance(holder).setCurrent(game);
    }

    @Override
    public final void pause() {
        if (game != null) {
            game.pause();
        }
    }

    @Override
    public final void destroy() {
        GameHolder.holder.quit();
        holder = null;
        game = null;
    }
}
