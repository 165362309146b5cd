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
import de.alnofen.documenthub.net.PreviewRequest;
import de.alnofen.documenthub.util.SQLUtils;
import de.alnofen.documenthub.xml.FileItem;
import de.alnofen.documenthub.xml.LabelList;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Loads the entries of one folder together with their previews for the gallery view.
 */
public class GalleryLoader extends AsyncTaskLoader<Cursor> {
    // ----------------------------------------------------------------------
    // constants
    // ----------------------------------------------------------------------

    private static final String TAG = GalleryLoader.class.getSimpleName();
    /**
     * Row cap used only when the loader is built with limit set. The query then gets "limit 0,
     * 60", meaning offset 0 and at most 60 rows in dname order.
     */
    public static final int LIMIT = 60;
    // ----------------------------------------------------------------------
    // members
    // ----------------------------------------------------------------------

    private Cursor mCursor;
    private int mServerId;
    public int mShareId;
    private long mDirId;
    private boolean mLimit;
    private DBIntentReceiver mDBObserver;
    /**
     * Written on the loader thread and read from the UI thread through the getters, hence
     * volatile. Both stay null until a load gets far enough to set them.
     */
    private volatile Date mLastUpdated;
    private volatile HashMap<Integer,Integer> mLabelMap;
    private FileInDirChecker mFileChecker;
    public int mWidth;
    private String mPath;
    private boolean mAllowPreview;

    // ----------------------------------------------------------------------
    // public methods
    // ----------------------------------------------------------------------

    public GalleryLoader(Context context, int serverId, int shareId, long dirId, boolean limit, String filter, int width, String path, boolean allowPreview) {
        super(context);
        mServerId = serverId;
        mShareId = shareId;
        mDirId = dirId;
        mLimit = limit;
        mLastUpdated = null;
        mLabelMap = null;
        mNameLikeFilter = filter;
        mWidth = width;
        mPath = path;
        mAllowPreview = allowPreview;
        // The path must end in a slash because preview broadcasts are matched by comparing their
        // DIRECTORY extra to it with equals, so "docs" becomes "docs/". A null path fails here.
        if (!mPath.endsWith("/")) mPath = mPath + "/";

        // Each load adds the ids of plain files (not directories, mode not 0); loads never remove
        // entries.
        ids = new HashSet<>();

    }



    // ----------------------------------------------------------------------
    // public interface
    // ----------------------------------------------------------------------

    /**
     * This is where the bulk of our work is done.  This function is called in a background thread and should generate a
     * new set of data to be published by the loader.
     */
    @Override
    public Cursor loadInBackground() {
        Cursor c = null;
        // Read once so the join condition and the log use the same width, even if mWidth is
        // changed from outside during the load.
        final int width = mWidth;
        Log.d(TAG, "load in background ... width "+width);

        try {

            FileServerDBHelper dbHelper = FileServerDBHelper.getInstance(getContext(), mServerId);

            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // A dirId of -1 stands for the share's top level, whose entries have a NULL parent.
            // The ids are numbers, so they are inlined rather than bound.
            String selection =
                      "shareid" + " = " + String.valueOf(mShareId) +
                            " AND " + "parent" +
                            ((mDirId == -1) ? " IS NULL" : " = " + String.valueOf(mDirId));

            String[] filterArgs = null;
            // Only the name filter uses bound arguments. With no filter, rawQuery gets null args.
            if (mNameLikeFilter != null && !mNameLikeFilter.isEmpty()) {
                SQLUtils.Filter f = SQLUtils.buildFilterExpression(
                        "dname",
                        mNameLikeFilter);
                selection = selection + " AND " + f.expr;
                filterArgs = f.args;
            }

            String limit = mLimit ? String.format("%d, %d", 0, LIMIT) :null;

            final StringBuilder sq = new StringBuilder();
            // take the columns from files table
            // left join the previews table
            sq.append("select ");
            sq.append("files").append(".*, ");
            // pid is NULL when no preview of exactly width x width exists. For such rows old is
            // NULL too, because a SQL comparison with NULL yields NULL.
            sq.append("p").append(".").append("_id").append(" as pid,");
            // mark as old if modified in files is newer than modified in previews
            sq.append("files").append(".").append("modified")
                    .append(" > ").append("p").append(".").append("modified").append(" as old");
            sq.append(" from ").append("files");
            sq.append(" left join ").append("previews").append(" ").append("p");
            // The size checks sit in the ON clause rather than in WHERE. That way files without a
            // matching preview still appear, with NULL preview columns.
            sq.append(" on ").append("files").append(".").append("_id")
                    .append(" = ")
                    .append("p").append(".").append("fileid")
                    .append(" and ").append("width")
                    .append(" = ").append(String.valueOf(width))
                    .append(" and ").append("height")
                    .append(" = ").append(String.valueOf(width));
            sq.append(" where ").append(selection);
            sq.append(" order by ").append("dname");
            if (limit != null)
                sq.append(" limit ").append(limit);

            c = db.rawQuery(sq.toString(), filterArgs);
            // mLastUpdated comes from the first row only. An empty result leaves the previous
            // value in place.
            if (c.moveToFirst()) {
                FileItem fi = new FileItem(c);
                mLastUpdated = fi.updated;
                if (!(fi.isDir || fi.mode == 0)) ids.add(fi._id);
                while (c.moveToNext()) {
                    fi = new FileItem(c);
                    if (!(fi.isDir || fi.mode == 0)) ids.add(fi._id);
                }
            }
            // The label map is rebuilt and replaced as a whole on every load. Its cursor is closed
            // even if reading it throws.
            Cursor labelCursor = null;
            try {
                labelCursor = db.query("labels", FileServerContract.Labels.PROJECTION,
                        null, null, null, null, null);
                mLabelMap = LabelList.getLabelMap(labelCursor);
            } finally {
                if (labelCursor != null) labelCursor.close();
            }


        } catch (Exception ex) {
            Log.d(TAG, "failed", ex);
        }

        return c;
    }

