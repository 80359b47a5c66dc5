package gd.android.display;

/**
 * Stores a width and height that subclasses set through setSize.
 */
public abstract class Bounds {
    private int width;
    private int height;

    protected void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
