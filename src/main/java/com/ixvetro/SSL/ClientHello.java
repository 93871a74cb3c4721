package com.ixvetro.SSL;

/**
 * What the handshake reads from a client hello, whether it came in the
 * SSL 3.0/TLS 1.0 format (ClientHelloV3) or the SSL 2 format (ClientHelloV2).
 */
interface ClientHello {

	/** @return the highest version the client offers */
	ProtocolVersion getVersion();

	/** @return the client random */
	Random getRandom();

	/** @return the session the client asks to resume (possibly empty) */
	SessionID getSessionID();

	/** @return the SSL 3.0/TLS 1.0 cipher suites offered, in client order */
	short[] getCipherSuites();

	/** Overwrites the random and the session ID. */
	void erase();
}
