// The J2ME Graphics, drawn on an android.graphics.Canvas.
package gd.android.display;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

public final class Graphics {
    // J2ME anchors
    private static final int HCENTER = 1;
    private static final int VCENTER = 2;
    private static final int RIGHT = 8;
    private static final int BOTTOM = 32;
    private static final int BASELINE = 64;

    public Canvas canvas;
    private final Paint paint = new Paint();
    private final Matrix matrix = new Matrix();
    private int color;
    private FontWrapper font;
    // the canvas and save count of the last setClip, restored by the next one
    private Canvas clipCanvas;
    private int clipSave;

    public Graphics(Canvas canvas) {
        this.canvas = canvas;
        this.setColor(0);
        this.setFont(FontWrapper.getDefault());
    }

    public void setColor(int rgb) {
        this.color = rgb & 0xFFFFFF;
        this.paint.setColor(0xFF000000 | this.color);
    }

    public int getColor() {
        return this.color;
    }

    public void setRgb(int r, int g, int b) {
        this.setColor(r << 16 | g << 8 | b);
    }

    public void setFont(FontWrapper font) {
        this.font = font;
        font.apply(this.paint);
    }

    public FontWrapper getFont() {
        return this.font;
    }

    // replaces the clip, as J2ME does, instead of intersecting it with the old one
    public void setClip(int x, int y, int w, int h) {
        // Restoring first drops the previous clip, so the new rectangle replaces it rather than
        // intersecting it. A save count is only meaningful on the canvas that made it, hence the
        // canvas check.
        if (this.clipCanvas == this.canvas) {
            this.canvas.restoreToCount(this.clipSave);
        }
        this.clipCanvas = this.canvas;
        this.clipSave = this.canvas.save();
        this.canvas.clipRect(x, y, x + w, y + h);
    }

    public void fillRect(int x, int y, int w, int h) {
        this.canvas.drawRect(x, y, x + w, y + h, this.paint);
    }

    // not J2ME: setColor and fillRect in one, the colour given as 0xAARRGGBB (fades and dimming pass their alpha)
    public void fillRect(int x, int y, int w, int h, int argb) {
        // Order matters: setColor stores the RGB but makes the paint opaque, and the next line
        // puts the alpha back. The alpha stays on the paint for later fills and text until the
        // next setColor.
        this.setColor(argb);
        this.paint.setColor(argb);
        this.fillRect(x, y, w, h);
    }

    public void drawImage(Picture img, int x, int y, int anchor) {
        this.canvas.drawBitmap(img.getBitmap(), left(x, img.getWidth(), anchor), top(y, img.getHeight(), anchor), null);
    }

    /**
     * J2ME drawRegion: the w*h region at (sx,sy) of img, turned by transform (Sprite.TRANS_*: 0 none, 5 rot90,
     * 3 rot180, 6 rot270, 2 mirror, 7 mirror-rot90, 1 mirror-rot180, 4 mirror-rot270; mirror first, rotations
     * clockwise), placed by anchor around the turned region.
     */
    public void drawRegion(Picture img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        // region point (u,v) -> (a*u + b*v + tx, c*u + d*v + ty)
        float a = 1, b = 0, c = 0, d = 1, tx = 0, ty = 0;
        switch (transform) {
            case 1: d = -1; ty = h; break;
            case 2: a = -1; tx = w; break;
            case 3: a = -1; d = -1; tx = w; ty = h; break;
            case 4: a = 0; b = 1; c = 1; d = 0; break;
            case 5: a = 0; b = -1; c = 1; d = 0; tx = h; break;
            case 6: a = 0; b = 1; c = -1; d = 0; ty = w; break;
            case 7: a = 0; b = -1; c = -1; d = 0; tx = h; ty = w; break;
        }
        // Codes 4..7 include a quarter turn, so width and height swap. A 30x10 region under
        // transform 5 covers 10 wide by 30 tall, and the anchor is applied to that turned size.
        int tw = transform < 4 ? w : h;
        int th = transform < 4 ? h : w;
        // Row-major 3x3: a b tx / c d ty / 0 0 1.
        this.matrix.setValues(new float[]{a, b, tx + left(x, tw, anchor), c, d, ty + top(y, th, anchor), 0, 0, 1});
        // Save and restore keep the region's matrix from affecting later draws.
        this.canvas.save();
        this.canvas.concat(this.matrix);
        this.canvas.drawBitmap(img.getBitmap(), new Rect(sx, sy, sx + w, sy + h), new Rect(0, 0, w, h), null);
        this.canvas.restore();
    }

    public void drawString(String text, int x, int y, int anchor) {
        x = left(x, this.font.stringWidth(text), anchor);
        if ((anchor & BASELINE) == 0) {
            // drawText takes the baseline's y. A top anchor moves down by the font's baseline, and
            // a bottom one by baseline minus height.
            y += (anchor & BOTTOM) != 0 ? this.font.getBaseline() - this.font.getHeight() : this.font.getBaseline();
        }
        this.canvas.drawText(text, x, y, this.paint);
    }

    // J2ME drawRGB(argb, 0, scanLength, x, y, w, h, true): alpha is kept
    public void drawPixels(int[] argb, int scanLength, int x, int y, int w, int h) {
        this.canvas.drawBitmap(argb, 0, scanLength, x, y, w, h, true, null);
    }

    // x of the left edge of something w wide anchored at x (0 = TOP|LEFT)
    private static int left(int x, int w, int anchor) {
        if ((anchor & HCENTER) != 0) {
            // Integer halving: w = 7 at x = 10 gives a left edge of 7.
            return x - w / 2;
        }
        return (anchor & RIGHT) != 0 ? x - w : x;
    }

    private static int top(int y, int h, int anchor) {
        if ((anchor & VCENTER) != 0) {
            return y - h / 2;
        }
        return (anchor & BOTTOM) != 0 ? y - h : y;
    }
}
