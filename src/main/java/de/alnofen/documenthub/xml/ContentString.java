/*
 * Declares a string-typed XML result that carries a public content field and provides the parser
 * entry point that XMLResult requires.
 */
package de.alnofen.documenthub.xml;

import de.alnofen.documenthub.net.WSContext;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContentString extends XMLResult<String> {

	public String content;

	public String readXML(XmlPullParser parser, WSContext context) throws XmlPullParserException, IOException {

		return null;
	}

}
