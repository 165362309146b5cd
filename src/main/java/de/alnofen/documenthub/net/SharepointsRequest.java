package de.alnofen.documenthub.net;

import android.content.Intent;

import de.alnofen.documenthub.xml.SharepointList;
import de.alnofen.documenthub.xml.XMLResult;

import java.io.IOException;

public class SharepointsRequest extends BaseRequest<SharepointList> {
    public static final String ACTION_CMD = "SharepointsRequest";

    public static final String TEST_CONN = "TEST_CONN";
    public static final String SHARE_ID = "SHARE_ID";

    public SharepointsRequest(WSContext ctx) {
        super(ctx);
    }

    @Override
    public XMLResult<SharepointList> performCmd(String sessionId) throws IOException, WSException {
        // After this request's own login, mShares is returned instead of fetching the share list
        // again; if another request logged in meanwhile, mShares is null and the list is fetched.
        SharepointList sharepoints =
                noOfLoginTries > 0 && mShares != null ?
                        mShares :
                        wsCmds.sharepoints(sessionId);
        // Labels are fetched only for a real connection, never for a connection test. Their result
        // is not part of this response.
        if (!mContext.isTestConnection())
            wsCmds.labels(sessionId);
        return sharepoints;
    }

    @Override
    public String getAction() {
        return ACTION_CMD;
    }

    @Override
    public void appendToResponse(Intent response) {
        response.putExtra(TEST_CONN, mContext.isTestConnection());
    }
}
