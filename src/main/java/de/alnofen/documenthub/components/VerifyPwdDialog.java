/*
 * Asks the user for a password, encodes what was typed and compares it byte for byte with the
 * encoded password passed in the arguments under "pwd". It reuses the authentication layout,
 * hiding its server and user rows. When the continue button is pressed, the outcome goes to the
 * host activity through Callback together with the TESTCONN flag. The ERROR argument shows an
 * invalid-password error on the field. The callback is bound in onAttach and cleared in onDetach.
 */
package de.alnofen.documenthub.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.xml.Server;

import java.util.Arrays;

/**
 * Dialog for request and verification of password for a server instance
 */

public class VerifyPwdDialog extends DialogFragment {

    /**
     * Argument key; when true, the password field opens already showing the invalid-password
     * error.
     */
    public static final String ERROR = "ERROR";
    /**
     * Argument key; its value is passed back unchanged as testConnection.
     */
    public static final String TESTCONN = "TESTCONN";

    private Callback mCallback;
    /**
     * Server instance used only to turn the typed password into its encPassword bytes.
     */
    private Server pwdEncoder;
    /**
     * Expected encoded password taken from the arguments, compared against the encoding of the
     * input.
     */
    private byte[] mEncPwd;

    /**
     * create the password verification dialog
     *
     * @param savedInstanceState - saved state
     * @return new dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(getClass().getSimpleName(), "onCreateDialog");

        Bundle args = getArguments();
        mEncPwd = args.getByteArray("pwd");
        boolean err = args.getBoolean(ERROR, false);

        pwdEncoder = new Server(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View dialogLayout = inflater.inflate(R.layout.dialog_authentication, null);
        TextView dlgTitle = (TextView)dialogLayout.findViewById(R.id.authentication_dlg_title);
        if (dlgTitle != null) { // set the title
            dlgTitle.setText(getString(R.string.verify_pwd_dlg_title));
        }
        TableRow trServer = (TableRow)dialogLayout.findViewById(R.id.row_authentication_server);
        if (trServer != null) {
            trServer.setVisibility(View.GONE);
        }
        TableRow trUser = (TableRow)dialogLayout.findViewById(R.id.row_authentication_user);
        if (trUser != null) {
            trUser.setVisibility(View.GONE);
        }

        if (err) {
            EditText pwdView = (EditText) dialogLayout.findViewById(R.id.authentication_pwd);
            if (pwdView != null) {
                pwdView.setError(getString(R.string.errormsg_invalid_pwd));
            }
        }

        builder.setPositiveButton(getString(R.string.button_label_continue), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // With no host callback, pressing continue just closes the dialog.
                if (mCallback != null) {

                    // get password from dialog's edittext and encode it
                    Dialog dlg = getDialog();
                    EditText pwdEdt = (EditText) dlg.findViewById(R.id.authentication_pwd);
                    Editable pwdText = pwdEdt.getText();
                    // The text is copied into a char array, the form that setPassword takes.
                    char[] pwdChars = new char[pwdText.length()];
                    pwdText.getChars(0, pwdText.length(), pwdChars, 0);
                    pwdEncoder.setPassword(pwdChars);

                    // check password validity
                    boolean pwdValid = false;
                    // Arrays.equals needs equal lengths and equal bytes at each position; any
                    // difference leaves pwdValid false.
                    if (Arrays.equals(mEncPwd, pwdEncoder.encPassword)) {
                        pwdValid = true;
                    }

                    Bundle args = getArguments();
                    mCallback.onPwdVerified(pwdValid, args.getBoolean(TESTCONN, false));
                }
            }
        });

        builder.setNegativeButton(R.string.button_label_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Nothing to do
            }
        });

        builder.setView(dialogLayout);
        AlertDialog createdDialog = builder.create();
        // Tapping outside closes the dialog like cancel, and the callback is not called.
        createdDialog.setCanceledOnTouchOutside(true);
        return createdDialog;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Same guard as in UploadFragment: from API M on, onAttach(Context) also runs and does the
        // binding.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //noinspection deprecation
            onAttachToContext(activity);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }


    protected void onAttachToContext(Context context) {
        // A host that does not implement Callback gets null, so the continue button then does
        // nothing.
        if (context instanceof Callback) {
            mCallback = (Callback) context;
        } else {
            mCallback = null;
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference means the dialog no longer holds the activity after it detaches.
        mCallback = null;
    }


    public interface Callback {
        /**
         * pwdValid is true only when both encodings match exactly.
         */
        void onPwdVerified(boolean pwdValid, boolean testConnection);
    }
}
