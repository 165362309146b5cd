package de.alnofen.documenthub.components.data;

import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.alnofen.documenthub.db.FileServerContract;
import de.alnofen.documenthub.db.FileServerDBHelper;
import de.alnofen.documenthub.net.UploadRequest;
import de.alnofen.documenthub.xml.Sharepoint;

import java.util.ArrayList;
import java.util.HashSet;

public class UploadLoader extends AsyncTaskLoader<FileCursor> {

	
	public final static int LIMIT = 60;
	private final static int UPDATE_THROTTLE_MS = 500;

	public final static String HEADER_SHAREPOINT_NAME = "header_sharepoint";

	public HashSet<Long> ids;
	
	private static final String TAG = "UploadLoader";
	private boolean mLimit;
	private int mServerId;
	private DBIntentReceiver mDBObserver;
	private FileCursor mCursor;
	private boolean loaderActive;
	private boolean loaderUpdateRequired;

	public UploadLoader(Context context, int serverId, boolean limit) {
		super(context);
		mServerId = serverId;
		mLimit = limit;
		loaderActive = false;
		loaderUpdateRequired = false;
		ids = new HashSet<>();

		// Successive loads are spaced at least 500 ms apart, so bursts of broadcasts cause fewer
		// reloads.
		setUpdateThrottle(UPDATE_THROTTLE_MS);
	}

