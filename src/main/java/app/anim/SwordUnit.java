/*
 * Runs one player-controlled sword fighter as a state machine keyed by attrs[3], driven once per
 * tick by think(). think turns keys into a command number, either from held direction keys or from
 * the combo matcher in slots and keySequences that updateSlots advances. It maps that command to a
 * facing, then dispatches on the current state to move, attack, grab, throw or cast, usually
 * ending in setState. setState charges energy for skills 11, 42, 43 and 44 and refuses the change
 * when the cost is not met; otherwise it resets per-state fields and plays sounds, and
 * onStateChanged picks the animation action from stateFrames. Animation queries come from
 * remoteAgent when remote control is on, else from the held item's animation shifted by its action
 * offset, else from the Actor defaults; much of the state is static and shared by every instance.
 */
package app.anim;

import gd.android.display.Graphics;
import gd.a.record.GameRecords;
import java.util.Random;
import java.util.Vector;

public final class SwordUnit extends Actor {
	/**
	 * Used only while remote control is on: it picks state 9 rather than 2 as the substitute state
	 * in setState and after states 23/24 end.
	 */
	public static boolean alternate = false;
	/**
	 * Set by setRemoteAgent and cleared by clearRemoteControl. While true, animation, box and push
	 * queries read remoteAgent, and setState folds most states into 2, 9 or 23.
	 */
	private static boolean remoteControlled = false;
	/**
	 * clearRemoteControl does not reset this reference; it is read only while remoteControlled is
	 * true.
	 */
	private static SpriteAnimation remoteAgent;
	/**
	 * Incremented once per enemy struck in attackNearbyTargets (not under remote control); think
	 * flushes it into the combo records once 1000 ms pass after lastHitTime.
	 */
	public int comboHits;
	public long lastHitTime;
	/**
	 * Indexed by state number; onStateChanged passes element 0 of the row as the action, so state
	 * 11 plays action 49 and states 12 and 13 swap to actions 13 and 12. Rows of length 0 (states
	 * 26-28, 30-32, 35) have no element 0, so outside remote control those states must not be
	 * entered.
	 */
	public static final short[][] stateFrames = { new short[1],
			new short[] { 1 }, new short[] { 2 }, new short[] { 3 },
			new short[] { 4 }, new short[] { 5 }, new short[] { 6 },
			new short[] { 7 }, new short[] { 8 }, new short[] { 9 },
			new short[] { 10 }, new short[] { 49 }, new short[] { 13 },
			new short[] { 12 }, new short[] { 14 }, new short[] { 15 },
			new short[] { 16 }, new short[] { 17 }, new short[] { 18 },
			new short[] { 19 }, new short[] { 20 }, new short[] { 21 },
			new short[] { 22 }, new short[] { 23 }, new short[] { 24 },
			new short[] { 27 }, new short[0], new short[0], new short[0],
			new short[] { 31 }, new short[0], new short[0], new short[0],
			new short[] { 34 }, new short[] { 34 }, new short[0],
			new short[] { 20 }, new short[] { 36 }, new short[] { 37 },
			new short[] { 38 }, new short[] { 39 }, new short[] { 40 },
			new short[] { 64 }, new short[] { 11 }, new short[] { 65 }, };
	public static int sCombo = 0;
	/**
	 * think compares this with (minutesElapsed + 1) * intervalMs, so the first message is due at
	 * 60000 and the next at 120000.
	 */
	public static int elapsedMs = 0;
	public static int minutesElapsed = 0;
	/**
	 * -1 means off. States 20, 33 and 34 set it to 40, and think counts it down to -1. While it is
	 * above 0, canBeHit returns false and render draws only on even values, so the sprite
	 * flickers; at exactly 0 it is not drawn for that tick.
	 */
	public static int blinkTimer = -1;
	/**
	 * True while the player cycles animation sets after command 27; setState clears it, and so
	 * does confirming the set already chosen.
	 */
	public static boolean selecting = false;
	/**
	 * Holds decimal strings, so addUniqueValue compares by String.equals inside Vector.contains.
	 */
	public static Vector seenValues = new Vector();
	/**
	 * onState8 decrements this on each finished death animation. With the starting value 1 the
	 * first death already reaches 0; state 36 puts it back to 1.
	 */
	public static int lives = 1;
	public static int nextHit = 0;
	public static int newKills = 0;
	public static Random rnd = new Random();
	static boolean enemyKilled = false;
	static boolean enemyStruck = false;
	/**
	 * Recomputed every tick in think: 0 means no input, 1-16 are movement, and higher values come
	 * from completed combo slots.
	 */
	private int command;
	/**
	 * True for one tick when the new dir points the opposite way from the current facing
	 * attrs[15]; states 1 and 2 then drop back to idle.
	 */
	private boolean reversing = false;
	/**
	 * Combo position 0..2, which selects states 5, 6 and 7 through comboStep + 5.
	 */
	private int comboStep = 0;
	/**
	 * Counts ticks between hits. think adds 1 per tick, and each hit adds 20 and rounds down to a
	 * multiple of 20. From 5, a hit gives 25 and then 20; a second hit gives 40, and 19 quiet
	 * ticks later it reaches 59. 59 % 20 == 19, so 59 / 20 = 2 is offered to Game.maxHitChain and
	 * the count restarts at 0.
	 */
	public int hitChain = 0;
	public final int moveRange = 20;
	public final int maxLevel = 2;
	public final int intervalMs = 60000;
	/**
	 * Steps 1..4 drive the four volley patterns of state 44; the fifth increment wraps to 0, and
	 * setState resets it.
	 */
	public int volleyStep = 0;
	/**
	 * When a hit lands, think skips adding getSkipTicks to animPos[1] for that tick, so the
	 * animation holds on the impact frame.
	 */
	boolean hitThisTick = false;
	/**
	 * Attack presses buffered during combo states 5-7; each one is spent to move one combo step
	 * forward when the current swing ends.
	 */
	int queuedAttacks = 0;
	/**
	 * States 43 and 44 clear this on every tick and set it again only on the tick the animation
	 * goes idle.
	 */
	public boolean guarding = true;
	/**
	 * While above 0, think skips all key reading for the tick and counts this down by one.
	 */
	public static int cooldown = 0;
	// column indices into slots
	public static int col_state = 0;
	/**
	 * When a slot completes while a command is already set, it replaces that command only if its
	 * priority is strictly higher.
	 */
	public static int col_priority = 1;
	/**
	 * Ticks since the slot last advanced; think increments it and resets the slot whenever it is a
	 * multiple of col_time.
	 */
	public static int col_timer = 2;
	/**
	 * Type 1 slots keep issuing their command each tick while the last key of their sequence stays
	 * held; other types fire once and reset.
	 */
	public static int col_type = 3;
	/**
	 * Command number that think issues when this slot completes.
	 */
	public static int col_command = 4;
	/**
	 * Reset period in ticks. 1 means a partly entered sequence is dropped on the next tick, and 6
	 * allows five ticks between presses.
	 */
	public static int col_time = 5;
	/**
	 * Set on entering state 11 and again when the charge loops. A repeated setState(11) then
	 * consumes it to replay sound 7 instead of restarting the state.
	 */
	public static boolean chargingActive = false;
	// key sequence of each slot
	public int[][] keySequences = {
			new int[] {},
			new int[] { 32 },
			new int[] { 128 },
			new int[] { 2048 },
			new int[] { 8192 },
			new int[] { 65, 65 },
			new int[] { 4098, 4098 },
			new int[] { 260, 260 },
			new int[] { 1032, 1032 },
			new int[] { 262656 },
			new int[] { 16 },
	};
	/**
	 * Index into Game.animations for the buff overlays; buffActions gives the action drawn for the
	 * halve, double, boost and reduce buffs in that order.
	 */
	public static int buffAnimation = 70;
	public static int[] buffActions = new int[] { 0, 1, 2, 3 };
	/**
	 * The four timers count calls to their tick method from 0; each buff lasts until its timer
	 * reaches 150.
	 */
	public int halveDamageTime;
	public int doubleAttackTime;
	public int boostAttackTime;
	public int reduceDamageTime;
	boolean halvingDamage;
	boolean doublingAttack;
	boolean boostingAttack;
	boolean reducingDamage;
	/**
	 * When non-null, every animation query uses this item's animation at attrs[7] +
	 * getActionOffset() instead of the unit's own.
	 */
	public Hero heldItem;
	/**
	 * Rows follow the col_ indices. Row 0 has state -2, which resetSlot never changes, so it stays
	 * disabled. For example, row 5 waits for keys {65, 65}, has priority 1, type 0 and period 6,
	 * and issues command 9.
	 */
	public int[][] slots = {
			{ -2, -1, 0, 1, 0, 1 },
			{ 0, 2, 0, 1, 5, 1 },
			{ 0, 2, 0, 1, 6, 1 },
			{ 0, 2, 0, 1, 7, 1 },
			{ 0, 2, 0, 1, 8, 1 },
			{ 0, 1, 0, 0, 9, 6 },
			{ 0, 1, 0, 0, 10, 6 },
			{ 0, 1, 0, 0, 11, 6 },
			{ 0, 1, 0, 0, 12, 6 },
			{ 0, 2, 0, 0, 18, 1 },
			{ 0, 5, 0, 0, 19, 5 } };
	/**
	 * Index into Game.actors of the enemy being held, or -1. onState1 sets it, and takeHit
	 * releases that enemy to state 1.
	 */
	int grabbedId = -1;
	/**
	 * Per-level lists of animation indexes; Game.level must be a valid row before commands 27, 28
	 * or states 41/18 confirmation read them.
	 */
	short[][] animSets = new short[0][];
	short[][] altAnimSets = new short[0][];
	/**
	 * Cursor while selecting; setState copies chosenAnimSetIndex back into it, so an unconfirmed
	 * selection is lost on any state change.
	 */
	int animSetIndex = 0;
	int chosenAnimSetIndex = 0;
	boolean altAnimOn = false;
	/**
	 * In state 0 health is added once this passes 5, that is on every sixth idle tick.
	 */
	int idleTicks = 0;
	int energyTicks = 0;
	/**
	 * Per-buff frame cursors that drawAndAdvance reads and updates for the overlay animations.
	 */
	public short[] halveDamageFrame = new short[2];
	public short[] doubleAttackFrame = new short[2];
	public short[] boostAttackFrame = new short[2];
	public short[] reduceDamageFrame = new short[2];

