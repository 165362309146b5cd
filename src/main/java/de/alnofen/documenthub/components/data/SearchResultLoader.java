/*
 * Loads the search results for one share of one file server in the background and packages them in
 * one Result: the matching file rows in search order, the share's index status and the label map.
 * The files cursor is the only resource a result holds, and deliverResult, onCanceled and onReset
 * release results that are no longer in use through onReleaseResources. A local broadcast receiver
 * is registered on the first start and unregistered on reset. It marks the content changed when a
 * search for this share succeeds or a download on this server completes, which triggers a reload
 * while the loader is started or at its next start.
 */
package de.alnofen.documenthub.components.data;

import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.alnofen.documenthub.db.FileServerContract;
import de.alnofen.documenthub.db.FileServerDBHelper;
import de.alnofen.documenthub.net.BaseRequest;
import de.alnofen.documenthub.net.DownloadRequest;
import de.alnofen.documenthub.net.SearchRequest;
import de.alnofen.documenthub.xml.FileItem;
import de.alnofen.documenthub.xml.LabelList;

import java.util.HashMap;
import java.util.HashSet;

public class SearchResultLoader extends AsyncTaskLoader<SearchResultLoader.Result> {

    private final static String TAG = SearchResultLoader.class.getSimpleName();
    /**
     * Last delivered result, kept so that a restart can deliver it again without reloading.
     */
    private Result mResult;
    private DBIntentReceiver mDBObserver;
    private int mServerId, mShareId;
    /**
     * Ids of non-folder rows with a nonzero mode. Each load that reads all rows replaces it.
     */
    public HashSet<Long> ids;

    public final static class Result {
        public Cursor cursor;
        public HashMap<Integer, Integer> labelMap;
        public int status;
    }

    public SearchResultLoader(Context c, int serverId, int shareId){
        super(c);
        mServerId = serverId;
        mShareId = shareId;
        ids = new HashSet<>();
    }

    @Override
    public SearchResultLoader.Result loadInBackground() {
        Cursor cursor=null;
        Cursor statusCursor=null;
        Result result = new Result();
        // Stays -1 when the share has no row in sharepoints or when the load fails before the
        // status is read.
        result.status = -1;

        try {
            SQLiteDatabase db = FileServerDBHelper.getInstance(getContext(),
                    mServerId).getReadableDatabase();
            // stays open, it is handed over with the result
            Cursor filesCursor = db.query("files",
                    FileServerContract.Files.PROJECTION,
                    "shareid = ? and not spos is null",
                    new String[]{String.valueOf(mShareId)}, null, null,
                    "spos");
            // Assigned before the scan, so that a later failure still hands the cursor over and it
            // is released with the result.
            result.cursor = filesCursor;
            // Built in a local set and swapped in only after the scan completes; if the scan
            // throws, the previous set stays.
            HashSet<Long> loadedIds = new HashSet<>();
            // The scan leaves the cursor past its last row, so consumers must reposition it before
            // reading.
            while ( filesCursor.moveToNext() ) {
                int mode = filesCursor.getInt(filesCursor.getColumnIndexOrThrow(
                        "mode"));
                String fmode = filesCursor.getString(
                        filesCursor.getColumnIndexOrThrow("fmode"));
                // A folder is recognised by an fmode starting with "d", and a null fmode counts as
                // a file. Example: fmode "drw" with mode 1 is skipped, while fmode "-rw" with mode
                // 1 is added.
                boolean isFolder = (fmode != null && fmode.startsWith("d"));

                if (!isFolder && mode != 0)
                    loadedIds.add(filesCursor.getLong(filesCursor.getColumnIndex("_id")));
            }
            ids = loadedIds;
            // get index status
            statusCursor = db.query("sharepoints",
                    new String[]{"spotstat"},
                    "_id = ?",
                    new String[] {String.valueOf(mShareId)}, null, null, null);
            if (statusCursor.moveToFirst()) {
                result.status = statusCursor.getInt(
                        statusCursor.getColumnIndexOrThrow("spotstat"));
            }
            // get labels
            cursor = db.query("labels", FileServerContract.Labels.PROJECTION,
                    null, null, null, null, null);
            // If this throws, labelMap stays null, while cursor and status may already be set.
            result.labelMap = LabelList.getLabelMap(cursor);

        } catch (Exception e) {
            Log.d(TAG, "failed", e);
        } finally {
            // Closes only the helper cursors; the files cursor belongs to the result.
            if (cursor != null) cursor.close();
            if (statusCursor != null) statusCursor.close();
        }
        return result;
    }

