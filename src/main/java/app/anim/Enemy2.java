/*
 * Drives one enemy actor through two phases kept in counters[42]: while it is 0, think walks the
 * actor along its own copy of a level patrol route, and once it is 1 think runs combat AI. Patrol
 * ends when the route runs out, when a hit lands, or when state 10 is entered. Each combat tick
 * picks an actionCode from movement timers, detection boxes around the player and chance rolls. It
 * then turns that code into a facing and runs a switch on attrs[3] that moves, attacks or calls
 * setState. setState records the old state, restarts stateTimer, reloads the animation and
 * refreshes the move step and water effect. takeHit, attackPlayer and spreadAttack share health in
 * counters[4], attack power in counters[8] and the stagger pool in counters[20], all allocated by
 * init.
 */
package app.anim;

import gd.android.display.Graphics;

public final class Enemy2 extends Actor
{
	/**
	 * Action code for Enemy
	 * 0: do nothing
	 * 1, 2, 3, 4, 5, 6, 7, 8: move
	 * 9, 10, 11, 12, 13, 14, 15, 16: attack
	 * 17: attack by 2 ways
	 * 18, 19: attack by perimeter
	 */
	private int actionCode;
	
	/**
	 * Cleared by render once a low-health enemy is drawn in one of its listed states; nothing here
	 * sets it back to true.
	 */
	public static boolean tutorialPending = true;
	
	/**
	 * Path track: segment id, loop count, loop counter, point index, frame
	 */
	protected short[][] patrolRoute;
	
	/**
	 * Set by think when the newly chosen dir is the exact opposite of attrs[15]; walking and state
	 * 3 then drop to idle instead of reversing on the spot.
	 */
	private boolean facingOpposite = false;
	/**
	 * Offset added to 4 when code 18 starts an attack from idle or walking; filled from
	 * GameMath.randomInt(3) and zeroed by setState whenever the actor leaves state 1.
	 */
	private int randomAction = 0;
	
	/**
	 * Indicate how many continuous moving up command
	 */
	public int upTimer = -1;
	/**
	 * Indicate how many continuous moving down command
	 */
	public int downTimer = -1;
	/**
	 * Indicate how many continuous moving left command
	 */
	public int leftTimer = -1;
	/**
	 * Indicate how many continuous moving right command
	 */
	public int rightTimer = -1;
	/**
	 * Indicate how many continuous jumping command
	 */
	public int jumpTimer = -1;
	/**
	 * Indicate how many continuous spin attack
	 */
	public int spinTimer = -1;
	/**
	 * Indicate how many continuous dodge command
	 */
	public int dodgeTimer = -1;
	
	/**
	 * Counted only on combat ticks; above 5, the next hit refills the stagger pool before
	 * subtracting from it.
	 */
	public int ticksSinceHit = 0;
	/**
	 * Extra patrol passes completed so far, compared against counters[41] when the last route
	 * segment ends.
	 */
	int patrolLoops = 0;
	int hitCounter = 0;
	/**
	 * Reset when an up run starts and raised on each tick of the up branch, so it counts that
	 * run's ticks.
	 */
	int chargeCount = 0;
	/**
	 * Indexes the eight-way selector switches in think; -1 matches none of their cases, so
	 * actionCode keeps the value it held before the switch.
	 */
	int attackDirection = -1;
	
	/**
	 * Set by attackPlayer when the player is struck; think reads it to hold back the animation
	 * skip on that tick, then clears it.
	 */
	boolean attackedThisTick = false;
	
	/**
	 * Strike other enemies in the hit box
	 */
	private void spreadAttack()
	{
		// Acts only on the attack frame. Each other enemy struck gets extra damage 5 -
		// counters[8]; an Enemy2 target subtracts from.counters[8] + damage, so outside state 20
		// its net loss is 5 whatever the attacker's power. For example, power 12 gives -7, and 12
		// - 7 = 5.
		if (isAnimDone() && checkFrame())
		{
			Actor actor;
			for (int i=0; i<Game.enemyCount; i++)
			{
				actor = Game.actors[Game.enemyIds[i]];
				if (actor != null && actor != this
					&& isNear(actor)
					&& actor.hasSpecialFlags()
					&& actor.canBeHit()
					&& GameMath.rectsOverlap(getHitBox(), actor.getCollisionBox()))
				{
					actor.dir = greaterFlag(actor.attrs[8], attrs[8]);
					actor.moveType = attrs[16];
					actor.setState((short) (getHitType() + 13));
					actor.takeHit(this, -(counters[8] - 5));
				}
			}
			
			// Hit others
			hitNeighbors();
		}
	}
	
	/**
	 * Hit nearby
	 */
	private void hitNeighbors()
	{
		// Scans every registered actor, not only enemies, and hits each one inside the hit box
		// with zero extra damage, so the loss follows each target's own takeHit rules.
		Actor actor;
		for (int i=0; i<Game.actorCount; i++)
		{
			actor = Game.actors[Game.actorIds[i]];
			if (actor != null
					&& isNear(actor)
					&& actor.canBeHit()
					&& GameMath.rectsOverlap(getHitBox(), actor.getCollisionBox()))
			{
				actor.takeHit(this, 0);
			}
		}// end for
	}
	
	/**
	 * Strikes the player on the attack frame when the hit box overlaps the player's collision box.
	 * Power is the current animation's hit power at this frame, and extra damage is (power - 1) *
	 * 20: power 1 adds nothing, while power 3 adds 40 and also calls Game.shakeScreen(1, 400). The
	 * player's moveType becomes 1 when attrs[16] is 0 and 0 otherwise.
	 */
	private void attackPlayer()
	{
		if (isAnimDone() && checkFrame())
		{
			attackedThisTick = false;
			int attackDamage;
			if (Game.player != null
					&& Game.player.canBeHit()
					&& isNear(Game.player)
					&& GameMath.rectsOverlap(getHitBox(), Game.player.getCollisionBox()))
			{
				Game.player.dir = greaterFlag(Game.player.attrs[8], attrs[8]);
				Game.player.moveType = (short) (attrs[16] == 0 ? 1 : 0);
				Game.player.setState((short) (getHitType() + 23));
				attackDamage = Game.animations[attrs[6]].getHitPower(
						attrs[7], animPos[0]);
				Game.player.takeHit(this, (attackDamage - 1) * 20);
				
				if (attackDamage > 2)
				{
					Game.shakeScreen(1, 400);
				}
				attackedThisTick = true;
			}// end if check to player
			
			// hit others
			hitNeighbors();
		}// end checkFrame
	}

