/*
 * Loads the configured web servers in the background as a cursor: either all of them, ordered by
 * name, or only the one whose id was given to the constructor. The cursor is cached so it can be
 * delivered again, and it is closed through onReleaseResources once it is replaced, canceled or
 * reset. A local broadcast receiver is created on the first start and removed on reset. It marks
 * the content changed after a server is saved or deleted successfully, or after its credentials
 * are reported wrong, so the loader reloads.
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

import de.alnofen.documenthub.db.DocHubContract.WebServer;
import de.alnofen.documenthub.db.DocHubDBHelper;

import java.net.HttpURLConnection;

public class ServerLoader extends AsyncTaskLoader<Cursor> {

    private final static String TAG = ServerLoader.class.getSimpleName();
    private Cursor mCursor;
    private DBIntentReceiver mDBObserver;
    /**
     * -1 selects all servers; any other value restricts the query to that _id.
     */
    private int mId = -1;

    public ServerLoader(Context c){
        super(c);
    }

    public ServerLoader(Context c, int serverId) {
        this(c);
        mId = serverId;
    }

    @Override
    public Cursor loadInBackground() {
        Log.d(TAG, "load in background ...");
        Cursor cursor=null;
        String selection=null;
        String[] selectionargs=null;

        if (mId != -1){
            selection = "_id = ?";
            selectionargs = new String[]{String.valueOf(mId)};
        }

        try {
            SQLiteDatabase db = DocHubDBHelper.getInstance(getContext()).getWritableDatabase();
            cursor = db.query("server", WebServer.PROJECTION,
                    selection, selectionargs, null, null, "name");
        } catch (Exception e) {
            Log.d(TAG, "failed", e);
        }

        // Returns null when the query fails, so the consumer receives no cursor.
        return cursor;
    }
    @Override
    public void deliverResult(Cursor cursor) {
        // A cursor that arrives after reset is closed at once, since nothing will read it.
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
        // Closing the old cursor only after the new one is delivered keeps the consumer from
        // holding a closed cursor.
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
            mDBObserver = new DBIntentReceiver(this);
        }

        // Reloads if a change was flagged while the loader was stopped, or if nothing has been
        // loaded yet.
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
        // Stops any running load before closing the cached cursor, then unregisters the receiver
        // so a later broadcast cannot reach a reset loader.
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

    protected static class DBIntentReceiver extends BroadcastReceiver {
        final ServerLoader mLoader;

        public DBIntentReceiver(ServerLoader loader) {
            mLoader = loader;
            IntentFilter filter = new IntentFilter(WebServer.getDeleteAction());
            filter.addAction(WebServer.getSaveAction());
            filter.addAction(WebServer.getWrongUserOrPwd());
            LocalBroadcastManager.getInstance(mLoader.getContext())
                    .registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WebServer.getDeleteAction()) ||
                    intent.getAction().equals(WebServer.getSaveAction())) {
                int status = intent.getIntExtra("STATUS", 0);

                // Save and delete broadcasts refresh only when STATUS equals HTTP 200; a missing
                // STATUS reads as 0 and is ignored.
                if (status == HttpURLConnection.HTTP_OK) {
                    mLoader.onContentChanged();
                }
            } else if (intent.getAction().equals(WebServer.getWrongUserOrPwd())) {
                int receivedId = intent.getIntExtra("SERVER_ID", 0);

                // A loader for all servers reacts to every credential error, while a single-server
                // loader reacts only to its own id; a missing SERVER_ID reads as 0.
                if (mLoader.mId == -1 || (mLoader.mId == receivedId))
                    mLoader.onContentChanged();
            }
        }
    }
}
