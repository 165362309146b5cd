/*
 * Synchronizes the local labels table with a label-data response: every label element is parsed
 * and written with one shared timestamp, then rows with an older timestamp are deleted, all inside
 * a single transaction. getLabelMap turns a cursor over labels into an id to color lookup.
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
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LabelList extends XMLResult<LabelList> {
    public LabelList(AtomicBoolean stop) {
        super(stop);
    }



    @Override
    public LabelList readXML(XmlPullParser parser, WSContext context) throws XmlPullParserException, IOException, InterruptedException {
        parser.require(XmlPullParser.START_TAG, null, "label-data");
        SimpleDateFormat format = Converter.getDateFormatterUTC();
        // Every label in this response is stamped with referenceDate, so the later delete removes
        // the rows this response did not refresh.
        Date referenceDate = new Date(); // same date for all items
        FileServerDBHelper dbHelper = FileServerDBHelper.getInstance(context.getApplicationContext(), context.getServerId());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // An interruption or parse error skips setTransactionSuccessful, so endTransaction rolls
        // back the upserts and the delete together and the table stays as before.
        db.beginTransactionNonExclusive();
        try {
            while (true) {
                if (parser.next() == XmlPullParser.END_TAG) break;
                if (Thread.interrupted()) {throw new InterruptedException();}
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String n = parser.getName();
                if (n.equals("label")){
                    Label label = new Label().readXML(parser, context);
                    insertLabel(label, db, format, referenceDate);
                }
                else{
                    skip(parser);
                }
            }
            //delete old obsolete db entries:
            int deleted = db.delete("labels", "updated < ?" , new String[]{Converter.getSQLDateTimeStr(format, referenceDate)});
            // The number of removed labels is kept on the result for the caller.
            setRowsDeleted(deleted);

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        return this;
    }

    /**
     * Upsert: updates the row with this id and inserts a new one only when no row matched.
     */
    private void insertLabel(Label label, SQLiteDatabase db, SimpleDateFormat format, Date referenceDate) {

        ContentValues values = new ContentValues();
        values.put("_id", label.id);
        values.put("name", label.name);
        values.put("color", label.color);
        values.put("updated", Converter.getSQLDateTimeStr(format, referenceDate));
        String selection = "_id = ?";
        String[] selArg = {String.valueOf(label.id)};
        int affected = db.update("labels", values, selection, selArg);
        if (affected == 0){
            db.insert("labels", null, values);
        }
    }

    /**
     * A null or empty cursor gives an empty map; a repeated id keeps the color of the last row,
     * and the cursor is left past its last row and is not closed here.
     */
    public static HashMap<Integer, Integer> getLabelMap(Cursor cursor) {
        // maps label ids to label colors
        HashMap<Integer, Integer> colorMap = new HashMap<>();
        if (cursor != null && cursor.moveToFirst()){
            do{
                Label label = new Label(cursor);
                colorMap.put(label.id, label.color);
            } while (cursor.moveToNext())  ;
        }
        return colorMap;
    }
}
