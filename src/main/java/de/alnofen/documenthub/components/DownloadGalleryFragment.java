/*
 * Shows the downloaded or favorite files of one server as a zoomable grid of preview images, fed
 * by loaders. onCreate works out one column width per zoom level, onActivityCreated builds the
 * grid, restores any edit-mode selection and starts the file loader and the loader with id 4, and
 * onLoadFinished hands their cursors to the adapter. Zooming and filtering restart the file
 * loader, because the loader takes the image width and the filter text as inputs. The attached
 * DocumentHub host links to CommFragment for sync, preview requests and gallery mode changes; it
 * is null after onDetach, so callbacks check isAttached first. mRequestedPreviews is shared with
 * the adapter and kept across recreation through the saved state.
 */
package de.alnofen.documenthub.components;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.components.data.CommFragment;
import de.alnofen.documenthub.components.data.DownloadGalleryAdapter;
import de.alnofen.documenthub.components.data.DownloadLoader;
import de.alnofen.documenthub.components.data.FileCursor;
import de.alnofen.documenthub.components.data.PreviewExecutor;
import de.alnofen.documenthub.components.data.SharepointLoader;
import de.alnofen.documenthub.net.PreviewRequest;
import de.alnofen.documenthub.util.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Loader callbacks use raw types, so each result is cast according to the loader id it came from.
 */
public class DownloadGalleryFragment extends Fragment implements LoaderManager.LoaderCallbacks, DeleteFileDialog.Callback, DownloadGalleryAdapter.PreviewImageAction {

	/**
	 * Argument keys; the mode argument is read under the literal key "ARG_MODE" instead of a
	 * constant.
	 */
	public static final String ARG_SERVER_ID = "SERVER_ID";
	public static final String ARG_SERVER_NAME = "ARG_SERVER_NAME";
	public static final String ARG_GALLERY_MODE = "ARG_GALLERY_MODE";

	private static final String DOWNLOAD_EDIT_MODE = "DOWNLOAD_EDIT_MODE";
	private static final String DOWNLOAD_SELFILES = "DOWNLOAD_SELFILES";
	private static final String DOWNLOAD_FILTER = "DOWNLOAD_FILTER";
	/**
	 * Saves which file loader, 0 or 1, is active, so a recreated fragment reconnects to the same
	 * one.
	 */
	private static final String DOWNLOAD_LOADER_ID = "DOWNLOAD_LOADER_ID";
	private static final String PREVIEWS_REQUESTED = "PREVIEWS_REQUESTED";
	private static final String GALLERY_MODE = "GALLERY_MODE";

	private RecyclerView mListView;
	private boolean mShowFilter;
	private String mFilterTxt;
	/**
	 * Starts at 0 and switches to 1 once the first result looks incomplete; see onLoadFinished.
	 */
	private int mLoaderId;
	private DownloadGalleryAdapter mAdapter;
	/**
	 * Index into mZoomResList, where index i holds the width for i + 1 columns, so higher values
	 * mean more and narrower columns.
	 */
	private int mGalleryMode;
	/**
	 * Column widths in pixels for one to five columns, ending before the first width below the
	 * minimum; never empty after onCreate.
	 */
	private ArrayList<Integer> mZoomResList;
	/**
	 * Only built in multi-window mode, from the full display size; null otherwise.
	 */
	private ArrayList<Integer> mZoomResFullScreenList;
	private float mDens;
	/**
	 * Keys have the form fileId + "_" + width, matching the keys removed in the scroll listener.
	 */
	public HashSet<String> mRequestedPreviews;
	private DocumentHub documentHub;
	private int mMode;

