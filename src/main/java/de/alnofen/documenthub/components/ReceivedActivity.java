/*
 * Receives files shared into the app through ACTION_SEND or ACTION_SEND_MULTIPLE intents, hands
 * their URIs to the loader with id 0 for copying, and shows the copy progress as text. onCreate
 * restores or resets the processed flag and the file total, creates the loader, and only then
 * handles the launch intent, because restartLoader looks that loader up. When file-scheme URIs
 * need the storage permission on Marshmallow or later, the permission is requested first, and
 * onRequestPermissionsResult runs handleIntent again on the same intent once it is granted.
 * onLoadFinished turns the loader's Integer result into progress text once the total is known.
 */
package de.alnofen.documenthub.components;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.components.data.ReceivedActivityLoader;
import de.alnofen.documenthub.util.Messages;
import de.alnofen.documenthub.util.Share;

import java.util.ArrayList;

public class ReceivedActivity extends Activity  implements LoaderManager.LoaderCallbacks<Integer> {

    private static final String TAG = "ReceivedActivity";

    /**
     * Request code for the storage permission request; ReceivedFragment uses the same value for
     * its own request.
     */
    public static final int PERMISSION_READ_EXT_STORAGE_RECEIVE_FILES = 2;

    /**
     * Extra key that carries this activity's task id to MainActivity.
     */
    public static final String RECEIVED_FILES_ACT = "RECEIVED_FILES_ACT";

    public static final String SEND_PROCESSED = "SEND_PROCESSED";
    public static final String TOTAL = "TOTAL";

    /**
     * Number of URIs in the handled intent; -1 means no send intent has been handled yet, and
     * onLoadFinished then leaves the progress text alone.
     */
    private int total;

    /**
     * Saved across recreation so that a recreated activity does not copy the same shared files a
     * second time.
     */
    private boolean sendProcessed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_files);

        if (savedInstanceState == null) {
            sendProcessed = false;
            total = -1;
        }
        else {
            sendProcessed = savedInstanceState.getBoolean(SEND_PROCESSED);
            total = savedInstanceState.getInt(TOTAL, -1);
        }

        Button openDocsButton = findViewById(R.id.openDocumentHubButton);
        if (openDocsButton != null) {
            openDocsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent openIntent = new Intent(ReceivedActivity.this, MainActivity.class);
                    openIntent.putExtra(RECEIVED_FILES_ACT,getTaskId());
                    startActivity(openIntent);
                }
            });
        }

        LoaderManager loaderManager = getLoaderManager();
        loaderManager.initLoader(0, null, this);

        // On recreation the intent was already handled, because sendProcessed is restored as true.
        if (!sendProcessed)
            handleIntent(getIntent());

        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true); // go back
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        int id = item.getItemId();
        if (id == android.R.id.home) {
            handled = true;
            this.finish();
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }


    @Override
    public Loader<Integer> onCreateLoader(int id, Bundle args) {

        // The loader is bound to this task's id, the same id passed to MainActivity from the open
        // button.
        return new ReceivedActivityLoader(this, getTaskId());
    }

    @Override
    public void onLoadFinished(Loader<Integer> loader, Integer data) {

        // A null result means the copy is still running: savedFiles becomes 0 and the generic
        // progress text shows. A result of 3 with total 3 shows the text for three completed
        // files.
        if (total != -1) {

            boolean complete = data != null;
            int savedFiles = data != null ? data.intValue() : 0;
            updateProgressText(complete, savedFiles, total);
        }
    }

    @Override
    public void onLoaderReset(Loader<Integer> loader) {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        outState.putBoolean(SEND_PROCESSED, sendProcessed);
        outState.putInt(TOTAL, total);
        super.onSaveInstanceState(outState);
    }


    /**
     * processedFiles receives the intent's total. If the copy is incomplete, savedFiles 2 gives
     * the multiple-files progress text, and 0 or 1 gives the plain one. If it is complete, 1 of 1
     * and 4 of 4 give the single and multiple completion texts. A complete count that differs from
     * the total, such as 2 of 3, leaves text null, so the view keeps its old text.
     */
    private void updateProgressText(boolean copyComplete, int savedFiles, int processedFiles) {

        TextView progressText = (TextView)findViewById(R.id.progressTextView);
        if (progressText != null) {

            String text = null;

            if (!copyComplete) {

                if (savedFiles > 1)
                    text = getString(R.string.act_receive_progress_multiple, savedFiles);
                else
                    text = getString(R.string.act_receive_progress);
            }

            else if (savedFiles == processedFiles) {

                if (savedFiles == 1)
                    text = getString(R.string.act_receive_copy_complete);

                else
                    text = getString(R.string.act_receive_copy_complete_multiple, savedFiles);
            }

            if (text != null)
                progressText.setText(text);
        }
    }


    protected void handleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();

            if (Intent.ACTION_SEND.equals(action)) {
                Uri streamUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

                // The flag is set even when the intent carries no stream, so the intent is not
                // examined again on recreation.
                sendProcessed = true;

                if (streamUri != null) {
                    total = 1;

                    // The permission is needed only for file-scheme URIs on Marshmallow or later.
                    // After a request, total is already 1 and the copy waits for
                    // onRequestPermissionsResult.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Share.hasFileScheme(streamUri) && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_READ_EXT_STORAGE_RECEIVE_FILES);
                    else {
                        ArrayList<Uri> streamUris = new ArrayList<Uri>();
                        streamUris.add(streamUri);
                        restartLoader(streamUris);
                    }
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                ArrayList<Uri> streamUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

                sendProcessed = true;

                if (streamUris != null) {
                    total = streamUris.size();

                    // The check is true if the list holds file-scheme URIs according to
                    // Share.hasFileScheme. On grant, the whole list is handled again from the
                    // intent.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Share.hasFileScheme(streamUris) && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_READ_EXT_STORAGE_RECEIVE_FILES);
                    else
                        restartLoader(streamUris);
                }
            }
        }
    }

    protected void restartLoader(ArrayList<Uri> streamUris) {

        LoaderManager loaderManager = getLoaderManager();

        Loader<Integer> loader = loaderManager.getLoader(0);
        // The instanceof test also rejects null. Without the loader from onCreate, the URIs are
        // silently not copied.
        if (loader != null && loader instanceof ReceivedActivityLoader) {

            ReceivedActivityLoader receivedLoader = (ReceivedActivityLoader)loader;
            receivedLoader.triggerCopyToReceivedFiles(streamUris);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == PERMISSION_READ_EXT_STORAGE_RECEIVE_FILES) {

            // An empty grantResults array, as when the request is interrupted, is treated like a
            // denial and shows the error message.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Intent intent = getIntent();
                handleIntent(intent);
            }
            else {
                String msg = getString(R.string.errormsag_permission_storage);
                Messages.displayMsgCenterShort(this, msg, false);
            }
        }
    }
}
