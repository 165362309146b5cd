/*
 * Binds a cursor of downloaded files, which may mix in sharepoint header rows, to a RecyclerView
 * grid of square thumbnails, and runs a multi-selection mode tied to an ActionMode. Data arrives
 * through swapCursor together with label colors, a file count and an ID set for select-all. Every
 * bind, click and type lookup first moves the one shared cursor to the adapter position. A long
 * click or setEditMode(true) starts the action mode, toggleSelection keeps mSelectedSet and the
 * title in step, and destroying the mode clears the selection. Thumbnails decode off the main
 * thread in BitmapWorkerTask, and AsyncDrawable links each ImageView to its pending task so that
 * stale results are dropped.
 */
package de.alnofen.documenthub.components.data;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.components.DeleteFileDialog;
import de.alnofen.documenthub.components.DocumentHub;
import de.alnofen.documenthub.components.DownloadFragment;
import de.alnofen.documenthub.components.DownloadGalleryFragment;
import de.alnofen.documenthub.components.LabelView;
import de.alnofen.documenthub.db.FileProvider;
import de.alnofen.documenthub.db.FileServerContract;
import de.alnofen.documenthub.db.FileServerDBHelper;
import de.alnofen.documenthub.util.DragAndDrop;
import de.alnofen.documenthub.util.ExternalStorage;
import de.alnofen.documenthub.util.FileIcons;
import de.alnofen.documenthub.util.Messages;
import de.alnofen.documenthub.util.Share;
import de.alnofen.documenthub.xml.FileItem;
import de.alnofen.documenthub.xml.Sharepoint;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Extends the raw RecyclerView.Adapter type, so onBindViewHolder casts each holder to the private
 * ViewHolder. Stable item IDs come from the cursor's _id column through getItemId.
 */
public class DownloadGalleryAdapter extends RecyclerView.Adapter {

    private static final String TAG = DownloadGalleryAdapter.class.getSimpleName();

    /**
     * Holds the application context rather than the one passed in; it serves string lookups,
     * database helpers and bitmap decoding, including inside background tasks.
     */
    private Context mAppContext;

    /**
     * The one cursor shared by binding, clicks and type lookups; each of them repositions it
     * before reading. Null means an empty list, since getItemCount then returns 0.
     */
    private Cursor mDataSet;

    /**
     * Maps a file's label value to the RGB color drawn by LabelView. It is only replaced when a
     * new cursor descriptor carries a map, so a descriptor without one keeps the previous colors.
     */
    private HashMap<Integer, Integer> mLabelMap;

    private LayoutInflater mInflater;

    /**
     * Non-null only while edit mode is on; the constructor and setEditMode set it to null
     * otherwise. Sets created here are synchronized, and background tasks copy them while holding
     * the set's own lock.
     */
    private Set<Long> mSelectedSet;

    /**
     * True while the selection UI is active; bind reads it to show checkboxes and tint selected
     * thumbnails.
     */
    private boolean mEditMode;

    // supply s.t. comp.fragm. can be notified about actions (copy to dir, delete)
    private DocumentHub mDocumentHub;

    /**
     * View types are not stored in the cursor; getItemViewType derives them from the columns
     * present at each position.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ROW = 1;
    /**
     * Returned by getViewTypeCount; it counts the header and row types.
     */
    private static final int TYPE_CNT = 2;

    /**
     * Non-null from startActionMode until onDestroyActionMode clears it; the other methods check
     * it before setting a title or finishing.
     */
    private ActionMode mActionMode;
    private int mServerId;
    /**
     * Taken from the cursor descriptor and kept apart from getItemCount, which counts every cursor
     * row including headers.
     */
    private int mNoOfFiles;
    /**
     * Maps a sharepoint _id to its rights value, as filled by setSharepoints. Null when no
     * sharepoint cursor was given, and the popup then leaves the preview entry as inflated.
     */
    private HashMap<Integer, Integer> mShareRights;


    /**
     * Keys of the form fileId_width for previews already requested. The set is shared with the
     * creator so that rebinding the same row doesn't request again.
     */
    public HashSet<String> mRequestedPreviewIds;
    /**
     * Edge length of each square thumbnail. It is also part of the preview request key and of the
     * check that decides whether to reload a bitmap.
     */
    private int mWidth;
    /**
     * True only while onBindViewHolder runs, so the checkbox listener can ignore the setChecked
     * calls made during binding instead of toggling the selection.
     */
    private boolean mIsBinding;

    /**
     * Callback asked to fetch a missing or outdated preview; the adapter only records that the
     * request was made.
     */
    public PreviewImageAction mImageAction;

    private HashSet<Long> mIDs; // copy of list of file IDs (all files in mDataSet) [for optimization of select-all action]

