/*
 * Binds rows of a file cursor to grid cells that show a selection checkbox, label color, file
 * name, download progress and a preview image or file-type icon. newView inflates a cell and
 * caches its child views in a ViewHolder. bindView fills the cell from a FileItem built on the
 * cursor row and records which file, width and preview the cell last showed. Preview bitmaps are
 * decoded off the UI thread by a BitmapWorkerTask, which is linked to its ImageView through an
 * AsyncDrawable so that a recycled cell can cancel or keep a pending load. Missing or outdated
 * previews are requested through AdapterCallbacks, at most once per file and width, and the
 * pending requests are tracked in a set shared with the caller.
 */
package de.alnofen.documenthub.components.data;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.components.LabelView;
import de.alnofen.documenthub.db.FileServerDBHelper;
import de.alnofen.documenthub.util.FileIcons;
import de.alnofen.documenthub.xml.FileItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Cursor adapter for the gallery grid.
 * <p/>
 * Requests preview images through {@link AdapterCallbacks}.
 */
public class GalleryAdapter extends CursorAdapter {
    private static final String TAG = "GalleryAdapter";
    /**
     * Passed to each BitmapWorkerTask so it opens the FileServerDBHelper for this server when
     * locating preview files.
     */
    private int mServerId;
    /**
     * Maps a label number to an RGB color; it is null until the first swapCursor, and while it is
     * null no cell shows a label color.
     */
    private HashMap<Integer, Integer> mLabelMap;
    public HashSet<Long> mIDs;
    /**
     * Keys of the form "fileId_width" for previews already requested through mCallbacks; the set
     * comes from the caller, so requests survive the adapter being recreated.
     */
    public HashSet<String> mRequestedPreviewIds;
    private LayoutInflater mInflater;
    /**
     * Edge length in pixels used both for the square cell image and as the width sent with preview
     * requests.
     */
    private int mWidth;
    private boolean mEditMode;
    /**
     * True only while bindView runs, so the checkbox listener can ignore check changes made by
     * setChecked during binding.
     */
    private boolean mIsBinding;
    /**
     * Non-null exactly when mEditMode is true; every path that changes mEditMode also sets or
     * clears this set.
     */
    public Set<Long> mSelectedSet;

    public AdapterCallbacks mCallbacks;

    public interface AdapterCallbacks {
        public void previewImageAction(long file_id, int max_width, String filename);
        public void onSelectionChange(long id);
    }

    public GalleryAdapter(int serverId, AdapterCallbacks callbacks, HashSet<String> requested_preview_imgs, Context context, Cursor c, int flags, boolean edit_mode, Set<Long> selected, int iconSize) {
        super(context, c, flags);
        mServerId = serverId;
        mRequestedPreviewIds = requested_preview_imgs;
        mLabelMap = null;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mEditMode = edit_mode;
        if(mEditMode) {
            mSelectedSet = selected;
            if(mSelectedSet == null) {
                // An empty synchronized set ends up below in the size check, so turning on edit
                // mode with no prior selection immediately turns it back off.
                mSelectedSet = Collections.synchronizedSet(new HashSet<Long>());
            }
            // if no elements could be selected, we can switch back
            // to normal view
            if(mSelectedSet.size() == 0) {
                mEditMode = false;
                mSelectedSet = null;
            }
        } else {
            mSelectedSet = null;
        }
        mWidth = iconSize;
        mIsBinding = false;
        mCallbacks = callbacks;
    }

    /**
     * The icon size, label map and ids are stored before super.swapCursor notifies observers, so
     * the rebinding it triggers uses the new values.
     */
    public Cursor swapCursor(Cursor newCursor, HashMap<Integer, Integer> labelMap, int iconSize, HashSet<Long> ids) {
        // use this width to resize / create new thumb-size, if necessary
        mWidth = iconSize;
        mLabelMap = labelMap;
        mIDs = ids;
        return super.swapCursor(newCursor);
    }

    public void setEditMode(boolean enabled) {
        if(enabled != mEditMode) {
            mEditMode = enabled;

            if(!enabled) {
                mSelectedSet = null;
            } else {
                // Each switch into edit mode starts with a fresh, empty selection; earlier
                // selections are not restored.
                mSelectedSet = Collections.synchronizedSet(new HashSet<Long>());
            }
        }
    }

