/*
 * Loads a table of UI layout entries from f.bin and the animation templates and sprite sheets from
 * u.bin, then draws those animations at positions taken from the entries. Each entry in frameData
 * is found by group and index and holds 18 shorts. Slot 2 picks the animation, slot 3 the
 * sequence, slot 4 a fixed frame or -1 for playback, and slots 9 to 12 an x, y, width and height.
 * The constructor must run first, because every static draw and query method reads frameData,
 * animators and frameStates, which it fills. Playback state per sequence persists in frameStates
 * between draws, while curAnim, curSequence and curFrame are scratch fields that each call
 * overwrites.
 */
package app.anim;

import gd.android.display.Graphics;
import java.io.DataInputStream;
import java.io.IOException;

public final class AnimationData {
	private static int colorMask = 0xFFFFFF;
	public static String[] names;
	public static int offsetX;
	public static int offsetY;
	/**
	 * Indexed as [group][index][slot], with 18 slots per entry, filled by readFrames.
	 */
	public static short[][][] frameData;
	/**
	 * One short array per name, read alongside names so that both share the same index.
	 */
	public static short[][] shortArrays;
	public static SpriteAnimation[] animTemplates = new SpriteAnimation[20];
	public static Sprite[] spriteSheets = new Sprite[100];
	public static SpriteAnimation[] animators = new SpriteAnimation[20];
	/**
	 * Two-short playback state for each [animation][sequence], handed to animate. Its arrays are
	 * sized to the sequence count in loadAnimations and zeroed by resetFrame or by
	 * drawAtWithFrame.
	 */
	public static short[][][] frameStates = new short[20][][];
	public static short curAnim;
	public static short curSequence;
	public static short curFrame;