	@Override
	public FileCursor loadInBackground() {

		FileCursor fcursor = null;
		SQLiteDatabase db;
		
		Cursor cursor = null;
		
		try {
			db = FileServerDBHelper.getInstance(getContext(), 
					mServerId).getWritableDatabase();
			cursor = db.query("sharepoints", 
					FileServerContract.Sharepoints.PROJECTION, 
					null, 
					null, null, null, 
					"name" + " COLLATE NOCASE ASC");

			// With no sharepoints at all the method falls through and returns null. With
			// sharepoints but no uploads it returns a FileCursor whose cursor is null.
			if (cursor.moveToFirst()) {
				Cursor uploadCursor;
				Cursor[] uploadCursors;
				final ArrayList<Cursor> cursorList = new ArrayList<>();
				// This load's ids replace the previous set only when the load completes.
				HashSet<Long> loadedIds = new HashSet<>();
				int n = 0;
				do {
					
					Sharepoint sharepoint = new Sharepoint(cursor);
					MatrixCursor sp = new MatrixCursor(new String[] { "_id", HEADER_SHAREPOINT_NAME });
					// Header rows carry the negated sharepoint id, so 7 becomes -7. This keeps
					// them apart from upload rows in the merged cursor as long as ids are
					// positive.
					sp.addRow(new Object[] { -sharepoint._id, sharepoint.name });
					StringBuilder query = new StringBuilder();
					query.append("select ")
					.append("uploads").append('.').append("_id")
					.append(',').append("uploads").append('.').append("shareid")
					.append(',').append("targetdir")
					.append(',').append("receivedid")
					.append(',').append("uploads").append('.').append("name")
					.append(',').append("datasize")
					.append(',').append("recdate")
					.append(',').append("uploads").append('.').append("status")
					.append(',').append("errorcode")
					.append(',').append("uploads").append('.').append("progress")
					.append(',').append("tempid")
					.append(',').append("delupload")
					.append(',').append("uploaded")
					.append(',').append("path")
					.append(',').append("dpath")
					.append(',').append("files").append('.').append("name")
					.append(" as ").append("pathname")
					.append(',').append("files").append('.').append("dname")
					.append(" as ").append("dpathname")
					.append(" from ").append("uploads")
					.append(" left join ").append("files")
					.append(" on ").append("uploads").append('.').append("targetdir")
					.append(" = ").append("files").append('.').append("_id")
					.append(" where ").append("uploads").append('.').append("shareid")
					.append(" = ").append(sharepoint._id)
					.append(" order by ").append("uploads").append('.').append("name")
					.append(" COLLATE NOCASE ASC");
					
					if (mLimit) {
						// SQLite reads "limit 0, 60" as offset 0 and count 60, and it applies to
						// this one sharepoint's query.
						String str = String.format("%d, %d", 0, LIMIT);
						query.append(" limit ").append(str);
					}

					int count;
					uploadCursor = db.rawQuery(query.toString(), null);
					count = uploadCursor.getCount();
					
					// A sharepoint without uploads gets neither a header row nor a cursor. Its
					// empty cursor is closed here.
					if (count > 0) {
						cursorList.add(sp);
						cursorList.add(uploadCursor);
						// store all ids in ids
						int ci = uploadCursor.getColumnIndex("_id");
						// Walking the rows leaves this cursor after the last row. MergeCursor
						// repositions its parts itself, so the list still shows every row.
						while (uploadCursor.moveToNext()) {
							long id = uploadCursor.getLong(ci);
							loadedIds.add(id);
						}
					} else {
						uploadCursor.close();
					}
					
					// n sums the row counts across sharepoints, and the loop stops only once the
					// sum reaches LIMIT. Because each query is capped separately, the total can
					// pass LIMIT: 59 rows followed by 60 rows gives 119.
					if (mLimit) {
						// retrieve max. LIMIT rows
						n += count;
						if (n >= LIMIT) {
							break;
						}
					}
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						// Check if the task has been canceled.
						if (isLoadInBackgroundCanceled()) {
							// Canceled, return null instead of the results the AsyncTaskLoader was loading
							for (Cursor c : cursorList) {
								c.close();
							}
							return null;
						}
					}

				} while (cursor.moveToNext());

				ids = loadedIds;
				fcursor = new FileCursor();
				fcursor.dbCursors = null;
				fcursor.isSubset = false;
				fcursor.labelMap = null;
				fcursor.cursor = null;
				fcursor.sizeAllFiles = 0;
				fcursor.sizeDownloadedFiles = 0;
				fcursor.noOfDownloadedFiles = 0;
				fcursor.noOfFiles = 0;

				// aggregate (e.g. MergeCursor)
				if (cursorList.size() > 0) {
					uploadCursors = cursorList.toArray(new Cursor[cursorList.size()]);
					fcursor.cursor = new MergeCursor(uploadCursors);
					fcursor.dbCursors = uploadCursors;
					// isSubset is set only when the limit cut the list short. Without mLimit, n
					// stays 0, so isSubset stays false.
					fcursor.isSubset = n >= LIMIT;
				}

				return fcursor;
			}
		} catch (Exception e) {
			Log.d(TAG, "failed", e);
		} finally {
			
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception ignored) {}
			}
		}
		
		return null;
	}
	
	@Override
	protected void onForceLoad() {
		// loaderActive stays true until deliverResult or onCanceled. While it is set, non-direct
		// broadcasts are deferred instead of starting another load.
		loaderActive = true;
		super.onForceLoad();
	}

	// Called when there is new data to deliver to the client. The superclass
	// will deliver it to the registered listener (i.e. the LoaderManager),
	// which will forward the results to the client through a call to
	// onLoadFinished.
	@Override
	public void deliverResult(FileCursor cursor) {

		if (isReset()) {
			// An async query came in while the loader is reset. We don't
			// need the result.
			if (cursor != null) {
				onReleaseResources(cursor);
			}
			return;
		}
		FileCursor oldCursor = mCursor;
		mCursor = cursor;
		loaderActive = false;

		if (isStarted()) {
			// If the Loader is in a started state, deliver the results to the
			// client. The superclass method does this for us.
			super.deliverResult(cursor);
			
			// A change that arrived during the load is replayed once, right after delivery, so it
			// is not lost.
			if (loaderUpdateRequired) {
				loaderUpdateRequired = false;
				onContentChanged();
			}
		}

		// Invalidate the old cursor if it's different.
		if (oldCursor != null && oldCursor != cursor) {
			onReleaseResources(oldCursor);
		}
	}

	@Override
	protected void onStartLoading() {

		// Deliver any previously loaded data immediately.
		if (mCursor != null) {
			deliverResult(mCursor);
		}

		// Register for upload broadcasts.
		if (mDBObserver == null) {
			// The receiver registers itself in its constructor. It is created at most once and
			// stays registered while stopped, until onReset.
			mDBObserver = new DBIntentReceiver(this);
		}
		
		// Reload if the content changed or nothing has been loaded yet.
		if (takeContentChanged() || mCursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		// The Loader is in a stopped state, so we should attempt to cancel the 
		// current load (if there is one).
		cancelLoad();

		// Note that we leave the observer as is; Loaders in a stopped state
		// should still monitor the data source for changes so that the Loader
		// will know to force a new load if it is ever started again.
	}

	@Override
	public void onCanceled(FileCursor cursor) {
		loaderActive = false;
		
		super.onCanceled(cursor);
		if (cursor != null) {
			onReleaseResources(cursor);
		}

	}
	
	@Override
	protected void onReset() {
		super.onReset();
		
		// Ensure the loader is stopped
		onStopLoading();

		// At this point we can release the resources associated with 'mCursor'
		if (mCursor != null) {
			onReleaseResources(mCursor);
			mCursor = null;
		}

		// The Loader is being reset, so we should stop monitoring for changes
		if (mDBObserver != null) {
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDBObserver);
			mDBObserver = null;
		}

	}
	
	/**
	 * The merged cursor and every part it wraps are closed.
	 */
	protected void onReleaseResources(FileCursor cursor) {
		 if (cursor != null) {
			 if (cursor.cursor != null && ! cursor.cursor.isClosed()) {
		        cursor.cursor.close();
			 }
			 if (cursor.dbCursors != null) {
		        for (Cursor c : cursor.dbCursors) {
		        	if (c != null) {
		           	   c.close();
		        	}
		        }
			 }
		 	}
	}
	
	public static class DBIntentReceiver extends BroadcastReceiver {
		final UploadLoader mLoader;

		public DBIntentReceiver(UploadLoader loader) {
			mLoader = loader;
			IntentFilter filter = new IntentFilter(UploadRequest.ACTION_CMD);
			LocalBroadcastManager.getInstance(mLoader.getContext()).registerReceiver(this, filter);
		}

		protected void update(boolean directly) {
			// Deferral applies only to non-direct updates during a running load. START_STOP
			// broadcasts always mark the content changed at once.
			if (mLoader.loaderActive && !directly) {
				mLoader.loaderUpdateRequired = true;
			} else {
				mLoader.onContentChanged();
			}
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(UploadRequest.ACTION_CMD)) {
				int serverId = intent.getIntExtra("SERVER_ID", -1);
				intent.getIntExtra("STATUS", 0);
				boolean startstop = intent.getBooleanExtra("START_STOP", false);
				intent.getIntExtra("UPLOADSTAE", -1);
				// Broadcasts for other servers are ignored.
				if (serverId == mLoader.mServerId) {
					if (startstop) {
						// reload immediately
						update(true);
					} else {
						// reload now or after the running load has finished
						update(false);
					}
				}
			}
		}
	}
}
