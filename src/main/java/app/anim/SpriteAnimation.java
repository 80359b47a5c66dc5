package app.anim;

import gd.android.display.Graphics;
import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteAnimation
{
	public short slotCount;
	public short sequenceCount;
	public byte[] frameCounts;
	public short[] frameOffsets;
	public short[] cellData;
	public int flags;
	
	private static Sprite[] sprites;
	private byte[] paletteIndex;
	private short[] currentPartIds;
	private short[] partIds;
	private short[][] partLists;
	private short[][] altPartLists;
	private short hitBoxCount;
	private short[] bodyBoxes;
	private short[] hitBoxes;
	private short[] defaultState;
	private int[] entries;
	private short entryCount;
	private int[] words;
	private short wordCount;
	private byte[] sliceBoxes;
	private byte[] sliceLengths;
	private short[] sliceStarts;
	private short sliceCount;
	private short paletteCount;
	private byte[] sequenceParams;
	private short cellCount;
	private short bodyBoxCount;
	private static short[] hitBox = new short[4];
	private static short[] bodyBox = new short[4];
	private int pendingTicks;
	public static boolean fastMode = false;
	
	public static SpriteAnimation readFrom(DataInputStream stream) throws IOException {
		SpriteAnimation anim = new SpriteAnimation();
		
		// 1) read part ids
		anim.slotCount = stream.readShort(); 
		anim.partIds = new short[anim.slotCount]; 
		anim.currentPartIds = new short[anim.slotCount]; 
		anim.partLists= new short[anim.slotCount][];
		anim.altPartLists = new short[anim.slotCount][];
		for (int i = 0; i < anim.slotCount; i++) {
			anim.partIds[i] = stream.readShort(); 
			anim.currentPartIds[i] = anim.partIds[i];
		}

		// 2) read part lists
		for (int i = 0; i < anim.slotCount; i++) {
			short count = stream.readShort();
			anim.partLists[i] = new short[count]; 
			for(int j = 0; j < count; j++) {
				anim.partLists[i][j] = stream.readShort();
			}
		}

		// 3) read alternate part lists
		for (int i = 0; i < anim.slotCount; i++) {
			// A signed byte count, so each slot has at most 127 alternate parts.
			byte count = stream.readByte();
			anim.altPartLists[i] = new short[count]; 
			for(int j = 0; j < count; j++) {
				anim.altPartLists[i][j] = stream.readShort();
			}
		}

		// 4) read entries
		anim.entryCount = stream.readShort();
		anim.entries = new int[anim.entryCount]; 
		for (int i = 0; i < anim.entryCount; i++) {
			anim.entries[i] = stream.readInt();
		}

		// 5) read the box indices of each slice
		anim.sliceCount = stream.readShort();
		// Two bytes per slice: the body box index and the hit box index.
		anim.sliceBoxes = new byte[anim.sliceCount << 1];
		stream.read(anim.sliceBoxes);
		
		// 6) read slice lengths
		anim.sliceLengths = new byte[anim.sliceCount];
		stream.read(anim.sliceLengths);
		
		// 7) read slice start index table, must have sliceCount+1 elements	
		anim.sliceStarts = new short[anim.sliceCount + 1];
		for (int i = 0; i < anim.sliceStarts.length; i++) {
			anim.sliceStarts[i] = stream.readShort();
		}
		
		// 8) read words
		anim.wordCount = stream.readShort();
		anim.words = new int[anim.wordCount]; 
		for (int i = 0; i < anim.wordCount; i++) {
			anim.words[i] = stream.readInt();
		}
		
		// 9) read the palette entry of each sequence
		anim.sequenceCount = stream.readShort();
		anim.paletteIndex = new byte[anim.sequenceCount];
		stream.read(anim.paletteIndex);
		
		// 10) read frame counts
		anim.frameCounts = new byte[anim.sequenceCount];
		stream.read(anim.frameCounts);

		// 11) read start indices for frame lists, must have sequenceCount+1 elements
		anim.frameOffsets = new short[anim.sequenceCount + 1];
		for (int i = 0; i < anim.frameOffsets.length; i++) {
			anim.frameOffsets[i] = stream.readShort();
		}
		
		// 12) read cell data
		anim.cellCount = stream.readShort();
		// Two shorts per frame, which is why frame indices are shifted left by one when indexing
		// cellData.
		anim.cellData = new short[anim.cellCount << 1];
		for (int i = 0; i < anim.cellData.length; ++i) {
			anim.cellData[i] = stream.readShort();
		}
		
		// 13) read block counts
		anim.bodyBoxCount = stream.readShort(); 
		anim.hitBoxCount = stream.readShort(); 
		anim.bodyBoxes = new short[anim.bodyBoxCount << 2];
		anim.hitBoxes = new short[anim.hitBoxCount << 2];
		
		// 14) read block data, four values per block
		for (int i = 0; i < anim.bodyBoxes.length; i++) {
			anim.bodyBoxes[i] = stream.readShort();
		}
		for (int i = 0; i < anim.hitBoxes.length; i++) {
			anim.hitBoxes[i] = stream.readShort();
		}
		
		// 15) read palette data, five bytes per entry
		anim.paletteCount = stream.readShort();
		anim.sequenceParams = new byte[anim.paletteCount * 5];
		stream.read(anim.sequenceParams);
		
		// 16) prepare the default state set
		if (anim.defaultState == null) {
			// All zeros: every slot draws its own part and passes 0 as the state.
			anim.defaultState = new short[anim.slotCount];
		}

		return anim;
	}

	public static void setSprites(Sprite[] s) { 
		// Shared by every instance; drawAtWithState and drawLayers read it, while drawFrame uses
		// AnimationData.spriteSheets instead.
		sprites = s; 
	}
	
	private static int frameStep() {
		return SpriteAnimation.fastMode ? 1 : 3;
	}

	public SpriteAnimation() {}
	
	/**
	 * Same as drawAtWithState followed by drawLayers, but takes the sprites from SpriteRegistry.
	 */
	private void drawFrame(Graphics canvas, int seqId, int frameIndex, int locX, int locY, boolean mirrored, short[] stateSet) {
		int i, m, slice, partId, startOffset, rectX, rectY, transform, imageIndex;
		int partIndex = 0;
		Sprite part;
		boolean alternate;

		if (stateSet == null) {
			stateSet = this.defaultState;
		}
	
		for (m = 0; m < this.slotCount; m++) {
			alternate = (stateSet[m] >> 8 & 0xff) != 0;

			// A nonzero high byte is a 1-based index into the slot's alternate parts, so 1 selects
			// altPartLists[m][0].
			this.currentPartIds[m] = !alternate ? this.partIds[m] : this.altPartLists[m][((stateSet[m] >> 8 & 0xff) - 1)];
			part = AnimationData.spriteSheets[this.currentPartIds[m]];
			// The low byte of the state goes to the chosen sprite together with the slot's own
			// sprite.
			part.applyState(AnimationData.spriteSheets[(this.partIds[m])], stateSet[m]& 0xff);
		}

		//判断frameIndex与cellData的边界关系
		try{
			slice = (this.cellData[(this.frameOffsets[seqId] + (frameIndex << 1))] >> 0) & 0x000003ff;
		}catch(Exception e){
			slice=-1;
			e.printStackTrace();
		}
		
		for (i = 0; i < this.sliceLengths[slice]; i++) {
			startOffset = this.sliceStarts[slice] + i;
			// Each word packs the entry index in bits 18-27, x in bits 9-17, y in bits 0-8 and the
			// transform in bits 28-30.
			partId = (this.words[startOffset] >> 18) & 0x000003ff;
			// Offsets are 9-bit two's complement values, so bit 8 is the sign; ORing 0xfffffe00
			// sign-extends, so 0x1ff becomes -1 and 0x100 becomes -256, giving a range of -256 to
			// 255.
			rectX = (this.words[startOffset] >> 9) & 0x000001ff;
			rectY = (this.words[startOffset]) & 0x000001ff;
			transform = (this.words[startOffset] >> 28) & 0x00000007;
			
			if ((rectX & 0x00000100) != 0) {
				rectX |= 0xfffffe00;
			}
			if ((rectY & 0x00000100) != 0) {
				rectY |= 0xfffffe00;
			}

			startOffset = this.entries[partId];
			partId = (startOffset >> 16) & 0x0000ffff;
			imageIndex = (startOffset) & 0x0000ffff;

			for (partIndex = 0; partIndex < this.slotCount; partIndex++) {
				if (this.partIds[partIndex] == partId) {
					break;
				}
			}
			
			part = AnimationData.spriteSheets[this.currentPartIds[partIndex]];
			if (mirrored) {
				transform = transform == 0 ? 4 : (transform == 4 ? 0 : (transform == 2 ? 5 : (transform == 5 ? 2 : (transform == 1 ? 6 : (transform == 3 ? 7 : transform)))));
				rectX = transform == 6 || transform == 7 ? -rectX - part.getHeight(imageIndex) : -rectX - part.getWidth(imageIndex);
			}
			
			part.draw(canvas, imageIndex, locX + rectX, locY + rectY, transform);
		}
	}
	

	
	private int calcTotalTicks(int seqId) {
		int j = 0;
		for (int i = 0; i < this.frameCounts[seqId]; i++) {
			j += this.cellData[(this.frameOffsets[seqId] + (i << 1))] >> 10 & 0x0000001f;
		}
		return j;
	}
	
	private boolean hasFlag(int f) {
		// True only when every bit of f is set.
		return (this.flags & f) == f;
	}
	
	public final int getLastTick(int seqId) {
		// Zero-based index of the final tick of the sequence.
		return calcTotalTicks(seqId) - 1;
	}

	public final void release() {
		// partIds and altPartLists are kept, so markUsedSprites still works after release, but
		// drawing and frame queries will not.
		this.entries = null;
		this.sliceBoxes = null;
		this.sliceLengths = null;
		this.words = null;
		this.paletteIndex = null;
		this.frameCounts = null;
		this.cellData = null;
		this.bodyBoxes = null;
		this.hitBoxes = null;
		this.sequenceParams = null;
	}

	public final void drawAt(Graphics canvas, int seqId, int frameIndex, int locX, int locY, boolean mirrored) {
		drawAtWithState(canvas, seqId, frameIndex, locX, locY, mirrored, defaultState);
	}

	/**
	 * Sets the current part of every sequence slot from the given state set and then draws the frame with drawLayers.
	 * @param canvas
	 * @param seqId sequence index
	 * @param frameIndex frame index 
	 * @param locX coordinates of the frame 
	 * @param locY coordinates of the frame
	 * @param mirrored whether the frame is mirrored
	 * @param stateSet one value per slot (this.slotCount values); the high byte is 0 to use the slot's own part,
	 * otherwise it is a 1-based index into this.altPartLists of that slot; the low byte is passed to the chosen sprite
	 * together with the slot's own sprite. Null uses the default state set.
	 */
	public final void drawAtWithState(Graphics canvas, int seqId, int frameIndex, int locX, int locY, boolean mirrored, short[] stateSet) {
		int m;
		Sprite part;
		boolean alternate;

		if (stateSet == null) {
			stateSet = defaultState;
		}
		for (m = 0; m < this.slotCount; m++) {
			alternate = (stateSet[m] >> 8 & 0xff) != 0;

			this.currentPartIds[m] = !alternate ? this.partIds[m] : this.altPartLists[m][((stateSet[m] >> 8 & 0xff)) - 1];
			part = sprites[this.currentPartIds[m]];
			part.applyState(sprites[this.partIds[m]], stateSet[m] & 0xff);
		}

		drawLayers(canvas, seqId, frameIndex, locX, locY, mirrored);
	}

	public final void drawAndAdvance(Graphics canvas, int seqId, short[] frameData, int locX, int locY) {

		//绘制一帧
		drawAtWithState(canvas, seqId, frameData[0], locX, locY, false, this.defaultState);
		
		//贞前进
		advanceFrame((short)seqId, frameData);
	}

	/**
	 * Draws the current frame of the given sequence and advances the animation. frameData[0] holds the frame index and
	 * frameData[1] the ticks already spent on it. Flag 2 plays the sequence backwards, flag 1 stops the ticks from
	 * advancing, flag 4 is set when the end of the sequence is reached and flag 8 holds the last frame instead of looping.
	 * @param g
	 * @param seqId the sequence id that is animated
	 * @param frameData
	 * @param locX X coordinates of the sprite
	 * @param locY Y coordinates of the sprite
	 * @param mirrored
	 */
	public final void animate(Graphics g, int seqId, short[] frameData, int locX, int locY, boolean mirrored) {		
		drawFrame(g, seqId, frameData[0], locX, locY, mirrored, this.defaultState);
		short seq = (short) seqId;
		if (seq < 0) {
			return;
		}
		
		int offset;
		if (!hasFlag(2)) {
			// Flag 1 freezes the tick count and raises flag 4 on every call.
			if (!hasFlag(1)) {
				frameData[1] += frameStep();
			} else {
				setFlag(4);
			}
			
			offset = this.frameOffsets[seq];
			try{
				// A frame is held for (duration + pendingTicks) * 3 tick units, and each call adds
				// frameStep(), 3 normally or 1 in fastMode; a duration of 4 needs 12 units, so 4
				// calls normally and 12 calls in fastMode.
				if (frameData[1] < (((this.cellData[(offset + (frameData[0] << 1))] >> 10) & 0x0000001f) + pendingTicks) * 3) {
					return;
				}
				pendingTicks = 0;
			}catch(Exception e){
				
				e.printStackTrace();
			}
			frameData[1] = 0;
			
			frameData[0]++;
			// The count is read as unsigned, so up to 255 frames are supported going forward.
			if (frameData[0] >= (frameCounts[seq] & 0x000000ff)){
				setFlag(4);
				// Flag 8 steps back onto the last frame so the sequence holds there; otherwise it
				// loops to frame 0. Flag 4 is only ever set here and is cleared through clearFlag.
				if (hasFlag(8)) {
					frameData[0]--;
				} else {
					frameData[0] = 0;
				}
			}
		} else {
			if (!hasFlag(1)) {
				frameData[1] += frameStep();
			} else {
				setFlag(4);
			}
			offset = this.frameOffsets[seq];
			try{
				if (frameData[1] < (((this.cellData[(offset + (frameData[0] << 1))] >> 10) & 0x0000001f) + pendingTicks) * 3) {
					return;
				}
				pendingTicks = 0;
			}catch(Exception e){
				e.printStackTrace();
			}

			frameData[1] = 0;
			frameData[0]--;
			if (frameData[0] < 0) {
				setFlag(4);
				if (hasFlag(8)) {
					frameData[0]++;
				} else {
					frameData[0] = (short) (frameCounts[seq] - 1);
				}
			}
		}
	}

	public final void advanceFrame(short seqId, short[] frameState) {
		// Unlike animate, this adds one tick per call with no factor of 3 and ignores flags; a
		// frame whose duration is 0 advances on every call.
		if (++(frameState[1]) >= ((cellData[frameOffsets[seqId] + (frameState[0] << 1)] >> 10) & 0x0000001f)) {
			frameState[1] = 0;
			frameState[0]++;
			if (frameState[0] >= frameCounts[seqId]) {
				frameState[0] = 0;
			}
		}
	}

	public final void markUsedSprites(long[] usedBits) {
		for (int i = 0; i < this.partIds.length; i++) {
			// One bit per sprite id in 64-bit words: id 70 sets bit 6 of usedBits[1], so usedBits
			// needs at least maxId / 64 + 1 elements.
			usedBits[this.partIds[i] / 64] |= 1L << (this.partIds[i] % 64);
			for (int j = 0; j < this.altPartLists[i].length; j++) {
				usedBits[this.altPartLists[i][j] / 64] |= 1L << (this.altPartLists[i][j] % 64);
			}
		}
	}

	public final boolean hasSlot(int seqId, int frameIndex) {
		// The second short of a frame packs hit type (bits 0-3), push (4-7), skip ticks (8-11) and
		// hit power (12-15); it is nonzero if any of them is set.
		return this.cellData[(this.frameOffsets[seqId] + ((frameIndex << 1) + 1))] != 0;
	}

	public final boolean isOnLastSequenceFrame(int seqId, short[] frameState) {
		boolean result = false;
		int len = this.calcTotalTicks(seqId);
		int j = 0;
		for (int i = 0; i < frameState[0]; i++) {
			j += this.cellData[(this.frameOffsets[seqId] + (i << 1))] >> 10 & 0x0000001f;
		}
		j += frameState[1];
		System.out.println(">>isOnLastSquenceframe() count=" + len + ", idx=" + j);
		// True only when the elapsed ticks equal total - 1; with durations 2 and 3 the total is 5,
		// so this holds at frame 1, tick 2.
		return j == len - 1 ? true : result;
	}

	public final short[] getFrameBox(byte boxType, int seqId, int frameIndex) {
		int slice = (this.cellData[(this.frameOffsets[seqId] + (frameIndex << 1))] >> 0) & 0x000003ff;
		int p;
		switch (boxType) {
			case 1:
				// sliceBoxes holds two unsigned bytes per slice, body box index then hit box
				// index, each box being four shorts.
				p = (this.sliceBoxes[slice << 1] & 0xff) << 2;
				System.arraycopy(this.bodyBoxes, p, bodyBox, 0, 4);
				// The returned array is static, shared by all instances and overwritten by the
				// next call; copy it to keep it. Any other boxType returns null.
				return bodyBox;
			case 2:
				p = (this.sliceBoxes[(slice << 1) + 1] & 0xff) << 2;
				System.arraycopy(this.hitBoxes, p, hitBox, 0, 4);
				return hitBox;
		}
		return null;
	}

	/**
	* Returns the frame count for this sequence id.
	* @param seqId the sequence id.
	* @return the number of frame in the sequence.
	*/
	public final int getSequenceLength(int seqId) {
	    return frameCounts[seqId];
	}

	public final int getHitType(int seqId, int frameIndex) {
		return this.cellData[(frameOffsets[seqId] + ((frameIndex << 1) + 1))] & 15;
	}

	public final int getElapsedTicks(int seqId, short[] frameState) {
		int j = 0;
		for (int i = 0; i < frameState[0]; i++) {
			j += this.cellData[(this.frameOffsets[seqId] + (i << 1))] >> 10 & 0x0000001f;
		}
		return j += frameState[1];
	}

	/**
	 * This draws the layers of sprites with the parts which should have been chosen 
	 * in drawAtWithState method previously. It draws the sprites in the specified frame in order
	 * @param g
	 * @param seqId
	 * @param frameIndex
	 * @param locX
	 * @param locY
	 * @param mirrored
	 */
	public final void drawLayers(Graphics g, int seqId, int frameIndex, int locX, int locY, boolean mirrored) {
		int j, slice, p, rectangleX, rectangleY, transform, partId, module;
		int spriteIndex;
		Sprite part;

		try{
			// The first short of a frame holds the slice in bits 0-9 and the duration in ticks in
			// bits 10-14, so durations run from 0 to 31.
			slice = (this.cellData[(this.frameOffsets[seqId] + (frameIndex << 1))] >> 0) & 0x000003ff;
		}catch(Exception e){
			slice = -1;
			e.printStackTrace();
		}

		//1个slice含有多个sprite
		for (j = 0; j < sliceLengths[slice]; j++) {
			p = sliceStarts[slice] + j;
			spriteIndex = (words[p] >> 18) & 0x000003ff;
			rectangleX = (words[p] >> 9) & 0x000001ff;
			rectangleY = (words[p]) & 0x000001ff;
			transform = (words[p] >> 28) & 0x00000007;

			if ((rectangleX & 0x00000100) != 0) {
				rectangleX |= 0xfffffe00;
			}
			
			if ((rectangleY & 0x00000100) != 0) {
				rectangleY |= 0xfffffe00;
			}

			//抽取来自entries对应的sprite key与num
			p = entries[spriteIndex];
			partId = (p >> 16) & 0x0000ffff;
			module = (p) & 0x0000ffff;

			for (spriteIndex = 0; spriteIndex < this.slotCount; spriteIndex++) {
				if (this.partIds[spriteIndex] == partId) {
					break;
				}
			}

			// currentPartIds must have been filled by drawAtWithState first; called alone this
			// draws the parts chosen by the last such call.
			part = sprites[this.currentPartIds[spriteIndex]];
			
			if (mirrored) {
				// Mirroring swaps transforms 0 and 4 and 2 and 5, turns 1 into 6 and 3 into 7, and
				// keeps the rest; x is then reflected about locX, so rectX 10 on a 16-wide image
				// becomes -26.
				transform = transform == 0 ? 4 : (transform == 4 ? 0 : (transform == 2 ? 5 : (transform == 5 ? 2 : (transform == 1 ? 6 : (transform == 3 ? 7 : transform)))));
				// For transforms 6 and 7 the image height is used as the horizontal extent.
				rectangleX = transform == 6 || transform == 7 ? -rectangleX - part.getHeight(module) : -rectangleX - part.getWidth(module);
			}

			part.draw(g, module, locX + rectangleX, locY + rectangleY, transform);
		}
	}

	public final int getMoveStep(int seqId) {
		// Each palette entry is five signed bytes; paletteIndex maps a sequence to its entry, so
		// byte 0 is the move step and byte 1 the y step.
		return sequenceParams[paletteIndex[seqId] * 5 + 0];
	}
	
	public final int getPush(int seqId, int frameIndex) {
		return (this.cellData[(this.frameOffsets[seqId] + ((frameIndex << 1) + 1))] & 0x000000f0) >> 4;
	}

	public final void drawDefault(Graphics canvas, int seqId, int frameIndex, int locX, int locY, boolean mirrored) {

		drawFrame(canvas, seqId, frameIndex, locX, locY, mirrored, this.defaultState);
	}

	public final int getStepY(int seqId) {
		return sequenceParams[paletteIndex[seqId] * 5 + 1];
	}

	public final int getSkipTicks(int seqId, int frameIndex) {
		return (this.cellData[(this.frameOffsets[seqId] + ((frameIndex << 1) + 1))] & 0x00000f00) >> 8;
	}

	/**
	 * gets the ticks of this sequence's animation
	 * sequenceIndex: the id of this sequence
	 * this results in the sum of the ticks of all frames in this sequence
	 */
	public final int getTotalTicks(int sequenceIndex) {
		int j = 0;
		for (int i = 0; i < this.frameCounts[sequenceIndex]; i++) {
			j += this.cellData[(this.frameOffsets[sequenceIndex] + (i << 1))] >> 10 & 0x0000001f;
		}
		return j;
	}

	public final int getHitPower(int seqId, int frameIndex) {
		return (this.cellData[(this.frameOffsets[seqId] + ((frameIndex << 1) + 1))] & 0x0000f000) >> 12;
	}

	/**
	 * This gets the duration in ticks of the frame of this seqId & frameIndex.
	 * @param seqId is sequence index
	 * @param frameIndex is the frame index
	 * @return the duration in ticks of the frame
	 */
	public final int getDuration(int seqId, int frameIndex) {
		return (this.cellData[(this.frameOffsets[seqId] + (frameIndex << 1))] >> 10) & 0x0000001f;
	}

	public final void setFlag(int f) {
		this.flags |= f;
	}
	public final void clearFlag(int f) {
		this.flags &= ~f;
	}
	
}
