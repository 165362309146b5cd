/*
 * Keeps one shared SQLite helper for the main database, which holds the server and recfiles
 * tables. It also builds Runnables that change those tables when the caller runs them, then report
 * the result through local broadcasts. Each successful server change also updates a preferences
 * timestamp and calls BackupManager, so a backup gets scheduled. The class owns the received-files
 * directory, where each file is named by its recfiles _id, and checks free space before writes.
 * deleteDownloadedFiles works instead on a per-server database that the caller passes in, and
 * matches its dwlfiles rows with files named by id in that server's download directory.
 */
package de.alnofen.documenthub.db;

import android.app.backup.BackupManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.alnofen.documenthub.net.ReceivedFiles;
import de.alnofen.documenthub.util.Converter;
import de.alnofen.documenthub.xml.FileItem;
import de.alnofen.documenthub.xml.Server;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Opens the main database with the server list and the received files, and owns the directory
 * the received files are stored in.
 */
public class DocHubDBHelper extends SQLiteOpenHelper {

    /**
     * The single instance, created lazily by getInstance and kept for the life of the process;
     * every task reaches the main database through it.
     */
    private static DocHubDBHelper mDocHubDBHelper;

    /**
     * Application context, so the singleton never holds on to an Activity; used for the files
     * directories.
     */
    private Context mAppContext;

    private final static String TAG = DocHubDBHelper.class.getSimpleName();
    /**
     * Subdirectory of the app's internal files directory that getReceivedFilesDir creates and
     * returns.
     */
    private final static String RECEIVED_DIR = "received";
    /**
     * Free space kept on the storage; internal storage is shared with the system.
     */
    private final static long RESERVE_INTERNAL = 100 * 1024 * 1024;
    /**
     * Reserve for external storage, 5 MiB against 100 MiB for internal storage; lowMemory picks it
     * for any storageLocation above 0.
     */
    private final static long RESERVE_EXTERNAL = 5 * 1024 * 1024;

    /**
     * Private, so instances only come from getInstance; name and version come from DocHubContract,
     * and no cursor factory is used.
     */
    private DocHubDBHelper(Context context) {
        super(context, DocHubContract.DATABASE_NAME, null, DocHubContract.DATABASE_VERSION);
        mAppContext = context.getApplicationContext();
    }

    /**
     * Must not call FileServerDBHelper.getInstance: its constructor calls this one.
     */
    public static synchronized DocHubDBHelper getInstance(Context context) {
        // The check and the creation sit in one synchronized static method, so concurrent first
        // calls still create a single helper; once it exists, the context passed later is ignored.
        if (mDocHubDBHelper == null) {
            mDocHubDBHelper = new DocHubDBHelper(context.getApplicationContext());
        }
        return mDocHubDBHelper;
    }

    /**
     * Runs on every open, after onCreate or onUpgrade when those apply, so WAL is requested each
     * time a writable connection opens; a false result is only left out of the log.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        // WAL changes the journal mode, which a read-only connection cannot do.
        if (!db.isReadOnly()) {
            if (db.enableWriteAheadLogging()) {
                Log.d(TAG, "WAL mode enabled.");
            }
        }
    }

    /**
     * Creates both tables of a new database, server first, then recfiles, and makes sure the
     * received-files directory exists alongside it.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(DocHubContract.WebServer.CREATE_TABLE);
        sqLiteDatabase.execSQL(DocHubContract.ReceivedFiles.CREATE_TABLE);
        getReceivedFilesDir();
    }

    /**
     * filesDir/received: received files named by their recfiles _id, and the "cp_" copies that
     * ReceivedFiles.CopyTask leaves there for the ReceivedLoader to import. Created when missing.
     */
    public File getReceivedFilesDir() {
        // The path is built from getFilesDir on each call rather than cached; mkdirs also creates
        // missing parent directories.
        File lFolder = new File(mAppContext.getFilesDir(), RECEIVED_DIR);
        if (!lFolder.exists()) {
            lFolder.mkdirs();
        }
        return lFolder;
    }

