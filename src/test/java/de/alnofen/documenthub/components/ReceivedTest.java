/*
 * Tests ReceivedActivity, which copies files shared by another app through a send intent into the
 * received files and then hands off to MainActivity's Received screen, where they can be renamed
 * and deleted. OtherApp is a content provider serving a temporary folder under the other.app
 * authority; FullDiskApp reports the device's free space as a file's size to reach the low disk
 * space path. setUp starts a TestServer, registers the provider, grants storage read permission
 * and resets the database, so each test begins with no received files. Helpers read the shown
 * names, rows and dialogs.
 */
package de.alnofen.documenthub.components;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.TestServer;
import de.alnofen.documenthub.db.DocHubDBHelper;
import de.alnofen.documenthub.net.ReceivedFiles;

@RunWith(RobolectricTestRunner.class)
public class ReceivedTest {
    private TestServer server;
    private Context context;
    private MainActivity activity;

    /** Another app, sharing the files of a folder by name with their size; others it refuses. */
    public static class OtherApp extends ContentProvider {
        /**
         * Static so the test can set it before Robolectric creates the provider instance.
         */
        static File shared;
        static final List<Cursor> cursors = new CopyOnWriteArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = new File(shared, uri.getLastPathSegment());
            if (!file.exists()) {
                // A missing file is refused with a SecurityException, as a provider does for a URI
                // it does not share.
                throw new SecurityException("not shared: " + uri);
            }
            // One row giving the file's display name and its length in bytes.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            cursors.add(cursor);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opened read-only; a missing file makes ParcelFileDescriptor.open throw
            // FileNotFoundException.
            return ParcelFileDescriptor.open(new File(shared, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // The remaining methods do nothing: no type, no inserts and zero rows changed.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        context = RuntimeEnvironment.getApplication();
        OtherApp.shared = Files.createTempDirectory("shared").toFile();
        Robolectric.setupContentProvider(OtherApp.class, "other.app");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A fresh database keeps received files from earlier tests out of the lists compared
        // below.
        TestServer.freshDatabase();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Job 11: shared files are copied, the app opens on them; one is renamed, one deleted. */
    @Test
    public void sharedFilesAreReceivedRenamedAndDeleted() throws Exception {
        TestServer.select(context, server.addServer(context, 5121, "Office", TestServer.PASSWORD));
        byte[] report = "quarterly report".getBytes(StandardCharsets.UTF_8);
        // 70000 bytes of value 7 give the second file a size well apart from the 16-byte report.
        byte[] photo = new byte[70000];
        Arrays.fill(photo, (byte) 7);
        Files.write(new File(OtherApp.shared, "report.pdf").toPath(), report);
        Files.write(new File(OtherApp.shared, "photo.jpg").toPath(), photo);
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
                        Uri.parse("content://other.app/report.pdf"), Uri.fromFile(new File(OtherApp.shared, "photo.jpg")))));

        ReceivedActivity receiver = Robolectric.buildActivity(ReceivedActivity.class, send).setup().get();
        TextView progress = receiver.findViewById(R.id.progressTextView);
        // The progress text reports the count once both copies are done.
        TestServer.waitUntil("the copies", () -> "2 files were added to the received files.".equals(progress.getText().toString()));
        receiver.findViewById(R.id.openDocumentHubButton).performClick();
        // The intent the button starts is used to build MainActivity, which then opens on the
        // received files.
        Intent open = shadowOf(receiver).getNextStartedActivity();
        activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();

        // Rows are listed by name, photo.jpg before report.pdf.
        TestServer.waitUntil("the received files", () -> shown().equals("|photo.jpg|report.pdf|"));
        assertArrayEquals(photo, Files.readAllBytes(received("photo.jpg").toPath()));
        assertArrayEquals(report, Files.readAllBytes(received("report.pdf").toPath()));

