/*
 * Holds the SQL schema of the per-server database as string constants. Each nested class covers
 * one table: its name, its column names, a column projection for queries, and CREATE and DROP
 * statements for the table and its indexes. The database file name is built from a server id, so
 * each server gets its own SQLite file with the same layout. FileServerDBHelper runs the CREATE
 * statements when a file is first created. It also passes DATABASE_VERSION to SQLiteOpenHelper,
 * whose onUpgrade adds columns to files made at lower versions.
 */
package de.alnofen.documenthub.db;

import android.provider.BaseColumns;

/**
 * Defines the Database layout for the fileservers.
 * Each folder and file info is stored in a own row.
 *
 */

public final class FileServerContract {
    /**
     * SQLiteOpenHelper compares this with the version stored in each file, and files below it go
     * through onUpgrade. Each increase therefore needs a matching step there, because only freshly
     * created files receive the CREATE statements below.
     */
    public static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME_PATTERN = "fileserver%d.sqlite";

    /**
     * Fills the id into the pattern through %d, so server 7 gives fileserver7.sqlite and a
     * negative id keeps its minus sign; distinct ids always give distinct file names.
     */
    public final static String getDBName(int serverId) {
        return String.format(DATABASE_NAME_PATTERN, serverId);
    }

    /**
     * Declares its own _ID instead of implementing BaseColumns, with the same column name "_id".
     */
    public static class DownloadedFiles {
        public static final String TABLE_NAME = "dwlfiles";
        public static final String _ID = "_id";
        public static final String[] PROJECTION  = {_ID};
        /**
         * A bare INTEGER PRIMARY KEY makes _id an alias of the SQLite rowid. An id given on insert
         * is stored as is, while an insert without one takes the highest id plus one, so the id of
         * a deleted highest row can come back.
         */
        public static final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY " + " )";
        public static final String DROP_TABLE =
                "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    public static class Uploads implements BaseColumns {

        public static final String TABLE_NAME = "uploads";
        public static final String COL_SHARE_ID = "shareid";
        public static final String COL_TARGET_DIR_ID = "targetdir";
        public static final String COL_RECEIVED_FILE_ID = "receivedid";
        public static final String COL_NAME = "name";
        public static final String COL_URI = "uri";

        public static final String COL_UPL_ERR = "errorcode";
        public static final String COL_UPL_PROGRESS = "progress";
        public static final String COL_UPL_STATUS = "status";
        public static final String COL_RECEIVED = "recdate";
        public static final String COL_UPLOADED = "uploaded";
        public static final String COL_DATASIZE = "datasize";
        public static final String COL_DELETE = "delupload";
        public static final String COL_TEMP_ID = "tempid";
        /**
         * The order here, not the CREATE order, sets the cursor column indexes when querying with
         * this projection. For example, COL_URI is index 4 here but the sixth column of the table.
         */
        public static final String[] PROJECTION  = {
                _ID, COL_SHARE_ID, COL_TARGET_DIR_ID, COL_RECEIVED_FILE_ID, COL_URI, COL_NAME, COL_DATASIZE,
                COL_RECEIVED, COL_UPL_STATUS, COL_UPL_ERR, COL_UPL_PROGRESS, COL_DELETE, COL_TEMP_ID, COL_UPLOADED } ;
        /**
         * BOOLEAN and DATETIME are not native SQLite types. SQLite's affinity rules give these
         * columns NUMERIC affinity, so 1 or 0 is stored as an integer while a non-numeric date
         * string stays text.
         */
        public static final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " ("
                        + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + COL_SHARE_ID + " INTEGER,"
                        + COL_TARGET_DIR_ID + " INTEGER,"
                        + COL_RECEIVED_FILE_ID + " INTEGER,"
                        + COL_NAME + " TEXT, "
                        + COL_URI + " TEXT, "
                        + COL_DATASIZE + " INTEGER, "
                        + COL_RECEIVED + " DATETIME,"
                        + COL_UPL_STATUS + " INTEGER,"
                        + COL_UPL_ERR + " INTEGER,"
                        + COL_UPL_PROGRESS + " INTEGER,"
                        + COL_TEMP_ID + " TEXT, "
                        + COL_DELETE + " BOOLEAN, "
                        + COL_UPLOADED + " DATETIME )";