    /**
     * True when less than the reserve would be left after writing space bytes. storageLocation is
     * the index FileServerDBHelper uses: 0 internal, n > 0 external files directory n-1. A storage
     * that is not available counts as low.
     */
    public boolean lowMemory(long space, int serverId, int storageLocation) {
        // dir stays null when the requested index is beyond the array from getExternalFilesDirs,
        // and that array can itself hold null for a volume that is not mounted; both reach the
        // early return.
        File dir = null;
        // Example: storageLocation 2 reads externalFilesDirs[1]; with only one external directory
        // present, 1 < 1 fails and the storage counts as low. Zero and negative values both take
        // the internal branch.
        if (storageLocation > 0) {
            File[] externalFilesDirs = mAppContext.getExternalFilesDirs(null);
            if (storageLocation - 1 < externalFilesDirs.length) {
                dir = externalFilesDirs[storageLocation - 1];
            }
        } else {
            dir = mAppContext.getFilesDir();
        }
        if (dir == null) {
            return true;
        }
        // Example: internal storage with 120 MiB usable and space 30 MiB leaves 90 MiB, below the
        // 100 MiB reserve, so the result is true; the same numbers on external storage give false.
        long reserve = storageLocation > 0 ? RESERVE_EXTERNAL : RESERVE_INTERNAL;
        return dir.getUsableSpace() - space < reserve;
    }

    /**
     * Shortcut for the internal files directory, storage location 0, where the 100 MiB reserve
     * applies.
     */
    public boolean lowInternalMemory(long size) {
        return lowMemory(size, 0, 0);
    }

    /**
     * Deletes the downloaded files whose files row is gone or no longer marked as downloaded, and
     * their dwlfiles ids. Works on the given per-server database and may run inside its
     * transaction. An unavailable download directory leaves everything for a later call.
     */
    public static void deleteDownloadedFiles(File downloadDir, SQLiteDatabase fileServerDb) {
        // A missing or unmounted download directory returns before any query, so no dwlfiles row
        // is removed without its file being checked.
        if (downloadDir == null || !downloadDir.isDirectory()) {
            return;
        }
        // Ids are collected first and the cursor is closed before any delete, so dwlfiles is not
        // changed while a cursor over it is open.
        ArrayList<Long> ids = new ArrayList<>();
        Cursor cur = null;
        try {
            // Picks every dwlfiles id that has no files row with the same id and a status that is
            // set and differs from FileItem.DWL_NOTDOWNL. A missing row, a NULL status or the
            // not-downloaded status all mark the download as stale.
            cur = fileServerDb.rawQuery("select d._id as _id from dwlfiles d where not exists "
                    + "(select f._id from files f where f._id = d._id and f.status is not null and f.status <> ?)",
                    new String[]{String.valueOf(FileItem.DWL_NOTDOWNL)});
            while (cur.moveToNext()) {
                ids.add(cur.getLong(cur.getColumnIndexOrThrow("_id")));
            }
        } finally {
            if (cur != null)
                cur.close();
        }
        // Nothing stale: no transaction is begun.
        if (ids.isEmpty()) {
            return;
        }
        // Non-exclusive and nested when the caller already holds a transaction; the deletes then
        // only commit with the outer one.
        fileServerDb.beginTransactionNonExclusive();
        try {
            for (Long id : ids) {
                File f = new File(downloadDir, String.valueOf(id));
                // The id is kept while its file cannot be removed.
                if (!f.exists() || f.delete()) {
                    // A file that is already gone only needs its row removed; when delete fails,
                    // the row stays and a later call tries again.
                    fileServerDb.delete("dwlfiles", "_id = ?", new String[]{String.valueOf(id)});
                }
            }
            fileServerDb.setTransactionSuccessful();
        } finally {
            fileServerDb.endTransaction();
        }
    }

