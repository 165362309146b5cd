/*
 * Stores a downloaded preview image for a file. updateDB upserts a previews row keyed by file id
 * and requested width and height. It streams the image bytes into a file named after that row's
 * id, then decodes only the image bounds to record the real dimensions. write_noImage and
 * write_isImage set the isimage flag of the file's row in files. The database writes of updateDB
 * share one transaction, which is marked successful only at its end, so any throw before that
 * rolls the row changes back. readXML returns null, so this type is not built from XML.
 */
package de.alnofen.documenthub.xml;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.util.Log;

import de.alnofen.documenthub.db.FileServerContract;
import de.alnofen.documenthub.db.FileServerDBHelper;
import de.alnofen.documenthub.net.WSContext;
import de.alnofen.documenthub.util.Converter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PreviewImage extends XMLResult<PreviewImage> {
	public static final String ERR_NOT_AN_IMAGE = "file is not an image";
	public static final int PREVIEW_WBUFFER_SIZE = 32*1024; 
	
	private static final String TAG = PreviewImage.class.getSimpleName();
	
	public long fileId;
	public int width;
	public int height;
	public int imgWidth;
	public int imgHeight;
	public long id;
	
	/**
	 * imgWidth and imgHeight start at 0 and get their real values from the decoded file in
	 * updateDB.
	 */
	public PreviewImage(long fileId, int width, int height, AtomicBoolean stopFlag){
		super(stopFlag);
		this.fileId = fileId;
		this.width = width;
		this.height = height;
		this.imgWidth = 0;
		this.imgHeight = 0;
	}
	
	/**
	 * Loads a previews row; getColumnIndexOrThrow throws IllegalArgumentException if the cursor
	 * lacks any of these columns.
	 */
	public PreviewImage(Cursor c){
		this.id = c.getLong(c.getColumnIndexOrThrow("_id"));
		this.fileId = c.getLong(c.getColumnIndexOrThrow("fileid"));
		this.width = c.getInt(c.getColumnIndexOrThrow("width"));
		this.height = c.getInt(c.getColumnIndexOrThrow("height"));
		this.imgWidth = c.getInt(c.getColumnIndexOrThrow("img_width"));
		this.imgHeight = c.getInt(c.getColumnIndexOrThrow("img_height"));
	}
	
	@Override
	public PreviewImage readXML(XmlPullParser parser, WSContext ctx)
			throws XmlPullParserException,IOException {
		return null;
	}

   /**
    * Runs in its own transaction and returns true on every path that completes; database errors
    * are thrown, not returned.
    */
   public boolean write_noImage(WSContext ctx){		
	    SQLiteDatabase db = null;	
		db = FileServerDBHelper.getInstance(ctx.getApplicationContext(), ctx.getServerId()).getWritableDatabase();
		db.beginTransactionNonExclusive();
		try{
			write_isImage(false, db);
		    db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
		return true;
   }
   
   /**
    * Changes only the files row whose _id equals fileId, so an unknown id changes nothing. The
    * caller owns the transaction.
    */
   protected void write_isImage(boolean isImg, SQLiteDatabase db){
	      String selection = "_id = ?";
	      String selArgs[] ={String.valueOf(this.fileId)};
	      ContentValues values = new ContentValues();
		  values.put("isimage", isImg);
		  db.update("files", values, selection, selArgs);
   }
	
	/**
	 * Returns true or throws; timeout is not read here. The input stream is closed once the copy
	 * step is reached, whether or not the copy succeeds.
	 */
	public boolean updateDB(InputStream in,int timeout, WSContext ctx) throws IOException, Exception{
		FileServerDBHelper db_helper = null;
		SQLiteDatabase db = null;
		Cursor c = null;
		Cursor prevCur = null;
		long previewId = -1;
		BitmapFactory.Options opts;
		BufferedInputStream inR = null;
		BufferedOutputStream outR = null;
		File f;
		byte b[] = null;
		int len;
		int offs;
		boolean doDelete;
		Exception ex;
		
		db_helper = FileServerDBHelper.getInstance(ctx.getApplicationContext(), ctx.getServerId());
		db = db_helper.getWritableDatabase();
		db.beginTransactionNonExclusive();
		try{
			String selection;
			String selArg[];
			ContentValues values = new ContentValues();
			values.put("fileid", this.fileId);
			values.put("width", this.width);
			values.put("height", this.height);
			values.put("img_width", this.imgWidth);
			values.put("img_height", this.imgHeight);		

			
			
			String fileSelection = "_id = ?";
			String fileSelArgs[] ={String.valueOf(this.fileId)};
			String fileProjection[] = {"modified"};
			// The preview takes over the files row's modified time. If that row is missing, the
			// epoch (new Date(0)) formatted in UTC is stored instead.
			c = db.query("files", fileProjection, fileSelection, fileSelArgs, null, null, null);
		
			if(c.moveToFirst()){
				String modified = c.getString(c.getColumnIndexOrThrow("modified"));
				values.put("modified", modified);			
			}else{
				values.put("modified", Converter.getSQLDateTimeStr(Converter.getDateFormatterUTC(), new Date(0)));
			}


			selection =  "fileid = ? AND width =  ? AND height = ?";
			selArg = new String[]{String.valueOf(this.fileId), String.valueOf(this.width), String.valueOf(this.height)};		
	    					
			// Update first and insert only when no row matched; only a fresh insert flags the file
			// as an image. After an update, the existing row's _id is queried again because it is
			// needed to name the file.
			if(db.update("previews", values, selection, selArg)==0){
				previewId = db.insert("previews", null, values);
				write_isImage(true, db);
			}else{
				prevCur = db.query("previews",  FileServerContract.Previews.PROJECTION, selection, selArg, null, null, null);
				if(prevCur.moveToFirst()){
					previewId = prevCur.getLong(prevCur.getColumnIndexOrThrow("_id"));
				}else{
					throw new Exception("Record " + previewId + " not found.");
				}
			}
			
			// The file is named by the preview row id, so preview row 17 is stored as file "17" in
			// the preview directory.
			f = new File(db_helper.getPreviewFileDir(), String.valueOf(previewId));
			
			len = 0;
			offs = 0;
			ex = null;
			doDelete = true;
			b = new byte[PREVIEW_WBUFFER_SIZE];
			try {
				outR = new BufferedOutputStream(new FileOutputStream(f));
				// read returns -1 at end of stream. A chunk that is read after the stop flag is
				// set is not written. offs stays 0, so each chunk is written from the start of the
				// buffer.
				while(((len = in.read(b))!= -1) && !isStopped()){
					outR.write(b,offs, len);
				}
				// The file is kept only when the copy ran to the end without a stop. A stop or a
				// thrown exception leaves doDelete true.
				doDelete = isStopped();
			}catch(Exception e){
				ex = e;
			} 
			finally{
				// Only the first error is kept: a copy error wins over close errors, and those win
				// over a failed delete.
				Exception osEx = ex;
				if(in!=null){
					try {
						in.close();
					} catch (Exception oie) {
						if(osEx == null){
							osEx = oie;
						}
					}
				}
				
				// Deleting happens only inside this block, so a file is deleted only when its
				// output stream was opened.
				if(outR!= null){
					try {
						outR.close();
					} catch(Exception e){
						if(osEx == null){
							osEx = e;
						}
					}
					finally{
						if(doDelete){
							if(f.exists()){
								if(!f.delete()){
									if(osEx == null){
										osEx = new IOException("Could not delete preview file " + previewId);		
									}
								}	
							}				
						}
					}	
				}	
				// Also when the file could not be opened, so no stale file is read below.
				if(osEx!=null){
					Log.d(TAG, "Exception occured writing preview file: " + previewId + " ex: " + osEx.getClass().getSimpleName());
					throw osEx;
				}
			}
						
			//Read dimensions of the preview image...
			opts = new BitmapFactory.Options();
			// With inJustDecodeBounds, decodeStream allocates no bitmap and only fills outWidth
			// and outHeight. If decoding fails, both are set to -1, and that value is what gets
			// stored.
			opts.inJustDecodeBounds = true;
			ex = null;
			try {
				inR =  new BufferedInputStream(new FileInputStream(f));				
				//Fill the dimension information of the decoded bitmap.
				BitmapFactory.decodeStream(inR, null, opts);
			}catch(Exception e){
				ex = e;
			}finally{
				//Close image input stream.
				Exception oisEx = ex;
				if(inR != null){
					try {
						inR.close();
					} catch (Exception e) {
						if(oisEx == null){
							oisEx = e;
						}
					}
				}
				if(oisEx!=null){
					Log.d(TAG, "Exception occured decoding preview file: " + previewId + " ex: " + oisEx.getClass().getSimpleName());
					throw oisEx;
				}
			}
			
	
			this.imgWidth = opts.outWidth;
			this.imgHeight = opts.outHeight;
			values.put("img_width", this.imgWidth);
			values.put("img_height", this.imgHeight);	
			// Rewrites the row by its id, now with the decoded dimensions. Only after this is the
			// transaction marked successful, so an earlier throw also rolls back the insert and
			// the isimage flag.
			db.update("previews", values, "_id = ?", new String[] {String.valueOf(previewId)});
			db.setTransactionSuccessful();
		}
		finally{
			// The cursors are closed only after the transaction has ended, on success and on
			// failure alike.
			db.endTransaction();
			if(prevCur != null){
				prevCur.close();
			}
			if(c!= null){
				c.close();
			}
		}
		
		return true;
	}	
	

	
	
}
