/*
 * Loads a preview bitmap for one file of one server in the background, using preview rows cached
 * in the local SQLite database and image files in the preview directory. loadInBackground reads
 * the file's modified stamp, picks the preview row with the requested width and height or the
 * nearest one, and builds a Preview.BitmapMatrix, decoding and scaling a stored image where
 * needed. The nested receiver listens for local broadcasts about preview requests and deletions
 * and calls onContentChanged so the loader reloads. The lifecycle overrides cache the last result,
 * register the receiver on start and unregister it on reset, while callers read the status code,
 * error text and update flag.
 */
package de.alnofen.documenthub.components.data;

import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.alnofen.documenthub.components.Preview;
import de.alnofen.documenthub.db.FileServerContract;
import de.alnofen.documenthub.db.FileServerDBHelper;
import de.alnofen.documenthub.net.BaseRequest;
import de.alnofen.documenthub.net.PreviewRequest;
import de.alnofen.documenthub.util.Converter;
import de.alnofen.documenthub.xml.PreviewImage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Date;

public class PreviewLoader extends AsyncTaskLoader<Preview.BitmapMatrix> {
    private static final String TAG = "PreviewLoader";
    /**
     * Registers itself with LocalBroadcastManager in its constructor for both actions, so creating
     * one is enough to start listening; onReset is what unregisters it.
     */
    public static class DBIntentReceiver extends BroadcastReceiver {
        final PreviewLoader mLoader;

        public DBIntentReceiver(PreviewLoader loader) {
            mLoader = loader;
            IntentFilter filter = new IntentFilter(PreviewRequest.ACTION_CMD);
            filter.addAction("DELETE_PREVIEW_ACTION");
            LocalBroadcastManager.getInstance(mLoader.getContext()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts for this loader's server and file matter. A successful result
            // triggers a reload whatever its size, but status and error text are recorded only
            // when the broadcast's width and height equal this loader's, so results for other
            // sizes of the same file leave them alone.
            if (intent.getAction().equals(PreviewRequest.ACTION_CMD)) {
                int id = intent.getIntExtra("SERVER_ID", -1);
                long fileId = intent.getLongExtra("FILE_ID", -1L);
                int status = intent.getIntExtra("STATUS", 0);
                int width = intent.getIntExtra("WIDTH", 0);
                int height = intent.getIntExtra("HEIGHT", 0);
                if (id == mLoader.mServerId && fileId == mLoader.mId) {
                    if (status == BaseRequest.STATUS_OK) {
                        Log.d("DB Directory", "content changed");
                        mLoader.onContentChanged();
                    }
                    if (width == mLoader.mWidth && height == mLoader.mHeight) {
                        mLoader.mStatusCode = status;
                        if (status != BaseRequest.STATUS_OK)
                            mLoader.mErrorText = intent.getStringExtra("ERRORMSG");
                    }
                }
            } else if (intent.getAction().equals("DELETE_PREVIEW_ACTION")) {
                int id = intent.getIntExtra("SERVER_ID", -1);
                int mode = intent.getIntExtra("DELETE_MODE", 0);
                long previewFileId = intent.getLongExtra("DELETE_PREVIEW_FILE_ID", -1L);
                // Any deletion on this server triggers a reload, except file-mode deletions that
                // name a different file.
                if (id == mLoader.mServerId) {
                    // mode 2 only affects the previews of a single file
                    if (mode == PreviewExecutor.MODE_FILE && previewFileId != mLoader.mId)
                        return;
                    mLoader.onContentChanged();
                }
            }
        }
    }

    private int mServerId;
    private long mId;
    private int mWidth;
    private int mHeight;
    /**
     * Volatile because loadInBackground writes it on the loader's worker thread while
     * isUpdateRequired may be read from another thread.
     */
    private volatile boolean mUpdateRequired;
    /**
     * Stays -1 until a preview-request broadcast with matching server, file and size arrives.
     */
    private int mStatusCode;
    private String mErrorText;
    private DBIntentReceiver mDBObserver = null;
    /**
     * Last delivered result, redelivered by onStartLoading and dropped in onReset.
     */
    private Preview.BitmapMatrix previewBitmap;
    /**
     * Its width and height, each raised to at least 2048, bound the size of every BitmapMatrix
     * built here.
     */
    private Rect mViewRect;

    public PreviewLoader(Context context, int serverId, long id, int width, int height, Rect viewRect) {
        super(context);

        mServerId = serverId;
        mUpdateRequired = false;
        mId  = id;
        mWidth = width;
        mHeight = height;
        previewBitmap = null;
        mDBObserver = null;
        mViewRect = viewRect;
        mStatusCode = -1;
        mErrorText = null;
    }

