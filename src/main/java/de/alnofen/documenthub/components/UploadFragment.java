/*
 * Lists the uploads of one server, whose id comes from the fragment arguments, in a RecyclerView
 * fed by UploadLoader through the LoaderManager. Loading runs in two stages: loader 0 fetches a
 * partial result, and when that result looks truncated the fragment switches to loader 1 for the
 * full set. Loader 0 is destroyed once loader 1 delivers. The current loader id, the edit mode and
 * the selected file ids survive recreation: small selections go into the saved bundle and larger
 * ones into the activity's CommFragment. The host must be a MainActivity, and if it is also a
 * DocumentHub it is handed on to the adapter.
 */
package de.alnofen.documenthub.components;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.components.data.CommFragment;
import de.alnofen.documenthub.components.data.DividerItemDecoration;
import de.alnofen.documenthub.components.data.FileCursor;
import de.alnofen.documenthub.components.data.UploadAdapter;
import de.alnofen.documenthub.components.data.UploadLoader;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class UploadFragment extends Fragment implements LoaderManager.LoaderCallbacks, DeleteFileDialog.Callback {

    /**
     * Argument key for the server id, which is read by both the adapter and each loader.
     */
    public static final String ARG_SERVER_ID = "SERVER_ID";

    private static final String TAG = UploadFragment.class.getSimpleName();
    private static final String UPLOAD_LOADER_ID = "UPLOAD_LOADER_ID";
    private static final String UPLOAD_EDIT_MODE = "UPLOAD_EDIT_MODE";
    private static final String UPLOAD_SELFILES = "UPLOAD_SELFILES";

    private RecyclerView mListView;
    private UploadAdapter mAdapter;

    private DocumentHub documentHub;

    /**
     * 0 while the partial loader runs and 1 after the switch to the full load; saving it lets a
     * recreated fragment restart the same stage.
     */
    private int mLoaderId;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh creation always starts with the partial loader 0.
        if (savedInstanceState != null) {
            mLoaderId = savedInstanceState.getInt(UPLOAD_LOADER_ID);
        } else {
            mLoaderId = 0;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(UPLOAD_LOADER_ID, mLoaderId);

        // Nothing about editing is written outside edit mode, so on restore getBoolean falls back
        // to false and no selection array is found.
        if (mAdapter != null && mAdapter.isEditMode()) {
            outState.putBoolean(UPLOAD_EDIT_MODE, mAdapter.isEditMode());

            // store selected files to outState bundle.
            // saved instance state bundle is limited to 1MB, but it is assumed that there will be only a few documents selected
            // normal case is to select only a few files; otherwise move data to commObj
            Set<Long> selData = mAdapter.getSelectedFiles();
            if ((selData != null) && !selData.isEmpty()) {
                // A selection within SAVE_STATE_MAX_ENTRIES is copied into a long array in the
                // bundle; a larger one is handed to CommFragment by reference instead.
                if (selData.size() <= CommFragment.SAVE_STATE_MAX_ENTRIES) {
                    long[] selFiles = new long[selData.size()];
                    int i = 0;
                    for (Long fileId : selData) {
                        selFiles[i++] = fileId;
                    }
                    outState.putLongArray(UPLOAD_SELFILES, selFiles);

                } else {
                    // Casts the host to MainActivity; if it has no CommFragment, a large selection
                    // is not kept.
                    CommFragment commFrag = ((MainActivity)getActivity()).getCommObj();
                    if (commFrag != null) {
                        commFrag.selectionData = selData;
                    }
                }
            }
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The view exists here because onCreateView already inflated fragment_upload.
        View v = getView();
        mListView = (RecyclerView) v.findViewById(R.id.uploadListView);
        mListView.setHasFixedSize(true);

        DividerItemDecoration decor = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL_LIST);
        mListView.addItemDecoration(decor);
        mListView.setItemAnimator(null);

        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));

        Set<Long> selectedIds = null;
        boolean editMode = false;

        CommFragment commFrag = ((MainActivity)getActivity()).getCommObj();
        if (savedInstanceState != null) {
            editMode = savedInstanceState.getBoolean(UPLOAD_EDIT_MODE);
            long[] selData = savedInstanceState.getLongArray(UPLOAD_SELFILES);
            if (selData != null) {
                selectedIds = Collections.synchronizedSet(new HashSet<Long>());
                for (long id: selData) {
                    selectedIds.add(id);
                }
            } else {
                // With no array in the bundle, the selection is whatever CommFragment kept, which
                // may be null.
                selectedIds = commFrag.selectionData;
            }
        } else {
            // A fresh start clears any selection left in CommFragment by an earlier instance.
            commFrag.selectionData = null;
        }

        // A new adapter is built only when the list has none yet; it starts without a cursor until
        // the loader delivers.
        mAdapter = (UploadAdapter) mListView.getAdapter();
        Bundle args = getArguments();

        if (mAdapter == null) {
            mAdapter = new UploadAdapter(getActivity(), args.getInt(ARG_SERVER_ID), null, 0, editMode, selectedIds);
            mListView.setAdapter(mAdapter);
        }
        mAdapter.setDocumentHub(documentHub);

        getActivity().setTitle(R.string.upload_title);

        // initLoader reattaches to a running loader with this id, or calls onCreateLoader to make
        // one.
        getLoaderManager().initLoader(mLoaderId, null, this);

        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_uploads, menu);

        MenuItem homeItem = menu.findItem(R.id.action_home);
        Drawable icon = homeItem.getIcon();
        icon.setAlpha(getResources().getInteger(R.integer.active_alpha_light_bg)); // make the home icon look active

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_upload, container, false);

        return view;
    }


    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The args parameter is replaced because initLoader is called with null; the server id
        // comes from the fragment arguments.
        args = getArguments();

        // Id 0 builds a partial loader; any other id, here 1, loads the complete set.
        boolean isPartial = (id == 0);
        UploadLoader loader = new UploadLoader(getActivity(), args.getInt(ARG_SERVER_ID), isPartial);

        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {

        FileCursor fileCursor = (FileCursor) data;
        UploadLoader uploadLoader = (UploadLoader) loader;

        // When the full load arrives, the partial loader is no longer needed and is destroyed if
        // it still exists.
        if (loader.getId() == 1) {
            /* we have all data and can go for stopping any partial load */
            Loader loaderTmp = getLoaderManager().getLoader(0);
            if (loaderTmp != null) {
                getLoaderManager().destroyLoader(0);
            }
        } else {
            if (uploadLoader.getId() == 0) {
                if (fileCursor != null) {
                    if (fileCursor.cursor != null) {
                        // A partial result of exactly LIMIT rows, or one flagged as a subset, may
                        // be missing rows, so loader 1 is started. A result with fewer rows is
                        // already complete, and the fragment stays on loader 0.
                        if (fileCursor.cursor.getCount() == UploadLoader.LIMIT || fileCursor.isSubset) {
                            // we already have the max number of items;
                            // start task for load of complete data set; partial load results get destroyed
                            mLoaderId = 1;
                            getLoaderManager().initLoader(mLoaderId, null, this);
                        }
                    }
                }
            }
        }
        // Swap the new cursor in.  (The framework will take care of closing the
        // old cursor once we return.)
        mAdapter.swapCursor(fileCursor, uploadLoader.ids);
    }


    @Override
    public void onLoaderReset(Loader loader) {
        if (loader instanceof UploadLoader) {
            // Drops the cursor and ids so the adapter holds nothing from a reset loader.
            mAdapter.swapCursor(null, null);
        }
    }


    /**
     * True once a host implementing DocumentHub has been attached.
     */
    protected boolean isAttached() {
        return (documentHub != null);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // From API M on, the framework also calls onAttach(Context), so only older versions
        // forward here; without this guard onAttachToContext would run twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //noinspection deprecation
            onAttachToContext(activity);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    protected void onAttachToContext(Context context) {
        // A host that is not a DocumentHub leaves documentHub unset.
        if (context instanceof DocumentHub) {
            documentHub = (DocumentHub)context;
        }
    }

    @Override
    public void onDeleteFiles() {
        if (mAdapter != null) {
            mAdapter.closeActionMode();
        }
    }
}
