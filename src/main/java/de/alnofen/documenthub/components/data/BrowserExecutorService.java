/*
 * Passes the pool size and request observer straight to RequestExecutor; its own request, pause
 * and resume overrides add no further behaviour.
 */
package de.alnofen.documenthub.components.data;

import android.content.Context;

import de.alnofen.documenthub.net.BaseRequest;

public class BrowserExecutorService extends RequestExecutor {

    public BrowserExecutorService(int poolSize, RequestObserver observer) {
        super(poolSize, observer);
        TAG = PreviewExecutor.class.getSimpleName();
    }

    @Override
    public BaseRequest createRequest(BaseRequest request) {
        return null;
    }

    @Override
    public void pause(Context ctx) {

    }

    @Override
    public void resume() {

    }
}
