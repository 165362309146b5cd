/*
 * Loads the received-files list in the background and keeps it current. Each load first imports
 * files with the "cp_" prefix from the received-files directory into the recfiles table, renaming
 * each file to its new row id. It then queries that table sorted by name, optionally filtered by
 * name and capped at LIMIT rows, and collects the row ids into ids. The loader caches the last
 * cursor, closes cursors it replaces or that are canceled, and reloads when a local broadcast with
 * ReceivedFiles.ACTION_CMD arrives.
 */
package de.alnofen.documenthub.components.data;

import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.alnofen.documenthub.db.DocHubContract;
import de.alnofen.documenthub.db.DocHubDBHelper;
import de.alnofen.documenthub.net.ReceivedFiles;
import de.alnofen.documenthub.util.Converter;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReceivedLoader extends AsyncTaskLoader<Cursor> {
    final private static String TAG = ReceivedLoader.class.getSimpleName();
    private DBIntentReceiver mDBObserver;
    private Cursor mCursor;
    private String mNameLikeFilter;
    private boolean mLimit;
    /**
     * Replaced by the id set of each successful query; a failed query leaves the previous set.
     */
    public HashSet<Long> ids;
    /**
     * Row cap applied when the loader is built with limit set.
     */
    public final static int LIMIT               = 60;
    private static String taskRegex             = "[0-9]+_";
    /**
     * Matches "cp_" followed by digits and an underscore, marking a prefix to strip from the shown
     * name.
     */
    private static Pattern filePrefixPattern    = Pattern.compile("cp_" + taskRegex);

    public ReceivedLoader(Context context, boolean limit, String nameLikeFilter) {
        super(context);
        mNameLikeFilter = nameLikeFilter;
        mLimit          = limit;
        ids = new HashSet<>();
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = null;
        Log.d(TAG, "load in background ...");
        File receivedDir = DocHubDBHelper.getInstance(getContext()).getReceivedFilesDir();

        if (receivedDir.exists()) {
            String filenames[] = receivedDir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {

                    // Only files with the prefix are waiting to be imported; files already renamed
                    // to their row id are skipped on later loads.
                    return (filename != null && filename.startsWith("cp_"));
                }
            });

            if ((filenames != null) && (filenames.length > 0)) {
                try {
                    SQLiteDatabase   db = DocHubDBHelper.getInstance(getContext()).getWritableDatabase();
                    for (String filename : filenames) {
                        File src            = new File(receivedDir, filename);
                        long fileLength     = src.length();
                        String displayName  = filename;

                        // For "cp_12_report.pdf" the pattern match ends after "12_", so the shown
                        // name is "report.pdf". For "cp_report.pdf" there is no match, and cutting
                        // the three-character "cp_" gives the same name.
                        Matcher m = filePrefixPattern.matcher(filename);
                        if ( m.find()) {
                            displayName = filename.substring(m.end());
                        }
                        else {
                            displayName = displayName.substring(3);
                        }
                        // The file's last-modified time, written as a UTC SQL datetime, is stored
                        // as the received date.
                        Date lastModDate = new Date( src.lastModified());
                        SimpleDateFormat formater = Converter.getDateFormatterUTC();

                        ContentValues values    = new ContentValues();
                        values.put("name", displayName);
                        values.put("recdate", Converter.getSQLDateTimeStr(formater, lastModDate));
                        values.put("datasize", fileLength);
                        long id = db.insert("recfiles", null, values);

                        // After a successful insert the file takes its row id as its name, which
                        // links row and file and keeps it from being imported again. A failed
                        // insert deletes the file.
                        if ( id != -1) {
                            File target = new File( receivedDir, String.valueOf(id));
                            src.renameTo(target);
                            Log.d(TAG, "received: " + filename);
                        }
                        else {
                            if ( src.exists()) {
                                src.delete();
                            }
                        }
                    }
                }
                catch( Exception fex) {
                    // Any exception stops importing the remaining files, but the query below still
                    // runs.
                    fex.printStackTrace();
                }
            }
        }
        try {
            SQLiteDatabase   db = DocHubDBHelper.getInstance(getContext()).getReadableDatabase();

            String selection        = "";
            String[] selectionArgs  = null;
            if ( mNameLikeFilter != null && !mNameLikeFilter.isEmpty()) {
                selection       = "name like ?";
                // The filter matches anywhere in the name.
                selectionArgs   = new String[]{"%" + mNameLikeFilter + "%"};
             }

            String limit = null;

            if ( mLimit ) {
                // Expands to "0, 60": start at row 0 and return at most 60 rows.
                limit   = String.format( "%d, %d", 0, LIMIT);
            }

            cursor = db.query("recfiles", DocHubContract.ReceivedFiles.PROJECTION,
                    selection, selectionArgs, null, null,
                    "name",
                    limit);
            // Walking the cursor to collect ids leaves it past the last row. The adapter
            // repositions before every read. The ids of this load replace the previous set.
            HashSet<Long> loadedIds = new HashSet<>();
            while ( cursor.moveToNext()) {
                loadedIds.add( cursor.getLong( cursor.getColumnIndex( "_id")));
            }
            ids = loadedIds;
        } catch (Exception e) {
            // On failure the cursor is still returned, null if the query itself failed.
            Log.d(TAG, "failed", e);
        }
        return cursor;
    }

    @Override
    public void deliverResult(Cursor cursor) {
         // After a reset the result is not delivered; it is closed instead.
         if (isReset()) {
            if (cursor != null) {
                onReleaseResources( cursor);
            }
            return;
        }
        Cursor oldCursor = this.mCursor;
        mCursor = cursor;

         // The newest cursor is cached even while stopped, but it reaches the client only while
         // started. The old cursor is closed after the new one has been handed over.
         if (isStarted()) {
            Log.d(TAG, "deliver result");
            super.deliverResult(cursor);
        }

        if (oldCursor != null && oldCursor != cursor) {
            onReleaseResources(oldCursor);
        }
    }

    @Override
    protected void onStartLoading() {
        // A cached cursor is delivered at once. A new load runs if content changed while stopped
        // or nothing is cached yet.
        if (mCursor != null) {
             deliverResult(mCursor);
            Log.d(TAG, "deliver cached result");
        }
        if (mDBObserver == null) {
            // The receiver registers itself in its constructor, so it is created only once until
            // onReset unregisters it.
            mDBObserver = new DBIntentReceiver(this);
        }

        if (takeContentChanged() || mCursor == null) {
             forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
         cancelLoad();
        Log.d(TAG, "onStopLoading()");
    }

    @Override
    public void onCanceled(Cursor cursor) {
        super.onCanceled(cursor);
        // A canceled load's cursor is never delivered, so it is closed here.
        if ( cursor != null ) {
            onReleaseResources(cursor);
        }

    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();

        if (mCursor != null) {
            onReleaseResources(mCursor);
        }
        mCursor = null;
        if ( mDBObserver != null) {
            LocalBroadcastManager.getInstance( getContext()).unregisterReceiver(mDBObserver);
            mDBObserver = null;
        }
        Log.d(TAG, "reset ...");
    }

    protected void onReleaseResources (Cursor cursor) {
        if ( !cursor.isClosed()) {
            cursor.close();
        }
        Log.d(TAG, "onReleaseResources. loader: " + getId());
    }

    public static class DBIntentReceiver extends BroadcastReceiver {
         final ReceivedLoader mLoader;

        public DBIntentReceiver( ReceivedLoader loader) {
            mLoader = loader;
            IntentFilter filter = new IntentFilter(ReceivedFiles.ACTION_CMD);
            LocalBroadcastManager.getInstance( loader.getContext()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
           if (intent.getAction().equals(ReceivedFiles.ACTION_CMD)) {
                // onContentChanged reloads at once if the loader is started; otherwise it records
                // the change for takeContentChanged in onStartLoading.
                mLoader.onContentChanged();
            }
        }
   }


    public String getFilter() {
        return mNameLikeFilter;
    }
}