	// two different random columns in 1..4
	private static int[] pickTwoColumns() {
		int[] columns = new int[2];
		// nextInt() % 4 lies in -3..3 and abs maps it to 0..3, so after + 1 the column is 1..4;
		// for example -2 becomes column 3. The loop below redraws only the second column until it
		// differs.
		columns[0] = Math.abs(rnd.nextInt() % 4) + 1;
		do {
			columns[1] = Math.abs(rnd.nextInt() % 4) + 1;
		} while (columns[0] == columns[1]);
		return columns;
	}

	/**
	 * Handles state 14 while an enemy is held. Commands 3/11 and 4/12 must persist for more than 3
	 * ticks before the throw (state 18) starts facing left-type 0 or right-type 1, 25/26 throw at
	 * once, and 18 throws in the current facing.
	 */
	private void tickHoldingGrab() {
		this.stateTimer++;
		switch (this.command) {
		case 3:
		case 11:
			if (this.stateTimer > 3) {
				this.moveType = 0;
				this.dir = 0;
				this.syncMoveType();
				this.syncDirection();
				this.setState((short) 18);
			}
			break;
		case 4:
		case 12:
			if (this.stateTimer > 3) {
				this.moveType = 1;
				this.dir = 1;
				this.syncMoveType();
				this.syncDirection();
				this.setState((short) 18);
			}
			break;
		case 18:
			this.setState((short) 18);
			break;
		case 25:
			this.moveType = 0;
			this.dir = 0;
			this.syncMoveType();
			this.syncDirection();
			this.setState((short) 18);
			break;
		case 26:
			this.moveType = 1;
			this.dir = 1;
			this.syncMoveType();
			this.syncDirection();
			this.setState((short) 18);
		}

	}

	/**
	 * Handles state 37. Each listed command fixes the step to 12 and picks a dir; any other
	 * command keeps the previous dir and step. The unit then strikes and moves along attrs[15].
	 */
	private void lungeAttack() {
		switch (this.command) {
		case 0:
			this.counters[2] = 12;
			this.dir = 1;
			this.syncDirection();
			break;
		case 1:
		case 6:
		case 9:
		case 14:
			this.counters[2] = 12;
			this.dir = 5;
			this.syncDirection();
			break;
		case 2:
		case 8:
		case 10:
		case 16:
			this.counters[2] = 12;
			this.dir = 7;
			this.syncDirection();
			break;
		case 3:
		case 11:
			this.counters[2] = 12;
			this.dir = 1;
			this.syncDirection();
			break;
		case 4:
		case 12:
			this.counters[2] = 12;
			this.dir = 1;
			this.syncDirection();
			break;
		case 5:
		case 13:
			this.counters[2] = 12;
			this.dir = 5;
			this.syncDirection();
			break;
		case 7:
		case 15:
			this.counters[2] = 12;
			this.dir = 7;
			this.syncDirection();
		}

		this.attackNearbyTargets();
		this.move(this.attrs[15], this.counters[2], this.counters[2]);
	}

	/**
	 * Deals damage only on a frame where isAnimDone and checkFrame both hold. Because of the &&
	 * short-circuit, checkFrame and its frame event run only when the animation sits on a frame
	 * boundary.
	 */
	private void attackNearbyTargets() {
		if (this.isAnimDone() && this.checkFrame()) {
			this.hitThisTick = false;

			for (int i = 0; i < Game.enemyCount; ++i) {
				Actor target = Game.actors[Game.enemyIds[i]];
				// When soundOn is set, the isNear test is skipped for enemies; they must still
				// have special flags, be hittable and overlap the hit box.
				if (target != null
						&& (this.isNear(target) && !soundOn || soundOn)
						&& target.hasSpecialFlags() && target.canBeHit()
						&& GameMath.rectsOverlap(this.getHitBox(),
								target.getCollisionBox())) {
					// An enemy in state 1 that wins a roll against its counters[18] percentage
					// goes to state 9 and takes no damage.
					if (target.attrs[3] == 1 && GameMath.rollPercent(target.counters[18])) {
						target.setState((short) 9);
					} else {
						target.dir = this.greaterFlag(target.attrs[8], this.attrs[8]);
						// Enemies in states 14, 17 or 18 are forced to 18; others take the
						// reaction state getHitType() + 13.
						if (target.attrs[3] != 14 && target.attrs[3] != 18
								&& target.attrs[3] != 17) {
							target.setState((short) (this.getHitType() + 13));
						} else {
							target.setState((short) 18);
						}

						int power = this.heldItem == null ? Game.animations[this.attrs[6]]
								.getHitPower(this.attrs[7], this.animPos[0])
								: Game.animations[this.heldItem.attrs[6]]
										.getHitPower(this.attrs[7] + this.heldItem
												.getActionOffset(), this.animPos[0]);
						// Each tick call advances that buff's timer. With power 2, double attack
						// deals 180, boost deals 120 (48 * 5 / 4 = 60 per point), and otherwise
						// the hit deals 100. Boost is not checked or ticked while double attack is
						// active.
						if (this.tickDoubleAttack()) {
							target.takeHit(this, power * 45 * 2);
						} else if (this.tickBoostAttack()) {
							target.takeHit(this, power * 48 * 5 / 4);
						} else {
							target.takeHit(this, power * 50);
						}

						if (power > 3) {
							Game.shakeScreen(2, 400);
						}

						this.hitThisTick = true;
						if (!remoteControlled) {
							this.comboHits++;
							this.lastHitTime = System.currentTimeMillis();
							SceneController.showCombo(this.comboHits);
						}
						// Adding 20 and flooring to a multiple of 20 throws away the tick count
						// accumulated since the last hit.
						this.hitChain += 20;
						this.hitChain = this.hitChain / 20 * 20;
					}
				}
			}

			// Props must always be near, get no buff multiplier, and take power * 45, so power 2
			// deals 90.
			for (int i = 0; i < Game.propCount; ++i) {
				Actor prop = Game.actors[Game.propIds[i]];
				if (prop != null && this.isNear(prop) && prop.canBeHit()
						&& GameMath.rectsOverlap(this.getHitBox(),
								prop.getCollisionBox())) {
					int power = this.heldItem == null ? Game.animations[this.attrs[6]]
							.getHitPower(this.attrs[7], this.animPos[0])
							: Game.animations[this.heldItem.attrs[6]]
									.getHitPower(this.attrs[7] + this.heldItem
											.getActionOffset(), this.animPos[0]);
					prop.takeHit(this, power * 45);
					this.hitThisTick = true;
				}
			}

			if (!remoteControlled) {
				GameMath.randomInt(2);
			}

		}
	}

	/**
	 * Moves to the next set and wraps to 0 after the last one; with an empty list the index stays
	 * at 0.
	 */
	private void nextAnimSet() {
		if (this.animSetIndex < this.animSets[Game.level].length) {
			++this.animSetIndex;
		}
		if (this.animSetIndex >= this.animSets[Game.level].length) {
			this.animSetIndex = 0;
		}
	}

	public static final void addUniqueValue(int value) {
		if (!seenValues.contains(String.valueOf(value))) {
			seenValues.addElement(String.valueOf(value));
		}

	}

	/**
	 * Draws the unit (or the held item's animation with the item's own render), then messages and
	 * icons unless flag 8192 is set, then effect slot 8, and last the active buff overlays. Buff
	 * overlays are placed at Game.player's world position minus the camera, not at x and y, and
	 * each tick call here also advances that buff's timer.
	 */
	@Override
	public final void render(Graphics canvas, int x, int y) {
		if (this.heldItem == null) {
			SpriteAnimation animation = this.getAnimation();
			if (remoteControlled) {
				animation = remoteAgent;
			}

			if (animation == null) {
				return;
			}
			// 单位渲染
			if (this.hasGroupFlag(4)) {
				// Drawn when blinking is off (-1) or on even positive counts, so 40 draws, 39 is
				// skipped, 38 draws, and 0 is skipped.
				if (blinkTimer < 0 || blinkTimer > 0 && blinkTimer % 2 == 0) {
					animation.drawAtWithState(canvas, this.attrs[7], this.animPos[0],
							x, y, this.attrs[16] == 1, this.colors);
				}
			} else if (blinkTimer < 0 || blinkTimer > 0
					&& blinkTimer % 2 == 0) {
				animation.drawLayers(canvas, this.attrs[7], this.animPos[0], x,
						y, this.attrs[16] == 1);
			}
		}
		if (this.heldItem != null) {
			if (blinkTimer < 0 || blinkTimer > 0 && blinkTimer % 2 == 0) {
				this.heldItem.getAnimation().drawLayers(canvas,
						this.heldItem.getActionOffset() + this.attrs[7], this.animPos[0],
						x, y, this.attrs[16] == 1);
			}

			this.heldItem.render(canvas, x, y);
		}

		if (!this.hasFlag(8192)) {
			this.drawMessages(canvas, x, y);

			this.drawLockIcon(canvas, x, y - 50);
			this.drawHighlight(canvas, x, y - 55);
		}

		this.effects[8].draw(canvas, x, y);
		if (this.tickHalveDamage()) {
			Game.animations[buffAnimation].drawAndAdvance(canvas, buffActions[0], this.halveDamageFrame, Game.player.attrs[8] - Game.cameraX, Game.player.attrs[9] - Game.cameraY);
		}
		if (this.tickDoubleAttack()) {
			Game.animations[buffAnimation].drawAndAdvance(canvas, buffActions[1], this.doubleAttackFrame, Game.player.attrs[8] - Game.cameraX, Game.player.attrs[9] - Game.cameraY);
		}
		if (this.tickBoostAttack()) {
			Game.animations[buffAnimation].drawAndAdvance(canvas, buffActions[2], this.boostAttackFrame, Game.player.attrs[8] - Game.cameraX, Game.player.attrs[9] - Game.cameraY);
		}
		if (this.tickReduceDamage()) {
			Game.animations[buffAnimation].drawAndAdvance(canvas, buffActions[3], this.reduceDamageFrame, Game.player.attrs[8] - Game.cameraX, Game.player.attrs[9] - Game.cameraY);
		}
	}

