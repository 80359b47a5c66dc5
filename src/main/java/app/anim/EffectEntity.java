/*
 * Draws an effect at the player's screen position and times how long it stays active. While flag
 * 16 is set, think counts ticks and clears the flag after 40 of them. The state picks an action
 * from effectFrames, and init marks the actor with kind 100.
 */
package app.anim;

import gd.android.display.Graphics;

public final class EffectEntity extends Actor
{
        @Override
        public final void render (Graphics context, int x, int y)
        {
            // The x and y arguments are replaced by the player's coordinates minus the camera
            // offset.
            SpriteAnimation animation = getAnimation ();
            
            // drawn at the player's position
            x = Game.player.attrs[8] - Game.cameraX;
            y = Game.player.attrs[9] - Game.cameraY;
        
            if (animation != null)
            {
                boolean flipX = attrs[16] == 1;
                        
                    // Group flag 4 selects the draw that applies colors; otherwise the plain
                    // layered draw is used.
                    if ( hasGroupFlag (4) ) {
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
          }
        }
        
        public EffectEntity ()
        {
        }
        
        @Override
        public final void setState (short next)
        {
            prevState = attrs[3];
            attrs[3] = next;
            stateTimer = 0;
            
            onStateChanged ();
        }
        
        @Override
        public final boolean canBeHit ()
        {
            return (true);
        }
        
        @Override
        public final byte[][] getFrames ()
        {
            return null;
        }
        
        @Override
        public final void init ()
        {
            kind = 100;
        }
        
        @Override
        public final void onStateChanged () 
        {       
            // Prints the new state to standard output on every change.
            System.out.println (attrs[3]);
            
            // attrs[3] has to be 0, 1 or 2 to index effectFrames.
            super.setAction (
                    effectFrames
                    [
                        attrs[3]
                    ][0]);
        }
        
        @Override
        public final boolean think ()
        {
        
            if (hasFlag (16))
            {
                stateTimer++;
                
                // Counting starts from zero after setState and runs only while flag 16 is set. On
                // the 41st counted tick the flag is cleared, which stops the counting.
                if ( stateTimer > 40 ) 
                {
                    clearFlag (16);
                }
            }
            return (false);
        }
    
public static final short[][] effectFrames = 
{
    new short[1], // idle
    { 1 },
    { 2 }
};
}
