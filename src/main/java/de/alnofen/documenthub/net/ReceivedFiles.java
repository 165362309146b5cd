/*
 * Copies files named by content or file URIs into the app's own storage. The runnable path reads
 * each URI's name and size, streams the bytes into a temporary file in the database helper's
 * received-files directory, inserts a "recfiles" row and renames the file to that row's id.
 * CopyTask does a two-pass copy into files/received instead: it gathers names and sizes first,
 * then writes "cp_"-prefixed copies with numbered names when a name is already taken. Both paths
 * check free space before or during copying, and both send the local ACTION_CMD broadcast once at
 * least one file was imported. Element reads one "recfiles" row back into fields.
 */
package de.alnofen.documenthub.net;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.DragAndDropPermissions;
import android.webkit.MimeTypeMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.db.DocHubDBHelper;
import de.alnofen.documenthub.db.FileProvider;
import de.alnofen.documenthub.util.Converter;
import de.alnofen.documenthub.util.Messages;
import de.alnofen.documenthub.util.Share;
import de.alnofen.documenthub.util.WSHeliosUTF8Encoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Build it with one of the constructors, then call run once on a worker thread; run queries
 * providers, copies and writes the database synchronously, keeping no state between calls except
 * the URI list it fills from clip data.
 */
public class ReceivedFiles implements Runnable {
    private static final String TAG = "ReceivedFiles";
    /**
     * Action of the local broadcast sent after a batch imports at least one file; CopyTask uses
     * the same action.
     */
    public final static String ACTION_CMD = "ReceivedFiles";
    /**
     * Finished CopyTask copies are named with this prefix, then the task id and an underscore, for
     * example "cp_7_report.pdf".
     */
    public static final String COPIED_PREFIX = "cp_";
    private ArrayList<Uri> mFileUris;
    private Context mAppContext;
    /**
     * Typed as Object; run casts it only after the SDK and instanceof checks, and if they fail
     * mFileUris stays null and nothing is imported.
     */
    private Object mClipData;
    private DragAndDropPermissions mDragAndDropPermissions;
    /**
     * Bytes are first written under this prefix and only get their final name after a complete
     * copy.
     */
    private static final String TMP_PREFIX = "tmp_";

    /**
     * A null uri leaves the list empty, so run opens the database but imports nothing.
     */
    public ReceivedFiles (Context context, Uri fileuri) {
        mAppContext = context.getApplicationContext();
        mFileUris = new ArrayList<>();
        if (fileuri != null) mFileUris.add(fileuri);
        mClipData = null;
    }

    /**
     * The caller's list is stored by reference; a null list means run imports nothing, and null
     * elements are skipped one by one.
     */
    public ReceivedFiles (Context context, ArrayList<Uri> fileUris) {
        mAppContext = context.getApplicationContext();
        mFileUris = fileUris;
        mClipData = null;
    }

    public ReceivedFiles (Context context, ArrayList<Uri> fileUris, DragAndDropPermissions permissions) {
        this(context, fileUris);
        mDragAndDropPermissions = permissions;
    }