	/**
	 * Either refuses the change or commits it. Re-entering skill states 11, 42, 43 or 44 is
	 * ignored unless Game.forceIdle is set, which this call consumes. A skill whose energy cost
	 * cannot be paid clears Game.skillAllowed and returns without changing state. Otherwise it
	 * records prevState, resets stateTimer, runs entry actions for the new state and refreshes the
	 * action and the step size.
	 */
	@Override
	public final void setState(short newState) {
		byte standing = 0;
		this.volleyStep = 0;

		if (!Game.forceIdle) {
			if (newState == this.attrs[3]
					&& (newState == 11 || newState == 44 || newState == 43 || newState == 42)) {
				if (chargingActive) {
					if (newState == 11) {
						Game.sound.playSound(7);
					}

					chargingActive = false;
				}
				return;// 相同状态不用初始化
			}
		} else {
			Game.forceIdle = false;
		}

		Game.skillAllowed = true;
		switch (newState) {// 进入的状态case
		case 11: {
			// State 11 only checks 45 energy here and subtracts nothing; its cost is the 20 per
			// tick drained in think.
			int cost = Game.freeSkills ? 0 : 45;
			if (this.counters[6] >= cost) {
				Game.skillTimers[0] = Game.skillDurations[0];
				break;
			}
			Game.skillAllowed = false;
			Game.showMessage(10, "元气不足，无法释放此技能");
			Game.sound.playSound(16);
			break;
		}
		case 42: {
			int cost;
			if (Game.freeSkills) {
				cost = 0;
			} else {
				// Cost is a share of max energy counters[7]; with 1000 this is 350 here, 200 for
				// state 43 and 450 for state 44, and it is subtracted on success.
				cost = this.counters[7] * 35 / 100;
			}
			if (this.counters[6] >= cost) {
				Game.skillTimers[1] = Game.skillDurations[1];
				this.addEnergy(-cost);
				break;
			}
			Game.skillAllowed = false;
			Game.showMessage(10, "元气不足，无法释放此技能");
			Game.sound.playSound(16);
			break;
		}
		case 43: {
			int cost;
			if (Game.freeSkills) {
				cost = 0;
			} else {
				cost = this.counters[7] * 20 / 100;
			}
			if (this.counters[6] >= cost) {
				Game.skillTimers[2] = Game.skillDurations[2];
				this.addEnergy(-cost);
				break;
			}
			Game.skillAllowed = false;
			Game.showMessage(10, "元气不足，无法释放此技能");
			Game.sound.playSound(16);
			break;
		}
		case 44: {
			int cost;
			if (Game.freeSkills) {
				cost = 0;
			} else {
				cost = this.counters[7] * 45 / 100;
			}
			if (this.counters[6] >= cost) {
				Game.skillTimers[3] = Game.skillDurations[3];
				this.addEnergy(-cost);
				break;
			}
			Game.skillAllowed = false;
			Game.showMessage(10, "元气不足，无法释放此技能");
			Game.sound.playSound(16);
			break;
		}
		default:
			break;
		}

		if (Game.skillAllowed) {
			// Under remote control every state except the 23-29 group becomes 2 or 9 depending on
			// alternate, and that group becomes 23.
			if (remoteControlled) {
				switch (newState) {
				case 1:
				case 5:
				case 6:
				case 7:
				case 11:
				case 12:
				case 13:
					if (alternate) {
						newState = 9;
					} else {
						newState = 2;
					}
					break;
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
				case 29:
					newState = 23;
					break;
				default:
					if (alternate) {
						newState = 9;
					} else {
						newState = 2;
					}
				}
			}

			selecting = false;
			// Restores the confirmed animation-set index, discarding any cursor movement made
			// while selecting.
			this.animSetIndex = this.chosenAnimSetIndex;
			this.prevState = this.attrs[3];
			this.attrs[3] = newState;
			this.stateTimer = 0;
			this.syncMoveType();
			this.syncDirection();
			switch (this.prevState) {// 状态切换后case
			case 0:
				// Leaving state 0 resets the combo and then falls through into the entry actions
				// below, as every other previous state does.
				this.comboStep = 0;
			default:
				switch (this.attrs[3]) {// 进入的状态case
				case 1:
					this.grabbedId = -1;
					break;
				case 2:
					this.dir = this.getDir(this.attrs[16]);
					this.syncDirection();
					break;
				// Entering combo states 5-7 clears queued presses, sets comboStep to match the
				// state (5 to 0, 6 to 1, 7 to 2) and drops any grab.
				case 5:
					this.queuedAttacks = 0;
					this.comboStep = 0;
					this.grabbedId = -1;
					Game.sound.playSound(12);
					break;
				case 6:
					this.queuedAttacks = 0;
					this.comboStep = 1;
					this.grabbedId = -1;
					Game.sound.playSound(12);
					break;
				case 7:
					this.queuedAttacks = 0;
					this.comboStep = 2;
					this.grabbedId = -1;
					Game.sound.playSound(12);
					break;
				case 9:
					this.dir = this.getDir(this.attrs[16]);
					this.syncDirection();
					break;
				case 11:
					chargingActive = true;
					this.dir = this.getDir(this.attrs[16]);
					this.syncDirection();
					Game.sound.playSound(7);
					break;
				case 12:
				case 13:
				case 42:
					this.dir = this.getDir(this.attrs[16]);
					this.syncDirection();
					Game.sound.playSound(6);
					break;
				case 20:
					blinkTimer = 40;
					break;
				case 23:
					Game.sound.playSound(13);
					break;
				case 25:
					if (this.heldItem != null) {
						this.heldItem.release();
					}
					Game.sound.playSound(13);
					break;
				case 33:
					blinkTimer = 40;
					break;
				case 34:
					blinkTimer = 40;
					break;
				case 43:
					this.dir = this.getDir(this.attrs[16]);
					this.syncDirection();
					Game.sound.playSound(9);
					break;
				case 44:
					this.dir = this.getDir(this.attrs[16]);
					this.syncDirection();
					Game.sound.playSound(8);
				}

				this.onStateChanged();
				// Step size for movement comes from the new action's move step, so it must follow
				// onStateChanged.
				this.counters[2] = (short) this.getMoveStep();
				if (!this.inWater) {
					return;
				}

				// In water, standing or walking (states 0 and 1) shows effect 6 in slot 8, and
				// every other state shows effect 7.
				switch (this.attrs[3]) {
				case 0:
				case 1:
					standing = 1;
					break;
				default:
					standing = 0;
				}

				if (standing != 0) {
					this.setEffect(8, Game.effectLayer, (short) 6, this.attrs[8],
							this.attrs[9], (byte) -1);
				} else {
					this.setEffect(8, Game.effectLayer, (short) 7, this.attrs[8],
							this.attrs[9], (byte) -1);
				}
			}
		}

	}

	/**
	 * Returns false when health counters[4] is exactly -1. Otherwise the unit is hittable only
	 * with flags 16 and 8 set, flag 8192 clear, outside the listed death, skill, respawn and
	 * transition states, blinkTimer at or below 0, and a non-null collision box.
	 */
	@Override
	public final boolean canBeHit() {
		return this.counters != null && this.counters[4] == -1 ? false
				: (this.hasFlag(16) && this.hasFlag(8)
						&& !this.hasFlag(8192) && this.attrs[3] != 33
						&& this.attrs[3] != 20 && this.attrs[3] != 34
						&& this.attrs[3] != 23 && this.attrs[3] != 25
						&& this.attrs[3] != 11 && this.attrs[3] != 44
						&& this.attrs[3] != 22 && this.attrs[3] != 37
						&& this.attrs[3] != 39
						&& this.attrs[3] != 40 && this.attrs[3] != 41
						&& this.attrs[3] != 38 && blinkTimer <= 0
						? this.getCollisionBox() != null : false);
	}

	/**
	 * Returns false only when flag 8192 is set. Damage is the attacker's counters[8] plus the
	 * given amount: with 10 and 100 that is 110, or 55 under the halving buff and 82 (110 * 3 / 4)
	 * under the reducing buff. The halving buff is checked first. At zero health the unit enters
	 * death state 33, and any held enemy is released to state 1 whether or not the hit was fatal.
	 */
	@Override
	public final boolean takeHit(Actor attacker, int damage) {
		boolean passed = true;
		if (this.hasFlag(8192)) {
			passed = false;
		} else {
			if (remoteControlled) {
				this.dir = 1;
				this.moveType = 1;
				this.setDirection((short) 1);
				this.syncMoveType();
				this.syncDirection();
			}
			if (!Game.invincible) {
				if (this.tickHalveDamage()) {
					this.counters[4] -= (attacker.counters[8] + damage) / 2;
				} else if (this.tickReduceDamage()) {
					this.counters[4] -= (attacker.counters[8] + damage) * 3 / 4;
				} else {
					this.counters[4] -= attacker.counters[8] + damage;
				}
			}

			if (this.counters[4] <= 0) {
				Game.deathCount++;
				GameRecords.saveGameRecord();
				this.setState((short) 33);
				this.setFlag(16384);
			}

			if (this.grabbedId != -1) {
				Game.actors[this.grabbedId].setState((short) 1);
				this.grabbedId = -1;
			}
		}

		return passed;
	}

	@Override
	public final byte[][] getFrames() {
		return null;
	}

