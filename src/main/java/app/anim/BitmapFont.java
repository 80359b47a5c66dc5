/*
 * Draws text from a bitmap font that is read from the font.bin resource into shared static tables.
 * Each draw measures the string, finds the top-left corner from the anchor bits, paints each
 * character's glyph bits into a fresh ARGB buffer in one of four styles, and sends the buffer to
 * the canvas in one drawPixels call. Characters below 127 take half a cell and all others take a
 * full cell, so measureWidth and the paint loops must apply the same rule.
 */
package app.anim;

import gd.android.display.Graphics;
import java.io.DataInputStream;

public final class BitmapFont implements TextRenderer {
	/**
	 * Colors for style 2, one per glyph row counted from the top. That style reads as many entries
	 * as fontWidth, so it needs fontWidth of at most 12.
	 */
	private static final int[] shadeColors = new int[]{-4456704, -5570799, -6684894, -7798989, -8913084, -10027179, -11141274, -12255369, -13369464, -14483559, -15597654, -16711749};
	/**
	 * Shared by all instances and replaced by a new zero-filled array on every draw. The outline
	 * style relies on 0 meaning a pixel not yet painted.
	 */
	private static int[] pixelBuffer;
	private int baseOffset;
	private byte styleMode;
	private int foreColor;
	private int backColor;
	private int alpha;
	/**
	 * Read from the font file. It is the glyph height, the advance of characters from 127 up, and
	 * twice the advance of characters below 127.
	 */
	public static byte fontWidth;
	public static byte rowBytes;
	private static short[] charCodes;
	private static byte[] glyphBits;
	private static int textLength;
	private static int textWidth;

	public BitmapFont() {
		if (pixelBuffer == null) {
			loadFont();
		}

		this.baseOffset = 0;
		this.styleMode = 0;
		this.foreColor = 16711680;
		this.backColor = 16777215;
		this.alpha = 255;
	}

	// binary search over the sorted character table
	private static final int findGlyph(short code) {
		// Needs charCodes sorted ascending, as stored in the font file. A code missing from the
		// table yields the index last probed, and -1 only when the table is empty.
		int low = 0;
		int high = charCodes.length - 1;
		int mid = -1;

		while (low <= high) {
			mid = low + high >> 1;
			if (charCodes[mid] == code) {
				break;
			}

			if (charCodes[mid] > code) {
				high = mid - 1;
				continue;
			}

			if (charCodes[mid] < code) {
				low = mid + 1;
			}
		}

		return mid;
	}

	/**
	 * Also overwrites foreColor and backColor with opaque copies of the given colors, so later
	 * drawText and getColor calls see the colors of the last styled draw.
	 */
	private final void allocBuffer(int size, int fore, int back) {
		pixelBuffer = null;
		pixelBuffer = new int[size];
		this.foreColor = this.withAlpha(fore);
		this.backColor = this.withAlpha(back);
	}

