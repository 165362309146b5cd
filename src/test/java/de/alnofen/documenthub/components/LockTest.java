/*
 * Checks that a share of a server flagged as needing its password opens only after the right
 * password is typed into the ServerAuthDialog. A fresh TestServer with one file is started before
 * each test and closed after it. The test registers server 5410, flags it, selects it and builds
 * MainActivity, then opens the first share twice through openShareWith, first with a wrong
 * password and then with the right one.
 */
package de.alnofen.documenthub.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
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
import org.robolectric.shadows.ShadowToast;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.TestServer;
import de.alnofen.documenthub.xml.Server;

@RunWith(RobolectricTestRunner.class)
public class LockTest {
    private TestServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        server.put("Docs/a.txt", "alpha".getBytes());
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void aShareOpensOnlyWithTheServerPasswordWhileLocked() {
        Server entry = server.addServer(context, 5410, "Office", TestServer.PASSWORD);
        // The entry is flagged before it is selected and before the activity is built.
        entry.pwdRequired = true;
        TestServer.select(context, entry);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentManager fm = activity.getFragmentManager();
        ListView shares = activity.findViewById(R.id.listViewOverview);
        // More than 6 overview entries means the shares have loaded alongside the fixed local
        // entries.
        TestServer.waitUntil("the shares", () -> shares.getAdapter() != null && shares.getAdapter().getCount() > 6);

        openShareWith(activity, shares, "wrong");
        // A wrong password shows the invalid-password toast, opens no DirectoryFragment and leaves
        // the activity locked.
        assertEquals(context.getString(R.string.errormsg_invalid_pwd), ShadowToast.getTextOfLatestToast());
        assertNull(fm.findFragmentByTag("DirectoryFragment"));
        assertTrue(activity.isLocked());

        openShareWith(activity, shares, TestServer.PASSWORD);
        TestServer.waitUntil("the share", () -> fm.findFragmentByTag("DirectoryFragment") != null);
        assertFalse(activity.isLocked());
    }

    private static void openShareWith(MainActivity activity, ListView shares, String password) {
        // Position 1 is the first share, below the overview's heading row; the click raises the
        // password dialog.
        shares.performItemClick(null, 1, shares.getItemIdAtPosition(1));
        // The dialog is awaited until it has been created and shows TestServer.USER as the user
        // name.
        TestServer.waitUntil("the password dialog", () -> {
            ServerAuthDialog auth = (ServerAuthDialog) activity.getFragmentManager().findFragmentByTag("ServerAuthDialog");
            return auth != null && auth.getDialog() != null && TestServer.USER.equals(
                    ((TextView) auth.getDialog().findViewById(R.id.authentication_user)).getText().toString());
        });
        AlertDialog dialog = (AlertDialog) ((ServerAuthDialog) activity.getFragmentManager()
                .findFragmentByTag("ServerAuthDialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.authentication_pwd)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both outcomes close the dialog, so the caller checks the result only after it is gone.
        TestServer.waitUntil("the dialog closed", () -> activity.getFragmentManager().findFragmentByTag("ServerAuthDialog") == null);
    }
}
