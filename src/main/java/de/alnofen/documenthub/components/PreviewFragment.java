/*
 * Shows a server-rendered preview image of one file at 50, 100 or 200 percent of the preview area,
 * and drives download, favourite, share, view and copy actions from the options menu. Loader 0
 * loads the preview for the current area and scale, and loader 1 tracks the file's download state,
 * which sets the two flags that decide which menu entries are enabled or visible. The Preview
 * view's layout callback supplies the area and restarts loader 0. When that loader reports that an
 * update is needed, updatePreview asks the activity's comm object for a preview of that size and
 * records the request so it is not sent twice. Errors reach handleErrorNotification either from
 * the loader's status or from a local broadcast, and every call into the activity is skipped while
 * documentHub is null, i.e. between onDetach and the next attach.
 */
package de.alnofen.documenthub.components;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.alnofen.documenthub.R;
import de.alnofen.documenthub.components.data.PreviewDwlLoader;
import de.alnofen.documenthub.components.data.PreviewExecutor;
import de.alnofen.documenthub.components.data.PreviewLoader;
import de.alnofen.documenthub.db.FileProvider;
import de.alnofen.documenthub.net.BaseRequest;
import de.alnofen.documenthub.net.PreviewRequest;
import de.alnofen.documenthub.util.ExternalStorage;
import de.alnofen.documenthub.util.FileSizeFormatter;
import de.alnofen.documenthub.util.Messages;
import de.alnofen.documenthub.util.Share;
import de.alnofen.documenthub.xml.FileItem;
import de.alnofen.documenthub.xml.Sharepoint;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;

/**
 * Uses raw LoaderCallbacks for two loaders: id 0 returns a Preview.BitmapMatrix and id 1 returns a
 * FileItem, and onLoadFinished casts the data by loader id.
 */
