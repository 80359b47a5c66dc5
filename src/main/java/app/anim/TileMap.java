/*
 * Holds one level's tile layers and the sprites they use, loaded from the packed file m.bin, and
 * paints the ground layer through a wrap-around off-screen picture a little larger than the 600 by
 * 360 screen. load must run first: it fills the layers and the shared sprites table, sizes the
 * buffer and sets needsRedraw, so the next render draws the whole visible area into the buffer
 * before copying it. render copies the buffer to the screen in up to four pieces, adds the
 * backdrop pictures chosen by selectMap, and queues nearby overlay tiles in EffectList to be drawn
 * with actors and bullets.
 */
package app.anim;

import gd.android.display.Graphics;
import gd.android.display.Picture;
import java.io.DataInputStream;

public final class TileMap {
	/**
	 * Ground tile per cell, read unsigned; 255 leaves the cell undrawn in the buffer.
	 */
	private byte[] layer0;
	/**
	 * Overlay tile type per cell, an index into overlayCommands; render queues only non-negative
	 * values.
	 */
	private byte[] layer1;
	/**
	 * Collision layer: isBlocked treats a value of 1 as solid.
	 */
	private byte[] layer2;
	/**
	 * Zero-filled at load and changed only through setLayerCell.
	 */
	private byte[] layer3;
	private byte groundIndex;
	private short[] groundTileIds;
	private short[][] groundTileLists;
	private byte[] tileSpriteMap;
	private byte[] tileSpriteOffsets;
	private byte groundCount;
	private byte overlayIndex;
	private short[] overlayTileIds;
	private short[][] overlayTileLists;
	private byte[] overlaySpriteMap;
	private byte[][] overlayCommands;
	private byte overlayCount;
	private short width;
	private short height;
	private byte tileWidth;
	private byte tileHeight;
	private short pixelWidth;
	private short pixelHeight;
	private static int startCol;
	private static int startRow;
	private static int endCol;
	private static int endRow;
	private static byte extraCols;
	private static byte extraRows;
	private static int offsetY;
	private static int offsetX;
	private static short lastLayerA;
	private static short lastLayerB;
	private static short lastLayerC;
	public static int bufWidth;
	public static int bufHeight;
	public static Picture bufImage;
	private static Graphics buffer;
	private static int cachedStartCol;
	private static int cachedEndCol;
	private static int cachedStartRow;
	private static int cachedEndRow;
	/**
	 * Set by load so the next render draws every visible tile into the buffer; render clears it
	 * afterwards.
	 */
	private static boolean needsRedraw;
	public static byte variant;
	public static byte[] cellFlags = new byte[301];
	public static short[] cellIds = new short[1505];
	public static short[] cellTags = new short[301];
	public static Sprite[] sprites;
	private static int[] loadOffsets = new int[45];
	private static int camX;
	private static int camY;
	private static short[] tmpShortA = new short[300];
	private static short[] tmpShortB = new short[300];
	public static Picture groundMap;
	public static short groundY;
	public static short groundX;
	public static int groundScroll;
	public static Picture overlayMap;
	public static short overlayY;
	public static short overlayX;
	public static int overlayScroll;
	public static String[] groundNames = { "", "z_senlin", "z_cunzhuang", "z_shaqiu", "z_zhanchuan", "", "z_chenglou", };
	public static String[] overlayNames = { "y_shachang", "y_senlin", "y_cunzhuang", "y_shaqiu", "y_zhanchuan", "y_chengqiang", "y_chenglou", };
	public static short[] overlayYs = { 144, 112, 144, 160, 160, 64, 144 };
	public static short[] groundYs = { 144, 126, 144, 96, 160, 64, 144 };

