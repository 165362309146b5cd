/*
 * Parses a "dir" element from an XML pull parser and mirrors its item children into the SQLite
 * "files" table of one share, all inside a single transaction. Each item is upserted with one
 * shared timestamp, so after the loop any row under the same share and parent whose updated value
 * is older was not in this listing and is deleted, along with the rows beneath any deleted
 * directory, found recursively. When not in sync mode, the same pass also removes downloaded files
 * and orphaned preview rows and their files on disk. The shared stop flag and thread interruption
 * are checked for each parser event, and the inserted, updated and deleted counts are reported
 * through the XMLResult setters.
 */
package de.alnofen.documenthub.xml;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.alnofen.documenthub.db.DocHubDBHelper;
import de.alnofen.documenthub.db.FileServerContract;
import de.alnofen.documenthub.db.FileServerDBHelper;
import de.alnofen.documenthub.net.WSContext;
import de.alnofen.documenthub.util.Converter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Directory extends XMLResult {

	private final static String TAG = "Directory";

	public long id;

	public String sharepoint;
	public String path;
	public String comment;

	private int mShareId;
	private long mParent;
	private int noUpdates;
	private int noInserted;
	private boolean mSyncMode;

	public ArrayList<FileItem> fileList;


	/**
	 * The stop flag is shared with the caller so a running parse can be halted; syncMode decides
	 * whether the download and preview cleanup runs.
	 */
	public Directory(int shareId, long parent, AtomicBoolean stop, boolean syncMode) {
		mShareId = shareId;
		mParent = parent;
		mSyncMode = syncMode;
		setStop( stop );
	}

	@Override
	public Object readXML(XmlPullParser parser, WSContext context) throws XmlPullParserException, IOException, InterruptedException {

		parser.require(XmlPullParser.START_TAG, null, "dir");
		id = Converter.parseNumber(parser.getAttributeValue(null, "id"));
		sharepoint = parser.getAttributeValue(null, "sharepoint");
		path = parser.getAttributeValue(null, "path");

		// Counters are reset per call because insertFile adds to them for each item.
		noUpdates = 0;
		noInserted = 0;

		Cursor cur = null;
		
		fileList = new ArrayList<>();

		SimpleDateFormat sdf = Converter.getDateFormatterUTC();
		// One timestamp is written to every upserted row and is later the cutoff that tells
		// touched rows from stale ones, so it must not change during the run.
		Date updated = new Date();

        FileServerDBHelper fsdb = FileServerDBHelper.getInstance(context.getApplicationContext(), context.getServerId());
		SQLiteDatabase db = fsdb.getWritableDatabase();

		String displayPath = getDisplayPath(db, mParent);
		Log.d(TAG, "display path: " + displayPath);
		
		
		// If an exception or interruption escapes before setTransactionSuccessful, endTransaction
		// rolls back every upsert and delete made here.
		db.beginTransactionNonExclusive();
		int totalCount = 0;
		// A null, empty or "/" path means the listing is the share root, whose rows are stored
		// with a null parent.
		boolean isRoot = (path == null || path.isEmpty() || path.trim().equals("/")); 

		try {
			//read entries and update / insert records
			while (parser.next() != XmlPullParser.END_TAG ) {
				// Breaking out still commits the items read so far, but the stale-row deletion
				// below is skipped, so a partial listing does not wipe entries it never reached.
				if (isStopped())
					break;
				if (Thread.interrupted())
					throw new InterruptedException();

				if(parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}

				String name = parser.getName();
				if (name.equals("item")) {
					FileItem nextItem = (new FileItem()).readXML(parser, context);
					nextItem.path = (isRoot) ? null : path;
					insertFile(isRoot, mShareId, mParent, displayPath, nextItem, db, sdf, updated);
					fileList.add(nextItem);
					totalCount++;
				} else if (name.equals("comment")) {
					// the comment ends the entry list
					comment = readValue(parser, "comment");
					break;
				} else {
					skip(parser);
				}
			}

			// records not touched by this update are removed
			String where = "shareid = ? AND parent" + ((isRoot) ? " is null" : " = ?") + " AND updated < ?";
			// The argument order matches the placeholders: share id, then parent only when not
			// root, then the cutoff time.
			String[] whereArgs = (isRoot) ? new String[]{String.valueOf(mShareId), Converter.getSQLDateTimeStr(sdf, updated)} : new String[]{String.valueOf(mShareId), String.valueOf(mParent), Converter.getSQLDateTimeStr(sdf, updated)};

			int deletedRows = 0;
			if (!isStopped()) {
				// Stale rows whose fmode starts with 'd' are directories, so their descendants are
				// removed first; the directory rows themselves go in the delete that follows.
				cur = db.query("files", new String[] { "_id" }, where + " and fmode is not null and fmode like 'd%'",
						whereArgs, null, null, null);

				while (cur.moveToNext()) {
					int fileId = cur.getInt(cur.getColumnIndexOrThrow("_id"));
					deletedRows += deleteSubDirs(db, mShareId, fileId);
				}
				cur.close();
				cur = null;


				deletedRows += db.delete("files", where, whereArgs);
			}

            if (!mSyncMode) {
                deletedRows += db.delete("files", where, null);

                //Clean up all previews for files will be deleted from the file table
                DocHubDBHelper.deleteDownloadedFiles(fsdb.getDownloadDir(), db);

                // Selects preview rows whose fileid no longer matches any files row, for example
                // previews of files just deleted above.
                final String sql = "select _id from previews p where not exists (select _id from files f where p.fileid = f._id)";
                cur = db.rawQuery(sql, null);
                while (cur.moveToNext()) {
                    long previewId = cur.getLong(cur.getColumnIndexOrThrow("_id"));
                    // Each preview file on disk is named after its preview row id in the preview
                    // directory.
                    File previewFile = new File(fsdb.getPreviewFileDir(), String.valueOf(previewId));
                    previewFile.delete();
                }
                db.delete("previews", "_id in ( " + sql + ")", null);
            }

			db.setTransactionSuccessful();
			setRowsDeleted(deletedRows);
            setRowsInserted(noInserted);
            setRowsUpdated(noUpdates);
			Log.d(TAG, "rows deleted x: " + deletedRows);
		} finally {
			db.endTransaction();
			// Kept in the finally block so the entry count and update time are set even when
			// parsing fails or is stopped.
			setNoOfEntries(totalCount);
			setUpdateTime(updated);
			if (cur != null) {
				cur.close(); 
				cur = null;
			}
		}

		return fileList;
	}

	/**
	 * Collects the ids of child directories and closes the cursor before recursing, then deletes
	 * all children of fileId; the row for fileId itself is left to the caller. Returns the total
	 * rows removed at every depth.
	 */
	private int deleteSubDirs(SQLiteDatabase db, int shareId, int fileId) {

		int removedFiles = 0;
		String where = "shareid = ? AND parent = ? ";
		String[] whereArgs = new String[] { String.valueOf(shareId), String.valueOf(fileId) };
		
		ArrayList<Integer> subIds = new ArrayList<>();
		
		Cursor sub = null;
		try {
			sub = db.query("files", new String[]{"_id"}, where + " and fmode is not null and fmode like 'd%'", whereArgs, null, null, null);
			while (sub.moveToNext()) {
				int subId = sub.getInt(sub.getColumnIndexOrThrow("_id"));
				subIds.add(subId);
			}
		} finally {
			if (sub != null) sub.close();
		}
		
		for (Integer id : subIds) {
			removedFiles += deleteSubDirs(db, shareId, id.intValue());
		}
		
		removedFiles += db.delete("files", where, whereArgs);
		
		return removedFiles;
	}
	
	/**
	 * Walks up the parent chain, collecting display names, and joins them from the top down.
	 * Example: parent 7 named "docs" whose parent 3 named "home" has parent 0 gives the list
	 * [docs, home] and the path "home/docs". A missing row in the chain yields null.
	 */
	private String getDisplayPath(SQLiteDatabase db, long parent) {
		ArrayList<String> displayList = new ArrayList<>();
		
		String displayPath = null;
		long curParent = parent;
		Cursor cur = null;
		
		while(curParent > 0) {
			try {
				cur = db.query("files", FileServerContract.Files.PROJECTION, "_id = ?", new String[] { String.valueOf(curParent) }, null, null, null);
				if (cur.moveToFirst()) {
					FileItem srcDir = new FileItem(cur);
					displayList.add(srcDir.displayName);
					curParent = srcDir.parentId;
				} else {
					displayList.clear();
					break;
				}
			} finally {
				cur.close();
			}
		}
		
		if (!displayList.isEmpty()) {
			StringBuilder displayPathBuilder = new StringBuilder();
			displayPathBuilder.append(displayList.get(displayList.size() - 1));
			for (int i = displayList.size() - 2; i >= 0; i--) {
				displayPathBuilder.append('/');
				displayPathBuilder.append(displayList.get(i));
			}
			
			displayPath = displayPathBuilder.toString();
		}
		
		return displayPath;
	}

	/**
	 * Updates the row matching share, parent and name; failing that and with a nonzero file id,
	 * the row matching the file id; failing both, inserts. Returns the new row id, 0 when a row
	 * was updated, or -1 when the insert fails.
	 */
	private long insertFile(boolean isRoot, long shareId, long parentId, String displayPath, FileItem item, SQLiteDatabase db, SimpleDateFormat sdf, Date updated)
	{
		long newRowId = 0;

		ContentValues cv = new ContentValues();
		cv.put("fileid", item.fileId);
		cv.put("shareid", shareId);
		cv.put("parent", (isRoot) ? null : parentId);
		cv.put("name", item.name);
		cv.put("dname", item.displayName);
		cv.put("creator", item.creator);
		cv.put("owner", item.owner);
		cv.put("fgroup", item.group);
		cv.put("mode", item.mode);
		cv.put("fmode", item.fmode);
		cv.put("type", item.type);
		cv.put("size", item.size);
		cv.put("dsize", item.dataSize);
		cv.put("modified", Converter.getSQLDateTimeStr(sdf, item.modified));
		cv.put("created", Converter.getSQLDateTimeStr(sdf, item.created));
		cv.put("updated", Converter.getSQLDateTimeStr(sdf, updated));
		cv.put("label", item.label);
		cv.put("comment", item.comment );
		cv.put("path", item.path);
		cv.put("dpath", displayPath);

		String where = "shareid = ? AND parent" + ((isRoot) ? " is null" : " = ?")+
									      		 " AND name = ? ";
		String[] whereArgs = (isRoot) ? new String[] {String.valueOf(shareId), item.name } : new String[] { String.valueOf(shareId), String.valueOf(parentId), item.name };
		int updatedRows = db.update("files", cv, where, whereArgs);

		// try with the file id
		if (updatedRows == 0 && item.fileId != 0) {
			where = "shareid = ? AND parent" + ((isRoot) ? " is null" : " = ?") + 
													" AND fileid = ? ";
			whereArgs = (isRoot) ? new String[] { String.valueOf(shareId), String.valueOf(item.fileId) } : new String[] {String.valueOf(shareId), String.valueOf(parentId), String.valueOf(item.fileId) };
			updatedRows = db.update("files", cv, where, whereArgs);			
		}
		
		noUpdates += updatedRows; 
		
		if (updatedRows == 0) {
			newRowId = db.insert("files", null, cv);
			// Only a successful insert is counted, since insert returns -1 on failure.
			if (newRowId != -1)
				noInserted++;
		}
		return newRowId;
	}

}
