/*
 * Opens and creates one SQLite database per server and caches one helper per server id, using the
 * schema from FileServerContract. On construction it reads the server's storage index from the
 * extdevice column of the server table in the DocHubDBHelper database. That index decides whether
 * getFilesDir, and with it the preview and download directories, points into internal app storage
 * or an external files directory. Creating a database file also creates both directories, and the
 * delete methods empty and remove them.
 */
package de.alnofen.documenthub.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.HashMap;

public class FileServerDBHelper extends SQLiteOpenHelper {

    /**
     * Filled and read only inside the synchronized getInstance, so concurrent callers for one
     * server id receive the same helper.
     */
    private static HashMap<Integer, FileServerDBHelper> sInstances = new HashMap<>();

    private Context mAppContext;
    private int mServerId;
    /**
     * 0 selects internal storage; a value n > 0 selects entry n-1 of the external files
     * directories.
     */
    private int mExtDevIdx;

    private final static String TAG = FileServerDBHelper.class.getSimpleName();
    private final static String PREVIEW_CACHEDIR_PREFIX = "prev_";
    private final static String DOWNLOAD_DIR_PREFIX = "downloads_";

    private FileServerDBHelper(Context context, int serveridx) {
        super(context, FileServerContract.getDBName(serveridx), null, FileServerContract.DATABASE_VERSION);
        mAppContext = context.getApplicationContext();
        mServerId = serveridx;
        mExtDevIdx = 0;

        Cursor cursor = null;
        String[] whereValues = {String.valueOf(serveridx)};
        // Any exception here is logged and swallowed, such as a missing server table. mExtDevIdx
        // then stays 0, and the helper falls back to internal storage.
        try {
            DocHubDBHelper lHelper =
                    DocHubDBHelper.getInstance(context);
            SQLiteDatabase database = lHelper.getWritableDatabase();
            cursor = database.query("server",
                    new String[]{"extdevice"}, "_id = ?",
                    whereValues, null, null, null);
            // A missing row or a NULL extdevice keeps the default 0.
            if (cursor.moveToFirst() && !cursor.isNull(cursor.getColumnIndexOrThrow("extdevice"))) {
                mExtDevIdx = cursor.getInt( cursor.getColumnIndexOrThrow("extdevice"));
            }
        } catch (Exception e) {
            Log.d(TAG, "failed", e);
        } finally {
            if (cursor!=null)
                cursor.close();
        }
    }

    /**
     * The first call for an id builds the helper; later calls return that instance. An extdevice
     * change made afterwards is therefore not read again.
     */
    public static synchronized FileServerDBHelper getInstance(Context context, int serveridx) {
        if (!sInstances.containsKey(serveridx)) {
            sInstances.put(serveridx, new FileServerDBHelper(context.getApplicationContext(), serveridx));
        }
        return sInstances.get(serveridx);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // WAL is switched on only for writable connections. enableWriteAheadLogging returns false
        // when it cannot switch, and that case is simply not logged.
        if (!db.isReadOnly()) {
            if (db.enableWriteAheadLogging()) {
                Log.d(TAG, "WAL mode enabled.");
            }
        }
    }

    /**
     * Runs only when this server's database file does not exist yet. Every table is created before
     * its indexes, which depend on it, and the directories are made at the end.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(FileServerContract.Sharepoints.CREATE_TABLE);
        sqLiteDatabase.execSQL(FileServerContract.Files.CREATE_TABLE);
        sqLiteDatabase.execSQL(FileServerContract.Files.CREATE_IDX_1);
        sqLiteDatabase.execSQL(FileServerContract.Files.CREATE_IDX_11);
        sqLiteDatabase.execSQL(FileServerContract.Files.CREATE_IDX_SPOTLIGHT);
        sqLiteDatabase.execSQL(FileServerContract.Files.CREATE_IDX_DIR_FILE_ID);
        sqLiteDatabase.execSQL(FileServerContract.Files.CREATE_IDX_FAV);
        sqLiteDatabase.execSQL(FileServerContract.Labels.CREATE_TABLE);
        sqLiteDatabase.execSQL(FileServerContract.Previews.CREATE_TABLE);
        sqLiteDatabase.execSQL(FileServerContract.Previews.CREATE_IDX_1);
        sqLiteDatabase.execSQL(FileServerContract.DownloadedFiles.CREATE_TABLE);
        sqLiteDatabase.execSQL(FileServerContract.Uploads.CREATE_TABLE);
        sqLiteDatabase.execSQL(FileServerContract.Uploads.CREATE_IDX_UPL);

        createPreviewDir();
        createDownloadDir();
    }

    public File getPreviewFileDir() {
        File filesDir = getFilesDir();
        return new File(filesDir, PREVIEW_CACHEDIR_PREFIX + mServerId);
    }

    // If an external media device should be used, we get the file directory here (null if it is not available)
    public File getFilesDir() {
        File lFilesDir = null;
        if (mExtDevIdx > 0) {
            File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(mAppContext, null);
            // For example, extdevice 2 reads externalFilesDirs[1]. With only one external
            // directory the result stays null, and an entry can itself be null when that storage
            // is unavailable.
            if (mExtDevIdx-1 < externalFilesDirs.length) {
                lFilesDir = externalFilesDirs[mExtDevIdx-1];
            }
        } else {
            lFilesDir = mAppContext.getFilesDir();
        }
        return lFilesDir;
    }

    public int getStorageLocation() {
        return mExtDevIdx;
    }

    private void createPreviewDir (){
        File lFolder = getPreviewFileDir();
        if(!lFolder.exists()) {
            lFolder.mkdir();
        }
    }

    /**
     * Deletes only direct children. File.delete cannot remove a non-empty subdirectory, and in
     * that case the folder itself remains as well.
     */
    protected void deletePreviewDir (){
        File lFolder = getPreviewFileDir();
        if(lFolder.exists()) {
            File[] files = lFolder.listFiles();
            for (File f : files) {
                f.delete();
            }
            lFolder.delete();
        }
    }

    public File getDownloadDir() {
        File filesDir = getFilesDir();
        return new File(filesDir, DOWNLOAD_DIR_PREFIX + mServerId);
    }

    private void createDownloadDir (){
        File lFolder = getDownloadDir();
        if(!lFolder.exists()) {
            lFolder.mkdir();
        }
    }

    protected void deleteDownloadDir (){
        File lFolder = getDownloadDir();
        if(lFolder.exists()) {
            File[] files = lFolder.listFiles();
            for (File f : files) {
                f.delete();
            }
            lFolder.delete();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade "+ mServerId);
        // The checks add up: a version 1 file gets both columns, a version 2 file only fav, and
        // existing rows hold NULL in the new columns. A new version needs another block here.
        if (oldVersion < 2) {
            db.execSQL("alter table files add column d_size integer");
        }
        if (oldVersion < 3) {
            db.execSQL("alter table files add column fav boolean");
        }
    }

    /**
     * Overriding replaces SQLiteOpenHelper's default, which throws on downgrade. Here the schema
     * is left unchanged and the file opens at the lower version.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onDowngrade "+ mServerId);
    }
}
