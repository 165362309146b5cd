package de.alnofen.documenthub.components.data;

import android.database.Cursor;

import java.util.HashMap;

/**
 * The result of DownloadLoader: the merged cursor, its part cursors for closing, the label map and
 * totals. DownloadLoader leaves the totals at zero.
 */
public class FileCursor {
	public Cursor cursor; // the actual cursor
	public Cursor [] dbCursors; // a copy of the database cursors included in the cursor member variable - this is used to release the resources on the cursors
	public HashMap<Integer, Integer> labelMap;
	public boolean isSubset; // isSubset will be set to true if the cursor contains only a portion of all matching files 
    public boolean activeDownloads;
    public long sizeAllFiles;
    public long sizeDownloadedFiles;
    public int noOfDownloadedFiles;
    public int noOfFiles;
    public long time;
    public long sizePausedFiles;
}
