package de.alnofen.documenthub.util;

import android.content.AsyncTaskLoader;
import android.content.Context;

/**
 * Generic template class for custom loaders
 *
 * Template for new loaders:
 *
 * 	class MyLoader extends LoaderTemplate<T> {
 *		protected void initObserver() {}
 *		protected void removeObserver() {}
 *		protected void onReleaseResources(T data) {}
 *		public T loadInBackground() {}
 * 	}
 *
 * @param <T> Result of the loader
 */
public class LoaderTemplate<T> extends AsyncTaskLoader<T> {

    // We hold a reference to the Loader's data here.
    private T mResult;

    /**
     * Subclasses override this. As long as it returns null, nothing is cached, so every start
     * forces a new load.
     */
    @Override
    public T loadInBackground() {
    	// Load data
    	return null;
    }
    
    public LoaderTemplate(Context ctx) {
        super(ctx);
    }

    /* (non-Javadoc)
     * @see android.content.Loader#deliverResult(Object)
     */
    @Override
    public void deliverResult(T data) {
        if (isReset()) {
            // An async query came in while the Loader is stopped.  We
            // don't need the result.
            if (data != null) {
                onReleaseResources(data);
            }
            return;
        }
        // The old result is swapped out first and released only after the new one has been
        // delivered, so consumers never see released data.
        T oldData = mResult;
        mResult = data;

        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(data);
        }

        // At this point we can release the resources associated with
        // 'oldData' if needed; now that the new result is delivered we
        // know that it is no longer in use.
        if (oldData != null && oldData != data) {
            // Compared by identity: redelivering the same object, as onStartLoading does, must not
            // release it.
            onReleaseResources(oldData);
        }
    }

    /**
     * Initiate the observer to be able to receive notifications on changes.
     *
     * Called when the {@link Loader} is started or reloaded
     */
    protected void initObserver() { }

	@Override
    protected void onStartLoading() {
        // A cached result is delivered at once. A reload follows only if the content changed or
        // nothing is cached.
        if (mResult != null) {
            deliverResult(mResult);
        }

        // Start watching for changes in the application data.
        initObserver();

        // takeContentChanged also clears the changed flag.
        if (takeContentChanged() || mResult == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public void onCanceled(T data) {
        // A canceled load's result is never delivered, so its resources are released here.
        super.onCanceled(data);

        if (data != null) {
            onReleaseResources(data);
        }
    }

    @Override
    protected void onReset() {
        // Cancels any running load before the cached result is released.
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        if (mResult != null) {
            onReleaseResources(mResult);
        }
        // With no cached result, the next onStartLoading forces a fresh load.
        mResult = null;

        // Stop monitoring for changes.
        removeObserver();
    }

    /**
     * Remove the observer when the observer is no longer needed.
     *
     * Called when the {@link Loader} is reset
     */
    protected void removeObserver() { }

    /**
     * Release all resources associated with <code>data</code>.
     *
     * This is only necessary in cases where queries return cursors or file
     * descriptors. E.g. this is necessary when querying with {@link ContentResolver}.
     *
     * @param data
     */
    @SuppressWarnings("unused")
    protected void onReleaseResources(T data) {
        // For a simple List<> there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }

}
