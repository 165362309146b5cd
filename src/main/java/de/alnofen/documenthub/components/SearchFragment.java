/*
 * Runs a search within one sharepoint, identified by the SERVER_ID and SHAREPOINT_ID arguments.
 * Submitting text in the SearchView calls submitQuery, which asks the host's CommFragment to
 * search from a hit offset. Results arrive through SearchResultLoader (loader id 0) and are
 * swapped into SearchResultAdapter; onLoadFinished then refreshes the status line and the enabled
 * state of the "more" menu item. The query string, the submitted flag, the edit mode and the
 * selected file ids are kept across recreation via instance state. documentHub is set while the
 * fragment is attached, and submitQuery does nothing without it.
 */
package de.alnofen.documenthub.components;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.components.data.CommFragment;
import de.alnofen.documenthub.components.data.DividerItemDecoration;
import de.alnofen.documenthub.components.data.SearchResultAdapter;
import de.alnofen.documenthub.components.data.SearchResultLoader;
import de.alnofen.documenthub.util.Messages;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SearchFragment extends Fragment implements LoaderManager.LoaderCallbacks<SearchResultLoader.Result> {
    private static final String TAG = SearchFragment.class.getSimpleName();
		
	private static final String QUERY_SUBMITTED = "QUERY_SUBMITTED"; // search result has been loaded, i.e. search executed
	private static final String QUERY = "QUERY"; // last search string
	/**
	 * Bundle keys for the adapter's edit mode and its selected file ids, written only while edit
	 * mode is on.
	 */
	private static final String SEARCH_EDIT_MODE = "SEARCH_EDIT_MODE";
	private static final String SEARCH_SELFILES = "SEARCH_SELFILES";	

	private SearchView mSearchView;
	private RecyclerView mListView;
	private TextView mStatusText;
	private boolean mQuerySubmitted; // search result loaded because of search with query
	private SearchResultAdapter mAdapter;
	private String mSearchString; 
	
	/**
	 * Host activity, set in onAttachToContext and cleared in onDetach; isAttached tests it.
	 */
	private DocumentHub documentHub;


	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			// restore last search query
			mSearchString = savedInstanceState.getString(QUERY);
			// getBoolean yields false when the key is absent, which matches onSaveInstanceState
			// storing the flag only when it is true.
			mQuerySubmitted = savedInstanceState.getBoolean(QUERY_SUBMITTED);
		} else {
			mSearchString = null;
			mQuerySubmitted = false;
		}
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_search, container, false);
        
        // set search view:   	
    	mSearchView = (SearchView)view.findViewById(R.id.spotlightSearchView);
    	if (mSearchView != null) {
    		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
    			
    			@Override
    			public boolean onQueryTextSubmit(String query) {
    				mSearchString = query; 
    				submitQuery(query, false);
    				mSearchView.clearFocus(); 
    				return true;  // we have handled search (take action on our own)
    			}
    			
    			@Override
    			public boolean onQueryTextChange(String newText) {
    				// Returning false leaves text changes to the SearchView's default handling, so
    				// a search starts only on submit.
    				return false;
    			}
    		});
		}
    	
    	if (view != null)
    		mStatusText = (TextView)view.findViewById(R.id.searchStatusTextView);
    	else
    		mStatusText = null;
    	
    	// Uses loader id 0 with no arguments; onCreateLoader reads the ids from the fragment
    	// arguments instead.
    	getLoaderManager().initLoader(0, null, this);    		   	
    	
		return view;
    }

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mListView = (RecyclerView) getView().findViewById(R.id.searchResultListView);

        // Set the adapter
        mListView.setHasFixedSize(true);
        final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL_LIST);
        mListView.addItemDecoration(dividerItemDecoration);
        mListView.setItemAnimator(null);

        final LinearLayoutManager mgr = new LinearLayoutManager(getActivity());
        mListView.setLayoutManager(mgr);

        boolean editMode = false;
        Set<Long> selectedFiles = null;
        // Casts the host to MainActivity to reach the shared CommFragment.
        final CommFragment commObj = ((MainActivity)getActivity()).getCommObj();
        
        if (savedInstanceState!=null) {
			editMode = savedInstanceState.getBoolean(SEARCH_EDIT_MODE);

			// When no id array was saved (no selection, or edit mode was off), the selection held
			// in commObj.selectionData is used instead.
			final long[] selFiles = savedInstanceState.getLongArray(SEARCH_SELFILES);
			if (selFiles != null) {
				Set<Long> ids = Collections.synchronizedSet(new HashSet<Long>());
				for (long id: selFiles) {
					ids.add(Long.valueOf(id));
				}
				selectedFiles = ids;
			} else {
				selectedFiles = commObj.selectionData;
			}
		} else {
			// A fresh start clears any selection left in the shared CommFragment.
			commObj.selectionData = null;
		}

        // The adapter is built only if the RecyclerView has none; it starts with no cursor and
        // uses the restored edit mode and selection.
        mAdapter = (SearchResultAdapter)mListView.getAdapter();
        Bundle args = getArguments();
        if (mAdapter == null) {
        	mAdapter = new SearchResultAdapter(getActivity(),
        										args.getInt("SERVER_ID"),
        										args.getInt("SHAREPOINT_ID"),
        										args.getInt("SHARE_RIGHTS"),
        										null, 0, editMode, selectedFiles);
        	mListView.setAdapter(mAdapter);
        }
        mAdapter.setDocumentHub(documentHub);

		if (editMode)
			mAdapter.enableSearchView(mSearchView, false);

        // Indicate that this fragment would like to influence the set of actions in the action bar.
        getActivity().setTitle(R.string.spotlight_search_title);
        setHasOptionsMenu(true);
    }
	
	/**
	 * Sends a search for query, or continues the previous one when more is true. A null, empty or
	 * whitespace-only query, or a detached fragment, results in no search. A new search empties
	 * the adapter and status text first. With more, the offset is the current item count only if a
	 * query was already submitted and the adapter's search status is 1. For example, 50 hits shown
	 * gives lastHitPos 50; otherwise the search restarts at 0.
	 */
	protected void submitQuery(String query, boolean more) {        
		Log.d(TAG, "trigger spotlight search: " + query);
				
		Bundle args = getArguments();
		if (isAttached() && query != null && query.trim().length() > 0) {
			int lastHitPos = 0; // 0 => searches from beginning
			if (!more) {
				if (mAdapter != null) {
					mAdapter.swapCursor(null, null);
					updateStatusBar();
				}
			}
			if (more && mQuerySubmitted && mAdapter!= null && mAdapter.getSearchStatus()==1) 
				lastHitPos = mAdapter.getItemCount(); // more: continue search where previous search stopped			
			mQuerySubmitted = true;
							
			// Unlike onActivityCreated, this reaches the CommFragment through documentHub, which
			// is non-null here because of isAttached.
			final CommFragment commObj = documentHub.getCommObj();
			
			commObj.search(args.getInt("SERVER_ID"), args.getInt("SHAREPOINT_ID"), args.getString("SHAREPOINT"), query, lastHitPos);
		}
	}
	
	@Override
    public void onSaveInstanceState(Bundle toSave) {
		// save all states to restore this fragments state on orientation change, etc.!				
		if (mAdapter != null && mAdapter.isEditMode()) {
			// Edit mode and the selection are saved only while edit mode is on; an empty selection
			// writes no array, so restoring falls back to commObj.selectionData.
			toSave.putBoolean(SEARCH_EDIT_MODE, mAdapter.isEditMode());
			Set<Long> selFiles = mAdapter.getSelectedFiles();
			if (selFiles != null && !selFiles.isEmpty()) {
				long[] ids = new long[selFiles.size()];
				int pos = 0;
				for (long id: selFiles) {
					ids[pos] = id;
					pos++;
				}
				toSave.putLongArray(SEARCH_SELFILES, ids);
			}
		}
		if (mQuerySubmitted)
			toSave.putBoolean(QUERY_SUBMITTED, mQuerySubmitted);
		if (mSearchString != null)
			toSave.putString(QUERY, mSearchString);		
		
		super.onSaveInstanceState(toSave);
	}
   
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_search, menu);
		
		menu.findItem(R.id.action_home).getIcon().setAlpha(getResources().getInteger(R.integer.active_alpha_light_bg));
	}    
	
	@Override 
	public void onPrepareOptionsMenu(Menu menu) {
		// The "more" item is enabled only after a submitted query whose adapter search status is
		// 1, the same condition submitQuery uses to continue from the last hit.
		MenuItem moreItem = menu.findItem(R.id.action_more);
		if (moreItem!=null) {
			moreItem.setEnabled((mQuerySubmitted && 
					             mAdapter != null && 
					             mAdapter.getSearchStatus()==1));
			Log.d(TAG, "mQuerySubmitted: "+mQuerySubmitted+" mAdapter.getSearchStatus(): "+mAdapter.getSearchStatus());
		}
	}
    
	/**
     * Respond to a menu option being selected.
     *
     * @param item The menu item that was selected.
     *
     * @return true if the item was handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        switch (item.getItemId()) {
        	case R.id.action_more:
        		// Re-sends the last submitted string with more=true; when mSearchString is null,
        		// submitQuery ignores it.
        		submitQuery(mSearchString, true); // search from last hit!
        		return true;
        }
        // Handle all other action bar items...
        return super.onOptionsItemSelected(item);        
    }
    
	protected boolean isAttached() {
    	return documentHub != null;
    }
	
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	// onAttach(Context) exists only from API 23, so older releases attach through this
    	// overload instead; the check prevents attaching twice on newer ones.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
    		onAttachToContext(activity);
    	}
    }
    
    @Override
    public void onAttach(Context context) {
    	super.onAttach(context);
    	onAttachToContext(context);
    }
    
    /**
     * documentHub is set only when the host implements DocumentHub; otherwise it stays null and
     * searches are ignored.
     */
    protected void onAttachToContext(Context context) {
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
	public Loader onCreateLoader (int id, Bundle args) {
		Bundle ownArgs = getArguments();
		return new SearchResultLoader(getActivity(), ownArgs.getInt("SERVER_ID"), ownArgs.getInt("SHAREPOINT_ID"));
	}

	@Override
	public void onLoadFinished(Loader<SearchResultLoader.Result> loader, SearchResultLoader.Result result) {
		SearchResultLoader searchLoader = (SearchResultLoader)loader;
		// The loader's ids are handed to the adapter together with the result.
		mAdapter.swapCursor(result, searchLoader.ids);
		// For a null result the adapter is still cleared, but the status line and menu keep their
		// previous state.
		if(result != null) {
			updateStatusBar();
			// invalidate menu to dis/enable "more" option:
			if (mQuerySubmitted)
				getActivity().invalidateOptionsMenu();
		}
	}

	/**
	 * Shows the hit count: 1 item uses the singular spotlight_item string, more items use
	 * spotlight_items formatted with the count, and 0 items or no adapter clears the text.
	 */
	protected void updateStatusBar() {
		if (mStatusText != null) {
			if (mAdapter != null && mAdapter.getItemCount() > 0) {
				String strItems;
				if (mAdapter.getItemCount() == 1)
					strItems = getString(R.string.spotlight_item);
				else
					strItems = getString(R.string.spotlight_items, Integer.valueOf(mAdapter.getItemCount()));
				mStatusText.setText(strItems);
			} else 
				mStatusText.setText(null);
		}
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Request code 1 is the only one handled: a granted first permission lets the adapter
            // copy to the public directory, while an empty or denied result shows a short message.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	if (mAdapter != null)
                		mAdapter.copyToPublicDir();
                		// now we can use ExternalStorage

                } else {
                    // permission denied
                	String message = getString(R.string.errormsag_permission_storage);
                	Messages.displayMsgCenterShort(getActivity(), message, false);
                }
                return;
            }
        }
    }

	@Override
	public void onLoaderReset (Loader loader) {
		// Drops the cursor so that the adapter keeps no data from a loader that is being reset.
		mAdapter.swapCursor(null, null);		
	}
				
}