	/**
	 * When attrs[23] is not -1 the actor starts on patrol. Each level route row is copied into a
	 * five-short row with the loop counter at 0 and the point index at 1, so think's progress
	 * lives in this copy. Otherwise counters[42] becomes 1 and the actor enters the combat start
	 * state in counters[43] at once. Both paths write counters[42], so counters must already
	 * exist.
	 */
	@Override
	public void setAttrs(short[] attrs)
	{
		super.setAttrs(attrs);
		
		if (this.attrs[23] != -1)
		{
			patrolRoute = new short[Levels.patrolRoutes[this.attrs[23]].length][5];
			
			for (int i=0; i<patrolRoute.length; ++i)
			{
				for (int j=0; j<patrolRoute[0].length; ++j)
				{
					patrolRoute[i][0] = Levels.patrolRoutes[this.attrs[23]][i][0];
					patrolRoute[i][1] = Levels.patrolRoutes[this.attrs[23]][i][1];
					patrolRoute[i][2] = 0;
					patrolRoute[i][3] = 1;
					patrolRoute[i][4] = Levels.patrolRoutes[this.attrs[23]][i][2];
				}
			}
			
			// Shows the first segment's frame before the first patrol step.
			setAction(patrolRoute[0][4]);
			
			// enable moving along path
			counters[42] = 0;
		}
		else
		{
			// immediately set state
			counters[42] = 1;
			setState(counters[43]);
		}
	}
	
	/**
	 * Refuses hits when health is exactly -1, in states 12, 20, 22, 25 and 34, in states 13 to 16
	 * while isColliding, when flag 8192 is set, when flag 16 or 8 is missing, or when there is no
	 * collision box. A null counters array skips only the health test.
	 */
	@Override
	public boolean canBeHit()
	{
		return !(!(counters == null) && counters[4] == -1)
		&& !(attrs[3] == 34) 
		&& hasFlag(16)
		&& hasFlag(8)
		&& !hasFlag(8192)
		&& attrs[3] != 12 
		&& !(attrs[3] == 13 && isColliding())
		&& !(attrs[3] == 14 && isColliding())
		&& !(attrs[3] == 15 && isColliding())
		&& !(attrs[3] == 16 && isColliding())
		&& attrs[3] != 22
		&& attrs[3] != 25 
		&& attrs[3] != 20 
		&& getCollisionBox() != null;
	}
	
	/**
	 * Returns false and changes nothing once flag 8192 is set. Health falls by the attacker's
	 * counters[8] plus damage, and in state 20 also by a fifteenth of max health (max 3000 adds
	 * 200). A hit during patrol sets counters[42] to 1, so the next think runs combat AI from the
	 * current state.
	 */
	@Override
	public boolean takeHit(Actor from, int damage)
	{
		if (hasFlag(8192))
			return false;
		
		// enable moving along path
		if (counters[42] == 0)
			counters[42] = 1;
		if (20 == attrs[3])
		{
			counters[4] -= from.counters[8] + damage + counters[5] / 15;
		}
		else
			counters[4] -= from.counters[8] + damage;
		SwordUnit.enemyStruck = true;
		// At zero or below, the drop actor in counters[44] is moved here with chance counters[45],
		// but only if it is a Hero. State 20 keeps its state; its branch in think moves it to 25
		// when its animation goes idle.
		if (counters[4] <= 0)
		{
			SwordUnit.enemyKilled = true;
			SwordUnit.newKills++;
			if (GameMath.rollChance(counters[45]))
			{
				Actor actor = Game.findActor(counters[44]);
				if (actor instanceof Hero)
				{
					Hero drop = (Hero) Game.resolveActor(actor);
					drop.setPosition(attrs[8], attrs[9]);
				}
			}
			
			if (attrs[3] != 20)
			{
				setState((short) 12);
				setFlag(16384);
			}
		}
		
		// A hit more than 5 ticks after the last one refills the pool from counters[19]. With a
		// pool of 30 and attacker power 10, three quick hits leave 20, 10 and 0, and the third hit
		// gives state 15 unless the state is 12, 17, 18 or 20.
		if (ticksSinceHit > 5)
		{
			counters[20] = counters[19];
		}
		ticksSinceHit = 0;
		
		counters[20] -= from.counters[8];
		if (counters[20] <= 0
				&& attrs[3] != 12
				&& attrs[3] != 17
				&& attrs[3] != 18
				&& attrs[3] != 20)
		{
			setState((short) 15);
		}
		
		// Keyed by attrs[49], the same id getTargetId returns.
		SceneController.showEnemyHealthBar(attrs[49],
				counters[4], counters[5]);
		return true;
	}
	
	/**
	 * A request for 13, 14 or 15 while already in 15 stays 15. Callers that pass 4 + randomAction
	 * have already evaluated it, so the clear on leaving state 1 does not change the chosen state.
	 * Entering state 10 ends patrol mode. In water, the effect is 6 for states 1 and 2 and 7 for
	 * every other state.
	 */
	@Override
	public void setState(short newState)
	{
		if (((newState == 13)
			|| (newState == 14)
			|| (newState == 15))
			&& (attrs[3] == 15))
		{
			newState = 15;
		}

		prevState = attrs[3];

		// set new state
		attrs[3] = newState;
		stateTimer = 0;
		syncMoveType();
		syncDirection();
		
		switch (prevState)
		{
			case 1:
				randomAction = 0;
				break;
		}// end
		
		switch (attrs[3])
		{
			default:
				break;
			case 10:
				counters[42] = 1;
				break;
		}
		
		onStateChanged();
		
		// Read after onStateChanged has swapped the action; every move call in think uses this
		// step for both axes.
		counters[2] = (short) getMoveStep();

		// Set effect
		if (inWater)
		{
			boolean idleOrWalking = false;
			switch (attrs[3])
			{
				case 1:
				case 2:
					idleOrWalking = true;
					break;
			}

			if (idleOrWalking)
				setEffect(0, Game.effectLayer, (short) 6,
						attrs[8], attrs[9], (byte) -1);
			else
				setEffect(0, Game.effectLayer, (short) 7,
						attrs[8], attrs[9], (byte) -1);
		}
	}
	
	/**
	 * Returns null; this actor draws through its animation in render.
	 */
	@Override
	public byte[][] getFrames() 
	{
		return null;
	}

