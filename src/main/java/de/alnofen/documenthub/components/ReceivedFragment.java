/*
 * Lists the received files in a RecyclerView fed by a Cursor loader, with an optional text filter
 * bar, edit-mode selection, and imports from drag and drop or from the system document picker.
 * Loader id 0 loads first. If it returns exactly ReceivedLoader.LIMIT rows, loader id 1 is started
 * with the same filter, and when it finishes loader 0 is destroyed. mLoaderId remembers the
 * current loader, so filter changes and recreation use it. The host context must implement
 * DocumentHub: documentHub is null while detached, and isAttached guards callbacks that reach it.
 * Filter visibility, loader id, edit-mode selection and URIs that wait for the storage permission
 * are kept across recreation.
 */
package de.alnofen.documenthub.components;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.DragAndDropPermissions;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.components.data.CommFragment;
import de.alnofen.documenthub.components.data.DividerItemDecoration;
import de.alnofen.documenthub.components.data.ReceivedAdapter;
import de.alnofen.documenthub.components.data.ReceivedLoader;
import de.alnofen.documenthub.util.Messages;
import de.alnofen.documenthub.util.Share;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ReceivedFragment extends Fragment implements DeleteFileDialog.Callback, LoaderManager.LoaderCallbacks<Cursor> {

    private final String TAG = ReceivedFragment.class.getSimpleName();

    /**
     * RECEIVED_FILTER is both the saved-state key for filter visibility and the key of the filter
     * string in loader args.
     */
    private static final String RECEIVED_FILTER = "RECEIVED_FILTER";
    private static final String RECEIVED_EDITMODE = "RECEIVED_EDITMODE";
    private static final String RECEIVED_SELFILES = "RECEIVED_SELFILES";
    private static final String RECEIVED_URIS = "RECEIVED_URIS";
    private static final String RECEIVED_LOADER_ID = "RECEIVED_LOADER_ID";

    /**
     * Filter text of the last finished load, read back from the loader in onLoadFinished;
     * removeFilter checks it to skip a needless reload.
     */
    private String mFilterTxt;

    /**
     * Set in onAttachToContext only if the context implements DocumentHub, and cleared in
     * onDetach.
     */
    private DocumentHub documentHub;
    private RecyclerView mListView;

    private ReceivedAdapter mAdapter;

    private boolean mShowFilter;
    /**
     * 0 for the initial loader, and 1 once the initial load returned ReceivedLoader.LIMIT rows.
     */
    private int mLoaderId;

    /**
     * URIs held while a storage permission request is pending; onRequestPermissionsResult saves
     * them and then clears the field.
     */
    private ArrayList<Uri> mReceivedUris;

    public ReceivedFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // mFilterTxt is not restored here. onActivityCreated reads the filter string from the
        // filter field instead.
        if (savedInstanceState != null) {
            mShowFilter = savedInstanceState.getBoolean(RECEIVED_FILTER);
            mLoaderId = savedInstanceState.getInt(RECEIVED_LOADER_ID);

            ArrayList<String> savedUris = savedInstanceState.getStringArrayList(RECEIVED_URIS);
            // Saved URIs come back as strings because onSaveInstanceState stores them that way.
            if (savedUris != null && savedUris.size() > 0)
                mReceivedUris = Share.convertStringsToUriList(savedUris);
        }
        else {
            mShowFilter = false;
            mFilterTxt = null;
            mLoaderId = 0;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putInt(RECEIVED_LOADER_ID, mLoaderId);

        // Only true is written; a missing key reads back as false in onCreate.
        if (mShowFilter)
            outState.putBoolean(RECEIVED_FILTER, mShowFilter);

        if (mAdapter != null && mAdapter.isEditMode()) {

            outState.putBoolean(RECEIVED_EDITMODE, mAdapter.isEditMode());

            Set<Long> selectedFiles = mAdapter.getSelectedFiles();
            if (selectedFiles != null && !selectedFiles.isEmpty()) {

                // A selection larger than SAVE_STATE_MAX_ENTRIES goes into the CommFragment held
                // by MainActivity instead of the Bundle. onActivityCreated falls back to
                // commData.selectionData when no long array was saved.
                if (selectedFiles.size() > CommFragment.SAVE_STATE_MAX_ENTRIES) {

                    CommFragment commFragment = ((MainActivity) getActivity()).getCommObj();
                    if (commFragment != null)
                        commFragment.selectionData = selectedFiles;
                }
                else {

                    // The Set<Long> is copied into a long[] because the Bundle stores a primitive
                    // long array here.
                    long[] files = new long[selectedFiles.size()];
                    int count = 0;
                    for (long value : selectedFiles) {

                        files[count] = value;
                        count++;
                    }
                    outState.putLongArray(RECEIVED_SELFILES, files);
                }
            }
        }

        if (mReceivedUris != null && mReceivedUris.size() > 0) {

            ArrayList<String> urisList = Share.convertUrisToStringList(mReceivedUris);
            outState.putStringArrayList(RECEIVED_URIS, urisList);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_received, container, false);
        if (mShowFilter) {
            ViewGroup viewGroup = (ViewGroup)rootView;
            createFilterView(viewGroup);
        }

        // The drop target is registered only above Marshmallow, the same condition that guards
        // requestDragAndDropPermissions below.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

            rootView.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {

                    // Handles each of the expected events
                    switch (event.getAction()) {

                        case DragEvent.ACTION_DROP:

                            Object state = event.getLocalState();
                            // A local state equal to the app name marks a drag that started inside
                            // this app, and such drops are refused with a message.
                            if (state != null && state.toString().equals(getString(R.string.app_name))) {
                                String msg = getString(R.string.dragndrop_not_allowed);
                                Messages.displayMessage(getActivity(), msg,
                                        Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, Toast.LENGTH_LONG, false);
                            } else if (isAttached() && Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

                                // The permissions are requested from the drop event before its
                                // URIs are read, and are passed along with the URIs to
                                // saveReceivedFiles.
                                DragAndDropPermissions permissions = getActivity().requestDragAndDropPermissions(event);

                                ClipData clipData = event.getClipData();
                                ArrayList<Uri> uris = Share.getUriListFromClipData(clipData);
                                // A drop with no usable URIs saves nothing, but it is still logged
                                // with a count of 0.
                                if (uris.size() > 0) {

                                    documentHub.getCommObj().saveReceivedFiles(getContext(), uris, permissions);
                                }
                                Log.d(TAG,"dropped files: "+ uris.size());
                            }
                            break;

                        case DragEvent.ACTION_DRAG_STARTED:
                        case DragEvent.ACTION_DRAG_ENTERED:
                        case DragEvent.ACTION_DRAG_EXITED:
                        case DragEvent.ACTION_DRAG_ENDED:
                        default:
                            break;
                    }
                    // Returning true for every event, including ACTION_DRAG_STARTED, keeps this
                    // view receiving the later ACTION_DROP.
                    return true;
                }
            });
        }

        return rootView;
    }

    protected void createFilterView(ViewGroup parent) {

        View filterView = View.inflate(getActivity(), R.layout.fragment_directory_filter, null);

        // The filter bar is inserted as the first child. The list is anchored below it, and its
        // top alignment is removed, since an addRule value of 0 clears a rule.
        parent.addView(filterView, 0);

        View listView= parent.findViewById(R.id.receivedListView);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)listView.getLayoutParams();
        layoutParams.addRule(RelativeLayout.BELOW, filterView.getId());
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);

        ImageButton cancelButton = (ImageButton)filterView.findViewById(R.id.filterCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isAttached())
                    removeFilter();
            }
        });

        TextWatcher filterWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Every edit restarts the current loader with the new text, so the list refreshes
                // while the user types.
                if (isAttached())
                    onFilterUpdated(s.toString());
            }
        };

        EditText filterEditText = (EditText)filterView.findViewById(R.id.filterEditText);
        filterEditText.addTextChangedListener(filterWatcher);
    }

    protected void removeFilter() {

        View filterView = getView().findViewById(R.id.filterView);
        if (filterView != null) {

            // The loader restarts without a filter only if a non-empty filter was applied;
            // otherwise the list already shows everything.
            if (mFilterTxt != null && !mFilterTxt.isEmpty())
                onFilterUpdated(null);

            EditText filterEdit = (EditText)getView().findViewById(R.id.filterEditText);
            if (filterEdit != null) {
                filterEdit.clearFocus();

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(filterEdit.getWindowToken(), 0);
            }

            View listView = getView().findViewById(R.id.receivedListView);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listView.getLayoutParams();
            // The BELOW rule is cleared because its anchor view is removed just after.
            layoutParams.addRule(RelativeLayout.BELOW, 0);
            // RelativeLayout.TRUE turns top alignment back on.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

            ViewGroup parent = (ViewGroup) getView().findViewById(R.id.receivedView);
            parent.removeView(filterView);

            mShowFilter = false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        mListView = (RecyclerView) getView().findViewById(R.id.receivedListView);
        mListView .setHasFixedSize(true); // improves performance

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL_LIST);
        mListView.addItemDecoration(dividerItemDecoration);

        // A null item animator swaps cursors without change animations.
        mListView.setItemAnimator(null);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mListView.setLayoutManager(layoutManager);

        // reload edit mode
        CommFragment commData = ((MainActivity) getActivity()).getCommObj();
        boolean activateFileSelect = false;
        Set<Long> activeSelection = null;

        // Edit mode and selection are restored from the Bundle first, and otherwise from the
        // CommFragment, matching where onSaveInstanceState put them.
        if (savedInstanceState != null) {

            activateFileSelect = savedInstanceState.getBoolean(RECEIVED_EDITMODE);

            long[] selectionFiles = savedInstanceState.getLongArray(RECEIVED_SELFILES);
            if (selectionFiles != null) { // previous selection was saved in the Bundle

                activeSelection = Collections.synchronizedSet(new HashSet<Long>());

                for (long fileId : selectionFiles)
                    activeSelection.add(fileId);
            }
            else { // fetch the selection from the comm-fragment

                activeSelection = commData.selectionData;
            }
        }
        else {
            // On a fresh start, any selection left in the shared CommFragment is dropped so it
            // cannot leak into this list.
            commData.selectionData = null;
        }

        mAdapter = (ReceivedAdapter) mListView.getAdapter();

        // An adapter still set on the list is reused, and only a missing one is created with the
        // restored selection.
        if (mAdapter == null) {
            mAdapter = new ReceivedAdapter(getActivity(), null, 0, activateFileSelect, activeSelection);
            mListView.setAdapter(mAdapter);
        }

        mAdapter.setDocumentHub(documentHub);

        Activity activity = getActivity();
        activity.setTitle(R.string.received_title);

        // now run the loader
        String filterString = null;
        if (mShowFilter) {

            EditText filterText = (EditText) getView().findViewById(R.id.filterEditText);
            if (filterText != null)
                filterString = filterText.getText().toString(); // can be empty string!
        }

        LoaderManager lm = getLoaderManager();
        // initLoader reuses a loader that already exists under mLoaderId, so the args only matter
        // when a new loader is created.
        lm.initLoader(mLoaderId, createLoaderArgs(filterString), this);

        setHasOptionsMenu(true);
    }


    protected Bundle createLoaderArgs(String filterString) {

        Bundle args = null;

        // A null or empty filter gives null args, which onCreateLoader reads as no filter.
        if (filterString != null && !filterString.isEmpty()) {
            args = new Bundle();
            args.putString(RECEIVED_FILTER, filterString);
        }
        return args;
    }

    protected void onFilterUpdated(String newFilter) {

        LoaderManager lm = getLoaderManager();
        // restartLoader discards the current loader's data and loads again under the same id, with
        // the new filter.
        lm.restartLoader(mLoaderId, createLoaderArgs(newFilter), this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_received, menu);
        MenuItem homeItem = menu.findItem(R.id.action_home);
        // The home icon's drawable is dimmed to the alpha from the active_alpha_light_bg resource.
        homeItem.getIcon().setAlpha(getResources().getInteger(R.integer.active_alpha_light_bg));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        Log.d(TAG,"import ...");

        // Request code 2 matches the startActivityForResult call for the import picker in
        // onOptionsItemSelected.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK && isAttached()) {

            ClipData clipData = null;

            int importFiles = 0;
            // Multiple picked files arrive as ClipData. Setting importFiles to 1 marks them as
            // handled, so the single-URI path through getData is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && (clipData = resultData.getClipData()) != null) {

                // file scheme uris need the runtime storage permission from Marshmallow on
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    ArrayList<Uri> uriList = Share.getUriListFromClipData(clipData);

                    boolean requestPermissionFirst = Share.hasFileScheme(uriList) && getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
                    if (requestPermissionFirst) {
                        // The URIs are kept and the method returns early;
                        // onRequestPermissionsResult saves them if the permission is granted.
                        mReceivedUris = uriList;
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, ReceivedActivity.PERMISSION_READ_EXT_STORAGE_RECEIVE_FILES);

                        return;
                    }
                }

                documentHub.getCommObj().saveReceivedFiles(getActivity(), clipData);
                importFiles = 1;
            }

            if (importFiles == 0) {
                Uri uri = resultData.getData();
                if (uri != null) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        boolean requestPermissionFirst = Share.hasFileScheme(uri) && getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
                        if (requestPermissionFirst) {
                            // A single file-scheme URI is wrapped in a list so the permission
                            // result handles one file and many files the same way.
                            mReceivedUris = new ArrayList<Uri>();
                            mReceivedUris.add(uri);

                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, ReceivedActivity.PERMISSION_READ_EXT_STORAGE_RECEIVE_FILES);

                            return;
                        }
                    }

                    documentHub.getCommObj().saveReceivedFiles(getActivity(), uri);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean handled = true;

        int id = item.getItemId();

        if (id == R.id.action_import) {

            if (isAttached()) {

                Activity myActivity = (Activity)documentHub;

                Intent importIntent = new Intent(Intent.ACTION_GET_CONTENT);
                importIntent.setType("*/*"); // anything
                importIntent.addCategory(Intent.CATEGORY_OPENABLE);

                importIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true); // only local files, no online service!

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) // multiple files
                    importIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

                // If no installed app can handle the picker intent, an error message is shown
                // instead of starting the chooser.
                if (importIntent.resolveActivity(myActivity.getPackageManager()) != null) {
                    Intent chooserIntent = Intent.createChooser(importIntent, myActivity.getString(R.string.action_import));
                    startActivityForResult(chooserIntent, 2);
                }
                else
                {
                    String msg = myActivity.getString(R.string.errormsg_no_local_files);
                    Messages.displayMsgCenterLong(myActivity, msg, false);
                }
            }
        }
        else if (id == R.id.action_filter) {
            showFilterView();
        }
        else
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    protected void showFilterView() {

        if (getView().findViewById(R.id.filterView) == null) {

            mShowFilter = true;

            ViewGroup parent = (ViewGroup)getView().findViewById(R.id.receivedView);
            createFilterView(parent);
        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Log.d(TAG, "Loader created. id: " + id);

        String filter = args != null ? args.getString(RECEIVED_FILTER) : null;
        // Only id 0 is the initial loader; id 1 is the loader started after the initial one hit
        // the row limit.
        boolean isInitialLoader = id == 0;

        return new ReceivedLoader(getActivity(), isInitialLoader, filter);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        ReceivedLoader receivedLoader = (ReceivedLoader)loader;

        mFilterTxt = receivedLoader.getFilter();

        Log.d(TAG, "onLoadFinished. id: " + receivedLoader.getId());

        // Once loader 1 delivers, loader 0 is no longer needed and is destroyed. Loader 0 hands
        // over to loader 1 only when it returned exactly LIMIT rows.
        if (loader.getId() == 1) {
            Loader<Cursor> oldLoader = getLoaderManager().getLoader(0);
            if (oldLoader != null)
                getLoaderManager().destroyLoader(0);
        }
        else if (receivedLoader.getId() == 0 && data != null && data.getCount() == ReceivedLoader.LIMIT) {

            mLoaderId = 1;
            getLoaderManager().initLoader(mLoaderId, createLoaderArgs(mFilterTxt), this);
        }

        // The adapter gets the new cursor together with the loader's ids.
        mAdapter.swapCursor(data, receivedLoader.ids);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        ReceivedLoader receivedLoader = (ReceivedLoader)loader;

        Log.d(TAG, "loader reset! id: " + receivedLoader.getId());
        // Clearing the adapter's cursor keeps the list from using a cursor that the reset loader
        // no longer provides.
        mAdapter.swapCursor(null, null);
    }

    protected boolean isAttached() {
        return documentHub != null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // From Marshmallow on, the Context overload below also runs, so this check keeps the host
        // from being assigned twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            onAttachToContext(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        onAttachToContext(context);
    }

    protected void onAttachToContext(Context context) {

        // A host that is not a DocumentHub leaves documentHub null, so isAttached stays false and
        // the guarded actions do nothing.
        if (context instanceof  DocumentHub) {
            documentHub = (DocumentHub)context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        documentHub = null;
    }

    @Override
    public void onDeleteFiles() {

        // After files are deleted through the dialog, the adapter leaves its action mode.
        if (mAdapter != null)
            mAdapter.closeActionMode();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == ReceivedActivity.PERMISSION_READ_EXT_STORAGE_RECEIVE_FILES) {

            // An empty grantResults array counts as a denial. The pending URIs are cleared in both
            // cases, so a later grant does not save stale files.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                if (mReceivedUris != null)
                    documentHub.getCommObj().saveReceivedFiles(getActivity(), mReceivedUris);
            }
            else {
                String msg = getString(R.string.errormsag_permission_storage);
                Messages.displayMsgCenterShort(getActivity(), msg, false);
            }
            mReceivedUris = null;
        }
    }
}
