/*
 * Robolectric tests that drive CommFragment's share-list and folder-list requests against a
 * TestServer and then read back what the per-server database holds. Each request broadcasts an
 * Intent, and the status helper waits for the first one and returns its STATUS extra. Call order
 * matters: open must run first, because a folder listing needs the Docs share id that only the
 * share refresh writes into the sharepoints table. The server is started fresh for every test and
 * closed afterwards.
 */
package de.alnofen.documenthub.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import de.alnofen.documenthub.TestServer;
import de.alnofen.documenthub.components.data.CommFragment;
import de.alnofen.documenthub.db.DocHubDBHelper;
import de.alnofen.documenthub.db.FileServerDBHelper;

@RunWith(RobolectricTestRunner.class)
public class RequestsTest {
    private TestServer server;
    private Context context;
    /**
     * JUnit builds a new test instance for every test method, so each test gets its own
     * CommFragment and keeps no session from another test.
     */
    private final CommFragment comm = new CommFragment();

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        // The name on the server carries the ^2f form; the first test expects it to be stored with
        // the display name a/b.txt.
        server.put("Docs/a^2fb.txt", "slash".getBytes(StandardCharsets.UTF_8));
        server.put("Docs/Reports/q1.pdf", "quarter".getBytes(StandardCharsets.UTF_8));
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void listStoresTheFolderAsTheAppShowsIt() throws Exception {
        // Each test uses a different server id, and so a different database from
        // FileServerDBHelper.
        int share = open(4302);

        // A dirId of -1 with path "/" lists the share root; rows stored from that listing are
        // expected to have a null parent.
        assertEquals(200, list(4302, share, -1, "/"));
        // Three columns are joined into one string so one query checks them together: the display
        // name, the size 5 (the byte length of "slash"), and the first file-mode character, '-'
        // for a plain file.
        assertEquals("a/b.txt|5|-", query("select dname || '|' || size || '|' || substr(fmode, 1, 1) from files where name = 'a^2fb.txt' and parent is null", 4302));
        // The row whose fmode starts with 'd' is the Reports folder; its _id becomes the dirId for
        // the next listing.
        long reports = Long.parseLong(query("select _id from files where name = 'Reports' and fmode like 'd%'", 4302));
        assertEquals(200, list(4302, share, reports, "/Reports"));
        // Size 7 is the byte length of "quarter"; the stored path is the parent folder without its
        // leading slash.
        assertEquals("Reports|7", query("select path || '|' || size from files where name = 'q1.pdf' and parent = " + reports, 4302));
        // The file must go first, because Files.delete fails on a folder that is not empty; once
        // the folder is gone, the same listing must report 404.
        Files.delete(new File(server.root, "Docs/Reports/q1.pdf").toPath());
        Files.delete(new File(server.root, "Docs/Reports").toPath());
        assertEquals(404, list(4302, share, reports, "/Reports"));
    }

    @Test
    public void expiredSessionLogsInAgain() throws Exception {
        int share = open(4305);
        // The session id is taken before the server drops its sessions, so it can be compared with
        // the one in use after the next request.
        String session = comm.getWSContext(4305).getSessionId();
        server.put(".expire", new byte[0]);

        // The listing is still expected to succeed, because the request logs in again by itself
        // after the server rejects the old session.
        assertEquals(200, list(4305, share, -1, "/"));
        assertNotEquals(session, comm.getWSContext(4305).getSessionId());
        // A count of exactly 1 means the listing repeated after the new login stored no duplicate
        // row.
        assertEquals("1", query("select count(*) from files where name = 'a^2fb.txt'", 4305));
    }

    /** Selects a fresh server entry, loads its share list and returns the id of share Docs. */
    private int open(int serverId) {
        server.addServer(context, serverId, "Office", TestServer.PASSWORD);
        comm.setSelectedServer(serverId, context, "app");
        // The share refresh must succeed before the sharepoints table can be queried for the Docs
        // id.
        assertEquals(200, refresh(serverId));
        return Integer.parseInt(query("select _id from sharepoints where name = 'Docs'", serverId));
    }

    private int refresh(int serverId) {
        return status(SharepointsRequest.ACTION_CMD, () -> comm.updateSharepoints(serverId));
    }

    private int list(int serverId, int share, long dirId, String path) {
        return status(DirectoryRequest.ACTION_CMD, () -> comm.updateDirectory(serverId, share, dirId, "Docs", path));
    }

    /**
     * The broadcast list is obtained before the request runs, so an answer that arrives quickly is
     * already collected; the -1 default marks an answer without a status.
     */
    private int status(String action, Runnable request) {
        List<Intent> answers = TestServer.broadcasts(context, action);
        request.run();
        TestServer.waitUntil(action, () -> !answers.isEmpty());
        return answers.get(0).getIntExtra(BaseRequest.STATUS, -1);
    }

    /** The first column of the first row, from the main database or a server's database. */
    private String query(String sql, Integer serverId) {
        // A null serverId selects the main DocHubDBHelper database; the tests here always pass a
        // server id. The result is null when no row matches, and the cursor is closed by
        // try-with-resources.
        SQLiteDatabase db = serverId == null ? DocHubDBHelper.getInstance(context).getReadableDatabase()
                : FileServerDBHelper.getInstance(context, serverId).getReadableDatabase();
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