	// Frame index for each state
	public static final short[][] actionFrames =
	{
		{ 0 }, { 0 }, { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 6 }, { 7 }, { 8 },
		{ 9 }, { }, { 11 }, { 12 }, { 13 }, { 14 }, { 17 }, { 15 }, { 16 },
		{ 17 }, { 18 }, { }, { 20 }, { 21 }, { 22 }, { 24 }, { 26 }, { 27 },
		{ 28 }, { 29 }, { 30 }, { 31 }, { 32 }, { 33 }, { 34 }
	};
	/**
	 * Copies spawn attributes into counters: health counters[4] with max counters[5], stagger pool
	 * counters[20] with cap counters[19], and power counters[8] from attrs[26]. Hard mode doubles
	 * health and stagger, so 1500 becomes 3000; the short cast wraps above 16383.
	 */
	@Override
	public void init()
	{
		counters = new short[46];
		
		dir = attrs[15];
		moveType = attrs[16];

		counters[8] = attrs[26];
		
		// Hard mode
		// hp is doubled
		if (Game.hardMode == true)
		{
			counters[4] = (short) (attrs[25] * 2);
			counters[5] = counters[4];
			counters[20] = (short) (attrs[28] * 2);
			counters[19] = counters[20];
		} // end
		else
		{
			// Normal mode
			counters[4] = attrs[25];
			counters[5] = counters[4];
			counters[20] = attrs[28];
			counters[19] = counters[20];
		}

		counters[21] = attrs[29];
		counters[22] = attrs[30];
		// Whatever attrs[29] and attrs[30] hold, the down detection box is 600 by 200.
		counters[21] = 600;
		counters[22] = 200;
		
		// Detection box width and height pairs for think: 23/24 up, 25/26 jump, 27/28 right, 29/30
		// left and 31/32 spin.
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
		// Chance slots: 33 down, 34 right, 35 left, 36 up, 37 jump, 38 spin and 39 the state 9
		// follow-up roll.
		counters[33] = attrs[41];
		counters[36] = attrs[44];
		counters[37] = attrs[45];
		counters[34] = attrs[42];
		counters[35] = attrs[43];
		counters[18] = attrs[27];
		counters[38] = attrs[46];
		counters[39] = attrs[47];
		
		// Combat start state, then the drop actor id and its chance, used by setAttrs, think and
		// takeHit.
		counters[43] = attrs[48];
		counters[44] = attrs[21];
		counters[45] = attrs[22];
		
		upTimer = -1;
		downTimer = -1;
		leftTimer = -1;
		rightTimer = -1;
		jumpTimer = -1;
		dodgeTimer = -1;
		spinTimer = -1;
		
		// Id
		setLockId(Game.effectLayer);
	}

