/*
 * Drives the app's screens through Robolectric against a local test server to check downloads from
 * end to end. The tests start downloads from a preview, the gallery, search hits and a
 * multi-selection, then pause and resume them on the Downloads screen, mark favourites, filter,
 * delete and sync from each share's .synclist. Each test puts files on the server, starts the
 * activity for its own server id, navigates by menu ids and clicks, and then polls with waitUntil
 * or spinUntil, because transfers run in the background. The tests wait on a file's state 9 as
 * downloaded and 3 as paused, and on the broadcasts a request sends when it ends.
 */
package de.alnofen.documenthub.components;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.TestServer;
import de.alnofen.documenthub.components.data.DirectoryAdapter;
import de.alnofen.documenthub.components.data.RequestExecutor;
import de.alnofen.documenthub.db.FileServerDBHelper;
import de.alnofen.documenthub.net.DownloadRequest;
import de.alnofen.documenthub.net.WSContext;

/**
 * Jobs 7, 8 and 9: downloads started from the share's screens, the Downloads and Favourites
 * screens, sync; against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends TransferTestBase {

    @Test
    public void downloadsAFoldersFilesPausesResumesFromTheOffsetAndRestartsAChangedFile() throws Exception {
        // Five small files whose contents are their own names, so each local copy can be compared
        // with name.getBytes.
        String[] names = {"a.txt", "b.txt", "c.txt", "d.txt", "e.txt"};
        for (String name : names) {
            server.put("Docs/" + name, name.getBytes(StandardCharsets.UTF_8));
        }
        // 24 << 20 is 25,165,824 bytes (24 MiB), large enough that the transfer is still running
        // when the pause is tapped.
        byte[] big1 = random(24 << 20, 1);
        byte[] big2 = random(24 << 20, 2);
        server.put("Docs/Big/big1.bin", big1);
        // The server-side file of big2 is kept so the test can rewrite it later and make the
        // download stale.
        File serverBig2 = server.put("Docs/Big/big2.bin", big2);
        start(5301);
        openOverviewItem("Docs");

        // c from its preview, d from the gallery, e from the search hits
        click(directoryList(6), "c.txt");
        // Opening c.txt shows a PreviewFragment; its download action is used, then the back stack
        // is popped to return to the listing.
        waitUntil("preview", () -> content() instanceof PreviewFragment);
        menu(R.id.action_download);
        activity.getFragmentManager().popBackStack();
        // The argument matches the number of entries the folder lists: five text files plus the
        // Big folder make 6.
        directoryList(6);
        menu(R.id.action_view_as_grid);
        waitUntil("gallery", () -> content() instanceof GalleryFragment && content().getView() != null);
        GridView grid = content().getView().findViewById(R.id.galleryGridView);
        waitUntil("gallery items", () -> position(grid, "d.txt") >= 0);
        // The long-click listener is called directly with a null view, passing only d.txt's
        // position in the grid and its file id.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position(grid, "d.txt"), id("d.txt"));
        action(content(), R.id.action_download);
        menu(R.id.action_view_as_list);
        directoryList(6);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        waitUntil("search", () -> content() instanceof SearchFragment && content().getView() != null);
        ((SearchFragment) content()).submitQuery("e.txt", false);
        // Search hits load in the background, so the row for e.txt's id is polled before it is
        // long-clicked.
        waitUntil("hit", () -> row(R.id.searchResultListView, id("e.txt")) != null);
        row(R.id.searchResultListView, id("e.txt")).performLongClick();
        action(recycler(R.id.searchResultListView).getAdapter(), R.id.action_download);
        activity.getFragmentManager().popBackStack();

        // the folder's other files: select all in the directory, download
        ListView list = directoryList(6);
        longClick(list, "a.txt");
        action(content(), R.id.action_select_all);
        // The adapter is read by reflection from the fragment's mAdapter field; the wait expects 5
        // selected files, not the 6 entries listed.
        waitUntil("all selected", () -> ((DirectoryAdapter) field(content(), "mAdapter")).getSelectedFiles().size() == 5);
        action(content(), R.id.action_download);
        // c, d and e were already requested from the other screens, so this loop checks all five
        // files, each for state 9 and then for byte-equal content.
        for (String name : names) {
            waitUntil(name + " downloaded", () -> state(name) == 9);
            assertArrayEquals(name.getBytes(StandardCharsets.UTF_8), local(name));
        }

        // pause both big files midway on the Downloads screen
        click(list, "Big");
        ListView big = directoryList(2);
        longClick(big, "big1.bin");
        longClick(big, "big2.bin");
        action(content(), R.id.action_download);
        // The local files are taken before the transfers progress so that their lengths can be
        // polled.
        File local1 = localFile("big1.bin"), local2 = localFile("big2.bin");
        // spinUntil waits until both files have received some bytes, so the pauses land
        // mid-transfer.
        spinUntil(() -> local1.length() > 0 && local2.length() > 0);
        // Holding the server while the pause icons are tapped keeps either transfer from finishing
        // before it is paused.
        server.hold(true);
        home();
        openOverviewItem("Downloads");
        // The broadcast list is taken before the pauses so that the end broadcasts of both
        // requests are captured; ended() looks them up by file id.
        List<Intent> ended = TestServer.broadcasts(context, DownloadRequest.ACTION_CMD);
        tap("big1.bin", R.drawable.ic_action_pause);
        tap("big2.bin", R.drawable.ic_action_pause);
        waitUntil("paused", () -> state("big1.bin") == 3 && state("big2.bin") == 3);
        server.hold(false);
        // Only after the server is released can the paused requests wind down and send their end
        // broadcasts; the partial lengths are checked after that, when they no longer change.
        waitUntil("stopped midway", () -> ended(ended, "big1.bin") && ended(ended, "big2.bin"));
        assertTrue(local1.length() > 0 && local1.length() < big1.length);
        assertTrue(local2.length() > 0 && local2.length() < big2.length);

        // big1 resumes at its offset: the bytes it has stay as they are
        byte[] partial = Files.readAllBytes(local1.toPath());
        // Flipping the first byte of the partial copy marks data that a resume must keep: if big1
        // were fetched again from offset 0, this byte would get the server's value, and the later
        // comparison, which flips big1[0] the same way, would fail.
        partial[0] ^= 0x55;
        Files.write(local1.toPath(), partial);
        // big2 changed on the server meanwhile: 410, fetched again from the start
        big2 = random(3 << 20, 3);
        Files.write(serverBig2.toPath(), big2);
        // The modification time is set a minute ahead so that it differs from the time recorded
        // for the first download.
        Files.setLastModifiedTime(serverBig2.toPath(), FileTime.fromMillis(System.currentTimeMillis() + 60000));
        tap("big1.bin", R.drawable.ic_action_play);
        tap("big2.bin", R.drawable.ic_action_play);
        waitUntil("resumed downloads done", () -> state("big1.bin") == 9 && state("big2.bin") == 9);
        big1[0] ^= 0x55;
        assertArrayEquals(big1, local("big1.bin"));
        assertArrayEquals(big2, local("big2.bin"));
    }

    @Test
    public void downloadsAndFavouritesScreensMarkUnmarkFilterAndDelete() throws Exception {
        // Only b's bytes are kept, since b is the one file that survives to the end and is
        // compared.
        byte[] b = "beta".getBytes(StandardCharsets.UTF_8);
        server.put("Docs/a.txt", "alpha".getBytes(StandardCharsets.UTF_8));
        server.put("Docs/b.txt", b);
        server.put("Docs/c.txt", "gamma".getBytes(StandardCharsets.UTF_8));
        start(5302);
        openOverviewItem("Docs");
        ListView list = directoryList(3);
        longClick(list, "a.txt");
        longClick(list, "b.txt");
        longClick(list, "c.txt");
        action(content(), R.id.action_download);
        waitUntil("downloaded", () -> state("a.txt") == 9 && state("b.txt") == 9 && state("c.txt") == 9);

        // Downloads list: mark a and b as favourites through their popups
        home();
        openOverviewItem("Downloads");
        // The Downloads status line is polled until it counts three files and reports (100%).
        waitUntil("progress", () -> status().startsWith("3 files") && status().contains("(100%)"));
        // action_path makes each row's path visible; the wait checks c's filePathTextView.
        menu(R.id.action_path);
        waitUntil("paths", () -> row(id("c.txt")).findViewById(R.id.filePathTextView).getVisibility() == View.VISIBLE);
        popup("a.txt", R.id.action_mark_fav);
        popup("b.txt", R.id.action_mark_fav);
        home();
        openOverviewItem("Favourites");
        // Favourites must show exactly the two marked files, compared as sets of file ids.
        waitUntil("favourites a and b", () -> shown().equals(ids("a.txt", "b.txt")));

        // Favourites as gallery: unmark b
        menu(R.id.action_view_as_grid);
        // The gallery also uses downloadListView, so shown() and popup() work in both views.
        waitUntil("favourites gallery", () -> content() instanceof DownloadGalleryFragment && shown().size() == 2);
        popup("b.txt", R.id.action_unmark_fav);
        waitUntil("favourite a", () -> shown().equals(ids("a.txt")));

        // Downloads gallery: filter, then delete a and c
        home();
        openOverviewItem("Downloads");
        // The grid choice carries over to the Downloads screen, which now opens as a gallery with
        // all three files.
        waitUntil("downloads gallery", () -> content() instanceof DownloadGalleryFragment && shown().size() == 3);
        menu(R.id.action_filter);
        EditText filter = content().getView().findViewById(R.id.filterEditText);
        // The filter text "c.t" matches only c.txt; clearing it restores all three.
        filter.setText("c.t");
        waitUntil("filtered", () -> shown().equals(ids("c.txt")));
        filter.setText("");
        waitUntil("unfiltered", () -> shown().size() == 3);
        // The File objects are taken before deletion so that their absence can be checked
        // afterwards.
        File a = localFile("a.txt"), c = localFile("c.txt");
        row(id("a.txt")).performLongClick();
        row(id("c.txt")).performLongClick();
        action(recycler(R.id.downloadListView).getAdapter(), R.id.action_delete);
        // Deletion asks for confirmation; its positive button is clicked on the latest
        // AlertDialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("deleted", () -> shown().equals(ids("b.txt")) && !a.exists() && !c.exists());
        assertArrayEquals(b, local("b.txt"));
        // The two deleted files' states are expected to add up to 0.
        assertEquals(0, state("a.txt") + state("c.txt"));

        // no ids: all downloads deleted
        File localB = localFile("b.txt");
        activity.getCommObj().deleteDownloads(serverId, null);
        waitUntil("all deleted", () -> shown().isEmpty() && !localB.exists());
        assertEquals(0, state("b.txt"));
    }

    @Test
    public void syncFetchesEachSharesSyncListAndStaleDownloadsThenStops() throws Exception {
        byte[] r1 = "report one".getBytes(StandardCharsets.UTF_8);
        byte[] r2 = "report two".getBytes(StandardCharsets.UTF_8);
        byte[] p = "picture".getBytes(StandardCharsets.UTF_8);
        byte[] big = random(24 << 20, 4);
        // a.txt is downloaded first and then changed on the server, which makes its local copy
        // stale for the sync.
        File a = server.put("Docs/a.txt", "alpha".getBytes(StandardCharsets.UTF_8));
        server.put("Docs/Reports/r1.txt", r1);
        server.put("Docs/Reports/r2.txt", r2);
        // Docs' .synclist names the Reports folder, so sync fetches r1 and r2; Photos' list names
        // only p.txt, so big.bin stays on the server in the first sync.
        server.put("Docs/.synclist", "Reports\n".getBytes(StandardCharsets.UTF_8));
        server.put("Photos/p.txt", p);
        server.put("Photos/big.bin", big);
        File photosSync = server.put("Photos/.synclist", "p.txt\n".getBytes(StandardCharsets.UTF_8));
        start(5303);
        openOverviewItem("Docs");
        longClick(directoryList(2), "a.txt");
        action(content(), R.id.action_download);
        waitUntil("a downloaded", () -> state("a.txt") == 9);
        byte[] a2 = "alpha, changed".getBytes(StandardCharsets.UTF_8);
        Files.write(a.toPath(), a2);
        // A modification time a minute ahead marks a.txt as changed.
        Files.setLastModifiedTime(a.toPath(), FileTime.fromMillis(System.currentTimeMillis() + 60000));

        home();
        openOverviewItem("Downloads");
        menu(R.id.action_sync);
        waitUntil("synced", () -> state("r1.txt") == 9 && state("r2.txt") == 9 && state("p.txt") == 9
                && state("a.txt") == 9 && Arrays.equals(a2, localBytes("a.txt")));
        assertArrayEquals(r1, local("r1.txt"));
        assertArrayEquals(r2, local("r2.txt"));
        assertArrayEquals(p, local("p.txt"));
        // Formatting the sync status string with an empty argument leaves its fixed text, which
        // the status line must contain after the sync.
        String lastSync = context.getString(R.string.download_status_sync, "");
        waitUntil("last sync shown", () -> status().contains(lastSync));

        // stop sync and all downloads while the next sync fetches a big file
        Files.write(photosSync.toPath(), "p.txt\nbig.bin\n".getBytes(StandardCharsets.UTF_8));
        menu(R.id.action_sync);
        // The poll waits for a files row for big.bin and for some bytes on disk, so the stop comes
        // mid-transfer.
        spinUntil(() -> query("select _id from files where name = 'big.bin'") != null && localFile("big.bin").length() > 0);
        server.hold(true);
        List<Intent> ended = TestServer.broadcasts(context, DownloadRequest.ACTION_CMD);
        // action_pause stops the sync and every running download at once.
        menu(R.id.action_pause);
        waitUntil("stopped", () -> state("big.bin") == 3);
        server.hold(false);
        waitUntil("stopped midway", () -> ended(ended, "big.bin"));
        assertEquals(3, state("big.bin"));
        assertTrue(localFile("big.bin").length() < big.length);
    }

    @Test
    public void aDownloadResumedWhileItsPauseWindsDownStillCounts() throws Exception {
        server.put("Docs/big.bin", random(24 << 20, 5));
        start(5304);
        openOverviewItem("Docs");
        longClick(directoryList(1), "big.bin");
        action(content(), R.id.action_download);
        spinUntil(() -> localFile("big.bin").length() > 0);
        server.hold(true);
        home();
        openOverviewItem("Downloads");
        List<Intent> ended = TestServer.broadcasts(context, DownloadRequest.ACTION_CMD);
        tap("big.bin", R.drawable.ic_action_pause);
        waitUntil("paused", () -> state("big.bin") == 3);
        // the pause's request still waits for the server: the second one is dropped
        tap("big.bin", R.drawable.ic_action_play);
        waitUntil("the second request ended", () -> ended(ended, "big.bin"));
        // The executor's request count is read by reflection; 1 means the resumed request was not
        // queued beside the pause's request, which is still pending.
        assertEquals(1, ((RequestExecutor<?>) field(activity.getCommObj(), "mDownloadExecutorService")).getNoOfRequests());
    }

    @Test
    public void theDownloadsScreenOfAServerWithoutItsContextShowsActiveDownloads() {
        // The activity is started for server 5306, but the fragment is given 5307, an id the test
        // never sets up.
        start(5306);
        Bundle args = new Bundle();
        args.putInt(DownloadFragment.ARG_SERVER_ID, 5307);
        DownloadFragment downloads = new DownloadFragment();
        downloads.setArguments(args);
        activity.getFragmentManager().beginTransaction().replace(R.id.container, downloads).commitNow();
        // updateStatus is called directly; the status must end with the preparing text even
        // without that server's context.
        downloads.updateStatus(1, 10, 0, 100, true);
        assertTrue(status().endsWith(context.getString(R.string.download_status_preparing)));
    }

    @Test
    public void aRequestForACompletedDownloadLeavesItCompletedWhenDiskSpaceIsShort() throws Exception {
        server.put("Docs/a.txt", "alpha".getBytes(StandardCharsets.UTF_8));
        start(5308);
        openOverviewItem("Docs");
        longClick(directoryList(1), "a.txt");
        action(content(), R.id.action_download);
        waitUntil("downloaded", () -> state("a.txt") == 9);
        // a size past the free space, as a full disk would leave it
        FileServerDBHelper.getInstance(context, serverId).getWritableDatabase()
                .execSQL("update files set dsize = ? where name = 'a.txt'", new Object[]{Long.MAX_VALUE / 2});

        // With dsize at Long.MAX_VALUE / 2 = 4,611,686,018,427,387,903, a request for a.txt is
        // built with its share id read from the files table and run on the test thread, so the
        // state can be checked as soon as run() returns.
        WSContext ws = new WSContext(context);
        ws.setServerId(serverId);
        new DownloadRequest(ws, id("a.txt"), Integer.parseInt(query("select shareid from files where name = 'a.txt'")), "Docs", "/").run();
        // The completed state 9 must survive the request although the recorded size exceeds the
        // free space.
        assertEquals(9, state("a.txt"));
    }

    // ---------------------------------------------------------------------------------------

    /** Taps a downloaded file on the Downloads screen and picks an item of its popup. */
    private void popup(String name, int itemId) {
        // The row is polled because the list fills in the background; clicking it opens a
        // PopupMenu, whose listener is invoked with the wanted item.
        waitUntil(name + " row", () -> row(id(name)) != null);
        row(id(name)).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    /** The ids of the files the Downloads screen shows. */
    private Set<Long> shown() {
        Set<Long> ids = new HashSet<>();
        RecyclerView rv = recycler(R.id.downloadListView);
        for (int i = 0; rv.getAdapter() != null && i < rv.getAdapter().getItemCount(); i++) {
            // Only positive ids are collected; a null adapter gives an empty set.
            if (rv.getAdapter().getItemId(i) > 0) {
                ids.add(rv.getAdapter().getItemId(i));
            }
        }
        return ids;
    }

    private String status() {
        // It reads the status TextView of the current content fragment, and throws if that
        // fragment has no view yet.
        return ((TextView) content().getView().findViewById(R.id.downloadStatusTextView)).getText().toString();
    }

    /**
     * Maps names to file ids; duplicate names collapse into one entry of the set.
     */
    private Set<Long> ids(String... names) {
        Set<Long> ids = new HashSet<>();
        for (String name : names) {
            ids.add(id(name));
        }
        return ids;
    }

    private View row(long fileId) {
        return row(R.id.downloadListView, fileId);
    }

    private void tap(String name, int icon) {
        tap(R.id.downloadListView, id(name), icon);
    }

    /** The download's request has ended. */
    private boolean ended(List<Intent> broadcasts, String name) {
        long id = id(name);
        // An end broadcast is recognised by its PARENT_ID extra and by matching this test's server
        // id and the file's id; other ACTION_CMD intents are ignored.
        return broadcasts.stream().anyMatch(i -> i.hasExtra(DownloadRequest.PARENT_ID)
                && i.getIntExtra("SERVER_ID", 0) == serverId && i.getLongExtra(DownloadRequest.FILE_ID, 0) == id);
    }

    private byte[] localBytes(String name) {
        // Any exception while reading becomes null, which Arrays.equals treats as unequal to the
        // expected bytes.
        try {
            return local(name);
        } catch (Exception e) {
            return null;
        }
    }
}
