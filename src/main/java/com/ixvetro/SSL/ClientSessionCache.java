package com.ixvetro.SSL;

/**
 * A client's store of resumable sessions, keyed by server name and port.
 */
public interface ClientSessionCache {

    /** Stores the session of a connection to serverName:serverPort. */
    void addSession(String serverName, int serverPort, SessionParams sp);

    /** Forgets the session stored for serverName:serverPort. */
    void removeSession(String serverName, int serverPort);

    /** Returns the valid session stored for serverName:serverPort, or null. */
    SessionParams getSession(String serverName, int serverPort);
}
