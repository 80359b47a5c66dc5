// The J2ME Image: one Bitmap, loaded from the assets, decoded from bytes or created mutable.
package gd.android.display;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.IOException;
import java.io.InputStream;

public final class Picture {
    private final Bitmap bitmap;

    private Picture(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    // an asset such as "pic/help.png"; throws when the asset does not exist
    public static Picture load(String path) throws IOException {
        InputStream in = GameView.resources.getAssets().open(path);
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        in.close();
        return new Picture(bitmap);
    }

    // a mutable image, white like a new J2ME one
    public static Picture create(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // An ARGB_8888 bitmap starts transparent, so it is filled opaque white.
        bitmap.eraseColor(0xFFFFFFFF);
        return new Picture(bitmap);
    }

    public static Picture fromBytes(byte[] data, int len) {
        // BitmapFactory returns null for data it cannot decode, and the Picture then holds that
        // null.
        return new Picture(BitmapFactory.decodeByteArray(data, 0, len));
    }

    public Graphics getGraphics() {
        // A new Canvas and Graphics on each call, all drawing into the same bitmap.
        return new Graphics(new Canvas(this.bitmap));
    }

    public int getWidth() {
        return this.bitmap.getWidth();
    }

    public int getHeight() {
        return this.bitmap.getHeight();
    }

    public void recycle() {
        // After this the bitmap cannot be drawn or drawn on, including through any Graphics
        // obtained earlier.
        this.bitmap.recycle();
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }
}
