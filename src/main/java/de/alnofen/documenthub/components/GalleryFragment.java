package de.alnofen.documenthub.components;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.components.data.CommFragment;
import de.alnofen.documenthub.components.data.GalleryAdapter;
import de.alnofen.documenthub.components.data.GalleryLoader;
import de.alnofen.documenthub.components.data.PreviewExecutor;
import de.alnofen.documenthub.db.FileProvider;
import de.alnofen.documenthub.net.PreviewRequest;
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
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Shows a directory as a preview grid whose column count is set by a zoom mode. Rows are loaded
 * through one or two cursor loaders, and the fragment handles selection, filtering, downloads and
 * drag-and-drop uploads.
 */
public class GalleryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, GalleryAdapter.AdapterCallbacks {

    private final String TAG = GalleryFragment.class.getSimpleName();

    private DocumentHub documentHub;

    private GalleryAdapter mAdapter;
    private GridView mGridView;
    private GestureDetectorCompat mDetector;

    private ActionMode mActionMode = null;
    private DateFormat mDateFormat;

    private String mFilterTxt;
    private long mFileIdToCopy;
    private HashSet<String> mRequestedPreviews;
    private ArrayList<Uri> mReceivedUris;

    private static final String RECEIVED_URIS = "RECEIVED_URIS";
    private static final String FILES_TO_COPY = "FILES_TO_COPY";
    private static final String REQUESTED_ITEMS = "REQUESTED_ITEMS";
    private static final String DIRECTORY_SELFILES = "DIRECTORY_SELFILES";
    private static final String DIRECTORY_EDITMODE = "DIRECTORY_EDITMODE";
    private static final String DIRECTORY_FILTER = "DIRECTORY_FILTER";
    private static final String DIRECTORY_LOADER_ID = "DIRECTORY_LOADER_ID";
    private static final String DIRECTORY_TIMESTAMP = "DIRECTORY_TIMESTAMP";

    public static final String ARG_GALLERY_MODE = "ARG_GALLERY_MODE";
    private static final String GALLERY_MODE = "GALLERY_MODE";
    private int mGalleryMode;
    private ArrayList<Integer> mZoomResList;
    private ArrayList<Integer> mZoomResFullScreenList;

    private boolean mShowFilter;
    private Date mDirectoryTimestamp;

    private int mLoaderId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRequestedPreviews = new HashSet<>();

        if (savedInstanceState != null) {
            // An absent key reads as false. The flag is only written when it is true.
            mShowFilter = savedInstanceState.getBoolean(DIRECTORY_FILTER);
            long time = savedInstanceState.getLong(DIRECTORY_TIMESTAMP);
            // A zero timestamp means none was saved. Date(0) is the epoch, so doReload will always
            // refresh in that case.
            if (time != 0)
            {
                mDirectoryTimestamp = new Date();
                mDirectoryTimestamp.setTime(time);
            }
            else
                mDirectoryTimestamp = new Date(time);

            mLoaderId = savedInstanceState.getInt(DIRECTORY_LOADER_ID);
            mGalleryMode = savedInstanceState.getInt(GALLERY_MODE);

            ArrayList<String> list = savedInstanceState.getStringArrayList(REQUESTED_ITEMS);
            if (list != null)
            {
                mRequestedPreviews = new HashSet<>(list);
            }

            list = savedInstanceState.getStringArrayList(RECEIVED_URIS);
            if (list != null && list.size() > 0)
                mReceivedUris = Share.convertStringsToUriList(list);
        }
        else
        {
            mGalleryMode = getArguments().getInt(ARG_GALLERY_MODE, 0);
            mShowFilter = false;
            mFilterTxt = null;
            mLoaderId = 0;
            mDirectoryTimestamp = null;
            mRequestedPreviews = new HashSet<>();
        }

        Log.d(TAG, "smallest screen width dp: " + getResources().getConfiguration().smallestScreenWidthDp);
        float density = getResources().getDisplayMetrics().density;
        int smallestWidthDp = getResources().getConfiguration().smallestScreenWidthDp;
        int minimumSize = (int) getResources().getDimension(R.dimen.gallery_grid_min_colwidth);
        mZoomResList = new ArrayList<>();
        mZoomResFullScreenList = null;

        if(smallestWidthDp != Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED) {
            // Despite its name, this holds dp until it is multiplied by density below. In
            // multi-window mode the current window width is used instead of the smallest screen
            // width.
            int screenWidthInPixel = smallestWidthDp;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                // check for split screen
                boolean isMultiWindow = (getActivity().isInMultiWindowMode());
                if (isMultiWindow)
                    screenWidthInPixel = getResources().getConfiguration().screenWidthDp;
            }

