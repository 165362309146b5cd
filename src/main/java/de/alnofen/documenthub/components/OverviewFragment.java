/*
 * Lists the sharepoints of one server, chosen by the server id argument, together with local
 * folder entries, and forwards taps to the hosting DocumentHub activity. Two loaders feed it.
 * Loader 0 supplies the sharepoint cursor and its last update time. Loader 1 supplies the server
 * row, whose credential flag sets isValid and shows or hides the warning texts. A refresh asks the
 * activity's communication object to update the sharepoints; the automatic refresh on start is
 * skipped when the last known update is under ten seconds old. The update time survives recreation
 * through the saved state bundle.
 */
package de.alnofen.documenthub.components;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.components.data.OverviewAdapter;
import de.alnofen.documenthub.components.data.ServerLoader;
import de.alnofen.documenthub.components.data.SharepointLoader;
import de.alnofen.documenthub.xml.Server;
import de.alnofen.documenthub.xml.Sharepoint;

import java.util.Date;

public class OverviewFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String ARG_SERVER_ID = "SERVER_ID";
    public static final String ARG_SERVER_NAME = "ARG_SERVER_NAME";
    private static final String SHAREPOINTS_TIMESTAMP = "SHAREPOINTS_TIMESTAMP";

    private final String TAG = OverviewFragment.class.getSimpleName();
    private OverviewAdapter mOvwAdapter;
    /**
     * Time of the last sharepoint update as reported by loader 0; null means unknown, which makes
     * doReload refresh at once.
     */
    private Date mSharepointsTimestamp;
    private DocumentHub documentHub;
    /**
     * Stays false until loader 1 delivers a server row without wrong credentials; while it is
     * false, sharepoint taps are ignored.
     */
    boolean isValid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isValid = false;
        if (savedInstanceState != null) {
            // A saved 0 stands for a missing timestamp, but it is restored as Date(0), so doReload
            // still finds it older than ten seconds and refreshes.
            long time = savedInstanceState.getLong(SHAREPOINTS_TIMESTAMP);
            if (time != 0)  {
                mSharepointsTimestamp = new Date();
                mSharepointsTimestamp.setTime(time);
            } else {
                mSharepointsTimestamp = new Date(time);
            }
        } else {
            mSharepointsTimestamp = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mSharepointsTimestamp != null) {
            outState.putLong(SHAREPOINTS_TIMESTAMP, mSharepointsTimestamp.getTime());
        } else {
            // 0 marks a missing timestamp, matching the read in onCreate.
            outState.putLong(SHAREPOINTS_TIMESTAMP, 0L);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_overview, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_refresh) {
            Log.d(TAG, "refresh clicked. ");
            // Without a server id above zero there is nothing to refresh, yet the menu item is
            // still reported as handled.
            if (getArguments().getInt(ARG_SERVER_ID) > 0) {
                refresh();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Example: an update stored 4000 ms ago is skipped, while one stored 12000 ms ago, or no
     * stored time at all, triggers a refresh.
     */
    private void doReload() {
        // refresh only when the last update is older than 10 seconds
        if (mSharepointsTimestamp == null
                || (new Date()).getTime() - mSharepointsTimestamp.getTime() > 10000L) {
            refresh();
        }
    }

    private void refresh() {
        // documentHub is set in onAttachToContext and cleared in onDetach, so refresh has to be
        // called while the fragment is attached.
        documentHub.getCommObj().updateSharepoints(getArguments().getInt(
                ARG_SERVER_ID));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");
        ListView lv = (ListView) getView().findViewById(R.id.listViewOverview);
        // mOvwAdapter must be set before the loaders deliver, since onLoadFinished and
        // onLoaderReset use it without a null check.
        mOvwAdapter = (OverviewAdapter) lv.getAdapter();
        if (mOvwAdapter == null) {
            mOvwAdapter = new OverviewAdapter(getActivity(), getArguments().getInt(ARG_SERVER_ID));
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
                    final int type = mOvwAdapter.getItemViewType(position);
                    // view types: 1 and 2 are sharepoints, 3 is a local folder
                    if (isValid && (type == OverviewAdapter.VIEWTYPE_ITEM_SHARE || type == OverviewAdapter.VIEWTYPE_ITEM_SHARE_COMMENT)) {
                        Cursor cur = (Cursor) mOvwAdapter.getItem(position);
                        final Sharepoint shp = new Sharepoint(cur);
                        documentHub.onSharepointSelected(shp._id, shp.name, shp.getRights(), false);
                    } else if (type == OverviewAdapter.VIEWTYPE_ITEM_LOCAL_FILES && (isValid || id == OverviewAdapter.LF_RECEIVED)) {
                        documentHub.onLocalFolderSelected(id);
                    }
                }
            });
            lv.setAdapter(mOvwAdapter);
        }
        setHasOptionsMenu(true);
        // Falls back to the app name when no server name argument was given.
        getActivity().setTitle(
                getArguments().getString(ARG_SERVER_NAME,
                        getResources().getString(R.string.app_name)));
        // The loaders and the automatic refresh run only for a server id above zero.
        if (getArguments().getInt(ARG_SERVER_ID) > 0) {
            LoaderManager lm = getLoaderManager();
            // Ids 0 and 1 given here are the ids that onCreateLoader and onLoadFinished branch on.
            lm.initLoader(0, null, this);
            doReload();
            lm.initLoader(1, null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_overview, container, false);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(getClass().getSimpleName(), "Loader created.");
        if (id == 0) {
            return new SharepointLoader(getActivity(), getArguments().getInt(ARG_SERVER_ID));
        } else if (id == 1) {
            return new ServerLoader(getActivity(), getArguments().getInt(ARG_SERVER_ID));
        }
        // Any other id yields null; this class only requests ids 0 and 1.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.d(TAG, "onLoadFinished.");
        if (loader.getId() == 0) {
            SharepointLoader ld = (SharepointLoader) loader;
            // A null update time keeps the previous timestamp instead of clearing it.
            if (ld.getLastUpdated() != null) {
                mSharepointsTimestamp = ld.getLastUpdated();
            }
            mOvwAdapter.changeCursor(data);
        } else if (loader.getId() == 1) {
            // An empty server cursor leaves isValid and the warning views as they were.
            if (data.moveToFirst()) {
                Server server = new Server(data, getActivity());
                View txtView = getView().findViewById(R.id.wrongUserTxt);
                View txtDetailView = getView().findViewById(R.id.wrongUserDetailTxt);
                isValid = !server.wrongUserOrPassword;
                // show/hide different text areas when server credentials are wrong
                if (server.wrongUserOrPassword) {
                    if (txtView != null && txtView.getVisibility() != View.VISIBLE) {
                        txtView.setVisibility(View.VISIBLE);
                    }
                    if (txtDetailView != null && txtDetailView.getVisibility() != View.VISIBLE) {
                        txtDetailView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (txtView != null && txtView.getVisibility() != View.GONE ) {
                        txtView.setVisibility(View.GONE);
                    }
                    if (txtDetailView != null && txtDetailView.getVisibility() != View.GONE ) {
                        txtDetailView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(TAG, "loader reset!");
        if (loader.getId() == 0) {
            // Only the sharepoint cursor is held by the adapter, so only loader 0 needs its data
            // dropped here; the server cursor is read once in onLoadFinished and not kept.
            mOvwAdapter.swapCursor(null);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //on lower versions than API level 23 onAttach with Context will not be called
            //so we must call it directly
            onAttachToContext(activity);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    protected void onAttachToContext(Context context) {
        // Only a DocumentHub host is stored; any other host leaves documentHub null.
        if (context instanceof DocumentHub) {
            documentHub = (DocumentHub) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.documentHub = null;
    }
}
