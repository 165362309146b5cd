/*
 * Parses a login-data XML element into the public fields: server time, key, exponent, wosid and
 * challenge. readXML fills this object and returns it, and skips any child element it does not
 * know.
 */
package de.alnofen.documenthub.xml;

import de.alnofen.documenthub.net.WSContext;
import de.alnofen.documenthub.util.Converter;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LoginData extends XMLResult<LoginData>{

	
	
	public String challenge;
	public String key;
	public String exponent;
	public String woSid;
	public Date serverTime;	
	
	public LoginData(AtomicBoolean stopFlag){
		super(stopFlag);
	}
	
	
	
	
	@Override
	public LoginData readXML(XmlPullParser parser, WSContext ctx)
			throws XmlPullParserException, IOException, InterruptedException {
		String elem;
		String val;
		
		// The parser must be positioned on the login-data start tag. The loop then handles child
		// start tags until the next END_TAG event at this level.
		parser.require(XmlPullParser.START_TAG, null, "login-data");
        while (parser.next() != XmlPullParser.END_TAG) {
            // Thread.interrupted clears the interrupt flag as it checks it, so the interruption
            // reaches the caller only as this InterruptedException.
            if(Thread.interrupted()){
            	  throw new InterruptedException();
            }
            
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            elem = parser.getName();
            switch (elem) {
            case "servertime":
                val = readValue(parser, "servertime");
                // A null servertime value resets serverTime to null rather than keeping an earlier
                // value.
                if(val!=null){
                	serverTime = Converter.convertUnixTimeToDate(Converter.parseNumber(val));
                }else{
                	serverTime = null;
                }
                break;
            case "key":
             	key = readValue(parser, "key");
             	break;
            case "exponent":
            	exponent = readValue(parser, "exponent");
            	break;
            case "wosid":
            	woSid = readValue(parser, "wosid");
            	break;
            case "challenge":
            	challenge = readValue(parser, "challenge");
            	break;
            default:
            	skip(parser);
            	break;
            }
        }
        parser.require(XmlPullParser.END_TAG, null, "login-data");
        
        return this;
	}
	
	

}
