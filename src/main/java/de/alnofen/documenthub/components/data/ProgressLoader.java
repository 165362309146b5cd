package de.alnofen.documenthub.components.data;

import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.alnofen.documenthub.db.FileServerDBHelper;
import de.alnofen.documenthub.net.BaseRequest;
import de.alnofen.documenthub.net.DirectoryRequest;
import de.alnofen.documenthub.net.DownloadRequest;
import de.alnofen.documenthub.xml.FileItem;

import java.util.Date;

/**
 * Loads aggregate download figures for one server's "files" table; a new load runs whenever a
 * download or directory broadcast for that server marks the content as changed.
 */
public class ProgressLoader extends AsyncTaskLoader<FileCursor> {
    private static final String TAG = ProgressLoader.class.getSimpleName();
    /**
     * Minimum spacing between loads, so a burst of progress broadcasts causes at most one reload
     * per 700 ms.
     */
    private static final int UPDATE_THROTTLE_MS = 700;

    private FileCursor mCursor;
    private DBIntentReceiver mDBObserver;

    private int mServerId;

    private boolean loaderActive, loaderUpdateRequired;


    public ProgressLoader(Context context, int serverId) {
        super(context);

        mServerId = serverId;
        loaderActive = false;
        loaderUpdateRequired = false;

        setUpdateThrottle(UPDATE_THROTTLE_MS);
    }
    

