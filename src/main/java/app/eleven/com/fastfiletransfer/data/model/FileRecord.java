/*
 * Maps one row of file_record to an object and back. findByPath and loadAll read rows through
 * fromCursor, which relies on the _id, path column order of their queries. save inserts when the
 * object has no row yet and updates it otherwise, and removeRecord deletes by id. All of them go
 * through DatabaseManager.getDatabase, so the database must be open first.
 */
package app.eleven.com.fastfiletransfer.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import app.eleven.com.fastfiletransfer.data.db.DatabaseManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A received file, kept by its absolute path.
 */
public class FileRecord {
    public static final String CREATE_TABLE =
            "CREATE TABLE file_record (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT UNIQUE NOT NULL)";

    /**
     * -1 means not yet stored; save replaces it with the row id.
     */
    private long id = -1;
    private String path;

    public static FileRecord findByPath(String path) {
        try (Cursor c = DatabaseManager.getDatabase().rawQuery(
                "SELECT _id, path FROM file_record WHERE path = ?", new String[]{path})) {
            return c.moveToFirst() ? fromCursor(c) : null;
        }
    }

    public static List<FileRecord> loadAll() {
        List<FileRecord> records = new ArrayList<>();
        try (Cursor c = DatabaseManager.getDatabase().rawQuery("SELECT _id, path FROM file_record", null)) {
            while (c.moveToNext()) {
                records.add(fromCursor(c));
            }
        }
        return records;
    }

    private static FileRecord fromCursor(Cursor c) {
        FileRecord record = new FileRecord();
        record.id = c.getLong(0);
        record.path = c.getString(1);
        return record;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public File getFile() {
        return path == null ? null : new File(path);
    }

    public void save() {
        ContentValues values = new ContentValues();
        values.put("path", path);
        if (id < 0) {
            // insert returns -1 when it fails, for example on a path already in the table because
            // of UNIQUE, so id stays -1 and the next save tries to insert again.
            id = DatabaseManager.getDatabase().insert("file_record", null, values);
        } else {
            DatabaseManager.getDatabase().update("file_record", values, "_id = ?", new String[]{String.valueOf(id)});
        }
    }

    public void removeRecord() {
        DatabaseManager.getDatabase().delete("file_record", "_id = ?", new String[]{String.valueOf(id)});
    }
}
