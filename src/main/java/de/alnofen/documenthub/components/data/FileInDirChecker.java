/*
 * Background worker that takes file ids from a bounded queue and checks whether any of them lies
 * in directory mDirID of server mServerID, or at the top level when mDirID is -1. On the first hit
 * it clears the queue and posts onContentChanged to the loader on the main thread. start spawns
 * the thread, add feeds ids without blocking, and stop sets the flag and interrupts the blocking
 * take.
 */
package de.alnofen.documenthub.components.data;

import android.content.Loader;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.alnofen.documenthub.db.FileServerDBHelper;

import java.util.concurrent.ArrayBlockingQueue;

public class FileInDirChecker implements Runnable {
	private static final String TAG = "FileInDirChecker";
	protected ArrayBlockingQueue<Long> mIDS;
	protected Thread mThread;
	protected volatile boolean mStop;
	protected Loader mLoader;
	protected Handler mHandler;
	protected long mDirID;
	protected int mServerID;
	
	public FileInDirChecker(Loader loader, int serverid, long dirid) {
		mLoader = loader;
		// Holds 200 ids; when full, add drops the id and returns false instead of blocking.
		mIDS = new ArrayBlockingQueue<Long>(200);
		mHandler = new Handler(Looper.getMainLooper());
		mServerID = serverid;
		mDirID = dirid;
	}
	
	public void start() {
		mThread = new Thread(this);
		mThread.start();
		
		Log.d(TAG, "started.");
	}
	
	public boolean add(long id) {
		boolean added = false;
		try {
			mIDS.add(id);
			added = true;
		} catch(IllegalStateException e) {
			;
		}
		
		return added;
	}
	
	public void stop() {
		if(mThread != null) {
			mStop = true;
			mThread.interrupt();
			
			Log.d(TAG, "stopped.");
		}
	}

	@Override
	public void run() {
		SQLiteDatabase db = FileServerDBHelper.getInstance(mLoader.getContext(), 
				mServerID).getWritableDatabase();
		SQLiteStatement stmt = db.compileStatement(
				"SELECT COUNT(*) FROM files WHERE _id = ? AND parent" + 
				(mDirID == -1 ? " IS NULL" : " = " + mDirID));
		try {
			while(!mStop) {
				Long id = null;
				try {
					// An interrupt from stop leaves id null, so the outer loop checks mStop again.
					id = mIDS.take();
				} catch (InterruptedException e) {
					;
				}
				
				while(id != null && !mStop) {
					stmt.bindLong(1, id);
					long nofiles = stmt.simpleQueryForLong();
					if(nofiles > 0) {
						// One reload covers every id still waiting, so they are discarded.
						mIDS.clear();
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mLoader.onContentChanged();
							}
						});
						break;
					}
					// Drains waiting ids without blocking; null sends the loop back to the
					// blocking take.
					id = mIDS.poll();
				}
			}
		} catch(Exception e) {
			Log.d(TAG, "Error: " ,e);
		} finally {
			stmt.close();
			Log.d(TAG, "Execution complete.");
		}
	}

}