    /**
     * Listens for local broadcasts that can change this folder's rows and marks the loader's
     * content as changed. It registers itself on construction, and onReset unregisters it.
     */
    static public class DBIntentReceiver extends BroadcastReceiver {
        final GalleryLoader mLoader;

        public DBIntentReceiver(GalleryLoader loader) {
            mLoader = loader;
            IntentFilter filter = new IntentFilter(DirectoryRequest.ACTION_CMD);
            filter.addAction(PreviewRequest.ACTION_CMD);
            filter.addAction("DELETE_PREVIEW_ACTION");
            filter.addAction(DownloadRequest.ACTION_CMD);
            filter.addAction(MarkAsFavorite.ACTION);
            if (!mLoader.mAllowPreview)
                filter.addAction(DownloadRequest.ACTION_CMD);


            LocalBroadcastManager.getInstance(loader.getContext())
                    .registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (DirectoryRequest.ACTION_CMD.equals(intent.getAction())) {
                // ------------------------------------------------
                // DirectoryRequest message received
                // ------------------------------------------------
                final int serverId = intent.getIntExtra("SERVER_ID", -1);
                final int sharepointId = intent.getIntExtra("SHAREPOINT_ID", -1);
                final long dirId = intent.getLongExtra("FILE_ID", -2);
                final int status = intent.getIntExtra("STATUS", 0);

                // Reload only for a successful (200) listing of exactly this server, share and
                // folder. A missing FILE_ID reads as -2, which differs from the -1 root marker.
                if ((serverId == mLoader.mServerId && mLoader.mShareId == sharepointId) &&
                        dirId == mLoader.mDirId &&
                            status == BaseRequest.STATUS_OK) {
                    Log.d("DB Gallery", "content changed");
                    mLoader.onContentChanged();
                }
                return;
            }
            if (PreviewRequest.ACTION_CMD.equals(intent.getAction())) {
                // ------------------------------------------------
                // PreviewRequest message received
                // ------------------------------------------------
                final int serverId = intent.getIntExtra("SERVER_ID", -1);
                final String path = intent.getStringExtra("DIRECTORY");
                final int width = intent.getIntExtra("WIDTH", 0);
                final int height = intent.getIntExtra("HEIGHT", 0);
                final int status = intent.getIntExtra("STATUS", 0);
                final long id = intent.getLongExtra("FILE_ID", 0);

                // Previews are square, so both width and height are checked against mWidth. The
                // path is compared with the slash-terminated mPath.
                if (serverId == mLoader.mServerId && path.equals(mLoader.mPath)
                        && width ==  mLoader.mWidth && height ==  mLoader.mWidth
                        && status == BaseRequest.STATUS_OK) {
                    Log.d("DB Gallery", "content changed: "+path);
                    mLoader.onContentChanged();

                }
                return;
            }

            if ("DELETE_PREVIEW_ACTION".equals(intent.getAction())) {
                // ------------------------------------------------
                // PreviewDeleteRequest message received
                // ------------------------------------------------
                final int serverId = intent.getIntExtra("SERVER_ID", -1);

                final int mode = intent.getIntExtra("DELETE_MODE", 0);
                final long dirid = intent.getLongExtra("DELETE_PREVIEW_DIR_ID", -2);
                // Delete modes 0 and 3 reload for any folder of this server; other modes reload
                // only when the deleted previews belong to this folder. There is no return after
                // this block, but the later branches test other actions.
                if(serverId == mLoader.mServerId && (
                        (mode == PreviewExecutor.MODE_SERVER)
                            || (mode == PreviewExecutor.MODE_DOWNLOAD)
                            || dirid == mLoader.mDirId )) {
                    mLoader.onContentChanged();
                }
            }

            if (DownloadRequest.ACTION_CMD.equals(intent.getAction())) {
                // -------------------------------------
                // DownloadResponse message received
                // -------------------------------------
                int serverId = intent.getIntExtra("SERVER_ID", -1);
                long parentId = intent.getLongExtra("PARENT_ID", -2);
                int downloadState = intent.getIntExtra("DOWNLOADSTATE", -1);
                final long fileid = intent.getLongExtra("FILE_ID", -1);

                // no local file
                if (downloadState == FileItem.DWL_PROGRESS) return;

                // Other servers are ignored, and so are negative states, including a missing
                // DOWNLOADSTATE (-1).
                if (serverId != mLoader.mServerId || downloadState <= -1) {
                    return;
                }

                // in the right directory, refresh data
                if (parentId == mLoader.mDirId || parentId == -2) {

                    // in preview directory
                    if (parentId == mLoader.mDirId || fileid == -1) {
                        // Reached when the parent matches this folder, or when the broadcast
                        // carries neither PARENT_ID nor FILE_ID.
                        mLoader.onContentChanged();
                    } else {
                        // check if file in current dir
                        if (mLoader.mFileChecker == null) {
                            // Without a parent id the file's folder is unknown, so its id goes to
                            // a checker thread. The checker is created and started once, then
                            // stopped in onReset.
                            mLoader.mFileChecker = new FileInDirChecker(mLoader, mLoader.mServerId, mLoader.mDirId);
                            mLoader.mFileChecker.start();
                        }
                        Log.d(TAG, " FileInDirChecker check. status: ." + downloadState);
                        mLoader.mFileChecker.add(fileid);
                    }

                    return;
                }
            }

            if (MarkAsFavorite.ACTION.equals(intent.getAction())) {
                // ------------------------------------------------
                // MarkAsFavorite message received
                // ------------------------------------------------
                final int code = intent.getIntExtra(MarkAsFavorite.CODE, -1);

                // Only code 0 reloads; any other code, including a missing one (-1), is ignored.
                if (code == 0) {
                    mLoader.onContentChanged();
                }
            }
        }
    }