    /**
     * Drives the contextual bar that edit mode shows; its callbacks act on mSelectedSet and end
     * edit mode when the bar closes.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_downloads_selmode, menu);
            // The mark-favorite action is only offered in download mode; other modes inflate the
            // same menu with that entry hidden.
            MenuItem item = menu.findItem(R.id.action_mark_fav);
            if (item != null) {
                item.setVisible(mMode == DownloadFragment.MODE_DOWNLOAD);
            }

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu never changes after it is created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_copytodir:
                    if (mDocumentHub != null) {
                        // Passes the live selection, the action mode and the gallery fragment's
                        // tag to the copy routine.
                        ExternalStorage.copyToPublicDir(mDocumentHub, mSelectedSet, mServerId, mActionMode, DownloadGalleryFragment.class.getSimpleName());
                    }
                    return true;
                case R.id.action_delete:
                    deleteSelection();
                    return true;
                case R.id.action_copytorec:
                    copyToReceivedFiles(mSelectedSet);
                    return true;
                case R.id.action_mark_fav:
                    if (mDocumentHub != null) {
                        // Favorite flags are changed by the hub's communication object for the
                        // whole selection in one call.
                        mDocumentHub.getCommObj().markAsFavorite(mServerId, mSelectedSet, true);
                    }
                    return true;
                case R.id.action_unmark_fav:
                    if (mDocumentHub != null) {
                        mDocumentHub.getCommObj().markAsFavorite(mServerId, mSelectedSet, false);
                    }
                    return true;
                case R.id.action_select_all:

                    if (mIDs != null) {
                        // A null cursor swapped in meanwhile sets mIDs to null, so the thread
                        // copies this set.
                        final Set<Long> idSet = mIDs;
                        // Builds a fresh synchronized copy of the ID set on a worker thread, then
                        // posts the swap to the main looper, where adapter state and change
                        // notifications are handled.
                        Thread thread = Executors.defaultThreadFactory().newThread(new Runnable() {
                            @Override
                            public void run() {
                                final Set<Long> ids = Collections.synchronizedSet(new HashSet<Long>(idSet));

                                Handler uiHandler = new Handler(Looper.getMainLooper());
                                uiHandler.post(new Runnable() {
                                    public void run() {
                                        // The user may leave the action mode before the post runs.
                                        // Without this check, the full selection would be
                                        // installed while mEditMode is false.
                                        if (isEditMode()) {
                                            // Replaces the selection wholesale instead of adding
                                            // to it, so select-all also covers items that were
                                            // already selected.
                                            mSelectedSet = ids;

                                            updateActionBar();
                                            notifyDataSetChanged();
                                        }
                                    }
                                });
                            }
                        });
                        thread.start();
                    }

                    return true;
                case R.id.action_share:
                    sendFiles();
                    return true;
            }

            // Unhandled items return false so that the system can process them.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving edit mode also drops the selection set. mActionMode is cleared after it so
            // that the next setEditMode(true) starts a new bar.
            setEditMode(false);
            mActionMode = null;

            // Re-enables the filter field and its cancel button, which setEditMode(true) disabled,
            // so the list can't be filtered while a selection exists.
            if (mDocumentHub != null) {
                EditText editText = (EditText) ((Activity) mDocumentHub).findViewById(R.id.filterEditText);
                ImageButton ib = (ImageButton) ((Activity) mDocumentHub).findViewById(R.id.filterCancelButton);
                if (editText != null) {
                    editText.setEnabled(true);
                    ib.setEnabled(true);
                }
            }

            // Rebinds every row so checkboxes are hidden and selection tints are removed.
            notifyDataSetChanged();
        }
    };

    /**
     * Besides its views, the holder records what was last bound (id, previewId, width,
     * updateRequired) so a rebind can skip reloading an identical thumbnail; labelColor likewise
     * avoids redundant label redraws.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {

        public int type;
        public CheckBox fileSelectView;
        public ImageView imageView;
        public TextView filenameView;
        public long id, previewId;
        public int width;
        public boolean updateRequired;
        public LabelView labelView;
        public int labelColor;
        public ProgressBar progressView;
        public View menuAnchor;

        public ViewHolder(View v) {
            super(v);
        }
    }

    private int mMode;

    /**
     * Edit mode is restored only when a non-empty selection is passed in; a null or empty one
     * falls back to normal mode. The action mode can't start here because no activity is known
     * yet; setDocumentHub starts it. The cursor starts as null, so nothing shows until swapCursor.
     * Thumbnail size is taken from cbWidth.
     */
    public DownloadGalleryAdapter(Context context, int serverId, Cursor cursor, int width, boolean editMode, Set<Long> selectedFileIds, HashSet<String> requestedIds, int cbWidth, PreviewImageAction imageAction, int mode) {
        mAppContext = context.getApplicationContext();


        mServerId = serverId;

        mLabelMap = null;

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mEditMode = editMode;
        if (mEditMode) {
            mSelectedSet = selectedFileIds;
            // A restored edit mode without a selection gets an empty synchronized set, and the
            // isEmpty check below then turns edit mode off again.
            if (mSelectedSet == null) {
                mSelectedSet = Collections.synchronizedSet(new HashSet<Long>());
            }
            if (mSelectedSet.isEmpty()) {
                mEditMode = false;
            }
        } else {
            mSelectedSet = null;
        }
        mRequestedPreviewIds = requestedIds;

        mDocumentHub = null;

        mNoOfFiles = 0;

        mDataSet = null;

        mShareRights = null;

        mWidth = cbWidth;

        mImageAction = imageAction;

        mIsBinding = false;

        mMode = mode;

        // Stable IDs let RecyclerView match rows across notifyDataSetChanged; this depends on
        // getItemId returning the _id column for every row, headers included.
        setHasStableIds(true);
    }

    /**
     * When the adapter was built with a restored selection, this is the first point with an
     * activity. The action mode starts here, and updateActionBar titles it with the selection
     * count.
     */
    public void setDocumentHub(DocumentHub documentHub) {
        mDocumentHub = documentHub;
        if (isEditMode() && mActionMode == null && mDocumentHub != null) {
            mActionMode = ((Activity) mDocumentHub).startActionMode(mActionModeCallback);
            updateActionBar();
        }
    }

    /**
     * set available sharepoints (read/write rights)
     *
     * @param cursor
     */
    public void setSharepoints(Cursor cursor) {
        // Rebuilds the rights map from scratch on each call; an empty cursor yields an empty,
        // non-null map. The cursor is read from the first row onward and is not closed here.
        if (cursor != null) {
            mShareRights = new HashMap<>();
            if (cursor.moveToFirst()) {
                do {
                    Sharepoint sharepoint = new Sharepoint(cursor);
                    mShareRights.put(sharepoint._id, sharepoint.getRights());
                } while (cursor.moveToNext());
            }
        } else {
            mShareRights = null;
        }
    }