    @Override
    public Preview.BitmapMatrix loadInBackground() {
        Cursor cur = null;
        Preview.BitmapMatrix localBitmap = null;
        try {
            Log.d(TAG, "Request. file id: " + mId +
                    " w: " + mWidth + " h: " + mHeight);

            FileServerDBHelper dbHelper =
                    FileServerDBHelper.getInstance(getContext(), mServerId);
            SQLiteDatabase fDb = dbHelper.getWritableDatabase();

            String modified = null;

            // Previews are tied to the file's modified value; when the file has no row, the epoch
            // date string is used instead, so only previews stamped with that value can match.
            Cursor lc = fDb.query("files",
                    new String[] {"modified"},
                    "_id = ?", new String[] {String.valueOf(mId)}, null, null, null);

            try {
                modified = lc.moveToFirst()?lc.getString(lc.getColumnIndexOrThrow("modified")):
                        Converter.getSQLDateTimeStr(Converter.getDateFormatterUTC(), new Date(0));
            } finally {
                if (lc!=null) lc.close();
            }

            cur = fDb.query("previews",
                    FileServerContract.Previews.PROJECTION,
                    "fileid = ? and modified = ?",
                    new String[] {String.valueOf(mId), modified}, null, null, null, null);
            PreviewImage image = null;
            int nearestPos = -1;
            // set when a preview of the requested size exists but was not upscaled by the server
            boolean sizeFound = false;

            File imgFile = null;

            // An exact width and height match ends the scan; otherwise the row with the smallest
            // sum of width and height differences is kept, earlier rows winning ties. Example:
            // requested 800x600, candidates 400x300 (distance 700) and 1024x768 (distance 392)
            // gives 1024x768.
            if (cur.moveToFirst()) {
                do {
                    PreviewImage cur_image = new PreviewImage(cur);
                    if (cur_image.height == mHeight && cur_image.width == mWidth) {
                        Log.d(TAG, "Requested file id found.");
                        image = cur_image;
                        // Both stored dimensions must differ from the nominal size; then the row
                        // goes through the decode path below, and sizeFound keeps mUpdateRequired
                        // false there.
                        if (cur_image.imgHeight != cur_image.height && cur_image.imgWidth != cur_image.width) {
                            Log.d(TAG, "image not upscaled by preview server");
                            nearestPos = cur.getPosition();
                            sizeFound = true;
                            mUpdateRequired = false;
                        } else {
                            // Stored image matches the nominal size, so the file is handed over
                            // unscaled with factors 1 and 1.
                            imgFile = new File(dbHelper.getPreviewFileDir(), String.valueOf(image.id));
                            localBitmap = new Preview.BitmapMatrix(image.imgWidth, image.imgHeight, 1, 1,
                                    Math.max(mViewRect.width(), 2048),
                                    Math.max(mViewRect.height(), 2048));
                            localBitmap.setImage(imgFile);
                            Log.d(TAG, "cur.imgWidth: " + cur_image.imgWidth + " cur.imgHeight: " +
                                    cur_image.imgHeight + " cur.height: " +
                                    cur_image.height + " cur.width: " + cur_image.width);
                            mUpdateRequired = false;
                        }
                        break;
                    } else {
                        if (image == null) {
                            nearestPos = cur.getPosition();
                            image = cur_image;
                        } else {
                            int dist = Math.abs(image.width - mWidth) +
                                    Math.abs(image.height - mHeight);
                            int cur_dist = Math.abs(cur_image.width - mWidth) +
                                    Math.abs(cur_image.height - mHeight);
                            if (cur_dist < dist) {
                                nearestPos = cur.getPosition();
                                image = cur_image;
                            }
                        }
                    }
                } while(cur.moveToNext());
            }

            // Runs for a not-upscaled exact match and for the nearest-size fallback; only in the
            // fallback does mUpdateRequired become true, telling callers a preview of the exact
            // size is still missing.
            if (localBitmap == null) {
                if (!sizeFound) {
                    mUpdateRequired = true;
                }
                if (image != null && nearestPos > -1) {
                    cur.moveToPosition(nearestPos);
                    image = new PreviewImage(cur);

                    // Example: requested 800x600, stored image 1600x1000 gives scale 0.5, scaled
                    // height 500, and tmpHeight min(600, 500) = 500.
                    float scale = (float)mWidth / image.imgWidth;

                    //limit the scaled height to the requested height
                    int tmpHeight = Math.min(mHeight, (int)(scale * image.imgHeight));
                    //if tmpHeight is not usable, try to resample it to Canvas View size
                    Preview.BitmapMatrix tmp = new Preview.BitmapMatrix(image.imgWidth, image.imgHeight,
                            image.imgHeight, tmpHeight,
                            Math.max(mViewRect.width(), 2048),
                            Math.max(mViewRect.height(), 2048));

                    int dstHeight;
                    // When the target exceeds the view bound, the height is capped both by the
                    // bound height and by the height the image would have at the bound width.
                    // Example: image 4000x3000, view 1080x1920, bounds 2048x2048, so viewHeight =
                    // 2048 / 4000 * 3000 = 1536.
                    if (tmp.getTargetHeight() > Math.max(mViewRect.height(), 2048)
                            || tmp.getTargetWidth() > Math.max(mViewRect.width(), 2048)) {
                        int viewHeight = (int)((float)Math.max(mViewRect.width(), 2048) / image.imgWidth
                                * image.imgHeight);
                        dstHeight = Math.min(tmp.getTargetHeight(),
                                Math.min(Math.max(mViewRect.height(), 2048), viewHeight));
                    } else dstHeight = tmpHeight;

                    // With inScaled set, BitmapFactory scales the decoded bitmap by
                    // inTargetDensity / inDensity, here dstHeight / imgHeight in both dimensions,
                    // e.g. 1000 to 500 halves width and height.
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    bmOptions.inDensity = image.imgHeight;
                    bmOptions.inTargetDensity = dstHeight;
                    bmOptions.inScaled = true;
                    imgFile = new File(dbHelper.getPreviewFileDir(), String.valueOf(image.id));

                    BufferedInputStream bifs = null;
                    Bitmap bm = null;

                    try {
                        bifs = new BufferedInputStream(new FileInputStream(imgFile));
                        bm = BitmapFactory.decodeStream(bifs, null, bmOptions);
                    } finally {
                        if (bifs != null) bifs.close();
                    }

                    // Clears the density so drawing does not rescale the bitmap again for the
                    // display density.
                    bm.setDensity(Bitmap.DENSITY_NONE);
                    localBitmap = new Preview.BitmapMatrix(bm.getWidth(), bm.getHeight(), dstHeight, tmpHeight,
                            Math.max(mViewRect.width(), 2048),
                            Math.max(mViewRect.height(), 2048));

                    // When dstHeight equals tmpHeight the decoded bitmap already has the wanted
                    // height and is stored as it is; otherwise setAndScaleImage is used.
                    if (dstHeight == tmpHeight) localBitmap.setImage(bm);
                    else localBitmap.setAndScaleImage(bm);
                }
            }

            return localBitmap;
        } catch (Exception e) {
            // Any exception, such as a missing image file, is only logged, and whatever
            // localBitmap holds at that point is returned, possibly null.
            Log.d(TAG, "failed", e);
        } finally {
            // Closes the preview cursor on every path, including the early return above.
            if (cur!=null) cur.close();
        }

        return localBitmap;
    }

