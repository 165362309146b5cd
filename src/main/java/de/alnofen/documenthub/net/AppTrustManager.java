/*
 * Wraps the platform's default X.509 trust manager and falls back to a LocalTrustManager built
 * from the app context. Server chains are first checked by the default manager. Only when that
 * check throws CertificateException does the local manager decide, and its exception then reaches
 * the caller. Client checks and accepted issuers use the default manager alone.
 */
package de.alnofen.documenthub.net;

import android.content.Context;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class AppTrustManager implements X509TrustManager {
    private static final String TAG = "AppTrustManager";

    private X509TrustManager defaultTrustManager;
    private LocalTrustManager selfSignedTrustManager;

    public AppTrustManager(Context context) throws Exception{
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the system's default trust store.
        factory.init((KeyStore) null);
        TrustManager[] trustManagers = factory.getTrustManagers();
        boolean defaultInitialized = false;
        for (int i = 0; i < trustManagers.length; i ++){
            if (trustManagers[i] instanceof X509TrustManager) {
                defaultTrustManager = (X509TrustManager) factory.getTrustManagers()[i];
                defaultInitialized = true;
                break;
            }
        }
        selfSignedTrustManager = new LocalTrustManager(context);

        // All three overrides call defaultTrustManager, so construction fails when the factory
        // offered no X509TrustManager.
        if(!defaultInitialized)
            throw new Exception("Could not initialize default trust manager");

    }


    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        defaultTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            defaultTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException e){
            // The default manager's exception is discarded here; only the local manager's outcome
            // counts.
            selfSignedTrustManager.checkServerTrusted(chain, authType);
       }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return defaultTrustManager.getAcceptedIssuers();
    }

}