	/**
	 * Must run before think or render. It allocates the 22 counters with health and max health (4,
	 * 5) and energy and max energy (6, 7) at 1000, and takes the attack bonus counters[8] from
	 * attrs[22]. It also adds nine effects so index 8, used by render and setEffect, exists.
	 */
	@Override
	public final void init() {
		minutesElapsed = 0;
		this.counters = new short[22];
		this.dir = this.attrs[15];
		this.moveType = this.attrs[16];
		this.counters[8] = this.attrs[22];
		this.counters[5] = 1000;
		this.counters[4] = 1000;
		this.counters[7] = 1000;
		this.counters[6] = 1000;
		this.counters[21] = this.attrs[24];
		elapsedMs = 0;
		blinkTimer = -1;
		this.chosenAnimSetIndex = 0;
		this.animSetIndex = 0;
		this.altAnimOn = false;
		this.addEffect(Game.effectLayer);
		this.addEffect(Game.effectLayer);
		this.addEffect(Game.effectLayer);
		this.addEffect(Game.effectLayer);
		this.addEffect(Game.effectLayer);
		this.addEffect(Game.effectLayer);
		this.addEffect(Game.effectLayer);
		this.addEffect(Game.effectLayer);
		this.addEffect(Game.effectLayer);
		if (remoteControlled) {
			this.setState((short) 2);
		}

	}

	@Override
	public final void onStateChanged() {
		// Remote control uses only actions 1, 2 and 3, and states other than 0, 2, 9 and 23 keep
		// the previous action.
		if (remoteControlled) {
			switch (this.attrs[3]) {
			case 0:
				this.setAction((short) 1);
				break;
			case 2:
				this.setAction((short) 1);
				break;
			case 9:
				this.setAction((short) 2);
				break;
			case 23:
				this.setAction((short) 3);
			}
		} else {
			// State 100 has no row in stateFrames, so its action is left unchanged.
			if (this.attrs[3] != 100) {
				super.setAction(stateFrames[this.attrs[3]][0]);
			}

		}
	}

	/**
	 * Runs each tick of death states 33/34, and acts only when the death animation is idle. If
	 * lives run out it counts a game over (challenge when Game.level is 9 or more, story
	 * otherwise); then either Game.pendingStage pushes game state 4 and returns before moving, or
	 * the unit is hidden by setting flag 8192 and clearing 16 and 8. If lives remain, health is
	 * refilled from counters[5] and the respawn state 38 starts.
	 */
	@Override
	public final void onState8() {
		if (this.isIdle()) {
			if (--lives <= 0) {
				if (Game.level >= 9) {
					Achievements.getInstance().challengeGameOvers++;
					Game.challengeGameOvers++;
				}

				if (Game.level < 9) {
					Achievements.getInstance().storyGameOvers++;
				}

				Achievements.getInstance().gameOvers++;
				if (Game.pendingStage != null) {
					Game.pushState((byte) 4);
					return;
				}
				this.setFlag(8192);
				this.clearFlag(16);
				this.clearFlag(8);
			} else {
				this.counters[4] = this.counters[5];
				this.setState((short) 38);
			}
		}

		this.move(this.attrs[15], this.counters[2], this.counters[2]);
	}

	/**
	 * For the remote and held-item animations, the unit is on a frame boundary only when the
	 * sub-frame counter animPos[1] is 0 and the animation has a slot for the current action and
	 * frame.
	 */
	@Override
	public final boolean isAnimDone() {
		boolean done = true;
		if (remoteControlled) {
			boolean frameDone = remoteAgent.hasSlot(this.attrs[7], this.animPos[0]);
			if (this.animPos[1] != 0 || !frameDone) {
				done = false;
			}
		} else if (this.heldItem != null) {
			boolean frameDone = Game.animations[this.heldItem.attrs[6]].hasSlot(this.attrs[7]
					+ this.heldItem.getActionOffset(), this.animPos[0]);
			if (this.animPos[1] != 0 || !frameDone) {
				done = false;
			}
		} else {
			done = super.isAnimDone();
		}

		return done;
	}

