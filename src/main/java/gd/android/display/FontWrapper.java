/*
 * Maps face, style and size codes to an Android Typeface and text size, applies them to a Paint,
 * and reports height, baseline and text widths. The three-argument constructor derives the font
 * height from the default Paint text size times a factor chosen by the size code, then applies the
 * font to its own Paint to read the descent. getDefault caches one font, while create builds a new
 * bold font on every call.
 */
package gd.android.display;

import android.graphics.Paint;
import android.graphics.Typeface;

public final class FontWrapper {
    private static FontWrapper instance;

    private Paint paint;
    private Typeface typeface;

    private int face;
    private int style;
    private int size;
    private int fontHeight;
    private int baseline;
    
    private FontWrapper(int face, int style) {
        this.face = face;
        this.style = style;
        // A plain style with face 0 or 64 uses the default typeface. Otherwise a style value of 1
        // means bold and 2 means italic, combined with bitwise or, and face 32 picks monospace.
        if (style == 0 && (face == 0 || face == 64)) {
            this.typeface = Typeface.DEFAULT;
        } else {
            int typefaceStyle;
            if ((style & 1) == 1) {
                if ((style & 2) == 2) {
                    typefaceStyle = Typeface.BOLD_ITALIC;
                } else {
                    typefaceStyle = Typeface.BOLD;
                }
            } else {
                typefaceStyle = (style & 2) == 2 ? Typeface.ITALIC : Typeface.NORMAL;
            }

            Typeface family = Typeface.DEFAULT;
            if (face == 32) {
                family = Typeface.MONOSPACE;
            }

            this.typeface = Typeface.create(family, typefaceStyle);
        }

    }

    private FontWrapper(int face, int style, int size) {
        this(face, style);
        this.size = size;
        // Size 0 gives a factor of 1.85, size 8 gives 1.5 and any other size gives 2.35. With a
        // default text size of 12 this yields heights of 22, 18 and 28 after truncation.
        double scale = 2.35D;
        if (size == 0) {
            scale = 1.85D;
        } else if (size == 8) {
            scale = 1.5D;
        }

        this.paint = new Paint();
        this.fontHeight = (int) (float) (scale * this.paint.getTextSize());
        this.apply(this.paint);
        
        int descent = this.paint.getFontMetricsInt().descent;
        // The descent is measured after apply sets the new text size, so the baseline sits one
        // descent above the bottom of the line height.
        this.baseline = this.fontHeight - descent;
    }
    
    /**
     * If construction throws, instance stays null and the next call tries again.
     */
    public static FontWrapper getDefault() {
        if (instance == null) {
            try {
                instance = new FontWrapper(0, 0, 0);
            } catch (Exception e) {
                ;
            }
        }

        return instance;
    }

    public static FontWrapper create(int face, int size) {
        // Passing style 1 makes every font from create bold.
        return new FontWrapper(face, 1, size);
    }

    public final int charWidth(char character) {
        return (int)this.paint.measureText("" + character);
    }

    public final int stringWidth(String text) {
        return (int)this.paint.measureText(text);
    }

    public final void apply(Paint target) {
        target.setTypeface(this.typeface);
        // Style bit 4 adds underline. Italic also gets a -0.25 skew, and the skew is reset to 0
        // otherwise so a reused Paint does not keep it.
        target.setUnderlineText((this.style & 4) == 4);
        boolean italic = (this.style & 2) == 2;
        if (italic) {
            target.setTextSkewX(-0.25F);
        } else {
            target.setTextSkewX(0.0F);
        }

        target.setTextSize((float)this.fontHeight);
    }

    public final int getHeight() {
        return this.fontHeight;
    }

    public final int getBaseline() {
        return this.baseline;
    }
}
