/*
 * Runs one enemy actor as a per-tick state machine: it either walks a scripted patrol route or,
 * once engaged, chooses an action toward the player and carries it out. think() is the per-tick
 * entry point: it calls patrol() while counters[42] is 0, otherwise it picks pendingAction and dir
 * through a chain of range and cooldown checks and then runs the handler for the state held in
 * attrs[3]. setState keeps attrs[3], prevState, stateTimer and the animation in step through
 * onStateChanged and animationTable. init copies tuning values from attrs into counters, which the
 * other methods read, so counters must be allocated before think, takeHit or setState touch it.
 * Hits go out through attackPlayer, spreadAttack and hitNeighbors and come in through takeHit,
 * which lowers health in counters[4] and a stagger pool in counters[20].
 */
package app.anim;

import gd.android.display.Graphics;

public class Enemy extends Actor {
	/**
	 * One row per route segment with five entries, filled by loadPatrol and advanced in place by
	 * patrol, so a restarted route must reset entries 2 and 3.
	 */
	protected short[][] patrolRoute;
	/**
	 * Indexed by state number; onStateChanged passes element 0 of the row to setAction. Rows 11
	 * and 21 are empty, so those states throw inside onStateChanged, the exception is caught
	 * there, and the previous action stays.
	 */
	public static final short animationTable[][] = {{0}, {0}, {1}, {2}, {3},
			{4}, {5}, {6}, {7}, {8}, { 9 }, { },{11}, { 12 }, { 13 }, { 14 },{ 17 },
			{15}, { 16 }, {17}, {18},{ }, { 20 }, { 21 }, { 22 },
			{ 24 }, { 26 }, { 27 }, { 28 }, { 29 }, { 30 }, { 31 }, { 32 },
			{ 33 }, { 34 } };

	// action chosen by think(), carried out by the state handlers
	private int pendingAction;

	/**
	 * Set by think when the chosen dir is the exact reverse of the current facing attrs[15]; state
	 * 3 and onState1 then fall back to state 1 instead of moving.
	 */
	private boolean facingOpposite = false;

	/**
	 * Added to 4 to choose the state for action 18, and cleared whenever the enemy leaves state 1.
	 */
	private int randomAction = 0;
	
	/**
	 * Each cooldown is -1 when inactive. A think branch that arms one sets it to 15, 5, 2 or 1 and
	 * lowers it by one on each later tick, and every branch resets all the others to -1, so at
	 * most one is non-negative at a time.
	 */
	public int horizontalCooldown = -1, verticalCooldown = -1, ambushCooldown = -1;
	public int sideCooldown = -1, retreatCooldown = -1, flankCooldown = -1;
	public int backCooldown = -1;

	/**
	 * Counted up each engaged tick and reset by takeHit; more than 5 ticks between hits refills
	 * the stagger pool before the new hit is subtracted.
	 */
	public int ticksSinceHit = 0;


	/**
	 * attackDirection keeps the direction picked by the ambush branch across ticks, so later ticks
	 * of that countdown reuse it.
	 */
	int patrolLoops = 0, scanCount = 0, stepCount = 0, attackDirection = -1;
	
	/**
	 * True only for the rest of the tick in which attackPlayer connected; think reads it to skip
	 * the animation advance and then clears it.
	 */
	boolean attackLanded = false;

	int savedDirection;
	
	/**
	 * Shared by all enemies and cleared by render the first time any drawn enemy meets its health
	 * and state test.
	 */
	public static boolean playIntro = true;
	
	
	
	/**
	 * Maps the angle from this actor's position (attrs[8], attrs[9]) to the given point onto eight
	 * direction codes in 32-wide bands centred on multiples of 32. For example, an angle of 100
	 * falls in 80..112 and gives 6, and any angle of 16 or less or above 240 gives 1.
	 */
	private short directionTo(int playerX, int playerY) {
		int angle = GameMath.atan2Angle(playerX - attrs[8], playerY - attrs[9]);

		return 16 < angle && angle <= 48 ? (short) 7 :
				48 < angle && angle <= 80 ? (short) 3 :
						80 < angle && angle <= 112 ? (short) 6 :
								112 < angle && angle <= 144 ? (short) 0 :
										144 < angle && angle <= 176 ? (short) 4 :
												176 < angle && angle <= 208 ? (short) 2 :
														208 < angle && angle <= 240 ? (short) 5 : (short) 1;

	}
	
	/**
	 * Calls takeHit(this, 0) on every listed actor that is near, hittable and whose collision box
	 * overlaps this actor's hit box, so each victim loses only the attacker's counters[8] with no
	 * bonus.
	 */
	private void hitNeighbors() {
		Actor actor;
		for (int i = 0; i < Game.actorCount; i++) {
			actor = Game.actors[Game.actorIds[i]];
			if (actor != null) {
				if (isNear(actor) && actor.canBeHit() && GameMath.rectsOverlap(getHitBox(), actor.getCollisionBox())) {
					actor.takeHit(this, 0);
				}
			} 
		}
	}
	
