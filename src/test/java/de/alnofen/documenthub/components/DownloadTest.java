package de.alnofen.documenthub.components;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.view.ActionMode;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.TestServer;
import de.alnofen.documenthub.components.data.DirectoryAdapter;
import de.alnofen.documenthub.db.DocHubDBHelper;
import de.alnofen.documenthub.db.FileServerDBHelper;
import de.alnofen.documenthub.xml.FileItem;
import de.alnofen.documenthub.xml.Server;
import de.alnofen.documenthub.xml.Sharepoint;

/**
 * Jobs 7, 8 and 9: downloads started from the share's screens, the Downloads and Favourites
 * screens, sync; against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private TestServer server;
    private Context context;
    private MainActivity activity;
    private int serverId;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        server.hold(false);
        server.close();
    }

    @Test
    public void downloadsAFoldersFilesPausesResumesFromTheOffsetAndRestartsAChangedFile() throws Exception {
        byte[] a = "alpha".getBytes(StandardCharsets.UTF_8);
        server.put("Docs/a.txt", a);
        byte[] b = "beta".getBytes(StandardCharsets.UTF_8);
        server.put("Docs/b.txt", b);
        byte[] big1 = random(24 << 20, 1);
        byte[] big2 = random(24 << 20, 2);
        server.put("Docs/Big/big1.bin", big1);
        File serverBig2 = server.put("Docs/Big/big2.bin", big2);
        start(5301);

        // a folder's files: select all in the directory, download
        openOverviewItem("Docs");
        ListView list = directoryList(3);
        longClick(list, "a.txt");
        action(content(), R.id.action_select_all);
        waitUntil("all selected", () -> selected(content()) == 2);
        action(content(), R.id.action_download);
        waitUntil("a and b downloaded", () -> state("a.txt") == 9 && state("b.txt") == 9);
        assertArrayEquals(a, local("a.txt"));
        assertArrayEquals(b, local("b.txt"));

        // pause both big files midway on the Downloads screen
        click(list, "Big");
        ListView big = directoryList(2);
        longClick(big, "big1.bin");
        longClick(big, "big2.bin");
        action(content(), R.id.action_download);
        File local1 = localFile("big1.bin"), local2 = localFile("big2.bin");
        long end = System.currentTimeMillis() + 20000;
        while (!(local1.length() > 0 && local2.length() > 0) && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        server.hold(true);
        home();
        openOverviewItem("Downloads");
        tap("big1.bin", R.drawable.ic_action_pause);
        tap("big2.bin", R.drawable.ic_action_pause);
        waitUntil("paused", () -> state("big1.bin") == 3 && state("big2.bin") == 3);
        server.hold(false);
        waitUntil("stopped midway", () -> progress("big1.bin") == local1.length()
                && progress("big2.bin") == local2.length());
        assertTrue(local1.length() > 0 && local1.length() < big1.length);
        assertTrue(local2.length() > 0 && local2.length() < big2.length);

        // big1 resumes at its offset: the bytes it has stay as they are
        byte[] partial = Files.readAllBytes(local1.toPath());
        partial[0] ^= 0x55;
        Files.write(local1.toPath(), partial);
        // big2 changed on the server meanwhile: 410, fetched again from the start
        big2 = random(3 << 20, 3);
        Files.write(serverBig2.toPath(), big2);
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
        popup("a.txt", R.id.action_mark_fav);
        popup("b.txt", R.id.action_mark_fav);
        home();
        openOverviewItem("Favourites");
        waitUntil("favourites a and b", () -> shown().equals(ids("a.txt", "b.txt")));

        // Favourites as gallery: unmark b
        content().onOptionsItemSelected(new RoboMenuItem(R.id.action_view_as_grid));
        waitUntil("favourites gallery", () -> content() instanceof DownloadGalleryFragment && shown().size() == 2);
        popup("b.txt", R.id.action_unmark_fav);
        waitUntil("favourite a", () -> shown().equals(ids("a.txt")));

        // Downloads gallery: filter, then delete a and c
        home();
        openOverviewItem("Downloads");
        waitUntil("downloads gallery", () -> content() instanceof DownloadGalleryFragment && shown().size() == 3);
        content().onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        EditText filter = content().getView().findViewById(R.id.filterEditText);
        filter.setText("c.t");
        waitUntil("filtered", () -> shown().equals(ids("c.txt")));
        filter.setText("");
        waitUntil("unfiltered", () -> shown().size() == 3);
        File a = localFile("a.txt"), c = localFile("c.txt");
        row(id("a.txt")).performLongClick();
        row(id("c.txt")).performLongClick();
        action(field(((RecyclerView) content().getView().findViewById(R.id.downloadListView)).getAdapter(), "mActionMode"),
                R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("deleted", () -> shown().equals(ids("b.txt")) && !a.exists() && !c.exists());
        assertArrayEquals(b, local("b.txt"));
        assertEquals(0, state("a.txt") + state("c.txt"));
    }

    @Test
    public void syncFetchesEachSharesSyncListAndStaleDownloadsThenStops() throws Exception {
        byte[] r1 = "report one".getBytes(StandardCharsets.UTF_8);
        byte[] r2 = "report two".getBytes(StandardCharsets.UTF_8);
        byte[] p = "picture".getBytes(StandardCharsets.UTF_8);
        byte[] big = random(24 << 20, 4);
        File a = server.put("Docs/a.txt", "alpha".getBytes(StandardCharsets.UTF_8));
        server.put("Docs/Reports/r1.txt", r1);
        server.put("Docs/Reports/r2.txt", r2);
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
        Files.setLastModifiedTime(a.toPath(), FileTime.fromMillis(System.currentTimeMillis() + 60000));

        home();
        openOverviewItem("Downloads");
        content().onOptionsItemSelected(new RoboMenuItem(R.id.action_sync));
        waitUntil("synced", () -> state("r1.txt") == 9 && state("r2.txt") == 9 && state("p.txt") == 9
                && state("a.txt") == 9 && Arrays.equals(a2, localBytes("a.txt")));
        assertArrayEquals(r1, local("r1.txt"));
        assertArrayEquals(r2, local("r2.txt"));
        assertArrayEquals(p, local("p.txt"));
        try (Cursor c = DocHubDBHelper.getInstance(context).getReadableDatabase()
                .rawQuery("select lastsync from server where _id = " + serverId, null)) {
            assertTrue(c.moveToFirst() && !c.isNull(0));
        }

        // stop sync and all downloads while the next sync fetches a big file
        Files.write(photosSync.toPath(), "p.txt\nbig.bin\n".getBytes(StandardCharsets.UTF_8));
        content().onOptionsItemSelected(new RoboMenuItem(R.id.action_sync));
        long end = System.currentTimeMillis() + 20000;
        while (!(query("select _id from files where name = 'big.bin'") != null && localFile("big.bin").length() > 0)
                && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        server.hold(true);
        content().onOptionsItemSelected(new RoboMenuItem(R.id.action_pause));
        waitUntil("stopped", () -> state("big.bin") == 3);
        server.hold(false);
        waitUntil("stopped midway", () -> progress("big.bin") == localFile("big.bin").length());
        assertTrue(localFile("big.bin").length() < big.length);
    }

    // ---------------------------------------------------------------------------------------

    /** As TestServer.waitUntil, with the main looper's clock running along (loader throttles). */
    static void waitUntil(String what, BooleanSupplier condition) {
        TestServer.waitUntil(what, () -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    private void home() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_home));
        waitUntil("overview", () -> content() instanceof OverviewFragment);
    }

    /** Taps a downloaded file on the Downloads screen and picks an item of its popup. */
    private void popup(String name, int itemId) {
        waitUntil(name + " row", () -> row(id(name)) != null);
        row(id(name)).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    /** The ids of the files the Downloads screen shows. */
    private Set<Long> shown() {
        Set<Long> ids = new HashSet<>();
        RecyclerView rv = content().getView().findViewById(R.id.downloadListView);
        for (int i = 0; rv.getAdapter() != null && i < rv.getAdapter().getItemCount(); i++) {
            if (rv.getAdapter().getItemId(i) > 0) {
                ids.add(rv.getAdapter().getItemId(i));
            }
        }
        return ids;
    }

    private Set<Long> ids(String... names) {
        Set<Long> ids = new HashSet<>();
        for (String name : names) {
            ids.add(id(name));
        }
        return ids;
    }

    private void start(int id) {
        serverId = id;
        Server entry = server.addServer(context, id, "Office", TestServer.PASSWORD);
        TestServer.select(context, entry);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Fragment content() {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps a share or a local folder on the overview. */
    private void openOverviewItem(String label) {
        ListView list = activity.findViewById(R.id.listViewOverview);
        waitUntil(label + " on the overview", () -> position(list, label) >= 0);
        int pos = position(list, label);
        list.performItemClick(null, pos, list.getAdapter().getItemId(pos));
        waitUntil(label + " opened", () -> !(content() instanceof OverviewFragment));
    }

    private static int position(AdapterView<?> list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            String n = !(item instanceof Cursor) ? String.valueOf(item)
                    : ((Cursor) item).getColumnIndex("fmode") >= 0 ? new FileItem((Cursor) item).name
                    : new Sharepoint((Cursor) item).name;
            if (name.equals(n)) {
                return i;
            }
        }
        return -1;
    }

    private ListView directoryList(int rows) {
        waitUntil("directory", () -> content() instanceof DirectoryFragment && content().getView() != null);
        ListView list = content().getView().findViewById(R.id.directoryListView);
        waitUntil(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    private static void click(ListView list, String name) {
        int pos = position(list, name);
        list.performItemClick(null, pos, list.getAdapter().getItemId(pos));
    }

    private static void longClick(ListView list, String name) {
        int pos = position(list, name);
        list.getOnItemLongClickListener().onItemLongClick(list, null, pos, list.getAdapter().getItemId(pos));
    }

    /** Picks an item of the fragment's or adapter's action mode, as its menu does. */
    static void action(Object owner, int itemId) {
        Object mode = owner instanceof ActionMode ? owner : field(owner, "mActionMode");
        ((ActionMode) mode).getMenu().performIdentifierAction(itemId, 0);
        waitUntil("action", () -> true);
    }

    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static int selected(Fragment directory) {
        return ((DirectoryAdapter) field(directory, "mAdapter")).getSelectedFiles().size();
    }

    /** The Downloads screen's row of the file, laid out. */
    private View row(long fileId) {
        RecyclerView rv = content().getView() == null ? null : content().getView().findViewById(R.id.downloadListView);
        if (rv == null) {
            return null;
        }
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 4000);
        for (int i = 0; rv.getAdapter() != null && i < rv.getAdapter().getItemCount(); i++) {
            if (rv.getAdapter().getItemId(i) == fileId) {
                RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(i);
                return vh == null ? null : vh.itemView;
            }
        }
        return null;
    }

    /** Taps the play or pause button of the file's row on the Downloads screen, once it shows. */
    private void tap(String name, int icon) {
        waitUntil(name + " button", () -> {
            View row = row(id(name));
            ImageButton button = row == null ? null : row.findViewById(R.id.downloadRowActionButton);
            return button != null && shadowOf(button.getDrawable()).getCreatedFromResId() == icon;
        });
        row(id(name)).findViewById(R.id.downloadRowActionButton).performClick();
    }

    private String query(String sql, String... args) {
        try (Cursor c = FileServerDBHelper.getInstance(context, serverId).getReadableDatabase().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private long id(String name) {
        return Long.parseLong(query("select _id from files where name = ?", name));
    }

    private int state(String name) {
        String s = query("select status from files where name = ?", name);
        return s == null ? 0 : Integer.parseInt(s);
    }

    private long progress(String name) {
        String s = query("select progress from files where name = ?", name);
        return s == null ? -1 : Long.parseLong(s);
    }

    private File localFile(String name) {
        return new File(FileServerDBHelper.getInstance(context, serverId).getDownloadDir(), String.valueOf(id(name)));
    }

    private byte[] local(String name) throws Exception {
        return Files.readAllBytes(localFile(name).toPath());
    }

    private byte[] localBytes(String name) {
        try {
            return local(name);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] random(int size, long seed) {
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        return b;
    }
}
