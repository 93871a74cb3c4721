package com.ixvetro.SSL;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * CLIENT-HELLO in the SSL 2 format (message type 1), which an SSL 3.0 or
 * TLS 1.0 client may send so that SSL 2 servers understand it too
 * (RFC 2246, appendix E):
 * <pre>
 * uint8 msg_type = 1;
 * Version version;
 * uint16 cipher_spec_length;   (3 bytes per cipher kind)
 * uint16 session_id_length;
 * uint16 challenge_length;
 * V2CipherSpec cipher_specs[cipher_spec_length];
 * opaque session_id[session_id_length];
 * opaque challenge[challenge_length];
 * </pre>
 * The message includes the msg_type byte; the 2-byte SSL 2 record header is
 * not part of it. SSL 3.0/TLS 1.0 suites appear as cipher kinds 0x00XXXX; the
 * client random is the challenge right-aligned in 32 bytes.
 */
public class ClientHelloV2 extends Message implements ClientHello {

	private ProtocolVersion version;
	private int[] cipherKinds = new int[0];
	private SessionID sessionID = new SessionID();
	private byte[] challenge = new byte[0];

	/** An empty hello, to be filled by the setters or by input. */
	public ClientHelloV2() {
	}

	/** @return 1, the SSL 2 CLIENT-HELLO message type */
	public int getType() {
		return 1;
	}

	/** @return the highest version the client offers */
	public ProtocolVersion getVersion() {
		return version;
	}

	/** @param version the highest version offered */
	public void setVersion(ProtocolVersion version) {
		this.version = version;
	}

	/** @param cipherKinds the 3-byte cipher kinds offered */
	public void setCipherKinds(int[] cipherKinds) {
		this.cipherKinds = cipherKinds;
	}

	/** @return the session ID (empty for a new session) */
	public SessionID getSessionID() {
		return sessionID;
	}

	/** @param sessionID the session to resume, or an empty one */
	public void setSessionID(SessionID sessionID) {
		this.sessionID = sessionID;
	}

	/** @param challenge the challenge (16 to 32 bytes) */
	public void setChallengeData(byte[] challenge) {
		this.challenge = challenge;
	}

	/**
	 * @return the challenge right-aligned in 32 bytes, as the SSL 3.0/TLS 1.0
	 *  client random
	 */
	public Random getRandom() {
		return new Random(challenge);
	}

	/**
	 * @return the SSL 3.0/TLS 1.0 suites among the cipher kinds (those whose
	 *  first byte is 0), in client order
	 */
	public short[] getCipherSuites() {
		// Two passes: the first counts the matches so the result array has exactly that size. For
		// example, kinds {0x010080, 0x000004, 0x00000A} give suites {0x0004, 0x000A}.
		int n = 0;
		for (int i = 0; i < cipherKinds.length; i++)
			if ((cipherKinds[i] & 0xff0000) == 0)
				n++;
		short[] suites = new short[n];
		n = 0;
		for (int i = 0; i < cipherKinds.length; i++)
			if ((cipherKinds[i] & 0xff0000) == 0)
				suites[n++] = (short) cipherKinds[i];
		return suites;
	}

	/** Reads the whole message, msg_type byte included. */
	public void input(InputStream is) throws IOException {
		Utils.inputByte(is); // msg_type 1, already seen by the record layer
		version = new ProtocolVersion(is);
		// Masked with 0xffff so the three lengths read as unsigned, 0 to 65535.
		int kindsLength = Utils.inputShort(is) & 0xffff;
		int idLength = Utils.inputShort(is) & 0xffff;
		int challengeLength = Utils.inputShort(is) & 0xffff;
		// Each cipher kind takes 3 bytes, so a 9-byte list gives 3 kinds.
		cipherKinds = new int[kindsLength / 3];
		for (int i = 0; i < cipherKinds.length; i++)
			cipherKinds[i] = Utils.input24bit(is);
		sessionID = new SessionID(Utils.inputBytes(is, idLength));
		challenge = Utils.inputBytes(is, challengeLength);
	}

	/** Writes the whole message, msg_type byte included. */
	public void output(OutputStream os) throws IOException {
		os.write(1);
		version.output(os);
		byte[] id = sessionID.getID();
		// All three lengths go before any of the data, in the order input reads them.
		Utils.outputShort(cipherKinds.length * 3, os);
		Utils.outputShort(id.length, os);
		Utils.outputShort(challenge.length, os);
		for (int i = 0; i < cipherKinds.length; i++)
			Utils.output24bit(cipherKinds[i], os);
		os.write(id);
		os.write(challenge);
	}

	/** @return the number of bytes output writes */
	public int length() {
		// 9 counts the msg_type byte (1), the version (2) and the three 2-byte lengths (6).
		return 9 + cipherKinds.length * 3 + sessionID.getID().length + challenge.length;
	}

	/** Overwrites the challenge and the session ID. */
	public void erase() {
		// The challenge is zeroed in place, and the session ID erases itself.
		Utils.setArray(challenge, (byte) 0);
		sessionID.erase();
	}

	/** @return the fields */
	public String toString() {
		StringBuffer sb = new StringBuffer("(ClientHelloV2){Version = ").append(version).append(", cipherKinds = {");
		for (int i = 0; i < cipherKinds.length; i++)
			sb.append(i == 0 ? "" : ", ").append(Integer.toString(cipherKinds[i], 16));
		return sb.append("}, sessionID = ").append(sessionID).append(", challenge = ")
			.append(Utils.toHexString(challenge)).append("}").toString();
	}
}
