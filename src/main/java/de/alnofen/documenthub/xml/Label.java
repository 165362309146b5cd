/*
 * Represents one label with id, name, color and update time, read from a database row or from a
 * label element of a server response.
 */
package de.alnofen.documenthub.xml;

import android.database.Cursor;

import de.alnofen.documenthub.net.WSContext;
import de.alnofen.documenthub.util.Converter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Label extends XMLResult<Label> {
    public int id;
    public String name;
    public int color;
    public Date updated;

    public Label(){
    }

    public Label(Cursor cursor){
        // A null cursor leaves every field at its default.
        if (cursor != null){
            SimpleDateFormat format = Converter.getDateFormatterUTC();
            id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            color = cursor.getInt(cursor.getColumnIndexOrThrow("color"));
            updated = Converter.getDateFromSQLDateTime(format, cursor.getString(cursor.getColumnIndexOrThrow("updated")));

        }
    }


    @Override
    public Label readXML(XmlPullParser parser, WSContext context) throws XmlPullParserException, IOException, InterruptedException {
        parser.require(XmlPullParser.START_TAG, null, "label");
        id = (int)Converter.parseNumber(parser.getAttributeValue(null,"id"));
        name = parser.getAttributeValue(null,"name");
        String c = parser.getAttributeValue(null,"color");
        // The color is hex with an optional leading #: #FF0000 becomes FF0000 and parses to
        // 16711680. A missing attribute throws NullPointerException, and eight hex digits above
        // 7FFFFFFF overflow int and throw NumberFormatException.
        color = Integer.parseInt(c.startsWith("#") ? c.substring(1) : c, 16);
        // Child elements carry nothing read here and are skipped until the label's own END_TAG.
        while (true) {
            if (parser.next() == XmlPullParser.END_TAG) break;
            if (Thread.interrupted()) {throw new InterruptedException();}
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            skip(parser);
        }
        parser.require(XmlPullParser.END_TAG, null, "label");
        return this;
    }

}