	/**
	 * Draws the current frame, mirrored when attrs[16] is 1. Names, the lock icon and the
	 * highlight are skipped once flag 8192 is set, which onState8 does when the death animation
	 * goes idle.
	 */
	@Override
	public void render(Graphics c, int x, int y) {
		SpriteAnimation anim = getAnimation();
		if (anim != null) {
			anim.drawLayers(c, attrs[7], animPos[0], x, y, attrs[16] == 1);
			if (!hasFlag(8192)) {
				drawMessages(c, x, y);
				drawLockIcon(c, x, y - 50);
				drawHighlight(c, x, y - 55);
			}
			// The max-health limit depends on the mode: below 2500 in normal mode, below 5000 in
			// hard mode. The enemy must also be in one of the listed hit or stagger states.
			if ((counters[5] < 2500 || Game.hardMode) &&
					(counters[5] < 5000 || !Game.hardMode) &&
					(attrs[3] == 13 || attrs[3] == 14 ||
							attrs[3] == 15 || attrs[3] == 16 ||
							attrs[3] == 9 || attrs[3] == 12 ||
							attrs[3] == 17 || attrs[3] == 18 ||
							attrs[3] == 20) &&
					playIntro)
				playIntro = false;
		}

	}


	
	@Override
	public void setState(short state) {
		// A new 13, 14 or 15 while already in 15 is forced to 15, so a stagger is not turned back
		// into a lighter hit state.
		if ((state == 13 || state == 14 || state == 15) && attrs[3] == 15)
			state = 15;
		prevState = attrs[3]; 
		attrs[3] = state;
		stateTimer = 0;
		syncMoveType();
		syncDirection();
		// Leaving state 1 clears randomAction, so a stale random pick cannot carry into the next
		// idle cycle.
		switch (prevState) {
		case 1:
			randomAction = 0;
			break;
		}

		// Hit and stagger states 6 and 13 to 19 put the camera focus into state 13 and state 9
		// puts it into 14. State 10 sets counters[42] to 1, which stops patrol mode in think.
		switch (attrs[3]) {
		case 6:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
			Game.focus.setState((short) 13);
			break;
		case 9:
			Game.focus.setState((short) 14);
			break;
		case 10: 
			counters[42]=1;
			break;
		}
		
		onStateChanged();

		// Tests the possibly remapped state, so a 14 turned into 15 does not save the direction.
		if (state == 17 || state == 18 ||
				state == 14) {
			savedDirection = attrs[15];
		}
		
		// The move step is refreshed on every state change, and the handlers in think use it as
		// both arguments to move().
		counters[2] = (short)getMoveStep();
		
		if (inWater) {
			boolean idleOrWalking = false;  
			switch (attrs[3]) {
			case 1:
			case 2:
				idleOrWalking = true;
				break;
			}
			
			// While in water, idle and walk states (1, 2) use effect 6 and every other state uses
			// effect 7, so the effect follows each state change.
			if (idleOrWalking) {
				setEffect(0, Game.effectLayer, (short) 6,
						attrs[8], attrs[9], (byte) -1);	
			} else {
				setEffect(0, Game.effectLayer, (short) 7,
						attrs[8], attrs[9], (byte) -1);	
			}
		}
	}


	@Override
	public final void setAttrs(short[] attributes) {
		// Loading the patrol reads and writes counters, so counters must already be allocated when
		// attributes are set.
		super.setAttrs(attributes);
		loadPatrol();
	}
	
	@Override
	public boolean canBeHit() {
		// Hittable only while health is not exactly -1, flags 16 and 8 are set, flag 8192 is
		// clear, a collision box exists, and the state is not 12, 20, 22, 25 or 34. States 13 to
		// 16 are also excluded while colliding.
		return ((counters == null || counters[4]!=-1) &&
				attrs[3] != 34 &&
				hasFlag(16) &&
				hasFlag(8) &&
				!hasFlag(8192) &&
				attrs[3] != 12 &&
				!(attrs[3] == 13 && isColliding()) &&
				!(attrs[3] == 14 && isColliding()) &&
				!(attrs[3] == 15 && isColliding()) &&
				!(attrs[3] == 16 && isColliding()) &&
				attrs[3] != 22 &&
				attrs[3] != 25 &&
				attrs[3] != 20 &&
				getCollisionBox()!=null);
	}

	@Override
	public boolean takeHit(Actor from, int damage) {
		boolean r = false;
		if (hasFlag(8192)) {
			r = false;
		} else {
			
			// Any hit ends patrol mode, because think only patrols while counters[42] is 0.
			if (counters[42] == 0) counters[42] = 1;
			// In state 20 the loss grows with max health. Example: attacker counters[8] 10, damage
			// 0 and counters[5] 300 give 10 + 0 + 20 = 30.
			if (20 == attrs[3]) {
				counters[4] -= from.counters[8]+
						damage+(counters[5]/15);
			} else {
				counters[4] -= from.counters[8]+damage;
			}			
		
			SwordUnit.enemyStruck = true;
			if (counters[4] <= 0) {
				SwordUnit.enemyKilled = true;
				SwordUnit.newKills+=1;
				
				
				// On a kill, counters[45] is the chance and counters[44] the actor id of a Hero
				// that is moved onto the enemy's position.
				if (GameMath.rollChance(counters[45])) {
					Actor actor = Game.findActor(counters[44]);
					if (actor instanceof Hero) {
						((Hero)Game.resolveActor(actor)).setPosition(attrs[8], attrs[9]);
					}
				}
				// State 20 handles its own death in think once idle, so only other states switch
				// to 12 here.
				if (attrs[3] != 20) {
					setState((short) 12);
					setFlag(16384);
				}
			}
			
			// The stagger pool refills from counters[19] only after more than 5 quiet ticks. With
			// counters[19] 30 and attacker counters[8] 10, three quick hits take it 30, 20, 10, 0
			// and the third one staggers.
			if (ticksSinceHit > 5) {
				counters[20] = counters[19];
			}
			
			ticksSinceHit = 0;
			
			counters[20] -= from.counters[8];
			// A stagger is not applied to a dead enemy in 12 or to one already in 17, 18 or 20.
			if (counters[20] <= 0 && attrs[3] != 12 && attrs[3] != 17 
					&& attrs[3] != 18 && attrs[3] != 20) {
				setState((short) 15);
			}
			SceneController.showEnemyHealthBar(getTargetId(), counters[4], counters[5]);
			r = true;
		}
		return r;
	}

	
	@Override
	public byte[][] getFrames() {
		return null;
	}
	
	
	@Override
	public void init() {
		// Forty-six slots cover the highest index used here, 45.
		counters = new short[46];
		
		dir = attrs[15];
		moveType = attrs[16];
		
		counters[8] = attrs[26];
		// Hard mode doubles health and the stagger pool. For example, attrs[25] of 40 gives 80 in
		// both counters[4] and counters[5].
		if (Game.hardMode) {
			counters[4] = counters[5] = (short)(attrs[25] *2);
			counters[20] = counters[19] = (short)(attrs[28]*2);
		} else {
			counters[4] = counters[5] = attrs[25]; //health
			counters[20] = counters[19] = attrs[28];
		}
		
		counters[21] = attrs[29];
		counters[22] = attrs[30];
		
		// The attribute values just copied are replaced, so the first think range box is always
		// 600 wide and 200 high.
		counters[21] = 600;
		counters[22] = 200;
		
		// From here, pairs of counters hold the width and height of each think range box, and
		// counters[33] to counters[39] hold the chance rolls for those branches.
		counters[23] = attrs[31];
		counters[24] = attrs[32];
		
		counters[25] = attrs[33];
		counters[26] = attrs[34];
		
		counters[27] = attrs[35];
		counters[28] = attrs[36];
		
		counters[29] = attrs[37];
		counters[30] = attrs[38];
		
		counters[31] = attrs[39];
		counters[32] = attrs[40];
		
		counters[33] = attrs[41];
		counters[36] = attrs[44];
		counters[37] = attrs[45];
		
		counters[34] = attrs[42];
		counters[35] = attrs[43];
		
		counters[18] = attrs[27];

		counters[38] = attrs[46];
		counters[39] = attrs[47];
		
		counters[43] = attrs[48];
			
		counters[44] = attrs[21];
		counters[45] = attrs[22];
		
		// Clearing every cooldown makes the first engaged tick choose its branch from range checks
		// alone.
		horizontalCooldown = -1; verticalCooldown = -1; ambushCooldown = -1;
		sideCooldown = -1; retreatCooldown = -1; backCooldown = -1; 
		flankCooldown = -1;

		setLockId(Game.effectLayer);
	}

	
	@Override
	public void onStateChanged() {
		// State 100 is a scripted move handled by onState100, so the animation is left unchanged
		// there.
		if (attrs[3]!= 100) {
			try {
				super.setAction(animationTable[attrs[3]][0]);
			} catch (Exception e) {e.printStackTrace();}
			
		}
	}

