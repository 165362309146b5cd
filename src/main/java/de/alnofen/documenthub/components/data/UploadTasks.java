/*
 * Creates, pauses, resumes and removes rows in a per-server "uploads" table, and hands
 * UploadRequest runnables to an executor the caller supplies. The two start tasks insert one row
 * for each source inside one transaction and collect a request per inserted row id. They submit
 * those requests only after the transaction has ended, then send a single observer notification.
 * The stop task marks rows paused, and the resume task moves a paused or failed row back to resume
 * and submits it again. The delete task first stops running requests and then removes their rows.
 */
package de.alnofen.documenthub.components.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.DragAndDropPermissions;
import android.webkit.MimeTypeMap;

import de.alnofen.documenthub.db.DocHubContract;
import de.alnofen.documenthub.db.DocHubDBHelper;
import de.alnofen.documenthub.db.FileServerContract;
import de.alnofen.documenthub.db.FileServerDBHelper;
import de.alnofen.documenthub.net.ReceivedFiles;
import de.alnofen.documenthub.net.UploadRequest;
import de.alnofen.documenthub.net.WSContext;
import de.alnofen.documenthub.util.Converter;
import de.alnofen.documenthub.util.Share;
import de.alnofen.documenthub.xml.Upload;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Only a holder for the nested AsyncTask classes, each of which does its work in doInBackground
 * off the calling thread.
 */
public class UploadTasks {
    private static final String TAG = UploadTasks.class.getSimpleName();

    /**
     * Queues uploads for files that already have a row in the recfiles table of the DocHub
     * database, copying name, size and received date into a new uploads row.
     */
    public static class StartUploadTask extends AsyncTask<Object, Object, Object> {

        private WSContext mContext;
        private int mShareId;
        /**
         * A value of -1 means no target directory, and the targetdir column is then left unset.
         */
        private long mDirId;
        /**
         * Row ids in recfiles; an id with no matching row is skipped, so fewer uploads than ids
         * can be queued.
         */
        private Long[] mReceivedFiles;
        /**
         * Stored per row in the delupload column, so every file in this batch gets the same
         * setting.
         */
        private boolean mDelete;
        private ExecutorService mExecutor;
        /**
         * The submit loop checks this flag and stops handing out requests once it is true.
         */
        private AtomicBoolean mStop;

        public StartUploadTask(
                ExecutorService executor,
                WSContext ctx,
                int shareId,
                long dirId,
                Long[] receivedFiles,
                boolean delete) {
            mExecutor = executor;
            mContext = ctx;
            mShareId = shareId;
            mDirId = dirId;
            mReceivedFiles = receivedFiles;
            mDelete = delete;
            mStop = new AtomicBoolean(false);
        }

        @Override
        protected Object doInBackground(Object... params) {
            Cursor c = null;
            ArrayList<UploadRequest> requests = new ArrayList<>();

            Log.d(TAG, "startupload task started");

            // open receivedfiles database
            SQLiteDatabase docHubDB = DocHubDBHelper.getInstance(mContext.getApplicationContext()).getReadableDatabase();

            // open uploads database
            FileServerDBHelper fsDBHelper = FileServerDBHelper.getInstance(mContext.getApplicationContext(), mContext.getServerId());
            SecureRandom rng = new SecureRandom();

            SQLiteDatabase db = fsDBHelper.getWritableDatabase();
            // One transaction covers every insert, so the whole batch is committed or rolled back
            // together.
            db.beginTransactionNonExclusive();
            try {
                long fileId;

                for (Long recFileId : mReceivedFiles) {
                    // Each id gets a fresh cursor, so the previous one is closed here and the last
                    // one is closed in the finally block.
                    if (c != null)
                        c.close();
                    c = docHubDB.query(
                            "recfiles", DocHubContract.ReceivedFiles.PROJECTION,
                            "_id = ?",
                            new String[]{String.valueOf(recFileId)},
                            null, null, null);

                    if (!c.moveToFirst())
                        continue;

                    ReceivedFiles.Element recFile = new ReceivedFiles.Element(c);
                    ContentValues cv = new ContentValues();
                    cv.put("shareid", mShareId);
                    cv.put("receivedid", recFileId);
                    cv.put("name", recFile.name);
                    cv.put("datasize", recFile.size);
                    if (recFile.receivedDate != null)
                        cv.put("recdate", Converter.getSQLDateTimeStr(Converter.getDateFormatterUTC(), recFile.receivedDate));
                    // The temp name is two random ints and the current time in seconds, each as
                    // hex padded to at least eight digits; for example the ints -1 and 255 give
                    // "ffffffff" and "000000ff", and a negative int always takes eight digits in
                    // two's complement.
                    String tempId = String.format("%08x%08x%08x", rng.nextInt(), rng.nextInt(), System.currentTimeMillis() / 1000);
                    cv.put("tempid", tempId + ".tmp");
                    if (mDirId != -1L)
                        cv.put("targetdir", mDirId);
                    cv.put("status", Upload.UPL_STARTED);
                    cv.put("delupload", mDelete);

                    // insert returns -1 on failure; that row gets no request, but the loop goes on
                    // and the other rows are still committed.
                    fileId = db.insert("uploads", null, cv);
                    if (fileId != -1L)
                        requests.add(new UploadRequest(mContext, fileId));
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                // The inserts are rolled back, so no request may run for their row ids.
                requests.clear();
                Log.d(TAG, "StartUploadTask", e);
            } finally {
                try {
                    // endTransaction commits only when setTransactionSuccessful was reached; after
                    // an exception it rolls back every insert of the batch.
                    db.endTransaction();

                    if (c != null)
                        c.close();

                    // Requests are submitted only after the transaction has ended, so the rows
                    // they load are already committed.
                    if (requests.size() > 0) {
                        // One request notifies with its own row id, several with -1; for example
                        // three queued files give -1.
                        long fileId = requests.size() == 1 ? requests.get(0).getUploadId() : -1;
                        for (int i = 0; i < requests.size() && !mStop.get(); i++)
                            mExecutor.execute(requests.get(i));
                        UploadRequest.notifyUploadObserver(mContext.getApplicationContext(), mContext.getServerId(), fileId, Upload.UPL_STARTED, 0, true);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "failed " + "(finally)", e);
                }
            }

            Log.d(TAG, "startupload task ended");

            return null;
        }
    }

