/*
 * Holds the connection state that requests to one file server share: application context, server
 * id and object, session id, a running download counter, a low-memory flag and an app id. Only the
 * session id is read and written under the read-write lock. The locks are also handed out so
 * callers can hold the write lock across a whole login while readers wait.
 */
package de.alnofen.documenthub.net;

import android.content.Context;

import de.alnofen.documenthub.xml.Server;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class WSContext {

  /**
   * Always the application context of the given context, or null when null was passed in.
   */
  private Context mApplicationContext;
  private String mSessionId;
  private int mServerId;
  private Server mServer;
  private boolean mTestConnection;
  /**
   * Returned by reference, so every holder of this context adds to the same counter.
   */
  private AtomicLong mDownloaded;
  /**
   * Volatile, so a flag set on one thread is seen by request threads without locking.
   */
  private volatile boolean mLowMemory;
  private String mAppId;

  private ReentrantReadWriteLock loginLock;
  private Lock loginReadLock;
  private Lock loginWriteLock;


  public WSContext(Context applicationContext) {
    if(applicationContext != null) {
      mApplicationContext = applicationContext.getApplicationContext();
    }
    mServer = null;
    mTestConnection = false;
    mDownloaded = new AtomicLong(0l);
    mLowMemory = false;
    loginLock = new ReentrantReadWriteLock();
    loginReadLock = loginLock.readLock();
    loginWriteLock = loginLock.writeLock();
  }

  public Lock getLoginReadLock() {
    return loginReadLock;
  }

  public Lock getLoginWriteLock() {
    return loginWriteLock;
  }

  public void setServerId(int serverId) {
    mServerId = serverId;
  }

  public int getServerId() {
    return mServerId;
  }

  public void setSessionId(String sessionId) {
    // Taking the write lock blocks until no reader holds the read lock, and it is reentrant if the
    // caller already holds it for a login.
    loginWriteLock.lock();
    try {
      mSessionId = sessionId;
    } finally {
      loginWriteLock.unlock();
    }
  }

  public String getSessionId() {
    loginReadLock.lock();
    try {
      return mSessionId;
    } finally {
      loginReadLock.unlock();
    }
  }

  /**
   * Only checks for a non-null id. It does not contact the server.
   */
  public boolean hasValidSession() {
    loginReadLock.lock();
    try {
      return mSessionId != null;
    } finally {
      loginReadLock.unlock();
    }
  }

  public Context getApplicationContext() {
    return mApplicationContext;
  }

  public Server getServer() {
    return mServer;
  }

  public void setServer(Server server) {
    mServer = server;
  }

  public void setTestConnection(boolean testConnection) {
    mTestConnection = testConnection;
  }

  public boolean isTestConnection() {
    return mTestConnection;
  }

  public AtomicLong getDownloaded() {
    return mDownloaded;
  }

  public void setLowMemory() {
    setLowMemory(true);
  }

  public void setLowMemory(boolean lowMemory) {
    mLowMemory = lowMemory;
  }

  public boolean hasLowMemory() {
    return mLowMemory;
  }

  public String getRandomAppId() {
    return mAppId;
  }

  public void setRandomAppId(String appId) {
    mAppId = appId;
  }
}
