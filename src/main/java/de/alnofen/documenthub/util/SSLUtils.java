package de.alnofen.documenthub.util;

import android.content.Context;

import de.alnofen.documenthub.net.AppTrustManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class SSLUtils {

	public static SSLSocketFactory createSslSocketFactory(Context ctx) throws Exception {
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Null key managers mean no client certificate is offered. A fresh SecureRandom seeds the
		// context.
		sslContext.init(null, new TrustManager[] { new AppTrustManager(ctx) }, new SecureRandom());
		return sslContext.getSocketFactory();
	}

	public static String getDomainName(String serverUrl) throws URISyntaxException {
		URI uri = new URI(serverUrl);
		String domain = uri.getHost();
		if (domain != null && domain.startsWith("www.")) {
			domain = domain.substring(4);
		}
		return domain;
	}
}