    /**
     * Rebinds only when the width actually changes. A new width also changes each preview request
     * key, so previews at the new size get requested.
     */
    public void setWidth(int width) {
        if (mWidth != width) {
            mWidth = width;
            notifyDataSetChanged();
        }
    }

    /**
     * Chooses the plural string for zero and for more than one. For example, 0 and 5 use
     * files_selected, while 1 uses one_file_selected; the count is formatted into either string.
     */
    protected String buildFilesSelectedMsg(int numberOfSelectedFiles) {
        if (numberOfSelectedFiles == 0 || numberOfSelectedFiles > 1) {
            return String.format(mAppContext.getString(R.string.files_selected), numberOfSelectedFiles);
        }
        return String.format(mAppContext.getString(R.string.one_file_selected), numberOfSelectedFiles);
    }


    /**
     * Returns the previous cursor for the caller to close. Passing the cursor already in use
     * changes nothing and returns null, so the caller must not close it then. A null descriptor
     * empties the list and the select-all IDs but leaves mNoOfFiles and the label map untouched.
     */
    public Cursor swapCursor(FileCursor cursorDescr, HashSet<Long> ids) {
        if (cursorDescr != null && cursorDescr.cursor == mDataSet) {
            return null;
        }
        Cursor oldCursor = mDataSet;
        if (cursorDescr != null) {
            mDataSet = cursorDescr.cursor;
            if (cursorDescr.labelMap != null) {
                mLabelMap = cursorDescr.labelMap;
            }
            mNoOfFiles = cursorDescr.noOfFiles;
            mIDs = ids;
        } else {
            mDataSet = null;
            mIDs = null;
        }

        notifyDataSetChanged();
        return oldCursor;
    }

    /**
     * No-op when the mode is unchanged. Turning it off only drops the selection and doesn't finish
     * the action mode; callers or onDestroyActionMode do that. Turning it on starts with an empty
     * synchronized selection, disables the filter controls and starts the bar, unless a bar
     * already exists.
     */
    public void setEditMode(boolean editMode) {
        if (editMode == mEditMode) {
            return;
        }
        mEditMode = editMode;
        if (!editMode) {
            mSelectedSet = null;
        } else {
            mSelectedSet = Collections.synchronizedSet(new HashSet<Long>());

            if (mActionMode == null && mDocumentHub != null) {
                EditText editText = (EditText) ((Activity) mDocumentHub).findViewById(R.id.filterEditText);
                ImageButton ib = (ImageButton) ((Activity) mDocumentHub).findViewById(R.id.filterCancelButton);
                if (editText != null) {
                    editText.setEnabled(false);
                    ib.setEnabled(false);
                }
                mActionMode = ((Activity) mDocumentHub).startActionMode(mActionModeCallback);
            }
        }
    }

    /**
     * Adds or removes one file and refreshes the title. Removing the last file, for example
     * toggling 7 when the selection is {7}, finishes the action mode, whose destroy callback
     * leaves edit mode. The row is still rebound afterwards so it loses its tint.
     */
    public void toggleSelection(long fileId, int position) {
        if (!mEditMode) {
            // must have been activated by long click
            return;
        }

        if (mSelectedSet.contains(fileId)) {
            mSelectedSet.remove(fileId);

            if (mSelectedSet.isEmpty()) {
                if (mActionMode != null) {
                    mActionMode.finish();
                }
            } else {
                updateActionBar();
            }
        } else {
            mSelectedSet.add(fileId);
            updateActionBar();
        }

        notifyItemChanged(position);
    }

