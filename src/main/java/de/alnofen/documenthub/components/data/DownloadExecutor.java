/*
 * Manages downloads for files on a file server by changing status columns in the local "files"
 * table and passing DownloadRequest objects to the inherited request executor. Each operation does
 * its database work on an AsyncTask background thread inside a non-exclusive transaction. It then
 * notifies observers through DownloadRequest or a local broadcast. Starting marks a file, or a
 * folder's direct children, as started or resuming and queues one request per updated row.
 * Stopping marks rows paused, deleting clears their download columns and files, and restarting
 * re-queues every row left in the resume state.
 */
package de.alnofen.documenthub.components.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.alnofen.documenthub.db.DocHubDBHelper;
import de.alnofen.documenthub.db.FileServerContract;
import de.alnofen.documenthub.db.FileServerDBHelper;
import de.alnofen.documenthub.net.BaseRequest;
import de.alnofen.documenthub.net.DownloadRequest;
import de.alnofen.documenthub.net.WSContext;
import de.alnofen.documenthub.util.Converter;
import de.alnofen.documenthub.xml.FileItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Executor for DownloadRequest jobs; the thread count and observer go to RequestExecutor, and the
 * public methods below feed it requests through execute.
 */
public class DownloadExecutor extends RequestExecutor<DownloadRequest> {

	public DownloadExecutor(int nThreads, RequestObserver receiver) {
		super(nThreads, receiver);
		// Overrides the inherited log tag so log lines from this executor carry this class name.
		TAG = DownloadExecutor.class.getSimpleName();
	}
	
	@Override
	public DownloadRequest createRequest(DownloadRequest request) {
		// Builds a new DownloadRequest from the given one through its copying constructor.
		return new DownloadRequest(request);
	}
	
	/**
	 * Setzt den Download-Status der angegebenen Dateien zurück und löscht
	 * die heruntergeladenen Dateien.
	 * 
	 * @param serverId Server der Downloads
	 * @param fileIds null oder leer -> alle Downloads stoppen
	 */
	@SuppressWarnings("unchecked")
	public static void deleteDownloads(final int serverId, final Set<Long> fileIds, 
			final WSContext context) {
		
		// The task ignores its varargs and reads serverId, fileIds and context from the enclosing
		// method's final parameters.
		AsyncTask<Long, Object, Object> task = new AsyncTask<Long, Object, Object>() {

			@Override
			protected Object doInBackground(Long... params) {
				boolean changed = false;
				Set<Long> clone = null;
				
				if (fileIds != null) {
					// Copies the set while holding its own monitor, so callers that change it
					// under the same lock do not disturb the loop below.
					synchronized (fileIds) {
						clone = new HashSet<Long>(fileIds);
					}
				}
				
				// A null or empty set stops every running download; otherwise only the listed ids
				// are stopped for serverId.
				if (clone != null && !clone.isEmpty()) {
					for (Long l : clone) {
						DownloadRequest.stopDownload(context.getApplicationContext(), serverId, l);
					}
				}
				else {
					//alle downloads stoppen
					DownloadRequest.stopAllDownloads(context.getApplicationContext());
				}
				
				// The database is chosen by context.getServerId(), while the stop calls and the
				// notification use the serverId parameter.
				FileServerDBHelper	helper = FileServerDBHelper.getInstance(context.getApplicationContext(),
						context.getServerId());
				SQLiteDatabase db = helper.getWritableDatabase();
				db.beginTransactionNonExclusive();
				try {
					int affectedCount = 0;
					// Resets only rows whose status is not 0; status, progress, d_modified and fav
					// are all set to NULL in one transaction. A null set (null id) resets every row.
					for (Long id : (clone != null) ? clone : Collections.<Long>singleton(null)) {
					
						String select = "status <> ? and _id = ?";
						
						String[] selectionArgs = {
								
								String.valueOf(FileItem.DWL_NOTDOWNL),
								String.valueOf(id)
								};
						
						ContentValues values = new ContentValues();
						values.putNull("status");
						values.putNull("progress");
						values.putNull("d_modified");
						values.putNull("fav");
						
						// A null id takes the branch without an _id filter, so one update resets
						// every row that is not DWL_NOTDOWNL.
						int rows = (id != null) ? db.update("files", values, select, selectionArgs )
								: db.update("files", values, "status <> ?", new String[] {String.valueOf(FileItem.DWL_NOTDOWNL)});
						affectedCount += rows;
					}
					Log.d(getClass().getSimpleName(), "deleted rosw: " + affectedCount);
					db.setTransactionSuccessful();
					// Only counted as a change when the transaction reached
					// setTransactionSuccessful; after an exception changed stays false and nothing
					// is notified.
					changed = affectedCount > 0;
				}
				catch (Exception e) {
					
					Log.d(getClass().getSimpleName(), "deleteDownloads", e);
				}
				finally {
					try {
						db.endTransaction();
					} catch (Exception e) {}
				}
				
				// Observers get a concrete id only when exactly one id was given; otherwise -1 is
				// sent, for example a two-element set yields -1.
				Long fileId = -1L;
				if (clone != null && clone.size() == 1) {
					fileId = clone.iterator().next();
				}
				
				if (changed) {
					DownloadRequest.notifyDownloadObserver(context.getApplicationContext(), serverId,
							fileId, FileItem.DWL_SIZE_CHANGED, 0L);
					
					// Runs after the transaction ended, using the same database handle and the
					// server's download directory.
					DocHubDBHelper.deleteDownloadedFiles(
							helper.getDownloadDir(), db);
					
				}
				return null;
			}

			
			
		};
		
		task.execute((Long[]) null);
	}