	/**
	 * Always returns false. A due one-minute message replaces the whole state update for that
	 * tick, and command 28 returns early after changing state.
	 */
	@Override
	public final boolean think() {
		boolean animSetChanged = true;
		// Energy regenerates only while Game.player is outside the four skill states, so skills
		// get no regeneration.
		if (Game.player.attrs[3] != 44 && Game.player.attrs[3] != 43
				&& Game.player.attrs[3] != 11 && Game.player.attrs[3] != 42) {
			this.addEnergy(Game.energyRegen);
			this.energyTicks = 0;
		}

		for (int i = 0; i < Game.skillTimers.length; ++i) {
			if (Game.skillTimers[i] > 0) {
				--Game.skillTimers[i];
			}
		}
		// Only the first item overlapping the unit is picked up each tick.
		for (int i = 0; i < Game.itemCount; ++i) {
			Hero item = (Hero) Game.findActor(Game.itemIds[i]);
			if (item != null && item.collidesWith(this)) {
				item.onPickup();
				break;
			}
		}
		// A combo ends 1000 ms after its last hit; its length updates every best-combo record, and
		// only a new all-time record is saved at once.
		if (this.comboHits > 0
				&& System.currentTimeMillis() - this.lastHitTime > 1000) {
			Achievements.getInstance().lastCombo = this.comboHits;
			if (Game.bestCombo < this.comboHits) {
				Game.bestCombo = this.comboHits;
			}
			if (Game.stageBestCombo < this.comboHits) {
				Game.stageBestCombo = this.comboHits;
			}
			if (Game.runBestCombo < this.comboHits) {
				Game.runBestCombo = this.comboHits;
			}
			if (Game.recordCombo < this.comboHits) {
				Game.recordCombo = this.comboHits;
				GameRecords.saveGameRecord();
			}
			Game.totalComboHits += this.comboHits;
			Game.stageComboHits += this.comboHits;
			Game.runComboHits += this.comboHits;
			this.comboHits = 0;
			SceneController.showCombo(this.comboHits);
		}

		Game.showSkillInfo = false;
		// Holding or pressing key 2048 suppresses all input and leaves the previous command; in
		// state 11 it issues command 19, which ends the charge.
		if (!KeyInput.isHeld(2048) && !KeyInput.isPressed(2048)) {
			this.command = 0;
			if (cooldown > 0) {
				--cooldown;
			} else {
				// A vertical key (65 or 4098) held together with a horizontal key (260 or 1032)
				// sets no direct command. Otherwise the first held key in the order 65, 4098, 260,
				// 1032 gives commands 1 to 4.
				if ((!KeyInput.isHeld(65) || !KeyInput.isHeld(260))
						&& (!KeyInput.isHeld(65) || !KeyInput.isHeld(1032))
						&& (!KeyInput.isHeld(4098) || !KeyInput.isHeld(260))
						&& (!KeyInput.isHeld(4098) || !KeyInput.isHeld(1032))) {
					if (KeyInput.isHeld(65)) {
						this.command = 1;
					} else if (KeyInput.isHeld(4098)) {
						this.command = 2;
					} else if (KeyInput.isHeld(260)) {
						this.command = 3;
					} else if (KeyInput.isHeld(1032)) {
						this.command = 4;
					}
				}

				int activeSlot = 0;

				// activeSlot starts at row 0, whose priority is -1, so any completed slot
				// overrides a direct key command. A completed one-shot slot is reset after it
				// gives its command. A held-type slot stays completed, keeping its command every
				// tick while its last key is held or double-tapped.
				for (int slot = 0; slot < this.slots.length; ++slot) {
					if (this.slots[slot][col_state] == -1) {
						if (this.command == 0) {
							this.command = this.slots[slot][col_command];
							if (this.slots[slot][col_type] != 1
									|| !KeyInput.isHeld(this.keySequences[slot][this.keySequences[slot].length - 1])) {
								this.resetSlot(slot);
								activeSlot = slot;
								continue;
							}
						} else {
							if (this.slots[slot][col_priority] <= this.slots[activeSlot][col_priority]) {
								continue;
							}
							this.resetSlot(activeSlot);
							this.command = this.slots[slot][col_command];
							if ((this.slots[slot][col_type] != 1
									|| !KeyInput.isHeld(this.keySequences[slot][this.keySequences[slot].length - 1]))
									&& !KeyInput.isDoubleTapped(this.keySequences[slot][this.keySequences[slot].length - 1])) {
								this.resetSlot(slot);
								activeSlot = slot;
								continue;
							}
						}
						activeSlot = slot;
					} else if (this.slots[slot][col_state] >= 0) {
						this.slots[slot][col_timer]++;
						if (this.slots[slot][col_timer] % this.slots[slot][col_time] == 0) {
							this.resetSlot(slot);
						}
					}
				}
			}
		} else if (this.attrs[3] == 11) {
			this.command = 19;
		}
		this.reversing = false;
		// Horizontal commands also set moveType (0 for 3/11, 1 for 4/12); commands outside 1-16
		// leave dir as it was on the last tick.
		switch (this.command) {
		case 3:
		case 11:
			this.moveType = 0;
			break;
		case 4:
		case 12:
			this.moveType = 1;
		}

		switch (this.command) {
		case 1:
		case 9:
			this.dir = 2;
			break;
		case 2:
		case 10:
			this.dir = 3;
			break;
		case 3:
		case 11:
			this.dir = 0;
			break;
		case 4:
		case 12:
			this.dir = 1;
			break;
		case 5:
		case 13:
			this.dir = 4;
			break;
		case 6:
		case 14:
			this.dir = 5;
			break;
		case 7:
		case 15:
			this.dir = 6;
			break;
		case 8:
		case 16:
			this.dir = 7;
		}

		// Opposite dir pairs are 2/3, 0/1, 4/7 and 5/6, compared with the current facing
		// attrs[15].
		if (this.dir == 2 && this.attrs[15] == 3) {
			this.reversing = true;
		} else if (this.dir == 3 && this.attrs[15] == 2) {
			this.reversing = true;
		} else if (this.dir == 0 && this.attrs[15] == 1) {
			this.reversing = true;
		} else if (this.dir == 1 && this.attrs[15] == 0) {
			this.reversing = true;
		} else if (this.dir == 4 && this.attrs[15] == 7) {
			this.reversing = true;
		} else if (this.dir == 7 && this.attrs[15] == 4) {
			this.reversing = true;
		} else if (this.dir == 5 && this.attrs[15] == 6) {
			this.reversing = true;
		} else if (this.dir == 6 && this.attrs[15] == 5) {
			this.reversing = true;
		}

		if (this.attrs[3] != 20 && !this.fxOn) {
			hitChain++;
		}
		if (hitChain % 20 == 19) {
			if (hitChain / 20 > Game.maxHitChain) {
				Game.maxHitChain = hitChain / 20;
			}
			hitChain = 0;
		}
		// When a minute mark passes while the unit is idle, the rest of the tick is skipped, so
		// blinkTimer, states and water are not updated on that tick.
		if (elapsedMs >= (minutesElapsed + 1) * this.intervalMs && this.isIdle()) {
			minutesElapsed++;
			Game.showMessage(1, ":1");
		} else {
			if (this.isAnimDone()) {
				this.nudgeByPush();
			}
			if (blinkTimer >= 0) {
				--blinkTimer;
			}

			// Opening set selection needs more than one set for this level and full energy;
			// otherwise message 8 (energy) or 6 (single set) is shown.
			if (this.command == 27) {
				if (this.animSets[Game.level].length > 1) {
					if (this.counters[6] < this.counters[7]) {
						Game.showMessage(8, "");
					} else {
						selecting = true;
						this.nextAnimSet();
					}
				} else {
					Game.showMessage(6, "");
				}
			}

			// Toggles the alternate set. If it is on, state 41 restores the normal set when idle;
			// if off, the alternate set at the current cursor is loaded and state 40 plays.
			if (!selecting && this.command == 28) {
				if (this.altAnimSets[Game.level].length != 0) {
					if (this.altAnimOn) {
						this.setState((short) 41);
						return false;
					}

					this.attrs[6] = this.altAnimSets[Game.level][this.animSetIndex];
					this.altAnimOn = true;
					this.setState((short) 40);
					return false;
				}

				Game.showMessage(5, "");
			}
			if (selecting) {
				if (this.command == 3 || this.command == 11) {
					if (this.animSetIndex > 0) {
						--this.animSetIndex;
					} else {
						this.animSetIndex = this.animSets[Game.level].length - 1;
					}
				}

				if (this.command == 4 || this.command == 12) {
					this.nextAnimSet();
				}

				// Confirming a different set applies it, empties energy and plays state 39, and
				// that setState also ends selecting. Confirming the same set just leaves
				// selection.
				if (this.command == 18) {
					if (this.chosenAnimSetIndex != this.animSetIndex) {
						this.chosenAnimSetIndex = this.animSetIndex;
						this.attrs[6] = this.animSets[Game.level][this.animSetIndex];
					} else {
						animSetChanged = false;
					}

					if (animSetChanged) {
						this.counters[6] = 0;
						this.setState((short) 39);
						this.altAnimOn = false;
					} else {
						selecting = false;
					}
				}
			} else {
				switch (this.attrs[3]) {
				case 0:
					++this.idleTicks;
					if (this.idleTicks > 5) {
						this.addHealth(Game.healthRegen);
						this.idleTicks = 0;
					}

					if (remoteControlled) {
						switch (this.command) {
						case 1:
							this.move(2, 0, 1);
							break;
						case 2:
							this.move(3, 0, 1);
						}
						break;
					}
					// With no input, stateTimer counts idle ticks and the idle animation state 21
					// starts after 41 of them.
					switch (this.command) {
					case 0:
						++this.stateTimer;
						if (this.stateTimer > 40) {
							this.setState((short) 21);
						}
						break;
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
						if (this.attrs[15] != this.dir) {
							this.syncMoveType();
							this.syncDirection();
							this.setState((short) 1);
						} else {
							this.setState((short) 1);
						}
						break;
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
					case 14:
					case 15:
					case 16:
						this.setState((short) 2);
						break;
					case 17:
						this.setState((short) 3);
						break;
					// The attack command first tries to pick up an overlapping item (state 19) and
					// otherwise opens the combo with state 5.
					case 18: {
						boolean attached = false;

						for (int i = 0; i < Game.itemCount; ++i) {
							Hero item = (Hero) Game.findActor(Game.itemIds[i]);
							if (item != null && item.collidesWith(this)) {
								item.attach(Game.player);
								attached = true;
								break;
							}
						}

						if (attached) {
							this.setState((short) 19);
						} else {
							this.setState((short) 5);
						}
						break;
					}
					case 19:
						this.setState((short) 11);
						break;
					case 20:
						this.setState((short) 12);
						break;
					case 21:
						this.setState((short) 13);
						break;
					case 22:
						this.setState((short) 42);
						break;
					case 29:
						this.setState((short) 44);
						break;
					case 30:
						this.setState((short) 43);
					}
					break;
				case 1:
					this.onState1();
					break;
				case 2:
					this.attackNearbyTargets();
					if (remoteControlled) {
						switch (this.command) {
						case 1:
							this.move(-1, 0, -this.counters[2] / 2);
							break;
						case 2:
							this.move(-1, 0, this.counters[2] / 2);
							break;
						case 3:
							this.move(-1, -this.counters[2] / 2, 0);
							break;
						case 4:
							this.move(-1, this.counters[2] / 2, 0);
							break;
						case 5:
							this.move(-1, -this.counters[2] / 2,
									-this.counters[2] / 2);
							break;
						case 6:
							this.move(-1, this.counters[2] / 2,
									-this.counters[2] / 2);
							break;
						case 7:
							this.move(-1, -this.counters[2] / 2,
									this.counters[2] / 2);
							break;
						case 8:
							this.move(-1, this.counters[2] / 2,
									this.counters[2] / 2);
						}

						this.move(1, this.counters[2], this.counters[2]);
						break;
					}
					// Reversing direction while in state 2 stops at once.
					if (this.reversing) {
						this.setState((short) 0);
					} else {
						switch (this.command) {
						case 0:
							// Without input, setState left stateTimer at 0, so it goes -1, -2, ...
							// and on the sixth quiet tick (-6 < -5) the unit idles, still moving
							// meanwhile.
							if (this.stateTimer > 0) {
								this.stateTimer = -1;
							} else {
								--this.stateTimer;
							}

							if (this.stateTimer < -5) {
								this.setState((short) 0);
							}

							this.move(this.attrs[15], this.counters[2],
									this.counters[2]);
							break;
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
							if (this.attrs[15] != this.dir) {
								this.syncMoveType();
								this.syncDirection();
							}

							this.move(this.attrs[15], this.counters[2],
									this.counters[2]);
							break;
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
						case 14:
						case 15:
						case 16:
							if (this.attrs[15] != this.dir) {
								this.syncMoveType();
								this.syncDirection();
							}

							this.move(this.attrs[15], this.counters[2],
									this.counters[2]);
							break;
						case 17:
							this.setState((short) 4);
							break;
						case 18:
							this.setState((short) 9);
							this.volleyStep = 0;
							break;
						case 19:
							this.setState((short) 11);
							break;
						case 20:
							this.setState((short) 12);
							break;
						case 21:
							this.setState((short) 13);
							break;
						case 22:
							this.setState((short) 42);
							break;
						case 29:
							this.setState((short) 44);
							break;
						case 30:
							this.setState((short) 43);
						}
					}
					break;
				case 5:
				case 6:
				case 7:
					// On a boundary frame, a held item with counters[13] >= 0 fires from the left
					// edge of the hit box at the unit's y, with height |top - y|; otherwise the
					// swing strikes in melee.
					if (this.isAnimDone()) {
						if (this.getHitType() == 10) {
							Game.animations[this.attrs[6]]
									.getHitPower(this.attrs[7], this.animPos[0]);
						} else {
							if (this.heldItem != null
									&& this.heldItem.counters[13] >= 0) {
								if (this.heldItem != null && this.checkFrame()) {
									short left = this.getHitBox()[0];
									short top = this.getHitBox()[1];
									this.heldItem.fire(this.attrs[16] == 1, left,
											this.attrs[9],
											Math.abs(top - this.attrs[9]));
								}
							} else {
								this.attackNearbyTargets();
							}

							this.dir = this.getDir(this.attrs[16]);
							this.syncDirection();
						}
					}

					switch (this.command) {
					case 0:
						if (this.isIdle()) {
							// When a swing ends with buffered presses, the next combo state
							// starts: 5 to 6 to 7, and after 7 comboStep becomes 3 and the unit
							// returns to idle.
							if (this.queuedAttacks > 0) {
								--this.queuedAttacks;
								++this.comboStep;
								if (this.comboStep <= 2) {
									this.setState((short) (this.comboStep + 5));
								} else if (this.comboStep > 2) {
									this.comboStep = 0;
									this.setState((short) 0);
								}
							} else {
								this.setState((short) 0);
							}
						}
						break;
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
						if (this.isIdle()) {
							this.setState((short) 1);
						}

						if (this.attrs[15] != this.dir) {
							this.syncMoveType();
							this.syncDirection();
						}
						break;
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
					case 14:
					case 15:
					case 16:
						if (this.isIdle()) {
							this.setState((short) 2);
						}

						if (this.attrs[15] != this.dir) {
							this.syncMoveType();
							this.syncDirection();
						}
						break;
					case 17:
						this.setState((short) 3);
						break;
					case 18:
						// The press is counted before the idle check, so at the end of the swing
						// the count is at least 1 and the combo always advances.
						++this.queuedAttacks;
						if (this.isIdle()) {
							if (this.queuedAttacks > 0) {
								--this.queuedAttacks;
								++this.comboStep;
							} else {
								this.comboStep = 0;
							}

							if (this.comboStep > 2) {
								this.comboStep = 0;
								this.setState((short) 0);
							} else {
								this.setState((short) (this.comboStep + 5));
							}
						}
						break;
					case 19:
						this.setState((short) 11);
						break;
					case 20:
						this.setState((short) 12);
						break;
					case 21:
						this.setState((short) 13);
						break;
					case 22:
						this.setState((short) 42);
						break;
					case 29:
						this.setState((short) 44);
						break;
					case 30:
						this.setState((short) 43);
					}
					break;
				case 9:
					if (this.getHitType() == 10) {
						Game.animations[this.attrs[6]]
								.getHitPower(this.attrs[7], this.animPos[0]);
					} else {
						this.attackNearbyTargets();
					}

					if (remoteControlled) {
						switch (this.command) {
						case 1:
							this.move(-1, 0, -this.counters[2] / 2);
							break;
						case 2:
							this.move(-1, 0, this.counters[2] / 2);
							break;
						case 3:
							this.move(-1, -this.counters[2] / 2, 0);
							break;
						case 4:
							this.move(-1, this.counters[2] / 2, 0);
							break;
						case 5:
							this.move(-1, -this.counters[2] / 2,
									-this.counters[2] / 2);
							break;
						case 6:
							this.move(-1, this.counters[2] / 2,
									-this.counters[2] / 2);
							break;
						case 7:
							this.move(-1, -this.counters[2] / 2,
									this.counters[2] / 2);
							break;
						case 8:
							this.move(-1, this.counters[2] / 2,
									this.counters[2] / 2);
						}

						this.move(1, this.counters[2], this.counters[2]);
						break;
					}
					switch (this.command) {
					case 0:
						if (this.isIdle()) {
							this.setState((short) 0);
						}

						this.move(this.attrs[15], this.counters[2],
								this.counters[2]);
						break;
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
						if (this.isIdle()) {
							this.setState((short) 2);
						}

						if (this.attrs[15] != this.dir) {
							this.syncMoveType();
							this.syncDirection();
						}

						this.move(this.attrs[15], this.counters[2],
								this.counters[2]);
						break;
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
					case 14:
					case 15:
					case 16:
						if (this.isIdle()) {
							this.setState((short) 2);
						}

						if (this.attrs[15] != this.dir) {
							this.syncMoveType();
							this.syncDirection();
						}

						this.move(this.attrs[15], this.counters[2],
								this.counters[2]);
						break;
					case 17:
						if (this.isIdle()) {
							this.setState((short) 0);
						}
						break;
					case 18:
						if (this.isIdle()) {
							this.setState((short) 0);
						}
						break;
					case 19:
						if (this.isIdle()) {
							this.setState((short) 0);
						}
						break;
					case 20:
						if (this.isIdle()) {
							this.setState((short) 0);
						}
						break;
					case 21:
						if (this.isIdle()) {
							this.setState((short) 0);
						}
						break;
					default:
						break;
					}
					break;
				case 11:
					// The charge moves only with commands 1-4. Command 19 ends it, and any other
					// command sets attrs[15] to -1.
					++this.stateTimer;
					if (Game.forceIdle) {
						this.setState((short) 0);
						break;
					}
					switch (this.command) {
					case 1:
					case 2:
					case 3:
					case 4:
						if (this.attrs[15] != this.dir) {
							this.syncMoveType();
							this.syncDirection();
						}

						this.moveStep(this.attrs[15]);
						break;
					case 19:
						chargingActive = false;
						this.setState((short) 0);
						break;
					default:
						this.attrs[15] = -1;
					}

					if (this.getHitType() == 10) {
						Game.animations[this.attrs[6]]
								.getHitPower(this.attrs[7], this.animPos[0]);
					} else {
						this.attackNearbyTargets();
					}

					// Restarting state 11 when idle hits the same-state guard in setState, which
					// only replays sound 7 and leaves the state running.
					if (this.isIdle()) {
						chargingActive = true;
						this.setState((short) 11);
					}
					// The charge drains 20 energy per tick and ends at 20 or less; Game.forceIdle
					// lets the next setState skip the same-state guard and is consumed there.
					this.addEnergy(-20);

					if (this.counters[6] <= 20) {
						Game.forceIdle = true;
						this.setState((short) 0);
					}
					break;
				case 14:
					this.tickHoldingGrab();
					break;
				case 18:
					// On each boundary frame with an enemy held, the enemy is placed one pixel
					// beside and above the unit and set to state 20, then damaged by (power - 1) *
					// 50, so power 3 deals 100.
					if (this.isAnimDone() && this.grabbedId != -1) {
						Game.actors[this.grabbedId].dir = this
								.getDir(this.attrs[16]);
						Game.actors[this.grabbedId].moveType = this.attrs[16];
						if (this.attrs[16] == 0) {
							Game.actors[this.grabbedId].attrs[8] = (short) (this.attrs[8] - 1);
						} else {
							Game.actors[this.grabbedId].attrs[8] = (short) (this.attrs[8] + 1);
						}

						Game.actors[this.grabbedId].attrs[9] = (short) (this.attrs[9] - 1);
						Game.actors[this.grabbedId].setState((short) 20);
						int power = this.heldItem == null ? Game.animations[this.attrs[6]]
								.getHitPower(this.attrs[7], this.animPos[0])
								: Game.animations[this.heldItem.attrs[6]]
										.getHitPower(this.attrs[7]
												+ this.heldItem.getActionOffset(),
												this.animPos[0]);
						Actor thrown = Game.actors[this.grabbedId];
						--power;
						thrown.takeHit(this, power * 50);
					}

					if (this.isIdle()) {
						this.setState((short) 0);
					}

					switch (this.command) {
					case 20:
						this.setState((short) 12);
						break;
					default:
						break;
					}
					break;
				case 19:
					if (this.isIdle()) {
						this.setState((short) 0);
					}
					break;
				case 20:
					this.attackNearbyTargets();
					if (this.isIdle()) {
						this.setState((short) 0);
					}
					break;
				case 21:
					if (this.isIdle()) {
						this.setState((short) 0);
					}

					if (this.command > 0) {
						this.setState((short) 0);
					}
					break;
				case 22:
					if (this.isIdle()) {
						this.setState((short) 0);
					}

					this.attackNearbyTargets();
					this.move(this.attrs[15], this.counters[2],
							this.counters[2]);
					break;
				case 23:
				case 24:
					if (this.isIdle()) {
						if (remoteControlled) {
							if (alternate) {
								this.setState((short) 9);
							} else {
								this.setState((short) 2);
							}
						} else {
							this.setState((short) 0);
						}
					}
					this.move(this.attrs[15], this.counters[2],
							this.counters[2]);
					break;
				case 25:
					if (this.isIdle()) {
						this.setState((short) 22);
					}

					this.move(this.attrs[15], this.counters[2],
							this.counters[2]);
					break;
				case 29:
					if (this.isIdle()) {
						this.setState((short) 22);
					}

					this.move(this.attrs[15], this.counters[2],
							this.counters[2]);
					break;
				default:
					break;
				case 33:
				case 34:
					this.onState8();
					break;
				case 36:
					// Raises the attack bonus to attrs[22] + 5000, narrowed to short.
					this.counters[8] = (short) (this.attrs[22] + 5000);
					lives = 1;
					this.attackNearbyTargets();
					if (this.isIdle()) {
						this.setState((short) 0);
					}
					break;
				case 37:
					this.lungeAttack();
					break;
				case 38:
					// Respawn refills energy and moves the unit to 300 pixels right of the camera
					// unless map layer 2 has value 1 there.
					this.counters[6] = this.counters[7];
					if (Game.map.getCell((byte) 2, Game.cameraX + 300,
							this.attrs[9]) != 1) {
						this.attrs[8] = (short) (Game.cameraX + 300);
					}
					if (this.isIdle()) {
						this.setState((short) 0);
					}
					this.attackNearbyTargets();
					break;
				case 39:
					if (this.isIdle()) {
						this.setState((short) 0);
					}
					break;
				case 40:
					if (this.isIdle()) {
						this.setState((short) 0);
					}
					break;
				case 41:
					if (this.isIdle()) {
						this.setState((short) 0);
						// Restoring the normal set waits for the alternate animation to finish.
						this.attrs[6] = this.animSets[Game.level][this.animSetIndex];
						this.altAnimOn = false;
					}
					break;
				case 42:
					++this.stateTimer;
					switch (this.command) {
					default:
						break;
					case 1:
					case 2:
					case 3:
					case 4:
						if (this.attrs[15] != this.dir) {
							this.syncMoveType();
							this.syncDirection();
						}
						break;
					case 19:
						if (this.isIdle()) {
							this.setState((short) 11);
						}
						break;
					case 22:
						if (this.isIdle()) {
							this.setState((short) 42);
						}
						break;
					case 29:
						if (this.isIdle()) {
							this.setState((short) 44);
						}
						break;
					case 30:
						if (this.isIdle()) {
							this.setState((short) 43);
						}
						break;
					}
					if (this.getHitType() == 10) {
						Game.animations[this.attrs[6]]
								.getHitPower(this.attrs[7], this.animPos[0]);
					} else {
						this.attackNearbyTargets();
					}

					if (this.isIdle()) {
						this.setState((short) 0);
					}

					this.move(this.attrs[15], this.counters[2], this.counters[2]);
					break;
				case 43:
					if (this.guarding) {
						this.guarding = false;
					}

					if (this.isIdle()) {
						this.guarding = true;
					}

					++this.stateTimer;
					switch (this.command) {
					default:
						break;
					case 1:
					case 2:
					case 3:
					case 4:
						if (this.attrs[15] != this.dir) {
							this.syncMoveType();
							this.syncDirection();
						}
						break;
					case 19:
						if (this.isIdle()) {
							this.setState((short) 11);
						}
						break;
					case 22:
						if (this.isIdle()) {
							this.setState((short) 42);
						}
						break;
					case 29:
						if (this.isIdle()) {
							this.setState((short) 44);
						}
						break;
					case 30:
						if (this.isIdle()) {
							this.setState((short) 43);
						}
						break;
					}
					if (this.getHitType() == 10) {
						Game.animations[this.attrs[6]]
								.getHitPower(this.attrs[7], this.animPos[0]);
					} else {
						this.attackNearbyTargets();
					}

					if (this.isIdle()) {
						this.setState((short) 0);
					}

					this.move(this.attrs[15], this.counters[2], this.counters[2]);
					break;
				case 44:
					if (this.guarding) {
						this.guarding = false;
					}

					if (this.isIdle()) {
						this.guarding = true;
					}

					++this.stateTimer;
					switch (this.command) {
					default:
						break;
					case 1:
					case 2:
					case 3:
					case 4:
						if (this.attrs[15] != this.dir) {
							this.syncMoveType();
							this.syncDirection();
						}
						break;
					case 19:
						if (this.isIdle()) {
							this.setState((short) 11);
						}
						break;
					case 22:
						if (this.isIdle()) {
							this.setState((short) 42);
						}
						break;
					case 29:
						if (this.isIdle()) {
							this.setState((short) 44);
						}
						break;
					case 30:
						if (this.isIdle()) {
							this.setState((short) 43);
						}
						break;
					}
					if (this.getHitType() == 10) {
						Game.animations[this.attrs[6]]
								.getHitPower(this.attrs[7], this.animPos[0]);
					}

					// Steps run 1, 2, 3, 4, then 5 wraps to 0, so spawning follows a five-tick
					// cycle that restarts each time setState resets the step.
					++this.volleyStep;
					if (this.volleyStep % 5 == 0) {
						this.volleyStep = 0;
					}

					// projectiles fall in four 120-pixel columns across the view
					int[] skipFirst = { 1, 2 };
					int[] skipSecond = { 1, 2 };
					// Steps 1 and 2 place two bullets in distinct random columns, at column offset
					// 0 and 60 respectively. Steps 3 and 4 always use columns 3 and 4, since the
					// skip arrays are fixed at {1, 2}. Each x is (column - 1) * 120 + offset +
					// 0..59 + cameraX, so column 3 at step 2 gives 300..359 on screen; y is
					// 30..179 below cameraY.
					if (this.volleyStep == 1) {
						int[] columns = pickTwoColumns();
						int spawnX = (columns[0] - 1) * 120 + 0
								+ Math.abs(rnd.nextInt() % 60) + Game.cameraX;
						int spawnY = Math.abs(rnd.nextInt() % 150) + 30 + Game.cameraY;
						BulletFactory.spawnTemplate("\u5251\u96e8", 6,
								this.attrs[16] == 0, spawnX, spawnY, 0, this);
						int secondX = (columns[1] - 1) * 120 + 0
								+ Math.abs(rnd.nextInt() % 60) + Game.cameraX;
						int secondY = Math.abs(rnd.nextInt() % 150) + 30 + Game.cameraY;
						BulletFactory.spawnTemplate("\u5251\u96e8", 6,
								this.attrs[16] == 0, secondX, secondY, 0, this);
					} else if (this.volleyStep == 2) {
						int[] columns = pickTwoColumns();
						int spawnX = (columns[0] - 1) * 120 + 60
								+ Math.abs(rnd.nextInt() % 60) + Game.cameraX;
						int spawnY = Math.abs(rnd.nextInt() % 150) + 30 + Game.cameraY;
						BulletFactory.spawnTemplate("\u5251\u96e8", 6,
								this.attrs[16] == 0, spawnX, spawnY, 0, this);
						int secondX = (columns[1] - 1) * 120 + 60
								+ Math.abs(rnd.nextInt() % 60) + Game.cameraX;
						int secondY = Math.abs(rnd.nextInt() % 150) + 30 + Game.cameraY;
						BulletFactory.spawnTemplate("\u5251\u96e8", 6,
								this.attrs[16] == 0, secondX, secondY, 0, this);
					} else if (this.volleyStep == 3) {
						for (int column = 1; column <= 4; ++column) {
							if (column != skipFirst[0] && column != skipFirst[1]) {
								int spawnX = (column - 1) * 120 + 0
										+ Math.abs(rnd.nextInt() % 60) + Game.cameraX;
								int spawnY = Math.abs(rnd.nextInt() % 150)
										+ 30 + Game.cameraY;
								BulletFactory.spawnTemplate("\u5251\u96e8", 6,
										this.attrs[16] == 0, spawnX, spawnY, 0,
										this);
							}
						}
					} else if (this.volleyStep == 4) {
						for (int column = 1; column <= 4; ++column) {
							if (column != skipSecond[0] && column != skipSecond[1]) {
								int spawnX = (column - 1) * 120 + 0
										+ Math.abs(rnd.nextInt() % 60) + Game.cameraX;
								int spawnY = Math.abs(rnd.nextInt() % 150)
										+ 30 + Game.cameraY;
								BulletFactory.spawnTemplate("\u5251\u96e8", 6,
										this.attrs[16] == 0, spawnX, spawnY, 0,
										this);
							}
						}
					}

					// Called for its frame-event side effect.
					this.checkFrame();
					if (this.isIdle()) {
						this.setState((short) 0);
					}
					break;
				case 100:
					this.onState100();
					break;
				}

				// A tick with a landed hit does not advance the animation, which holds the hit
				// frame one tick longer.
				if (this.isAnimDone() && !this.hitThisTick) {
					this.animPos[1] += this.getSkipTicks();
				}

				// Cell value 3 on map layer 2 marks water. Entering it starts effect 6 once; on
				// dry land the effect is reset with mode 0 every tick.
				if (Game.map.getCell((byte) 2, this.attrs[8], this.attrs[9]) == 3) {
					if (!this.inWater) {
						this.marked = true;
						this.inWater = true;
						this.setEffect(8, Game.effectLayer, (short) 6, this.attrs[8], this.attrs[9],
								(byte) -1);
					}
				} else {
					this.marked = false;
					this.inWater = false;
					this.setEffect(8, Game.effectLayer, (short) 6, this.attrs[8], this.attrs[9],
							(byte) 0);
				}
			}
		}

		return false;
	}

