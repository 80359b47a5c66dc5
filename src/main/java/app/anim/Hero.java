/*
 * Runs a map item that a SwordUnit can pick up. attach either applies a one-shot effect chosen
 * through effectKinds and retires the item, or makes it the unit's held item, which follows its
 * owner and fires bullets through fire until ammo runs out. init copies settings from attrs into
 * counters, and think drives a lifetime countdown and the state in attrs[3]: 0 collectable, 1
 * dropped, 2 blinking out, 3 held. Clearing flags 16 and 8 and setting 8192 is the step that
 * retires it.
 */
package app.anim;

import gd.android.display.Graphics;

public final class Hero extends Actor {
	/**
	 * Indexed by counters[11]. attach acts on 4, 5, 19, 20 and 100, onPickup acts only on 19, and
	 * other entries do nothing.
	 */
	public static final byte[] effectKinds = new byte[]{-1, 20, 4, 5, 100, 19, 6};
	SwordUnit owner;

	public static int getActionOffset() {
		return 4;
	}

	/**
	 * Breaks both links to the owner before dropping to state 1. From there think moves it to
	 * state 0, or to state 2 when no pickups remain.
	 */
	final void release() {
		if (this.owner != null) {
			this.owner.heldItem = null;
			this.owner = null;
		}

		this.setFlag(16);
		super.setState((short)1);
	}

	public final void attach(SwordUnit unit) {
		// counters[2] limits pickups: -1 is unlimited, a positive count is spent here, and 0
		// ignores the pickup.
		if (this.counters[2] == -1 || this.counters[2] > 0) {
			if (this.counters[2] > 0) {
				--this.counters[2];
			}

			// counters[0] of 0 marks a one-shot item that is retired at once instead of being
			// held.
			if (this.counters[0] == 0) {
				switch (effectKinds[this.counters[11]]) {
					case 4:
						unit.startHalvingDamage();
						Game.showMessage("\u4e00\u5b9a\u65f6\u95f4\u5185\u6240\u53d7\u4f24\u5bb3\u51cf\u534a");
						break;
					case 5:
						unit.startBoostingAttack();
						Game.showMessage("\u4e00\u5b9a\u65f6\u95f4\u5185\u653b\u51fb\u529b\u589e\u52a0\u767e\u5206\u4e4b\u4e8c\u5341\u4e94");
						break;
					case 19:
						Game.coins += this.coinValue;
						break;
					case 20:
						unit.startDoublingAttack();
						Game.showMessage("\u4e00\u5b9a\u65f6\u95f4\u5185\u653b\u51fb\u529b\u52a0\u500d");
						break;
					case 100:
						unit.startReducingDamage();
						Game.showMessage("\u4e00\u5b9a\u65f6\u95f4\u5185\u6240\u53d7\u4f24\u5bb3\u51cf\u5c11\u767e\u5206\u4e4b\u4e8c\u5341\u4e94");
				}

				this.clearFlag(16);
				this.clearFlag(8);
				this.setFlag(8192);
			} else {
				// The old item must be released first, because release clears unit.heldItem; doing
				// it after the assignment would drop this item instead.
				if (unit.heldItem != null) {
					unit.heldItem.release();
				}

				unit.heldItem = this;
				this.owner = unit;
				this.counters[14] = -1;
				// When this item's counters[8] is 1 and the unit's counters[19] is positive, the
				// unit's counter is zeroed and ammo is refilled to counters[3].
				if (unit.heldItem != null && unit.heldItem.counters[8] == 1 && unit.counters[19] > 0) {
					unit.counters[19] = 0;
					unit.heldItem.counters[15] = unit.heldItem.counters[3];
				}

				this.clearFlag(16);
				super.setState((short)3);
			}
		}

	}

