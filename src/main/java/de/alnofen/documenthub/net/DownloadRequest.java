package de.alnofen.documenthub.net;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.alnofen.documenthub.db.DocHubDBHelper;
import de.alnofen.documenthub.db.FileServerContract;
import de.alnofen.documenthub.db.FileServerDBHelper;
import de.alnofen.documenthub.util.Converter;
import de.alnofen.documenthub.xml.Download;
import de.alnofen.documenthub.xml.FileItem;
import de.alnofen.documenthub.xml.Stat;
import de.alnofen.documenthub.xml.XMLResult;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Runs one file download; a stop receiver registers on construction and is released only through
 * cleanUp().
 */
public class DownloadRequest extends BaseRequest {

	public static final String ACTION_CMD = "DownloadRequest";

	public static final String DOWNLOADSTATE = "DOWNLOADSTATE";
	public static final String FILE_ID = "FILE_ID";
	public static final String SHARE_ID = "SHARE_ID";
	public static final String PARENT_ID = "PARENT_ID";
	public static final String PROGRESS = "PROGRESS";
	public static final String START_STOP = "START_STOP";

	private static final String DOWNLOAD_STOP_ACTION = "DOWNLOAD_STOP_ACTION";

	// Request parameters.
	private long mId;
	private int mShareId;
	private String mShare;
	private String mPath;
	private String mItem;
	private int mTmpState;
	private long mDirId;

	private boolean mLowMemDetected;

	private DownloadStopReceiver mStopObserver;

	/**
	 * Create a new download request with the given parameters.
	 *
	 * @param ws  Web service session context.
	 * @param id  File identifier.
	 * @param shareId Share identifier.
	 * @param share Share name.
	 * @param path Path.
	 */
	public DownloadRequest(WSContext ws, long id, int shareId, String share, String path) {
		super(ws);
		mId = id;
		mShareId = shareId;
		mShare = share;
		mPath = path;
		if(mPath == null || mPath.trim().isEmpty())
			mPath = "/";
		mItem = null;
		// -1 means no final state has been decided yet; see appendToResponse.
		mTmpState = -1;
		// -2 marks a parent id not yet read from the database.
		mDirId = -2L;
		mLowMemDetected = false;
		// Register a receiver for stop notifications.
		mStopObserver = new DownloadStopReceiver(this);
	}

	/**
	 * Create a new download request with the given request.
	 *
	 * @param request Another request.
	 */
	public DownloadRequest(DownloadRequest request) {
		// The copy registers its own stop receiver, so it needs its own cleanUp().
		this(request.mContext, request.mId, request.mShareId, request.mShare, request.mPath);
	}