    @Override
    public FileCursor loadInBackground() {

        FileCursor result = new FileCursor();
        result.dbCursors = null;
        result.isSubset = false;
        result.labelMap = null;
        result.cursor = null;
        result.sizeAllFiles = 0;
        result.sizeDownloadedFiles = 0;
        result.noOfDownloadedFiles = 0;
        result.noOfFiles = 0;

        try {
            FileServerDBHelper dbHelper = FileServerDBHelper.getInstance(getContext(), mServerId);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // get sum of file sizes, number of files and sum of downloaded file sizes

            Date now = new Date();

            final String table = "files";
            final String Column_Status = "status";
            final String Column_Size = "dsize";
            final String Column_Progress = "progress";

            {
                StringBuilder s = new StringBuilder();
                s.append("select count(*) as nooffiles, ");
                s.append("sum(").append(Column_Size).append(") as sizeallfiles, ");
                s.append("sum(").append(Column_Progress).append(") as sizedownloaded ");
                // Only rows with a positive status are counted, so these totals include the
                // status-9 rows that are corrected below.
                s.append("from ").append(table).append(" where ").append(Column_Status).append(" > 0");

                Cursor c = null;

                try {

                    c = db.rawQuery(s.toString(), null);

                    // An aggregate without GROUP BY always yields exactly one row; sum() over no
                    // rows is NULL, which getLong reads as 0.
                    if (c.moveToFirst()) {
                        result.noOfFiles = c.getInt(c.getColumnIndexOrThrow("nooffiles"));
                        result.sizeAllFiles = c.getLong(c.getColumnIndexOrThrow("sizeallfiles"));
                        result.sizeDownloadedFiles = c.getLong(c.getColumnIndexOrThrow("sizedownloaded"));
                        // Milliseconds from the monotonic clock, so the value can only be compared
                        // with other results and not with wall-clock time.
                        result.time = System.nanoTime() / 1000000L;
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }


            // isLoadInBackgroundCanceled exists only from API 16; returning null here ends a
            // cancelled load between queries instead of running the rest.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                if (isLoadInBackgroundCanceled()) {
                    return null;
                }
            }

            // get number of finished files
            {
                StringBuilder s = new StringBuilder();
                s.append("select count(*) as nooffiles, ");
                s.append("sum( ").append(Column_Size).append(") as datasize_completed, ");
                s.append("sum( ").append(Column_Progress).append(") as progress_completed ");
                // Status 9 rows are also part of the first query, which is why their totals are
                // used as a correction.
                s.append("from ").append(table).append(" where ").append(Column_Status).append(" = ").append(FileItem.DWL_COMPLETE);

                Cursor c = null;

                try {

                    c = db.rawQuery(s.toString(), null);

                    if (c.moveToFirst()) {
                        result.noOfDownloadedFiles = c.getInt(c.getColumnIndexOrThrow("nooffiles"));

                        long datasize_completed = c.getLong(c.getColumnIndexOrThrow("datasize_completed"));
                        long progress_completed = c.getLong(c.getColumnIndexOrThrow("progress_completed"));

                        // Bytes that status-9 files never received; e.g. dsize 1000 and progress
                        // 800 leave 200, so sizeAllFiles 5000 becomes 4800 and the total only
                        // counts data actually present.
                        long missingData = datasize_completed - progress_completed;
                        result.sizeAllFiles -= missingData;

                    }

                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                if (isLoadInBackgroundCanceled()) {
                    return null;
                }
            }

            // check if active downloads exist
            StringBuilder s = new StringBuilder();
            s.append("select ").append("_id");
            s.append(" from ").append(table).append(" where ").append(Column_Status).append(" in ");
            // Only presence matters here: activeDownloads is true as soon as one row with status
            // 1, 2 or 6 exists.
            s.append("(").append(FileItem.DWL_PRE_STARTED).append(", ").append(FileItem.DWL_STARTED).append(", ").append(FileItem.DWL_RESUME);
            s.append(")");

            {
                Cursor c = null;

                try {

                    c = db.rawQuery(s.toString(), null);
                    result.activeDownloads = c.moveToFirst();
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                if (isLoadInBackgroundCanceled()) {
                    return null;
                }
            }

            // Reusing s keeps a single execution block below; the paused-size query replaces it
            // only in this branch.
            if (result.activeDownloads) {
                // query sizes of paused items

                s = new StringBuilder();
                s.append("select sum(").append(Column_Size).append(") as sizeallfiles, ");
                s.append("sum(").append(Column_Progress).append(") as sizedownloaded ");
                s.append("from ").append(table).append(" where ").append(Column_Status).append(" = ").append(FileItem.DWL_PAUSED);
            }

            // without active downloads the previous query is run again
            {
                Cursor c = null;

                try {

                    c = db.rawQuery(s.toString(), null);

                    if (c.moveToFirst()) {
                        long sizePausedFiles = c.getLong(c.getColumnIndexOrThrow("sizeallfiles"));
                        long sizeDownloadedPausedFiles = c.getLong(c.getColumnIndexOrThrow("sizedownloaded"));

                        // Remaining bytes of paused files; e.g. dsize sum 3000 with progress sum
                        // 1200 gives 1800.
                        result.sizePausedFiles = sizePausedFiles - sizeDownloadedPausedFiles;

                    } else {
                        result.sizePausedFiles = 0;
                    }

                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }

            final long now2 = new Date().getTime();
            final long ms = now2 - now.getTime();

        } catch (Exception ex) {
            Log.d(TAG, "failed", ex);
        }

        return result;
    }

    /**
     * Marks the loader as active before a load is started.
     */
    @Override
    protected void onForceLoad() {
        // DBIntentReceiver.update reads this flag to defer change notifications while a load is
        // running.
        loaderActive = true;
        super.onForceLoad();
    }

    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override
    public void deliverResult(FileCursor newCursor) {
        if (isReset()) {
            // An async query came in while the loader is reset; its
            // resources are released.
            if (newCursor != null) {
                onReleaseResources(newCursor);
            }
            return;
        }
        FileCursor oldCursor = mCursor;
        mCursor = newCursor;

        // From here on, broadcasts trigger onContentChanged directly instead of only setting
        // loaderUpdateRequired.
        loaderActive = false;

        if (isStarted()) {
            super.deliverResult(newCursor);

            // A broadcast arrived during the load, so exactly one further (throttled) load is
            // requested; if the loader is not started, the flag stays set.
            if (loaderUpdateRequired) {

                loaderUpdateRequired = false;
                onContentChanged();
            }
        }

        // At this point we can release the resources associated with
        // the old cursor if needed; now that the new result is delivered we
        // know that it is no longer in use.
        if (oldCursor != null && oldCursor != newCursor) {
            onReleaseResources(oldCursor);
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        Log.d(TAG, "onStartLoading");

        if (mCursor != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mCursor);
        }

        // Start watching for changes in the files data.
        if (mDBObserver == null) {

            // The receiver registers itself in its constructor; it is created once and
            // unregistered only in onReset.
            mDBObserver = new DBIntentReceiver(this);
        }

        // Has the content changed since we last loaded it?
        if (takeContentChanged() || mCursor == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        Log.d(TAG, "onStopLoading");

        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(FileCursor cursor) {
        // A cancelled load never reaches deliverResult, so the active flag has to be cleared here
        // or later broadcasts would only be deferred.
        loaderActive = false;
        Log.d(TAG, "onCanceled");

        super.onCanceled(cursor);

        // At this point we can release the resources associated with the cursor
        // if needed.
        if (cursor != null) {
            onReleaseResources(cursor);
        }
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        Log.d(TAG, "onReset");

        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with the cursor
        // if needed.
        if (mCursor != null) {
            onReleaseResources(mCursor);
            mCursor = null;
        }



        // Stop monitoring for changes.
        if (mDBObserver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDBObserver);
            mDBObserver = null;
        }
    }

    /**
     * Helper function to take care of releasing resources associated with an
     * actively loaded data set.
     */
    protected void onReleaseResources(FileCursor cursor) {

        if (cursor != null) {
            // The FileCursor fields may be null, as loadInBackground leaves them; cursors already
            // closed are not closed again.
            if (cursor.cursor != null && !cursor.cursor.isClosed()) {
                cursor.cursor.close();
            }
            final Cursor[] dbCursors = cursor.dbCursors;
            if (dbCursors != null) {
                for (Cursor dbCursor : dbCursors) {
                    if (dbCursor != null) {
                        dbCursor.close();
                    }
                }
            }
        }
    }

    /**
     * Helper class to listen for download and directory broadcasts
     * so that the loader can be updated.
     */
    public static class DBIntentReceiver extends BroadcastReceiver {
        final ProgressLoader mLoader;

        public DBIntentReceiver(ProgressLoader loader) {

            mLoader = loader;

            IntentFilter filter = new IntentFilter(DirectoryRequest.ACTION_CMD);
            filter.addAction(DownloadRequest.ACTION_CMD);

            LocalBroadcastManager.getInstance(loader.getContext()).registerReceiver(this, filter);
        }

        protected void update(boolean fullUpdate) {

            // onContentChanged on a started loader forces a load, which cancels the running one;
            // deferring keeps each progress broadcast from restarting the load.
            if (mLoader.loaderActive && !fullUpdate) {

                mLoader.loaderUpdateRequired = true;

            } else {

                mLoader.onContentChanged();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(DownloadRequest.ACTION_CMD)) {

                final int server_id = intent.getIntExtra("SERVER_ID", -1);
                final int status = intent.getIntExtra("STATUS", 0);
                final long progress = intent.getLongExtra("PROGRESS", -1);
                final int progressStatus = intent.getIntExtra("DOWNLOADSTATE", -1);
                final long progressId = intent.getLongExtra("FILE_ID", -1);

                // Broadcasts for other servers are ignored; a missing SERVER_ID reads as -1.
                if (server_id != mLoader.mServerId) {

                    return;
                }

                update(false);

            } else if (intent.getAction().equals(DirectoryRequest.ACTION_CMD)) {

                final int server_id = intent.getIntExtra("SERVER_ID", -1);
                final int status = intent.getIntExtra("STATUS", 0);
                final int noDeleted = intent.getIntExtra("NO_DELETED", 0);

                // A directory broadcast matters only when it reports status 200 and at least one
                // deleted entry.
                if (server_id != mLoader.mServerId || status != BaseRequest.STATUS_OK || noDeleted <= 0) {

                    return;
                }

                update(false);
            }
        }
    }
}
