/*
 * Integer math, random rolls, rectangle tests and small text and digit drawing helpers shared
 * across the game. Angles use 256 steps per full turn: sinValue and cosValue fold an angle into
 * the first quarter, read a table scaled by 4096 and scale the value to a radius of 50, and
 * atan2Angle goes the other way by binary search in a tangent table. Most rectangle helpers take
 * short arrays of corners x1, y1, x2, y2, and several write their result back into the first
 * array. Helpers that set a clip reset it to 600 by 360 when done, and drawTypingText keeps its
 * scroll position in static fields between calls.
 */
package app.anim;

import gd.android.display.Graphics;
import gd.android.display.Picture;
import java.util.Random;

public final class GameMath{

	public static final Random RANDOM = new Random();

	/**
	 * Together with charOffset, this holds the scroll state shared by every drawTypingText call,
	 * so passing a different text restarts the scroll.
	 */
	private static String lastText = "";

	// atan lookup: tan values scaled by 4096 for 0..32 angle steps
	private static final short[] ATAN_TABLE = { 0, 100, 201, 302, 403, 505, 607, 710, 814, 919, 1025, 1133, 1242,
			1353, 1465, 1580, 1696, 1815, 1937, 2061, 2189, 2320, 2455, 2593, 2736, 2884, 3037, 3196, 3361, 3533,
			3712, 3899, 4095 };

	// sine of a quarter circle (64 steps), scaled by 4096
	private static final short[] SIN_TABLE = { 0, 100, 200, 301, 401, 501, 601, 700, 799, 897, 995, 1092, 1189,
			1284, 1379, 1474, 1567, 1659, 1751, 1841, 1930, 2018, 2105, 2191, 2275, 2358, 2439, 2519, 2598, 2675,
			2750, 2824, 2896, 2966, 3034, 3101, 3166, 3229, 3289, 3348, 3405, 3460, 3513, 3563, 3612, 3658, 3702,
			3744, 3784, 3821, 3856, 3889, 3919, 3947, 3973, 3996, 4017, 4035, 4051, 4065, 4076, 4084, 4091, 4094,
			4096 };

	// cosine of a quarter circle (64 steps), scaled by 4096
	private static final short[] COS_TABLE = { 4096, 4094, 4091, 4084, 4076, 4065, 4051, 4035, 4017, 3996, 3973,
			3947, 3919, 3889, 3856, 3821, 3784, 3744, 3702, 3658, 3612, 3563, 3513, 3460, 3405, 3348, 3289, 3229,
			3166, 3101, 3034, 2966, 2896, 2824, 2750, 2675, 2598, 2519, 2439, 2358, 2275, 2191, 2105, 2018, 1930,
			1841, 1751, 1659, 1567, 1474, 1379, 1284, 1189, 1092, 995, 897, 799, 700, 601, 501, 401, 301, 200, 100,
			0 };
	
	// cosine of an angle in 256 steps per circle, scaled to 50
	public static final int cosValue( int angle) {
		// Folds the angle into 0..64: 200 becomes 56, and 100 becomes 28.
		int index = angle;
		if (index >= 128) {
			index = 256 - index;
		}
		if (index > 64) {
			index = 128 - index;
		}
		// Scaling by 50 and shifting right by 12 turns a table value into a radius of 50:
		// cosValue(100) reads 3166, gives 38, and is negated to -38.
		int result = (COS_TABLE[index]*50)>>12 ;
		// Cosine is negative only in the second and third quarters, from 65 to 191.
		if (angle > 64 && angle < 192) {
			result = -result;
		} 
		return result;
	}

	// sine of an angle in 256 steps per circle, scaled to 50
	public static final int sinValue( int angle) {
		int index = angle;
		if (index >= 128) {
			index = 256 - index;
		}
		if (index > 64) {
			index = 128 - index;
		}
		// sinValue(200) reads entry 56, which is 4035, and gives 49; the check below makes it -49.
		int result = (SIN_TABLE[index]*50)>>12 ;
		if (angle > 128) {
			result = -result;
		} 
		return result;
	}

