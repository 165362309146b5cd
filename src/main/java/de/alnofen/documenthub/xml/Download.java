/*
 * Copies one named entry out of a zip stream into a file in the server's download directory, named
 * after the numeric id, and keeps that download's progress in the SQLite database while bytes
 * arrive. download() scans entries for the stored original file name, appends when resuming from a
 * positive offset, registers fresh downloads through registerFile and calls writeProgress at most
 * about every 400 ms. The stop flag is polled between entries and between buffer reads, so a stop
 * leaves a partial file and returns without an exception.
 */
package de.alnofen.documenthub.xml;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.alnofen.documenthub.db.FileServerDBHelper;
import de.alnofen.documenthub.net.DownloadRequest;
import de.alnofen.documenthub.net.WSContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Extracts a single entry of a zipped download stream into the download directory
 * and records the progress in the database.
 */
public class Download extends XMLResult<Download>{
    private static final String TAG = "Download";
    private static final long WRITE_PROGRESS_DELAY = 400;

    private long mId;
    /**
     * Bytes already on disk from an earlier attempt; a positive value opens the file for appending
     * and is added to the stored progress, while zero or a negative value starts over.
     */
    private long mOffset;
    private String mOrgFilename;

    public Download(long id, long offset, String orgFileName, AtomicBoolean stop){
        mId = id;
        mOffset = offset;
        mOrgFilename = orgFileName;
        setStop(stop);
    }


    /**
     * Errors are gathered instead of thrown at once: the first failure is kept, and a failure
     * while closing the output or the zip stream counts only when nothing failed before, so the
     * original cause reaches the caller after the closing steps.
     */
    public void download(InputStream in, WSContext context) throws Exception {
        Exception thrown = null;

        FileServerDBHelper dbHelper = FileServerDBHelper.getInstance(context.getApplicationContext(), context.getServerId());
        File file = new File(dbHelper.getDownloadDir(),String.valueOf(mId));
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues updateValues = new ContentValues();
        String selection = "_id = ?";
        String[] selArg = new String[]{String.valueOf(mId)};
        byte[] buffer = new byte[32768];
        long read = 0;
        ZipInputStream zis = null;
        long total = 0;
        try{
            zis = new ZipInputStream(new BufferedInputStream(in)) {
                // only releases the inflater, the underlying stream is left open
                @Override
                public void close() throws IOException {
                    inf.end();
                }
            };

            ZipEntry ze;
            Exception exc = null;
            long lastWrite = 0;
            BufferedOutputStream out = null;
            // Entries whose name does not match fall through to closeEntry and are skipped; once
            // the matching entry is handled, the break below ends the scan, so only the first
            // match is extracted.
            while ((ze = zis.getNextEntry()) != null && !isStopped()){
                if (ze.getName().equals(mOrgFilename)){
                    try{
                        // Append mode only for a positive offset, so a zero or negative offset
                        // truncates any leftover file.
                        out = new BufferedOutputStream(new FileOutputStream(file, mOffset > 0));

                        long offset = mOffset < 0 ? 0 : mOffset;
                        if (offset == 0) {
                            // a fresh download is registered in the download table
                            registerFile(db, mId);
                        }
                        lastWrite = System.nanoTime() / 1000000;

                        while (true){
                            if (isStopped()) {
                                break;
                            }
                            read = zis.read(buffer);

                            if (read == -1){
                                break; // end of entry
                            }
                            out.write(buffer, 0, (int)read);
                            context.getDownloaded().addAndGet(read);
                            total += read;
                            long now = System.nanoTime() / 1000000;
                            // Example: resuming at offset 1000 with 500 bytes read so far, the row
                            // gets progress 1500 once more than 400 ms have passed since the last
                            // write.
                            if (now - lastWrite > WRITE_PROGRESS_DELAY) {
                                lastWrite = now;
                                writeProgress(context, db, updateValues, selection, selArg, total + offset);
                            }
                        }

                        // Leaves the entry loop after a complete copy or a stop, so closeEntry is
                        // not called for the extracted entry.
                        break;
                    }
                    catch (Exception e){
                        thrown = exc = e;
                        break;
                    }
                    finally{
                        if (out != null){
                            try{
                                out.close();
                            }
                            catch (Exception e){
                                if (exc == null){
                                    thrown = e;
                                }
                            }
                        }
                    }
                }

                zis.closeEntry();
            }
        }
        catch (Exception e){
            thrown = e;
        }
        finally{
            Log.d(TAG,"Download summary. downloadtrace Stoped: " + isStopped() + " total (calc): " + total + " file size: " + (file.exists()? file.length() : 0));
            try{
                zis.close();
            }
            catch (Exception e){
                if ( thrown == null){
                    thrown = e;
                }
            }
            Log.d(TAG,"Download summary. downloadtrace stream closed ");
        }


        // Rethrown only after the closing steps above have run.
        if (thrown != null) {
            Log.d(TAG,"Exception occured while downloading file: " + mId + " " + mOrgFilename + " ex: " + thrown.getClass().getSimpleName());
            throw thrown;
        }

    }


    /**
     * Inserts the id into dwlfiles with conflicts ignored, so an id that already has a row leaves
     * that row unchanged; the insert runs in its own non-exclusive transaction.
     */
    protected void registerFile( SQLiteDatabase db, long id){
        db.beginTransactionNonExclusive();
        try {
            ContentValues values = new ContentValues();
            values.put("_id", id);
            long rowId = db.insertWithOnConflict("dwlfiles", null, values, SQLiteDatabase.CONFLICT_IGNORE );
            Log.d(TAG, "registered file: " + id + " rowId: " + rowId);

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Stores the byte count in the progress column of this id's files row, reusing the caller's
     * ContentValues whose single progress key is overwritten on each call. notifyDownloadObserver
     * is called with DWL_PROGRESS only when a row was actually updated, so without a files row
     * nothing is notified.
     */
    protected void writeProgress(WSContext context, SQLiteDatabase db, ContentValues updateValues, String selection, String[] selArg, long total){
        db.beginTransactionNonExclusive();
        int affected = 0;
        try {
            updateValues.put("progress", total);
            affected = db.update("files", updateValues, selection, selArg);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        if (affected > 0) {
            DownloadRequest.notifyDownloadObserver(context.getApplicationContext(), context.getServerId(), mId, FileItem.DWL_PROGRESS, total);
        }
    }



    @Override
    public Download readXML(XmlPullParser parser, WSContext context) throws XmlPullParserException, IOException {
        return null;
    }
}
