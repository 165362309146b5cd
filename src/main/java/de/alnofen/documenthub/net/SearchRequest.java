/*
 * Runs a paged search on the server within one share and path, asking for at most MAX_RESULTS hits
 * starting at the given offset. The shorter constructor uses spotlight mode with age 0. The
 * response intent carries the share id, which is also the request's unique id.
 */
package de.alnofen.documenthub.net;

import android.content.Intent;

import de.alnofen.documenthub.xml.SearchResult;
import de.alnofen.documenthub.xml.XMLResult;

import java.io.IOException;

public class SearchRequest extends BaseRequest<SearchResult> {
    public static final int MAX_RESULTS = 50;
    public static final int MODE_SPOTLIGHTSEARCH = 2;

    public static final String SHARE_ID = "SHARE_ID";

    public static final String ACTION_CMD = SearchResult.class.getSimpleName();

    private int mShareId;
    private int mResultStatus;
    private int mOffset;
    private int mAge;
    private int mMode;
    private String mSharepoint;
    private String mPath;
    private String mQuery;

    public SearchRequest(WSContext ctx, int shareId, String sharePoint, String inPath,
                         String query, int offset) {
        this(ctx, shareId, sharePoint, inPath, query, MODE_SPOTLIGHTSEARCH, 0, offset);
    }

    public SearchRequest(WSContext ctx, int shareId, String sharePoint, String inPath,
                         String query, int mode, int age, int offset) {
        super(ctx);
        mShareId = shareId;
        mSharepoint = sharePoint;
        mPath = inPath;
        mQuery = query;
        mMode = mode;
        mAge = age;
        mOffset = offset;
        mResultStatus = -1;
    }

    @Override
    public XMLResult<SearchResult> performCmd(String sessionId) throws IOException, WSException {
        // The page size is fixed at MAX_RESULTS, so a caller moves through the results by raising
        // offset, for example 0, then 50.
        return wsCmds.search(sessionId, mShareId, mSharepoint, mQuery, mPath, mMode, mAge,
                MAX_RESULTS, mOffset);
    }

    @Override
    public void appendToResponse(Intent response) {
        response.putExtra(SHARE_ID, mShareId);
    }

    @Override
    public String getAction() {
        return ACTION_CMD;
    }

    @Override
    public long getUniqueId() {
        // The id depends on the share alone, so two searches in one share get the same id whatever
        // their query or offset.
        return mShareId;
    }
}
