/*
 * Checks TLS host names for the app's connections and reports each failing host once through a
 * local broadcast. Above API level O_MR1 the check uses OkHttp's verifier, and on older levels the
 * platform default captured when the instance was created. Listeners filter on getAction() and
 * read the host from the INVALID_HOST extra.
 */
package de.alnofen.documenthub.net;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.internal.tls.OkHostnameVerifier;

public class WSHostVerifier implements HostnameVerifier {

  private static final String TAG = "WSHostVerifier";
  /**
   * Created lazily by the first getInstance call. Later calls return it whatever context they
   * pass.
   */
  private static HostnameVerifier INSTANCE = null;
  private Context mContext;
  private HostnameVerifier mDefaultVerifier;

  /**
   * Records hosts already reported. Entries are never removed, so each host triggers at most one
   * broadcast while the process lives.
   */
  private static final ConcurrentHashMap<String,String> notified = new ConcurrentHashMap<>();

  private WSHostVerifier(Context context, HostnameVerifier defaultVerifier) {
    mContext = context;
    mDefaultVerifier = defaultVerifier;
  }

  public static HostnameVerifier getInstance(Context ctx) {
    if(INSTANCE == null ) {
      INSTANCE = new WSHostVerifier(ctx, HttpsURLConnection.getDefaultHostnameVerifier());
    }
    return INSTANCE;
  }

  @Override
  public boolean verify(String hostname, SSLSession session) {
    boolean rv;
    // The verifier's answer is returned unchanged. Reporting only adds a side effect.
    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
      rv = OkHostnameVerifier.INSTANCE.verify(hostname, session);
    } else {
      rv = mDefaultVerifier.verify(hostname, session);
    }

    // A check followed by a put: two threads failing on the same new host at the same moment can
    // both send the broadcast.
    if(rv == false && notified.containsKey(hostname) == false) {
      notified.put(hostname,hostname);
      sendErrorNotification(hostname);
    }
    return rv;
  }

  private void sendErrorNotification(String hostname) {

    Intent intent = new Intent(getAction());
    intent.putExtra(INVALID_HOST, hostname);
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

  }

  public static String getAction() {
    return TAG;
  }

  public static final String INVALID_HOST = "INVALID_HOST";
}
