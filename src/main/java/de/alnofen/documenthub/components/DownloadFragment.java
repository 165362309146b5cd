/*
 * Shows, for one server given by the fragment arguments, either the downloaded files or the
 * favorites as a list, with an optional filter bar and a status line. Four loader roles feed it.
 * Ids 0 and 1 load the file list, first as one page and then in full. Id 2 loads the server's last
 * sync time, 3 the download progress and 4 the sharepoints. Results flow into the DownloadAdapter
 * or into updateStatus, which also estimates bandwidth and remaining time while downloads run.
 * State survives recreation through the Bundle, or through the activity's CommFragment for large
 * selections and a running progress calculator. Host calls happen only while documentHub is set
 * between attach and detach.
 */
package de.alnofen.documenthub.components;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.components.data.CommFragment;
import de.alnofen.documenthub.components.data.DividerItemDecoration;
import de.alnofen.documenthub.components.data.DownloadAdapter;
import de.alnofen.documenthub.components.data.DownloadLoader;
import de.alnofen.documenthub.components.data.FileCursor;
import de.alnofen.documenthub.components.data.ProgressLoader;
import de.alnofen.documenthub.components.data.ServerLoader;
import de.alnofen.documenthub.components.data.SharepointLoader;
import de.alnofen.documenthub.net.WSContext;
import de.alnofen.documenthub.util.Converter;
import de.alnofen.documenthub.util.FileSizeFormatter;
import de.alnofen.documenthub.util.Messages;
import de.alnofen.documenthub.util.ProgressCalculationLR;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * List screen that is its own loader callback, and that closes the adapter's action mode when the
 * delete dialog reports deleted files.
 */
public class DownloadFragment extends Fragment implements LoaderManager.LoaderCallbacks, DeleteFileDialog.Callback {
    /**
     * Argument key for the list mode; onCreate reads it with MODE_DOWNLOAD as the default.
     */
    public static final String ARG_MODE = "ARG_MODE";
    public static final int MODE_DOWNLOAD = 0;
    public static final int MODE_FAVORITES = 1;
    public static final String ARG_SERVER_NAME = "ARG_SERVER_NAME";
    /**
     * Saved-state key for the filter bar flag; it is also the Bundle key that carries the filter
     * text into the download loaders.
     */
    private static final String DOWNLOAD_FILTER = "DOWNLOAD_FILTER";
    private static final String DOWNLOAD_LOADER_ID = "DOWNLOAD_LOADER_ID";
    private static final String DOWNLOAD_PROGRESS_MEASURE = "DOWNLOAD_PROGRESS_MEASURE";
    private static final String DOWNLOAD_EDIT_MODE = "DOWNLOAD_EDIT_MODE";
    private static final String DOWNLOAD_SELFILES = "DOWNLOAD_SELFILES";
    private static final String DOWNLOAD_SHOW_PATH = "DOWNLOAD_SHOW_PATH";

    /**
     * Simple class name, kept as a log tag.
     */
    private final String TAG = DownloadFragment.class.getSimpleName();
    public static final String ARG_SERVER_ID = "SERVER_ID";


    /**
     * Saved-state key for the five status figures in mStatus.
     */
    private static final String STATUS = "STATUS";

    /**
     * Download loader id in use: 0 for the first page, switched to 1 once the first page turns out
     * to be incomplete; saved so a recreated fragment reconnects to the same loader.
     */
    private int mLoaderId;
    /**
     * Bandwidth estimator; null while no downloads are active, and recreated on the first status
     * update that reports active downloads.
     */
    private ProgressCalculationLR mProgressCalc;
    /**
     * Time of the last bandwidth measurement; 0 means no measurement is running, which also
     * decides whether the calculator is parked on save.
     */
    private long mLastMeasureTime;
    /**
     * Byte counter read for the bandwidth estimate; replaced in onActivityCreated by the server's
     * WSContext counter when one exists.
     */
    private AtomicLong mBytesDownloaded;
    private DateFormat mDateFormat;
    private Date mLastSync;
    private FileSizeFormatter mFileSizeFormatter;

