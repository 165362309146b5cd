/*
 * Inserts a files row whose fileid is 5000000000, above Integer.MAX_VALUE (2147483647), straight
 * into server 4501's database. It then reads the row back through
 * FileServerContract.Files.PROJECTION into a FileItem. The id must come back whole, so reading
 * that column as an int would fail the assertion.
 */
package de.alnofen.documenthub.xml;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import de.alnofen.documenthub.db.FileServerContract;
import de.alnofen.documenthub.db.FileServerDBHelper;
import de.alnofen.documenthub.util.Converter;

@RunWith(RobolectricTestRunner.class)
public class FileItemTest {

    @Test
    public void aStoredFileIdBeyondIntIsReadBackWhole() {
        SQLiteDatabase db = FileServerDBHelper.getInstance(RuntimeEnvironment.getApplication(), 4501).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("fileid", 5000000000L); // a file id as the XML path parses it, e.g. a large inode
        values.put("shareid", 1);
        values.put("name", "big.txt");
        // One UTC timestamp string, formatted by Converter, fills all three date columns.
        String date = Converter.getSQLDateTimeStr(Converter.getDateFormatterUTC(), new Date());
        values.put("modified", date);
        values.put("created", date);
        values.put("updated", date);
        // The row id returned by insert selects exactly this row in the query below.
        long id = db.insert("files", null, values);
        try (Cursor c = db.query("files", FileServerContract.Files.PROJECTION, "_id = ?", new String[] {String.valueOf(id)}, null, null, null)) {
            c.moveToFirst();
            assertEquals(5000000000L, new FileItem(c).fileId);
        }
    }
}
