/*
 * Writes a record through the RecordStore singleton, then simulates a new app start by building a
 * second GameActivity and clearing the singleton. It then checks that the same values come back
 * from storage. The reads must follow the write order (int, int, boolean).
 */
package gd.a.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import gd.android.activity.GameActivity;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {

    @Test
    public void recordWrittenBeforeARestartIsReadAfterIt() throws Exception {
        // first start (only built: GameActivity.onDestroy would exit the JVM)
        Robolectric.buildActivity(GameActivity.class).get();
        assertFalse(RecordStore.hasRecord("SanGuo_GameRecord"));
        RecordStore store = RecordStore.getInstance();
        store.openWrite("SanGuo_GameRecord");
        store.writeInt(123456);
        store.writeInt(-7);
        store.writeBoolean(true);
        assertTrue(store.commitWrite());

        // a new start: a new activity and a RecordStore holding nothing from before
        GameActivity second = Robolectric.buildActivity(GameActivity.class).get();
        assertEquals(second, GameActivity.instance);
        // The private static field is set to null by reflection so getInstance has to build a
        // fresh store, and values kept only in the old object's memory cannot satisfy the reads
        // below.
        Field instance = RecordStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        RecordStore again = RecordStore.getInstance();
        assertNotSame(store, again);

        assertTrue(RecordStore.hasRecord("SanGuo_GameRecord"));
        // Only the name that was written is present, and another record name still reports none.
        assertFalse(RecordStore.hasRecord("SanGuo_ChallengeRecord"));
        again.openRead("SanGuo_GameRecord");
        assertEquals(123456, again.readInt());
        assertEquals(-7, again.readInt());
        assertTrue(again.readBoolean());
        again.closeRead();
    }
}
