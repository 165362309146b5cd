/*
 * Follows downloaded files out of MainActivity using the helpers of TransferTestBase: one file is
 * opened in a registered viewer, two are sent through a chooser, both are copied to the public
 * Downloads collection and to the received files, and both are dragged. A second test takes one
 * file through the popup menus of a share without preview rights, and a third checks the message
 * when a copy-out cannot read its local file. PublicDownloads is registered under
 * MediaStore.AUTHORITY. It records inserted display names in static fields and writes their bytes
 * into a temporary directory, so the test can compare names and contents.
 */
package de.alnofen.documenthub.components;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.db.DocHubDBHelper;
import de.alnofen.documenthub.xml.FileItem;

/**
 * Job 13: downloaded files opened and sent through the app's FileProvider, copied to the public
 * Downloads folder and to the received files; on a share without preview rights, through the
 * directory's download and share popups.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends TransferTestBase {

    @Test
    public void downloadedFilesAreOpenedSentCopiedOutAndToReceived() throws Exception {
        byte[] a = "alpha".getBytes(StandardCharsets.UTF_8);
        byte[] b = "beta".getBytes(StandardCharsets.UTF_8);
        server.put("Docs/a.txt", a);
        server.put("Docs/b.txt", b);
        start(5321);
        openOverviewItem("Docs");
        ListView list = directoryList(2);
        // Long presses select both rows; the download action is then picked on the content
        // adapter.
        longClick(list, "a.txt");
        longClick(list, "b.txt");
        action(content(), R.id.action_download);
        // Polls until both files reach download state 9, the state this test waits for as
        // downloaded.
        waitUntil("downloaded", () -> state("a.txt") == 9 && state("b.txt") == 9);
        home();
        openOverviewItem("Downloads");

        // open a with a viewer app
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        // Registers an activity that accepts ACTION_VIEW for text/plain content URIs in the
        // default category, so the app's view Intent resolves to something.
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, "text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        pm.addIntentFilterForActivity(viewer, filter);
        waitUntil("a row", () -> row(R.id.downloadListView, id("a.txt")) != null);
        // Tapping a downloaded row shows a popup menu. Its listener is called directly with the
        // show item.
        row(R.id.downloadListView, id("a.txt")).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_show));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view Intent grants read access, and its URI reads back as "alpha" through the
        // content resolver.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(a, read(view.getData()));

        // send both
        selectBoth(R.id.action_share);
        // Sharing starts a chooser; the ACTION_SEND_MULTIPLE Intent is wrapped in its
        // EXTRA_INTENT.
        waitUntil("chooser", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        Set<String> sent = new HashSet<>();
        for (Uri uri : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            sent.add(new String(read(uri), StandardCharsets.UTF_8));
        }
        // The contents are compared as a set because the order of the URIs does not matter.
        assertEquals(Set.of("alpha", "beta"), sent);

        // copy both to the public Downloads folder and to the received files
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // External storage is reported as mounted above. Each run gets a fresh temporary directory
        // for PublicDownloads to write into.
        PublicDownloads.dir = Files.createTempDirectory("downloads").toFile();
        Robolectric.setupContentProvider(PublicDownloads.class, MediaStore.AUTHORITY);
        selectBoth(R.id.action_copytodir);
        // The two copies are issued one after the other; selectBoth selects again only if the
        // first action closed the selection.
        selectBoth(R.id.action_copytorec);
        File received = DocHubDBHelper.getInstance(context).getReceivedFilesDir();
        waitUntil("copied out", () -> Set.of("alpha", "beta").equals(contents(PublicDownloads.dir)));
        waitUntil("copied to received", () -> received.list() != null && Set.of("alpha", "beta").equals(contents(received)));
        // The media store received each file under its original name.
        assertEquals(Set.of("a.txt", "b.txt"), new HashSet<>(PublicDownloads.names));

        // drag both out: a long press on a selected row
        waitUntil("selection closed", () -> field(recycler(R.id.downloadListView).getAdapter(), "mActionMode") == null);
        // Long presses on a and b select both. A third long press on the already selected a starts
        // the drag, but only once the earlier selection has closed.
        row(R.id.downloadListView, id("a.txt")).performLongClick();
        row(R.id.downloadListView, id("b.txt")).performLongClick();
        row(R.id.downloadListView, id("a.txt")).performLongClick();
        waitUntil("dragged", () -> ShadowWindowManagerGlobal.getLastDragClipData() != null);
        ClipData drag = ShadowWindowManagerGlobal.getLastDragClipData();
        Set<String> dragged = new HashSet<>();
        for (int i = 0; i < drag.getItemCount(); i++) {
            dragged.add(new String(read(drag.getItemAt(i).getUri()), StandardCharsets.UTF_8));
        }
        // The drag's ClipData holds one readable URI per selected file.
        assertEquals(Set.of("alpha", "beta"), dragged);
    }

    @Test
    public void aShareWithoutPreviewOffersTheDownloadAndThenTheSharePopup() throws Exception {
        server.put("Docs/c.txt", "gamma".getBytes(StandardCharsets.UTF_8));
        // A ".share" file with the "no-preview" line gives the share the restriction that this
        // test needs.
        server.put("Docs/.share", "no-preview\n".getBytes(StandardCharsets.UTF_8));
        start(5322);
        openOverviewItem("Docs");
        ListView list = directoryList(1);
        // On this share, tapping a file that is not downloaded shows the download popup.
        tapRow(list);
        PopupMenu download = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull("download popup", download);
        shadowOf(download).getOnMenuItemClickListener().onMenuItemClick(download.getMenu().findItem(R.id.action_download));
        waitUntil("downloaded", () -> state("c.txt") == 9);
        // The list's own cursor must show the new state, not just the database.
        waitUntil("shown as downloaded", () -> new FileItem((Cursor) list.getAdapter().getItem(0)).downloadState == 9);

        // Tapping the now downloaded row shows a second popup, a different object, which offers
        // copying to the received files.
        tapRow(list);
        PopupMenu share = ShadowPopupMenu.getLatestPopupMenu();
        assertNotSame(download, share);
        shadowOf(share).getOnMenuItemClickListener().onMenuItemClick(share.getMenu().findItem(R.id.action_copytorec));
        File received = DocHubDBHelper.getInstance(context).getReceivedFilesDir();
        waitUntil("copied to received", () -> received.list() != null && Set.of("gamma").equals(contents(received)));
    }

    @Test
    public void aCopyOutThatFailsIsNotReportedAsCopied() throws Exception {
        server.put("Docs/a.txt", "alpha".getBytes(StandardCharsets.UTF_8));
        start(5323);
        openOverviewItem("Docs");
        longClick(directoryList(1), "a.txt");
        action(content(), R.id.action_download);
        waitUntil("downloaded", () -> state("a.txt") == 9);
        // The copy-out therefore has nothing to read.
        assertTrue(localFile("a.txt").delete()); // its local copy is gone
        home();
        openOverviewItem("Downloads");

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(PublicDownloads.class, MediaStore.AUTHORITY);
        waitUntil("a row", () -> row(R.id.downloadListView, id("a.txt")) != null);
        row(R.id.downloadListView, id("a.txt")).performLongClick();
        action(recycler(R.id.downloadListView).getAdapter(), R.id.action_copytodir);
        waitUntil("a message", () -> ShadowToast.getTextOfLatestToast() != null);
        // The toast is the incomplete-download message formatted with 1, not a success message.
        assertEquals(String.format(context.getString(R.string.errormsg_incomplete_dwl), 1), ShadowToast.getTextOfLatestToast());
    }

    /** Taps the one row of the list; the popup menus need its view as their anchor. */
    private static void tapRow(ListView list) {
        // Passes a real row view, position 0 and that row's id, as a user's tap would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
    }

    /** Selects a and b on the Downloads list, unless still selected, and picks the action. */
    private void selectBoth(int itemId) {
        // The adapter's mActionMode field is read through field; null means no selection is
        // active.
        Object adapter = recycler(R.id.downloadListView).getAdapter();
        if (field(adapter, "mActionMode") == null) {
            row(R.id.downloadListView, id("a.txt")).performLongClick();
            row(R.id.downloadListView, id("b.txt")).performLongClick();
        }
        action(adapter, itemId);
    }

    private byte[] read(Uri uri) throws Exception {
        // Reads through the content resolver, so the URIs must be served by their providers; the
        // stream is closed after reading all bytes.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /**
     * Returns the set of file contents, so files with equal contents count once. It returns null
     * if any file cannot be read, which keeps the callers' equals checks false while a copy is not
     * finished.
     */
    private static Set<String> contents(File dir) {
        Set<String> contents = new HashSet<>();
        for (File f : dir.listFiles()) {
            try {
                contents.add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            } catch (Exception e) {
                return null;
            }
        }
        return contents;
    }

    /** The device's media store, as far as ExternalStorage uses its Downloads collection. */
    public static class PublicDownloads extends ContentProvider {
        /**
         * Folder where openFile writes; it must be set before a copy starts.
         */
        static File dir;
        /**
         * Display names in insert order. A name's 1-based position is the last segment of the URI
         * that insert returns.
         */
        static final List<String> names = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Answers with a single DISPLAY_NAME column built from names.
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.MediaColumns.DISPLAY_NAME});
            for (String name : names) {
                if (args.length == 1 || name.equals(args[0])) {
                    c.addRow(new Object[] {name});
                }
            }
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            names.add(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            // The first insert returns the URI with "/1" appended, so openFile writes that file's
            // bytes to the file "1" in dir.
            return Uri.withAppendedPath(uri, String.valueOf(names.size()));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // Opens the file named by the URI's last segment for writing, creating it if
                // needed; any failure is rethrown unchecked.
                return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()),
                        ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Reports one updated row without storing anything.
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
