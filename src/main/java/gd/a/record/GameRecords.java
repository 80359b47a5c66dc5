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

        for (int challenge = 0; challenge < 7; ++challenge) {
            store.writeInt(Game.challengeRecordFirst[challenge]);
            store.writeInt(Game.challengeRecordSecond[challenge]);
            store.writeInt(Game.challengeRecordThird[challenge]);
            store.writeInt(Game.challengeRecordFourth[challenge]);
            store.writeInt(Game.challengeRecordFifth[challenge]);
            store.writeInt(Game.challengeRecordSixth[challenge]);
        }

        store.commitWrite();
    }
}
