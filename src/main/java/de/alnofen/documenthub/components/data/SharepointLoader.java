/*
 * Loads all sharepoints of one file server as a cursor sorted by name, ignoring case, and records
 * the update time of the first row. The cursor is cached so it can be delivered again, and it is
 * closed through onReleaseResources when it is replaced, canceled or reset. A local broadcast
 * receiver, added on the first start and removed on reset, triggers a reload when a sharepoints
 * request for this server succeeds. Broadcasts from connection tests do not trigger a reload.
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
import de.alnofen.documenthub.net.SharepointsRequest;
import de.alnofen.documenthub.xml.Sharepoint;

import java.util.Date;

public class SharepointLoader extends AsyncTaskLoader<Cursor> {

    private final String TAG = SharepointLoader.class.getSimpleName();
    private Cursor mCursor;
    /**
     * Written in loadInBackground on the loader's background thread and read through
     * getLastUpdated; it keeps the previous value when the table is empty or the query fails.
     */
    private Date mLastUpdated;
    private int mServerId;
    private DBIntentReceiver mDBObserver = null;

    public SharepointLoader(Context c, int serverId) {
        super(c);
        mServerId = serverId;
    }

    @Override
    public Cursor loadInBackground() {
        Log.d(TAG, "load in background ...");
        Cursor cursor=null;
        try {
            SQLiteDatabase db = FileServerDBHelper.getInstance(getContext(), mServerId).getReadableDatabase();
            cursor = db.query("sharepoints",
                    FileServerContract.Sharepoints.PROJECTION,null,
                    null, null, null, "name" +
                            " COLLATE NOCASE ASC");
            // The time comes from the first row in name order. Example: with sharepoints "beta"
            // and "Alpha", NOCASE sorts "Alpha" first, so its update time is used. The cursor is
            // left on that row.
            if (cursor.moveToFirst()){
                Sharepoint sp = new Sharepoint(cursor);
                mLastUpdated = sp.updated;
            }
        } catch (Exception e) {
            Log.d(TAG, "failed", e);
        }
        return cursor;
    }
    @Override
    public void deliverResult(Cursor cursor) {
        // A cursor delivered after reset is closed at once, since nothing will read it.
        if (isReset()) {
            if (cursor != null){
                onReleaseResources(cursor);
            }
            return;
        }
        Cursor oldCursor = mCursor;
        mCursor = cursor;
        if (isStarted()) {
            Log.d(TAG, "deliver result");
            super.deliverResult(cursor);
        }
        // The previous cursor is closed only after the new one is delivered, and delivering the
        // same cursor again keeps it open.
        if (oldCursor != null && oldCursor != cursor){
            onReleaseResources(oldCursor);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
            Log.d(TAG, "deliver cached result");
        }

        if (mDBObserver == null) {
            mDBObserver  = new DBIntentReceiver(this);
        }
        // A load runs when a change was flagged while the loader was stopped, or when no cursor is
        // cached yet.
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
        Log.d(TAG, "onStopLoading()");
    }


    @Override
    public void onCanceled(Cursor cursor) {
        super.onCanceled(cursor);
        if (cursor != null){
            onReleaseResources(cursor);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Cancels any running load first, then closes the cached cursor and unregisters the
        // receiver.
        onStopLoading();
        if (mCursor != null) {
            onReleaseResources(mCursor);
        }
        mCursor = null;

        if (mDBObserver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDBObserver);
            mDBObserver = null;
        }
        Log.d(TAG, "reset ...");
    }

    protected void onReleaseResources(Cursor cursor){
        Log.d(TAG, "on release resources");
        if (!cursor.isClosed())
            cursor.close();
    }

    public Date getLastUpdated(){
        return mLastUpdated;
    }

    public static class DBIntentReceiver extends BroadcastReceiver {
        final SharepointLoader mLoader;

        public DBIntentReceiver(SharepointLoader loader) {
            mLoader = loader;
            IntentFilter filter = new IntentFilter(SharepointsRequest.ACTION_CMD);
            LocalBroadcastManager.getInstance(mLoader.getContext())
                    .registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(SharepointsRequest.ACTION_CMD)) {
                int server = intent.getIntExtra("SERVER_ID", -1);
                int status = intent.getIntExtra("STATUS", 0);
                boolean testConn = intent.getBooleanExtra(
                        "TEST_CONN", false);

                // A missing SERVER_ID reads as -1 and a missing STATUS as 0, so such broadcasts
                // are ignored; connection tests are skipped even when they succeed.
                if (!testConn && server == mLoader.mServerId
                        && status == BaseRequest.STATUS_OK) {
                    Log.d("DB Sharepoints", "content changed");
                    mLoader.onContentChanged();
                }
            }
        }
    }
}
