/*
 * Feeds a RecyclerView from a cursor that mixes finished downloads, downloads in progress and
 * sharepoint header rows, and picks one of three row layouts for each row from the columns it has.
 * Tapping a finished file opens a popup of actions for that file. A long press enters a selection
 * mode with a system action mode, whose menu copies, shares, deletes, marks as favorite or selects
 * all chosen files. The cursor is one shared object whose position is moved by getItemId,
 * getItemViewType, binding and every click handler, so each of them positions it before reading.
 * Selected IDs live in a synchronized set; AsyncTasks copy it under its lock, query the per-server
 * database off the main thread and report back in onPostExecute, while activity-facing actions go
 * through the DocumentHub given to setDocumentHub.
 */
package de.alnofen.documenthub.components.data;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import de.alnofen.documenthub.components.LabelView;
import de.alnofen.documenthub.db.FileProvider;
import de.alnofen.documenthub.db.FileServerContract;
import de.alnofen.documenthub.db.FileServerDBHelper;
import de.alnofen.documenthub.util.DragAndDrop;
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
 * Adapter for lists with downloaded and selected files.
 * Contains also all functions to handle the file list (see action mode).
 */
public class DownloadAdapter extends RecyclerView.Adapter {

    private static final String TAG = "DownloadAdapter";

    /**
     * Row view types returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; TYPE_CNT counts them.
     */
    private static final int TYPE_PROG = 2;
    private static final int TYPE_ROW = 1;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_CNT = 3;

    /**
     * Rights value per sharepoint ID, filled by setSharepoints from Sharepoint.getRights and read
     * by the popup for the server preview item. While it is null, the preview item keeps its
     * inflated state and the preview gets rights 0.
     */
    private HashMap<Integer, Integer> mShareRights;

    /**
     * Holds every row, headers included. Its position is state shared by nearly every method, so
     * each reader calls moveToPosition right before reading.
     */
    private Cursor mDataSet;
    /**
     * Label ID to RGB color, taken from the FileCursor in swapCursor; a FileCursor without a map
     * keeps the previous map.
     */
    private HashMap<Integer, Integer> mLabelMap;

    private LayoutInflater mInflater;
    private FileSizeFormatter mFileSizeFormatter;
    private DateFormat mDateFormat;
    private Context mAppContext;

    /**
     * While true, taps select files instead of opening the popup; it goes with a non-null
     * mSelectedSet and, once a DocumentHub is known, a running mActionMode.
     */
    private boolean mEditMode;
    /**
     * IDs of selected files, kept as a synchronized set because AsyncTasks copy it off the main
     * thread while holding its lock. It is null after edit mode is left, a fresh empty set each
     * time edit mode starts, and a copy of mIDs after select all.
     */
    private Set<Long> mSelectedSet;
    /**
     * Action mode currently shown for the selection, or null; it is cleared in
     * onDestroyActionMode.
     */
    private ActionMode mActionMode;
    /**
     * Every file ID of the current cursor, supplied with swapCursor and used only by select all.
     */
    private HashSet<Long> mIDs;

    /**
     * Activity behind the list, cast to Activity for the action mode, view lookups and the
     * FragmentManager; null until setDocumentHub, and most actions are skipped while it is null.
     */
    private DocumentHub mDocumentHub;
    /**
     * Server ID used for the per-server database, download control, favorites and file URIs.
     */
    private int mServerId;

    // mode to filter for special files (0 = normal list)
    private int mMode;

    /**
     * Decides in onBindViewHolder whether the path line is visible; the path text is set either
     * way.
     */
    private boolean mShowPath;
    /**
     * Count of found files as given by the FileCursor; it is only reported through getNoOfFiles
     * and is not reset when a null cursor is swapped in.
     */
    private int mNoOfFiles;

    /**
     * Tints of the favorite image: the normal color for files in sync, the OOS color for favorites
     * whose server copy changed after download.
     */
    private int mColorStar;
    private int mColorStarOOS;

    /**
     * ViewHolder for the download table rows.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Only views of the inflated layout are looked up. Header rows fill only filenameView,
         * finished rows add owner, date and both star images, and progress rows add the progress
         * view, error text and action button; all other fields stay null.
         */
        public TextView filenameView;
        public TextView owner;
        public TextView modDate;
        public TextView errorTextView;
        public ImageView imageView;
        public ImageView starImageView;
        public ImageView favoriteImageView;
        public TextView fileSizeView;
        public ProgressBar progressBar;
        public TextView progressText;
        public TextView filePathView;
        public LabelView labelView;
        public ImageButton actionButton;
        /**
         * type records the view type of the last bind. labelColor and imageButtonType cache what
         * was last applied so binds skip redundant view updates; labelColor 0 also stands for no
         * label.
         */
        public int type;
        public int labelColor;
        public int imageButtonType;

