/*
 * Holds the metadata of one file or folder on a share, filled either from a database row through
 * the Cursor constructor or from an item element of a server response through readXML. Both paths
 * derive isDir from fmode and keep the raw name next to a display form. The DWL constants describe
 * the state of a file's local copy; DWL_PROGRESS also serves as the notification type for progress
 * updates, and DOWNLOAD_PROGRESS_STATES groups the states in which a download counts as under way.
 */
package de.alnofen.documenthub.xml;

import android.database.Cursor;

import de.alnofen.documenthub.net.WSContext;
import de.alnofen.documenthub.util.Converter;
import de.alnofen.documenthub.util.WSHeliosUTF8Decoder;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileItem extends XMLResult<FileItem>{
    public long fileId;
    public long parentId;
    public int shareId;
    public long _id;
    public String name;
    public String displayName; // the name displayed, decoded from name
    public String displayPath; // the path displayed
    public boolean isDir;
    public String creator;
    public String owner;
    public String group;
    public int mode;
    public String fmode;
    public String type;
    public long size;
    public long dataSize;
    public Date modified;
    public Date created;
    public Date updated;
    public int label;
    public String comment;
    public String path;
    /**
     * Tri-state flags: null when the column is NULL, so unknown stays distinct from false.
     */
    public Boolean isImage;
    public Boolean isFav;
    public Date downloadModified;
    public int downloadState;
    public long bytesDownloaded;  // downloaded bytes (progress)
    public long rsSizeDownloaded;
    public int spotlightPos;

    public long previewImageId;
    public boolean previewUpdateRequired;


    public static final int F_NOPERM = 0;
    public static final int F_READ = 1;
    public static final int F_READWRITE = 2;

    public static final int DWL_NOTDOWNL = 0;
    public static final int DWL_PRE_STARTED = 1;
    public static final int DWL_STARTED = 2;
    public static final int DWL_PAUSED = 3;
    public static final int DWL_ERROR = 4;
    public static final int DWL_NOT_FOUND= 5;
    public static final int DWL_RESUME = 6;
    public static final int DWL_COMPLETE = 9;
    public static final int DWL_PROGRESS = 10;    // used for progress notifications

    public static final int DWL_SIZE_CHANGED = 11;

    /**
     * In-progress states are pre-started, started, progress, resume and paused; not-downloaded,
     * error, not-found, complete and size-changed fall outside it.
     */
    public static final HashSet<Integer> DOWNLOAD_PROGRESS_STATES = new HashSet<>();
    static {
        DOWNLOAD_PROGRESS_STATES.add(DWL_PRE_STARTED);
        DOWNLOAD_PROGRESS_STATES.add(DWL_STARTED);
        DOWNLOAD_PROGRESS_STATES.add(DWL_PROGRESS);
        DOWNLOAD_PROGRESS_STATES.add(DWL_RESUME);
        DOWNLOAD_PROGRESS_STATES.add(DWL_PAUSED);
    }


    public FileItem() {
    }


    /**
     * Expects a row with every column read through getColumnIndexOrThrow, otherwise
     * IllegalArgumentException is thrown. NULL columns map to defaults: parent -1, status
     * DWL_NOTDOWNL, progress and d_size 0, spos -1; dates are parsed from SQL datetime strings
     * with the UTC formatter.
     */
    public FileItem(Cursor cursor){
        SimpleDateFormat format = Converter.getDateFormatterUTC();
        _id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        if (cursor.isNull(cursor.getColumnIndexOrThrow("parent"))){
            parentId = -1;
        }
        else{
            parentId = cursor.getLong(cursor.getColumnIndexOrThrow("parent"));
        }
        shareId    = cursor.getInt(cursor.getColumnIndexOrThrow("shareid"));
        fileId     = cursor.getLong(cursor.getColumnIndexOrThrow("fileid"));
        name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        displayName = cursor.getString(cursor.getColumnIndexOrThrow("dname"));
        creator  = cursor.getString(cursor.getColumnIndexOrThrow("creator"));
        owner = cursor.getString(cursor.getColumnIndexOrThrow("owner"));
        group = cursor.getString(cursor.getColumnIndexOrThrow("fgroup"));
        mode = cursor.getInt(cursor.getColumnIndexOrThrow("mode"));
        fmode = cursor.getString(cursor.getColumnIndexOrThrow("fmode"));
        // A directory when the mode string starts with d, as in drwxr-xr-x; a NULL fmode gives a
        // plain file.
        isDir =fmode != null && fmode.startsWith("d");
        type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
        size = cursor.getLong(cursor.getColumnIndexOrThrow("size"));
        dataSize = cursor.getLong(cursor.getColumnIndexOrThrow("dsize"));
        modified = Converter.getDateFromSQLDateTime(format, cursor.getString(cursor.getColumnIndexOrThrow("modified")));
        created = Converter.getDateFromSQLDateTime(format, cursor.getString(cursor.getColumnIndexOrThrow("created")));
        updated = Converter.getDateFromSQLDateTime(format, cursor.getString(cursor.getColumnIndexOrThrow("updated")));
        label = cursor.getInt(cursor.getColumnIndexOrThrow("label"));
        comment = cursor.getString(cursor.getColumnIndexOrThrow("comment"));
        path = cursor.getString(cursor.getColumnIndexOrThrow("path"));
        displayPath = cursor.getString(cursor.getColumnIndexOrThrow("dpath"));
        if (cursor.isNull(cursor.getColumnIndexOrThrow("isimage"))){
            isImage = null;
        }
        else  {
            isImage = cursor.getInt(cursor.getColumnIndexOrThrow("isimage")) == 1;
        }
        if (cursor.isNull(cursor.getColumnIndexOrThrow("fav"))){
            isFav = null;
        }
        else  {
            isFav = cursor.getInt(cursor.getColumnIndexOrThrow("fav")) == 1;
        }

        if (cursor.isNull(cursor.getColumnIndexOrThrow("d_modified"))){
            downloadModified = null;
        }
        else {
            downloadModified = Converter.getDateFromSQLDateTime(format, cursor.getString(cursor.getColumnIndexOrThrow("d_modified")));
        }

        if (cursor.isNull(cursor.getColumnIndexOrThrow("status"))){
            downloadState = DWL_NOTDOWNL;
        }
        else {
            downloadState = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        }
        if (cursor.isNull(cursor.getColumnIndexOrThrow("progress"))){
            bytesDownloaded = 0;
        }
        else {
            bytesDownloaded = cursor.getLong(cursor.getColumnIndexOrThrow("progress"));
        }

        if (cursor.isNull(cursor.getColumnIndexOrThrow("d_size"))){
            rsSizeDownloaded = 0;
        }
        else {
            rsSizeDownloaded = cursor.getLong(cursor.getColumnIndexOrThrow("d_size"));
        }

        if (cursor.isNull(cursor.getColumnIndexOrThrow("spos"))){
            spotlightPos = -1;
        }
        else {
            spotlightPos = cursor.getInt(cursor.getColumnIndexOrThrow("spos"));
        }
        // The preview columns are optional: pid exists only in some queries and old is read only
        // alongside it, so rows without pid get no preview id and no pending update.
        if (cursor.getColumnIndex("pid") != -1){
            previewImageId = cursor.getLong(cursor.getColumnIndex("pid"));
            previewUpdateRequired = cursor.getInt(cursor.getColumnIndex("old")) == 1;
        }
        else {
            previewImageId = 0;
            previewUpdateRequired = false;
        }
    }


    /**
     * Must be called with the parser on the START_TAG of an item element and returns with it on
     * that element's END_TAG. Attributes fill the fields first; then child elements are read,
     * keeping only the comment child's text and skipping every other child.
     */
    @Override
    public FileItem readXML(XmlPullParser parser, WSContext context) throws XmlPullParserException, IOException, InterruptedException {
        parser.require(XmlPullParser.START_TAG, null, "item");
        // The id attribute is the raw name; displayName starts as the same value and is then
        // decoded for display, while name keeps the raw form.
        name = displayName = parser.getAttributeValue(null,"id");

        if (displayName != null) {
            displayName = new WSHeliosUTF8Decoder().format(displayName);
        }
        creator = parser.getAttributeValue(null,"owner");
        if (creator != null && !creator.isEmpty()) {
            // Owner and type arrive hex-encoded, two hex digits per byte, and are turned back into
            // text with the platform default charset; null or empty values are kept as they are.
            creator = new String(Converter.hexToByteArray(creator));
        }
        owner = parser.getAttributeValue(null,"file-owner");
        group = parser.getAttributeValue(null,"file-group");
        fmode = parser.getAttributeValue(null,"file-mode");
        isDir = fmode != null && fmode.startsWith("d");
        mode = (int)Converter.parseNumber(parser.getAttributeValue(null,"mode"));
        type = parser.getAttributeValue(null,"type");
        if (type != null && !type.isEmpty()) {
            type = new String(Converter.hexToByteArray(type));
        }
        size = Converter.parseNumber(parser.getAttributeValue(null,"size"));
        dataSize = Converter.parseNumber(parser.getAttributeValue(null,"data-size"));
        fileId = Converter.parseNumber(parser.getAttributeValue(null,"file-id"));

        String mod = parser.getAttributeValue(null,"modified");
        // Timestamps are numbers used directly as milliseconds since the epoch. A missing modified
        // resets the field to null, while a missing created leaves whatever value the object
        // already had.
        if (mod != null){
            modified = new Date();
            modified.setTime(Converter.parseNumber(mod));
        }
        else {
            modified = null;
        }
        String cre = parser.getAttributeValue(null,"created");
        if (cre != null){
            created = new Date();
            created.setTime(Converter.parseNumber(cre));
        }
        label = (int)Converter.parseNumber(parser.getAttributeValue(null,"label"));

        // Each turn advances one event; the END_TAG that ends the loop is the item's own, which
        // relies on readValue and skip consuming a child through its end tag. Thread.interrupted
        // clears the flag as it checks, then InterruptedException aborts the parse.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (Thread.interrupted()) {throw new InterruptedException();}
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("comment")){
                comment = readValue(parser,"comment");
            }
            else{
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, "item");
        return this;
    }
}
