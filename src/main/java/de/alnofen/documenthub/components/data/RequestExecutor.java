/*
 * Runs network requests on a fixed-size thread pool and lets callers pause and resume it. While
 * the pool is paused, worker threads block in beforeExecute before they start their next task.
 * Each request already running is told to pause, and its key is recorded. When such a request
 * ends, afterExecute submits a fresh copy built by createRequest, so the work starts again once
 * the pool is resumed. Running requests are tracked by a server and unique id key, and a second
 * request with the same key is aborted instead of being tracked twice; the pause flag, the running
 * map and the restart set share one lock.
 */
package de.alnofen.documenthub.components.data;

import android.content.Context;
import android.util.Log;

import de.alnofen.documenthub.net.BaseRequest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public abstract class RequestExecutor<T extends BaseRequest> extends ThreadPoolExecutor {
    private boolean isPaused;
    private ReentrantLock pauseLock = new ReentrantLock();
    private Condition unpaused = pauseLock.newCondition();
    /**
     * Requests currently running, keyed by createKey; filled in beforeExecute and emptied in
     * afterExecute, always while holding pauseLock.
     */
    private final Map<String, T> mCurrentRequests = new HashMap<>();
    /**
     * Keys of requests that were running when pause was called; afterExecute consumes each key by
     * executing a new copy of that request.
     */
    private final Set<String> mResume = new HashSet<>();
    private RequestObserver mObserver;

    protected String TAG = RequestExecutor.class.getSimpleName();

    public interface RequestObserver {
        void onRequestStarted(RequestExecutor r);
        void onRequestFinished(RequestExecutor r);
    }

    public RequestExecutor(int size, RequestObserver observer) {
        this(size, observer, new LinkedBlockingQueue<Runnable>());
    }

    public RequestExecutor(int size, RequestObserver observer,
                           BlockingQueue<Runnable> workQueue){
        // Core and maximum size are equal with zero keep-alive, so the pool keeps exactly size
        // threads, and extra work waits in the queue, which is unbounded by default.
        super(size, size, 0L, TimeUnit.MILLISECONDS, workQueue);
        mObserver = observer;
    }

    public void pause(Context context){
        Log.d(TAG, "pause");
        pauseLock.lock();
        try {
            isPaused = true;
            Log.d(TAG, "pause. in queue: " + getQueue().size() + " " +
                    mCurrentRequests.size());

            // Queued requests need no handling here because they will block in beforeExecute; only
            // the running ones are paused and marked for restart.
            for (T r : mCurrentRequests.values()) {
                r.pause();
                mResume.add(createKey(r.getServerId(), r.getUniqueId()));
            }
        } finally {
            pauseLock.unlock();
        }
    }

    public void resume() {
        Log.d(TAG, "resume");
        pauseLock.lock();
        try {
            isPaused = false;
            unpaused.signalAll();
        } finally {
            pauseLock.unlock();
        }
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r){
        super.beforeExecute(t, r);
        pauseLock.lock();
        try {
            // Loops instead of waiting once, so a spurious wakeup cannot let a task through while
            // the pool is still paused; on interrupt the flag is restored on the thread and the
            // task goes on.
            try {
                while (isPaused) unpaused.await();
            } catch (InterruptedException ie) {
                t.interrupt();
            }
            // check, if request was already started
            if (r instanceof BaseRequest){
                BaseRequest request = (BaseRequest) r;
                String key = createKey(request.getServerId(), request.getUniqueId());
                // Example: a request for server 3 with unique id 42 uses key "3_42"; if another
                // request with that key is running, this one is aborted and not tracked, so
                // afterExecute finds the key still mapped to the other request.
                if (!mCurrentRequests.containsKey(key))
                    mCurrentRequests.put(key, (T) request);
                else {
                    // same request already running, abort this one
                    Log.d(TAG, "before execute - " + request.getAction() + " already running");
                    request.abortRequest();
                }
            }
            // Called for every task, on the worker thread and while holding pauseLock, so the
            // observer must not block waiting on this executor.
            if (mObserver != null)
                mObserver.onRequestStarted(this);
        } finally {
            pauseLock.unlock();
        }
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t){
        super.afterExecute(r, t);
        // Plain runnables were never tracked, so neither a restart nor onRequestFinished applies
        // to them.
        if (r instanceof BaseRequest) {
            final BaseRequest request = (BaseRequest)r;
            String key = createKey(request.getServerId(), request.getUniqueId());
            pauseLock.lock();
            try {
                // Removed before the restart check, so the re-executed copy can register under the
                // same key in beforeExecute. An aborted duplicate was never tracked: it leaves the
                // entry and the restart mark of the request it duplicated alone.
                boolean tracked = mCurrentRequests.remove(key, request);

                // check if we have to restart the request
                // because it is paused
                if (tracked && mResume.contains(key)) {
                    mResume.remove(key);
                    // After shutdown the paused request is dropped instead of restarted, because
                    // execute would reject it.
                    if (!isShutdown()) {
                        try {
                            execute(createRequest((T)request));
                            Log.d(TAG, "restarted " + request.getUniqueId());
                        } catch (RejectedExecutionException ree) {
                            // should not happen
                        }
                    }
                }

                if (mObserver != null)
                    mObserver.onRequestFinished(this);
            }finally {
                pauseLock.unlock();
            }
        }
    }

    /**
     * Counts queued plus running requests; a paused request that is waiting for its restart counts
     * as running until it ends and its copy is queued.
     */
    public int getNoOfRequests(){
        int requests = 0;
        pauseLock.lock();
        try {
            requests += getQueue().size();
            requests += mCurrentRequests.size();
        } finally {
            pauseLock.unlock();
        }
        return requests;
    }

    public abstract T createRequest(T r);

    protected static String createKey(int serverId, long uniqueId) {
        return serverId + "_" + uniqueId;
    }
}