        /**
         * @param itemView row view
         */
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
    /**
     * Constructor
     * @param context activity context
     * @param serverId ID of the active file server
     * @param cursor SQLite cursor
     * @param flags flags
     * @param editMode edit mode
     * @param fileSet set of selected files
     * @param showPath shows the path of the files
     * @param mode mode to filter for special files (e.g. favorite files)
     */
    public DownloadAdapter(Context context, int serverId, Cursor cursor, int flags, boolean editMode, Set<Long> fileSet, boolean showPath, int mode) {
        super();
        // Only the application context is kept; strings, resources and databases are reached
        // through it, and the activity arrives later through setDocumentHub.
        mAppContext = context.getApplicationContext();
        mServerId = serverId;
        mLabelMap = null;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFileSizeFormatter = new FileSizeFormatter();
        // SHORT style for both date and time in the default locale, used for the modification
        // dates shown in rows.
        mDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
        mEditMode = editMode;
        // Edit mode survives only with something selected. A null set becomes an empty
        // synchronized set, and an empty set switches edit mode off while that empty set stays in
        // mSelectedSet. Example: editMode true with {7} keeps edit mode; editMode true with null
        // ends with edit mode off and an empty set.
        if (editMode) {
            mSelectedSet = fileSet;
            if (mSelectedSet == null) {
                mSelectedSet = Collections.synchronizedSet(new HashSet<Long>());
            }
            if (mSelectedSet.isEmpty()) {
                mEditMode = false;
            }
        } else {
            mSelectedSet = null;
        }
        mDocumentHub = null;
        mShowPath = showPath;
        mNoOfFiles = 0;
        mDataSet = null;
        mShareRights = null;
        mMode = mode;
        // Resources.getColor with a Theme argument exists from API 23 (M); older releases use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mColorStar = context.getResources().getColor(R.color.download_star_color, null);
            mColorStarOOS = context.getResources().getColor(R.color.download_star_oosync_color, null);
        } else {
            mColorStar = context.getResources().getColor(R.color.download_star_color);
            mColorStarOOS = context.getResources().getColor(R.color.download_star_oosync_color);
        }
        // Stable IDs come from the "_id" column in getItemId, so every cursor row, headers too,
        // needs that column.
        setHasStableIds(true);
    }

    /**
     * Sets the document hub and starts the action mode if in edit mode
     * @param dh document hub
     */
    public void setDocumentHub(DocumentHub dh) {
        // An adapter created in edit mode cannot start its action mode in the constructor because
        // no activity is known yet. It starts here, only if none runs, and gets its title with the
        // selection count at once; the DocumentHub must be an Activity or the cast throws
        // ClassCastException.
        mDocumentHub = dh;
        if (isEditMode()) {
            if (mActionMode == null && mDocumentHub != null) {
                mActionMode = ((Activity)mDocumentHub).startActionMode(mActionModeCallback);
                updateActionBar();
            }
        }
    }

    /**
     * Stores the share rights of the sharepoints
     * @param cursor cursor to Sharepoint table rows
     */
    public void setSharepoints(Cursor cursor) {
        // A null cursor drops every known right. Otherwise a new map is built from each row, and a
        // later row with the same ID overwrites an earlier one; the cursor ends past its last row
        // and is not closed here.
        if (cursor != null) {
            mShareRights = new HashMap<>();
            if (cursor.moveToFirst()) {
                do {
                    Sharepoint sp = new Sharepoint(cursor);
                    mShareRights.put(sp._id, sp.getRights());
                } while (cursor.moveToNext());
            }
        } else {
            mShareRights = null;
        }
    }

    /**
     * Returns a string to show in the action bar
     * @param cnt count of selected files
     */
    protected String buildFilesSelectedMsg(int cnt) {
        String msg;
        // Zero and plural counts share files_selected, so 0, 2 or 15 use it and only 1 uses
        // one_file_selected; the count is formatted into either text.
        if (cnt == 0 || cnt > 1) {
            msg = String.format(mAppContext.getString(R.string.files_selected), cnt);
        } else {
            msg = String.format(mAppContext.getString(R.string.one_file_selected), cnt);
        }
        return msg;
    }

    /**
     * Sets the flag to show the file path of the file.
     * @param path TRUE if path is shown
     */
    public void setShowPath(boolean path) {
        // A full refresh is needed because each row sets its path visibility in onBindViewHolder.
        mShowPath = path;
        notifyDataSetChanged();
    }

    /**
     * Replace the contents of the rows with the contents at the cursor.
     * Set of all file IDs and number of found files will also be set.
     * @param fileCursor file cursor
     * @param allIds set of all file IDs (used to select all)
     */
    public Cursor swapCursor(FileCursor fileCursor, HashSet<Long> allIds) {
        Cursor cursor = mDataSet;
        // Passing the cursor already in use changes nothing and returns null, so the caller never
        // gets back a cursor the adapter still reads. Otherwise the previous cursor is returned
        // after the switch, and a null FileCursor empties the list but keeps the label map and
        // file count.
        if (fileCursor != null && fileCursor.cursor == cursor) {
            return null;
        } else if (fileCursor != null) {
            mDataSet = fileCursor.cursor;
            if (fileCursor.labelMap != null) {
                mLabelMap = fileCursor.labelMap;
            }
            mNoOfFiles = fileCursor.noOfFiles;
            mIDs = allIds;
        } else {
            mDataSet = null;
            mIDs = null;
        }
        notifyDataSetChanged();
        return cursor;
    }

    /**
     * Switches the edit mode. Edit mode allows file selection.
     * @param newEditMode TRUE for edit mode
     */
    public void setEditMode(boolean newEditMode) {
        // Only a real change does anything. Leaving edit mode just drops the selection and leaves
        // the action mode to onDestroyActionMode or closeActionMode. Entering it always starts
        // with an empty selection, disables the filter field and its cancel button, and starts the
        // action mode when a DocumentHub is set and none runs.
        if (newEditMode != mEditMode) {
            mEditMode = newEditMode;
            if (!mEditMode) {
                mSelectedSet = null;
            } else {
                mSelectedSet = Collections.synchronizedSet(new HashSet<Long>());
                if (mActionMode == null && mDocumentHub != null) {
                    // The filter views are looked up on the activity; when the field is missing
                    // nothing is disabled.
                    EditText fe = (EditText) ((Activity)mDocumentHub).findViewById(R.id.filterEditText);
                    ImageButton fc = (ImageButton) ((Activity)mDocumentHub).findViewById(R.id.filterCancelButton);
                    if (fe != null) {
                        fe.setEnabled(false);
                        fc.setEnabled(false);
                    }
                    mActionMode = ((Activity) mDocumentHub).startActionMode(mActionModeCallback);
                }
            }
        }
    }

    /**
     * Action to do when an item is selected
     * @param fileId file ID
     * @param position position in the list
     */
    public void toggleSelection(long fileId, int position) {
        // Outside edit mode a tap selects nothing. Removing the last ID finishes the action mode,
        // whose onDestroyActionMode leaves edit mode; any other change only updates the count in
        // the title. Example: with {3, 8} selected, tapping 8 shows one file selected, then
        // tapping 3 ends the action mode.
        if (mEditMode) {
            if (mSelectedSet.contains(fileId)) {
                mSelectedSet.remove(fileId);
                if (mSelectedSet.isEmpty() && mActionMode != null) {
                    mActionMode.finish();
                } else {
                    updateActionBar();
                }
            } else {
                mSelectedSet.add(fileId);
                updateActionBar();
            }
            // The row is rebound so its selected look matches the set.
            notifyItemChanged(position);
        }
    }

    /**
     * Updates the action bar with count of selected rows
     */
    protected void updateActionBar() {
        if (mActionMode != null && isEditMode()) {
            // A null set counts as zero selected files.
            int cnt = (mSelectedSet == null) ? 0 : mSelectedSet.size();
            mActionMode.setTitle(buildFilesSelectedMsg(cnt));
        }
    }

    /**
     * Returns the current edit mode
     * @return TRUE if in edit mode
     */
    public boolean isEditMode() {
        return mEditMode;
    }

    /**
     * Returns the set of selected files
     * @return set of selected file IDs
     */
    public Set<Long> getSelectedFiles() {
        // Returns the live set, not a copy; it may be null when edit mode is off, and iterating it
        // needs its lock, as any synchronized set does.
        return mSelectedSet;
    }

    @Override
    public long getItemId(int position) {
        // Moves the shared cursor; getColumnIndexOrThrow throws IllegalArgumentException if the
        // row has no "_id" column.
        mDataSet.moveToPosition(position);
        return mDataSet.getLong(mDataSet.getColumnIndexOrThrow("_id"));
    }

    /**
     * Inflates the row layouts
     * @param parent parent viewgroup
     * @param viewType recycler view item type (TYPE_ROW,TYPE_PROG,TYPE_HEADER)
     * @return view holder
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        ViewHolder holder = null;
        // Both file row types share the click handlers and common views set up below; header rows
        // get neither.
        if (viewType == TYPE_ROW || viewType == TYPE_PROG) {
            if (viewType == TYPE_ROW) {
                // download
                view = mInflater.inflate(R.layout.fragment_download_row, parent, false);
                holder = new ViewHolder(view);
                holder.owner = (TextView) view.findViewById(R.id.fileOwnerTextView);
                holder.modDate = (TextView) view.findViewById(R.id.fileModDateTextView);
                holder.starImageView = (ImageView) view.findViewById(R.id.downloadStarImage);
                holder.favoriteImageView = (ImageView) view.findViewById(R.id.favouriteImage);
            } else {
                // download in progress
                view = mInflater.inflate(R.layout.fragment_download_prog_row, parent, false);
                holder = new ViewHolder(view);
                // A progress layout carries either a progress bar or a percent text. progressText
                // is only looked up when the bar is missing, and onBindViewHolder branches on the
                // same null check.
                holder.progressBar = (ProgressBar) view.findViewById(R.id.downloadProgressBar);
                if (holder.progressBar == null) {
                    holder.progressText = (TextView) view.findViewById(R.id.downloadProgressText);
                }
                holder.errorTextView = (TextView) view.findViewById(R.id.errorMsgTextView);
                // The error text never changes, so it is set once per holder and binding only
                // toggles its visibility.
                holder.errorTextView.setText(mAppContext.getString(R.string.errormsg_download_failed));
                holder.actionButton = (ImageButton) view.findViewById(R.id.downloadRowActionButton);
                // No moveToPosition happens here, so the status is read from whatever row the
                // shared cursor stands on. Whichever icon is set here, onBindViewHolder compares
                // imageButtonType with the row's real state and corrects it.
                int status = mDataSet.getInt(mDataSet.getColumnIndexOrThrow("status"));
                // active download states show the pause button
                if (status == FileItem.DWL_STARTED || status == FileItem.DWL_RESUME || status == FileItem.DWL_PRE_STARTED) {
                    holder.actionButton.setImageResource(R.drawable.ic_action_pause);
                    holder.imageButtonType = R.drawable.ic_action_pause;
                }
                // Listeners capture the holder, not a position, and ask it for the adapter
                // position at click time, so they keep working after rows move. NO_POSITION means
                // the row has no current position, and the click is ignored.
                ViewHolder buttonHolder = holder;
                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = buttonHolder.getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            if (mDataSet.moveToPosition(position)) {
                                FileItem fileItem = new FileItem(mDataSet);
                                // The button acts on the stored state: a running download
                                // (started, resumed or pre-started) is stopped, and any other
                                // state, errors included, is started or resumed for this server.
                                // The icon is not changed here; it changes when the row is rebound
                                // with the new state.
                                if (fileItem.downloadState == FileItem.DWL_STARTED
                                        || fileItem.downloadState == FileItem.DWL_RESUME
                                        || fileItem.downloadState == FileItem.DWL_PRE_STARTED) {
                                    if (mDocumentHub != null) {
                                        mDocumentHub.getCommObj().stopDownload(mServerId, fileItem._id);
                                    }
                                } else {
                                    if (mDocumentHub != null) {
                                        mDocumentHub.getCommObj().startOrResumeDownload(mServerId, fileItem._id);
                                    }
                                }
                            }
                        }
                    }
                });
            }
            // View listeners
            ViewHolder itemHolder = holder;
            // In edit mode a tap toggles the row's selection. Otherwise only rows whose state is
            // DWL_COMPLETE open the popup, and other taps do nothing.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // row clicks
                    if (mDataSet != null) {
                        int position = itemHolder.getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            if (mDataSet.moveToPosition(position)) {
                                FileItem fileItem = new FileItem(mDataSet);
                                if (isEditMode()) {
                                    toggleSelection(fileItem._id, position);
                                } else if (fileItem.downloadState == FileItem.DWL_COMPLETE) {
                                    // download completed
                                    showPopup(itemHolder);
                                }
                            }
                        }
                    }
                }
            });

            // A long press first enters edit mode, which starts empty, so the first long press
            // selects its row. On an already selected, fully downloaded row on API 24 and up it
            // drags the whole selection instead of deselecting. It always returns true, so no
            // plain click follows.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // long clicks
                    if (!isEditMode()) {
                        setEditMode(true);
                    }
                    if (mDataSet != null) {
                        int position = itemHolder.getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            if (mDataSet.moveToPosition(position)) {
                                FileItem fileItem = new FileItem(mDataSet);
                                if (mSelectedSet.contains(fileItem._id) && fileItem.downloadState == FileItem.DWL_COMPLETE
                                    && Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                    // start drag and drop
                                    DragAndDrop.startDragDownloadedFiles(mSelectedSet, itemHolder.imageView, mServerId, mAppContext);
                                    return true;
                                }
                                toggleSelection(fileItem._id, position);
                            }
                        }
                    }
                    return true;
                }
            });
            // row fields
            holder.filePathView = (TextView) view.findViewById(R.id.filePathTextView);
            holder.labelView = (LabelView) view.findViewById(R.id.fileLabelView);
            holder.imageView = (ImageView) view.findViewById(R.id.fileImageView);
            holder.filenameView = (TextView) view.findViewById(R.id.fileNameTextView);
            holder.fileSizeView = (TextView) view.findViewById(R.id.fileSizeTextView);
            holder.labelColor = 0;
        } else if (viewType == TYPE_HEADER){
            // header
            view = mInflater.inflate(R.layout.fragment_download_header_row, parent, false);
            holder = new ViewHolder(view);
            holder.filenameView = (TextView) view.findViewById(R.id.downloadHeaderTitle);
        }
        return holder;
    }

    /**
     * Bind values of the row fields
     * @param holder view holder
     * @param position position at data set
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        // The cursor is positioned explicitly before the row is read.
        mDataSet.moveToPosition(position);
        ViewHolder vh = (ViewHolder)holder;
        vh.type = type;
        if (type == TYPE_ROW || type == TYPE_PROG) {
            FileItem fileItem = new FileItem(mDataSet);
            // active file selections
            holder.itemView.setSelected((mSelectedSet != null && mSelectedSet.contains(fileItem._id)));
            // label
            if (fileItem.label > 0 && mLabelMap != null && mLabelMap.containsKey(fileItem.label)) {
                int color = mLabelMap.get(fileItem.label);
                if (color != vh.labelColor) {
                    vh.labelView.setLabelColorRGB(color);
                    vh.labelColor = color;
                }
            } else if (vh.labelColor != 0) {
                vh.labelView.setLabelColorRGB(0);
                vh.labelColor = 0;
            }
            // image
            vh.imageView.setImageResource(FileIcons.getResourceId(fileItem.name));
            // path
            vh.filePathView.setText(fileItem.displayPath);
            // Visibility follows mShowPath and is only written when it differs, as for every view
            // in this method.
            if (mShowPath) {
                if (vh.filePathView.getVisibility() != View.VISIBLE) vh.filePathView.setVisibility(View.VISIBLE);
            }
            if (!mShowPath) {
                if (vh.filePathView.getVisibility() != View.GONE) vh.filePathView.setVisibility(View.GONE);
            }
            // labelFilename
            vh.filenameView.setText(fileItem.displayName);
            // owner, date, filesize
            if (type == TYPE_ROW) {
                // imgVisible drives the plain star, favVisible the favorite image, and outOfSync
                // picks the favorite's tint.
                boolean imgVisible = true;
                boolean favVisible = false;
                boolean outOfSync = false;
                if (vh.owner != null) vh.owner.setText(fileItem.owner);
                vh.modDate.setText((fileItem.modified != null) ? mDateFormat.format(fileItem.modified) : "");
                vh.fileSizeView.setText(mFileSizeFormatter.getSizeStr(fileItem.size));
                // if the server file has been modified a download is possible
                if (fileItem.modified != null && !fileItem.modified.equals(fileItem.downloadModified)) {
                    vh.modDate.setText((fileItem.downloadModified != null) ? mDateFormat.format(fileItem.downloadModified) : "");
                    vh.fileSizeView.setText(mFileSizeFormatter.getSizeStr((fileItem.rsSizeDownloaded == 0) ?
                            fileItem.bytesDownloaded : fileItem.rsSizeDownloaded));
                    imgVisible = true;
                    if (fileItem.isFav != null) {
                        if (fileItem.isFav) {
                            favVisible = true;
                            vh.favoriteImageView.setColorFilter(mColorStarOOS);
                            imgVisible = false;
                            outOfSync = true;
                        }
                    }
                } else {
                    // In sync: no plain star, and a favorite image with the normal tint only in
                    // MODE_DOWNLOAD; a null isFav counts as not favorite.
                    imgVisible = false;
                    if (fileItem.isFav != null) {
                        favVisible = fileItem.isFav && mMode == DownloadFragment.MODE_DOWNLOAD;
                    }
                }
                // INVISIBLE hides an icon but keeps the space it takes in the layout.
                if (imgVisible) {
                    if (vh.starImageView.getVisibility() != View.VISIBLE) vh.starImageView.setVisibility(View.VISIBLE);
                } else {
                    if (vh.starImageView.getVisibility() != View.INVISIBLE) vh.starImageView.setVisibility(View.INVISIBLE);
                }
                if (favVisible) {
                    if (vh.favoriteImageView.getVisibility() != View.VISIBLE) vh.favoriteImageView.setVisibility(View.VISIBLE);
                    if (outOfSync) {
                        vh.favoriteImageView.setColorFilter(mColorStarOOS);
                    } else {
                        vh.favoriteImageView.setColorFilter(mColorStar);
                    }
                } else {
                    if (vh.favoriteImageView.getVisibility() != View.INVISIBLE) vh.favoriteImageView.setVisibility(View.INVISIBLE);
                }
            } else {
                // show download progress (state 4: download failed)
                if (fileItem.downloadState == FileItem.DWL_ERROR) {
                    // A failed download shows the error text in place of the progress view and the
                    // size line.
                    if (vh.errorTextView.getVisibility() != View.VISIBLE) {
                        vh.errorTextView.setVisibility(View.VISIBLE);
                    }
                    if (vh.progressBar != null) {
                        if (vh.progressBar.getVisibility() != View.GONE) {
                            vh.progressBar.setVisibility(View.GONE);
                        }
                    } else {
                        if (vh.progressText.getVisibility() != View.GONE) {
                            vh.progressText.setVisibility(View.GONE);
                        }
                    }
                    if (vh.fileSizeView.getVisibility() != View.GONE) {
                        vh.fileSizeView.setVisibility(View.GONE);
                    }
                } else {
                    if (vh.errorTextView.getVisibility() != View.GONE) {
                        vh.errorTextView.setVisibility(View.GONE);
                    }
                    if (vh.fileSizeView.getVisibility() != View.VISIBLE) {
                        vh.fileSizeView.setVisibility(View.VISIBLE);
                    }
                    // Progress as a percent of dataSize, cut to an int: 500 of 2000 bytes gives
                    // 100 / 2000 * 500 = 25.0, shown as 25 on the bar or as "25%".
                    float percent = 100f / fileItem.dataSize * fileItem.bytesDownloaded;
                    if (vh.progressBar != null) {
                        if (vh.progressBar.getVisibility() != View.VISIBLE) {
                            vh.progressBar.setVisibility(View.VISIBLE);
                        }
                        vh.progressBar.setProgress((int) percent);
                    } else {
                        if (vh.progressText.getVisibility() != View.VISIBLE) {
                            vh.progressText.setVisibility(View.VISIBLE);
                        }
                        vh.progressText.setText(String.valueOf((int) percent) + "%");
                    }
                    // The size line reads as downloaded of total through the download_progress
                    // string, both sizes formatted by FileSizeFormatter.
                    vh.fileSizeView.setText(mAppContext.getString(R.string.download_progress,
                            mFileSizeFormatter.getSizeStr(fileItem.bytesDownloaded),
                            mFileSizeFormatter.getSizeStr(fileItem.dataSize)));
                }
                // toggled actions
                int imageRes;
                // Uses the same running states as the action button's click handler: these show
                // pause, and every other state, errors included, shows play, so the icon matches
                // what a tap does.
                if (fileItem.downloadState == FileItem.DWL_STARTED
                        || fileItem.downloadState == FileItem.DWL_RESUME
                        || fileItem.downloadState == FileItem.DWL_PRE_STARTED) {
                    imageRes = R.drawable.ic_action_pause;
                } else {
                    imageRes = R.drawable.ic_action_play;
                }
                // The drawable is only swapped when it differs from the one recorded in the
                // holder.
                if (vh.imageButtonType != imageRes) {
                    vh.actionButton.setImageResource(imageRes);
                    vh.imageButtonType = imageRes;
                }
            }

        } else if (type == TYPE_HEADER) {
            // header
            vh.itemView.setOnCreateContextMenuListener(null);
            // The header text comes straight from the "header_sharepoint" column of the row.
            vh.filenameView.setText(mDataSet.getString(mDataSet.getColumnIndexOrThrow("header_sharepoint")));
        }
    }

    /**
     * Copies the downloaded files of the given set to the received files.
     * @param selectedIds set of file IDs
     */
    protected void copyToReceivedFiles(final Set<Long> selectedIds) {
        // Nothing happens for a null or empty set. The count is taken now, on the main thread, and
        // compared later with the URIs found.
        if (selectedIds != null && selectedIds.size() > 0) {
            final int cntSelect = selectedIds.size();

            AsyncTask<Long, Integer, ArrayList<Uri>> task = new AsyncTask<Long, Integer, ArrayList<Uri>>() {

                @Override
                protected ArrayList<Uri> doInBackground(Long[] idArray) {
                    ArrayList<Uri> fileUris = new ArrayList<>();
                    Set<Long> ids;
                    // Copying under the set's own lock is what Collections.synchronizedSet
                    // requires for iteration, so the background work gets a fixed snapshot while
                    // the main thread may change the selection.
                    synchronized(selectedIds) {
                        ids = new HashSet<>(selectedIds);
                    }
                    if (ids.size() > 0) {
                        Cursor cursor = null;
                        // One query per ID on this server's readable database. An ID whose state
                        // is not DWL_COMPLETE, or that has no row, adds no URI, and that gap
                        // becomes the incomplete count.
                        SQLiteDatabase db = FileServerDBHelper.getInstance(mAppContext, mServerId).getReadableDatabase();
                        for (Long id : ids) {
                            try {
                                cursor = db.query("files",
                                        FileServerContract.Files.PROJECTION, "_id = " + id,
                                        null, null, null, null);
                                while (cursor.moveToNext()) {
                                    FileItem fileItem = new FileItem(cursor);
                                    if (fileItem.downloadState == FileItem.DWL_COMPLETE) {
                                        // The URI is built from the stored name and the app's file
                                        // provider authority.
                                        Uri fileUri = FileProvider.buildFileURI(mServerId, fileItem._id, fileItem.name, "de.alnofen.documenthub.fileprovider");
                                        fileUris.add(fileUri);
                                    }
                                }
                            }
                            finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                        }
                    }
                    return fileUris;
                }

                @Override
                protected void onPostExecute(ArrayList<Uri> fileUris) {
                    super.onPostExecute(fileUris);
                    if (fileUris == null) return;
                    if (mDocumentHub != null) {
                        // save files in received files dir
                        mDocumentHub.getCommObj().saveReceivedFiles(mAppContext, fileUris);
                        // Example: 5 selected with 3 complete shows the multi copy message for 3
                        // followed by the short incomplete note for 2. 1 of 1 shows only
                        // download_copy_to_rec, and 0 of 2 shows the longer
                        // errormsg_incomplete_dwl for 2 alone. Without a DocumentHub nothing is
                        // saved or shown, but the action mode is still finished.
                        String msgDownload = null;
                        String msgIncomplete = null;
                        if (cntSelect > fileUris.size()) {
                            // some are not yet downloaded
                            int cnt = cntSelect - fileUris.size();
                            msgIncomplete = String.format(mAppContext.getString(R.string.errormsg_incomplete_dwl_short), cnt);
                        }
                        // use the real count of successfully saved URIs
                        if (fileUris.size() == 1) {
                            msgDownload = mAppContext.getString(R.string.download_copy_to_rec);
                        } else if (fileUris.size() > 1) {
                            msgDownload = String.format(mAppContext.getString(R.string.download_copy_to_rec_multi), fileUris.size());
                        }
                        // combine both messages if both apply
                        if (msgIncomplete != null && msgDownload != null) {
                            msgDownload += msgIncomplete;
                        }
                        if (msgDownload != null) {
                            Messages.displayMsgCenterShort(mAppContext, msgDownload, false);
                        } else if (msgIncomplete != null) {
                            int cnt = cntSelect - fileUris.size();
                            msgIncomplete = String.format(mAppContext.getString(R.string.errormsg_incomplete_dwl), cnt);
                            Messages.displayMsgCenterShort(mAppContext, msgIncomplete, false);
                        }
                    }
                    // finish action bar
                    if (mActionMode != null) {
                        mActionMode.finish();
                    }
                }
            };
            // No parameters are passed; the task reads the captured set and the adapter's fields.
            task.execute((Long[]) null);
        }

    }

    /**
     * Build a list with files to send and show the chooser with applications to share files.
     */
    protected void sendFiles() {
        // Same lookup as copyToReceivedFiles, on the current selection, but the URIs are built
        // from displayName rather than name.
        if (mSelectedSet != null && mSelectedSet.size() > 0) {
            final int cntSelect = mSelectedSet.size();
            // The task reads this set: leaving the action mode drops mSelectedSet meanwhile.
            final Set<Long> selection = mSelectedSet;

            AsyncTask<Long, Integer, ArrayList<Uri>> task = new AsyncTask<Long, Integer, ArrayList<Uri>>() {

                @Override
                protected ArrayList<Uri> doInBackground(Long[] idArray) {
                    ArrayList<Uri> fileUris = new ArrayList<>();

                    Set<Long> ids = new HashSet<>();
                    synchronized(selection) {
                        ids.addAll(selection);
                    }

                    if (ids.size() > 0) {
                        Cursor cursor = null;
                        SQLiteDatabase db = FileServerDBHelper.getInstance(mAppContext, mServerId).getReadableDatabase();
                        for (Long id : ids) {
                            try {
                                cursor = db.query("files",
                                        FileServerContract.Files.PROJECTION, "_id = " + id,
                                        null, null, null, null);
                                while (cursor.moveToNext()) {
                                    FileItem fileItem = new FileItem(cursor);
                                    if (fileItem.downloadState == FileItem.DWL_COMPLETE) {
                                        Uri fileUri = FileProvider.buildFileURI(mServerId, fileItem._id, fileItem.displayName, "de.alnofen.documenthub.fileprovider");
                                        fileUris.add(fileUri);
                                    }
                                }
                            }
                            finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                        }
                    }
                    return fileUris;
                }

                @Override
                protected void onPostExecute(ArrayList<Uri> fileUris) {
                    super.onPostExecute(fileUris);
                    if (fileUris == null) return;
                    // Missing files only produce a long notice; sharing still goes ahead with the
                    // URIs that were found, and the action mode is finished afterwards.
                    if (cntSelect > fileUris.size()) {
                        // some are not yet downloaded
                        int cnt = cntSelect - fileUris.size();
                        String msg = String.format(mAppContext.getString(R.string.errormsg_incomplete_dwl), cnt);
                        Messages.displayMsgCenterLong(mAppContext, msg, false);
                    }
                    Share.sendMultipleFiles(mDocumentHub, fileUris);
                    if (mActionMode != null) {
                        mActionMode.finish();
                    }
                }
            };
            task.execute((Long[]) null);
        }
    }

    @Override
    public int getItemCount() {
        // Header rows are items too, so this is the cursor's row count, not getNoOfFiles.
        return (mDataSet != null) ? mDataSet.getCount() : 0;
    }

    /**
     * Gets the view type needed for rows
     * @param position row position
     * @return row type TYPE_ROW=rows with file information, TYPE_PROG= download progress rows, TYPE_HEADER=header rows
     */
    @Override
    public int getItemViewType(int position) {
        // TYPE_ROW is the default for a null or unpositionable cursor and for rows with neither
        // column. Rows with a status become TYPE_ROW when complete and TYPE_PROG otherwise; only
        // rows without a status are checked for header_sharepoint. getColumnIndex returns -1 for a
        // missing column instead of throwing.
        int type = TYPE_ROW;
        if (mDataSet != null && mDataSet.moveToPosition(position)) {
            int colIndex = mDataSet.getColumnIndex("status");
            if (colIndex != -1) {
                int status = mDataSet.getInt(colIndex);
                type = (status == FileItem.DWL_COMPLETE) ? TYPE_ROW : TYPE_PROG;
            } else {
                // header
                colIndex = mDataSet.getColumnIndex("header_sharepoint");
                if (colIndex != -1) {
                    type = TYPE_HEADER;
                }
            }
        }
        return type;
    }

    /**
     * Gets the view type count (TYPE_ROW + TYPE_PROG + TYPE_HEADER)
     * @return view type count
     */
    public int getViewTypeCount() {
        // Matches the three TYPE_ values 0 to 2.
        return TYPE_CNT;
    }

    /**
     * Gets the number of found files. Directories have not been counted.
     * @return number of found files
     */
    public int getNoOfFiles() {
        return mNoOfFiles;
    }

    /**
     * Shows a popup menu
     * @param holder view holder
     */
    protected void showPopup(ViewHolder holder) {
        // The popup is built on the activity when the DocumentHub is a Context, else on the
        // application context.
        Context context;
        if (mDocumentHub != null && mDocumentHub instanceof Context) {
            context = (Context) mDocumentHub;
        } else {
            context = mAppContext;
        }
        PopupMenu popup = new PopupMenu(context, holder.imageView);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The row is read again at click time, so the action uses current data. Show,
                // share and copy act on this one file; the favorite items return false after
                // sending their change.
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    if (mDataSet.moveToPosition(pos)) {
                        FileItem fileItem = new FileItem(mDataSet);
                        switch (menuItem.getItemId()) {
                            case R.id.action_show:
                                Share.viewFile(mDocumentHub, mServerId, fileItem._id, fileItem.name);
                                return true;
                            case R.id.action_share:
                                Share.sendFile(mDocumentHub, mServerId, fileItem._id, fileItem.name);
                                return true;
                            case R.id.action_copytodir:
                                if (mDocumentHub != null) {
                                    // The popup only opens outside edit mode, so null is passed
                                    // for the action mode.
                                    ExternalStorage.copyToPublicDir(mDocumentHub, fileItem._id, mServerId, null, DownloadFragment.class.getSimpleName());
                                }
                                return true;
                            case R.id.action_copytorec:
                                // A one-element set reuses copyToReceivedFiles; its finish step is
                                // skipped while mActionMode is null.
                                HashSet<Long> ids = new HashSet<Long>();
                                ids.add(fileItem._id);
                                copyToReceivedFiles(ids);
                                return true;
                            case R.id.action_mark_fav:
                                if (mDocumentHub != null) {
                                    mDocumentHub.getCommObj().markAsFavorite(mServerId, fileItem._id, true);
                                }
                                return false;
                            case R.id.action_unmark_fav:
                                if (mDocumentHub != null) {
                                    mDocumentHub.getCommObj().markAsFavorite(mServerId, fileItem._id, false);
                                }
                                return false;
                            case R.id.action_serverpreview:
                                if (mDocumentHub != null) {
                                    // get sharepoint rights for preview selection
                                    AsyncTask<Integer, Integer, String> task = new AsyncTask<Integer, Integer, String>() {
                                        @Override
                                        protected String doInBackground(Integer[] integers) {
                                            // execute passes the server ID first and the share ID
                                            // second.
                                            int serverId = integers[0];
                                            int shareId = integers[1];
                                            Cursor cursor = null;
                                            String selection = "_id = ?";
                                            String sharepointName = null;
                                            SQLiteDatabase db = FileServerDBHelper.getInstance(mAppContext, serverId).getReadableDatabase();
                                            try {
                                                cursor = db.query("sharepoints",
                                                        FileServerContract.Sharepoints.PROJECTION, selection,
                                                        (new String[]{String.valueOf(shareId)}), null, null, null);
                                                if (cursor.moveToFirst()) {
                                                    Sharepoint sharepoint = new Sharepoint(cursor);
                                                    sharepointName = sharepoint.name;
                                                }
                                            } finally {
                                                if (cursor != null) {
                                                    cursor.close();
                                                }
                                            }
                                            return sharepointName;
                                        }

                                        @Override
                                        protected void onPostExecute(String sharepointName) {
                                            super.onPostExecute(sharepointName);
                                            int rights = 0;
                                            if (mShareRights != null && mShareRights.containsKey(fileItem.shareId)) {
                                                rights = mShareRights.get(fileItem.shareId);
                                            }
                                            mDocumentHub.showPreviewComponent(mServerId, fileItem.shareId, sharepointName, rights,
                                                    (fileItem.path == null) ? "" : fileItem.path, fileItem._id, fileItem.name, fileItem.displayName,
                                                    (fileItem.isImage == null) ? true : fileItem.isImage, true);
                                        }
                                    };
                                    task.execute(mServerId, fileItem.shareId);
                                    return true;
                                }
                                return false;
                        }
                    }
                }
                return false;
            }
        });

        // Menu state is set once, from the row read now: preview is enabled only when the
        // sharepoint's rights are known and allow it, and copy to directory only while primary
        // external storage is writable.
        popup.getMenuInflater().inflate(R.menu.menu_downloads_popup_file, popup.getMenu());
        MenuItem menuItem = popup.getMenu().findItem(R.id.action_serverpreview);
        FileItem fileItem = null;
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION && mDataSet != null) {
            if (mDataSet.moveToPosition(position)) {
                fileItem = new FileItem(mDataSet);
            }
        }
        if (menuItem != null && mShareRights != null && fileItem != null && mShareRights.containsKey(fileItem.shareId)) {
            menuItem.setEnabled(Sharepoint.allowPreview(mShareRights.get(fileItem.shareId)));
        }
        menuItem = popup.getMenu().findItem(R.id.action_copytodir);
        if (menuItem != null) {
            menuItem.setEnabled(ExternalStorage.isPrimaryExternalStorageWritable());
        }
        boolean isFav = false;
        if (fileItem != null && fileItem.isFav != null) {
            isFav = fileItem.isFav;
        }
        // Mark favorite shows only in MODE_DOWNLOAD for a file that is not a favorite. Unmark is
        // hidden for non-favorites and otherwise stays as the menu resource declares it.
        menuItem = popup.getMenu().findItem(R.id.action_mark_fav);
        if (menuItem != null) {
            // no adding possible in favorites
            menuItem.setVisible(mMode == DownloadFragment.MODE_DOWNLOAD && !isFav);
        }
        menuItem = popup.getMenu().findItem(R.id.action_unmark_fav);
        if (menuItem != null) {
            if (!isFav) menuItem.setVisible(false);
        }
        popup.show();
    }

    /**
     * Copies the selected files to the public directory
     */
    public void copyToPublicDir() {
        // Needs a DocumentHub and a non-empty selection; the running action mode is handed over
        // together with the IDs.
        if (mDocumentHub != null && mSelectedSet != null && !mSelectedSet.isEmpty()) {
            ExternalStorage.copyToPublicDir(mDocumentHub, mSelectedSet, mServerId, mActionMode, DownloadFragment.class.getSimpleName());
        }
    }

    /**
     * Deletes the selected files
     */
    protected void deleteSelection() {
        // Up to 20 IDs travel in the Bundle as ARG_ID_ARRAY. Larger selections are instead handed
        // to the CommFragment as the live set itself, and the Bundle has no ID array. Example: 20
        // selected gives a 20-element array, while 21 leaves the array out.
        if (mDocumentHub != null && isEditMode() && mSelectedSet != null) {
            if (mSelectedSet.size() > 0) {
                final int max = 20;
                Bundle args = new Bundle();
                if (mSelectedSet.size() <= max) {
                    long[] fileIds = new long[mSelectedSet.size()];
                    int i = 0;
                    Iterator<Long> it = mSelectedSet.iterator();
                    while (it.hasNext()) {
                        fileIds[i] = it.next();
                        i++;
                    }
                    args.putLongArray("ARG_ID_ARRAY", fileIds);
                } else {
                    // too many selected
                    CommFragment cf = mDocumentHub.getCommObj();
                    if (cf != null) {
                        cf.selectionData = mSelectedSet;
                    }
                }
                // dialog
                FragmentManager fm = ((Activity)mDocumentHub).getFragmentManager();
                args.putInt("ARG_SERVER_ID", mServerId);
                args.putInt("ARG_MODE", DeleteFileDialog.ARG_MODE_DEL_DOWNLOAD);
                args.putString("ARG_PARENT_FRAG_TAG", DownloadFragment.class.getSimpleName());
                DeleteFileDialog deleteFileDialog = new DeleteFileDialog();
                deleteFileDialog.setArguments(args);
                deleteFileDialog.show(fm, DeleteFileDialog.class.getSimpleName());
            }
        }
    }

    /**
     * Finishes the action mode
     */
    public void closeActionMode() {
        // Finishing ends edit mode through onDestroyActionMode.
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Callback for action mode.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Inflates the selection menu; marking favorites is offered only in MODE_DOWNLOAD, and
        // returning true lets the action mode start.
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_downloads_selmode, menu);
            MenuItem item = menu.findItem(R.id.action_mark_fav);
            if (item != null) {
                item.setVisible(mMode == DownloadFragment.MODE_DOWNLOAD);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the system the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Items act on the current selection. Copy to received files and share finish the
            // action mode when their background work ends, and delete only opens a dialog.
            int id = item.getItemId();
            switch (id) {
                case R.id.action_copytorec:
                    copyToReceivedFiles(mSelectedSet);
                    return true;
                case R.id.action_copytodir:
                    if (mDocumentHub != null) {
                        ExternalStorage.copyToPublicDir(mDocumentHub, mSelectedSet, mServerId, mActionMode, DownloadFragment.class.getSimpleName());
                    }
                    return true;
                case R.id.action_share:
                    sendFiles();
                    return true;
                case R.id.action_delete:
                    deleteSelection();
                    return true;
                case R.id.action_select_all:
                    // The copy of all IDs is made on a new thread and applied on the main looper,
                    // so mSelectedSet is only replaced on the main thread. Nothing changes if edit
                    // mode ended in the meantime, and notifyDataSetChanged refreshes every row's
                    // selected look.
                    if (mIDs != null) {
                        // A null cursor swapped in meanwhile sets mIDs to null, so the thread
                        // copies this set.
                        final Set<Long> idSet = mIDs;
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                // Wrapping the copy keeps mSelectedSet a synchronized set for the
                                // background tasks.
                                final Set<Long> ids = Collections.synchronizedSet(new HashSet<Long>(idSet));
                                Handler h = new Handler(Looper.getMainLooper());
                                h.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (isEditMode()) {
                                            mSelectedSet = ids;
                                            updateActionBar();
                                            notifyDataSetChanged();
                                        }
                                    }
                                });
                            }
                        };
                        // A plain new thread from the default factory runs the copy.
                        Executors.defaultThreadFactory().newThread(runnable).start();
                    }
                    return true;
                case R.id.action_mark_fav:
                    // The live selection is passed for favorites, and the action mode stays open.
                    if (mDocumentHub != null && mSelectedSet != null) {
                        mDocumentHub.getCommObj().markAsFavorite(mServerId, mSelectedSet, true);
                    }
                    return true;
                case R.id.action_unmark_fav:
                    if (mDocumentHub != null && mSelectedSet != null) {
                        mDocumentHub.getCommObj().markAsFavorite(mServerId, mSelectedSet, false);
                    }
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // setEditMode(false) drops the selection. mActionMode is cleared afterwards, so a
            // later setEditMode(true) starts a new one. Filter controls disabled when edit mode
            // began are enabled again, and a full refresh removes every row's selected look.
            setEditMode(false);
            mActionMode = null;
            if (mDocumentHub != null) {
                EditText fe = (EditText) ((Activity)mDocumentHub).findViewById(R.id.filterEditText);
                ImageButton fc = (ImageButton) ((Activity)mDocumentHub).findViewById(R.id.filterCancelButton);
                if (fe != null) {
                    fe.setEnabled(true);
                    fc.setEnabled(true);
                }
            }
            notifyDataSetChanged();
        }
    };
}
