/*
 * Loads one file row from a server's local database in the background and reloads it while the
 * loader is started, whenever a matching broadcast arrives. loadInBackground reads the row by
 * server and file id into a FileItem. deliverResult caches that item and, the first time a
 * non-null item reaches a started loader, records its parent id. onStartLoading creates a
 * DBIntentReceiver, which registers itself for download and directory broadcasts and calls
 * onContentChanged when one concerns this file or, with an OK status, its parent directory.
 * onReset unregisters the receiver and drops the cached item.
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
import de.alnofen.documenthub.net.DirectoryRequest;
import de.alnofen.documenthub.net.DownloadRequest;
import de.alnofen.documenthub.xml.FileItem;

public class PreviewDwlLoader extends AsyncTaskLoader<FileItem> {
    public final static String TAG = PreviewDwlLoader.class.getSimpleName();
    /**
     * Passed to setUpdateThrottle so that a burst of change broadcasts does not start reloads
     * closer together than 700 ms.
     */
    private final static int UPDATE_THROTTLE_MS = 700;

    private FileItem mFileItem;
    private DBIntentReceiver mDBObserver;
    private int mServerId;
    private long mFileId;
    private long mParentId;

    public PreviewDwlLoader(Context context, int serverId, long fileId) {
        super(context);
        mServerId = serverId;
        mFileId = fileId;
        // -2 means the parent is not known yet, which keeps the directory branch of onReceive
        // inactive until a first item has been delivered.
        mParentId = -2;
        setUpdateThrottle(UPDATE_THROTTLE_MS);
    }

    @Override
    public FileItem loadInBackground() {
        Cursor cursor = null;
        FileItem item = null;
        try {
            FileServerDBHelper dbHelper = FileServerDBHelper.getInstance(getContext(), mServerId);
            SQLiteDatabase sqlDb = dbHelper.getWritableDatabase();
            cursor = sqlDb.query("files",
                    FileServerContract.Files.PROJECTION,
                    "_id = ?", new String[]{String.valueOf(mFileId)},
                    null, null, null);
            // Only the first matching row is read; with no row, or with any exception above, the
            // loader delivers null.
            if (cursor.moveToFirst()) {
                item = new FileItem(cursor);
            }
        } catch (Exception ignore) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return item;
    }

    @Override
    public void deliverResult(FileItem data) {
        Log.d(TAG, "deliver result: ");
        // A result that arrives after reset is released and never cached.
        if (isReset()) {
            if (data != null) {
                onReleaseResources(data);
            }
            return;
        }
        FileItem oldData = mFileItem;
        mFileItem = data;
        // The item is cached even while stopped, so the next onStartLoading can deliver it without
        // a query.
        if (isStarted()) {
            // remember the parent once so directory refreshes can trigger a reload
            if (mParentId == -2 && data != null) {
                mParentId = data.parentId;
            }
            super.deliverResult(data);
        }
        // The identity check keeps the item from being released when onStartLoading re-delivers
        // the cached object.
        if (oldData != null && oldData != data) {
             onReleaseResources(oldData);
        }
    }

    @Override
    protected void onStartLoading() {
        Log.d(TAG, "onStartLoading");
        if (mFileItem != null) {
            deliverResult(mFileItem);
        }
        if (mDBObserver == null) {
            mDBObserver = new DBIntentReceiver(this);
        }
        // Reloads if a broadcast was flagged while the loader was stopped, or if nothing is cached
        // yet.
        if (takeContentChanged() || mFileItem == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        Log.d(TAG, "onStopLoading");
        cancelLoad();
    }

    @Override
    public void onCanceled(FileItem pe) {
        Log.d(TAG, "onCanceled");
        super.onCanceled(pe);
        if (pe != null) {
            onReleaseResources(pe);
        }
    }

    @Override
    protected void onReset() {
        Log.d(TAG, "onReset");
        super.onReset();
        // Any running load is cancelled before the cached item is cleared.
        onStopLoading();

        if (mFileItem != null) {
            onReleaseResources(mFileItem);
        }
        mFileItem = null;

        if (mDBObserver != null) {
            // Unregistering here is required because the receiver registered itself with
            // LocalBroadcastManager in its constructor.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDBObserver);
            mDBObserver = null;
        }

    }

    protected void onReleaseResources(FileItem pe) {
        Log.d(TAG, "onReleaseResources");
    }
    
    public static class DBIntentReceiver extends BroadcastReceiver {
        final PreviewDwlLoader mLoader;

        public DBIntentReceiver(PreviewDwlLoader loader) {
            mLoader = loader;
            IntentFilter filter = new IntentFilter(DirectoryRequest.ACTION_CMD);
            filter.addAction(DownloadRequest.ACTION_CMD);
            LocalBroadcastManager.getInstance(mLoader.getContext()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(DownloadRequest.ACTION_CMD)) {
                int id = intent.getIntExtra("SERVER_ID", -1);
                long fId = intent.getLongExtra("FILE_ID", -1);
                // Download broadcasts match only on the exact server and file id.
                if (id == mLoader.mServerId && fId == mLoader.mFileId) {
                    mLoader.onContentChanged();
                }
            } else if (action.equals(DirectoryRequest.ACTION_CMD)) {
                int id = intent.getIntExtra("SERVER_ID", -1);
                int status = intent.getIntExtra("STATUS", 0);
                long parentId = intent.getLongExtra("FILE_ID", -2);
                // Directory broadcasts reload the preview only after the parent is known, and only
                // for a successful refresh of that parent on the same server.
                if (mLoader.mParentId > -2 && id == mLoader.mServerId &&
                        parentId == mLoader.mParentId && status == BaseRequest.STATUS_OK) {
                       mLoader.onContentChanged();
                }
            }
        }

    }

}
