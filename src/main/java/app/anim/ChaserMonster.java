/*
 * Runs one actor that chases, attacks and reacts to hits. Its state in attrs[3] drives think,
 * which counts ticks and dispatches on that state. State 2 moves the actor and may roll into the
 * attack state 3, and both states call hitTargets to damage the player and overlapping Enemy or
 * Soldier actors. takeHit lowers the life in counters[4] and picks a reaction state 1, 4, 5 or 8,
 * or the dying state 6, which leads to state 7, where the actor walks off until it passes the view
 * and gets flag 8192. setState recomputes the move step counters[2] every time, so init allocates
 * counters before its first setState call.
 */
package app.anim;

import gd.android.display.Graphics;

public final class ChaserMonster extends Actor
{   
        /**
         * Set only inside hitTargets. think reads it to decide whether animPos[1] advances, and
         * because nothing else resets it, a true value lasts into later ticks until the next
         * hitTargets call.
         */
        boolean attackLanded = false;
        
        /**
         * Shared by the reaction states 4 and 5. Once the animation is idle it returns to the
         * chase state 2, and on every tick it keeps moving along attrs[15] by counters[2] on both
         * axes.
         */
        private void waitAndMove ()
        {
            if (isIdle ()) setState ((short)2);
            
            move( attrs[15], 
            counters[2], 
            counters[2] );
        }
        
        /**
         * Tests the hit box against the player first and then each id in Game.actorIds. A
         * candidate must exist, lack flag 8192, accept hits, be near and overlap. The player gets
         * hit state getHitType()+23 and Enemy instances get getHitType()+13. Soldier instances
         * take damage but keep their state. Returns whether at least one target was struck in this
         * call.
         */
        private boolean hitTargets ()
        {
            // Cleared first so the result covers only this call.
            attackLanded = false;
        
            // Fetched once and reused for every candidate.
            short[] hitBox = getHitBox ();
            Actor what = Game.player;
            
            // hit the player
            if (
                what != null
                && !what.hasFlag (8192)
                && what.canBeHit ()
                && isNear (what)
                && GameMath.rectsOverlap (hitBox, what.getCollisionBox ())
            ) {
                // Turns the victim by comparing the two x positions in attrs[8] before its hit
                // state is set.
                what.dir = greaterFlag (what.attrs[8], attrs[8]);
                
                what.setState ((short)(
                                        getHitType () + 23
                                      )); 
                // counters[8] was copied from attrs[22] in init and acts as this actor's attack
                // power.
                what.takeHit (this, 
                            counters[8]);
                
                attackLanded = true;
            }
            
            // allies
            for (int i = 0; i < Game.actorCount; i++)
            {
                // Ids that no longer resolve to an actor give null and are skipped by the first
                // test.
                what = Game.findActor (Game.actorIds[i]);
            
                if (
                    what != null
                    && !what.hasFlag (8192)
                    && what.canBeHit ()
                    && isNear (what)
                    && GameMath.rectsOverlap (hitBox, what.getCollisionBox ())
                ) {
                    if ( what instanceof Enemy )
                    {
                        what.dir = greaterFlag (what.attrs[8], attrs[8]);
                        
                        what.setState ((short)(
                                                getHitType () + 13
                                              )); 
                        what.takeHit (this, 
                                      counters[8]);
                        
                        attackLanded = true;
                     }
                    
                    // A Soldier takes the damage but its state is left as it was.
                    if ( what instanceof Soldier )
                    {
                        what.dir = greaterFlag (what.attrs[8], attrs[8]);
                        
                        what.takeHit (this, 
                                      counters[8]);
                        
                        attackLanded = true;
                    }
                }
            }
    
            return attackLanded;
        }
        
    public ChaserMonster ()
    {
    }
    
