package de.alnofen.documenthub.db;

import android.provider.BaseColumns;

/**
 * Defines the layout of the main database: the configured servers and the received files.
 */

public final class DocHubContract {
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "documents_hub.db";

    public static abstract class WebServer implements BaseColumns {

        public static final String TABLE_NAME = "server";
        public static final String COL_NAME = "name";
        public static final String COL_WEBSERVER = "webserver";
        public static final String COL_FILESERVER = "fileserver";
        public static final String COL_USER = "user";
        /**
         * Holds the encrypted password bytes, never the clear text.
         */
        public static final String COL_PWD = "pwd";
        public static final String COL_PWD_REQUIRED = "required";
        public static final String COL_EXT_DEVICE = "extdevice";
        public static final String COL_LAST_SYNC = "lastsync";
        public static final String COL_WRONG_USER_PWD = "wronguserpwd";
        public static final String[] PROJECTION  = { _ID, COL_NAME, COL_WEBSERVER, COL_FILESERVER, COL_USER, COL_PWD,
                                                     COL_PWD_REQUIRED, COL_EXT_DEVICE, COL_LAST_SYNC, COL_WRONG_USER_PWD };
        /**
         * No AUTOINCREMENT: the app assigns the ids, and a restore inserts them again unchanged.
         */
        public static final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " ("
                        + _ID + " INTEGER PRIMARY KEY, "
                        + COL_NAME + " TEXT, "
                        + COL_WEBSERVER + " TEXT, "
                        + COL_FILESERVER + " TEXT, "
                        + COL_USER + " TEXT, "
                        + COL_PWD + " BLOB, "
                        + COL_PWD_REQUIRED + " BOOLEAN, "
                        + COL_EXT_DEVICE + " INTEGER, "
                        + COL_LAST_SYNC + " DATETIME, "
                        + COL_WRONG_USER_PWD + " BOOLEAN)";

        /**
         * Local broadcast actions. The save and delete actions also serve as extra keys in the
         * server edit dialog's result, so they must differ from every other extra key.
         */
        public static String getSaveAction() {
            return "de.alnofen.documenthub.SERVER_SAVED";
        }

        public static String getDeleteAction() {
            return "de.alnofen.documenthub.SERVER_DELETED";
        }

        public static String getWrongUserOrPwd() {
            return "de.alnofen.documenthub.SERVER_WRONG_USER_PWD";
        }
    }

    public static abstract class ReceivedFiles implements BaseColumns {

        public static final String TABLE_NAME = "recfiles";
        /**
         * The encoded name (WSHeliosUTF8Encoder); the file itself is stored under its _id.
         */
        public static final String COL_NAME = "name";
        public static final String COL_RECEIVED = "recdate";
        public static final String COL_DATASIZE = "datasize";
        public static final String[] PROJECTION  = { _ID, COL_NAME, COL_RECEIVED, COL_DATASIZE };
        /**
         * AUTOINCREMENT keeps an id from being reused, so a stale file can never match a new row.
         */
        public static final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " ("
                        + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + COL_NAME + " TEXT, "
                        + COL_RECEIVED + " DATETIME, "
                        + COL_DATASIZE + " INTEGER)";
    }

}
