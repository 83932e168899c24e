/*
 * Holds one SQLiteOpenHelper for the application context. open must run before getDatabase, which
 * otherwise meets a null helper. On first creation the file_record table is made before the
 * listener's onCreate runs, and upgrades are left entirely to the listener.
 */
package app.eleven.com.fastfiletransfer.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.eleven.com.fastfiletransfer.data.model.FileRecord;

/**
 * The app's database: the table of received files, and the listener's own work on create and
 * upgrade.
 */
public class DatabaseManager {
    private static final String NAME = "fft.db";
    private static final int VERSION = 1;
    private static SQLiteOpenHelper helper;
    private static Context openedWith;

    public static synchronized void open(Context context, DatabaseListener listener) {
        Context app = context.getApplicationContext();
        // The application context is compared by identity, so repeat calls keep the first helper
        // and its listener; a later listener is ignored.
        if (helper != null && openedWith == app) {
            return;
        }
        openedWith = app;
        helper = new SQLiteOpenHelper(app, NAME, null, VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(FileRecord.CREATE_TABLE);
                listener.onCreate(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                listener.onUpgrade(db, oldVersion, newVersion);
            }
        };
    }

    public static synchronized SQLiteDatabase getDatabase() {
        // The helper opens or creates the database lazily here, so onCreate and onUpgrade run on
        // the first call rather than in open.
        return helper.getWritableDatabase();
    }

    public interface DatabaseListener {
        void onCreate(SQLiteDatabase db);

        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }
}
