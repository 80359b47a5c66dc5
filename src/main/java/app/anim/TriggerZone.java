package app.anim;

public final class TriggerZone extends Actor
{
        public static byte triggerState;
        
        @Override
        public final boolean update ()
        {
            return (false);   
        }
        
        @Override
        public final byte[][] getFrames ()
        { return null; }
        
        @Override
        public final void init ()
        {
            counters = new short[42];
            
            counters[19] = (short) attrs[(byte)15];
            counters[20] = (short) attrs[(byte)16];
            counters[21] = (short) attrs[(byte)17];
            counters[22] = (short) attrs[(byte)18];
            counters[23] = 0;
            
            counters[24] = (short) attrs[19];
            counters[25] = (short) ( 
                                ( attrs[20] * 60000 ) / Game.tempo
                        );
            counters[26] = (short) attrs[21];
            counters[27] = (short) attrs[22];
            counters[28] = (short) attrs[23];
            counters[29] = (short) attrs[24];
            counters[30] = (short) attrs[25];
            counters[31] = (short) attrs[26];
            counters[32] = 0;
            
            counters[33] = (short) attrs[27];
            counters[34] = (short) ( 
                                ( attrs[(byte)28] * 60000 ) / Game.tempo
                            );
            counters[35] = (short) attrs[29];
            counters[36] = (short) attrs[30];
            counters[37] = (short) attrs[31];
            counters[38] = (short) attrs[32];
            counters[39] = (short) attrs[33];
            counters[40] = (short) attrs[34];
        
            clearFlag (16);
        }
        
        @Override
        public final void onStateChanged () {}
        
        @Override
        public final boolean think ()
        {
        
        triggerState = 0;
        
        boolean perform0;
        
        /*
        player is not defeated &
            
        range test set |
        population a test set |
        population b test set |
        population c test set &
            
        every set test matched.  */
        perform0 =  !Game.player.hasFlag (8192);
        
        if (counters[24] == -1 
            && counters[26] == -1
            && counters[28] == -1
            && counters[30] == -1
        )
        {
            perform0 = false;
        }

        if (
            perform0
            && counters[24] != -1 // range test
        )
        {
            perform0 = Game.checkRange
                (
                Game.globalCounters, 
                counters[24], 
                counters[25]
                );
        }
        
        if (
            perform0
            && counters[26] != -1 // population test
        )
        {
        // total alive from A list
        int count = 0;
        Actor what;

          for (int i = 0; i < Game.countA; i++)
          {
            what = Game.actors[Game.indexA[i]];

            if (   
                what != null
        // dead/alive check
                && !what.hasFlag (8192)
            )
            {
                count++;
            }
          }
        
          // range test
          perform0 = Game.checkRange (count, 
            counters[26], 
            counters[27]);
        }
        
        if (
            perform0
            && counters[28] != -1 // population type B
        )
        {
        // total alive from B list
        int count = 0;
        Actor what;

          for (int i = 0; i < Game.countB; i++)
          {
            what = Game.actors[Game.indexB[i]];

            if (
                what != null
                // dead/alive check
                && !what.hasFlag (8192)        
            )
            {
                count++;
            }
          }
        
          // range test
          perform0 = Game.checkRange (count, 
            counters[28], 
            counters[29]);
        }
        
        if (
            perform0
            && counters[30] != -1 // population type c
        )
        {
        // total alive from C list
        int count = 0;
        Actor what;

          for (int i = 0; i < Game.countC; i++)
          {
            try {
            what = Game.actors[Game.indexC[i]];
        
            if (
                what != null
                // dead/alive check
                && !what.hasFlag (8192)        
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
          perform0 = Game.checkRange (count, 
            counters[30], 
            counters[31]) & perform0;
        }
         if (perform0)
         {
             // activated
             triggerState = 1;
                
             clearRenderFlags ();
             
             return (true);
         }
         
         if ( triggerState != 1 )
         {
             boolean otherState;
             
             // player defeated
             otherState = Game.player.hasFlag (8192);
             
             if (
                 !otherState
                 && counters[33] != -1 // range test
             )
             {
                 otherState = Game.checkRange
                (
                 Game.globalCounters,
                 counters[33], 
                 counters[34]
                );
             }
        
        if (
            !otherState
            &&
            counters[35] != -1 // population
        )
        {
        // total alive from A list
        int count = 0;
        Actor ent;
        
          for (int i = 0; i < Game.countA; i++)
          {
            ent = Game.actors[Game.indexA[i]];

            if (   
                ent != null
        // dead/alive check
                && !ent.hasFlag (8192)
            )
            {
                count++;
            }
          }
        
          // range test
          otherState = Game.checkRange (count, 
            counters[35], 
            counters[36]);
        }
        
        if (
            !otherState
            &&
            counters[37] != -1 // population type B
        )
        {
        // total alive from B list
        int count = 0;
        Actor ent;

          for (int i = 0; i < Game.countB; i++)
          {
            ent = Game.actors[Game.indexB[i]];

            if (
                ent != null
                // dead/alive check
                && !ent.hasFlag (8192)        
            )
            {
                count++;
            }
          }
        
          // range test
          otherState = Game.checkRange (count, 
            counters[37], 
            counters[38]);
        }
        
        if (
            !otherState
            &&
            counters[39] != -1 // population type c
        )
        {
        // total alive from C list
        int count = 0;
        Actor ent;
        
          for (int i = 0; i < Game.countC; i++)
          {
            ent = Game.actors[Game.indexC[i]];

            if (
                ent != null
                // dead/alive check
                && !ent.hasFlag (8192)        
            )
            {
                count++;
            }
          }
          // range test
          otherState = Game.checkRange (count, 
            counters[39], 
            counters[40]);
        }
        
        if (otherState)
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
