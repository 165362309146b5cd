/*
 * Checks three behaviours of MainActivity against a TestServer that holds two files in Docs. A
 * file marked as favourite in the gallery's selection mode shows as favourite. A share with a
 * comment cannot be opened while the stored password is wrong. A downward fling on the directory
 * list or on the gallery grid adds the filter view. openDocs adds a server under the given id,
 * starts MainActivity, waits for the overview and taps its second row, which the tests treat as
 * Docs. waitForItems then expects exactly two entries in whichever list is shown.
 */
package de.alnofen.documenthub.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.FragmentManager;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.TestServer;
import de.alnofen.documenthub.db.DocHubDBHelper;
import de.alnofen.documenthub.xml.FileItem;
import de.alnofen.documenthub.xml.Server;

/**
 * Parts of the existing code that did not meet.
 */
@RunWith(RobolectricTestRunner.class)
public class SlipsTest {
    private TestServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        server.put("Docs/a.txt", "alpha".getBytes());
        server.put("Docs/b.txt", "beta".getBytes());
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void theGalleryShowsAFavouriteAsSoonAsItIsMarked() throws Exception {
        MainActivity activity = openDocs(5430).get();
        // Switches to the grid by sending the grid option straight to the DirectoryFragment.
        activity.getFragmentManager().findFragmentByTag("DirectoryFragment")
                .onOptionsItemSelected(new RoboMenuItem(R.id.action_view_as_grid));
        AbsListView grid = waitForItems(activity, R.id.galleryGridView);

        // Calling the long-click listener directly on item 0 starts the gallery's selection mode.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, grid.getItemIdAtPosition(0));
        GalleryFragment gallery = (GalleryFragment) activity.getFragmentManager().findFragmentByTag("GalleryFragment");
        // The fragment's action mode is read by reflection, so the favourite action runs on its
        // menu as a user's tap would.
        Field mode = GalleryFragment.class.getDeclaredField("mActionMode");
        mode.setAccessible(true);
        ((ActionMode) mode.get(gallery)).getMenu().performIdentifierAction(R.id.action_fav, 0);

        // The grid's own cursor must mark item 0 as favourite without the gallery being reopened.
        TestServer.waitUntil("the favourite shown", () ->
                Boolean.TRUE.equals(new FileItem((Cursor) grid.getAdapter().getItem(0)).isFav));
    }

    @Test
    public void aShareWithACommentStaysClosedWhileTheCredentialsAreWrong() throws Exception {
        server.put("Docs/.share", "comment Team documents\n".getBytes());
        ActivityController<MainActivity> first = openDocs(5431);
        // The first activity is destroyed so that the next one starts from the stored credentials
        // alone.
        first.pause().stop().destroy();
        // the password changed on the server
        Server wrong = new Server(context);
        // Server encrypts the new password; its encPassword is written into the pwd column of
        // server 5431.
        wrong.setPassword("wrong".toCharArray());
        DocHubDBHelper.getInstance(context).getWritableDatabase().execSQL(
                "update server set pwd = ? where _id = ?", new Object[]{wrong.encPassword, 5431});

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView shares = activity.findViewById(R.id.listViewOverview);
        TestServer.waitUntil("the flagged credentials", () ->
                activity.findViewById(R.id.wrongUserTxt).getVisibility() == View.VISIBLE);
        // Row 1 still shows the comment read from the ".share" file while the credentials are
        // flagged.
        TextView comment = shares.getAdapter().getView(1, null, shares).findViewById(R.id.sharepointComment);
        assertEquals("Team documents", comment.getText().toString());

        shares.performItemClick(null, 1, shares.getItemIdAtPosition(1));
        TestServer.waitUntil("idle", () -> true);
        FragmentManager fm = activity.getFragmentManager();
        // After the tap, neither a DirectoryFragment nor a ServerAuthDialog may exist: the share
        // stays closed.
        assertNull(fm.findFragmentByTag("DirectoryFragment"));
        assertNull(fm.findFragmentByTag("ServerAuthDialog"));
    }

    @Test
    public void aDownwardFlingOnTopOfTheListOpensTheFilter() {
        MainActivity activity = openDocs(5432).get();
        flingDown(activity, R.id.directoryListView);

        // The same check is repeated on the gallery grid once the view switches to it.
        activity.getFragmentManager().findFragmentByTag("DirectoryFragment")
                .onOptionsItemSelected(new RoboMenuItem(R.id.action_view_as_grid));
        TestServer.waitUntil("the gallery", () -> activity.getFragmentManager().findFragmentByTag("GalleryFragment") != null);
        flingDown(activity, R.id.galleryGridView);
    }

    /** Starts the app on a new server entry and opens its share Docs. */
    private ActivityController<MainActivity> openDocs(int id) {
        TestServer.select(context, server.addServer(context, id, "Office", TestServer.PASSWORD));
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        ListView shares = app.get().findViewById(R.id.listViewOverview);
        // Waits for more than six overview rows before tapping row 1.
        TestServer.waitUntil("the shares", () -> shares.getAdapter() != null && shares.getAdapter().getCount() > 6);
        shares.performItemClick(null, 1, shares.getItemIdAtPosition(1));
        waitForItems(app.get(), R.id.directoryListView);
        return app;
    }

    private static AbsListView waitForItems(MainActivity activity, int listId) {
        TestServer.waitUntil("the files", () -> {
            AbsListView list = activity.findViewById(listId);
            // Counts exactly two entries, the two files put into Docs in setUp.
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 2;
        });
        // The list is looked up again, so the caller gets the view that passed the check.
        return activity.findViewById(listId);
    }

    private static void flingDown(MainActivity activity, int listId) {
        AbsListView list = waitForItems(activity, listId);
        // No filter view may exist before the fling.
        assertNull(activity.findViewById(R.id.filterView));
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // All events share the down time t. Event i comes 10·i ms later at y = height/3 +
            // 50·i, so the finger lands at a third of the height, moves 50 and 100 pixels down and
            // lifts 150 pixels lower, at the horizontal centre.
            MotionEvent event = MotionEvent.obtain(t, t + 10 * i, actions[i], x, list.getHeight() / 3f + 50 * i, 0);
            list.dispatchTouchEvent(event);
            event.recycle();
        }
        TestServer.waitUntil("idle", () -> true);
        // The downward fling has to add the filter view.
        assertNotNull(activity.findViewById(R.id.filterView));
    }
}
