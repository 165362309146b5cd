/*
 * Serves files stored by this app to other apps through content URIs made of a server id, a file
 * id and an optional name. The two numeric segments choose a directory and a file named by the id
 * inside it: DocHubDBHelper's received-files directory for server 0, or the server's download
 * directory from FileServerDBHelper. The remaining segments are joined back into a name. query
 * reports that name as the display name and also decoded through WSHeliosUTF8Decoder, and getType
 * uses the decoded form.
 */
package de.alnofen.documenthub.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import de.alnofen.documenthub.util.WSHeliosUTF8Decoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Locale;

/**
 * Read-only access to local files for other apps: content://authority/serverId/id/name. Server 0
 * serves the received files, a positive server id that server's downloads. The file is found by
 * server and id alone; the name only gives the display name and the MIME type.
 */
public class FileProvider extends ContentProvider {

    /**
     * Extra column outside OpenableColumns carrying the decoded name; readers must request it by
     * this name or pass a null projection.
     */
    private static final String COL_DECODED_NAME = "helutf8dec";
    /**
     * Default projection used by query when the caller passes null.
     */
    public static final String[] COLUMNS = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, COL_DECODED_NAME };

    /**
     * The name is percent-encoded as one path segment, so a '/' in a decoded name is kept.
     */
    public static Uri buildFileURI(int serverId, long id, String name, String authority) {
        Uri.Builder builder = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .appendPath(String.valueOf(serverId))
                .appendPath(String.valueOf(id));
        if (name != null) {
            builder.appendPath(name);
        }
        return builder.build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Null for a URI that names no server and id.
     */
    private File getFile(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // Fewer than two segments, non-numeric segments and negative server ids all give null,
        // which query turns into an empty cursor and openFile into FileNotFoundException.
        if (segments.size() < 2) {
            return null;
        }
        int serverId;
        long id;
        try {
            serverId = Integer.parseInt(segments.get(0));
            id = Long.parseLong(segments.get(1));
        } catch (NumberFormatException e) {
            return null;
        }
        File dir;
        if (serverId == 0) {
            dir = DocHubDBHelper.getInstance(getContext()).getReceivedFilesDir();
        } else if (serverId > 0) {
            dir = FileServerDBHelper.getInstance(getContext(), serverId).getDownloadDir();
        } else {
            return null;
        }
        // Example: /0/17/x maps to received/17, and /3/17/x maps to file 17 in server 3's download
        // directory.
        return new File(dir, String.valueOf(id));
    }

    private static String getName(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 3) {
            return null;
        }
        // getPathSegments returns decoded segments, so an encoded '/' comes back inside segment 2;
        // any further segments are joined with '/', so an unencoded name split over several
        // segments gives the same result.
        StringBuilder sb = new StringBuilder(segments.get(2));
        for (int i = 3; i < segments.size(); i++) {
            sb.append('/').append(segments.get(i));
        }
        return sb.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (projection == null) {
            projection = COLUMNS;
        }
        File file = getFile(uri);
        String name = getName(uri);
        if (name == null) {
            // With only two segments this is the id itself.
            name = uri.getLastPathSegment();
        }

        // Unknown columns are left out.
        String[] cols = new String[projection.length];
        Object[] values = new Object[projection.length];
        // cols and values are filled densely and i counts the recognised columns; e.g. the
        // projection {DISPLAY_NAME, "foo", SIZE} yields two columns, and the arrays are cut to
        // that length below.
        int i = 0;
        for (String col : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                cols[i] = OpenableColumns.DISPLAY_NAME;
                values[i++] = name;
            } else if (OpenableColumns.SIZE.equals(col)) {
                cols[i] = OpenableColumns.SIZE;
                // 0 when the URI names no file; File.length also gives 0 for a file that does not
                // exist.
                values[i++] = file != null ? file.length() : 0L;
            } else if (COL_DECODED_NAME.equals(col)) {
                cols[i] = COL_DECODED_NAME;
                // A null name passes through the decoder as null.
                values[i++] = new WSHeliosUTF8Decoder().format(name);
            }
        }
        String[] resultCols = new String[i];
        System.arraycopy(cols, 0, resultCols, 0, i);
        Object[] resultValues = new Object[i];
        System.arraycopy(values, 0, resultValues, 0, i);

        // A row is added only for an existing regular file, so a bad URI still returns a cursor
        // with the columns but no row.
        MatrixCursor cursor = new MatrixCursor(resultCols, 1);
        if (file != null && file.isFile()) {
            cursor.addRow(resultValues);
        }
        return cursor;
    }

    /**
     * MIME type from the extension of the decoded name; application/octet-stream when unknown.
     */
    @Override
    public String getType(Uri uri) {
        // getName keeps the escaped form, so decoding first lets an escaped name show its real
        // extension; with fewer than three segments there is no name and the fallback type is
        // returned.
        String name = new WSHeliosUTF8Decoder().format(getName(uri));
        if (name != null) {
            int dot = name.lastIndexOf('.');
            // At least one character must follow the last dot: "file." has no extension, while
            // ".pdf" gives pdf. Locale.ROOT keeps the lowercasing independent of the device
            // language.
            if (dot >= 0 && dot < name.length() - 1) {
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        name.substring(dot + 1).toLowerCase(Locale.ROOT));
                if (mime != null) {
                    return mime;
                }
            }
        }
        return "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than r, such as w or rw, is refused, while a null mode is treated as a
        // read.
        if (mode != null && !mode.equals("r")) {
            throw new FileNotFoundException("read-only: " + uri);
        }
        File file = getFile(uri);
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * All three write methods throw, so other apps cannot change stored files through this
     * provider.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
