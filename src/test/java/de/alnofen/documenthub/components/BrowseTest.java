package de.alnofen.documenthub.components;

import static de.alnofen.documenthub.TestServer.click;
import static de.alnofen.documenthub.TestServer.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.widget.AbsListView;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.TestServer;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private TestServer server;
    private Context context;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        server.put("Docs/a.txt", "alpha".getBytes(StandardCharsets.UTF_8));
        server.putImage("Docs/b.png", 1600, 1200);
        server.put("Docs/sub/c.txt", "gamma".getBytes(StandardCharsets.UTF_8));
        server.put("Docs/sub/d.txt", "delta".getBytes(StandardCharsets.UTF_8));
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Starts the app on the server and opens the share Docs from the overview. */
    private void openDocs(int serverId) {
        TestServer.select(context, server.addServer(context, serverId, "Office", TestServer.PASSWORD));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestServer.waitUntil("the shares", () -> names(list(R.id.listViewOverview)).contains("|Docs|"));
        click(list(R.id.listViewOverview), "Docs");
    }

    private AbsListView list(int id) {
        return activity.findViewById(id);
    }

    private Fragment current() {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Job 5: a share as list and as gallery, a sub-folder, filter, switching view, back and home. */
    @Test
    public void shareBrowsesAsListAndGallery() {
        openDocs(5111);
        TestServer.waitUntil("the share", () -> names(list(R.id.directoryListView)).equals("|a.txt|b.png|sub|"));

        click(list(R.id.directoryListView), "sub");
        TestServer.waitUntil("the sub-folder", () -> names(list(R.id.directoryListView)).equals("|c.txt|d.txt|"));
        assertEquals("sub", activity.getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        ((EditText) activity.findViewById(R.id.filterEditText)).setText("d");
        TestServer.waitUntil("the filter", () -> names(list(R.id.directoryListView)).equals("|d.txt|"));

        shadowOf(activity).clickMenuItem(R.id.action_view_as_grid);
        TestServer.waitUntil("the grid", () -> current() instanceof GalleryFragment
                && names(list(R.id.galleryGridView)).equals("|c.txt|d.txt|"));
        int mode = activity.getGalleryMode();
        shadowOf(activity).clickMenuItem(R.id.action_zoom);
        assertTrue(mode != activity.getGalleryMode());

        // Back as Activity.onBackPressed goes on (Robolectric's stand-in only finishes)
        activity.getFragmentManager().popBackStackImmediate();
        TestServer.waitUntil("back in the share", () -> current() instanceof DirectoryFragment
                && names(list(R.id.directoryListView)).equals("|a.txt|b.png|sub|"));
        shadowOf(activity).clickMenuItem(R.id.action_home);
        TestServer.waitUntil("home", () -> current() instanceof OverviewFragment);

        // the share opens in the view last chosen, the gallery, with a thumbnail of the image
        click(list(R.id.listViewOverview), "Docs");
        TestServer.waitUntil("the thumbnail", () -> current() instanceof GalleryFragment
                && names(list(R.id.galleryGridView)).equals("|a.txt|b.png|sub|")
                && previewId(list(R.id.galleryGridView), 1) > 0);
    }

    private static long previewId(AbsListView grid, int position) {
        Cursor row = (Cursor) grid.getAdapter().getItem(position);
        return row.getLong(row.getColumnIndexOrThrow("pid"));
    }
}