	public void stopDownload(Context context, int serverId, long fileId) {
		 
		// A fileId of -1 makes StopDownloadTask stop and pause all active downloads instead of a
		// single file.
		new StopDownloadTask(serverId, fileId, context).execute();
	}
	
	public void startOrResumeDownload(WSContext context, long fileId) {
		// Wraps the single id in a set so both overloads share the StartDownloadTask path.
		Set<Long> set = new HashSet<Long>();
		set.add(fileId);
		startOrResumeDownload(context, set);
	}
	
	public void startOrResumeDownload(WSContext context, Set<Long> fileIds) {
		new StartDownloadTask(this, context, fileIds).execute((Object[]) null);
	}

	/**
	 * Versucht angehaltene Transfers neu zu starten
	 * 
	 */
	public void restartFileTransfers(final WSContext context) {

		// Runs in two phases: first moves interrupted rows to DWL_RESUME in a transaction, then
		// queries every DWL_RESUME row and queues a request for each.
		AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object[] params) {

				FileServerDBHelper helper = FileServerDBHelper.getInstance(context.getApplicationContext(),
						context.getServerId());
				SQLiteDatabase db = helper.getWritableDatabase();
				db.beginTransactionNonExclusive();
				int flags = 0;
				Cursor cursor = null;
				try {

					String select = "status = ? or status = ?";

					String[] selectionArgs = {
							String.valueOf(FileItem.DWL_STARTED),
							String.valueOf(FileItem.DWL_PRE_STARTED) };

					ContentValues values = new ContentValues();
					values.put("status", FileItem.DWL_RESUME);

					// Rows already marked DWL_RESUME are not counted here, but they are still
					// picked up by the query below.
					flags = db.update("files", values, select,
							selectionArgs);
					db.setTransactionSuccessful();
				} catch (Exception e) {
					Log.d(TAG, "reset download flags error", e);
				} finally {
					try {
						db.endTransaction();
					} catch (Exception e) {
						// If ending the transaction fails, the broadcast and the re-queueing are
						// skipped.
						return null;
					}
				}

				if (flags > 0) {
					Log.d(TAG, "---resume (download) ----: " + flags);

					// The broadcast goes out only when at least one row changed, and carries the
					// server id with STATUS_OK.
					Intent i = new Intent(DownloadRequest.ACTION_CMD);
					i.putExtra("SERVER_ID",
							context.getServerId());
					i.putExtra("STATUS",
							BaseRequest.STATUS_OK);
					LocalBroadcastManager.getInstance(
							context.getApplicationContext()).sendBroadcast(i);

				}

				try {
					
					String[] waitingSelectionArgs = {
							String.valueOf(FileItem.DWL_RESUME)
							};
					
					// This query runs outside any transaction and sees the committed DWL_RESUME
					// rows.
					cursor = db.query("files", FileServerContract.Files.PROJECTION,
							"status = ?", waitingSelectionArgs, null,
							null, null);
					while (cursor.moveToNext()) {
						FileItem item = new FileItem(cursor);
						
						String[] selectionArgs = {String.valueOf(item.shareId)};
						Cursor shareCursor = db.query("sharepoints",
								FileServerContract.Sharepoints.PROJECTION, "_id = ?", selectionArgs, null, null, null);
						// Stays null when the share row is missing; the request is queued anyway.
						String shareName = null;
						
						try {
							if (shareCursor.moveToFirst()) {
								shareName = shareCursor.getString(
										shareCursor.getColumnIndexOrThrow("name"));
							}
						} finally {
							if (shareCursor != null)
								shareCursor.close();
						}
						
						
						// Uses the outer executor instance, because this anonymous task has no
						// executor of its own.
						DownloadExecutor.this.execute(new DownloadRequest(
								context, item._id, item.shareId,
								shareName, item.path));
						Log.d(TAG, "added to executor (download): " + item._id + " "
								+ item.name);
					}
				} catch (Exception e) {
					Log.d(TAG, "restart file transfer failed", e);
				} finally {
					if (cursor != null)
						try {
							cursor.close();
						} catch (Exception e2) {
						}
				}

				return null;
			}

		};

		task.execute((Object[]) null);

	}
	
	
	
  
  
  /**
   * Downloads stoppen und Angehaltene Downloads resetten	
   */
  public static class StopDownloadTask extends AsyncTask<Object, Object, Object> {
  	/**
  	 * Server and file to stop; a file id of -1 means all files on that server.
  	 */
  	private int mServerId;
  	private long mFileId;
  	private Context mContext;
  	
		public StopDownloadTask(int serverId, long fileId, Context context) {
			mServerId = serverId;
			mFileId = fileId;
			mContext = context;
		}

		@Override
  	protected Object doInBackground(Object... params) {
  		if (mFileId == -1) {
  			DownloadRequest.stopAllDownloads(mContext);
  		}
  		else {
  			// Stops the running transfer first so that it does not write a new status after the
  			// pause below.
  			DownloadRequest.stopDownload(mContext, mServerId, mFileId);
  		}
			FileServerDBHelper helper = FileServerDBHelper.getInstance(mContext,
      		mServerId);
    	SQLiteDatabase db = helper.getWritableDatabase();
    	db.beginTransactionNonExclusive();
    	boolean changed = false;
    	try {
    		
    		String select;
    		String[] selectionArgs;
    		
    		if (mFileId == -1) {
	    		select =
	    				//folgende flags werden resettet
	    				"status = ? or status = ? or status = ? ";
	    		
	    		selectionArgs = new String[] {
	    				//folgende flags werden resettet
	    				String.valueOf(FileItem.DWL_STARTED),
	    				String.valueOf(FileItem.DWL_RESUME),
	    				String.valueOf(FileItem.DWL_PRE_STARTED)
	    				};

    		}
    		else {
    			// For one file the row is paused whatever its current status is.
    			select = "_id = ?";
    			selectionArgs = new String[] {
    					String.valueOf(mFileId)
    			};
    		}
    		
    		ContentValues values = new ContentValues();
				values.put("status", FileItem.DWL_PAUSED);
				
				int affectedRows = db.update("files", values, select, selectionArgs);
				db.setTransactionSuccessful();
    		
				changed = affectedRows > 0;
    	} catch (Exception e) {
    		Log.d("DownloadExecutor", "StopDownloadTask", e);
    	} finally {
      	try {
      		db.endTransaction();
      	} catch (Exception e) {}
      }
    	
    	if (changed) {
    		// Sends mFileId as given, so a stop-all notification carries -1.
    		DownloadRequest.notifyDownloadObserver(mContext, mServerId, mFileId, FileItem.DWL_PAUSED, 0L, true);
    	}
  		return null;
  	}
  	
  }
	
  public static class StartDownloadTask extends AsyncTask<Object, Object, Object> {
  	private static final String TAG = StartDownloadTask.class.getSimpleName();
  	private Set<Long> mFileIds;
  	/**
  	 * Cancellation flag; the two constructors that take it let a caller share one flag between
  	 * several tasks.
  	 */
  	private AtomicBoolean mStop;
  	private DownloadExecutor mExecutor;
  	private WSContext wsContext;
  	
		public StartDownloadTask(DownloadExecutor executor, WSContext wsContext, long fileId, 
				AtomicBoolean stop) {
			mExecutor = executor;
			this.wsContext = wsContext;
			mFileIds = new HashSet<Long>();
			mFileIds.add(fileId);
			mStop = stop;
		}
		
		public StartDownloadTask(DownloadExecutor executor, WSContext wsContext, Set<Long> fileIds) {
			this(executor, wsContext, fileIds, new AtomicBoolean(false));
		}
		
		public StartDownloadTask(DownloadExecutor executor, WSContext wsContext, Set<Long> fileIds,
				AtomicBoolean stop) {
			mExecutor = executor;
			this.wsContext = wsContext;
			// Copies the ids under the set's monitor, so later changes by the caller do not affect
			// this task.
			synchronized (fileIds) {
				mFileIds = new HashSet<Long>(fileIds);
			}
			mStop = stop;
		}
		
		public void stopTask() {
			// Checked between rows and before queueing; once set, the current transaction is
			// rolled back and no further requests are queued.
			mStop.set(true);
		}
  	
		@Override
  	protected Object doInBackground(Object... params) {
			// Each id gets its own transaction, so a stop or failure on one id does not undo ids
			// already handled.
			for (Long currentId : mFileIds) {
				Cursor cursor = null;
				ArrayList<DownloadRequest> downloads = new ArrayList<DownloadRequest>();
				Log.d(TAG, "startdownload task started");
		  	FileServerDBHelper helper = FileServerDBHelper.getInstance(wsContext.getApplicationContext(),
		  			wsContext.getServerId());
		  	SQLiteDatabase db = helper.getWritableDatabase();
		  	db.beginTransactionNonExclusive();
		  	boolean sizeChanged = false;
		  	try {
		  		String select = "_id = ?";
		  		String[] selectionArgs = {
		  				String.valueOf(currentId)
		  		};
		  		
		  		
		  		
		  		cursor = db.query("files", FileServerContract.Files.PROJECTION, select, selectionArgs, null, null, null);
		  		String shareName="";
		  		// If no row matches the id, the cursor is empty and the loop below does nothing.
		  		if (cursor.moveToNext()) {
		  			FileItem item = new FileItem(cursor);
		  			
		  			String shareSelect = "_id = ?";
		  			String[] shareSelectionArgs = {String.valueOf(item.shareId)};
		  			Cursor shareCursor = db.query("sharepoints", FileServerContract.Sharepoints.PROJECTION,
		  					shareSelect, shareSelectionArgs, null, null, null);
		  			
		  			try {
		  				if (shareCursor.moveToFirst()) {
		  					shareName = shareCursor.getString(
		  							shareCursor.getColumnIndexOrThrow("name"));
		  				}
		  			} finally {
		  				if (shareCursor != null)
		  					shareCursor.close();
		  			}
		  			
		  			if (item.isDir) {
		  				
		  				//bei Folder: download alle children
		  				select = "parent = ?";
			  			// Reuses the one-element argument array, now holding the folder's _id as
			  			// the parent filter.
			  			selectionArgs[0] = String.valueOf(item._id);
		  				cursor.close();
			  			cursor = db.query("files", FileServerContract.Files.PROJECTION, select, selectionArgs, null, null, null);
		  			}
		  			else {
		  				//bei Files: Cursor zurücksetzen, damit die Datei selbst geladen wird
		  				cursor.moveToPrevious();
		  			}
		  		}
		  		
		  		// Only direct children of a folder are handled, because child folders are skipped
		  		// rather than expanded.
		  		while (cursor.moveToNext() && !mStop.get()) {
			  		FileItem item = new FileItem(cursor);
			  		if (item.isDir) {
		  				//keine nested folders
		  				continue;
		  			}
			  		
			  		int state = -1;
			  		
			  		// Status 0 becomes 2 and sets sizeChanged; 2 is left unchanged; 9 becomes 2
			  		// unless modified equals downloadModified; anything else becomes 6.
			  		switch (item.downloadState) {
		  			case FileItem.DWL_NOTDOWNL: 
		  				state = FileItem.DWL_STARTED;
		  				sizeChanged = true;
		  				break;
		  				
		  			case FileItem.DWL_STARTED:
		  				state = -1;
		  				break;
		  				
		  			case FileItem.DWL_COMPLETE:
		  				state = FileItem.DWL_STARTED;
		  				if (item.modified.equals(item.downloadModified)) {
		  					//seit dem letzten Download unverändert
		  					state = -1;
		  				}
		  				break;
		  				
		  			default: 
		  				state = FileItem.DWL_RESUME;
			  		}
			  		
			  		// Records the remote modified time as d_modified, which a later start compares
			  		// to skip unchanged completed files.
			  		if (state != -1) {
			  			select = "_id = ?";
			  			selectionArgs = new String[] {
			  					String.valueOf(item._id)
			  			};
	
			  			ContentValues values = new ContentValues();
			  			values.put("status", state);
			  			values.put("d_modified", 
			  					Converter.getSQLDateTimeStr(Converter.getDateFormatterUTC(), 
			  							item.modified));
			  			
			  			int rows = db.update("files", values, select, selectionArgs);
			  			// A request is queued only if the status update actually hit a row.
			  			if (rows > 0) {
			  				downloads.add(new DownloadRequest(wsContext, item._id, 
	  						item.shareId, shareName, item.path));
						  } 
			  		}
		  		}
		  		
		  		if (mStop.get()) {
		  			Log.d(TAG, "startdownload aborted");
		  		}
		  		
		  		if (!mStop.get()) {
		  			// When stopped, the transaction ends without success, so every status change
		  			// for this id is rolled back and its requests are dropped.
		  			db.setTransactionSuccessful();
		  		}
		  		else {
		  			downloads.clear();
		  		}
		  		
		  	} catch (Exception e) {
		  		Log.d(TAG, "StartDownloadTask", e);
		  	} finally {
		  		try {
		    		db.endTransaction();
		    		if (cursor != null) {
		    			cursor.close();
		    		}
		    		
		    		if (downloads.size() > 0) {
		    			long fileId = -1;
		    			// One request notifies with that file's id; several notify with -1.
		    			if (downloads.size() == 1) {
		    				fileId = downloads.get(0).getFileId();
		    			}
		    			
		    			for (int j = 0; j < downloads.size() && !mStop.get(); j++) {
		    				mExecutor.execute(downloads.get(j));
		    			}
		    			
		    			int status = 0;
		  				// Reported as DWL_SIZE_CHANGED when at least one row moved from
		  				// DWL_NOTDOWNL, else with status 0.
		  				if (sizeChanged) {
		  					status = FileItem.DWL_SIZE_CHANGED;
		  				}
		  				
		  				
		    			DownloadRequest.notifyDownloadObserver(wsContext.getApplicationContext(),
		    					wsContext.getServerId(),
		    					fileId, status, 0L, true);
		  			  
		    		}
		    		
		    	} catch (Exception e) {
		    		Log.d(TAG, "StartDownloadTask", e);
		    	}
		  	}
		  	Log.d(TAG, "startdownload task ended");
			}
			return null;
  	}
  }

  
}
