/*
 * Loads one directory of one share from the per-server SQLite database on a background thread,
 * returning a cursor sorted by display name, optionally filtered by name and capped at LIMIT rows.
 * The same load also collects the first row's update time, the ids of non-directory rows with
 * nonzero mode, and a label-to-colour map, which callers read after a result arrives.
 * deliverResult, onStartLoading, onStopLoading and onReset follow the loader lifecycle, caching
 * the newest cursor and closing each replaced one. A DBIntentReceiver, registered on first start
 * and unregistered on reset, listens for local broadcasts about directory refreshes, downloads and
 * favourite changes and triggers reloads. File-level download events are passed to a lazily
 * started FileInDirChecker.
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
import de.alnofen.documenthub.util.SQLUtils;
import de.alnofen.documenthub.xml.FileItem;
import de.alnofen.documenthub.xml.LabelList;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class DirectoryLoader extends AsyncTaskLoader<Cursor> {
	private static final String TAG = DirectoryLoader.class
			.getSimpleName();

	public static final int LIMIT = 60; // maximum number of rows when limited
	private String mNameLikeFilter;
	private boolean mLimit = false;

	private int mServerId;
	public int mShareId;
	/**
	 * -1 selects the share's root, whose rows have a NULL parent.
	 */
	private long mDirId;
	/**
	 * Most recent delivered cursor; the loader owns it and closes it when it is replaced or the
	 * loader is reset.
	 */
	private Cursor mCursor;
	private DBIntentReceiver mDBObserver;

	private FileInDirChecker mFileChecker;

	private Date mLastUpdated;

	/**
	 * Written on the background thread and read from the caller's thread, hence volatile.
	 */
	private volatile HashMap<Integer, Integer> mLabelMap;

	/**
	 * Replaced by a new set on each successful load, so a reference taken earlier keeps the old
	 * contents.
	 */
	public HashSet<Long> ids;

	public DirectoryLoader(Context context, int serverId,
						   int shareId, long dirId, boolean limit,
						   String filter) {
		super(context);

		mServerId = serverId;
		mShareId = shareId;
		mDirId = dirId;
		mLimit = limit;
		mLastUpdated = null;
		mLabelMap = null;
		mNameLikeFilter = filter;
		ids = new HashSet<>();
	}

	/**
	 * The WHERE clause is built from numbers only; for shareId 4 and dirId -1 it reads "shareid =
	 * 4 AND parent IS NULL", for dirId 17 "shareid = 4 AND parent = 17". Name filters are added
	 * with bound arguments.
	 */
	@Override
	public Cursor loadInBackground() {

		Log.d(TAG, "load in background ...");

		Cursor cursor = null;
		Cursor labelCursor = null;
		try {
			SQLiteDatabase db = FileServerDBHelper.getInstance(getContext(),
					mServerId).getWritableDatabase();

			// select all files in directory
			String select = "shareid = "
					+ String.valueOf(mShareId) + " AND "
					+ "parent"
					+ (mDirId == -1 ? " IS NULL" : " = " + String.valueOf(mDirId));

			String[] params = null;

			// if search keyword is set, filter by display name
			if (mNameLikeFilter != null && !mNameLikeFilter.isEmpty()) {
				SQLUtils.Filter flt = SQLUtils.buildFilterExpression("dname", mNameLikeFilter);
				select += " AND " + flt.expr;
				params = flt.args;
			}

			String limit = null;
			if (mLimit) {
				// SQLite's "offset, count" form; "0, 60" returns the first 60 rows in name order.
				limit = String.format("%d, %d", 0, LIMIT);
			}

			cursor = db.query("files", FileServerContract.Files.PROJECTION,
					select, params, null, null, "dname",
					limit);

			// mLastUpdated comes from the first row only. ids collects non-directory rows with a
			// nonzero mode; this load's ids replace the previous set.
			HashSet<Long> loadedIds = new HashSet<>();
			if (cursor.moveToFirst()) {
				FileItem item = new FileItem(cursor);
				mLastUpdated = item.updated;

				if (!item.isDir && item.mode != 0) {
					loadedIds.add(item._id);
				}

				while (cursor.moveToNext()) {
					item = new FileItem(cursor);

					if (!item.isDir && item.mode != 0) {
						loadedIds.add(item._id);
					}
				}
			}
			// Assigned only after the loop finishes, so a failure earlier keeps the previous set.
			ids = loadedIds;

			// labels
			labelCursor = db.query("labels",
					FileServerContract.Labels.PROJECTION, null, null, null, null, null);
			mLabelMap = LabelList.getLabelMap(labelCursor);

		} catch (Exception e) {
			// on failure the files cursor loaded so far is returned
			Log.d(TAG, "failed", e);
		} finally {
			// The label cursor is needed only inside this call; the files cursor stays open for
			// the caller.
			if (labelCursor != null) {
				labelCursor.close();
			}
		}
		return cursor;
	}

	/**
	 * After a reset a late result is closed and dropped. Otherwise the new cursor is cached and
	 * passed on only while started, and the old one is closed after delivery, once consumers have
	 * switched.
	 */
	@Override
	public void deliverResult(Cursor cursor) {
		if (isReset()) {
			if (cursor != null) {
				onReleaseResources(cursor);
			}
			return;
		}

		Cursor old = mCursor;
		mCursor = cursor;

		if (isStarted()) {
			Log.d(TAG, "deliver result");
			super.deliverResult(cursor);
		}

		// A cached cursor redelivered by onStartLoading is the same object, so it must not be
		// closed here.
		if (old != null && old != cursor) {
			onReleaseResources(old);
		}
	}

	/**
	 * Redelivers the cache at once, registers the broadcast receiver only on the first start, then
	 * reloads when content changed while stopped or nothing is cached yet.
	 */
	@Override
	protected void onStartLoading() {
		if (mCursor != null) {
			deliverResult(mCursor);
			Log.d(TAG, "deliver cached result");
		}

		if (mDBObserver == null) {
			mDBObserver = new DBIntentReceiver(this);
		}

		if (takeContentChanged() || mCursor == null) {
			forceLoad();
		}
	}

	/**
	 * A load finishing after cancellation arrives at onCanceled, which closes its cursor.
	 */
	@Override
	protected void onStopLoading() {
		cancelLoad();
		Log.d(TAG, "onStopLoading()");
	}

	@Override
	public void onCanceled(Cursor cursor) {
		super.onCanceled(cursor);
		if (cursor != null)
			onReleaseResources(cursor);
	}

	/**
	 * Stops loading first so no new cursor is delivered, then closes the cached cursor,
	 * unregisters the receiver and stops the file checker.
	 */
	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();

		if (mCursor != null) {
			onReleaseResources(mCursor);
		}
		mCursor = null;

		if (mDBObserver != null) {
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
	 * The isClosed check lets a cursor that reaches several release paths be closed only once.
	 */
	protected void onReleaseResources(Cursor cursor) {
		if (!cursor.isClosed()) {
			cursor.close();
		}

		Log.d(TAG, "onReleaseResources. loader: " + this.getId());
	}

	/**
	 * Registers itself in its constructor for three actions and holds the loader strongly until
	 * onReset unregisters it.
	 */
	public static class DBIntentReceiver extends BroadcastReceiver {

		final DirectoryLoader mLoader;

		public DBIntentReceiver(DirectoryLoader loader) {
			mLoader = loader;

			IntentFilter filter = new IntentFilter(DirectoryRequest.ACTION_CMD);
			filter.addAction(DownloadRequest.ACTION_CMD);
			filter.addAction(MarkAsFavorite.ACTION);

			LocalBroadcastManager.getInstance(loader.getContext()).registerReceiver(this, filter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// A directory refresh reloads only when server, share and directory all match and the
			// status is OK. The fallback dirId -2 differs from the root's -1, so a missing extra
			// never matches.
			if (intent.getAction().equals(DirectoryRequest.ACTION_CMD)) {
				// dir got invalid.. refresh view
				int serverId = intent.getIntExtra("SERVER_ID", -1);
				int shareId = intent.getIntExtra("SHAREPOINT_ID", -1);
				long dirId = intent.getLongExtra("FILE_ID", -2);
				int status = intent.getIntExtra("STATUS", 0);

				if ((serverId == mLoader.mServerId && mLoader.mShareId == shareId)
						&& dirId == mLoader.mDirId
						&& status == BaseRequest.STATUS_OK) {
					Log.d(TAG, "content changed");
					mLoader.onContentChanged();
				}
			}

			// file updated refresh view
			else if (intent.getAction().equals(DownloadRequest.ACTION_CMD)) {
				int serverId = intent.getIntExtra("SERVER_ID", -1);
				long parent = intent.getLongExtra("PARENT_ID", -2);
				long fileId = intent.getLongExtra("FILE_ID", -1);
				int downloadState = intent.getIntExtra("DOWNLOADSTATE", -1);

				// Progress updates and a missing state (-1) are ignored. Events for this directory
				// reload it; events with no parent (-2) and a file id go to the checker, e.g.
				// parent -2 and fileId 55 adds 55.
				if (downloadState != FileItem.DWL_PROGRESS && serverId == mLoader.mServerId && downloadState > -1 && (parent == mLoader.mDirId || parent == -2)) {

					// if a file in the directory gets updated
					if (parent != mLoader.mDirId && fileId != -1) {
						if (mLoader.mFileChecker == null) {
							mLoader.mFileChecker = new FileInDirChecker(mLoader, mLoader.mServerId, mLoader.mDirId);
							mLoader.mFileChecker.start();
						}
						Log.d(TAG, " FileDownloadUpdateChecker check. status: ." + downloadState);
						mLoader.mFileChecker.add(fileId);
					} else { // directory updated
						mLoader.onContentChanged();
					}
				}
			} else if (intent.getAction().equals(MarkAsFavorite.ACTION)) {
				// Any successful favourite change reloads, whatever server or directory it
				// concerned.
				int result = intent.getIntExtra("CODE", -1);
				if (result == 0) {// 0 == no error
					mLoader.onContentChanged();
				}
			}
		}
	}

	public String getFilter() {
		return mNameLikeFilter;
	}

	public Date getLastUpdated() {
		return mLastUpdated;
	}

	/**
	 * Null until a load reaches the label query.
	 */
	public HashMap<Integer, Integer> getLabelMap() {
		return mLabelMap;
	}
}
