/*
 * Checks a stage goal each tick and reports it through the static triggerState. The value is 1
 * when every configured success test passes, and -1 when the player has flag 8192 or any
 * configured failure test passes. The tests are a stage-tick range and live-actor counts over the
 * foe, soldier and item id lists, and a test is skipped when its first slot is -1. Either outcome
 * calls clearRenderFlags and makes think return true.
 */
package app.anim;

public final class TriggerZone extends Actor
{
        /**
         * Static, so all instances share it. It is reset to 0 at the start of every think and
         * holds the result of the latest evaluation.
         */
        public static byte triggerState;
        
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
            // Success tests live in counters 24 to 31 and failure tests in 33 to 40. Each test is
            // a pair whose first slot is -1 when unused.
            counters = new short[42];
            
            counters[19] = attrs[15];
            counters[20] = attrs[16];
            counters[21] = attrs[17];
            counters[22] = attrs[18];
            counters[23] = 0;
            
            counters[24] = attrs[19];
            // Converted as attrs[20] * 60000 / Game.tempo; for example, 2 at tempo 40 gives 3000.
            // The result is cast to short, so values above 32767 wrap.
            counters[25] = (short) ( 
                                ( attrs[20] * 60000 ) / Game.tempo
                        );
            counters[26] = attrs[21];
            counters[27] = attrs[22];
            counters[28] = attrs[23];
            counters[29] = attrs[24];
            counters[30] = attrs[25];
            counters[31] = attrs[26];
            counters[32] = 0;
            
            counters[33] = attrs[27];
            counters[34] = (short) ( 
                                ( attrs[28] * 60000 ) / Game.tempo
                            );
            counters[35] = attrs[29];
            counters[36] = attrs[30];
            counters[37] = attrs[31];
            counters[38] = attrs[32];
            counters[39] = attrs[33];
            counters[40] = attrs[34];
        
            clearFlag (16);
        }
        
        @Override
        public final void onStateChanged () {}
        
        @Override
        public final boolean think ()
        {
        
        triggerState = 0;
        
        boolean cleared;
        
        /*
        player is not defeated &
            
        range test set |
        population a test set |
        population b test set |
        population c test set &
            
        every set test matched.  */
        cleared =  !Game.player.hasFlag (8192);
        
        // With no success test configured, the trigger can never succeed and can only fail.
        if (counters[24] == -1 
            && counters[26] == -1
            && counters[28] == -1
            && counters[30] == -1
        )
        {
            cleared = false;
        }

        if (
            cleared
            && counters[24] != -1 // range test
        )
        {
            // Each success test runs only while cleared is still true, so the first failing test
            // settles the outcome.
            cleared = Game.checkRange
                (
                Game.stageTicks, 
                counters[24], 
                counters[25]
                );
        }
        
        if (
            cleared
            && counters[26] != -1 // population test
        )
        {
        // total alive from A list
        int count = 0;
        Actor actor;

          // Counts foe ids whose actor exists and lacks flag 8192. Three foes with one flagged
          // give 2, which is then checked against counters[26] and counters[27].
          for (int i = 0; i < Game.foeCount; i++)
          {
            actor = Game.actors[Game.foeIds[i]];

            if (   
                actor != null
        // dead/alive check
                && !actor.hasFlag (8192)
            )
            {
                count++;
            }
          }
        
          // range test
          cleared = Game.checkRange (count, 
            counters[26], 
            counters[27]);
        }
        
        if (
            cleared
            && counters[28] != -1 // population type B
        )
        {
        // total alive from B list
        int count = 0;
        Actor actor;

          // Same count over the soldier list, checked against counters[28] and counters[29].
          for (int i = 0; i < Game.soldierCount; i++)
          {
            actor = Game.actors[Game.soldierIds[i]];

            if (
                actor != null
                // dead/alive check
                && !actor.hasFlag (8192)        
            )
            {
                count++;
            }
          }
        
          // range test
          cleared = Game.checkRange (count, 
            counters[28], 
            counters[29]);
        }
        
        if (
            cleared
            && counters[30] != -1 // population type c
        )
        {
        // total alive from C list
        int count = 0;
        Actor actor;

          for (int i = 0; i < Game.allItemCount; i++)
          {
            // A failing lookup prints the index and skips that entry instead of ending the tick.
            try {
            actor = Game.actors[Game.allItemIds[i]];
        
            if (
                actor != null
                // dead/alive check
                && !actor.hasFlag (8192)        
            )
            {
                count++;
            }
            }
            catch (Exception e) 
            { 
                System.out.println ("" + i); 
            }
          }
        
          // range test
          cleared = Game.checkRange (count, 
            counters[30], 
            counters[31]) & cleared;
        }
         // Success returns before any failure test runs, so a tick that meets both reports 1.
         if (cleared)
         {
             // activated
             triggerState = 1;
                
             clearRenderFlags ();
             
             return (true);
         }
         
         if ( triggerState != 1 )
         {
             // Failure starts true when the player has flag 8192. Each configured failure test
             // runs only while failed is still false, so the first one that passes decides.
             boolean failed;
             
             // player defeated
             failed = Game.player.hasFlag (8192);
             
             if (
                 !failed
                 && counters[33] != -1 // range test
             )
             {
                 failed = Game.checkRange
                (
                 Game.stageTicks,
                 counters[33], 
                 counters[34]
                );
             }
        
        if (
            !failed
            &&
            counters[35] != -1 // population
        )
        {
        // total alive from A list
        int count = 0;
        Actor actor;
        
          // Same foe count as on the success side, checked against counters[35] and counters[36].
          for (int i = 0; i < Game.foeCount; i++)
          {
            actor = Game.actors[Game.foeIds[i]];

            if (   
                actor != null
        // dead/alive check
                && !actor.hasFlag (8192)
            )
            {
                count++;
            }
          }
        
          // range test
          failed = Game.checkRange (count, 
            counters[35], 
            counters[36]);
        }
        
        if (
            !failed
            &&
            counters[37] != -1 // population type B
        )
        {
        // total alive from B list
        int count = 0;
        Actor actor;

          for (int i = 0; i < Game.soldierCount; i++)
          {
            actor = Game.actors[Game.soldierIds[i]];

            if (
                actor != null
                // dead/alive check
                && !actor.hasFlag (8192)        
            )
            {
                count++;
            }
          }
        
          // range test
          failed = Game.checkRange (count, 
            counters[37], 
            counters[38]);
        }
        
        if (
            !failed
            &&
            counters[39] != -1 // population type c
        )
        {
        // total alive from C list
        int count = 0;
        Actor actor;
        
          for (int i = 0; i < Game.allItemCount; i++)
          {
            actor = Game.actors[Game.allItemIds[i]];

            if (
                actor != null
                // dead/alive check
                && !actor.hasFlag (8192)        
            )
            {
                count++;
            }
          }
          // range test
          failed = Game.checkRange (count, 
            counters[39], 
            counters[40]);
        }
        
        // When neither outcome holds, triggerState stays 0 and think returns false.
        if (failed)
        {
             // negative outcome
             triggerState = -1;
                
             clearRenderFlags ();
             
             return (true);
         }
         
         }
         
        return (false);
        }
}
