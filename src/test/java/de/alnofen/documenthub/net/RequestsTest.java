package de.alnofen.documenthub.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.ContentValues;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import de.alnofen.documenthub.TestServer;
import de.alnofen.documenthub.components.data.CommFragment;
import de.alnofen.documenthub.db.DocHubContract.WebServer;
import de.alnofen.documenthub.db.DocHubDBHelper;
import de.alnofen.documenthub.db.FileServerDBHelper;
import de.alnofen.documenthub.util.WSHeliosUTF8Encoder;
import de.alnofen.documenthub.xml.Server;

@RunWith(RobolectricTestRunner.class)
public class RequestsTest {
    private TestServer server;
    private Context context;
    private final CommFragment comm = new CommFragment();

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        server.put("Docs/a^2fb.txt", "slash".getBytes(StandardCharsets.UTF_8));
        server.put("Docs/Reports/q1.pdf", "quarter".getBytes(StandardCharsets.UTF_8));
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void wrongPasswordIsRefusedAndFlagsTheServerUntilTheRightOneLogsIn() {
        Server entry = server.addServer(context, 4301, "Office", "wrong");
        comm.setSelectedServer(4301, context, "app");
        List<Intent> flagged = TestServer.broadcasts(context, WebServer.getWrongUserOrPwd());

        assertEquals(401, refresh(4301));
        assertEquals("1", query("select wronguserpwd from server where _id = 4301", null));

        entry.setPassword(TestServer.PASSWORD.toCharArray());
        DocHubDBHelper.getSaveServerTask(true, 4301, entry, context).run();
        assertEquals(200, refresh(4301));
        assertEquals("0", query("select wronguserpwd from server where _id = 4301", null));
        assertEquals(2, flagged.size());
    }

    @Test
    public void listStoresTheFolderAsTheAppShowsIt() throws Exception {
        int share = open(4302);

        assertEquals(200, list(4302, share, -1, "/"));
        assertEquals("a/b.txt|5|-", query("select dname || '|' || size || '|' || substr(fmode, 1, 1) from files where name = 'a^2fb.txt' and parent is null", 4302));
        long reports = Long.parseLong(query("select _id from files where name = 'Reports' and fmode like 'd%'", 4302));
        assertEquals(200, list(4302, share, reports, "/Reports"));
        assertEquals("Reports|7", query("select path || '|' || size from files where name = 'q1.pdf' and parent = " + reports, 4302));
        Files.delete(new File(server.root, "Docs/Reports/q1.pdf").toPath());
        Files.delete(new File(server.root, "Docs/Reports").toPath());
        assertEquals(404, list(4302, share, reports, "/Reports"));
    }

    @Test
    public void pausedDownloadResumesFromItsOffset() throws Exception {
        byte[] content = new byte[300000];
        new Random(5).nextBytes(content);
        server.put("Docs/big.bin", content);
        int share = open(4303);
        assertEquals(200, list(4303, share, -1, "/"));
        long id = Long.parseLong(query("select _id from files where name = 'big.bin'", 4303));
        FileServerDBHelper files = FileServerDBHelper.getInstance(context, 4303);
        File local = new File(files.getDownloadDir(), String.valueOf(id));
        Files.write(local.toPath(), Arrays.copyOf(content, 120000));
        files.getWritableDatabase().execSQL("update files set status = 3, progress = 120000 where _id = " + id);

        comm.starOrResumeDownload(4303, Collections.singleton(id));
        TestServer.waitUntil("the download", () -> "9".equals(query("select status from files where _id = " + id, 4303)));

        assertArrayEquals(content, Files.readAllBytes(local.toPath()));
        assertEquals(content.length - 120000, comm.getWSContext(4303).getDownloaded().get());
    }

    @Test
    public void receivedFileIsUploadedIntoTheFolder() throws Exception {
        int share = open(4304);
        assertEquals(200, list(4304, share, -1, "/"));
        long reports = Long.parseLong(query("select _id from files where name = 'Reports'", 4304));
        DocHubDBHelper helper = DocHubDBHelper.getInstance(context);
        ContentValues row = new ContentValues();
        row.put("name", new WSHeliosUTF8Encoder().format("Q1/Q2 ä.txt"));
        row.put("recdate", "2024-06-10 08:00:00");
        row.put("datasize", 8);
        long received = helper.getWritableDatabase().insert("recfiles", null, row);
        Files.write(new File(helper.getReceivedFilesDir(), String.valueOf(received)).toPath(), "uploaded".getBytes(StandardCharsets.UTF_8));

        comm.startUpload(4304, share, reports, new Long[]{received}, false);
        TestServer.waitUntil("the upload", () -> "9".equals(query("select status from uploads", 4304)));

        assertArrayEquals("uploaded".getBytes(StandardCharsets.UTF_8),
                Files.readAllBytes(new File(server.root, "Docs/Reports/Q1^2fQ2 ä.txt").toPath()));
        TestServer.waitUntil("the folder listed again",
                () -> "Q1/Q2 ä.txt".equals(query("select dname from files where name = 'Q1^2fQ2 ä.txt' and parent = " + reports, 4304)));
    }

    @Test
    public void expiredSessionLogsInAgain() throws Exception {
        int share = open(4305);
        String session = comm.getWSContext(4305).getSessionId();
        server.put(".expire", new byte[0]);

        assertEquals(200, list(4305, share, -1, "/"));
        assertNotEquals(session, comm.getWSContext(4305).getSessionId());
        assertEquals("1", query("select count(*) from files where name = 'a^2fb.txt'", 4305));
    }

    /** Selects a fresh server entry, loads its share list and returns the id of share Docs. */
    private int open(int serverId) {
        server.addServer(context, serverId, "Office", TestServer.PASSWORD);
        comm.setSelectedServer(serverId, context, "app");
        assertEquals(200, refresh(serverId));
        return Integer.parseInt(query("select _id from sharepoints where name = 'Docs'", serverId));
    }

    private int refresh(int serverId) {
        return status(SharepointsRequest.ACTION_CMD, () -> comm.updateSharepoints(serverId));
    }

    private int list(int serverId, int share, long dirId, String path) {
        return status(DirectoryRequest.ACTION_CMD, () -> comm.updateDirectory(serverId, share, dirId, "Docs", path));
    }

    private int status(String action, Runnable request) {
        List<Intent> answers = TestServer.broadcasts(context, action);
        request.run();
        TestServer.waitUntil(action, () -> !answers.isEmpty());
        return answers.get(0).getIntExtra(BaseRequest.STATUS, -1);
    }

    /** The first column of the first row, from the main database or a server's database. */
    private String query(String sql, Integer serverId) {
        SQLiteDatabase db = serverId == null ? DocHubDBHelper.getInstance(context).getReadableDatabase()
                : FileServerDBHelper.getInstance(context, serverId).getReadableDatabase();
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
