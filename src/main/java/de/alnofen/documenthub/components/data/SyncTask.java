/*
 * Synchronizes one file server's local database with the server: it stamps the sync time, requeues
 * paused or failed downloads, refreshes the share list and then walks every share. For each share,
 * run calls syncSharepoint, which passes each configured sync path and each downloaded or pending
 * file row to syncEntry. syncEntry creates any missing parent directory rows and asks the server
 * for the parent listing. It then either recurses through syncDirectory or starts a file download.
 * mStop is checked between steps and handed to every download task, so stopSyncManager halts both
 * the walk and those tasks, while mSyncedDirs and mSyncedFiles are shared by these calls within
 * one share.
 */
package de.alnofen.documenthub.components.data;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.alnofen.documenthub.db.DocHubContract;
import de.alnofen.documenthub.db.DocHubDBHelper;
import de.alnofen.documenthub.db.FileServerContract;
import de.alnofen.documenthub.db.FileServerDBHelper;
import de.alnofen.documenthub.net.DirectoryRequest;
import de.alnofen.documenthub.net.DownloadRequest;
import de.alnofen.documenthub.net.SharepointsRequest;
import de.alnofen.documenthub.net.WSContext;
import de.alnofen.documenthub.util.Converter;
import de.alnofen.documenthub.xml.FileItem;
import de.alnofen.documenthub.xml.Sharepoint;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

public class SyncTask implements Runnable {

    /**
     * Selections on the files table: the root form takes (share id, name) and the non-root form
     * takes (share id, parent id, name), so argument arrays must follow that order.
     */
    private static String pre = "shareid = ? and ";
    private static String selectionRoot = pre + "parent is null and name = ?";
    private static String selectionNonRoot = pre + "parent =  ? and name = ?";
    private static String selectionDirEntries = pre + "parent = ?";
    /**
     * Appended to a selection to keep only rows whose mode is greater than zero.
     */
    private static String selectionAndHasAccess = " and mode > 0";
    private static final String TAG = SyncTask.class.getSimpleName();

    private CommFragment mCommFragment;
    private WSContext mContext;
    private int mServerId;
    /**
     * Ids of directories and files already handled for the current share; cleared per share in
     * syncSharepoint and read by its second pass to skip rows the sync list already covered.
     */
    private HashSet<Long> mSyncedDirs;
    private HashSet<Long> mSyncedFiles;
    /**
     * Stop flag passed to every StartDownloadTask created here, so setting it also reaches those
     * tasks.
     */
    private AtomicBoolean mStop;
    /**
     * Read only after mStop is seen true, in run's finally block, to decide whether downloads are
     * cancelled too.
     */
    private volatile boolean mStopDownloads;

    /**
     * Set at the end of run whether it ended normally, by stop or by exception; nothing here
     * resets it or mStop for a second run.
     */
    private volatile boolean mFinished;

    public SyncTask(WSContext wsContext, int serverId, CommFragment commFragment) {
        mServerId = serverId;
        mContext = wsContext;
        mCommFragment = commFragment;
        mStop = new AtomicBoolean(false);
        mStopDownloads = false;
        mFinished = false;
        mSyncedDirs = new HashSet<>();
        mSyncedFiles = new HashSet<>();
    }

    public int getServerId() {
        return mServerId;
    }

    /**
     * Writes mStopDownloads before setting mStop; because the atomic set publishes the earlier
     * write, run's finally block, which reads mStop first, sees the matching value.
     */
    public void stopSyncManager(boolean stopDownloads) {
        mStopDownloads = stopDownloads;
        mStop.set(true);
    }

