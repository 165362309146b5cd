/*
 * Runs MainActivity under Robolectric against a fresh TestServer and checks the server list dialog
 * and the ServerEditDialog activity that the list starts. It also checks what adding, switching,
 * editing, deleting, verifying a password or emptying the preview cache leaves behind in the
 * database, the files, the "preferences" file and the views. Each test adds servers with fixed
 * ids, selects one and then calls start. openList and openEditor must come after start because
 * they read the activity held in main. returnFrom must follow openEditor because it hands back the
 * Intent that openEditor stored in started. The row, address and editButton helpers find a row by
 * its displayed name, so names must be unique within one test.
 */
package de.alnofen.documenthub.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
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
import java.nio.file.Files;
import java.util.List;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.TestServer;
import de.alnofen.documenthub.db.DocHubDBHelper;
import de.alnofen.documenthub.db.FileServerDBHelper;
import de.alnofen.documenthub.net.SharepointsRequest;
import de.alnofen.documenthub.util.FileSizeFormatter;

/**
 * The server list as MainActivity opens it, and ServerEditDialog as the list starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
    /**
     * A new server is started in setUp and closed in tearDown, so no test sees another test's
     * files.
     */
    private TestServer server;
    private Context context;
    private ActivityController<MainActivity> main;
    /**
     * The Intent that MainActivity last started for the editor. openEditor sets it, returnFrom
     * passes it back with the result, and the add test reads the new server's id from it.
     */
    private Intent started;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        // Every test's server holds this one file in Docs.
        server.put("Docs/a.txt", "alpha".getBytes(StandardCharsets.UTF_8));
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void choosingARowShowsThatServersOverview() {
        // Archive is made the current server, so choosing Office in the list must switch the
        // overview to another server.
        TestServer.select(context, server.addServer(context, 5201, "Archive 5201", TestServer.PASSWORD));
        server.addServer(context, 5202, "Office 5202", TestServer.PASSWORD);
        start();

        ListView list = openList();
        // The item is clicked by position, with no row view, at the index of Office's row.
        list.performItemClick(null, row(list, "Office 5202"), 0);

        TestServer.waitUntil("Office's overview", () -> "Office 5202".equals(main.get().getTitle().toString()));
        TestServer.waitUntil("Office's shares", () -> shares() > 6);
        // The chosen id is kept under SERVER_ID in the "preferences" file; the default 0 would
        // fail the check if nothing had been stored.
        assertEquals(5202, context.getSharedPreferences("preferences", 0).getInt("SERVER_ID", 0));
    }

    @Test
    public void addedServerIsTestedSavedAndListed() {
        TestServer.select(context, server.addServer(context, 5203, "Archive 5203", TestServer.PASSWORD));
        start();
        ListView list = openList();
        // The add button is looked up from the list's root view, which is in the dialog's window
        // rather than in MainActivity's layout.
        ServerEditDialog editor = openEditor(list.getRootView().findViewById(R.id.serverAddButtonListener));
        View save = editor.findViewById(R.id.serveredit_save_button);
        type(editor, R.id.serverform_webserver, server.url());
        type(editor, R.id.serverform_user, TestServer.USER);
        type(editor, R.id.serverform_pwd, TestServer.PASSWORD);
        assertFalse(save.isEnabled()); // no name yet
        // Once the name is typed, the save button is enabled. Turning the required switch off on a
        // new entry saves without a password check, so the test goes straight to returnFrom.
        type(editor, R.id.serverform_name, "Office 5203");
        ((Switch) editor.findViewById(R.id.serverform_req_pwd)).setChecked(false);
        click(save);
        returnFrom(editor);

        // The id comes from the Intent that started the editor, so the add button already passes
        // the new row's id in "_id".
        int id = started.getIntExtra("_id", 0);
        // Joining two columns as "user|required" checks both in one query; required is 0 because
        // the switch was turned off.
        assertEquals(TestServer.USER + "|0", query("select user || '|' || required from server where _id = " + id));
        TestServer.waitUntil("Office's shares", () -> shares() > 6);
        assertEquals("Office 5203", main.get().getTitle().toString());
        // The list dialog is still open behind the editor, and its adapter has to pick up the new
        // row.
        TestServer.waitUntil("the listed server", () -> row(list, "Office 5203") >= 0);
    }

    @Test
    public void editedAddressIsTestedAndRequiredPasswordIsVerifiedBeforeItIsSwitchedOff() {
        TestServer.select(context, server.addServer(context, 5204, "Archive 5204", TestServer.PASSWORD));
        server.addServer(context, 5205, "Office 5205", TestServer.PASSWORD);
        // Office is marked as requiring a password directly in the database, so turning the switch
        // off in the editor must ask for the password.
        DocHubDBHelper.getInstance(context).getWritableDatabase().execSQL("update server set required = 1 where _id = 5205");
        // Collects the ACTION_CMD broadcasts sent from here on; at the end they are filtered for
        // connection tests of server 5205.
        List<Intent> tests = TestServer.broadcasts(context, SharepointsRequest.ACTION_CMD);
        start();
        ServerEditDialog editor = openEditor(editButton(openList(), "Office 5205"));
        type(editor, R.id.serverform_webserver, "127.0.0.1:" + server.port);
        ((Switch) editor.findViewById(R.id.serverform_req_pwd)).setChecked(false);
        // With the required switch turned off, saving does not close the editor; it shows
        // VerifyPwdDialog first.
        click(editor.findViewById(R.id.serveredit_save_button));

        AlertDialog verify = verifyPwdDialog(editor);
        ((EditText) verify.findViewById(R.id.authentication_pwd)).setText("wrong");
        verify.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After a wrong password the dialog is still showing, its field carries the
        // invalid-password error, and required is still 1, so nothing has been saved yet.
        verify = verifyPwdDialog(editor);
        EditText pwd = verify.findViewById(R.id.authentication_pwd);
        assertEquals(context.getString(R.string.errormsg_invalid_pwd), String.valueOf(pwd.getError()));
        assertEquals("1", query("select required from server where _id = 5205"));
        pwd.setText(TestServer.PASSWORD);
        verify.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        returnFrom(editor);

        assertEquals("127.0.0.1:" + server.port + "|0", query("select webserver || '|' || required from server where _id = 5205"));
        // Exactly one TEST_CONN request for 5205 was sent: the changed address is tested once, not
        // again when the password is verified.
        assertEquals(1, tests.stream().filter(i -> i.getBooleanExtra("TEST_CONN", false)
                && i.getIntExtra("SERVER_ID", 0) == 5205).count());
    }

    @Test
    public void deletedServerLosesItsRowFoldersAndDatabase() throws Exception {
        TestServer.select(context, server.addServer(context, 5206, "Archive 5206", TestServer.PASSWORD));
        server.addServer(context, 5207, "Office 5207", TestServer.PASSWORD);
        start();
        // Waits until the overview has loaded Archive's shares before the test touches Archive's
        // download folder.
        TestServer.waitUntil("Archive's shares", () -> shares() > 6);
        FileServerDBHelper files = FileServerDBHelper.getInstance(context, 5206);
        File download = new File(files.getDownloadDir(), "1");
        // A 10-byte file named "1" in the download folder means the delete has to remove a folder
        // that is not empty.
        Files.write(download.toPath(), new byte[10]);
        ListView list = openList();
        ServerEditDialog editor = openEditor(editButton(list, "Archive 5206"));

        // Deleting asks for confirmation in an AlertDialog; the latest one is confirmed with its
        // positive button.
        shadowOf(editor).clickMenuItem(R.id.action_delete_server);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        returnFrom(editor);

        assertEquals("0", query("select count(*) from server where _id = 5206"));
        // The download folder (the written file's parent), the preview folder and the
        // fileserver5206.sqlite database must all be gone.
        assertFalse(download.getParentFile().exists());
        assertFalse(files.getPreviewFileDir().exists());
        assertFalse(context.getDatabasePath("fileserver5206.sqlite").exists());
        // Deleting the selected server stores 0 under SERVER_ID. The default -1 tells a stored 0
        // apart from a missing key.
        assertEquals(0, context.getSharedPreferences("preferences", 0).getInt("SERVER_ID", -1));
        TestServer.waitUntil("the row gone", () -> row(list, "Archive 5206") == -1);
        assertTrue(row(list, "Office 5207") >= 0);
    }

    @Test
    public void emptiedPreviewCacheShowsNoSize() throws Exception {
        TestServer.select(context, server.addServer(context, 5208, "Archive 5208", TestServer.PASSWORD));
        start();
        TestServer.waitUntil("Archive's shares", () -> shares() > 6);
        FileServerDBHelper files = FileServerDBHelper.getInstance(context, 5208);
        // Two preview rows with files of 1024 and 2048 bytes: 1024 + 2048 = 3072 bytes is the
        // cache size the editor has to show.
        for (int i = 1; i <= 2; i++) {
            files.getWritableDatabase().execSQL("insert into previews (_id, fileid, width, height) values (" + i + ", 1, 10, 10)");
            Files.write(new File(files.getPreviewFileDir(), String.valueOf(i)).toPath(), new byte[1024 * i]);
        }
        ServerEditDialog editor = openEditor(editButton(openList(), "Archive 5208"));
        TextView size = editor.findViewById(R.id.textViewCacheSize);
        // The size text is filled in after the editor opens, so the test polls until it is not
        // empty.
        TestServer.waitUntil("the cache size", () -> size.getText().length() > 0);
        assertEquals(context.getString(R.string.serveredit_dlg_cache_size, new FileSizeFormatter().getSizeStr(3072)),
                size.getText().toString());

        // Emptying the cache clears the size text, the preview folder and the previews table.
        shadowOf(editor).clickMenuItem(R.id.action_delete_prev);

        TestServer.waitUntil("the emptied cache", () -> size.getText().length() == 0);
        assertEquals(0, files.getPreviewFileDir().list().length);
        assertEquals(0, DatabaseUtils.queryNumEntries(files.getReadableDatabase(), "previews"));
    }

    @Test
    public void wrongPasswordIsFlaggedInListAndOverviewUntilAGoodLogin() {
        // Archive is stored with the password "wrong", so its login fails, while Office has the
        // right one.
        TestServer.select(context, server.addServer(context, 5209, "Archive 5209", "wrong"));
        server.addServer(context, 5210, "Office 5210", TestServer.PASSWORD);
        start();
        View warning = main.get().findViewById(R.id.wrongUserTxt);
        TestServer.waitUntil("the overview's warning", () -> warning.getVisibility() == View.VISIBLE);
        ListView list = openList();
        // The address line of a server with a failed login shows the error message in red; a
        // working server shows "url / localhost".
        assertEquals(context.getString(R.string.errormsg_wrong_user_pwd), address(list, "Archive 5209").getText().toString());
        assertEquals(Color.RED, address(list, "Archive 5209").getCurrentTextColor());
        assertEquals(server.url() + " / localhost", address(list, "Office 5210").getText().toString());

        ServerEditDialog editor = openEditor(editButton(list, "Archive 5209"));
        // Only the password changes. The required switch is not touched, so saving does not ask
        // for the password first.
        type(editor, R.id.serverform_pwd, TestServer.PASSWORD);
        click(editor.findViewById(R.id.serveredit_save_button));
        returnFrom(editor);

        View newWarning = main.get().findViewById(R.id.wrongUserTxt);
        TestServer.waitUntil("the shares", () -> shares() > 6);
        TestServer.waitUntil("the warning cleared", () -> newWarning.getVisibility() == View.GONE);
        TestServer.waitUntil("the list's flag cleared",
                () -> (server.url() + " / localhost").equals(address(list, "Archive 5209").getText().toString()));
    }

    private void start() {
        // setup() takes the activity through create, start and resume, so its views exist when the
        // test continues.
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Opens the server list from the menu and waits for its rows. */
    private ListView openList() {
        // The menu item shows ServerSelectionDialog as a fragment. Idling the main looper runs the
        // pending fragment transaction so findFragmentByTag can see it.
        shadowOf(main.get()).clickMenuItem(R.id.action_select_server);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ServerSelectionDialog dialog = (ServerSelectionDialog) main.get().getFragmentManager()
                .findFragmentByTag("ServerSelectionDialog");
        ListView list = dialog.getDialog().findViewById(R.id.serverListView);
        // Returns only after the adapter is set and holds at least one row.
        TestServer.waitUntil("the server list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** The row of the server with that name as the list shows it, -1 if there is none. */
    private static int row(ListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Builds every row view with getView(i, null, list) and compares its name text, so it
            // works even for rows that are not laid out on screen; the first match wins.
            if (name.equals(((TextView) adapter.getView(i, null, list).findViewById(R.id.webServerNameTextView)).getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    private static TextView address(ListView list, String name) {
        // Callers must pass a name that is listed, because row's -1 is handed to getView
        // unchecked.
        return list.getAdapter().getView(row(list, name), null, list).findViewById(R.id.webServerFileServerTextView);
    }

    private static View editButton(ListView list, String name) {
        return list.getAdapter().getView(row(list, name), null, list).findViewById(R.id.webServerEditButton);
    }

    /** Clicks the button that starts ServerEditDialog and builds the started activity. */
    private ServerEditDialog openEditor(View button) {
        button.performClick();
        // Robolectric records the started Intent instead of launching it. MainActivity is then
        // paused and the editor is built from that same Intent, so it sees the same extras.
        started = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        return Robolectric.buildActivity(ServerEditDialog.class, started).setup().get();
    }

    /** Waits until the editor closes and hands its result back to MainActivity. */
    private void returnFrom(ServerEditDialog editor) {
        // Polls until the editor finishes and requires RESULT_OK. It then delivers the editor's
        // result Intent to MainActivity, resumes it and idles the looper so the work triggered by
        // the result runs.
        TestServer.waitUntil("the editor to close", editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        shadowOf(main.get()).receiveResult(started, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        main.resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static AlertDialog verifyPwdDialog(ServerEditDialog editor) {
        // Idles first, so a VerifyPwdDialog that was just committed is attached before the lookup
        // and the isShowing check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        VerifyPwdDialog dialog = (VerifyPwdDialog) editor.getFragmentManager().findFragmentByTag("VerifyPwdDialog");
        assertTrue(dialog.getDialog().isShowing());
        return (AlertDialog) dialog.getDialog();
    }

    private static void click(View view) {
        // checkedPerformClick fails the test if the view is not shown or not enabled, where
        // performClick would click a disabled save button without complaint.
        shadowOf(view).checkedPerformClick();
    }

    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    private int shares() {
        ListView list = main.get().findViewById(R.id.listViewOverview);
        // Returns 0 while the overview list or its adapter does not exist yet, so waitUntil can
        // poll before the overview is built.
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private String query(String sql) {
        // Returns the first column of the first row as a string. stringForQuery throws when the
        // query yields no row, which is why the delete check counts rows instead.
        return DatabaseUtils.stringForQuery(DocHubDBHelper.getInstance(context).getReadableDatabase(), sql, null);
    }
}
