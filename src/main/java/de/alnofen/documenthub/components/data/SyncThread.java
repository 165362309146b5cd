/*
 * Runs sync tasks one at a time on a background thread, taking them from a deque. startSyncTask
 * queues a task when nothing is running or a stop is already pending; when another server's task
 * is running it stops that one first, and a request for the server already syncing is dropped. run
 * blocks for the next task, runs it on this thread and clears the running and stopping flags
 * afterwards. isRunning, stopTask and the stop decision are guarded by syncObj.
 */
package de.alnofen.documenthub.components.data;

import android.os.Process;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingDeque;

// Thread for sync task it is running in the background
public class SyncThread extends Thread {

    private static final String TAG = SyncThread.class.getSimpleName();

    /**
     * Set to the worker thread in run so stopSyncTask can interrupt it.
     */
    private Thread mThread = null;
    private LinkedBlockingDeque<SyncTask> mTaskQueue = new LinkedBlockingDeque<>();
    private SyncTask mCurrentTask = null;

    private final Object syncObj = new Object();
    private boolean isRunning = false;
    private boolean stopTask = false;

    private volatile boolean stopThread = false;

    public SyncThread() {
    }

    public void startSyncTask(SyncTask t) {
        synchronized (syncObj) {
            // A new request for the server whose task is running, with no stop pending, matches
            // neither branch and is ignored.
            if (!isRunning || stopTask) {
                mTaskQueue.add(t);
                Log.d(TAG, "sync start triggerd");
            } else if (mCurrentTask != null && t.getServerId() != mCurrentTask.getServerId()) {
                stopSyncTask();
                mTaskQueue.add(t);
                Log.d(TAG, "sync start triggerd");
            }
        }
    }

    public boolean stopSyncTask() {
        return stopSyncTask(true);
    }

    public boolean stopSyncTask(boolean stopDownloads) {
        synchronized (syncObj) {
            // Only the first stop request for a running task acts; later calls just report status.
            if (isRunning && !stopTask) {
                stopTask = true;
                if (mThread != null) {
                    mThread.interrupt();
                }
                mCurrentTask.stopSyncManager(stopDownloads);
                Log.d(TAG, "sync stop triggerd");
            }
            // True only when no task is running; after a stop is requested it stays false until
            // the task's run returns.
            return !isRunning;
        }
    }

    public void stopThread() {

    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        mThread = Thread.currentThread();
        while (!stopThread) {
            try {
                // takeLast takes the newest task. A task queued since then is newer still and
                // replaces it; the drain below discards everything older.
                mCurrentTask = mTaskQueue.takeLast();
                synchronized (syncObj) {
                    Log.d(TAG, "sync started");
                    isRunning = true;

                    // only the most recent task is run, older queued tasks are discarded
                    ArrayList<SyncTask> list = new ArrayList<>();
                    mTaskQueue.drainTo(list);
                    if (!list.isEmpty())
                        mCurrentTask = list.get(list.size() - 1);
                }
                // Runs outside the lock so startSyncTask and stopSyncTask can act on it meanwhile.
                mCurrentTask.run();
                synchronized (syncObj) {
                    Log.d(TAG, "sync finished");
                    isRunning = false;
                    stopTask = false;
                }
            } catch (InterruptedException e) {
                // An interrupt while blocked in takeLast is only logged, and the loop goes back to
                // waiting.
                Log.d(TAG, "interrupted", e);
            }
        }
    }
}
