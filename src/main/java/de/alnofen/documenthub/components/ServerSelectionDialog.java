/*
 * Shows a dialog listing the stored servers, which a loader reads in the background into a cursor
 * adapter; tapping a row builds a Server from that cursor row, hands it to the host activity and
 * closes the dialog. The add button and the adapter's per-row edit callback both start
 * ServerEditDialog through the host activity for a result, with request code 0 for adding and 1
 * for editing. The host is kept only while attached and only if it is a DocumentHub, so a
 * selection made without one just closes the dialog. Cancelling reads the ARG_LOCKED argument to
 * decide whether the host's inactivity timer is reset.
 */
package de.alnofen.documenthub.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.components.data.ServerListCursorAdaptor;
import de.alnofen.documenthub.components.data.ServerLoader;
import de.alnofen.documenthub.xml.Server;

import java.util.Date;

public class ServerSelectionDialog extends DialogFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, ServerListCursorAdaptor.ServerEditDialogListener {

    /**
     * Argument key read in onCancel; a missing value counts as locked (default true), so the timer
     * is reset only when the caller passed false explicitly.
     */
    public static final String ARG_LOCKED = "LOCKED";
    private final static String TAG = "ServerSelectionDialog";

    /**
     * Set by onAttachToContext and cleared in onDetach; onItemClick reaches it through onAction,
     * which checks it for null.
     */
    private DocumentHub documentHub;
    /**
     * Cursor adapter whose cursor the loader callbacks replace; it is created in onCreateDialog
     * before the loader is started.
     */
    private ServerListCursorAdaptor mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Create a new AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        final View layout = layoutInflater.inflate(R.layout.dialog_serverselection, null);

        ListView listView = (ListView) layout.findViewById(R.id.serverListView);

        // Set values
        builder.setView(layout);

        // Add listeners for action items
        ImageButton serverAddButton = (ImageButton) layout.findViewById(R.id.serverAddButtonListener);

        serverAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Epoch milliseconds modulo one billion stay below 1,000,000,000, so the int cast
                // cannot overflow (int max 2,147,483,647); for example 5,000,123,456 ms gives
                // 123,456.
                final long id = new Date().getTime() % 1000000000L;
                Intent intent = new Intent(ServerSelectionDialog.this.getActivity(), ServerEditDialog.class);
                // Mode 0: add a new server
                intent.putExtra(ServerEditDialog.MODE, ServerEditDialog.MODE_ADD);
                intent.putExtra("_id", (int)id);
                // Started from the activity, so the result goes to the activity's onActivityResult
                // and not to this fragment; code 0 marks an add.
                ServerSelectionDialog.this.getActivity().startActivityForResult(intent, 0);
            }
        });

        // Reuses an adapter already on the list; otherwise builds one that maps the "name" and
        // "webserver" columns to the row's two text views, starts with no cursor and reports edit
        // clicks back to this dialog.
        mAdapter = (ServerListCursorAdaptor) listView.getAdapter();

        if (mAdapter == null) {
            mAdapter = new ServerListCursorAdaptor(getActivity(),
                    R.layout.dialog_serverselection_row,
                    null,
                    new String[]{"name", "webserver"},
                    new int[]{R.id.webServerNameTextView, R.id.webServerFileServerTextView},
                    0,
                    this
            );

            listView.setOnItemClickListener(this);
            listView.setAdapter(mAdapter);
        }

        // Initialize the loader if it's the first time the dialog is opened.
        getLoaderManager().initLoader(0, null, this);

        AlertDialog dialog = builder.create();
        // A touch outside cancels the dialog, which runs onCancel.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // A cursor adapter's getItem returns the cursor moved to that row, so Server reads the
        // clicked row's columns.
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        Server server = new Server(cursor, getDialog().getContext());

        Log.d(TAG, "Selected server idx: " + server.id);

        onAction(server);
    }

    @Override
    public void onServerEditClicked(int position, Server server) {
        // Passes every current field, including the encPassword value, as extras so the editor
        // starts prefilled; code 1 lets the activity tell edits from adds (code 0).
        Intent intent = new Intent(ServerSelectionDialog.this.getActivity(), ServerEditDialog.class);
        // Mode 1: edit an existing server
        intent.putExtra(ServerEditDialog.MODE, ServerEditDialog.MODE_EDIT);
        intent.putExtra("_id", server.id);
        intent.putExtra("name", server.name);
        intent.putExtra("webserver", server.webServer);
        intent.putExtra("fileserver", server.fileServer);
        intent.putExtra("user", server.user);
        intent.putExtra("pwd", server.encPassword);
        intent.putExtra("required", server.pwdRequired);
        intent.putExtra("extdevice", server.extDeviceIdx);

        ServerSelectionDialog.this.getActivity().startActivityForResult(intent, 1);
    }


    /**
     * Dismisses even without a host, so the dialog always closes once a row is tapped.
     */
    protected void onAction(Server server) {

        if (documentHub != null) {
            documentHub.onServerSelected(server);
        }
        // Close the dialog now that a selection has been made
        dismiss();
    }

    // Resets the inactivity timer if the dialog was opened while unlocked and is cancelled without a selection.
    @Override
    public void onCancel(DialogInterface dialog) {
        Bundle args = this.getArguments();
        if (args != null) {
            // Defaults to true, so missing arguments or a missing flag leave the timer alone.
            boolean isLocked = args.getBoolean(ARG_LOCKED, true);
            if (!isLocked) {
                documentHub.resetInactivityTimer(true);
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // From API 23 the framework calls onAttach(Context), whose super call also invokes this
        // method; the guard keeps the host from being set twice, while older versions only reach
        // this overload.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            this.onAttachToContext(activity);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.onAttachToContext(context);
    }

    protected void onAttachToContext(Context context) {
        // A context that is not a DocumentHub leaves the field as it was instead of clearing it.
        if (context instanceof DocumentHub) {
            documentHub = (DocumentHub) context;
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
    public Loader<Cursor> onCreateLoader(int loaderId,
                                         Bundle bundle) {
        Log.d(TAG, "onCreateLoader!");
        return new ServerLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.d(TAG, "onLoadFinished!");
        // changeCursor also closes the previous cursor, so each new result releases the old one.
        mAdapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(TAG, "onLoaderReset!");
        // Drops the cursor when the loader's data is reset, so the list no longer reads from it.
        mAdapter.changeCursor(null);
    }
}
