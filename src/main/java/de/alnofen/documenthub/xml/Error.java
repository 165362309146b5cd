/*
 * Reads an error response by storing the text of its error element as this result's error message,
 * then returns itself.
 */
package de.alnofen.documenthub.xml;

import de.alnofen.documenthub.net.WSContext;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Error extends XMLResult<Error> {
    @Override
    public Error readXML(XmlPullParser parser, WSContext context) throws XmlPullParserException, IOException, InterruptedException {
        setErrorMessage(readValue(parser, "error"));
        return this;
    }
}
