/*
 * Static helpers for loading images from the pic folder, drawing outlined lines of text,
 * point-in-rectangle tests and wrapping text into lines. Text drawing and measuring use
 * Game.textRenderer when it is set and the plain font otherwise.
 */
package app.anim;

import java.util.Vector;

import gd.android.display.Graphics;
import gd.android.display.FontWrapper;
import gd.android.display.Picture;

public final class Geometry {
    public static Vector cache = new Vector(1);
    
    /**
     * Both branches load "pic/<name>.png"; a load failure is printed and yields null.
     */
    public static final Picture loadImage(String imageName,boolean unique){
        Picture img=null;        
        try{
            if(!unique){
                img=Picture.load("pic/"+imageName+".png");
            }else{
                img=Picture.load("pic/"+imageName+".png");
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return img;
    }

    /**
     * Draws each string one UiLayout.largeLineHeight below the previous one, starting at y.
     */
    public static void drawLines(Graphics canvas, String[] array, int x, int y) {
        int index=0;
        int lineY=0;
        String str=null;
        int anchor=17;
        int oldColor=0;

        while ( index<array.length  ) {
            
            str=array[index];
            lineY=y+ index*UiLayout.largeLineHeight;
            
            if (Game.textRenderer != null) {
                // The renderer's color is saved and restored so the caller's color stays
                // unchanged.
                oldColor = Game.textRenderer.getColor();
                Game.textRenderer.setColor(16777215);
                
                Game.textRenderer.drawTextOutlined(canvas, str, x, lineY, 16777215, 0, anchor);
                Game.textRenderer.setColor(oldColor);                
            } else {
                //draw shadow
                canvas.setFont(UiLayout.largeFont);
                // The fallback outline draws four copies shifted one pixel in each direction, then
                // the text on top.
                canvas.setColor(0);
                canvas.drawString(str, x + 1, lineY, anchor);
                canvas.drawString(str, x - 1, lineY, anchor);
                canvas.drawString(str, x, lineY + 1, anchor);
                canvas.drawString(str, x, lineY - 1, anchor);

                //draw text itself
                canvas.setColor(16777215);
                canvas.drawString(str, x, lineY, anchor);
            }
            
            index++;
        } 
    }
        
    /**
     * Edges are inclusive: with r = {10, 20, 5, 5}, x from 10 to 15 and y from 20 to 25 are
     * inside.
     */
    public static boolean inRect(short[] r, int x, int y) {
        return r[0] <= x && r[0]+r[2] >= x && r[1] <= y && r[3]+r[1] >= y;
    }
    
    public static boolean inShortRect(short[] r, int x, int y) {
        return r[0] <= x && r[0]+r[2] >= x && r[1] <= y && r[3]+r[1] >= y;
    }
    
    /**
     * Breaks per character, not per word: a line closes when adding the next character would
     * exceed width, and '|' forces a break, with two in a row giving an empty line. A first
     * character wider than width yields an empty line before it. Returns null when no line
     * results, as for an empty string.
     */
    public static String[] wrapText(String srcStr, FontWrapper f, int width) {
        Vector lineStrings = new Vector(10, 5);
        StringBuffer currLine = new StringBuffer();
        char nextChar;
        int srcLen = srcStr.length();
        int lineWidth;
        int i;
        for (i = 0; i < srcLen; i++) {
            nextChar = srcStr.charAt(i);
            
            if (nextChar != '|') {
                if (Game.textRenderer == null) {
                    lineWidth = f.stringWidth(currLine.toString()) + f.charWidth(nextChar);
                } else {
                    // With a renderer, the measured width is the current line plus the renderer's
                    // spacing rather than the width of the next character.
                    lineWidth = Game.textRenderer.getTextWidth(currLine.toString()) + Game.textRenderer.getSpacing();
                }

                if (lineWidth > width) {
                    lineStrings.addElement(currLine.toString());
                    currLine.delete(0, currLine.length());
                }

                currLine.append(nextChar);
            } else {
                lineStrings.addElement(currLine.toString());
                currLine.delete(0, currLine.length());
            }
        }
        
        // Keeps the trailing partial line; a trailing '|' adds no extra empty line.
        if ((i == srcLen) && (currLine.length() > 0)) {
            lineStrings.addElement(currLine.toString());
        }
        
        srcLen = lineStrings.size();
        if (srcLen > 0) {
            String[] temp;

            temp = new String[srcLen];
            for (i = 0; i < srcLen; i++) {
                temp[i] = (String) lineStrings.elementAt(i);
            }

            return temp;
        } else {
            return null;
        }
    }
}
