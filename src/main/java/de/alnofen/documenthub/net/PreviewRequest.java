/*
 * Requests a scaled preview image of one file from the server and reports which preview it was.
 * The constructor splits the given path into a directory ending in a slash and a file name.
 * performCmd looks up the share name in the local sharepoints table by share id when none was
 * given, then calls the web service. appendToResponse puts file id, size and directory into the
 * response intent so the receiver can match the image.
 */
package de.alnofen.documenthub.net;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.alnofen.documenthub.db.FileServerDBHelper;
import de.alnofen.documenthub.xml.PreviewImage;
import de.alnofen.documenthub.xml.XMLResult;

import java.io.IOException;

public class PreviewRequest extends BaseRequest {
    public static final String ACTION_CMD = "PreviewRequest";
    public static final String FILE_ID = "FILE_ID";
    public static final String WIDTH = "WIDTH";
    public static final String HEIGHT = "HEIGHT";
    public static final String DIRECTORY = "DIRECTORY";
    private long mFileId;
    private int mShareId;
    private int mWidth;
    private int mHeight;
    private String mShare;
    private String mPath;
    private String mFile;
    private boolean mGalleryMode;

    public static class Info {
        public int width;
        public int height;
        public long fileId;
    }

    public PreviewRequest(WSContext ctx, long fileId, int width, int height, int shareId,
                          String share, String path, boolean galleryMode) {
        super(ctx);
        mShare = share;
        mFileId = fileId;
        mGalleryMode = galleryMode;
        mShareId = shareId;

        // The split happens at the last slash, so "docs/a/pic.jpg" gives mPath "docs/a/" and mFile
        // "pic.jpg". A path with no slash is kept whole as mPath with an empty file name, and a
        // null path throws here.
        int lastSlash = path.lastIndexOf('/');
        if (lastSlash != -1) {
            mFile = path.substring(lastSlash + 1);
            mPath = path.substring(0, lastSlash + 1);
        } else {
            mFile = "";
            mPath = path;
        }

        mWidth = width;
        mHeight = height;
    }

    public PreviewRequest(PreviewRequest request) {
        this(request.mContext, request.mFileId, request.mWidth, request.mHeight, request.mShareId, request.mShare, request.mPath, request.mGalleryMode);
        // Passing the stored directory through this(...) splits it again and leaves an empty file
        // name, since "docs/a/" ends in a slash, so both parts are copied over afterwards.
        this.mPath = request.mPath;
        this.mFile = request.mFile;
    }


    @Override
    public long getUniqueId() {
        // The file id is followed by width and height, each zero-padded to four digits, so file 12
        // at 320x240 gives 1203200240.
        return Long.valueOf(String.format("%d%04d%04d", mFileId, mWidth, mHeight));
    }

    public Info getInfo() {
        Info info = new Info();
        info.height = mHeight;
        info.width = mWidth;
        info.fileId = mFileId;
        return info;
    }

    @Override
    public XMLResult<PreviewImage> performCmd(String sessionId) throws IOException, WSException {
        // The lookup runs only for a null or empty share name. If no row matches or the query
        // fails, mShare is left as it was and the call still goes ahead.
        if (mShare == null || mShare.isEmpty()) {
            Cursor c = null;
            try {
                SQLiteDatabase db = FileServerDBHelper.getInstance(this.mContext.getApplicationContext(), this.mContext.getServerId()).getReadableDatabase();
                c = db.query("sharepoints", new String[]{"name"}, "_id = ?", new String[]{String.valueOf(mShareId)}, null, null, null);
                if (c.moveToFirst()) {
                    mShare = c.getString(c.getColumnIndexOrThrow("name"));
                }
            } catch (Exception e) {
                Log.d(TAG, "read sharepoint failed", e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return wsCmds.previewImage(sessionId, mFileId, mShare, mPath, mFile, mWidth, mHeight,
                mGalleryMode);
    }

    @Override
    public String getAction() {
        return ACTION_CMD;
    }

    @Override
    public void appendToResponse(Intent response) {
        response.putExtra(FILE_ID, mFileId);
        response.putExtra(WIDTH, mWidth);
        response.putExtra(HEIGHT, mHeight);
        response.putExtra(DIRECTORY, mPath);
    }
}