	public static TileMap load(int variant) {
		TileMap self = null;
		try {
			// one bit per sprite that this map uses
			long[] usedSprites = new long[Game.spriteCount / 64 + 1];
			DataInputStream stream = Game.openStream("m.bin");
			stream.readInt();
			stream.readInt();
			int[] headerOffsets = new int[stream.readByte() + 1];
			for (int i = 0; i < headerOffsets.length; i++) {
				headerOffsets[i] = stream.readInt();
			}
			byte mapCount = stream.readByte();
			int[] mapOffsets = new int[mapCount + 1];
			for (int i = 0; i < mapOffsets.length; i++) {
				mapOffsets[i] = stream.readInt();
			}
			stream.skip(mapOffsets[variant]);
			self = new TileMap();
			self.width = stream.readShort();
			self.height = stream.readShort();
			self.tileWidth = stream.readByte();
			self.tileHeight = stream.readByte();
			self.pixelWidth = (short) (self.width * self.tileWidth);
			self.pixelHeight = (short) (self.height * self.tileHeight);
			self.groundIndex = stream.readByte();
			self.overlayIndex = stream.readByte();
			self.layer0 = new byte[self.width * self.height];
			stream.read(self.layer0);
			self.layer1 = new byte[self.width * self.height];
			stream.read(self.layer1);
			self.layer2 = new byte[self.width * self.height];
			stream.read(self.layer2);
			self.layer3 = new byte[self.layer2.length];
			// Skips past the remaining maps, taking the map just read to end exactly at the next
			// offset, so the distance left is the last offset minus that one.
			stream.skip(mapOffsets[mapCount] - mapOffsets[variant + 1]);
			int groundSetCount = stream.readByte() & 255;
			int[] groundOffsets = new int[groundSetCount + 1];
			for (int i = 0; i < groundOffsets.length; i++) {
				groundOffsets[i] = stream.readInt();
			}
			stream.skip(groundOffsets[self.groundIndex]);
			self.groundCount = stream.readByte();
			self.groundTileIds = new short[self.groundCount];
			self.groundTileLists = new short[self.groundCount][];
			for (int i = 0; i < self.groundCount; i++) {
				self.groundTileIds[i] = stream.readShort();
				// Marks the sprite in the bitmap; id 70 sets word 1, bit 6.
				usedSprites[self.groundTileIds[i] / 64] |= 1L << self.groundTileIds[i] % 64;
			}
			for (int i = 0; i < self.groundCount; i++) {
				short listLength = stream.readShort();
				self.groundTileLists[i] = new short[listLength];
				for (int j = 0; j < listLength; j++) {
					self.groundTileLists[i][j] = stream.readShort();
				}
			}
			// Both tables hold two bytes per entry, so a count byte of 5 reads 10 bytes:
			// tileSpriteOffsets gives entry and flags per tile, tileSpriteMap gives sprite and
			// frame per entry.
			self.tileSpriteMap = new byte[(stream.readByte() & 255) << 1];
			stream.read(self.tileSpriteMap);
			self.tileSpriteOffsets = new byte[(stream.readByte() & 255) << 1];
			stream.read(self.tileSpriteOffsets);
			stream.skip(groundOffsets[groundSetCount] - groundOffsets[self.groundIndex + 1]);
			byte overlaySetCount = stream.readByte();
			int[] overlayOffsets = new int[overlaySetCount + 1];
			for (int i = 0; i < overlayOffsets.length; i++) {
				overlayOffsets[i] = stream.readInt();
			}
			stream.skip(overlayOffsets[self.overlayIndex]);
			self.overlayCount = stream.readByte();
			self.overlayTileIds = new short[self.overlayCount];
			self.overlayTileLists = new short[self.overlayCount][];
			for (int i = 0; i < self.overlayCount; i++) {
				self.overlayTileIds[i] = stream.readShort();
				usedSprites[self.overlayTileIds[i] / 64] |= 1L << self.overlayTileIds[i] % 64;
			}
			for (int i = 0; i < self.overlayCount; i++) {
				short listLength = stream.readShort();
				self.overlayTileLists[i] = new short[listLength];
				for (int j = 0; j < listLength; j++) {
					self.overlayTileLists[i][j] = stream.readShort();
				}
			}
			self.overlaySpriteMap = new byte[stream.readByte() << 1];
			stream.read(self.overlaySpriteMap);
			byte commandCount = stream.readByte();
			self.overlayCommands = new byte[commandCount][];
			for (int i = 0; i < commandCount; i++) {
				byte entryCount = stream.readByte();
				self.overlayCommands[i] = new byte[entryCount << 2];
				stream.read(self.overlayCommands[i]);
			}
			stream.skip(overlayOffsets[overlaySetCount] - overlayOffsets[self.overlayIndex + 1]);
			int[] spriteOffsets = new int[Game.spriteCount + 1];
			for (int i = 0; i < spriteOffsets.length; i++) {
				spriteOffsets[i] = stream.readInt();
			}
			// only the sprites referenced by this map are loaded
			for (int i = 0; i < Game.spriteCount; i++) {
				// Unused sprites are skipped by the size between consecutive offsets, and their
				// slots in sprites keep whatever they held.
				if ((usedSprites[i / 64] & 1L << i % 64) != 0L) {
					sprites[i] = Sprite.read(stream);
				} else {
					stream.skip(spriteOffsets[i + 1] - spriteOffsets[i]);
				}
			}
			stream.close();
			// The screen size in tiles, rounded up, plus one: 24-pixel tiles give 600/24 + 1 = 26
			// columns and 360/24 + 1 = 16 rows, which render adds to the first visible column and
			// row.
			extraCols = (byte) (600 / self.tileWidth);
			extraRows = (byte) (360 / self.tileHeight);
			if (600 % self.tileWidth != 0) {
				extraCols++;
			}
			if (360 % self.tileHeight != 0) {
				extraRows++;
			}
			extraCols++;
			extraRows++;
			// The buffer is at least one tile wider and taller than the screen so a partly
			// scrolled tile fits: 24-pixel tiles give 624 by 408, 32-pixel tiles give (18 + 2) *
			// 32 = 640 by (11 + 2) * 32 = 416. The picture is recreated only when that size
			// changes.
			int newWidth = (600 / self.tileWidth + 2) * self.tileWidth;
			newWidth = 600 % self.tileWidth == 0 ? 600 + self.tileWidth : newWidth;
			int newHeight = (360 / self.tileHeight + 2) * self.tileHeight;
			newHeight = 360 % self.tileHeight == 0 ? 360 + self.tileHeight * 2 : newHeight;
			needsRedraw = true;
			if (newWidth != bufWidth || newHeight != bufHeight) {
				bufWidth = newWidth;
				bufHeight = newHeight;
				bufImage = Picture.create(bufWidth, bufHeight);
				buffer = bufImage.getGraphics();
				Game.setColor(0);
				buffer.fillRect(0, 0, bufWidth, bufHeight);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			self = null;
		}
		return self;
	}

	private void setLayerCell(byte layer, byte value, int idx) {
		switch (layer) {
		case 0:
			layer0[idx] = value;
			return;
		case 1:
			layer1[idx] = value;
			return;
		case 2:
			layer2[idx] = value;
			return;
		case 3:
			layer3[idx] = value;
			return;
		}
	}

	/**
	 * Paints ground tiles of the inclusive column and row range, clamped to the map, into the
	 * buffer; each cell goes to its pixel position modulo the buffer size, so a newly exposed cell
	 * overwrites the one that scrolled out of that slot.
	 */
	private void drawTiles(int startCol0, int startRow0, int endCol0, int endRow0) {
		startCol0 = startCol0 < 0 ? 0 : startCol0;
		startRow0 = startRow0 < 0 ? 0 : startRow0;
		endCol0 = endCol0 >= this.width ? this.width - 1 : endCol0;
		endRow0 = endRow0 >= this.height ? this.height - 1 : endRow0;
		// the buffer wraps around in both directions
		int y = this.tileHeight * startRow0 % bufHeight;
		while (startRow0 <= endRow0) {
			int x = this.tileWidth * startCol0 % bufWidth;
			for (int col = startCol0; col <= endCol0; col++) {
				int tile = this.layer0[this.width * startRow0 + col] & 255;
				if (tile != 255) {
					// For tile 3, bytes 6 and 7 of tileSpriteOffsets give the entry and draw
					// flags, and that entry's two bytes in tileSpriteMap give the sprite and
					// frame.
					int entry = this.tileSpriteOffsets[tile << 1] & 255;
					int flags = this.tileSpriteOffsets[(tile << 1) + 1] & 255;
					int spriteIndex = this.tileSpriteMap[entry << 1] & 255;
					int frame = this.tileSpriteMap[(entry << 1) + 1] & 255;
					sprites[spriteIndex].draw(buffer, frame, x, y, flags);
				}
				x += this.tileWidth;
				if (x >= bufWidth) {
					x -= bufWidth;
				}
			}
			y += this.tileHeight;
			if (y >= bufHeight) {
				y -= bufHeight;
			}
			startRow0++;
		}
	}

	/**
	 * Copies the buffer region starting at srcX, srcY to dstX, dstY by clipping to the destination
	 * and drawing the whole buffer shifted by the difference, then restores the full-screen clip.
	 */
	private static void drawSegment(Graphics canvas, int srcX, int srcY, int width, int height, int dstX, int dstY) {
		canvas.setClip(dstX, dstY, width, height);
		canvas.drawImage(bufImage, dstX - srcX, dstY - srcY, 20);
		canvas.setClip(0, 0, 600, 360);
	}

	public static void refreshBuffer() {
		buffer = bufImage.getGraphics();
		Game.setColor(0);
		buffer.fillRect(0, 0, bufWidth, bufHeight);
	}

	/**
	 * Picks the backdrop set from game flags in priority order 4, 8, 16, 32 (indexes 0 to 3); flag
	 * 64 keeps index 4, otherwise 128 gives 5 and anything else 6.
	 */
	public static void selectMap() {
		int mapIndex = 4;
		if (Game.hasFlag(4)) {
			mapIndex = 0;
		} else if (Game.hasFlag(8)) {
			mapIndex = 1;
		} else if (Game.hasFlag(16)) {
			mapIndex = 2;
		} else if (Game.hasFlag(32)) {
			mapIndex = 3;
		} else if (!Game.hasFlag(64)) {
			if (Game.hasFlag(128)) {
				mapIndex = 5;
			} else {
				mapIndex = 6;
			}
		}
		// An empty name means that set has no such picture, so any previous one is dropped;
		// indexes 0 and 5 have no ground picture.
		if ("".equals(groundNames[mapIndex])) {
			if (groundMap != null) {
				groundMap = null;
			}
		} else {
			groundMap = GameMath.loadPicture("map/" + groundNames[mapIndex], false);
		}
		if ("".equals(overlayNames[mapIndex])) {
			if (overlayMap != null) {
				overlayMap = null;
			}
		} else {
			overlayMap = GameMath.loadPicture("map/" + overlayNames[mapIndex], false);
		}
		groundY = groundYs[mapIndex];
		overlayY = overlayYs[mapIndex];
	}

	public static void unloadMaps() {
		if (groundMap != null) {
			groundMap = null;
		}
		if (overlayMap != null) {
			overlayMap = null;
		}
	}

	/**
	 * Converts pixels to a cell by dividing y by tileWidth and x by tileHeight; layer 0 comes back
	 * unsigned 0 to 255, the others signed, and an unknown layer number gives -1.
	 */
	public final int getCell(byte layer, int x, int y) {
		int row = y / this.tileWidth;
		int col = x / this.tileHeight;
		int cell = row * this.width + col;
		int value = -1;
		switch (layer) {
		case 0:
			value = this.layer0[cell] & 255;
			break;
		case 1:
			value = this.layer1[cell];
			break;
		case 2:
			value = this.layer2[cell];
			break;
		case 3:
			value = this.layer3[cell];
			break;
		}
		return value;
	}

	/**
	 * Returns the linear cell index row * width + col, so row 1, column 3 of a 40-wide map is 43.
	 */
	public final short putCell(byte layer, int x, int y, byte newValue) {
		int row = y / this.tileWidth;
		int col = x / this.tileHeight;
		int cell = row * this.width + col;
		setLayerCell(layer, newValue, cell);
		return (short) cell;
	}

	public final void release() {
		this.layer0 = null;
		this.layer1 = null;
		this.layer2 = null;
		this.layer3 = null;
		this.groundTileIds = null;
		this.groundTileLists = null;
		this.tileSpriteMap = null;
		this.tileSpriteOffsets = null;
		this.overlayTileIds = null;
		this.overlayTileLists = null;
		this.overlaySpriteMap = null;
		this.overlayCommands = null;
	}

	/**
	 * Draws only tiles that entered the view: init draws the whole visible range, then a changed
	 * column range draws just the new columns over the current rows, and a changed row range draws
	 * just the new rows over the current columns.
	 */
	public final void updateView(int offsetX, int offsetY, boolean init) {
		int startCol0 = offsetX / this.tileWidth;
		int endCol0 = startCol0 + (this.tileWidth + 600 - 1) / this.tileWidth;
		int startRow0 = offsetY / this.tileHeight;
		int endRow0 = 360 / this.tileHeight + startRow0 + 1;
		if (init) {
			drawTiles(startCol0, startRow0, endCol0, endRow0);
			cachedStartCol = startCol0;
			cachedStartRow = startRow0;
			cachedEndCol = endCol0;
			cachedEndRow = endRow0;
		}
		if (cachedStartCol != startCol0 || cachedEndCol != endCol0) {
			// With 24-pixel tiles, scrolling from offsetX 0 to 30 moves columns 0-25 to 1-26, so
			// only column 26 is drawn; scrolling left draws from the new start to one before the
			// cached start.
			int fromCol = cachedStartCol < startCol0 ? cachedEndCol + 1 : startCol0;
			int toCol = cachedStartCol < startCol0 ? endCol0 : cachedStartCol - 1;
			drawTiles(fromCol, startRow0, toCol, endRow0);
			cachedStartCol = startCol0;
			cachedEndCol = endCol0;
		}
		if (cachedStartRow != startRow0 || cachedEndRow != endRow0) {
			int fromRow = cachedStartRow < startRow0 ? cachedEndRow + 1 : startRow0;
			int toRow = cachedStartRow < startRow0 ? endRow0 : cachedStartRow - 1;
			drawTiles(startCol0, fromRow, endCol0, toRow);
			cachedStartRow = startRow0;
			cachedEndRow = endRow0;
		}
	}

	public final void render(Graphics screen, int offsetX, int offsetY) {
		camX = offsetX;
		camY = offsetY;
		startRow = offsetY / this.tileHeight;
		startCol = offsetX / this.tileWidth;
		endRow = startRow + extraRows;
		endCol = startCol + extraCols;
		TileMap.offsetY = -(offsetY % this.tileHeight);
		TileMap.offsetX = -(offsetX % this.tileWidth);
		// nx, ny locate the screen's top-left corner in the wrapped buffer and nx2, ny2 its
		// bottom-right; when the second is not past the first, the view crosses the buffer edge on
		// that axis.
		int nx = offsetX % bufWidth;
		int ny = offsetY % bufHeight;
		int nx2 = (offsetX + 600) % bufWidth;
		int ny2 = (offsetY + 360) % bufHeight;
		if (needsRedraw) {
			updateView(offsetX, offsetY, needsRedraw);
			needsRedraw = !needsRedraw;
		}
		// With a 624-wide buffer and offsetX 100, nx is 100 and nx2 is 700 % 624 = 76, so 524
		// columns come from buffer x 100 at screen x 0 and the last 76 from buffer x 0 at screen x
		// 524.
		if (nx2 > nx) {
			if (ny2 > ny) {
				drawSegment(screen, nx, ny, 600, 360, 0, 0);
			} else {
				drawSegment(screen, nx, ny, 600, 360 - ny2, 0, 0);
				drawSegment(screen, nx, 0, 600, ny2, 0, 360 - ny2);
			}
		} else if (ny2 > ny) {
			drawSegment(screen, nx, ny, 600 - nx2, 360, 0, 0);
			drawSegment(screen, 0, ny, nx2, 360, 600 - nx2, 0);
		} else {
			drawSegment(screen, nx, ny, 600 - nx2, 360 - ny2, 0, 0);
			drawSegment(screen, nx, 0, 600 - nx2, ny2, 0, 360 - ny2);
			drawSegment(screen, 0, ny, nx2, 360 - ny2, 600 - nx2, 0);
			drawSegment(screen, 0, 0, nx2, ny2, 600 - nx2, 360 - ny2);
		}
		screen.setClip(0, 0, 600, 360);
		int scrollY = camY;
		if (Game.isOverlayShown() && overlayMap != null) {
			screen.drawImage(overlayMap, overlayX + overlayScroll, overlayY - scrollY, 36);
			// A second copy one picture width away, opposite the scroll direction, fills the gap
			// left as the backdrop scrolls.
			int t = overlayScroll < 0 ? -1 : 1;
			screen.drawImage(overlayMap, overlayX + overlayScroll - t * overlayMap.getWidth(), overlayY - scrollY, 36);
		}
		if (Game.isGroundShown() && groundMap != null) {
			screen.drawImage(groundMap, groundX + groundScroll, groundY - scrollY, 36);
			int t2 = groundScroll < 0 ? -1 : 1;
			screen.drawImage(groundMap, groundX + groundScroll - t2 * groundMap.getWidth(), groundY - scrollY, 36);
		}
		// musicOn covers the screen with a solid fill, and debugOn and cheatOn with a fill on
		// every other frame; tiles, actors and bullets drawn afterwards still show on top.
		if (Actor.musicOn) {
			Game.setColor(0);
			screen.setClip(0, 0, 600, 360);
			screen.fillRect(0, 0, 600, 360);
		}
		if (Actor.debugOn && Game.frameCounter % 2 == 0) {
			Game.setColor(16711680);
			screen.setClip(0, 0, 600, 360);
			screen.fillRect(0, 0, 600, 360);
		}
		if (Actor.cheatOn && Game.frameCounter % 2 == 0) {
			Game.setColor(16777215);
			screen.setClip(0, 0, 600, 360);
			screen.fillRect(0, 0, 600, 360);
		}
		lastLayerA = lastLayerB = lastLayerC = 0;
		// Widens the range by four cells each way so tiles anchored just off screen are still
		// queued; rows and columns outside the map are skipped.
		startRow -= 4;
		endRow += 4;
		startCol -= 4;
		endCol += 4;
		for (int row = startRow; row < endRow; row++) {
			if (row < 0) {
				continue;
			}
			if (row >= this.height) {
				break;
			}
			int rowBase = row * this.width;
			for (int col = startCol; col < endCol; col++) {
				if (col < 0) {
					continue;
				}
				if (col >= this.width) {
					break;
				}
				// Layer 1 is signed, so only 0 to 127 are queued, each as a kind-1 record at the
				// cell's pixel position with sort key 0; once all 321 slots are full, further
				// cells are dropped.
				int value = this.layer1[rowBase + col];
				if (value != -1 && value >= 0) {
					EffectList.addNode((short) value, (byte) 1, (short) (Game.map.tileWidth * col), (short) (Game.map.tileHeight * row), (short) 0);
				}
			}
		}
		// Every queued tile is drawn before any actor or bullet, since each pass draws only its
		// own kinds.
		EffectList.drawTileNodes(screen);
		EffectList.drawActorAndBulletNodes(screen);
	}

	/**
	 * A 12-byte command array, for example, gives three sprite frames, each drawn at x + dx, y +
	 * dy with signed offsets.
	 */
	public final void drawTile(Graphics canvas, int x, int y, int tileType) {
		// each command is four bytes: sprite entry, flags, dx, dy
		int cmdCount = this.overlayCommands[tileType].length >> 2;
		for (int i = 0; i < cmdCount; i++) {
			int base = i << 2;
			byte entry = this.overlayCommands[tileType][base++];
			byte flags = this.overlayCommands[tileType][base++];
			byte dx = this.overlayCommands[tileType][base++];
			byte dy = this.overlayCommands[tileType][base];
			byte spriteIndex = this.overlaySpriteMap[entry << 1];
			byte frame = this.overlaySpriteMap[(entry << 1) + 1];
			sprites[spriteIndex].draw(canvas, frame, x + dx, y + dy, flags);
		}
	}

	/**
	 * True for a layer 2 value of 1 and for any point whose linear cell index falls outside the
	 * map.
	 */
	public final boolean isBlocked(int x, int y) {
		int row = y / this.tileWidth;
		int col = x / this.tileHeight;
		int cell = row * this.width + col;
		if (cell >= 0 && cell < this.layer0.length) {
			if (this.layer2[cell] != 1) {
				return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * Takes column and row directly rather than pixels.
	 */
	public final short putCellLinear(byte layer, int x, int y, byte newValue) {
		int cell = y * this.width + x;
		setLayerCell(layer, newValue, cell);
		return (short) cell;
	}

	public final int getPixelWidth() {
		return this.pixelWidth;
	}

	public final int getPixelHeight() {
		return this.pixelHeight;
	}

	public final int getTileWidth() {
		return this.tileWidth;
	}

	public final int getTileHeight() {
		return this.tileHeight;
	}
}