	/**
	 * Under remote control or with a held item, the frame's hit-power value is always passed to
	 * triggerEvent, and the frame is ready only on a boundary (animPos[1] == 0) with a value from
	 * 1 to 7, so a value of 8 is not ready.
	 */
	@Override
	public final boolean checkFrame() {
		boolean ready = true;
		if (remoteControlled) {
			int frameEvent = remoteAgent
					.getHitPower(this.attrs[7], this.animPos[0]);
			this.triggerEvent(frameEvent);
			if (this.animPos[1] != 0 || frameEvent <= 0 || frameEvent >= 8) {
				ready = false;
			}
		} else if (this.heldItem != null) {
			int frameEvent = Game.animations[this.heldItem.attrs[6]]
					.getHitPower(this.attrs[7] + this.heldItem.getActionOffset(),
							this.animPos[0]);
			this.triggerEvent(frameEvent);
			if (this.animPos[1] != 0 || frameEvent <= 0 || frameEvent >= 8) {
				ready = false;
			}
		} else {
			ready = super.checkFrame();
		}

		return ready;
	}

	/**
	 * Walking state. On a frame boundary with nothing held, the first enemy that is near, flagged,
	 * hittable and overlapping is grabbed. It faces the opposite moveType, enters state 10 and is
	 * placed one pixel beside and above, while the unit enters hold state 14. Otherwise input is
	 * handled like idle, with movement along the facing.
	 */
	@Override
	public final void onState1() {
		if (this.isAnimDone() && this.grabbedId == -1) {
			this.grabbedId = -1;
			int index = 0;
			boolean grabbed;
			do {
				if (index >= Game.enemyCount) {
					grabbed = false;
					break;
				}

				if (Game.actors[Game.enemyIds[index]] != null
						&& this.isNear(Game.actors[Game.enemyIds[index]])
						&& Game.actors[Game.enemyIds[index]].hasSpecialFlags()
						&& Game.actors[Game.enemyIds[index]].canBeHit()
						&& GameMath.rectsOverlap(this.getHitBox(),
								Game.actors[Game.enemyIds[index]].getCollisionBox())) {
					this.grabbedId = Game.enemyIds[index];
					grabbed = true;
					break;
				}

				++index;
			} while (true);

			if (grabbed) {
				Game.actors[this.grabbedId].moveType = this.attrs[16] == 0 ? (short) 1
						: (short) 0;
				Game.actors[this.grabbedId].setState((short) 10);
				if (this.attrs[16] == 0) {
					Game.actors[this.grabbedId].attrs[8] = (short) (this.attrs[8] - 1);
				} else {
					Game.actors[this.grabbedId].attrs[8] = (short) (this.attrs[8] + 1);
				}

				Game.actors[this.grabbedId].attrs[9] = (short) (this.attrs[9] - 1);
				this.setState((short) 14);
				return;
			}
		}

		if (this.reversing) {
			this.setState((short) 0);
		} else {
			switch (this.command) {
			case 0:
				this.setState((short) 0);
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				if (this.attrs[15] != this.dir) {
					this.syncMoveType();
					this.syncDirection();
				}

				this.move(this.attrs[15], this.counters[2], this.counters[2]);
			default:
				break;
			case 17:
				this.setState((short) 3);
				break;
			case 18: {
				boolean attached = false;

				for (int i = 0; i < Game.itemCount; ++i) {
					Hero item = (Hero) Game.findActor(Game.itemIds[i]);
					if (item != null && item.collidesWith(this)) {
						item.attach(Game.player);
						attached = true;
						break;
					}
				}

				if (attached) {
					this.setState((short) 19);
				} else {
					this.setState((short) 5);
				}
				break;
			}
			case 19:
				this.setState((short) 11);
				break;
			case 20:
				this.setState((short) 12);
				break;
			case 21:
				this.setState((short) 13);
				break;
			case 22:
				this.setState((short) 42);
				break;
			case 29:
				this.setState((short) 44);
				break;
			case 30:
				this.setState((short) 43);
			}

		}
	}

