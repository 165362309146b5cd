/*
 * Robolectric tests of transfers that run while the app is in the background, each against a fresh
 * TestServer. startDownload stores a server under the test's id, taps overview row 1 and then the
 * first file, suspends the server process, and asks the preview for the download, so the transfer
 * starts while the server answers nothing. Each test resumes the server once the transfer should
 * go on. Progress is read straight from the files table of that server's database through status
 * and downloaded.
 */
package de.alnofen.documenthub.components;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.FragmentManager;
import android.database.Cursor;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.TestServer;
import de.alnofen.documenthub.db.FileServerDBHelper;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private TestServer server;
    private Application context;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // The process is resumed first, because a suspended process only acts on the termination
        // signal from close once it runs again.
        server.hold(false);
        server.close();
    }

    @Test
    public void leavingTheAppPausesARunningDownloadAndComingBackFinishesIt() throws Exception {
        // 3 << 20 is 3 MiB; the fixed seed gives the same bytes on every run.
        byte[] content = new byte[3 << 20];
        new Random(1).nextBytes(content);
        server.put("Docs/big.bin", content);
        ActivityController<MainActivity> app = startDownload(5401, "big.bin");

        app.pause().stop();
        // the app suspends its transfers 2 s after it was left
        Thread.sleep(3500);
        // The server resumes only after the suspension delay has passed, so the transfer, held
        // since its start, meets the suspension rather than finishing first.
        server.hold(false);
        TestServer.waitUntil("the download paused", () -> status(5401, "big.bin") == 6);
        // After the wait for status 6, a second look half a second later checks that the status
        // stays at 6 and does not move on while the app is away.
        Thread.sleep(500);
        assertEquals(6, status(5401, "big.bin"));

        // Returning to the app must take the download to status 9 with the exact bytes the server
        // holds.
        app.restart().resume();
        TestServer.waitUntil("the download done", () -> status(5401, "big.bin") == 9);
        assertArrayEquals(content, Files.readAllBytes(downloaded(5401, "big.bin").toPath()));
    }

    @Test
    public void aTransferRunningWhenTheAppIsLeftHoldsTheServiceUntilItEnds() throws Exception {
        server.put("Docs/a.txt", "alpha".getBytes());
        ActivityController<MainActivity> app = startDownload(5402, "a.txt");

        app.pause().stop();
        // Right after the app is left, one service connection is still bound; the wait below
        // requires it to be unbound once the transfer is over.
        assertEquals(1, shadowOf(context).getBoundServiceConnections().size());
        server.hold(false);
        TestServer.waitUntil("the service released", () -> shadowOf(context).getBoundServiceConnections().isEmpty());
        assertEquals(1, shadowOf(context).getUnboundServiceConnections().size());
        assertEquals(9, status(5402, "a.txt"));
    }

    @Test
    public void aDownloadLackingDiskSpaceSaysSo() throws Exception {
        File huge = new File(server.root, "Docs/huge.bin");
        huge.getParentFile().mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(huge, "rw")) {
            // The length is the usable space plus 1 GiB (1L << 30), so the file is always larger
            // than the free space.
            f.setLength(context.getFilesDir().getUsableSpace() + (1L << 30)); // sparse
        }
        startDownload(5403, "huge.bin");
        server.hold(false);

        String msg = context.getString(R.string.errormsg_low_diskspace);
        TestServer.waitUntil("the message", () -> msg.equals(ShadowToast.getTextOfLatestToast()));
        // The failed download must leave no local file behind.
        assertFalse(downloaded(5403, "huge.bin").exists());
    }

    /** Opens the file in share Docs, stalls the server and asks the preview for the download. */
    private ActivityController<MainActivity> startDownload(int id, String name) throws Exception {
        // select must run before buildActivity, because MainActivity reads the chosen server at
        // startup.
        TestServer.select(context, server.addServer(context, id, "Office", TestServer.PASSWORD));
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = app.get();
        FragmentManager fm = activity.getFragmentManager();
        ListView shares = activity.findViewById(R.id.listViewOverview);
        // The tap waits until the overview has more than six rows and then opens the row at
        // position 1.
        TestServer.waitUntil("the shares", () -> shares.getAdapter() != null && shares.getAdapter().getCount() > 6);
        shares.performItemClick(null, 1, shares.getItemIdAtPosition(1));
        TestServer.waitUntil("the file", () -> {
            ListView files = activity.findViewById(R.id.directoryListView);
            return files != null && files.getAdapter() != null && files.getAdapter().getCount() > 0;
        });
        ListView files = activity.findViewById(R.id.directoryListView);
        // Each test here puts a single file into Docs, so position 0 is that file.
        files.performItemClick(null, 0, files.getItemIdAtPosition(0));
        TestServer.waitUntil("the preview", () -> fm.findFragmentByTag("PreviewFragment") != null);

        // The server is suspended before the download is requested, so the transfer cannot finish
        // before the test acts.
        server.hold(true);
        fm.findFragmentByTag("PreviewFragment").onOptionsItemSelected(new RoboMenuItem(R.id.action_download));
        TestServer.waitUntil("the download queued", () -> status(id, name) != 0);
        return app;
    }

    /**
     * Returns -1 when no row of that name exists.
     */
    private int status(int serverId, String name) {
        try (Cursor c = FileServerDBHelper.getInstance(context, serverId).getReadableDatabase()
                .rawQuery("select status from files where name = ?", new String[]{name})) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    private File downloaded(int serverId, String name) {
        try (Cursor c = FileServerDBHelper.getInstance(context, serverId).getReadableDatabase()
                .rawQuery("select _id from files where name = ?", new String[]{name})) {
            c.moveToFirst();
            // The local copy is named by the row's _id, not by the file name.
            return new File(FileServerDBHelper.getInstance(context, serverId).getDownloadDir(), c.getString(0));
        }
    }
}
