/*
 * Binds search-result rows from a database cursor into a RecyclerView and runs a multi-select mode
 * through an ActionMode. The cursor, a label-color map, a search status and the set of all result
 * ids arrive together through swapCursor, and each bind or click reads the row at its adapter
 * position into a FileItem. Long-clicking a file enters edit mode, which starts the ActionMode on
 * the DocumentHub activity and disables the search view. Ending the ActionMode drops the selection
 * and re-enables the search view. Clicks, popups and action items open, download, share or copy
 * files, and multi-file copies run in background tasks that look up each id in the server's files
 * table.
 */
package de.alnofen.documenthub.components.data;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.components.DocumentHub;
import de.alnofen.documenthub.components.LabelView;
import de.alnofen.documenthub.components.SearchFragment;
import de.alnofen.documenthub.db.FileProvider;
import de.alnofen.documenthub.db.FileServerContract;
import de.alnofen.documenthub.db.FileServerDBHelper;
import de.alnofen.documenthub.util.ExternalStorage;
import de.alnofen.documenthub.util.FileIcons;
import de.alnofen.documenthub.util.FileSizeFormatter;
import de.alnofen.documenthub.util.Messages;
import de.alnofen.documenthub.util.Share;
import de.alnofen.documenthub.xml.FileItem;
import de.alnofen.documenthub.xml.Sharepoint;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stable ids come from the cursor's _id column, so RecyclerView keys rows and their selected state
 * by file rather than by position.
 */
public class SearchResultAdapter extends RecyclerView.Adapter {

    private static final String TAG = SearchResultAdapter.class.getSimpleName();

    private LayoutInflater mInflater;
    /**
     * Result cursor owned by the caller: swapCursor returns the previous one instead of closing
     * it. While it is null, getItemCount reports zero rows, so no bind reaches it.
     */
    private Cursor mDataSet;
    private FileSizeFormatter mFileSizeFormatter;
    private DateFormat mDateFormat;
    private Context mAppContext;
    /**
     * Server whose files database is queried and whose downloads, shares and copies these rows
     * belong to.
     */
    private int mServerId;
    private int mShareId;
    /**
     * While this is true, mSelectedSet holds the chosen file ids. Outside edit mode the set is
     * normally null, so every reader checks it for null first.
     */
    private boolean mEditMode;
    /**
     * Sets created by this class are synchronized wrappers, and the background tasks copy them
     * while holding their lock.
     */
    private Set<Long> mSelectedSet;
    private DocumentHub mDocumentHub;
    private ActionMode mActionMode;
    /**
     * Permission value passed to Sharepoint to decide whether a click previews a file and whether
     * a long click may start a selection.
     */
    private int mPermissions;
    private int mColorStar;
    /**
     * Star tint for a downloaded file whose server modification time no longer equals the time of
     * the downloaded copy.
     */
    private int mColorStarOOS;
    private int mColorSelected;
    /**
     * Maps a label number to an RGB color. A result that carries no map leaves the previous map in
     * place.
     */
    private HashMap<Integer, Integer> mLabelMap;

    /**
     * Ids of all current results, used by select-all. Replaced on every swap and cleared when a
     * null result is swapped in.
     */
    private HashSet<Long> mIDs;
    /**
     * Status copied from the most recent non-null result, reported by getSearchStatus.
     */
    private int mSearchStatus = 0;

    /**
     * Restoring edit mode needs a non-empty selection: a null set becomes an empty synchronized
     * one, and an empty set turns edit mode off again. The ActionMode is not started here, because
     * no activity is known yet; setDocumentHub starts it.
     */
    public SearchResultAdapter(Context context, int serverId, int shareId, int permissions, Cursor c, int flags, boolean editMode, Set<Long> selectedSet) {
        mAppContext = context.getApplicationContext();
        mServerId = serverId;
        mShareId = shareId;

        mLabelMap = null;

        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mFileSizeFormatter = new FileSizeFormatter();
        // Short date and time in the device locale, used for the modification date column.
        mDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT, Locale.getDefault());

        mEditMode = editMode;
        if (mEditMode) {
            mSelectedSet = selectedSet;
            if (mSelectedSet == null) {
                mSelectedSet = Collections.synchronizedSet(new HashSet<>());
            }
            if (mSelectedSet.isEmpty()) {
                mEditMode = false;
            }
        } else {
            mSelectedSet = null;
        }

