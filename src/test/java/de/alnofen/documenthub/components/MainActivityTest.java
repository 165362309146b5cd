/*
 * Tests MainActivity's start-up and menus against a TestServer holding two shares, Docs and
 * Photos, each with one file. The tests cover picking a server from the selection dialog, the
 * overview of shares and local folders with its refresh, and the About and Help screens. Each test
 * adds its own server id, builds the activity with Robolectric and polls with waitUntil, because
 * shares load in the background. List contents are compared as strings built by names(), with each
 * entry enclosed in '|'.
 */
package de.alnofen.documenthub.components;

import static de.alnofen.documenthub.TestServer.click;
import static de.alnofen.documenthub.TestServer.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.nio.charset.StandardCharsets;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.TestServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private TestServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        server.put("Docs/a.txt", "alpha".getBytes(StandardCharsets.UTF_8));
        server.put("Photos/b.txt", "beta".getBytes(StandardCharsets.UTF_8));
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Job 1: with no server selected the server list shows; choosing one shows its overview. */
    @Test
    public void startWithoutServerShowsServerListAndChosenServersShares() {
        server.addServer(context, 5101, "Lab 5101", TestServer.PASSWORD);
        server.addServer(context, 5102, "Home 5102", TestServer.PASSWORD);

        // No server is selected, so setup leaves the ServerSelectionDialog shown under its class's
        // simple name.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        DialogFragment dialog = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag(ServerSelectionDialog.class.getSimpleName());
        ListView servers = dialog.getDialog().findViewById(R.id.serverListView);
        // the app's database helper outlives a test, so other tests' servers may be listed too
        TestServer.waitUntil("the servers", () -> names(servers).contains("|Home 5102|") && names(servers).contains("|Lab 5101|"));
        // Clicking the row makes the activity load that server's overview.
        click(servers, "Home 5102");

        TestServer.waitUntil("the shares", () -> names(activity.findViewById(R.id.listViewOverview)).contains("|Photos|"));
        assertEquals("Home 5102", activity.getTitle().toString());
        // The choice is stored under SERVER_ID in the preferences file named preferences.
        assertEquals(5102, context.getSharedPreferences("preferences", 0).getInt("SERVER_ID", 0));
    }

    /** Job 4: the overview lists the shares and local folders; refresh picks up a new share. */
    @Test
    public void overviewShowsSharesAndLocalFoldersAndRefreshes() throws Exception {
        TestServer.select(context, server.addServer(context, 5103, "Office", TestServer.PASSWORD));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ListView list = activity.findViewById(R.id.listViewOverview);
        TestServer.waitUntil("the shares", () -> list.getAdapter() != null && list.getAdapter().getCount() > 6);
        // The overview starts with a Shares heading, lists the shares by name and ends with the
        // fixed local entries.
        assertEquals("|Shares|Docs|Photos|Local files|Favourites|Downloads|Uploads|Received files|", names(list));

        // Music is created on the server only after the first listing, so it can appear only
        // through the refresh.
        server.put("Music/c.txt", "gamma".getBytes(StandardCharsets.UTF_8));
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        TestServer.waitUntil("the new share", () -> names(list).contains("|Music|"));
        // The new share is placed alphabetically between Docs and Photos.
        assertEquals("|Shares|Docs|Music|Photos|Local files|Favourites|Downloads|Uploads|Received files|", names(list));
    }

    /** Job 17: About shows the version and app id, which can be copied; Help opens the help page. */
    @Test
    public void aboutShowsVersionAndAppIdAndHelpOpens() {
        TestServer.select(context, server.addServer(context, 5104, "Office", TestServer.PASSWORD));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The id stored under APP_ID is the value the About screen must show and copy.
        String appId = context.getSharedPreferences("preferences", 0).getString("APP_ID", null);

        shadowOf(activity).clickMenuItem(R.id.action_about);
        TestServer.waitUntil("about", () -> activity.findViewById(R.id.aboutIdTextView) != null);
        assertEquals("Version 2.2.4 (23)", ((TextView) activity.findViewById(R.id.aboutVersionTextView)).getText().toString());
        TextView id = activity.findViewById(R.id.aboutIdTextView);
        assertEquals("App ID: " + appId, id.getText().toString());
        // Tapping the id opens a popup whose copy item puts the id on the clipboard.
        id.performClick();
        MenuItem copy = ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_copy_id);
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(copy);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(appId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_help);
        TestServer.waitUntil("help", () -> activity.getFragmentManager().findFragmentById(R.id.container) instanceof HelpFragment);
        WebView web = ((HelpFragment) activity.getFragmentManager().findFragmentById(R.id.container)).getWebView();
        // Only the URL's prefix is checked, so anything appended to HELP_URL still passes.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(HelpFragment.HELP_URL));
    }
}