        /**
         * Not unique, so several uploads with the same share and name can coexist; queries
         * filtering on shareid, or on shareid and name, can use it.
         */
        public static final String CREATE_IDX_UPL = "CREATE INDEX idx_upl on " + TABLE_NAME + " ("+COL_SHARE_ID+", "+COL_NAME+" )";

        public static final String DROP_TABLE =
                "DROP TABLE IF EXISTS " + TABLE_NAME;
        /**
         * Index names share one namespace per SQLite database, so idx_upl has to differ from the
         * index names of the other tables.
         */
        public static final String DROP_IDX_UPL =
                "DROP INDEX IF EXISTS idx_upl";
    }

    public static abstract class Files implements BaseColumns {
        public static final String TABLE_NAME = "files";
        public static final String COL_PARENT_ID = "parent";
        /**
         * Uses the same column name as Uploads.COL_SHARE_ID, so both tables store their share
         * reference under "shareid".
         */
        public static final String COL_SHAREPOINT_ID = "shareid";
        public static final String COL_FILE_ID = "fileid";
        public static final String COL_NAME = "name";
        public static final String COL_DNAME = "dname";
        public static final String COL_CREATOR = "creator";
        public static final String COL_OWNER = "owner";
        public static final String COL_GROUP = "fgroup";
        public static final String COL_MODE = "mode";
        public static final String COL_FMODE = "fmode";
        public static final String COL_TYPE = "type";
        public static final String COL_SIZE = "size";
        public static final String COL_MODIFIED = "modified";
        public static final String COL_CREATED = "created";
        public static final String COL_LABEL = "label";
        public static final String COL_COMMENT = "comment";
        public static final String COL_ISIMAGE = "isimage";
        public static final String COL_FAV = "fav";
        public static final String COL_PATH = "path";
        public static final String COL_DISPLAY_PATH = "dpath";
        public static final String COL_UPDATED = "updated";
        public static final String COL_DATA_SIZE = "dsize";
        /**
         * onUpgrade adds d_size and fav to older files with literal SQL, so renaming these
         * constants would not change those upgrade statements.
         */
        public static final String COL_DWL_SIZE = "d_size";
        public static final String COL_DWL_MODIFIED = "d_modified";
        public static final String COL_DWL_STATUS = "status";
        public static final String COL_DWL_PROGRESS = "progress";
        public static final String COL_SPOTLIGHT_POS = "spos";
        /**
         * Ends with COL_SPOTLIGHT_POS, which therefore has cursor index 27 under this projection.
         */
        public static final String[] PROJECTION  = { _ID, COL_SHAREPOINT_ID, COL_PARENT_ID, COL_FILE_ID, COL_NAME, COL_DNAME, COL_OWNER, COL_GROUP, COL_PATH, COL_DISPLAY_PATH,
                COL_CREATOR, COL_MODE, COL_FMODE, COL_TYPE, COL_SIZE, COL_DATA_SIZE, COL_MODIFIED, COL_CREATED, COL_LABEL, COL_ISIMAGE, COL_FAV, COL_COMMENT, COL_UPDATED, COL_DWL_MODIFIED, COL_DWL_SIZE, COL_DWL_STATUS, COL_DWL_PROGRESS, COL_SPOTLIGHT_POS } ;
        /**
         * COL_DNAME is the only column declared COLLATE NOCASE, so comparisons, ORDER BY and
         * indexes on it ignore ASCII letter case, while COL_NAME compares byte by byte.
         */
        public static final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " ("
                        + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + COL_SHAREPOINT_ID + " INTEGER,"
                        + COL_PARENT_ID + " INTEGER,"
                        + COL_FILE_ID + " INTEGER,"
                        + COL_NAME + " TEXT,"
                        + COL_DNAME + " TEXT COLLATE NOCASE,"
                        + COL_CREATOR + " TEXT,"
                        + COL_OWNER + " TEXT,"
                        + COL_GROUP + " TEXT,"
                        + COL_MODE + " INTEGER,"
                        + COL_FMODE + " TEXT,"
                        + COL_TYPE + " TEXT,"
                        + COL_SIZE + " INTEGER,"
                        + COL_DATA_SIZE + " INTEGER,"
                        + COL_MODIFIED + " DATETIME,"
                        + COL_CREATED + " DATETIME,"
                        + COL_LABEL + " INTEGER,"
                        + COL_COMMENT + " TEXT,"
                        + COL_ISIMAGE + " BOOLEAN,"
                        + COL_FAV + " BOOLEAN,"
                        + COL_PATH + " TEXT,"
                        + COL_DISPLAY_PATH + " TEXT,"
                        + COL_UPDATED + " DATETIME,"
                        + COL_DWL_SIZE + " INTEGER,"
                        + COL_DWL_MODIFIED + " DATETIME,"
                        + COL_DWL_STATUS + " INTEGER,"
                        + COL_DWL_PROGRESS + " INTEGER,"
                        + COL_SPOTLIGHT_POS + " INTEGER)";
        /**
         * Unique over share, parent and name with binary collation. An insert repeating all three
         * values fails, but "Report" and "report" under one parent are distinct.
         */
        public static final String CREATE_IDX_1 =
                "CREATE UNIQUE INDEX i1 on " + TABLE_NAME + " ("+COL_SHAREPOINT_ID+", "+COL_PARENT_ID+", "+COL_NAME+" )";
        /**
         * Same key with dname in place of name. Through NOCASE, "Report" and "report" under one
         * parent count as duplicates in this index.
         */
        public static final String CREATE_IDX_SDIR =
                "CREATE UNIQUE INDEX sdir on " + TABLE_NAME + " ("+COL_SHAREPOINT_ID+", "+COL_PARENT_ID+", "+COL_DNAME+" )";
        /**
         * Status leads the key, so a query must fix status to use this index; with status, share
         * and fav fixed, rows come already sorted by dname.
         */
        public static final String CREATE_IDX_FAV =
                "CREATE INDEX fav on " + TABLE_NAME + " ("+COL_DWL_STATUS+", "+COL_SHAREPOINT_ID+", "+COL_FAV+", "+COL_DNAME+" )";
        /**
         * Like fav but without the fav column: fixing status and share yields rows sorted by
         * dname.
         */
        public static final String CREATE_IDX_11 = "CREATE INDEX i11 on " + TABLE_NAME + " ("+COL_DWL_STATUS+", "+COL_SHAREPOINT_ID+", "+COL_DNAME+" )";
        /**
         * Lets the rows of one share be read in spos order.
         */
        public static final String CREATE_IDX_SPOTLIGHT = "CREATE INDEX spl on " + TABLE_NAME + " ("+COL_SHAREPOINT_ID+", "+COL_SPOTLIGHT_POS+" )";
        /**
         * Not unique, unlike i1, so one fileid can appear more than once under the same share and
         * parent.
         */
        public static final String CREATE_IDX_DIR_FILE_ID = "CREATE INDEX df_idx on " + TABLE_NAME + " ("+COL_SHAREPOINT_ID+", "+COL_PARENT_ID+", "+COL_FILE_ID+" )";

        public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
        /**
         * DROP TABLE already removes a table's indexes in SQLite, so these statements matter only
         * when an index is dropped by itself; IF EXISTS avoids an error when it is absent.
         */
        public static final String DROP_IDX_1 = "DROP INDEX IF EXISTS i1";
        public static final String DROP_IDX_SDIR = "DROP INDEX IF EXISTS sdir";
        public static final String DROP_IDX_FAV = "DROP INDEX IF EXISTS fav";
        public static final String DROP_IDX_11 = "DROP INDEX IF EXISTS i11";
        public static final String DROP_IDX_SPOTLIGHT = "DROP INDEX IF EXISTS spl";
        public static final String DROP_IDX_DIR_FILE_ID = "DROP INDEX IF EXISTS df_idx";
    }

    public static abstract class Sharepoints implements BaseColumns {

        public static final String TABLE_NAME = "sharepoints";
        public static final String COL_NAME = "name";
        public static final String COL_VOLUME_NAME = "volumename";
        public static final String COL_ALLOW_DOWNLOAD = "allowdownload";
        public static final String COL_ALLOW_RENAME = "allowdrename";
        public static final String COL_ALLOW_UPLOAD = "allowupload";
        public static final String COL_SPOTLIGHT_SEARCH = "spotlightsearch";
        public static final String COL_SPOTLIGHT_STATUS = "spotstat";
        public static final String COL_ALLOW_PREVIEW = "allowpreview";
        public static final String COL_LAYOUTSONLY = "layoutsonly";
        public static final String COL_COMMENT = "comment";
        public static final String COL_SYNCLIST = "synclist";
        public static final String COL_UPDATED = "updated";
        /**
         * COL_SPOTLIGHT_STATUS comes last here but before COL_UPDATED in the table, giving it
         * cursor index 12 under this projection.
         */
        public static final String[] PROJECTION  = { _ID, COL_NAME, COL_VOLUME_NAME, COL_ALLOW_DOWNLOAD, COL_ALLOW_RENAME,
                                                     COL_ALLOW_UPLOAD, COL_SPOTLIGHT_SEARCH, COL_ALLOW_PREVIEW, COL_LAYOUTSONLY,
                                                     COL_COMMENT, COL_SYNCLIST, COL_UPDATED, COL_SPOTLIGHT_STATUS };
        public static final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " ("
                        + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + COL_NAME + " TEXT," + COL_VOLUME_NAME + " TEXT,"
                        + COL_ALLOW_DOWNLOAD + " BOOLEAN,"
                        + COL_ALLOW_RENAME + " BOOLEAN,"
                        + COL_ALLOW_UPLOAD + " BOOLEAN,"
                        + COL_SPOTLIGHT_SEARCH + " BOOLEAN,"
                        + COL_ALLOW_PREVIEW + " BOOLEAN,"
                        + COL_LAYOUTSONLY + " BOOLEAN,"
                        + COL_SYNCLIST + " TEXT, "
                        + COL_COMMENT + " TEXT, "
                        + COL_SPOTLIGHT_STATUS + " INTEGER, "
                        + COL_UPDATED + " DATETIME)";
        public static final String DROP_TABLE =
                "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    public static abstract class Labels implements BaseColumns {

        public static final String TABLE_NAME = "labels";
        public static final String COL_NAME = "name";
        public static final String COL_COLOR = "color";
        public static final String COL_UPDATED = "updated";
        public static final String[] PROJECTION  = { _ID, COL_NAME, COL_COLOR, COL_UPDATED } ;
        /**
         * Like DownloadedFiles, _id is a bare INTEGER PRIMARY KEY, so ids supplied on insert are
         * kept exactly.
         */
        public static final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " ("
                        + _ID + " INTEGER PRIMARY KEY, "
                        + COL_NAME + " TEXT, "
                        + COL_COLOR + " INTEGER, "
                        + COL_UPDATED + " DATETIME)";
        public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    public static abstract class Previews implements BaseColumns {

        public static final String TABLE_NAME = "previews";
        public static final String COL_FILE_ID = "fileid";
        public static final String COL_WIDTH = "width";
        public static final String COL_HEIGHT = "height";
        public static final String COL_IMG_WIDTH = "img_width";
        public static final String COL_IMG_HEIGHT = "img_height";
        public static final String COL_MODIFIED = "modified";
        public static final String[] PROJECTION  = { _ID, COL_FILE_ID, COL_WIDTH, COL_HEIGHT, COL_IMG_WIDTH, COL_IMG_HEIGHT, COL_MODIFIED } ;
        public static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " ("
                    + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_FILE_ID + " INTEGER, "
                    + COL_WIDTH + " INTEGER, "
                    + COL_HEIGHT + " INTEGER, "
                    + COL_IMG_WIDTH + " INTEGER, "
                    + COL_IMG_HEIGHT + " INTEGER, "
                    + COL_MODIFIED + " DATETIME )";
        /**
         * Named i2 because index names must be unique per database and Files already uses i1. It
         * serves lookups by fileid and, within one fileid, ordering or ranges on modified.
         */
        public static final String CREATE_IDX_1 = "CREATE INDEX i2 on "+ TABLE_NAME +" ("+COL_FILE_ID+","+COL_MODIFIED+")";
        public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
        public static final String DROP_IDX_1 = "DROP INDEX IF EXISTS i2";

    }

}
