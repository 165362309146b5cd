package de.alnofen.documenthub.util;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ActionMode;

import androidx.core.content.ContextCompat;
import androidx.core.os.EnvironmentCompat;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.components.DocumentHub;
import de.alnofen.documenthub.db.DocHubDBHelper;
import de.alnofen.documenthub.db.FileServerContract;
import de.alnofen.documenthub.db.FileServerDBHelper;
import de.alnofen.documenthub.xml.FileItem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExternalStorage {

    private static final String TAG = "ExternalStorage";

    // public dir below the downloads dir, e.g. /Downloads/Document Hub/file.ext
    private static final String PUBLIC_DIR = "Document Hub";

    /**
     * Location 0 is internal storage and counts as always writable. Location n maps to index n-1
     * of getExternalFilesDirs. A location past the end of that array means the device is gone and
     * yields false.
     */
    public static boolean isExternalStorageWritable(Context context, int storageLocation) {
        boolean storageWritable = true;
        // check dynamically if an external storage device has been disconnected (e.g. SD-card)
        if (storageLocation != 0) {
            File[] fileDirectories = ContextCompat.getExternalFilesDirs(context, null);
            // location 0 is from internal (=Android) storage
            int extLocation = storageLocation -1;
            // The state is read on every call so a removed SD card is reported right away.
            storageWritable = (extLocation < fileDirectories.length) &&
                                EnvironmentCompat.getStorageState(fileDirectories[extLocation]).equals(Environment.MEDIA_MOUNTED);
        }
        return storageWritable;
    }

    public static boolean isPrimaryExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Copies a file to a public download dir on an external storage device, e.g. /Downloads/Document Hub/file.ext
     * MANAGE_EXTERNAL_STORAGE not needed.
     * This work for Android 10 and higher (SDK 29).
     * running this bellow Android 10 requires the external storage permission
     *
     * @param documentHub activity implementing this coordinator. If it's WRITE_EXTERNAL_STORAGE is in the Manifest and the permission is not yet granted the users gets asked via the onRequestPermission()
     * @param fileItemId id of the file
     * @param actionMode the actionMode
     * @param requestTag tag associated with the callback from onRequestPermission()
     * @return the ids passed in if the user first has to grant permissions, so the batch can be processed later; otherwise null
     */
    public static Set<Long> copyToPublicDir(final DocumentHub documentHub, final long fileItemId, final int fileServerId, final ActionMode actionMode, final String requestTag) {

        // copy a single file to the public download dir
        Set<Long> fileItemIds = new HashSet<>();
        fileItemIds.add(fileItemId);
        return copyToPublicDir(documentHub, fileItemIds, fileServerId, actionMode, requestTag);
    }

    /**
     * The directory is created only when primary storage is mounted. The File is returned even if
     * mkdirs fails, so a later open of a file inside it is where that shows up.
     */
    private static File getDocumentHubPublicDir() {

        // file for /storage/external_storage_id/Downloads
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // file for /storage/external_storage_id/Downloads/Document Hub
        File hubDir = new File(downloadDir, PUBLIC_DIR);
        Log.d(TAG, "absolute path: " + hubDir.getAbsolutePath());

        if (isPrimaryExternalStorageWritable()) {
            // check if /Document Hub exists on the primary external storage device
            if (!hubDir.exists()) {
                if (!hubDir.mkdirs()) {
                    Log.d(TAG, PUBLIC_DIR + "  not created");
                }
            } else {
                Log.d(TAG, PUBLIC_DIR + "  exists");
            }
        }
        return hubDir;
    }


    /**
     * Copies a file to a public download dir on an external storage device, e.g. /Downloads/Document Hub/file.ext
     * MANAGE_EXTERNAL_STORAGE not needed.
     * This work for Android 10 and higher (SDK 29).
     * running this bellow Android 10 requires the external storage permission
     *
     * @param documentHub activity implementing this coordinator. If it's WRITE_EXTERNAL_STORAGE is in the Manifest and the permission is not yet granted the users gets asked via the onRequestPermission()
     * @param fileItemIds set of ids from the same file server
     * @param fileServerId ID for the file server instance
     * @param actionMode the actionMode that can be null
     * @param requestTag tag associated with the callback from onRequestPermission()
     * @return the ids passed in if the user first has to grant permissions, so the batch can be processed later; otherwise null
     */
    public static Set<Long> copyToPublicDir(final DocumentHub documentHub, final Set<Long> fileItemIds, final int fileServerId, final ActionMode actionMode, final String requestTag) {

        // The coordinator is also used as an Activity and as a Context below, so anything else
        // returns null without copying or asking for permission.
        if (documentHub == null || !(documentHub instanceof Activity)) {
            return null;
        }

        final Context context = (Context) documentHub;


        // Only SDK < 29 (Android 10)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ((Activity)context).checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                                                        != PackageManager.PERMISSION_GRANTED) {
            // Only ask for these permissions on runtime when running Android 6.0 or higher -> and lower than 10 (SDK 29)
            documentHub.onRequestPermission(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1,
                    requestTag);
            // The same set is returned so the caller can run the batch again once the permission
            // result comes back through the callback for requestTag. Nothing is copied on this
            // call.
            return fileItemIds;
        } else if (fileItemIds != null && fileItemIds.size() > 0) {

            // The size is taken before the background work runs. The gap between it and the number
            // of copied rows is reported as files that were not copied. This gap includes ids
            // with no row, rows in another download state and failed copies.
            final int initalSize = fileItemIds.size();

            AsyncTask<Long, Integer, Object> asyncTask = new AsyncTask<Long, Integer, Object>() {

                @Override
                protected Object doInBackground(Long[] objects) {

                    try {
                        if (fileItemIds == null || fileItemIds.size() <= 0) {
                            return null;
                        }
                        // Creating a shallow copy of the set to avoid ConcurrentModificationExceptions
                        Set<Long> ids;
                        // This only guards the copy against other code that also synchronizes on
                        // this set. The loop below then works on the snapshot.
                        synchronized (fileItemIds) {
                            ids = new HashSet<Long>(fileItemIds);
                        }

                        SQLiteDatabase db = FileServerDBHelper.getInstance(context, fileServerId).getReadableDatabase();
                        String query;

                        Cursor cursor = null;
                        List<FileItem> fileItems = new ArrayList<>();

                        for (Long id : ids) {
                            try {
                                // The id is a Long taken from the set, so concatenating it yields
                                // a plain number in the selection.
                                query = "_id = " + id;
                                cursor = db.query("files", FileServerContract.Files.PROJECTION, query, null, null, null, null);

                                while (cursor.moveToNext()) {
                                    FileItem fileItem = new FileItem(cursor);
                                    // only completely downloaded files are copied
                                    if (fileItem.downloadState == FileItem.DWL_COMPLETE)
                                        fileItems.add(fileItem);
                                }
                            } finally {
                                if (cursor != null) cursor.close();
                            }
                        }

                        List<String> filesCopiedTo = new ArrayList<>();
                        List<FileItem> failedItems = new ArrayList<>();

                        FileServerDBHelper dbHelper = FileServerDBHelper.getInstance(context, fileServerId);

                        for (FileItem fileItem : fileItems) {

                            ParcelFileDescriptor fileDescriptor = null;
                            FileOutputStream fileOutputStream = null;
                            BufferedInputStream bufferedInputStream = null;
                            BufferedOutputStream bufferedOutputStream = null;
                            Uri downloadsUri = null;
                            Uri publicFileUri = null;
                            ContentValues publicItem = null;
                            ContentResolver resolver = null;
                            // Only the display name is needed, both for the existence check and
                            // for the counter listing.
                            String[] projection = new String[]{MediaStore.MediaColumns.DISPLAY_NAME};

                            try {
                                /*
                                    Here are 3 steps:
                                    1. find a filename that avoids any filename conflicts together with appended counters
                                    2. create a new file in the public data dir
                                    3. copy all bytes from the existing file in the file server cache into that new file
                                */

                                // remove characters that are not allowed in filenames
                                String displayName = fileItem.displayName.replaceAll("['/|\\\\?*<\":>+\\[\\]]", "");

                                String findingAvailFilename = null;
                                ArrayList<String> fileNameList = null;
                                File publicDir = null;
                                File publicFile = null;
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                    // On this branch the variable holds the public directory
                                    // itself. It is used for listing names and for building the
                                    // paths handed to the media scanner.
                                    publicDir = getDocumentHubPublicDir();
                                    publicFile = new File(getDocumentHubPublicDir(), displayName);
                                    if (publicFile.exists()) {
                                        findingAvailFilename = displayName;
                                    }
                                } else {
                                    downloadsUri = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                                    resolver = context.getContentResolver();
                                    // The relative path with its trailing slash must be the same
                                    // string used for the insert and the listing query, or
                                    // existing names would not be found and the counter logic
                                    // would be skipped.
                                    Cursor cursorFileExist = resolver.query(downloadsUri, projection,
                                            MediaStore.MediaColumns.DISPLAY_NAME + " = ? AND " + MediaStore.MediaColumns.RELATIVE_PATH + " = ?",
                                            new String[]{displayName, Environment.DIRECTORY_DOWNLOADS + "/" + PUBLIC_DIR + "/"},
                                            null);
                                    try {
                                        if (cursorFileExist.moveToFirst()) {
                                            findingAvailFilename = displayName;
                                        }
                                    } finally {
                                        if (cursorFileExist != null) cursorFileExist.close();
                                    }
                                }
                                // -------------------------------------------
                                // If the filename exists a new filename has to be found which prevents overwriting existing files
                                // -------------------------------------------
                                if (findingAvailFilename != null) {
                                    Matcher matcher;
                                    String extension = null;
                                    String baseName = null;

                                    // get the filenames matching the following pattern: filename_1.ext, filename_2.ext, ...
                                    int endIndex = displayName.lastIndexOf('.');
                                    // The split is at the last dot, so "archive.tar.gz" becomes
                                    // base "archive.tar" and extension ".gz", giving
                                    // "archive.tar_1.gz".
                                    if (endIndex != -1) {
                                        baseName = displayName.substring(0, endIndex);
                                        extension = displayName.substring(endIndex);
                                        // Pattern.quote makes dots, brackets or plus signs in the
                                        // name match literally, and (?i) lets "Report_3.PDF" count
                                        // toward the counter of "report.pdf".
                                        findingAvailFilename = "(?i)" + Pattern.quote(baseName) + "_([0-9]+)" + Pattern.quote(extension);
                                    } else {
                                        findingAvailFilename = "(?i)" + Pattern.quote(displayName) + "_([0-9]+)";
                                        baseName = displayName;
                                    }

                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                        final Pattern fileNamePattern = Pattern.compile(findingAvailFilename);
                                        fileNameList = new ArrayList<String>(Arrays.asList(
                                                publicDir.list(new FilenameFilter() {
                                                    @Override
                                                    public boolean accept(File dir, String file) {
                                                        return fileNamePattern.matcher(file).matches();
                                                    }
                                                })));

                                    } else {
                                        // On Android 10 and higher the existing names come from
                                        // MediaStore rather than the file system, filtered by the
                                        // same relative path.
                                        fileNameList = new ArrayList();
                                        String relativePath = Environment.DIRECTORY_DOWNLOADS + "/" + PUBLIC_DIR + "/";
                                        String selection = MediaStore.MediaColumns.RELATIVE_PATH + " = ?";
                                        String[] selArgs = new String[]{relativePath};

                                        Cursor cursorScoped = null;
                                        try {
                                            // find the files in the public directory
                                            cursorScoped = resolver.query(downloadsUri, projection, selection, selArgs, null);

                                            int columnDisplayName = cursorScoped.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
                                            while (cursorScoped.moveToNext()) {
                                                // filter by filename pattern
                                                String name = cursorScoped.getString(columnDisplayName);
                                                matcher = Pattern.compile(findingAvailFilename).matcher(name);
                                                if (matcher.matches()) {
                                                    fileNameList.add(name);
                                                }
                                            }
                                        } finally {
                                            if (cursorScoped != null) cursorScoped.close();
                                        }
                                    }

                                    // The new counter is one above the highest existing suffix.
                                    // For "report.pdf" with "report_2.pdf" and "report_7.pdf"
                                    // present, the result is "report_8.pdf". With only
                                    // "report.pdf" present the list is empty and the name becomes
                                    // "report_1.pdf".
                                    int maxCounter = 0;
                                    int counterNew = 0;
                                    if (fileNameList != null) {
                                        for (String fileName : fileNameList) {
                                            matcher = Pattern.compile(findingAvailFilename).matcher(fileName);
                                            // The listed names already matched the whole pattern,
                                            // so group 1 holds the numeric suffix.
                                            if (matcher.find()) {
                                                counterNew = Integer.valueOf(matcher.group(1));
                                            }
                                            maxCounter = Math.max(counterNew, maxCounter);
                                        }
                                        maxCounter++;
                                        displayName = extension == null ? baseName + "_" + String.valueOf(maxCounter) : baseName + "_" + String.valueOf(maxCounter) + extension;
                                    }
                                }
                                // ----------

                                // the cached file
                                File file = new File(dbHelper.getDownloadDir(), String.valueOf(fileItem._id));

                                // setup a stream for the copy process
                                bufferedInputStream = new BufferedInputStream(new FileInputStream(file));

                                // sdk <= 28
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                    // This writes under displayName, which may already carry the
                                    // counter suffix. The directory lookup also recreates the
                                    // folder if it has disappeared since the name check.
                                    fileOutputStream = new FileOutputStream(new File(getDocumentHubPublicDir(), displayName));
                                } else {
                                    // sdk >= 29
                                    // Build the contentValues Object
                                    publicItem = new ContentValues();
                                    publicItem.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
                                    publicItem.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + PUBLIC_DIR + "/");
                                    // IS_PENDING 1 keeps the new Downloads entry hidden from other
                                    // apps while bytes are written; it is cleared again in the
                                    // finally block once the descriptor is closed.
                                    publicItem.put(MediaStore.MediaColumns.IS_PENDING, 1);

                                    // Create a new location for the file
                                    publicFileUri = resolver.insert(downloadsUri, publicItem);

                                    // get the uris file descriptor
                                    // from hereon, any operations work on the flagged "pending" state only (updates are possible). Not available to any other application.
                                    fileDescriptor = resolver.openFileDescriptor(publicFileUri, "w", null);

                                    // setup an outputstream for the copy process
                                    fileOutputStream = new FileOutputStream(fileDescriptor.getFileDescriptor());
                                }

                                // use a buffered stream for the actual writing
                                bufferedOutputStream = new BufferedOutputStream(fileOutputStream);

                                // A 32 KiB chunk is used. read returns -1 at end of stream, which
                                // ends the loop.
                                final int BUFFER_SIZE = 32 * 1024;
                                byte[] byteBuffer = new byte[BUFFER_SIZE];
                                int bytesRead = 0;

                                while ((bytesRead = bufferedInputStream.read(byteBuffer)) > 0) {
                                    bufferedOutputStream.write(byteBuffer, 0, bytesRead);
                                }

                                // Only paths written before Android 10 are collected. On newer
                                // versions the MediaStore insert already indexes the file.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                    filesCopiedTo.add(new File(publicDir, displayName).getPath());
                                }

                            } catch (Exception e) {
                                // A failure is logged and the loop moves on to the next file. The
                                // messages below count only the files written successfully, and a
                                // partly written Downloads entry is removed.
                                Log.d(TAG, "copy to public dir failed. ", e);
                                failedItems.add(fileItem);
                                if (publicFileUri != null) resolver.delete(publicFileUri, null, null);
                            } finally {
                                try {
                                    if (bufferedInputStream != null) bufferedInputStream.close();
                                } catch (IOException e) {
                                }

                                try {
                                    // Closing the buffered stream flushes its remaining bytes into
                                    // the descriptor, so this must run before the descriptor is
                                    // closed and the pending flag is cleared below.
                                    if (bufferedOutputStream != null) bufferedOutputStream.close();
                                } catch (IOException e) {
                                }

                                // no need to close this resource for sdk < 29
                                if (fileDescriptor != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    try {
                                        fileDescriptor.close();
                                    } catch (IOException e) {
                                    }
                                    // release the pending state so the file becomes available
                                    publicItem.clear();
                                    publicItem.put(MediaStore.MediaColumns.IS_PENDING, 0);
                                    resolver.update(publicFileUri, publicItem, null, null);
                                }
                            }
                        }
                        fileItems.removeAll(failedItems);

                        // old sdk to rescan the media store to make the files in the public directory searchable
                        // only for sdk < 29
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && filesCopiedTo.size() > 0) {
                            // Scanning makes the copied files visible to other apps and file
                            // browsers on pre-scoped-storage devices.
                            String[] filenames = filesCopiedTo.toArray(new String[filesCopiedTo.size()]);
                            MediaScannerConnection.scanFile(context, filenames, null, null);
                        }

                        String msgErrCopy = null;
                        // Example: 5 ids selected and 3 rows in the downloaded state give a delta
                        // of 2. The short text is then appended to the copy message.
                        if (initalSize > fileItems.size()) {
                            int sizeDelta = initalSize - fileItems.size();
                            msgErrCopy = String.format(context.getString(R.string.errormsg_incomplete_dwl_short), sizeDelta);
                        }

                        String msgCopy = null;
                        if (fileItems.size() == 1) {
                            msgCopy = context.getString(R.string.copy_to_public_dir);
                        } else if (fileItems.size() > 1) {
                            msgCopy = String.format(context.getString(R.string.copy_to_public_multi), fileItems.size());
                        }

                        if (msgErrCopy != null && msgCopy != null) {
                            msgCopy = msgCopy + msgErrCopy;
                        }

                        // When no file qualified, msgCopy stays null and the longer error text is
                        // shown on its own.
                        if (msgCopy != null) {
                            Messages.displayMsgCenterShort((Context) documentHub, msgCopy, true);
                        } else if (msgErrCopy != null) {
                            // displays the reason why no file has been copied to the public dir
                            int sizeDelta = initalSize - fileItems.size();
                            msgErrCopy = String.format(context.getString(R.string.errormsg_incomplete_dwl), sizeDelta);
                            Messages.displayMsgCenterShort((Context) documentHub, msgErrCopy, true);
                        }

                    } catch (Exception e) {
                        Log.d(TAG, "Copy to public dir failed: ", e);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    // This runs on the UI thread after the background work, whether or not any
                    // file was copied.
                    if(actionMode != null) actionMode.finish();
                }
            };
            // If primary storage is not mounted, the task never starts. In that case the action
            // mode is left open and null is returned.
            if (isPrimaryExternalStorageWritable()) {
                // The task takes no parameters. It reads the captured set and server id instead.
                asyncTask.execute((Long[]) null);
            }
        }
        return null;
    }

    /**
     * Checks whether the amount of free space for a specified storage location
     * e.g. internal/primary/secondary device matches the configured severs minimum
     * needed disk space for requested storage locations.
     *
     * @param fileServerId id to retrieve the minimum needed disk space
     * @param applicationContext context used to access the databases and resources
     * @param showMessage show messages in the ui that should not be displayed in case of a change in the focus of attention
     * @return true if enough disk space is available
     */
    public static boolean checkDiskSpace(int fileServerId, Context applicationContext, boolean showMessage) {
        // Passing 0 checks only against the server's configured minimum, with no extra space on
        // top.
        return checkDiskSpace(fileServerId, applicationContext, 0L, showMessage);
    }

    /**
     * Checks whether the amount of free space for a specified storage location
     * e.g. internal/primary/secondary device matches the configured severs minimum
     * needed disk space for requested storage locations.
     *
     * @param fileServerId id to retrieve the minimum needed disk space
     * @param applicationContext context used to access the databases and resources
     * @param spaceNeeded additional space needed
     * @param showMessage show messages in the ui that should not be displayed in case of a change in the focus of attention
     * @return true if enough disk space is available
     */
    public static boolean checkDiskSpace(int fileServerId, Context applicationContext, long spaceNeeded, boolean showMessage) {
        boolean enoughSpace = false;

        // The location comes from the server's own database. 1 is primary, 2 is secondary, and any
        // other value falls to the general message.
        int storageLocation = FileServerDBHelper.getInstance(applicationContext.getApplicationContext(), fileServerId).getStorageLocation();

        // lowMemory returns true when space is short, hence the negation.
        enoughSpace = !DocHubDBHelper.getInstance(applicationContext.getApplicationContext()).lowMemory(spaceNeeded, fileServerId, storageLocation);

        String msgLowMemory = null;
        if (!enoughSpace) {
            switch (storageLocation) {
                case 1:
                    msgLowMemory = applicationContext.getString(R.string.errormsg_low_diskspace_prim);
                    break;
                case 2:
                    msgLowMemory = applicationContext.getString(R.string.errormsg_low_diskspace_sec);
                    break;
                default:
                    msgLowMemory = applicationContext.getString(R.string.errormsg_low_diskspace);
            }
            // The application context is used so the message does not depend on a particular
            // activity. showMessage is passed through to decide whether it is shown.
            Messages.displayMsgCenterLong(applicationContext.getApplicationContext(), msgLowMemory, showMessage);
        }

        return enoughSpace;
    }
}