            screenWidthInPixel = (int) (screenWidthInPixel * density);
            int horizontalPadding = (int) (2*getResources().getDimension(R.dimen.activity_horizontal_margin));
            int horizontalSpacing = (int) getResources().getDimension(R.dimen.gallery_grid_horizontal_spacing);
            int screenWithoutPadding = screenWidthInPixel - horizontalPadding;
            // Builds one column width per zoom level for 1 to 5 columns, stopping at the first
            // width under the minimum. For example, with 984 px usable, 24 px spacing and a 200 px
            // minimum: 1 col gives 984, 2 gives 480, 3 gives 312, 4 gives 228, and 5 gives 177,
            // which stops the loop. Index 0 (one column) is always the widest.
            for(int col=1; col<=5; col++)
            {
                int width = (screenWithoutPadding - (col - 1)*horizontalSpacing) / col;
                if (width < minimumSize)
                    break;

                mZoomResList.add(width);
            }

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                // check for split screen
                boolean isMultiWindow = (getActivity().isInMultiWindowMode());
                if (isMultiWindow) {
                    DisplayMetrics dm = new DisplayMetrics();
                    WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                    wm.getDefaultDisplay().getRealMetrics(dm);

                    // The smaller display side is turned into dp, truncated to an int, then turned
                    // back into px. For example, 1080x2340 at density 2.625 gives min(411.43,
                    // 891.43), which becomes 411 dp and then 1078 px.
                    int fullDeviceWidth = (int) ((int) Math.min(dm.heightPixels / dm.density, dm.widthPixels / dm.density) * dm.density);

                    mZoomResFullScreenList = new ArrayList<>();
                    screenWithoutPadding = fullDeviceWidth - horizontalPadding;

                    for(int col=1; col<=5; col++)
                    {
                        int width = (screenWithoutPadding - (col - 1)*horizontalSpacing) / col;
                        if (width < minimumSize)
                            break;

                        mZoomResFullScreenList.add(width);
                    }
                }
            }
        }
        else
        {
            mZoomResList.add(minimumSize);
        }

        // The saved or passed mode can exceed the levels that fit this screen. It is clamped to
        // the last index and reported back to the hub so both sides agree.
        if (mGalleryMode >= mZoomResList.size())
        {
            mGalleryMode = mZoomResList.size() - 1;
            if (isAttached()) {
                documentHub.onGalleryModeChanged(mGalleryMode);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        if (mDirectoryTimestamp != null)
        {
            long timestamp = mDirectoryTimestamp.getTime();
            savedInstanceState.putLong(DIRECTORY_TIMESTAMP, timestamp);
        }
        else
            savedInstanceState.putLong(DIRECTORY_TIMESTAMP, 0);

        savedInstanceState.putInt(DIRECTORY_LOADER_ID, mLoaderId);

        if (mShowFilter)
            savedInstanceState.putBoolean(DIRECTORY_FILTER, mShowFilter);

        if (mAdapter != null && mAdapter.isEditMode())
        {
            savedInstanceState.putBoolean(DIRECTORY_EDITMODE, mAdapter.isEditMode());
            Set<Long> fileIDs = mAdapter.getSelectedFiles();
            if (fileIDs != null && !fileIDs.isEmpty()) {
                // Up to 20 selected IDs go into the bundle. Larger selections are parked in the
                // CommFragment's selectionData. onActivityCreated reads that field whenever the
                // bundle has no ID array.
                if (fileIDs.size() <= CommFragment.SAVE_STATE_MAX_ENTRIES) {
                    long ids[] = new long[fileIDs.size()];
                    int pos = 0;
                    for (Long id : fileIDs) {
                        ids[pos] = id;
                        pos++;
                    }
                    savedInstanceState.putLongArray(DIRECTORY_SELFILES, ids);
                }
                else
                {
                    CommFragment commObj =((MainActivity)getActivity()).getCommObj();
                    if (commObj != null)
                    {
                        commObj.selectionData = fileIDs;
                    }
                }
            }
        }

        if (mFileIdToCopy > 0) {
            savedInstanceState.putLong(FILES_TO_COPY, mFileIdToCopy);
        }
        savedInstanceState.putInt(GALLERY_MODE, mGalleryMode);

        if (mRequestedPreviews.size() > 0)
        {
            savedInstanceState.putStringArrayList(REQUESTED_ITEMS, new ArrayList<String>(mRequestedPreviews));
        }

        if (mReceivedUris != null && mReceivedUris.size() > 0) {
            savedInstanceState.putStringArrayList(RECEIVED_URIS, Share.convertUrisToStringList(mReceivedUris));
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    public void doReload()
    {
        Date now = new Date();

        // Skips the server update if the directory was refreshed within the last 10 seconds. For
        // example, 8000 ms after the last update nothing happens, and 10001 ms after it a refresh
        // runs.
        if (mDirectoryTimestamp != null && now.getTime() - mDirectoryTimestamp.getTime() <= 10*1000 ) // if last update was less than 10 sec ago
            return;

        refresh();
    }

    private void refresh()
    {
        Bundle args = getArguments();
        documentHub.getCommObj().updateDirectory(
                args.getInt("SERVER_ID"),
                args.getInt("SHAREPOINT_ID"),
                args.getLong("DIR_ID"),
                args.getString("SHAREPOINT"),
                args.getString("PATH"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        if (mShowFilter)
            createFilterView((ViewGroup)view);

        updateGridView(view, mZoomResList.get(mGalleryMode));

        Bundle args = getArguments();
        int rights = args.getInt("SHARE_RIGHTS", 0);
        if (Sharepoint.allowUpload(rights))
        {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                view.setOnDragListener(new View.OnDragListener() {
                    @TargetApi(24)
                    @Override
                    public boolean onDrag(View v, DragEvent event) {
                        if (event.getAction() == DragEvent.ACTION_DROP) {
                            // drags that started in this app are rejected
                            Object localState = event.getLocalState();
                            // Drags started inside this app carry the app name as their local
                            // state. Those drops are refused, and only drops from other apps
                            // become uploads.
                            if (localState != null && localState.toString().equals(getString(R.string.app_name)))
                            {
                                String text = getString(R.string.dragndrop_not_allowed);
                                Messages.displayMessage(getActivity(), text, Gravity.CENTER, Toast.LENGTH_LONG, false);
                            }
                            else if (isAttached() && Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                // These permissions are what allow the content URIs in the clip
                                // data to be read.
                                DragAndDropPermissions permissions = getActivity().requestDragAndDropPermissions(event);
                                ClipData data = event.getClipData();
                                ArrayList<Uri> uriList = Share.getUriListFromClipData(data);
                                ArrayList<String> uriStrings = new ArrayList<String>();
                                for (Uri uri : uriList) {
                                    uriStrings.add(uri.toString());
                                }

                                FragmentManager fm = getFragmentManager();
                                ConfirmDropDialog dialog = new ConfirmDropDialog();
                                Bundle args = getArguments();

                                Bundle fragmentArgs = new Bundle();
                                fragmentArgs.putStringArrayList("URI_LIST", uriStrings);
                                fragmentArgs.putInt("SERVER_ID", args.getInt("SERVER_ID"));
                                fragmentArgs.putInt("SHAREPOINT_ID", args.getInt("SHAREPOINT_ID"));
                                fragmentArgs.putLong("DIR_ID", args.getLong("DIR_ID"));
                                dialog.setArguments(fragmentArgs);

                                // The drop permissions are handed to the dialog through a static
                                // field. It must be set before show(), because the dialog reads it
                                // after the drop event is gone.
                                ConfirmDropDialog.tempPermissions = permissions;
                                dialog.show(fm, ConfirmDropDialog.class.getSimpleName());

                                Log.d(TAG, "dropped files: " + uriList.size());
                            }
                        }

                        return true;
                    }
                });
            }
        }

        return view;
    }

    /**
     * The column width is taken from the zoom list.
     */
    protected void updateGridView(View v, int columnWidth)
    {
        GridView grid = (GridView) v.findViewById(R.id.galleryGridView);
        grid.setColumnWidth(columnWidth);

        // In single-column mode, left padding centres the column. For example, 1078 px of screen,
        // a 1000 px column and a 42 px margin give (1078 - 1000 - 42) / 2 = 18 px. On API 23 and
        // below this only happens in landscape.
        if (mGalleryMode == 0 && ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) ||
                Build.VERSION.SDK_INT > Build.VERSION_CODES.M))
        {
            int screenWidthDp = getResources().getConfiguration().screenWidthDp;

            if (screenWidthDp != Configuration.SCREEN_WIDTH_DP_UNDEFINED) {
                float density = getResources().getDisplayMetrics().density;
                int screenWidthInPixel = (int) (screenWidthDp * density);

                int padding = (screenWidthInPixel - columnWidth - (int) getResources().getDimension(R.dimen.activity_horizontal_margin)) / 2;
                grid.setPadding(padding, 0,0,0);
            }
        }
        else
        {
            if (grid.getPaddingLeft() > 0)
                grid.setPadding(0,0,0,0);
        }
    }

    protected void createFilterView(ViewGroup parent)
    {
        View filterLayout = View.inflate(getActivity(), R.layout.fragment_directory_filter, null);
        // Inserted first, then the grid is anchored below it. removeFilter reverses both rules.
        parent.addView(filterLayout, 0);

        // below filter bar
        GridView gallery = (GridView)parent.findViewById(R.id.galleryGridView);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)gallery.getLayoutParams();
        params.addRule(RelativeLayout.BELOW, filterLayout.getId());
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);

        ImageButton btn = (ImageButton)filterLayout.findViewById(R.id.filterCancelButton);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAttached())
                    removeFilter();
            }
        });

        EditText filterText = (EditText) filterLayout.findViewById(R.id.filterEditText);
        filterText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isAttached())
                    onFilterUpdated(s.toString());
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mGridView = (GridView) getView().findViewById(R.id.galleryGridView);
        mDetector = new GestureDetectorCompat(getActivity(), new GestureListener());
        mGridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // the list still handles the event itself (scroll, click, long click)
                mDetector.onTouchEvent(event);
                return false;
            }
        });
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int first, int visible, int total)
            {
                if(isAttached() && visible > 0)
                {
                    // Trims pending preview requests from the tail of the queue, sized at 1.5
                    // times the visible cells. For example, 7 visible cells gives ceil(10.5) = 11.
                    int count = (int)Math.ceil(visible*1.5);
                    Set<PreviewRequest.Info> removed = documentHub.getCommObj().getPreviewExecutorService().removeFromTail(count);
                    if(removed != null)
                    {
                        Iterator<PreviewRequest.Info> it = removed.iterator();
                        while(it.hasNext() == true)
                        {
                            PreviewRequest.Info entry = it.next();
                            // The key must match the "fileId_width" form used in
                            // mRequestedPreviews. If it didn't, dropped requests would stay marked
                            // as requested and never be fetched again.
                            String idPlusRes = entry.fileId + "_" + entry.width;
                            mRequestedPreviews.remove(idPlusRes);
                        }
                    }
                }
            }
        });

        Bundle args = getArguments();
        int rights = args.getInt("SHARE_RIGHTS", 0);

        Set<Long> selectedFiles = null;
        boolean editMode = false;
        CommFragment commObject=null;

        if(savedInstanceState != null) {
            editMode = savedInstanceState.getBoolean(DIRECTORY_EDITMODE);
            // No ID array means the selection was too large for the bundle and was parked in
            // CommFragment.
            long[] ids = savedInstanceState.getLongArray(DIRECTORY_SELFILES);
            if (ids != null) {
                selectedFiles = Collections.synchronizedSet(new HashSet<Long>());
                for (long id:ids) {
                    selectedFiles.add(id);
                }
            }
            else
            {
                commObject=((MainActivity)getActivity()).getCommObj();
                selectedFiles = commObject.selectionData;
            }
        }
        else
        {
            // On a fresh start, stale selection data from an earlier instance is dropped so it
            // can't be restored by mistake.
            commObject=((MainActivity)getActivity()).getCommObj();
            commObject.selectionData = null;
        }

        // The grid keeps its adapter across view reuse. A new adapter and listeners are only set
        // up when none is attached yet.
        mAdapter = (GalleryAdapter) mGridView.getAdapter();
        Bundle args2 = getArguments();

        if (mAdapter == null) {
            mAdapter = new GalleryAdapter(
                    args2.getInt("SERVER_ID"),
                    this,
                    mRequestedPreviews,
                    getActivity(),
                    null,
                    0,
                    editMode,
                    selectedFiles,
                    getImageWidth());
            if (Sharepoint.allowDownload(rights)) {
                mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        Cursor c = (Cursor) mAdapter.getItem(position);
                        final FileItem item = new FileItem(c);

                        // directories and items with mode 0 can't be selected
                        if (item.isDir || item.mode==0)
                            return true;

                        if (!mAdapter.isEditMode())
                        {
                            mAdapter.setEditMode(true);

                            // disable filter controls
                            EditText filterText = (EditText)getView().findViewById(R.id.filterEditText);
                            // These views exist only while the filter bar is shown, hence the null
                            // check. The filter stays locked during selection.
                            ImageButton cancelBtn = (ImageButton)getView().findViewById(R.id.filterCancelButton);

                            if (filterText != null) {
                                filterText.setEnabled(false);
                                cancelBtn.setEnabled(false);
                            }

                            mActionMode = getActivity().startActionMode(mActionModeCallback);
                        }

                        mAdapter.toggleSelection(id);
                        // An empty selection ends the action mode. onDestroyActionMode then leaves
                        // edit mode and re-enables the filter.
                        if(mAdapter.isEditMode() && mAdapter.getSelectedFiles().isEmpty() && mActionMode != null) {
                            mActionMode.finish();
                            mActionMode = null;
                        }
                        else
                        {
                            updateActionBar();
                        }

                        return true;
                    }

                });
            }


            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Cursor c = (Cursor) mAdapter.getItem(position);
                    final FileItem item = new FileItem(c);

                    if (mAdapter.isEditMode())
                    {
                        // directories and items with mode 0 can't be selected
                        if (item.isDir || item.mode==0)
                            return;

                        mAdapter.toggleSelection(item._id);
                        if(mAdapter.getSelectedFiles().isEmpty() && mActionMode != null) {
                            mActionMode.finish();
                            mActionMode = null;
                        }
                        else
                        {
                            updateActionBar();
                        }
                        return;
                    }
                    else
                    {
                        if (!isAttached())
                            return;

                        if (item.mode==0)
                            return;

                        if(Sharepoint.allowPreview(rights) || item.isDir)
                        {
                            documentHub.onFileItemSelected(
                                    args2.getString("PATH"),
                                    item._id,
                                    item.name,
                                    item.displayName,
                                    item.isDir,
                                    item.isImage == null ? true : item.isImage,
                                    false);

                            return;
                        }

                        View anchor = view.findViewById(R.id.dummyMenuAnchor);
                        if (anchor == null)
                            anchor = view;

                        // Items in download state 9 get the share menu. Others get the download
                        // menu only with download rights.
                        if (item.downloadState == FileItem.DWL_COMPLETE)
                            showSharePopup(anchor, item);
                        else if (Sharepoint.allowDownload(rights))
                            showDownloadPopup(anchor, item);

                    }
                }
            });

            mGridView.setAdapter(mAdapter);
        }

        // Restores the action mode after recreation when the adapter came back in edit mode.
        if (mAdapter.isEditMode() && mActionMode == null && documentHub != null) {
            mActionMode = getActivity().startActionMode(mActionModeCallback);
            updateActionBar();
        }

        if (savedInstanceState != null) {
            mFileIdToCopy = savedInstanceState.getLong(FILES_TO_COPY);
        } else {
            mFileIdToCopy = 0;
        }

        getActivity().setTitle(getArguments().getString("ARG_TITLE", ""));

        mDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());

        String filter = null;
        if (mShowFilter) {
            EditText filterText = (EditText) getView().findViewById(R.id.filterEditText);
            ImageButton cancelBtn = (ImageButton)getView().findViewById(R.id.filterCancelButton);

            if (filterText != null) {
                filter = filterText.getText().toString();

                if (mAdapter.isEditMode())
                {
                    filterText.setEnabled(false);
                    cancelBtn.setEnabled(false);
                }
            }
        }

        // The hub's zoom mode wins over the restored one. A change, or a clamp to the available
        // levels, restarts the loader because preview width depends on the mode. Otherwise the
        // existing loader is reused.
        boolean restart = false;
        if(documentHub != null) {
            int zoomMode = documentHub.getGalleryMode();
            if (zoomMode != mGalleryMode)
            {
                mGalleryMode = zoomMode;
                restart = true;
            }

            if (mGalleryMode >= mZoomResList.size())
            {
                mGalleryMode = mZoomResList.size() - 1;
                restart = true;
            }
        }

        if (restart) {
            updateGridView(getView(), mZoomResList.get(mGalleryMode));
            getLoaderManager().restartLoader(mLoaderId, createLoaderArgs(filter), this);
        }
        else
            getLoaderManager().initLoader(mLoaderId, createLoaderArgs(filter), this);

        doReload();
        setHasOptionsMenu(true);

        Log.d(TAG, "dir fragment: onActivityCreated");
    }

    protected void showSharePopup(View v, final FileItem selectedFile){
        PopupMenu popup = new PopupMenu(getActivity(), v);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {
                Bundle args = getArguments();
                int serverId = args.getInt("SERVER_ID");

                switch (item.getItemId()) {
                    case R.id.action_show: {
                        if (isAttached())
                            Share.viewFile(documentHub, serverId, selectedFile._id, selectedFile.name);
                        else
                            return false;

                        break;
                    }
                    case R.id.action_share: {
                        if (isAttached())
                            Share.sendFile(documentHub, serverId, selectedFile._id, selectedFile.name);
                        else
                            return false;

                        break;
                    }
                    case R.id.action_copytorec:
                        if (isAttached()) {
                            Uri fileUri = FileProvider.buildFileURI(serverId, selectedFile._id, selectedFile.name, "de.alnofen.documenthub.fileprovider");
                            String message = getResources().getString(R.string.download_copy_to_rec);
                            documentHub.getCommObj().saveReceivedFiles(getActivity(), fileUri);

                            if(message != null)
                                Messages.displayMsgCenterShort(getActivity(), message, false);
                        }
                        else
                            return false;

                        break;

                    case R.id.action_copytodir: {
                        if (isAttached()) {
                            Set<Long> fileIds = ExternalStorage.copyToPublicDir(documentHub, selectedFile._id, getArguments().getInt("SERVER_ID"), null, DirectoryFragment.class.getSimpleName());
                            // Only the first returned ID is kept, for the retry in
                            // onRequestPermissionsResult. Zero means nothing is pending.
                            if (fileIds != null && fileIds.size() > 0) {
                                Iterator<Long> it = fileIds.iterator();
                                mFileIdToCopy = it.next();
                            }
                            else
                                mFileIdToCopy = 0;
                        }
                        else
                            return false;

                        break;
                    }
                    default:
                        return false;
                }

                return true;
            }
        });

        MenuInflater inflater = popup.getMenuInflater();
        Menu menu = popup.getMenu();
        inflater.inflate(R.menu.menu_browser_popup_share, menu);

        MenuItem item = menu.findItem(R.id.action_copytodir);
        if (item != null)
            item.setEnabled(ExternalStorage.isPrimaryExternalStorageWritable());

        popup.show();
    }

    protected void showDownloadPopup(View v, final FileItem selectedFile){
        PopupMenu popup = new PopupMenu(getActivity(), v);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_download:
                        if (documentHub != null) {

                            Bundle args = getArguments();
                            documentHub.getCommObj().startOrResumeDownload(args.getInt("SERVER_ID"), selectedFile._id);

                            String message = getResources().getString(R.string.download_added_1);
                            Messages.displayMsgCenterLong(getActivity(), message, false);
                        }

                        break;
                }
                return false;
            }
        });

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_browser_popup_download, popup.getMenu());

        popup.show();
    }

    protected void showFilterView()
    {
        // Only one filter bar is created. A repeated request does nothing.
        if (getView().findViewById(R.id.filterView) == null) {
            mShowFilter = true;
            createFilterView((ViewGroup)getView().findViewById(R.id.directoryView));
        }
    }

    protected void onFilterUpdated(String filterText)
    {
        getLoaderManager().restartLoader(mLoaderId, createLoaderArgs(filterText), this);
    }

    protected void removeFilter()
    {
        View v = getView().findViewById(R.id.filterView);
        if (v != null) {
            // update current directory view
            if (mFilterTxt != null && !mFilterTxt.isEmpty()) {
                onFilterUpdated(null);
            }

            EditText filterText = (EditText) getView().findViewById(R.id.filterEditText);
            if (filterText != null) {
                filterText.clearFocus();
                InputMethodManager imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(filterText.getWindowToken(),0);
            }

            GridView gallery = (GridView)getView().findViewById(R.id.galleryGridView);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)gallery.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

            ViewGroup parent = (ViewGroup)getView().findViewById(R.id.directoryView);
            parent.removeView(v);

            mShowFilter = false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_gallery, menu);

        menu.findItem(R.id.action_zoom).getIcon().setAlpha(getResources().getInteger(R.integer.active_alpha_light_bg));
        menu.findItem(R.id.action_home).getIcon().setAlpha(getResources().getInteger(R.integer.active_alpha_light_bg));

        Bundle args = getArguments();
        int rights = args.getInt("SHARE_RIGHTS", 0);

        MenuItem item = menu.findItem(R.id.action_upload_submenu);
        if (item != null)
            item.setEnabled(Sharepoint.allowUpload(rights));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean consumed = true;
        int itemId = item.getItemId();

        if(itemId == R.id.action_refresh) {
            Log.d(TAG, "refresh clicked. ");
            mRequestedPreviews.clear();
            Bundle args = getArguments();
            // Clears both the request markers and this directory's preview cache, so previews are
            // fetched again.
            PreviewExecutor.deleteDirPreviewCache(getActivity(), args.getInt("SERVER_ID"), args.getLong("DIR_ID"));

            refresh();
        }
        else if(itemId == R.id.action_zoom) {
            onZoomButtonClicked();
        }

        else if(itemId == R.id.action_view_as_list) {
            toggleView();
        }
        else if(itemId == R.id.action_upload_ext) {
            if (isAttached())
                Share.uploadExternalFileDlg(this, 3);
        }
        else if(itemId == R.id.action_upload) {
            FragmentManager fm = getFragmentManager();
            UploadDialog dialog = new UploadDialog();

            Bundle args = new Bundle();
            Bundle currentArgs = getArguments();

            args.putInt("ARG_SERVER_ID", currentArgs.getInt("SERVER_ID"));
            args.putInt("ARG_SHARE_ID", currentArgs.getInt("SHAREPOINT_ID"));
            args.putLong("ARG_DIR_ID", currentArgs.getLong("DIR_ID"));
            dialog.setArguments(args);

            dialog.show(fm, UploadDialog.class.getSimpleName());
        }
        else if(itemId == R.id.action_filter) {
            showFilterView();
        }
        else {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    /**
     * Asks the hub to switch this directory to the other view mode.
     */
    protected void toggleView()
    {
        if (documentHub != null) {
            Bundle args = getArguments();
            documentHub.onToggleViewDirectory(args.getString("PATH"),
                    args.getLong("DIR_ID"),
                    args.getString("ARG_NAME"),
                    args.getString("ARG_TITLE"),
                    args.getBoolean("ARG_ISROOT", false),
                    false);
        }
    }

    public void onZoomButtonClicked() {
        // Zoom steps toward a lower index, meaning fewer and wider columns, and wraps from one
        // column to the most columns that fit.
        mGalleryMode -= 1;
        if (mGalleryMode < 0)
            mGalleryMode = mZoomResList.size()-1;

        if (documentHub != null)
            documentHub.onGalleryModeChanged(mGalleryMode);

        updateGridView(getView(), mZoomResList.get(mGalleryMode));

        String filter = null;
        if (mShowFilter) {
            EditText filterText = (EditText) getView().findViewById(R.id.filterEditText);
            if (filterText != null) {
                filter = filterText.getText().toString();
            }
        }

        // Queued previews were requested at the old width, so the queue is cleared before the
        // loader restarts with the new width.
        documentHub.getCommObj().clearPreviewsExecutorService();
        getLoaderManager().restartLoader(mLoaderId, createLoaderArgs(filter), this);
    }

    public int getImageWidth() {
        // In multi-window mode, previews use the full-device width for the same zoom level when
        // that level exists there. Otherwise they use the width of the current window.
        if (mZoomResFullScreenList != null && mGalleryMode < mZoomResFullScreenList.size())
            return mZoomResFullScreenList.get(mGalleryMode);
        else
            return mZoomResList.get(mGalleryMode);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     *      Loader Callbacks
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId,
                                         Bundle args) {
        Log.d(TAG, "Loader created. id: " + loaderId);

        Bundle ownArgs = getArguments();
        String filterText = null;
        if (args != null)
            filterText = args.getString(DIRECTORY_FILTER, null);

        int imageWidth = getImageWidth();
        boolean allowPreview = Sharepoint.allowPreview(ownArgs.getInt("SHARE_RIGHTS", 0));
        return new GalleryLoader(getActivity(),
                ownArgs.getInt("SERVER_ID"),
                ownArgs.getInt("SHAREPOINT_ID"),
                ownArgs.getLong("DIR_ID"),
                loaderId == 0,
                filterText,
                imageWidth,
                ownArgs.getString("PATH"),
                allowPreview);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        GalleryLoader galleryLoader = (GalleryLoader)loader;
        // The filter of the latest load is what removeFilter checks before restarting.
        mFilterTxt = galleryLoader.getFilter();

        Log.d(TAG, "onLoadFinished. id: " + galleryLoader.getId());
        if (galleryLoader.getLastUpdated() != null)
            setLastUpdated(galleryLoader.getLastUpdated());

        // delete the main loader (id == 0) after the next loader (id == 1) is finished
        if (loader.getId() == 1)
        {
            Loader<Cursor> mainLoader = getLoaderManager().getLoader(0);
            if (mainLoader != null)
                getLoaderManager().destroyLoader(0);
        }
        else if (galleryLoader.getId() == 0 && cursor != null &&
                cursor.getCount() == GalleryLoader.LIMIT)
        {
            // the first loader (id == 0) returned the maximum amount of rows. Create a second loader
            // to display more items.
            mLoaderId = 1;
            getLoaderManager().initLoader(mLoaderId, createLoaderArgs(mFilterTxt), this);
        }

        mAdapter.swapCursor(cursor, galleryLoader.getLabelMap(), getImageWidth(), galleryLoader.ids);
    }

    /**
     * Returns null for a null or empty filter. onCreateLoader then loads without a filter.
     */
    protected Bundle createLoaderArgs(String filterText)
    {
        Bundle b = null;
        if (filterText != null && !filterText.isEmpty()) {
            b = new Bundle();
            b.putString(DIRECTORY_FILTER, filterText);
        }

        return b;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        GalleryLoader galleryLoader = (GalleryLoader)loader;
        Log.d(TAG, "loader reset! id: " + galleryLoader.getId());

        // Drops the cursor and the ID list, so select-all does nothing until the next load.
        mAdapter.swapCursor(null);
        mAdapter.mIDs = null;
    }

    private void setLastUpdated(Date date)
    {
        if (date == null)
            return;

        View v = getView();
        if (v == null)
            return;

        TextView tv = (TextView)v.findViewById(R.id.textViewLastUpdatedDate);
        // The stored timestamp is what doReload compares against.
        mDirectoryTimestamp = date;
        String dateText = mDateFormat.format(date);
        tv.setText(dateText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        Log.d(TAG, "open upload dlg ...");
        // Request code 3 matches the one passed to uploadExternalFileDlg. On API 23 and above,
        // file-scheme URIs need READ_EXTERNAL_STORAGE. If it is missing, the URIs are parked in
        // mReceivedUris, which survives recreation, until the permission result with code 2
        // arrives.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK && documentHub != null) {
            boolean handled = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                ClipData clipData = data.getClipData();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    if (clipData != null)
                    {
                        ArrayList<Uri> list = Share.getUriListFromClipData(clipData);
                        if (Share.hasFileScheme(list))
                        {
                            if (getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                handled = true;
                                mReceivedUris = list;
                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
                            }
                        }
                    }
                    else
                    {
                        Uri uri = data.getData();
                        if (Share.hasFileScheme(uri))
                        {
                            if (getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                handled = true;
                                mReceivedUris = new ArrayList<Uri>();
                                mReceivedUris.add(uri);
                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
                            }
                        }
                    }
                }
            }

            // Reached when the permission is already granted or the URIs are not file URIs.
            if (!handled) {
                Share.handleExternalFileDlgResult(this, documentHub, requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "on start");
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Log.d(TAG, "on stop");
    }

    /**
     *      Adapter callbacks
     */
    @Override
    public void previewImageAction(long id, int width, String fileName)
    {
        Bundle args = getArguments();
        String dirPath = args.getString("PATH");
        // Joins the path with exactly one slash. For example, "/a" or "/a/" plus "b.jpg" both give
        // "/a/b.jpg".
        String path =  dirPath.endsWith("/") ? dirPath + fileName : dirPath + "/" + fileName;

        if (documentHub != null) {
            documentHub.getCommObj().updatePreview(args.getInt("SERVER_ID", -1), id, width, width, -1, args.getString("SHAREPOINT"), path, true);
        }
    }

    @Override
    public void onSelectionChange(long fileId)
    {
        if (mAdapter.isEditMode() && mAdapter.getSelectedFiles().isEmpty() && mActionMode != null)
        {
            mActionMode.finish();
            mActionMode = null;
        }
        else
            updateActionBar();
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate directory action selection mode menu
            mode.getMenuInflater().inflate(R.menu.menu_directory_selmode, menu);
            MenuItem item = menu.findItem(R.id.action_download);
            Bundle args = getArguments();
            int rights = args.getInt("SHARE_RIGHTS", 0);

            item.setEnabled(Sharepoint.allowDownload(rights));
            item = menu.findItem(R.id.action_fav);

            if (item != null)
                item.setEnabled(Sharepoint.allowDownload(rights));

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Nothing is changed when preparing.
            return false; // Return false if nothing is done
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_download: {
                    if(documentHub != null)
                    {
                        Bundle args = getArguments();
                        int selectedFilesCount = mAdapter.getSelectedFiles().size();

                        // A zero count keeps the action mode open and shows a message instead.
                        documentHub.getCommObj().startOrResumeDownload(args.getInt("SERVER_ID"), mAdapter.getSelectedFiles());

                        if(selectedFilesCount > 0){
                            mActionMode.finish();
                            mActionMode = null;
                        }
                        else {
                            String message = getResources().getString(R.string.no_files_selected);
                            Messages.displayMsgCenterLong(getActivity(), message, false);
                        }
                    }

                    break;
                }

                case R.id.action_fav: {
                    if(documentHub != null)
                    {
                        Bundle args = getArguments();
                        CommFragment commObj = documentHub.getCommObj();

                        commObj.markAsFavorite(args.getInt("SERVER_ID"), mAdapter.getSelectedFiles(), true);
                    }

                    break;
                }

                case R.id.action_select_all: {
                    final HashSet<Long> allIds = mAdapter.mIDs;
                    if(allIds != null) {
                        // The ID set is copied on a worker thread. The selection is applied on the
                        // main thread, and only if edit mode is still active by then.
                        Thread thread = Executors.defaultThreadFactory().newThread(new Runnable() {
                            @Override
                            public void run() {
                                // A snapshot copy is taken, so later changes to mIDs don't alter
                                // the selection.
                                final Set<Long> ids = Collections.synchronizedSet(new HashSet<Long>(allIds));

                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(mAdapter.isEditMode())
                                        {
                                            mAdapter.mSelectedSet = ids;
                                            updateActionBar();
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                            }
                        });
                        thread.start();
                    }

                    return true;
                }

                default:
                    return false;
            }

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving the action mode always ends edit mode and unlocks the filter controls,
            // however it was closed.
            mAdapter.setEditMode(false);

            // enable filter controls
            EditText filterText = (EditText)getView().findViewById(R.id.filterEditText);
            ImageButton cancelBtn = (ImageButton)getView().findViewById(R.id.filterCancelButton);

            if (filterText != null) {
                filterText.setEnabled(true);
                cancelBtn.setEnabled(true);
            }

            mActionMode = null;
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 1 retries the copy to the public directory for the file ID remembered in
        // mFileIdToCopy.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mFileIdToCopy > 0)
                    ExternalStorage.copyToPublicDir(documentHub, mFileIdToCopy, getArguments().getInt("SERVER_ID"), null, DirectoryFragment.class.getSimpleName());
            }
            else
            {
                String message = getString(R.string.errormsag_permission_storage);
                Messages.displayMsgCenterShort(getActivity(), message, false);
            }
        }
        else if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Share.handleExternalFileDlgResult(this, documentHub, mReceivedUris);
            }
            else
            {
                String message = getString(R.string.errormsag_permission_storage_upload);
                Messages.displayMsgCenterShort(getActivity(), message, false);
            }

            // The parked URIs are dropped whether or not access was granted, so a later result
            // can't reuse them.
            mReceivedUris = null;
        }
    }

    protected boolean isAttached()
    {
        return (documentHub != null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // From API 23 the system also calls onAttach(Context). Skipping here keeps the hub from
        // being set twice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return;

        onAttachToContext(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    protected void onAttachToContext(Context context)
    {
        if (context instanceof DocumentHub) {
            documentHub = (DocumentHub) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // isAttached() relies on this reset. Callbacks after detach check it before touching the
        // hub.
        documentHub = null;
    }

    public void clearRequestedPreviewIdSet()
    {
        mRequestedPreviews.clear();
    }

    protected void updateActionBar()
    {
        if(mActionMode != null && mAdapter.isEditMode() && documentHub != null) {
            // A null selection set counts as zero.
            int selectedItems = mAdapter.getSelectedFiles() == null ? 0 : mAdapter.getSelectedFiles().size();
            mActionMode.setTitle(buildFilesSelectedMsg(selectedItems));
        }

        return;
    }

    protected String buildFilesSelectedMsg(int selectedFiles)
    {
        String message;

        // Zero uses the plural string as well as counts above one.
        if (selectedFiles == 0 || selectedFiles > 1)
            message = String.format(getResources().getString(R.string.files_selected), selectedFiles);
        else
            message = String.format(getResources().getString(R.string.one_file_selected), selectedFiles);

        return message;
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final float GESTURE_THRESHOLD_DP = 48.0f;
        private float scale = GalleryFragment.this.getResources().getDisplayMetrics().density;

        /**
         * 48 dp in px, rounded. For example, density 2.625 gives 126.5, which truncates to 126.
         */
        private int mGestureThreshold = (int) (GESTURE_THRESHOLD_DP * scale + 0.5f);

        public GestureListener() {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent moveEvent, float velocityX, float velocityY) {
            if(!isAttached())
                return true;

            // A downward fling opens the filter only when the grid is scrolled to the top.
            if (GalleryFragment.this.mGridView.getFirstVisiblePosition() != 0)
                return true;

            // Matches pointers by ID between the start and end events. Only the first pointer
            // found in both is measured.
            for (int i = 0; i < e1.getPointerCount(); i++) {
                int pointerIndex = moveEvent.findPointerIndex(e1.getPointerId(i));

                if (pointerIndex != -1) {
                    float y = moveEvent.getY(pointerIndex);
                    float y1 = e1.getY(i);
                    float dy = y - y1;
                    Log.d(TAG, " y multitouch " + dy + " mgesture threshold: " + mGestureThreshold);

                    if (dy > mGestureThreshold) {
                        showFilterView();
                    }

                    break;
                }
            }

            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }


}
