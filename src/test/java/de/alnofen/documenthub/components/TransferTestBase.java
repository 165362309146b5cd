/*
 * Shared set-up for the transfer tests, run under Robolectric. Each test starts a TestServer on a
 * fresh database, registers one server entry with start, and builds MainActivity on it. The
 * helpers then drive the screens through list clicks, menu items and action modes, waiting on the
 * main looper as they go. Name lookups go to the per-server database through query, so start must
 * run before id, state, localFile or local, because those read serverId.
 */
package de.alnofen.documenthub.components;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.view.ActionMode;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.TestServer;
import de.alnofen.documenthub.db.FileServerDBHelper;
import de.alnofen.documenthub.xml.FileItem;
import de.alnofen.documenthub.xml.Server;
import de.alnofen.documenthub.xml.Sharepoint;

/**
 * What the transfer tests share: the replacement server, MainActivity on one of its entries, and
 * the taps a user makes on the overview, directory and Downloads/Uploads screens.
 */
public abstract class TransferTestBase {
    /**
     * Started before every test and closed after it, with any hold released first.
     */
    protected TestServer server;
    protected Context context;
    protected MainActivity activity;
    /**
     * Set only by start. It picks both the per-server database that query reads and the download
     * directory that localFile uses.
     */
    protected int serverId;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        context = RuntimeEnvironment.getApplication();
        TestServer.freshDatabase();
    }

    @After
    public void tearDown() throws Exception {
        // A test that fails while the server is held would otherwise leave it held when close
        // runs.
        server.hold(false);
        server.close();
    }

    /** As TestServer.waitUntil, with the main looper's clock running along (loader throttles). */
    static void waitUntil(String what, BooleanSupplier condition) {
        TestServer.waitUntil(what, () -> {
            // Each poll moves the main looper's clock on by 50 ms, so throttled loader work
            // becomes due. The looper is paused under Robolectric, so without this a throttled
            // reload would never run.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** Waits in a tight loop, for holding the server while a transfer is under way. */
    static void spinUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 20 seconds. The assert then fails the test instead of looping forever.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle runs only work that is already due and does not move the clock. A poll every 2
            // ms can therefore catch a transfer before it completes.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(2);
        }
    }

    /**
     * The entry ("Office", test password) is added and selected before the activity is built, so
     * MainActivity opens on that server.
     */
    void start(int id) {
        serverId = id;
        Server entry = server.addServer(context, id, "Office", TestServer.PASSWORD);
        TestServer.select(context, entry);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    Fragment content() {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    void home() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_home));
        // Waits until the container holds the overview again, so the next lookup does not hit the
        // old screen.
        waitUntil("overview", () -> content() instanceof OverviewFragment);
    }

    void menu(int itemId) {
        // The item goes to the fragment in the container, not to the activity, so it must be one
        // that the current screen handles.
        content().onOptionsItemSelected(new RoboMenuItem(itemId));
    }

    /** Taps a share or a local folder on the overview. */
    void openOverviewItem(String label) {
        ListView list = activity.findViewById(R.id.listViewOverview);
        // The overview fills in asynchronously. Clicking before the label appears would look up
        // position -1.
        waitUntil(label + " on the overview", () -> position(list, label) >= 0);
        click(list, label);
        waitUntil(label + " opened", () -> !(content() instanceof OverviewFragment));
    }

    /**
     * Returns the first matching position, or -1 when there is no adapter or no match, so with
     * duplicate names the lowest position wins. Plain items are compared through String.valueOf.
     * Cursor rows with an "fmode" column are read as FileItem, and any other cursor row as
     * Sharepoint.
     */
    static int position(AdapterView<?> list, String name) {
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

    ListView directoryList(int rows) {
        // Waits for a DirectoryFragment with a view, then for exactly that many rows. For example,
        // directoryList(3) returns only once the listing shows three entries, so callers use it to
        // wait for a reload.
        waitUntil("directory", () -> content() instanceof DirectoryFragment && content().getView() != null);
        ListView list = content().getView().findViewById(R.id.directoryListView);
        waitUntil(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    static void click(ListView list, String name) {
        int pos = position(list, name);
        // The view argument is null and the id comes from the adapter. Callers wait for the name
        // to be listed before clicking.
        list.performItemClick(null, pos, list.getAdapter().getItemId(pos));
    }

    static void longClick(ListView list, String name) {
        int pos = position(list, name);
        // Calls the screen's long-click listener directly with a null view. If the screen has set
        // no listener, this throws NullPointerException.
        list.getOnItemLongClickListener().onItemLongClick(list, null, pos, list.getAdapter().getItemId(pos));
    }

    /** Picks an item of the fragment's or adapter's action mode, as its menu does. */
    static void action(Object owner, int itemId) {
        ((ActionMode) field(owner, "mActionMode")).getMenu().performIdentifierAction(itemId, 0);
        // The condition is always true, so this only advances the looper once by 50 ms. That lets
        // work posted by the chosen action run before the caller goes on.
        waitUntil("action", () -> true);
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField searches only the owner's own class, not its superclasses. A
            // missing field becomes an AssertionError that fails the test.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The RecyclerView of the Downloads or Uploads screen, laid out. */
    RecyclerView recycler(int listId) {
        // Null while the fragment has no view yet. Callers such as tap poll until it appears.
        RecyclerView rv = content().getView() == null ? null : content().getView().findViewById(listId);
        if (rv != null) {
            // A measure and layout pass at 1000 x 4000 px makes the RecyclerView bind its view
            // holders. Without it, findViewHolderForAdapterPosition finds nothing.
            rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1000, 4000);
        }
        return rv;
    }

    /** The row of the item with that id on the Downloads or Uploads screen. */
    View row(int listId, long itemId) {
        RecyclerView rv = recycler(listId);
        // Rows are matched by the adapter's item id, not by position. The result is null when
        // there is no adapter, the id is absent, or its holder is not bound.
        for (int i = 0; rv != null && rv.getAdapter() != null && i < rv.getAdapter().getItemCount(); i++) {
            if (rv.getAdapter().getItemId(i) == itemId) {
                RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(i);
                return vh == null ? null : vh.itemView;
            }
        }
        return null;
    }

    /** Taps the play or pause button of a row, once it shows that icon. */
    void tap(int listId, long itemId, int icon) {
        waitUntil("button of " + itemId, () -> {
            View row = row(listId, itemId);
            ImageButton button = row == null ? null : row.findViewById(R.id.downloadRowActionButton);
            // Compares the resource the button's drawable was created from. For example, with
            // ic_action_pause the method waits until the row shows the pause button, which is when
            // the transfer is running.
            return button != null && shadowOf(button.getDrawable()).getCreatedFromResId() == icon;
        });
        // Looks the row up again, because the adapter may have rebound its views since the wait.
        row(listId, itemId).findViewById(R.id.downloadRowActionButton).performClick();
    }

    String query(String sql, String... args) {
        try (Cursor c = FileServerDBHelper.getInstance(context, serverId).getReadableDatabase().rawQuery(sql, args)) {
            // Returns the first column of the first row, or null when the query finds no row.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    long id(String name) {
        return Long.parseLong(query("select _id from files where name = ?", name));
    }

    int state(String name) {
        String s = query("select status from files where name = ?", name);
        // A file with no row counts as state 0.
        return s == null ? 0 : Integer.parseInt(s);
    }

    File localFile(String name) {
        // The local copy is named after the row's _id. When no row exists, id passes null to
        // Long.parseLong, which throws NumberFormatException.
        return new File(FileServerDBHelper.getInstance(context, serverId).getDownloadDir(), String.valueOf(id(name)));
    }

    byte[] local(String name) throws Exception {
        return Files.readAllBytes(localFile(name).toPath());
    }

    static byte[] random(int size, long seed) {
        // The same seed always yields the same bytes, so expected contents can be rebuilt for
        // comparison.
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        return b;
    }
}
