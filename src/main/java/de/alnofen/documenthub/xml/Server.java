/*
 * Holds one server's settings, read from a server row or built for the demo server; DocHubDBHelper
 * stores them and the backup agent serializes them. The password exists only encrypted in
 * encPassword. setPassword and getPassword share one static key and IV, which initCipherParams
 * loads from the app preferences or creates there on first use, so every instance and every stored
 * row uses the same parameters. updateLoginState writes a row's wrong-credentials flag directly
 * and announces the change by local broadcast.
 */
package de.alnofen.documenthub.xml;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.db.DocHubContract;
import de.alnofen.documenthub.db.DocHubDBHelper;
import de.alnofen.documenthub.util.Converter;
import de.alnofen.documenthub.util.Crypto;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * One row of the server table. Serialized by the backup agent, so it holds no Android objects
 * except the transient context.
 */
public class Server implements Serializable {
    /**
     * Fixed, so deserialization does not depend on a computed version id.
     */
    private static final long serialVersionUID = 1L;
    private static final String TAG = Server.class.getSimpleName();

    /**
     * Fixed id of the demo server; 0 is taken by the received files in FileProvider URIs.
     */
    private static final int DEMO_SERVER_ID = 1;

    /**
     * Preferences file holding the hex-encoded key and IV under the two keys below.
     */
    private static final String PREFS = "preferences";
    private static final String PREF_PWD_KEY = "PWD_KEY";
    private static final String PREF_PWD_IV = "PWD_IV";

    /**
     * Cached for the process after the first initCipherParams call and shared by all instances;
     * set only under that method's lock.
     */
    private static SecretKey sKey;
    private static IvParameterSpec sIv;

    public int id;
    public String name;
    public String webServer;
    public String fileServer;
    public String user;
    /**
     * Ciphertext from setPassword, stored in the pwd column; null means no password.
     */
    public byte[] encPassword;
    public boolean pwdRequired;
    public int extDeviceIdx;
    public Date lastSync;
    public boolean wrongUserOrPassword;

    /**
     * Transient, so it is null in a deserialized Server; only the password methods use it.
     */
    private transient Context mAppContext;

    public Server(Context context) {
        mAppContext = context.getApplicationContext();
    }

    public Server(Cursor cursor, Context context) {
        this(context);
        // The cursor must be on a row that has every column read here; getColumnIndexOrThrow
        // throws IllegalArgumentException when one is missing.
        id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        webServer = cursor.getString(cursor.getColumnIndexOrThrow("webserver"));
        fileServer = cursor.getString(cursor.getColumnIndexOrThrow("fileserver"));
        user = cursor.getString(cursor.getColumnIndexOrThrow("user"));
        encPassword = cursor.getBlob(cursor.getColumnIndexOrThrow("pwd"));
        pwdRequired = cursor.getInt(cursor.getColumnIndexOrThrow("required")) != 0;
        // NULL reads as 0 for both: internal storage, credentials not flagged.
        extDeviceIdx = cursor.getInt(cursor.getColumnIndexOrThrow("extdevice"));
        wrongUserOrPassword = cursor.getInt(cursor.getColumnIndexOrThrow("wronguserpwd")) != 0;
        int i = cursor.getColumnIndexOrThrow("lastsync");
        lastSync = cursor.isNull(i) ? null : Converter.getDateFromSQLDateTime(Converter.getDateFormatterUTC(), cursor.getString(i));
    }

    /**
     * Encrypts with this install's fixed key and IV, so the same text always gives the same bytes
     * and password checks can compare them. The char array is cleared; null clears the password.
     */
    public void setPassword(char[] pwd) {
        if (pwd == null) {
            encPassword = null;
            return;
        }
        // The clear bytes are wiped in the finally block whether or not encryption succeeds.
        byte[] clear = Converter.toBytes(pwd);
        try {
            initCipherParams(mAppContext);
            encPassword = Crypto.encryptMsg(clear, sKey, sIv);
        } catch (Exception e) {
            // Rethrown unchecked, so the caller cannot miss it; encPassword then keeps its
            // previous value.
            throw new IllegalStateException("password encryption failed", e);
        } finally {
            Arrays.fill(clear, (byte) 0);
        }
    }

    /**
     * Returns a new array with the clear password on every call, so the caller may wipe it. No
     * stored password, or one that cannot be decrypted here (e.g. a key from another install),
     * gives an empty password.
     */
    public byte[] getPassword() {
        if (encPassword == null) {
            // Empty rather than null, so callers can always measure and wipe the result.
            return new byte[0];
        }
        try {
            initCipherParams(mAppContext);
            return Crypto.decryptMsg(encPassword, sKey, sIv);
        } catch (Exception e) {
            Log.d(TAG, "password decryption failed", e);
            return new byte[0];
        }
    }

    /**
     * Key and IV are created once per install and kept in the app's preferences.
     */
    private static synchronized void initCipherParams(Context context) {
        // The check runs inside the lock, so concurrent first calls create only one key and IV
        // pair.
        if (sKey != null && sIv != null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = prefs.getString(PREF_PWD_KEY, null);
        String iv = prefs.getString(PREF_PWD_IV, null);
        // When either value is missing, both are replaced; passwords encrypted with the old pair
        // then fail to decrypt, and getPassword returns empty for them.
        if (key == null || iv == null) {
            try {
                key = Converter.byteArrayToHex(Crypto.generateKey().getEncoded());
            } catch (Exception e) {
                throw new IllegalStateException("no key generator", e);
            }
            iv = Converter.byteArrayToHex(Crypto.getRandomIv());
            // commit writes synchronously, so the pair is stored before any password is encrypted
            // with it.
            prefs.edit().putString(PREF_PWD_KEY, key).putString(PREF_PWD_IV, iv).commit();
        }
        // Decoded from hex on the first call of the process, even right after creation, so the
        // cached objects always match what is stored.
        sKey = Crypto.getSecretKeyFromByteArray(Converter.hexToByteArray(key));
        sIv = new IvParameterSpec(Converter.hexToByteArray(iv));
    }

    public static Server getDemoServer(Context context) {
        Server server = new Server(context);
        server.id = DEMO_SERVER_ID;
        server.name = context.getString(R.string.demo_server_name);
        server.webServer = context.getString(R.string.demo_server_url);
        // the same value the edit form uses for a blank file server
        server.fileServer = context.getString(R.string.serveredit_dlg_localhost_hint);
        server.user = context.getString(R.string.demo_server_user);
        // Encrypted with this install's key, so the demo row stores its password in the same form
        // as one the user enters.
        server.setPassword(context.getString(R.string.demo_server_pwd).toCharArray());
        server.pwdRequired = false;
        server.extDeviceIdx = 0;
        return server;
    }

    /**
     * Stores the wrong user/password flag of a server and tells the server list about it.
     */
    public static void updateLoginState(Context context, int serverId, boolean wrong) {
        // Runs on the caller's thread, unlike the DocHubDBHelper tasks.
        Context appContext = context.getApplicationContext();
        SQLiteDatabase db = DocHubDBHelper.getInstance(appContext).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("wronguserpwd", wrong);
        db.update("server", values, "_id = ?", new String[]{String.valueOf(serverId)});

        // The broadcast goes out even when no row matched serverId.
        Intent intent = new Intent(DocHubContract.WebServer.getWrongUserOrPwd());
        intent.putExtra("SERVER_ID", serverId);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }
}