	private void drawStyled(Graphics canvas, String text, int x, int y, int anchor, int fore, int back, byte mode) {
		textLength = text.length();
		if (textLength != 0) {
			textWidth = measureWidth(text);
			// Anchor bit 1 centers on x and bit 8 right-aligns to x; otherwise x is the left edge.
			// With a 60-pixel width and bit 1, x = 100 gives left = 70.
			int anchorX = textWidth;
			if ((anchor & 1) != 0) {
				anchorX = textWidth >> 1;
			} else if ((anchor & 8) == 0) {
				anchorX = 0;
			}

			int left = x - anchorX;
			// Bits 2 and 64 center on half the cell height, bit 32 puts y at the bottom, and
			// otherwise y is the top.
			int anchorY = fontWidth;
			if ((anchor & 2) != 0) {
				anchorY = fontWidth >> 1;
			} else if ((anchor & 32) == 0) {
				if ((anchor & 64) != 0) {
					anchorY = fontWidth >> 1;
				} else {
					anchorY = 0;
				}
			}

			int top = y - anchorY;
			int col;
			int index;
			int glyphWidth;
			int glyph;
			switch (mode) {
				case 0:
					this.allocBuffer(textWidth * fontWidth, fore, -1);
					int offset = 0;

					for(index = 0; index < textLength; ++index) {
						char ch = text.charAt(index);
						glyph = findGlyph((short)ch);
						if (ch < 127) {
							glyphWidth = fontWidth >> 1;
						} else {
							glyphWidth = fontWidth;
						}

						for(int row = fontWidth - 1; row >= 0; --row) {
							for(col = glyphWidth - 1; col >= 0; --col) {
								// Glyphs are fontWidth * 2 bytes apart and rows rowBytes apart,
								// most significant bit first. With fontWidth 12, rowBytes 2, glyph
								// 3, row 1, col 5: (24 * 3 + 2) * 8 + 5 = 597, which is byte 74
								// with mask 4.
								int bit = ((fontWidth << 1) * glyph + rowBytes * row) * 8 + col;
								if ((glyphBits[bit >> 3] & 128 >> (bit & 7)) != 0) {
									pixelBuffer[textWidth * row + col + offset] = this.foreColor;
								}
							}
						}

						offset += glyphWidth;
					}

					blitPixels(canvas, pixelBuffer, textWidth, left, top, textWidth, fontWidth);
					break;
				case 1:
					// Style 1 adds one row above and one below for the outline, and offset starts
					// one full row in so glyphs land below the top row.
					this.allocBuffer(textWidth * (fontWidth + 2), fore, back);
					offset = textWidth;

					for(index = 0; index < textLength; ++index) {
						char ch = text.charAt(index);
						glyph = findGlyph((short)ch);
						if (ch < 127) {
							glyphWidth = fontWidth >> 1;
						} else {
							glyphWidth = fontWidth;
						}

						for(int row = fontWidth - 1; row >= 0; --row) {
							for(col = glyphWidth - 1; col >= 0; --col) {
								int bit = ((fontWidth << 1) * glyph + rowBytes * row) * 8 + col;
								if ((glyphBits[bit >> 3] & 128 >> (bit & 7)) != 0) {
									int pixel = textWidth * row + col + offset;
									pixelBuffer[pixel] = this.foreColor;
									// outline the set pixel with the background color
									if (col > 0 && pixelBuffer[pixel - 1] == 0) {
										pixelBuffer[pixel - 1] = this.backColor;
									}

									if (col < glyphWidth - 1 && pixelBuffer[pixel + 1] == 0) {
										pixelBuffer[pixel + 1] = this.backColor;
									}

									// Because of the extra rows, one row up or down from a glyph
									// pixel stays inside the buffer. The left and right checks
									// stay within the glyph cell.
									if (pixelBuffer[pixel - textWidth] == 0) {
										pixelBuffer[pixel - textWidth] = this.backColor;
									}

									if (pixelBuffer[textWidth + pixel] == 0) {
										pixelBuffer[pixel + textWidth] = this.backColor;
									}
								}
							}
						}

						offset += glyphWidth;
					}

					blitPixels(canvas, pixelBuffer, textWidth, left, top, textWidth, fontWidth + 2);
					break;
				case 2:
					this.allocBuffer(textWidth * fontWidth, -1, -1);
					offset = 0;

					for(index = 0; index < textLength; ++index) {
						char ch = text.charAt(index);
						glyph = findGlyph((short)ch);
						if (ch < 127) {
							glyphWidth = fontWidth >> 1;
						} else {
							glyphWidth = fontWidth;
						}

						for(int row = fontWidth - 1; row >= 0; --row) {
							for(col = glyphWidth - 1; col >= 0; --col) {
								int bit = ((fontWidth << 1) * glyph + rowBytes * row) * 8 + col;
								if ((glyphBits[bit >> 3] & 128 >> (bit & 7)) != 0) {
									pixelBuffer[textWidth * row + col + offset] = shadeColors[row];
								}
							}
						}

						offset += glyphWidth;
					}

					blitPixels(canvas, pixelBuffer, textWidth, left, top, textWidth, fontWidth);
					break;
				case 3:
					// Style 3 writes every pixel of each cell and paints unset bits with the
					// background, giving a solid box.
					this.allocBuffer(textWidth * fontWidth, fore, back);
					offset = 0;

					for(index = 0; index < textLength; ++index) {
						char ch = text.charAt(index);
						glyph = findGlyph((short)ch);
						if (ch < 127) {
							glyphWidth = fontWidth >> 1;
						} else {
							glyphWidth = fontWidth;
						}

						for(int row = fontWidth - 1; row >= 0; --row) {
							for(col = glyphWidth - 1; col >= 0; --col) {
								int bit = ((fontWidth << 1) * glyph + rowBytes * row) * 8 + col;
								if ((glyphBits[bit >> 3] & 128 >> (bit & 7)) != 0) {
									pixelBuffer[textWidth * row + col + offset] = this.foreColor;
								} else {
									pixelBuffer[textWidth * row + col + offset] = this.backColor;
								}
							}
						}

						offset += glyphWidth;
					}

					blitPixels(canvas, pixelBuffer, textWidth, left, top, textWidth, fontWidth);
			}

		}
	}

