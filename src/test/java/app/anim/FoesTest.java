package app.anim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gd.android.activity.Play;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Play.Screen.class, qualifiers = "w600dp-h360dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FoesTest {
    // stage 1: the grain cart's activate() plays its scene (the villager walks up to it), the villager
    // (WalkerMonster) cannot be struck, the turret rolls away from the hero, the general (Enemy2) falls to
    // his blows once the foes in his way have fallen, and the stage is still won
    @Test
    public void stageOneFoes() throws Exception {
        GameRun run = StageTest.stageOne();
        Actor villager = Game.actors[8], turret = Game.actors[9], general = Game.actors[10];
        assertTrue(villager instanceof WalkerMonster && turret instanceof Turret && general instanceof Enemy2);
        for (int i = 0; i < 100 && Game.currentScene < 0; i++) run.ticks(1);
        assertEquals("the cart's scene", 15, Game.currentScene);
        for (int i = 0; i < 100 && Game.currentScene >= 0; i++) run.ticks(1);
        assertTrue(villager.attrs[8] == 260 && villager.attrs[9] == 220);
        Game.invincible = true;
        try {
            for (int i = 0; i < 40; i++) run.strike(villager);
            assertFalse("the villager cannot be struck", villager.hasFlag(8192));
            // the foes in his way fall first
            for (int i = 0; i < 3000 && !general.hasFlag(8192); i++) run.strike(GameRun.nearestFoe());
            assertTrue("the general falls", general.hasFlag(8192));
            assertFalse("the turret rolled out of view", turret.hasFlag(16));
            assertTrue(run.fight(4000));
        } finally {
            Game.invincible = false;
        }
        assertTrue(run.until(Game.MODE_PLAY, 2000));
        assertEquals(2, Game.stage);
    }
}
