package de.alnofen.documenthub.net;

import java.security.cert.CertificateException;

/**
 * LocalTrustManager throws this when a server certificate is not a lone self-signed one, is not
 * yet approved, or fails verification.
 */
public class SelfSignedCertificateException extends CertificateException {
    public SelfSignedCertificateException(String msg) {
        super(msg);
    }

    public SelfSignedCertificateException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