    @Override
    public final void render (Graphics context, int x, int y)
    {
        // Draws action attrs[7] at frame animPos[0], mirrored when attrs[16] is 1. Messages, the
        // lock icon and the highlight are added only while flag 8192 is clear.
        SpriteAnimation animation = getAnimation ();

        if (animation != null)
        {
            animation.drawLayers (context, attrs[7], animPos[0], x, y, attrs[16] == 1);

            if (!hasFlag (8192))
            {
                drawMessages (context, x, y);

                drawLockIcon (context, x, y - 50);
                drawHighlight (context, x, y - 55);
            }

            // hurt, falling and state 8
            if (attrs[3] == 4 || attrs[3] == 5 || attrs[3] == 8 || attrs[3] == 7)
            {
                Game.requestRedraw ();
            }
        }
    }
    
    @Override
    public final void setState (short next)
    {
        // The old state is saved before attrs[3] is overwritten.
        prevState = attrs[3];
        attrs[3] = next;
        stateTimer = 0;
        // Move type and direction are resynced before onStateChanged sets the action, and
        // counters[2] is read last, after the action for the new state is in place.
        syncMoveType ();
        syncDirection ();
        onStateChanged ();
        counters[2] = (short) getMoveStep ();
    }
    
    @Override
    public final void setAttrs (short [] attrs)
    {
        super.setAttrs (attrs);
    }
    
    @Override
    public final void init ()
    {
        // Allocates 20 counters and copies spawn attributes into them. counters[5] keeps the
        // starting life as a copy of counters[4].
        counters = new short[20];
        
        dir = attrs[15];
        moveType = attrs[16];
        counters[8] = attrs[22];
        counters[4] = attrs[21]; // life
        counters[5] = counters[4];
        // counters[18] is the chance rolled in takeHit for the state 8 reaction.
        counters[18] = attrs[23]; // percent value
        counters[19] = attrs[24];
        
        // counters[19] picks the start state: 0 starts chasing in state 2, any other value starts
        // in state 0.
        if ( counters[19] == 0 ) setState ((short)2);
        else setState ((short)0);
    }
    
    @Override
    public final boolean takeHit (Actor what, int attackPower)
    {
        // Once flag 8192 is set, hits are refused with false. Every other call returns true, even
        // when life is already below zero and no damage is applied.
        if (hasFlag (8192)) return (false);
                
        if (counters[4] >= 0)
        {
            // Damage is the attacker's own counters[8] plus attackPower. For example, 10 life hit
            // by an attacker with counters[8] of 3 and attackPower 4 leaves 3.
            counters[4] -= what.counters[8] + attackPower;
                      
            // Zero or less sends the actor to the dying state 6.
            if (counters[4] <= 0)
            {                                
                {
                    setState ((short)6);
                }
            }
            else
            {
                // A hit in state 0 only switches to state 1. Any other state turns toward the
                // attacker and picks a reaction.
                if (attrs[3]==0)
                {
                setState ((short)1);
                }
                else
                {
                dir = greaterFlag (attrs[8], what.attrs[8]);
                syncDirection ();
                                
                // The counters[18] roll wins first and gives state 8. Otherwise hit types below 2
                // give state 4 and all others give state 5.
                if (GameMath.rollPercent (counters[18]))
                    setState ((short)(8));
                
                // front flank
                else if (
                            what.getHitType () < 2
                        )
                {
                    setState ((short)(4));
                    
                } else {
                        setState ((short)(5));
                }
                }
            }
        }
        
        return true;
    }
    
    @Override
    public final byte[][] getFrames ()
    { 
        return null;
    }
    
