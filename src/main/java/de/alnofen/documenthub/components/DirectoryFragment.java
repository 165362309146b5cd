/*
 * Shows one directory of a share as a list fed by a cursor loader, and lets the user filter it,
 * select files in a contextual action mode, download, favorite, share or copy them, and upload
 * through a dialog, an external picker or drag and drop. onActivityCreated builds the
 * DirectoryAdapter and list listeners, starts loader 0 and calls doReload, which asks CommFragment
 * to refresh the directory; onLoadFinished then swaps each new cursor into the adapter and can
 * move to loader 1 when loader 0 returns DirectoryLoader.LIMIT rows. Most user actions are gated
 * on documentHub, which is set on attach and cleared on detach. Filter visibility, loader id,
 * timestamp, selection, pending copy id and received URIs survive recreation through the saved
 * bundle, with large selections parked in CommFragment.selectionData instead. Permission results
 * with request code 1 resume a pending copy and code 2 resumes an external upload.
 */
package de.alnofen.documenthub.components;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.DragAndDropPermissions;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.components.data.CommFragment;
import de.alnofen.documenthub.components.data.DirectoryAdapter;
import de.alnofen.documenthub.components.data.DirectoryLoader;
import de.alnofen.documenthub.db.FileProvider;
import de.alnofen.documenthub.util.ExternalStorage;
import de.alnofen.documenthub.util.Messages;
import de.alnofen.documenthub.util.Share;
import de.alnofen.documenthub.xml.FileItem;
import de.alnofen.documenthub.xml.Sharepoint;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Acts as its own loader client, so the same instance creates the DirectoryLoader, receives its
 * cursor and resets the adapter when the loader goes away.
 */
