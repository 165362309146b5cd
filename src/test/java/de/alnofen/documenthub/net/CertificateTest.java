/*
 * Exercises HTTPS against a test server using a freshly generated self-signed certificate.
 * startServer runs the JDK keytool to make a PKCS12 keystore for a given CN and SAN, then starts
 * the server on it. One test adds a server through the editor, trusts the certificate and hands
 * the editor's result back to MainActivity. The others open an existing entry whose address is a
 * host the certificate does not name and expect a host name warning after trusting. server is set
 * only in startServer, so every test must call it before tearDown runs.
 */
package de.alnofen.documenthub.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.TestServer;
import de.alnofen.documenthub.components.MainActivity;
import de.alnofen.documenthub.components.ServerEditDialog;
import de.alnofen.documenthub.db.DocHubDBHelper;

/**
 * HTTPS with self-signed certificates, from the server list that MainActivity shows when no server
 * is selected.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificateTest {
    private TestServer server;
    private Context context;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void selfSignedCertificateIsAskedForAndTrusted() throws Exception {
        startServer("localhost", "ip:127.0.0.1");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // With no server selected, MainActivity shows the server list. Its add button starts the
        // editor, captured here as the next started activity.
        serverList().getRootView().findViewById(R.id.serverAddButtonListener).performClick();
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        // The main activity is paused while the editor runs and resumed after it returns its
        // result.
        main.pause();
        ServerEditDialog editor = Robolectric.buildActivity(ServerEditDialog.class, started).setup().get();
        type(editor, R.id.serverform_name, "Secure 5211");
        type(editor, R.id.serverform_webserver, "https://127.0.0.1:" + server.port);
        type(editor, R.id.serverform_user, TestServer.USER);
        type(editor, R.id.serverform_pwd, TestServer.PASSWORD);
        editor.findViewById(R.id.serveredit_save_button).performClick();

        AlertDialog trust = dialog(editor.getFragmentManager(), "TrustCertDlg");
        EditText address = editor.findViewById(R.id.serverform_webserver);
        // Until the certificate is trusted, the address field shows the SSL error.
        assertEquals(context.getString(R.string.errormsg_ssl), String.valueOf(address.getError()));
        trust.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.waitUntil("the editor to close", editor::isFinishing);
        // Hands the editor's result back to MainActivity by hand.
        shadowOf(main.get()).receiveResult(started, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        main.resume();

        TestServer.waitUntil("the shares over HTTPS", () -> overviewRows() > 6);
        // The activity title shows the new server's name.
        assertEquals("Secure 5211", main.get().getTitle().toString());
    }

    @Test
    public void certificateForAnotherHostShowsTheHostNameWarning() throws Exception {
        hostNameWarning("other.example", "127.0.0.1", 5212);
    }

    /**
     * The two warning tests use different host names, per the comment in the test below.
     */
    @Test
    public void certificateForTheDefaultServerHostShowsTheHostNameWarning() throws Exception {
        // another host name than the test above: the warning comes once per host name
        hostNameWarning("webshare.yourdomain.com", "localhost", 5213);
    }

    /** Opens a server at host whose certificate is for cn; the host name warning follows trust. */
    private void hostNameWarning(String cn, String host, int id) throws Exception {
        // The certificate names only cn, while the entry's address uses host, so the name never
        // matches.
        startServer(cn, "dns:" + cn);
        server.addServer(context, id, "Foreign " + id, TestServer.PASSWORD);
        // Replaces the address addServer stored with an https address for host on the server's
        // port.
        DocHubDBHelper.getInstance(context).getWritableDatabase()
                .execSQL("update server set webserver = ? where _id = " + id, new Object[]{"https://" + host + ":" + server.port});
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Collects the replies before the click so none are missed.
        List<Intent> replies = TestServer.broadcasts(context, SharepointsRequest.ACTION_CMD);
        ListView list = serverList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView builds a fresh row just to read the server name, and the matching row is
            // clicked.
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.webServerNameTextView);
            if (("Foreign " + id).equals(name.getText().toString())) {
                list.performItemClick(null, i, 0);
            }
        }

        // The trust dialog comes first; the host name check follows it.
        dialog(main.get().getFragmentManager(), "TrustCertDlg").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        TestServer.waitUntil("the host name warning", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && context.getString(R.string.inv_host_dlg_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        TestServer.waitUntil("the second reply", () -> replies.size() == 2);
        // Even after the certificate is trusted, the second reply still ends as an I/O error.
        assertEquals(BaseRequest.STATUS_IO_ERROR, replies.get(1).getIntExtra(BaseRequest.STATUS, 0));
    }

    /** Starts the replacement server over HTTPS with a new self-signed certificate. */
    private void startServer(String cn, String san) throws Exception {
        File keystore = File.createTempFile("server", ".p12");
        // Removes the empty file createTempFile made, so keytool creates a new keystore at that
        // path rather than finding an existing empty file.
        keystore.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "secret1",
                "-dname", "CN=" + cn, "-ext", "SAN=" + san, "-validity", "2").inheritIO().start();
        // keytool must exit with 0. inheritIO shows its output in the test log.
        assertEquals(0, keytool.waitFor());
        server = TestServer.start(keystore.getPath(), "secret1");
        // One file in Docs, so the server has a share to list.
        server.put("Docs/a.txt", "alpha".getBytes(StandardCharsets.UTF_8));
    }

    /** The server list MainActivity opens when no server is selected. */
    private ListView serverList() {
        DialogFragment dialog = (DialogFragment) main.get().getFragmentManager().findFragmentByTag("ServerSelectionDialog");
        ListView list = dialog.getDialog().findViewById(R.id.serverListView);
        // The list fills asynchronously, so the test waits for at least one row.
        TestServer.waitUntil("the server list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    private static AlertDialog dialog(FragmentManager fm, String tag) {
        TestServer.waitUntil(tag, () -> fm.findFragmentByTag(tag) != null);
        // Waits for the fragment with that tag and returns the AlertDialog it shows.
        return (AlertDialog) ((DialogFragment) fm.findFragmentByTag(tag)).getDialog();
    }

    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    private int overviewRows() {
        ListView list = main.get().findViewById(R.id.listViewOverview);
        // Counts 0 while the overview has no adapter yet.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }
}