	@Override
	public final void render(Graphics g, int x, int y) {
		switch (this.attrs[3]) {
			case 0:
				super.render(g, x, y);
				if (this.counters[14] >= 0) {
					Game.setColor(16711680);
					// remaining time, counted in 70 ms ticks, shown in seconds
					Game.drawString(String.valueOf(this.counters[14] * 70 / 1000), x, y - 10, 33);
				}
				break;
			case 1:
				super.render(g, x, y);
				break;
			case 2:
				// Drawn only when stateTimer is a multiple of 3, so the item blinks.
				if (this.stateTimer % 3 == 0) {
					super.render(g, x, y);
					break;
				}
				break;
			case 3:
				Game.refreshHud();
		}

		this.effects[0].draw(g, x, y);
	}

	@Override
	public final void setState(short state) {
		super.setState(state);
	}

	@Override
	public final void setPosition(short x, short y) {
		// Clamps into the map with a half-tile margin.
		if (x < 0) {
			x = (short)(Game.map.getTileWidth() >> 1);
		}

		if (x > Game.map.getPixelWidth()) {
			x = (short)(Game.map.getPixelWidth() - (Game.map.getTileWidth() >> 1));
		}

		if (y < 0) {
			y = (short)(Game.map.getTileHeight() >> 1);
		}

		if (y > Game.map.getPixelHeight()) {
			y = (short)(Game.map.getPixelHeight() - (Game.map.getTileHeight() >> 1));
		}

		int w = Game.map.getTileWidth();
		int h = Game.map.getTileHeight();
		// Pushes x out of the two-tile strip left of cameraX and the strip starting at cameraX +
		// 600. With 16-pixel tiles and cameraX 100, x = 90 becomes 108.
		if (x <= Game.cameraX && x > Game.cameraX - (w << 1)) {
			x = (short)(Game.cameraX + (w >> 1));
		} else if (x >= Game.cameraX + 600 && x < Game.cameraX + 600 + (h << 1)) {
			x = (short)(Game.cameraX + 600 - (h >> 1));
		}

		// blocked spot: look for a free tile around it
		if (Game.map.isBlocked(x, y)) {
			// Starts one tile right and down, then scans three rows of three cells leftward and
			// upward, skipping the center. If no cell is free, x ends one tile right of the start
			// and y two tiles above it.
			x += w;
			y += h;
			boolean found = false;
			short row = 0;

			while (true) {
				if (row >= 3) {
					break;
				}

				for (int column = 0; column < 3; ++column) {
					if (row != 1 || column != 1) {
						if (!Game.map.isBlocked(x, y)) {
							found = true;
							break;
						}
					}

					x -= w;
				}

				if (found) {
					break;
				}

				x += 3 * w;
				y -= h;
				++row;
			}
		}

		super.setPosition(x, y);
		this.setFlag(8);
		this.setFlag(16);
		this.release();
	}

	public final void fire(boolean right, int x, int y, int z) {
		// counters[15] is the remaining ammo, with -1 meaning unlimited. A counters[13] of -1
		// fires no template bullet.
		if (this.counters[15] > 0 || this.counters[15] == -1) {
			if (this.counters[13] >= 0) {
				BulletFactory.spawnTemplate("bulletName", this.counters[13], right, x, y, z, this.owner);
			}

			if (this.counters[15] > 0) {
				--this.counters[15];
				// On the last shot, counters[7] of 1 uses up all pickups, and counters[6] of 1
				// drops the item, going straight to state 2 when no pickups remain.
				if (this.counters[15] <= 0) {
					if (this.counters[7] == 1) {
						this.counters[2] = 0;
					}

					if (this.counters[6] == 1) {
						if (this.counters[2] == 0) {
							this.release();
							super.setState((short)2);
						} else {
							this.release();
						}
					}
				}
			}
		} else if (this.counters[15] == 0 && this.counters[9] == 1) {
			if (this.counters[10] == 0) {
				BulletFactory.spawn("selfBullet", right ? 57 : 25, this.attrs[6], 3, -1, x, y, z, right ? 10 : -10, 0, 0, -1, this.owner, 100);
			} else {
				BulletFactory.spawn("grenade", right ? 57 : 25, this.attrs[6], 3, -1, x, y, z, right ? -7 : 7, 0, 18, this.counters[12], this.owner, 100);
			}

			if (this.owner != null) {
				this.owner.heldItem = null;
				this.owner = null;
			}

			this.clearFlag(16);
			this.clearFlag(8);
			this.setFlag(8192);
		}

	}

