package com.ixvetro.SSL;

import com.ixvetro.utils.Utils;

import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Simple implementation of the server and client
 * session caches based on java.util.Hashtable class
 */
public class HashtableSessionCache 
implements ClientSessionCache, ServerSessionCache, Serializable {

  /**
   * Lifetime of a cached session in seconds. The default is 24*60*60 = 86400.
   */
  private long expirationTime;
  private final static long defaultExpirationTime = 24 * 60 * 60L; //in seconds
  /**
   * Seconds between sweeps for expired sessions. The default is 3600, and 0 turns sweeping off.
   */
  private long checkInterval;
  private final static long defaultCheckInterval = 60 * 60L; //in seconds
  /**
   * Absolute time of the next sweep, in milliseconds.
   */
  private long nextCheck;
  private Hashtable clientCache;
  /**
   * These lists hold the same sessions as the tables, in order of insertion. With one lifetime for
   * all entries they are oldest first, and the sweep relies on this.
   */
  private Vector timeOutClientCache;
  private Hashtable serverCache;
  private Vector timeOutServerCache;

  /**
   * Separate locks let the server and client sweeps run independently of each other and of the
   * sweep scheduling lock. They are empty arrays, which serialize with the cache.
   */
  private Object lockServer = new Object[0];
  private Object lockClient = new Object[0];
  private Object lockCheck = new Object[0];
 
  /**
   * Creates client or server cache with the default expiration time
   * and check interval
   */
  public HashtableSessionCache () {
    setExpirationTime(defaultExpirationTime);
    setCheckInterval(defaultCheckInterval);
  }

  /**
   * Equivalent to 
   * <code>new HashtableSessionCache()</code>, 
   * plus calling 
   * <code>setClientCache(clientCache)</code> 
   * or <code>setServerCache(clientCache)</code> 
   *
   * @param isClient if <code>true</code> - use client cache, use server cache otherwise
   * @param clientCache - initial hashtable for client or server cache
   * @see #setClientCache
   * @see #setServerCache
   */
  public HashtableSessionCache (boolean isClient, Hashtable clientCache) {
    // Entries already in the given table are not added to a timeout list, so sweeps never drop
    // them. getSession still refuses expired ones.
    this();
    if(isClient)
      this.clientCache = clientCache;
    else
      this.serverCache = clientCache;
  }

  /**
   * Set client cache to a given hashtable
   *
   * @see #getClientCache
   */
  public void setClientCache(Hashtable ht) {
    clientCache = ht;
  }
  /**
   * Get a reference to the client cache hashtable.
   *
   * @return a reference to client cache hashtable, or null if client cache doesn't exist
   */
  public Hashtable getClientCache() {
    return clientCache;
  }
  /**
   * Set server cache to a given hashtable
   *
   * @see #getServerCache
   */
  public void setServerCache(Hashtable ht) {
    serverCache = ht;
  }
  /**
   * Get a reference to the server cache hashtable.
   *
   * @return a reference to server cache hashtable, or null if server cache doesn't exist
   */
  public Hashtable getServerCache() {
    return serverCache;
  }
  /**
   * Implementation of <code>ClientSessionCache</code> interface
   */
  public synchronized void clearClientSessionCache() {
    // Each session's secrets are erased before the references are dropped. A session held in both
    // collections is erased twice.
    Enumeration e;
    if(clientCache != null) {
	e = clientCache.elements();
	while(e.hasMoreElements())
	    ((SessionParams)e.nextElement()).erase();
	clientCache.clear();
    }
    if(timeOutClientCache != null) {
	e = timeOutClientCache.elements();
	while(e.hasMoreElements())
	    ((SessionParams)e.nextElement()).erase();
	timeOutClientCache.removeAllElements();
    }
  }
  public void addSession(String serverName, int serverPort, SessionParams sp) {
    // The key is "name:port", for example "name:443". A null name becomes "null".
    String serverNameAndPort = new StringBuffer(String.valueOf(serverName)).append(':').append(serverPort).toString();
    if(clientCache == null) 
	clientCache = new Hashtable();
    // A second session for the same key replaces the table entry, but the earlier object stays in
    // the timeout list until swept.
    clientCache.put(serverNameAndPort, sp);
    if(this.timeOutClientCache == null) 
	timeOutClientCache = new Vector();
    // Seconds are converted to milliseconds, so 86400 becomes 86,400,000.
    sp.setExpirationDate(1000L*expirationTime);  //set expiration time in ms
    // Stored so the sweep can find the table key from a timeout list entry.
    sp.setServerNameAndPort(serverNameAndPort);
    timeOutClientCache.addElement(sp);
  }
  public void removeSession(String serverName, int serverPort) {
    if(clientCache != null) {
      String serverNameAndPort = new StringBuffer(String.valueOf(serverName)).append(':').
			append(serverPort).toString();
      SessionParams sp = (SessionParams)clientCache.remove(serverNameAndPort);
      if(sp != null) {
	if(timeOutClientCache != null)
	  timeOutClientCache.removeElement(sp);
	sp.erase();
      }
    }
  }
  public SessionParams getSession(String serverName, int serverPort) {
    if(clientCache == null)
	return null;
    // A sweep runs at most once per interval, so the entry's own expiry is still checked below.
    check();  //removes invalid sessions from cache
    String serverNameAndPort = new StringBuffer(String.valueOf(serverName)).append(':').
			append(serverPort).toString();
    SessionParams session = (SessionParams)clientCache.get(serverNameAndPort);
    if(session != null)
      return session.verifyExpiration() ? session : null;
    else
      return null;
  }

  /**
   * Implementation of <code>ServerSessionCache</code> interface
   */
  public synchronized void clearServerSessionCache() {
    Enumeration e;
    if(serverCache != null) {
	e = serverCache.elements();
	while(e.hasMoreElements())
	    ((SessionParams)e.nextElement()).erase();
	serverCache.clear();
    }
    if(timeOutServerCache != null) {
	e = timeOutServerCache.elements();
	while(e.hasMoreElements())
	    ((SessionParams)e.nextElement()).erase();
	timeOutServerCache.removeAllElements();
    }
  }

  public void addSession(SessionParams sp) {
    if(serverCache == null) 
	serverCache = new Hashtable();
    // Server sessions are keyed by the hex string of the session ID bytes.
    serverCache.put(Utils.toHexString(sp.sessionID.getID()), sp);
    if(this.timeOutServerCache == null) 
	timeOutServerCache = new Vector();
    sp.setExpirationDate(1000L*expirationTime);  //set expiration time in ms
    timeOutServerCache.addElement(sp);
  }
  /**
   * Remove session with specified id
   */
  public void removeSession(SessionID id) {
    if(serverCache != null) {
	SessionParams sp = (SessionParams)serverCache.
		remove(Utils.toHexString(id.getID()));
	if(sp != null) {
	  if(timeOutServerCache != null) 
		timeOutServerCache.removeElement(sp);
	  sp.erase();
	}
    }
  }
  public SessionParams getSession(SessionID id) {
      if(serverCache == null)
	return null;
      check();  //removes invalid sessions from cache
      SessionParams session = (SessionParams)serverCache.
				get(Utils.toHexString(id.getID()));
      if(session != null)
        return session.verifyExpiration() ? session : null;
      else
        return null;
    }

  /**
   * Set the session expiration time
   * @param time - expiration time in seconds since the time the session was created (or inserted into the cache)
   * @see #getExpirationTime
   */
  public void setExpirationTime(long time) {
    expirationTime = time;
  }
  /**
   * Get the session expiration time
   * @return expiration time in seconds since the time the session was created (or inserted into the cache)
   * @see #setExpirationTime
   */
  public long getExpirationTime() { return expirationTime; }
  /**
   * Set time interval for checking the cache for expired sessions.
   *
   * @param time - time in seconds when the expired sessions will be removed from the cache.
   * Setting this value to 0 will disable checking the cache for expired sessions. The cache size
   * will grow indefinitely until the application calls <code>clearClientSessionCache()</code> (or 
   * <code>clearServerSessionCache()</code> for server). 
   */
  public void setCheckInterval(long time) {
    // A new interval restarts the countdown. With 0, nextCheck is left as is and check returns at
    // once.
    checkInterval = time;
    if(time != 0)
      nextCheck = (new Date()).getTime()+ 1000L*checkInterval;
  }
  /**
   * Get time interval for checking the cache for expired sessions.
   * @see #setCheckInterval
   */
  public long getCheckInterval() { return checkInterval; }
  /**
   * Check to see if it is time to check the cache for expired entries, 
   * and if so discard all entries that have expired.
   *
   * This method is called by <code>getSession()</code>
   */
  void check() {
    if(checkInterval == 0)
      return;
    // A caller that waits here finds nextCheck already moved forward and skips a second sweep.
    synchronized(lockCheck) { //make sure it's not already in progress
      if(((new Date()).getTime()) >= nextCheck)
        checkNow();
    }
  }
  /**
   * Discard all entries that have expired.
   */
  public void checkNow() {
    SessionParams sp;
    synchronized(lockServer) {
      if(serverCache == null)
        clearServerSessionCache();
      else if(timeOutServerCache != null) {
	 //timeOutSessions are in chronological order
	 while((timeOutServerCache.size() > 0) 
		&& ((sp = (SessionParams)timeOutServerCache.elementAt(0)).verifyExpiration() == false)) {
	    serverCache.remove(Utils.toHexString(sp.getSessionID().getID()));
	    timeOutServerCache.removeElementAt(0);
	 }
      }
    }
    synchronized(lockClient) {
      if(clientCache == null)
        clearClientSessionCache();
      else if(timeOutClientCache != null) {
	//timeOutClientCache entries are in chronological order
	while((timeOutClientCache.size() > 0)
	   && ((sp = (SessionParams)timeOutClientCache.elementAt(0)).verifyExpiration() == false)) {
	    // a newer session added for the same host:port stays
	    if(clientCache.get(sp.getServerNameAndPort()) == sp)
	      clientCache.remove(sp.getServerNameAndPort());
	    // The oldest entry is at index 0, so this removes it.
	    timeOutClientCache.removeElement(sp);
	 }
      }
    }
    // The next sweep is scheduled only after both caches have been swept.
    if(checkInterval != 0)
      nextCheck = (new Date()).getTime()+1000L*checkInterval;
  }

}