    @Override
    public final void onStateChanged () 
    {
    
        // State 100 keeps the current action. Every other state looks up its action in
        // stateFrames, so attrs[3] has to be an index from 0 to 8.
        if (attrs[3] != 100)
        { 
            super.setAction(stateFrames[attrs[3]][0]); 
        }
    }
    
    
    @Override
    public final boolean think ()
    {                       
        // When activate returns true the tick ends here and no state logic runs.
        if (activate ()) return (false);
        
        stateTimer++;
        
        if (isAnimDone ())
        {
            nudgeByPush ();
        }
        
        switch (attrs[3])
        {
            case 1:
                
                if (isIdle ()) setState ((short)2);
                
                break;
            case 2:
           
                onState1 ();
                
                break;
            case 3:

                // Damage is dealt only on a done animation tick that also passes checkFrame.
                if (
                    isAnimDone () 
                    && checkFrame ()
                )
                {
                    // Without braces, only the screen shake depends on the frame's hit power being
                    // above 1. hitTargets runs whenever the outer check passes.
                    if (
                    Game.animations[attrs[6]].getHitPower (
                                attrs[7], animPos[0]) > 1
                                )
                    Game.shakeScreen (2, 1200);
                hitTargets ();
                }
                
                // The attack returns to chase once idle, and the actor keeps moving while it
                // attacks.
                if (isIdle ()) setState ((short)2);
                
                move( attrs[15],  
                    counters[2], 
                    counters[2] );
            break;
            case 4:
                waitAndMove ();
                break;
            case 5:
                waitAndMove ();
            break;
            case 6:
                // The dying state waits for its animation, then switches to the walk-off state 7.
                if (isIdle ()) setState ((short)7);
            break;
            case 7:
                
                // Move type and direction are forced to 0 on every tick, so the actor keeps
                // walking one way until it is 40 units past either view edge.
                moveType = 0;
                dir = 0;
                syncMoveType ();
                syncDirection ();
        
                move (attrs[15], 
                    counters[2], 
                    counters[2]);
            
                // on offscreen
                if (
                    attrs[8] < Game.viewRect[0]-40
                    || attrs[8] > Game.viewRect[2]+40
                )
                {
                    // Setting 8192 and clearing 16 and 8 makes canBeHit false and stops render
                    // from drawing the overlays.
                    setFlag (8192);
                    clearFlag (16);
                    clearFlag (8);
                }    
            break;
            case 8:
                {
                    if (isIdle ()) setState ((short)2);
                }
            break;
            case 100:
                onState100 ();
            break;
            default:
        }
        
        // The animation position advances by getSkipTicks only on done ticks while attackLanded is
        // false.
        if ( isAnimDone () )
        {
        if (!attackLanded)
        animPos[1] += getSkipTicks ();
        }
        
        return false;
    }
    
    @Override
    public final void onState1 ()
    {
            // Runs the chase state 2 each tick. It deals damage on qualifying frames, moves, may
            // start an attack, and turns back toward the view when it drifts 20 units past an
            // edge. Game.player is read without a null check here.
            if (isAnimDone () && checkFrame ())
            {
                hitTargets ();
            }
            
            // stateTimer is reset by setState and incremented in think before this runs, so
            // movement starts on the fourth tick of the state.
            if (stateTimer > 3)
            move( attrs[15],  
                  counters[2], 
                  counters[2]);
            
            // playerBox spans 5 units each side of the player's x and 20 units above its y. For a
            // player at (100, 200) it is (95, 180, 105, 200). hitBox spans 15 units each side of
            // this actor and 10 above and below.
            short [] playerBox = { (short)(Game.player.attrs[8]-5),
                            (short)(Game.player.attrs[9]-20),
                            (short)(Game.player.attrs[8]+5),
                            Game.player.attrs[9] };
            short[] hitBox = { (short)(attrs[8]-15), 
                            (short)(attrs[9]-10),
                            (short)(attrs[8]+15),
                            (short)(attrs[9]+10)
                     };
                
            // attack when close to the player, or at random
            if (
                GameMath.rectsOverlap (playerBox, hitBox) && GameMath.rollPercent (10)
                || GameMath.rollPercent (10)
            )
            {
                // Because && binds tighter than ||, the test is (overlap and roll) or a second
                // roll, so the second roll alone can start an attack with no overlap.
                setState ((short)3);
            }
            
            
            // Turning back applies only while the move step is positive. Past the left edge the
            // actor takes direction 1, past the right edge direction 0, and in both cases its y
            // snaps to the player's row.
            if (counters[2] > 0)
            {
                if (attrs[8] < Game.viewRect[0] - 20)
                {
                    moveType = 1;
                    dir = 1;
                    syncMoveType ();
                    syncDirection ();
                    
                    attrs[9] = Game.player.attrs[9];
                }
                else if (attrs[8] > Game.viewRect[2] + 20)
                {
                    moveType = 0;
                    dir = 0;
                    syncMoveType ();
                    syncDirection ();
                    
                    attrs[9] = Game.player.attrs[9];
                    
                }
            }
    }
    
