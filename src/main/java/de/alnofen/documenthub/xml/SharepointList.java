/*
 * Parses a sharepoints element into one set of column values per named sharepoint child. Unless
 * the request is a connection test, it then reconciles the current server's sharepoints table with
 * that list in a single transaction. readXML drives the loop over the children, and readSharepoint
 * gathers one share's attributes, flags, comment and sync entries. updateDB updates each row by
 * name, inserts a row when nothing matched, and afterwards deletes the rows whose name the
 * response lacks. The counts of entries and of updated, inserted and deleted rows go to the
 * XMLResult setters for the caller.
 */
package de.alnofen.documenthub.xml;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.alnofen.documenthub.db.FileServerDBHelper;
import de.alnofen.documenthub.net.WSContext;
import de.alnofen.documenthub.util.Converter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Brings the sharepoints table in line with the share list that login and sharepoints answer.
 * Shares are matched by name, because files and uploads refer to the local _id. Shares the
 * response no longer lists are deleted. A connection test only parses.
 */
public class SharepointList extends XMLResult<SharepointList> {
    public SharepointList(AtomicBoolean stop) {
        super(stop);
    }

    @Override
    public SharepointList readXML(XmlPullParser parser, WSContext context) throws XmlPullParserException, IOException, InterruptedException {
        // The caller must leave the parser on the opening sharepoints tag; require throws
        // otherwise.
        parser.require(XmlPullParser.START_TAG, null, "sharepoints");
        // All shares are collected before the database is touched, so a parse error or an
        // interruption leaves the table unchanged.
        ArrayList<ContentValues> shares = new ArrayList<>();
        while (true) {
            // Each child start tag is consumed through its own end tag by readSharepoint or skip,
            // so the first end tag seen here is the closing sharepoints tag, which the require
            // after the loop checks.
            if (parser.next() == XmlPullParser.END_TAG) break;
            // Thread.interrupted clears the flag as it tests it, so the interruption surfaces
            // once, as this exception.
            if (Thread.interrupted()) {throw new InterruptedException();}
            // Text and other events between children are ignored.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("sharepoint")) {
                ContentValues values = readSharepoint(parser);
                // A sharepoint without a name attribute is dropped, because rows are matched by
                // name; it is not counted in the number of entries either.
                if (values.getAsString("name") != null) {
                    shares.add(values);
                }
            }
            else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, "sharepoints");
        // This is set before the database step, so a connection test still reports how many named
        // shares came back.
        setNoOfEntries(shares.size());

        // A test runs with a server id that may not be saved yet, so it must not open its database.
        if (!context.isTestConnection()) {
            updateDB(shares, context);
        }
        return this;
    }

    /**
     * Attributes can only be read while the parser stands on the start tag, so they are taken
     * first; a missing name or volume attribute is stored as null.
     */
    private ContentValues readSharepoint(XmlPullParser parser) throws XmlPullParserException, IOException, InterruptedException {
        parser.require(XmlPullParser.START_TAG, null, "sharepoint");
        ContentValues values = new ContentValues();
        values.put("name", parser.getAttributeValue(null, "name"));
        values.put("volumename", parser.getAttributeValue(null, "volume"));
        values.put("allowdownload", readFlag(parser, "allow-download"));
        values.put("allowdrename", readFlag(parser, "allow-rename"));
        values.put("allowupload", readFlag(parser, "allow-upload"));
        values.put("spotlightsearch", readFlag(parser, "spotlight-search"));
        values.put("allowpreview", readFlag(parser, "allow-preview"));
        values.put("layoutsonly", readFlag(parser, "layouts-only"));
        // This stays null without a comment child; a later comment child replaces an earlier one.
        String comment = null;
        StringBuilder syncList = new StringBuilder();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (Thread.interrupted()) {throw new InterruptedException();}
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String n = parser.getName();
            if (n.equals("comment")) {
                comment = readValue(parser, "comment");
            }
            else if (n.equals("sync")) {
                String entry = readValue(parser, "sync");
                // Empty sync entries are dropped, and the separator goes only between kept
                // entries: entries A, empty and B give A, separator, B.
                if (!entry.isEmpty()) {
                    if (syncList.length() > 0) {
                        syncList.append(Sharepoint.SYNCLIST_SEPARATOR);
                    }
                    syncList.append(entry);
                }
            }
            else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, "sharepoint");
        values.put("comment", comment);
        // With no entries the column gets null rather than an empty string, so an update clears an
        // earlier list.
        values.put("synclist", syncList.length() > 0 ? syncList.toString() : null);
        return values;
    }

    /**
     * "1" or "true" allow; anything else, a missing attribute included, does not.
     */
    private static boolean readFlag(XmlPullParser parser, String attr) {
        String value = parser.getAttributeValue(null, attr);
        // For example, " TRUE " counts as set, while "yes" and "0" do not.
        return value != null && (value.trim().equals("1") || value.trim().equalsIgnoreCase("true"));
    }

    /**
     * Updates by name first and inserts only when no row matched; spotstat is left alone.
     */
    private void updateDB(ArrayList<ContentValues> shares, WSContext context) {
        SimpleDateFormat format = Converter.getDateFormatterUTC();
        Date referenceDate = new Date(); // same date for all shares
        FileServerDBHelper dbHelper = FileServerDBHelper.getInstance(context.getApplicationContext(), context.getServerId());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Every name in the response is collected here for the deletion pass below. A name that
        // appears twice updates the same row twice: the later values win and updated counts it
        // twice.
        HashSet<String> names = new HashSet<>();
        int updated = 0;
        int inserted = 0;
        int deleted = 0;
        // If anything throws, setTransactionSuccessful is skipped and endTransaction rolls back
        // every update, insert and delete together.
        db.beginTransactionNonExclusive();
        try {
            for (ContentValues values : shares) {
                String name = values.getAsString("name");
                names.add(name);
                // The timestamp is added to the values before the update, so a fallback insert
                // writes it too.
                values.put("updated", Converter.getSQLDateTimeStr(format, referenceDate));
                // affected counts every row with that name; if several rows match, all are
                // overwritten and all are added to updated.
                int affected = db.update("sharepoints", values, "name = ?", new String[]{name});
                if (affected == 0) {
                    db.insert("sharepoints", null, values);
                    inserted++;
                }
                else {
                    updated += affected;
                }
            }
            // Ids are gathered first and deleted only after the cursor is closed, so the table
            // does not change under the running query.
            ArrayList<Long> obsolete = new ArrayList<>();
            Cursor cur = null;
            try {
                cur = db.query("sharepoints", new String[]{"_id", "name"}, null, null, null, null, null);
                while (cur.moveToNext()) {
                    // Example: the table holds Docs and Old and the response lists only Docs, so
                    // Old's id is deleted. A row with a null name is never in names and is deleted
                    // too.
                    if (!names.contains(cur.getString(cur.getColumnIndexOrThrow("name")))) {
                        obsolete.add(cur.getLong(cur.getColumnIndexOrThrow("_id")));
                    }
                }
            } finally {
                if (cur != null)
                    cur.close();
            }
            for (Long id : obsolete) {
                deleted += db.delete("sharepoints", "_id = ?", new String[]{String.valueOf(id)});
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        // The counters are reported only after a commit; a failed transaction throws before these
        // lines.
        setRowsUpdated(updated);
        setRowsInserted(inserted);
        setRowsDeleted(deleted);
    }
}
