/*
 * Checks FileProvider through ContentResolver. A file stored in the received directory under "31"
 * is queried for its columns, typed, read and refused for writing. A URI for the absent id 32
 * yields an empty cursor.
 */
package de.alnofen.documenthub.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileProviderTest {

    @Test
    public void anotherAppReadsAReceivedFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] content = "received text".getBytes(StandardCharsets.UTF_8);
        // The file is stored by id only. buildFileURI carries the name shown to other apps.
        Files.write(new File(DocHubDBHelper.getInstance(context).getReceivedFilesDir(), "31").toPath(), content);
        Uri uri = FileProvider.buildFileURI(0, 31, "Q1^2fQ2 ä.txt", "de.alnofen.documenthub.fileprovider");
        ContentResolver resolver = context.getContentResolver();

        try (Cursor c = resolver.query(uri, FileProvider.COLUMNS, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The display name comes back as given and the size is the file's length. The
            // "helutf8dec" column holds the form the next assertion spells out.
            assertEquals("Q1^2fQ2 ä.txt", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(content.length, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
            assertEquals("Q1/Q2 ä.txt", c.getString(c.getColumnIndexOrThrow("helutf8dec")));
        }
        // The type follows from the .txt name.
        assertEquals("text/plain", resolver.getType(uri));
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(content, in.readAllBytes());
        }
        // Read only: opening for writing throws FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(uri));
        Uri missing = FileProvider.buildFileURI(0, 32, "gone.txt", "de.alnofen.documenthub.fileprovider");
        try (Cursor c = resolver.query(missing, FileProvider.COLUMNS, null, null, null)) {
            // A missing file gives a cursor with zero rows, not null.
            assertEquals(0, c.getCount());
        }
    }
}