    /**
     * Queues uploads for external content or file URIs, such as shared or dropped items, recording
     * the URI in the row instead of a recfiles id.
     */
    public static class StartUploadFromUriTask extends AsyncTask<Object, Object, Object> {

        private WSContext mContext;
        private int mShareId;
        private long mDirId;
        private List<Uri> mUriList;
        private ExecutorService mExecutor;
        /**
         * When present and the platform is newer than M, it is handed to every request of the
         * batch so it can read the dropped URIs.
         */
        private DragAndDropPermissions mDragAndDropPermissions;
        private AtomicBoolean mStop;

        public StartUploadFromUriTask(
                ExecutorService executor,
                WSContext ctx,
                int shareId,
                long dirId,
                List<Uri> uriList,
                DragAndDropPermissions p) {
            // Delegates the shared fields to the other constructor and then keeps the
            // drag-and-drop permissions.
            this(executor, ctx, shareId, dirId, uriList);
            mDragAndDropPermissions = p;
        }
            public StartUploadFromUriTask(
                    ExecutorService executor,
                    WSContext ctx,
                    int shareId,
                    long dirId,
                    List<Uri> uriList) {
                mExecutor = executor;
                mContext = ctx;
                mShareId = shareId;
                mDirId = dirId;
                mUriList = uriList;
            mStop = new AtomicBoolean(false);
        }

