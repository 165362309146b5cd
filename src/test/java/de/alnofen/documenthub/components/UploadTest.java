/*
 * Exercises uploads against the test server: files received earlier, the Uploads screen's pause,
 * resume and delete, and content URIs picked in another app or dropped. UploadRequest and
 * UploadTasks.StartUploadFromUriTask are also run directly. The UI tests build on
 * TransferTestBase: they start an entry, open Docs, trigger an upload and wait for the directory
 * listing to grow. They then compare bytes under server.root and read rows back from the uploads
 * table.
 */
package de.alnofen.documenthub.components;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.view.DragEvent;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.TestServer;
import de.alnofen.documenthub.components.data.ReceivedAdapter;
import de.alnofen.documenthub.components.data.UploadTasks;
import de.alnofen.documenthub.db.DocHubDBHelper;
import de.alnofen.documenthub.net.BaseRequest;
import de.alnofen.documenthub.net.UploadRequest;
import de.alnofen.documenthub.net.WSContext;

/**
 * Job 10: received files uploaded into the current folder, and the Uploads screen; against the
 * replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest extends TransferTestBase {

    @Test
    public void uploadsReceivedFilesIntoTheCurrentFolderAndDeletesThemAfter() throws Exception {
        byte[] x = "ex".getBytes(StandardCharsets.UTF_8);
        byte[] y = "why".getBytes(StandardCharsets.UTF_8);
        // Sub gets one file of its own, so its listing has a name to wait for.
        server.put("Docs/Sub/z.txt", "zed".getBytes(StandardCharsets.UTF_8));
        File received = receive("x.txt", x, "y.txt", y);
        start(5311);
        openOverviewItem("Docs");
        click(directoryList(1), "Sub");
        // Docs and Sub both list one row, so directoryList(1) alone cannot tell them apart; the
        // name z.txt can.
        waitUntil("Sub", () -> position(directoryList(1), "z.txt") == 0);

        uploadAllReceived(true);
        // Three rows: z.txt plus the two uploaded files.
        waitUntil("uploaded and listed", () -> position(directoryList(3), "y.txt") >= 0);
        assertArrayEquals(x, Files.readAllBytes(new File(server.root, "Docs/Sub/x.txt").toPath()));
        assertArrayEquals(y, Files.readAllBytes(new File(server.root, "Docs/Sub/y.txt").toPath()));
        // With deleteAfter set, the received directory must end up empty.
        waitUntil("received files deleted", () -> received.list().length == 0);
    }

    @Test
    public void uploadsScreenPausesResumesFromTheServersOffsetAndDeletes() throws Exception {
        // 24 << 20 = 25,165,824 bytes with seed 5. That is large enough for the upload to still be
        // running when the test pauses it.
        byte[] big = random(24 << 20, 5);
        byte[] small = "small".getBytes(StandardCharsets.UTF_8);
        server.put("Docs/keep.txt", small);
        receive("big.bin", big, "small.txt", small);
        start(5312);
        openOverviewItem("Docs");
        directoryList(1);
        // The received files are kept this time.
        uploadAllReceived(false);
        File staging = new File(server.root, ".uploads");
        // the big file's part, not the small file's
        spinUntil(() -> largest(staging).length() > small.length);
        // Holds the server so the upload cannot finish while the test navigates to the Uploads
        // screen.
        server.hold(true);

        home();
        openOverviewItem("Uploads");
        long bigId = upload("big.bin");
        // The returned list keeps filling as UploadRequest.ACTION_CMD broadcasts arrive, and is
        // checked later.
        List<Intent> ended = TestServer.broadcasts(context, UploadRequest.ACTION_CMD);
        tap(R.id.uploadListView, bigId, R.drawable.ic_action_pause);
        // The test expects status 3 in the uploads table once the pause tap has taken effect.
        waitUntil("paused", () -> uploadState(bigId) == 3);
        // Releasing the hold lets the paused request end. The wait below looks for its reply: an
        // error message carrying this upload's id.
        server.hold(false);
        waitUntil("stopped midway", () -> ended.stream().anyMatch(i -> i.hasExtra(BaseRequest.ERRORMSG)
                && i.getLongExtra(UploadRequest.UPLOAD_ID, 0) == bigId));
        File part = largest(staging);
        // The staging part must be shorter than the file, so the upload really stopped partway.
        assertTrue(part.length() < big.length);

        // resumed at the offset the server reports: the bytes it holds stay as they are
        try (RandomAccessFile held = new RandomAccessFile(part, "rw")) {
            // Flipping the first byte marks what the server already holds. Mode "rw" writes in
            // place without changing the length.
            held.write(big[0] ^ 0x55); // in place: the server may still be closing its part
        }
        // The play icon shows only once the row is paused, so tap waits for it before resuming.
        tap(R.id.uploadListView, bigId, R.drawable.ic_action_play);
        // The small file's row must reach status 9 as well, so both uploads are checked.
        waitUntil("uploaded", () -> uploadState(bigId) == 9 && uploadState(upload("small.txt")) == 9);
        // The expected array gets the same flip. A match then shows the resume started at the
        // server's offset; re-sending from byte 0 would have restored the original first byte.
        big[0] ^= 0x55;
        assertArrayEquals(big, Files.readAllBytes(new File(server.root, "Docs/big.bin").toPath()));
        assertArrayEquals(small, Files.readAllBytes(new File(server.root, "Docs/small.txt").toPath()));

        // Long clicks select both rows. action then uses the adapter's mActionMode, and the
        // positive button confirms the delete dialog.
        row(R.id.uploadListView, bigId).performLongClick();
        row(R.id.uploadListView, upload("small.txt")).performLongClick();
        action(recycler(R.id.uploadListView).getAdapter(), R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("deleted", () -> recycler(R.id.uploadListView).getAdapter().getItemCount() == 0);
        // The rows must be gone from the table, not just from the screen.
        assertEquals("0", query("select count(*) from uploads"));
    }

    @Test
    public void anUploadDeletedBeforeItsRequestRunsEndsAsNotFound() {
        // No upload has been queued for server 5314, so row 1 does not exist when the request runs
        // synchronously.
        server.addServer(context, 5314, "Office", TestServer.PASSWORD);
        WSContext ws = new WSContext(context);
        ws.setServerId(5314);
        UploadRequest request = new UploadRequest(ws, 1);
        request.run();
        assertEquals(BaseRequest.STATUS_NOT_FOUND, request.getStatus());
    }

    @Test
    public void uploadsFilesPickedOnTheDeviceOrDropped() throws Exception {
        server.put("Docs/keep.txt", "keep".getBytes(StandardCharsets.UTF_8));
        // OtherApp, from ReceivedTest, serves files from this temp directory under the authority
        // org.example.documents.
        ReceivedTest.OtherApp.shared = Files.createTempDirectory("picked").toFile();
        byte[] m = "memo".getBytes(StandardCharsets.UTF_8);
        byte[] n = "notes".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(ReceivedTest.OtherApp.shared, "m.txt").toPath(), m);
        Files.write(new File(ReceivedTest.OtherApp.shared, "n.txt").toPath(), n);
        // o.txt and p.txt repeat m's and n's bytes for the drop later on.
        Files.write(new File(ReceivedTest.OtherApp.shared, "o.txt").toPath(), m);
        Files.write(new File(ReceivedTest.OtherApp.shared, "p.txt").toPath(), n);
        Robolectric.setupContentProvider(ReceivedTest.OtherApp.class, "org.example.documents");
        ComponentName picker = new ComponentName("org.example.documents", "org.example.documents.Pick");
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT, "*/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        pm.addIntentFilterForActivity(picker, filter);
        start(5313);
        openOverviewItem("Docs");
        directoryList(1);

        menu(R.id.action_upload_ext);
        // Captures the picker request and answers it with both URIs in the result's ClipData.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent result = new Intent();
        ClipData clip = ClipData.newRawUri("picked", Uri.parse("content://org.example.documents/m.txt"));
        clip.addItem(new ClipData.Item(Uri.parse("content://org.example.documents/n.txt")));
        result.setClipData(clip);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        // Three rows: keep.txt plus m.txt and n.txt.
        waitUntil("uploaded and listed", () -> position(directoryList(3), "n.txt") >= 0);
        assertArrayEquals(m, Files.readAllBytes(new File(server.root, "Docs/m.txt").toPath()));
        assertArrayEquals(n, Files.readAllBytes(new File(server.root, "Docs/n.txt").toPath()));

        // dropped from another app
        clip = ClipData.newRawUri("dropped", Uri.parse("content://org.example.documents/o.txt"));
        clip.addItem(new ClipData.Item(Uri.parse("content://org.example.documents/p.txt")));
        // Sends drag-started and then drop. Both events carry the clip description, but only the
        // drop carries the clip itself.
        for (int action : new int[] {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP}) {
            content().getView().dispatchDragEvent(DragEvent.obtain(action, 0, 0, 0, 0, 0, null,
                    clip.getDescription(), action == DragEvent.ACTION_DROP ? clip : null, null, null, true));
        }
        // A drop asks for confirmation before anything is uploaded.
        waitUntil("drop confirmation", () -> activity.getFragmentManager().findFragmentByTag("ConfirmDropDialog") != null);
        ((AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("ConfirmDropDialog"))
                .getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Five rows: the three from before plus o.txt and p.txt.
        waitUntil("dropped files uploaded", () -> position(directoryList(5), "p.txt") >= 0);
        assertArrayEquals(m, Files.readAllBytes(new File(server.root, "Docs/o.txt").toPath()));
        assertArrayEquals(n, Files.readAllBytes(new File(server.root, "Docs/p.txt").toPath()));
    }

    /** Picked or dropped URIs: each provider cursor closed, and no request once a query fails. */
    @Test
    public void uriUploadsCloseEachCursorAndRunNoneWhenAQueryFails() throws Exception {
        ReceivedTest.OtherApp.shared = Files.createTempDirectory("picked").toFile();
        for (String name : new String[] {"m.txt", "n.txt", "o.txt"}) {
            Files.write(new File(ReceivedTest.OtherApp.shared, name).toPath(), name.getBytes(StandardCharsets.UTF_8));
        }
        Robolectric.setupContentProvider(ReceivedTest.OtherApp.class, "org.example.documents");
        serverId = 5314;
        WSContext ws = new WSContext(context);
        ws.setServerId(serverId);
        // requests queue behind a busy worker and are counted, not run
        ThreadPoolExecutor uploads = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        CountDownLatch busy = new CountDownLatch(1);
        // This task never gets its latch counted down, so it occupies the only worker and later
        // requests stay queued where they can be counted. shutdownNow interrupts it, and the catch
        // lets it end.
        uploads.execute(() -> { try { busy.await(); } catch (InterruptedException e) { } });

        new UploadTasks.StartUploadFromUriTask(uploads, ws, 1, -1, Arrays.asList(Uri.parse("content://org.example.documents/m.txt"),
                Uri.parse("content://org.example.documents/n.txt"))).execute().get(20, TimeUnit.SECONDS);
        // One queued request per URI.
        assertEquals(2, uploads.getQueue().size());
        // The provider records every cursor it hands out, and each must be closed afterwards.
        assertTrue(ReceivedTest.OtherApp.cursors.stream().allMatch(Cursor::isClosed));

        // the provider refuses the second file: the first one's row is rolled back, and not uploaded
        new UploadTasks.StartUploadFromUriTask(uploads, ws, 1, -1, Arrays.asList(Uri.parse("content://org.example.documents/o.txt"),
                Uri.parse("content://org.example.documents/p.txt"))).execute().get(20, TimeUnit.SECONDS);
        // p.txt was never written, so only o.txt exists. The count stays at the 2 rows from the
        // first batch, which means o.txt's row was rolled back.
        assertEquals("2", query("select count(*) from uploads"));
        // The queue size is unchanged, so nothing from the failed batch was queued.
        assertEquals(2, uploads.getQueue().size());
        uploads.shutdownNow();
    }

    // ---------------------------------------------------------------------------------------

    /** Files as ReceivedActivity leaves them for the app to import: name, content, ... */
    private File receive(Object... files) throws Exception {
        // Each name/content pair is written under the prefix "cp_1_". An odd number of arguments
        // runs past the end of the array.
        File dir = DocHubDBHelper.getInstance(context).getReceivedFilesDir();
        dir.mkdirs();
        for (int i = 0; i < files.length; i += 2) {
            Files.write(new File(dir, "cp_1_" + files[i]).toPath(), (byte[]) files[i + 1]);
        }
        return dir;
    }

    /** The directory's upload menu: all received files, deleted after the upload if asked. */
    private void uploadAllReceived(boolean deleteAfter) {
        menu(R.id.action_upload);
        // The upload menu opens UploadDialog asynchronously, so the test waits for its fragment.
        waitUntil("upload dialog", () -> activity.getFragmentManager().findFragmentByTag("UploadDialog") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("UploadDialog")).getDialog();
        RecyclerView list = dialog.findViewById(R.id.receivedListView);
        // Exactly two, because every caller receives two files.
        waitUntil("received files", () -> list.getAdapter().getItemCount() == 2);
        dialog.findViewById(R.id.button_select_all).performClick();
        waitUntil("all selected", () -> ((ReceivedAdapter) list.getAdapter()).getSelectedFiles().size() == 2);
        ((CheckBox) dialog.findViewById(R.id.delAfterUploadCB)).setChecked(deleteAfter);
        // The positive button starts the upload, with the delete checkbox already set as asked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static File largest(File dir) {
        // Falls back to a file that does not exist, whose length is 0, when the directory is
        // missing or empty. Ties keep the file found first.
        File largest = new File(dir, "none");
        for (File f : dir.listFiles() == null ? new File[0] : dir.listFiles()) {
            largest = f.length() > largest.length() ? f : largest;
        }
        return largest;
    }

    private long upload(String name) {
        return Long.parseLong(query("select _id from uploads where name = ?", name));
    }

    private int uploadState(long id) {
        // Throws NumberFormatException when the upload has no row.
        return Integer.parseInt(query("select status from uploads where _id = " + id));
    }
}