    /**
     * Counts a null selection as 0, so the title still formats instead of failing.
     */
    protected void updateActionBar() {
        if (mActionMode != null && isEditMode()) {
            int i = mSelectedSet == null ? 0 : mSelectedSet.size();
            mActionMode.setTitle(buildFilesSelectedMsg(i));
        }
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    /**
     * Returns the live set, not a copy; it is null outside edit mode.
     */
    public Set<Long> getSelectedFiles() {
        return mSelectedSet;
    }

    /**
     * Repositions the shared cursor and requires an _id column on every row, header rows included;
     * getColumnIndexOrThrow fails otherwise.
     */
    @Override
    public long getItemId(int position) {
        mDataSet.moveToPosition(position);
        return mDataSet.getLong(mDataSet.getColumnIndexOrThrow("_id"));
    }

    /**
     * Listeners are wired once per holder and look up the adapter position when the event fires,
     * because RecyclerView reuses holders for other rows. A header holder only gets its title
     * view, and an unknown view type yields a null holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        final ViewHolder fHolder;

        if (viewType == TYPE_ROW) {
            view = mInflater.inflate(R.layout.fragment_download_gallery_item, parent, false);
            fHolder = new ViewHolder(view);

            fHolder.fileSelectView = (CheckBox) view.findViewById(R.id.fileSelectBox);
            fHolder.fileSelectView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                    // The tag is the file id set during binding; binding in normal mode never sets
                    // it.
                    long fileId = (long) v.getTag();
                    int pos = fHolder.getAdapterPosition();
                    if (isChecked) {
                        // Checks made by setChecked during binding, and checks on a box whose tag
                        // is -1, are ignored so that binding can't add to the selection.
                        if (fileId == -1 || mIsBinding) {
                            return; // no update (rather unexpected from user)
                        }
                        // NO_POSITION means the holder's row is gone or pending layout, so there
                        // is nothing valid to toggle.
                        if (pos != RecyclerView.NO_POSITION) {
                            toggleSelection(fileId, pos);
                        }
                    } else {
                        if (!mIsBinding && pos != RecyclerView.NO_POSITION) {
                            toggleSelection(fileId, pos);
                        }
                    }
                }
            });
            fHolder.labelView = (LabelView) view.findViewById(R.id.fileLabelView);
            fHolder.imageView = (ImageView) view.findViewById(R.id.fileImageView);
            fHolder.filenameView = (TextView) view.findViewById(R.id.fileNameTextView);
            // These zero values make the first bind's reload comparison see a change for almost
            // every file, so its thumbnail gets loaded.
            fHolder.id = 0;
            fHolder.width = 0;
            fHolder.updateRequired = false;
            fHolder.labelColor = 0;
            fHolder.previewId = 0;
            fHolder.progressView = (ProgressBar)view.findViewById(R.id.progressBarDownloadGallery);
            fHolder.menuAnchor = view.findViewById(R.id.dummyMenuAnchor);

            fHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a cursor the click is ignored. In edit mode a tap toggles the row;
                    // otherwise only fully downloaded files open the popup.
                    if (mDataSet != null) {

                        int position = fHolder.getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            // must always ensure that cursor is at correct pos.
                            if (mDataSet.moveToPosition(position)) {
                                final FileItem fileItem = new FileItem(mDataSet);
                                if (isEditMode()) {
                                    toggleSelection(fileItem._id, position);
                                } else {
                                    // only completely downloaded files offer the popup menu
                                    if (fileItem.downloadState == FileItem.DWL_COMPLETE) {
                                        showPopup(fHolder);
                                    }
                                }
                            }
                        }
                    }
                }
            });
            // Enters edit mode first, which starts the action mode, and then toggles the pressed
            // file. When the file is already selected and fully downloaded on API levels above M,
            // the whole selection is dragged instead of being toggled.
            fHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    if (!isEditMode()) {
                        setEditMode(true);
                    }
                    // The long click is consumed even without data, so no normal click follows it.
                    if (mDataSet == null) {
                        return true;
                    }
                    int position = fHolder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        // must always ensure that cursor is at correct pos.
                        if (mDataSet.moveToPosition(position)) {
                            final FileItem fileItem = new FileItem(mDataSet);

                            if (mSelectedSet.contains(fileItem._id) && fileItem.downloadState == FileItem.DWL_COMPLETE && Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                DragAndDrop.startDragDownloadedFiles(mSelectedSet, fHolder.imageView, mServerId, mAppContext);
                                return true;
                            }
                            toggleSelection(fileItem._id, position);
                        }
                    }
                    return true;
                }
            });
            // The holder is also stored as the view's tag, apart from RecyclerView's own
            // bookkeeping.
            view.setTag(fHolder);
        } else {
            view = null;
            if (viewType == TYPE_HEADER) {
                view = mInflater.inflate(R.layout.fragment_download_header_row, parent, false);
                fHolder = new ViewHolder(view);
                fHolder.filenameView = (TextView) view.findViewById(R.id.downloadHeaderTitle);
            } else {
                fHolder = null;
            }
        }

        return fHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // mIsBinding must be set before the checkbox is touched below and cleared at the end. Both
        // types move the shared cursor to this position before reading.
        mIsBinding = true;
        int type = getItemViewType(position);
        mDataSet.moveToPosition(position);
        final ViewHolder fHolder = (ViewHolder) holder;
        fHolder.type = type;

        if (type == TYPE_ROW) {
            final FileItem fileItem = new FileItem(mDataSet);

            // Forces a square image of mWidth on each side, and calls setLayoutParams only on a
            // change to avoid needless layout passes.
            ViewGroup.LayoutParams layoutParams = fHolder.imageView.getLayoutParams();
            if (layoutParams.height != mWidth || layoutParams.width != mWidth) {
                layoutParams.height = mWidth;
                layoutParams.width = mWidth;
                fHolder.imageView.setLayoutParams(layoutParams);
            }


            // The tag is set before setChecked so the listener reads the right id; mIsBinding
            // still keeps it from toggling. Selected files get a color filter applied SRC_ATOP
            // over the thumbnail.
            if (mEditMode) {
                fHolder.fileSelectView.setVisibility(View.VISIBLE);
                fHolder.fileSelectView.setTag(fileItem._id);
                boolean isselected = mSelectedSet.contains(fileItem._id);
                fHolder.fileSelectView.setChecked(isselected);
                if (isselected) {
                    int selectedFileColor = 0x77000000;
                    fHolder.imageView.setColorFilter(selectedFileColor, PorterDuff.Mode.SRC_ATOP);
                } else {
                    fHolder.imageView.clearColorFilter();
                }
            } else {
                fHolder.fileSelectView.setVisibility(View.GONE);
                fHolder.imageView.clearColorFilter();
            }

            // A label is drawn only when it is positive and present in the map; anything else
            // resets the color to 0. The cached labelColor skips calls when the color hasn't
            // changed.
            if (fileItem.label > 0 && mLabelMap != null && mLabelMap.containsKey(fileItem.label)) {
                int color = mLabelMap.get(fileItem.label);
                if (color != fHolder.labelColor) {
                    fHolder.labelView.setLabelColorRGB(color);
                    fHolder.labelColor = color;
                }
            } else {
                if (fHolder.labelColor != 0) {
                    fHolder.labelView.setLabelColorRGB(0);
                    fHolder.labelColor = 0;
                }
            }

            // An unknown isImage value (null) is treated as an image, so a preview is still tried.
            boolean isImage = (fileItem.isImage == null || fileItem.isImage);
            if (isImage) {
                // should check if image file has been downloaded already / otherwise request download now
                // (i.e. only if not yet downloaded / prevent that OnEvent() keeps repeating downloading)

                String ref = fileItem._id + "_" + mWidth;
                if (mRequestedPreviewIds != null) {
                    // Requests only when nothing was asked for this key yet and the file has no
                    // preview (id 0) or needs an update. The key is recorded only if a callback
                    // exists to take the request.
                    if (!mRequestedPreviewIds.contains(ref) && (fileItem.previewImageId == 0 || fileItem.previewUpdateRequired)) {
                        if (mImageAction != null) {
                            mImageAction.previewImageAction(fileItem._id, mWidth, fileItem.shareId, fileItem.path, fileItem.name);
                            mRequestedPreviewIds.add(ref);
                        }
                    }
                    // Once a current preview exists, the key is dropped so that a later update
                    // flag can trigger a fresh request.
                    if (fileItem.previewImageId > 0 && !fileItem.previewUpdateRequired && mRequestedPreviewIds.contains(ref)) {
                        mRequestedPreviewIds.remove(ref);
                    }
                }
                // Reloads when anything bound differs from what the holder last showed, or when
                // the image is still an AsyncDrawable placeholder whose decode hasn't finished or
                // was cancelled. A finished bitmap for the same data is kept as is.
                if (fHolder.id != fileItem._id
                        || fHolder.width != mWidth
                        || fHolder.updateRequired != fileItem.previewUpdateRequired
                        || fHolder.previewId != fileItem.previewImageId
                        || fHolder.imageView.getDrawable() instanceof AsyncDrawable) {
                    loadBitmap(mAppContext, fHolder.imageView, FileIcons.getResourceId(fileItem.name), fileItem._id, fileItem.name, fileItem.previewImageId, mWidth);
                }
            } else {
                // Non-image files show their type icon directly, with no background work.
                fHolder.imageView.setImageResource(FileIcons.getResourceId(fileItem.name));
            }

            fHolder.filenameView.setText(fileItem.displayName);

            // Records what was bound, for the next bind's reload comparison.
            fHolder.id = fileItem._id;
            fHolder.previewId = fileItem.previewImageId;
            fHolder.updateRequired = fileItem.previewUpdateRequired;
            fHolder.width = mWidth;

            // Shows the spinner while the download is pre-started, started or resuming, and
            // changes visibility only when it differs.
            boolean inProgress = (fileItem.downloadState == FileItem.DWL_STARTED
                    || fileItem.downloadState == FileItem.DWL_PRE_STARTED
                    || fileItem.downloadState == FileItem.DWL_RESUME);
            if (inProgress) {
                if (fHolder.progressView.getVisibility() != View.VISIBLE) {
                    fHolder.progressView.setVisibility(View.VISIBLE);
                }
            } else {
                if (fHolder.progressView.getVisibility() != View.GONE) {
                    fHolder.progressView.setVisibility(View.GONE);
                }
            }

        } else if (type == TYPE_HEADER) {
            // Header rows only show the sharepoint title from the header_sharepoint column.
            fHolder.itemView.setOnCreateContextMenuListener(null);
            fHolder.filenameView.setText(mDataSet.getString(mDataSet.getColumnIndexOrThrow("header_sharepoint")));
        }

        mIsBinding = false;
    }

    /**
     * Snapshots the IDs under the set's lock in the background, then queries each file. Only fully
     * downloaded files become file-provider URIs, built from the stored name. Example: 5 selected,
     * 3 complete gives the multi-file message for 3 plus a short note about 2 missing; 0 complete
     * shows only the full incomplete-download error. The action mode finishes either way.
     */
    protected void copyToReceivedFiles(final Set<Long> selectedIds) {
        if (selectedIds != null && selectedIds.size() > 0) {

            // The count is taken on the main thread before the task starts; the messages compare
            // it with the number of URIs found.
            final int initialSize = selectedIds.size();

            new AsyncTask<Long, Integer, ArrayList<Uri>>() {

                @Override
                protected ArrayList<Uri> doInBackground(Long[] params) {
                    ArrayList<Uri> uriList = new ArrayList<Uri>();
                    Set<Long> fileIds;
                    synchronized (selectedIds) {
                        fileIds = new HashSet<>(selectedIds);
                    }
                    if (fileIds.size() > 0) {
                        FileServerDBHelper dbHelper = FileServerDBHelper.getInstance(mAppContext, mServerId);
                        SQLiteDatabase db = dbHelper.getReadableDatabase();
                        Cursor c = null;
                        for (long fileId : fileIds) {
                            try {
                                // The id is a long concatenated into the selection, so the clause
                                // is always numeric.
                                c = db.query("files", FileServerContract.Files.PROJECTION, "_id = " + fileId, null, null, null, null);
                                while (c.moveToNext()) {
                                    FileItem fi = new FileItem(c);
                                    if (fi.downloadState == FileItem.DWL_COMPLETE) {
                                        Uri uri = FileProvider.buildFileURI(mServerId, fi._id, fi.name, "de.alnofen.documenthub.fileprovider");
                                        uriList.add(uri);
                                    }
                                }
                            } finally {
                                if (c != null) {
                                    c.close();
                                }
                            }
                        }

                    }
                    return uriList;
                }

                @Override
                protected void onPostExecute(ArrayList<Uri> uriList) {
                    super.onPostExecute(uriList);
                    if (uriList == null) {
                        return;
                    }
                    if (mDocumentHub != null) {

                        // The list is handed over even when empty; the messages below only report
                        // the outcome.
                        mDocumentHub.getCommObj().saveReceivedFiles(mAppContext, uriList);

                        String missingMsgDesc = null;
                        if (initialSize > uriList.size()) {
                            int missingCount = initialSize - uriList.size();
                            missingMsgDesc = String.format(mAppContext.getString(R.string.errormsg_incomplete_dwl_short), missingCount);
                        }
                        String msg = null;

                        if (uriList.size() == 1) {
                            msg = mAppContext.getString(R.string.download_copy_to_rec);
                        } else if (uriList.size() > 1) {
                            msg = String.format(mAppContext.getString(R.string.download_copy_to_rec_multi), uriList.size());
                        }

                        // The short missing-files text is appended only when at least one file was
                        // copied; with none copied, the branch below shows the full error instead.
                        if (missingMsgDesc != null && msg != null) {
                            msg += missingMsgDesc;
                        }

                        if (msg != null) {
                            Messages.displayMsgCenterShort(mAppContext, msg, false);
                        } else if (missingMsgDesc != null) {
                            int missingCount = initialSize - uriList.size();
                            String errorMsg = String.format(mAppContext.getString(R.string.errormsg_incomplete_dwl), missingCount);
                            Messages.displayMsgCenterShort(mAppContext, errorMsg, false);
                        }
                    }
                    // Finishing the bar ends edit mode through onDestroyActionMode, even when no
                    // hub is attached.
                    if (mActionMode != null) {
                        mActionMode.finish();
                    }

                }
            }.execute((Long[]) null);


        }
    }

    /**
     * Works like copyToReceivedFiles, but builds URIs from the display name and always opens the
     * share chooser, even for an empty list. Missing files are reported in one long message before
     * sharing.
     */
    protected void sendFiles() {
        if (mSelectedSet != null && mSelectedSet.size()>0) {
            final int initialSize = mSelectedSet.size();
            // The task reads this set: leaving the action mode drops mSelectedSet meanwhile.
            final Set<Long> selection = mSelectedSet;
            new AsyncTask<Long, Integer, ArrayList<Uri>>() {

                @Override
                protected ArrayList<Uri> doInBackground(Long[] params) {
                    ArrayList<Uri> uriList = new ArrayList<Uri>();
                    Set<Long> fileIds = new HashSet<Long>();
                    synchronized (selection) {
                        fileIds.addAll(selection);
                    }
                    if (fileIds.size() >0) {
                        FileServerDBHelper dbHelper = FileServerDBHelper.getInstance(mAppContext, mServerId);
                        SQLiteDatabase db = dbHelper.getReadableDatabase();
                        Cursor c = null;
                        for (long fileId : fileIds) {
                            try {
                                c = db.query("files", FileServerContract.Files.PROJECTION, "_id = " + fileId, null, null, null, null);
                                while (c.moveToNext()) {
                                    FileItem fi = new FileItem(c);
                                    if (fi.downloadState == FileItem.DWL_COMPLETE) {
                                        Uri uri = FileProvider.buildFileURI(mServerId, fi._id, fi.displayName, "de.alnofen.documenthub.fileprovider");
                                        uriList.add(uri);
                                    }
                                }
                            } finally {
                                if (c != null) {
                                    c.close();
                                }
                            }
                        }
                    }
                    return uriList;
                }

                @Override
                protected void onPostExecute(ArrayList<Uri> uriList) {
                    super.onPostExecute(uriList);
                    if (uriList == null) {
                        return;
                    }

                    if (initialSize > uriList.size()) {
                        int missingCount = initialSize - uriList.size();
                        String missingMsgDesc = String.format(mAppContext.getString(R.string.errormsg_incomplete_dwl), missingCount);
                        Messages.displayMsgCenterLong(mAppContext, missingMsgDesc, false);
                    }

                    Share.sendMultipleFiles(mDocumentHub, uriList);
                    if (mActionMode != null) {
                        mActionMode.finish();
                    }
                }
            }.execute((Long[]) null);
        }

    }

    /**
     * Counts every cursor row, header rows included.
     */
    @Override
    public int getItemCount() {
        return mDataSet != null ?  mDataSet.getCount() : 0;
    }

    public boolean isHeader(int pos) {
        return getItemViewType(pos) == TYPE_HEADER;
    }

    /**
     * A row is a header when the columns at its position lack "status" but have
     * "header_sharepoint". A position the cursor can't move to is treated as a normal row.
     */
    @Override
    public int getItemViewType(int position) {
        int type = TYPE_ROW;
        if (mDataSet != null && mDataSet.moveToPosition(position)) {
            if (mDataSet.getColumnIndex("status") == -1 && mDataSet.getColumnIndex("header_sharepoint") != -1) {
                type = TYPE_HEADER;
            }
        }
        return type;
    }

    /**
     * Not an override of RecyclerView.Adapter; it only reports the two types used here.
     */
    public int getViewTypeCount() {
        return TYPE_CNT;
    }

    public int getNoOfFiles() {
        return mNoOfFiles;
    }

    /**
     * Implemented by the owner to fetch a preview image of the given width for one file.
     */
    public static interface PreviewImageAction {
        public void previewImageAction(long fileId, int width, int shareId, String path, String name);
    }

    /**
     * Public entry to the copy action; it does nothing outside edit mode, where the selection is
     * null.
     */
    public void copyToPublicDir() {
        if (mDocumentHub != null && mSelectedSet != null) {
            ExternalStorage.copyToPublicDir(mDocumentHub, mSelectedSet, mServerId, mActionMode, DownloadGalleryFragment.class.getSimpleName());
        }
    }

    /**
     * Uses the hub as the popup context when it is a Context, otherwise the application context.
     * The click listener resolves the row's position when an item is chosen, because the holder
     * may have been rebound. After inflation the menu is adjusted: preview is enabled by share
     * rights, and the favorite entries by the file's current flag.
     */
    protected void showPopup(final ViewHolder holder) {
        Context popupContext;
        if (mDocumentHub != null && mDocumentHub instanceof Context) {
            popupContext = (Context) mDocumentHub;
        } else {
            popupContext = mAppContext;
        }
        PopupMenu popup = new PopupMenu(popupContext, holder.menuAnchor);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    if (mDataSet.moveToPosition(position)) {
                        FileItem fileData = new FileItem(mDataSet);
                        switch (item.getItemId()) {
                            case R.id.action_show:
                                Share.viewFile(mDocumentHub, mServerId, fileData._id, fileData.name);
                                return true;
                            case R.id.action_share:
                                Share.sendFile(mDocumentHub, mServerId, fileData._id, fileData.name);
                                return true;
                            case R.id.action_copytodir:
                                if (mDocumentHub != null) {
                                    ExternalStorage.copyToPublicDir(mDocumentHub, fileData._id, mServerId, null, DownloadGalleryFragment.class.getSimpleName());
                                }
                                return true;
                            case R.id.action_copytorec:
                                // A single file is wrapped in a set so it reuses the bulk copy
                                // path, which also finishes any open action mode.
                                HashSet<Long> copyList = new HashSet<>();
                                copyList.add(fileData._id);
                                copyToReceivedFiles(copyList);
                                return true;
                            case R.id.action_serverpreview:
                                if (mDocumentHub != null) {
                                    // The sharepoint name is looked up off the main thread with a
                                    // bound parameter. The preview then opens with the cached
                                    // rights, or 0 when unknown, with an empty string for a null
                                    // path and with image mode on when isImage is null.
                                    new AsyncTask<Integer, Integer, String>() {
                                        @Override
                                        protected String doInBackground(Integer[] idArr) {
                                            String name = null;
                                            int serverId = idArr[0];
                                            int shareId = idArr[1];
                                            FileServerDBHelper dbHelper = FileServerDBHelper.getInstance(mAppContext, serverId);
                                            SQLiteDatabase db = dbHelper.getReadableDatabase();
                                            Cursor sharesCursor = null;
                                            try {
                                                sharesCursor = db.query("sharepoints", FileServerContract.Sharepoints.PROJECTION,
                                                        "_id = ?", new String[]{String.valueOf(shareId)}, null, null, null);
                                                if (sharesCursor.moveToFirst()) {
                                                    name = new Sharepoint(sharesCursor).name;
                                                }
                                            } finally {
                                                if (sharesCursor != null) {
                                                    sharesCursor.close();
                                                }
                                            }
                                            return name;
                                        }

                                        @Override
                                        protected void onPostExecute(String name) {
                                            super.onPostExecute(name);
                                            int spRights = 0;
                                            if (mShareRights != null && mShareRights.containsKey(fileData.shareId)) {
                                                spRights = mShareRights.get(fileData.shareId);
                                            }
                                            mDocumentHub.showPreviewComponent(mServerId, fileData.shareId, name, spRights, fileData.path == null ? "" : fileData.path, fileData._id, fileData.name, fileData.displayName, fileData.isImage == null ? true : fileData.isImage, true);
                                        }
                                    }.execute(mServerId, fileData.shareId);
                                    return true;
                                }
                                return false;
                            case R.id.action_mark_fav:
                                if (mDocumentHub != null) {
                                    mDocumentHub.getCommObj().markAsFavorite(mServerId, fileData._id, true);
                                }
                                return false;
                            case R.id.action_unmark_fav:
                                if (mDocumentHub != null) {
                                    mDocumentHub.getCommObj().markAsFavorite(mServerId, fileData._id, false);
                                }
                                return false;
                        }
                    }
                }
                return false;
            }
        });

        popup.getMenuInflater().inflate(R.menu.menu_downloads_popup_file, popup.getMenu());
        // The preview entry's enabled state changes only when rights for this file's share are
        // known; otherwise it stays as inflated.
        MenuItem item2edit = popup.getMenu().findItem(R.id.action_serverpreview);
        FileItem fileData = null;
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION && mDataSet != null && mDataSet.moveToPosition(position)) {
            fileData = new FileItem(mDataSet);
        }

        if (item2edit != null && mShareRights != null) {
            if (fileData != null && mShareRights.containsKey(fileData.shareId)) {
                item2edit.setEnabled(Sharepoint.allowPreview(mShareRights.get(fileData.shareId)));
            }
        }

        // A file with no favorite flag is treated as not favorite.
        boolean fav = false;
        if (fileData != null && fileData.isFav != null) {
            fav = fileData.isFav;

        }
        // item curr. not favorite, so can only mark as favorite
        item2edit = popup.getMenu().findItem(R.id.action_mark_fav);
        if (item2edit != null) {
            // Mark is shown only in download mode for non-favorites; unmark is hidden for
            // non-favorites and otherwise keeps its inflated visibility.
            item2edit.setVisible(mMode == DownloadFragment.MODE_DOWNLOAD && !fav);
        }
        item2edit = popup.getMenu().findItem(R.id.action_unmark_fav);
        if (item2edit != null) {
            // item curr. not favorite, so can only mark as favorite
            if (!fav) {
                item2edit.setVisible(false);
            }
        }

        popup.show();
    }

    /**
     * Opens the delete dialog for the current selection. Up to 20 IDs go in as a long array
     * argument; larger selections are placed on the hub's communication object as the live set,
     * and the dialog gets no ID array. The dialog learns the server, the delete mode and the
     * parent fragment's tag.
     */
    protected void deleteSelection() {

        if (mDocumentHub != null && isEditMode() && mSelectedSet != null && mSelectedSet.size() > 0) {


            DeleteFileDialog newFragment = null;

            Bundle args = new Bundle();

            // small selections are passed as argument, large ones via the comm fragment
            if (mSelectedSet != null && mSelectedSet.size() <= 20) {
                long ids[] = new long[mSelectedSet.size()];
                int i = 0;
                for (Long id : mSelectedSet) {
                    ids[i] = id;
                    i++;
                }
                args.putLongArray("ARG_ID_ARRAY", ids);
            } else {
                CommFragment f = mDocumentHub.getCommObj();
                if (f != null) {
                    f.selectionData = mSelectedSet;
                }
            }

            FragmentManager fm = ((Activity) mDocumentHub).getFragmentManager();

            args.putInt("ARG_SERVER_ID", mServerId);
            args.putInt("ARG_MODE", DeleteFileDialog.ARG_MODE_DEL_DOWNLOAD);
            args.putString("ARG_PARENT_FRAG_TAG", DownloadGalleryFragment.class.getSimpleName());

            newFragment = new DeleteFileDialog();
            newFragment.setArguments(args);

            newFragment.show(fm, DeleteFileDialog.class.getSimpleName());
        }
    }

    /**
     * Finishing the bar triggers onDestroyActionMode, which leaves edit mode and rebinds.
     */
    public void closeActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Starts a decode only when cancelPotentialWork reports that no equal task is running. With a
     * preview id the placeholder starts without a bitmap; otherwise the type icon is decoded
     * synchronously as the placeholder, and the task returns no bitmap. resId is passed to execute
     * and becomes the task's dataSet value.
     */
    public void loadBitmap(Context context, ImageView imageView, int resId, long fileId, String file, long previewImageId, int width) {
        if (cancelPotentialWork(imageView, fileId, width, previewImageId)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(context, mServerId, imageView, resId, fileId, previewImageId, file, width);
            final AsyncDrawable asyncDrawable =
                    previewImageId > 0 ?
                            new AsyncDrawable(context.getResources(), null, task) :
                            new AsyncDrawable(context.getResources(), BitmapFactory.decodeResource(context.getResources(), resId, null), task);
            imageView.setImageDrawable(asyncDrawable);
            task.execute(resId);
        }
    }

    /**
     * Decodes one stored preview for one ImageView. fileId, width and previewImageId identify the
     * work, so cancelPotentialWork can tell whether a new request repeats it. The view is held
     * weakly so the task doesn't keep a discarded row alive.
     */
    private static class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        private long fileId;
        private int mServerId;
        private String file;
        /**
         * Stays 0 until doInBackground stores the execute argument, and is reset to 0 when there
         * is no preview. cancelPotentialWork cancels any task whose value is 0.
         */
        public AtomicInteger dataSet;
        private Context appContext;
        private int width;
        private int resId;
        private long previewImageId;

        public BitmapWorkerTask(Context context, int serverId, ImageView imageView, int resId, long fileId, long previewImageId, String file, int width) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
            appContext = context.getApplicationContext();
            this.fileId = fileId;
            this.width = width;
            this.mServerId = serverId;
            this.file = file;
            dataSet = new AtomicInteger();
            dataSet.set(0);
            this.resId = resId;
            this.previewImageId = previewImageId;
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(Integer... params) {
            dataSet.set(params[0]);

            Bitmap img = null;

            FileServerDBHelper dbHelper = FileServerDBHelper.getInstance(appContext, mServerId);

            // The preview is the file named by previewImageId in the helper's preview directory. A
            // failed decode yields null and is logged; any exception is logged after the stream is
            // closed.
            if (previewImageId > 0) {
                Exception exc = null;
                BufferedInputStream bufstream = null;
                try {
                    File imgFile = new File(dbHelper.getPreviewFileDir(), String.valueOf(previewImageId));
                    bufstream = new BufferedInputStream(new FileInputStream(imgFile));
                    img = BitmapFactory.decodeStream(bufstream);
                    if (img == null) {
                        Log.d("GalleryAd", "image loader, error preview id: " + previewImageId);
                    }
                } catch (Exception e) {
                    exc = e;
                } finally {
                    if (bufstream != null) {
                        try {
                            bufstream.close();
                        } catch (IOException e) {
                        }
                    }
                }
                if (exc != null) {
                    Log.d(TAG, "BitmapWorker Task", exc);
                }
            } else {
                // With no preview id the result stays null, and the 0 lets the next identical
                // request cancel and restart this task.
                dataSet.set(0); // data set changed
            }

            return img;
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task never sets its bitmap.
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                // Applies the result only if the view's current drawable still points to this
                // task. A view rebound to other work carries a newer AsyncDrawable, so this stale
                // result is dropped.
                final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
                if (this != bitmapWorkerTask) {
                    // aborted & probably replaced by other thread/file
                    return;
                }

                if (imageView != null) {
                    if (bitmap != null) {
                        // After this the drawable is no longer an AsyncDrawable, so later binds of
                        // the same data skip reloading.
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        }
    }

    /**
     * Placeholder drawable that also holds a weak link to its decoding task, so the ImageView
     * itself tells which work is pending.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * Returns null when the view is null, shows an ordinary drawable, or its task has been
     * garbage-collected.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }


    /**
     * Returns false only when the view's task does the same work, meaning the same file, width and
     * preview id with dataSet non-zero. Example: a task for file 42 at width 300 and preview 9
     * that has started blocks an identical request, while width 400 cancels it with interruption
     * and returns true. A task not started yet still has dataSet 0 and is always replaced.
     */
    public static boolean cancelPotentialWork(ImageView imageView, long fileId, int width, long previewImageId) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            if (bitmapWorkerTask.dataSet.get() == 0 || fileId != bitmapWorkerTask.fileId || width != bitmapWorkerTask.width || bitmapWorkerTask.previewImageId != previewImageId) {
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress.
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled.
        return true;
    }

}
