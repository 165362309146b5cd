/*
 * Feeds a RecyclerView from a cursor of upload records, turning each row into a header, a
 * finished-upload row or an in-progress row chosen from the cursor's columns and status. Binding,
 * view-type lookup, item IDs and the click handlers mostly move the one shared cursor to the
 * position they need before reading it. A long click enters edit mode, which keeps a set of
 * selected upload IDs and drives a contextual action mode whose title shows the count. That mode's
 * menu can select every ID supplied with the cursor or open a delete dialog for the selection, and
 * leaving the mode ends edit mode and drops the selection. The pause/resume button on progress
 * rows sends stop or resume requests for the upload to the hub's comm object.
 */
package de.alnofen.documenthub.components.data;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.database.Cursor;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.components.DeleteFileDialog;
import de.alnofen.documenthub.components.DocumentHub;
import de.alnofen.documenthub.components.UploadFragment;
import de.alnofen.documenthub.util.FileIcons;
import de.alnofen.documenthub.util.FileSizeFormatter;
import de.alnofen.documenthub.util.WSHeliosUTF8Decoder;
import de.alnofen.documenthub.xml.Upload;

import java.text.DateFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;

public class UploadAdapter extends RecyclerView.Adapter {
  /**
   * View type codes returned by getItemViewType and switched on in onCreateViewHolder and
   * onBindViewHolder; TYPE_CNT is the count of the three types.
   */
  private static final int TYPE_HEADER = 0;
  private static final int TYPE_ROW = 1;
  private static final int TYPE_PROG = 2;
  private static final int TYPE_CNT = 3;

  private static final String TAG = "UploadAdapter";

  private Context mAppContext;
  private LayoutInflater mInflater;
  private int mServerId;
  private FileSizeFormatter mFileSizeFormatter;
  private DateFormat mDateFormat;
  private DocumentHub mDocumentHub;
  private Cursor mDataSet;
  /**
   * IDs handed in with the current cursor by swapCursor; select-all copies them into the
   * selection, and the field is null while no cursor is set.
   */
  private HashSet<Long> mIDs;
  private WSHeliosUTF8Decoder mDecoder;
  private boolean mEditMode;
  /**
   * IDs of the selected uploads; non-null whenever edit mode is on and null after
   * setEditMode(false). It is a synchronized set, and select-all builds its replacement on a
   * worker thread.
   */
  private Set<Long> mSelectedSet;
  /**
   * The contextual action mode currently shown, or null; onDestroyActionMode clears it so a later
   * edit mode starts a fresh one.
   */
  private ActionMode mActionMode;

  private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