    /**
     * mFileUris is set to null as the signal for run to take the URIs from the clip items.
     */
    public ReceivedFiles (Context context, ClipData clipData) {
        mAppContext = context.getApplicationContext();
        mClipData = clipData;
        mFileUris = null;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        WSHeliosUTF8Encoder encoder = new WSHeliosUTF8Encoder();
        DocHubDBHelper dbHelper = DocHubDBHelper.getInstance(mAppContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // date is created once, so every row inserted in this batch gets the same recdate.
        SimpleDateFormat df = Converter.getDateFormatterUTC();
        Date date = new Date();

        // Clip items without a URI, such as plain text, are skipped.
        if (mClipData != null && mFileUris == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && mClipData instanceof ClipData) {
                ClipData d = (ClipData) mClipData;
                mFileUris = new ArrayList<>();
                for (int i=0; i < d.getItemCount(); i++) {
                    Uri uri = d.getItemAt(i).getUri();
                    if (uri != null) mFileUris.add(uri);
                }
            }
        }

        if (mFileUris != null) {
            int imported = 0;
            ContentResolver cr = mAppContext.getContentResolver();
            MimeTypeMap mime = MimeTypeMap.getSingleton();

            // The label lets a low-space check stop the whole batch, not just the current file;
            // files imported earlier are kept and still broadcast.
            files:
            for (Uri u : mFileUris) {
                if (u == null) continue;
                Cursor cur = null;
                String name = null;
                long size = -1;
                boolean isFile = false;

                try {
                    if (Share.hasContentScheme(u)) {
                        String[] cols = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
                        String auth = u.getAuthority();
                        // URIs of the app's own provider are queried with FileProvider.COLUMNS
                        // instead of the two standard openable columns.
                        if (auth != null && auth.equals("de.alnofen.documenthub.fileprovider")) {
                            cols = FileProvider.COLUMNS;
                        }
                        cur = cr.query(u, cols, null, null, null);
                    } else if (Share.hasFileScheme(u)) {
                        isFile = true;
                    }

                    // && binds tighter than ||, so a file URI, or a content cursor with at least
                    // one row, goes on; other schemes and empty cursors are skipped.
                    if (cur != null && cur.moveToNext() || isFile) {
                        String displayName = null;
                        if (isFile) {
                            File file = new File(u.getPath());
                            size = file.length();
                            displayName = u.getLastPathSegment();
                            Log.d(TAG, "file:// "+displayName+" "+size);
                            name = displayName;
                        } else {
                            // The name is chosen in order: the "helutf8dec" column if present,
                            // then DISPLAY_NAME, then the URI's last path segment; if all are
                            // blank it becomes "unknown" plus the MIME extension, e.g.
                            // "unknown.pdf" when MimeTypeMap maps the type to "pdf".
                            int i = cur.getColumnIndex("helutf8dec");
                            if (i != -1) {
                                displayName = cur.getString(cur.getColumnIndex("helutf8dec"));
                            }
                            if (displayName == null && (i = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME)) != -1) {
                                displayName = cur.getString(i);
                            }
                            // size stays -1 when the provider has no SIZE column, which switches
                            // the space check below to per-chunk mode.
                            if ((i = cur.getColumnIndex(OpenableColumns.SIZE)) != -1) {
                                size = cur.getLong(i);
                            }
                            if (displayName == null) displayName = u.getLastPathSegment();
                            if (displayName != null && displayName.trim().length() > 0) {
                                name = displayName;
                            } else {
                                String mimeType = cr.getType(u);
                                String defExtension = null, ext = "unknown";
                                if (mimeType != null && (defExtension = mime.getExtensionFromMimeType(mimeType)) != null) {
                                    ext += "." + defExtension;
                                }
                                name = ext;
                            }
                        }
                    } else {
                        // nothing readable behind this uri
                        continue;
                    }
                } catch (Exception e) {
                    // Any failure reading metadata skips this URI; the finally block still closes
                    // the cursor on continue.
                    Log.d(TAG, "copying to rec files failed", e);
                    continue;
                } finally {
                    if (cur != null) cur.close();
                }

                boolean success = false;
                File f = null;
                try {
                    // A known size is checked once against the free-space reserve before copying;
                    // an unknown size is checked chunk by chunk inside the read loop instead.
                    boolean sizeAvailable = size > -1;
                    if (sizeAvailable && dbHelper.lowInternalMemory(size)) {
                        Messages.displayMsgCenterLong(mAppContext,
                                mAppContext.getString(R.string.errormsg_low_diskspace), true);
                        break files;
                    }
                    File outputDir = DocHubDBHelper.getInstance(mAppContext).getReceivedFilesDir();
                    // Temporary name is the prefix, the count of files imported so far and the
                    // current time in milliseconds, e.g. "tmp_2_" followed by the millisecond
                    // value.
                    String tmpFileName = TMP_PREFIX+String.valueOf(imported)+"_"+String.valueOf((new Date()).getTime());
                    f = new File(outputDir, tmpFileName);
                    byte[] buf = new byte[32768];
                    int count;
                    InputStream inf = null;
                    BufferedOutputStream out = null;
                    try {
                        out = new BufferedOutputStream(
                                new FileOutputStream(f));
                        inf = cr.openInputStream(u);
                        while ((count = inf.read(buf)) != -1) {
                            // Only the current chunk's byte count is tested, not the total written
                            // so far; on low space the partial file is deleted before the batch
                            // stops.
                            if (!sizeAvailable && dbHelper.lowInternalMemory(count)) {
                                if (f.exists()) {
                                    f.delete();
                                }
                                Messages.displayMsgCenterLong(mAppContext,
                                        mAppContext.getString(R.string.errormsg_low_diskspace), true);
                                break files;
                            }
                            out.write(buf, 0, count);
                        }
                        // Reached only when the stream was read to its end without an exception;
                        // otherwise the partial temp file is deleted further down.
                        success = true;
                    } catch (Exception e) {
                        Log.d(TAG, "copying to rec files failed", e);
                    } finally {
                        // Close failures are ignored; the output is closed here, before the file
                        // is renamed or measured.
                        if (out != null)
                            try {
                                out.close();
                            } catch (IOException e) {
                            }
                        if (inf != null)
                            try {
                                inf.close();
                            } catch (IOException e) {
                            }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "copying to rec files failed", e);
                    continue;
                }

                // The insert and the rename share one transaction, which is marked successful only
                // when insert returned a row id.
                if (success) {
                    try {
                        db.beginTransaction();
                        try {
                            ContentValues fv = new ContentValues();
                            // The display name is passed through encoder.format before it is
                            // stored.
                            if (name != null) name = encoder.format(name);
                            fv.put("name", name);
                            fv.put("recdate", Converter.getSQLDateTimeStr(df, date));
                            // Without a size from the provider, the length of the copied file is
                            // stored instead.
                            fv.put("datasize", size == -1 ? f.length() : size);
                            long id = db.insert("recfiles", null, fv);
                            if (id != -1) {
                                ++imported;
                                // The final file is named by the new row id, which links
                                // Element.id to its file in the received-files directory.
                                File f2 = new File(DocHubDBHelper.getInstance(mAppContext).getReceivedFilesDir(), String.valueOf(id));
                                f.renameTo(f2);
                                db.setTransactionSuccessful();
                            } else {
                                // A failed insert removes the temp file; continue skips the log
                                // line below, while the finally block still ends the transaction.
                                if (f.exists())
                                    f.delete();
                                continue;
                            }
                        } catch (Exception e) {
                        } finally {
                            // Ending without setTransactionSuccessful, e.g. after an exception in
                            // the block above, rolls the inserted row back.
                            db.endTransaction();
                        }
                        Log.d(TAG, "received file: "+(name != null ? name : ""));
                    } catch (Exception e) {
                        Log.d(TAG, "copying to rec files failed", e);
                    }
                } else {
                    if (f.exists())
                        f.delete();
                }
            }
            // The broadcast is sent at most once per batch, and only when some row was inserted.
            if (imported > 0) {
                Intent intent = new Intent(getAction());
                LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
            }
        }
    }

    public String getAction () {
        return ACTION_CMD;
    }

    /**
     * Returns files/received under the app's files directory without creating it; CopyTask's
     * constructor creates it.
     */
    public static File getTmpReceivedFilesDir(Context ctx) {
        File d = ctx.getFilesDir();
        return new File(d, "received");
    }

    /**
     * Copies URIs into the files/received directory under readable names and writes no database
     * rows. The first pass collects names and sizes; the second copies and renames.
     */
    public static class CopyTask {
        private int taskId;
        private Context appContext;
        /**
         * Creates the target directory up front so perform can write into it.
         */
        public CopyTask(Context context, int id) {
            appContext = context;
            taskId = id;
            createTmpReceivedFilesDir();
        }

        /**
         * Returns how many files were copied and renamed, or 0 when the known total size fails the
         * space check.
         */
        public Integer perform(Uri... uris) {
            ContentResolver cr = null;
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            ArrayList<Info> list = new ArrayList<>();

            // If no resolver is obtained, cr stays null and later calls on it throw inside the
            // per-file catch blocks, so nothing is imported.
            try {
                cr = appContext.getContentResolver();
            } catch (Exception e) {
            }

            long totalSize = 0;

            for (Uri u : uris) {
                if (u == null) continue;
                Info si = new Info();

                Cursor cur = null;
                boolean isFile = false;

                try {
                    if (Share.hasContentScheme(u)) {
                        u.getAuthority();
                        cur = cr.query(u, new String[] {
                                OpenableColumns.DISPLAY_NAME,
                                OpenableColumns.SIZE }, null, null, null);
                    } else if (Share.hasFileScheme(u)) {
                        isFile = true;
                    }

                    // Same precedence as in run: a file URI, or a cursor with a row; everything
                    // else gets no Info and is not copied.
                    if (cur != null && cur.moveToNext() || isFile) {
                        String displayName = null;
                        long size = -1;

                        if (isFile) {
                            File f = new File(u.getPath());
                            size = f.length();
                            displayName = u.getLastPathSegment();
                            Log.d(TAG, "file:// "+displayName+" "+size);
                            si.name = displayName;
                        } else {
                            // Same name fallback chain as run: "helutf8dec", DISPLAY_NAME, last
                            // path segment, then "unknown" with the MIME extension.
                            int i = cur.getColumnIndex("helutf8dec");
                            if (i != -1) {
                                displayName = cur.getString(cur.getColumnIndex("helutf8dec"));
                            }
                            if (displayName == null &&
                                    (i = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME)) != -1) {
                                displayName = cur.getString(i);
                            }
                            if ((i = cur.getColumnIndex(OpenableColumns.SIZE)) != -1) {
                                size = cur.getLong(i);
                            }

                            if (displayName == null) {
                                displayName = u.getLastPathSegment();
                            }
                            if (displayName != null && displayName.trim().length() > 0) {
                                si.name = displayName;
                            } else {
                                String mimeType = cr.getType(u);
                                String defExtension = null;
                                String ext = "unknown";
                                if (mimeType != null && (defExtension = mime.getExtensionFromMimeType(mimeType)) != null) {
                                    ext += "." + defExtension;
                                }
                                si.name = ext;
                            }
                        }
                        si.size = size;
                        si.u = u;
                        // Once any size is unknown the total becomes -1 and stays there, e.g.
                        // sizes 10, -1, 20 give totals 10, -1, -1.
                        if (size > -1) {
                            totalSize = totalSize == -1 ? -1 : totalSize+size;
                        } else {
                            totalSize = -1;
                        }
                        list.add(si);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "copying to rec files failed", e);
                    continue;
                } finally {
                    if (cur != null) cur.close();
                }
            }

            int imported = 0;
            // A known total is checked once before any copy starts; if space is short, nothing is
            // copied and 0 is returned.
            if (totalSize > -1 && lowInternalMemory(totalSize)) {
                Messages.displayMsgCenterLong(appContext,
                        appContext.getString(R.string.errormsg_low_diskspace), true);
                return imported;
            }

            files:
            for (Info si : list) {
                boolean success = false;
                File f = null;
                // Including taskId in the temporary name keeps the temp files of separate tasks
                // apart, e.g. "tmp_7_0_" followed by the time.
                String tmpFileName = TMP_PREFIX+String.valueOf(taskId)+"_"+String.valueOf(imported)+"_"+String.valueOf((new Date()).getTime());
                f = new File(getTmpReceivedFilesDir(appContext), tmpFileName);
                byte[] buf = new byte[32768];
                int count;
                InputStream inf = null;
                BufferedOutputStream out = null;
                try {
                    out = new BufferedOutputStream(new FileOutputStream(f));
                    inf = cr.openInputStream(si.u);
                    while ((count = inf.read(buf)) != -1) {
                        // Per-chunk space check, used only when the first pass could not sum all
                        // sizes.
                        if (totalSize == -1 && lowInternalMemory(count)) {
                            if (f.exists()) {
                                f.delete();
                            }
                            Messages.displayMsgCenterLong(appContext,
                                    appContext.getString(R.string.errormsg_low_diskspace), true);
                            break files;
                        }
                        out.write(buf, 0, count);
                    }
                    success = true;
                } catch (Exception e) {
                    Log.d(TAG, "Error in CopyTask: ", e);
                } finally {
                    if (out != null)
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    if (inf != null)
                        try {
                            inf.close();
                        } catch (IOException e) {
                        }
                }

                if (success) {
                    try {
                        //rename to output filename
                        String outFileName = COPIED_PREFIX+String.valueOf(taskId)+"_"+new File(si.name).getName();
                        File outputDir = getTmpReceivedFilesDir(appContext);
                        File f2 = new File(outputDir, outFileName);

                        // On a name clash the highest existing numeric suffix is found,
                        // case-insensitively, and the next one is used: with "cp_7_b.pdf" and
                        // "cp_7_b_3.pdf" present, the copy becomes "cp_7_b_4.pdf"; with only the
                        // base name present, "cp_7_b_1.pdf".
                        if (f2.exists()) {
                            //file with this name exists
                            String filename, ext;
                            Pattern tempFileNamePattern = null;
                            // The suffix goes before the last dot; a name without a dot gets it
                            // appended at the end.
                            int j = outFileName.lastIndexOf('.');

                            if (j != -1) {
                                filename = outFileName.substring(0, j);
                                ext = outFileName.substring(j);
                                tempFileNamePattern = Pattern.compile("(?i)" + Pattern.quote(filename)
                                        + "_([0-9]+)"
                                        + Pattern.quote(ext));
                            } else {
                                filename = outFileName;
                                ext = null;
                                tempFileNamePattern = Pattern.compile("(?i)" + Pattern.quote(outFileName)
                                        + "_([0-9]+)");
                            }

                            final Pattern p = tempFileNamePattern;
                            FilenameFilter filter = new FilenameFilter() {
                                public boolean accept(File dir, String name) {
                                    return p.matcher(name).matches();
                                }
                            };

                            String[] existingFiles = outputDir.list(filter);
                            // If the listing returns null, f2 keeps the clashing name.
                            if (existingFiles != null) {
                                int lastCount = 0;

                                for (String existingFile : existingFiles) {
                                    Matcher m = p.matcher(existingFile);
                                    if (m.find()) {
                                        int num = Integer.valueOf(m.group(1));
                                        lastCount = Math.max(num, lastCount);
                                    }
                                }

                                ++lastCount;

                                if (ext == null) {
                                    f2 = new File(getTmpReceivedFilesDir(appContext),
                                            outFileName + "_" + String.valueOf(lastCount));
                                } else {
                                    f2 = new File(getTmpReceivedFilesDir(appContext),
                                            filename + "_" + String.valueOf(lastCount) + ext);
                                }
                            }
                        }
                        // The count goes up before the rename is attempted.
                        ++imported;
                        f.renameTo(f2);
                        Log.d(TAG, "received: "+f2.getPath());
                    } catch (Exception e) {
                        Log.d(TAG, "Error in CopyTask: ", e);
                    }
                } else {
                    if (f.exists())
                        f.delete();
                }
            }
            if (imported > 0) {
                Intent intent = new Intent(ReceivedFiles.ACTION_CMD);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
            }
            return imported;
        }

        /**
         * mkdir creates only the last level, relying on the app's files directory already
         * existing.
         */
        private void createTmpReceivedFilesDir() {
            File outputDir = ReceivedFiles.getTmpReceivedFilesDir(appContext);
            if (!outputDir.exists()) {
                outputDir.mkdir();
            }
        }

        /**
         * The location argument is not used; the result is always the free space of the filesystem
         * that holds the app's files directory.
         */
        private long getFreeSpace(int location) {
            File appDir = appContext.getFilesDir();
            return appDir.getFreeSpace();
        }

        public boolean lowInternalMemory(long cleanupSize) {
            return lowMemory(cleanupSize, 0, 0);
        }

        /**
         * The reserve is 100 MiB for type 0 and 5 MiB otherwise; space is low when free space
         * minus the planned size is below it, e.g. 150 MiB free and a 60 MiB file leave 90 MiB,
         * which is under 100 MiB, so the check reports low space.
         */
        public boolean lowMemory(long cleanupSize, int location, int type) {
            long reserve = 100*1024*1024;
            if (type != 0) reserve = 5*1024*1024;
            long free = getFreeSpace(location)-cleanupSize;
            return free < reserve;
        }

        /**
         * Per-URI result of the first pass: the source URI, the chosen name and the size, which is
         * -1 when unknown.
         */
        class Info {
            Uri u;
            String name;
            long size;
        }
    }

    /**
     * One "recfiles" row; the cursor must already be positioned on a row. A null cursor leaves
     * every field at its default.
     */
    public static class Element {
        public String name;
        public Date receivedDate;
        public long size, id;
        public Element(Cursor cur) {
            if (cur != null) {
                id = cur.getLong(cur.getColumnIndex("_id"));
                name = cur.getString(cur.getColumnIndex("name"));
                String date = cur.getString(cur.getColumnIndexOrThrow("recdate"));
                // recdate is parsed with the same UTC formatter that run used to write it.
                receivedDate = Converter.getDateFromSQLDateTime(Converter.getDateFormatterUTC(), date);
                size = cur.getLong(cur.getColumnIndexOrThrow("datasize"));
            }
        }
    }
}
