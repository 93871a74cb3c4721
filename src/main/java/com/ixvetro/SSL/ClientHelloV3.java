package com.ixvetro.SSL;

import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ClientHello handshake message (type 1) of SSL 3.0 and TLS 1.0:
 * <pre>
 * ProtocolVersion client_version;
 * Random random;
 * SessionID session_id;
 * CipherSuite cipher_suites&lt;2..2^16-1&gt;;
 * CompressionMethod compression_methods&lt;1..2^8-1&gt;;
 * </pre>
 * Bytes after the compression methods (extensions) are read and otherwise
 * ignored; they are written again with the hello, so a received hello
 * re-encodes to the bytes the peer hashed. Only the null compression method
 * is offered.
 */
class ClientHelloV3 extends HandshakeBody implements ClientHello {

	private ProtocolVersion version;
	private Random random;
	private SessionID sessionID;
	private short[] cipherSuites;
	private byte[] compressionMethods;
	private byte[] extensions = new byte[0];

	/**
	 * Reads a received hello of the given body length; exactly that many
	 * bytes are consumed.
	 * @param is the handshake data
	 * @param length the body length from the handshake header
	 */
	public ClientHelloV3(InputStream is, int length) throws IOException {
		// input leaves extensions empty, so length() here counts only the fields up to the
		// compression methods. For example, with a header length of 50 and 45 bytes of fields,
		// rest is 5.
		input(is);
		int rest = length - length();
		// A negative rest means the fields ran past the body length given in the header.
		if (rest < 0)
			throw new AlertException("ClientHello longer than its header says", "SSL_TLS",
						 new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
		// read, not skipped: the bytes read reach the handshake hash
		extensions = Utils.inputBytes(is, rest);
	}

	/**
	 * A hello to send.
	 * @param version the highest version offered
	 * @param cipherSuites the suites offered, preferred first
	 * @param rbs source of the random
	 * @param sessionID the session to resume; null or empty for a new one
	 * @param sessionState the state of the session
	 */
	public ClientHelloV3(ProtocolVersion version, short[] cipherSuites, RandomBitsSource rbs,
			     SessionID sessionID, SessionState sessionState) {
		this.version = version;
		this.cipherSuites = cipherSuites;
		this.random = new Random(rbs);
		// A null session ID becomes an empty one, so output and length need no null check.
		this.sessionID = sessionID == null ? new SessionID() : sessionID;
		// Only the null compression method is offered, as a one-entry list.
		this.compressionMethods = new byte[] { (byte) Compression.NULL.getValue() };
	}

	/** @return 1 */
	public int getHandshakeType() {
		return CLIENT_HELLO;
	}

	/** @return the client version */
	public ProtocolVersion getVersion() {
		return version;
	}

	/** @return the client random */
	public Random getRandom() {
		return random;
	}

	/** @return the session ID */
	public SessionID getSessionID() {
		return sessionID;
	}

	/** @return the cipher suites offered */
	public short[] getCipherSuites() {
		return cipherSuites;
	}

	/** Reads the fields up to the compression methods. */
	public void input(InputStream is) throws IOException {
		version = new ProtocolVersion(is);
		random = new Random(is);
		sessionID = new SessionID(is);
		// The count prefix is unsigned, and each suite takes 2 bytes.
		cipherSuites = new short[(Utils.inputShort(is) & 0xffff) / 2];
		for (int i = 0; i < cipherSuites.length; i++)
			cipherSuites[i] = Utils.inputShort(is);
		// The one-byte count is masked so it reads as 0 to 255.
		compressionMethods = Utils.inputBytes(is, Utils.inputByte(is) & 0xff);
	}

	/** Writes the hello. */
	public void output(OutputStream os) throws IOException {
		version.output(os);
		random.output(os);
		sessionID.output(os);
		Utils.outputShort(cipherSuites.length * 2, os);
		for (int i = 0; i < cipherSuites.length; i++)
			Utils.outputShort(cipherSuites[i], os);
		os.write(compressionMethods.length);
		os.write(compressionMethods);
		// These are written last, matching where the constructor read them. For a hello built to
		// send, they are empty.
		os.write(extensions);
	}

	/** @return the number of bytes output writes */
	public int length() {
		// The 2 and the 1 are the length prefixes of the suite list and the compression list.
		return version.length() + random.length() + sessionID.length() + 2 + 2 * cipherSuites.length
			+ 1 + compressionMethods.length + extensions.length;
	}

	/** Overwrites the random and the session ID. */
	public void erase() {
		random.erase();
		sessionID.erase();
	}

	/** @return the fields */
	public String toString() {
		StringBuffer sb = new StringBuffer("Version = ").append(version).append(", sessionID = ")
			.append(sessionID).append(", cipherSuites = {");
		for (int i = 0; i < cipherSuites.length; i++)
			sb.append(i == 0 ? "" : ", ").append(Integer.toString(cipherSuites[i] & 0xffff, 16));
		return sb.append("}, random = ").append(random).toString();
	}
}
