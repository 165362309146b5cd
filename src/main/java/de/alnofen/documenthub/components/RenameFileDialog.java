/*
 * Shows a dialog that lets the user rename a received file, with the name taken from the arguments
 * and pre-selected for editing. On confirm, the typed text has its newlines removed and is passed
 * through WSHeliosUTF8Encoder's format. The result is written on a background AsyncTask into the
 * "name" column of the "recfiles" row whose _id equals ARG_FILE_ID. Only when a row was actually
 * changed is a local ReceivedFiles.ACTION_CMD broadcast sent, so that listeners can reload their
 * file list.
 */
package de.alnofen.documenthub.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.db.DocHubDBHelper;
import de.alnofen.documenthub.net.ReceivedFiles;
import de.alnofen.documenthub.util.WSHeliosUTF8Encoder;

public class RenameFileDialog extends DialogFragment {
	public static final String ARG_FILE_ID = "ARG_FILEID";
	public static final String ARG_FILE_NAME = "ARG_FILE_NAME";
	private static final String TAG = RenameFileDialog.class.getSimpleName();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View dlView = getActivity().getLayoutInflater().inflate(R.layout.dialog_rename, null);
		final EditText text = (EditText) dlView.findViewById(R.id.newNameText);
		
		if (getArguments() != null) {
			final String name = getArguments().getString(ARG_FILE_NAME);
			text.setText(name);
			
			// select only filename without extension:
			if (name!=null) {
				// Selects up to the last dot so that typing replaces the base name and keeps the
				// extension. For example, "report.pdf" gives pos 6 and selects "report", and
				// "a.b.txt" selects "a.b"; a name without a dot is selected completely.
				int pos = name.lastIndexOf('.');
				if (pos != -1)
					text.setSelection(0, pos);
				else				
					text.setSelection(0, name.length());
			}
		}
		builder.setPositiveButton(R.string.button_label_rename, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				Dialog ndlg = getDialog();
				final EditText nameText = (EditText) ndlg.findViewById(R.id.newNameText);
				// Bundle.getLong returns 0 when the key is missing, which the fileId <= 0 check
				// below treats as no file.
				final long fileId = getArguments().getLong(ARG_FILE_ID);
				final String newName = new WSHeliosUTF8Encoder().format(nameText.getText().toString().replaceAll("\n", ""));
				// The application context is captured so that the background task does not rely on
				// the dialog, which may already be dismissed when the task runs.
				final Context appContext = getDialog().getContext().getApplicationContext();
				
				if (fileId <= 0)
					return; // error: no valid file id
				
				new android.os.AsyncTask() {

					@Override
					protected Object doInBackground(Object[] params) {

						DocHubDBHelper dbHelper = DocHubDBHelper.getInstance(appContext);
						SQLiteDatabase db = dbHelper.getWritableDatabase();
								
	           	 		String [] filesIds = {String.valueOf(fileId)};
						ContentValues values = new ContentValues();
						// An empty result is not stored as is: the rename_no_filename resource
						// string is stored in its place.
						if (newName!=null && !newName.isEmpty())
							values.put("name", newName);
						else
							values.put("name", appContext.getString(R.string.rename_no_filename));
												
						// count is the number of rows changed; if no row has this id it is 0 and
						// no broadcast is sent.
						int count = db.update("recfiles", values, "_id = ?", filesIds);
 		
						if (count > 0) {
							final Intent updCmd = new Intent(ReceivedFiles.ACTION_CMD);
							final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(appContext);
							localBroadcastManager.sendBroadcast(updCmd);
						}
 									
						return null;
					}
				}.execute((Object[]) null);
			}
		});	  		  	 	  					
		builder.setNegativeButton(R.string.button_label_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
									
			}
		});
		builder.setView(dlView);
				
		return builder.create();
	}
}
