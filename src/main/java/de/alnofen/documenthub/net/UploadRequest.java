/*
 * Runs one queued upload against a file server and records its outcome in the per-server database.
 * performCmd reads the upload row, resolves the target folder path and share name from the files
 * and sharepoints tables, and, for a resumed upload, asks the server how many bytes it already
 * holds before sending the data. appendToResponse then maps the request status and the stop flag
 * to a new upload status, writes it back and puts it into the reply intent. A stop broadcast,
 * handled by the nested receiver, sets the shared stop flag that both steps read. onDestroy
 * refreshes the target folder once the upload is complete.
 */
package de.alnofen.documenthub.net;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;
import android.view.DragAndDropPermissions;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.alnofen.documenthub.db.DocHubDBHelper;
import de.alnofen.documenthub.db.FileServerContract;
import de.alnofen.documenthub.db.FileServerDBHelper;
import de.alnofen.documenthub.util.Converter;
import de.alnofen.documenthub.xml.FileItem;
import de.alnofen.documenthub.xml.Sharepoint;
import de.alnofen.documenthub.xml.Stat;
import de.alnofen.documenthub.xml.Upload;
import de.alnofen.documenthub.xml.XMLResult;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

public class UploadRequest extends BaseRequest {
  public static final String ACTION_CMD = UploadRequest.class.getSimpleName();
  private static final String TAG = ACTION_CMD ;
  public static final String PROGRESS = "PROGRESS";
  public static final String START_STOP = "START_STOP";
  public static final String UPLOADSTATE = "UPLOADSTAE";
  public static final String UPLOAD_ID = "UPLOAD_ID";
  private static final String UPLOAD_STOP_ACTION = "UPLOAD_STOP_ACTION";

  /**
   * Row id in the uploads table. It is also the key for the static permissions map and the id
   * matched by stop broadcasts.
   */
  private long mUploadId;
  /**
   * Registered as soon as the request is built, and unregistered by cleanUp when the response is
   * assembled.
   */
  private UploadStopReceiver mStopObserver;
  /**
   * Stays null when no upload call was made, for example when the stop flag was already set or the
   * row was already complete.
   */
  private Upload mUploadResult;
  /**
   * Set once any server call is attempted. appendToResponse only rewrites the database status when
   * this is true.
   */
  private boolean mRequestSend;
  /**
   * Static, so the permissions outlive the request object that received them. An entry is removed
   * only when an upload completes on API levels above M.
   */
  private static ConcurrentHashMap<Long, DragAndDropPermissions> dropPermissionsConcurrentHashMap =
                  new ConcurrentHashMap<Long, DragAndDropPermissions>();

  public UploadRequest(WSContext context, long uploadId) {
    super(context);
    mUploadId = uploadId;
    mStopObserver = new UploadStopReceiver(this);
    mUploadResult = null;
    mRequestSend = false;
  }

  /**
   * A null dropPermissions stores nothing. An existing entry for the same upload id is replaced.
   */
  public UploadRequest(WSContext context, long uploadId, DragAndDropPermissions dropPermissions ) {
    this(context, uploadId);
    if(dropPermissions != null) {
      dropPermissionsConcurrentHashMap.put(uploadId, dropPermissions);
    }
  }

  public static void initPermissionsMap() {

  }

  /**
   * Only the context and id are copied. Any drop permissions stay reachable because the static map
   * is keyed by that id.
   */
  public UploadRequest(UploadRequest upload) {
    this(upload.mContext,upload.getUploadId());
  }

