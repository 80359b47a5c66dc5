/*
 * Runs an Enemy subclass that follows the camera in x and the player's row in y while in state 0.
 * Near the player, it picks a route from patrolChoices and enters the patrol state 3. Every tick
 * think also calls attackPlayer, which on qualifying frames damages the player and, through
 * hitNeighbors, any hittable actor overlapping its hit box. Damage is accepted only from hit type
 * 9 and updates the static SwordUnit kill counters. setState applies only states 0, 2, 3, 5 and 6.
 */
package app.anim;

import gd.android.display.Graphics;

public final class ShooterMonster extends Enemy 
{   

    /**
     * Four (route index, chance) pairs read from attrs[27] to attrs[34] in init. A route index of
     * -1 means no route.
     */
    private int [] patrolChoices = new int [8];
    /**
     * Set by attackPlayer when the player was struck on the latest qualifying frame.
     */
    boolean playerHit = false;
                            
    /**
     * Hits each near, hittable actor whose collision box overlaps this actor's hit box, with zero
     * extra power. getHitBox is recomputed for every candidate.
     */
    private void hitNeighbors ()
    {
    Actor what;
    
    for (int i = 0; i < Game.actorCount; i++)
    {
        what = Game.actors[Game.actorIds[i]];
    
        if (what != null 
            && isNear (what)        
            && what.canBeHit ()
            && GameMath.rectsOverlap (getHitBox (), what.getCollisionBox ())
        )
        {
            what.takeHit (this, 0);
        }
    }
    }
    
    @Override
    public final void render (Graphics context, int x, int y)
    {
        super.render (context, x, y);
    }
    
    @Override
    public final void setState (short next)
    {
        // Any other value leaves the state unchanged. State 3 skips onStateChanged, so patrol
        // keeps the action that think set from the route.
        switch (next)
        {
            case 0:
            case 2:
            case 3:
            case 5:
            case 6:
                prevState = attrs[3];
                attrs[3] = next;
                stateTimer = 0;
                if (next != 3)
                {
                    onStateChanged ();
                }
                break;
            default:
                break;
        }
    }
    
    @Override
    public final boolean canBeHit ()
    {
        // Hittable only in state 0 and only when a collision box exists.
        return getCollisionBox () != null && attrs[3] == 0;
    }
    
    @Override
    public final boolean takeHit (Actor what, int attackPower)
    {
        boolean hit;
        
        // Only attackers whose hit type is 9 deal damage, and only while flag 8192 is clear. Every
        // other hit returns false with no effect.
        if ( 
             what.getHitType () == 9
             && !hasFlag (8192)     
        )
        {
                // Set to 1 on the first counted hit; think resets it to 0 when it picks a route.
                if ( counters[42] == 0 )
                {
                
                    counters[42] = 1;
                }
                // deduct life
                counters[4] -= what.counters[8] + attackPower;
            
                // Static SwordUnit flags record that an enemy was struck. A kill also sets
                // enemyKilled and adds to newKills.
                SwordUnit.enemyStruck = true;
                
                // For example, 10 life hit by an attacker with counters[8] of 6 and power 4
                // reaches 0, so the actor enters state 6 with flag 16384. Any remaining life gives
                // state 5 instead.
                if (counters[4] <= 0) 
                {
                    SwordUnit.enemyKilled = true;
                    
                    SwordUnit.newKills++;
                    setState ((short)6);
                    setFlag (16384);
                }
                else 
                {
                    setState ((short)5);
                }
                
                hit = true;
        }

        else {
                
                    hit=false;
         }

        return ( hit );
    }
    
    @Override
    public final byte[][] getFrames ()
    {        
        return null;
    }
    
    @Override
    public final void loadPatrol ()
    {
    }
    
