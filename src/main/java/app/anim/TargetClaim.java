/*
 * Runs a marker actor that takes over Game.focus. It triggers on a tick where claim() has been
 * called or the player's position lies inside getBounds. Then it disables the previous focus
 * actor, starts scene attrs[1], records that scene in Game.claimedScene and becomes the focus.
 * While it is the focus, think does nothing and returns false.
 */
package app.anim;

public final class TargetClaim extends Actor
{
    /**
     * Once claim() sets this, the next think takes focus wherever the player is.
     */
    private boolean claimed;
    
    public TargetClaim ()
    {
    }
    
    @Override
    public final boolean canBeHit ()
    {
        return (false);    
    }
    
    @Override
    public final byte[][] getFrames ()
    { return (new byte[][] { Actor.typeIds, new byte[0] }); }
    
    @Override
    public final void init ()
    {
    
    }
    
    @Override
    public final void onStateChanged () {}
    
    @Override
    public final boolean think ()
    {
         if (Game.focus == this) {
            // claimed earlier, do nothing
            return (false);
        }
        
        SwordUnit player = Game.player;
        short[] aabb = getBounds ();
        
        if (
            // claimed directly or player inside the bounds
            claimed
            ||
            GameMath.isInsideFrame (
            player.attrs[8], 
            player.attrs[9], aabb
            )
        ) {
            
            // The previous focus gets animIndex -1, flag 8192 set and flags 8 and 16 cleared
            // before focus moves here.
            if (
                Game.focus != null
                && Game.focus != this
            ) {
                
                // release the previous focus
                Game.focus.animIndex = -1;
                
                Game.focus.setFlag (8192);
                Game.focus.clearFlag (8);
                Game.focus.clearFlag (16);
            }
                Game.currentScene = Game.startScene (attrs[1]);
                Game.claimedScene = attrs[1];
                
                Game.focus = this; // claim this target
                
                // Returns true only on the tick the focus is taken.
                return (true);
            }
        
        return (false);
    }
    
    // flag that this target has been selected
    public final void claim () {claimed = true;}
}
