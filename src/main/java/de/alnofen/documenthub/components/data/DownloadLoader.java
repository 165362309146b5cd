/*
 * Loads one server's files on a background thread, grouped by sharepoint, and hands them to the UI
 * as a FileCursor. For each sharepoint in name order it queries the matching files. List mode uses
 * a plain query; gallery mode joins the previews of one size. When a sharepoint has any matches, a
 * one-row header cursor and the file cursor are added. All parts are merged into one MergeCursor
 * with the label map attached. DBIntentReceiver turns local broadcasts into reloads, holding some
 * back while a load runs. The part cursors stay in dbCursors so that delivery, cancel and reset
 * can close them.
 */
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

import de.alnofen.documenthub.components.DownloadFragment;
import de.alnofen.documenthub.db.FileServerContract;
import de.alnofen.documenthub.db.FileServerDBHelper;
import de.alnofen.documenthub.net.BaseRequest;
import de.alnofen.documenthub.net.DirectoryRequest;
import de.alnofen.documenthub.net.DownloadRequest;
import de.alnofen.documenthub.net.PreviewRequest;
import de.alnofen.documenthub.util.SQLUtils;
import de.alnofen.documenthub.xml.FileItem;
import de.alnofen.documenthub.xml.LabelList;
import de.alnofen.documenthub.xml.Sharepoint;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class DownloadLoader extends AsyncTaskLoader<FileCursor> {
    private static final String TAG = "DownloadLoader";
	public static final String HEADER_SHAREPOINT_NAME = "header_sharepoint";
	/**
	 * Caps the files in download mode twice: as the row limit of each sharepoint query, and as the
	 * running total that stops the sharepoint loop.
	 */
	public static final int LIMIT = 60;
	/**
	 * Taken from isDownloadMode; when true, LIMIT applies.
	 */
	private boolean mLimit;

    /**
     * Builds raw SQL that left-joins each matching file with its preview of exactly size by size
     * pixels. query is the WHERE clause and args fill its placeholders. limit, when not null, is
     * appended as given, so "0, 60" becomes "limit 0, 60".
     */
    protected Cursor queryFilesGalleryMode(SQLiteDatabase database, String query, String [] args, String limit, int size) {
        StringBuilder builder = new StringBuilder();
        builder.append("select ");
        builder.append("files.*, ");
        builder.append("p._id as pid,");
        // old compares file and preview times; with no joined preview, p.modified is null, so old
        // and pid are null too.
        builder.append("files.modified");
        builder.append(" > p.modified as old");
        builder.append(" from ");
        builder.append("files");
        builder.append(" left join ");
        builder.append("previews");
        builder.append(" p on ");
        builder.append("files._id");
        builder.append(" = ");
        builder.append("p.fileid");
        builder.append(" and ");
        // Both size checks sit in the ON clause rather than WHERE, so files without a preview of
        // this size still come back, with a null pid.
        builder.append("width = " + String.valueOf(size));
        builder.append(" and ");
        builder.append("height = " + String.valueOf(size));
        builder.append(" where ");
        builder.append(query);
        builder.append(" order by ");
        builder.append("dname");
        if (limit != null) {
            builder.append(" limit ");
            builder.append(limit);
        }

        return database.rawQuery(builder.toString(), args);
    }


	/*
	 * This Loader loads all files on a "Per sharepoint" basis. I.e. ALL files from the first sharepoint
	 * then all the files from the second sharepoint and so forth.
	 * Important to remember is, that this loader return a FileCursor object which is a non standard cursor.
	 *
	 * The additional info - a map of label infos (Map<Integer, Integer>) is attached to the FileCursor
	 */
	
	public static class DBIntentReceiver extends BroadcastReceiver {
		/**
		 * The loader whose mode, server id and width the receiver reads and whose reloads it
		 * starts.
		 */
		final DownloadLoader mLoader;
		
		/**
		 * Registering happens here, so creating the receiver starts listening; onReset unregisters
		 * it.
		 */
		public DBIntentReceiver(DownloadLoader loader) {
			mLoader = loader;
			
			// Register for changes to the tables
			IntentFilter filter = new IntentFilter(DirectoryRequest.ACTION_CMD);
			filter.addAction(DownloadRequest.ACTION_CMD);
			filter.addAction(MarkAsFavorite.ACTION);
            // Preview broadcasts are subscribed only in gallery mode, the only mode whose query
            // joins previews.
            if (!mLoader.mIsListMode) {
                filter.addAction(PreviewRequest.ACTION_CMD);
                filter.addAction("DELETE_PREVIEW_ACTION");
            }
			LocalBroadcastManager.getInstance(mLoader.getContext()).registerReceiver(this, filter);			
		}

        /**
         * Download-state updates reload at once. Other changes that arrive while a load runs only
         * set loaderUpdateRequired, and deliverResult replays them after delivering, so a change
         * made during a load is not lost.
         */
        protected void update(boolean isDownloadStateUpdate) {
            if (mLoader.loaderActive && !isDownloadStateUpdate) 
                mLoader.loaderUpdateRequired = true;
            else
                mLoader.onContentChanged();
        }

        /**
         * Each broadcast is matched by its action. Download, directory, preview and
         * preview-deletion broadcasts count only for this loader's server id. A favorite result
         * reloads for any server when its code is 0.
         */
        @Override
		public void onReceive(Context context, Intent intent) {
			// check for certain situations how this receiver was registered
			if (intent.getAction().equals(DownloadRequest.ACTION_CMD)) {
				int serverid = intent.getIntExtra("SERVER_ID", -1);
				int status = intent.getIntExtra("STATUS", 0);
				// START_STOP true marks a download start or stop, which reloads even during a
				// running load.
				boolean uptodate = intent.getBooleanExtra("START_STOP", false);
				int downloadState = intent.getIntExtra("DOWNLOADSTATE", -1);
				long fileid = intent.getLongExtra("FILE_ID", -1);
				// Progress broadcasts reload only in list mode; in gallery mode they are dropped
				// here.
				if (serverid == mLoader.mServerId) {
                    // previews are only of interest in gallery mode
                    if (downloadState == FileItem.DWL_PROGRESS && !mLoader.mIsListMode)
                        return;

					if (uptodate)
						update(true);
					else
						update(false);
				}
			} else if (intent.getAction().equals(DirectoryRequest.ACTION_CMD)) { // there were sharepoint content changes
				int serverid = intent.getIntExtra("SERVER_ID", -1);
				int status = intent.getIntExtra("STATUS", 0);
				int nodeleted = intent.getIntExtra("NO_DELETED", 0);
				
				// Only a successful directory sync that deleted at least one file reloads;
				// additions alone do not.
				if (serverid == mLoader.mServerId && status == BaseRequest.STATUS_OK
						&& nodeleted > 0) { // some files have been deleted
					this.update(false);
				}
			} else if(intent.getAction().equals(PreviewRequest.ACTION_CMD)) {
				int serverid = intent.getIntExtra("SERVER_ID", -1);
				int width = intent.getIntExtra("WIDTH", 0);
				int height = intent.getIntExtra("HEIGHT", 0);
				int status = intent.getIntExtra("STATUS", 0);
				
				// Height is compared to mWidth as well, matching the square previews the gallery
				// query joins.
				if(serverid == mLoader.mServerId && width == mLoader.mWidth && height == mLoader.mWidth &&
						status == BaseRequest.STATUS_OK)
					mLoader.onContentChanged();
			}
                        else if(intent.getAction().equals("DELETE_PREVIEW_ACTION")) {
                            int serverid = intent.getIntExtra("SERVER_ID", -1);
                            int mode = intent.getIntExtra("DELETE_MODE", 0);
                            long dirid = intent.getLongExtra("DELETE_PREVIEW_DIR_ID", -2);
                            // Any preview deletion for this server reloads, whatever its mode and
                            // directory extras hold.
                            if(serverid == mLoader.mServerId)
                                mLoader.onContentChanged();
                        }
			else if(intent.getAction().equals(MarkAsFavorite.ACTION)) {
				int result = intent.getIntExtra("CODE", -1);
				
				// Unlike update(), this reloads at once even while a load is running.
				if(result == 0)
					mLoader.onContentChanged();
			}
		}

		
	}
	
	/**
	 * Passed to setUpdateThrottle, so reloads from content changes come at least 500 ms apart.
	 */
	private static final int UPDATE_THROTTLE_MS = 500;
	
	private int mServerId;
	/**
	 * Preview edge length in pixels for gallery mode; the list-mode constructor passes 0.
	 */
	private int mWidth;
	/**
	 * Last delivered result; the loader owns it and closes its cursors when it is replaced or on
	 * reset.
	 */
	private FileCursor mCursor;
	private boolean mIsListMode;
    private int mMode;
	
	private DBIntentReceiver mDBObserver;
	private String mNameLikeFilter;
	/**
	 * loaderActive is true from onForceLoad until deliverResult or onCanceled;
	 * loaderUpdateRequired records a change held back during that window.
	 */
	private boolean loaderActive;
	private boolean loaderUpdateRequired;
	/**
	 * loadInBackground adds the _id of every file row it reads and does not clear the set first.
	 */
	public HashSet<Long> ids;

    /**
     * List-mode constructor, with no preview width.
     */
    public DownloadLoader(Context context, int serverid, boolean isDownloadMode, String nameLike, int mode) {
        this(context, serverid, isDownloadMode, nameLike, true, 0, mode);
    }

    /**
     * Gallery-mode constructor; width selects the preview size to join.
     */
    public DownloadLoader(Context context, int serverid, boolean isDownloadMode, String nameLike, int width, int mode) {
        this(context, serverid, isDownloadMode, nameLike, false, width, mode);
    }

	public DownloadLoader(Context context, int serverid, boolean isDownloadMode, String nameLike,
			boolean isListMode, int width, int mode) {
		super(context);
		mServerId = serverid;
		mLimit = isDownloadMode;
		loaderActive = false;
		loaderUpdateRequired = false;

		mIsListMode = isListMode;
		mWidth = width;
        mMode = mode;

		ids = new HashSet<Long>();
		
		setUpdateThrottle(UPDATE_THROTTLE_MS);
		
		mNameLikeFilter = nameLike;
	}

	/**
	 * Returns null when there are no sharepoints, when the load is canceled, or when an error
	 * comes before the result is built. When no sharepoint has matches, it returns a FileCursor
	 * whose cursor is null.
	 */
	@Override
	public FileCursor loadInBackground() {
		FileCursor filecursor = null;
		Cursor c = null;
		
		try {
			SQLiteDatabase db = FileServerDBHelper.getInstance(getContext(), mServerId).getWritableDatabase();
	        c = db.query("sharepoints", 
					FileServerContract.Sharepoints.PROJECTION, 
					null, null, null, null, 
					"name COLLATE NOCASE ASC");			
			
			if (c.moveToFirst()) {
                // Every file query starts from status > 0 plus the sharepoint id, then adds the
                // optional favorite and name filters.
                String files_query = "status > 0";
                int noOfFiles = 0; // no files included so far

	        	List<Cursor> cursorList = new ArrayList<Cursor>();
	        	boolean isSubset = false;

	        	do {
	        		Sharepoint sp = new Sharepoint(c);
                                
                    MatrixCursor dirCursor = new MatrixCursor(
							new String[] {"_id", HEADER_SHAREPOINT_NAME});
					// The header row's _id is the negated sharepoint id, e.g. -3 for sharepoint 3,
					// and its name goes under HEADER_SHAREPOINT_NAME.
					dirCursor.addRow(
							new Object[] {-sp._id, sp.name});
					String query = files_query + " AND ";

                    query += "shareid = " + String.valueOf(sp._id);
                    if (mMode == DownloadFragment.MODE_FAVORITES)
                            query += " AND fav IS NOT NULL AND fav";
					String [] cursorWhereArgs = null;
					// SQLUtils builds the name filter over dname and dpath; its args bind that
					// expression's placeholders.
					if (mNameLikeFilter != null && !mNameLikeFilter.isEmpty()) {
						final SQLUtils.Filter filter = SQLUtils.buildFilter2Expression(
								"dname", "dpath", mNameLikeFilter);
						query += " AND " + filter.expr;
						cursorWhereArgs = filter.args;
					}                                      
					String limitString = null;
					if (mLimit) { 
						// Offset 0 and row count LIMIT, i.e. "0, 60".
						limitString = String.format("%d, %d", 0, LIMIT);
					}

                    Cursor dbcursor = null;
                    if (mIsListMode) {
					dbcursor = db.query("files", FileServerContract.Files.PROJECTION,
							query, cursorWhereArgs, null, null,
							"dname", limitString);
                    } else {
                        dbcursor = queryFilesGalleryMode(db, query, cursorWhereArgs, limitString, mWidth);
                    }                    	                                        
                    
                    // getCount runs the query, so empty sharepoints are found before their cursors
                    // are kept.
                    int count = dbcursor.getCount(); // get the number of entries for this sharepoint
                    noOfFiles += count; // store the number of entries for finding the optimum number of entries in the cursor
                    if (count > 0) { // only add e.g. files - if we have some
                    	cursorList.add(dirCursor);
                        cursorList.add(dbcursor);
                        // This leaves dbcursor past its last row; the MergeCursor moves its parts
                        // itself when read.
                        while(dbcursor.moveToNext()) {
                            ids.add(dbcursor.getLong(dbcursor.getColumnIndex("_id")));
                        }
                    } else {
                        // An empty cursor is not part of the result, so it is closed here.
                        dbcursor.close();
                    }
                    				
                    // With LIMIT 60, sharepoint A giving 40 files and B giving 40 makes a total of
                    // 80, which is at least 60. The loop stops, isSubset is set and C is never
                    // queried, so the result can hold more than LIMIT rows.
                    if (mLimit && (noOfFiles >= LIMIT)) {
                                isSubset = true;
                                break;
                    }

                    // Cancellation is checked only on API 16 and above. Every cursor collected so
                    // far is closed before returning null, since nothing will release them later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        if (isLoadInBackgroundCanceled()) {
                            if (c != null) c.close();
                            for (Cursor collected : cursorList) collected.close();
                            return null; // onCanceled is called through the system
                        }
                    }

              } while (c.moveToNext());
                
                // Counts and sizes stay zero; this loader fills only the cursor, part cursors,
                // label map and subset flag.
                filecursor = new FileCursor();
                filecursor.dbCursors = null;
                filecursor.isSubset = false;
                filecursor.labelMap = null;
                filecursor.cursor = null;
                filecursor.sizeAllFiles = 0;
                filecursor.sizeDownloadedFiles = 0;
                filecursor.noOfDownloadedFiles = 0;
                filecursor.noOfFiles = 0;

                if (cursorList.size() > 0) { // only add e.g. files - if we have some                    
                    // The parts are kept beside the MergeCursor so that onReleaseResources can
                    // close each one.
                    Cursor [] dbCursors = cursorList.toArray(new Cursor[cursorList.size()]);
                    filecursor.cursor = new MergeCursor(dbCursors);
                    filecursor.dbCursors = dbCursors;
                	Cursor labelCursor = null;
                    try {
						// Labels are read only when some files were found; the label cursor is
						// closed once the map is built.
						labelCursor = db.query("labels", FileServerContract.Labels.PROJECTION, null, null, null, null, null);
						filecursor.labelMap = LabelList.getLabelMap(labelCursor);
					} finally {
						if (labelCursor != null)
							labelCursor.close();
					}
	        			      
                    filecursor.isSubset = isSubset;
                }
			}
        } catch (final Exception e) {
      	  // Errors are only logged, and whatever filecursor holds by then, usually null, is
      	  // returned.
      	  Log.d(TAG, "failed", e);
        } finally {
        	if (c != null) c.close();
        }
				
		return filecursor;
	}


    /**
     * Marks a load as running so that the receiver holds back non-download updates.
     */
    @Override
    protected void onForceLoad() {
        loaderActive = true;
        super.onForceLoad();
    }

	/**
	 * A result that arrives after reset is closed at once. Otherwise it replaces mCursor and is
	 * delivered only while started. A held-back change is replayed only on a started delivery, so
	 * while stopped the flag stays set.
	 */
	@Override
	 public void deliverResult(FileCursor cursor) {
        if (isReset()) {
            if (cursor != null) {
                onReleaseResources(cursor);
            }
            return;
        }
        FileCursor oldCursor = mCursor;
        mCursor = cursor;
        loaderActive = false;

        if (isStarted()) {
            super.deliverResult(cursor);
            if (loaderUpdateRequired) {
                loaderUpdateRequired = false;
                onContentChanged();
            }

        }
        // The old result is closed only after the new one has gone out, and never when the same
        // object is delivered again.
        if (oldCursor != null && oldCursor != cursor) {
            onReleaseResources(oldCursor);
        }
	 }
    
    /**
     * The cached result is delivered again, and the receiver is created only once.
     */
    @Override
	protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        if (mDBObserver == null) {
        	mDBObserver = new DBIntentReceiver(this);
        }
        	
        // Reloads when a change came while stopped or when nothing has loaded yet.
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

	/**
	 * Cancels an in-flight load but keeps mCursor for the next start.
	 */
	@Override
    protected void onStopLoading() {
        cancelLoad();
    }

	/**
	 * Clears the active flag and closes the canceled result; a held-back change stays pending.
	 */
	@Override
    public void onCanceled(FileCursor cursor) {
        loaderActive = false;
        super.onCanceled(cursor);
        if (cursor != null) {
            onReleaseResources(cursor);
        }
    }

    /**
     * Stops loading, closes the cached result and unregisters the receiver, so a new start creates
     * a fresh receiver.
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
        	LocalBroadcastManager.getInstance(
					getContext()).unregisterReceiver(mDBObserver);
        	mDBObserver = null;
        }
    }

    /**
     * Closes the merged cursor, then each part; null fields and null entries are skipped.
     */
    protected void onReleaseResources(FileCursor cursor) {
    	if (cursor != null) {
	    	if(cursor.cursor != null) {
	    		if (!cursor.cursor.isClosed())
	    			cursor.cursor.close();
	    	}
	    	if(cursor.dbCursors != null)
		    	for(Cursor c : cursor.dbCursors) {
		    		if(c != null)
		    			c.close();
		    	}
	    }
    }
    
    /**
     * Returns the name filter as passed in, which may be null or empty.
     */
    public String getFilter() {
    	return mNameLikeFilter;
    }

}