	@Override
	public XMLResult<Download> performCmd(String sessionId) throws IOException, WSException {

		Download d = null;
		long offset = -1;
		Date modified = null;
		FileServerDBHelper fsdh = FileServerDBHelper.getInstance(mContext.getApplicationContext(), mContext.getServerId());
		SQLiteDatabase db = fsdh.getWritableDatabase();
		Cursor c = null;
		db.beginTransactionNonExclusive();
		try {
			String id = String.valueOf(mId);
			String where = "_id = ?";
			String[] whereArgs = new String[] { id };

			c = db.query("files", FileServerContract.Files.PROJECTION, where, whereArgs, null, null, null);

			if (c.moveToFirst()) {
				FileItem fi = new FileItem(c);
				mItem = fi.name;
				mDirId = fi.parentId;
				modified = fi.modified;

				boolean startDownload = false;
				// ask filesystem for current bytes downloaded
				File file = new File(fsdh.getDownloadDir(), String.valueOf(mId));
				// DWL_PRE_STARTED and DWL_RESUME fall through into DWL_STARTED, so all three start a
				// download. Only the first two resume from the length of an existing partial file.
				// Any other state leaves startDownload false.
				switch(fi.downloadState) {
					case FileItem.DWL_PRE_STARTED:
					case FileItem.DWL_RESUME:
						if (file.exists()) {
							offset = file.length();
						}
					case FileItem.DWL_STARTED:
						startDownload = true;
						break;
				}
				// check free disk space
				long space = fi.dataSize - (offset > 0 ? offset : 0);
				DocHubDBHelper dbh = DocHubDBHelper.getInstance(mContext.getApplicationContext());
				int storageLocation = fsdh.getStorageLocation();
				mLowMemDetected = startDownload && dbh.lowMemory(space, mContext.getServerId(), storageLocation);

				if(startDownload && !mStop.get() && !mLowMemDetected) {
					ContentValues cv = new ContentValues();
					// set older modified file date to offset in database
					if(fi.downloadState == FileItem.DWL_STARTED)
						cv.put("d_modified", Converter.getSQLDateTimeStr(Converter.getDateFormatterUTC(), fi.modified));
					// An offset of -1 (no partial file) is stored as progress 0.
					cv.put("progress", offset > 0 ? offset : 0);
					cv.put("d_size", fi.size);
					db.update("files", cv, where, whereArgs);
					Log.d(TAG, "Download running: " + file.getName()+ " state: " + fi.downloadState);
				}
				else {
					d = new Download(mId, -1, null, null);
					// The low memory notification is sent once per session context, because the
					// flag is set right after it.
					if(mLowMemDetected && !getWSContext().hasLowMemory()) {
						sendLowMemNotification(getWSContext().getApplicationContext(), storageLocation);
						getWSContext().setLowMemory();
					}
					d.setResponseCode(0);
					d.setErrorMessage("download already started or completed or not enough memory.");
					// return file status to client
					mTmpState = fi.downloadState;
				}

				// Commits the progress update when a download starts, and also when none starts.
				// The not-found branch never commits, but it writes nothing.
				db.setTransactionSuccessful();
			}
			else {
				d = new Download(mId, -1, null, null);
				d.setResponseCode(0);
				d.setErrorMessage("file does not exists anymore");
				// file is no longer in the database
				mTmpState = FileItem.DWL_NOT_FOUND;
			}

		} finally {
			db.endTransaction();
			if (c != null) {
				c.close();
			}
		}

		// d is still null only when a download was cleared to start. A stop that arrives after the
		// transaction skips the transfer here.
		if (d == null && !mStop.get()) {

			Log.d(ACTION_CMD, mShare+", "+mPath+", "+mItem);
			// Download file with offset
			d = wsCmds.download(sessionId, mId, mShare, mPath, mItem, offset, modified);

			// A 410 response restarts the transfer. Stored dates, sizes and progress are reset
			// from a fresh stat, and the download repeats from offset 0. If the stat does not
			// return 200, the 410 result is returned as is.
			if(d.getResponseCode() == STATUS_GONE) {
				// file changed
				// start from beginning
				// check file modification date
				Stat stat = wsCmds.stat(sessionId, mShare, mPath, mItem);
				if(stat.getResponseCode() == STATUS_OK) {
					ContentValues cv = new ContentValues();
					cv.put("modified", Converter.getSQLDateTimeStr(Converter.getDateFormatterUTC(), stat.modified));
					cv.put("d_modified", Converter.getSQLDateTimeStr(Converter.getDateFormatterUTC(), stat.modified));
					cv.put("size", stat.size);
					cv.put("dsize", stat.dataSize);
					cv.put("progress", 0);
					cv.put("d_size", stat.size);
					String id = String.valueOf(mId);
					String where = "_id = ?";
					String[] whereArgs = new String[]{id};
					db.beginTransactionNonExclusive();
					try {
						db.update("files", cv, where, whereArgs);
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
					// Download file with offset ZERO
					d = wsCmds.download(sessionId, mId, mShare, mPath, mItem, 0L, stat.modified);
					Log.d(TAG, "file has changed. set offset to 0: " + mItem);
				}
			}
		}
		return d;
	}

	/**
	 * Safe to call more than once; after the first call mStopObserver is null.
	 */
	public void cleanUp() {
		if(mStopObserver != null) {
			LocalBroadcastManager.getInstance(mContext.getApplicationContext()).unregisterReceiver(mStopObserver);
			mStopObserver = null;
		}
	}

	public long getFileId() {
		return mId;
	}

	@Override
	public long getUniqueId() {
		return getFileId();
	}

	@Override
	public String getAction() {
		return ACTION_CMD;
	}

	@Override
	public void appendToResponse(Intent response) {

		// Unregisters the stop receiver before anything else in this method can throw.
		cleanUp();
		// mTmpState stays -1 only when performCmd went on to download, so only then, or on low
		// memory, is the final state recomputed and stored.
		if( mTmpState == -1 || mLowMemDetected) {
			FileServerDBHelper fsdh = FileServerDBHelper.getInstance(mContext.getApplicationContext(), mContext.getServerId());
			SQLiteDatabase db = fsdh.getWritableDatabase();
			Cursor c = null;
			db.beginTransactionNonExclusive();
			try {
				String id = String.valueOf(mId);
				String where = "_id = ?";
				String[] whereArgs = new String[]{id};
				c = db.query("files", FileServerContract.Files.PROJECTION, where, whereArgs, null, null, null);
				// A missing row counts as status 0, so the state reported is 0.
				int state = 0;
				if (c.moveToFirst())
					state = c.getInt(c.getColumnIndexOrThrow("status"));

				if (state == FileItem.DWL_NOTDOWNL)
					mTmpState = FileItem.DWL_NOTDOWNL;
				else {
					// && binds tighter than ||, so this reads: status 200, or status 13 with a
					// stop requested. Stopped and paused gives DWL_RESUME, stopped alone gives
					// DWL_PAUSED, and otherwise DWL_COMPLETE. Every other outcome gives DWL_ERROR.
					if (mStatus == STATUS_OK || mStatus == STATUS_ABORTED && mStop.get()) {
						if (mStop.get()) {
							if (mPaused)
								mTmpState = FileItem.DWL_RESUME;
							else
								mTmpState = FileItem.DWL_PAUSED;
						}
						else
							mTmpState = FileItem.DWL_COMPLETE;
					} else
						mTmpState = FileItem.DWL_ERROR;
				}
				ContentValues cv = new ContentValues();
				cv.put("status", mTmpState);
				// Progress comes from the file on disk only when the file row was read and the
				// state is positive. Otherwise progress is cleared.
				if (mItem != null && mTmpState > 0) {
					// ask filesystem for current bytes downloaded
					File file = new File(fsdh.getDownloadDir(), String.valueOf(mId));
					cv.put("progress", file.length());
					Log.d(TAG, "Download ended: " + file.getName() + " state: " + mTmpState);
				}
				else
					cv.putNull("progress");
				db.update("files", cv, where, whereArgs);

				db.setTransactionSuccessful();
			} catch (Exception ex) {
				Log.d(TAG, "appendToResponse()", ex);
			} finally {
				db.endTransaction();
				if (c != null) {
					c.close();
				}
			}
		}
		Log.d(TAG, "Download (downloadtrace) append to response: "+mContext.getServerId()+" file: "+mId);
		response.putExtra(DOWNLOADSTATE, mTmpState);
		response.putExtra(SHARE_ID, mShareId);
		response.putExtra(FILE_ID, mId);
		response.putExtra(PARENT_ID, mDirId);
	}

	/*
	 * Notifies all running download actions, even for all server connections.
	 */
	public static void stopAllDownloads(Context context) {
		// A server id of -1 matches every receiver, whatever the file id.
		stopDownload(context, -1, -1);
	}

	/*
	 * Asks the running download of the given server and file to stop.
	 */
	public static void stopDownload(Context context, int serverId, long id) {
		Intent intent = new Intent( DOWNLOAD_STOP_ACTION);
		intent.putExtra("SERVER_ID", serverId);
		intent.putExtra(DownloadRequest.FILE_ID, id);
		// send broadcast notification of stop download action
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		Log.d(TAG, "Download stop send: "+serverId+" file: "+id);
	}

	/*
	 * Broadcasts the state of a download to its observers.
	 */
	public static void notifyDownloadObserver(Context context, int serverId, long id, int state, long progress) {
		notifyDownloadObserver(context, serverId, id, state, progress, false);
	}
	/*
	 * Broadcasts the state of a download to its observers.
	 */
	public static void notifyDownloadObserver(Context context, int serverId, long id, int state, long progress, boolean start) {
		Intent intent = new Intent( ACTION_CMD);

		intent.putExtra("SERVER_ID", serverId);
		// A negative state leaves the DOWNLOADSTATE extra out.
		if(state > -1)
			intent.putExtra(DownloadRequest.DOWNLOADSTATE, state);
		intent.putExtra(DownloadRequest.FILE_ID, id);
		intent.putExtra("STATUS", STATUS_OK);
		// Progress is sent only with state DWL_PROGRESS.
		if(state == FileItem.DWL_PROGRESS)
			intent.putExtra(DownloadRequest.PROGRESS, progress);
		if(start)
			intent.putExtra(DownloadRequest.START_STOP, true);
		// send broadcast notification of new download file
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	  /**
	   * Receives download stop broadcasts to stop the current download request.
	   */
	  public static class DownloadStopReceiver extends BroadcastReceiver {

		  final DownloadRequest mDownload;

		  public DownloadStopReceiver(DownloadRequest download) {
			  mDownload = download;
			  IntentFilter intentFilter = new IntentFilter( DOWNLOAD_STOP_ACTION);
			  LocalBroadcastManager.getInstance(download.mContext.getApplicationContext()).registerReceiver(this, intentFilter);
		  }

		  @Override
		  public void onReceive(Context context, Intent intent) {
			  String action = intent.getAction();
			  if (action.equals( DOWNLOAD_STOP_ACTION)) {
				  int serverid = intent.getIntExtra("SERVER_ID", -1);
				  long id = intent.getLongExtra(DownloadRequest.FILE_ID, -1);
				  // Server id -1 stops every download. Otherwise both the server and the file must
				  // match this request.
				  if(serverid == -1 || (serverid == mDownload.mContext.getServerId() && id == mDownload.mId)) {
					  mDownload.mStop.set(true);
					  Log.d(BaseRequest.TAG, "Download stop received: " + serverid + " file: " + id);
				  }
			  }
		  }
	  }

}
