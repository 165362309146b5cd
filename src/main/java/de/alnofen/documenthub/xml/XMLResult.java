/*
 * Base for results read from XML with a pull parser: subclasses implement readXML and can use
 * readValue and skip to move through elements. Callers store response metadata on it (response
 * code, error message, entry and row counts, update time). An optional AtomicBoolean stop flag,
 * possibly shared with other objects, lets long-running subclass work poll isStopped and halt when
 * another thread raises it.
 */
package de.alnofen.documenthub.xml;

import de.alnofen.documenthub.net.WSContext;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class XMLResult <T>{
	private int responseCode = 0;
	private int noOfEntries;
	private Date updateTime;
	private String errorMessage;
	private int rowsDeleted;
	/**
	 * Null means no stop flag, in which case isStopped returns false.
	 */
	private AtomicBoolean mStop = null;
	private int rowsUpdated;
	private int rowsInserted;
	
	
	public XMLResult(){
		
	}
	/**
	 * The flag object itself is kept, so raising it through any other holder stops this result
	 * too.
	 */
	public XMLResult(AtomicBoolean stop){		
		this();
		mStop = stop;
	}
	abstract public T readXML(XmlPullParser parser, WSContext queryContext) throws XmlPullParserException, IOException ,InterruptedException;
	
	/**
	 * The parser must be on the START_TAG of tag, and it is left on the matching END_TAG. For
	 * example <name>x</name> gives "x", while <name/> gives "". A child element instead of text
	 * makes the final require throw XmlPullParserException.
	 */
	public String readValue(XmlPullParser parser, String tag) throws XmlPullParserException, IOException,InterruptedException  {
	    String value = "";
	    parser.require(XmlPullParser.START_TAG, null, tag);
	    if (parser.next() == XmlPullParser.TEXT) {
	      value = parser.getText();
	      parser.nextTag();
	    }
	    parser.require(XmlPullParser.END_TAG, null, tag);
	    return value;
	}
	
	/**
	 * Starts on a START_TAG and advances to its matching END_TAG by counting depth; for
	 * <a><b/></a> depth goes 1, 2, 1, 0. Thread.interrupted clears the interrupt flag and throws
	 * InterruptedException between events.
	 */
	public void skip(XmlPullParser parser) throws XmlPullParserException, IOException,InterruptedException {
	    if (parser.getEventType() != XmlPullParser.START_TAG) {
	        throw new IllegalStateException();
	    }
	    int depth = 1;
	    while (depth != 0) {
	    	if (Thread.interrupted()) {
				throw new InterruptedException();
			}
	        switch (parser.next()) {
	        case XmlPullParser.END_TAG:
	            depth--;
	            break;
	        case XmlPullParser.START_TAG:
	            depth++;
	            break;
	        }
	    }
	}
	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}
	public int getResponseCode() {
		return responseCode;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public int getRowsDeleted() {
		return rowsDeleted;
	}
	public void setRowsDeleted(int rowsDeleted) {
		this.rowsDeleted = rowsDeleted;
	}
	public int getNoOfEntries() {
		return noOfEntries;
	}
	public void setNoOfEntries(int noOfEntries) {
		this.noOfEntries = noOfEntries;
	}
	public Date getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
	public int getRowsUpdated() {
		return rowsUpdated;
	}
	public void setRowsUpdated(int rowsUpdated) {
		this.rowsUpdated = rowsUpdated;
	}
	public int getRowsInserted() {
		return rowsInserted;
	}
	public void setRowsInserted(int rowsInserted) {
		this.rowsInserted = rowsInserted;
	}
	/**
	 * Sets the flag that signals this operation to stop
	 * @param stop stop flag, may be null
	 */
	public void setStop(AtomicBoolean stop) {
		this.mStop = stop;
	}
	
	public AtomicBoolean getStop(){
		return this.mStop;
	}
	
	/**
	 * Returns whether a stop flag is set and has been raised
	 */
	public boolean isStopped(){
		return mStop != null && mStop.get();
	}
}
