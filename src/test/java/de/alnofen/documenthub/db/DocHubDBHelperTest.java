/*
 * Checks two DocHubDBHelper tasks against Robolectric's SQLite database. The save-server task
 * inserts or updates a row and broadcasts the outcome. The check-server task adds a demo entry
 * only when the server table is empty. Tasks are run synchronously with run(), and the main looper
 * is idled so their broadcasts arrive before the asserts.
 */
package de.alnofen.documenthub.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import de.alnofen.documenthub.TestServer;
import de.alnofen.documenthub.db.DocHubContract.WebServer;
import de.alnofen.documenthub.xml.Server;

@RunWith(RobolectricTestRunner.class)
public class DocHubDBHelperTest {
    private Context context;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = DocHubDBHelper.getInstance(context).getWritableDatabase();
    }

    @Test
    public void saveTaskInsertsOrUpdatesAndAnswersTheEditDialog() {
        // The list fills with the save broadcasts sent after this point.
        List<Intent> saved = TestServer.broadcasts(context, WebServer.getSaveAction());
        Server server = new Server(context);
        server.name = "Office";
        server.webServer = "http://127.0.0.1:1";
        server.user = "anna";
        server.setPassword("secret".toCharArray());
        server.pwdRequired = true;

        // Runs an insert, then an update (true) under a new name, then a second insert with the id
        // 4101 that is already taken.
        DocHubDBHelper.getSaveServerTask(false, 4101, server, context).run();
        server.name = "Office 2";
        DocHubDBHelper.getSaveServerTask(true, 4101, server, context).run();
        DocHubDBHelper.getSaveServerTask(false, 4101, server, context).run();
        // Delivers the broadcasts the tasks posted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, saved.size());
        Intent added = saved.get(0);
        assertEquals(4101, added.getIntExtra("ID", 0));
        assertEquals(200, added.getIntExtra("STATUS", 0));
        assertEquals("Office", added.getStringExtra("name"));
        assertTrue(added.getBooleanExtra("required", false));
        assertEquals(200, saved.get(1).getIntExtra("STATUS", 0));
        // The failed insert reports status 0 instead of 200.
        assertEquals("an id that is taken", 0, saved.get(2).getIntExtra("STATUS", -1));
        List<Server> rows = servers("_id = 4101");
        assertEquals(1, rows.size());
        assertEquals("Office 2", rows.get(0).name);
        // The password read back from the row equals the one saved.
        assertEquals("secret", new String(rows.get(0).getPassword()));
        assertTrue(rows.get(0).pwdRequired);
        // Two data-change notifications, one for the insert and one for the update; the failed
        // insert adds none.
        assertEquals(2, shadowOf(new BackupManager(context)).getDataChangedCount());
    }

    @Test
    public void checkTaskAddsTheDemoServerToAnEmptyListOnly() {
        // Starts from an empty table and then adds one entry of its own.
        db.delete("server", null, null);
        Server mine = new Server(context);
        mine.id = 4103;
        mine.name = "Mine";
        DocHubDBHelper.insertServer(db, mine);
        List<Intent> saved = TestServer.broadcasts(context, WebServer.getSaveAction());

        // With Mine present, the check adds nothing. After the table is cleared, the second run
        // adds the demo entry.
        DocHubDBHelper.getCheckServerTask(context).run();
        assertEquals(1, servers(null).size());
        db.delete("server", null, null);
        DocHubDBHelper.getCheckServerTask(context).run();
        shadowOf(Looper.getMainLooper()).idle();

        // Only the second run broadcasts.
        assertEquals(1, saved.size());
        List<Server> rows = servers(null);
        assertEquals(1, rows.size());
        Server demo = rows.get(0);
        // The broadcast carries the id of the demo row that was created.
        assertEquals(saved.get(0).getIntExtra("SERVER_ID", 0), demo.id);
        assertEquals("Demo server", demo.name);
        assertEquals("http://localhost:8088", demo.webServer);
        assertEquals("demo", demo.user);
        assertEquals("demo", new String(demo.getPassword()));
    }

    private List<Server> servers(String where) {
        List<Server> rows = new ArrayList<>();
        // Reads every row when where is null.
        try (Cursor c = db.query("server", WebServer.PROJECTION, where, null, null, null, null)) {
            while (c.moveToNext()) {
                rows.add(new Server(c, context));
            }
        }
        return rows;
    }
}