    /**
     * The ids are copied now, because the caller may clear its selection before the task runs.
     * Deletes the rows, then the files, and tells the received files listeners.
     */
    public static Runnable deleteReceivedFiles(Context context, Set<Long> ids) {
        // Only the application context is captured, so the task can outlive the calling component.
        final Context appContext = context.getApplicationContext();
        final Set<Long> clone = new HashSet<>();
        if (ids != null) {
            // The copy is taken under the set's monitor, so a caller that changes the set while
            // holding the same lock cannot change it mid-copy; a null set gives an empty copy.
            synchronized (ids) {
                clone.addAll(ids);
            }
        }
        return new Runnable() {
            @Override
            public void run() {
                // An empty selection returns before opening the database and sends no broadcast.
                if (clone.isEmpty()) {
                    return;
                }
                DocHubDBHelper dbHelper = getInstance(appContext);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // All rows go in one transaction; if a delete throws, endTransaction rolls them
                // all back and run leaves before any file is touched.
                db.beginTransactionNonExclusive();
                try {
                    for (Long id : clone) {
                        db.delete("recfiles", "_id = ?", new String[]{String.valueOf(id)});
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                // Files are removed only after the rows are committed; each one is named by its
                // recfiles _id inside the received-files directory.
                File dir = dbHelper.getReceivedFilesDir();
                for (Long id : clone) {
                    File f = new File(dir, String.valueOf(id));
                    if (f.exists()) {
                        f.delete();
                    }
                }
                // One broadcast for the whole batch, on the ReceivedFiles command action.
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(ReceivedFiles.ACTION_CMD));
            }
        };
    }

    /**
     * Inserts the server under its own id; -1 when that id is taken.
     */
    public static long insertServer(SQLiteDatabase db, Server server) {
        // Starts from the columns shared with the save task and adds those only an insert sets:
        // the id, the wrong-credentials flag and, when known, the last sync time.
        ContentValues values = getServerValues(server);
        values.put("_id", server.id);
        values.put("wronguserpwd", server.wrongUserOrPassword);
        if (server.lastSync != null) {
            // Stored as a UTC SQL date-time string, which the Server cursor constructor parses
            // with the same UTC formatter; a null lastSync leaves the column out of the insert.
            values.put("lastsync", Converter.getSQLDateTimeStr(Converter.getDateFormatterUTC(), server.lastSync));
        }
        // SQLiteDatabase.insert returns -1 instead of throwing on a constraint failure, which is
        // how a taken id shows up; otherwise it returns the row id.
        return db.insert("server", null, values);
    }

    /**
     * Only the columns the user edits; _id, wronguserpwd and lastsync are left out, so an update
     * keeps their stored values.
     */
    private static ContentValues getServerValues(Server server) {
        ContentValues values = new ContentValues();
        values.put("name", server.name);
        values.put("webserver", server.webServer);
        values.put("fileserver", server.fileServer);
        values.put("user", server.user);
        values.put("pwd", server.encPassword);
        values.put("required", server.pwdRequired);
        values.put("extdevice", server.extDeviceIdx);
        return values;
    }

    /**
     * update is the callers' edit mode: true updates the existing row, false inserts a new one
     * under serverId.
     */
    public static Runnable getSaveServerTask(final boolean update, final int serverId, final Server server, Context context) {
        final Context appContext = context.getApplicationContext();
        return new Runnable() {
            @Override
            public void run() {
                // 0 means failure and HTTP_OK is used as the success code that receivers check; an
                // update that matches no row, or an insert under a taken id, also leaves 0.
                int status = 0;
                try {
                    SQLiteDatabase db = getInstance(appContext).getWritableDatabase();
                    ContentValues values = getServerValues(server);
                    if (update) {
                        if (db.update("server", values, "_id = ?", new String[]{String.valueOf(serverId)}) > 0) {
                            status = HttpURLConnection.HTTP_OK;
                        }
                    } else {
                        values.put("_id", serverId);
                        if (db.insert("server", null, values) != -1) {
                            status = HttpURLConnection.HTTP_OK;
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "save server failed", e);
                }
                // Backup is only flagged after a successful write, but the broadcast below goes
                // out in every case.
                if (status == HttpURLConnection.HTTP_OK) {
                    notifyBackup(appContext);
                }

                // ServerEditDialog reads the id from "ID"; the other keys are copied into its result.
                Intent intent = new Intent(DocHubContract.WebServer.getSaveAction());
                intent.putExtra("ID", serverId);
                intent.putExtra("SERVER_ID", serverId);
                intent.putExtra("STATUS", status);
                // These values come from the Server given to the task, not from the database, so
                // they are sent even when the write failed.
                intent.putExtra("required", server.pwdRequired);
                intent.putExtra("name", server.name);
                intent.putExtra("extdevice", server.extDeviceIdx);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
            }
        };
    }

    /**
     * Deletes the server row, its preview and download directories and its own database.
     */
    public static Runnable getDeleteServerTask(final int serverId, Context context) {
        final Context appContext = context.getApplicationContext();
        return new Runnable() {
            @Override
            public void run() {
                int status = 0;
                try {
                    // Fetched before the row goes, because the helper reads the storage location
                    // from it.
                    FileServerDBHelper fileServerDBHelper = serverId > 0 ?
                            FileServerDBHelper.getInstance(appContext, serverId) : null;
                    // Row deletion comes first; the directories and the per-server database are
                    // only removed once a row was actually deleted.
                    SQLiteDatabase db = getInstance(appContext).getWritableDatabase();
                    int deleted = db.delete("server", "_id = ?", new String[]{String.valueOf(serverId)});
                    if (deleted > 0) {
                        // No per-server helper exists for ids of 0 or below, so only their row is
                        // removed.
                        if (fileServerDBHelper != null) {
                            fileServerDBHelper.deletePreviewDir();
                            fileServerDBHelper.deleteDownloadDir();
                            // The helper is closed before deleteDatabase, so no connection stays
                            // open on the file being removed.
                            fileServerDBHelper.close();
                            appContext.deleteDatabase(FileServerContract.getDBName(serverId));
                        }
                        status = HttpURLConnection.HTTP_OK;
                        notifyBackup(appContext);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "delete server failed", e);
                }

                // Sent for success and failure alike, with STATUS 0 when no row was deleted or an
                // exception was logged.
                Intent intent = new Intent(DocHubContract.WebServer.getDeleteAction());
                intent.putExtra("SERVER_ID", serverId);
                intent.putExtra("STATUS", status);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
            }
        };
    }

    /**
     * Adds the demo server when no server is configured; the save broadcast makes the server
     * lists reload.
     */
    public static Runnable getCheckServerTask(Context context) {
        final Context appContext = context.getApplicationContext();
        return new Runnable() {
            @Override
            public void run() {
                try {
                    SQLiteDatabase db = getInstance(appContext).getWritableDatabase();
                    // Only an empty server table gets the demo server; once any server exists, the
                    // task does nothing.
                    if (DatabaseUtils.queryNumEntries(db, "server") == 0) {
                        Server demoServer = Server.getDemoServer(appContext);
                        // A failed insert flags no backup and sends no broadcast.
                        if (insertServer(db, demoServer) != -1) {
                            notifyBackup(appContext);
                            Intent intent = new Intent(DocHubContract.WebServer.getSaveAction());
                            // Unlike the save task, no ID extra is put, only SERVER_ID and STATUS.
                            intent.putExtra("SERVER_ID", demoServer.id);
                            intent.putExtra("STATUS", HttpURLConnection.HTTP_OK);
                            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                        }
                    }
                } catch (Exception e) {
                    // An exception is only logged; no broadcast is sent then.
                    Log.d(TAG, "check server failed", e);
                }
            }
        };
    }

    /**
     * BackupAgent sends the server list only when this timestamp changed.
     */
    private static void notifyBackup(Context context) {
        // commit writes the timestamp synchronously, so it is stored before dataChanged asks the
        // system to schedule a backup.
        context.getSharedPreferences("bckup_lastupdated", Context.MODE_PRIVATE).edit()
                .putLong("bckup_lastupdated", System.currentTimeMillis()).commit();
        new BackupManager(context).dataChanged();
    }

    /**
     * Only logs; no table is changed between versions here, so an existing database keeps its
     * schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade " + oldVersion + " -> " + newVersion);
    }

    /**
     * Overridden because the default implementation throws on downgrade; here the newer schema is
     * kept as is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onDowngrade " + oldVersion + " -> " + newVersion);
    }
}
