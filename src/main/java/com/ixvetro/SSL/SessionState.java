package com.ixvetro.SSL;

import com.ixvetro.crypto.SymmetricKey;

import java.io.IOException;
import java.io.PrintStream;

/**
 * State of the SSL session of a connection: the current and the pending cipher spec, the master
 * secret, the session ID, this side's and the peer's certificate, and the debug output of the
 * SSLParams.
 */
public class SessionState {

    private SSLCrypto sslCrypto;
    private boolean debug;
    private PrintStream debugOut;

    private CipherSpec currentCS;
    private CipherSpec pendingCS;
    private SymmetricKey masterSecret;
    /**
     * A fresh SessionID until the handshake or a resumed session sets one.
     */
    private SessionID sessionID = new SessionID();
    private SSLCertificate cert;
    private SSLCertificate peerCert;

    /**
     * Creates the state of a new connection, with the null cipher spec current.
     * @param params gives the debug flag and stream
     * @param sslCrypto the crypto provider of the cipher specs
     */
    public SessionState(SSLParams params, SSLCrypto sslCrypto) throws IOException {
	this.sslCrypto = sslCrypto;
	debug = params.getDebug();
	// A PrintStream is used as it is. Any other stream is wrapped with autoflush on, so each debug
	// line is flushed when written.
	debugOut = params.getDebugOutputStream() instanceof PrintStream ?
	    (PrintStream)params.getDebugOutputStream() :
	    new PrintStream(params.getDebugOutputStream(), true);
	// A new connection starts with the null cipher spec current and no pending spec.
	currentCS = new CipherSpec(sslCrypto);
    }

    /** Tells whether debug output is on. */
    public boolean getDebug() { return debug; }

    /** Writes one line of debug output. */
    public void debugln(String s) {
	debugOut.println(s);
    }

    /** Returns the compression method, which is always the null one. */
    public Compression getCompressionMethod() { return Compression.NULL; }

    /** Returns the cipher spec protecting the records now. */
    public CipherSpec getCurrentCS() { return currentCS; }

    /** Sets the cipher spec protecting the records. */
    public void setCurrentCS(CipherSpec cs) { currentCS = cs; }

    /** Returns the cipher spec being negotiated. */
    public CipherSpec getPendingCS() { return pendingCS; }

    /** Sets the cipher spec being negotiated. */
    public void setPendingCS(CipherSpec cs) { pendingCS = cs; }

    /** Returns the master secret. */
    public SymmetricKey getMasterSecret() { return masterSecret; }

    /** Sets the master secret. */
    public void setMasterSecret(SymmetricKey ms) { masterSecret = ms; }

    /** Returns the session ID. */
    public SessionID getSessionID() { return sessionID; }

    /** Sets the session ID. */
    public void setSessionID(SessionID id) { sessionID = id; }

    /** Returns this side's certificate (with its private key), or null. */
    public SSLCertificate getCert() { return cert; }

    /** Sets this side's certificate. */
    public void setCert(SSLCertificate c) { cert = c; }

    /** Returns the peer's certificate, or null. */
    public SSLCertificate getPeerCert() { return peerCert; }

    /** Sets the peer's certificate. */
    public void setPeerCert(SSLCertificate c) { peerCert = c; }

    /**
     * Returns the parameters of this session for the cache: ID, version, certificates, cipher
     * suite and master secret.
     */
    public SessionParams getSessionParams(ProtocolVersion version) {
	// The suite comes from the current spec. Called before the negotiated spec becomes current,
	// this records the suite that is current at that moment.
	return new SessionParams(sessionID, version, cert, peerCert,
				 currentCS.getCipherSuite(), masterSecret);
    }

    /**
     * Takes up a cached session to resume: its ID, master secret and certificates, and its
     * cipher suite as the pending cipher spec.
     */
    public void setSessionParams(SessionParams params) throws IOException {
	sessionID = params.getSessionID();
	masterSecret = params.getMasterSecretKey();
	cert = params.getCert();
	peerCert = params.getPeerCert();
	// The mask keeps the low 16 bits, the two-byte cipher suite number. The resumed suite becomes
	// pending, not current.
	pendingCS = new CipherSpec(params.getCipherSuite() & 0xffff, params.getProtocolVersion(),
				   sslCrypto);
    }

    /** Erases the master secret and the keys of the cipher specs. */
    public void erase() {
	// Any of the three may be null: no master secret before derivation or resumption, no pending
	// spec before negotiation.
	if (masterSecret != null)
	    masterSecret.erase();
	if (currentCS != null)
	    currentCS.erase();
	if (pendingCS != null)
	    pendingCS.erase();
    }
}