	public static final int randomInt( int range) {
		// A range of 0 returns 0 rather than dividing by zero.
		return (range == 0) ? 0 : Math.abs(RANDOM.nextInt()) % range;
	}
	
	public static final boolean rollPercent( int percentage) {
		boolean success = false;
		// Zero or below never succeeds, and 100 or above always succeeds without drawing a number.
		if (percentage > 0) {
			if (percentage >= 100) {
				success = true;
			} else if (Math.abs(RANDOM.nextInt()) % 100 < percentage) {
				success = true;
			}
		}
		return success;
	}

	public static final boolean rollChance( int percentage) {
		return rollPercent(percentage);
	}

	// angle of (dx, dy) in 256 steps per circle
	public static final int atan2Angle( int dx,  int dy) {
		int angle;
		if (dx == 0 && dy == 0) {
			angle = 0;
		} else {
			final int absDx = (dx < 0) ? -dx : dx;
			final int absDy = (dy < 0) ? -dy : dy;
			// Divides the smaller side by the larger, scaled by 4096, so the ratio stays within
			// the table's range. Steeper vectors take the complement from 64.
			if (absDx >= absDy) {
				final int ratio = (absDy << 12) / absDx;
				angle = binarySearchIndex(ratio);
			} else {
				final int ratio = (absDx << 12) / absDy;
				angle = 64 - binarySearchIndex(ratio);
			}
			// Maps the first-quarter angle to its quadrant: (10, 10) gives 32, (10, -10) gives
			// 224, (-10, 10) gives 96, and (-10, -10) gives 160.
			if (dx >= 0) {
				if (dy < 0) {
					angle = 256 - angle;
				}
			} else {
				if (dy >= 0) {
					angle = 128 - angle;
				} else {
					angle += 128;
				}
			}
		}
		return angle;
	}

	/**
	 * Five halvings over the 33 entries, then returns the nearer of low and high, with ties going
	 * to low. A value of 4096 ends with low 31 and high 32 and returns 32.
	 */
	private static final int binarySearchIndex( int value) {
		int low = 0;
		int high = 32;
		int mid = 16;
		int half = 16;
		while (half > 0) {
			half >>= 1;
			if (ATAN_TABLE[mid] > value) {
				high = mid;
				mid -= half;
			} else {
				low = mid;
				mid += half;
			}
		}
		final int diffHigh = ATAN_TABLE[high] - value;
		final int diffLow = value - ATAN_TABLE[low];
		return (diffHigh >= diffLow) ? low : high;
	}
	
	/**
	 * Newton's method starting from n, stopping once the estimate no longer shrinks. For n = 10
	 * the estimate goes 5, then 3, then 3, so it returns 3; zero or negative input returns 0.
	 */
	public static final int integerSqrt( int n) {
		if (n <= 0 ) {
			return 0;
		}
		int base = n , ans = n / base + base  >> 1;
		while (ans < base && ans > 0) {
			base = ans;
			ans = n / base + base  >> 1;
		}
		return ans;
	}
	
	/**
	 * Inclusive on every edge, and each pair of bounds may be given in either order.
	 */
	public static final boolean isInRange( int x, int y, int x1, int y1,int x2,int y2) {
		
		if(x1 > x2){
			if(x > x1 || x < x2){
				return false;
			}
		}else{
			if(x < x1 || x > x2){
				return false;
			}
		}
		
		if(y1 > y2){
			if(y > y1 || y < y2){
				return false;
			}
		}else{
			if(y < y1 || y > y2){
				return false;
			}
		}
		
		return true;
	}

	private static int charOffset = 0;

	public static final void drawTypingText(Graphics canvas, String text, int x, int y,
			int w, int h) {
		if(null != text && "" != text) {
		if (!lastText.equals(text)) {
			// A new text restarts the scroll from its left edge.
			charOffset = 0;
			lastText = text;
		}
		canvas.setClip(x, y, w - 3, h);
		Game.drawString(text, x - charOffset, y, 20);
		// Scrolls 6 px per call; once the offset passes the text width, it jumps to -w so the text
		// re-enters from the right edge of the box.
		charOffset+=6;
		int textWidth = UiLayout.smallFont.stringWidth(text);
		if (charOffset > textWidth)
			charOffset = -w;
		canvas.setClip(0, 0, 600, 360);
		}
	}

