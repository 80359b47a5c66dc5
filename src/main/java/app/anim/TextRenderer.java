package app.anim;

import gd.android.display.Canvas2;

public interface TextRenderer {
    int getHeight();

    int getTextWidth(String s);

    void setColor(int color);

    void drawText(Canvas2 g, String s, int x, int y, int anchor);

    void drawTextOutlined(Canvas2 g, String s, int x, int y, int color,int bgColor,int anchor);
    
    int getSpacing();

    int getColor();
}
