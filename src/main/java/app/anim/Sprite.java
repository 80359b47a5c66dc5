// The game's own sprite sheet: one image and the rectangles of its modules (not J2ME's Sprite).
package app.anim;

import gd.android.display.Graphics;
import gd.android.display.Picture;

import java.io.DataInputStream;
import java.io.IOException;

public final class Sprite {
    // J2ME Sprite.TRANS_* for the game's codes: 0 none, 1 rot90, 2 rot180, 3 rot270, 4 mirror,
    // 5 mirror of rot180, 6 mirror of rot90, 7 mirror of rot270 (mirror = flip left-right of the turned module)
    private static final int[] TRANS = {0, 5, 3, 6, 2, 1, 4, 7};

    private short[] rects; // x, y, w, h of each module
    private Picture image;

    // short M; M x {x, y, w, h}; int N; N bytes of PNG
    public static Sprite read(DataInputStream in) throws IOException {
        Sprite sprite = new Sprite();
        // Four shorts per module, so M = 3 gives 12 shorts. A negative count throws before
        // anything else is read.
        sprite.rects = new short[in.readShort() << 2];
        for (int i = 0; i < sprite.rects.length; i++) {
            sprite.rects[i] = in.readShort();
        }
        byte[] png = new byte[in.readInt()];
        // readFully throws EOFException unless all N bytes arrive, so a short stream never decodes
        // a truncated PNG.
        in.readFully(png);
        sprite.image = Picture.fromBytes(png, png.length);
        return sprite;
    }

    // the module with its top-left at (x,y) after the transform
    public void draw(Graphics g, int module, int x, int y, int transform) {
        // Index of the module's x in rects; module 2 reads rects[8..11].
        int i = module << 2;
        // Anchor 20 is J2ME TOP|LEFT. A game transform outside 0..7 throws from the table lookup.
        g.drawRegion(this.image, this.rects[i], this.rects[i + 1], this.rects[i + 2], this.rects[i + 3], TRANS[transform], x, y, 20);
    }

    public int getWidth(int module) {
        return this.rects[(module << 2) + 2];
    }

    public int getHeight(int module) {
        return this.rects[(module << 2) + 3];
    }

    // base is the slot's own sheet and state the low byte of its colour word, a palette number.
    // A record holds one image (palette 0), so there is nothing to switch: this sheet draws as it is.
    public void applyState(Sprite base, int state) {
    }
}