    /**
     * True while the filter bar is (or must be) part of the layout.
     */
    private boolean mShowFilter;
    private boolean mShowPath;

    /**
     * Filter text of the last finished download loader, used to decide whether removing the filter
     * needs a reload.
     */
    private String mFilterTxt;
    /**
     * Five figures: number of downloaded files, downloaded bytes, paused bytes, total bytes, and 1
     * or 0 for active downloads.
     */
    private long[] mStatus;
    /**
     * Host activity as DocumentHub; non-null only while attached to such a host, which isAttached
     * tests.
     */
    private DocumentHub documentHub;

    private RecyclerView mListView;
    private DownloadAdapter mAdapter;

    /**
     * MODE_DOWNLOAD or MODE_FAVORITES; picks the title, the status text and the loader's query.
     */
    private int mMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys missing from the Bundle read back as false or 0, which matches the defaults of a
        // fresh start.
        if(savedInstanceState != null){
            mShowFilter = savedInstanceState.getBoolean(DOWNLOAD_FILTER);
            mLoaderId = savedInstanceState.getInt(DOWNLOAD_LOADER_ID);
            mShowPath = savedInstanceState.getBoolean(DOWNLOAD_SHOW_PATH);

            mLastMeasureTime = savedInstanceState.getLong(DOWNLOAD_PROGRESS_MEASURE, 0);
            // Restoring mStatus lets updateStatus() redraw the figures when the sync time arrives
            // before the progress loader reports.
            mStatus = savedInstanceState.getLongArray(STATUS);
        }else{
            mShowFilter = false;
            mShowPath = false;
            mFilterTxt = null;
            // downloads loader
            mLoaderId = 0;
            mProgressCalc = null;
            // All zeros: no files, no bytes, no active downloads.
            mStatus = new long[]{0,0,0,0,0};
        }
        mFileSizeFormatter = new FileSizeFormatter();

        mBytesDownloaded = new AtomicLong(0);
        // The fragment must be created with arguments; getArguments() returning null would throw
        // here.
        mMode = getArguments().getInt(ARG_MODE, MODE_DOWNLOAD);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(DOWNLOAD_LOADER_ID, mLoaderId);

        // Only true flags are written; absent keys restore as false.
        if(mShowFilter){
            outState.putBoolean(DOWNLOAD_FILTER, mShowFilter);
        }

        if(mShowPath){
            outState.putBoolean(DOWNLOAD_SHOW_PATH, mShowPath);
        }

        // Selection state is saved only in edit mode, so a restored fragment outside edit mode
        // starts with no selection.
        if (mAdapter != null && mAdapter.isEditMode()) {
            outState.putBoolean(DOWNLOAD_EDIT_MODE, mAdapter.isEditMode());

            Set<Long> files = mAdapter.getSelectedFiles();
            if(files != null && !files.isEmpty()){
                // Small selections go into the Bundle as a long array. Larger ones are handed to
                // the retained CommFragment, where onActivityCreated looks for them when the array
                // key is absent.
                if(files.size() <= CommFragment.SAVE_STATE_MAX_ENTRIES){
                    //Bundle data can restore the state
                    long[] data = new long[files.size()];
                    int i = 0;
                    for(Long id: files){
                        data[i++] = id;
                    }
                    outState.putLongArray(DOWNLOAD_SELFILES, data);
                }else{
                    //Use the retained fragment to pass the state back
                    CommFragment comObj = ((MainActivity)getActivity()).getCommObj();
                    if(comObj != null){
                        comObj.selectionData = files;
                    }
                }
            }
        }

        // mLastMeasureTime > 0 means a bandwidth measurement is running. Only then is the
        // calculator parked in the CommFragment so the measurement continues after recreation.
        if(mLastMeasureTime > 0 && documentHub != null) {
            // Only the start time goes into the Bundle; the calculator object itself, holding the
            // measurement history, is parked on the CommFragment.
            outState.putLong(DOWNLOAD_PROGRESS_MEASURE, mLastMeasureTime);
            documentHub.getCommObj().setProgressCalcObj(mProgressCalc);
        }