  @Override
  public XMLResult performCmd(String sessionId) throws IOException, WSException {
    FileServerDBHelper dbHelper = FileServerDBHelper.getInstance(mContext.getApplicationContext(), mContext.getServerId());
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    String[] selectionArgs = { String.valueOf(mUploadId) };
    Cursor cursor = db.query(
            "uploads",       // The table to query
            FileServerContract.Uploads.PROJECTION,                   // The array of columns to return (pass null to get all)
            "_id = ?",     // The columns for the WHERE clause
            selectionArgs,                // The values for the WHERE clause
            null,                     // don't group the rows
            null,                     // don't filter by row groups
            null                      // Sort order
    );
    Upload upload = null;
    if(cursor.moveToFirst()) {
      upload = new Upload(cursor);
      // Hands the request's stop flag to the Upload so the transfer can observe a stop that
      // arrives while it is running.
      upload.setStop(mStop);
    }
    cursor.close();
    if(upload == null) {
      // the upload has been deleted meanwhile
      upload = new Upload(null);
      upload.setResponseCode(STATUS_NOT_FOUND);
      upload.setErrorMessage("upload does not exist anymore");
      return upload;
    }
    String path = null;
    // A target_dir_id of -1 leaves path null. Otherwise the folder's own name is appended to its
    // parent path, so path "docs" and name "reports" give "docs/reports", while an empty path
    // gives just "reports".
    if(upload.target_dir_id != -1) {
      String[] dirSelectionArgs = { String.valueOf(upload.target_dir_id) };
      Cursor dircursor = db.query(
              "files",       // The table to query
              FileServerContract.Files.PROJECTION,                   // The array of columns to return (pass null to get all)
              "_id = ?",     // The columns for the WHERE clause
              dirSelectionArgs,                // The values for the WHERE clause
              null,                     // don't group the rows
              null,                     // don't filter by row groups
              null                      // Sort order
      );
      if(dircursor.moveToFirst()) {
        FileItem fileItem = new FileItem(dircursor);
        if(fileItem.path != null && !fileItem.path.isEmpty()) {
          path = fileItem.path +"/"+ fileItem.name;
        } else {
          path = fileItem.name;
        }
      }
      dircursor.close();
    }
    // If no sharepoint row matches shareId, share stays null and is still passed on to the server
    // calls.
    String share = null;
    String[] shareSelectionArgs = { String.valueOf(upload.shareId) };
    Cursor sharepointCursor = db.query(
            "sharepoints",       // The table to query
            FileServerContract.Sharepoints.PROJECTION,                   // The array of columns to return (pass null to get all)
            "_id = ?",     // The columns for the WHERE clause
            shareSelectionArgs,                // The values for the WHERE clause
            null,                     // don't group the rows
            null,                     // don't filter by row groups
            null                      // Sort order
    );
    if(sharepointCursor.moveToFirst()) {
      Sharepoint sharepoint = new Sharepoint(sharepointCursor);
      share = sharepoint.name;
    }
    sharepointCursor.close();
    upload.share = share;
    upload.path = path;
    Log.d(TAG, "share: " + share + " path: " + path + " received filename "  + upload.name +  " received date: " +upload.receivedDate);

    // On resume, the server's size for the entry identified by upload.id + upload.tempId becomes
    // the offset to continue from. An expired session aborts with STATUS_EXPIRED, and any other
    // failure restarts from byte 0.
    if(upload.uploadStatus == Upload.UPL_RESUME) {
      mRequestSend = true;
      Stat stat = wsCmds.stat(sessionId, upload.share, upload.path, upload.id + upload.tempId);
      if (stat.getResponseCode() == STATUS_OK) {
        upload.bytesUploaded = stat.dataSize;
      } else if(stat.getResponseCode() == STATUS_EXPIRED) {
        upload.setResponseCode(STATUS_EXPIRED);
        return upload;
      } else {
        upload.bytesUploaded = 0l;
      }
    }
    // Returns mUploadResult, which is null when this branch is skipped. The resume path still sets
    // mRequestSend, so a stop after the stat call still gets its status written.
    if(!mStop.get() && upload.uploadStatus != Upload.UPL_COMPLETE) {
      mRequestSend = true;
      mUploadResult = wsCmds.upload(sessionId,upload);
    }
    return mUploadResult;
  }