        @Override
        protected Object doInBackground(Object... params) {
            Cursor c = null;
            ArrayList<UploadRequest> requests = new ArrayList<>();

            Log.d(TAG, "startupload task started");

            // open receivedfiles database
            SQLiteDatabase docHubDB = DocHubDBHelper.getInstance(mContext.getApplicationContext()).getReadableDatabase();

            // open uploads database
            FileServerDBHelper fsDBHelper = FileServerDBHelper.getInstance(mContext.getApplicationContext(), mContext.getServerId());
            SecureRandom rng = new SecureRandom();

            SQLiteDatabase db = fsDBHelper.getWritableDatabase();
            db.beginTransactionNonExclusive();
            ContentResolver cr = mContext.getApplicationContext().getContentResolver();
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            // One timestamp taken before the loop, so every row of this batch gets the same
            // recdate.
            Date currentDate = new Date();

            try {
                long fileId;
                boolean isFile = false;

                for (Uri uri : mUriList) {
                    if (uri == null)
                        continue;
                    // The previous URI's cursor is closed and not used for this one.
                    if (c != null)
                        c.close();
                    c = null;
                    // A content URI is asked for its display name and size; any other URI is
                    // accepted only if it is a file URI, otherwise it has no cursor and is
                    // skipped.
                    if (Share.hasContentScheme(uri)) {
                        c = cr.query(uri, new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null, null);
                        isFile = false;
                    } else {
                        isFile = Share.hasFileScheme(uri);
                    }
                    // A content URI whose query returns no row or no cursor is skipped, so no
                    // uploads row is written for it.
                    if ((c != null && c.moveToFirst()) || isFile) {
                        String name;
                        long size;

                        if (isFile) {
                            // File.length returns 0 for a missing file, so such a file is recorded
                            // with size 0 rather than skipped.
                            size = new File(uri.getPath()).length();
                            name = uri.getLastPathSegment();
                            Log.d(TAG, "file:// " + name + " " + uri);
                        } else {
                            name = c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                            size = c.getLong(c.getColumnIndex(OpenableColumns.SIZE));
                        }

                        ContentValues cv = new ContentValues();
                        cv.put("shareid", mShareId);
                        // receivedid is 0 because the source is the uri column, not a recfiles
                        // row.
                        cv.put("receivedid", 0);
                        cv.put("name", name);
                        cv.put("datasize", size);
                        cv.put("uri", uri.toString());
                        cv.put("recdate", Converter.getSQLDateTimeStr(Converter.getDateFormatterUTC(), currentDate));
                        String tempId = String.format("%08x%08x%08x", rng.nextInt(), rng.nextInt(), System.currentTimeMillis() / 1000);
                        cv.put("tempid", tempId + ".tmp");
                        if (mDirId != -1L)
                            cv.put("targetdir", mDirId);
                        cv.put("status", Upload.UPL_STARTED);
                        // External sources are always recorded with delupload false.
                        cv.put("delupload", false);

                        Log.d(TAG, "upload external: " + name);
                        fileId = db.insert("uploads", null, cv);
                        if (fileId != -1L) {
                            // SDK_INT greater than M means API 24 or later, where
                            // DragAndDropPermissions exists.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && mDragAndDropPermissions != null)
                                requests.add(new UploadRequest(mContext, fileId, mDragAndDropPermissions));
                            else
                                requests.add(new UploadRequest(mContext, fileId));
                        }
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                // The inserts are rolled back, so no request may run for their row ids.
                requests.clear();
                Log.d(TAG, "StartUploadFromUriTask", e);
            } finally {
                try {
                    db.endTransaction();

                    if (c != null)
                        c.close();

                    if (requests.size() > 0) {
                        long fileId = requests.size() == 1 ? requests.get(0).getUploadId() : -1;
                        for (int i = 0; i < requests.size() && !mStop.get(); i++)
                            mExecutor.execute(requests.get(i));
                        UploadRequest.notifyUploadObserver(mContext.getApplicationContext(), mContext.getServerId(), fileId, Upload.UPL_STARTED, 0, true);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "failed " + "(finally)", e);
                }
            }

            Log.d(TAG, "startupload task ended");

            return null;
        }
    }

    /**
     * Stops running uploads and deletes their rows; a null id set deletes every row in the table.
     */
    public static class DeleteUploadTask extends AsyncTask<Object, Object, Object> {
        private WSContext mContext;
        private int mServerId;
        private Set<Long> mFileIds;

        public DeleteUploadTask(WSContext ctx, int serverId, Set<Long> fileIds) {
            mContext = ctx;
            mServerId = serverId;
            mFileIds = fileIds;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // The caller's set is copied while holding its lock, and the field is replaced by the
            // copy, so later loops use a snapshot the caller can no longer change.
            Set<Long> fileIds = mFileIds;

            if (mFileIds != null) {
                synchronized (mFileIds) {
                    fileIds = new HashSet<>(mFileIds);
                }
                mFileIds = fileIds;
            }

            // A null or empty set stops all uploads; an empty set then deletes no rows, because
            // only null reaches the delete-all branch.
            if (fileIds != null && !fileIds.isEmpty()) {
                for (Long id : fileIds)
                    UploadRequest.stopUpload(mContext.getApplicationContext(), mServerId, id);
            } else {
                UploadRequest.stopAllUploads(mContext.getApplicationContext());
            }

            SQLiteDatabase db = FileServerDBHelper.getInstance(mContext.getApplicationContext(), mContext.getServerId()).getWritableDatabase();
            db.beginTransactionNonExclusive();
            boolean changed = false;
            try {
                if (mFileIds == null) {
                    // The where clause "1" matches every row, and changed becomes true only if at
                    // least one row was removed.
                    if (db.delete(
                            "uploads",
                            "1", null) > 0) {
                        changed = true;
                    }
                } else {
                    for (Long id : mFileIds) {
                        db.delete(
                                "uploads",
                                "_id = ?",
                                new String[]{String.valueOf(id)});
                        // changed is set for each id whether or not a row with that id existed.
                        changed = true;
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.d(TAG, "DeleteUploadTask", e);
            } finally {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    // If ending the transaction throws, no notification is sent.
                    changed = false;
                }
            }

            // A single id is reported as itself, more than one or null as -1.
            long fileId = mFileIds != null && mFileIds.size() == 1 ? mFileIds.iterator().next() : -1;

            if (changed)
                UploadRequest.notifyUploadObserver(mContext.getApplicationContext(), mServerId, fileId, -1, 0, false);

            return null;
        }
    }

    /**
     * Pauses one upload, or all active ones when the file id is -1, stopping its request and
     * setting status to UPL_PAUSED.
     */
    public static class StopUploadTask extends AsyncTask<Object, Object, Object> {
        private Context mContext;
        private int mServerId;
        private long mFileId;

        public StopUploadTask(Context ctx, int serverId, long fileId) {
            mServerId = serverId;
            mFileId = fileId;
            mContext = ctx;
        }

        @Override
        protected Object doInBackground(Object... params) {
            boolean changed = false;

            if (mFileId == -1) {
                UploadRequest.stopAllUploads(mContext);
            } else {
                UploadRequest.stopUpload(mContext, mServerId, mFileId);
            }

            SQLiteDatabase db = FileServerDBHelper.getInstance(mContext, mServerId).getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                String where;
                String[] whereArgs;

                // With -1 only rows in started, resume or preparing status are paused; rows in any
                // other status keep it.
                if (mFileId == -1) {
                    where  = "status = ? or " +
                             "status = ? or " +
                             "status = ?";
                    whereArgs = new String[] {
                            String.valueOf(Upload.UPL_STARTED),
                            String.valueOf(Upload.UPL_RESUME),
                            String.valueOf(Upload.UPL_PREPARING)
                    };
                } else {
                    where = "_id = ?";
                    whereArgs = new String[] { String.valueOf(mFileId) };
                }
                ContentValues cv = new ContentValues();

                cv.put("status", Upload.UPL_PAUSED);
                int affectedRows = db.update(
                        "uploads", cv,
                        where,
                        whereArgs);

                db.setTransactionSuccessful();
                // changed is set only after the update succeeded, so an exception leaves it false
                // and no notification is sent.
                changed = affectedRows > 0;
            } catch (Exception e) {
                Log.d(TAG, "StopUploadTask", e);
            } finally {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    changed = false;
                }
            }

            if (changed)
                UploadRequest.notifyUploadObserver(mContext, mServerId, mFileId, Upload.UPL_PAUSED, 0, true);

            return null;
        }
    }