        // Status figures are always saved, even when all zero.
        outState.putLongArray(STATUS, mStatus);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The parked calculator is taken back only if a measurement was running at save time;
        // otherwise the next active update starts a new one.
        if(mLastMeasureTime > 0 && documentHub != null){
            mProgressCalc = documentHub.getCommObj().getProgressCalcObj();
        }else{
            mProgressCalc = null;
        }

        if(documentHub != null) {
            // The server id comes from the arguments; a missing key reads as 0.
            WSContext wSContext = documentHub.getCommObj().getWSContext(getArguments().getInt(ARG_SERVER_ID));
            if (wSContext != null) {
                // This is the byte counter for this server. Without a WSContext for the server id,
                // the fragment's own counter stays, and the measured rate is zero.
                mBytesDownloaded = wSContext.getDownloaded();
            }
        }


        mListView = getView().findViewById(R.id.downloadListView);
        mListView.setHasFixedSize(true);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL_LIST);
        mListView.addItemDecoration(itemDecoration);
        // With no item animator, swapped cursors and status changes redraw rows in place.
        mListView.setItemAnimator(null);
        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));

        boolean editMode = false;
        Set<Long> files = null;

        CommFragment commFragment = ((MainActivity)getActivity()).getCommObj();

        // A restored selection comes from the Bundle array when present, otherwise from the
        // CommFragment, where it may still be null.
        if(savedInstanceState != null) {
            editMode = savedInstanceState.getBoolean(DOWNLOAD_EDIT_MODE);
            long[] data = savedInstanceState.getLongArray(DOWNLOAD_SELFILES);
            if (data != null) {
                files = Collections.synchronizedSet(new HashSet<>());
                for (long id : data) {
                    files.add(id);
                }
            }else{
                files = commFragment.selectionData;
            }
        }else{
            // A fresh start drops any selection left on the CommFragment by an earlier instance.
            commFragment.selectionData = null;
        }


        // An adapter already attached to the list is reused rather than replaced.
        mAdapter = (DownloadAdapter) mListView.getAdapter();

        Bundle arguments = getArguments();

        if (mAdapter == null) {
            // The adapter starts with no cursor; onLoadFinished supplies the data.
            mAdapter = new DownloadAdapter(this.getActivity(), arguments.getInt(ARG_SERVER_ID), null, 0, editMode, files, mShowPath, mMode);
            mListView.setAdapter(mAdapter);
        }

        // Set on each activity creation so the adapter always holds the current host.
        mAdapter.setDocumentHub(documentHub);

        if(mMode == MODE_DOWNLOAD){
            getActivity().setTitle(R.string.download_title);
        }else{
            getActivity().setTitle(R.string.favorites_title);
        }

        mDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());

        // When the filter bar exists, its current text becomes the initial filter of the download
        // loader. In edit mode the bar and its cancel button are disabled so the selection's rows
        // cannot change.
        String filter = null;
        if(mShowFilter){
            EditText filterView = getView().findViewById(R.id.filterEditText);
            ImageButton btn = getView().findViewById(R.id.filterCancelButton);
            if(filterView != null){
                filter = filterView.getText().toString();
                if(mAdapter.isEditMode()){
                    filterView.setEnabled(false);
                    btn.setEnabled(false);
                }
            }
        }

        // loader ids: 2 = server status, 3 = download progress, 4 = sharepoints
        getLoaderManager().initLoader(mLoaderId, createLoaderArgs(filter), this);
        getLoaderManager().initLoader(2, null, this);
        getLoaderManager().initLoader(3, null, this);
        getLoaderManager().initLoader(4, null, this);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_downloads, menu);

        MenuItem item = menu.findItem(R.id.action_home);
        item.getIcon().setAlpha(getResources().getInteger(R.integer.active_alpha_light_bg));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemClicked = true;

        int itemId = item.getItemId();
        // Actions that call into the host do nothing while detached.
        if(itemId == R.id.action_pause){
            if(isAttached()) {
                documentHub.getCommObj().stopSync(getArguments().getInt(ARG_SERVER_ID));
            }
        }else if(itemId == R.id.action_sync){
            if(isAttached()){
                documentHub.getCommObj().sync(getArguments().getInt(ARG_SERVER_ID));
            }
        }else if(itemId == R.id.action_view_as_grid){
            if(isAttached()){
                documentHub.onToggleViewDownloads(getArguments().getInt(ARG_SERVER_ID),
                        getArguments().getString(ARG_SERVER_NAME), true, mMode);
            }
        }else if(itemId == R.id.action_filter){
            showFilterView();
        }else if(itemId == R.id.action_path){
            //show the path
            mShowPath = !mShowPath;
            if(mAdapter != null){
                mAdapter.setShowPath(mShowPath);
            }
        }else {
            // Unknown items fall through to the default handling and its return value.
            itemClicked = super.onOptionsItemSelected(item);
        }

        return itemClicked;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.fragment_download, container, false);
        // The filter bar is rebuilt here when the saved state says it was visible.
        if(mShowFilter){
            createFilterView((ViewGroup)contentView);
        }
        // Return the View
        return contentView;
    }

    /**
     * Inserts the filter bar as the first child of the container and re-anchors the list below it.
     * Passing 0 to ALIGN_PARENT_TOP clears that rule, which would otherwise conflict with BELOW.
     */
    protected void createFilterView(ViewGroup container){
        View view = View.inflate(getActivity(), R.layout.fragment_directory_filter, null);
        container.addView(view, 0);

        // Update the layout param
        View listView = container.findViewById(R.id.downloadListView);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
        params.addRule(RelativeLayout.BELOW, view.getId());
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);

        ImageButton imageButton = view.findViewById(R.id.filterCancelButton);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks after detach are ignored.
                if(isAttached()){
                    removeFilter();
                }
            }
        });

        EditText editText = view.findViewById(R.id.filterEditText);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit restarts the download loader, so typing "abc" triggers three reloads,
                // the last with filter "abc".
                if(isAttached()){
                    onFilterUpdated(s.toString());
                }
            }
        });

    }

    protected void showFilterView(){
        View view = getView().findViewById(R.id.filterView);

        // Checking for an existing filterView keeps repeated menu taps from inserting a second
        // bar.
        if(view == null){
            mShowFilter = true;
            ViewGroup container = getView().findViewById(R.id.downloadView);
            createFilterView(container);
        }
    }

    protected Bundle createLoaderArgs(String filter){
        Bundle args = null;
        // Null or empty text yields null arguments, which the loader treats as no filter.
        if(filter != null && !filter.isEmpty()) {
            args = new Bundle();
            args.putString(DOWNLOAD_FILTER, filter);
        }
        return args;
    }

    /**
     * Restarts whichever download loader id is active, 0 or 1, with the new filter.
     */
    protected void onFilterUpdated(String filter){
        //load a new collection based on filter
        getLoaderManager().restartLoader(mLoaderId, createLoaderArgs(filter), this);
    }

    protected void removeFilter(){
        View view = getView().findViewById(R.id.filterView);
        if(view != null){
            // A reload is needed only if the last finished load was filtered; otherwise the list
            // already shows everything.
            if(mFilterTxt != null && !mFilterTxt.isEmpty()){
                onFilterUpdated(null);
            }

            //Remove keyboard
            EditText editText = getView().findViewById(R.id.filterEditText);
            if(editText != null){
                editText.clearFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before the bar is removed, while the EditText still has a
                // window token.
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }

            //Update the layout param
            View listView = getView().findViewById(R.id.downloadListView);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
            // Reverses createFilterView: BELOW is cleared with 0 and the list is pinned to the top
            // again.
            params.addRule(RelativeLayout.BELOW, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

            ViewGroup container = getView().findViewById(R.id.downloadView);
            container.removeView(view);

            mShowFilter = false;
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Bundle arguments = getArguments(); // serverid
        Loader loader = null;

        // 0 = downloads, 1 = all downloads after the first page
        if(id == 0 || id == 1) {
            String filter = null;
            if(args != null){
                filter = args.getString(DOWNLOAD_FILTER);
            }
            loader = new DownloadLoader(this.getActivity(), arguments.getInt(ARG_SERVER_ID), id == 0, filter, mMode);
        }else if(id == 2){
            loader= new ServerLoader(this.getActivity(), arguments.getInt(ARG_SERVER_ID));
        }else if(id == 3){
            loader= new ProgressLoader(this.getActivity(), arguments.getInt(ARG_SERVER_ID));
        }else if(id == 4){
            loader= new SharepointLoader(this.getActivity(), arguments.getInt(ARG_SERVER_ID));
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {

        if(loader.getId() == 0 || loader.getId() == 1){
            FileCursor fcursor = (FileCursor) data;
            DownloadLoader loaderCast = (DownloadLoader)loader;

            // The filter is taken from the loader that actually produced the data, so it reflects
            // what the list shows.
            mFilterTxt = loaderCast.getFilter();
            // Once the full list (id 1) has arrived, the first-page loader is no longer needed and
            // is destroyed.
            if(loader.getId() == 1) {
                if (getLoaderManager().getLoader(0) != null) {
                    getLoaderManager().destroyLoader(0);
                }
            }else if(loaderCast.getId() == 0 && fcursor != null && fcursor.cursor != null &&
                    (fcursor.cursor.getCount() == DownloadLoader.LIMIT || fcursor.isSubset)){
                // first page was full, load the rest
                mLoaderId = 1;
                getLoaderManager().initLoader(mLoaderId, createLoaderArgs(mFilterTxt), this);
            }

            // The cursor and the loader's id list are swapped in together.
            mAdapter.swapCursor(fcursor, loaderCast.ids);
        }
        else if(loader.getId() == 2){
            Cursor c = (Cursor) data;
            // An empty or missing server row leaves the status unchanged.
            if(c == null || !c.moveToFirst()){
                return;
            }

            // A NULL lastsync column clears the stored sync time. The status is then redrawn from
            // the saved figures, so the sync text updates without waiting for progress data.
            mLastSync = c.isNull(c.getColumnIndexOrThrow("lastsync"))
                    ? null : Converter.getDateFromSQLDateTime(Converter.getDateFormatterUTC(), c.getString(c.getColumnIndexOrThrow("lastsync")));

            updateStatus();
        }
        else if(loader.getId() == 3){
            FileCursor fcursor = (FileCursor) data;

            // A null progress result leaves the status line as it is.
            if(fcursor != null){
                updateStatus(
                        fcursor.noOfDownloadedFiles,
                        fcursor.sizeDownloadedFiles,
                        fcursor.sizePausedFiles,
                        fcursor.sizeAllFiles,
                        fcursor.activeDownloads);
            }
        }
        else if(loader.getId() == 4){
            Cursor fcursor = (Cursor) data;
            mAdapter.setSharepoints(fcursor);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Only the list loaders clear the adapter's cursor; the other loaders' data has nothing to
        // reset.
        if(loader instanceof DownloadLoader){
            mAdapter.swapCursor(null, null);
        }
    }

    /**
     * Replays the last known figures, turning the stored 1 or 0 back into the active flag.
     */
    protected void updateStatus(){
        updateStatus(
                (int)mStatus[0],
                mStatus[1],
                mStatus[2],
                mStatus[3],
                mStatus[4] == 1);

    }

    protected void updateStatus(
            int noOfDownloadedFiles,
            long sizeDownloadedFiles,
            long sizePausedFiles,
            long sizeAllFiles,
            boolean activeDownloads ){

        // Stored before any view access, so saved state keeps the latest figures even when the
        // status view is missing.
        mStatus = new long[]{
                noOfDownloadedFiles,
                sizeDownloadedFiles,
                sizePausedFiles,
                sizeAllFiles,
                activeDownloads ? 1 : 0
        };

        // Percentage is downloaded over total bytes, truncated: 50 of 200 bytes gives 25.
        String downloadStatus = String.format(
                getResources().getString(R.string.download_status_files),
                noOfDownloadedFiles,
                mFileSizeFormatter.getSizeStr(sizeDownloadedFiles),
                (int)((float) sizeDownloadedFiles / (float) sizeAllFiles * 100));

        TextView textView = getView().findViewById(R.id.downloadStatusTextView);
        if(textView == null){
            return;
        }

        // Favorites show only the last sync time, or nothing when it is unknown.
        if(mMode == MODE_FAVORITES){
            textView.setText(mLastSync != null ? String.format(getResources().getString(R.string.download_status_sync), mDateFormat.format(mLastSync)) : "");
            return;
        }

        if(!activeDownloads){
            // The file summary is left out when nothing has been downloaded. trim removes the
            // joining space when either part is empty. Ending the downloads also ends the
            // measurement.
            String status = ((noOfDownloadedFiles == 0 && sizeDownloadedFiles == 0 ?  "" : downloadStatus)
                    + " " + (mLastSync != null ?
                    String.format(getResources().getString(R.string.download_status_sync), mDateFormat.format(mLastSync)) : ""))
                    .trim();
            textView.setText(status);


            mProgressCalc = null;
            mLastMeasureTime = 0;
        }else{

            // First active update: a new calculator starts and the counter is zeroed, so the rate
            // counts only bytes from now on.
            if(mProgressCalc == null){
                mProgressCalc = new ProgressCalculationLR();
                mLastMeasureTime = 0;
                mBytesDownloaded.set(0);
            }

            long time = ProgressCalculationLR.now();

            // The text is refreshed at most once per 1000 ms. mLastMeasureTime holds the
            // time of the last measurement.
            if(time - mLastMeasureTime >= 1000){

                double bytesPerSec = mProgressCalc.getBandwidth(mBytesDownloaded.get(), time);
                mLastMeasureTime = time;
                String bandwidth = "";
                if(bytesPerSec >= 1){
                    // Remaining bytes exclude paused and finished ones. For example, 3,000,000
                    // bytes left at 500,000 bytes/s gives 6 seconds for Converter.remain.
                    double remainingSize = sizeAllFiles - sizePausedFiles - sizeDownloadedFiles;
                    bandwidth = mFileSizeFormatter.getSizeStr((long)bytesPerSec)+ "/s, (";
                    int secs = (int)(remainingSize / bytesPerSec);

                    bandwidth += Converter.remain(secs) + ")";
                }else{
                    // Below 1 byte/s, the preparing text is shown for the first 2000 ms of the
                    // measurement, then a zero rate with an unknown remaining time.
                    bandwidth = (time - mProgressCalc.getStartTime()) >= 2000
                            ? "0 byte/s - (?)" : getResources().getString(R.string.download_status_preparing);
                }

                textView.setText(downloadStatus + bandwidth);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){

        // Request code 1 is the storage permission. Once it is granted, the adapter performs its
        // pending copy to the public directory; otherwise a short message explains the refusal.
        if(requestCode == 1){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(mAdapter != null){
                    mAdapter.copyToPublicDir();
                }
            }else{
                String txt = getString(R.string.errormsag_permission_storage);
                Messages.displayMsgCenterShort(getActivity(), txt, false);
            }
        }

    }

    /**
     * True only while a DocumentHub host is attached.
     */
    protected boolean isAttached(){
        return this.documentHub != null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Before Android M the platform calls only this overload. From M on, both overloads are
        // called, and only the Context one acts, so the host is set once.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            onAttachToContext(activity);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    protected void onAttachToContext(Context context){
        // A host that is not a DocumentHub leaves documentHub null, so host actions stay disabled.
        if(context instanceof  DocumentHub){
            documentHub = (DocumentHub) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if(mAdapter != null){
            // The adapter's reference is cleared too, so neither keeps the detached activity.
            mAdapter.setDocumentHub(null);
        }

        documentHub = null;
    }

    @Override
    public void onDeleteFiles() {
        if(mAdapter != null){
            mAdapter.closeActionMode();
        }
    }
}
