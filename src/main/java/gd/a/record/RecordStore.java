/*
 * Keeps one process-wide write buffer and one read buffer for records stored through RecordFile,
 * encoding ints, longs and booleans with Java data streams. A write is openWrite, then any number
 * of write calls, then commitWrite, which passes the whole byte array to the file in one call. A
 * read is openRead, then read calls, then closeRead. Every caller shares the single instance and
 * its buffers, so two writes or two reads must not overlap. A read that fails returns the default
 * zero or false.
 */
package gd.a.record;

import gd.android.storage.RecordFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class RecordStore {
    String writeName;
    DataInputStream dataIn;
    ByteArrayInputStream byteIn;
    ByteArrayOutputStream byteOut;
    DataOutputStream dataOut;
    private static RecordStore instance;
    String readName;

    private RecordStore() {
    }

    public static RecordStore getInstance() {
        if (instance == null) {
            instance = new RecordStore();
        }

        return instance;
    }

    /**
     * Returns true only when the file opens, has a size above zero and readAll gives a non-null
     * array; any exception gives false.
     */
    public static boolean hasRecord(String name) {
        byte[] data = null;

        try {
            RecordFile file = RecordFile.open(name, true);
            if (file != null && file.size() > 0) {
                data = file.readAll();
                file.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data != null;
    }

    public final void writeInt(int value) {
        try {
            this.dataOut.writeInt(value);
        } catch (Exception e) {

        }

    }

    public final void writeLong(long value) {
        try {
            this.dataOut.writeLong(value);
        } catch (Exception e) {

        }

    }

    public final void writeBoolean(boolean value) {
        try {
            this.dataOut.writeBoolean(value);
        } catch (Exception e) {
  
        }

    }

    /**
     * Replaces the buffer, so anything written since an earlier openWrite that was not committed
     * is discarded.
     */
    public final void openWrite(String name) {
        this.byteOut = new ByteArrayOutputStream();
        this.dataOut = new DataOutputStream(this.byteOut);
        this.writeName = name;
    }

    /**
     * Returns true only when the file opened and the buffered bytes were written. On success the
     * write state is cleared, so the next write needs a new openWrite.
     */
    public final boolean commitWrite() {
        boolean written = false;

        try {
            byte[] data = this.byteOut.toByteArray();
            RecordFile file = RecordFile.open(this.writeName, true);
            if (file != null) {
                // A record with no content first gets a single zero byte appended, so the file is
                // never empty when write runs.
                if (file.size() <= 0) {
                    file.append(new byte[1], 0);
                }

                file.write(data, data.length);
                file.close();
                this.dataOut.close();
                this.byteOut.close();
                this.dataOut = null;
                this.byteOut = null;
                this.writeName = "";
                written = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return written;
    }

    /**
     * If no openRead succeeded, dataIn is null and the resulting exception is only printed.
     */
    public final void closeRead() {
        try {
            this.dataIn.close();
            this.byteIn.close();
            this.dataIn = null;
            this.byteIn = null;
            this.readName = "";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the whole record into memory so that reads come from a byte array. A missing or empty
     * record leaves the previous read state untouched.
     */
    public final void openRead(String name) {
        try {
            RecordFile file = RecordFile.open(name, true);
            if (file != null && file.size() > 0) {
                byte[] data = file.readAll();
                file.close();
                this.byteIn = new ByteArrayInputStream(data);
                this.dataIn = new DataInputStream(this.byteIn);
                this.readName = name;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final boolean readBoolean() {
        boolean value = false;

        try {
            value = this.dataIn.readBoolean();
        } catch (Exception e) {
        }

        return value;
    }

    /**
     * Reads the next four bytes as a big-endian int. Past the end of the data, or with no open
     * read, it returns 0.
     */
    public final int readInt() {
        int value = 0;

        try {
            value = this.dataIn.readInt();
        } catch (Exception e) {
        }

        return value;
    }

    /**
     * Takes eight bytes at a time; on failure it returns 0.
     */
    public final long readLong() {
        long value = 0L;

        try {
            value = this.dataIn.readLong();
        } catch (Exception e) {
        }

        return value;
    }
}