    /**
     * Does nothing outside edit mode; otherwise it flips membership of the id, for example adding
     * file 42 if absent or removing it if present, then redraws every cell so the checkbox and
     * dimming follow.
     */
    public void toggleSelection(long id) {
        if(mEditMode) {
            if(mSelectedSet.contains(id)) {
                mSelectedSet.remove(id);
            } else {
                mSelectedSet.add(id);
            }
            notifyDataSetChanged();
        }
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    public Set<Long> getSelectedFiles() {
        return mSelectedSet;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        mIsBinding = true;
        ViewHolder holder = (ViewHolder)view.getTag();
        FileItem item = new FileItem(cursor);

        // Selections
        if(mEditMode && !item.isDir) {
            holder.fileSelectView.setVisibility(View.VISIBLE);
            holder.fileSelectView.setTag(item._id);
            boolean selected = mSelectedSet.contains(item._id);
            holder.fileSelectView.setChecked(selected);

            if(selected) {
                holder.imageView.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
            } else {
                holder.imageView.clearColorFilter();
            }
        } else {
            holder.fileSelectView.setVisibility(View.GONE);
            holder.imageView.clearColorFilter();
        }

        // LabelColors
        if(item.label > 0 && mLabelMap != null && mLabelMap.containsKey(item.label)) {
            int colorRGB = mLabelMap.get(item.label);
            if(colorRGB != holder.labelColor) {
                holder.labelView.setLabelColorRGB(colorRGB);
                holder.labelColor = colorRGB;
            }
        } else {
            if(holder.labelColor != 0) {
                holder.labelView.setLabelColorRGB(0);
                holder.labelColor = 0;
            }
        }

        ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
        // set fixed width and height
        params.height = mWidth;
        params.width = mWidth;
        holder.imageView.setLayoutParams(params);

        // Display Preview
        if(item.isDir) {
            holder.imageView.setImageResource(FileIcons.getResourceId(".dir"));
        } else {
            // An unknown image flag (null) is treated as an image, so a preview is tried.
            boolean isImage = item.isImage == null || item.isImage;
            if(isImage) {
                // Image file
                // first check if preview image has been expired -> request new preview-image
                String key = item._id + "_" + mWidth;
                if(mRequestedPreviewIds != null) {
                    if (!mRequestedPreviewIds.contains(key)) {
                        // A request is sent when no preview exists yet or the stored one is marked
                        // for update, and only if this key has not already been requested.
                        if ((item.previewImageId == 0 || item.previewUpdateRequired) && mCallbacks != null) {
                            mCallbacks.previewImageAction(item._id, mWidth, item.name);
                            mRequestedPreviewIds.add(key);
                        }
                    }

                    // Once a valid, current preview is present, the key is removed, so a later
                    // expiry of that preview can trigger a new request.
                    if (item.previewImageId > 0 && !item.previewUpdateRequired && mRequestedPreviewIds.contains(key)) {
                        mRequestedPreviewIds.remove(key);
                    }
                }
                // check if this ImageView is a view to recycle
                // check updateRequired and previewId, because register-state/preview-image has changed and system has to reload
                // Only reload preview-bitmap if such -> do not load if same bitmap is displayed
                if(holder.id != item._id || holder.width != mWidth || holder.updateRequired != item.previewUpdateRequired || holder.previewId != item.previewImageId || holder.imageView.getDrawable() instanceof AsyncDrawable) {
                    // watch out, bitmap reloading is started here
                    loadBitmap(context, holder.imageView, FileIcons.getResourceId(item.name), item._id, item.name, item.previewImageId, mWidth);
                }
            } else {
                // Icon
                holder.imageView.setImageResource(FileIcons.getResourceId(item.name));
            }
        }

        // Display Text-Values
        holder.filenameView.setText(item.displayName);

        // Handle access-modes
        if((item.mode == 0) && holder.filenameView.isEnabled()) {
            holder.filenameView.setEnabled(false);
        }
        if((item.mode != 0) && !holder.filenameView.isEnabled()) {
            holder.filenameView.setEnabled(true);
        }

        // Transfer state
        if(FileItem.DOWNLOAD_PROGRESS_STATES.contains(item.downloadState)) {
            if(holder.progressBar.getVisibility() != View.VISIBLE) {
                holder.progressBar.setVisibility(View.VISIBLE);
            }
        } else {
            if(holder.progressBar.getVisibility() != View.GONE) {
                holder.progressBar.setVisibility(View.GONE);
            }
        }

        // These values are compared on the next bind of this cell to decide whether the bitmap
        // must be reloaded.
        holder.id = item._id;
        holder.previewId = item.previewImageId;
        holder.updateRequired = item.previewUpdateRequired;
        holder.width = mWidth;
        mIsBinding = false;
    }

    /**
     * Caches the child views of one grid cell and the file, width, preview and label color it
     * currently shows, so rebinding can skip unchanged work.
     */
    private static class ViewHolder {
        public ImageView imageView;
        public LabelView labelView;
        public CheckBox fileSelectView;
        public TextView filenameView;
        public ProgressBar progressBar;
        // attach imageview with current file
        public long id;
        public int labelColor;
        public int width;
        public boolean updateRequired;
        public long previewId;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.fragment_gallery_item, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.fileSelectView = (CheckBox)view.findViewById(R.id.fileSelectBox);
        holder.fileSelectView.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The tag holds the file id set in bindView; changes made while mIsBinding is true
                // come from setChecked and are ignored, so binding never alters the selection.
                long id = (long)buttonView.getTag();
                if(isChecked) {
                    if(id != -1 && !mIsBinding) {
                        toggleSelection(id);
                        if(mCallbacks != null) {
                            mCallbacks.onSelectionChange(id);
                        }
                    }
                } else {
                    if(!mIsBinding) {
                        toggleSelection(id);
                        if(mCallbacks != null) {
                            mCallbacks.onSelectionChange(id);
                        }
                    }
                }
            }
        });
        holder.labelView = (LabelView)view.findViewById(R.id.fileLabelView);
        holder.imageView = (ImageView)view.findViewById(R.id.fileImageView);
        holder.filenameView = (TextView)view.findViewById(R.id.fileNameTextView);
        holder.id = 0;
        holder.width = 0;
        holder.updateRequired = false;
        holder.labelColor = 0;
        holder.previewId = 0;
        holder.progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        view.setTag(holder);
        return view;
    }

    /**
     * Placeholder drawable that links an ImageView to the task loading its bitmap; the task is
     * held weakly, so the drawable does not keep a finished or dropped task alive.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * Decodes a stored preview file on a background thread and hands it to the ImageView only if
     * the view still belongs to this task.
     */
    private static class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        private Context appContext;
        private long fileId;
        private int width;
        private long previewImageId;
        private int serverId;
        private String file;
        /**
         * Holds 0 until doInBackground starts, then the value passed to execute, and 0 again when
         * there is no preview; cancelPotentialWork treats 0 as a task not worth keeping.
         */
        public AtomicInteger dataSet;
        private int resId;

        public BitmapWorkerTask(Context context, int sId, ImageView imageView, int resource_id, long file_id, long previewId, String file_path, int imageWidth) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<>(imageView);
            // Keeping only the application context lets the task outlive a view or activity
            // without holding on to it.
            appContext = context.getApplicationContext();
            fileId = file_id;
            width = imageWidth;
            serverId = sId;
            file = file_path;
            dataSet = new AtomicInteger();
            dataSet.set(0);
            resId = resource_id;
            previewImageId = previewId;
        }

        @Override
        protected Bitmap doInBackground(Integer... bitmap_id) {
            Bitmap bitmap = null;
            dataSet.set(bitmap_id[0]);
            FileServerDBHelper db = FileServerDBHelper.getInstance(appContext, serverId);
            if(previewImageId > 0) {
                // The preview file is named by its preview id inside the preview directory of this
                // server's database helper.
                File f = new File(db.getPreviewFileDir(), String.valueOf(previewImageId));

                BufferedInputStream in = null;
                try {
                    in = new BufferedInputStream(new FileInputStream(f));
                    bitmap = BitmapFactory.decodeStream(in);
                    // decodeStream returns null for an unreadable file; the task then yields null
                    // and the placeholder stays in the view.
                    if (bitmap == null) {
                        Log.d("GalleryAd", "image loader, error preview id: " + previewImageId);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "BitmapWorker task failed", e);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
            } else {
                // No preview image to load
                dataSet.set(0);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task never touches the view, because the cell may already show another
            // file.
            if(this.isCancelled()) {
                return;
            }

            if(imageViewReference != null) {
                final ImageView imageView = imageViewReference.get();
                final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
                // The bitmap is set only if the view's current drawable still points to this task;
                // a recycled view whose drawable belongs to a newer task is left alone.
                if(this == bitmapWorkerTask && imageView != null && bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Starts a load only when cancelPotentialWork allows it, then puts a placeholder carrying the
     * new task into the view before running the task with resId as its parameter.
     */
    public void loadBitmap(Context context, ImageView imageView, int resId, long file_id, String file_path, long previewId, int imageWidth) {
        if(cancelPotentialWork(imageView, file_id, imageWidth, previewId)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(context, mServerId, imageView, resId, file_id, previewId, file_path, imageWidth);
            final AsyncDrawable asyncDrawable;
            // only set default-icon if no preview may appear
            if(previewId > 0) {
                asyncDrawable = new AsyncDrawable(context.getResources(), null, task);
            } else {
                asyncDrawable = new AsyncDrawable(context.getResources(),
                        BitmapFactory.decodeResource(context.getResources(), resId), task);
            }
            imageView.setImageDrawable(asyncDrawable);
            task.execute(resId);
        }
    }


    /**
     * Returns true if the current load has been canceled or if there was no load in progress
     * for this ImageView. Returns false if the work in progress deals with the same file,
     * width and preview image
     */
    public static boolean cancelPotentialWork(ImageView imageView, long file_id, int imageWidth, long previewId) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if(bitmapWorkerTask != null) {
            // check previous task
            if(bitmapWorkerTask.dataSet.get() == 0 || file_id != bitmapWorkerTask.fileId ||
                    imageWidth != bitmapWorkerTask.width || bitmapWorkerTask.previewImageId != previewId) {
                bitmapWorkerTask.cancel(true);
            } else {
                // The same preview-request is already in process
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was cancelled
        return true;
    }

    /**
     * Returns the task behind the view's current AsyncDrawable, or null when the view is null,
     * shows another drawable, or the weakly held task is gone.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
       if(imageView != null) {
           final Drawable drawable = imageView.getDrawable();
           if(drawable instanceof AsyncDrawable) {
               final AsyncDrawable asyncDrawable = (AsyncDrawable)drawable;
               return asyncDrawable.getBitmapWorkerTask();
           }
       }
       return null;
    }
}
