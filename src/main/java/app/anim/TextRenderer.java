/*
 * Text drawing interface that Geometry uses instead of the plain font when Game.textRenderer is
 * set, for measuring, coloring and outlined drawing.
 */
package app.anim;

import gd.android.display.Graphics;

public interface TextRenderer {
    int getHeight();

    int getTextWidth(String s);

    void setColor(int color);

    void drawText(Graphics g, String s, int x, int y, int anchor);

    void drawTextOutlined(Graphics g, String s, int x, int y, int color,int bgColor,int anchor);
    
    int getSpacing();

    int getColor();
}
