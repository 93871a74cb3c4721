/*
 * Holds one server hello handshake body: protocol version, random, session ID, cipher suite and
 * compression method. It is either read from a stream by input, which the stream constructor
 * calls, or built in memory with a fresh Random drawn from the given RandomBitsSource; compression
 * defaults to Compression.NULL. output writes the fields in the same order that input reads them,
 * and length adds up their sizes. The constructors that take only a source leave version and
 * sessionID null, so setParams must run before output or length.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <pre style="font-size: smaller">
 * struct {
 *     ProtocolVersion server_version;
 *     Random random;
 *     SessionID session_id;
 *     CipherSuite cipher_suite;
 *     CompressionMethod compression_method;
 * } ServerHello;
 * </pre>
 * 
 * additionally put here is handshake type 
 */

class ServerHello extends HandshakeBody {

    private static final int handshakeType = SERVER_HELLO;
    
    protected ProtocolVersion version;

    private Random random;

    private SessionID sessionID;
    
    private short cipherSuite;

    private Compression compressionMethod;

    protected ServerHello() {}

    public ServerHello(InputStream is) throws IOException {
	input(is);
    }
		
    public ServerHello(ProtocolVersion v, short s, SessionID id,
		       RandomBitsSource src) {
	this(v, s, id, src, Compression.NULL);
    }

    public ServerHello(ProtocolVersion v, short s, SessionID id,
		       RandomBitsSource src, Compression c) {
	version = v;
	random = new Random(src);
        sessionID = id;
        cipherSuite = s;
	compressionMethod = c;
    }
		
    public ServerHello(RandomBitsSource src) {
	this(src, Compression.NULL);
    }
    
    public ServerHello(RandomBitsSource src, Compression c) {
	random = new Random(src);
	compressionMethod = c;
    }

    /**
     * Fills the fields that the source-only constructors leave unset; random and compression stay
     * as they are.
     */
    public void setParams(ProtocolVersion v, short s, SessionID id) {
        version = v;
        sessionID = id;
	cipherSuite = s;
    }

    public int getHandshakeType () {
	return handshakeType;
    }

    public Random getRandom() {
	return random;
    }

    public SessionID getSessionID() {
	return sessionID;
    }

    public short getCipherSuite() {
	return cipherSuite;
    }

    public Compression getCompressionMethod() {
	return compressionMethod;
    }

    public ProtocolVersion getVersion () {
	return version;
    }

    public void output(OutputStream os) throws IOException {
	version.output(os);
        random.output(os);
	sessionID.output(os);
	Utils.outputShort(cipherSuite, os);
	compressionMethod.output(os);
    }

    public void input(InputStream is) throws IOException {
	version = new ProtocolVersion(is);
	random = new Random(is);
	sessionID = new SessionID(is);
	cipherSuite = Utils.inputShort(is);
	compressionMethod = new Compression(is);
    }

    public int length() {
	// The 2 + 1 counts the cipher suite and the compression method.
	return version.length() + random.length() + sessionID.length()
	    + 2 + 1;
    }

    public String toString() {
	// The cipher suite is widened to int with its sign, so a code with the top bit set prints as
	// negative hex; for example, 0xC02F shows as -3fd1.
	return "Version = " + version + ", sessionID = "
	    + sessionID + ", cipherSuite = "
	    + Integer.toString(cipherSuite, 16)
	    + ", compressionMethod = " + compressionMethod.getValue()
	    + ", random = " + random;
    }

    public void erase() {
	// Only the random and the session ID are wiped; version, cipher suite and compression stay
	// set.
	if (random != null) random.erase();
	if (sessionID != null) sessionID.erase();
    }

}
