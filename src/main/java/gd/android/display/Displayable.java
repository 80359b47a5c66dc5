/*
 * Base for a screen shown by GameView. The view calls showScreen and hideScreen as the screen
 * becomes or stops being current, forwards converted keys and scaled pointer positions to the hook
 * methods, and calls paint with a Graphics. Subclasses override only the hooks they need; setSize
 * is final and does nothing here.
 */
package gd.android.display;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public abstract class Displayable extends Bounds {
    public Graphics graphics;
    private boolean active;
    protected Canvas canvas = new Canvas();

    /**
     * Draws synchronously on the caller's thread. onDraw locks its own surface canvas, so the
     * canvas passed to it is not used.
     */
    public static void repaint() {
        GameView gameView = GameView.get();
        if (gameView != null) {
            gameView.onDraw(gameView.frameCanvas);
        } else {
            System.out.println("illegal call of Canvas.repaint(), canvas has no display, call setCurrent()");
        }
    }

    protected final void hideScreen() {
        this.active = false;
        this.onHide();
    }

    protected void onHide() {

    }

    protected final void showScreen() {
        this.active = true;
        this.onShow();
    }

    protected void onShow() {

    }

    protected final void setSize(int width, int height) {
    }

    protected void keyPressed(int keyCode) {
        System.out.println("keyPressed:" + keyCode);
    }

    protected void keyReleased(int keyCode) {
    }

    protected void pointerPressed(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }

    protected void pointerDragged(int x, int y) {
    }

    protected abstract void paint(Graphics target);

    public final void setTarget(Bitmap bitmap) {
        this.canvas.setBitmap(bitmap);
    }
}