    @Override
    public final void init ()
    {
        // Allocates 51 counters. counters[19] is the state 0 step, counters[20] and counters[22]
        // are the chances rolled in state 1, and counters[4] and counters[5] hold the current and
        // starting life.
        counters = new short[51];
        
        attrs[3] = 0;
        
        counters[19] = attrs[22]; // move step
        counters[20] = attrs[23]; // percent value
        counters[21] = attrs[24];
        counters[23] = attrs[26];
        
        counters[22] = attrs[25];
        counters[4] = attrs[21];
        counters[5] = counters[4];
        
        // Copies two slots per pass, so the four pairs take four passes.
        for (int i = 0; i < patrolChoices.length; i+=2)
        {
            patrolChoices[i] = attrs[27+i];
            patrolChoices[i + 1] = attrs[27+i+1];
        }
    }
    
    @Override
    public final void onStateChanged () 
    {
        if (attrs[3] != 100)
        { 
            // A state beyond shooterFrames' seven rows throws. The exception is caught and
            // printed, and the action is left unchanged.
            try {
            super.setAction(shooterFrames[attrs[3]][0]);
             }catch (Exception e) { e.printStackTrace (); }
        }
    }
    
    @Override
    public final void spreadAttack ()
    {
        Actor what;
            
        // On a qualifying frame, hits every other near actor with special flags that overlaps.
        // Each one gets hit state getHitType()+13 and this actor's facing as its move type.
        // hitNeighbors then runs as well.
        if (
            isAnimDone () 
            && checkFrame ()
        )
        {
            for (int i = 0; i < Game.actorCount; i++)
            {
                what = Game.actors[Game.actorIds[i]];
            
                if (
                    what != null
                    && what != this 
                    && isNear (what)
                    && what.hasSpecialFlags ()
                    && what.canBeHit ()
                    && GameMath.rectsOverlap (getHitBox (), what.getCollisionBox ())
                ) {
                    what.dir = greaterFlag (what.attrs[8], attrs[8]);
                    what.moveType = attrs[16];
                
                    what.setState ((short)(
                                            getHitType () + 13
                                          )); 
                    // The power passed is 5 minus counters[8]; for example, counters[8] of 8 gives
                    // -3.
                    what.takeHit (this, -(counters[8] - 5));
                }   
            }

            hitNeighbors ();
                
        }
    }
    
    @Override
    public final void onState6 ()
    {
        // Used for state 5: the actor returns to state 0 once the animation is idle.
        if (isIdle ())
        {
          setState ((short)0);
        }
    }
    
    
    @Override
    public final void attackPlayer ()
    {                   
        // Called every tick, but acts only on a done animation tick that passes checkFrame.
        if (
            isAnimDone () 
            && checkFrame ()
        )
        {
            
            playerHit = false;
            
            if (
                Game.player != null
                && Game.player.canBeHit () 
                && isNear (Game.player)
                && GameMath.rectsOverlap (getHitBox (), Game.player.getCollisionBox ())
            ) {
                Game.player.dir = greaterFlag (Game.player.attrs[8], attrs[8]);
                
                // The player's move type is set opposite to this actor's facing: an attrs[16] of 0
                // gives 1, and any other value gives 0.
                Game.player.moveType = (short)(attrs[16] == 0? 1 : 0); 
               
                Game.player.setState ((short)(
                                        getHitType () + 23
                                      ));
                
                // Damage follows the frame's hit power: power 1 adds 0 and power 3 adds (3-1)*20 =
                // 40. Powers above 2 also shake the screen.
                int part = Game.animations[attrs[6]].getHitPower (
                                            attrs[7], animPos[0]);
                
                Game.player.takeHit (this, (part-1) * 20);
                
                if ( part > 2)
                {
                    Game.shakeScreen (1, 400);
                }
                
                playerHit = true;
            }
            
            // Neighbors are hit whether or not the player was.
            hitNeighbors ();
            
        }   
    }
    
    @Override
    public final void onState8 ()
    {
        // Used for state 6. It adds a timer tick on top of think's. Once idle it sets 8192 and
        // clears 16 and 8, and it moves by counters[2] on every tick.
        stateTimer++;
        
        if (isIdle ())
        {
            setFlag (8192);
            clearFlag (16);
            clearFlag (8);
        }
        
        move (attrs[15], counters[2], counters[2]);
    }
    