	@Override
	public final boolean canBeHit() {
		return false;
	}

	public final boolean collidesWith(Actor other) {
		return this.attrs[3] == 0 && GameMath.isInsideFrame(other.attrs[8], other.attrs[9], this.getHitBox());
	}

	public final void onPickup() {
		if (this.counters[0] == 0 && 19 == effectKinds[this.counters[11]]) {
			Game.coins += this.coinValue;
			this.clearFlag(16);
			this.clearFlag(8);
			this.setFlag(8192);
			Game.sound.playSound(17);
		}

	}

	@Override
	public final byte[][] getFrames() {
		return null;
	}

	public final void checkFlags() {
		if (this.counters[4] == 1) {
			this.release();
		}

		if (this.counters[5] == 1) {
			this.counters[2] = 0;
		}

	}

	@Override
	public final void init() {
		this.counters = new short[17];
		this.counters[0] = this.attrs[21];
		this.counters[1] = this.attrs[22];
		this.counters[2] = this.attrs[23];
		this.counters[3] = this.attrs[24];
		this.counters[4] = this.attrs[29];
		this.counters[5] = this.attrs[30];
		this.counters[6] = this.attrs[25];
		this.counters[7] = this.attrs[26];
		this.counters[8] = this.attrs[28];
		this.counters[9] = this.attrs[27];
		this.counters[10] = this.attrs[31];
		this.counters[11] = this.attrs[33];
		this.counters[12] = this.attrs[34];
		this.counters[13] = this.attrs[32];
		if (this.counters[1] >= 0) {
			// Converts seconds to ticks: 5 seconds gives 5000 / 70 = 71 ticks, which render shows
			// as 71 * 70 / 1000 = 4.
			this.counters[14] = (short)(this.counters[1] * 1000 / 70);
		} else {
			this.counters[14] = -1;
		}

		this.counters[15] = this.counters[3];
		this.attrs[4] = 0;
		this.setLockId(Game.effectLayer);
		this.addEffect(Game.effectLayer);
		if (Game.gameMode == 0) {
			this.attrs[6] = Game.powerTable[this.attrs[35]];
		} else if (Game.gameMode == 1) {
			this.attrs[6] = Game.powerTable[this.attrs[36]];
		}

	}

	@Override
	public final void onStateChanged() {
		int frame;
		switch (this.attrs[3]) {
			case 0:
				frame = 0;
				break;
			case 1:
				frame = 1;
				break;
			case 2:
				frame = 2;
				break;
			default:
				return;
		}

		if (3 != this.attrs[3]) {
			this.setAction((short)frame);
		}

	}

	@Override
	public final boolean think() {
		if (this.counters[14] > 0) {
			--this.counters[14];
			if (this.counters[14] <= 0) {
				super.setState((short)2);
			}
		}

		switch (this.attrs[3]) {
			case 1:
				if (this.isIdle()) {
					if (this.counters[2] == 0) {
						super.setState((short)2);
					} else {
						super.setState((short)0);
					}
				}
				break;
			case 2:
				// Retires the item once stateTimer has passed 10 and its animation is idle.
				if (this.stateTimer++ > 10 && this.isIdle()) {
					this.clearFlag(16);
					this.clearFlag(8);
					this.setFlag(8192);
				}
				break;
			case 3:
				// State 3 needs owner to be set, which attach does before entering it.
				this.attrs[8] = this.owner.attrs[8];
				this.attrs[9] = this.owner.attrs[9];
		}

		// Cell value 3 in layer 2 starts effect 0 once on entry; leaving resets it on every call.
		if (Game.map.getCell((byte)2, this.attrs[8], this.attrs[9]) == 3) {
			if (!this.inWater) {
				this.marked = true;
				this.inWater = true;
				this.setEffect(0, Game.effectLayer, (short)6, this.attrs[8], this.attrs[9], (byte)-1);
			}
		} else {
			this.marked = false;
			this.inWater = false;
			this.setEffect(0, Game.effectLayer, (short)6, this.attrs[8], this.attrs[9], (byte)0);
		}

		return false;
	}
}