	/**
	 * Loads the first action from actionFrames for the new state; state 100 keeps its current
	 * action. Rows 11 and 21 are empty and no state above 34 has a row, so those states throw an
	 * index exception, which is caught and printed, and the previous action stays.
	 */
	@Override
	public void onStateChanged()
	{
		if (attrs[3] != 100)
		{
			try
			{
				super.setAction(actionFrames[attrs[3]][0]);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Handles states 12 and 25. On its first tick it rolls the drop with attrs[22] and attrs[21],
	 * the values init copied to counters[45] and counters[44]. Once the animation is idle, setting
	 * flag 8192 makes canBeHit false, makes takeHit return false and stops render drawing the
	 * overlays.
	 */
	@Override
	public void onState8()
	{
		stateTimer++;
		if (stateTimer == 1)
		{
			if (GameMath.rollChance(attrs[22]))
			{
				Actor actor = Game.findActor(attrs[21]);
				if (actor instanceof Hero)
				{
					Hero drop = (Hero) Game.resolveActor(actor);
					drop.setPosition(attrs[8], attrs[9]);
				}
			}
		}// end if stateTimer == 1
		
		if (isIdle())
		{
			setFlag(8192);
			clearFlag(16);
			clearFlag(8);
		}
		
		move(attrs[15], counters[2], counters[2]);
	}
	
	/**
	 * Returns false on every path. In patrol mode it takes one route step per call. In combat mode
	 * it does nothing while activate() returns true; otherwise it selects an action, sets facing,
	 * runs the state switch, applies the animation skip and checks for water, in that order.
	 */
	@Override
	public boolean think()
	{
		if (counters[42] == 0)
		{
			if (counters[42] != 1)
			{
				short[][] offsets = Levels.patrolMoves;
			
				// Each step adds the (x, y) pair at index point of the Levels.patrolMoves row to
				// the position; a row of 8 shorts holds 4 pairs.
				short id = patrolRoute[counters[40]][0];
				short point = patrolRoute[counters[40]][3];
				int x = this.attrs[8] + offsets[id][point << 1];
				// Positions at or beyond a map edge are pulled half a tile inside: with 16-pixel
				// tiles, x of -3 becomes 8 and x at the pixel width becomes width - 8.
				int y = this.attrs[9] + offsets[id][(point << 1) + 1];
				
				if (x <= 0)
					x = Game.map.getTileWidth() >> 1;
				else if (x >= Game.map.getPixelWidth())
					x = Game.map.getPixelWidth() - (Game.map.getTileWidth() >> 1);
				if (y <= 0)
					y = Game.map.getTileHeight() >> 1;
				else if (y >= Game.map.getPixelHeight())
					y = Game.map.getPixelHeight() - (Game.map.getTileHeight() >> 1);
			
				setPosition((short) x, (short) y);
			
				// Increase point of this array
				patrolRoute[counters[40]][3]++;
			
			// Check if has been looped or not
				if (patrolRoute[counters[40]][3] >= offsets[patrolRoute[counters[40]][0]].length / 2)
				{
					// A loop ends when point reaches the pair count. Point restarts at 1, so pair
					// 0 is never applied: with 4 pairs, each loop uses pairs 1, 2 and 3.
					patrolRoute[counters[40]][2]++;
				
				// Check for loop number
					if (patrolRoute[counters[40]][2] < patrolRoute[counters[40]][1])
					{
						patrolRoute[counters[40]][3] = 1;
					}
					else
					{
						// After counters[1] loops the next row starts, with its loop counter reset
						// and its frame shown.
						counters[40]++;
					
						if (counters[40] < patrolRoute.length)
						{
							patrolRoute[counters[40]][2] = 0;
						
							// reset frame
							setAction(patrolRoute[counters[40]][4]);
						}
						else
						{
							// After the last segment, counters[41] of -1 replays the route
							// forever, and a value above patrolLoops + 1 replays it and counts the
							// pass. Any other value ends patrol and enters the combat start state.
							if (counters[41] == -1)
							{
								counters[40] = 0;
								for (int z=0; z<patrolRoute.length; ++z)
								{
									for (int k=0; k<patrolRoute[0].length; ++k)
									{
										patrolRoute[z][2] = 0;
										patrolRoute[z][3] = 1;
									}
								}
							
							}
							else if (counters[41] > (patrolLoops + 1))
							{
								counters[40] = 0;
								for (int z=0; z<patrolRoute.length; ++z)
								{
									for (int k=0; k<patrolRoute[0].length; ++k)
									{
										patrolRoute[z][2] = 0;
										patrolRoute[z][3] = 1;
									}
								}
							
								patrolLoops++;
								return false;
							}
							else
							{
								// call attack state
								counters[42] = 1;
								setState(counters[43]);
							}
						}
					}
				}// end check of number of loop
			}
		}
		else
		{
			// A true activate() skips the whole combat step, including the stateTimer and
			// ticksSinceHit counts.
			if (!activate())
			{
				stateTimer++;
				ticksSinceHit++;

				actionCode = 0;

				// measure the distance between two position
				int distance = GameMath.integerSqrt(
						Math.abs((attrs[8] - Game.player.attrs[8])
								* (attrs[8] - Game.player.attrs[8])
						+ (attrs[9] - Game.player.attrs[9])
								* (attrs[9] - Game.player.attrs[9])));
				// Close range below means distance <= 16 and yDist <= 4: a player 12 pixels away
				// on the same row counts, one 5 rows up does not.
				int yDist = Math.abs(attrs[9] - Game.player.attrs[9]);

				// outside of the frame
				if (!GameMath.isInsideFrame(attrs[8], attrs[9],
						new short[]{ (short)(Game.viewRect[0] - 10), Game.viewRect[1], (short)(Game.viewRect[2] + 10), Game.viewRect[3] }))
				{
					// Off screen, where the view is widened by 10 on each side, only downTimer
					// runs. If the first rollPercent(80) passes, an attack code is chosen; else a
					// second one picks a move code; else the code is 18. A wall 16 pixels to
					// either side sets code 2 first, and a matching attackDirection replaces it.
					upTimer = -1;
					leftTimer = -1;
					rightTimer = -1;
					jumpTimer = -1;
					spinTimer = -1;
					dodgeTimer = -1;

					if (downTimer < 0)
					{
						downTimer = 15;
					}// end
					else if (downTimer >= 0)
					{
						downTimer--;
					}// end

					if (GameMath.rollPercent(80))
					{
						if (Game.map
								.isBlocked(attrs[8] + 16, attrs[9])
							|| Game.map
								.isBlocked(attrs[8] - 16, attrs[9]))
							actionCode = 2;
						switch (attackDirection)
						{
						case 0:
							actionCode = 11;
							break;
						case 1:
							actionCode = 12;
							break;
						case 2:
							actionCode = 9;
							break;
						case 3:
							actionCode = 10;
							break;
						case 4:
							actionCode = 13;
							break;
						case 5:
							actionCode = 14;
							break;
						case 6:
							actionCode = 15;
							break;
						case 7:
							actionCode = 16;
							break;
						}
					} // end
					else if (GameMath.rollPercent(80))
					{
						switch (attackDirection)
						{
						case 0:
							actionCode = 3;
							break;
						case 1:
							actionCode = 4;
							break;
						case 2:
							actionCode = 1;
							break;
						case 3:
							actionCode = 2;
							break;
						case 4:
							actionCode = 5;
							break;
						case 5:
							actionCode = 6;
							break;
						case 6:
							actionCode = 7;
							break;
						case 7:
							actionCode = 8;
							break;
						}
					}// end
					else
					{
						actionCode = 18;
					}// end
				}// end if outside frame
				else if (downTimer >= 0 && upTimer < 0 && leftTimer < 0 && rightTimer < 0
						&& jumpTimer < 0 && spinTimer < 0 && dodgeTimer < 0
						|| GameMath.rectsOverlap(
								new short[]{ (short)(Game.player.attrs[8] - 5), (short)(Game.player.attrs[9] - 20),
										(short)(Game.player.attrs[8] + 5), Game.player.attrs[9] },
								new short[]{ (short)(attrs[8] - counters[21] / 2), (short)(attrs[9] - counters[22] / 2),
										(short)(attrs[8] + counters[21] / 2), (short)(attrs[9] + counters[22] / 2) })
						&& GameMath.rollChance(counters[33])
						&& upTimer < 0 && leftTimer < 0 && rightTimer < 0
						&& jumpTimer < 0 && spinTimer < 0 && dodgeTimer < 0)
				{
					// The branch runs when downTimer is counting with every other timer idle, or
					// when several tests hold together. The player's 10-by-20 box (x ± 5, from y -
					// 20 to y) must overlap a counters[21]-by-counters[22] box centred here, the
					// counters[33] roll must pass, and all other timers must be idle. Because &&
					// binds tighter than ||, the roll applies only to that second path. Later
					// branches repeat this shape.
					if (distance <= 16 && yDist <= 4)
					{
						downTimer = -1;
						upTimer = -1;
						leftTimer = -1;
						rightTimer = -1;
						dodgeTimer = -1;
						spinTimer = -1;

						if (jumpTimer < 0)
						{
							jumpTimer = 1;
						}
						else if (jumpTimer >= 0)
						{
							jumpTimer--;
						}

						actionCode = 18;
						randomAction = GameMath.randomInt(3);
					}// end
					else
					{
						upTimer = -1;
						leftTimer = -1;
						rightTimer = -1;
						jumpTimer = -1;
						spinTimer = -1;
						dodgeTimer = -1;
						// A start of 15 keeps this branch running for 17 ticks: the tick that sets
						// 15, fifteen ticks down to 0, and the tick that takes 0 to -1.
						if (downTimer < 0)
						{
							downTimer = 15;
						}// end
						else if (downTimer >= 0)
						{
							downTimer--;
						}// end

						switch (attackDirection)
						{
						case 0:
							actionCode = 3;
							break;
						case 1:
							actionCode = 4;
							break;
						case 2:
							actionCode = 1;
							break;
						case 3:
							actionCode = 2;
							break;
						case 4:
							actionCode = 5;
							break;
						case 5:
							actionCode = 6;
							break;
						case 6:
							actionCode = 7;
							break;
						case 7:
							actionCode = 8;
							break;
						}
					}// end
				}// end if check down
				else if (upTimer >= 0 && downTimer < 0 && leftTimer < 0 && rightTimer < 0
						&& jumpTimer < 0 && spinTimer < 0 && dodgeTimer < 0
						|| GameMath.rectsOverlap(
								new short[]{ (short)(Game.player.attrs[8] - 5), (short)(Game.player.attrs[9] - 20),
										(short)(Game.player.attrs[8] + 5), Game.player.attrs[9] },
								new short[]{ (short)(attrs[8] - counters[23] / 2), (short)(attrs[9] - counters[24] / 2),
										(short)(attrs[8] + counters[23] / 2), (short)(attrs[9] + counters[24] / 2) })
						&& GameMath.rollChance(counters[36])
						&& downTimer < 0 && leftTimer < 0 && rightTimer < 0
						&& jumpTimer < 0 && spinTimer < 0 && dodgeTimer < 0)
				{
					downTimer = -1;
					leftTimer = -1;
					rightTimer = -1;
					jumpTimer = -1;
					dodgeTimer = -1;
					spinTimer = -1;

					if (upTimer < 0)
					{
						// chargeCount restarts with each new up run.
						chargeCount = 0;
						upTimer = 15;
					}// end
					else if (upTimer >= 0)
					{
						upTimer--;
					}// end

					switch (attackDirection)
					{
					case 0:
						actionCode = 3;
						break;
					case 1:
						actionCode = 4;
						break;
					case 2:
						actionCode = 1;
						break;
					case 3:
						actionCode = 2;
						break;
					case 4:
						actionCode = 5;
						break;
					case 5:
						actionCode = 6;
						break;
					case 6:
						actionCode = 7;
						break;
					case 7:
						actionCode = 8;
						break;
					}
					chargeCount++;
				}// end if check up
				else if (jumpTimer >= 0 && upTimer < 0 && leftTimer < 0 && rightTimer < 0
						&& downTimer < 0 && spinTimer < 0 && dodgeTimer < 0
						|| GameMath.rectsOverlap(
								new short[]{ (short)(Game.player.attrs[8] - 5), (short)(Game.player.attrs[9] - 20),
										(short)(Game.player.attrs[8] + 5), Game.player.attrs[9] },
								new short[]{ (short)(attrs[8] - counters[25] / 2), (short)(attrs[9] - counters[26] / 2),
										(short)(attrs[8] + counters[25] / 2), (short)(attrs[9] + counters[26] / 2) })
						&& GameMath.rollChance(counters[37])
						&& upTimer < 0 && leftTimer < 0 && rightTimer < 0
						&& downTimer < 0 && spinTimer < 0 && dodgeTimer < 0)
				{
					// Close to the player, this branch starts an up run and leaves actionCode at
					// 0; farther away a jump run starting at 5 gives code 18 with a fresh
					// randomAction.
					if (distance <= 16 && yDist <= 4)
					{
						downTimer = -1;
						leftTimer = -1;
						rightTimer = -1;
						jumpTimer = -1;
						dodgeTimer = -1;
						spinTimer = -1;

						if (upTimer < 0)
						{
							chargeCount = 0;
							upTimer = 15;
						}// end
						else if (upTimer >= 0)
						{
							upTimer--;
						}// end
					}
					else
					{
						downTimer = -1;
						upTimer = -1;
						leftTimer = -1;
						rightTimer = -1;
						dodgeTimer = -1;
						spinTimer = -1;

						if (jumpTimer < 0)
						{
							jumpTimer = 5;
						}
						else if (jumpTimer >= 0)
						{
							jumpTimer--;
						}

						actionCode = 18;
						randomAction = GameMath.randomInt(3);
					}
				}// end if check jump
				else if (rightTimer >= 0 && upTimer < 0 && leftTimer < 0 && jumpTimer < 0
						&& downTimer < 0 && spinTimer < 0 && dodgeTimer < 0
						|| GameMath.rectsOverlap(
								new short[]{ (short)(Game.player.attrs[8] - 5), (short)(Game.player.attrs[9] - 20),
										(short)(Game.player.attrs[8] + 5), Game.player.attrs[9] },
								new short[]{ (short)(attrs[8] - counters[27] / 2), (short)(attrs[9] - counters[28] / 2),
										(short)(attrs[8] + counters[27] / 2), (short)(attrs[9] + counters[28] / 2) })
						&& GameMath.rollChance(counters[34])
						&& upTimer < 0 && leftTimer < 0 && jumpTimer < 0
						&& downTimer < 0 && spinTimer < 0 && dodgeTimer < 0)
				{
					downTimer = -1;
					upTimer = -1;
					leftTimer = -1;
					jumpTimer = -1;
					dodgeTimer = -1;
					spinTimer = -1;

					if (rightTimer < 0)
					{
						rightTimer = 5;
					}// end
					else if (rightTimer >= 0)
					{
						rightTimer--;
					}// end

					// Code 17 sends states 1 through 6 into state 8.
					actionCode = 17;
				}// end if check right
				else if (leftTimer >= 0 && upTimer < 0 && rightTimer < 0 && jumpTimer < 0
						&& downTimer < 0 && spinTimer < 0 && dodgeTimer < 0
						|| GameMath.rectsOverlap(
								new short[]{ (short)(Game.player.attrs[8] - 5), (short)(Game.player.attrs[9] - 20),
										(short)(Game.player.attrs[8] + 5), Game.player.attrs[9] },
								new short[]{ (short)(attrs[8] - counters[29] / 2), (short)(attrs[9] - counters[30] / 2),
										(short)(attrs[8] + counters[29] / 2), (short)(attrs[9] + counters[30] / 2) })
						&& GameMath.rollChance(counters[35])
						&& upTimer < 0 && rightTimer < 0 && jumpTimer < 0
						&& downTimer < 0 && spinTimer < 0 && dodgeTimer < 0)
				{
					// Close range gives a jump run and code 18, as in the down branch; farther
					// away a left run starting at 15 picks an attack code from attackDirection.
					if (distance <= 16 && yDist <= 4)
					{
						downTimer = -1;
						upTimer = -1;
						leftTimer = -1;
						rightTimer = -1;
						dodgeTimer = -1;
						spinTimer = -1;

						if (jumpTimer < 0)
						{
							jumpTimer = 1;
						}
						else if (jumpTimer >= 0)
						{
							jumpTimer--;
						}

						actionCode = 18;
						randomAction = GameMath.randomInt(3);
					}
					else
					{
						downTimer = -1;
						upTimer = -1;
						jumpTimer = -1;
						rightTimer = -1;
						dodgeTimer = -1;
						spinTimer = -1;

						if (leftTimer < 0)
						{
							leftTimer = 15;
						}// end
						else if (leftTimer >= 0)
						{
							leftTimer--;
						}// end

						switch (attackDirection)
						{
						case 0:
							actionCode = 11;
							break;
						case 1:
							actionCode = 12;
							break;
						case 2:
							actionCode = 9;
							break;
						case 3:
							actionCode = 10;
							break;
						case 4:
							actionCode = 13;
							break;
						case 5:
							actionCode = 14;
							break;
						case 6:
							actionCode = 15;
							break;
						case 7:
							actionCode = 16;
							break;
						}
					}
				}// end if check left
				else if (spinTimer >= 0 && upTimer < 0 && leftTimer < 0 && jumpTimer < 0
						&& downTimer < 0 && rightTimer < 0 && dodgeTimer < 0
						|| GameMath.rectsOverlap(
								new short[]{ (short)(Game.player.attrs[8] - 5), (short)(Game.player.attrs[9] - 20),
										(short)(Game.player.attrs[8] + 5), Game.player.attrs[9] },
								new short[]{ (short)(attrs[8] - counters[31] / 2), (short)(attrs[9] - counters[32] / 2),
										(short)(attrs[8] + counters[31] / 2), (short)(attrs[9] + counters[32] / 2) })
						&& GameMath.rollChance(counters[38])
						&& upTimer < 0 && leftTimer < 0 && jumpTimer < 0
						&& downTimer < 0 && rightTimer < 0 && dodgeTimer < 0)
				{
					downTimer = -1;
					upTimer = -1;
					leftTimer = -1;
					jumpTimer = -1;
					dodgeTimer = -1;
					rightTimer = -1;

					if (spinTimer < 0)
					{
						spinTimer = 5;
					}// end
					else if (spinTimer >= 0)
					{
						spinTimer--;
					}// end

					// Code 19 sends states 1 through 6 into state 24.
					actionCode = 19;
				}// end if check spin
				else if (distance <= 16 && yDist <= 4)
				{
					// Close to the player with no detection branch taken, an up run starts and
					// actionCode stays 0.
					downTimer = -1;
					leftTimer = -1;
					rightTimer = -1;
					jumpTimer = -1;
					dodgeTimer = -1;
					spinTimer = -1;

					if (upTimer < 0)
					{
						chargeCount = 0;
						upTimer = 15;
					}// end
					else if (upTimer >= 0)
					{
						upTimer--;
					}// end
				}// end if collide with player
				else
				{
					// With nothing detected, a dodge run starts at 2. While it is 0 or more, every
					// detection path fails its idle-timer test, so the next three ticks (2 to 1, 1
					// to 0, 0 to -1) only check off-screen and close range.
					downTimer = -1;
					upTimer = -1;
					leftTimer = -1;
					jumpTimer = -1;
					spinTimer = -1;
					rightTimer = -1;

					if (dodgeTimer < 0)
					{
						dodgeTimer = 2;
					}
					else if (dodgeTimer >= 0)
					{
						dodgeTimer--;
					}

					actionCode = 0;
				}// end else check motion

				// ===========================================
				// Solving alignment and checking
				// ===========================================
				switch (attrs[3])
				{
					// States 6, 15, 16, 17, 18 and 22 keep their facing. For the rest, codes 1-8
					// and 9-16 both map in order to dir 2, 3, 0, 1, 4, 5, 6, 7, while codes 0 and
					// 17-19 leave dir unchanged.
					case 6:
					case 15:
					case 16:
					case 17:
					case 18:
					case 22:
						break;
					default:
						facingOpposite = false;
						switch (actionCode)
						{
							case 1:
							case 9:
								dir = 2;
								break;
							case 2:
							case 10:
								dir = 3;
								break;
							case 3:
							case 11:
								dir = 0;
								break;
							case 4:
							case 12:
								dir = 1;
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
						}// end

						// Opposite pairs checked against attrs[15] are 2/3, 0/1, 4/7 and 5/6.
						if (dir == 2 && attrs[15] == 3)
							facingOpposite = true;
						else if (dir == 3 && attrs[15] == 2)
							facingOpposite = true;
						else if (dir == 0 && attrs[15] == 1)
							facingOpposite = true;
						else if (dir == 1 && attrs[15] == 0)
							facingOpposite = true;
						else if (dir == 4 && attrs[15] == 7)
							facingOpposite = true;
						else if (dir == 7 && attrs[15] == 4)
							facingOpposite = true;
						else if (dir == 5 && attrs[15] == 6)
							facingOpposite = true;
						else if (dir == 6 && attrs[15] == 5)
							facingOpposite = true;
						break;
				}// end switch
				
				/*
				 * Behavior depending on state
				 */
				if (isAnimDone())
				{
					nudgeByPush();
				}
	
                switch (attrs[3])
				{
					default:
						break;
					// States 0 and 23 only wait more than 40 ticks before returning to idle.
					case 0:
						if (stateTimer > 40)
							setState((short) 1);
						break;
					// idle state
					case 1:
						switch (actionCode)
						{
							case 0:
								// Idle for over 40 ticks with code 0: 70% of the time the actor
								// walks (state 2), otherwise it enters state 23.
								if (stateTimer > 40)
								{
								if (GameMath.rollPercent(70))
									setState((short) 2);
								else
									setState((short) 23);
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
								// A move code first turns the actor toward dir; walking starts
								// only on a tick when attrs[15] already equals dir.
								if (attrs[15] != dir)
								{
									syncMoveType();
									syncDirection();
								}
								else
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
								setState((short) (4 + randomAction));
								break;
							case 19:
								setState((short) 24);
								break;
						}
						break;
					// walking state
					case 2:
						onState1();
						break;
					// State 3 returns to idle when facing opposite or given code 0; move and
					// attack codes turn it toward dir and keep it moving.
					case 3:
						if (facingOpposite)
						{
							setState((short) 1);
						}
						else
						{
							switch (actionCode)
							{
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
								if (attrs[15] != dir)
								{
									syncMoveType();
									syncDirection();
								}
								move(attrs[15], counters[2],
										counters[2]);
								break;
							case 9:
							case 10:
							case 11:
							case 12:
							case 13:
							case 14:
							case 15:
							case 16:
								if (attrs[15] != dir)
								{
									syncMoveType();
									syncDirection();
								}
								move(attrs[15], counters[2],
										counters[2]);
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
							}// end
						}// end action code
						break;
					case 4:
					case 5:
					case 6:
						// States 4 to 6 face by the flip flag, move, and strike on the attack
						// frame. They follow the next code only once the animation is idle, except
						// codes 17 and 19, which switch at once.
						dir = toBit(attrs[16]);
						syncDirection();

						move(attrs[15], counters[2], counters[2]);

						if (isAnimDone())
						{
							attackPlayer();
						}
						
						switch (actionCode)
						{
							case 0:// do nothing
								if (isIdle())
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
								if (isIdle())
									setState((short) 2);

								if (attrs[15] != dir)
								{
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
								if (isIdle())
									setState((short) 3);

								if (attrs[15] != dir)
								{
									syncMoveType();
									syncDirection();
								}
								break;
							case 17:
								setState((short) 8);
								break;
							case 18:
								if (isIdle())
									setState((short) 1);
								break;
							case 19:
								setState((short) 24);
								break;
						}// end
						break;
					case 7:
						if (isIdle())
							setState((short) 1);
						move(attrs[15], counters[2], counters[2]);
						if (isAnimDone())
						{
							attackPlayer();
						}
						break;
					case 8:
						if (isIdle())
							setState((short) 1);
						move(attrs[15], counters[2], counters[2]);
						if (isAnimDone())
						{
							attackPlayer();
						}
						break;
					case 9:
						// The angle is split into 32-wide sectors from 16 to 240, with all other
						// angles in the final case. Each sector sets dir to 1 or 0 from getDir of
						// one of the eight directions.
						short targetX = Game.player.attrs[8];// store tx
						short targetY = Game.player.attrs[9];// store ty
						
						// Align using 8 direction navigator
						int angle = GameMath.atan2Angle(targetX - attrs[8], targetY - attrs[9]);
						
						if (16 < angle && angle <= 48)
						{
							dir = getDir((short) 7) == 0 ? (short) 1 : (short) 0;
						}
						else if (48 < angle && angle <= 80)
						{
							dir = getDir((short) 3) == 0 ? (short) 1 : (short) 0;
						}
						else if (80 < angle && angle <= 112)
						{
							dir = getDir((short) 6) == 0 ? (short) 1 : (short) 0;
						}
						else if (112 < angle && angle <= 144)
						{
							dir = getDir((short) 0) == 0 ? (short) 1 : (short) 0;
						}
						else if (144 < angle && angle <= 176)
						{
							dir = getDir((short) 4) == 0 ? (short) 1 : (short) 0;
						}
						else if (176 < angle && angle <= 208)
						{
							dir = getDir((short) 2) == 0 ? (short) 1 : (short) 0;
						}
						else if (208 < angle && angle <= 240)
						{
							dir = getDir((short) 5) == 0 ? (short) 1 : (short) 0;
						}
						else
						{
							dir = getDir((short) 1) == 0 ? (short) 1 : (short) 0;
						}
						syncDirection();
						
						// When idle, a passed counters[39] roll tries states 4, 5 and 8 at 30%
						// each in turn; 4 and 5 need a jump chance, and 8 needs a right chance. If
						// all three fail the actor stays in state 9, while a failed counters[39]
						// roll returns it to idle.
						if (isIdle())
							if (GameMath.rollChance(counters[39]))
							{
								if (GameMath.rollPercent(30) && counters[37] != 0)
									setState((short) 4);
								else if (GameMath.rollPercent(30) && counters[37] != 0)
									setState((short) 5);
								else if (GameMath.rollPercent(30) && counters[34] != 0)
									setState((short) 8);
							}
							else
								setState((short) 1);
						move(attrs[15], counters[2], counters[2]);
						spreadAttack();
						break;
					// State 10 ends after 30 ticks, or as soon as the player's grabbedId is -1,
					// setting this actor to state 1 and the player to state 0.
					case 10:
						if (stateTimer > 30
								|| Game.player.grabbedId == -1)
						{
							setState((short) 1);
							Game.player.setState((short) 0);
						}
						break;
					case 12:
					case 25:
						onState8();
						break;
					case 27:
						if (isIdle())
							setState((short) 1);
						move(attrs[15], counters[2], counters[2]);
						break;
					case 34:
						if (isIdle())
							setState((short) 1);
						move(attrs[15], counters[2], counters[2]);
						break;
					case 13:
						if (isIdle())
							setState((short) 1);
						move(attrs[15], counters[2], counters[2]);
						break;
					case 14:
						if (isIdle())
							setState((short) 1);
						move(attrs[15], counters[2], counters[2]);
						break;
					// States 15 and 16 strike other enemies through spreadAttack on each attack
					// frame and move to 22 once idle.
					case 15:
						if (isIdle())
						{
							setState((short) 22);
						}
						
						spreadAttack();
						
						move(attrs[15], counters[2], counters[2]);
						break;
					case 16:
						if (isIdle())
						{
							setState((short) 22);
						}
						
						spreadAttack();
						move(attrs[15], counters[2], counters[2]);
						break;
					// Entering state 10 from here also ends patrol mode, through setState.
					case 17:
					case 18:
						if (isIdle())
							setState((short) 10);
						break;
					case 19:
						if (isIdle())
						{
							setState((short) 22);
						}
						move(attrs[15], counters[2], counters[2]);
						
						if (isAnimDone())
						{
							getPush();
						}
						break;
					// takeHit left a state 20 actor in place, so its end is decided here: at idle,
					// health at or below zero gives state 25 and flag 16384; otherwise the state
					// becomes 22.
					case 20:
						if (isIdle())
						{
							if (counters[4] <= 0)
							{
								setState((short) 25);
								setFlag(16384);
							}
							else
								setState((short) 22);
						}// end if isIdle
						spreadAttack();
						move(attrs[15], counters[2], counters[2]);
						
						break;
					case 22:
						if (isIdle())
							setState((short) 1);
						break;
					case 23:
						if (stateTimer > 40)
							setState((short) 1);
						break;
					case 24:
						if (isAnimDone())
						{
							// With a bullet id in attrs[24], the shot starts at the hit box's left
							// edge and the actor's y, takes the distance from y to the hit box
							// top, and is flipped when attrs[16] is 1. Without an id the strike is
							// a melee attackPlayer.
							if (attrs[24] >= 0)
							{
								short hitLeft = getHitBox()[0];
								short hitTop = getHitBox()[1];
								
								BulletFactory.spawnTemplate("Enemy "
										+ attrs[1] + ": bulletID=" + attrs[24], 
										attrs[24], 
										attrs[16] == 1, 
										hitLeft, 
										attrs[9], 
										Math.abs(hitTop - attrs[9]),
										this);
							}
							else
							{
								attackPlayer();
							}
						}
						if (isIdle())
							setState((short) 1);
						break;
					// Moving
					case 100:
						onState100();
						break;
				} // end-- for switch framestate
				
				// Runs after the state switch, so a hit landed by attackPlayer on this tick is
				// seen here.
				if (isAnimDone())
				{
					if (!attackedThisTick)
						animPos[1] += getSkipTicks();
				}
				attackedThisTick = false;
				
				// Setting inside status tile
				if (Game.map.getCell((byte) 2, attrs[8], attrs[9])
						== 3)
				{
					// Cell value 3 on map layer 2 sets inWater; effect 6 is set only on the
					// entering tick, while outside water the effect call with 0 repeats every
					// tick.
					if (inWater == false)
					{
						marked = true;
						inWater = true;

						setEffect(0, Game.effectLayer, (short) 6,
								attrs[8], attrs[9],
								(byte) -1);
					} // end if check touch stat
				} // end
				else
				{
					marked = false;
					inWater = false;
					setEffect(0, Game.effectLayer, (short) 6,
							attrs[8],
							attrs[9], (byte) 0);
				}
			}
		}
		
		return false;
	}

	/**
	 * Walking state 2 stops to idle when facing opposite or given code 0 and walks toward dir on
	 * move codes. Other codes lead to the same states idle picks: 3, 8, 4 + randomAction and 24.
	 */
	@Override
	public void onState1() 
	{
		if (facingOpposite)
		{
			setState((short) 1);
		}// end facing opposite
		else
		{
			switch (actionCode)
			{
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
					if (attrs[15] != dir)
					{
						syncMoveType();
						syncDirection();
					}
					move(attrs[15], counters[2],
							counters[2]);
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
					setState((short) (4 + randomAction));
					break;
				case 19:
					setState((short) 24);
					break;
			}// end switch check action code				
		}// end else check facing opposite or not
	}// end onState1
	
	/**
	 * Draws the animation at (x, y), mirrored when attrs[16] is 1, adding messages, a lock icon 50
	 * above and a highlight 55 above while flag 8192 is clear. If max health is below 2500 (5000
	 * in hard mode, where init doubles it) and the state is 9, 12, 13 to 18 or 20, tutorialPending
	 * is cleared. Nothing is drawn without an animation.
	 */
	@Override
	public void render(Graphics g, int x, int y)
	{
		SpriteAnimation anim = getAnimation();

		if (anim != null)
		{
			anim.drawLayers(
					g,
					attrs[7],
					animPos[0],
					x,
					y,
					attrs[16] == 1);
			
			if (hasFlag(8192) != true)
			{
				// draw screen messages of Enemy
				drawMessages(g, x, y);

				drawLockIcon(g, x, y - 50);
				drawHighlight(g, x, y - 55);
			} // end if draw a flags
			
			// Show tutorial
			if (((counters[5] < 2500 && !Game.hardMode)
					|| (counters[5] < 5000 && Game.hardMode))
					&& (attrs[3] == 13
					|| attrs[3] == 14
					|| attrs[3] == 15
					|| attrs[3] == 16
					|| attrs[3] == 9
					|| attrs[3] == 12
					|| attrs[3] == 17
					|| attrs[3] == 18
					|| attrs[3] == 20))
			{
				// disable again
				if (Enemy2.tutorialPending)
					Enemy2.tutorialPending = false;
			}
		} // end if anim != null
	} // end render
	
	/**
	 * The same id takeHit passes to the enemy health bar.
	 */
	@Override
	public short getTargetId()
	{
		return attrs[49];
	}

	/**
	 * Moves toward (moveTargetX, moveTargetY) one axis at a time, x first. A smaller x gives
	 * direction 1 and a larger one gives 0; only with x equal does y choose 3 (below the target)
	 * or 2 (above it). At the target the choice is 1, and a failed move adds to moveBlockedCount.
	 */
	@Override
	public void onState100()
	{
		int targetDir = 0;
		// check horizontal alignment first
		if (attrs[8] < moveTargetX)
			targetDir = 1;
		else if (attrs[8] > moveTargetX)
			targetDir = 0;
		else if (attrs[9] < moveTargetY)
			targetDir = 3;
		else if (attrs[9] > moveTargetY)
			targetDir = 2;
		else
			targetDir = 1;

		if (targetDir != attrs[15])
		{
			setDirection((short) targetDir);
			moveType = getDir((short)targetDir);
			syncMoveType();
		}
		
		if (!move(attrs[15], 0, 0))
		{
			moveBlockedCount++;
		}
		
		// Trying disable overshooting
		switch (attrs[15])
		{
			// Snaps onto the target coordinate once posX or posY has passed it in the direction of
			// travel, so a large step ends exactly on the target.
			default:
				break;
			case 0:
				if (posX < moveTargetX)
					attrs[8] = moveTargetX;
				break;
			case 1:
				if (posX > moveTargetX)
					attrs[8] = moveTargetX;
				break;
			case 2:
				if (posY < moveTargetY)
					attrs[9] = moveTargetY;
				break;
			case 3:
				if (posY > moveTargetY)
					attrs[9] = moveTargetY;
				break;
		}
		
		// Finishes on reaching the target or once moveBlockedCount reaches 4: the actor goes idle,
		// faces moveEndDir, and if flag 2048 was set it is cleared and activeMoveCount is lowered.
		if (moveBlockedCount >= 4
			|| (attrs[8] == moveTargetX
				&& attrs[9] == moveTargetY))
		{
			setState((short)1);
			// restore direction
			setDirection(moveEndDir);
			moveType = getDir(moveEndDir);
			syncMoveType();
						
			if (hasFlag(2048))
			{
				clearFlag(2048);
				activeMoveCount--;
			}
		}
	}
}
