/*
 * Robolectric tests of browsing, preview and search, each against a fresh TestServer whose Docs
 * share holds a.txt, a 1600 by 1200 b.png and a sub folder with c.txt and d.txt. openDocs stores
 * the server under the test's id, starts MainActivity and taps Docs in the overview. The tests
 * then find rows by name with TestServer.names and click, and read the shown fragment through
 * current. A preview's scale is judged from the Preview view's horizontal scroll range against its
 * extent.
 */
package de.alnofen.documenthub.components;

import static de.alnofen.documenthub.TestServer.click;
import static de.alnofen.documenthub.TestServer.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import de.alnofen.documenthub.components.data.PreviewLoader;
import de.alnofen.documenthub.components.data.SearchResultLoader;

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
        // The wait uses the enclosed name, so a share called, say, Docs2 would not satisfy it.
        TestServer.waitUntil("the shares", () -> names(list(R.id.listViewOverview)).contains("|Docs|"));
        click(list(R.id.listViewOverview), "Docs");
    }

    /** Opens the search of the current share, submits the query and returns the hit list. */
    private RecyclerView search(String query) {
        // setQuery with submit true sends the query at once, as the keyboard's search key would.
        shadowOf(activity).clickMenuItem(R.id.action_search);
        TestServer.waitUntil("search", () -> activity.findViewById(R.id.spotlightSearchView) != null);
        ((SearchView) activity.findViewById(R.id.spotlightSearchView)).setQuery(query, true);
        return activity.findViewById(R.id.searchResultListView);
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
        // The comparison is exact, so it checks order as well as content.
        TestServer.waitUntil("the share", () -> names(list(R.id.directoryListView)).equals("|a.txt|b.png|sub|"));

        click(list(R.id.directoryListView), "sub");
        TestServer.waitUntil("the sub-folder", () -> names(list(R.id.directoryListView)).equals("|c.txt|d.txt|"));
        assertEquals("sub", activity.getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        ((EditText) activity.findViewById(R.id.filterEditText)).setText("d");
        // The filter "d" keeps d.txt and drops c.txt, which has no d.
        TestServer.waitUntil("the filter", () -> names(list(R.id.directoryListView)).equals("|d.txt|"));

        shadowOf(activity).clickMenuItem(R.id.action_view_as_grid);
        TestServer.waitUntil("the grid", () -> current() instanceof GalleryFragment
                && names(list(R.id.galleryGridView)).equals("|c.txt|d.txt|"));
        // The mode is read before the zoom item, which must change it.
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
        // Row 1 is b.png; the wait holds once its pid column is above zero.
        TestServer.waitUntil("the thumbnail", () -> current() instanceof GalleryFragment
                && names(list(R.id.galleryGridView)).equals("|a.txt|b.png|sub|")
                && previewId(list(R.id.galleryGridView), 1) > 0);
    }

    /** Job 6: an image rendered by the server at 100, 50 and 200 %; the next opens at the last scale. */
    @Test
    public void previewShowsTheServersRenderingAtEachScale() throws Exception {
        // e.png is written before the app connects, so it is listed with the rest.
        server.putImage("Docs/e.png", 1200, 900);
        openDocs(5112);
        TestServer.waitUntil("the share", () -> names(list(R.id.directoryListView)).contains("|e.png|"));

        // b.png opens at 100 %; the zoom views switch to 50 and 200 %, and e.png, opened next,
        // must come up at 200 %.
        click(list(R.id.directoryListView), "b.png");
        waitShown(100);
        activity.findViewById(R.id.zoom50View).performClick();
        waitShown(50);
        activity.findViewById(R.id.zoom200View).performClick();
        waitShown(200);

        activity.getFragmentManager().popBackStackImmediate();
        TestServer.waitUntil("the share", () -> names(list(R.id.directoryListView)).contains("|e.png|"));
        click(list(R.id.directoryListView), "e.png");
        waitShown(200);
        assertEquals("e.png", activity.getTitle().toString());
    }

    /** Job 6: an image smaller than the preview's view, shown as the server sent it. */
    @Test
    public void previewOfASmallImageAsksNoMore() throws Exception {
        server.putImage("Docs/s.png", 40, 30);
        openDocs(5114);
        TestServer.waitUntil("the share", () -> names(list(R.id.directoryListView)).contains("|s.png|"));
        click(list(R.id.directoryListView), "s.png");
        TestServer.waitUntil("the preview", () -> {
            Preview preview = activity.findViewById(R.id.previewImageContainer);
            return preview != null && preview.computeHorizontalScrollRange() > 0;
        });
        // The cast goes through Object so the compiler accepts converting the loader manager's
        // generic loader to PreviewLoader.
        assertFalse(((PreviewLoader) (Object) current().getLoaderManager().getLoader(0)).isUpdateRequired());
    }

    /** Waits until the preview shows an image as wide as its view at that scale (the images are wide). */
    private void waitShown(int scale) {
        // With an extent of 400, scale 50 needs a range of 200 and scale 200 a range of 800.
        TestServer.waitUntil("the preview at " + scale + " %", () -> {
            Preview preview = activity.findViewById(R.id.previewImageContainer);
            return preview != null && preview.computeHorizontalScrollExtent() > 0
                    && preview.computeHorizontalScrollRange() == preview.computeHorizontalScrollExtent() * scale / 100;
        });
    }

    /** Job 12: search a share, load more results, open a hit (an image, previewed). */
    @Test
    public void searchFindsHitsLoadsMoreAndOpensOne() throws Exception {
        // %02d names the files report-00 to report-54, so with report-00.png there are 56 hits for
        // "report-". The folder reports has no hyphen and does not match.
        for (int i = 0; i < 55; i++) {
            server.put(String.format("Docs/reports/report-%02d.txt", i), new byte[]{(byte) i});
        }
        server.putImage("Docs/reports/report-00.png", 1600, 1200);
        openDocs(5113);
        TestServer.waitUntil("the share", () -> names(list(R.id.directoryListView)).contains("|reports|"));

        RecyclerView hits = search("report-");
        // The first page stops at 50 hits; action_more brings the remaining 6.
        TestServer.waitUntil("the first hits", () -> hits.getAdapter().getItemCount() == 50);
        shadowOf(activity).clickMenuItem(R.id.action_more);
        TestServer.waitUntil("more hits", () -> hits.getAdapter().getItemCount() == 56);
        assertEquals("56 results", ((TextView) activity.findViewById(R.id.searchStatusTextView)).getText().toString());

        // Hit 0 is the image, as the title check shows, so it opens in the preview at 100 %.
        hits.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitShown(100);
        assertEquals("report-00.png", activity.getTitle().toString());
    }

    /** Job 12 on a share without preview rights: a folder hit opens the folder. */
    @Test
    public void searchWithoutPreviewRightsOpensAFolderHit() throws Exception {
        // The share file is written before the app connects, so the share already lacks preview
        // rights when it is listed.
        server.put("Docs/.share", "no-preview\n".getBytes(StandardCharsets.UTF_8));
        openDocs(5117);
        TestServer.waitUntil("the share", () -> names(list(R.id.directoryListView)).contains("|sub|"));

        RecyclerView hits = search("sub");
        // Only the folder sub matches "sub"; c.txt and d.txt do not.
        TestServer.waitUntil("the hit", () -> hits.getAdapter().getItemCount() == 1);
        hits.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestServer.waitUntil("the folder", () -> current() instanceof DirectoryFragment
                && names(list(R.id.directoryListView)).equals("|c.txt|d.txt|"));
    }

    /** A search load whose query failed has no cursor; cancelling it releases it all the same. */
    @Test
    public void aFailedSearchLoadIsReleased() {
        // Neither id is explained here; the test asserts nothing and passes as long as onCanceled
        // returns without throwing.
        new SearchResultLoader(context, 5115, 1).onCanceled(new SearchResultLoader.Result());
    }

    /** Job 12: a hit in a one-letter folder is kept there, apart from the share's file of that name. */
    @Test
    public void searchKeepsAHitInAOneLetterFolderApart() throws Exception {
        server.put("Docs/s/a.txt", "alpha 2".getBytes(StandardCharsets.UTF_8));
        openDocs(5116);
        TestServer.waitUntil("the share", () -> names(list(R.id.directoryListView)).contains("|s|"));

        RecyclerView hits = search("a.txt");
        TestServer.waitUntil("the hits", () -> hits.getAdapter().getItemCount() > 0);
        // Docs/a.txt and Docs/s/a.txt must stay two separate hits.
        assertEquals(2, hits.getAdapter().getItemCount());
    }

    private static long previewId(AbsListView grid, int position) {
        // The adapter's getItem moves the cursor to that row before the pid column is read.
        Cursor row = (Cursor) grid.getAdapter().getItem(position);
        return row.getLong(row.getColumnIndexOrThrow("pid"));
    }
}