    public boolean hasFinished() {
        return mFinished;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        Log.d(TAG, ">>> Sync started.");
        Cursor sharepointsCursor = null;
        try {
            // The lastsync stamp is written before any network work, so it records when a sync was
            // attempted, not whether it succeeded.
            SQLiteDatabase db = DocHubDBHelper.getInstance(mContext.getApplicationContext()).getWritableDatabase();

            ContentValues cv = new ContentValues();
            String whereClause = " _id = ?";
            String[] whereParams = new String[] {String.valueOf(mServerId)};
            SimpleDateFormat sdf = Converter.getDateFormatterUTC();
            cv.put("lastsync", Converter.getSQLDateTimeStr(sdf, new Date()));
            db.update("server", cv, whereClause, whereParams);

            // notify that sync is started
            Intent intent = new Intent(DocHubContract.WebServer.getSaveAction());
            // Listeners receive this server id and status 200 before anything has been fetched
            // from the server.
            intent.putExtra("SERVER_ID", mServerId);
            intent.putExtra("STATUS", HttpURLConnection.HTTP_OK);
            LocalBroadcastManager.getInstance(mContext.getApplicationContext()).sendBroadcast(intent);

            boolean notify = false;
            FileServerDBHelper dbHelper = FileServerDBHelper.getInstance(mContext.getApplicationContext(), mServerId);
            db = dbHelper.getWritableDatabase();
            // Requeueing paused and failed downloads runs in its own transaction and is committed
            // regardless of how the network steps below turn out.
            db.beginTransactionNonExclusive();
            try {
                // reset entries with status 3 or 4 to status 1
                String whereClause2 = "status in (?, ?)";
                String[] whereArgs2 = new String[]{
                        String.valueOf(FileItem.DWL_PAUSED),
                        String.valueOf(FileItem.DWL_ERROR)};

                ContentValues contentValues = new ContentValues();
                contentValues.put("status", FileItem.DWL_PRE_STARTED);

                int affected = 0;
                affected += dbHelper.getWritableDatabase().update("files", contentValues, whereClause2, whereArgs2);

                db.setTransactionSuccessful();

                // Observers are notified only if at least one row changed status.
                notify = affected > 0;
            } finally {
                db.endTransaction();
            }

            if (notify) {
                // The file id passed here is -1, as in the StopDownloadTask call in the finally
                // block.
                DownloadRequest.notifyDownloadObserver(mContext.getApplicationContext(),
                        mServerId, -1L, FileItem.DWL_PRE_STARTED, 0L, true);
            }


            SharepointsRequest spReq = new SharepointsRequest(mContext);
            // The share list is fetched synchronously; only on HTTP 200 are the stored sharepoints
            // read back and walked, otherwise no share is synced.
            spReq.run();
            if (spReq.getStatus() == HttpURLConnection.HTTP_OK) {
                sharepointsCursor = dbHelper.getReadableDatabase().query("sharepoints",
                        FileServerContract.Sharepoints.PROJECTION, null, null, null, null, null);
                // Checked before each share; syncSharepoint checks the flag again between entries.
                while (sharepointsCursor.moveToNext() && mStop.get() == false) {
                    syncSharepoint(new Sharepoint(sharepointsCursor));
                }
            }
        } catch (Exception e) {
            // Any failure ends the sync for all remaining shares; it is only logged, and the
            // finally block still runs.
            Log.d(TAG, "failed", e);
        } finally {
            try {
                if (sharepointsCursor != null)
                    sharepointsCursor.close();

                // Downloads are cancelled only when a stop was requested with stopDownloads true;
                // a sync that ran to the end leaves its queued downloads running.
                if (mStop.get() == true) {
                    if (mStopDownloads) {
                        DownloadExecutor.StopDownloadTask stopDownload =
                                new DownloadExecutor.StopDownloadTask(mServerId, -1L, mContext.getApplicationContext());
                        stopDownload.doInBackground();
                        mCommFragment.clearDownloadExecutorService();
                    }
                }

                // Reached only if the cleanup above did not throw; such an exception is swallowed
                // and mFinished then stays false.
                mFinished = true;
                Log.d(TAG, ">>> Sync finished.");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs two passes for one share: first every path in its sync list, then every file row of the
     * share in complete or pre-started status that the first pass did not reach, so those rows are
     * synced even when they are not in the list.
     */
    protected void syncSharepoint(final Sharepoint sharepoint) {
        // get an database table handler
        SQLiteDatabase db = FileServerDBHelper.getInstance(mContext.getApplicationContext(), mServerId).getWritableDatabase();

        Log.d(TAG, "Sync sharepoint: " + sharepoint.name);

        // Cleared per share because the second pass must skip only items handled for this share.
        mSyncedDirs.clear();
        mSyncedFiles.clear();

        Cursor filesCursor = null;

        // sync each entry
        for (String syncEntry : sharepoint.syncList) {
            // abort if stop flag is set
            if (mStop.get() == true)
                break;

            Log.d(TAG, "sync entry: " + syncEntry);

            syncEntry(sharepoint, syncEntry, db);
        }

        // sync database entries with status 9 or 1 that were not covered by the entries above,
        // regardless of the user's sync selection
        {
            String selection = "shareid = ? AND status IN (?, ?)";

            String[] selectionArgs = new String[]{String.valueOf(sharepoint._id),
                    String.valueOf(FileItem.DWL_COMPLETE),
                    String.valueOf(FileItem.DWL_PRE_STARTED)};

            try {
                filesCursor = db.query("files",
                        FileServerContract.Files.PROJECTION, selection, selectionArgs, null, null, null);

                while (filesCursor.moveToNext() && mStop.get() == false) {
                    FileItem fileItem = new FileItem(filesCursor);

                    // A row is skipped when its direct parent was listed by syncDirectory or the
                    // row itself was started by syncEntry; syncDirectory adds every directory it
                    // recurses into, so nested files are covered too.
                    if (!mSyncedDirs.contains(fileItem.parentId) && !mSyncedFiles.contains(fileItem._id)) {
                        // Rebuilds the share-relative path syncEntry expects: path "docs" with
                        // name "a.pdf" gives "docs/a.pdf", "docs/" gives the same, and a null or
                        // empty path gives just "a.pdf".
                        String path = "";
                        if (fileItem.path != null)
                            path = fileItem.path;
                        if (path.length() > 0 && !path.endsWith("/"))
                            path += "/";
                        path += fileItem.name;
                        syncEntry(sharepoint, path, db);
                    }
                }
            } finally {
                if (filesCursor != null)
                    filesCursor.close();
            }
        }
    }

    /**
     * Syncs one slash-separated path relative to the share. It makes sure a row exists for each
     * directory segment, lists the parent directory on the server, then handles the last segment:
     * a directory is walked by syncDirectory, a file is marked synced and its download started.
     * Nothing happens for the last segment if the listing fails or no row with mode above zero
     * matches it.
     */
    protected void syncEntry(final Sharepoint sharepoint, final String syncEntry, final SQLiteDatabase db) {

        String[] entryList = syncEntry.split("/");
        SimpleDateFormat sdf = Converter.getDateFormatterUTC();
        Date actualDate = new Date();

        Cursor findFileItemCursor = null;
        try {
            long parentid = -1;
            String selection;
            String[] selectionArgs;

            db.beginTransactionNonExclusive();
            try {
                // Walks every segment but the last; for "a/b/c.pdf" it resolves "a" at the root,
                // then "b" under a's id, leaving parentid as b's id. With a single segment the
                // loop does not run and parentid stays -1.
                for (int i = 0; i < entryList.length - 1; i++) {

                    //check if directory not exists
                    if (i == 0) {
                        selection = selectionRoot;
                        selectionArgs = new String[]{String.valueOf(sharepoint._id), entryList[i]};
                    } else {
                        selection = selectionNonRoot;
                        selectionArgs = new String[]{String.valueOf(sharepoint._id), String.valueOf(parentid), entryList[i]};
                    }

                    // Each lookup opens a new cursor, so the previous one is closed first.
                    if (findFileItemCursor != null)
                        findFileItemCursor.close();
                    findFileItemCursor = db.query("files", FileServerContract.Files.PROJECTION, selection,
                            selectionArgs, null, null, null);

                    if (!findFileItemCursor.moveToNext()) {

                        FileItem fileItem = new FileItem();

                        // if it is root directory => there is no parent
                        boolean isRoot = i == 0;
                        fileItem.shareId = sharepoint._id;
                        fileItem.name = entryList[i];
                        fileItem.displayName = entryList[i];
                        fileItem.fmode = "d";

                        // Directory rows created here carry epoch-zero modified and created times.
                        fileItem.modified = new Date(0);
                        fileItem.created = fileItem.modified;

                        // The new row id becomes the parent for the next segment.
                        parentid = insertFile(isRoot, sharepoint._id, parentid, fileItem, db, sdf, actualDate);

                        Log.d(TAG, "inserted file: " + fileItem.name);

                    } else {
                        int colIndex = findFileItemCursor.getColumnIndexOrThrow("_id");
                        parentid = findFileItemCursor.getLong(colIndex);

                        Log.d(TAG, "file exist: " + entryList[i]);
                    }
                    // Returning here skips setTransactionSuccessful, so endTransaction rolls back
                    // the directory rows inserted for this entry; the open cursor is closed by the
                    // outer finally.
                    if (mStop.get() == true)
                        return;
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            if (findFileItemCursor != null)
                findFileItemCursor.close();

            // Parent path sent to the server: the segments before the last joined with '/', e.g.
            // "a/b" for "a/b/c.pdf", or "/" when the entry has no parent directory.
            String path = "/";
            if (entryList.length > 1) {
                StringBuilder sb = new StringBuilder();
                sb.append(entryList[0]);
                for (int i = 1; i < entryList.length - 1; i++) {
                    sb.append('/');
                    sb.append(entryList[i]);
                }
                path = sb.toString();
            }
            // parentid is -1 when the entry sits at the share root.
            DirectoryRequest dirReq = new DirectoryRequest(mContext, sharepoint._id, parentid, sharepoint.name, path, true);
            dirReq.run();
            if (dirReq.getStatus() == HttpURLConnection.HTTP_OK) {
                selection = selectionRoot + selectionAndHasAccess;
                selectionArgs = new String[]{String.valueOf(sharepoint._id), entryList[entryList.length - 1]};
                // Same -1 rule as in the loop: without a parent id the last segment is looked up
                // among root rows.
                if (parentid != -1) {
                    selection = selectionNonRoot + selectionAndHasAccess;
                    selectionArgs = new String[]{String.valueOf(sharepoint._id),
                            String.valueOf(parentid), entryList[entryList.length - 1]};
                }
                findFileItemCursor = db.query("files", FileServerContract.Files.PROJECTION, selection,
                        selectionArgs, null, null, null);
                if (findFileItemCursor.moveToNext()) {
                    FileItem fi = new FileItem(findFileItemCursor);
                    if (fi.isDir) {
                        syncDirectory(fi, sharepoint.name, db);
                    } else {
                        // Recorded before the download starts so the second pass in syncSharepoint
                        // does not process this file again.
                        mSyncedFiles.add(fi._id);

                        DownloadExecutor.StartDownloadTask startFileDownload =
                                new DownloadExecutor.StartDownloadTask(mCommFragment.getDownloadExecutorService(), mContext, fi._id, mStop);
                        // The start task runs on this thread and receives the shared mStop flag.
                        startFileDownload.doInBackground((Object[]) null);
                    }
                }
            }
        } finally {
            if (findFileItemCursor != null)
                findFileItemCursor.close();
        }
    }

    /**
     * Lists one directory on the server, reads its children with mode above zero from the
     * database, marks the directory synced, starts the download task for the directory id and
     * recurses depth-first into each child directory. A non-directory, a failed listing or a stop
     * ends the branch.
     */
    protected void syncDirectory(FileItem oldAttributes, String spname, SQLiteDatabase db) {
        if (mStop.get() == true)
            return;

        if (oldAttributes.isDir) {
            // Builds the directory's share-relative path: path "docs" with name "sub" gives
            // "docs/sub"; a null or empty path gives just the name.
            StringBuilder path = new StringBuilder();
            if (oldAttributes.path != null && !oldAttributes.path.isEmpty()) {
                path.append(oldAttributes.path);
                if (!oldAttributes.path.endsWith("/"))
                    path.append('/');
            }
            path.append(oldAttributes.name);
            DirectoryRequest dirReq = new DirectoryRequest(mContext, oldAttributes.shareId, oldAttributes._id, spname, path.toString(), true);
            dirReq.run();
            if (dirReq.getStatus() == HttpURLConnection.HTTP_OK) {
                // Children are copied into a list so the cursor is closed before recursing; a stop
                // while reading leaves the list partial.
                ArrayList<FileItem> list = new ArrayList<>();
                Cursor cursor = null;
                try {
                    String sel = selectionDirEntries + selectionAndHasAccess;
                    String[] selArgs = new String[]{String.valueOf(oldAttributes.shareId), String.valueOf(oldAttributes._id)};
                    cursor = db.query("files", FileServerContract.Files.PROJECTION, sel, selArgs, null, null, null);
                    while (cursor.moveToNext() && mStop.get() == false) {
                        list.add(new FileItem(cursor));
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
                // Marked before the download starts so syncSharepoint's second pass skips files
                // whose parent is this directory.
                mSyncedDirs.add(oldAttributes._id);
                DownloadExecutor.StartDownloadTask startFileDownload =
                        new DownloadExecutor.StartDownloadTask(mCommFragment.getDownloadExecutorService(), mContext, oldAttributes._id, mStop);
                startFileDownload.doInBackground((Object[]) null);

                for (FileItem fileItem : list) {
                    if (mStop.get() == true)
                        break;

                    if (fileItem.isDir)
                        syncDirectory(fileItem, spname, db);
                }
            }
        }
    }

    /**
     * Inserts one files row from the FileItem's fields and returns the new row id, or -1 if
     * SQLiteDatabase.insert fails. The parent column is null for root entries regardless of
     * parentid, and updated is set to actualDate, which is shared by every row created for the
     * same entry.
     */
    protected long insertFile(boolean isRoot, long sharepointid, long parentid, FileItem fi, SQLiteDatabase db, SimpleDateFormat sdf, Date actualDate) {
        ContentValues cv = new ContentValues();
        cv.put("fileid", fi.fileId);
        cv.put("shareid", sharepointid);
        cv.put("parent",
                (isRoot) ? null : parentid);
        cv.put("name", fi.name);
        cv.put("dname", fi.displayName);
        cv.put("creator", fi.creator);
        cv.put("owner", fi.owner);
        cv.put("fgroup", fi.group);
        cv.put("mode", fi.mode);
        cv.put("fmode", fi.fmode);
        cv.put("type", fi.type);
        cv.put("size", fi.size);
        cv.put("dsize", fi.dataSize);
        cv.put("modified", Converter.getSQLDateTimeStr(sdf, fi.modified));
        cv.put("created", Converter.getSQLDateTimeStr(sdf, fi.created));
        cv.put("label", fi.label);
        cv.put("comment", fi.comment);
        cv.put("updated", Converter.getSQLDateTimeStr(sdf, actualDate));
        cv.put("path", fi.path);
        return db.insert("files", null, cv);
    }
}
