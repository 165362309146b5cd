/*
 * Lets the user pick received files and upload them to the server, share and directory given in
 * the arguments, listing the files in a RecyclerView fed by ReceivedLoader. Loader 0 fetches a
 * limited first page; if it returns exactly ReceivedLoader.LIMIT rows, loader 1 fetches the whole
 * list and loader 0 is then destroyed, and mLoaderId keeps the current one across recreation. The
 * selection survives recreation in the saved state, or in the CommFragment's selectionData when it
 * is too large for the bundle. The import button opens the system file picker; picked URIs go
 * through a storage permission check before the CommFragment saves them. OK starts the upload
 * through the host and shows how many files were added.
 */
package de.alnofen.documenthub.components;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.components.data.CommFragment;
import de.alnofen.documenthub.components.data.DividerItemDecoration;
import de.alnofen.documenthub.components.data.ReceivedAdapter;
import de.alnofen.documenthub.components.data.ReceivedLoader;
import de.alnofen.documenthub.util.Messages;
import de.alnofen.documenthub.util.Share;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class UploadDialog extends DialogFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Argument keys read when OK is pressed: server and share as int, directory as long.
     */
    public static final String ARG_SERVER_ID = "ARG_SERVER_ID";
    public static final String ARG_SHARE_ID = "ARG_SHARE_ID";
    public static final String ARG_DIR_ID = "ARG_DIR_ID";

    /**
     * Saved-state keys for the current loader id, the selected file ids and the URIs waiting for
     * permission.
     */
    private static final String RECEIVED_LOADER_ID = "RECEIVED_LOADER_ID";
    private static final String RECEIVED_SELFILES = "RECEIVED_SELFILES";
    private static final String RECEIVED_URIS = "RECEIVED_URIS";

    private final static String TAG = "UploadDialog";

    /**
     * 0 while the limited first page is current, 1 once the full list is loaded; saved and
     * restored so a recreated dialog starts the same loader.
     */
    private int mLoaderId;

    private ReceivedAdapter mAdapter;
    private RecyclerView mListView;
    /**
     * Set only when the attached context is a DocumentHub; isAttached tests it before button
     * actions run.
     */
    private DocumentHub documentHub;
    /**
     * Picked URIs held while storage permission is requested; saved as strings across recreation
     * and cleared after the permission result.
     */
    private ArrayList<Uri> mReceivedUris;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Create a new AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        final View layout = layoutInflater.inflate(R.layout.dialog_upload, null);

        mListView = (RecyclerView) layout.findViewById(R.id.receivedListView);

        // The list's size does not depend on its content.
        mListView.setHasFixedSize(true);

        DividerItemDecoration deco = new DividerItemDecoration(this.getActivity(), DividerItemDecoration.VERTICAL_LIST);
        mListView.addItemDecoration(deco);
        mListView.setItemAnimator(null);
        mListView.setLayoutManager(new LinearLayoutManager(this.getActivity()));

        TextView deleteLabel = (TextView) layout.findViewById(R.id.textViewDeleteLabel);
        if (deleteLabel != null) {
            deleteLabel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Found through the dialog rather than the layout; toggling the box lets a tap
                    // on the label act like a tap on the checkbox.
                    CheckBox deleteCheckBox = (CheckBox) UploadDialog.this.getDialog().findViewById(R.id.delAfterUploadCB);
                    if (deleteCheckBox != null) {
                        deleteCheckBox.setChecked(!deleteCheckBox.isChecked());
                    }
                }
            });
        }

        Button importButton = (Button) layout.findViewById(R.id.button_import);
        if (importButton != null) {
            importButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!UploadDialog.this.isAttached()) {
                        return;
                    }
                    // The host is used as an Activity here, so a DocumentHub host must also be an
                    // Activity.
                    Activity activity = (Activity) UploadDialog.this.documentHub;

                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    // Accepts any MIME type, but only openable documents on local storage.
                    i.setType("*/*");

                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

                    // Multiple selection is asked for only from API 18; older pickers return a
                    // single URI in getData.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }

                    // When no app can handle the request, an error message is shown instead of
                    // launching a chooser with nothing to offer.
                    if (i.resolveActivity(activity.getPackageManager()) != null) {
                        Intent chooser = Intent.createChooser(i, activity.getString(R.string.action_import));
                        // Request code 2: file browser
                        UploadDialog.this.startActivityForResult(chooser, 2);
                    } else {
                        Messages.displayMsgCenterLong(activity, activity.getString(R.string.errormsg_no_local_files), false);
                    }
                }
            });
        }

        Button selectAllButton = (Button) layout.findViewById(R.id.button_select_all);
        if (selectAllButton != null) {
            selectAllButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (UploadDialog.this.isAttached()) {
                        // Selecting all first switches the adapter into edit mode, which
                        // onSaveInstanceState also requires before it keeps any selection.
                        if (!UploadDialog.this.mAdapter.isEditMode()) {
                            UploadDialog.this.mAdapter.setEditMode(true);
                        }
                        UploadDialog.this.mAdapter.selectAll();
                    }
                }
            });
        }

        Button deselectButton = (Button) layout.findViewById(R.id.button_select_none);
        if (deselectButton != null) {
            deselectButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (UploadDialog.this.isAttached()) {
                        UploadDialog.this.mAdapter.selectNone();
                    }
                }
            });
        }

        // A fresh dialog starts with the limited loader 0; a recreated one resumes the loader it
        // had.
        if (savedInstanceState != null) {
            mLoaderId = savedInstanceState.getInt(RECEIVED_LOADER_ID);
        } else {
            mLoaderId = 0;
        }

        if (savedInstanceState != null) {
            // Restores URIs that were still waiting for a permission answer before recreation.
            ArrayList<String> urisAsStrings = savedInstanceState.getStringArrayList(RECEIVED_URIS);
            if (urisAsStrings != null && urisAsStrings.size() > 0) {
                mReceivedUris = Share.convertStringsToUriList(urisAsStrings);
            }
        }

        // Requires the host to be MainActivity, since its CommFragment holds large selections
        // between recreations.
        CommFragment commObj = ((MainActivity) getActivity()).getCommObj();
        Set<Long> selectedFiles;
        // Three cases: a saved id array is rebuilt into a synchronized set; saved state without
        // the array means the selection was parked in commObj.selectionData, or there was none; a
        // fresh dialog starts empty and clears any parked data.
        if (savedInstanceState != null) {
            long array[] = savedInstanceState.getLongArray(RECEIVED_SELFILES);
            if (array != null) {
                selectedFiles = Collections
                        .synchronizedSet(new HashSet<Long>());

                for (long elem : array) {
                    selectedFiles.add(elem);
                }
            } else {
                selectedFiles = commObj.selectionData;
            }
        } else {
            selectedFiles = null;
            commObj.selectionData = null;
        }

        mAdapter = (ReceivedAdapter) mListView.getAdapter();

        if (mAdapter == null) {
            // The selection may be null here, meaning nothing is preselected.
            mAdapter = new ReceivedAdapter(getActivity(), null, 0, true, selectedFiles, true);
            mListView.setAdapter(mAdapter);
        }
        // documentHub is set on attach, which runs before the dialog is created.
        mAdapter.setDocumentHub(documentHub);

        // Set values
        builder.setPositiveButton(R.string.button_label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (mAdapter != null) {
                    CheckBox deleteCheckBox = (CheckBox) UploadDialog.this.getDialog().findViewById(R.id.delAfterUploadCB);
                    boolean deleteAfterUpload = deleteCheckBox != null && deleteCheckBox.isChecked();

                    // Only a non-empty selection starts an upload; with nothing selected OK just
                    // closes the dialog.
                    Set<Long> selection = mAdapter.getSelectedFiles();
                    if (selection != null && !selection.isEmpty()) {
                        Long[] ids = new Long[selection.size()];
                        ids = selection.toArray(ids);
                        Bundle args = getArguments();
                        if (documentHub != null) {
                            // The upload starts only with a host attached, but the confirmation
                            // message below is shown in any case.
                            documentHub.getCommObj().startUpload(args.getInt(ARG_SERVER_ID), args.getInt(ARG_SHARE_ID),
                                    args.getLong(ARG_DIR_ID), ids, deleteAfterUpload);
                        }

                        String message;
                        // One file gets the singular text; for example three files use
                        // upload_added_multiple formatted with 3.
                        if (selection.size() == 1) {
                            message = UploadDialog.this.getResources().getString(R.string.upload_added_1);
                        } else {
                            message = UploadDialog.this.getResources().getString(R.string.upload_added_multiple, selection.size());
                        }
                        Messages.displayMsgCenterLong(UploadDialog.this.getActivity(), message, false);
                        Log.d(TAG, "upload clicked");
                    }
                }
            }
        });

        // The empty handler only lets the button close the dialog.
        builder.setNegativeButton(R.string.button_label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });


        builder.setView(layout);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        // Uses mLoaderId, so a dialog recreated after the full list was loaded goes straight to
        // loader 1.
        getLoaderManager().initLoader(mLoaderId, null, this);
        return dialog;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        Log.d(TAG, "Loader created. id: " + loaderId);
        // Loader 0 lists the first part, loader 1 the continuation.
        boolean limit = loaderId == 0;
        // Loader 0 passes true for limit, loader 1 passes false.
        return new ReceivedLoader(getActivity(), limit, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        ReceivedLoader receivedLoader = (ReceivedLoader) loader;
        Log.d(TAG, "onLoadFinished. id: " + receivedLoader.getId());
        // Once the full list has arrived, the first-page loader is no longer needed and is
        // destroyed.
        if (loader.getId() == 1) {
            Loader<Cursor> loaderStartDir = getLoaderManager().getLoader(0);
            if (loaderStartDir != null) {
                getLoaderManager().destroyLoader(0);
            }
        } else if (receivedLoader.getId() == 0
                && cursor != null && cursor.getCount() == ReceivedLoader.LIMIT) {
            // A full first page: continue with the complete list.
            mLoaderId = 1;
            // Exactly LIMIT rows means more may exist, so loader 1 starts; fewer rows mean the
            // first page already holds everything. The first page is still shown below while the
            // full list loads.
            getLoaderManager().initLoader(mLoaderId, null, this);
        }

        // Hands over the loader's ids with the cursor, so adapter rows and ids come from the same
        // load.
        mAdapter.swapCursor(cursor, receivedLoader.ids);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ReceivedLoader receivedLoader = (ReceivedLoader) loader;
        Log.d(TAG, "loader reset! id: " + receivedLoader.getId());
        // Clears the list when the loader's data becomes invalid.
        mAdapter.swapCursor(null, null);
    }

    //
    // Dialog Lifecycle
    //

    /**
     * Verify if Dialog is still attached to Activity
     *
     * @return true if the document hub is attached
     */
    protected boolean isAttached() {
        return (documentHub != null);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // From API 23 onAttach(Context)'s super call reaches this overload too, so the guard
        // avoids a second assignment.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    protected void onAttachToContext(Context activity) {
        // A context that is not a DocumentHub leaves the field as it was.
        if (activity instanceof DocumentHub) {
            documentHub = (DocumentHub) activity;
        }
    }

    /**
     * Detaches the reference to the activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        documentHub = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The loader id is always saved so onCreateDialog restarts the same loader.
        outState.putInt(RECEIVED_LOADER_ID, mLoaderId);

        // A selection is kept only while the adapter is in edit mode.
        if (mAdapter != null && mAdapter.isEditMode()) {
            Set<Long> selection = mAdapter.getSelectedFiles();
            if (selection != null && !selection.isEmpty()) {
                // Up to SAVE_STATE_MAX_ENTRIES ids go into the bundle; larger selections are
                // parked in commObj.selectionData, which onCreateDialog reads when the array is
                // missing.
                if (selection.size() <= CommFragment.SAVE_STATE_MAX_ENTRIES) {
                    long[] selectionAsIds = new long[selection.size()];
                    int idx = 0;
                    for (Long el : selection) {
                        selectionAsIds[idx] = el.longValue();
                        idx++;
                    }
                    outState.putLongArray(RECEIVED_SELFILES, selectionAsIds);
                } else {
                    CommFragment commObj = ((MainActivity) this.getActivity()).getCommObj();
                    if (commObj != null) {
                        commObj.selectionData = selection;
                    }
                }
            }
        }

        // URIs are stored as strings and turned back into URIs by Share in onCreateDialog.
        if (mReceivedUris != null && mReceivedUris.size() > 0) {
            ArrayList<String> urisAsStrings = Share.convertUrisToStringList(mReceivedUris);
            outState.putStringArrayList(RECEIVED_URIS, urisAsStrings);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "import ...");

        // Handles only a successful picker result (code 2) while a host is attached, since saving
        // goes through it.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK && this.isAttached()) {
            boolean resultDelivered = false;
            // From API 18 multiple picks arrive as ClipData; resultDelivered keeps the single-URI
            // branch from handling the same result again.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Check if multiple file uris are returned.
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    resultDelivered = true;

                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ArrayList<Uri> uris = Share.getUriListFromClipData(clipData);
                        // When Share.hasFileScheme reports file-scheme URIs and storage read
                        // permission is missing, the URIs are parked and saving continues in
                        // onRequestPermissionsResult after the answer.
                        if (Share.hasFileScheme(uris)) {
                            // check runtime permission on Android version >= Marshmallow
                            if (this.getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                mReceivedUris = uris;
                                // Ask for permission
                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
                                // Returns so nothing is saved before the permission answer.
                                return;
                            }
                        }
                    }
                    // Without a pending permission request the whole ClipData is saved directly.
                    documentHub.getCommObj().saveReceivedFiles(getActivity(), clipData);
                }
            }

            if (!resultDelivered) {
                // Single-file result, or a picker that returned no ClipData.
                Uri uri = data.getData();
                if (uri != null) {
                    // From API 23 a file-scheme URI without storage read permission is parked as a
                    // one-element list until the user answers.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // check runtime permission on Android version >= Marshmallow
                        if (Share.hasFileScheme(uri)
                                && this.getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            mReceivedUris = new ArrayList<>();
                            mReceivedUris.add(uri);
                            // Ask for permission
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
                            return;
                        }
                    }
                    documentHub.getCommObj().saveReceivedFiles(getActivity(), uri);
                }
            }
        }
    }

    /**
     * This method is called whenever user has granted or denied permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 2 is handled, the one requested from onActivityResult.
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    if (mReceivedUris != null) {
                        // Saves the URIs that were parked while waiting for the answer.
                        documentHub.getCommObj().saveReceivedFiles(getActivity(), mReceivedUris);
                    }
                } else {
                    // permission denied
                    String msg = getString(R.string.errormsag_permission_storage);
                    // The user is told why the files were not imported.
                    Messages.displayMsgCenterShort(getDialog().getContext(), msg, false);
                }
                // Cleared in both outcomes, so a later result cannot save the same URIs again.
                mReceivedUris = null;
                return;
            }
        }
    }
}
