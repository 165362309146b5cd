/*
 * Fragment that owns the background work for one selected server at a time. It sends browse,
 * search, preview, upload, download, sync and local database jobs to separate executors, each
 * built on first use, and keeps one WSContext per server id. Most requests that name a server
 * other than the current one are silently dropped. Executors report back through
 * onRequestFinished, which drops the wake and Wi-Fi locks once every pool is idle and then tells
 * the DocumentHub activity. suspendTasks and resumeTasks form a pair: a delayed timer task pauses
 * the transfer pools, and a resume either cancels that task in time or undoes its pause.
 */
package de.alnofen.documenthub.components.data;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.DragAndDropPermissions;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.alnofen.documenthub.components.DocumentHub;
import de.alnofen.documenthub.db.DocHubDBHelper;
import de.alnofen.documenthub.db.FileServerDBHelper;
import de.alnofen.documenthub.net.DirectoryRequest;
import de.alnofen.documenthub.net.DownloadRequest;
import de.alnofen.documenthub.net.PreviewRequest;
import de.alnofen.documenthub.net.ReceivedFiles;
import de.alnofen.documenthub.net.SearchRequest;
import de.alnofen.documenthub.net.SharepointsRequest;
import de.alnofen.documenthub.net.UploadRequest;
import de.alnofen.documenthub.net.WSContext;
import de.alnofen.documenthub.util.ExternalStorage;
import de.alnofen.documenthub.util.ProgressCalculationLR;
import de.alnofen.documenthub.xml.FileItem;
import de.alnofen.documenthub.xml.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CommFragment extends Fragment implements RequestExecutor.RequestObserver {

	private static final String TAG = "CommFragment";

	private WSContext mContext;
	/**
	 * Cache of WSContext objects keyed by server id, so switching back to a server reuses its
	 * context instead of restarting its transfers; this class only ever adds entries.
	 */
	private HashMap<Integer, WSContext> mOldContext = new HashMap<Integer, WSContext>();

	public Set<Long> selectionData;

	private volatile BrowserExecutorService mBrowserExecutorService = null;
	private ExecutorService mServerExecutorService = null;
	private volatile PreviewExecutor mPreviewsExecutorService = null;
	private volatile DownloadExecutor mDownloadExecutorService = null;
	private volatile UploadExecutor mUploadExecutorService = null;

	private SyncThread mSyncThread;

	private Context appContext = null;
	private ProgressCalculationLR mProgressCalcObj;

	private Timer mSuspendTimer;
	private SuspendTask mSuspendTask;
	public static final int SAVE_STATE_MAX_ENTRIES = 20;

	/**
	 * Thread limits handed to the pools when they are built; with one enumeration thread,
	 * directory, search and sharepoint requests run one after another.
	 */
	private static int MAX_ENUM_THREADS = 1;
	private static int MAX_PREVIEW_THREADS = 4;
	private static int MAX_UPLOAD_THREADS = 3;
	private static int MAX_DOWNLOAD_THREADS = 3;

	private static final String SERVER_ID = "C_SERVER_ID";
	private static final String APP_ID = "C_APP_ID";

	private PowerManager.WakeLock mWakeLock = null;
	private WifiManager.WifiLock mWifiLock= null;

	/**
	 * Handler bound to the looper of the thread that built this fragment, so the idle check in
	 * onRequestFinished runs there rather than on an executor thread.
	 */
	private Handler mRequestUpdateHandler = new Handler();

	/**
	 * Adds running plus queued jobs pool by pool and stops at the first non-zero count. Calling
	 * the getters builds any download, upload or preview pool that does not exist yet, and a new
	 * pool counts zero. Returns true and takes the locks only when some work is pending.
	 */
	public boolean setWakeLocksIfTasksRunning() {
		int threadCount = 0;
		RequestExecutor executorService = getBrowserExecutorService();
		if (executorService != null) {
			threadCount =  executorService.getActiveCount()	+ executorService.getQueue().size();
		}
		if (threadCount == 0) {
			DownloadExecutor ex = getDownloadExecutorService();
			threadCount =  ex.getActiveCount()	+ ex.getQueue().size();
		}
		if (threadCount == 0) {
			UploadExecutor ex = getUploadExecutorService();
			threadCount =  ex.getActiveCount()	+ ex.getQueue().size();
		}
		if (threadCount == 0) {
			PreviewExecutor ex = getPreviewExecutorService();
			threadCount =  ex.getActiveCount()	+ ex.getQueue().size();
		}
		if (threadCount > 0) {
			setWakeLocks();
		}
		return threadCount > 0;
	}

	/**
	 * Both locks are built with reference counting off, so repeated acquire calls are undone by a
	 * single release. While the fragment is detached, appContext is null and no new lock can be
	 * made.
	 */
	protected void setWakeLocks() {
		if(mWakeLock == null) {
			if(appContext != null) {
				PowerManager powerMgr = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
				mWakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
				mWakeLock.setReferenceCounted(false);
				Log.d(TAG, "wake lock set");
				mWakeLock.acquire();
			}
		} else if(!mWakeLock.isHeld()) {
			Log.d(TAG, "wake lock set");
			mWakeLock.acquire();
		}
		if(mWifiLock == null) {
			if(appContext != null) {
				WifiManager wifiMgr = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
				mWifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
				mWifiLock.setReferenceCounted(false);
				mWifiLock.acquire();
			}
		} else if (!mWifiLock.isHeld()) {
			mWifiLock.acquire();
		}
	}

	protected void releaseWakeLocks() {
		// The isHeld checks make this safe to call repeatedly, because release on a lock that is
		// not held would throw.
		if(mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			Log.d(TAG, "wake lock released");
		}
		if(mWifiLock != null && mWifiLock.isHeld()) {
			mWifiLock.release();
		}
	}

	/**
	 * On API levels M and above the platform calls onAttach(Context), which reaches this method
	 * through super; the version check keeps onAttachToContext from running twice.
	 */
	@SuppressWarnings("deprecation")
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			onAttachToContext(activity);
	}

	public void onAttach(Context context) {
		super.onAttach(context);
		onAttachToContext(context);
	}

	protected void onAttachToContext(Context context) {
		// Keeps the application context rather than the activity, so the retained fragment does
		// not hold on to an activity that has been destroyed.
		appContext = context.getApplicationContext();
	}

	public void onDetach() {
		super.onDetach();
		appContext = null;
	}

	public void onSaveInstanceState(Bundle outState) {
		// Only a real server id (greater than 0) is saved, together with the random app id, which
		// is enough for onActivityCreated to rebuild the context.
		if(mContext != null && mContext.getServerId() > 0) {
			outState.putInt(SERVER_ID, mContext.getServerId());
			outState.putString(APP_ID, mContext.getRandomAppId());
		}
		super.onSaveInstanceState(outState);
	}

	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "oncreate");
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps executors, locks and mContext alive across configuration
		// changes; only a full re-creation leaves mContext null.
		setRetainInstance(true);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// mContext is non-null when the retained instance survived, so the context is rebuilt from
		// the bundle only after the fragment itself was re-created.
		if(savedInstanceState != null && mContext == null) {
			int serverId = savedInstanceState.getInt(SERVER_ID, 0);
			String random = savedInstanceState.getString(APP_ID);
			if(serverId > 0 && appContext != null) {
				Log.d(TAG, " onActivityCreated - recreation of WSContext object");
				setSelectedServer(serverId, appContext, random);
			}
		}
	}

	/**
	 * Does nothing when the server is already selected. A server seen for the first time gets a
	 * new context, and any pending downloads and uploads are restarted for it. Example: selecting
	 * 3, then 5, then 3 again restarts transfers for 3 and 5 once each, and the third call only
	 * swaps in the cached context.
	 */
	public void setSelectedServer(int serverId, Context context, String random) {
		Log.d(TAG, "setselectedserver");
		if(mContext == null || serverId != mContext.getServerId()) {
			if(!mOldContext.containsKey(serverId)) {
				mContext = new WSContext(context);
				mContext.setServerId(serverId);
				mContext.setRandomAppId(random);
				mOldContext.put(serverId, mContext);
				getDownloadExecutorService().restartFileTransfers(mContext);
				getUploadExecutorService().restartFileTransfers(mContext);
			} else {
				mContext = mOldContext.get(serverId);
			}
		}
	}

	/**
	 * Runs on the Timer thread after the delay set in suspendTasks; lock and resumeCalled settle a
	 * resume that races with the pause.
	 */
	private class SuspendTask extends TimerTask {

		final Object lock = new Object();
		boolean resumeCalled = false;
		public void run() {
			try {
				if(mContext != null) {
					Log.d(TAG, "suspend thread started");
					if (mDownloadExecutorService != null) {
						// Sync is paused before the download pool, so the sync task cannot queue
						// new downloads while the pool is pausing.
						pauseSync();
						mDownloadExecutorService.pause(mContext.getApplicationContext());
					}
					if (mUploadExecutorService != null) {
						mUploadExecutorService.pause(mContext.getApplicationContext());
					}
					if (mPreviewsExecutorService != null) {
						mPreviewsExecutorService.pause(mContext.getApplicationContext());
					}
					// Browser requests are not paused but thrown away; a later request builds a
					// new pool.
					clearBrowserExecutorService();
					synchronized (lock) {
						// If resumeAll ran while the pools were pausing, resume them again here,
						// so that a resume arriving mid-pause still wins.
						if(resumeCalled) {
							resumeAll();
						}
					}
				}
			} catch (Exception e) {
				Log.d(TAG, "suspend task error", e);
			}
		}

		/**
		 * Holding the same lock as the check in run means a resume is either seen by that check or
		 * runs after the pause has finished.
		 */
		public void resumeAll() {
			synchronized (lock) {
				getDownloadExecutorService().resume();
				getUploadExecutorService().resume();
				getPreviewExecutorService().resume();
				resumeCalled = true;
			}
		}
	}

	/**
	 * The pause is delayed by 2000 ms, so a quick resumeTasks can cancel it before anything stops.
	 * Without a selected server nothing is scheduled.
	 */
	public void suspendTasks() {
		if(mContext != null) {
			mSuspendTimer = new Timer();
			mSuspendTask = new SuspendTask();
			mSuspendTimer.schedule(mSuspendTask, 2000);
		}
	}

	public void resumeTasks() {
		if(mSuspendTimer != null && mSuspendTask != null) {
			// TimerTask.cancel returns false once the task has run or is running, and only then do
			// the pools need resuming; a task cancelled in time never paused anything.
			if(!mSuspendTask.cancel()) {
				Log.d(TAG,"resume tasks");
				mSuspendTask.resumeAll();
			}
			// Cancelling the Timer ends its background thread; the fields are cleared so a later
			// resume without a new suspend does nothing.
			mSuspendTimer.cancel();
			mSuspendTimer = null;
			mSuspendTask = null;
		}
	}

	@Override
	public void onRequestStarted(RequestExecutor requestExecutor) {
	}

	@Override
	public void onRequestFinished(RequestExecutor requestExecutor) {
		// Checked only while the wake lock is held, because the lock release and the completion
		// callback matter only then.
		if(mWakeLock != null && mWakeLock.isHeld()) {
			mRequestUpdateHandler.post(new Runnable() {
				@Override
				public void run() {
					int noOfRequests = 0;
					// Reads the fields directly rather than through the getters, so counting does
					// not create pools that are not needed; a missing pool adds nothing.
					if (mBrowserExecutorService != null) {
						noOfRequests += mBrowserExecutorService.getNoOfRequests();
					}
					if (mDownloadExecutorService != null) {
						noOfRequests += mDownloadExecutorService.getNoOfRequests();
					}
					if (mPreviewsExecutorService != null) {
						noOfRequests += mPreviewsExecutorService.getNoOfRequests();
					}
					if (mUploadExecutorService != null) {
						noOfRequests += mUploadExecutorService.getNoOfRequests();
					}
					Log.d(TAG, "active requests: " + noOfRequests);
					// Only when every pool reports zero requests are the locks released and the
					// hosting DocumentHub told that the work is done.
					if (noOfRequests == 0) {
						releaseWakeLocks();
						Activity act = getActivity();
						if (act != null && act instanceof DocumentHub) {
							((DocumentHub) act).onTaskComplete();
						}
					}
				}
			});
		}
	}

	/**
	 * All saveReceivedFiles variants go to the single-threaded server executor, which runs them
	 * one at a time in the order they arrive, along with server saves, deletes and favourite
	 * updates.
	 */
	public void saveReceivedFiles(Context context, Uri data) {
		getServerExecutorService().execute(
				new ReceivedFiles(context, data));
	}

	public void saveReceivedFiles(Context context, ArrayList<Uri> data) {
		getServerExecutorService().execute(
				new ReceivedFiles(context, data));
	}

	public void saveReceivedFiles(Context context, ArrayList<Uri> data, DragAndDropPermissions dropPerm) {
		getServerExecutorService().execute(
				new ReceivedFiles(context, data, dropPerm));
	}

	public void saveReceivedFiles(Context context, ClipData data) {
		getServerExecutorService().execute(
				new ReceivedFiles(context, data));
	}

	public void updateSharepoints(long serverId) {
		if(serverId == mContext.getServerId()) {
			getBrowserExecutorService().execute(
					new SharepointsRequest(mContext));
		}
	}

	/**
	 * Uses a throwaway context flagged as a connection test; it is not cached in mOldContext and
	 * does not change the current server.
	 */
	public void testConnection(Server s, Context applContext) {
		WSContext context = new WSContext(applContext);
		context.setServerId(s.id);
		context.setServer(s);
		context.setTestConnection(true);
		getBrowserExecutorService().execute(new SharepointsRequest(context));
	}

	public void search(long serverId, int albumId, String qry, String path,
					   int queryType) {
		if(serverId == mContext.getServerId()) {
			getBrowserExecutorService().execute(
					new SearchRequest(mContext, albumId, qry, null, path, queryType));
		}
	}

	public void updateDirectory(long serverId, int type, long paramId, String paramStr, String paramStr2) {
		if(serverId == mContext.getServerId()) {
			getBrowserExecutorService().execute(
					new DirectoryRequest(mContext, type, paramId, paramStr, paramStr2));
		}
	}

	public void updatePreview(long serverId, long parentId, int maxHeight, int maxWidth, int crop, String typeOfOwnerId, String ownerId, boolean original) {
		if(serverId == mContext.getServerId()) {
			getPreviewExecutorService()
					.execute(new PreviewRequest(mContext, parentId, maxHeight,
							maxWidth, crop, typeOfOwnerId, ownerId, original));
		}
	}

	/**
	 * One SyncThread is started lazily and reused. A passing disk space check clears the
	 * low-memory flag, but the sync task is handed over whether or not the check passes.
	 */
	public void sync(int serverId) {
		if(mSyncThread == null) {
			mSyncThread = new SyncThread();
			mSyncThread.start();
		}
		if(mContext != null) {
			if(ExternalStorage.checkDiskSpace(serverId, mContext.getApplicationContext(), false)) {
				mContext.setLowMemory(false);
			}
			mSyncThread.startSyncTask(new SyncTask(mContext, serverId, this));
		}
	}

	public void stopSync(int serverId) {
		// When a sync thread exists, downloads are stopped and the pool torn down only if
		// stopSyncTask reports true; without a sync thread they are always stopped.
		if(mSyncThread != null) {
			if(mSyncThread.stopSyncTask()) {
				Log.d(TAG, "expl stop");
				stopDownload(serverId, -1);
				clearDownloadExecutorService();
			}
		} else {
			Log.d(TAG, "expl stop");
			stopDownload(serverId, -1);
			clearDownloadExecutorService();
		}
	}

	/**
	 * Unlike stopSync, this leaves the download pool in place; SuspendTask pauses that pool
	 * separately.
	 */
	public void pauseSync() {
		if(mSyncThread != null) {
			mSyncThread.stopSyncTask(false);
		}
	}

	/**
	 * Each startUpload variant hands off to an AsyncTask that feeds the upload pool, and ignores
	 * requests for a server that is not the current one.
	 */
	public void startUpload(int serverId, int shareId, long dirId, Long[] fileIds, boolean delete) {
		if(mContext != null && serverId == mContext.getServerId()) {
			(new UploadTasks.StartUploadTask(getUploadExecutorService(), mContext,
					shareId, dirId, fileIds, delete)).execute((Void[]) null);
		}
	}

	public void startUpload(int serverId, int shareId, long dirId, List<Uri> uris) {
		if(mContext != null && serverId == mContext.getServerId()) {
			(new UploadTasks.StartUploadFromUriTask(getUploadExecutorService(), mContext,
					shareId, dirId, uris)).execute((Void[]) null);
		}
	}

	public void startUpload(int serverId, int shareId, long dirId, List<Uri> uris, DragAndDropPermissions dropPerm) {
		if(mContext != null && serverId == mContext.getServerId()) {
			(new UploadTasks.StartUploadFromUriTask(getUploadExecutorService(), mContext,
					shareId, dirId, uris, dropPerm)).execute((Void[]) null);
		}
	}

	/**
	 * Unlike startUpload, the server id is not compared with the current one; it is passed
	 * straight to the stop task.
	 */
	public void stopUpload(int serverId, long fileId) {
		if(mContext != null && mContext.getApplicationContext() != null) {
			(new UploadTasks.StopUploadTask(mContext.getApplicationContext(), serverId, fileId)).execute((Void[])null);
		}
	}

	public void resumeUpload(int serverId, long fileId) {
		if(mContext != null && mContext.getApplicationContext() != null) {
			(new UploadTasks.ResumeUploadTask(mContext, getUploadExecutorService(), serverId, fileId)).execute((Void[])null);
		}
	}

	/**
	 * When the disk space check fails the request is dropped without any callback from here.
	 */
	public void startOrResumeDownload(int serverId, long album) {
		if(mContext != null && serverId == mContext.getServerId()) {
			if(ExternalStorage.checkDiskSpace(serverId, mContext.getApplicationContext(), false)) {
				mContext.setLowMemory(false);
				getDownloadExecutorService().startOrResumeDownload(mContext, album);
			}
		}
	}

	public void markAsFavorite(int serverId, long docId, boolean mark) {
		Set<Long> files = new HashSet<>();
		files.add(docId);
		markAsFavorite(serverId, files, mark);
	}

	/**
	 * Runs on the server executor. The caller's set is copied while holding its monitor, so code
	 * that changes the same set should synchronize on it too. All ids are updated in one
	 * transaction; ids with no row add nothing to the count and still count as success.
	 */
	public void markAsFavorite(int serverId, Set<Long> idsArg, boolean mark) {
		if(mContext != null && serverId == mContext.getServerId()) {
			getServerExecutorService().execute(new Runnable() {

				@Override
				public void run() {

					Set<Long> files;

					synchronized (idsArg) {
						files = new HashSet<>(idsArg);
					}

					FileServerDBHelper hlpr = FileServerDBHelper.getInstance(mContext.getApplicationContext(), mContext.getServerId());
					SQLiteDatabase db = hlpr.getWritableDatabase();
					db.beginTransactionNonExclusive();
					Intent resultIntent = new Intent(MarkAsFavorite.ACTION);
					resultIntent.putExtra("MARK", mark);
					try {
						int affectedRows = 0;
						for (Long id : files) {
							ContentValues val = new ContentValues();
							val.put("fav", mark);
							affectedRows += db.update("files", val, "_id = ?", new String [] { String.valueOf(id) });
						}
						Log.d(TAG, "marked as favourite, no of rows: " + affectedRows);
						db.setTransactionSuccessful();
						// CODE 0 marks success; the catch block sets CODE 1 and the exception
						// message instead.
						resultIntent.putExtra("CODE", 0);
					} catch (Exception e) {
						Log.d(TAG, "markAsFavorite", e);
						resultIntent.putExtra("CODE", 1);
						resultIntent.putExtra("ERROR_TXT", e.getMessage());
					} finally {
						try {
							db.endTransaction();
						} catch (Exception e) {
						}
						// Sent from finally, so listeners always receive exactly one result,
						// success or failure.
						LocalBroadcastManager.getInstance(mContext.getApplicationContext()).sendBroadcast(resultIntent);
					}
				}
			});
		}
	}

	public void startOrResumeDownload(int serverId, Set<Long> idsArg) {
		if(mContext != null && serverId == mContext.getServerId()) {
			if(ExternalStorage.checkDiskSpace(serverId, mContext.getApplicationContext(), false)) {
				mContext.setLowMemory(false);
				getDownloadExecutorService().startOrResumeDownload(mContext, idsArg);
			}
		}
	}

	public void stopDownload(int serverId, long album) {
		if(mContext != null && mContext.getApplicationContext() != null) {
			getDownloadExecutorService().stopDownload(mContext.getApplicationContext(), serverId, album);
		}
	}

	/**
	 * A null or empty id set tears down the whole download pool after the delete call.
	 */
	public void deleteDownloads(int serverId, Set<Long> idsArg) {
		if(serverId == mContext.getServerId()) {
			getDownloadExecutorService();
			DownloadExecutor.deleteDownloads(serverId, idsArg, mContext);
			if(idsArg == null || idsArg.isEmpty()) {
				clearDownloadExecutorService();
			}
		}
	}

	public void deleteUploads(int serverId, Set<Long> idsArg) {
		if(serverId == mContext.getServerId()) {
			new UploadTasks.DeleteUploadTask(mContext, serverId, idsArg).execute((Void[])null);
			if(idsArg == null || idsArg.isEmpty()) {
				clearUploadExecutorService();
			}
		}
	}

	public void deleteReceivedFiles(Context context, Set<Long> idsArg) {
		getServerExecutorService().execute(
				DocHubDBHelper.deleteReceivedFiles(context, idsArg));
	}

	/**
	 * Returns null unless the given id is the currently selected server.
	 */
	public WSContext getWSContext(int serverId) {
		if(mContext == null || serverId != mContext.getServerId()) {
			return null;
		}
		return mContext;
	}

	/**
	 * Goes to the browser pool, not the server executor, so it runs alongside browse requests and
	 * is thrown away with that pool on suspend.
	 */
	public void checkServer(Context context) {
		getBrowserExecutorService().execute(
				DocHubDBHelper.getCheckServerTask(context));
	}

	public void deleteServer(int serverId, Context context) {
		getServerExecutorService().execute(
				DocHubDBHelper.getDeleteServerTask(serverId, context));
	}

	public void saveServer(boolean isNew, int serverId, Server server,
	                       Context appContext) {
		getServerExecutorService().execute(
				DocHubDBHelper.getSaveServerTask(isNew, serverId, server, appContext));
	}

	/**
	 * Each get method builds its pool on first use with the matching thread limit and this
	 * fragment as observer; the clear methods null the field so the next get builds a fresh pool.
	 */
	private BrowserExecutorService getBrowserExecutorService() {
		if (mBrowserExecutorService == null) {
			mBrowserExecutorService = new BrowserExecutorService(
					MAX_ENUM_THREADS, this);
		}
		return mBrowserExecutorService;
	}

	public void clearBrowserExecutorService() {
		if (mBrowserExecutorService != null) {
			mBrowserExecutorService.shutdownNow();
			mBrowserExecutorService = null;
		}
	}

	private ExecutorService getServerExecutorService() {
		if (mServerExecutorService == null) {
			mServerExecutorService = Executors.newSingleThreadExecutor();
		}
		return mServerExecutorService;
	}

	public PreviewExecutor getPreviewExecutorService() {
		if (mPreviewsExecutorService == null) {
			mPreviewsExecutorService = new PreviewExecutor(MAX_PREVIEW_THREADS,
					this);
		}
		return mPreviewsExecutorService;
	}

	public void clearPreviewsExecutorService() {
		if (mPreviewsExecutorService != null) {
			mPreviewsExecutorService.shutdownNow();
			mPreviewsExecutorService = null;
		}
	}

	private UploadExecutor getUploadExecutorService() {
		if (mUploadExecutorService == null) {
			mUploadExecutorService = new UploadExecutor(MAX_UPLOAD_THREADS, this);
		}
		return mUploadExecutorService;
	}

	protected DownloadExecutor getDownloadExecutorService() {
		if (mDownloadExecutorService == null) {
			mDownloadExecutorService = new DownloadExecutor(MAX_DOWNLOAD_THREADS, this);
		}
		return mDownloadExecutorService;
	}

	public void clearUploadExecutorService() {
		if (mUploadExecutorService != null) {
			// shutdownNow returns jobs that were queued but never started; uploads among them get
			// cleanUp, since they will not run.
			for (Runnable run : mUploadExecutorService.shutdownNow()) {
				if(run instanceof UploadRequest)
					((UploadRequest)run).cleanUp();
			}
			mUploadExecutorService = null;
		}
	}

	protected void clearDownloadExecutorService() {
		if (mDownloadExecutorService != null) {
			// The pool stops at once, but the database work and the cleanup of unstarted requests
			// run on an AsyncTask, and the field is cleared right away so a new pool can be built
			// meanwhile.
			final List<Runnable> tasks = mDownloadExecutorService.shutdownNow();
			(new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					FileServerDBHelper hlpr = FileServerDBHelper.getInstance(mContext.getApplicationContext(), mContext.getServerId());
					SQLiteDatabase db = hlpr.getWritableDatabase();
					db.beginTransactionNonExclusive();
					int updatedRows = 0;
					int affectedRows = 0;
					try {
						// mark queued downloads as cancelling
						String[] qryArgs = new String[1];
						qryArgs[0] = String.valueOf(FileItem.DWL_PRE_STARTED);
						ContentValues upd = new ContentValues();
						// Every row still in the pre-started state is set to paused, so those
						// files can be resumed later.
						upd.put("status", FileItem.DWL_PAUSED);
						updatedRows = db.update("files", upd, "status = ?", qryArgs);
						db.setTransactionSuccessful();
					} catch (Exception e) {
					} finally {
						try {
							db.endTransaction();
							// rows only count once the transaction has ended
							affectedRows = updatedRows;
						} catch (Exception e) {
						}
					}
					// Observers are notified only when some row changed and the transaction ended
					// without error.
					if(affectedRows > 0) {
						DownloadRequest.notifyDownloadObserver(mContext.getApplicationContext(), mContext.getServerId(), -1, 0, 0);
					}
					for (Runnable run : tasks) {
						if(run instanceof DownloadRequest)
							((DownloadRequest)run).cleanUp();
					}
					return null;
				}
			}).execute((Void[]) null);
			mDownloadExecutorService = null;
		}
	}

	/**
	 * Kept on the retained fragment so the same progress object outlives activity re-creation.
	 */
	public void setProgressCalcObj(ProgressCalculationLR mProgressCalcObj) {
		this.mProgressCalcObj = mProgressCalcObj;
	}

	public ProgressCalculationLR getProgressCalcObj() {
		return mProgressCalcObj;
	}
}
