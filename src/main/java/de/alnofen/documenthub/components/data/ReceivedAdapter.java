/*
 * Shows the rows of a received-files cursor in a RecyclerView and handles a selection mode for
 * deleting and sharing them. A loader's cursor and its set of row ids come in through swapCursor.
 * Each click handler moves the cursor to the holder's current position and reads a
 * ReceivedFiles.Element there. A long press or a preset selection turns on edit mode, which keeps
 * a synchronized set of selected row ids. Outside dialog mode, edit mode is shown in an ActionMode
 * whose end clears the selection. The DocumentHub passed to setDocumentHub is cast to Activity to
 * start that ActionMode and to show dialogs, so most actions do nothing until it is set.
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
import android.util.Log;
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
import de.alnofen.documenthub.components.DeleteFileDialog;
import de.alnofen.documenthub.components.DocumentHub;
import de.alnofen.documenthub.components.ReceivedFragment;
import de.alnofen.documenthub.components.RenameFileDialog;
import de.alnofen.documenthub.db.DocHubContract;
import de.alnofen.documenthub.db.DocHubDBHelper;
import de.alnofen.documenthub.db.FileProvider;
import de.alnofen.documenthub.net.ReceivedFiles;
import de.alnofen.documenthub.util.DragAndDrop;
import de.alnofen.documenthub.util.FileIcons;
import de.alnofen.documenthub.util.FileSizeFormatter;
import de.alnofen.documenthub.util.Share;
import de.alnofen.documenthub.util.WSHeliosUTF8Decoder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;

public class ReceivedAdapter extends RecyclerView.Adapter {
    final private static String TAG = ReceivedAdapter.class.getSimpleName();
    /**
     * Shared cursor that every reader repositions before use; null means an empty list.
     */
    private Cursor mDataSet;
    private LayoutInflater mInflater;

    private DateFormat mDateFormat;
    private FileSizeFormatter mFileSizeFormatter;
    private boolean mEditMode;
    /**
     * Non-null only in edit mode. It is synchronized because selectAll builds a replacement on a
     * worker thread and sendFiles copies it on a background thread.
     */
    private Set<Long>  mSelectedSet;
    private DocumentHub mDocumentHub;
    private Context mContext;
    private WSHeliosUTF8Decoder mDecoder;
    /**
     * Dialog mode never starts an ActionMode or opens the row popup, and keeps edit mode even with
     * nothing selected.
     */
    private boolean mDialogModus;
    /**
     * Ids of every row in the current cursor, as supplied with it to swapCursor; selectAll uses
     * this instead of walking the cursor.
     */
    private HashSet<Long> mIDs;

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_received_selmode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu built in onCreateActionMode was left
            // unchanged.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch ((item.getItemId()))
            {
                case R.id.action_delete:
                    deleteSelection();
                    return true;
                case R.id.action_select_all:
                    selectAll();
                    return true;
                case R.id.action_share:
                    sendFiles();
                    return true;
                default:
                    return false;

            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving edit mode drops the selection set; clearing mActionMode lets the next edit
            // mode start a new ActionMode.
            setEditMode( false);
            mActionMode= null;
            if ( mDocumentHub != null) {
                CommFragment obj = mDocumentHub.getCommObj();
                if (obj != null ) {
                    // Releases a large selection that deleteSelection handed to the comm fragment.
                    obj.selectionData   = null;
                }
            }
            notifyDataSetChanged();
        }
    };

    private ActionMode mActionMode;

    public ReceivedAdapter( Context context, Cursor cursor, int loaderID, boolean makeEditMode, Set<Long>  selectedSet){
        this( context, cursor, loaderID, makeEditMode, selectedSet, false);
    }
    public ReceivedAdapter( Context context, Cursor cursor, int loaderID, boolean makeEditMode, Set<Long>  selectedSet, boolean dialogModus)
    {
        super();
        mDataSet = cursor;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFileSizeFormatter = new FileSizeFormatter();
        mDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
        mEditMode = makeEditMode;
        // A preset selection (for example one kept from a previous adapter) is reused. Outside
        // dialog mode an empty one does not keep edit mode on, so no ActionMode opens with zero
        // files.
        if ( mEditMode ) {
            mSelectedSet    = selectedSet;
            if ( mSelectedSet == null) {
                mSelectedSet = Collections.synchronizedSet(new HashSet<Long>());
            }
            if ( mSelectedSet.isEmpty() && !dialogModus)
            {
                mEditMode = false;
            }
        }
        else {
            mSelectedSet      = null;
        }

        mDocumentHub      = null;
        mContext     = context;
        mDialogModus    = dialogModus;
        mDecoder    = new WSHeliosUTF8Decoder();
        // Stable ids come from getItemId, which reads the "_id" column, so RecyclerView can keep
        // row state across notifyDataSetChanged.
        setHasStableIds(true);
    }


    public void setDocumentHub( DocumentHub dochub)
    {
        mDocumentHub = dochub;
        // The constructor has no hub to start an ActionMode from, so an adapter built in edit mode
        // opens its ActionMode here and sets its title at once.
        if ( !mDialogModus && isEditMode() && (mActionMode == null) && (mDocumentHub != null)) {
            mActionMode = ((Activity) mDocumentHub).startActionMode(mActionModeCallback);
            updateActionBar();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( final ViewGroup parent, int viewType) {
        View v = mInflater.inflate(R.layout.fragment_download_row, parent, false);
        final ViewHolder holder = new ViewHolder(v);
        holder.imageView =  (ImageView) v.findViewById(R.id.fileImageView);
        holder.filenameView = (TextView) v.findViewById(R.id.fileNameTextView);
        holder.fileSizeView = (TextView) v.findViewById(R.id.fileSizeTextView);
        holder.receivedDate = (TextView) v.findViewById(R.id.fileModDateTextView);

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press first turns on edit mode, which starts with an empty selection.
                if ( !isEditMode()) {
                    setEditMode(true);
                }
                if ((mDataSet != null)) {
                    // The adapter position can be NO_POSITION while the list is being relaid out;
                    // the press is then ignored.
                    int pos = holder.getAdapterPosition();
                    if ( pos != RecyclerView.NO_POSITION && mDataSet.moveToPosition(pos)) {
                        ReceivedFiles.Element data = new ReceivedFiles.Element(mDataSet);
                        // Long-pressing a row that is already selected drags the whole selection
                        // on API levels above M. Otherwise the press only toggles this row, so the
                        // first long press on an unselected row selects it.
                        if (mSelectedSet.contains(data.id) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.M))  {
                            DragAndDrop.startDragReceivedFiles( mSelectedSet, holder.imageView, mContext);
                        }
                        else {
                            toggleSelection(data.id, pos);
                        }
                    }
                }
                // Consuming the long press keeps the framework from also sending a click.
                return true;
            };
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( mDataSet != null ) {
                    int pos = holder.getAdapterPosition();
                    if ( pos != RecyclerView.NO_POSITION && mDataSet.moveToPosition(pos)) {
                        ReceivedFiles.Element data = new ReceivedFiles.Element(mDataSet);
                        // In edit mode a tap toggles the row; otherwise it opens the row popup
                        // unless the adapter is in dialog mode.
                        if ( isEditMode() ) {
                            toggleSelection(data.id, pos);
                        }
                        else if ( !mDialogModus) {
                            showPopup(holder);
                        }

                    }
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cursor is not checked for null here because getItemCount returns 0 without a cursor,
        // so no row is bound then.
        mDataSet.moveToPosition(position);
        ReceivedFiles.Element element = new ReceivedFiles.Element(mDataSet);
        ViewHolder vh = (ViewHolder)holder;
        // The selected state drives the row highlight and is false whenever edit mode is off.
        vh.itemView.setSelected(mSelectedSet != null && mSelectedSet.contains(element.id));
        vh.imageView.setImageResource(FileIcons.getResourceId(element.name));
        vh.fileSizeView.setText(mFileSizeFormatter.getSizeStr(element.size));
        vh.filenameView.setText(mDecoder.format(element.name));
        // Rows without a received date show an empty date field.
        vh.receivedDate.setText(element.receivedDate!=null?mDateFormat.format(element.receivedDate):"");
    }



    /**
     * Acts only on a real change. Entering edit mode always starts from a fresh empty set and
     * discards any earlier one; leaving it sets the set to null.
     */
    public void setEditMode( boolean editMode) {
        if ( editMode != mEditMode ) {
            mEditMode = editMode;
            if ( !editMode) {
                mSelectedSet = null;
            }
            else
            {
                mSelectedSet    = Collections.synchronizedSet(new HashSet<Long>());

                if ( !mDialogModus && (mActionMode == null) && (mDocumentHub != null)) {
                    mActionMode = ((Activity) mDocumentHub).startActionMode(mActionModeCallback);
                }
            }
        }

    }


     /**
      * Ignored outside edit mode. Removing the last selected id outside dialog mode finishes the
      * ActionMode, and its destroy callback ends edit mode and rebinds all rows. Any other change
      * only retitles the ActionMode.
      */
     public void toggleSelection(long itemId, int pos){
         if ( mEditMode) {
             if (mSelectedSet.contains(itemId)) {
                 mSelectedSet.remove(itemId);
                 if ( !mDialogModus && mSelectedSet.isEmpty()) {
                     if (mActionMode != null) {
                         mActionMode.finish();
                     }
                 } else {
                     updateActionBar();
                 }
            } else {
                mSelectedSet.add(itemId);
                updateActionBar();
            }
            // Rebinds just this row so its highlight follows the set.
            notifyItemChanged(pos);
        }
    }


    /**
     * Does nothing in dialog mode, without an ActionMode, or outside edit mode.
     */
    protected void updateActionBar() {
        if ( mDialogModus || mActionMode == null || !isEditMode()) {
            return ;
        }
        int numFiles = mSelectedSet==null?0:mSelectedSet.size();
        mActionMode.setTitle( buildFilesSelectedMsg(numFiles));
    }

    protected String buildFilesSelectedMsg( int size) {
        String msg;
        // Zero and counts above one use the plural string, so 0 and 3 take files_selected and only
        // 1 takes one_file_selected.
        if ( size == 0 || size > 1) {
            msg = String.format(mContext.getString(R.string.files_selected), size);
        }
        else {
            msg = String.format(mContext.getString(R.string.one_file_selected), size);
        }
        return msg;
    }

    @Override
    public long getItemId(int position) {
        // Moves the shared cursor, so any code that reads the cursor afterwards has to reposition
        // it first.
        mDataSet.moveToPosition(position);
        return mDataSet.getLong(mDataSet.getColumnIndexOrThrow("_id"));
    }

    public int getItemCount(){
        return mDataSet != null ? mDataSet.getCount() : 0;
    }

    public boolean isEditMode () {
        return mEditMode;
    }


    /**
     * Returns null when the same cursor comes in again, so the caller does not close the live one.
     * Otherwise it returns the replaced cursor unclosed for the caller to release. The id set is
     * kept or dropped together with its cursor.
     */
    public Cursor swapCursor( Cursor newCursor, final HashSet<Long> ids){
        Cursor oldCursor = mDataSet;

        if ( newCursor == mDataSet) {
            return null;
        }

        if (newCursor != null) {
            mDataSet = newCursor;
            mIDs = ids;
        } else {
            mDataSet = null;
            mIDs = null;
        }
        notifyDataSetChanged();
        return oldCursor;
    }


    public void selectAll() {
        if (  mIDs != null) {
            // A null cursor swapped in meanwhile sets mIDs to null, so the thread copies this set.
            final HashSet<Long> idSet = mIDs;

            // The copy is made off the main thread, and the result is applied through a
            // main-looper Handler. By then edit mode may have ended, and in that case the copy is
            // discarded.
            final Runnable r = new Runnable() {
                public void run() {
                    // The copy is wrapped as a synchronized set because it becomes mSelectedSet,
                    // which later toggles and sendFiles use.
                    final Set<Long> ids = Collections.synchronizedSet(new HashSet<Long>(idSet));
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if ( isEditMode()) {
                                mSelectedSet = ids;
                                updateActionBar();
                                notifyDataSetChanged();
                            }
                        }
                    });
                }
            };
            Executors.defaultThreadFactory().newThread( r).start();
        }
    }


    /**
     * Clears the set in place, so edit mode and the ActionMode stay open with zero files selected.
     */
    public void selectNone() {
        if ( mSelectedSet != null) {
            mSelectedSet.clear();
            updateActionBar();
            notifyDataSetChanged();
        }
    }

    protected void deleteSelection() {


        // Runs only with a hub, in edit mode, and with at least one selected id.
        if (mDocumentHub != null && isEditMode() && mSelectedSet != null && mSelectedSet.size() > 0) {

            Bundle args = new Bundle();
            android.app.FragmentManager fm = (( Activity) mDocumentHub).getFragmentManager();

            // small selections are passed as arguments, larger ones through the comm fragment
            if ( mSelectedSet.size() <= 20) {
                // For example, 5 selected ids become a long array of 5 under ARG_ID_ARRAY. With 21
                // ids no array is put, and the dialog has to read the set from the comm fragment.
                long[] ids = new long[mSelectedSet.size()];
                int i   = 0;
                for ( long id : mSelectedSet) {
                    ids[i]  = id;
                    i++;
                }
                args.putLongArray("ARG_ID_ARRAY", ids);
            }
            else {
                CommFragment obj    = mDocumentHub.getCommObj();
                if ( obj != null) {
                    // The live set is handed over without a copy; onDestroyActionMode clears this
                    // reference when the selection mode ends.
                    obj.selectionData = mSelectedSet;
                }
            }

            // The dialog is told its delete mode and the tag of the received-files fragment in
            // addition to any id array.
            args.putInt("ARG_MODE", DeleteFileDialog.ARG_MODE_DEL_RECEIVED);
            args.putString("ARG_PARENT_FRAG_TAG", ReceivedFragment.class.getSimpleName());
            DeleteFileDialog delFragment    = new DeleteFileDialog();
            delFragment.setArguments(args);
            delFragment.show( fm, DeleteFileDialog.class.getSimpleName());
        }
    }


    protected void sendFiles() {

        if (mSelectedSet != null && mSelectedSet.size() > 0) {
            // Ending selection mode sets mSelectedSet to null, so the task keeps this set.
            final Set<Long> selectedSet = mSelectedSet;

            new AsyncTask<Void, Integer, ArrayList<Uri>>() {

                @Override
                protected ArrayList<Uri> doInBackground(Void... none) {
                    ArrayList<Uri> uriList    = new ArrayList<>();
                    Set<Long> selectedFiles   = new HashSet<>();
                    // Iterating a synchronized set needs its lock. The copy lets the rest of the
                    // task run while the UI changes the selection.
                    synchronized (selectedSet) {
                        selectedFiles.addAll(selectedSet);
                    }
                    if (selectedFiles.size() > 0) {
                        Cursor cursor = null;
                        SQLiteDatabase db = DocHubDBHelper.getInstance(mContext).getReadableDatabase();
                        for (Long id : selectedFiles) {
                            try {
                                // One query per selected id; an id whose row is gone returns no
                                // row and adds no URI, so the list can be shorter than the
                                // selection.
                                cursor = db.query("recfiles", DocHubContract.ReceivedFiles.PROJECTION,
                                        "_id = " + id,
                                        null,
                                        null, null, null);

                                while (cursor.moveToNext()) {
                                    ReceivedFiles.Element element   = new ReceivedFiles.Element(cursor);
                                    // Each URI is built from the row id and stored name under the
                                    // app's file provider authority.
                                    Uri uri = FileProvider.buildFileURI(0, element.id, element.name, "de.alnofen.documenthub.fileprovider");
                                    uriList.add(uri);
                                }
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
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
                    Share.sendMultipleFiles( mDocumentHub, uriList);
                    Log.d(TAG, "success received adapter");
                    if (mActionMode != null ) {
                        mActionMode.finish();
                    }
                }
            }.execute((Void[]) null);
        }
    }

    protected void showPopup(final ViewHolder holder)
    {
        // Falls back to the adapter's context when no hub is set.
        Context context = mContext;

        // The hub is used as the popup context when it is one; the adapter's context is only the
        // fallback.
        if ( mDocumentHub != null && mDocumentHub instanceof Context) {
            context = (Context)mDocumentHub;
        }
        PopupMenu popup = new PopupMenu(context, holder.imageView);


        popup.setOnMenuItemClickListener(
            new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    boolean handled = false;
                    int pos = holder.getAdapterPosition();
                    // The position is read again when the item is clicked, because rows may have
                    // moved since the popup opened. A stale position leaves the item unhandled.
                    if ( pos != RecyclerView.NO_POSITION && mDataSet.moveToPosition(pos)) {
                        ReceivedFiles.Element data = new ReceivedFiles.Element(mDataSet);
                        switch (item.getItemId()) {
                            case R.id.action_rename:
                                if (mDocumentHub != null) {
                                    android.app.FragmentManager fm = ((Activity) mDocumentHub).getFragmentManager();

                                    Bundle args = new Bundle();
                                    args.putLong("ARG_FILEID", data.id);
                                    // The rename dialog gets the same decoded name the row shows,
                                    // while share and view below get the stored name.
                                    args.putString("ARG_FILE_NAME", mDecoder.format(data.name));
                                    RenameFileDialog renameFileDialog = new RenameFileDialog();
                                    renameFileDialog.setArguments(args);
                                    renameFileDialog.show(fm, RenameFileDialog.class.getSimpleName());
                                    handled = true;
                                }
                                break;
                            case R.id.action_share:
                                Share.sendFile(mDocumentHub, 0, data.id, data.name);
                                handled = true;
                                break;
                            case R.id.action_show:
                                Share.viewFile(mDocumentHub, 0, data.id, data.name);
                                handled = true;
                                break;

                        }
                    }

                    // False for rename without a hub, for any other menu item, or when the row can
                    // no longer be found.
                    return handled;
                }
            });
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.menu_received_popup_file, popup.getMenu());


            popup.show();
    }


    /**
     * Finishing triggers onDestroyActionMode, which ends edit mode and clears the selection.
     */
    public void closeActionMode() {
        if (mActionMode != null ) {
            mActionMode.finish();
        }
    }
    /**
     * Returns the live selection set, not a copy, or null outside edit mode.
     */
    public Set<Long> getSelectedFiles() {
        return  mSelectedSet;
    }




    /**
     * Holds the four row views looked up once in onCreateViewHolder.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView filenameView;
        public TextView fileSizeView;
        public TextView receivedDate;

        public ViewHolder(View v) {
            super(v);
        }
    }
}
