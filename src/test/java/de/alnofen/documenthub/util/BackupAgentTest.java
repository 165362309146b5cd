/*
 * Round-trip tests of BackupAgent under Robolectric. A test fills the shared preferences and the
 * server table, runs onBackup into a BackupDataOutput, and then wipes both to act as a fresh
 * install. The entities recorded by the output's shadow are then replayed through
 * BackupDataInputBuilder into onRestore. The assertions then fix which server fields and
 * preference keys must come back. The second test covers a backup taken with no APP_ID in the
 * preferences.
 */
package de.alnofen.documenthub.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.backup.BackupDataOutput;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;

import java.io.File;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.db.DocHubDBHelper;
import de.alnofen.documenthub.xml.Server;

@RunWith(RobolectricTestRunner.class)
public class BackupAgentTest {

    @Test
    public void theServersAndAppIdComeBackOnANewInstall() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("preferences", 0);
        prefs.edit().putString("APP_ID", "app-5420").commit();
        SQLiteDatabase db = DocHubDBHelper.getInstance(context).getWritableDatabase();
        db.delete("server", null, null); // the helper keeps its database from earlier tests
        Server office = new Server(context);
        office.id = 5420;
        office.name = "Office";
        office.webServer = "https://office.example";
        office.user = "tester";
        // The Office entry has a password and requires one; after the restore the test expects its
        // encPassword to be null while the PWD_REQ flag comes back.
        office.setPassword("secret".toCharArray());
        office.pwdRequired = true;
        DocHubDBHelper.insertServer(db, office);
        // The demo entry is expected to come back with the demo password from the string
        // resources.
        Server demo = Server.getDemoServer(context);
        demo.id = 5421;
        DocHubDBHelper.insertServer(db, demo);

        BackupDataOutput out = BackupDataOutputFactory.newInstance();
        // The old and new state arguments are files in the cache dir; the backup data itself goes
        // to out, which Robolectric's shadow records.
        Robolectric.setupBackupAgent(BackupAgent.class).onBackup(state("old"), out, state("new"));

        // a new install
        db.delete("server", null, null);
        // The preferences are cleared too, so APP_ID and the server keys checked later can come
        // only from the restored data.
        prefs.edit().clear().commit();
        BackupDataInputBuilder in = BackupDataInputBuilder.newBuilder();
        // Copying each recorded entity into the input builder feeds the written backup back to the
        // agent unchanged.
        for (BackupDataEntity entity : ((ShadowBackupDataOutput) Shadow.extract(out)).getEntities()) {
            in.addEntity(entity);
        }
        // The value 23 is passed as the app version code that onRestore receives.
        Robolectric.setupBackupAgent(BackupAgent.class).onRestore(in.build(), 23, state("restored"));

        // Ordering by _id makes the Office row (5420) first and the demo row (5421) second, which
        // shows that the ids survive the restore.
        try (Cursor c = db.query("server", null, null, null, null, null, "_id")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            Server first = new Server(c, context);
            assertEquals(5420, first.id);
            assertEquals("Office", first.name);
            assertNull(first.encPassword);
            c.moveToNext();
            Server second = new Server(c, context);
            assertEquals(5421, second.id);
            assertArrayEquals(context.getString(R.string.demo_server_pwd).getBytes(), second.getPassword());
        }
        assertEquals("app-5420", prefs.getString("APP_ID", null));
        // The restored preferences are expected to select the Office entry: its id, its name and
        // its password-required flag.
        assertEquals(5420, prefs.getInt("SERVER_ID", 0));
        assertEquals("Office", prefs.getString("SERVER_NAME", null));
        assertTrue(prefs.getBoolean("PWD_REQ", false));
    }

    @Test
    public void aBackupWithoutAppIdStillRestoresTheServers() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Clearing the preferences first means the backup is taken without an APP_ID.
        context.getSharedPreferences("preferences", 0).edit().clear().commit();
        SQLiteDatabase db = DocHubDBHelper.getInstance(context).getWritableDatabase();
        db.delete("server", null, null);
        Server office = new Server(context);
        office.id = 5422;
        office.name = "Office";
        office.webServer = "https://office.example";
        office.user = "tester";
        DocHubDBHelper.insertServer(db, office);

        BackupDataOutput out = BackupDataOutputFactory.newInstance();
        Robolectric.setupBackupAgent(BackupAgent.class).onBackup(state("old2"), out, state("new2"));
        db.delete("server", null, null);
        BackupDataInputBuilder in = BackupDataInputBuilder.newBuilder();
        for (BackupDataEntity entity : ((ShadowBackupDataOutput) Shadow.extract(out)).getEntities()) {
            in.addEntity(entity);
        }
        Robolectric.setupBackupAgent(BackupAgent.class).onRestore(in.build(), 23, state("restored2"));

        try (Cursor c = db.query("server", null, null, null, null, null, null)) {
            // Exactly one row means the server table is restored even though the backup holds no
            // APP_ID.
            assertEquals(1, c.getCount());
        }
    }

    private static ParcelFileDescriptor state(String name) throws Exception {
        // Each state name maps to its own file in the cache dir; MODE_CREATE makes the file when
        // it does not exist, and MODE_READ_WRITE opens it for both reading and writing.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }
}