    @Override
    public final void onState100 ()
    {
                // Walks one axis at a time. Left of the target x the direction stays 1, right of
                // it the direction is 0, and once x matches, the direction is 3 or 2 for a smaller
                // or larger y. For example, at x 80 and y 30 heading to (80, 60), the direction is
                // 3.
                int direction = 1;
                
                if ( attrs[8] >= moveTargetX )                
                if ( attrs[8] > moveTargetX ) 
                direction = 0;  
                else {
                    
                    if ( attrs[9] < moveTargetY )
                    direction = 3;
                    else if ( attrs[9] > moveTargetY )
                    direction = 2;
                }
            
                // Direction and move type are updated only when the direction changes.
                if ( direction != attrs[15] ) {
                    
                    setDirection ((short) direction);
                    moveType = getDir ((short) direction);
                    
                    syncMoveType ();
                }
                
                // Each failed move counts toward moveBlockedCount, and four failures end the walk
                // even short of the target.
                if (
                !move (attrs[15], 
                0, 
                0)
                ) {
                
                    moveBlockedCount++;
                }
        
                // clamp to the target
                switch ( attrs[15] ) {

                    // When posX or posY has passed the target in the current direction, the
                    // coordinate is set to the target. With direction 0, a target x of 80 and a
                    // posX of 77, attrs[8] becomes 80.
                    case 0:
                    
                         if ( posX < moveTargetX ) attrs[8] = moveTargetX;
                    break;
                    case 1:
                        if ( posX > moveTargetX ) attrs[8] = moveTargetX;
                   break;
                    
                    case 2:
                        
                        if ( posY < moveTargetY ) attrs[9] = moveTargetY;
                    break;
                    case 3:
                        if ( posY > moveTargetY ) attrs[9] = moveTargetY;
                    break;
                    
                }
            
                // The walk ends in state 0 facing moveEndDir. If flag 2048 is set, it is cleared
                // and activeMoveCount drops by one.
                if ( moveBlockedCount >= 4 || 
                    ( 
                     attrs[8] == moveTargetX
                     && attrs[9] == moveTargetY
                    )
                )
                {
                    setState ((short)0);
                    setDirection (moveEndDir);
                    
                    moveType = getDir (moveEndDir);

                    syncMoveType ();
                        
                    if ( hasFlag (2048) )
                    {
                        clearFlag (2048);
                        
                        activeMoveCount--;
                        
                    }
                }
    }
    
    @Override
    public final boolean canBeHit ()
    {
        // Hittable only when life is not -1 (or counters are not yet allocated), flags 16 and 8
        // are both set, flag 8192 is clear, and the state is not 1, 6 or 7. In states 4 and 5,
        // hits land only when fewer than 3 ticks of the animation remain.
        return (
                    counters == null 
                    || counters[4] != -1) 
                    && (hasFlag (16) && hasFlag (8))
                    && !hasFlag (8192)
                    && (attrs[3] != 1 && attrs[3]!=6 && attrs[3]!=7)
                    && (!(
                        attrs[3]==4 
                        ) || (
                        ( getFrameTotal () - getElapsedTicks ()) < 3)
                        )
                    && (!(
                        attrs[3]==5 
                        ) || (
                        ( getFrameTotal () - getElapsedTicks ()) < 3)
                        );
    }
    
    /**
     * onStateChanged reads the first element of the row for states 0 to 8, so states 1 and 6 share
     * action 1 and state 0 uses action 0.
     */
    public static final short[][] stateFrames = {
                                            new short[1], // idle
                                            { 1 },
                                            { 2 },
                                            { 3 },
                                            { 4 },
                                            { 5 },
                                            { 1 }, // die
                                            { 6 },
                                            { 7 }
                                        };
}
