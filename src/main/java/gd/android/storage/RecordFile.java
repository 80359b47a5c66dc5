// The J2ME RecordStore under gd.a.record.RecordStore: one record, kept as a file in the app's files directory.
package gd.android.storage;

import gd.android.activity.GameActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class RecordFile {
    private final File file;

    private RecordFile(File file) {
        this.file = file;
    }

    // null when the store does not exist and create is false
    public static RecordFile open(String name, boolean create) {
        File file = new File(GameActivity.instance.getFilesDir(), name);
        return create || file.exists() ? new RecordFile(file) : null;
    }

    // the number of records: the file is record 1
    public int size() {
        return this.file.exists() ? 1 : 0;
    }

    public byte[] readAll() throws IOException {
        byte[] data = new byte[(int) this.file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(this.file));
        in.readFully(data);
        in.close();
        return data;
    }

    // adds record 1 (the store holds only that one)
    public void append(byte[] data, int len) throws IOException {
        this.write(data, len);
    }

    // replaces record 1
    public void write(byte[] data, int len) throws IOException {
        FileOutputStream out = new FileOutputStream(this.file);
        out.write(data, 0, len);
        out.close();
    }

    // every write is already on disk
    public void close() {
    }
}
