/*
 * Runs preview requests on a thread pool backed by a LifoBlockingQueue and deletes cached
 * previews. removeFromTail trims the pending queue down to a limit and reports which requests it
 * dropped. Each deletePreviewCache variant runs on an AsyncTask. When preview rows are removed, it
 * deletes their image files from the preview directory and the rows in "previews", clears
 * "isimage" on the matching "files" rows, and sends a local DELETE_PREVIEW_ACTION broadcast. An
 * optional PostExecute runs afterwards on the main thread.
 */
package de.alnofen.documenthub.components.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.alnofen.documenthub.db.FileServerDBHelper;
import de.alnofen.documenthub.net.PreviewRequest;
import de.alnofen.documenthub.util.LifoBlockingQueue;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

public class PreviewExecutor extends RequestExecutor<PreviewRequest> {
    public final static String DELETE_PREVIEW_ACTION = "DELETE_PREVIEW_ACTION";
    public final static String DELETE_MODE = "DELETE_MODE";
    public final static String DELETE_PREVIEW_DIR_ID = "DELETE_PREVIEW_DIR_ID";
    public final static String DELETE_PREVIEW_FILE_ID = "DELETE_PREVIEW_FILE_ID";
    /**
     * Delete scopes: the whole server, the children of one directory, a single file, or the files
     * whose status is greater than 0.
     */
    public final static int MODE_SERVER = 0;
    public final static int MODE_DIR = 1;
    public final static int MODE_FILE = 2;
    public final static int MODE_DOWNLOAD = 3;

    protected final static String STAG = PreviewExecutor.class.getSimpleName();

    /**
     * perform is called from onPostExecute, so it runs on the main thread even when the background
     * delete failed, because doInBackground catches every exception.
     */
    public interface PostExecute {
        void perform();
    }

    public PreviewExecutor(int nThreads, RequestObserver observer) {
        super(nThreads, observer, new LifoBlockingQueue<Runnable>());
        TAG = PreviewExecutor.class.getSimpleName();
    }

    /**
     * Returns null when nothing is removed, that is when there is no queue, when the size is at
     * most max, or when the pool size caps the removal at zero or below. Example: size 10, max 3
     * and pool size 4 first give remove = 7; 10 - 7 = 3 is below 4, so remove becomes 6 and 4
     * requests stay queued.
     */
    public Set<PreviewRequest.Info> removeFromTail(int max) {
        HashSet<PreviewRequest.Info> collectSet = null;
        BlockingQueue<Runnable> baseQueue = getQueue();
        if (baseQueue != null) {
            LifoBlockingQueue<Runnable> queue = (LifoBlockingQueue<Runnable>) getQueue();
            int poolSize = getMaximumPoolSize();
            int remove = 0;
            int size = queue.size();
            if (size > max) {
                remove = size - max;
                // never shrink the queue below the pool size
                if (size - remove < poolSize) {
                    remove = size - poolSize;
                }
                if (remove > 0) {
                    collectSet = new HashSet<>();
                }
                for (int i = 0; i < remove; i++) {
                    // Requests are taken from the tail; a null means worker threads emptied the
                    // queue meanwhile, so the loop stops early.
                    PreviewRequest request = (PreviewRequest) queue.pollLast();
                    if (request != null) {
                        collectSet.add(request.getInfo());
                    } else {
                        break;
                    }
                }
            }
        }
        return collectSet;
    }

    @Override
    public PreviewRequest createRequest(PreviewRequest base) {
        return new PreviewRequest(base);
    }

    public static void deleteDownloadsPreviewCache(Context context, int server) {
        deletePreviewCache(context, server, -1, -1, MODE_DOWNLOAD, null);
    }

    public static void deleteDirPreviewCache(Context context, int server, long dirId) {
        deletePreviewCache(context, server, dirId, -1, MODE_DIR, null);
    }

    public static void deleteFilePreviewCache(Context context, int server, long fileId) {
        deletePreviewCache(context, server, -1, fileId, MODE_FILE, null);
    }

    public static void deleteFilePreviewCache(Context context, int server, long fileId, PostExecute pex) {
        deletePreviewCache(context, server, -1, fileId, MODE_FILE, pex);
    }

    public static void deleteServerPreviewCache(Context context, int server) {
        deletePreviewCache(context, server, -1, -1, MODE_SERVER, null);
    }

