/*
 * Holds one row of the "uploads" table, loaded from a Cursor, and streams its source into a
 * caller-supplied output stream as a single ZIP entry. The source is either a local file or, for a
 * new upload that has a content URI, a stream from the content resolver. While streaming, the
 * progress column is written at most about every 400 ms and upload observers are notified.
 * updateState and updateErrorCode each write one column of the same row in their own transaction.
 * The stop flag inherited from XMLResult is polled while skipping and on each read, so a caller
 * can halt the transfer.
 */
package de.alnofen.documenthub.xml;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import de.alnofen.documenthub.net.UploadRequest;
import de.alnofen.documenthub.net.WSContext;
import de.alnofen.documenthub.util.Converter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Upload extends XMLResult<Upload>{
	final public static String QUERY_PATH_NAME = "pathname";
	final public static String QUERY_DISPLAY_PATH_NAME	= "dpathname";

	private static final String TAG = Upload.class.getSimpleName();

	/**
	 * Size of the chunk read from the source and written into the ZIP entry on each loop pass (32
	 * KiB).
	 */
	public final static int BUFFER_SIZE = 32768;
	/**
	 * Progress is written only when more than 400 ms have passed since the last write, so a fast
	 * stream of many chunks causes at most about 2.5 database updates and observer notifications
	 * per second.
	 */
	private final static long WRITE_PROGRESS_DELAY = 400; //400ms delay for db and UI updates

	/** upload started */
	public final static int UPL_STARTED = 0;
	/** upload preparing */
	public final static int UPL_PREPARING = 1;
	/** upload paused */
	public final static int UPL_PAUSED = 3;
	/** upload error */
	public final static int UPL_ERROR = 4;
	/** upload resumed */
	public final static int UPL_RESUME = 5;
	
	/** upload completed */
	public final static int UPL_COMPLETE = 9;	

	/** update Progress */
	public final static int UPL_PROGRESS	= 10;
	
	public final static int UPL_ERROR_CODE_INVALID = 1;

	public long id;
	public int shareId;
	public long received_file_id; 		// received file uploaded, 0 new upload
	public long target_dir_id; 	// target directory or -1
	public String uri;
	public String share;
	public int uploadStatus;
	public int errorCode;
	public String tempId;
	/**
	 * Loaded from the "progress" column, which writeProgress keeps updated during upload.
	 */
	public long bytesUploaded;	// progress
	public Date uploadDate;
	public boolean deleteAfterUpload;  // delete the file after upload
	public String name;	// file name
	public long dataSize;	// file size
	public Date receivedDate;	// last modification date
	public String dirName;
	public String path;
	public String displayDirName;
	public String displayPath;
	
	/**
	 * name and receivedDate must be set, otherwise replaceAll or getTime throws
	 * NullPointerException. srcFile is used only when the source is not the URI. uploadFileStart
	 * is the byte offset to resume from, and os is owned by the caller: finish completes the ZIP
	 * data without closing it.
	 */
	public void upload(WSContext wsContext, SQLiteDatabase db, File srcFile, long uploadFileStart, OutputStream os) throws Exception
	{
		ContentValues values = new ContentValues();
		String[] whereArgs = { String.valueOf(id)};

		boolean readUri = false;

		// The URI is read only for a new upload (received_file_id 0) with a non-empty uri; in
		// every other case the bytes come from srcFile.
		if ( received_file_id == 0 && uri != null && !uri.isEmpty()){
			readUri = true;
		}

		ContentResolver cr = null;

		if (readUri)
		{
			cr = wsContext.getApplicationContext().getContentResolver();
		}


		ZipOutputStream zipOut = new ZipOutputStream(os);
		// Replaces each literal "^2f" with "^3a" in the entry name; the caret is escaped because
		// replaceAll takes a regex. For example "a^2fb" becomes "a^3ab".
		String namedEntry = name.replaceAll("\\^2f", "^3a");
		ZipEntry ze = new ZipEntry(namedEntry);
		if (readUri){
			// A content URI has no File length, so the size stored in the row is declared instead.
			ze.setSize(dataSize);
		}
		else{
			ze.setSize(srcFile.length());
		}
		// The entry's time is the last modification date read from the "recdate" column.
		ze.setTime(receivedDate.getTime());
		zipOut.putNextEntry(ze);


		BufferedInputStream bis = null;

		if (!readUri) {
			bis = new BufferedInputStream(new FileInputStream(srcFile));
		}
		else{
			bis = new BufferedInputStream(cr.openInputStream(Uri.parse(uri)));
		}
		long bytes = 0;
		// Resuming skips the bytes already sent. skip may return fewer bytes than asked, so it
		// loops until the offset is reached, the upload is stopped or skip gets no further (the
		// end of a source now shorter than the offset).
		if( uploadFileStart > 0 ) {
			long toSkip = uploadFileStart;
			long skipped;
			do {
				skipped = bis.skip(toSkip);
				toSkip -= skipped;
			} while( toSkip > 0 && skipped > 0 && !isStopped() );
		}
		byte[] data = new byte[BUFFER_SIZE];
		int count;
		// Milliseconds from the monotonic nanoTime, so wall-clock changes do not affect the
		// progress interval.
		long start = (System.nanoTime() / 1000000L);
		Exception ex = null;
		try {
			// read runs before isStopped is checked, so a chunk read just as the flag is raised is
			// not written. The loop ends at end of stream or on stop.
			while ((count = bis.read(data)) != -1 && !isStopped()) {
				zipOut.write(data, 0, count);
				bytes += count;
				final long current = (System.nanoTime() / 1000000L);
				if ( (current - start) > WRITE_PROGRESS_DELAY) {
					start = current;
					// The stored position counts from the start of the file. For example, resuming
					// at 100000 after 65536 bytes in this call writes 165536.
					writeProgress(wsContext, db, values, "_id = ?", whereArgs, uploadFileStart + bytes);
				}
			}
			// On stop the entry is neither closed nor finished, so the output lacks the ZIP
			// trailer.
			if(!isStopped() ){
				zipOut.closeEntry();
				zipOut.finish();
			}
		}
		catch ( Exception e){
			// Held instead of thrown so the input stream is closed first in the finally block.
			ex = e;
		}
		finally{
			try {
				if (bis != null){
					bis.close();
				}
			} catch (Exception e) {
				// keep the first failure, a close error only counts when nothing failed before
				if (ex == null){
					ex = e;
				}
			}

			Log.d(TAG, "Upload summary. uploadtrace stream closed ");
			if (ex != null){
				Log.d(TAG, "Exception occured while uploading file: " + this.id + " ex: " + ex.getClass().getSimpleName());
				// A read or write failure takes precedence over a later close failure.
				throw ex;
			} 
		}
	}


	/**
	 * Reuses the caller's ContentValues and overwrites its "progress" key on each call. Observers
	 * are notified only when an "uploads" row matched the id.
	 */
	protected void writeProgress(WSContext wsContext, SQLiteDatabase db, ContentValues values, String whereQuery,
			String[] whereArgs, long pos) {
		int lines = 0;
		db.beginTransactionNonExclusive();
		try {
			values.put("progress", pos);
			lines = db.update("uploads", values, whereQuery, whereArgs);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if( lines > 0 ) { 
			UploadRequest.notifyUploadObserver(wsContext.getApplicationContext(), wsContext.getServerId(), this.id, UPL_PROGRESS, pos, false);
		}
	}

	/**
	 * Sets "status" for this row and, if a row matched, notifies observers with the state as the
	 * event and a position of 0.
	 */
	public void updateState(WSContext wsContext, SQLiteDatabase db, int state){
		ContentValues values = new ContentValues();
		String[] whereArgs = { String.valueOf(id)};
		int lines = 0;
		db.beginTransactionNonExclusive();
		try {
			values.put("status", state);
			lines = db.update("uploads", values, "_id = ?", whereArgs);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}	
		if( lines > 0 ) {
			UploadRequest.notifyUploadObserver(wsContext.getApplicationContext(), wsContext.getServerId(), this.id, state, 0, false);
		}
	}

	/**
	 * Unlike updateState, sends no notification and ignores how many rows matched.
	 */
	public void updateErrorCode(WSContext wsContext, SQLiteDatabase db, int errorCode){
		ContentValues values = new ContentValues();
		String[] whereArgs = { String.valueOf(id)};
		db.beginTransactionNonExclusive();
		try {
			values.put("errorcode", errorCode);
			db.update("uploads", values, "_id = ?", whereArgs);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}			
	}





	/**
	 * A null cursor leaves every field at its default. Otherwise the current row is read, and a
	 * missing required column throws IllegalArgumentException from getColumnIndexOrThrow. Dates
	 * are parsed with the UTC formatter.
	 */
	public Upload(Cursor cursor){
		if( cursor != null ) {
			SimpleDateFormat formater = Converter.getDateFormatterUTC();
			id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			this.shareId = cursor.getInt(cursor.getColumnIndexOrThrow("shareid"));
			this.received_file_id = cursor.getLong(cursor.getColumnIndexOrThrow("receivedid"));
			// A NULL targetdir becomes -1 and, below, a NULL errorcode becomes 0.
			if( cursor.isNull(cursor.getColumnIndexOrThrow("targetdir")) ) {
				this.target_dir_id = -1;
			}
			else {
				this.target_dir_id = cursor.getLong(cursor.getColumnIndexOrThrow("targetdir"));
			}
			this.uploadStatus = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
			if (cursor.isNull(cursor.getColumnIndexOrThrow("errorcode"))){
				errorCode = 0;
			}
			else{
				errorCode = cursor.getInt(cursor.getColumnIndexOrThrow("errorcode"));
			}
			this.bytesUploaded = cursor.getLong(cursor.getColumnIndexOrThrow("progress"));

			// uploadDate and receivedDate stay null when their column is NULL; upload needs
			// receivedDate set.
			String strUpload = cursor.getString(cursor.getColumnIndexOrThrow("uploaded"));

			if (strUpload != null){
				this.uploadDate = Converter.getDateFromSQLDateTime(formater, strUpload);
			}
			this.deleteAfterUpload = (cursor.getInt(cursor.getColumnIndexOrThrow("delupload"))!= 0);
			this.tempId = cursor.getString(cursor.getColumnIndexOrThrow("tempid"));
			this.name = cursor.getString(cursor.getColumnIndex("name"));
			this.dataSize = cursor.getLong(cursor.getColumnIndex("datasize"));

			String strReceived = cursor.getString(cursor.getColumnIndexOrThrow("recdate"));
			if (strReceived != null){
				this.receivedDate = Converter.getDateFromSQLDateTime(formater, strReceived);
			}
			// These columns are read only when the query selects them; otherwise the fields stay
			// null.
			if (cursor.getColumnIndex("uri") != -1){
				this.uri = cursor.getString(cursor.getColumnIndex("uri"));
			}
			if (cursor.getColumnIndex(Upload.QUERY_PATH_NAME) != -1){
				this.dirName = cursor.getString(cursor.getColumnIndex(QUERY_PATH_NAME));
			}
			if (cursor.getColumnIndex("path") != -1){
				this.path = cursor.getString(cursor.getColumnIndex("path"));
			}
			if (cursor.getColumnIndex(Upload.QUERY_DISPLAY_PATH_NAME) != -1){
				this.displayDirName = cursor.getString(cursor.getColumnIndex(QUERY_DISPLAY_PATH_NAME));
			}
			if (cursor.getColumnIndex("dpath") != -1){
				this.displayPath = cursor.getString(cursor.getColumnIndex("dpath"));
			}


		}
	}

	/**
	 * Returns null when dirName is null or empty; otherwise returns dirName, prefixed by path and
	 * "/" if path is non-empty. For example path "docs" and dirName "reports" give "docs/reports".
	 */
	public String getPath(){
		String retVal = null;
		if (dirName != null && !dirName.isEmpty()){
			retVal = dirName;
			if (path != null && !path.isEmpty()){
				retVal = path + "/" + dirName;
			}
		}



		return retVal;
	}

	/**
	 * Same joining rule as getPath, applied to displayPath and displayDirName.
	 */
	public String getDisplayPath(){
		String retVal = null;
		if (displayDirName != null && !displayDirName.isEmpty()){
			retVal = displayDirName;
			if (displayPath != null && !displayPath.isEmpty()){
				retVal = displayPath + "/" + displayDirName;
			}
		}



		return retVal;
	}
	@Override
	public Upload readXML(XmlPullParser parser, WSContext queryContext)
			throws XmlPullParserException, IOException {
		return null;
	}
}