public class DirectoryFragment extends Fragment  implements LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * Keys of the arguments bundle that the fragment reads; the rights value is read with a
     * default of 0 and ARG_ISROOT with a default of false, so absent entries fall back to those.
     */
    public final static String ARG_SERVER_ID = "SERVER_ID";
    public final static String ARG_SHAREPOINT_ID = "SHAREPOINT_ID";
    public final static String ARG_SHARE_RIGHTS = "SHARE_RIGHTS";
    public final static String ARG_DIR_ID = "DIR_ID";
    public final static String ARG_TITLE = "ARG_TITLE";
    public final static String ARG_PATH = "PATH";
    public final static String ARG_SHAREPOINT = "SHAREPOINT";
    public final static String ARG_NAME = "ARG_NAME";
    public final static String ARG_ISROOT = "ARG_ISROOT";

    /**
     * Keys of the saved instance state; DIRECTORY_FILTER is also the key of the filter string in
     * the loader args built by createLoaderArgs and read in onCreateLoader.
     */
    private static final String DIRECTORY_FILTER = "DIRECTORY_FILTER";
    private static final String DIRECTORY_TIMESTAMP = "DIRECTORY_TIMESTAMP";
    private static final String DIRECTORY_LOADER_ID = "DIRECTORY_LOADER_ID";
    private static final String DIRECTORY_EDITMODE = "DIRECTORY_EDITMODE";
    private static final String DIRECTORY_SELFILES = "DIRECTORY_SELFILES";
    private static final String FILES_TO_COPY = "FILES_TO_COPY";

    /**
     * URIs picked outside the app are stored under this key as strings while the storage
     * permission dialog is open, so a recreation in between does not lose them.
     */
    private static final String RECEIVED_URIS = "RECEIVED_URIS";

    /**
     * Contextual action bar for edit mode; it is started when a long click enters edit mode, or
     * again in onActivityCreated when edit mode was restored, and closing it ends edit mode.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_directory_selmode, menu);
            Bundle args = getArguments();
            // Download and favorite share one condition, because a favorite is downloaded as well
            // in onActionItemClicked.
            int curRights = args.getInt(ARG_SHARE_RIGHTS, 0);

            MenuItem dlAction = menu.findItem(R.id.action_download);
            if (dlAction != null)
                dlAction.setEnabled(Sharepoint.allowDownload(curRights));

            MenuItem favAction = menu.findItem(R.id.action_fav);
            if (favAction != null)
                favAction.setEnabled(Sharepoint.allowDownload(curRights));

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the framework the menu was not changed, so the enabled states
            // set at creation stay as they are.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {

            int itemId = item.getItemId();

            int selFiles;
            Bundle args = null;
            switch (itemId) {
                case R.id.action_fav:

                    if (documentHub != null) {

                        args = getArguments();

                        // Favorites are marked before the case falls through into the download
                        // branch, so the same selection is first flagged and then queued for
                        // download.
                        documentHub.getCommObj().markAsFavorite(args.getInt(ARG_SERVER_ID), mAdapter.getSelectedFiles(), true);
                    }
                    // favorites are downloaded as well
                case R.id.action_download:
                    if (documentHub != null) {

                        args = getArguments();
                        // The count is taken before the download call, and a count of 0 keeps the
                        // action mode open and shows a warning instead of finishing it.
                        selFiles = mAdapter.getSelectedFiles().size();

                        documentHub.getCommObj().startOrResumeDownload(args.getInt(ARG_SERVER_ID), mAdapter.getSelectedFiles());

                       if (selFiles > 0) {
                           // Finishing the action mode runs onDestroyActionMode, which turns edit
                           // mode off and re-enables the filter row; the field is cleared so later
                           // checks see no active mode.
                           mActionMode.finish();
                           mActionMode = null;
                       }
                       else {
                           String warnMsg = getResources().getString(R.string.no_files_selected);
                           Messages.displayMsgCenterLong(getActivity(), warnMsg, false);
                       }
                    }
                    break;
                case R.id.action_select_all:
                    // Select-all copies the adapter's id set on a worker thread and posts the
                    // result back to the main looper, because adapter fields and views may only be
                    // touched there; mIDs is null after a loader reset, and then nothing happens.
                    final HashSet<Long> allIds = mAdapter.mIDs;
                    if (allIds != null) {
                        final Thread t = Executors.defaultThreadFactory().newThread(new Runnable()
                        {
                            @Override
                            public void run() {
                                // The selection gets its own synchronized copy, so later
                                // replacement of mIDs and changes to the selection stay
                                // independent of each other.
                                final Set<Long> ids = Collections.synchronizedSet(new HashSet<>(allIds));
                                new Handler(Looper.getMainLooper()).post(new Runnable() {

                                    public void run() {
                                        // check a second time ...
                                        if (mAdapter.isEditMode()) {
                                            // Without the edit-mode test, a select-all that
                                            // finishes after the user has closed the action mode
                                            // would mark rows as selected outside edit mode.
                                            mAdapter.mSelectedSet = ids;
                                            updateActionBar();
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                            }
                        });
                        t.start();
                    }
                    // Select-all returns here, so the action mode stays open and only its title is
                    // updated to the new count.
                    return true;
                default:
                    return false;
            }

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Reverses what entering edit mode did: the adapter leaves edit mode and the filter
            // field and its cancel button are enabled again; both come from the same filter row,
            // so only the field is tested.
            mAdapter.setEditMode(false);
            EditText et = (EditText) getView().findViewById(R.id.filterEditText);
            ImageButton fibtn = (ImageButton) getView().findViewById(R.id.filterCancelButton);
            if (et != null) {
                et.setEnabled(true);
                fibtn.setEnabled(true);
            }
            mActionMode = null;
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Non-null only while the contextual action bar is shown; the selection handlers finish it and
     * set it back to null when the selection becomes empty.
     */
    private ActionMode mActionMode = null;

    /**
     * Time of the last update reported by the loader; doReload compares it against now to limit
     * refreshes to one per 10 seconds.
     */
    private Date mDirectoryTimestamp;
    /**
     * True while the filter row is inserted above the list; saved so onCreateView can rebuild the
     * row after recreation.
     */
    private boolean mShowFilter;
    /**
     * Filter of the most recently finished load, taken from the loader, not the text currently
     * typed; removeFilter uses it to decide whether an unfiltered reload is needed.
     */
    private String mFilterTxt;
    /**
     * 0 for the loader that loads with rights, 1 for the one without; it switches to 1 in
     * onLoadFinished and is kept across recreation.
     */
    private int mLoaderId;
    private long mFileIdToCopy;
    /**
     * Picked external URIs waiting for the storage permission result; cleared once request code 2
     * is answered.
     */
    private ArrayList<Uri> mReceivedUris;


    private DirectoryAdapter mAdapter;
    private ListView mListView;
    private final String TAG = DirectoryFragment.class.getSimpleName();

    /**
     * Set in onAttachToContext only when the host implements DocumentHub and cleared in onDetach;
     * isAttached is just a null test on it.
     */
    private DocumentHub documentHub;
    private GestureDetectorCompat mDetector;
    private DateFormat mDateFormat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The timestamp was saved as 0 when none existed, so the else branch builds Date(0);
        // doReload then sees a huge age and refreshes, just as it would for null.
        if (savedInstanceState != null) {
            mShowFilter = savedInstanceState.getBoolean(DIRECTORY_FILTER);
            if (savedInstanceState.getLong(DIRECTORY_TIMESTAMP) != 0) {
                mDirectoryTimestamp = new Date();
                mDirectoryTimestamp.setTime(savedInstanceState.getLong(DIRECTORY_TIMESTAMP));
            }
            else
                mDirectoryTimestamp = new Date(savedInstanceState.getLong(DIRECTORY_TIMESTAMP));
            // Reusing the saved loader id lets initLoader reconnect to loader 1 after recreation
            // instead of starting over with loader 0.
            mLoaderId = savedInstanceState.getInt(DIRECTORY_LOADER_ID);

            // restore recevied external uris, in case of permission dialog
            ArrayList<String> recUStr = savedInstanceState.getStringArrayList(RECEIVED_URIS);
            // mFilterTxt is not restored here; it is set again from the loader in onLoadFinished.
            if (recUStr != null && recUStr.size() > 0)
                mReceivedUris = Share.convertStringsToUriList(recUStr);
        }
        else {
            mShowFilter = false;
            mFilterTxt = null;
            mLoaderId = 0;
            mDirectoryTimestamp = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // 0 stands for no timestamp, matching the test in onCreate.
        if (mDirectoryTimestamp != null)
            outState.putLong(DIRECTORY_TIMESTAMP, mDirectoryTimestamp.getTime());
        else
            outState.putLong(DIRECTORY_TIMESTAMP, 0);
        outState.putInt(DIRECTORY_LOADER_ID, mLoaderId);
        // The flag is stored only when true; getBoolean returns false for a missing key, which
        // gives the same result.
        if (mShowFilter)
            outState.putBoolean(DIRECTORY_FILTER, mShowFilter);

        // Selection is saved only in edit mode; onActivityCreated restores edit mode from
        // DIRECTORY_EDITMODE and the ids either from the long array or, when that key is absent,
        // from CommFragment.selectionData.
        if (mAdapter != null && mAdapter.isEditMode()) {
            outState.putBoolean(DIRECTORY_EDITMODE, mAdapter.isEditMode());
            Set<Long> selectedIds = mAdapter.getSelectedFiles();
            if (selectedIds != null && !selectedIds.isEmpty()) {
                // small selections go into the bundle, larger ones are kept in the comm fragment
                if (selectedIds.size() <= CommFragment.SAVE_STATE_MAX_ENTRIES) {
                    // A selection of exactly SAVE_STATE_MAX_ENTRIES ids still goes into the
                    // bundle; one more id sends the whole set to the comm fragment instead.
                    long[] selArray = new long[selectedIds.size()];
                    int i = 0;
                    for (Long l : selectedIds)
                        selArray[i++] = l.longValue();
                    outState.putLongArray(DIRECTORY_SELFILES, selArray);
                }
                else {
                    // Assumes the host is a MainActivity; if getCommObj returns null, a large
                    // selection is simply not kept.
                    CommFragment comm = ((MainActivity) getActivity()).getCommObj();
                    if (comm != null)
                        comm.selectionData = selectedIds;
                }
            }
        }
        // Only a positive id is saved; onActivityCreated reads it back with getLong, whose default
        // 0 means no copy is pending.
        if (mFileIdToCopy > 0)
            outState.putLong(FILES_TO_COPY, mFileIdToCopy);
        if (mReceivedUris != null && mReceivedUris.size() > 0)
            outState.putStringArrayList(RECEIVED_URIS, Share.convertUrisToStringList(mReceivedUris));
        super.onSaveInstanceState(outState);
    }

    /**
     * Refreshes when no update time is known or the last one is more than 10000 ms old; an update
     * 4 s ago is skipped, one 12 s ago triggers refresh.
     */
    public void doReload() {
        if (mDirectoryTimestamp == null || (new Date().getTime() - mDirectoryTimestamp.getTime() > 10000L)) {
            refresh();
        }
    }

    /**
     * Asks the comm fragment to fetch this directory again using the fragment's arguments;
     * documentHub is used without a check, so callers must run while attached.
     */
    private void refresh() {
        Bundle args = getArguments();

        CommFragment commFrag = documentHub.getCommObj();

        commFrag.updateDirectory(args.getInt(ARG_SERVER_ID), args.getInt(ARG_SHAREPOINT_ID),
                args.getLong(ARG_DIR_ID), args.getString(ARG_SHAREPOINT), args.getString(ARG_PATH));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_directory, container, false);

        // Rebuilds the filter row when it was visible before recreation, before the view is
        // returned.
        if (mShowFilter)
            createFilterView((ViewGroup) view);

        Bundle args = getArguments();
        int rights = args.getInt(ARG_SHARE_RIGHTS, 0);
        // Drops are accepted only when uploads are allowed and on Android N or later, where
        // Activity.requestDragAndDropPermissions exists.
        if (Sharepoint.allowUpload(rights) && Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
            view.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {
                    // Only the drop itself is acted on; returning true for every event keeps the
                    // view receiving the rest of the drag after it starts.
                    if (event.getAction() == DragEvent.ACTION_DROP) {

                        Object targetObj = event.getLocalState();

                        // A drag whose local state text equals the app name counts as coming from
                        // this app and is refused with a message instead of being uploaded.
                        if (targetObj != null && targetObj.toString().equals(getString(R.string.app_name))) {
                            // local drop ignored
                            String msg = getString(R.string.dragndrop_not_allowed);
                            Messages.displayMessage(getActivity(), msg, Gravity.CENTER,  Toast.LENGTH_LONG, false);
                        }
                        else if (isAttached()) {

                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

                                // The permissions tied to the drop event are requested before the
                                // clip data is read, and are handed to the dialog through its
                                // static field before it is shown.
                                DragAndDropPermissions drgpermission = getActivity().requestDragAndDropPermissions(event);

                                ClipData clipData = event.getClipData();
                                ArrayList<Uri> uriList = Share.getUriListFromClipData(clipData);

                                // convert list of uris to String array in a bundle
                                ArrayList<String> uriStrList = new ArrayList<>();
                                for (Uri uri : uriList)
                                    uriStrList.add(uri.toString());
                                FragmentManager fm = getFragmentManager();
                                ConfirmDropDialog dlg = new ConfirmDropDialog();
                                Bundle args = getArguments();
                                Bundle newargs = new Bundle();
                                newargs.putStringArrayList("URI_LIST", uriStrList);
                                newargs.putInt("SERVER_ID", args.getInt(ARG_SERVER_ID));
                                newargs.putInt("SHAREPOINT_ID", args.getInt(ARG_SHAREPOINT_ID));
                                newargs.putLong("DIR_ID", args.getLong(ARG_DIR_ID));
                                dlg.setArguments(newargs);
                                ConfirmDropDialog.tempPermissions = drgpermission;
                                dlg.show(fm, ConfirmDropDialog.class.getSimpleName());

                                Log.d(TAG, "dropped files: " + uriList.size());
                            }
                        }
                    }
                    return true;
                }
            });

        return view;
    }

    /**
     * Inserts the filter row as the first child of the given layout and re-anchors the list below
     * it; the cast to RelativeLayout.LayoutParams requires the list to sit in a RelativeLayout.
     */
    protected void createFilterView(ViewGroup overAllView) {

        // insert filter view in directory fragment
        View filterLayout = View.inflate(getActivity(), R.layout.fragment_directory_filter, null);
        overAllView.addView(filterLayout, 0);

        // modify layout of listview that it is under the filter view
        RelativeLayout.LayoutParams dLayout = (RelativeLayout.LayoutParams) overAllView.findViewById(R.id.directoryListView).getLayoutParams();
        dLayout.addRule(RelativeLayout.BELOW, filterLayout.getId());
        // Clearing ALIGN_PARENT_TOP with 0 is needed, otherwise the list stays pinned to the top
        // and the filter row overlaps it.
        dLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);

        // listener to hide filter field
        ImageButton btn = (ImageButton) filterLayout.findViewById(R.id.filterCancelButton);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps after detach are ignored, since removeFilter touches the activity and the
                // view.
                if (isAttached())
                    removeFilter();
            }
        });
        EditText edtText = (EditText) filterLayout.findViewById(R.id.filterEditText);
        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                return;
            }
            public void onTextChanged (CharSequence s, int start, int before, int count) {
                return;
            }
            public void afterTextChanged (Editable s) {
                // Each edit restarts the loader, so typing "abc" restarts it three times, once per
                // character.
                if (isAttached())
                    onFilterUpdated(s.toString());
            }
        };
        edtText.addTextChangedListener(watcher);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The touch listener feeds every event to the gesture detector, which only watches for the
        // downward fling that opens the filter row.
        mListView = (ListView) getView().findViewById(R.id.directoryListView);
        mDetector = new GestureDetectorCompat(getActivity(), new GestureListener());
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // the list still handles the event itself (scroll, click, long click)
                mDetector.onTouchEvent(event);
                return false;
            }
        });

        Set<Long> selectedFiles = null;
        // process savedinstancestate info about edit mode
        boolean isEditMode = false;

        // The host must be a MainActivity, because the comm fragment that may hold a large saved
        // selection is reached through it.
        MainActivity act = (MainActivity) getActivity();
        CommFragment commFrag = act.getCommObj();

        if (savedInstanceState != null) {

            // restore edit mode
            isEditMode = savedInstanceState.getBoolean(DIRECTORY_EDITMODE);
            long[] recSelFiles = savedInstanceState.getLongArray(DIRECTORY_SELFILES);
            // A null array means either no selection or one too large for the bundle; the comm
            // fragment's set is used then, and it may itself be null.
            if (recSelFiles == null)
                selectedFiles = commFrag.selectionData;
            else {
                selectedFiles = Collections.synchronizedSet(new HashSet<Long>());
                for (long lval : recSelFiles)
                    selectedFiles.add(lval);
            }
        }
        else
            commFrag.selectionData = null;

        // If the list already has an adapter, it and the listeners are reused; new ones are only
        // built when there is none.
        mAdapter = (DirectoryAdapter) mListView.getAdapter();
        Bundle args = getArguments();

        if (mAdapter == null) {

            // Create an empty adapter (null) we will want to create an adapter (what the adapter does is define how to
            // map the data from our data source to the views defined in our xml file) and set it to our ListView
            mAdapter = new DirectoryAdapter(getActivity(), null, 0, isEditMode, selectedFiles);

            int curRights = args.getInt(ARG_SHARE_RIGHTS, 0);

            // define listener to enable edit mode
            if (Sharepoint.allowDownload(curRights))
                mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                        FileItem fi = new FileItem((Cursor) mAdapter.getItem(position));
                        // Only files with a nonzero mode can be selected; directories and mode-0
                        // rows are ignored.
                        if (!fi.isDir && fi.mode != 0) {

                            // The first long click enters edit mode, disables the filter so the
                            // list does not change under the selection, and starts the action bar.
                            if (!mAdapter.isEditMode()) {
                                mAdapter.setEditMode(true);
                                EditText et = (EditText) getView().findViewById(R.id.filterEditText);
                                ImageButton fibtn = (ImageButton) getView().findViewById(R.id.filterCancelButton);
                                if (et != null) {
                                    et.setEnabled(false);
                                    fibtn.setEnabled(false);
                                }
                                // Start the CAB using the ActionMode.Callback defined above
                                mActionMode = getActivity().startActionMode(mActionModeCallback);
                            }

                            // update selection
                            mAdapter.toggleSelection(id);

                            // Toggling the only selected file off leaves the set empty, so the
                            // action mode is finished, which also ends edit mode through
                            // onDestroyActionMode.
                            if (mAdapter.isEditMode() && mAdapter.getSelectedFiles().isEmpty() && mActionMode != null) {
                                mActionMode.finish();
                                mActionMode = null;
                            }
                            updateActionBar();
                        }

                        return true;
                    }
                });
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View listView, int position, long id) {

                    FileItem fi = new FileItem((Cursor) mAdapter.getItem(position));

                    // In edit mode a tap toggles the selection like a long click; otherwise it
                    // opens or offers the item.
                    if (mAdapter.isEditMode()) {
                        if (!fi.isDir && fi.mode != 0 ) {
                            // update selection
                            mAdapter.toggleSelection(fi._id);

                            if (mAdapter.getSelectedFiles().isEmpty() && mActionMode != null) {
                                mActionMode.finish();
                                mActionMode = null;
                            }
                            updateActionBar();
                        }
                    }
                    else if (isAttached() && fi.mode != 0) {
                        Bundle args = getArguments();

                        // Directories always open, and files open when preview is allowed, with a
                        // null image flag treated as true; otherwise a downloaded file gets the
                        // share popup, one not yet downloaded gets the download popup if allowed,
                        // and else nothing happens.
                        if (Sharepoint.allowPreview(curRights) || fi.isDir )
                            documentHub.onFileItemSelected(args.getString(ARG_PATH), fi._id, fi.name, fi.displayName, fi.isDir, fi.isImage == null ? true : fi.isImage, false);
                        else {
                            if (fi.downloadState == FileItem.DWL_COMPLETE ) {
                                showSharePopup(listView, fi);
                            }
                            else if (Sharepoint.allowDownload(curRights))
                                showDownloadPopup(listView, fi);
                        }
                    }
                }
            });
            // The adapter is attached only after both listeners are set up.
            mListView.setAdapter(mAdapter);
        }

        // Restarts the action bar when edit mode came back from saved state, so the selection
        // count is shown again.
        if (mAdapter.isEditMode() && mActionMode == null && documentHub != null) {
            mActionMode = getActivity().startActionMode(mActionModeCallback);
            updateActionBar();
        }

        String dirtitle = args.getString(ARG_TITLE, "");
        getActivity().setTitle(dirtitle);

        // Created before the loader starts, because setLastUpdated formats with it as soon as a
        // load finishes.
        mDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT, Locale.getDefault());

        String filterTxt = null;
        // The current filter text is passed to the first load, and in edit mode the filter row is
        // disabled as it is when edit mode starts.
        if (mShowFilter) {
            EditText et = (EditText) getView().findViewById(R.id.filterEditText);
            ImageButton fibtn = (ImageButton) getView().findViewById(R.id.filterCancelButton);
            if (et != null) {
                filterTxt = et.getText().toString();
                if (mAdapter.isEditMode()) {
                    et.setEnabled(false);
                    fibtn.setEnabled(false);
                }
            }
        }
        if (savedInstanceState != null)
            mFileIdToCopy = savedInstanceState.getLong(FILES_TO_COPY);
        else
            mFileIdToCopy = 0;

        // initLoader reuses an existing loader with this id and its data, and creates one with
        // these args otherwise; doReload then asks for fresh data if the last update is too old.
        getLoaderManager().initLoader(mLoaderId, createLoaderArgs(filterTxt), this);
        doReload();
        setHasOptionsMenu(true);
        Log.d(TAG, "dir fragment: onActivityCreated");
    }

    /**
     * Turns a downward fling at the top of the list into opening the filter row; its field
     * initializers call getResources, so it must be built while attached, as onActivityCreated
     * does.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final float GESTURE_THRESHOLD_DP = 48.0f;
        private float scale = getResources().getDisplayMetrics().density;
        /**
         * Converts 48 dp to pixels with rounding; at density 2.0 this is 48 * 2 + 0.5 = 96.5,
         * truncated to 96 px.
         */
        private int mGestureThreshold = (int) (GESTURE_THRESHOLD_DP * scale + 0.5f);

        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2,
                               float velocityX, float velocityY) {


            if (isAttached()) {
                // The gesture only counts while the first row is visible, so a fling in the middle
                // of the list just scrolls.
                if (mListView.getFirstVisiblePosition() == 0) {

                    float deltaY;
                    // Finds the first pointer of the start event that still exists in the end
                    // event and compares only its vertical travel; from y 100 to y 250 gives 150,
                    // which is above 96 px and opens the filter, while an upward fling gives a
                    // negative value and never does.
                    for (int i = 0; i < event1.getPointerCount(); i++) {
                        int nid = event2.findPointerIndex(event1.getPointerId(i));
                        if (nid != -1) {
                            deltaY = event2.getY(nid) - event1.getY(i);
                            Log.d(TAG, " y multitouch " + deltaY + " mgesture threshold: " + mGestureThreshold);
                            if (deltaY > mGestureThreshold)
                                showFilterView();
                            break;
                        }
                    }
                }
            }
            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "open upload dlg ...");

        // Request code 3 matches the picker started from the upload_ext menu item; on M and later,
        // file-scheme URIs without read permission are kept and permission is requested with code
        // 2, and otherwise the result is handled at once.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK && documentHub != null) {
            boolean permissionRequested = false;
            // check if permission to read external storage is granted
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                // Multi-selection results come in the clip data; a single pick comes as getData.
                ClipData clipData = data.getClipData();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (clipData != null) {
                        ArrayList<Uri> uriList = Share.getUriListFromClipData(clipData);
                        if (Share.hasFileScheme(uriList) && getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        {
                            mReceivedUris = uriList;
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                2);
                            permissionRequested = true;
                        }
                    }
                    else {
                        Uri uri = data.getData();
                        if (Share.hasFileScheme(uri) && getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        {
                            mReceivedUris = new ArrayList<Uri>();
                            mReceivedUris.add(uri);
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                2);
                            permissionRequested = true;
                        }
                    }
                }
            }
            if (!permissionRequested)
                Share.handleExternalFileDlgResult(this, documentHub, requestCode, resultCode, data);
        }
    }

    /**
     * Popup for a file already downloaded: share, copy to a public directory, copy to received
     * files, or view; the copy-to-directory entry is disabled when primary external storage is not
     * writable.
     */
    protected void showSharePopup(View view, final FileItem fi)
    {
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                Bundle args = getArguments();
                int serverId = args.getInt(ARG_SERVER_ID);

                switch (item.getItemId()) {

                    case R.id.action_share:
                        if (isAttached())  {
                            Share.sendFile(documentHub, serverId, fi._id, fi.name);
                            return true;
                        }
                        else
                            return false;

                    case R.id.action_copytodir:
                        if (isAttached()) {

                            // The first id returned is kept as the pending copy, or 0 when none
                            // came back, so the handler for permission request 1 can run the copy
                            // again.
                            Set<Long> ids = ExternalStorage.copyToPublicDir(documentHub, fi._id, getArguments().getInt(ARG_SERVER_ID), null, TAG);
                            if (ids != null && ids.size() > 0)
                                mFileIdToCopy = ids.iterator().next();
                            else
                                mFileIdToCopy = 0;
                            return true;
                        }
                        return false;

                    case R.id.action_copytorec:
                        if (isAttached()) {
                            // Builds a URI for this file under the app's file provider authority,
                            // which is then saved as a received file.
                            Uri uri = FileProvider.buildFileURI(serverId, fi._id, fi.name, "de.alnofen.documenthub.fileprovider");

                            String toastMsg = getResources().getString(R.string.download_copy_to_rec);
                            documentHub.getCommObj().saveReceivedFiles(getActivity(), uri);
                            if (toastMsg != null)
                                Messages.displayMsgCenterShort(getActivity(), toastMsg, false);

                            return true;
                        }
                        return false;

                    case R.id.action_show:
                        if (isAttached()) {
                            Share.viewFile(documentHub, serverId, fi._id, fi.name);
                            return true;
                        }
                        return false;

                    default:
                        return false;
                }

            }
        });

        MenuInflater inflater = popupMenu.getMenuInflater();
        Menu menu = popupMenu.getMenu();
        inflater.inflate(R.menu.menu_browser_popup_share, menu);

        // disable items if not supported by os
        MenuItem copyAction = menu.findItem(R.id.action_copytodir);
        if (copyAction != null)
            copyAction.setEnabled(ExternalStorage.isPrimaryExternalStorageWritable());

        popupMenu.show();
    }

    /**
     * Popup for a file not yet downloaded, with a single entry that queues this file for download
     * and confirms with a message.
     */
    protected void showDownloadPopup(View view, final FileItem fi)
    {
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.action_download:
                        if (documentHub != null) {

                            Bundle args = getArguments();
                            documentHub.getCommObj().startOrResumeDownload(args.getInt(ARG_SERVER_ID), fi._id);

                            String toastMsg = getResources().getString(R.string.download_added_1);
                            Messages.displayMsgCenterLong(getActivity(), toastMsg, false);
                        }
                        break;
                    default:
                        return false;
                }
                return false;
            }
        });

        MenuInflater inflater = popupMenu.getMenuInflater();
        Menu menu = popupMenu.getMenu();
        inflater.inflate(R.menu.menu_browser_popup_download, menu);

        popupMenu.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_directory, menu);

        MenuItem homeItem = menu.findItem(R.id.action_home);
        // The home icon is dimmed with the alpha from an integer resource.
        final Drawable upArrow = homeItem.getIcon();

        int active = getResources().getInteger(R.integer.active_alpha_light_bg);
        upArrow.setAlpha(active);

        Bundle args = getArguments();
        int curRights = args.getInt(ARG_SHARE_RIGHTS, 0);

        // Upload and search entries stay visible but are disabled when the share rights do not
        // allow them.
        MenuItem uploadAction = menu.findItem(R.id.action_upload_submenu);
        if (uploadAction != null)
            uploadAction.setEnabled(Sharepoint.allowUpload(curRights));


        MenuItem searchAction = menu.findItem(R.id.action_search);
        if (searchAction != null)
            searchAction.setEnabled(Sharepoint.allowSearch(curRights));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        int id = item.getItemId();

        if (id == R.id.action_refresh) {
            Log.d(TAG, "refresh clicked. ");
            refresh();
        } else if (id == R.id.action_filter) {
            showFilterView();
        } else if (id == R.id.action_upload_ext) {
            // Request code 3 is what onActivityResult checks for before handling the picked files.
            if (isAttached())
                Share.uploadExternalFileDlg(this, 3);
        } else if (id == R.id.action_upload) {
            FragmentManager fm = getFragmentManager();
            UploadDialog dlg = new UploadDialog();
            Bundle args = new Bundle();

            Bundle args2 = getArguments();
            // UploadDialog reads its own keys, ARG_SERVER_ID, ARG_SHARE_ID and ARG_DIR_ID, so the
            // values are copied one by one from this fragment's arguments.
            args.putInt("ARG_SERVER_ID", args2.getInt(ARG_SERVER_ID));
            args.putInt("ARG_SHARE_ID", args2.getInt(ARG_SHAREPOINT_ID));
            args.putLong("ARG_DIR_ID", args2.getLong(ARG_DIR_ID));
            dlg.setArguments(args);
            dlg.show(fm, UploadDialog.class.getSimpleName());
        }
        else if (id == R.id.action_view_as_grid) {

            if (documentHub != null) {
                Bundle args = getArguments();
                // Hands the current directory to the host to be shown in the other view; the final
                // argument is true.
                documentHub.onToggleViewDirectory(args.getString(ARG_PATH), args.getLong(ARG_DIR_ID),
                    args.getString(ARG_NAME), args.getString(ARG_TITLE), args.getBoolean(ARG_ISROOT, false), true);
            }
        }
        else
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    protected void showFilterView() {
        // Inserts the filter row only once; a second fling or menu tap while it is shown does
        // nothing.
        if (getView().findViewById(R.id.filterView) == null) {
            mShowFilter = true;
            ViewGroup overAllView = (ViewGroup) getView().findViewById(R.id.directoryView);
            createFilterView(overAllView);
        }
    }

    protected void onFilterUpdated(String filter) {
        // restartLoader drops the current loader with this id and creates a new one; an empty
        // filter becomes null args, which loads unfiltered.
        getLoaderManager().restartLoader(mLoaderId, createLoaderArgs(filter), this);
    }

    protected void removeFilter() {
        // Reloads unfiltered only if the last finished load used a filter, hides the keyboard,
        // restores the list's top anchoring and then removes the row.
        View filterLayout = getView().findViewById(R.id.filterView);
        if (filterLayout != null)
        {
            // clear filter
            if (mFilterTxt != null && !mFilterTxt.isEmpty()) {
                onFilterUpdated(null);
            }

            EditText et = (EditText) getView().findViewById(R.id.filterEditText);
            if (et != null) {
                et.clearFocus();
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
            }

            // restore layout of listview at the top of the parent
            RelativeLayout.LayoutParams dLayout = (RelativeLayout.LayoutParams) getView().findViewById(R.id.directoryListView).getLayoutParams();
            // Reverses createFilterView: the BELOW rule is cleared and ALIGN_PARENT_TOP set again,
            // otherwise the list would keep a reference to a removed view.
            dLayout.addRule(RelativeLayout.BELOW, 0);
            dLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

            ((ViewGroup) getView().findViewById(R.id.directoryView)).removeView(filterLayout);
            mShowFilter = false;
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Log.d(TAG, "Loader created. id: " + id);

        Bundle ownArgs = getArguments();
        String filter = null;
        if (args != null)
            filter = args.getString(DIRECTORY_FILTER);

        // Loader 0 loads with rights and loader 1 without; the filter comes from args and is null
        // when none was given.
        boolean hasRights = id == 0;
        return new DirectoryLoader(getActivity(), ownArgs.getInt(ARG_SERVER_ID),
                ownArgs.getInt(ARG_SHAREPOINT_ID),
                ownArgs.getLong(ARG_DIR_ID), hasRights, filter);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {

        // Swap the new cursor in.  (The framework will take care of closing the
        // old cursor once we return.)
        DirectoryLoader tLoader = (DirectoryLoader) cursorLoader;
        // Stores the filter the finished load actually used, which removeFilter later checks.
        mFilterTxt = tLoader.getFilter();
        Log.d(TAG, "onLoadFinished. id: " +  tLoader.getId());
        if (tLoader.getLastUpdated() != null)
            setLastUpdated(tLoader.getLastUpdated());

        // When loader 1 finishes, loader 0 is destroyed before the swap below, so any reset it
        // causes clears the adapter first and loader 1's cursor then replaces it. When loader 0
        // returns exactly DirectoryLoader.LIMIT rows, loader 1 is started with the same filter
        // while loader 0's rows stay shown until it finishes.
        if (cursorLoader.getId() == 1) {
            Loader<Cursor> tLoader2 = getLoaderManager().getLoader(0);
            if (tLoader2 != null)
                getLoaderManager().destroyLoader(0);
        }
        else if (tLoader.getId() == 0 && data != null && data.getCount() == DirectoryLoader.LIMIT) {

            mLoaderId = 1;
            // switch to the loader without rights
            getLoaderManager().initLoader(mLoaderId, createLoaderArgs(mFilterTxt), this);
        }
        mAdapter.swapCursor(data, tLoader.getLabelMap(), tLoader.ids);
    }

    /**
     * Returns null for a null or empty filter, so "" gives no args, while "pdf" gives a bundle
     * with DIRECTORY_FILTER set to "pdf".
     */
    protected Bundle createLoaderArgs(String filter) {
        Bundle args = null;
        if (filter != null && !filter.isEmpty()) {
            args = new Bundle();
            args.putString(DIRECTORY_FILTER, filter);
        }
        return args;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.

        DirectoryLoader tLoader = (DirectoryLoader) cursorLoader;

        Log.d(TAG, "loader reset! id: " + tLoader.getId());
        mAdapter.swapCursor(null);
        // Clearing the id set as well makes select-all do nothing until the next load supplies
        // ids.
        mAdapter.mIDs = null;
    }

    /**
     * The timestamp is only taken over while the view exists, so the 10-second check in doReload
     * depends on a load finishing while visible.
     */
    private void setLastUpdated(Date newTimestamp) {

        if (newTimestamp != null)
        {
            View v = getView();
            if (v != null) {
                TextView lastUpdateTextView = (TextView) v.findViewById(R.id.textViewLastUpdatedDate);
                mDirectoryTimestamp = newTimestamp;
                String lastDate = mDateFormat.format(mDirectoryTimestamp);
                lastUpdateTextView.setText(lastDate);
            }
        }
    }

    // update action bar content in edit mode
    protected void updateActionBar() {

        // The title changes only with an active action mode, edit mode on and the fragment
        // attached; a null selection counts as 0.
        int selFiles = 0;
        if (mActionMode != null && mAdapter.isEditMode() && documentHub != null) {
            selFiles = mAdapter.getSelectedFiles() == null ? 0 : mAdapter.getSelectedFiles().size();
            mActionMode.setTitle(buildFilesSelectedMsg(selFiles));
        }
    }

    protected String buildFilesSelectedMsg(int filesSelected) {

        // 0 and any count above 1 use the plural text, and only 1 uses the singular; 0, 1 and 5
        // give files_selected, one_file_selected and files_selected.
        if (filesSelected == 0 || filesSelected > 1)
            return String.format(getResources().getString(R.string.files_selected), filesSelected);
        return String.format(getResources().getString(R.string.one_file_selected), filesSelected);
    }

    protected boolean isAttached() {
        return documentHub != null;
    }

    /**
     * From M on, the framework also calls the Context overload, so this one handles attachment
     * only below M.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    protected void onAttachToContext(Context context) {
        // A host that does not implement DocumentHub leaves documentHub null, and every action
        // gated on isAttached then does nothing.
        if (context instanceof DocumentHub) {
            documentHub = (DocumentHub) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        documentHub = null;
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions,
                                            int[] grantResults)
    {
        // Request 1 resumes the pending copy to the public directory; an empty result array, as
        // when the dialog is cancelled, is handled as a denial.
        if (requestCode == 1) {
            // mFileIdToCopy holds the file id picked by the copy-to-directory action and survives
            // recreation through FILES_TO_COPY; 0 means nothing is pending.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // copy to public dir now
                if (mFileIdToCopy > 0)
                    ExternalStorage.copyToPublicDir(documentHub, mFileIdToCopy, getArguments().getInt(ARG_SERVER_ID), null, TAG);
            }
            else
            {
                String msg = getString(R.string.errormsag_permission_storage);
                Messages.displayMsgCenterShort(getActivity(), msg, false);
            }
        }
        else if (requestCode == 2) {
            // Request 2 comes from onActivityResult; when granted, the stored URIs are uploaded,
            // and in both outcomes they are dropped afterwards so they are not saved again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Share.handleExternalFileDlgResult(this, documentHub, mReceivedUris);
            }
            else
            {
                String msg = getString(R.string.errormsag_permission_storage_upload);
                Messages.displayMsgCenterShort(getActivity(), msg, false);
            }
            mReceivedUris = null;
        }
    }
}
