/*
 * Parses a search-results XML response and stores its items in the files table of the server's
 * database. readXML collects FileItem entries and splits each slash-separated name into a leaf
 * name and a parent path, plus decoded display forms. Then, in one transaction, it clears the
 * share's search positions when the page starts at offset 0, stores the status on the sharepoints
 * row, and upserts each item with a rising search position. getParentId walks each parent path and
 * finds or creates a DIR row per folder. It caches the ids in existingDirs so that later items
 * under the same path skip the lookups.
 */
package de.alnofen.documenthub.xml;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.alnofen.documenthub.db.FileServerDBHelper;
import de.alnofen.documenthub.net.WSContext;
import de.alnofen.documenthub.util.Converter;
import de.alnofen.documenthub.util.WSHeliosUTF8Decoder;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SearchResult extends XMLResult<SearchResult> {
	private static final String TAG = SearchResult.class.getSimpleName();
	
	private WSHeliosUTF8Decoder mDecoder;
	
	private int mShareId;
	/**
	 * Search position of the first item in this page; the items that follow are numbered
	 * consecutively from it.
	 */
	private int mOffset;
	/**
	 * Maps a folder path such as "a/b" to its files row id. It is recreated on each readXML call,
	 * after parsing.
	 */
	private HashMap<String, Long>existingDirs;
	private SimpleDateFormat mDateFormat;
	
	
	public SearchResult(int shareId, int offset, AtomicBoolean abortFlag){
		super(abortFlag);
		mShareId = shareId;
		mOffset = offset;
		mDecoder =  new WSHeliosUTF8Decoder();
		mDateFormat = Converter.getDateFormatterUTC();
	}
	
	@Override
	public SearchResult readXML(XmlPullParser parser, WSContext ctx)
			throws XmlPullParserException, IOException, InterruptedException {

		ArrayList<FileItem> items;
		String elem;
		int curPos;
		FileItem f;
		SQLiteDatabase db;
		Date updateTime;
		String[] pathParts;
		StringBuilder pathSb;
		StringBuilder dpathSb;
		int pos;
		
		parser.require(XmlPullParser.START_TAG, null, "search-results");
		// Integer.valueOf throws NumberFormatException if the status attribute is missing or not
		// an integer.
		int status = Integer.valueOf(parser.getAttributeValue(null, "status"));
		
		curPos = mOffset;
		items = new ArrayList<FileItem>();
		while (parser.next() != XmlPullParser.END_TAG) {
			if(Thread.interrupted()){
				throw new InterruptedException();
			}
			
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			elem = parser.getName();
			if(elem.equals("item")){
				f = new FileItem().readXML(parser, ctx);
				// Items whose name is null are not stored.
				if(f.name!=null){
					pathParts = f.name.split("/");
					// For example, "a/b/c.txt" splits into ["a","b","c.txt"], giving path "a/b",
					// name "c.txt" and the decoded forms for displayPath and displayName. A name
					// without a slash is kept as it is, and no path is set here.
					if(pathParts.length>1){
						pathSb = new StringBuilder();
						dpathSb = new StringBuilder();
						
						pathSb.append(pathParts[0]);
						dpathSb.append(mDecoder.format(pathParts[0]));						
						for(pos=1; pos < pathParts.length-1;pos++){
							pathSb.append('/');
							pathSb.append(pathParts[pos]);
							dpathSb.append('/');
							dpathSb.append(mDecoder.format(pathParts[pos]));
						}
						f.name = pathParts[pathParts.length-1];
						f.displayName = mDecoder.format(pathParts[pathParts.length-1]);
						f.path = pathSb.toString();
						f.displayPath = dpathSb.toString();
					}
					items.add(f);
				}
				Log.d(TAG, "item: " + f.displayName + " path: " + f.displayPath);
			}else{
				skip(parser);
			}
		}
		
		db = FileServerDBHelper.getInstance(ctx.getApplicationContext(), ctx.getServerId()).getWritableDatabase();
		existingDirs = new HashMap<String, Long>();
		
		updateTime = new Date();
		db.beginTransactionNonExclusive();
			
		// On the first page, every file of this share loses its search position, so only rows
		// written by this search carry one. Later pages keep the positions of earlier pages.
		if(mOffset == 0){
			ContentValues values = new ContentValues();
			values.putNull("spos");
			String selection = "shareid = ?";
			String selArgs[] = {String.valueOf(mShareId)};
			db.update("files", values, selection, selArgs);
		}

		ContentValues values = new ContentValues();
		values.put("spotstat", status);
		String selection = "_id = ?";
		String selArgs[] = {String.valueOf(mShareId)};
		db.update("sharepoints", values, selection, selArgs);
		
		try{
			for(FileItem item : items){		
				// Each item's parent folders are resolved before the item is upserted. Positions
				// rise by one per stored item, so offset 50 gives 50, 51, 52 and so on.
				insertFile(curPos++, getParentId(item.path, db, updateTime), item, db, updateTime);
			}
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
        return this;
		
	}
	

	/**
	 * Inserts a new record into the file table if no record for the given item is found, updates it otherwise.
	 * @param pos search position of the item
	 * @param parentId record id of the parent directory, -1 for none
	 * @param item the file item
	 * @param db the database
	 * @param updateTime the update time
	 * @return the id of the inserted record, 0 if an existing record was updated
	 */
	private long insertFile(int pos, long parentId, FileItem item, SQLiteDatabase db, Date updateTime){		
		ContentValues values;
		String selection;
		String selArgs[];
		long recId = 0;
		// A parentId of -1 marks an item at the share root, which is stored with a NULL parent.
		boolean isRoot = (parentId==-1);
		
		values = new ContentValues();
		values.put("fileid", item.fileId);
		values.put("shareid", mShareId);
		values.put("parent", isRoot? null: parentId);
		values.put("name", item.name);
		values.put("dname", item.displayName);
		values.put("creator", item.creator);
		values.put("owner", item.owner);
		values.put("fgroup", item.group);
		values.put("mode", item.mode);
		values.put("fmode", item.fmode);
		values.put("type", item.type);
		values.put("size", item.size);
		values.put("dsize", item.dataSize);
		values.put("modified", Converter.getSQLDateTimeStr(mDateFormat, item.modified));
		values.put("created", Converter.getSQLDateTimeStr(mDateFormat, item.created));
		values.put("updated", Converter.getSQLDateTimeStr(mDateFormat, updateTime));		
		values.put("label", item.label);
		values.put("comment", item.comment);
		values.put("path", item.path);
		values.put("dpath", item.displayPath);
		values.put("spos", pos);
	
		
		// "= ?" never matches NULL in SQL, so root rows use "parent is null" and one argument
		// fewer, e.g. "shareid = ? AND parent is null AND name = ?".
		selection = "shareid = ? AND " 
			    + "parent" + (isRoot?" is null":" = ?") +  " AND " 
				+ "name" + " = ?";
 
		if(isRoot){
	        selArgs = new String[]{
	        		String.valueOf(mShareId),
	        		item.name
	            };
		}else{
	        selArgs = new String[]{
	        		String.valueOf(mShareId),
	        		String.valueOf(parentId),
	        		item.name
	            };
		}
		
		if(db.update("files", values, selection, selArgs)==0){
			//Record not found. insert it now...
			recId = db.insert("files", null, values);	
		}
		
		return recId;
	}
	
	
	/**
	 * Returns the files row id of the last folder in path, or -1 for a null or empty path. Each
	 * level is looked up by share, parent id and name, and a DIR row is inserted when none is
	 * found.
	 */
	protected long getParentId(String path,  SQLiteDatabase db, Date updateTime){
		String[] folders;
		long parentId;
		int i;
		ContentValues values;
		String[] whereArgs;
		long dirId;
		Cursor c = null;
		StringBuilder curFolder;
		boolean isRoot;
		String key;
		
		// A null or empty path means no parent.
		if(path == null || path.isEmpty()){
			return -1;
		}

	
		// The cache is keyed by the full path, so a hit skips every query for that path.
		if(existingDirs.containsKey(path)){
			return existingDirs.get(path);
		}
		
		parentId = -1;
		folders = path.split("/");
		for(i=0;i<folders.length;i++){
			isRoot = (i==0);
	        whereArgs = isRoot?new String[]{
	        		String.valueOf(mShareId),
	        		folders[i]
	            }:new String[]{
	        		String.valueOf(mShareId),
	        		String.valueOf(parentId),
	        		folders[i]
	            };
	        // curFolder holds the path of the folders above level i and is null at level 0. For
	        // "a/b/c" at i=2 it is "a/b".
	        curFolder = null; 
			if(i>0){
				curFolder = new StringBuilder();
				curFolder.append(folders[0]);
				for(int j=1; j<i;j++){
					curFolder.append('/');
					curFolder.append(folders[j]);
				}
			}

			try{	        
				c = db.query(
						"files", 
						new String[]{"_id"},
						"shareid = ? and " + "parent" + (isRoot?" is null ":" = ? ") +
						"and " + "name" + " = ?", 
						whereArgs, null, null, null);
		
				if (c.moveToNext()) {
					dirId = c.getLong(c.getColumnIndexOrThrow("_id"));
				}else{
					values = new ContentValues();
					values.put("name", folders[i]);
					values.put("path", (curFolder!=null)?curFolder.toString():null);
					values.put("dpath", mDecoder.format(curFolder!=null?curFolder.toString():null));
					// At the top level parent stays unset and so NULL, which the "is null" lookup
					// above relies on.
					if(parentId != -1){
						values.put("parent", parentId);
					}
					values.put("dname", mDecoder.format(folders[i]));
					
					values.put("type", "DIR");
					values.put("shareid", mShareId);
					values.put("label", 0);
					values.put("fileid", 0);
					values.put("modified", Converter.getSQLDateTimeStr(mDateFormat, updateTime));
					values.put("created", Converter.getSQLDateTimeStr(mDateFormat, updateTime));
					values.put("updated", Converter.getSQLDateTimeStr(mDateFormat, updateTime));
					dirId = db.insert("files", null, values);
				}
				
				parentId = dirId;
				// Every prefix is cached, e.g. "a", "a/b" and "a/b/c", so a later item under "a/b"
				// reuses its id without querying.
				key = (curFolder== null)? folders[i]:(curFolder.toString() + "/" + folders[i]);
				existingDirs.put(key, dirId);			
			}finally{
				// c is reassigned at each level, so it is closed in every iteration rather than
				// once at the end.
				if(c!=null){
					c.close();
				}	
			}

		}
		return parentId;
	}
}
