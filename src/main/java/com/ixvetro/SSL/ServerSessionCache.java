package com.ixvetro.SSL;

/**
 * A server's store of resumable sessions, keyed by session ID.
 */
public interface ServerSessionCache {

    /** Stores a session under its session ID. */
    void addSession(SessionParams sp);

    /** Forgets the session with the given ID. */
    void removeSession(SessionID id);

    /** Returns the valid session with the given ID, or null. */
    SessionParams getSession(SessionID id);

    /** Forgets every session. */
    void clearServerSessionCache();
}