    @Override
    public final boolean think ()
    {
        boolean done = false;
        
        if (activate ()) return (false);
        
        stateTimer++;
        
        if (isAnimDone ()) 
        {
            nudgeByPush ();
        }
            
        // Every tick, in every state, starts with a move of getMoveStep in x and 0 in y, passing
        // -1 as the direction.
        move (-1, (short) getMoveStep (), 0);
        
        int diffX;
        int diffY;
        
        // Runs before the switch, so attacks are checked in every state.
        attackPlayer ();
        
        switch (attrs[3])
        {
            case 0:
                // follow the view horizontally
                diffX = attrs[8] - Game.cameraX;
                if ( diffX > 0 ) move (-1, -counters[19], 0);
                else if ( diffX < 0 ) move (-1, counters[19], 0);
                
                // move to the player's row
                diffY = attrs[9] - Game.player.attrs[9];
                
                // Row gaps of 5 or less are ignored. With y 120 and a player y of 100, diffY is
                // 20, so the actor moves by -counters[19] in y.
                if (java.lang.Math.abs (diffY) > 5)
                {
                    if ( diffY > 0 ) move (-1, 0, -counters[19]);
                    else move (-1, 0, counters[19]);
                }
                
                // Near the player and within 2 units of cameraX, the pairs are rolled in order and
                // the first success picks the route. If none succeeds, the actor stays in state 0
                // and tries again next tick.
                if ( 
                    isNear (Game.player)
                    && java.lang.Math.abs (diffX) < 3
                )
                {
                    for (int i = 0; i < patrolChoices.length; i += 2)
                    {
                        if (  GameMath.rollChance ( patrolChoices[i+1] ))
                        {
                            
                            attrs[23] = (short)patrolChoices[i];
                        
                            if ( attrs[23] != -1 )
                            {                        
                                // Builds a five-column route: columns 0 and 1 come from the table,
                                // column 2 starts at 0, column 3 at 1, and column 4 takes the
                                // table's third value, which also sets the first action.
                                short[][][] routeTable = Levels.patrolRoutes;
                            
                                patrolRoute = new short[routeTable[attrs[23]].length][5];
                                
                                for (int u = 0; u < patrolRoute.length; u++ )
                                for (int o = 0; o < patrolRoute[0].length; o++ )
                                {
                                    patrolRoute[u][0] = routeTable[attrs[23]][u][0];
                                    patrolRoute[u][1] = routeTable[attrs[23]][u][1];
                                    patrolRoute[u][2] = 0;
                                    patrolRoute[u][3] = 1;
                                    patrolRoute[u][4] = routeTable[attrs[23]][u][2];
                                }
                                
                                setAction (patrolRoute[0][4]);
                                
                                counters[42] = 0;
                            
                            }
                            
                            else {
                            
                            counters[42] = 1;
                            
                            setState (counters[43]);
                            }
                            
                            counters[42] = 0;
                        
                            counters[41] = 0;
                            counters[40] = 0;
                            
                            // Both branches end in state 3 with counters 40 to 42 cleared, and
                            // break leaves the choice loop after the first success.
                            setState ((short)3);
                            break;
                        }
                    }
                }
            break;
            case 1:
            
                // Once idle, state 1 rolls counters[20] and on success enters the patrol state 3
                // without a second roll. Otherwise it rolls counters[22].
                if (isIdle ())
                {
                    if ( GameMath.rollChance (counters[20]) )
                    {
                        setState ((short)3);
                        break;
                    }
                    
                    if (
                        GameMath.rollChance (counters[22])
                    )
                    {
                        setState ((short)4);
                    }
                    
                }
                
            break;
            case 2:
            case 4:
            break;
            case 3:
                patrol ();
            break;
            case 5:
                onState6 ();
            break;
            case 6:
                onState8 ();
            break;
            default:
                // Unlisted states make think return true; listed states return false.
                done = true;
            break;
        }
        
        return (done);
    }

    public final void loadPatrolDone ()
    {
    }

    /**
     * Action ids for states 0 to 6; states 0 and 2 share action 2.
     */
    public static final short[][] shooterFrames = 
    {
        { 2 }, { 1 }, { 2 }, { 3 }, { 5 }, { 10 }, { 11 }
    };
}
