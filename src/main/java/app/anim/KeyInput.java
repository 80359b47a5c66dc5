/*
 * Tracks keys as bitmasks. Once per frame, update takes the next mask from a six-slot queue, or
 * rawKeys when the queue is empty, and derives held, newly pressed and released bits plus a
 * double-tap mask. The pulse fields are a separate flag that tickPulse clears.
 */
package app.anim;

public final class KeyInput {
	public static int rawKeys;
	public static int pulseTicks;
	public static boolean pulseActive;
	public static int pulseKeys;
	private static int heldKeys;
	private static int pressedKeys;
	private static int releasedKeys;
	private static int doubleTapKeys;
	private static int lastTapKeys;
	private static int doubleTapTimer;
	private static int queueTail;
	private static int queueHead;
	private static int[] keyQueue = new int[6];

	public static void reset() {
		heldKeys = 0;
		pressedKeys = 0;
		releasedKeys = 0;
		doubleTapKeys = 0;
		lastTapKeys = 0;
		doubleTapTimer = 0;
		rawKeys = 0;

		for(int i = 0; i < 6; ++i) {
			keyQueue[i] = 0;
		}

		queueHead = 0;
		queueTail = 0;
	}

	public static boolean isHeld(int key) {
		return (heldKeys & key) != 0;
	}

	public static void update() {
		int key;
		if (queueTail == queueHead) {
			key = rawKeys;
		} else {
			key = keyQueue[queueHead];
			queueHead = (queueHead + 1) % 6;
		}

		// With key 1 held and a new mask of 3, pressed is 2 and released is 0.
		pressedKeys = ~heldKeys & key;
		releasedKeys = heldKeys & ~key;
		heldKeys = key;
		++doubleTapTimer;
		if (pressedKeys != 0) {
			// A second press of the same mask within five updates of the first, while
			// doubleTapTimer is still negative, counts as a double tap for one update.
			if (lastTapKeys != 0 && doubleTapTimer < 0 && lastTapKeys == pressedKeys) {
				doubleTapKeys = pressedKeys;
				lastTapKeys = 0;
			} else {
				doubleTapKeys = 0;
				// Mask 1048576 does not restart the timer, though it still becomes the last tap.
				if (pressedKeys != 1048576) {
					lastTapKeys = pressedKeys;
					doubleTapTimer = -6;
				}

				lastTapKeys = pressedKeys;
			}
		} else if (doubleTapKeys != 0) {
			doubleTapKeys = 0;
		}

	}

	public static boolean isDoubleTapped(int key) {
		return (doubleTapKeys & key) != 0;
	}

	public static boolean isAnyPressed() {
		return pressedKeys != 0;
	}

	public static boolean isPressed(int key) {
		// A key of 0 asks whether nothing was newly pressed.
		return key == 0 && pressedKeys == 0 || (pressedKeys & key) != 0;
	}

	/**
	 * Codes 50, 56, 52 and 54 give the same bits as 1 to 4; unknown codes give 0.
	 */
	public static int keyToMask(int key) {
		int mask;
		switch (key) {
			case -1:
				mask = 524288;
				break;
			case 1:
			case 50:
				mask = 1;
				break;
			case 2:
			case 56:
				mask = 2;
				break;
			case 3:
			case 52:
				mask = 4;
				break;
			case 4:
			case 54:
				mask = 8;
				break;
			case 5:
				mask = 262144;
				break;
			case 6:
				mask = 65536;
				break;
			case 7:
				mask = 131072;
				break;
			case 35:
				mask = 32768;
				break;
			case 42:
				mask = 16384;
				break;
			case 48:
				mask = 16;
				break;
			case 49:
				mask = 32;
				break;
			case 51:
				mask = 128;
				break;
			case 53:
				mask = 512;
				break;
			case 55:
				mask = 2048;
				break;
			case 57:
				mask = 8192;
				break;
			default:
				mask = 0;
		}

		return mask;
	}

	public static void tickPulse() {
		// Clears the pulse on the seventh call after it becomes active.
		if (pulseActive && ++pulseTicks > 6) {
			pulseTicks = 0;
			pulseKeys = 0;
			pulseActive = false;
		}

	}

	public static void resetPulse() {
		pulseActive = false;
		pulseTicks = 0;
		pulseKeys = 0;
	}

	public static boolean isPulsing() {
		return pulseActive && pulseTicks > 0;
	}
}
