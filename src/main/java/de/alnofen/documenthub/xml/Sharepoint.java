/*
 * Reads one share from a cursor row: its name, comment and update time, the newline-separated sync
 * list, and four allow flags packed into the rights bit set. The static allow methods test any
 * rights value, whether it comes from getRights or is stored elsewhere.
 */
package de.alnofen.documenthub.xml;

import android.database.Cursor;

import de.alnofen.documenthub.util.Converter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One row of the sharepoints table. The share's rights are packed into one int; 0 allows nothing.
 */
public class Sharepoint {
    /**
     * One bit per flag, so any combination fits: download and upload together give 1 | 4 = 5, for
     * which allowUpload is true and allowPreview false.
     */
    private static final int RIGHT_DOWNLOAD = 1;
    private static final int RIGHT_PREVIEW = 2;
    private static final int RIGHT_UPLOAD = 4;
    private static final int RIGHT_SEARCH = 8;

    /**
     * Separates the entries of the synclist column, as SharepointList writes it.
     */
    static final String SYNCLIST_SEPARATOR = "\n";

    public int _id;
    public String name;
    public String comment;
    public Date updated;
    /**
     * Never null; stays empty when the column is NULL.
     */
    public List<String> syncList = new ArrayList<>();
    private int rights;

    public Sharepoint(Cursor cursor) {
        _id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        comment = cursor.getString(cursor.getColumnIndexOrThrow("comment"));
        int i = cursor.getColumnIndexOrThrow("updated");
        // NULL becomes a null date; otherwise the value is parsed as a UTC SQL date-time.
        updated = cursor.isNull(i) ? null : Converter.getDateFromSQLDateTime(Converter.getDateFormatterUTC(), cursor.getString(i));
        String sync = cursor.getString(cursor.getColumnIndexOrThrow("synclist"));
        if (sync != null) {
            // Empty entries are dropped, so a\n\nb\n gives only the entries a and b.
            for (String entry : sync.split(SYNCLIST_SEPARATOR)) {
                if (!entry.isEmpty()) {
                    syncList.add(entry);
                }
            }
        }
        // NULL flags read as 0, i.e. not allowed.
        if (cursor.getInt(cursor.getColumnIndexOrThrow("allowdownload")) != 0)
            rights |= RIGHT_DOWNLOAD;
        if (cursor.getInt(cursor.getColumnIndexOrThrow("allowpreview")) != 0)
            rights |= RIGHT_PREVIEW;
        if (cursor.getInt(cursor.getColumnIndexOrThrow("allowupload")) != 0)
            rights |= RIGHT_UPLOAD;
        if (cursor.getInt(cursor.getColumnIndexOrThrow("spotlightsearch")) != 0)
            rights |= RIGHT_SEARCH;
    }

    /**
     * The packed flags, meant to be tested with the static allow methods.
     */
    public int getRights() {
        return rights;
    }

    public static boolean allowDownload(int rights) {
        return (rights & RIGHT_DOWNLOAD) != 0;
    }

    public static boolean allowPreview(int rights) {
        return (rights & RIGHT_PREVIEW) != 0;
    }

    public static boolean allowUpload(int rights) {
        return (rights & RIGHT_UPLOAD) != 0;
    }

    public static boolean allowSearch(int rights) {
        return (rights & RIGHT_SEARCH) != 0;
    }
}
