// GameView's back buffer: a mutable Picture whose Bitmap is drawn to the screen.
package gd.android.display;

import android.graphics.Bitmap;

public final class OffscreenImage {
    private final Picture picture;

    private OffscreenImage(Picture picture) {
        this.picture = picture;
    }

    public static OffscreenImage create(int w, int h) {
        return new OffscreenImage(Picture.create(w, h));
    }

    public Graphics getGraphics() {
        // Each call makes a new Graphics on a new Canvas. Colour, font and clip set through one
        // are not seen by the next.
        return this.picture.getGraphics();
    }

    public Bitmap getBitmap() {
        return this.picture.getBitmap();
    }
}
