/*
 * Runs a copy of URIs into received files in the background and yields its integer result.
 * triggerCopyToReceivedFiles stores the URIs and signals a content change, and loadInBackground
 * then copies them under taskId.
 */
package de.alnofen.documenthub.components.data;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import de.alnofen.documenthub.net.ReceivedFiles;
import de.alnofen.documenthub.util.LoaderTemplate;

import java.util.ArrayList;

public class ReceivedActivityLoader extends LoaderTemplate<Integer> {

    private static final String TAG = ReceivedActivityLoader.class.getSimpleName();

    private int taskId;
    private Uri[] parameterUris;


    public ReceivedActivityLoader(Context context, final int taskId) {
        super(context);

        this.taskId = taskId;
    }

    public void triggerCopyToReceivedFiles(ArrayList<Uri> uris) {

        // A null or empty list changes nothing, so earlier URIs stay in place.
        if (uris == null || uris.isEmpty()) {
            return;
        }
        // The stored array is kept, so later loads copy it again until it is replaced.
        parameterUris = uris.toArray(new Uri[uris.size()]);
        onContentChanged();
    }

    @Override
    public Integer loadInBackground() {

        Log.d(TAG, "loader running: 1");

        if (parameterUris != null) {

            return new ReceivedFiles.CopyTask(getContext(), taskId).perform(parameterUris);
        }

        // With no URIs yet, nothing is copied.
        return null;
    }
}
