/*
 * Lists one directory of a share through WSCommands, then removes local downloads of files in that
 * directory that can no longer be reached. performCmd runs inside BaseRequest.run after login. It
 * records the entry and row counts from the Directory result, and appendToResponse adds them, with
 * the share and directory ids, to the result broadcast.
 */
package de.alnofen.documenthub.net;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.alnofen.documenthub.components.data.DownloadExecutor;
import de.alnofen.documenthub.db.FileServerContract;
import de.alnofen.documenthub.db.FileServerDBHelper;
import de.alnofen.documenthub.xml.Directory;
import de.alnofen.documenthub.xml.FileItem;
import de.alnofen.documenthub.xml.XMLResult;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;

public class DirectoryRequest extends BaseRequest<Directory> {
    
    //Extras of the response broadcast
    public final static String SHAREPOINT_ID  = "SHAREPOINT_ID";

    public final static String FILE_ID  = "FILE_ID";

	public final static String NO_ENTRIES = "NO_ENTRIES";

	public final static String NO_DELETED = "NO_DELETED";

	public final static String NO_INSERTED = "NO_INSERTED";

	public final static String NO_UPDATED = "NO_UPDATED";
	
	public final static String UPDATED_TIMESTAMP = "UPDATED_TIMESTAMP";

	
	public static final String ACTION_CMD = "DirectoryRequest";
	
	private int mShareId;
	
	private long mDirId;
	
	private String mSharepoint;
		
	private String mPath; 
	
	private int mSize;
	
	private int mDeletedRecords;
	
	private int mInsertedRecords;
	
	private int mUpdatedRecords;
	
	private Date mUpdated;
	/**
	 * Set to false when the request is built with the five-argument constructor; it is passed
	 * unchanged to the list call.
	 */
	private boolean mSyncMode;
	
	public DirectoryRequest(WSContext context, int shareId, long directoryId, String sharepoint, String path) {
		this(context, shareId, directoryId, sharepoint, path, false);
	}
	
	public DirectoryRequest(WSContext context, int shareId, long directoryId, String sharepoint, String path, boolean syncMode) {
		super(context);
		this.mShareId = shareId;
		this.mDirId = directoryId;
		this.mSharepoint = sharepoint;
		this.mPath = path;
		this.mSyncMode = syncMode;
	}

	@Override
	public XMLResult<Directory> performCmd(String session) throws IOException, WSException {
		Directory result = wsCmds.list(session, mShareId, mDirId, mSharepoint, mPath, null, mSyncMode);
		Log.d(this.getClass().getSimpleName(),"directory request: " + mPath + ", ");

		HashSet<Long> fileIds = new HashSet<>();


		SQLiteDatabase db = FileServerDBHelper.getInstance(getWSContext().getApplicationContext(),
				getWSContext().getServerId()).getWritableDatabase();
		// The path counts as root when it is null, empty, or trims to "/", for example " / ".
		boolean isRoot = mPath == null || mPath.isEmpty() || (mPath.trim().equals("/"));

		// collect all downloaded files from the directory which we are unable to access anymore
		if(result.getResponseCode() == BaseRequest.STATUS_NOT_FOUND) {
			Log.d(this.getClass().getSimpleName(),"directory " + mPath + " error 404" + result.getErrorMessage());
			// A 404 on the root collects nothing. Otherwise every file row under this directory
			// with a nonzero status is marked for download deletion.
			if(!isRoot) {
				Cursor c = null;
				try {
					String where = "shareid = ? AND parent = ? AND status <> 0";

					String[] whereArgs = new String[2];
					int index = 0;
					whereArgs[index++] = String.valueOf(mShareId);
					whereArgs[index++] = String.valueOf(mDirId);
					c = db.query("files",
								 FileServerContract.Files.PROJECTION, where,
								 whereArgs, null, null, null);

					while (c.moveToNext()) {
						FileItem file = new FileItem(c);
						Log.d(this.getClass().getSimpleName(),"Downloaded file, no access rights (dir 404): " + file.name +
								", " + file.path);
						fileIds.add(file._id);
					}
				} finally {
					if (c != null) {
						c.close();
					}
				}
			}

		}
		// collect all downloaded files we cannot access anymore
		else if(result.getResponseCode() == BaseRequest.STATUS_OK){
			// Root rows are matched with "parent is null" because "= ?" never matches NULL in SQL.
			// Example: for the root there is one argument, the share id; for a subdirectory there
			// are two, the share id and then the directory id.
			String where = "shareid = ? AND parent" + (isRoot ? " is null" : " = ?") + " AND " +
						   "mode" + " < 1 AND + " +
						   "status" + " > 0";
			String[] whereArgs = isRoot ? new String[1] : new String[2];
			int index = 0;
			whereArgs[index++] = String.valueOf(mShareId);
			if(!isRoot) {
				whereArgs[index++] = String.valueOf(mDirId);
			}
			Cursor c = null;
			try {
				c = db.query("files", FileServerContract.Files.PROJECTION, where, whereArgs,
						null, null, null);

				while (c.moveToNext()) {
					FileItem file = new FileItem(c);
					Log.d(this.getClass().getSimpleName(),"Downloaded file, no access rights: " + file.name +
							", dwl status: " + file.downloadState + ", " + file.path);
					fileIds.add(file._id);
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}

		// delete downloads of files we cannot access anymore
		if(!fileIds.isEmpty()) {
			// Downloads are removed for all collected ids; the set keeps each id only once.
			DownloadExecutor.deleteDownloads(getServerId(), fileIds, getWSContext());
		}

		// The counts are copied for every response code, not only 200, so appendToResponse has
		// values even when run() reports an error.
		mSize = result.getNoOfEntries();
		mDeletedRecords = result.getRowsDeleted();
		mInsertedRecords = result.getRowsInserted();
		mUpdatedRecords = result.getRowsUpdated();
		mUpdated = result.getUpdateTime();

		// The response code is decided in run(): a 404 becomes STATUS_NOT_FOUND in the broadcast,
		// after the cleanup above has run.
		return result;
	}

	@Override
	public String getAction() {
		return ACTION_CMD;
	}
	
	@Override
	public void appendToResponse(Intent intent) {
		intent.putExtra(SHAREPOINT_ID, mShareId);
		intent.putExtra(FILE_ID, mDirId);
		intent.putExtra(NO_ENTRIES, mSize);
		intent.putExtra(NO_DELETED, mDeletedRecords);
		intent.putExtra(NO_INSERTED, mInsertedRecords);
		intent.putExtra(NO_UPDATED, mUpdatedRecords);
		// The timestamp extra is present only when the listing supplied an update time, so
		// receivers must check for it.
		if(mUpdated != null)
			intent.putExtra(UPDATED_TIMESTAMP, mUpdated.getTime());
	}
}