    // Called when the action mode is created; startActionMode() was called
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      // Inflate a menu resource providing context menu items
      MenuInflater inflater = mode.getMenuInflater();
      inflater.inflate(R.menu.menu_uploads_selmode, menu);
      return true;
    }

    // This method is called each time the action mode is shown. Always called after onCreateActionMode, but
    // may be called multiple times if the mode is invalidated.
    //
    // Return false if nothing is done, true if the action mode was updated
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      return false; // Return false if nothing is done
    }

    // Called when the user selects a contextual menu item
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      // Stays true for the handled items and becomes false only for menu items this callback does
      // not know, reporting them as not handled.
      boolean rc = true;

      switch (item.getItemId()) {
        case R.id.action_delete:
          // Only opens the confirmation dialog; the action mode and the selection stay as they
          // are.
          deleteSelection();
          break;

        case R.id.action_select_all:
          if (mIDs != null) {
            // The copy of mIDs is made on a worker thread, and only the finished set is handed to
            // the main thread. A null cursor swapped in meanwhile sets mIDs to null, so the thread
            // copies this set.
            final Set<Long> idSet = mIDs;
            Thread th = Executors.defaultThreadFactory().newThread(new Runnable() {
              @Override
              public void run() {
                // Create a working copy of the IDs.
                Set<Long> ids;
                ids = Collections.synchronizedSet(new HashSet<>(idSet));

                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    // Edit mode may have ended while the copy was being made; in that case the
                    // copy is dropped instead of bringing back a selection.
                    if(!isEditMode()) return;
                    // Replaces the selection wholesale, so IDs selected before survive only if
                    // they are in the cursor's ID set.
                    mSelectedSet = ids;
                    updateActionBar();
                    notifyDataSetChanged();
                  }
                });
              }
            });
            th.start();
          }
          break;
        default:
          rc = false;
          break;
      }

      return rc;
    }

    // Called when the user exits the action mode
    @Override
    public void onDestroyActionMode(ActionMode mode) {
      // Order matters: setEditMode(false) drops the selection, clearing mActionMode lets the next
      // setEditMode(true) start a new mode, and the full refresh clears the selected backgrounds
      // of every row.
      setEditMode(false);
      mActionMode = null;
      notifyDataSetChanged();
    }
  };

  /**
   * Caches the child views of one row; which fields are filled depends on the view type, so header
   * holders hold only filenameView. imageButtonType remembers the drawable last set on
   * actionButton so binding can skip unchanged images.
   */
  private static class ViewHolder extends RecyclerView.ViewHolder {
    public ImageView imageView;
    public ImageButton actionButton;
    public TextView filenameView;
    public TextView filePathView;
    public TextView fileSizeView;
    public TextView modDate;
    public TextView uploadedTextView;
    public TextView progressText;
    public ProgressBar progressBar;
    public TextView errorTextView;
    public int imageButtonType;
    public int type;


    public ViewHolder(View row) {
      super(row);
    }
  } // private static class ViewHolder

  /**
   * Keeps the application context for string lookups. Edit mode asked for with a null or empty
   * selection is switched off, though an empty set is still kept; with selections present the
   * given set is used directly, so caller and adapter share the same set object. The action mode
   * is not started here but in setDocumentHub, once the hub is known.
   */
  public UploadAdapter(Context context, int serverId, Cursor data, int position, boolean editMode, Set<Long> selections) {
    mAppContext = context.getApplicationContext();
    mServerId = serverId;
    mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    mFileSizeFormatter = new FileSizeFormatter();
    mDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
    mEditMode = editMode;

    // If edit mode is on, use the provided selection list.
    if(mEditMode) {
      mSelectedSet = selections;      // An empty or null list won't cause
      if(mSelectedSet == null)        // any trouble here.
        mSelectedSet = Collections.synchronizedSet(new HashSet<Long>());

      if(mSelectedSet.isEmpty())
        mEditMode = false;
    }
    else
      mSelectedSet = null;

    mDocumentHub = null;
    mDataSet = null;
    mDecoder = new WSHeliosUTF8Decoder();
    // Stable IDs make RecyclerView ask getItemId, which reads the _id column of every row, headers
    // included.
    setHasStableIds(true);
  }

  /**
   * Restores the action mode for an edit mode carried into the constructor: if edit mode is on and
   * no mode is shown, the hub starts it and its title is set from the current count. The hub must
   * be an Activity, because it is cast to one.
   */
  public void setDocumentHub(DocumentHub docHub) {
    mDocumentHub = docHub;

    if (isEditMode()) {
      if (mActionMode == null) {
        if (mDocumentHub != null) {
          mActionMode = ((Activity) mDocumentHub).startActionMode(mActionModeCallback);
          updateActionBar();
        }
      }
    }
  }

  /**
   * Picks the plural string for 0 or more than one and the singular for exactly one; for example 3
   * gives files_selected formatted with 3, and 1 gives one_file_selected.
   */
  protected String buildFilesSelectedMsg(int nCnt) {
    String str;

    if (nCnt == 0 || nCnt > 1) str = String.format(mAppContext.getString(R.string.files_selected), nCnt);
    else str = String.format(mAppContext.getString(R.string.one_file_selected), nCnt);

    return str;
  }

  /**
   * Both branches return the previous cursor without closing it, leaving that to the caller. A
   * null FileCursor clears the data and the ID set, so getItemCount becomes 0 and select-all does
   * nothing; otherwise its inner cursor and the given IDs are taken together.
   */
  public Cursor swapCursor(FileCursor newCursor, HashSet<Long> ids) {
    Cursor oldCursor;

    if (newCursor != null) {
      oldCursor = mDataSet;
      mDataSet = newCursor.cursor;
      mIDs = ids;
    }
    else {
      oldCursor = mDataSet;
      mDataSet = null;
      mIDs = null;
    }

    notifyDataSetChanged();

    return oldCursor;
  }

  /**
   * Does nothing when the mode is unchanged. Turning it on starts with an empty selection and
   * starts the action mode only if a hub is set and none is shown; the title is left to a later
   * toggleSelection or select-all. Turning it off only drops the selection and does not finish an
   * open action mode.
   */
  public void setEditMode(boolean editMode) {
    if(editMode != mEditMode) {
      mEditMode = editMode;

      if(!mEditMode)
        mSelectedSet = null;
      else {
        mSelectedSet = Collections.synchronizedSet(new HashSet<Long>());

        if (mActionMode == null) {
          if (mDocumentHub != null) {
            mActionMode = ((Activity) mDocumentHub).startActionMode(mActionModeCallback);
          }
        }
      }
    }
  }

  /**
   * Ignored outside edit mode. Removing the last ID finishes the action mode, whose
   * onDestroyActionMode turns edit mode off and refreshes every row; with no action mode, edit
   * mode stays on with an empty set. Either way the touched row is refreshed to repaint its
   * selected state.
   */
  public void toggleSelection(long id, int position) {
    if(mEditMode) {
      if(mSelectedSet.contains(id)) {
        mSelectedSet.remove(id);

        if(mSelectedSet.isEmpty()) {
          if(null != mActionMode) {
            mActionMode.finish();
          }
        }
        else {
          updateActionBar();
        }
      }
      else {
        mSelectedSet.add(id);
        updateActionBar();
      }

      notifyItemChanged(position);
    }
  }

  /**
   * Sets the title only while an action mode exists and edit mode is on, counting a null selection
   * as 0.
   */
  protected void updateActionBar() {
    if (mActionMode == null) return;
    if (!isEditMode()) return;

    int nCnt = 0;
    if (mSelectedSet != null) {
      nCnt = mSelectedSet.size();
    }

    mActionMode.setTitle(buildFilesSelectedMsg(nCnt));
  }

  public boolean isEditMode() {
    return mEditMode;
  }

  /**
   * Returns the adapter's own set, not a copy; it can be null when edit mode is off.
   */
  public Set<Long> getSelectedFiles() {
    return mSelectedSet;
  }

  @Override
  public long getItemId(int position) {
    // Assumes a cursor is set; getColumnIndexOrThrow throws if the cursor has no _id column.
    mDataSet.moveToPosition(position);

    return mDataSet.getLong(mDataSet.getColumnIndexOrThrow("_id"));
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View row;
    ViewHolder vh = null;

    switch (viewType) {
      case TYPE_HEADER:
        // Headers fill only filenameView, which onBindViewHolder sets to the header_sharepoint
        // text.
        row = mInflater.inflate(R.layout.fragment_download_header_row, parent, false);
        vh = new ViewHolder(row);
        vh.filenameView = (TextView) row.findViewById(R.id.downloadHeaderTitle);
        break;

      case TYPE_ROW:
      case TYPE_PROG:
        if (viewType == TYPE_ROW) {
          row = mInflater.inflate(R.layout.fragment_download_row, parent, false);
          vh = new ViewHolder(row);
          vh.modDate = (TextView) row.findViewById(R.id.fileModDateTextView);
          vh.uploadedTextView = (TextView) row.findViewById(R.id.uploadedTextView);
          vh.uploadedTextView.setVisibility(View.VISIBLE);
        }
        else {
          row = mInflater.inflate(R.layout.fragment_download_prog_row, parent, false);
          vh = new ViewHolder(row);
          vh.progressBar = (ProgressBar) row.findViewById(R.id.downloadProgressBar);
          // The progress layout may offer a bar or a text view; progressText is looked up only
          // when no bar exists, and binding checks progressBar for null to pick between them.
          if (vh.progressBar == null) vh.progressText = (TextView) row.findViewById(R.id.downloadProgressText);
          vh.errorTextView = (TextView) row.findViewById(R.id.errorMsgTextView);
          vh.errorTextView.setText(mAppContext.getString(R.string.errormsg_upload_failed));
          vh.actionButton = (ImageButton) row.findViewById(R.id.downloadRowActionButton);

          // Update image button state
          int nColIndex = mDataSet.getColumnIndexOrThrow("status");
          // Reads the status at the cursor's current position without moving it, so the starting
          // icon comes from whatever row the cursor was last moved to; onBindViewHolder sets the
          // icon again from the bound row. Statuses 0, 5 and 1 start with the pause icon;
          // otherwise imageButtonType stays 0 and no image is set here.
          int nState = mDataSet.getInt(nColIndex);
          if (nState == 0 || nState == 5 || nState == 1) {
            vh.actionButton.setImageResource(R.drawable.ic_action_pause);
            vh.imageButtonType = R.drawable.ic_action_pause;
          }

          final ViewHolder buttonHolder = vh;
          // Attach button handler...
          vh.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              int nPosition = buttonHolder.getAdapterPosition();

              // Skips the click when the holder is no longer bound to an adapter position.
              if (nPosition != RecyclerView.NO_POSITION) {
                if (mDataSet.moveToPosition(nPosition)) {
                  Upload upload = new Upload(mDataSet);

                  // UPL_STARTED, UPL_RESUME and UPL_PREPARING count as active and are stopped; any
                  // other status is resumed. The row is re-read through the adapter position at
                  // click time, because the holder may have been rebound since creation.
                  if (upload.uploadStatus == Upload.UPL_STARTED ||
                      upload.uploadStatus == Upload.UPL_RESUME ||
                      upload.uploadStatus == Upload.UPL_PREPARING) {
                    // Requests go through the hub's comm object, so clicks do nothing before
                    // setDocumentHub has supplied a hub.
                    if (mDocumentHub != null)
                      mDocumentHub.getCommObj().stopUpload(mServerId, upload.id);
                  }
                  else {
                    if (mDocumentHub != null)
                      mDocumentHub.getCommObj().resumeUpload(mServerId, upload.id);
                  }
                }
              }
            }
          });
        }

        // Attach click handler
        final ViewHolder finalHolder = vh;
        vh.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if(null != mDataSet) {
              int nPosition = finalHolder.getAdapterPosition();

              if (nPosition != RecyclerView.NO_POSITION) {
                if(mDataSet.moveToPosition(nPosition)) {
                  // Plain clicks only toggle the selection in edit mode; outside it they do
                  // nothing.
                  if(isEditMode()) {
                    Upload upload = new Upload(mDataSet);
                    toggleSelection(upload.id, nPosition);
                  }
                }
              }
            }
          }
        });

        vh.itemView.setOnLongClickListener(new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View v) {
            // Starting edit mode here creates an empty selection and, with a hub, the action mode,
            // so the toggle below adds this row as the first selection and sets the one-file
            // title. Already in edit mode, a long click toggles like a plain click.
            if(!isEditMode())
              setEditMode(true);

            if(null != mDataSet) {
              int nPosition = finalHolder.getAdapterPosition();

              if (nPosition != RecyclerView.NO_POSITION) {
                if (mDataSet.moveToPosition(nPosition)) {
                  Upload upload = new Upload(mDataSet);
                  toggleSelection(upload.id, nPosition);
                }
              }
            }

            // Returning true consumes the long click.
            return true;
          }
        });

        // These views are looked up for both TYPE_ROW and TYPE_PROG holders from their own
        // layouts.
        vh.filePathView = (TextView) row.findViewById(R.id.filePathTextView);
        vh.filePathView.setVisibility(View.VISIBLE);
        vh.imageView = (ImageView) row.findViewById(R.id.fileImageView);
        vh.filenameView = (TextView) row.findViewById(R.id.fileNameTextView);
        vh.fileSizeView = (TextView) row.findViewById(R.id.fileSizeTextView);
        break;
    }

    return vh;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
    // getItemViewType moves the cursor itself; the explicit move after it makes sure the reads
    // below use this position.
    int viewType = getItemViewType(position);
    boolean inSelectMode;
    mDataSet.moveToPosition(position);
    ViewHolder holder = (ViewHolder) vh;
    holder.type = viewType;

    switch (viewType) {
      case TYPE_HEADER:
        // Header rows get no context menu listener, removing one a recycled holder may have had.
        holder.itemView.setOnCreateContextMenuListener(null);
        holder.filenameView.setText(mDataSet.getString(mDataSet.getColumnIndexOrThrow("header_sharepoint")));
        break;

      case TYPE_ROW:
      case TYPE_PROG:
        Upload upload = new Upload(mDataSet);
        inSelectMode = false;

        if (mSelectedSet != null) {
          if (mSelectedSet.contains(upload.id))
            inSelectMode = true;
        }

        holder.itemView.setSelected(inSelectMode);    // For repainting the selected backgrounds.

        holder.imageView.setImageResource(FileIcons.getResourceId(upload.name));
        holder.filenameView.setText(mDecoder.format(upload.name));

        // Rows without a path get an empty path line, so a recycled holder does not keep the
        // previous text.
        if (upload.getPath() != null)
          holder.filePathView.setText(upload.getDisplayPath());
        else
          holder.filePathView.setText("");

        if (viewType == TYPE_ROW) {
          // A missing received date shows as empty; a missing upload date below shows the label
          // followed by n/a.
          String strDateTime = upload.receivedDate != null ? mDateFormat.format(upload.receivedDate) : "";
          holder.modDate.setText(strDateTime);

          String strSize = mFileSizeFormatter.getSizeStr(upload.dataSize);
          holder.fileSizeView.setText(strSize);

          String strLabel = mAppContext.getResources().getString(R.string.uploaded_row_label) + " ";
          strDateTime = upload.uploadDate == null ? strLabel + "n/a" : strLabel + mDateFormat.format(upload.uploadDate);
          holder.uploadedTextView.setText(strDateTime);
        }
        else {
          if (upload.uploadStatus == Upload.UPL_ERROR) {
            String strError;

            // A positive error code selects the extended failure message; zero or negative uses
            // the plain one.
            if (upload.errorCode > 0) strError = mAppContext.getString(R.string.errormsg_upload_failed_ext);
            else strError = mAppContext.getString(R.string.errormsg_upload_failed);

            holder.errorTextView.setText(strError);

            if(holder.errorTextView.getVisibility() != View.VISIBLE)
              holder.errorTextView.setVisibility(View.VISIBLE);

            // Whichever progress view the holder uses is hidden, together with the size line, so
            // only the error text shows.
            if (holder.progressBar != null) {
              if (holder.progressBar.getVisibility() != View.GONE) holder.progressBar.setVisibility(View.GONE);
            }
            else {
              if (holder.progressText.getVisibility() != View.GONE) holder.progressText.setVisibility(View.GONE);
            }

            if(holder.fileSizeView.getVisibility() != View.GONE)
              holder.fileSizeView.setVisibility(View.GONE);
          }
          else {
            float fPercent;

            if (holder.errorTextView.getVisibility() != View.GONE) holder.errorTextView.setVisibility(View.GONE);
            if (holder.fileSizeView.getVisibility() != View.VISIBLE) holder.fileSizeView.setVisibility(View.VISIBLE);

            // Percentage from bytes sent over total size, for example 100 / 2000 * 500 = 25.0,
            // shown as 25 after the int cast truncates.
            fPercent = (100.0F / upload.dataSize) * upload.bytesUploaded;

            if (holder.progressBar != null) {
              if (holder.progressBar.getVisibility() != View.VISIBLE) holder.progressBar.setVisibility(View.VISIBLE);

              // UPL_PREPARING shows an indeterminate bar; every other status shows a determinate
              // bar with the computed percentage.
              if (upload.uploadStatus == Upload.UPL_PREPARING && !holder.progressBar.isIndeterminate()) {
                holder.progressBar.setIndeterminate(true);
              }
              else {
                // A preparing row whose bar is already indeterminate also reaches this branch; the
                // check leaves it indeterminate and only its stored progress value changes.
                if (upload.uploadStatus != Upload.UPL_PREPARING && holder.progressBar.isIndeterminate())
                  holder.progressBar.setIndeterminate(false);
                holder.progressBar.setProgress((int) fPercent);
              }
            }
            else {
              if (holder.progressText.getVisibility() != View.VISIBLE) holder.progressText.setVisibility(View.VISIBLE);

              // With progress text instead of a bar, UPL_PREPARING shows the preparing message and
              // hides the size line.
              if (upload.uploadStatus != Upload.UPL_PREPARING) {
                holder.progressText.setText(String.valueOf((int) fPercent) + "%");

                if (holder.fileSizeView.getVisibility() != View.VISIBLE)
                  holder.fileSizeView.setVisibility(View.VISIBLE);
              }
              else {
                holder.progressText.setText(R.string.download_progress_preparing);

                if (holder.fileSizeView.getVisibility() != View.GONE)
                  holder.fileSizeView.setVisibility(View.GONE);
              }
            }

            String strMessage;
            String strSize;
            // The size line is filled with sent and total sizes through the download_progress
            // string even when the preparing path above has hidden it.
            strSize = mFileSizeFormatter.getSizeStr(upload.bytesUploaded);
            strMessage = mAppContext.getString(R.string.download_progress, strSize, mFileSizeFormatter.getSizeStr(upload.dataSize));
            holder.fileSizeView.setText(strMessage);
          }

          // Update image button state
          int nState = upload.uploadStatus;
          // Statuses 0, 5 and 1 get the pause icon and any other the play icon; the
          // imageButtonType check avoids setting the same drawable again on a recycled holder.
          int nImgRes = nState == 0 || nState == 5 ||
                        nState == 1 ? R.drawable.ic_action_pause : R.drawable.ic_action_play;

          if(holder.imageButtonType != nImgRes) {
            holder.actionButton.setImageResource(nImgRes);
            holder.imageButtonType = nImgRes;
          }

          if (upload.uploadStatus == Upload.UPL_ERROR) {
            // A failed upload with an error code hides the action button. With error code 0 the
            // button stays visible, and because UPL_ERROR is not an active status, a click resumes
            // the upload.
            if (upload.errorCode > 0 && holder.actionButton.getVisibility() != View.GONE) holder.actionButton.setVisibility(View.GONE);
            if (upload.errorCode == 0 && holder.actionButton.getVisibility() != View.VISIBLE) holder.actionButton.setVisibility(View.VISIBLE);
          }
          else {
            // Non-error rows always show the button, undoing a hide left on this holder by an
            // earlier error row.
            if (holder.actionButton.getVisibility() != View.VISIBLE) holder.actionButton.setVisibility(View.VISIBLE);
          }
        }
        break;
    }
  }

  @Override
  public int getItemCount() {
    // No cursor means an empty list.
    return mDataSet != null ? mDataSet.getCount() : 0;
  }

  @Override
  public int getItemViewType(int position) {
    // Defaults to TYPE_ROW, which is also the result when there is no cursor or the position
    // cannot be reached.
    int viewType = TYPE_ROW;

    if (mDataSet != null) {
      if (mDataSet.moveToPosition(position)) {
        // getColumnIndex returns -1 for a missing column instead of throwing, which is what the
        // checks below test.
        int columnIndex = mDataSet.getColumnIndex("status");

        if (columnIndex != -1) {
          int nStatus = mDataSet.getInt(columnIndex);

          // Rows with a status column become progress rows unless the status is UPL_COMPLETE.
          // Rows without that column become headers only if they have a header_sharepoint column;
          // anything else is a plain row.
          if (nStatus != Upload.UPL_COMPLETE) viewType = TYPE_PROG;
        }
        else {
          columnIndex = mDataSet.getColumnIndex("header_sharepoint");

          if (columnIndex != -1) viewType = TYPE_HEADER;
        }

      }
    }

    return viewType;
  }

  /**
   * Reports TYPE_CNT, the three view types declared above.
   */
  public int getViewTypeCount() {
    return TYPE_CNT;
  }

  protected void deleteSelection() {
    // Needs the hub, which is cast to an Activity for its FragmentManager.
    if (mDocumentHub == null) return;

    // Opens the dialog only in edit mode with at least one selected ID.
    if (isEditMode() && mSelectedSet != null && mSelectedSet.size() > 0) {
      Bundle args = new Bundle();
      FragmentManager manager = ((Activity) mDocumentHub).getFragmentManager();
      long[] arIDs;
      DeleteFileDialog dialog;
      int nCnt;

      nCnt = mSelectedSet.size();

      // If the size is within acceptable limits, the selected IDs will be added to the
      // argument bundle and sent to the delete dialog fragment.
      // If the size exceeds the limits, the CommFragment selection data must be used to
      // transport the data to the dialog fragment.
      if (nCnt <= 20) {
        // With 20 or fewer IDs, for example 5, they are copied into a long[5] stored under
        // ARG_ID_ARRAY.
        arIDs = new long[mSelectedSet.size()];

        int i = 0;
        for (long nId : mSelectedSet) {
          arIDs[i++] = nId;
        }

        args.putLongArray("ARG_ID_ARRAY", arIDs);
      }
      else {
        // With 21 or more, the bundle gets no ID array and the comm object's selectionData holds
        // the adapter's own set, not a copy; without a comm object no IDs are passed at all.
        CommFragment commFragment = mDocumentHub.getCommObj();
        if (commFragment != null) commFragment.selectionData = mSelectedSet;
      }

      // Server, delete mode and the upload fragment's tag go into the bundle in both cases.
      args.putInt("ARG_SERVER_ID", mServerId);
      args.putInt("ARG_MODE", DeleteFileDialog.ARG_MODE_DEL_UPLOADS);
      args.putString("ARG_PARENT_FRAG_TAG", UploadFragment.class.getSimpleName());

      dialog = new DeleteFileDialog();
      dialog.setArguments(args);

      dialog.show(manager, DeleteFileDialog.class.getSimpleName());
    }
  }

  public void closeActionMode() {
    // Finishing the mode runs onDestroyActionMode, which ends edit mode and drops the selection;
    // without a mode nothing happens.
    if (mActionMode != null) mActionMode.finish();
  }

}
