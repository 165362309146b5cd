/*
 * Abstract template for a web-service call run on a worker thread. run() checks connectivity,
 * loads the server record unless a test connection supplies one, and logs in when the WSContext
 * has no valid session. It then calls the subclass's performCmd with the session id. Each caught
 * failure is mapped to a status code and message. The finally block broadcasts them locally under
 * getAction(), together with subclass extras from appendToResponse, before calling onDestroy.
 */
package de.alnofen.documenthub.net;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.alnofen.documenthub.db.DocHubContract;
import de.alnofen.documenthub.db.DocHubDBHelper;
import de.alnofen.documenthub.xml.LoginData;
import de.alnofen.documenthub.xml.Server;
import de.alnofen.documenthub.xml.SharepointList;
import de.alnofen.documenthub.xml.XMLResult;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

public abstract class BaseRequest<T> implements Runnable {
	/**
	 * Request has succeded
	 */
	public static final int STATUS_OK = 200;
	/**
	 * Login has been rejected by the server.
	 */
	public static final int STATUS_UNAUTHORIZED = 401;


	/**
	 * Session timeout: the session is reset and the login is repeated
	 */
	public static final int STATUS_EXPIRED = 403;
	/**
	 * HTTP status Gone
	 */
	public static final int STATUS_GONE = 410;
	
	/**
	 * HTTP status Internal Server Error
	 */
	public static final int STATUS_SERVER_ERROR = 500;
	
	/**
	 * No status available until request has been processed, or an unexpected error occurred.
	 */
	public static final int STATUS_ERROR = 0;
	
	/**
	 * The ws request has been aborted by the caller
	 */
	public static final int STATUS_ABORTED = 13;
	
	/**
	 * Error in HTTP stream causing the request not to be processed anymore 
	 */
	public static final int STATUS_IO_ERROR = 10;

	/**
	 * Device has no network connection
	 */
	public static final int STATUS_OFFLINE = 12;

	/**
	 * Server speaks an incompatible protocol
	 */
	public static final int STATUS_INCOMPATIBLE_PROT = 11;

	/**
	 * HTTP status Bad Request
	 */
	public static final int STATUS_BAD_REQUEST = 400;

	/**
	 * File could not be found on the server
	 */
	public static final int STATUS_NOT_FOUND = 404;

	/**
	 * SSL error while talking to the server: Defined internally, not by HTTP
	 */
	public static final int STATUS_SSL_ERROR = 14;


	/**
	 * These are extra keys of the result broadcast sent by run(). LOW_MEM is instead an action
	 * name, used by sendLowMemNotification.
	 */
	public static final String STATUS = "STATUS";

	public static final String ERRORMSG = "ERRORMSG";

	public static final String LOW_MEM = "LOW_MEM";

	public static final String LOW_MEM_STORAGE_IDX = "LOW_MEM_STORAGE_IDX";

	public static final String SERVER_ID = "SERVER_ID";

	/**
	 * Define an alias for debug tracing
	 */
	protected static final String TAG = "BaseRequest";

	protected WSContext mContext;

	protected SharepointList  mShares;
	
	protected int mStatus;
	
	protected String mMessage;

	/**
	 * Handed to the WSCommands built in run(). In this class, abortRequest and pause only ever set
	 * it to true.
	 */
	protected AtomicBoolean mStop;
	
	protected volatile boolean mPaused;

	protected WSCommands wsCmds;

	protected int noOfLoginTries;

	public BaseRequest(WSContext context) {
		super();
		this.mContext = context;
		mShares = null;
		mStop = new AtomicBoolean(false);
		mPaused = false;
	}
	
	public boolean isPaused() {
		return mPaused;
	}

	public abstract String getAction();

	/**
	 * Runs the subclass command with the current session id. The returned response code drives
	 * run(): 200 succeeds, 403 clears the session for a retry, and any other code becomes the
	 * broadcast status.
	 */
	public abstract XMLResult<T> performCmd(String session) throws IOException, WSException;