    @Override
    public void deliverResult(Preview.BitmapMatrix bitmap) {
        // A result arriving after reset is discarded and released instead of being cached.
        if (isReset()) {
            // An async query came in while the loader is reset.  We
            // don't need the result.
            if (bitmap != null) {
                onReleaseResources(bitmap);
            }
            return;
        }
        Preview.BitmapMatrix oldBitmap = previewBitmap;
        previewBitmap = bitmap;

        if (isStarted()) {
            Log.d(TAG, "deliver result");
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(bitmap);
        }

        // At this point we can release the resources associated with
        // 'oldBitmap' if needed; now that the new result is delivered we
        // know that it is no longer in use.
        if (oldBitmap != null && oldBitmap != bitmap) {
            // The previous result is released only after the new one is stored and delivered, and
            // never when the same object is delivered again.
            onReleaseResources(oldBitmap);
        }
    }

    @Override
    protected void onStartLoading() {
        // Hands the cached result over at once so the caller has something to show while a reload
        // may follow.
        if (previewBitmap != null) {
            deliverResult(previewBitmap);
            Log.d(TAG, "deliver cached result");
        }

        // Created once and kept until onReset, so repeated starts do not register extra receivers.
        if (mDBObserver == null)
            mDBObserver = new DBIntentReceiver(this);

        // Reloads when a broadcast marked the content changed since the last load, or when nothing
        // is cached yet.
        if (takeContentChanged() || previewBitmap == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    @Override
    public void onCanceled(Preview.BitmapMatrix bitmap) {
        super.onCanceled(bitmap);

        // The load has been canceled, so we should release the resources
        // associated with 'bitmap'.
        if (bitmap!=null) onReleaseResources(bitmap);
    }

    @Override
    protected void onReset() {
        // Ensure the loader is stopped
        super.onReset();
        // Cancels any running load before the cached result is released.
        onStopLoading();

        // At this point we can release the resources associated with 'previewBitmap'
        // if needed.
        if (previewBitmap != null) {
            onReleaseResources(previewBitmap);
            previewBitmap = null;
        }

        // Stop monitoring for changes.
        if (mDBObserver != null) {
            // Unregistering stops broadcasts from calling onContentChanged on a reset loader; the
            // next start creates a new receiver.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDBObserver);
            mDBObserver = null;
        }
        Log.d(TAG, "reset ...");
    }

    /**
     * Hook for every discarded result (canceled, replaced, reset or arriving after reset); it only
     * logs.
     */
    protected void onReleaseResources(Preview.BitmapMatrix bitmap) {
        //nothing to do.
        Log.d(TAG, "onReleaseResources. loader: " + getId());
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
        Log.d(TAG, "onStopLoading()");
    }

    /**
     * True after a load that found no preview of the exact requested size.
     */
    public boolean isUpdateRequired() { return mUpdateRequired; }

    /**
     * Set only by broadcasts that report a failed status, and not cleared by a later successful
     * one.
     */
    public String getErrorText() { return mErrorText; }

    public int getStatusCode() { return mStatusCode; }
}