	private static final void blitPixels(Graphics c, int[] pixels, int scanLength, int x, int y, int width, int height) {
		c.drawPixels(pixels, scanLength, x, y, width, height);
	}

	private final int withAlpha(int color) {
		// Keeps the low 24 color bits and puts alpha in the top byte. With alpha 255, 0xFF0000
		// becomes 0xFFFF0000.
		return 16777215 & color | this.alpha << 24;
	}

	/**
	 * Uses the same per-character advance as the paint loops. With fontWidth 12, two characters
	 * below 127 and one above give 6 + 6 + 12 = 24.
	 */
	private static short measureWidth(String text) {
		int i = text.length() - 1;
		short width = 0;

		for(; i >= 0; --i) {
			if (text.charAt(i) < 127) {
				width += fontWidth >> 1;
			} else {
				width += fontWidth;
			}
		}

		return width;
	}

	/**
	 * Reads one byte for fontWidth, a big-endian short count, count character codes, then count
	 * glyph records of fontWidth * rowBytes bytes each.
	 */
	private static void loadFont() {
		try {
			DataInputStream stream = Game.openResource("font.bin");
			fontWidth = stream.readByte();
			// Rounds fontWidth / 8 up; 12 gives 2.
			rowBytes = (byte)((fontWidth - 1 >> 3) + 1);
			short count = stream.readShort();
			charCodes = new short[count];

			for(int i = 0; i < count; ++i) {
				charCodes[i] = stream.readShort();
			}

			glyphBits = new byte[fontWidth * ((fontWidth - 1 >> 3) + 1) * count];

			for(int i = 0; i < count; ++i) {
				stream.readFully(glyphBits, i * (glyphBits.length / count), glyphBits.length / count);
			}

			stream.close();
		} catch (Exception e) {
			System.out.println("\u5b57\u5e93\u521d\u59cb\u5316\u5931\u8d25\uff01");
		}

	}

	@Override
	public final int getSpacing() {
		return fontWidth;
	}

	@Override
	public final int getTextWidth(String text) {
		return measureWidth(text);
	}

	@Override
	public final void setColor(int color) {
		this.foreColor = color;
	}

	@Override
	public final void drawText(Graphics canvas, String text, int x, int y, int anchor) {
		this.drawStyled(canvas, text, x, y, anchor, this.foreColor, this.backColor, this.styleMode);
	}

	@Override
	public final void drawTextOutlined(Graphics canvas, String text, int x, int y, int fore, int back, int anchor) {
		this.drawStyled(canvas, text, x, y, anchor, fore, back, (byte)1);
	}

	@Override
	public final int getHeight() {
		return fontWidth;
	}

	@Override
	public final int getColor() {
		return this.foreColor;
	}
}