        // Row 1 is report.pdf; tapping it opens the popup, whose rename item is invoked directly.
        row(1).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_rename));
        TestServer.waitUntil("the rename dialog", () -> dialog(RenameFileDialog.class) != null);
        AlertDialog rename = (AlertDialog) dialog(RenameFileDialog.class).getDialog();
        ((EditText) rename.findViewById(R.id.newNameText)).setText("report Q2.pdf");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.waitUntil("the new name", () -> shown().equals("|photo.jpg|report Q2.pdf|"));
        // The copy is looked up by its new name and must still hold the report's bytes.
        assertArrayEquals(report, Files.readAllBytes(received("report Q2.pdf").toPath()));

        // The photo's file is resolved before deletion, while its row still exists.
        File photoFile = received("photo.jpg");
        // A long click starts selection mode on the photo's row; its delete item then asks for
        // confirmation.
        row(0).performLongClick();
        clickActionItem(R.id.action_delete);
        TestServer.waitUntil("the delete dialog", () -> dialog(DeleteFileDialog.class) != null);
        ((AlertDialog) dialog(DeleteFileDialog.class).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.waitUntil("the deletion", () -> shown().equals("|report Q2.pdf|") && !photoFile.exists());
    }

    /** Job 11 on a nearly full disk: a shared file larger than the free space is not copied. */
    @Test
    public void aSharedFileLargerThanTheFreeSpaceIsNotCopied() throws Exception {
        // FullDiskApp is registered under its own authority, next to OtherApp from setUp.
        Robolectric.setupContentProvider(FullDiskApp.class, "full.disk.app");
        // The shared file exists, but FullDiskApp's query reports the free space as its size
        // instead of its real 16 bytes.
        Files.write(new File(OtherApp.shared, "report.pdf").toPath(), "quarterly report".getBytes(StandardCharsets.UTF_8));
        Intent send = new Intent(Intent.ACTION_SEND).setType("*/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://full.disk.app/report.pdf"));

        Robolectric.buildActivity(ReceivedActivity.class, send).setup();
        String msg = context.getString(R.string.errormsg_low_diskspace);
        TestServer.waitUntil("the low disk space message", () -> msg.equals(ShadowToast.getTextOfLatestToast()));
        // The temporary received-files folder must be empty after the refusal.
        assertEquals(0, ReceivedFiles.getTmpReceivedFilesDir(context).list().length);
    }

    /** The other app, its file's size given as the free space the device has left. */
    public static class FullDiskApp extends OtherApp {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // The reported size equals getFreeSpace() of the app's files folder at query time, and
            // the test expects a file of that size to be refused.
            cursor.addRow(new Object[]{uri.getLastPathSegment(), getContext().getFilesDir().getFreeSpace()});
            return cursor;
        }
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so this
        // throws if the position has no bound view.
        return ((RecyclerView) activity.findViewById(R.id.receivedListView)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The names the Received screen shows, each followed by '|'. */
    private String shown() {
        RecyclerView list = activity.findViewById(R.id.receivedListView);
        StringBuilder names = new StringBuilder("|");
        // Only laid-out child views are read, in screen order; a list not yet in the layout gives
        // "|".
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            names.append(((TextView) list.getChildAt(i).findViewById(R.id.fileNameTextView)).getText()).append('|');
        }
        return names.toString();
    }

    /** The file the Received screen keeps for the row of that name. */
    private File received(String name) {
        try (Cursor row = DocHubDBHelper.getInstance(context).getReadableDatabase()
                .rawQuery("select _id from recfiles where name = ?", new String[]{name})) {
            row.moveToFirst();
            // The stored file is named by the row's _id inside the received files folder, not by
            // the shown name.
            return new File(DocHubDBHelper.getInstance(context).getReceivedFilesDir(), row.getString(0));
        }
    }

    private DialogFragment dialog(Class<? extends DialogFragment> type) {
        // Dialogs are found by a tag equal to their class's simple name.
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(type.getSimpleName());
    }

    /** Taps an item of the selection mode's action bar, also one in its overflow menu. */
    private void clickActionItem(int id) {
        // Selection mode's bar appears in the background, so it is polled for before the item is
        // performed.
        TestServer.waitUntil("the selection mode", () -> bar(activity.getWindow().getDecorView(), id) != null);
        // performIdentifierAction runs the item by id on the bar's menu, which reaches items shown
        // as icons and items in the overflow alike.
        bar(activity.getWindow().getDecorView(), id).getMenu().performIdentifierAction(id, 0);
    }

    private static ActionMenuView bar(View view, int id) {
        // Depth-first search of the view tree for the first ActionMenuView whose menu holds the
        // id; it returns null if none does.
        if (view instanceof ActionMenuView && ((ActionMenuView) view).getMenu().findItem(id) != null) {
            return (ActionMenuView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ActionMenuView found = bar(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
