/*
 * Asks the user to confirm an upload of dropped items and, on confirmation, hands them to the
 * activity's CommFragment. The arguments carry the URI strings under URI_LIST and the target under
 * SERVER_ID, SHAREPOINT_ID and DIR_ID. The static tempPermissions field passes drag-and-drop
 * permissions into the upload on API levels above M when it is set. onDismiss clears it after the
 * dialog closes, whichever button was pressed.
 */
package de.alnofen.documenthub.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.DragAndDropPermissions;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.components.data.CommFragment;
import de.alnofen.documenthub.util.Messages;

import java.util.ArrayList;

/**
 * Dialog that asks the user to confirm the upload of dropped files.
 */

public class ConfirmDropDialog extends DialogFragment {

    /**
     * Static, so one value is shared by every instance and outlives a single dialog; onDismiss
     * resets it to null.
     */
    public static DragAndDropPermissions tempPermissions = null;

    public static final String URI_LIST = "URI_LIST";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final Bundle args = getArguments();
        final ArrayList<String> uList = args.getStringArrayList(URI_LIST);
        // A missing list counts as zero items, which picks the plural message with a count of 0.
        int nCnt = (uList != null) ? uList.size() : 0;
        builder.setMessage(nCnt == 1 ? getString(R.string.draganddrop_upload) :
                getString(R.string.draganddrop_upload_multiple, nCnt));
        builder.setPositiveButton(getString(R.string.button_label_upload),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing happens when the list is missing or the dialog is detached; the
                        // activity must be a MainActivity, or the cast throws ClassCastException.
                        if(uList != null && getActivity() != null) {
                            CommFragment commObj = ((MainActivity)getActivity()).getCommObj();
                            ArrayList<Uri> uris = new ArrayList<>();
                            for (String uString : uList) {
                                // Each stored string is turned back into a Uri, in list order.
                                uris.add(Uri.parse(uString));
                            }
                            String msg = uris.size() == 1 ? getActivity().getString(R.string.
                                    upload_added_1) : getActivity().getString(R.string.
                                    upload_added_multiple, uris.size());
                            // The added message is shown before the upload starts, and it is shown
                            // even when no CommFragment is available.
                            Messages.displayMsgCenterLong(getActivity(), msg, false);
                            if (commObj != null) {
                                // The overload that takes permissions is used only above API 23
                                // and only when permissions are stored; otherwise the plain
                                // overload runs. The two IDs are read as ints and DIR_ID as a
                                // long, and each is 0 if absent.
                                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M && tempPermissions != null)
                                    commObj.startUpload(args.getInt("SERVER_ID"),
                                            args.getInt("SHAREPOINT_ID"),
                                            args.getLong("DIR_ID"), uris, tempPermissions);
                                else
                                    commObj.startUpload(args.getInt("SERVER_ID"),
                                            args.getInt("SHAREPOINT_ID"),
                                            args.getLong("DIR_ID"), uris);
                            }
                        }
                    }
                });
        builder.setNegativeButton(R.string.button_label_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //no action required
            }
        });
        return builder.create();
    }

    /**
     * Called when a dialog is dismissed. Can be use to clean up temporary data.
     *
     * @param dialog Dialog that has been closed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clearing happens on every dismissal (upload, cancel or back), so permissions from one
        // drop are not handed to a later one.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            tempPermissions = null;
        }
    }
}
