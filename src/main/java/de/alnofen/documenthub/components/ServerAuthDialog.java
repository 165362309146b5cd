/*
 * Asks for a server password and checks it against the stored server record. In onCreateDialog a
 * ServerLoader for the SERVER_ID argument is started; when it delivers, the server name and user
 * are shown and the record's encPassword is kept in mEncPwd. On OK a fresh Server gets the typed
 * characters via setPassword, and its encPassword is compared byte for byte with mEncPwd. The
 * outcome, together with the arguments needed to continue, goes to the Callback method chosen by
 * the MODE argument. mEncPwd survives recreation through instance state.
 */
package de.alnofen.documenthub.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.components.data.ServerLoader;
import de.alnofen.documenthub.xml.Server;

import java.util.Arrays;

public class ServerAuthDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	public static final String MODE = "MODE";
	/**
	 * Values for the MODE argument; each selects one Callback method in the OK handler.
	 */
	public static final int CONTINUE_DIR = 3;
	public static final int CONTINUE_SHARE = 2;
	public static final int CONTINUE_PREVIEW = 5;
	public static final int CONTINUE_BACK= 4;
	public static final int CONTINUE_LOCAL_FOLDER = 6; 	
	public static final String ARG_LOCAL_FOLDER = "ARG_LOCAL_FOLDER";	
	private static final String TAG = ServerAuthDialog.class.getSimpleName();	
    /**
     * Stored password bytes from the loaded server record; null until the loader delivers or state
     * is restored.
     */
    private byte[] mEncPwd;
    
    private Callback mDlgCallback;

    /**
     * Implemented by the host activity to continue after the password check; the last parameter of
     * each method is the result of the comparison.
     */
    public interface Callback {
    	public void onFinishAuthDir(String path, long dirId, String dirName, String dirDisplayName, boolean galleryMode, boolean authenticated);
    	public void onFinishAuthShare(int shareId, String shareName, int rights, boolean galleryMode, boolean authenticated);
    	public void onFinishAuthPreview(String path, long dirId, String dirName, String dirDisplayName, 
    									boolean isImage, boolean authenticated);
    	public void onFinishAuthBack(boolean authenticated);
    	public void onFinishAuthLocalFolder(int folderId, boolean authenticated);
    }
    
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(this.getClass().getSimpleName(), "onCreateDialog");
        
        // Restores the bytes saved under "pwd", so the check still works after recreation even
        // before the loader delivers again.
        if (savedInstanceState != null) {
			mEncPwd = savedInstanceState.getByteArray("pwd");      	
		}
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dlView = getActivity().getLayoutInflater().inflate(R.layout.dialog_authentication, null);
        builder.setPositiveButton(R.string.button_label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            	Server srv = new Server(getDialog().getContext());
             	EditText text = (EditText) getDialog().findViewById(R.id.authentication_pwd);
             	Editable clear = text.getText();

             	// The characters are copied from the Editable into a char array and handed to
             	// setPassword, so the comparison uses the Server's own encPassword.
             	char [] pwd = new char[clear.length()];
             	clear.getChars(0, clear.length(), pwd, 0);
             	srv.setPassword(pwd);
            	
             	// A MODE value that matches none of the cases calls no callback, and the dialog
             	// just closes.
             	switch (getArguments().getInt(MODE)) {
             		case CONTINUE_SHARE: 
              	    	// Share mode passes SHARE_ID, SHARE, SHARE_RIGHTS and GALLERY_MODE through
              	    	// from the arguments unchanged.
              	    	mDlgCallback.onFinishAuthShare(getArguments().getInt("SHARE_ID"), 
              	    								   getArguments().getString("SHARE"),
              	    								   getArguments().getInt("SHARE_RIGHTS"),
              	    								   getArguments().getBoolean("GALLERY_MODE"), 
              	    								   Arrays.equals(mEncPwd, srv.encPassword));
              	    break;
             		case CONTINUE_BACK: 
             			mDlgCallback.onFinishAuthBack(Arrays.equals(mEncPwd, srv.encPassword));
             			break;	    
             		case CONTINUE_PREVIEW:	    			 
  	    			 	mDlgCallback.onFinishAuthPreview(getArguments().getString("PATH"), 
  	    											 getArguments().getLong("DIR_ID"), 
  	    											 getArguments().getString("DIR_NAME"), 
  	    											 getArguments().getString("DIR_DISPLAY_NAME"), 
  	    											 getArguments().getBoolean("ARG_ISIMAGE"), 
  	    										     Arrays.equals(mEncPwd, srv.encPassword));
             			break;      
             		case CONTINUE_LOCAL_FOLDER:	     
             			mDlgCallback.onFinishAuthLocalFolder(getArguments().getInt(ARG_LOCAL_FOLDER), 
             												 Arrays.equals(mEncPwd, srv.encPassword));
             			break;
             		case CONTINUE_DIR:
             			mDlgCallback.onFinishAuthDir(getArguments().getString("PATH"), 
             										 getArguments().getLong("DIR_ID"), 
    												 getArguments().getString("DIR_NAME"),
    												 getArguments().getString("DIR_DISPLAY_NAME"), 
    												 getArguments().getBoolean("GALLERY_MODE"), 
    												 Arrays.equals(mEncPwd, srv.encPassword));
             			break;
             	}
            }
        });
        builder.setNegativeButton(R.string.button_label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setView(dlView);
        
        AlertDialog dialog = builder.create();
        // Touching outside the dialog does not dismiss it; only the two buttons or back close it.
        dialog.setCanceledOnTouchOutside(false);
        // The loader is started here, but its result is applied only while getDialog() returns the
        // dialog.
        getLoaderManager().initLoader(0, null, this);
        return dialog;
	}
	
    @Override
    public void onSaveInstanceState(Bundle toSave) {
    	// save all states to restore this fragments state on orientation change, etc.!		
		if (mEncPwd != null) {
			// Saved only when set, so an early recreation does not store null.
			toSave.putByteArray("pwd", mEncPwd);
		}		
		super.onSaveInstanceState(toSave);
	}
    
	@Override
	public android.content.Loader<Cursor> onCreateLoader (int id, Bundle args) { 
		Log.d(TAG, "onCreateLoader!");
		return new ServerLoader(getActivity(), getArguments().getInt("SERVER_ID")); 
	}

	@Override
	public void onLoadFinished (android.content.Loader<Cursor> loader, Cursor data) {
		Log.d(TAG, "onLoadFinished!");
		// An empty cursor or a missing dialog leaves the fields blank and mEncPwd unchanged, so a
		// typed password cannot match a record that never loaded unless both byte arrays are null.
		if (data != null && getDialog() != null && data.moveToFirst()) {
			Server srv = new Server(data, getDialog().getContext());
			((TextView) getDialog().findViewById(R.id.authentication_server)).setText(srv.name);
			mEncPwd = srv.encPassword;
			((TextView) getDialog().findViewById(R.id.authentication_user)).setText(srv.user);
		}
	}
	
	@Override 
    public void onAttach(Activity activity) {
		// Below API 23 onAttach(Context) is not called, so attach to the activity here.
    	super.onAttach(activity);
		// onAttach(Context) exists only from API 23, so older releases attach here; newer ones use
		// the Context overload.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			onAttachToContext(activity);
		}
    }
    
	@Override  
    public void onAttach(Context context) {
    	super.onAttach(context);
    	onAttachToContext(context);
    }
	    
    protected void onAttachToContext(Context context) {
    	// The callback is set only when the host implements ServerAuthDialog.Callback; otherwise
    	// it stays null.
    	if (context instanceof ServerAuthDialog.Callback) {
    		mDlgCallback = (ServerAuthDialog.Callback) context;
    	}    	
    }
	   
    @Override
    public void onDetach() { 
    	super.onDetach();
    	// Cleared on detach so the dialog holds no reference to a destroyed activity.
    	mDlgCallback = null;
    }
    
    @Override
	public void onLoaderReset (Loader<Cursor> loader) {
    	Log.d(TAG, "onLoaderReset!");
    }
}
