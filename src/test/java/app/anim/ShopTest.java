/*
 * Covers coins in two ways. The hero walks onto a gold actor in stage one to collect it. Coins are
 * also spent in the shop opened from the main menu. Purchases are checked in Game's fields, in the
 * saved counters record, in the toast shown when coins run short, and in faster healing during
 * play. RecordsTest reuses openShop.
 */
package app.anim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import gd.a.record.RecordStore;
import gd.android.activity.Play;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Play.Screen.class, qualifiers = "w600dp-h360dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopTest {
    // walking onto gold adds its worth to the coins, once
    @Test
    public void goldPickedUpBecomesCoins() throws Exception {
        GameRun run = StageTest.stageOne();
        Actor gold = Game.actors[4];
        // A fixed worth makes the expected gain exactly 100.
        gold.coinValue = 100;
        int coins = Game.coins;
        for (int i = 0; i < 300 && !gold.hasFlag(8192); i++) {
            // the feet have to stand in the 20x16 box above the gold's foot; steps apart, as a double tap runs
            int dx = gold.attrs[8] - Game.player.attrs[8], dy = gold.attrs[9] - Game.player.attrs[9];
            // DOWN is chosen while dy > 14 and UP while dy < 0, so the feet settle 0 to 14 above
            // the gold's foot before any sideways step. For example, dy = 20 presses DOWN, while
            // dy = 5 with dx = -30 presses LEFT.
            run.hold(dy < 0 ? KeyEvent.KEYCODE_DPAD_UP : dy > 14 ? KeyEvent.KEYCODE_DPAD_DOWN
                    : dx < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, 2);
            run.ticks(4);
        }
        assertTrue(gold.hasFlag(8192));
        // Ten further ticks after pickup would show a second credit if the gold paid more than
        // once.
        run.ticks(10);
        assertEquals(coins + 100, Game.coins);
    }

    /**
     * Needs a run that can reach the main menu; record (0, 14) is the shop entry there.
     */
    static void openShop(GameRun run) throws Exception {
        run.toMenu();
        run.tapUi(0, 14);
        assertTrue(Game.shopOpen);
    }

    // coins buy a potion and an upgrade; too few coins say so; the upgrade works in play
    @Test
    public void buysWithCoinsAndTheUpgradeTakesEffect() throws Exception {
        GameRun run = GameRun.start();
        // 32500 coins: the potion costs 2000 (leaving 30500) and the first card costs 30000
        // (leaving 500), too few for the second card.
        Game.coins = 32500;
        openShop(run);
        run.tapUi(9, 68);
        assertEquals(1, Game.potionCount);
        assertEquals(30500, Game.coins);
        assertTrue(RecordStore.hasRecord("SanGuo_Counters"));
        run.tapUi(9, 36);
        run.tapUi(9, 36);
        assertTrue("second tap on a card buys it", Game.owned1);
        assertEquals(500, Game.coins);
        run.tapUi(9, 34);
        run.tapUi(9, 34);
        assertFalse(Game.owned2);
        assertEquals("\u5f53\u524d\u91d1\u5e01\u4e0d\u8db3\u8d2d\u4e70\u6b64\u9053\u5177,\u8bf7\u5148\u5145\u503c\u91d1\u5e01", ShadowToast.getTextOfLatestToast());
        run.key(KeyEvent.KEYCODE_BACK);
        assertFalse(Game.shopOpen);
        // A saved stage 1 with continue makes newGame start stage one instead of the tutorial.
        Game.stage = 1;
        Game.continueAvailable = true;
        run.newGame();
        // Setting the counter to 500 makes growth measurable: 40 ticks must add at least 25.
        Game.player.counters[4] = 500;
        run.ticks(40);
        assertTrue("faster healing bought", Game.player.counters[4] >= 500 + 5 * 5);
    }
}