	public AnimationData() {
		DataInputStream dis = null;
		try {
			dis = Game.openStream("f.bin");
			// two header ints, not used
			dis.readInt();
			dis.readInt();
			// Names come before frames because that is the order of the data in f.bin.
			readNames(dis);
			readFrames(dis);
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even when reading f.bin threw, because that exception is caught and only printed.
		loadAnimations();
		offsetX = -180;
		offsetY = -20;
	}

	static private void loadAnimations() {
		// A filled slot 0 marks u.bin as already loaded, so later constructions reuse the static
		// arrays; if u.bin leaves slot 0 empty, the load repeats.
		if (animTemplates[0] != null) {
			return;
		}
		Game.loadAnimations("u.bin", new int[1], animTemplates, spriteSheets); 
		for (int i = 0; i < animTemplates.length; i++) {
			SpriteAnimation template = animTemplates[i];
			if (template != null) {
				// The same object as the template, so setFlag and animate on animators act on the
				// template itself.
				animators[i] = template;
				frameStates[i] = new short[animTemplates[i].sequenceCount][2];
				for (int j = 0; j < frameStates[i].length; j++) {
					frameStates[i][j][0] = 0;
					frameStates[i][j][1] = 0;
				}
			}
		}
		SpriteAnimation.setSprites(spriteSheets);
	}

	public static void drawCurrent(Graphics g, int x) {

		// Always entry 3 of group 8, drawn at (x, 310) with true as the last argument, where the
		// other draw methods pass false.
		if (getAnimId(8, 3) < 0) {
			return;
		}

		curAnim = getAnimId(8, 3);

		curSequence = getSequenceId(8, 3);

		curFrame = getFrameIndex(8, 3);

		if (curAnim < 0) {

			System.out.println("动画ID不存在"); // 不能播放
			return;
		}

		// -1 plays the sequence through the stored state. Any other value passes a single short of
		// that state by value, so the stored state is not advanced.
		if (curFrame == -1) { // 整个动画播放
			animators[curAnim].animate(g, curSequence,
					frameStates[curAnim][curSequence],  x, 310, true);
		} else {
			animators[curAnim].drawDefault(g, curSequence,
					frameStates[curAnim][curSequence][curFrame],  x, 310, true);

		}

	}

	public static void drawAt(Graphics g, int group, int index) {

		if (index == -1) {
			System.out.println("ui数据已经被逻辑删除");
			return;
		}

		if (getAnimId(group, index) < 0) {
			return;
		}

		curAnim = getAnimId(group, index);

		curSequence = getSequenceId(group, index);

		curFrame = getFrameIndex(group, index);

		if (curAnim < 0) {
			System.out.println("动画ID不存在");
			return;
		}

		short[] rect = getRect(group, index);

		// Draws at the centre of the entry's box: rect {100, 40, 60, 20} gives refX 130 and refY
		// 50.
		int refX = rect[0] + rect[2] / 2;

		int refY = rect[1] + rect[3] / 2;

		if (curFrame == -1) { // 整个动画播放
			animators[curAnim].animate(g, curSequence,
					frameStates[curAnim][curSequence],  refX, refY,
					false);
		} else {
			animators[curAnim].drawDefault(g, curSequence,
					frameStates[curAnim][curSequence][curFrame],  refX, refY,
					false);

		}

	}
	
	/**
	 * Zeroes both state values so the sequence starts over on the next animate. Unlike the draw
	 * methods, it does not check for a negative animation id.
	 */
	public static void resetFrame(int group,int index){
		
		curAnim = getAnimId(group, index);

		curSequence = getSequenceId(group, index);

		frameStates[curAnim][curSequence][0] = 0;
		frameStates[curAnim][curSequence][1] = 0;
	}
	
	/**
	 * 支持带帧Id;
	 * @param g
	 * @param group
	 * @param index
	 * @param frameId frame to start from, or -1 to keep the current one
	 * @param flags
	 */
	public static void drawAtWithFrame(Graphics g, int group, int index,int frameId,int flags) {

		if (index == -1) {
			System.out.println("ui数据已经被逻辑删除");
			return;
		}

		if (getAnimId(group, index) < 0) {
			return;
		}

		curAnim = getAnimId(group, index);

		curSequence = getSequenceId(group, index);

		curFrame = getFrameIndex(group, index);

		if (curAnim < 0) {
			System.out.println("动画ID不存在");
			return;
		}

		short[] rect = getRect(group, index);

		int refX = rect[0] + rect[2] / 2;

		int refY = rect[1] + rect[3] / 2;

		if (curFrame == -1) { // 整个动画播放
			// A frameId other than -1 rewrites the state on every call, so passing the same
			// frameId each frame holds playback there, while -1 lets it advance.
			if(frameId!=-1){
				frameStates[curAnim][curSequence][0] = (short)frameId;
				frameStates[curAnim][curSequence][1] = 0;
			}
			// The flags go onto the animator shared by every entry using this animation, so they
			// are cleared right after the draw to keep them from reaching other entries.
			animators[curAnim].setFlag(flags);
			animators[curAnim].animate(g, curSequence,
					frameStates[curAnim][curSequence],  refX, refY,
					false);
			animators[curAnim].clearFlag(flags);
		} else {
			animators[curAnim].drawDefault(g, curSequence,
					frameStates[curAnim][curSequence][curFrame],  refX, refY,
					false);
		}

	}

	/**
	 * Layout: a short count, then for each name a short length, that many shorts, and a
	 * modified-UTF string.
	 */
	private static void readNames(DataInputStream dis) throws IOException {
		int size = dis.readShort();
		names = new String[size];
		shortArrays = new short[size][];
		for (int i = 0; i < size; i++) {
			short l = dis.readShort();
			shortArrays[i] = new short[l];
			for (int j = 0; j < l; j++) {
				shortArrays[i][j] = dis.readShort();
			}
			names[i] = dis.readUTF();
		}
	}

	/**
	 * Reads group 4 entries and reports whether the stored state sits on the sequence's last
	 * frame.
	 */
	public static boolean isOnLastTick(int index) {

		curAnim = getAnimId(4, index);
		curSequence = getSequenceId(4, index);
		return animators[curAnim].isOnLastSequenceFrame(curSequence,
				frameStates[curAnim][curSequence]);

	}

	public static short[] getRect(int group, int index) {

		short[] rect = new short[4];
		// Copies slots 9 to 12 into a new array, so the caller can change the box without altering
		// frameData.
		System.arraycopy(frameData[group][index], 9, rect, 0, 4);
		return rect;
	}

	public static int getLastTick(int index) {
		curAnim = getAnimId(4, index);
		curSequence = getSequenceId(4, index);
		return animators[curAnim]
				.getLastTick(curSequence);
	}

	/**
	 * Layout: a short group count, then for each group a short entry count followed by 18 shorts
	 * per entry.
	 */
	private static void readFrames(DataInputStream dis) throws IOException {
		int fSize = dis.readShort();
		frameData = new short[fSize][][];
		for (int i = 0; i < fSize; i++) {
			int count = dis.readShort();
			frameData[i] = new short[count][];
			for (int j = 0; j < count; j++) {
				frameData[i][j] = new short[18];
				for (int k = 0; k < 18; k++) {
					frameData[i][j][k] = dis.readShort();
				}
			}
		}
	}

	/**
	 * None of these three accessors checks bounds; a bad group or index throws.
	 */
	private static short getAnimId(int group, int index) {
		return frameData[group][index][2];
	}

	private static short getSequenceId(int group, int index) {
		return frameData[group][index][3];
	}

	private static short getFrameIndex(int group, int index) {
		return frameData[group][index][4];
	}

}