    @Override
    public void deliverResult(Cursor cursor) {


        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            if (cursor != null) {
                onReleaseResources(cursor);
            }
            return;
        }
        // The new cursor is stored before delivery and the old one is closed only afterwards, so
        // the client never holds a closed cursor. Redelivering the same cursor from onStartLoading
        // must not close it.
        Cursor oldCursor = mCursor;
        mCursor = cursor;

        if (isStarted()) {
            // If the Loader is in a started state, have the superclass deliver the
            // results to the client.
            Log.d(TAG, "deliver result");
            super.deliverResult(cursor);
        }

        // Invalidate the old cursor
        if (oldCursor != null && oldCursor != cursor) {
            onReleaseResources(oldCursor);
        }
    }

    /**
     * Starts an asynchronous load of the folder data. When the result is ready the callbacks
     * will be called on the UI thread. If a previous load has been completed and is still valid
     * the result may be passed to the callbacks immediately.
     * <p>
     * Must be called from the UI thread
     */
    @Override
    protected void onStartLoading() {
        // A cached result is handed over at once. A fresh load still follows if content changed
        // while the loader was stopped.
        if (mCursor != null) {
            deliverResult(mCursor);
            Log.d(TAG, "deliver cached result");
        }

        // Start monitoring the underlying data
        if (mDBObserver == null) {
            // Created once and kept across stop and start, so changes that arrive while stopped
            // are recorded and picked up by takeContentChanged.
            mDBObserver = new DBIntentReceiver(this);
        }

        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }


    /* Runs on the UI thread */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
        Log.d(TAG, "onStopLoading()");
    }

    /* Runs on the UI thread */
    @Override
    public void onCanceled(Cursor cursor) {
        super.onCanceled(cursor);

        // The load has been canceled, so we should release the resources
        // associated with the cursor.
        if (cursor != null) {
            onReleaseResources(cursor);
        }
    }

    @Override
    protected void onReset() {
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
            // After this no broadcast reaches the loader; the next start registers a new receiver.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDBObserver);
            mDBObserver = null;
        }

        if (mFileChecker != null) {
            mFileChecker.stop();
            mFileChecker = null;
        }
        Log.d(TAG, "reset ...");

    }

    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    protected void onReleaseResources(Cursor cursor) {
        // Close the cursor if it is still open.
        if (!cursor.isClosed()) {
            cursor.close();
        }
        Log.d(TAG, "onReleaseResources. loader: " + this.getId());
    }

    public String getFilter() {
        return mNameLikeFilter;
    }
    private String mNameLikeFilter;

    public Date getLastUpdated() {
        return  mLastUpdated;
    }

    /**
     * Map from the latest load that got past the file query; null before that.
     */
    public HashMap<Integer, Integer> getLabelMap() {
        return mLabelMap;
    }


    public HashSet<Long> ids;


}
