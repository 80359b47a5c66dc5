/*
 * Runs an actor that cannot be hit and refuses all damage. think first sets the facing attrs[16]
 * from the direction attrs[15] and copies a nonzero push into the move step on done ticks. Unless
 * activate returns true, it then counts idle ticks in states 0 to 14 or walks toward (moveTargetX,
 * moveTargetY) in state 100. setState stores only the state and resets the timer, without calling
 * onStateChanged, so switching state does not change the action.
 */
package app.anim;

import gd.android.display.Graphics;

public class WalkerMonster extends Actor
{   
    public WalkerMonster ()
    {       
    }
    
    @Override
    public void render (Graphics context, int x, int y)
    {
        SpriteAnimation animation = getAnimation ();

        if (animation != null)
        {
            // A value of 1 in attrs[16] draws the frame mirrored.
            boolean flipX = attrs[16] == 1;

            // Group flag 4 selects the draw that applies colors; otherwise the plain layered draw
            // is used.
            if ( hasGroupFlag (4)) 
            {
                animation
                        .drawAtWithState
                        (
                            context, 
                            attrs[7],
                            animPos[0],
                            x, y,
                            flipX,
                            colors
                        );
            }
            else
            {
                animation
                        .drawLayers (
                                        context, 
                                        attrs[7], 
                                        animPos[0], 
                                        x, y,
                                        flipX
                                    );
            }

          // Messages, the lock icon and the highlight are drawn 50 and 55 units above the anchor,
          // and only while flag 8192 is clear.
          if (
              !hasFlag (8192)
          ) 
          {
                drawMessages (context, x, y);
            
                drawLockIcon (context, x, (y - 50));
            
                drawHighlight (context, x, (y - 55));
          }
        }
    }
    
    @Override
    public final void setState (short next)
    {
        attrs[3] = next;
        stateTimer = 0;
    }
    
    @Override
    public final void init ()
    {
        // Allocates 19 counters. counters[2] starts as the move step but is later overwritten by
        // think with any nonzero push.
        counters = new short[19];
        
        counters[2] = (short) getMoveStep ();
    }
    
    @Override
    public final boolean canBeHit ()
    {
        return (false);
    }
    
    @Override
    public void onStateChanged () {
        // Reapplies attrs[7] as the action instead of looking one up in walkFrames.
        super.setAction (attrs[7]);
    }
    
    @Override
    public final void onIdle ()
    {
        // The only place where idle states advance stateTimer.
        stateTimer++;
    }
    
    @Override
    public boolean think ()
    {
                    // face left or right from the direction
                    switch ( attrs[15] )
                    {
                        // Directions 0, 4 and 6 give attrs[16] = 0, and 1, 5 and 7 give 1.
                        // Directions 2 and 3 keep the current facing.
                        case 0:
                        case 4:
                        case 6:
                            attrs[16] = 0;
                        break;
                        case 1:
                        case 5:
                        case 7:
                            attrs[16] = 1;
                        break;
                        default:
                        break;
                    }
    // Runs before activate, so the push is copied even on ticks where activate skips the state
    // logic.
    if ( isAnimDone () && getPush () != 0 )
    counters[2] = (short)(getPush ());
        
    if (!activate ())
    {
        // States outside 0 to 14 and 100 do nothing.
        switch ( attrs[3] )
        {
        case 0:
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
                onIdle ();
            break;
            case 100:
                onState100 ();
            break;
            default:
            break;
        }
    }
       return (false);
    }
    
    @Override
    public final void onState100()
    {
    
       // Walks one axis at a time as in the chase monster. For example, at x 50 heading to x 80
       // the direction stays 1. Unlike there, the move type is resynced on every tick even when
       // the direction is unchanged.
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
            
                if ( direction != attrs[15] ) {
                    
                    setDirection ((short) direction);
                    
                }
                moveType = getDir ((short) direction);
                    
                    syncMoveType ();
                
                // Each failed move counts toward moveBlockedCount, and four failures end the walk.
                if (
                !move (attrs[15], 
                0, 
                0)
                ) {
                
                    moveBlockedCount++;
                }
        
                // clamp to the target
                switch ( attrs[15] ) {

                    // When the position has passed the target in the current direction, the
                    // coordinate is set to the target.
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
                    default:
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
    public final boolean takeHit (Actor attacker, int extraDamage)
    {
    // Every hit is refused.
    return (false); 
    }
    
    @Override
    public final byte[][] getFrames ()
    {
        return (null);
    }
    
    /**
     * Fifteen single-id rows; the ids run 0 to 8 and then 10 to 15.
     */
    public static final short[][] walkFrames =
    {
        new short[1], { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 6 }, { 7 }, { 8 },
                  { 10 }, { 11 }, { 12 }, { 13 }, { 14 }, { 15 } 
    };
}