	/**
	 * Scripted move toward moveTargetX/Y. Facing is 1 while x is left of the target and 0 while
	 * right; with x equal, it is 3 or 2 by y, or stays 1 when both match. An overshoot snaps to
	 * the target. Four blocked moves or arrival ends the move with the stored end direction, and
	 * flag 2048 decrements activeMoveCount once.
	 */
	@Override
	public final void onState100() {
		short facing = 1;
		if (this.attrs[8] >= this.moveTargetX) {
			if (this.attrs[8] > this.moveTargetX) {
				facing = 0;
			} else if (this.attrs[9] < this.moveTargetY) {
				facing = 3;
			} else if (this.attrs[9] > this.moveTargetY) {
				facing = 2;
			}
		}

		if (facing != this.attrs[15]) {
			this.setDirection(facing);
		}

		this.moveType = this.getDir(facing);
		this.syncMoveType();
		if (!this.move(this.attrs[15], 0, 0)) {
			++this.moveBlockedCount;
		}

		switch (this.attrs[15]) {
		case 0:
			if (this.posX < this.moveTargetX) {
				this.attrs[8] = this.moveTargetX;
			}
			break;
		case 1:
			if (this.posX > this.moveTargetX) {
				this.attrs[8] = this.moveTargetX;
			}
			break;
		case 2:
			if (this.posY < this.moveTargetY) {
				this.attrs[9] = this.moveTargetY;
			}
			break;
		case 3:
			if (this.posY > this.moveTargetY) {
				this.attrs[9] = this.moveTargetY;
			}
		}

		if (this.moveBlockedCount >= 4
				|| this.attrs[8] == this.moveTargetX
						&& this.attrs[9] == this.moveTargetY) {
			this.setState((short) 0);
			this.setDirection(this.moveEndDir);
			this.moveType = this.getDir(this.moveEndDir);
			this.syncMoveType();
			if (this.hasFlag(2048)) {
				this.clearFlag(2048);
				--this.activeMoveCount;
			}
		}

	}