    /**
     * In MODE_DIR a dirId of -1 selects the top level, where parent is null. fileId is used only
     * in MODE_FILE.
     */
    public static void deletePreviewCache(Context context, final int server, final long dirId, final long fileId,
                                          final int mode, final PostExecute pex) {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPostExecute(Void aVoid) {
                if (pex != null) {
                    pex.perform();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    FileServerDBHelper dbHelper = FileServerDBHelper.getInstance(context.getApplicationContext(), server);
                    SQLiteDatabase sqlDb = dbHelper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.putNull("isimage");
                    // In file mode this becomes the file's parent: -1 when parent is null, and it
                    // stays -2 when no row is found. It is broadcast as the directory id.
                    long preParentId = -2;
                    int affected = 0;
                    // Server mode wipes every preview row at once and skips the per-row filter
                    // below.
                    if (mode == MODE_SERVER) {
                        sqlDb.beginTransactionNonExclusive();
                        try {
                            affected += sqlDb.delete("previews", null, null);
                            affected += sqlDb.update("files", values,
                                    "isimage is not null", null);
                            sqlDb.setTransactionSuccessful();
                        } finally {
                            sqlDb.endTransaction();
                        }
                        // Disk files are removed only when the transaction changed something, and
                        // before the broadcast, so that a cache size loaded on it no longer counts them.
                        if (affected > 0) {
                            File[] files = dbHelper.getPreviewFileDir().listFiles();
                            for (File file : files) {
                                file.delete();
                            }
                            // In server mode the intent carries only the server and mode, so the
                            // -1 ids are not sent.
                            sendDeletePrevNotification(context, server, dirId, fileId, mode);
                        }
                        return null;
                    }
                    // The same filter and arguments are used for the "files" update and, prefixed
                    // with "files.", inside the subquery on "previews".
                    String deleteColumnFilter = null;
                    String[] columnVals = null;
                    if (mode == MODE_DIR) {
                        if (dirId == -1) {
                            deleteColumnFilter = "parent is null";
                        } else {
                            deleteColumnFilter = "parent = ?";
                            columnVals = new String[]{String.valueOf(dirId)};
                        }
                    } else if (mode == MODE_FILE) {
                        deleteColumnFilter = "_id = ?";
                        columnVals = new String[]{String.valueOf(fileId)};
                        Cursor cursor = null;
                        try {
                            cursor = sqlDb.query("files",
                                    new String[]{"parent"}, deleteColumnFilter,
                                    columnVals, null, null, null);
                            if (cursor.moveToNext()) {
                                if (cursor.isNull(cursor.getColumnIndexOrThrow("parent"))) {
                                    preParentId = -1;
                                } else {
                                    preParentId = cursor.getLong(cursor.getColumnIndexOrThrow("parent"));
                                }
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    } else if (mode == MODE_DOWNLOAD) {
                        deleteColumnFilter = "status > 0";
                    }
                    // previews whose file row matches the filter
                    final String COL = "files.";
                    // Example: MODE_DIR with dirId 7 gives " exists (select files._id from files
                    // where previews.fileid = files._id and files.parent = ?)" with columnVals
                    // {"7"}.
                    StringBuilder filterString = new StringBuilder();
                    filterString.append(" exists (select ");
                    filterString.append("files._id");
                    filterString.append(" from ").append("files");
                    filterString.append(" where ").append("previews.fileid").append(" = ").
                            append("files._id");
                    filterString.append(" and ").append(COL + deleteColumnFilter).
                            append(")");
                    // Disk files are deleted before the rows, because each file is named after its
                    // previews _id, which cannot be looked up once the rows are gone.
                    Cursor cursor = null;
                    try {
                        cursor = sqlDb.query("previews",
                                new String[]{"_id"},
                                filterString.toString(), columnVals, null, null, null, null);
                        while (cursor.moveToNext()) {
                            long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                            File file = new File(dbHelper.getPreviewFileDir(), String.valueOf(id));
                            if (file.delete()) {
                                Log.d(STAG, "delete: " + file.getName());
                            }
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    sqlDb.beginTransactionNonExclusive();
                    try {
                        // The update count is not kept; only deleted preview rows decide whether a
                        // broadcast is sent.
                        sqlDb.update("files", values, deleteColumnFilter, columnVals);
                        affected = sqlDb.delete("previews", filterString.toString(), columnVals);
                        sqlDb.setTransactionSuccessful();
                    } finally {
                        sqlDb.endTransaction();
                        // affected is assigned only when the delete returns, so if the update or
                        // delete throws it stays 0 and nothing is broadcast.
                        if (affected > 0) {
                            if (mode == MODE_FILE) {
                                // File mode reports the parent found earlier, so listeners can
                                // identify the directory that changed.
                                sendDeletePrevNotification(context, server, preParentId, fileId, mode);
                            } else {
                                sendDeletePrevNotification(context, server, dirId, fileId, mode);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Failures are only logged; onPostExecute and pex still run.
                    Log.d(STAG, "failed", e);
                }
                return null;
            }
        }.execute();
    }

    /**
     * The directory id extra is added only in dir and file modes, and the file id only in file
     * mode, so readers in other modes get their own defaults.
     */
    protected static void sendDeletePrevNotification(Context context, int server,
                                              long dirId, long fileId, int mode) {
        Intent intent = new Intent(DELETE_PREVIEW_ACTION);
        intent.putExtra("SERVER_ID", server);
        intent.putExtra(DELETE_MODE, mode);
        if (mode == MODE_DIR || mode == MODE_FILE) {
            intent.putExtra(DELETE_PREVIEW_DIR_ID, dirId);
        }
        if (mode == MODE_FILE) {
            intent.putExtra(DELETE_PREVIEW_FILE_ID, fileId);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        Log.d(STAG, "delete preview send: " + server + " dir: " + dirId + " file: " + fileId);
    }
}