	/**
	 * Shifts both corners of an x1, y1, x2, y2 rectangle by the same amount.
	 */
	public static void moveRect(short[] r, int x, int y) {
		if (r != null) {
			r[0] += x;
			r[1] += y;
			r[2] += x;
			r[3] += y;
		}
	}

	public static final void fillRect(Graphics g, int x, int y, int w, int h, int color) {
		g.fillRect(x,y, w, h, color);
	}

	/**
	 * Half-open test: box {0, 0, 10, 10} contains (0, 0) but not (10, 5). Both extents must be
	 * non-negative.
	 */
	public static final boolean isInsideFrame( int x, int y, short[] box) {
		int dx = box[2] - box[0];
		int dy = box[3] - box[1];
		if ((dx | dy) >= 0) {
			int startX = box[0];
			int startY = box[1];
			if (x >= startX && y >= startY) {
				int endX = dx + startX;
				int endY = dy + startY;
				if ((endX < startX || endX > x)
						&& (endY < startY || endY > y)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The strip holds cells 0 to 9 followed by a minus at index 10. Text is right-aligned at
	 * position[1] + position[3]: "42" at 100 with width 8 draws '2' at 93 and '4' at 85.
	 */
	public static final void drawNumbers(Graphics g, Picture img, String digits, int[] position, int charWidth,
			int charHeight) {
		int start = position[1] + position[3];
		int top = position[2];
		for (int i = digits.length() - 1; i >= 0; i--) {
			char digit = digits.charAt(i);
			int digitIndex;
			switch (digit) {
			case '-': {
				digitIndex = 10;
			}
				break;
			default: {
				digitIndex = digits.charAt(i) - '0';
			}
				break;
			}
			int currentX = start - (digits.length() - i) * charWidth + 1;
			g.setClip(currentX, top, charWidth, charHeight);
			// Shifts the strip left by digitIndex cells so that only the wanted cell falls inside
			// the clip.
			g.drawImage(img, currentX - digitIndex * charWidth, top, 20);
		}
		g.setClip(0, 0, 600, 360);
	}
	
	/**
	 * This strip runs 1 to 9 with 0 last at index 9, in 12 by 19 cells, left-aligned from
	 * position[1].
	 */
	public static final void drawDigitsSmall(Graphics g, Picture img, String digits, short[] position) {
		int start = position[1];
		int top = position[2];
		for (int i = digits.length() - 1; i >=0; i--) {
			char digit = digits.charAt(i);
			int digitIndex;
			switch (digit) {
			case '0': {
				digitIndex = 9;
			}
				break;
			default: {
				digitIndex = digits.charAt(i) - '1';
			}
				break;
			}
			int currentX = start + i*12 + 1;
			g.setClip(currentX, top, 12, 19);
			g.drawImage(img, currentX - digitIndex * 12, top, 20);
		}
		g.setClip(0, 0, 600, 360);
	}

	/**
	 * Cells are 6 by 9 in order 0 to 9, left-aligned from position[1].
	 */
	public static final void drawDigits(Graphics g, Picture img, String digits, short[] position) {
		int start = position[1];
		int top = position[2];
		for (int i = digits.length() - 1; i >=0; i--) {
			int digitIndex;
			digitIndex = digits.charAt(i) - '0';
			int currentX = start + i*6 + 1;
			g.setClip(currentX, top, 6, 9);
			g.drawImage(img, currentX - digitIndex * 6, top, 20);
		}
		g.setClip(0, 0, 600, 360);
	}
	
	/**
	 * True when b lies within a on every edge and both have non-negative extents. A b with zero
	 * width or height fails the wrap checks, so it is never reported as contained.
	 */
	public static final boolean rectContains( short[] a, short[] b) {
		int ax = a[0];
		int ay = a[1];
		int aw = a[2] - a[0];
		int ah = a[3] - a[1];
		int bx = b[0];
		int by = b[1];
		int bw = b[2] - b[0];
		int bh = b[3] - b[1];
		return (aw | ah | bw | bh) >= 0 && bx >= ax && by >= ay && (bx + bw <= bx ? ax + aw < ax && bx + bw <= ax + aw : ax + aw < ax || bx + bw <= ax + aw) && (by + bh <= by ? ay + ah < ay && by + bh <= ay + ah : ay + ah < ay || by + bh <= ay + ah);
	}
	
	/**
	 * Here rect is x, y, width, height rather than two corners.
	 */
	public static final boolean containsPoint( int x, int y, short[] rect) {
		return isInRange(x, y, rect[0], rect[1], rect[0]+rect[2], rect[1]+rect[3]);
	}

	/**
	 * The union overwrites a; b is unchanged.
	 */
	public static final void unionRect( short[] a,  short[] b) {
		int minX = Math.min(a[0], b[0]);
		int maxX = Math.max(a[2], b[2]);
		int minY = Math.min(a[1], b[1]);
		int maxY = Math.max(a[3], b[3]);
		a[0] = (short)minX;
		a[1] = (short)minY;
		a[2] = (short)maxX;
		a[3] = (short)maxY;
	}

	/**
	 * Writes the intersection into a: a {0, 0, 10, 10} with b {5, 5, 20, 20} becomes {5, 5, 10,
	 * 10}. With no overlap, a ends with x2 or y2 below x1 or y1.
	 */
	public static final void clipRect( short[] a,  short[] b) {
		int ax = a[0];
		int ay = a[1];
		int bx = b[0];
		int by = b[1];
		long rx1 = (long) ax + (a[2] - a[0]);
		long ry1 = (long) (a[3] - a[1]) + ay;
		long rx2 = (long) (b[2] - b[0]) + bx;
		long ry2 = (long) by + (b[3] - b[1]);
		if (ax >= bx) {
			bx = ax;
		}
		if (ay >= by) {
			by = ay;
		}
		long tx = ((rx1 <= rx2)? rx1: rx2) - bx;
		long ty = ((ry1 <= ry2)? ry1: ry2) - by;
		if (tx < Integer.MIN_VALUE) {
			tx = Integer.MIN_VALUE;
		}
		if (ty < Integer.MIN_VALUE) {
			ty = Integer.MIN_VALUE;
		}
		// The new left and top must be stored first, because a[2] and a[3] are computed as tx and
		// ty added to them.
		a[0] = (short)bx;
		a[1] = (short)by;
		a[2] = (short)(tx + a[0]);
		a[3] = (short)(ty + a[1]);
	}

	public static final boolean rectsOverlap( short[] a,  short[] b) {
		// Edges that only touch count as overlap, and a null on either side gives false.
		return a != null && b != null && (a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3] && true || false);
	}

	public static final boolean isEmptyRect( short[] rect) {
		// True when both corners coincide, meaning zero width and zero height.
		return rect[0] == rect[2] && rect[1] == rect[3] && true;
	}

	// big-endian read of byteCount bytes, sign-extended for 1 and 2 bytes
	public static final int readBytesValue(byte[] source, int sourceIndex,
			int byteCount) {
		int result = 0;
		for (int idx = byteCount - 1; idx >= 0; idx--) {
			int shift = (byteCount - idx - 1) << 3;
			// The mask keeps only the byte's own bits: bytes {0x01, 0xFF} with a count of 2 build
			// 0x1FF, which is 511.
			result |= (0xFF << shift) & (source[sourceIndex + idx] << shift);
		}
		// Counts 1 and 2 are sign-extended, so the single byte 0xFF gives -1; other counts stay as
		// assembled.
		switch (byteCount) {
		case 1: {
			result = (byte) result;
		}
			break;
		case 2: {
			result = (short) result;
		}
			break;
		case 4: {
		}
			break;
		}
		return result;
	}
	
	/**
	 * Loads pic/<path>.png and returns null if loading throws.
	 */
	public static final Picture loadPicture(String path,boolean flag){
		Picture img = null;
		try{
			if(!flag){
				img = Picture.load("pic/"+path+".png");
			}else{
				img = Picture.load("pic/"+path+".png");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return img;
	}
	
	/**
	 * Matches are found in the unchanged str and mapped into result through shift: replacing "X"
	 * with "YY" turns "aXbX" into "aYYbYY".
	 */
	public static String replaceAll(String str,String oldStr,String newStr){
		String result = str;
		int shift = 0;
		for(int i=0;i+oldStr.length()<=str.length();i++){
			if(str.substring(i,i+oldStr.length()).equals(oldStr)){
				result=result.substring(0,i+shift)+newStr+result.substring(i+shift+oldStr.length());
				shift += newStr.length()-oldStr.length();
				// Moves past the match, so matches never overlap.
				i += Math.max(oldStr.length()-1, 0);
			}
		}
		return result;
	}
	
	/**
	 * Stops at the first match; an empty sub matches at position 0.
	 */
	public static boolean containsText(String str,String sub){
		boolean flag=false;
		for(int i=0;i+sub.length()<=str.length();i++){
			if(str.substring(i,i+sub.length()).equals(sub)){
				flag=true;
				break;
			}else{
				flag=false;
			}
		}
		return flag;
	}

	public static final String[] labels = { "(\ufffd\ufffd)", "(\u013e)", "(\u02ee)", "(\ufffd\ufffd)", "(\ufffd\ufffd)" };

	private static final byte[][] PALETTE_ORDER = {
		{ 1, 3, 2, 4 },
		{ 4, 0, 3, 2 },
		{ 3, 4, 1, 0 },
		{ 0, 2, 4, 1 },
		{ 2, 1, 0, 3 },
	};
	
	// splits at '&' or when the line gets wider than rect[3]; returns the y below the last line
	public static int drawWrappedText(Graphics g, String str, int yStart, int[] rect) {
		// rect[1] to rect[4] are x, y, line width and clip height; rect[0] is not read.
		int charWidth = 0;
		int x = rect[1];
		int y = rect[2];
		int width = rect[3];
		String sub = null;
		int nextY = 0;
		int start = 0 ;
		for (int i = 0; i < str.length(); i++) {
			charWidth += g.getFont().charWidth(str.charAt(i));
			// '&' ends the line and is itself not drawn.
			if (str.charAt(i) == '&') {
				sub = str.substring(start, i-1 + 1 );
				charWidth = 0 ;
				start = i + 1 ;
			} else if (charWidth > width) {
				// Steps back so the character that overflowed is measured again as the first
				// character of the next line.
				i--;
				sub = str.substring(start, i + 1);
				charWidth = 0;
				start = i + 1;
			} else if (i == str.length() - 1) {
				sub = str.substring(start, i + 1);
				charWidth=0;
			}
			if(sub != null){
				g.setClip(rect[1], rect[2], rect[3], rect[4]);
				Game.drawString(sub,x,y+yStart, 20);
				// Lines are spaced by font height plus 2. yStart shifts only the drawing, not the
				// returned y, which stays 0 for an empty string.
				nextY = g.getFont().getHeight() + 2 + y;
				g.setClip(0,0, 600, 360);
				y = nextY;
				sub = null ;
			}
		}
		return nextY;
	}
	
	public static final void drawOutlinedText(Graphics g,String str,int x,int y,int anchor,int color,int borderColor){
		int oldColor = g.getColor() ;
		// Only anchor 65 gets the extra baselineOffset.
		if(anchor == 65){
			y+=UiLayout.baselineOffset;
		}
		// Draws the text in the border colour at four one-pixel offsets, then the fill on top, and
		// finally restores the previous colour.
		Game.setColor(borderColor);
		Game.drawString(str, x-1, y, anchor);
		Game.drawString(str, x+1, y, anchor);
		Game.drawString(str, x, y-1, anchor);
		Game.drawString(str, x, y+1, anchor);
		Game.setColor(color);
		Game.drawString(str, x, y, anchor);
		Game.setColor(oldColor);
	}
}
