/*
 * Runnable that only asks the game to repaint through Game.requestRepaint.
 */
package app.anim;

final class UpdateTask implements Runnable {
    @Override
    public final void run() {
        Game.requestRepaint();
    }
}
