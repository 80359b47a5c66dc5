/*
 * Checks the drawing layer that puts J2ME-style calls onto Android bitmaps: anchoring of pictures
 * and text, clip replacement, alpha fills, a mirrored sprite module and asset loading. Most checks
 * measure the result with ink, the bounding box of every non-white pixel, or compare single pixels
 * against their source. Native graphics mode makes real pixels to measure.
 */
package gd.android.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import app.anim.Sprite;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest {
    private static final int WHITE = 0xFFFFFFFF;

    // the box of non-white pixels (what was drawn), or an empty Rect
    private static Rect ink(Bitmap b) {
        // The box starts inverted, with left and top at the far edges and right and bottom at 0,
        // so a bitmap with no ink returns it unchanged. Each non-white pixel widens it, with right
        // and bottom exclusive through x + 1 and y + 1.
        Rect r = new Rect(b.getWidth(), b.getHeight(), 0, 0);
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                if (b.getPixel(x, y) != WHITE) {
                    r.set(Math.min(r.left, x), Math.min(r.top, y), Math.max(r.right, x + 1), Math.max(r.bottom, y + 1));
                }
            }
        }
        return r;
    }

    @Test
    public void anchorsPlacePicturesAndText() {
        Picture pic = Picture.create(6, 4);
        pic.getGraphics().fillRect(0, 0, 6, 4, 0xFFFF0000);
        // anchor, then the left/top J2ME gives a 6x4 picture drawn at (20,20)
        int[][] cases = {{20, 20, 20}, {3, 17, 18}, {40, 14, 16}, {33, 17, 16}, {36, 20, 16}};
        for (int[] c : cases) {
            OffscreenImage screen = OffscreenImage.create(40, 40); // the game's back buffer
            screen.getGraphics().drawImage(pic, 20, 20, c[0]);
            assertEquals("anchor " + c[0], new Rect(c[1], c[2], c[1] + 6, c[2] + 4), ink(screen.getBitmap()));
        }

        // text anchored TOP|LEFT inks below and right of its point, within one line
        OffscreenImage screen = OffscreenImage.create(200, 100);
        Graphics g = screen.getGraphics();
        g.drawString("Hg", 10, 30, 20);
        Rect text = ink(screen.getBitmap());
        assertTrue("no text drawn: " + text, text.width() > 0 && text.height() > 0);
        assertTrue("text at " + text, text.left >= 10 && text.top >= 30 && text.bottom <= 30 + g.getFont().getHeight());
    }

    @Test
    public void setClipReplacesTheOldClipAndFillKeepsAlpha() {
        Picture dst = Picture.create(20, 20);
        Graphics g = dst.getGraphics();
        g.setClip(0, 0, 5, 5);
        g.setClip(10, 10, 5, 5); // disjoint: an intersected clip would draw nothing
        g.fillRect(0, 0, 20, 20);
        Bitmap b = dst.getBitmap();
        assertEquals(new Rect(10, 10, 15, 15), ink(b));

        // a 0x99000000 dimming over white leaves grey, not black
        g.setClip(0, 0, 20, 20);
        // Alpha 0x99 is 153 of 255, so black covers 60% of the white and leaves 0x66 in each
        // colour channel, while the opaque destination keeps alpha 0xFF.
        g.fillRect(0, 0, 5, 5, 0x99000000);
        int grey = b.getPixel(2, 2);
        assertEquals(0xFF, Color.alpha(grey));
        assertTrue("dimmed to " + Integer.toHexString(grey), Math.abs(Color.red(grey) - 0x66) <= 2);
    }

    @Test
    public void spriteTransform4MirrorsTheModule() throws IOException {
        // a 5x2 sheet whose every pixel differs; module 1 is its 3x2 right part
        Bitmap sheet = Bitmap.createBitmap(5, 2, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 5; x++) {
                // Red steps by 0x33 per column and blue by 0x99 per row, so each of the 10 pixels
                // has its own colour and any misplaced copy shows.
                sheet.setPixel(x, y, 0xFF000000 | x * 0x330000 | y * 0x99);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        sheet.compress(Bitmap.CompressFormat.PNG, 100, png);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The stream is a module count, then x, y, width and height as shorts per module (0,0,2,2
        // and 2,0,3,2), then the PNG's length as an int and its bytes.
        out.writeShort(2);
        for (int v : new int[]{0, 0, 2, 2, 2, 0, 3, 2}) {
            out.writeShort(v);
        }
        out.writeInt(png.size());
        out.write(png.toByteArray());
        Sprite sprite = Sprite.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        Picture plain = Picture.create(10, 10);
        Picture mirrored = Picture.create(10, 10);
        sprite.draw(plain.getGraphics(), 1, 4, 4, 0);
        sprite.draw(mirrored.getGraphics(), 1, 4, 4, 4);
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 3; x++) {
                assertEquals(sheet.getPixel(2 + x, y), plain.getBitmap().getPixel(4 + x, 4 + y));
                // Transform 4 flips horizontally: view column 4 + x takes sheet column 4 - x.
                assertEquals(sheet.getPixel(4 - x, y), mirrored.getBitmap().getPixel(4 + x, 4 + y));
            }
        }
        assertEquals(new Rect(4, 4, 7, 6), ink(mirrored.getBitmap()));
    }

    @Test
    public void loadReadsAnAssetAndThrowsForAMissingOne() throws IOException {
        GameView.resources = RuntimeEnvironment.getApplication().getResources();
        try {
            Picture.load("pic/no-such.png");
            fail("a missing asset must throw");
        } catch (IOException expected) {
        }

        Picture help = Picture.load("pic/help.png");
        // the size written in the PNG's IHDR chunk
        ByteBuffer head = ByteBuffer.wrap(Files.readAllBytes(Paths.get("src/main/assets/pic/help.png")));
        assertEquals(head.getInt(16), help.getWidth());
        assertEquals(head.getInt(20), help.getHeight());
        Picture screen = Picture.create(help.getWidth(), help.getHeight());
        screen.getGraphics().drawImage(help, 0, 0, 20);
        // The Rect compared against is what ink returns for an all-white bitmap, so any drawn
        // pixel makes them differ.
        assertNotEquals("help.png drew nothing", new Rect(help.getWidth(), help.getHeight(), 0, 0), ink(screen.getBitmap()));
    }
}
