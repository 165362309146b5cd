package de.alnofen.documenthub.net;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.alnofen.documenthub.util.SSLUtils;

import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.X509TrustManager;

/**
 * Accepts only single self-signed certificates the user has approved. Unknown ones are queued and
 * announced by a local broadcast of ACCEPT_CERT carrying CERT_KEY and DOMAIN.
 */
public class LocalTrustManager implements X509TrustManager {
    public final static String DOMAIN = "DOMAIN";
    public final static String CERT_KEY = "CERT_KEY";

    private final static boolean debug = false;
    /**
     * Both maps are static, so approvals and pending requests are shared by all instances and last
     * for the process lifetime.
     */
    private final static ConcurrentHashMap<String, X509Certificate> mCertMap = new ConcurrentHashMap<>();
    // Requests
    private final static ConcurrentHashMap<String, X509Certificate> mRequestMap = new ConcurrentHashMap<>();

    private static final String TAG = LocalTrustManager.class.getSimpleName();
    private static final String ACTION_CMD = "ACCEPT_CERT";

    private Context mContext;
    /**
     * Static and volatile, so every instance reads the URL most recently set, whichever call set
     * it.
     */
    private static volatile URL mCurrUrl;

    public LocalTrustManager(Context context) {
        mContext = context;
    }

    /**
     * main interface implementation
     * Implement PublicKeyPinning to allow SelfSignedCertificate
     *
     * @param chain    full chain of trust
     * @param authType auth type used
     * @throws CertificateException
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        boolean certFound = false;

        boolean selfSigned = false;
        try {
            // Only a chain of exactly one certificate that verifies with its own public key counts
            // as self-signed. Any exception from the check is treated as not self-signed.
            selfSigned = !(chain == null || chain.length != 1) && isSelfSigned(chain[0]);
        } catch (Exception e) {
            if (debug) Log.e(TAG, "error calling isSelfSigned", e);
        }

        if (!selfSigned) {
            if (debug) Log.w(TAG, "certificate is not self signed");
            throw new SelfSignedCertificateException("certificate is not self signed");
        } else {
            if (debug) Log.v(TAG, "-------- is in selfSigned mode");
        }

        X509Certificate cert = chain[0];
        if (cert != null) {
            String uniqueKey = getUniqueKey(cert);
            // A certificate already pending is not announced again, so repeated handshakes send
            // one broadcast until it is approved or denied.
            if (!mCertMap.containsKey(uniqueKey) && !mRequestMap.containsKey(uniqueKey)) {
                // The cert is unknown, ask for approval
                mRequestMap.put(uniqueKey, cert);
                if (debug) Log.v(TAG, "-------- is unknown");
                requestPermission(uniqueKey);
            }

            // A certificate that has just been queued is not in mCertMap yet, so this handshake
            // still fails. Approval only takes effect on a later connection.
            X509Certificate knownCert = mCertMap.get(uniqueKey);
            if (knownCert != null) {
                try {
                    // the cert is known, check if it really is equal
                    cert.verify(knownCert.getPublicKey());
                    certFound = true;
                } catch (Exception e) {
                    // maybe someone modified it;-)
                    if (debug)
                        Log.e(TAG, "-------- verify failed for cert " + uniqueKey, e);
                    throw new SelfSignedCertificateException("Verification error", e);
                }
            }
        }

        if (!certFound) {
            if (debug) Log.e(TAG, "-------- is unknown and no explicit approval" + selfSigned);
            // unknown, user did not approve
            throw new SelfSignedCertificateException("Invalid certificate");
        }
    }

    private void requestPermission(String uniqueKey) {
        Intent intent = new Intent(ACTION_CMD);
        intent.putExtra(CERT_KEY, uniqueKey);
        String domainName = null;
        try {
            // A null URL or a failed lookup is caught and sends the broadcast with a null DOMAIN.
            domainName = SSLUtils.getDomainName(mCurrUrl.toString());
        } catch (Exception e) {
            if (debug) Log.e(TAG, "getDomainName failed", e);
        }
        intent.putExtra(DOMAIN, domainName);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // No CA issuers are advertised, because trust here comes only from the approved map.
        return new X509Certificate[0];
    }

    /**
     * Build a unique key to store the certificate in a map
     *
     * @param cert certificate
     * @return unique key for certificate
     */
    public static String getUniqueKey(X509Certificate cert) {
        if (cert == null) {
            return "";
        }
        // For example, issuer "CN=host" with serial 42 gives "CN=host_42". A null certificate
        // gives "", which never matches a stored entry.
        return cert.getIssuerDN().getName() + "_" + cert.getSerialNumber().toString();
    }

    /**
     * Check if a certificate has signed itself
     *
     * @param cert certificate to check
     * @return true if self signed
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    public static boolean isSelfSigned(X509Certificate cert)
            throws CertificateException, NoSuchAlgorithmException,
            NoSuchProviderException {
        // Only signature and key failures mean "not self-signed". Other exceptions propagate, and
        // checkServerTrusted catches them.
        try {
            PublicKey key = cert.getPublicKey();
            cert.verify(key);
            return true;
        } catch (SignatureException sigEx) {
            return false;
        } catch (InvalidKeyException keyEx) {
            return false;
        }
    }

    /**
     * Add certificate explicitly
     *
     * @param cert certificate to add
     */
    public static void addCertificate(X509Certificate cert) {
        if (cert != null) {
            // This moves the certificate from pending to approved so the next handshake passes.
            mCertMap.put(getUniqueKey(cert), cert);
            removeCertificateFromRequest(cert);
        }
    }

    /**
     * Deny access, remove from request queue
     *
     * @param cert certificate
     */
    public static void denyCertificate(X509Certificate cert) {
        removeCertificateFromRequest(cert);
    }

    /**
     * Remove cert from request queue
     *
     * @param cert cert to be removed from queue
     */
    public static void removeCertificateFromRequest(X509Certificate cert) {
        if (cert != null) {
            mRequestMap.remove(getUniqueKey(cert));
        }
    }

    /**
     * Get a certificate from the request queue
     *
     * @param certId unique id of cert
     * @return certificate if there is an entry otherwise null
     */
    public static X509Certificate getCertFromRequestQueue(String certId) {
        if (certId != null) {
            return mRequestMap.get(certId);
        }
        return null;
    }

    /**
     * Install URL for current call
     *
     * @param url current request url
     */
    public static void setCurrentRequest(URL url) {
        mCurrUrl = url;
    }

    /**
     * @return action cmd
     */
    public static String getActionCmd() {
        return ACTION_CMD;
    }
}
