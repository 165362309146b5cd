package de.alnofen.documenthub.components;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.TestServer;
import de.alnofen.documenthub.xml.Server;
import de.alnofen.documenthub.xml.Sharepoint;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private TestServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        server.put("Docs/a.txt", "alpha".getBytes(StandardCharsets.UTF_8));
        server.put("Photos/b.txt", "beta".getBytes(StandardCharsets.UTF_8));
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void startShowsTheSelectedServersShares() {
        Server entry = server.addServer(context, 7, "Office", TestServer.PASSWORD);
        TestServer.select(context, entry);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ListView list = activity.findViewById(R.id.listViewOverview);
        TestServer.waitUntil("the shares", () -> list.getAdapter() != null && list.getAdapter().getCount() > 6);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            names.append(item instanceof Cursor ? new Sharepoint((Cursor) item).name : item).append('|');
        }
        assertEquals("Shares|Docs|Photos|Local files|Favourites|Downloads|Uploads|Received files|", names.toString());
    }
}