	/**
	 * Acts only on the frame where the animation is done and checkFrame passes. Each other enemy
	 * that is near, has special flags, is hittable and overlaps this hit box is turned, copies
	 * this moveType, enters hit state getHitType()+13 and takes a hit. Because the damage passed
	 * is -(counters[8]-5), each victim loses 5 through takeHit's from.counters[8] + damage; with
	 * counters[8] 12 that is 12 - 7 = 5.
	 */
	public void spreadAttack() {
		if (isAnimDone() && checkFrame()) {
			Actor actor;
			for (int i = 0; i < Game.enemyCount; i++) {
				actor = Game.actors[Game.enemyIds[i]];
				if (actor != null && actor != this) {
					if (isNear(actor)
							&& actor.hasSpecialFlags() && actor.canBeHit() &&
							GameMath.rectsOverlap(getHitBox(), actor.getCollisionBox())) {
						actor.dir = greaterFlag(actor.attrs[8], attrs[8]);	
						actor.moveType = attrs[16]; 
						actor.setState((short) (getHitType() + 13)); //HIT STATE
						actor.takeHit(this, -(counters[8]-5));
					}
					
				}
			}
			hitNeighbors();
			return;
		}
	}

	/**
	 * Clears attackLanded first, so it only reports a hit from this call. The player faces back by
	 * moveType, enters hit state getHitType()+23 and takes the animation frame's hit power times
	 * 25; a power of 3 deals 75 and also shakes the screen.
	 */
	public void attackPlayer() {
		if (isAnimDone() && checkFrame()) {
			attackLanded = false;
			if (Game.player != null) {
				if (Game.player.canBeHit() && isNear(Game.player)
						&& GameMath.rectsOverlap(getHitBox(), Game.player.getCollisionBox())) {
					Game.player.dir = greaterFlag(Game.player.attrs[8], attrs[8]);
					Game.player.moveType = (short) (attrs[16] == 0 ? 1 : 0);
					Game.player.setState((short) (getHitType() + 23));
					int damage = Game.animations[attrs[6]].getHitPower(attrs[7], animPos[0]);
					Game.player.takeHit(this, damage*25);
					if (damage > 2) {
						Game.shakeScreen(1, 400);
					}
					attackLanded = true;
				}
			}
			
			hitNeighbors();
		}

	}
	