    @Override
    public void deliverResult(Result result) {
        // A result that arrives after reset has no consumer, so it is released right away.
        if (isReset()) {
            if (result != null){
                onReleaseResources(result);
            }
            return;
        }
        Result oldResult = mResult;
        mResult = result;
        if (isStarted()) {
            Log.d(TAG, "deliver result");
            super.deliverResult(result);
        }
        // The old result is released only after the new one is delivered, so the consumer never
        // holds a closed cursor; a repeat delivery of the same result must not close it.
        if (oldResult != null && oldResult != result){
            onReleaseResources(oldResult);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mResult != null) {
            deliverResult(mResult);
            Log.d(TAG, "deliver cached result");
        }

        // Registered on the first start and kept while the loader is stopped, so a change that
        // arrives while stopped is still flagged and picked up by takeContentChanged.
        if (mDBObserver == null) {
            mDBObserver = new DBIntentReceiver(this);
        }

        // Reloads if a change arrived while the loader was stopped, or if nothing has been loaded
        // yet.
        if (takeContentChanged() || mResult == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
        Log.d(TAG, "onStopLoading()");
    }

    @Override
    public void onCanceled(Result result) {
        super.onCanceled(result);
        if (result != null){
            onReleaseResources(result);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();

        if (mResult != null) {
            onReleaseResources(mResult);
        }
        mResult = null;

        if (mDBObserver != null) {
            LocalBroadcastManager
                    .getInstance(getContext()).unregisterReceiver(mDBObserver);
            mDBObserver = null;
        }
        Log.d(TAG, "reset ...");
    }

    /**
     * Only the files cursor needs closing. The label map and status hold no resources. A result
     * of a failed load has no cursor.
     */
    protected void onReleaseResources(Result result){
        if (result.cursor != null && !result.cursor.isClosed())
            result.cursor.close();
        Log.d(TAG, "onReleaseResources. loader: " + getId());
    }

    public static class DBIntentReceiver extends BroadcastReceiver {
        final SearchResultLoader mLoader;

        public DBIntentReceiver(SearchResultLoader loader) {
            mLoader = loader;
            IntentFilter filter = new IntentFilter(SearchRequest.ACTION_CMD);
            filter.addAction(DownloadRequest.ACTION_CMD);
            LocalBroadcastManager.getInstance(mLoader.getContext())
                    .registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(SearchRequest.ACTION_CMD)) {
                int server = intent.getIntExtra("SERVER_ID", -1);
                int status = intent.getIntExtra("STATUS", 0);
                int shareId = intent.getIntExtra("SHARE_ID", -1);

                // Refreshes only after a successful search for exactly this server and share; a
                // missing STATUS reads as 0.
                if (server == mLoader.mServerId && shareId == mLoader.mShareId
                        && status == BaseRequest.STATUS_OK) {
                    mLoader.onContentChanged();
                }
            } else if (intent.getAction().equals(DownloadRequest.ACTION_CMD)) {
                int server = intent.getIntExtra("SERVER_ID", -1);
                intent.getLongExtra("PARENT_ID", -2L);
                int shareId = intent.getIntExtra("SHARE_ID", -2);
                int downloadstate = intent.getIntExtra("DOWNLOADSTATE", -1);

                // A download broadcast without SHARE_ID reads as -2 and refreshes the results for
                // any share of this server.
                if (downloadstate == FileItem.DWL_COMPLETE) {
                    if (server == mLoader.mServerId &&
                            (shareId == -2 || shareId == mLoader.mShareId))
                        mLoader.onContentChanged();
                }
            }
        }
    }
}
