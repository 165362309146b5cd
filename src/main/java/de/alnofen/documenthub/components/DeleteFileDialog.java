/*
 * Confirms deletion of a set of item IDs and, on confirmation, asks the activity's CommFragment to
 * delete them as received files, downloads or uploads, chosen by ARG_MODE. The IDs come from
 * ARG_ID_ARRAY when that is given, and otherwise from the CommFragment's selectionData set. After
 * the delete request, the fragment named by ARG_PARENT_FRAG_TAG is notified through Callback if it
 * implements that interface. When there are no IDs, the dialog shows only an error message and a
 * cancel button.
 */
package de.alnofen.documenthub.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.components.data.CommFragment;

import java.util.HashSet;
import java.util.Set;

public class DeleteFileDialog extends DialogFragment {

    /** Constants for Dialog arguments. */
    public static final String ARG_ID_ARRAY = "ARG_ID_ARRAY";
    public static final String ARG_MODE = "ARG_MODE";
    public static final String ARG_PARENT_FRAG_TAG = "ARG_PARENT_FRAG_TAG";
    public static final String ARG_SERVER_ID = "ARG_SERVER_ID";
    /**
     * ARG_MODE values that pick the CommFragment delete method. Any other value, or a missing
     * mode, deletes nothing but still notifies the parent.
     */
    public static final int ARG_MODE_DEL_DOWNLOAD = 1;
    public static final int ARG_MODE_DEL_RECEIVED = 2;
    public static final int ARG_MODE_DEL_UPLOADS = 3;

    private static final String TAG = "DeleteFileDialog";

    /**
     * Implemented by the fragment named in ARG_PARENT_FRAG_TAG to learn that the delete button was
     * pressed.
     */
    public interface Callback {
        void onDeleteFiles();
    }

    public DeleteFileDialog() {}

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final Set<Long> selectionData;

        long[] ids = getArguments().getLongArray(ARG_ID_ARRAY);
        // The host activity must implement DocumentHub, or the cast throws ClassCastException.
        final DocumentHub documentHub = (DocumentHub)getActivity();
        // The application context is taken here and kept for the received-files delete, which runs
        // later in the click handler.
        final Context appContext = getActivity().getApplicationContext();

        if(ids != null) {
            // Copying into a HashSet drops duplicate IDs, so the array {5, 5, 7} becomes two items
            // and the message counts 2.
            selectionData = new HashSet<>();
            for (long n : ids) {
                selectionData.add(n);
            }
        }
        else if(documentHub != null) {
            CommFragment commObj = documentHub.getCommObj();
            // Without an ID argument, the CommFragment's own selectionData set is used by
            // reference, so the delete works on that live selection.
            selectionData = (commObj != null) ? commObj.selectionData : null;
        }
        else
            selectionData = null;

        // A null selection and an empty one both lead to the error message below.
        if(selectionData != null && selectionData.size() > 0) {

            // One item uses the single message; for n items the count is formatted into the plural
            // string, so 3 IDs give a message naming 3.
            String mainMessage = selectionData.size() == 1 ?
                    getResources().getString(R.string.download_dlg_confirm_delete_single) :
                    String.format(getResources().getString(R.string.download_dlg_confirm_delete),
                            selectionData.size());
            final String hintMessage = getResources().getString(R.string.download_dlg_confirm_delete_all);
            builder.setMessage(mainMessage);
            builder.setPositiveButton(R.string.button_label_delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Bundle argData = getArguments();
                    if(argData != null) {
                        // The mode is read at click time, and -1 stands for an absent mode, which
                        // matches none of the three cases.
                        if(argData.getInt(ARG_MODE, -1) == ARG_MODE_DEL_RECEIVED) {
                            if (documentHub != null)
                                documentHub.getCommObj().deleteReceivedFiles(appContext,
                                        selectionData);
                        }
                        else if(argData.getInt(ARG_MODE, -1) == ARG_MODE_DEL_DOWNLOAD) {
                            int nServerId = argData.getInt(ARG_SERVER_ID, -1);
                            // A server ID of 0 or less, including the -1 default for a missing
                            // argument, skips the delete.
                            if(documentHub != null && nServerId > 0)
                                documentHub.getCommObj().deleteDownloads(nServerId, selectionData);
                        }
                        else if(argData.getInt(ARG_MODE, -1) == ARG_MODE_DEL_UPLOADS) {
                            int nServerId = argData.getInt(ARG_SERVER_ID, -1);
                            if(documentHub != null && nServerId > 0)
                                documentHub.getCommObj().deleteUploads(nServerId, selectionData);
                        }

                        //Notify the parent fragment, if one was given.
                        if(argData.getString(ARG_PARENT_FRAG_TAG) != null) {
                            Fragment fr = getActivity().getFragmentManager().findFragmentByTag(
                                    argData.getString(ARG_PARENT_FRAG_TAG));
                            if (fr instanceof Callback)
                                ((Callback) fr).onDeleteFiles();
                        }
                    }
                }
            });
        }
        else {
            builder.setMessage("Error: Could not load selected items.");
        }
        // Cancel has no listener, so its only effect is to dismiss the dialog.
        builder.setNegativeButton(R.string.button_label_cancel, null);

        return builder.create();
    }
}