        mDocumentHub = null;
        mDataSet = null;
        mPermissions = permissions;

        // getColor with a Theme argument exists only from API 23, so older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mColorStar = context.getResources().getColor(R.color.download_star_color, null);
            mColorStarOOS = context.getResources().getColor(R.color.download_star_oosync_color, null);
            mColorSelected = context.getResources().getColor(R.color.row_selection, null);
        } else {
            mColorStar = context.getResources().getColor(R.color.download_star_color);
            mColorStarOOS = context.getResources().getColor(R.color.download_star_oosync_color);
            mColorSelected = context.getResources().getColor(R.color.row_selection);
        }

        // Requires getItemId to return a distinct _id for each row.
        setHasStableIds(true);
    }

    /**
     * The hub is cast to an Activity, so it must be one. If the adapter was built with a restored
     * selection, this is where the ActionMode starts, and its title at once shows the restored
     * count.
     */
    public void setDocumentHub(DocumentHub hub) {
        mDocumentHub = hub;
        if (isEditMode() && mActionMode == null && mDocumentHub != null) {
            mActionMode = ((Activity) mDocumentHub).startActionMode(mActionModeCallback);
            updateActionBar();
        }
    }

    /**
     * Outside edit mode mSelectedSet is null and nothing is copied. The ActionMode is handed over
     * so the copy can end it.
     */
    public void copyToPublicDir() {
        if (mDocumentHub != null && mSelectedSet != null) {
            ExternalStorage.copyToPublicDir(mDocumentHub, mSelectedSet, mServerId, mActionMode, SearchFragment.class.getSimpleName());
        }
    }


    /**
     * Zero and any count above one use the plural string, only exactly one uses the singular; for
     * example 0 gives the plural text formatted with 0, and 1 the singular text.
     */
    protected String buildFilesSelectedMsg(int nFilesSelected) {
        if (nFilesSelected == 0 || nFilesSelected > 1) {
            return String.format(mAppContext.getString(R.string.files_selected), nFilesSelected);
        } else {
            return String.format(mAppContext.getString(R.string.one_file_selected), nFilesSelected);
        }
    }

    /**
     * The old cursor is returned unclosed, so the caller must close it. A null result clears the
     * cursor and ids but keeps the label map and the search status.
     */
    public Cursor swapCursor(SearchResultLoader.Result result, HashSet<Long> idSet) {
        Cursor oldCursor = null;
        if (result != null) {
            oldCursor = mDataSet;
            mDataSet = result.cursor;

            if (result.labelMap != null) {
                mLabelMap = result.labelMap;
            }

            mSearchStatus = result.status;
            mIDs = idSet;
        } else {
            oldCursor = mDataSet;
            mDataSet = null;
            mIDs = null;
        }

        // A full refresh is needed, since the row count and every row's id may differ in the new
        // cursor.
        notifyDataSetChanged();
        return oldCursor;
    }

    public int getSearchStatus() {
        return mSearchStatus;
    }

    /**
     * Does nothing when the mode is unchanged. Turning it off only drops the selection and does
     * not finish the ActionMode; onDestroyActionMode calls this on the way out. Turning it on
     * starts an empty synchronized set, disables every view under the search view, and starts the
     * ActionMode if none is running and a hub is attached.
     */
    public void setEditMode(boolean mode) {
        if (mode == mEditMode) {
            return;
        }

        mEditMode = mode;
        if (!mode) {
            mSelectedSet = null;
        } else {
            mSelectedSet = Collections.synchronizedSet(new HashSet<Long>());
            if (mActionMode == null && mDocumentHub != null) {
                View searchView = ((Activity) mDocumentHub).findViewById(R.id.spotlightSearchView);
                if (searchView != null) {
                    enableSearchView(searchView, false);
                }
                mActionMode = ((Activity) mDocumentHub).startActionMode(mActionModeCallback);
            }
        }
    }

    /**
     * Ignored outside edit mode. Removing the last id finishes the ActionMode, whose destroy
     * callback leaves edit mode; any other change only retitles it. viewIndex is the adapter
     * position redrawn with its new selected state.
     */
    public void toggleSelection(long fileId, int viewIndex) {
        if (!mEditMode) {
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
        notifyItemChanged(viewIndex);
    }

    /**
     * Title shows the selection count, for example "3" formatted into the plural string; without
     * an ActionMode or outside edit mode nothing changes.
     */
    protected void updateActionBar() {
        if (mActionMode == null || !isEditMode()) {
            return;
        }
        int selectedCount = mSelectedSet == null ? 0 : mSelectedSet.size();
        mActionMode.setTitle(buildFilesSelectedMsg(selectedCount));
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    public Set<Long> getSelectedFiles() {
        return mSelectedSet;
    }

    /**
     * Every row uses the same layout, so all holders are interchangeable.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Moves the shared cursor, so every other reader positions it again before reading.
     * RecyclerView only calls this for positions below getItemCount, which is zero while the
     * cursor is null.
     */
    @Override
    public long getItemId(int itemIndex) {
        mDataSet.moveToPosition(itemIndex);
        return mDataSet.getLong(mDataSet.getColumnIndexOrThrow("_id"));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
        View listItem = mInflater.inflate(R.layout.fragment_search_row, parent, false);
        final ViewHolder fHolder = new ViewHolder(listItem);

        // The owner view is null-checked when a row is bound.
        fHolder.owner = listItem.findViewById(R.id.fileOwnerTextView);
        fHolder.modDate = listItem.findViewById(R.id.fileModDateTextView);
        /*
         * A click toggles the selection in edit mode, opens the item when
         * previews are allowed or it is a folder, or otherwise shows a popup menu.
         */
        fHolder.itemView.setOnClickListener(new View.OnClickListener() {

            // The position is read at click time, because rows move after a swap; NO_POSITION
            // appears while the row is being removed or a layout is pending.
            @Override
            public void onClick(View v) {
                if (mDataSet != null) {
                    int position = fHolder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    if (!mDataSet.moveToPosition(position)) {
                        return;
                    }
                    FileItem thisItem = new FileItem(mDataSet);
                    if (isEditMode()) {
                        // Directories are never added to the selection; a click on one in edit
                        // mode does nothing.
                        if (!thisItem.isDir) {
                            toggleSelection(thisItem._id, position);
                        }
                    } else if (Sharepoint.allowPreview(mPermissions) || thisItem.isDir) {
                        if (Sharepoint.allowPreview(mPermissions) || thisItem.isDir) {
                            if (mDocumentHub != null) {
                                // A null path is passed as the root "/", and an unknown image flag
                                // is passed as true.
                                mDocumentHub.onFileItemSelected(
                                        thisItem.path == null ? "/" : thisItem.path,
                                        thisItem._id,
                                        thisItem.name,
                                        thisItem.displayName,
                                        thisItem.isDir,
                                        thisItem.isImage == null ? true : thisItem.isImage,
                                        false);
                            }
                        }
                    } else {
                        // Without preview permission a downloaded file gets the share and copy
                        // popup, and any other file gets a popup that offers only the download.
                        if (thisItem.downloadState == FileItem.DWL_COMPLETE) {
                            showPopup(fHolder);
                        } else {
                            showDownloadPopup(fHolder);
                        }
                    }
                }
            }
        });

        // Without download permission no long-click listener is set, so a long click cannot start
        // a selection.
        if (Sharepoint.allowDownload(mPermissions)) {
            fHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Returns true in every case, consuming the event so no click follows the long
                    // click.
                    if (mDataSet != null) {
                        int position = fHolder.getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return true;
                        }
                        if (!mDataSet.moveToPosition(position)) {
                            return true;
                        }
                        FileItem thisFile = new FileItem(mDataSet);
                        if (!thisFile.isDir) {
                            if (!isEditMode()) {
                                // Entering edit mode starts with an empty set, and the toggle
                                // below then adds this file, so the selection begins with one
                                // item.
                                setEditMode(true);
                            }
                            toggleSelection(thisFile._id, position);
                        }
                    }
                    return true;
                }

            });
        }

        fHolder.filePathView = listItem.findViewById(R.id.filePathTextView);
        // The path line is made visible for every search row.
        fHolder.filePathView.setVisibility(View.VISIBLE);
        fHolder.labelView = listItem.findViewById(R.id.fileLabelView);
        fHolder.imageView = listItem.findViewById(R.id.fileImageView);
        fHolder.filenameView = listItem.findViewById(R.id.fileNameTextView);
        fHolder.fileSizeView = listItem.findViewById(R.id.fileSizeTextView);
        fHolder.starImageView = listItem.findViewById(R.id.downloadStarImage);

        // Zero means no label color is drawn; binding compares against this cached value to skip
        // redundant setLabelColorRGB calls.
        fHolder.labelColor = 0;

        return fHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        // Positions the shared cursor on this row before it is read into a FileItem.
        mDataSet.moveToPosition(position);

        final ViewHolder viewHolder = (ViewHolder) holder;

        viewHolder.type = type;
        final FileItem currentItem = new FileItem(mDataSet);

        // A null set outside edit mode means no row is drawn as selected.
        holder.itemView.setSelected(mSelectedSet != null && mSelectedSet.contains(currentItem._id));

        // Only a positive label with an entry in the map is drawn. For example, label 3 mapped to
        // a color on a holder cached at 0 sets that color; binding the same row again makes no
        // call, and a label of 0 resets a colored holder to 0.
        if ((currentItem.label > 0) && (mLabelMap != null) && mLabelMap.containsKey(currentItem.label)) {
            int labelColor = mLabelMap.get(currentItem.label);
            if (labelColor != viewHolder.labelColor) {
                viewHolder.labelView.setLabelColorRGB(labelColor);
                viewHolder.labelColor = labelColor;
            }
        } else {
            if (viewHolder.labelColor != 0) {
                viewHolder.labelView.setLabelColorRGB(0);
                viewHolder.labelColor = 0;
            }
        }

        if (currentItem.isDir) {
            // The pseudo-name ".dir" picks the folder icon and directories show no size; files get
            // an icon chosen by name.
            viewHolder.imageView.setImageResource(FileIcons.getResourceId(".dir"));
            viewHolder.fileSizeView.setText("");
        } else {
            viewHolder.imageView.setImageResource(FileIcons.getResourceId(currentItem.name));
            viewHolder.fileSizeView.setText(mFileSizeFormatter.getSizeStr(currentItem.size));
        }

        // The star appears only on files whose download is complete, and visibility is only set
        // when it actually changes.
        if (currentItem.isDir || currentItem.downloadState != FileItem.DWL_COMPLETE) {
            if (viewHolder.starImageView.getVisibility() != View.INVISIBLE) {
                viewHolder.starImageView.setVisibility(View.INVISIBLE);
            }
        } else {
            if (viewHolder.starImageView.getVisibility() != View.VISIBLE) {
                viewHolder.starImageView.setVisibility(View.VISIBLE);
            }
            // Any difference between the two modification values, newer or older, gives the
            // out-of-sync tint.
            if (!(currentItem.modified.equals(currentItem.downloadModified))) {
                viewHolder.starImageView.setColorFilter(mColorStarOOS);
            } else {
                viewHolder.starImageView.setColorFilter(mColorStar);
            }
        }


        viewHolder.filePathView.setText(currentItem.displayPath);
        viewHolder.filenameView.setText(currentItem.displayName);
        if (viewHolder.owner != null) {
            viewHolder.owner.setText(currentItem.owner);
        }
        // A file without a modification time shows an empty date.
        viewHolder.modDate.setText((currentItem.modified != null) ? mDateFormat.format(currentItem.modified) : "");
        if (!currentItem.isDir)
            viewHolder.fileSizeView.setText(mFileSizeFormatter.getSizeStr(currentItem.size));
    }

    @Override
    public int getItemCount() {
        return (mDataSet != null) ? mDataSet.getCount() : 0;
    }

    /**
     * The hub is used as the popup's context when it is one, so the menu follows the activity's
     * theme; otherwise the application context is used. The popup is anchored at the row's icon.
     */
    protected void showDownloadPopup(final ViewHolder holder) {
        Context context = null;
        if (mDocumentHub != null && mDocumentHub instanceof Context) {
            context = (Context) mDocumentHub;
        } else {
            context = mAppContext;
        }

        PopupMenu popup = new PopupMenu(context, holder.imageView);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The row is read again at selection time, because the list may have changed while
                // the popup was open.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return false;
                }
                if (!mDataSet.moveToPosition(position)) {
                    return false;
                }

                FileItem selectedItem = new FileItem(mDataSet);

                if (item.getItemId() == R.id.action_download) {
                    if (mDocumentHub != null) {
                        // Queues a download of this single file and shows a long message; without
                        // a hub nothing is queued.
                        mDocumentHub.getCommObj().startOrResumeDownload(mServerId, selectedItem._id);
                        String msg = mAppContext.getString(R.string.download_added_1);
                        Messages.displayMsgCenterLong(mAppContext, msg, false);
                    }
                }
                return false;
            }

        });

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_browser_popup_download, popup.getMenu());

        popup.show();
    }

    /**
     * Offers copy, share and view actions for a file that has been fully downloaded.
     */
    protected void showPopup(final ViewHolder holder) {
        Context context = null;

        if (mDocumentHub != null && mDocumentHub instanceof Context) {
            context = (Context) mDocumentHub;
        } else {
            context = mAppContext;
        }

        PopupMenu popup = new PopupMenu(context, holder.imageView);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return false;
                }
                if (!mDataSet.moveToPosition(position)) {
                    return false;
                }

                FileItem selectedItem = new FileItem(mDataSet);

                switch (item.getItemId()) {
                    case R.id.action_copytodir:
                        if (mDocumentHub != null) {
                            // No ActionMode is passed, because this single-file copy is not part
                            // of a selection.
                            ExternalStorage.copyToPublicDir(mDocumentHub, selectedItem._id,
                                    mServerId, null, SearchFragment.class.getSimpleName());
                        }
                        break;
                    case R.id.action_copytorec:
                        // The single id is wrapped in a set so it takes the same background copy
                        // path as a multi-select.
                        HashSet<Long> tmpSet = new HashSet<Long>();
                        tmpSet.add(selectedItem._id);
                        copyToReceivedFiles(tmpSet);
                        break;
                    case R.id.action_share:
                        Share.sendFile(mDocumentHub, mServerId, selectedItem._id, selectedItem.name);
                        break;
                    case R.id.action_show:
                        Share.viewFile(mDocumentHub, mServerId, selectedItem._id, selectedItem.name);
                        break;
                    default:
                        return false;
                }
                return true;
            }

        });

        MenuInflater inflater = popup.getMenuInflater();
        Menu menu = popup.getMenu();
        inflater.inflate(R.menu.menu_browser_popup_share, menu);

        // The copy-to-folder entry is disabled while the primary external storage is not writable.
        MenuItem item = menu.findItem(R.id.action_copytodir);
        if (item != null) {
            item.setEnabled(ExternalStorage.isPrimaryExternalStorageWritable());
        }

        popup.show();
    }

    /**
     * Copies the ids under the set's lock on a worker thread, looks up each file, and keeps a
     * content URI, built from the file name, for each file whose download is complete. On the main
     * thread the URIs are saved as received files and a message reports how many were copied and
     * how many were missing. The ActionMode, if any, is then finished.
     */
    protected void copyToReceivedFiles(final Set<Long> fileIds) {
        if (fileIds == null || fileIds.size() <= 0) {
            return;
        }

        final int initialSize = fileIds.size();

        new AsyncTask<Long, Integer, ArrayList<Uri>>() {

            @Override
            protected ArrayList<Uri> doInBackground(Long[] arg0) {
                ArrayList<Uri> resultArray = new ArrayList<Uri>();

                Set<Long> tmpSet;
                // Iterating a synchronized set requires holding its lock, and the UI thread may
                // change the set meanwhile.
                synchronized (fileIds) {
                    tmpSet = new HashSet<Long>(fileIds);
                }

                if (tmpSet.size() > 0) {
                    SQLiteDatabase db = FileServerDBHelper.getInstance(mAppContext, mServerId)
                            .getReadableDatabase();
                    Cursor fileCursor = null;
                    Iterator<Long> iterator = tmpSet.iterator();
                    while (iterator.hasNext()) {
                        try {
                            Long fileId = iterator.next();
                            // fileId is a Long, so the selection clause is a plain numeric
                            // comparison on _id.
                            fileCursor = db.query(
                                    "files",
                                    FileServerContract.Files.PROJECTION,
                                    "_id = " + fileId, null, null,
                                    null, null);
                            // Files without a completed download add no URI and are later counted
                            // as missing.
                            while (fileCursor.moveToNext()) {
                                FileItem fileItem = new FileItem(fileCursor);
                                if (fileItem.downloadState == FileItem.DWL_COMPLETE) {
                                    resultArray.add(
                                            FileProvider.buildFileURI(mServerId, fileItem._id, fileItem.name, "de.alnofen.documenthub.fileprovider"));
                                }
                            }
                        } finally {
                            // Each id's cursor is closed before the next query.
                            if (fileCursor != null) {
                                fileCursor.close();
                            }
                        }
                    }
                }
                return resultArray;
            }

            @Override
            protected void onPostExecute(ArrayList<Uri> result) {
                super.onPostExecute(result);
                if (result == null) {
                    return;
                }
                if (mDocumentHub != null) {
                    mDocumentHub.getCommObj().saveReceivedFiles(mAppContext, result);
                    // Example: 5 ids with 3 complete downloads give the multi-file message with 3
                    // plus an addendum naming 2 missing files.
                    int missingCount = initialSize - result.size();
                    String msgAddendum = null;
                    if ((initialSize > result.size())) {
                        msgAddendum = String.format(mAppContext.getString(R.string.errormsg_incomplete_dwl_short), missingCount);
                    }

                    String msg = null;
                    if (result.size() == 1) {
                        msg = mAppContext.getString(R.string.download_copy_to_rec);
                    } else if (result.size() > 1) {
                        msg = String.format(mAppContext.getString(R.string.download_copy_to_rec_multi), result.size());
                    }

                    if (msgAddendum != null && msg != null)
                        msg += msgAddendum;

                    if (msg != null) {
                        Messages.displayMsgCenterShort(mAppContext, msg, false);
                    } else if (msgAddendum != null) {
                        missingCount = initialSize - result.size();
                        msg = String.format(mAppContext.getString(R.string.errormsg_incomplete_dwl), missingCount);
                        Messages.displayMsgCenterShort(mAppContext, msg, false);
                    }
                }

                // The copy ends any active selection.
                if (mActionMode != null) {
                    mActionMode.finish();
                }
            }

        }.execute((Long[]) null);
    }

    /**
     * Same lookup as copyToReceivedFiles, but the URIs are built from each file's display name and
     * are handed to a share intent.
     */
    protected void sendFiles() {
        if (mSelectedSet == null || mSelectedSet.size() <= 0) {
            return;
        }

        final int initialSize = mSelectedSet.size();
        // Ending the action mode sets mSelectedSet to null, so the task keeps this set.
        final Set<Long> selectedSet = mSelectedSet;

        new AsyncTask<Long, Integer, ArrayList<Uri>>() {

            @Override
            protected ArrayList<Uri> doInBackground(Long[] arg0) {
                ArrayList<Uri> resultArray = new ArrayList<Uri>();

                Set<Long> tmpSet = new HashSet<Long>();

                synchronized (selectedSet) {
                    tmpSet.addAll(selectedSet);
                }

                if (tmpSet.size() > 0) {
                    SQLiteDatabase db = FileServerDBHelper.getInstance(mAppContext, mServerId)
                            .getReadableDatabase();
                    Cursor fileCursor = null;
                    Iterator<Long> iterator = tmpSet.iterator();
                    while (iterator.hasNext()) {
                        try {
                            Long fileId = iterator.next();
                            fileCursor = db.query(
                                    "files",
                                    FileServerContract.Files.PROJECTION,
                                    "_id = " + fileId, null, null,
                                    null, null);
                            while (fileCursor.moveToNext()) {
                                FileItem fileItem = new FileItem(fileCursor);
                                if (fileItem.downloadState == FileItem.DWL_COMPLETE) {
                                    resultArray.add(
                                            FileProvider.buildFileURI(mServerId, fileItem._id, fileItem.displayName, "de.alnofen.documenthub.fileprovider"));
                                }
                            }
                        } finally {
                            if (fileCursor != null) {
                                fileCursor.close();
                            }
                        }
                    }
                }
                return resultArray;
            }

            @Override
            protected void onPostExecute(ArrayList<Uri> result) {
                super.onPostExecute(result);
                if (result == null) {
                    return;
                }

                // The warning names how many files were left out; the files that were found are
                // shared anyway, even when that list is empty.
                if (initialSize > result.size()) {
                    int missingCount = initialSize - result.size();
                    String warningString = String.format(mAppContext.getString(R.string.errormsg_incomplete_dwl), missingCount);
                    Messages.displayMsgCenterLong(mAppContext, warningString, false);
                }
                Share.sendMultipleFiles(mDocumentHub, result);

                if (mActionMode != null) {
                    mActionMode.finish();
                }
            }

        }.execute((Long[]) null);
    }

    /**
     * Runs from the action bar in edit mode, where the selection set exists. It queues all
     * selected ids, finishes the ActionMode and clears the field, and reports the count, for
     * example the singular message for 1 and the plural one formatted with 4 for four files.
     */
    protected void download() {
        if (mDocumentHub != null) {
            int size = getSelectedFiles().size();

            mDocumentHub.getCommObj().startOrResumeDownload(mServerId, getSelectedFiles());

            String message = null;
            if (size > 0) {
                mActionMode.finish();
                mActionMode = null;

                if (size == 1) {
                    message = mAppContext.getString(R.string.download_added_1);
                } else {
                    message = mAppContext.getString(R.string.download_added_multiple, size);
                }
            } else {
                message = mAppContext.getString(R.string.no_files_selected);
            }
            Messages.displayMsgCenterLong(mAppContext, message, false);
        }
    }

    /**
     * Drives the selection action bar; its destroy callback is the single place where edit mode
     * ends after the bar closes.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_search_selmode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_download:
                    download();
                    return true;
                case R.id.action_copytorec:
                    // The whole selection is copied, and the copy finishes the ActionMode when
                    // done.
                    copyToReceivedFiles(mSelectedSet);
                    return true;
                case R.id.action_share:
                    sendFiles();
                    return true;
                case R.id.action_copytodir:
                    if (mDocumentHub != null) {
                        ExternalStorage.copyToPublicDir(mDocumentHub, mSelectedSet,
                                mServerId, mActionMode, SearchFragment.class.getSimpleName());
                    }
                    return true;
                // Copies all result ids on a new thread, then swaps them in as the selection on
                // the main looper. The swap is skipped if edit mode ended meanwhile, and
                // notifyDataSetChanged redraws every row as selected.
                case R.id.action_select_all:
                    if (mIDs != null) {
                        // A null cursor swapped in meanwhile sets mIDs to null, so the thread
                        // copies this set.
                        final HashSet<Long> idSet = mIDs;
                        Executors.defaultThreadFactory().newThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        Set<Long> tmpSet = Collections
                                                .synchronizedSet(new HashSet<Long>(idSet));

                                        new Handler(Looper.getMainLooper())
                                                .post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (isEditMode()) {
                                                            mSelectedSet = tmpSet;
                                                            updateActionBar();
                                                            notifyDataSetChanged();
                                                        }
                                                    }
                                                });
                                    }
                                }).start();
                    }
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving edit mode drops the selection; the field is cleared so the next selection
            // starts a fresh ActionMode.
            setEditMode(false);
            mActionMode = null;
            if (mDocumentHub != null) {
                View searchView = ((Activity) mDocumentHub).findViewById(R.id.spotlightSearchView);
                if (searchView != null) {
                    enableSearchView(searchView, true);
                }
            }
            // Every row is redrawn so no selection highlight remains.
            notifyDataSetChanged();
        }
    };

    /**
     * Walks the whole view tree, so every child of the search view is enabled or disabled along
     * with it.
     */
    public void enableSearchView(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;

            for (int idx = 0; idx < group.getChildCount(); idx++) {
                enableSearchView(group.getChildAt(idx), enabled);
            }
        }
    }

    /**
     * Caches the row's child views. labelColor holds the color last drawn on this holder, so
     * binding can skip unchanged labels.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView filenameView;
        public LabelView labelView;
        public TextView filePathView;
        public TextView fileSizeView;
        public ImageView starImageView;
        public int type;
        public int labelColor;

        public TextView owner;
        public TextView modDate;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

}
