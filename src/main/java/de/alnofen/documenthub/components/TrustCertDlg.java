/*
 * Asks the user whether to trust a server certificate that LocalTrustManager holds in its request
 * queue under the key passed as ARG_CERT_KEY, naming the server domain from ARG_SERVER_DOMAIN in
 * the message. Continue adds the certificate and then tells the host through Callback; Cancel
 * denies it. Every dismissal looks the key up again and removes a certificate still queued from
 * the pending requests. Both methods read getArguments() without a null check, so the dialog needs
 * its arguments set.
 */
package de.alnofen.documenthub.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.net.LocalTrustManager;

import java.security.cert.X509Certificate;

public class TrustCertDlg extends DialogFragment {

    /**
     * Implemented by the host activity to resume work once the user has accepted the certificate.
     */
    public interface Callback {
        public void onContinue();
    }

    /**
     * Set on attach when the host implements Callback, otherwise null; cleared again on detach.
     */
    Callback mCallback;

    public static final String ARG_SERVER_DOMAIN = "ARG_SERVER_DOMAIN";
    public static final String ARG_CERT_KEY = "ARG_CERT_KEY";
    private static final String TAG = "TrustCertDlg";

    public TrustCertDlg() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Create a new AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        Bundle args = getArguments();
        String serverDomain = args.getString(ARG_SERVER_DOMAIN, "");
        // Looked up once when the dialog is built; both buttons act on this captured instance,
        // which is null if the key is not queued.
        final X509Certificate cert = LocalTrustManager.getCertFromRequestQueue(args.getString(ARG_CERT_KEY,""));

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(getString(R.string.cert_dlg_title));
        builder.setMessage(getString(R.string.cert_dlg_connect_text, serverDomain));

        builder.setPositiveButton(getString(R.string.button_label_continue), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The certificate is added before the callback runs, so work resumed by the
                // callback already finds it accepted.
                LocalTrustManager.addCertificate(cert);
                if (mCallback != null) {
                    mCallback.onContinue();
                }
            }
        });
        builder.setNegativeButton(R.string.button_label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LocalTrustManager.denyCertificate(cert);
            }
        });

        AlertDialog dialog = builder.create();
        // Touching outside cancels without going through either button, so neither addCertificate
        // nor denyCertificate runs and only the removal in onDismiss applies.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Looks the certificate up by key again instead of using the one from onCreateDialog; if
        // the key is gone, nothing is removed.
        String certKey = getArguments().getString(ARG_CERT_KEY, "");
        X509Certificate cert = LocalTrustManager.getCertFromRequestQueue(certKey);
        if (cert != null) {
            LocalTrustManager.removeCertificateFromRequest(cert);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            // From API 23 onAttach(Context)'s super call reaches this overload too, so the guard
            // avoids a second assignment there.
            this.onAttachToContext(activity);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.onAttachToContext(context);
    }

    protected void onAttachToContext(Context context) {
        if (context instanceof Callback) {
            mCallback = (Callback) context;
        } else {
            // Resets the callback so a host without Callback does not keep an earlier one.
            mCallback = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }
}
