/*
 * Keeps a fixed pool of 321 draw records in a doubly linked list ordered by sort key, then by y,
 * and paints them in list order. TileMap.render queues overlay tiles and then calls drawTileNodes
 * followed by drawActorAndBulletNodes. Slots are handed out in order from count and never freed
 * one by one; initLists empties the list by resetting the counters.
 */
package app.anim;

import gd.android.display.Graphics;

public final class EffectList {
	private static short[][] nodes;
	private static byte[] nodeKinds;
	private static int headIndex;
	private static int lastIndex;
	private static int count;
	/**
	 * Set only together with headIndex, when a record becomes first, so both name the front
	 * record.
	 */
	private static int tailIndex;

	static {
		// per node: previous, id, x, y, sort key, next
		nodes = new short[321][6];
		nodeKinds = new byte[321];
	}

	public static void resetAll() {
		for (int i = 0; i < nodes.length; i++) {
			nodeKinds[i] = -1;
			for (int j = 0; j < nodes[i].length; j++) {
				nodes[i][j] = -1;
			}
		}
		initLists();
	}

	public static void drawActorAndBulletNodes(Graphics g) {
		if (headIndex >= 0) {
			int index = headIndex;
			boolean done = false;
			while (!done) {
				short actorId = nodes[index][1];
				switch (nodeKinds[index]) {
				case 0:
					// Actors are drawn at their current attrs 8 and 9 position, not at the stored
					// x and y, and only while flag 16 is set.
					Actor actor = Game.findActor(actorId);
					if (actor != null) {
						if (actor.hasFlag(16)) {
							actor.render(g, actor.attrs[8] - Game.cameraX + Game.screenOffset[0], actor.attrs[9] - Game.cameraY + Game.screenOffset[1]);
						}
					}
					break;
				case 2:
					short bulletIndex = nodes[index][1];
					int xPos = nodes[index][2] - Game.cameraX + Game.screenOffset[0];
					int yPos = nodes[index][3] - Game.cameraY + Game.screenOffset[1];
					BulletFactory.pool[bulletIndex].draw(g, xPos, yPos);
					break;
				}
				index = nodes[index][5];
				if (index < 0) {
					done = true;
				}
			}
		}
	}

	/**
	 * Links the record before the first one it must precede, or after the last one; returns false
	 * and stores nothing once all 321 slots are used.
	 */
	public static boolean addNode(short id, byte kind, short x, short y, short sort) {
		boolean added = true;
		if (count < 0 || count >= nodes.length) {
			added = false;
		} else if (headIndex < 0) {
			nodes[count][0] = -0x1;
			nodes[count][1] = id;
			nodes[count][2] = x;
			nodes[count][3] = y;
			nodes[count][4] = sort;
			nodes[count][5] = -1;
			nodeKinds[count] = kind;
			headIndex = count;
			tailIndex = headIndex;
			count++;
			added = true;
		} else {
			int i = headIndex;
			while (true) {
				short prevIndex = nodes[i][0];
				short nodeY = nodes[i][3];
				short nodeSort = nodes[i][4];
				boolean insertBefore = false;
				// Sort -1 goes after every other key; otherwise smaller keys come first, then
				// smaller y, and ties stay in insertion order because only a strictly smaller y
				// goes before.
				if (sort == -1 && nodeSort != -1) {
					insertBefore = false;
				} else {
					if (sort != -1 && nodeSort == -1) {
						insertBefore = true;
					} else {
						if (sort <= nodeSort) {
							if (sort < nodeSort) {
								insertBefore = true;
							} else {
								if (y < nodeY) {
									insertBefore = true;
								}
							}
						}
					}
				}
				if (insertBefore) {
					nodes[count][0] = prevIndex;
					nodes[count][1] = id;
					nodes[count][2] = x;
					nodes[count][3] = y;
					nodes[count][4] = sort;
					nodes[count][5] = (short) i;
					nodeKinds[count] = kind;
					nodes[i][0] = (short) count;
					if (nodes[count][0] < 0) {
						tailIndex = count;
						headIndex = tailIndex;
					} else {
						nodes[prevIndex][5] = (short) count;
					}
					count++;
					return true;
				}

				if (nodes[i][5] == -1) {
					nodes[count][0] = (short) i;
					nodes[count][1] = id;
					nodes[count][2] = x;
					nodes[count][3] = y;
					nodes[count][4] = sort;
					nodes[count][5] = -1;
					nodeKinds[count] = kind;
					nodes[i][5] = (short) count;
					count++;
					return true;
				}
				i = nodes[i][5];
			}
		}

		return added;
	}

	public static void initLists() {
		headIndex = -1;
		lastIndex = -1;
		count = 0;
		tailIndex = -1;
	}

	/**
	 * Draws only kind-1 records, each as a map overlay tile whose id selects the tile type.
	 */
	public static void drawTileNodes(Graphics g) {
		if (tailIndex >= 0) {
			int index = tailIndex;
			boolean done = false;
			while (!done) {
				short tileType = nodes[index][1];
				switch (nodeKinds[index]) {
				case 1:
					int x = nodes[index][2] - Game.cameraX + Game.screenOffset[0];
					int y = nodes[index][3] - Game.cameraY + Game.screenOffset[1];
					Game.map.drawTile(g, x, y, tileType);
					break;
				}
				index = nodes[index][5];
				if (index < 0) {
					done = true;
				}
			}
		}
	}
}