  @Override
  public void appendToResponse(Intent intent) {
    // Unregisters the stop receiver first, so later stop broadcasts no longer change this request.
    cleanUp();
    // The value -1 reaches the intent unchanged when no server call was made.
    int status = -1;
    if(mRequestSend) {
      FileServerDBHelper dbHelper = FileServerDBHelper.getInstance(mContext.getApplicationContext(), mContext.getServerId());
      SQLiteDatabase db = dbHelper.getWritableDatabase();

      status = Upload.UPL_ERROR;
      // && binds tighter than ||, so this means OK, or ABORTED together with a requested stop. Any
      // other status leaves UPL_ERROR. When stopped, mPaused selects UPL_RESUME and otherwise
      // UPL_PAUSED.
      if(mStatus == STATUS_OK || mStatus == STATUS_ABORTED && mStop.get()) {
        if (mStop.get()) {
          if (mPaused) {
            status = Upload.UPL_RESUME;
          } else {
            status = Upload.UPL_PAUSED;
          }
        } else {
          status = Upload.UPL_COMPLETE;
          if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            dropPermissionsConcurrentHashMap.remove(mUploadId);
          }
        }
      }
      // Keeps the in-memory result consistent with the stored status, because onDestroy checks it
      // for UPL_COMPLETE.
      if(mUploadResult != null) {
        mUploadResult.uploadStatus = status;
      }
      db.beginTransactionNonExclusive();
      try {
        // Define 'where' part of query.
        String selection = "_id = ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = {String.valueOf(mUploadId)};
        ContentValues values = new ContentValues();
        values.put("status", status);
        // Only a completed upload gets an "uploaded" timestamp, formatted with the UTC formatter
        // from the current time.
        if (status == Upload.UPL_COMPLETE) {
          values.put("uploaded", Converter.getSQLDateTimeStr(Converter.getDateFormatterUTC(), new Date()));
        }
        db.update("uploads", values, selection, selectionArgs);
        db.setTransactionSuccessful();
      }catch(Exception ignore) {

      } finally{
        db.endTransaction();
      }
    }
    intent.putExtra(UPLOADSTATE, status);
    intent.putExtra(UPLOAD_ID, mUploadId);
  }

  @Override
  public void onDestroy() {
    try {
      // Runs only after a completed upload. It can delete the received source file, then waits one
      // second and re-lists the target directory through a DirectoryRequest. Any exception is
      // logged and swallowed.
      if (mUploadResult != null && mUploadResult.uploadStatus == Upload.UPL_COMPLETE) {
        if(mUploadResult.deleteAfterUpload) {
          HashSet<Long> fileToDel = new HashSet<>();
          fileToDel.add(mUploadResult.received_file_id);
          DocHubDBHelper.deleteReceivedFiles(mContext.getApplicationContext(), fileToDel).run();
        }
        Thread.sleep(1000);

        DirectoryRequest dirReq = new DirectoryRequest(mContext, mUploadResult.shareId, mUploadResult.target_dir_id, mUploadResult.share, mUploadResult.path);
        dirReq.run();
      }
    }  catch(Exception e) {
      Log.d(TAG, "onDestory(): ", e);
    }
  }

  public void cleanUp() {
    if(mStopObserver != null) {
      LocalBroadcastManager.getInstance(mContext.getApplicationContext()).unregisterReceiver(mStopObserver);
      mStopObserver = null;
    }
  }

  public long getUniqueId() {
    return getUploadId();
  }

  public long getUploadId() {
    return mUploadId;
  }

  public int getServerId() {
    return mContext.getServerId();
  }

  public String getAction() {
    return ACTION_CMD;
  }

  /**
   * A server id of -1 makes every registered receiver stop its upload, whatever the file id.
   */
  public static void stopAllUploads(Context context) {
    stopUpload(context,-1, -1);
  }

  public static void stopUpload(Context context,int serverId, long fileId) {
    Intent intent = new Intent(UPLOAD_STOP_ACTION);
    intent.putExtra("SERVER_ID",serverId);
    intent.putExtra(UPLOAD_ID, fileId);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    Log.d(TAG, "Upload stop send: "+ serverId + " file: " + fileId);
  }

  /**
   * A status of -1 or lower leaves UPLOADSTATE out. PROGRESS is added only for UPL_PROGRESS, and
   * START_STOP only when it is true. STATUS is always STATUS_OK.
   */
  public static void notifyUploadObserver(Context context,int serverId, long fileId, int status, long progress, boolean startStop) {
    Intent intent = new Intent(ACTION_CMD);
    intent.putExtra("SERVER_ID", serverId);
    if(status > -1) {
      intent.putExtra(UploadRequest.UPLOADSTATE, status);
    }
    intent.putExtra(UploadRequest.UPLOAD_ID, fileId);
    intent.putExtra("STATUS", STATUS_OK);
    if(status == Upload.UPL_PROGRESS ) {
      intent.putExtra(UploadRequest.PROGRESS, progress);
    }
    if(startStop) {
      intent.putExtra(UploadRequest.START_STOP, true);
    }
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * Sets the stop flag of one request when a UPLOAD_STOP_ACTION broadcast matches it.
   */
  public static class UploadStopReceiver extends BroadcastReceiver {

    final UploadRequest mUpload;

    public UploadStopReceiver(UploadRequest upload) {
      mUpload = upload;
      IntentFilter intentFilter = new IntentFilter(UPLOAD_STOP_ACTION);
      LocalBroadcastManager.getInstance(mUpload.mContext.getApplicationContext()).registerReceiver(this, intentFilter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

      if(intent.getAction().equals(UPLOAD_STOP_ACTION)) {
        int serverId = intent.getIntExtra("SERVER_ID",-1);
        long fileId = intent.getLongExtra(UPLOAD_ID, -1);
        // Matches either the broadcast-to-all case (server id -1) or the exact pair of server id
        // and upload id. A fileId of -1 alone matches nothing.
        if (serverId == -1 || (serverId == mUpload.mContext.getServerId() && fileId == mUpload.getUploadId())) {
          mUpload.mStop.set(true);
          Log.d(TAG, "Upload stop received: " + serverId + " file: " + fileId);
        }
      }
    }
  }

}