	public void appendToResponse(Intent intent) {

	}

	public void onDestroy() {

	}

	public long getUniqueId() {
		return -1;
	}

	public void abortRequest() {
		mStop.set(true);
	}
	
	/**
	 * Sets the paused flag before aborting, so isPaused tells a pause apart from a plain abort.
	 */
	public void pause() {
		this.mPaused = true;
		abortRequest();
	}
	
	public int getServerId() {
		return mContext.getServerId();
	}

	/**
	 * Perform the web service request: log in if there is no valid session,
	 * run the command and broadcast the result.
	 */
	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND); 
		Log.d(TAG, ">>> Request started. Thread id: " + Thread.currentThread().getId() + " action: " + this.getAction());
		try {
			mStatus = STATUS_ERROR;


			// Only process if there is a connection
			ConnectivityManager cm = (ConnectivityManager) mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
			if (!isConnected) {
				throw new NotConnected();
			}


			// a WebServer instance has been passed into the request context
			Server server = mContext.isTestConnection() ? mContext.getServer() : null;
			// Only a test connection takes its Server from the context. Otherwise the row with
			// this server id is loaded and stored in the context, and a missing row leaves server
			// null.
			if(server == null) {
				SQLiteDatabase db = DocHubDBHelper.getInstance(mContext.getApplicationContext()).getReadableDatabase();
				Cursor cur = null;
				try {
					cur = db.query("server", DocHubContract.WebServer.PROJECTION
							, "_id = " + mContext.getServerId(), null
							, null, null, null);
					if (cur != null && cur.moveToFirst()) {
						server = new Server(cur, mContext.getApplicationContext());
						mContext.setServer(server);
					}
				}
				finally {
					if(cur != null)
						cur.close();
				}
			}
			wsCmds = new WSCommands(mContext, mStop);
		
			noOfLoginTries = 0;
			// The loop makes at most two passes. Example: a cached session gets 403, tries is
			// still 0, so the second pass logs in (tries becomes 1) and reruns the command. A 403
			// right after a fresh login ends the loop with mStatus still STATUS_ERROR.
			do {
				if (! mContext.hasValidSession()) {
					noOfLoginTries = noOfLoginTries + 1;
					// Login data is fetched before taking the lock. The session is checked again
					// under the lock, so a login finished meanwhile by another holder of the lock
					// is not repeated.
					LoginData loginData = wsCmds.loginData();
					if(loginData.getResponseCode() != STATUS_OK )
						throw new ErrorInResponse(loginData);

					mContext.getLoginWriteLock().lock();
					try {
						if (!mContext.hasValidSession()) {
							mShares = wsCmds.login(server.user, server.getPassword(), loginData);
							if ( mShares.getResponseCode() != STATUS_OK) 
							{
								// A 401 flags a stored server's login state unless it is already
								// flagged. Test connections skip this database update.
								if(mShares.getResponseCode() == STATUS_UNAUTHORIZED && !mContext.isTestConnection() 
										&& mContext.getServer() != null && !mContext.getServer().wrongUserOrPassword) {										
									Server.updateLoginState(mContext.getApplicationContext(), mContext.getServerId(), true);
								}

								throw new ErrorInResponse(mShares);
							}
							
							if(!mContext.isTestConnection() && mContext.getServer().wrongUserOrPassword)
								Server.updateLoginState(mContext.getApplicationContext(), mContext.getServerId(), false);

							// The session id is taken from the login data, not from the login
							// response.
							mContext.setSessionId(loginData.woSid);
						}
					}
					finally {
						mContext.getLoginWriteLock().unlock();
					}
				}

				XMLResult<T> dataResult = performCmd(mContext.getSessionId());
				// When the session has expired, the id is dropped, so the next pass logs in again
				// if the loop condition allows one.
				if(dataResult.getResponseCode() == STATUS_EXPIRED) {
					mContext.setSessionId(null);
				}
				else if (dataResult.getResponseCode() != STATUS_OK) {
					throw new ErrorInResponse(dataResult);
				}
				else {
					mStatus = STATUS_OK;
				}
			}
			while (!mContext.hasValidSession() && noOfLoginTries < 1);
		}
		catch(ErrorInResponse e) {
			mStatus = e.result.getResponseCode();
			mMessage = e.result.getErrorMessage();
		}
		catch (NotConnected e) {
			mStatus  = STATUS_OFFLINE;
			Log.d(TAG, "Not connected", e);
		}
		catch (IncompatibleProtocolException e) {
			mStatus = STATUS_INCOMPATIBLE_PROT;
			mMessage = e.getMessage();
			Log.e(TAG, "Protocoll error", e);
		}
		catch (SSLException e) {
			mStatus = STATUS_SSL_ERROR;
			mMessage = e.getMessage();
			Log.d(TAG, "SSL error", e);
		}
		catch (IOException e) {
			// NotConnected and SSLException are IOExceptions, so their handlers above must stay
			// before this one.
			mStatus = STATUS_IO_ERROR;
			mMessage = e.getMessage();
			// An interrupted read or write counts as a cancellation and overrides the IO error
			// status.
			if(e instanceof InterruptedIOException) {
				mMessage = "Task canelled";
				mStatus = STATUS_ABORTED; 
			}
			
			Log.d(TAG, "IO error", e);
		}
		catch (Exception e){	
			String message = "Unexpected application error";
						
			// Follows the cause chain to its deepest exception. For example, a wrapper around a
			// wrapper around an InterruptedException yields the InterruptedException, so
			// interrupts hidden inside other exceptions still count as aborts.
			Throwable innerException = e.getCause();
			while (innerException != null && innerException.getCause() != null) {
				innerException = innerException.getCause();
			}

			// check whether the request has been interrupted
	
			if ( (e instanceof InterruptedException ) || (innerException instanceof  InterruptedException) || (innerException instanceof InterruptedIOException) ) {
				message = "Task cancelled";
				mMessage = message;
				mStatus = STATUS_ABORTED;
			}
			else {
				mMessage = e.getMessage();
				mStatus = STATUS_ERROR;
			}
		
			// Wrapped failures log their root cause at debug level; exceptions without a cause log
			// at error level.
			if(innerException != null)
				Log.d(TAG, "" + message, innerException);
			else
				Log.e(TAG, "" + message, e);
		}
		finally{
			// The broadcast is sent whatever the outcome. Subclass extras are added before STATUS
			// and ERRORMSG, so these two keys always hold the base values.
			Intent response = new Intent(getAction()); 
			response.putExtra(SERVER_ID, mContext.getServerId());
			appendToResponse(response);
			response.putExtra(STATUS, mStatus);
			response.putExtra(ERRORMSG, mMessage);
			LocalBroadcastManager.getInstance(mContext.getApplicationContext()).sendBroadcast(response);
		
			Log.d(TAG,">>> Request ended. Thread id: " +
					Thread.currentThread().getId() + " status: " + mStatus + " message " + mMessage);

			onDestroy();
		}
	}

	public WSContext getWSContext() {
		return mContext;
	}
	
	public int getStatus() {
		return mStatus;
	}

	/**
	 * Carries a non-OK result out of the login and command loop, so the catch can copy its
	 * response code and message into the broadcast.
	 */
	protected static class ErrorInResponse extends Exception {
		
		public XMLResult<?> result;

		public ErrorInResponse(XMLResult<?> result) {
			this.result = result;
		}

	}

	protected static class NotConnected extends IOException {}

	public static void sendLowMemNotification(Context context, int storageLocation) {
		Intent response = new Intent(LOW_MEM); 
		response.putExtra(LOW_MEM_STORAGE_IDX, storageLocation);
		LocalBroadcastManager.getInstance(context).sendBroadcast(response);		
	}
	

}