	private final String TAG = DownloadGalleryFragment.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mRequestedPreviews = new HashSet<>();
		// mFilterTxt is not restored here; onLoadFinished sets it again from the loader.
		if(savedInstanceState != null) {
			mShowFilter = savedInstanceState.getBoolean(DOWNLOAD_FILTER);
			mLoaderId = savedInstanceState.getInt(DOWNLOAD_LOADER_ID);
			mGalleryMode = savedInstanceState.getInt(GALLERY_MODE);
			ArrayList<String> savedRequestedPreviews = savedInstanceState.getStringArrayList(PREVIEWS_REQUESTED);
			if(savedRequestedPreviews != null){
				mRequestedPreviews = new HashSet<>(savedRequestedPreviews);
			}
		} else {
			// Arguments must be present; with no saved state the zoom level comes from them,
			// defaulting to the widest column.
			mGalleryMode = this.getArguments().getInt(ARG_GALLERY_MODE, 0);
			mShowFilter = false;
			mFilterTxt = null;
			mLoaderId = 0;
		}
		// Read on every create, also after a restore, because it is not part of the saved state.
		mMode = this.getArguments().getInt("ARG_MODE", 0);
		mDens = this.getResources().getDisplayMetrics().density;
		int smallestDp = this.getResources().getConfiguration().smallestScreenWidthDp;
		int minColWidth = (int) this.getResources().getDimension(R.dimen.gallery_grid_min_colwidth);
		mZoomResList = new ArrayList<>();
		mZoomResFullScreenList = null;
		// If the smallest width is undefined, a single zoom level with the minimum column width is
		// used.
		if(smallestDp != Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED) {

			int widthDp = smallestDp;
			// In multi-window mode the current window width is used instead of the device's
			// smallest width, since the window can be narrower.
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M && getActivity().isInMultiWindowMode()) {
				widthDp = this.getResources().getConfiguration().screenWidthDp;
			}
			int width = (int) (widthDp * mDens);
			int horizMargins = (int) (this.getResources().getDimension(R.dimen.activity_horizontal_margin) * 2.0F);
			int horizSpacing = (int) this.getResources().getDimension(R.dimen.gallery_grid_horizontal_spacing);
			int workingWidth = width - horizMargins;
			int colWidth;
			// Example: working width 1000, spacing 20, minimum 200 gives 1000, 490, 320, 235, then
			// (1000 - 80) / 5 = 184 breaks the loop, so four zoom levels exist.
			for (int colCount = 1; colCount <= 5; colCount++) {
				colWidth = (workingWidth - (colCount - 1) * horizSpacing) / colCount;
				if (colWidth < minColWidth) {
					break;
				}
				mZoomResList.add(colWidth);
			}
			// Builds a second list the same way, but from the smaller side of the real display,
			// which getImageWidth prefers so preview sizes match those of a full-screen window.
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M && getActivity().isInMultiWindowMode()) {
				DisplayMetrics displayMetrics = new DisplayMetrics();
				WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getRealMetrics(displayMetrics);
				// Dividing by density and truncating to whole dp before multiplying back rounds
				// the pixel width down.
				int dp = (int) Math.min(displayMetrics.heightPixels / displayMetrics.density, displayMetrics.widthPixels / displayMetrics.density);
				int pixelFS = (int) (dp * displayMetrics.density);
				mZoomResFullScreenList = new ArrayList<>();

				int workingWidthFS = pixelFS - horizMargins;
				for (int colCount = 1; colCount <= 5; colCount++) {
					colWidth = (workingWidthFS - (colCount - 1) * horizSpacing) / colCount;
					if (colWidth < minColWidth) {
						break;
					}
					mZoomResFullScreenList.add(colWidth);
				}

			}
		} else {
			mZoomResList.add(minColWidth);
		}
		// A saved or passed zoom level can exceed the levels this screen allows, so it is clamped
		// to the last one; the host is told only if attached, which onAttach normally ensures
		// before onCreate.
		if(mGalleryMode >= mZoomResList.size()){
			mGalleryMode = mZoomResList.size() - 1;
			if(isAttached()) {
				documentHub.onGalleryModeChanged(mGalleryMode);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(DOWNLOAD_LOADER_ID, mLoaderId);
		// Stored only when true, since getBoolean returns false for a missing key.
		if(mShowFilter) {
			outState.putBoolean(DOWNLOAD_FILTER, mShowFilter);
		}
		if(this.mAdapter != null && this.mAdapter.isEditMode()){
			outState.putBoolean(DOWNLOAD_EDIT_MODE, this.mAdapter.isEditMode());
			Set<Long> selection = this.mAdapter.getSelectedFiles();
			if(selection != null && !selection.isEmpty()) {
				// Small selections go into the bundle as an id array; larger ones are parked in
				// CommFragment.selectionData, which onActivityCreated reads when the array is
				// absent, keeping the bundle small.
				if (selection.size() <= CommFragment.SAVE_STATE_MAX_ENTRIES ) {
					long[] selListIds = new long[selection.size()];
					int idx = 0;
					Iterator<Long> iter = selection.iterator();
					while(iter.hasNext()){
						selListIds[idx] = iter.next();
						idx++;
					}
					outState.putLongArray(DOWNLOAD_SELFILES, selListIds);
				} else {
					// Assumes the host is a MainActivity.
					CommFragment comm = ((MainActivity) getActivity()).getCommObj();
					if (comm != null) {
						comm.selectionData = selection;
					}
				}
			}
		}
		outState.putInt(GALLERY_MODE, mGalleryMode);
		// The key set is stored as a list because Bundle has no set type.
		if(mRequestedPreviews.size() > 0) {
			outState.putStringArrayList(PREVIEWS_REQUESTED, new ArrayList<>(mRequestedPreviews));
		}
		super.onSaveInstanceState(outState);
	}


	/**
	 * Counts how many columns of the current zoom width fit into the screen width minus margins.
	 * Example: 1080 px minus 64 px margins leaves 1016; with width 490 that is 2 columns, and 2 *
	 * 490 + 1 * 32 = 1012 fits, so 2 is returned.
	 */
	protected int getSpanCount() {
		int width = (int) (this.getResources().getConfiguration().screenWidthDp * mDens);
		int workingWidth = width - (int) (this.getResources().getDimension(R.dimen.activity_horizontal_margin) * 2.0F);
		int colCount = workingWidth / mZoomResList.get(mGalleryMode);
		float spacingCount = colCount - 1;
		// Drops a column while the columns plus the gaps between them are wider than the working
		// width.
		while (colCount * mZoomResList.get(mGalleryMode) + (int) (spacingCount * this.getResources().getDimension(R.dimen.activity_horizontal_margin)) > workingWidth) {
			colCount--;
			spacingCount = colCount - 1;
		}
		return colCount;
	}

	// Fragment Overrides
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), getSpanCount());
		final int vertSpacing = (int) this.getResources().getDimension(R.dimen.gallery_grid_vertical_spacing);
		final int horizSpacing = (int) this.getResources().getDimension(R.dimen.gallery_grid_horizontal_spacing);
		// Header rows get no side insets; items get half the spacing on each side, so two
		// neighbours are a full spacing apart.
		RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view,
									   RecyclerView parent, RecyclerView.State state) {
				outRect.top = 0;
				outRect.bottom = vertSpacing;
				int position = parent.getChildAdapterPosition(view);
				if(mAdapter != null && mAdapter.isHeader(position)){
					outRect.left = 0;
					outRect.right = 0;
				} else {
					outRect.left = horizSpacing / 2;
					outRect.right = horizSpacing / 2;
				}
			}
		};
		// A header takes a whole row; every other item takes one span.
		gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				return (mAdapter != null && mAdapter.isHeader(position)) ? gridLayoutManager.getSpanCount() : 1;
			}
		});
		mListView = (RecyclerView) getView().findViewById(R.id.downloadListView);
		mListView.setHasFixedSize(true);
		mListView.addItemDecoration(itemDecoration);
		// Without an animator, cursor swaps redraw items directly instead of animating changes.
		mListView.setItemAnimator(null);
		mListView.setLayoutManager(gridLayoutManager);
		// Only downward scrolls with visible children trim the queue, e.g. 9 visible children
		// remove ceil(13.5) = 14 pending requests from the tail.
		mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				int childCount = gridLayoutManager.getChildCount();
				if(!isAttached() || dy <= 0 || childCount <= 0 ){
					return;
				}
				// remove preview requests at the tail of the queue
				int removeFromTail = (int) Math.ceil(childCount * 1.5);
				Set<PreviewRequest.Info> removedPreviews = documentHub.getCommObj().getPreviewExecutorService().removeFromTail(removeFromTail);
				if(removedPreviews != null){
					for(PreviewRequest.Info info : removedPreviews){
						// Removed entries are dropped from mRequestedPreviews, so those previews
						// are no longer marked as requested.
						String key = info.fileId + "_" + info.width;
						mRequestedPreviews.remove(key);
					}
				}

			}
		});
		CommFragment comm = ((MainActivity) getActivity()).getCommObj();
		Set<Long> selection = null;
		boolean editMode = false;
		// On recreation the bundle's id array is preferred, otherwise a large selection is taken
		// from CommFragment; a fresh start clears any selection left there.
		if (savedInstanceState != null) {
			editMode = savedInstanceState.getBoolean(DOWNLOAD_EDIT_MODE);
			long[] selListIds = savedInstanceState.getLongArray(DOWNLOAD_SELFILES);
			if (selListIds != null) {
				// The restored selection is a synchronized set.
				selection = Collections.synchronizedSet(new HashSet<Long>());
				for (long id : selListIds) {
					selection.add(id);
				}
			} else {
				selection = comm.selectionData;
			}
		} else {
			comm.selectionData = null;
		}

		// Set the adapter
		mAdapter = (DownloadGalleryAdapter) mListView.getAdapter();
		Bundle args = this.getArguments();
		if (mAdapter == null) {
			mAdapter = new DownloadGalleryAdapter(getActivity(), args.getInt(ARG_SERVER_ID), null, 0, editMode,
					selection, mRequestedPreviews, getImageWidth(), this, mMode);
			mListView.setAdapter(mAdapter);
		}
		// Set on every call because onDetach clears it on the adapter.
		mAdapter.setDocumentHub(documentHub);
		if(mMode == DownloadFragment.MODE_DOWNLOAD ) {
			this.getActivity().setTitle(R.string.download_title);
		} else {
			this.getActivity().setTitle(R.string.favorites_title);
		}
		String filterString = null;
		// When the filter view was rebuilt in onCreateView, its current text becomes the loader
		// filter, and in edit mode the filter controls are disabled.
		if (mShowFilter) {
			EditText filterEdit = (EditText) getView().findViewById(R.id.filterEditText);
			ImageButton cancelBut = (ImageButton) getView().findViewById(R.id.filterCancelButton);
			if (filterEdit != null) {
				filterString = filterEdit.getText().toString();
				if (mAdapter.isEditMode()) {
					filterEdit.setEnabled(false);
					cancelBut.setEnabled(false);
				}
			}
		}
		// prepare the loader. Either re-connect with an existing one,
		// or start a new one.
		getLoaderManager().initLoader(mLoaderId, createLoaderArgs(filterString), this);
		// Loader 4 loads the sharepoints and needs no arguments.
		getLoaderManager().initLoader(4, null, this);

		// need menu updates
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_downloads_gallery, menu);

		MenuItem homeItem = menu.findItem(R.id.action_home);
		// Both icons get the alpha from a resource integer.
		homeItem.getIcon().setAlpha(getResources().getInteger(R.integer.active_alpha_light_bg));

		MenuItem zoomItem = menu.findItem(R.id.action_zoom);
		zoomItem.getIcon().setAlpha(getResources().getInteger(R.integer.active_alpha_light_bg));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		// Sync and pause need the host; the item still counts as handled when detached.
		if (itemId == R.id.action_pause) {
			if(isAttached()) {
				CommFragment comm = documentHub.getCommObj();
				comm.stopSync(getArguments().getInt(ARG_SERVER_ID));
			}
			handled = true;
		} else if (itemId == R.id.action_sync) {
			if(isAttached() ) {
				CommFragment comm = documentHub.getCommObj();
				comm.sync(getArguments().getInt(ARG_SERVER_ID));
			}
			handled = true;
		} else if (itemId ==R.id.action_view_as_list) {
			if(isAttached()) {
				documentHub.onToggleViewDownloads(getArguments().getInt(ARG_SERVER_ID),
						getArguments().getString(ARG_SERVER_NAME), false, mMode);
			}
			handled = true;

		} else if (itemId ==R.id.action_zoom) {
			onZoomButtonClicked();
			handled = true;

		} else if (itemId == R.id.action_filter) {
			showFilterView();
			handled = true;
		} else if (itemId == R.id.action_refresh){
			Log.d(TAG, "refresh clicked. " );
			mRequestedPreviews.clear();
			Bundle args = this.getArguments();
			PreviewExecutor.deleteDownloadsPreviewCache(this.getActivity(), args.getInt(ARG_SERVER_ID));
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}


	/**
	 * Each press lowers the zoom index, so columns get fewer and wider, and below 0 it wraps to
	 * the last level, e.g. with 4 levels 0 becomes 3. Needs the grid built in onActivityCreated.
	 */
	public void onZoomButtonClicked(){
		this.mGalleryMode--;
		if(this.mGalleryMode < 0){
			this.mGalleryMode = this.mZoomResList.size() - 1;
		}
		if(this.documentHub != null) {
			this.documentHub.onGalleryModeChanged(this.mGalleryMode);
		}
		GridLayoutManager layoutMgr = (GridLayoutManager)  mListView.getLayoutManager();
		layoutMgr.setSpanCount(getSpanCount());
		mAdapter.setWidth(getImageWidth());
		String filterString = null;
		if (mShowFilter) {
			EditText filterEdit = (EditText) getView().findViewById(R.id.filterEditText);
			if (filterEdit != null) {
				filterString = filterEdit.getText().toString();
			}
		}
		// Queued previews were requested at the old width, so the queue is cleared before the
		// loader restarts with the new width and the current filter.
		if (this.documentHub != null) {
			CommFragment comm = this.documentHub.getCommObj();
			comm.clearPreviewsExecutorService();
		}
		this.getLoaderManager().restartLoader(mLoaderId, createLoaderArgs(filterString), this);
	}

	// Fragment Overrides

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The footer toolbar of the shared layout is hidden in the gallery.
		View result = inflater.inflate(R.layout.fragment_download, container, false);
		if (mShowFilter) {
			createFilterView((ViewGroup) result);
		}
		View toolbar = result.findViewById(R.id.downloadFooterBar);
		if(toolbar != null) {
			toolbar.setVisibility(View.GONE);
		}
		return result;
	}

	/**
	 * Inserts the filter bar first and puts the list below it; addRule with 0 removes the top
	 * alignment.
	 */
	protected void createFilterView(ViewGroup parent) {
		View filterView = View.inflate(getActivity(), R.layout.fragment_directory_filter, null);
		parent.addView(filterView, 0);

		RelativeLayout.LayoutParams listParams = (android.widget.RelativeLayout.LayoutParams) parent.findViewById(R.id.downloadListView).getLayoutParams();
		listParams.addRule(RelativeLayout.BELOW, filterView.getId());
		listParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);

		// Setup button listener
		ImageButton imageButton = (ImageButton) filterView.findViewById(R.id.filterCancelButton);
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isAttached()) {
					removeFilter();
				}
			}
		});

		// Setup text watcher
		EditText filterText = (EditText) filterView.findViewById(R.id.filterEditText);
		// Every text change restarts the loader with the new filter.
		filterText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if(isAttached()) {
					onFilterUpdated(s.toString());
				}
			}
		});
	}

	protected void showFilterView() {
		// Checks for an existing filter view so only one is ever added.
		if (getView().findViewById(R.id.filterView) == null) {
			mShowFilter = true;
			createFilterView((ViewGroup) getView().findViewById(R.id.downloadView));
		}
	}

	/**
	 * Null or empty filter text yields a null bundle, which onCreateLoader reads as no filter.
	 */
	protected Bundle createLoaderArgs(String filterString) {
		Bundle result = null;
		if (filterString != null && !filterString.isEmpty()) {
			result = new Bundle();
			result.putString(DOWNLOAD_FILTER, filterString);
		}
		return result;
	}

	protected void onFilterUpdated(String filterString) {
		// Restarts whichever file loader is current, so a switch to loader 1 is kept.
		getLoaderManager().restartLoader(mLoaderId, createLoaderArgs(filterString), this);
	}

	protected void removeFilter() {
		View filterView = getView().findViewById(R.id.filterView);
		if (filterView != null) {
			// The loader is restarted only if the last loaded filter was non-empty, sparing a
			// reload when no filter was applied.
			if (mFilterTxt != null && !mFilterTxt.isEmpty()) {
				onFilterUpdated(null);
			}
			View focusView = getView().findViewById(R.id.filterEditText);
			if (focusView != null) {
				focusView.clearFocus();
				// Focus is cleared and the keyboard hidden before the field is removed.
				InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);

			}
			RelativeLayout.LayoutParams listParams =
					(android.widget.RelativeLayout.LayoutParams) getView().findViewById(R.id.downloadListView).getLayoutParams();
			// Undoes createFilterView: no longer below the filter, aligned to the top again.
			listParams.addRule(RelativeLayout.BELOW, 0);
			listParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			((ViewGroup) (getView().findViewById(R.id.downloadView))).removeView(filterView);

			mShowFilter = false;
		}
	}


	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		Loader loader = null;
		Bundle iArgs = this.getArguments();
		// Ids 0 and 1 both create a DownloadLoader; the flag id == 0 marks the first pass. Id 4
		// creates a SharepointLoader; other ids return null.
		if (id == 0 || id == 1) {
			String filterString = null;
			if (args != null) {
				filterString = args.getString(DOWNLOAD_FILTER);
			}
			loader = new DownloadLoader(getActivity(), iArgs.getInt(ARG_SERVER_ID), id == 0, filterString, getImageWidth(), mMode);
		} else if (id == 4) {
			loader = new SharepointLoader(getActivity(), iArgs.getInt(ARG_SERVER_ID));
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader loader, Object result) {
		// Both file loaders pass their cursor to the adapter, so a first partial result is shown
		// at once.
		if (loader.getId() == 0 || loader.getId() == 1) {
			FileCursor fileCursor = (FileCursor) result;

			DownloadLoader dloader = (DownloadLoader) loader;
			// Keeps the filter the loader actually used, which removeFilter checks.
			mFilterTxt = dloader.getFilter();
			if (loader.getId() == 1) {
				// When loader 1 delivers, loader 0 is no longer needed and is destroyed.
				Loader firstLoader = this.getLoaderManager().getLoader(0);
				if (firstLoader != null) {
					this.getLoaderManager().destroyLoader(0);
				}
			} else if(dloader.getId() == 0) {
				// A count equal to DownloadLoader.LIMIT or a subset flag means the first result
				// may be incomplete, so loader 1 is started; initLoader reuses loader 1 if it
				// already exists.
				if(fileCursor != null && fileCursor.cursor != null && (fileCursor.cursor.getCount() == DownloadLoader.LIMIT || fileCursor.isSubset)){
					mLoaderId = 1;
					this.getLoaderManager().initLoader(mLoaderId, createLoaderArgs(mFilterTxt), this);
				}
			}
			mAdapter.swapCursor(fileCursor, dloader.ids);
		} else if (loader.getId() == 4) {
			mAdapter.setSharepoints((Cursor) result);
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Only download loaders clear the adapter's cursor here.
		if (loader instanceof  DownloadLoader) {
			if (loader.getId() == 0 || loader.getId() == 1) {
				mAdapter.swapCursor(null, null);
			} else if (loader.getId() == 4) {
				mAdapter.setSharepoints(null);

			}
		}
	}

	/**
	 * Attached means the host implements DocumentHub; other hosts never count as attached.
	 */
	protected boolean isAttached(){
		return documentHub != null ;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 1: on grant the adapter copies to the public directory, otherwise a short
		// message is shown.
		if(requestCode == 1) {
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (mAdapter != null) {
					mAdapter.copyToPublicDir();
				}
			} else {
				String message = getString(R.string.errormsag_permission_storage);
				Messages.displayMsgCenterShort(getActivity(), message, false);
			}
		}

	}

	// lifecycle
	// onAttach(Context) is not called below API 23
	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		// From API 23 both onAttach variants are called, so this guard keeps onAttachToContext
		// from running twice.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			onAttachToContext(activity);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		onAttachToContext(context);
	}

	protected void onAttachToContext(Context context) {
		// A host that is not a DocumentHub leaves the field null.
		if (context instanceof DocumentHub) {
			this.documentHub = (DocumentHub) context;
		}

	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The adapter drops its host reference too, so neither keeps the detached activity.
		if (mAdapter != null) {
			mAdapter.setDocumentHub(null);
		}
		documentHub = null;
	}


	@Override
	public void onDeleteFiles() {

		// Closes the adapter's action mode after files are deleted.
		if(mAdapter != null) {
			mAdapter.closeActionMode();
		}

	}

	@Override
	public void previewImageAction(long fileId, int width, int ts, String path, String name) {
		Bundle args = this.getArguments();
		// Joins path and name with one slash: "docs" and "a.jpg" give "docs/a.jpg", a null path
		// gives "/a.jpg". The width is passed as both width and height, and a missing server id
		// becomes -1.
		if(path == null){
			path = "";
		}
		if(!path.endsWith("/")){
			path = path + "/";
		}
		path = path + name;
		if(this.documentHub != null) {
			CommFragment comm = this.documentHub.getCommObj();
			comm.updatePreview(args.getInt(ARG_SERVER_ID, -1), fileId, width, width, ts, null, path, true);
		}
	}

	public int getImageWidth(){
		int width;
		// The full-screen width is used when that list exists and has the current index; otherwise
		// the width for the current window.
		if(mZoomResFullScreenList != null && mGalleryMode < mZoomResFullScreenList.size() ){
			width = mZoomResFullScreenList.get(mGalleryMode);
		} else {
			width = mZoomResList.get(mGalleryMode);
		}
		return width;
	}
}
