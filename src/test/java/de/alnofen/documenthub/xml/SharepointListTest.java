/*
 * Robolectric tests of the share list. The server holds a Docs share with a sync file and a Photos
 * share. The refresh helper runs updateSharepoints, waits for the broadcast and reads the
 * sharepoints table into a map keyed by share name. The first test checks the sync entries, the
 * rights, and how a second refresh follows shares that were removed and added. The second test
 * checks that testConnection reports success without creating a per-server database.
 */
package de.alnofen.documenthub.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import de.alnofen.documenthub.TestServer;
import de.alnofen.documenthub.components.data.CommFragment;
import de.alnofen.documenthub.db.FileServerContract;
import de.alnofen.documenthub.db.FileServerDBHelper;
import de.alnofen.documenthub.net.SharepointsRequest;

@RunWith(RobolectricTestRunner.class)
public class SharepointListTest {
    private TestServer server;
    private Context context;
    private final CommFragment comm = new CommFragment();

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        server.put("Docs/a.txt", "alpha".getBytes(StandardCharsets.UTF_8));
        // The sync file has a blank line and a path with leading and trailing slashes; the test
        // expects the list Reports/2024, Contracts/frame.pdf, with the blank line dropped and the
        // slashes stripped.
        server.put("Docs/.synclist", "Reports/2024\n\n/Contracts/frame.pdf/\n".getBytes(StandardCharsets.UTF_8));
        server.put("Photos/b.txt", "beta".getBytes(StandardCharsets.UTF_8));
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void refreshKeepsTheShareTableInLineWithTheServer() throws Exception {
        server.addServer(context, 4201, "Office", TestServer.PASSWORD);
        // The server has to be selected in CommFragment before updateSharepoints is asked for its
        // id.
        comm.setSelectedServer(4201, context, "app");

        TreeMap<String, Sharepoint> shares = refresh(4201);
        assertEquals(Set.of("Docs", "Photos"), shares.keySet());
        Sharepoint docs = shares.get("Docs");
        assertEquals(Arrays.asList("Reports/2024", "Contracts/frame.pdf"), docs.syncList);
        // The Docs share is expected to allow download, preview, upload and search alike.
        int rights = docs.getRights();
        assertTrue(Sharepoint.allowDownload(rights) && Sharepoint.allowPreview(rights)
                && Sharepoint.allowUpload(rights) && Sharepoint.allowSearch(rights));
        assertTrue(shares.get("Photos").syncList.isEmpty());

        // The file goes first because Files.delete fails on a folder that is not empty; the new
        // empty Archive folder is expected to appear as a share.
        Files.delete(new File(server.root, "Photos/b.txt").toPath());
        Files.delete(new File(server.root, "Photos").toPath());
        new File(server.root, "Archive").mkdir();
        TreeMap<String, Sharepoint> after = refresh(4201);
        assertEquals(Set.of("Archive", "Docs"), after.keySet());
        // An unchanged _id means the second refresh keeps the existing Docs row instead of
        // inserting it again.
        assertEquals(docs._id, after.get("Docs")._id);
    }

    @Test
    public void connectionTestChecksTheLoginAndWritesNothing() {
        List<Intent> answers = TestServer.broadcasts(context, SharepointsRequest.ACTION_CMD);
        // This entry exists only in memory and is never added to the server table, unlike the
        // entries that addServer creates.
        Server entry = new Server(context);
        entry.id = 4202;
        entry.webServer = server.url();
        entry.fileServer = "localhost";
        entry.user = TestServer.USER;
        entry.setPassword(TestServer.PASSWORD.toCharArray());

        comm.testConnection(entry, context);
        TestServer.waitUntil("the connection test", () -> answers.size() == 1);

        assertEquals(200, answers.get(0).getIntExtra("STATUS", 0));
        assertTrue(answers.get(0).getBooleanExtra(SharepointsRequest.TEST_CONN, false));
        // No database file for server 4202 may exist after the test, so a connection test writes
        // nothing to disk for that server.
        assertFalse(context.getDatabasePath(FileServerContract.getDBName(4202)).exists());
    }

    /**
     * The 200 status is asserted inside the helper, so callers only ever see the table after a
     * successful refresh. Because the map is sorted by name, a later refresh can be compared with
     * an earlier one by key.
     */
    private TreeMap<String, Sharepoint> refresh(int serverId) {
        List<Intent> answers = TestServer.broadcasts(context, SharepointsRequest.ACTION_CMD);
        comm.updateSharepoints(serverId);
        TestServer.waitUntil("the share list", () -> !answers.isEmpty());
        assertEquals(200, answers.get(0).getIntExtra("STATUS", 0));
        TreeMap<String, Sharepoint> shares = new TreeMap<>();
        try (Cursor c = FileServerDBHelper.getInstance(context, serverId).getReadableDatabase()
                .query("sharepoints", FileServerContract.Sharepoints.PROJECTION, null, null, null, null, null)) {
            while (c.moveToNext()) {
                Sharepoint share = new Sharepoint(c);
                shares.put(share.name, share);
            }
        }
        return shares;
    }
}
