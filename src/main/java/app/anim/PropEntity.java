/*
 * Holds a prop that cannot be hit, has no frames and does nothing on a state change. Each tick it
 * only calls activate, ignores the result, and returns false.
 */
package app.anim;

public final class PropEntity extends Actor
{
        @Override
        public final boolean canBeHit ()
        {
            return (false);    
        }
        
        @Override
        public final byte[][] getFrames ()
        { return null; }
        
        @Override
        public final void init ()
        {
            
        }
        
        @Override
        public final void onStateChanged () {}
        
        @Override
        public final boolean think ()
        {
            activate ();
        
            return (false);
        }
}
