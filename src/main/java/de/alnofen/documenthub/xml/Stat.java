/*
 * Reads one item element through FileItem and keeps only its size, data size and modified date, so
 * a stat request yields those three values. Where the parser must stand, and what happens on
 * errors, is left to FileItem.
 */
package de.alnofen.documenthub.xml;

import de.alnofen.documenthub.net.WSContext;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Size and date of one entry from a stat response, a single item element as in a listing. Writes
 * nothing to the database.
 */
public class Stat extends XMLResult<Stat> {
    public long size;
    public long dataSize;
    public Date modified;

    public Stat(AtomicBoolean stop) {
        super(stop);
    }

    @Override
    public Stat readXML(XmlPullParser parser, WSContext context) throws XmlPullParserException, IOException, InterruptedException {
        FileItem item = new FileItem().readXML(parser, context);
        size = item.size;
        dataSize = item.dataSize;
        modified = item.modified;
        return this;
    }
}
