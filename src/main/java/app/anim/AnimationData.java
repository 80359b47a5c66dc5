package app.anim;

import gd.android.display.Canvas2;
import java.io.DataInputStream;
import java.io.IOException;

public final class AnimationData {
	private static int colorMask = 0xFFFFFF;
	public static String[] names;
	public static int offsetX;
	public static int offsetY;
	public static short[][][] frameData;
	public static short[][] shortArrays;
	public static SpriteAnimation[] animTemplates = new SpriteAnimation[20];
	public static Sprite[] spriteSheets = new Sprite[100];
	public static SpriteAnimation[] animators = new SpriteAnimation[20];
	public static short[][][] frameStates = new short[20][][];
	public static short curAnim;
	public static short curFrame;
	public static short curPart;

	public AnimationData() {
		DataInputStream dis = null;
		try {
			dis = Game.openStream("f.bin");
			// two header ints, not used
			dis.readInt();
			dis.readInt();
			readNames(dis);
			readFrames(dis);
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		loadAnimations();
		offsetX = -180;
		offsetY = -20;
	}

	static private void loadAnimations() {
		if (animTemplates[0] != null) {
			return;
		}
		Game.loadAnimations("u.bin", new int[1], animTemplates, spriteSheets); 
		for (int i = 0; i < animTemplates.length; i++) {
			SpriteAnimation template = animTemplates[i];
			if (template != null) {
				animators[i] = template;
				frameStates[i] = new short[animTemplates[i].frameCount][2];
				for (int j = 0; j < frameStates[i].length; j++) {
					frameStates[i][j][0] = 0;
					frameStates[i][j][1] = 0;
				}
			}
		}
		SpriteAnimation.setSprites(spriteSheets);
	}

	public static void drawCurrent(Canvas2 g, int x) {

		if (getAnimId(8, 3) < 0) {
			return;
		}

		curAnim = getAnimId(8, 3);

		curFrame = getFrameIndex(8, 3);

		curPart = getPartIndex(8, 3);

		if (curAnim < 0) {

			System.out.println("动画ID不存在"); // 不能播放
			return;
		}

		short[] rect = getRect(8, 3);

		if (curPart == -1) { // 整个动画播放
			animators[(int) curAnim].animate(g, (int) curFrame,
					frameStates[(int) curAnim][(int) curFrame],  x, 310, true);
		} else {
			animators[(int) curAnim].drawDefault(g, (int) curFrame,
					frameStates[(int) curAnim][(int) curFrame][(int) curPart],  x, 310, true);

		}

	}

	public static void drawAt(Canvas2 g, int group, int index) {

		if (index == -1) {
			System.out.println("ui数据已经被逻辑删除");
			return;
		}

		if (getAnimId(group, index) < 0) {
			return;
		}

		curAnim = getAnimId(group, index);

		curFrame = getFrameIndex(group, index);

		curPart = getPartIndex(group, index);

		if (curAnim < 0) {
			System.out.println("动画ID不存在");
			return;
		}

		short[] rect = getRect(group, index);

		int refX = rect[0] + rect[2] / 2;

		int refY = rect[1] + rect[3] / 2;

		if (curPart == -1) { // 整个动画播放
			animators[(int) curAnim].animate(g, (int) curFrame,
					frameStates[(int) curAnim][(int) curFrame],  refX, refY,
					false);
		} else {
			animators[(int) curAnim].drawDefault(g, (int) curFrame,
					frameStates[(int) curAnim][(int) curFrame][(int) curPart],  refX, refY,
					false);

		}

	}
	
	public static void resetFrame(int group,int index){
		
		curAnim = getAnimId(group, index);

		curFrame = getFrameIndex(group, index);

		frameStates[curAnim][curFrame][0] = 0;
		frameStates[curAnim][curFrame][1] = 0;
	}
	
	/**
	 * 支持带帧Id;
	 * @param g
	 * @param group
	 * @param index
	 * @param frameId frame to start from, or -1 to keep the current one
	 * @param offset
	 */
	public static void drawAtWithFrame(Canvas2 g, int group, int index,int frameId,int offset) {

		if (index == -1) {
			System.out.println("ui数据已经被逻辑删除");
			return;
		}

		if (getAnimId(group, index) < 0) {
			return;
		}

		curAnim = getAnimId(group, index);

		curFrame = getFrameIndex(group, index);

		curPart = getPartIndex(group, index);

		if (curAnim < 0) {
			System.out.println("动画ID不存在");
			return;
		}

		short[] rect = getRect(group, index);

		int refX = rect[0] + rect[2] / 2;

		int refY = rect[1] + rect[3] / 2;

		if (curPart == -1) { // 整个动画播放
			if(frameId!=-1){
				frameStates[curAnim][curFrame][0] = (short)frameId;
				frameStates[curAnim][curFrame][1] = 0;
			}
			animators[curAnim].setFlag(offset);
			animators[curAnim].animate(g, curFrame,
					frameStates[curAnim][curFrame],  refX, refY,
					false);
			animators[curAnim].clearFlag(offset);
		} else {
			animators[curAnim].drawDefault(g, curFrame,
					frameStates[curAnim][curFrame][curPart],  refX, refY,
					false);
		}

	}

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
			String name = dis.readUTF();
			names[i] = name;
		}
	}

	public static boolean checkFrame(int index) {

		curAnim = getAnimId(4, index);
		curFrame = getFrameIndex(4, index);
		return animators[(int) curAnim].isOnLastSequenceFrame((int) curFrame,
				frameStates[curAnim][curFrame]);

	}

	public static short[] getRect(int index, int index2) {

		short[] rect = new short[4];
		System.arraycopy(frameData[index][index2], 9, rect, 0, 4);
		return rect;
	}

	public static int getPartCount(int index) {
		curAnim = getAnimId(4, index);
		curFrame = getFrameIndex(4, index);
		return animators[(int) curAnim]
				.getLastIndex(curFrame);
	}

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

	private static short getAnimId(int index, int index2) {
		return frameData[index][index2][2];
	}

	private static short getFrameIndex(int index, int index2) {
		return frameData[index][index2][3];
	}

	private static short getPartIndex(int index, int index2) {
		return frameData[index][index2][4];
	}

}