	@Override
	public void onState8() {
		stateTimer++;
		if (stateTimer == 2) {
			Actor actor = Game.findActor(attrs[21]);
			if (actor instanceof Hero) {
				Hero drop = (Hero)Game.resolveActor(actor);
				drop.coinValue = attrs[22];
				drop.setPosition(attrs[8], attrs[9]);
			}
		}
		if (isIdle()) {
			setFlag(8192);
			clearFlag(16);
			clearFlag(8);
		}
		move(attrs[15], counters[2], counters[2]);
	}
	

	
	@Override
	public boolean think() {
		// A non-zero value from activate() skips the whole engaged update for this tick.
		if (counters[42] == 0) {
			patrol();
		} else if (!activate()) {
			
			stateTimer++;
			ticksSinceHit++;
			
			pendingAction = 0;
			
			// yDist and distance are measured between this actor and the player; distance <= 16
			// with yDist <= 4 counts as close contact in the branches below.
			int yDist = Math.abs(attrs[9] - Game.player.attrs[9]);
			int distance = GameMath.integerSqrt(Math.abs((attrs[8] - Game.player.attrs[8])
					* (attrs[8] - Game.player.attrs[8]) + (attrs[9] - Game
					.player.attrs[9]) * (attrs[9] - Game.player.attrs[9])));
			// The allowed frame is the view rectangle widened by 10 on the left and right.
			if (!GameMath.isInsideFrame(attrs[8],
					attrs[9], new short[] { (short) (Game.viewRect[0] - 10),
							Game.viewRect[1], (short) (Game.viewRect[2] + 10), Game.viewRect[3] })) {
				// outside the room bounds: head back towards the hero
				horizontalCooldown = -1;
				ambushCooldown = -1;
				sideCooldown = -1;
				retreatCooldown = -1;
				flankCooldown = -1;
				backCooldown = -1;
				if (verticalCooldown < 0) {
					verticalCooldown = 15;
				} else if (verticalCooldown >= 0) {
					verticalCooldown--;	
				} 
				short targetDir = directionTo(Game.player.attrs[8], Game.player.attrs[9]);
				
				// Rolls for the chosen action. About 80% of the time an action from 9 to 16 leads
				// to state 3, about 16% (80% of the remaining 20%) an action from 1 to 8 leads to
				// state 2, and about 4% gives action 18. The switch always overwrites the value
				// set for a blocked side, because directionTo returns only 0 to 7.
				if (GameMath.rollPercent(80)) {
					if (Game.map.isBlocked(attrs[8] + 16, attrs[9]) ||
							Game.map.isBlocked(attrs[8] - 16, attrs[9])) {
						pendingAction = 2;	
					}
					switch (targetDir) {
					case 0:
						pendingAction = 11;
						break;
					case 1:
						pendingAction = 12;
						break;
					case 2:
						pendingAction = 9;
						break;
					case 3:
						pendingAction = 10;
						break;
					case 4:
						pendingAction = 13;
						break;
					case 5:
						pendingAction = 14;
						break;
					case 6:
						pendingAction = 15;
						break;
					case 7:
						pendingAction = 16;
						break;
					}
				} else if (GameMath.rollPercent(80)) {
					switch (targetDir) {
					case 0:
						pendingAction = 3;
						break;
					case 1:
						pendingAction = 4;
						break;
					case 2:
						pendingAction = 1;
						break;
					case 3:
						pendingAction = 2;
						break;
					case 4:
						pendingAction = 5;
						break;
					case 5:
						pendingAction = 6;
						break;
					case 6:
						pendingAction = 7;
						break;
					case 7:
						pendingAction = 8;
						break;
					}
				} else {
					pendingAction = 18;
				}
				
			} else if (
					(verticalCooldown >= 0 && horizontalCooldown < 0 && ambushCooldown < 0 && sideCooldown < 0 && retreatCooldown < 0 && flankCooldown < 0 && backCooldown < 0) || 
					(GameMath.rectsOverlap(new short[] { (short) (Game.player.attrs[8] - 5),
							(short) (Game.player.attrs[9] - 20),
							(short) (Game.player.attrs[8] + 5),
							Game.player.attrs[9] }, new short[] {
							(short) (attrs[8] - counters[21] / 2),
							(short) (attrs[9] - counters[22] / 2),
							(short) (attrs[8] + counters[21] / 2),
							(short) (attrs[9] + counters[22] / 2) }) 
							&& 
							GameMath.rollChance(counters[33]) &&
							horizontalCooldown < 0 && ambushCooldown < 0 && sideCooldown < 0 && retreatCooldown < 0 && flankCooldown < 0 && backCooldown < 0
							)
					) {
				// This branch runs while its countdown is active, or when the player's 10 by 20
				// box overlaps the box from counters[21] and counters[22] and counters[33] rolls.
				// If the player is not in close contact it approaches with actions 1 to 8,
				// otherwise it arms a short retreat countdown and picks a random action 18.
				if (distance > 16 || yDist > 4) {
					horizontalCooldown = -1;
					ambushCooldown = -1;
					sideCooldown = -1;
					retreatCooldown = -1;
					flankCooldown = -1;
					backCooldown = -1;
					if (verticalCooldown < 0) {
						verticalCooldown = 15;
					} else if (verticalCooldown >= 0) {
						verticalCooldown--;	
					}
					
					switch (directionTo(Game.player.attrs[8], Game.player.attrs[9])) {
						case 0:
							pendingAction = 3;
							break;
						case 1:
							pendingAction = 4;
							break;
						case 2:
							pendingAction = 1;
							break;
						case 3:
							pendingAction = 2;
							break;
						case 4:
							pendingAction = 5;
							break;
						case 5:
							pendingAction = 6;
							break;
						case 6:
							pendingAction = 7;
							break;
						case 7:
							pendingAction = 8;
							break;
					}
				} else {
					verticalCooldown = -1;
					horizontalCooldown = -1;
					ambushCooldown = -1;
					sideCooldown = -1;
					flankCooldown = -1;
					backCooldown = -1;
					if (retreatCooldown < 0) {
						retreatCooldown = 1;
					} else if (retreatCooldown >= 0) {
						retreatCooldown--;
					} 
					pendingAction = 18;
					randomAction = GameMath.randomInt(3);
				}
			} else if (
					(horizontalCooldown >= 0 && verticalCooldown < 0 && ambushCooldown < 0 && sideCooldown < 0 && retreatCooldown < 0 && flankCooldown < 0 && backCooldown < 0) || 
					(GameMath.rectsOverlap(new short[] { (short) (Game.player.attrs[8] - 5),
							(short) (Game.player.attrs[9] - 20),
							(short) (Game.player.attrs[8] + 5),
							Game.player.attrs[9] }, new short[] {
							(short) (attrs[8] - counters[23] / 2),
							(short) (attrs[9] - counters[24] / 2),
							(short) (attrs[8] + counters[23] / 2),
							(short) (attrs[9] + counters[24] / 2) }) 
							&& 
							GameMath.rollChance(counters[36]) 
							&&
							verticalCooldown < 0 && ambushCooldown < 0 && sideCooldown < 0 && retreatCooldown < 0 && flankCooldown < 0 && backCooldown < 0
							)
					) {
				// The horizontal branch uses the box from counters[23] and counters[24] with
				// chance counters[36]. It moves directly away from the player on straight
				// directions, for example player direction 2 gives awayDir 3 and action 2.
				// Diagonal directions give -1, so pendingAction stays 0 for that tick.
				verticalCooldown = -1;
				ambushCooldown = -1;
				sideCooldown = -1;
				retreatCooldown = -1;
				backCooldown = -1;
				flankCooldown = -1;
				if (horizontalCooldown < 0) {
					stepCount = 0;
					horizontalCooldown = 15;
				} else if (horizontalCooldown >= 0) {
					horizontalCooldown--;	
				} 
				int awayDir;
				
				switch (directionTo(Game.player.attrs[8], Game.player.attrs[9])) {
				case 0:
					awayDir = 1;
					break;
				case 1:
					awayDir = 0;
					break;
				case 2:
					awayDir = 3;
					break;
				case 3: 
					awayDir = 2;
					break;
				default:
					awayDir = -1;
					break;
				}
				
				switch (awayDir) {
				case 0:
					pendingAction = 3;
					break;
				case 1:
					pendingAction = 4;
					break;
				case 2:
					pendingAction = 1;
					break;
				case 3:
					pendingAction = 2;
					break;
				}
				stepCount++;
			} else if (
					(retreatCooldown >= 0 && horizontalCooldown < 0 && ambushCooldown < 0 && sideCooldown < 0 && verticalCooldown < 0 && flankCooldown < 0 && backCooldown < 0) 
					|| 
					(
							GameMath.rectsOverlap(new short[] { (short) (Game.player.attrs[8] - 5),
							(short) (Game.player.attrs[9] - 20),
							(short) (Game.player.attrs[8] + 5),
							Game.player.attrs[9] }, new short[] {
							(short) (attrs[8] - counters[25] / 2),
							(short) (attrs[9] - counters[26] / 2),
							(short) (attrs[8] + counters[25] / 2),
							(short) (attrs[9] + counters[26] / 2) }) 
							&& 
							GameMath.rollChance(counters[37]) &&
							horizontalCooldown < 0 && ambushCooldown < 0 && sideCooldown < 0 && verticalCooldown < 0 && flankCooldown < 0 && backCooldown < 0
							)
					) {
				// The retreat branch uses the box from counters[25] and counters[26] with chance
				// counters[37]. Away from close contact it keeps choosing random action 18 for a
				// countdown of 5. In close contact it hands over to the horizontal countdown and
				// leaves pendingAction at 0.
				if (distance > 16 ||  yDist > 4) {
					verticalCooldown = -1;
					horizontalCooldown = -1;
					ambushCooldown = -1;
					sideCooldown = -1;
					backCooldown = -1;
					flankCooldown = -1;
					
					if (retreatCooldown < 0) {
						retreatCooldown = 5;
					} else if (retreatCooldown >= 0) {
						retreatCooldown--;
					}
					pendingAction = 18;
					randomAction = GameMath.randomInt(3);
				} else {
					verticalCooldown = -1;
					ambushCooldown = -1;
					sideCooldown = -1;
					retreatCooldown = -1;
					backCooldown = -1;
					flankCooldown = -1;
					
					if (horizontalCooldown < 0) {
						stepCount = 0;
						horizontalCooldown = 15;
					} else if (horizontalCooldown >= 0) {
						horizontalCooldown--;	
					}
				}
			} else if (
					(sideCooldown >= 0 && horizontalCooldown < 0 && ambushCooldown < 0 && retreatCooldown < 0 && verticalCooldown < 0 && flankCooldown < 0 && backCooldown < 0) 
					|| 
					(
							GameMath.rectsOverlap(new short[] { (short) (Game.player.attrs[8] - 5),
							(short) (Game.player.attrs[9] - 20),
							(short) (Game.player.attrs[8] + 5),
							Game.player.attrs[9] }, new short[] {
							(short) (attrs[8] - counters[27] / 2),
							(short) (attrs[9] - counters[28] / 2),
							(short) (attrs[8] + counters[27] / 2),
							(short) (attrs[9] + counters[28] / 2) }) 
							&& 
							GameMath.rollChance(counters[34]) &&
							horizontalCooldown < 0 && ambushCooldown < 0 && retreatCooldown < 0 && verticalCooldown < 0 && flankCooldown < 0 && backCooldown < 0
							)
					) {
				// The side branch uses the box from counters[27] and counters[28] with chance
				// counters[34]. It aims dir at the player only when the countdown starts and then
				// keeps requesting action 17 (state 8) until the countdown ends.
				verticalCooldown = -1;
				horizontalCooldown = -1;
				ambushCooldown = -1;
				retreatCooldown = -1;
				backCooldown = -1;
				flankCooldown = -1;
				
				if (sideCooldown < 0) {
					dir = directionTo(Game.player.attrs[8], Game.player.attrs[9]);
					
					sideCooldown = 5;
				} else if (sideCooldown >= 0) {
					sideCooldown--;	
				}
				
				pendingAction = 17;
			} else if (
					(ambushCooldown >= 0 && horizontalCooldown < 0 && sideCooldown < 0 && retreatCooldown < 0 && verticalCooldown < 0 && flankCooldown < 0 && backCooldown < 0) 
					|| 
					(
							GameMath.rectsOverlap(new short[] { (short) (Game.player.attrs[8] - 5),
							(short) (Game.player.attrs[9] - 20),
							(short) (Game.player.attrs[8] + 5),
							Game.player.attrs[9] }, new short[] {
							(short) (attrs[8] - counters[29] / 2),
							(short) (attrs[9] - counters[30] / 2),
							(short) (attrs[8] + counters[29] / 2),
							(short) (attrs[9] + counters[30] / 2) }) 
							&& 
							GameMath.rollChance(counters[35]) &&
							horizontalCooldown < 0 && sideCooldown < 0 && retreatCooldown < 0 && verticalCooldown < 0 && flankCooldown < 0 && backCooldown < 0
							)
					) {
				// The ambush branch uses the box from counters[29] and counters[30] with chance
				// counters[35]. In close contact it switches to a random action 18; otherwise it
				// runs a 15-tick countdown.
				if (distance <= 16 && yDist <= 4) {
					verticalCooldown = -1;
					horizontalCooldown = -1;
					ambushCooldown = -1;
					sideCooldown = -1;
					backCooldown = -1;
					flankCooldown = -1;
						
					if (retreatCooldown < 0) {
						retreatCooldown = 1;
					} else if (retreatCooldown >= 0) {
						retreatCooldown--;
					}
					pendingAction = 18;
					randomAction = GameMath.randomInt(3);
				} else {
					verticalCooldown = -1;
					horizontalCooldown = -1;
					retreatCooldown = -1;
					sideCooldown = -1;
					backCooldown = -1;
					flankCooldown = -1;
					if (ambushCooldown < 0) {
						ambushCooldown = 15;
					} else if (ambushCooldown >= 0) {
						ambushCooldown--;	
					} 
					// the attack direction is only picked during the first frames of the countdown
					if (ambushCooldown > 10) {
						attackDirection = directionTo(Game.player.attrs[8], Game.player.attrs[9]);
					}
				
					switch (attackDirection) {
					case 0:
						pendingAction = 11;
						break;
					case 1:
						pendingAction = 12;
						break;
					case 2:
						pendingAction = 9;
						break;
					case 3:
						pendingAction = 10;
						break;
					case 4:
						pendingAction = 13;
						break;
					case 5:
						pendingAction = 14;
						break;
					case 6:
						pendingAction = 15;
						break;
					case 7:
						pendingAction = 16;
						break;
					}
				}
			} else if (
					(flankCooldown >= 0 && horizontalCooldown < 0 && ambushCooldown < 0 && retreatCooldown < 0 && verticalCooldown < 0 && sideCooldown < 0 && backCooldown < 0) 
					|| 
					(
							GameMath.rectsOverlap(new short[] { (short) (Game.player.attrs[8] - 5),
							(short) (Game.player.attrs[9] - 20),
							(short) (Game.player.attrs[8] + 5),
							Game.player.attrs[9] }, new short[] {
							(short) (attrs[8] - counters[31] / 2),
							(short) (attrs[9] - counters[32] / 2),
							(short) (attrs[8] + counters[31] / 2),
							(short) (attrs[9] + counters[32] / 2) }) 
							&& 
							GameMath.rollChance(counters[38]) &&
							horizontalCooldown < 0 && ambushCooldown < 0 && retreatCooldown < 0 && verticalCooldown < 0 && sideCooldown < 0 && backCooldown < 0
							)
					) {
				// The flank branch uses the box from counters[31] and counters[32] with chance
				// counters[38]. Each tick it re-aims dir at the player and requests action 19, the
				// ranged attack in state 24.
				verticalCooldown = -1;
				horizontalCooldown = -1;
				ambushCooldown = -1;
				retreatCooldown = -1;
				backCooldown = -1;
				sideCooldown = -1;
				
				if (flankCooldown < 0) {
					flankCooldown = 5;
				} else if (flankCooldown >= 0) {
					flankCooldown--;	
				}
				dir = directionTo(Game.player.attrs[8], Game.player.attrs[9]);
				pendingAction = 19;
			} else {
				// If no branch matched, close contact starts the horizontal countdown, and
				// anything else starts a short countdown of 2 with no action.
				if (distance <= 16 && yDist <= 4) {
					verticalCooldown = -1;
					ambushCooldown = -1;
					sideCooldown = -1;
					retreatCooldown = -1;
					backCooldown = -1;
					flankCooldown = -1;
					if (horizontalCooldown < 0) {
						stepCount = 0;
						horizontalCooldown = 15;
					} else if (horizontalCooldown >= 0) {
						horizontalCooldown--;	
					} 
				} else {
					verticalCooldown = -1;
					horizontalCooldown = -1;
					ambushCooldown = -1;
					retreatCooldown = -1;
					flankCooldown = -1;
					sideCooldown = -1;
					if (backCooldown < 0) {
						backCooldown = 2;
					} else if (backCooldown >= 0) {
						backCooldown--;	
					}                                            
					pendingAction = 0;
				}
			}
			
			// The moveType and facing updates are skipped in hit, stagger and recovery states, so
			// those animations keep the orientation they started with.
			switch (attrs[3]) {
			case 6:
			case 15:
			case 16:
			case 17:
			case 18:
			case 22:
				break;
			default:
			
				facingOpposite = false;
				short targetDir = directionTo(Game.player.attrs[8], Game.player.attrs[9]);
				// Directions 2 and 3 leave moveType unchanged; the others set it by side.
				switch (targetDir) {
				case 0:
				case 4:
				case 6:
					moveType = 0;
					break;
				case 1:
				case 5:
				case 7:
					moveType = 1;
					break;
				}
				// Each action maps to a direction code, and that code equals the directionTo value
				// that chose the action. For example, actions 3 and 11 both give 0.
				switch (pendingAction) {
				case 3:
				case 11:
					dir = 0;
					break;
				case 4:
				case 12:
					dir = 1;
					break;
				case 1:
				case 9:
					dir = 2;
					break;
				case 2:
				case 10:
					dir = 3;
					break;
				case 5:
				case 13:
					dir = 4;
					break;
				case 6:
				case 14:
					dir = 5;
					break;
				case 7:
				case 15:
					dir = 6;
					break;
				case 8:
				case 16:
					dir = 7;
					break;
				}
				
				// facing exactly away from the wanted direction
				if (dir == 2 && attrs[15] == 3) {
					facingOpposite = true;
				} else if (dir == 3 && attrs[15] == 2) {
					facingOpposite = true;
				} else if (dir == 0 && attrs[15] == 1) {
					facingOpposite = true;
				} else if (dir == 1 && attrs[15] == 0) {
					facingOpposite = true;
				} else if (dir == 4 && attrs[15] == 7) {
					facingOpposite = true;
				} else if (dir == 7 && attrs[15] == 4) {
					facingOpposite = true;
				}  else if (dir == 5 && attrs[15] == 6) {
					facingOpposite = true;
				} else if (dir == 6 && attrs[15] == 5) {
					facingOpposite = true;
				}
				break;
			}
			// In state 17 the push moves the actor opposite its facing. counters[2] is swapped for
			// the push value only for this one move() and then restored, so the state handlers
			// below still use the normal step.
			if (isAnimDone()) {
				if (attrs[3] == 17) {
					short speed = (short)getPush();
					if (speed != 0) {
						short savedSpeed = counters[2];
						counters[2] = speed;
						move(attrs[15] == 1 ? 0 : 1, 0, 0);
						counters[2] = savedSpeed;
					} 
				} else {
					nudgeByPush();	
				}
			}
			switch (attrs[3]) {
			
			case 0:
				if (stateTimer > 40) {
					setState((short) 1);
				}
				break;
			case 1:
				// In idle state 1, pendingAction selects the next state: 0 waits 40 ticks and then
				// goes 70% to state 2 and 30% to state 23; 1 to 8 first turn to dir; 9 to 16 go to
				// 3; 17 to 8; 18 to 4 plus randomAction; 19 to 24.
				switch (pendingAction) {
				case 0:
					if (stateTimer > 40) {
						if (GameMath.rollPercent(70)) {
							setState((short) 2);	
						} else {
							setState((short) 23);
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
					if (attrs[15] != dir) {
						syncMoveType();
						syncDirection();
						break;
					}
					setState((short) 2);
					break;
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
					setState((short) 3);
					break;
				case 17:
					setState((short) 8);
					break;
				case 18:
					setState((short) (randomAction + 4));
					break;
				case 19:
					setState((short) 24);
					break;
				}
				break;
			case 2:
				onState1();
				break;
			case 3:
				if (facingOpposite) {
					setState((short) 1);
					break;
				}
				switch (pendingAction) {
				case 0:
					setState((short) 1);
					break;
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
					if (attrs[15] != dir) {
						syncMoveType();
						syncDirection();
					} 
					move(attrs[15], counters[2], counters[2]);
					break;
				case 17:
					setState((short) 8);
					break;
				case 18:
					setState((short) 7);
					break;
				case 19:
					setState((short) 24);
					break;
				}
				break;
			case 4:
			case 5:
			case 6:
				// Attack states keep moving and try the melee hit each finished frame, but move on
				// to the next state only once the animation is idle, except actions 17 and 19,
				// which switch at once.
				dir = getDir(attrs[16]);
				syncDirection();
				move(attrs[15], counters[2], counters[2]);
				if (isAnimDone()) {
					attackPlayer();				
				}
				switch (pendingAction) {
				case 0:
					if (isIdle()) {
						setState((short) 1);	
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
					if (isIdle()) {
						setState((short) 2);	
					}
					if (attrs[15] != dir) {
						syncMoveType();
						syncDirection();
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
					if (isIdle()) {
						setState((short) 3);	
					}
					if (attrs[15] != dir) {
						syncMoveType();
						syncDirection();
					}
					break;
				case 17:
					setState((short) 8);
					break;
				case 18:
					if (isIdle()) {
						setState((short) 1);
					}
					break;
				case 19:
					setState((short) 24);
					break;
				}
				break;
			case 7:
			case 8:
				if (isIdle()) {
					setState((short) 1);
				}
				move(attrs[15], counters[2], counters[2]);
				if (isAnimDone()) {
					attackPlayer();
				}
				break;
			case 9:
				// Faces away along the side axis: dir becomes 1 when the player's direction maps
				// to 0 through getDir, otherwise 0.
				dir = getDir(directionTo(Game.player.attrs[8], Game.player.attrs[9])) == 0 ? (short) 1 : (short) 0;
				syncDirection();
				if (isIdle()) {
					// A counters[39] roll gives three chained 30% tries at states 4, 5 and 8, each
					// only if its branch chance counter is non-zero. If all three fail, the state
					// stays 9 and the rolls repeat on the next idle tick.
					if (GameMath.rollChance(counters[39])) {
						if (GameMath.rollPercent(30) && counters[37] != 0) {
							setState((short) 4);		
						} else if (GameMath.rollPercent(30) && counters[37] != 0) {
							setState((short) 5);	
						} else if (GameMath.rollPercent(30) && counters[34] != 0) {
							setState((short) 8);	
						}
					} else {
						setState((short) 1);
					}
				}
				move(attrs[15], counters[2], counters[2]);
				spreadAttack();
				break;
			case 10:
				// Holds the grab for at most 30 ticks and ends early once the player's grabbedId
				// becomes -1. Then both sides return to neutral states.
				if (stateTimer <= 30 && Game.player.grabbedId != -1) {
					break;
				}
				setState((short) 1);
				Game.player.setState((short) 0);
				break;
			case 12:
			case 25:
				onState8();
				break;
			case 13:
				if (isIdle()) {
					setState((short) 1);
				}
				move(attrs[15], counters[2], counters[2]);
				break;
			case 14:
				if (isIdle()) {
					setState((short) 17);
					break;
				}
				move(attrs[15], counters[2], counters[2]);
				break;
			case 15:
			case 16:
				if (isIdle()) {
					setState((short) 22);
				}
				spreadAttack();
				move(attrs[15], counters[2], counters[2]);
				break;
			case 17:
			case 18:
				if (isIdle()) {
					// A stagger ending with no health left turns into death state 25 instead of
					// recovery state 22.
					if (counters[4] <= 0) {
						setState((short) 25);
						setFlag(16384);
						break;
					}
					setState((short) 22);
					break;
				}
				if (attrs[3] == 18) {
					move(attrs[15], counters[2], counters[2]);
				}
				break;
			case 19:
				if (isIdle()) {
					setState((short) 22);
				}
				move(attrs[15], counters[2], counters[2]);
				if (isAnimDone()) {
					getPush();
				}
				break;
			case 20:
				if (isIdle()) {
					if (counters[4] <= 0) {
						setState((short) 25);
						setFlag(16384);
					} else {
						setState((short) 22);
					}
				}
				spreadAttack();
				move(attrs[15], counters[2], counters[2]);
				break;
			case 22:
				if (isIdle()) {
					setState((short) 1);
				}
				break;
			case 23:
				if (stateTimer > 40) {
					setState((short) 1);
				}
				break;
			case 24:
				if (isAnimDone()) {
					// A non-negative attrs[24] spawns that bullet template at the hit box's left
					// edge and the actor's y, with a height equal to the distance from the hit box
					// top, facing by attrs[16]; a negative value falls back to a melee hit.
					if (attrs[24] >= 0) {
						short hitLeft = getHitBox()[0];
						short hitTop = getHitBox()[1];
						BulletFactory.spawnTemplate("Enemy " + attrs[1] + ": bulletID=" + attrs[24], attrs[24],
								attrs[16] == 0, hitLeft, attrs[9], Math.abs(hitTop - attrs[9]), this);
					} else {
						attackPlayer();
					}
				}
				if (isIdle()) {
					setState((short) 1);
				}
				break;
			case 27:
			case 34:
				if (isIdle()) {
					setState((short) 1);
				}
				move(attrs[15], counters[2], counters[2]);
				break;
			case 100:
				onState100();
				break;
			}

			// The extra frame skip is withheld on a tick where a hit connected, so the hit frame
			// stays on screen one step longer.
			if (isAnimDone() && !attackLanded) {
				animPos[1]+=getSkipTicks();
			}
			attackLanded = false;

			// Map layer 2 cell value 3 marks water. Entering starts effect 6 once, while the
			// outside branch sends effect 6 with 0 on every dry tick.
			if (Game.map.getCell((byte) 2, attrs[8], attrs[9]) == 3) {
				if (!inWater) {
					marked = true;
					inWater = true;
					setEffect(0, Game.effectLayer, (short) 6,
							attrs[8], attrs[9], (byte) -1);
				}
			} else {
				marked = false;
				inWater = false;
				setEffect(0, Game.effectLayer, (short) 6,
						attrs[8], attrs[9], (byte) 0);
			}
		}
		return false;
	}

	
	@Override
	public final void onState1() {
		if (facingOpposite) {
			setState((short)1);
		} else {
			switch (pendingAction) {
			case 0:
				setState((short)1);
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				if (attrs[15] != dir) {
					syncMoveType();
					syncDirection();
				} 
				move(attrs[15], counters[2], counters[2]);
				break;
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
				setState((short)3);
				break;
			case 17:
				setState((short)8);
				break;
			case 18:
				setState((short)(randomAction + 4));		
				break;
			case 19:
				setState((short)24);
				break;
			}
		}
	}
	

	
	@Override
	public final void onState100() {
		int targetDir;
		if (attrs[8] < moveTargetX) {
			targetDir = 1;
		} else if (attrs[8] > moveTargetX) {
			targetDir = 0;
		} else if (attrs[9] < moveTargetY) {
			targetDir = 3;
		} else if (attrs[9] > moveTargetY) {
			targetDir = 2;
		} else {
			targetDir = 1;
		}
		
		if (targetDir != attrs[15]) {
			setDirection((short)targetDir);
		} 
		
		moveType = getDir((short)targetDir);
		syncMoveType();
		if (!move(attrs[15],0,0)) {
			moveBlockedCount++;
		}
			
		switch (attrs[15]) {
		case 0:
			if (posX < moveTargetX) {
				attrs[8] = moveTargetX;
			}
			break;
		case 1:
			if (posX > moveTargetX) {
				attrs[8] = moveTargetX;
			}
			break;
		case 2:
			if (posY < moveTargetY) {
				attrs[9] = moveTargetY;
			}
			break;
		case 3: 
			if (posY > moveTargetY) {
				attrs[9] = moveTargetY;
			}
			break;
		}
		
		// give up after a few blocked steps or once the target is reached
		if (moveBlockedCount >= 4 || attrs[8] == moveTargetX && attrs[9] == moveTargetY) {
			setState((short)1);
			setDirection(moveEndDir);
			moveType = getDir(moveEndDir);
			syncMoveType();
			if (hasFlag(2048)) {
				clearFlag(2048);
				activeMoveCount--;
			}
		}
			 
	}
	
	
	/**
	 * A route index of -1 skips patrol: the enemy is engaged at once and enters the start state
	 * from counters[43]. Otherwise counters[42] set to 0 makes think call patrol.
	 */
	public void loadPatrol() {
		if (attrs[23] != -1) {
			patrolRoute = new short[Levels.patrolRoutes[attrs[23]].length][5];

			for (int y = 0; y < patrolRoute.length; y++) {
				for (int x = 0; x < patrolRoute[y].length; x++) {
					patrolRoute[y][0] = Levels.patrolRoutes[attrs[23]][y][0]; //move type
					patrolRoute[y][1] = Levels.patrolRoutes[attrs[23]][y][1]; //count
					
					patrolRoute[y][2] = 0; //counter
					patrolRoute[y][3] = 1; //step
					patrolRoute[y][4] = Levels.patrolRoutes[attrs[23]][y][2]; //frame
				}
			}
			setAction(patrolRoute[0][4]);
			counters[42] = 0;
			return;
		}
		counters[42] = 1;
		setState(counters[43]);
	}
	
	
	public final void patrol() {
		// Each tick adds the (x, y) pair at index step*2 of the segment's row in
		// Levels.patrolMoves. The step starts at 1, so pair 0 is never applied; a row of 6 values
		// applies pairs 1 and 2 and then the segment repeats.
		if (counters[42] != 1) {
			short[][] moveTable = Levels.patrolMoves;
			int xPos = (attrs[8] + moveTable[patrolRoute[counters[40]][0]][patrolRoute[counters[40]][3]<<1]);
			int yPos = (attrs[9] + moveTable[patrolRoute[counters[40]][0]][1 + (patrolRoute[counters[40]][3]<<1)]);
			
			// keep the next point inside the map
			if (xPos <= 0) {
				xPos = Game.map.getTileWidth()>>1;
			} else if (xPos >= Game.map.getPixelWidth()) {
				xPos = (Game.map.getPixelWidth()-(Game.map.getTileWidth() >> 1));
			}
			
			if (yPos <= 0) {
				yPos = Game.map.getTileHeight()>>1;
			} else if (yPos >= Game.map.getPixelHeight()) {
				yPos = (Game.map.getPixelHeight()-(Game.map.getTileHeight() >> 1));
			}
			setPosition((short)(xPos), (short)(yPos));

			patrolRoute[counters[40]][3]++;
			if (patrolRoute[counters[40]][3] >=  
					moveTable[patrolRoute[counters[40]][0]].length/2) {
				patrolRoute[counters[40]][2]++;
				if (patrolRoute[counters[40]][2] < 
						patrolRoute[counters[40]][1]) {
					patrolRoute[counters[40]][3] = 1;
				} else {
					counters[40]++;
					
					if (counters[40] < patrolRoute.length) {	
						patrolRoute[counters[40]][2] = 0;
						setAction(patrolRoute[counters[40]][4]);
					} else if (counters[41] == -1) {
						counters[40] = 0;	
						for (int y = 0; y < patrolRoute.length; y++) {
							for (int x = 0; x < patrolRoute[y].length; x++) {
								patrolRoute[y][2] = 0; //counter
								patrolRoute[y][3] = 1; //step
							}
						}
					} else {
						// Otherwise counters[41] is the total number of passes. With 3, the tests
						// run 3 > 1 and 3 > 2 before 3 > 3 fails, so the route runs three times
						// before the enemy engages in state counters[43].
						if (counters[41] > patrolLoops+1) {
							counters[40] = 0;
							for (int y = 0; y < patrolRoute.length; y++) {
								for (int x = 0; x < patrolRoute[y].length; x++) {
									patrolRoute[y][2] = 0; //counter
									patrolRoute[y][3] = 1; //step
								}
							}
							patrolLoops++;
							return;
						}
						counters[42] = 1;
						setState(counters[43]);
					}
				}
			}
		}
	}

	@Override
	public short getTargetId() {
		// Used as the id shown with the health bar after each hit.
		return attrs[49];
	}
}