public class PreviewFragment extends Fragment implements
        LoaderManager.LoaderCallbacks {

    public static final String TAG = PreviewFragment.class.getSimpleName();

    public static final String ARG_VIEWMODE = "ARG_VIEWMODE";
    public static final String ARG_ISIMAGE = "ARG_ISIMAGE";

    /**
     * Keys for values written in onSaveInstanceState and read back in onCreate and
     * onActivityCreated.
     */
    public static final String REQUESTED_PREVIEWS = "REQUESTED_PREVIEW";
    public static final String PREV_REQUESTED_HEIGHT = "PREV_REQUESTED_HEIGHT";
    public static final String PREV_REQUESTED_WIDTH = "PREV_REQUESTED_WIDTH";
    public static final String PREV_SCALE = "PREV_SCALE";
    public static final String PREV_NOT_AVAILABLE = "PREV_NOT_AVAILABLE";
    private Preview mPreview;
    /**
     * Zoom percentage, taken from the PREVIEW_MODE argument and then changed by the zoom icons;
     * the icon switch only highlights 50, 100 and 200.
     */
    private int mScale;
    private DocumentHub documentHub;
    private boolean mDownloadActive;
    private boolean mDownloaded;
    private FileSizeFormatter mFileSizeFormatter;
    private TextView mStatusBar;
    private DBIntentReceiver mDBObserver;
    /**
     * When true, layout and zoom events show the no-preview toast instead of restarting loader 0;
     * set from ARG_ISIMAGE or by a "file is not an image" error.
     */
    private boolean mPreviewNotAvailable;
    /**
     * Size of the preview area as reported by the Preview observer; null until the first layout,
     * in which case computed sizes are 0.
     */
    private Rect mPreviewRect;
    /**
     * Size of the last request sent by updatePreview, or 0 after an error; it filters broadcasts
     * and decides whether a loader status is reported.
     */
    private int mRequestedHeight;
    private int mRequestedWidth;
    /**
     * IDs from buildUniqueId for previews already requested, kept across configuration changes so
     * a recreated fragment does not request the same size again.
     */
    private HashSet<String> mRequestedPreviews;


    /**
     * Constructing this receiver registers it with LocalBroadcastManager, so it must be created
     * while getActivity() is non-null; onStart creates it and onStop unregisters it.
     */
    static public class DBIntentReceiver extends BroadcastReceiver {
        final PreviewFragment previewFragment;

        public DBIntentReceiver(PreviewFragment previewFragment) {
            this.previewFragment = previewFragment;
            IntentFilter statusIntentFilter = new IntentFilter(PreviewRequest.ACTION_CMD);
            LocalBroadcastManager.getInstance(previewFragment.getActivity()).registerReceiver(this , statusIntentFilter);

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(PreviewRequest.ACTION_CMD)) {

                int serverID = intent.getIntExtra("SERVER_ID", -1);
                long fileID = intent.getLongExtra("FILE_ID", -1);
                int status = intent.getIntExtra("STATUS", 0);
                int requestWidth = intent.getIntExtra("WIDTH", 0);
                int requestHeight = intent.getIntExtra("HEIGHT", 0);

                Bundle args = previewFragment.getArguments();
                // Only a broadcast for this server, this file (the DIR_ID argument) and the exact
                // size last requested is handled; after zooming from 600x800 to 1200x1600, a late
                // result for 600x800 is ignored.
                if (serverID == args.getInt("SERVER_ID") && fileID == args.getLong("DIR_ID") && previewFragment.mRequestedWidth == requestWidth && previewFragment.mRequestedHeight == requestHeight) {
                    String errorMsg = intent.getStringExtra("ERRORMSG");
                    previewFragment.handleErrorNotification(status, errorMsg);
                }
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved list is only written when non-empty, so the set stays null here unless it
        // existed, and the fallback below creates an empty one.
        mRequestedPreviews = null;
        if (savedInstanceState != null) {
            ArrayList<String> requestedPreviews = savedInstanceState.getStringArrayList(REQUESTED_PREVIEWS);
            if ( requestedPreviews != null) {
                mRequestedPreviews = new HashSet(requestedPreviews);
            }
            mRequestedHeight = savedInstanceState.getInt(PREV_REQUESTED_HEIGHT);
            mRequestedWidth = savedInstanceState.getInt(PREV_REQUESTED_WIDTH);

        } else {
            mRequestedHeight = 0;
            mRequestedWidth = 0;
        }

        if (mRequestedPreviews == null) {
            mRequestedPreviews = new HashSet<>();
        }

        // Both download flags start false and are only changed by enableMenus when loader 1
        // reports a FileItem.
        mDownloaded = false;
        mDownloadActive = false;
        mFileSizeFormatter = new FileSizeFormatter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preview, container,
                false);
        mPreview = (Preview) view.findViewById(R.id.previewImageContainer);

        Bundle args = getArguments();
        int rights = args.getInt("SHARE_RIGHTS" ,0);

        // Without preview rights no layout observer is registered, so onPreviewLayout never runs,
        // mPreviewRect stays null and loader 0 is never restarted from layout.
        if (Sharepoint.allowPreview(rights)) {
            mPreview.setObserver(new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    PreviewFragment.this.onPreviewLayout((Rect) data);
                }

            });
        } else {
            Messages.displayMsgCenterLong(getActivity(), getResources().getString(R.string.erromsg_not_allowed_preview) ,false);
        }

        mStatusBar = (TextView) view.findViewById(R.id.downloadStatusTextView);
        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the fragment's observer so the Preview view no longer calls onPreviewLayout
        // after the fragment's view is gone.
        mPreview.removeObserver();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();

        mScale = args.getInt("PREVIEW_MODE");
        mPreviewNotAvailable = !args.getBoolean(ARG_ISIMAGE);
        if (savedInstanceState != null) {
            // Saved state wins over the arguments; a missing PREV_NOT_AVAILABLE entry reads as
            // false.
            mScale = savedInstanceState.getInt(PREV_SCALE, mScale);
            mPreviewNotAvailable = savedInstanceState.getBoolean(PREV_NOT_AVAILABLE);
        }

        final ImageView zoom50View = (ImageView) getView().findViewById(
                R.id.zoom50View);
        final ImageView zoom100View = (ImageView) getView().findViewById(
                R.id.zoom100View);
        final ImageView zoom200View = (ImageView) getView().findViewById(
                R.id.zoom200View);
        int rights = args.getInt("SHARE_RIGHTS" ,0);
        boolean previewAllowed = Sharepoint.allowPreview(rights);

        // The getColor overload taking a Theme exists only from API 23, so older devices use the
        // single-argument version.
        final int selColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(R.color.preview_sel_color, null) : getResources().getColor(R.color.preview_sel_color);


        // Highlights the icon matching the starting scale; any other value leaves all three icons
        // plain.
        switch (mScale) {
            case 50 :
                zoom50View.setColorFilter(selColor);
                break;
            case 100 :
                zoom100View.setColorFilter(selColor);
                break;
            case 200 :
                zoom200View.setColorFilter(selColor);
                break;
        }


        // Each listener highlights its own icon and clears the other two before passing the new
        // scale to onZoomClicked; without preview rights the icons do nothing.
        if (previewAllowed) {
            zoom50View.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    zoom50View.playSoundEffect(SoundEffectConstants.CLICK);
                    zoom50View.setColorFilter(selColor);
                    zoom100View.clearColorFilter();
                    zoom200View.clearColorFilter();
                    PreviewFragment.this.onZoomClicked(50);

                }
            });

            zoom100View.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    zoom100View.playSoundEffect(SoundEffectConstants.CLICK);
                    zoom100View.setColorFilter(selColor);
                    zoom50View.clearColorFilter();
                    zoom200View.clearColorFilter();

                    PreviewFragment.this.onZoomClicked(100);
                }
            });

            zoom200View.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    zoom200View.playSoundEffect(SoundEffectConstants.CLICK);
                    zoom200View.setColorFilter(selColor);
                    zoom50View.clearColorFilter();
                    zoom100View.clearColorFilter();

                    PreviewFragment.this.onZoomClicked(200);
                }

            });

        }


        getActivity().setTitle(args.getString("ARG_TITLE"));

        setHasOptionsMenu(true);

        // Only the download-state loader starts here; the preview loader waits until
        // onPreviewLayout supplies a size.
        getLoaderManager().initLoader( 1, null, this);


    }


    /**
     * In view mode no menu is inflated, so the prepare and select handlers find no items; download
     * and favourite are enabled according to the share rights argument.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

         if (!getArguments().getBoolean(ARG_VIEWMODE, false)) {
             inflater.inflate(R.menu.menu_preview, menu);

             MenuItem menuItem = menu.findItem(R.id.action_home);
             Drawable icon = menuItem.getIcon();
             icon.setAlpha(getResources().getInteger(R.integer.active_alpha_light_bg));

             int sharerights = getArguments().getInt("SHARE_RIGHTS", 0);

             menuItem = menu.findItem(R.id.action_download);
             if (menuItem != null) {
                 menuItem.setEnabled(Sharepoint.allowDownload(sharerights)) ;
             }
             menuItem = menu.findItem(R.id.action_fav);
             if (menuItem != null) {
                 menuItem.setEnabled(Sharepoint.allowDownload(sharerights));
             }
        }

    }

    /**
     * Entries that need the local file depend on mDownloaded. Pause and download swap visibility
     * on mDownloadActive. enableMenus invalidates the menu whenever either flag changes.
     */
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;

        menuItem = menu.findItem(R.id.action_show);
        MenuItem shareItem = menu.findItem(R.id.action_share);
        MenuItem copyToRecItem = menu.findItem( R.id.action_copytorec);
        MenuItem copyToDirItem = menu.findItem( R.id.action_copytodir);
        if (menuItem != null) {
            menuItem.setEnabled(mDownloaded);
        }
        if (shareItem != null) {
            shareItem.setEnabled(mDownloaded);
        }

        if (copyToRecItem != null) {
            copyToRecItem.setEnabled(mDownloaded);
        }

        if (copyToDirItem != null) {
            copyToDirItem.setEnabled(mDownloaded && ExternalStorage.isPrimaryExternalStorageWritable());
        }


        menuItem = menu.findItem(R.id.action_pause);
        if (menuItem != null) {
           menuItem.setVisible(mDownloadActive);
        }
        menuItem = menu.findItem(R.id.action_download);
        if (menuItem != null) {
            menuItem.setVisible(!mDownloadActive);
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Pressing favourite marks the file and, if it is neither downloading nor downloaded, rewrites
     * cmd so the download branch also runs; every later branch tests id, so a favourite press
     * without that rewrite ends in the final else and returns the superclass result.
     */
    public boolean onOptionsItemSelected(MenuItem menuitem) {

        int id = menuitem.getItemId();
        Bundle args = getArguments();
        int cmd = id;

        if (cmd == R.id.action_fav && documentHub != null) {
            boolean markFav = true;
            documentHub.getCommObj().markAsFavorite(args.getInt("SERVER_ID"), args.getLong("DIR_ID"), markFav);
            if (!(mDownloadActive || mDownloaded)) {
                cmd = R.id.action_download;
            }
        }

        if (cmd == R.id.action_download) {
            if (documentHub != null) {
                documentHub.getCommObj().startOrResumeDownload(args.getInt("SERVER_ID"), args.getLong("DIR_ID"));
            }
        }
        else if (id == R.id.action_pause) {
            if (documentHub != null) {
                documentHub.getCommObj().stopDownload(args.getInt("SERVER_ID"), args.getLong("DIR_ID"));
            }
        }
        else if (id == R.id.action_refresh) {
            if (documentHub != null) {


                // Refresh clears the shown image, deletes the cached preview files, and only after
                // deletion clears the request set; without clearing it, updatePreview would find
                // the same ID and send nothing.
                mPreview.setPreviewBitmapMatrix(null);
                PreviewExecutor.deleteFilePreviewCache(getActivity(),
                        args.getInt("SERVER_ID"),
                        args.getLong("DIR_ID"),
                        new PreviewExecutor.PostExecute() {
                            @Override
                            public void perform() {
                                mRequestedPreviews.clear();
                                updatePreview();
                            }
                        });
            }
        }
        else if (id == R.id.action_share) {
            if (documentHub != null) {
                Share.sendFile(documentHub, args.getInt("SERVER_ID"), args.getLong("DIR_ID"), args.getString("ARG_NAME"));
            }
        }
        else if (id == R.id.action_show) {
            if (documentHub != null) {
                Share.viewFile(documentHub, args.getInt("SERVER_ID"), args.getLong("DIR_ID"), args.getString("ARG_NAME"));
            }
        }
        else if (id ==  R.id.action_copytorec) {
            if (documentHub != null) {
                // Builds a content Uri for the local file through FileProvider using the given
                // authority string, and hands it to the comm object's saveReceivedFiles.
                Uri uri = FileProvider.buildFileURI(args.getInt("SERVER_ID"), args.getLong("DIR_ID"), args.getString("ARG_NAME"), "de.alnofen.documenthub.fileprovider");

                String msg = getResources().getString(R.string.download_copy_to_rec);
                documentHub.getCommObj().saveReceivedFiles(getActivity(), uri);

                if (msg != null) {
                    Messages.displayMsgCenterShort(getActivity(), msg, false);
                }
            }
        }
        else if (id == R.id.action_copytodir) {
            if (documentHub != null) {
                // The same copy also runs from onRequestPermissionsResult with request code 1 once
                // storage permission is granted.
                ExternalStorage.copyToPublicDir(documentHub, args.getLong("DIR_ID"), args.getInt("SERVER_ID"), null, TAG );
            }
        }
        else {
            return super.onOptionsItemSelected(menuitem);
        }

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(PREV_SCALE, mScale);
        outState.putBoolean(PREV_NOT_AVAILABLE, mPreviewNotAvailable);
        if (mRequestedPreviews.size() > 0 ) {
            ArrayList<String> requestedPreviews = new ArrayList<>(mRequestedPreviews);
            outState.putStringArrayList(REQUESTED_PREVIEWS, requestedPreviews);
        }
        outState.putInt(PREV_REQUESTED_WIDTH, mRequestedWidth);
        outState.putInt(PREV_REQUESTED_HEIGHT, mRequestedHeight);
        super.onSaveInstanceState(outState);
    }



    /**
     * Called by the Preview observer with the view's area; restarting loader 0 makes it load a
     * preview matching the new size and current scale.
     */
    protected void onPreviewLayout(Rect rect) {
        Log.d(TAG, "sizs: " + rect.width() + " " + rect.height());

        mPreviewRect = rect;
        if (mPreviewNotAvailable) {
            displayNotAnImageMsg();
        } else {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    /**
     * The activity is told the new scale only while attached, but the local scale always changes;
     * loader 0 is restarted only once a layout size is known.
     */
    protected void onZoomClicked(int scale) {

        Log.d(TAG, "zoom: " + scale);


        if (isAttached()) {
            documentHub.onPreviewModeChanged(scale);
        }
        mScale = scale;
        if (mPreviewNotAvailable) {
            displayNotAnImageMsg();
        } else {
            if  (mPreviewRect != null) {
                getLoaderManager().restartLoader(0, null, PreviewFragment.this);
            }

        }
    }



    /**
     * Sends a preview request for the current area times the scale, but only while attached and
     * only if the same file and size were not requested before; it records the size for broadcast
     * matching and shows the progress bar.
     */
    protected void updatePreview() {
        Bundle bundle = getArguments();

        int widthSrc = ( mPreviewRect != null) ? mPreviewRect.width() : 0;
        int heightSrc = ( mPreviewRect != null) ? mPreviewRect.height() : 0;
        int scale = mScale;

        long dirID = bundle.getLong("DIR_ID");
        // Float math truncates toward zero: a 333 x 720 area at 50 percent gives 166 x 360.
        int width =  (int)((float)widthSrc * scale / 100f);
        int height = (int)((float)heightSrc * scale / 100f);

        // For example, file 42 at 360 x 640 gives the ID "4203600640"; each size is zero-padded to
        // four digits.
        String previewID = buildUniqueId(dirID, width, height);
        if (documentHub != null) {
            if (!mRequestedPreviews.contains(previewID)) {
                mRequestedWidth = width;
                mRequestedHeight = height;

                ProgressBar progressBar = (ProgressBar) getView()
                        .findViewById(R.id.progressPreview);

                if (progressBar != null) {
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                documentHub.getCommObj().updatePreview(bundle.getInt("SERVER_ID"), bundle.getLong("DIR_ID"), width, height, -1, bundle.getString("SHAREPOINT"), bundle.getString("PATH"), false);
                mRequestedPreviews.add(previewID);
            }
        }
    }

    private String buildUniqueId(long dirID, int width, int height) {
        return String.format("%d%04d%04d", dirID, width, height);
    }

    /**
     * Loader 0 uses the same size formula as updatePreview so its sizes match the requested IDs;
     * any id other than 0 or 1 returns null.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Loader loader = null;
        Bundle bundle = getArguments();

        if (id == 0) {
            int widthSrc = ( mPreviewRect != null) ? mPreviewRect.width() : 0;
            int heightSrc = ( mPreviewRect != null) ? mPreviewRect.height() : 0;

            int scale = mScale;

            int width =  (int)((float)widthSrc * scale / 100f);
            int height = (int)((float)heightSrc * scale / 100f);

            loader = new PreviewLoader(getActivity(), bundle.getInt("SERVER_ID"), bundle.getLong("DIR_ID"), width , height, mPreviewRect);
        }else if (id == 1)
        {
            loader = new PreviewDwlLoader(getActivity(), bundle.getInt("SERVER_ID"),bundle.getLong("DIR_ID"));
        }
        return loader;


    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        int id = loader.getId();
        // A non-null matrix replaces the shown image; a null result keeps the current one.
        if (id == 0) {
            if (data != null) {
                mPreview.setPreviewBitmapMatrix((Preview.BitmapMatrix) data);
            }
            PreviewLoader previewLoader = (PreviewLoader) loader;
            int statusCode = previewLoader.getStatusCode();
            // A status of -1 means no error; other statuses are only reported while a request is
            // outstanding, i.e. both requested sizes are above zero.
            if (statusCode != -1 && mRequestedHeight > 0 && mRequestedWidth > 0) {
                // only set error if image is about to load or just been loaded
                handleErrorNotification(statusCode, previewLoader.getErrorText());
            } else if (previewLoader.isUpdateRequired() && isAttached()) {
                    // Sends the request that loader 0 found missing; updatePreview itself skips
                    // sizes already requested.
                    updatePreview();
            }
        }
        else if (id == 1)   {
             FileItem item = (FileItem)data;
            if (item!= null) {
                // DWL_COMPLETE counts as downloaded and enables show, share and copy. The listed
                // states show progress and, except DWL_PAUSED, count as active, which shows pause.
                // Every other state clears both flags.
                if (item.downloadState == FileItem.DWL_COMPLETE) {
                    resetStatusBar();
                    enableMenus(true, false);
                } else if (item.downloadState == FileItem.DWL_PRE_STARTED || item.downloadState == FileItem.DWL_STARTED || item.downloadState == FileItem.DWL_PROGRESS || item.downloadState == FileItem.DWL_RESUME || item.downloadState == FileItem.DWL_PAUSED) {
                    showProgress(item);
                    enableMenus(false, item.downloadState != FileItem.DWL_PAUSED);
                }
                else {
                    resetStatusBar();
                    enableMenus(false, false);
                }
            }
        }

    }

    /**
     * Updates both flags and rebuilds the menu only when one of them changed, so repeated progress
     * reports with the same state do not invalidate it; while detached the flags still change and
     * are read at the next onPrepareOptionsMenu.
     */
    protected void enableMenus(boolean downloaded, boolean active) {
        boolean stateHasChanged = false;
        if (active != mDownloadActive) {
            mDownloadActive = active;
            stateHasChanged = true;
        }

        if (downloaded != mDownloaded) {
            mDownloaded = downloaded;
            stateHasChanged = true;
        }


        if (stateHasChanged && isAttached()) {
            getActivity().invalidateOptionsMenu();
        }

    }

    /**
     * Writes download progress to the status bar only while attached and after the view exists.
     */
    protected void showProgress(FileItem fileInfoObj) {
        if (isAttached() && mStatusBar != null) {

            double downloaded = (double)fileInfoObj.bytesDownloaded;
            double totalSize = (double)fileInfoObj.dataSize;
            // For example, 1,500,000 of 6,000,000 bytes gives 25; a zero dataSize makes the
            // division NaN or infinite, which the int cast turns into 0 or Integer.MAX_VALUE.
            int percent = (int)(downloaded / totalSize * 100d);

            String msg;
                     // Screens at least 480dp wide get downloaded and total sizes plus the
                     // percentage; narrower ones get only the percentage.
                     if (getResources().getConfiguration().screenWidthDp >= 480) {
                msg = getResources()
                        .getString(R.string.download_status_file,
                                mFileSizeFormatter.getSizeStr(fileInfoObj.bytesDownloaded),
                                mFileSizeFormatter.getSizeStr(fileInfoObj.dataSize),
                                percent);
            } else {
                msg = percent + "%";
            }

            mStatusBar.setText(msg);
        }
    }

    /**
     * Clears the status text only while attached and only when it is not already empty.
     */
    protected void resetStatusBar() {
        if (isAttached()) {
            if (mStatusBar != null && mStatusBar.getText().length() > 0) {
                mStatusBar.setText("");
            }
        }
    }


    /**
     * Resetting the preview loader drops the shown image; the download loader's reset changes
     * nothing.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        Log.d(TAG, "onLoaderReset");
        if (loader.getId() == 0) {
            if (mPreview != null) {
                mPreview.setPreviewBitmapMatrix(null);
            }
        }

    }

    /**
     * True only while hosted by a DocumentHub activity; any other host leaves documentHub null.
     */
    protected boolean isAttached() {
        return documentHub != null;
    }


    /**
     * From API 23 the framework's onAttach(Context) also calls this overload, so the version check
     * stops the assignment from running twice; below API 23 only this overload is invoked.
     */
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

    /**
     * Any other Context type is ignored, so documentHub stays null and every action needing the
     * activity is skipped.
     */
    protected void onAttachToContext(Context activity) {
        if (activity instanceof DocumentHub) {
            documentHub = (DocumentHub) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference makes isAttached false and stops later callbacks from calling
        // into the detached activity.
        documentHub = null;
    }

    @Override
    public void onStart() {
        super.onStart();  // Always call the superclass method first
        // Creating the receiver registers it, so broadcasts are only handled between onStart and
        // onStop.
        mDBObserver = new DBIntentReceiver(PreviewFragment.this);

        Log.d(TAG, "on start");

    }

    @Override
    public void onStop() {
        super.onStop();

        if (mDBObserver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDBObserver);
            mDBObserver = null;
        }

        Log.d(TAG, "on stop");
    }


    /**
     * For request code 1, a granted storage permission repeats the copy to the public directory; a
     * denial shows a short message, and other codes are ignored.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                    Bundle bundle = getArguments();
                    ExternalStorage.copyToPublicDir(documentHub, bundle.getLong("DIR_ID"), bundle.getInt("SERVER_ID"),null, TAG);

                } else {
                    // permission denied
                    String errormsg = getString(R.string.errormsag_permission_storage);
                    Messages.displayMsgCenterShort(getActivity(), errormsg, false);
                }
                return;
            }
        }
    }


    protected void handleErrorNotification(int statusCode, String errorText) {
        // Zeroing the requested size first stops later loader statuses and broadcasts for that
        // size from being handled again.
        mRequestedHeight = mRequestedWidth =0;

        // The view can be null, so the progress bar lookup is guarded.
        View view = getView();
        ProgressBar progressBar = null;
        if (view != null) {
            progressBar = (ProgressBar) view
                    .findViewById(R.id.progressPreview);
        }

        if (progressBar != null) {
            if (progressBar.getVisibility() != View.GONE) {
                progressBar.setVisibility(View.GONE);
            }
        }

         // Only statuses of 404 and above, or the offline status, show anything; others just hide
         // the progress bar.
         if (statusCode >= HttpURLConnection.HTTP_NOT_FOUND || statusCode == BaseRequest.STATUS_OFFLINE) {

                    String errorMsg=null;
                    // This exact error text marks the file as having no preview, so later layout
                    // and zoom events show the toast instead of loading.
                    if (errorText!= null && errorText.equals("file is not an image")) {
                        mPreviewNotAvailable = true;
                        displayNotAnImageMsg();
                    }
                    else {
                        errorMsg = getString(R.string.errormsg_no_preview);
                        if (statusCode == BaseRequest.STATUS_OFFLINE) {
                            errorMsg +=  " " + getString(R.string.errormsg_offline);

                        }
                        Messages.displayMsgCenterLong(getActivity(), errorMsg, false);
                    }

        }

    }

    /**
     * Shows the same no-preview text as a long toast centred on screen, created from the
     * application context of the current activity.
     */
    protected void displayNotAnImageMsg()
    {
        String text = getResources().getString(R.string.errormsg_no_preview);
        Toast toast = Toast.makeText(getActivity().getApplicationContext(), text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