	@Override
	public final int getPush() {
		int damage;
		if (remoteControlled) {
			damage = remoteAgent.getPush(this.attrs[7], this.animPos[0]);
		} else if (this.heldItem != null) {
			damage = Game.animations[this.heldItem.attrs[6]]
					.getPush(this.attrs[7] + this.heldItem.getActionOffset(),
							this.animPos[0]);
		} else {
			damage = super.getPush();
		}
		return damage;
	}

	/**
	 * Mirrored frames (attrs[16] == 1) negate and swap the x edges, so 10..30 becomes -30..-10; a
	 * box whose two x edges are both 0 is left as is. The box is then moved to the unit's
	 * position.
	 */
	@Override
	public final short[] getHitBox() {
		short[] box;
		if (remoteControlled) {
			box = remoteAgent.getFrameBox((byte) 2, this.attrs[7],
					this.animPos[0]);
			if ((box[0] != 0 || box[0] != box[2]) && this.attrs[16] == 1) {
				short left = box[0];
				box[0] = (short) (-box[2]);
				box[2] = (short) (-left);
			}

			GameMath.moveRect(box, this.attrs[8], this.attrs[9]);
		} else if (this.heldItem != null) {
			box = Game.animations[this.heldItem.attrs[6]]
					.getFrameBox((byte) 2, this.attrs[7]
							+ this.heldItem.getActionOffset(), this.animPos[0]);
			if ((box[0] != 0 || box[0] != box[2]) && this.attrs[16] == 1) {
				short left = box[0];
				box[0] = (short) (-box[2]);
				box[2] = (short) (-left);
			}

			GameMath.moveRect(box, this.attrs[8], this.attrs[9]);
		} else {
			box = super.getHitBox();
		}

		return box;
	}

	@Override
	public final short[] getCollisionBox() {
		short[] box;
		if (remoteControlled) {
			box = remoteAgent.getFrameBox((byte) 1, this.attrs[7],
					this.animPos[0]);
			if ((box[0] != 0 || box[0] != box[2]) && this.attrs[16] == 1) {
				short left = box[0];
				box[0] = (short) (-box[2]);
				box[2] = (short) (-left);
			}

			GameMath.moveRect(box, this.attrs[8], this.attrs[9]);
		} else if (this.heldItem != null) {
			box = Game.animations[this.heldItem.attrs[6]]
					.getFrameBox((byte) 1, this.attrs[7]
							+ this.heldItem.getActionOffset(), this.animPos[0]);
			if ((box[0] != 0 || box[0] != box[2]) && this.attrs[16] == 1) {
				short left = box[0];
				box[0] = (short) (-box[2]);
				box[2] = (short) (-left);
			}

			GameMath.moveRect(box, this.attrs[8], this.attrs[9]);
		} else {
			box = super.getCollisionBox();
		}

		return box;
	}

	@Override
	public final void loadAnimRange() {
		if (remoteControlled) {
			remoteAgent.advanceFrame(this.attrs[7], this.animPos);
		} else if (this.heldItem != null) {
			short animationIndex = this.heldItem.attrs[6];
			short actionIndex = (short) (this.attrs[7] + this.heldItem.getActionOffset());
			// Frames advance only for a positive animation index, a non-negative action and a
			// loaded animation; otherwise animPos is left unchanged.
			if (animationIndex > 0 && actionIndex >= 0) {
				SpriteAnimation animation = Game.animations[animationIndex];
				if (animation != null) {
					animation.advanceFrame(actionIndex, this.animPos);
				}
			}
		} else {
			super.loadAnimRange();
		}

	}

	@Override
	public final int getMoveStep() {
		int ticks;
		if (remoteControlled) {
			ticks = remoteAgent.getMoveStep(this.attrs[7]);
		} else if (this.heldItem != null) {
			ticks = Game.animations[this.heldItem.attrs[6]].getMoveStep(this.attrs[7]
					+ this.heldItem.getActionOffset());
		} else {
			ticks = super.getMoveStep();
		}
		return ticks;
	}

	@Override
	public final int getStepY() {
		int total;
		if (remoteControlled) {
			total = remoteAgent.getStepY(this.attrs[7]);
		} else if (this.heldItem != null) {
			total = Game.animations[this.heldItem.attrs[6]]
					.getStepY(this.attrs[7] + this.heldItem.getActionOffset());
		} else {
			total = super.getStepY();
		}
		return total;
	}

	/**
	 * Without remote control or a held item, it reads Game.animations[attrs[6]] directly rather
	 * than the Actor default.
	 */
	@Override
	public final int getHitType() {
		int size;
		if (remoteControlled) {
			size = remoteAgent.getHitType(this.attrs[7], this.animPos[0]);
		} else if (this.heldItem != null) {
			size = Game.animations[this.heldItem.attrs[6]].getHitType(this.attrs[7]
					+ this.heldItem.getActionOffset(), this.animPos[0]);
		} else {
			size = Game.animations[this.attrs[6]].getHitType(
					this.attrs[7], this.animPos[0]);
		}
		return size;
	}

	/**
	 * Slot -1 resets every row; rows in state -2 are never changed.
	 */
	private void resetSlot(int slot) {
		if (slot == -1) {
			for (int i = 0; i < this.slots.length; ++i) {
				if (this.slots[i][col_state] != -2) {
					this.slots[i][col_state] = 0;
					this.slots[i][col_timer] = 0;
				}
			}
		} else if (this.slots[slot][col_state] != -2) {
			this.slots[slot][col_state] = 0;
			this.slots[slot][col_timer] = 0;
		}
	}

	/**
	 * Each slot that is mid-sequence advances when its next expected key is pressed, and a call
	 * without that press resets it to step 0. Row 5 ({65, 65}) needs two successive calls with key
	 * 65 pressed to reach -1, after which think issues command 9. Completed and disabled rows are
	 * skipped.
	 */
	public final void updateSlots() {
		for (int slot = 0; slot < this.slots.length; ++slot) {
			int step = this.slots[slot][col_state];
			if (step >= 0) {
				if (KeyInput
						.isPressed(this.keySequences[slot][step])) {
					this.slots[slot][col_state]++;
					this.slots[slot][col_timer] = 0;
					if (this.slots[slot][col_state] >= this.keySequences[slot].length) {
						this.slots[slot][col_state] = -1;// 搓完了
					}
				} else {
					this.resetSlot(slot);
				}
			}
		}
	}

	/**
	 * Unless flag 8192 is set, drops any held item and, when not invincible, subtracts 50000 from
	 * counters[4] and adds 50000 to the damage totals; it then enters death state 33 if
	 * counters[4] is at or below 0.
	 */
	public final void receiveBlow() {
		if (!this.hasFlag(8192)) {
			if (this.heldItem != null) {
				this.heldItem.release();
			}
			if (!Game.invincible) {
				this.counters[4] -= 50000;
				Game.damageTaken += 50000;
				Game.totalDamage += 50000;
			}
			if (this.counters[4] <= 0) {
				this.setState((short) 33);
				this.setFlag(16384);
			}
		}
	}

	@Override
	public final void syncMoveType() {
		// Under remote control the mirrored orientation 1 is always used.
		if (remoteControlled) {
			this.attrs[16] = 1;
		} else {
			this.attrs[16] = this.moveType;
		}
	}

	public static void setRemoteAgent(SpriteAnimation agent) {
		remoteControlled = true;
		SwordUnit.remoteAgent = agent;
	}

	public static void clearRemoteControl() {
		remoteControlled = false;
	}

	/**
	 * Returns 2 while remote control is on and 0 otherwise.
	 */
	public static short remoteBonus() {
		return remoteControlled ? (short) 2 : (short) 0;
	}

	/**
	 * Each call counts one tick: calls 1 to 149 after starting return true, and the 150th clears
	 * the buff and returns false. The other three tick methods follow the same rule.
	 */
	private boolean tickHalveDamage() {
		boolean active = false;
		if (halvingDamage) {
			++halveDamageTime;
			if (halveDamageTime < 150) {
				active = true;
			} else {
				halvingDamage = false;
			}
		}
		return active;
	}

	private boolean tickDoubleAttack() {
		boolean active = false;
		if (doublingAttack) {
			++doubleAttackTime;
			if (doubleAttackTime < 150) {
				active = true;
			} else {
				doublingAttack = false;
			}
		}
		return active;
	}

	private boolean tickBoostAttack() {
		boolean active = false;
		if (boostingAttack) {
			++boostAttackTime;
			if (boostAttackTime < 150) {
				active = true;
			} else {
				boostingAttack = false;
			}
		}
		return active;
	}

	private boolean tickReduceDamage() {
		boolean active = false;
		if (reducingDamage) {
			++reduceDamageTime;
			if (reduceDamageTime < 150) {
				active = true;
			} else {
				reducingDamage = false;
			}
		}
		return active;
	}

	/**
	 * Halving and reducing damage cancel each other, as doubling and boosting attack do, so at
	 * most one of each pair runs.
	 */
	public final void startHalvingDamage() {
		halvingDamage = true;
		halveDamageTime = 0;
		reducingDamage = false;
	}

	public final void startDoublingAttack() {
		doublingAttack = true;
		doubleAttackTime = 0;
		boostingAttack = false;
	}

	public final void startBoostingAttack() {
		boostingAttack = true;
		boostAttackTime = 0;
		doublingAttack = false;
	}

	public final void startReducingDamage() {
		reducingDamage = true;
		reduceDamageTime = 0;
		halvingDamage = false;
	}

}
