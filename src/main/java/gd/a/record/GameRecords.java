/*
 * Copies statistics from static fields of Game into two named records through the shared
 * RecordStore. Each method opens a write buffer, appends ints in a fixed order and commits the
 * whole buffer. Anything that reads these records back must read the ints in the same order.
 */
package gd.a.record;

import app.anim.Game;

public final class GameRecords {

    public static void saveGameRecord() {
        RecordStore store = RecordStore.getInstance();
        store.openWrite("SanGuo_GameRecord");
        store.writeInt(Game.recordCombo);
        store.writeInt(Game.deathCount);
        store.writeInt(Game.killCount);
        store.commitWrite();
    }

    public static void saveChallengeRecords() {
        RecordStore store = RecordStore.getInstance();
        store.openWrite("SanGuo_ChallengeRecord");

        // Each of the seven challenges adds six ints, so the buffer holds 42 ints, or 168 bytes,
        // laid out challenge by challenge.
        for (int challenge = 0; challenge < 7; ++challenge) {
            store.writeInt(Game.challengeWins[challenge]);
            store.writeInt(Game.challengeBestCombos[challenge]);
            store.writeInt(Game.challengeComboHits[challenge]);
            store.writeInt(Game.challengeDeathCounts[challenge]);
            store.writeInt(Game.challengeSeconds[challenge]);
            store.writeInt(Game.challengeHardModes[challenge]);
        }

        store.commitWrite();
    }
}
