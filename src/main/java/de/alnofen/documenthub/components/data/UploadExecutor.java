/*
 * Restarts interrupted uploads for one server on a background AsyncTask. It first sets every row
 * in the uploads table with status started or preparing to resume, inside one transaction. If any
 * rows changed, it sends a single observer notification. It then reads every row with status
 * resume, including rows left in that state earlier, and queues each one on this executor as a new
 * UploadRequest built from the upload id.
 */
package de.alnofen.documenthub.components.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import de.alnofen.documenthub.db.FileServerContract;
import de.alnofen.documenthub.db.FileServerDBHelper;
import de.alnofen.documenthub.net.UploadRequest;
import de.alnofen.documenthub.net.WSContext;
import de.alnofen.documenthub.xml.Upload;

public class UploadExecutor extends RequestExecutor<UploadRequest> {

	public UploadExecutor(int maxThreads, RequestObserver observer) {
		super(maxThreads, observer);
		TAG = UploadExecutor.class.getSimpleName();
	}

	@Override
	public UploadRequest createRequest(UploadRequest oldRequest) {
		// Builds a fresh request by passing the old request to UploadRequest's copy constructor.
		return new UploadRequest(oldRequest);
	}

	/*
	 * resume file transfers
	 */
	public void restartFileTransfers(final WSContext context) {

		new AsyncTask<Object, UploadRequest, Object>() {

			@Override
			protected Object doInBackground(Object... params) {

				FileServerDBHelper dbHelper = FileServerDBHelper.getInstance(
						context.getApplicationContext(),
						context.getServerId());
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				// The status update is committed only if setTransactionSuccessful is reached; if
				// the update throws, endTransaction rolls it back.
				db.beginTransactionNonExclusive();
				int n = 0;

				try {

					String whereClause = "status"
							+ " = ? or " + "status"
							+ " = ?";

					String[] whereArgs = { String.valueOf(Upload.UPL_STARTED),
							String.valueOf(Upload.UPL_PREPARING) };

					ContentValues values = new ContentValues();
					values.put("status",
							Upload.UPL_RESUME);

					n = db.update("uploads",
							values, whereClause, whereArgs);

					db.setTransactionSuccessful();
				} catch (Exception e) {
					Log.d(TAG, "reset download flags error", e);
				} finally {

					try {
						db.endTransaction();
					} catch (Exception e) {
					}
					// n stays 0 when the update throws or matches no rows, so no notification is
					// sent then.
					if (n > 0) {
						Log.d(TAG, "---resume (upload) ----: " + n);
						UploadRequest.notifyUploadObserver(
								context.getApplicationContext(),
								context.getServerId(), -1L,
								Upload.UPL_RESUME, 0L, true);
					}
				}

				// This query runs after the transaction has ended, so it sees the committed resume
				// status.
				Cursor c = null;
				try {

					String whereClause = "status"
							+ " = ?";

					String[] whereArgs = { String
							.valueOf(Upload.UPL_RESUME) };

					c = db.query("uploads",
							FileServerContract.Uploads.PROJECTION, whereClause, whereArgs,
							null, null, null);

					while (c.moveToNext()) {
						Upload upload = new Upload(c);
						// Each request carries only the upload id and the context.
						UploadExecutor.this.execute(new UploadRequest(context, upload.id));
						Log.d(TAG, "added to executor (upload): "
								+ upload.id + " " + upload.name);
					}

				} catch (Exception e) {
					Log.d(TAG, "failed", e);
				} finally {

					try {
						if (c != null) {
							c.close();
						}
					} catch (Exception e) {
					}
				}

				return null;
			}

		}.execute((Object[]) null);

	}

}