    /**
     * Resumes one upload row by id by setting its status to UPL_RESUME and submitting a new
     * UploadRequest for it.
     */
    public static class ResumeUploadTask extends AsyncTask<Object, Object, Object> {
        private WSContext mContext;
        private int mServerId;
        private long mFileId;
        private ExecutorService mExecutor;

        public ResumeUploadTask(WSContext ctx, ExecutorService executor, int serverId, long fileId) {
            mServerId = serverId;
            mFileId = fileId;
            mContext = ctx;
            mExecutor = executor;
        }

        @Override
        protected Object doInBackground(Object... params) {
            boolean changed = false;
            int newStatus = -1;

            SQLiteDatabase db = FileServerDBHelper.getInstance(mContext.getApplicationContext(), mServerId).getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                String where = "_id = ?";
                String[] whereArgs = new String[] { String.valueOf(mFileId) };
                Cursor cursor = db.query("uploads", FileServerContract.Uploads.PROJECTION,
                        where,
                        whereArgs,
                        null, null, null);
                int affectedRows = 0;

                // With no row for the id, the method returns inside try; finally still ends the
                // transaction, which rolls back since nothing was marked successful.
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return null;
                }

                Upload upload = new Upload(cursor);
                cursor.close();

                // stopped or interrupted uploads are queued again
                newStatus = upload.uploadStatus == Upload.UPL_PAUSED ||
                           upload.uploadStatus == Upload.UPL_ERROR ?
                           Upload.UPL_RESUME : -1;
                // Any other status leaves newStatus at -1, so the row is not touched and no request
                // is submitted.
                if (newStatus != -1) {
                    ContentValues cv = new ContentValues();

                    cv.put("status", newStatus);
                    affectedRows = db.update(
                            "uploads", cv,
                            where,
                            whereArgs);
                }
                db.setTransactionSuccessful();
                // affectedRows stays 0 when the status was not eligible, so changed is false and
                // nothing is submitted.
                changed = affectedRows > 0;
            } catch (Exception e) {
                Log.d(TAG, "ResumeUploadTask", e);
            } finally {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    changed = false;
                }
            }

            if (changed) {
                try {
                    // If the executor rejects the request, the exception is swallowed and the
                    // notification is skipped, while the row keeps UPL_RESUME.
                    mExecutor.execute(new UploadRequest(mContext, mFileId));
                    UploadRequest.notifyUploadObserver(mContext.getApplicationContext(), mServerId, mFileId, newStatus, 0, true);
                } catch (RejectedExecutionException ignore) { }
            }

            return null;
        }
    }
}
