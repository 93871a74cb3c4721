package com.ixvetro.SSL;

import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Protocol version: a major and a minor byte.
 */
public class ProtocolVersion implements Streamable, Serializable {

	/** SSL 2.0 as an SSL 2 CLIENT-HELLO writes it (0.2) */
	public static final ProtocolVersion SSL2 = new ProtocolVersion(0, 2);
	/** SSL 3.0 (3.0) */
	public static final ProtocolVersion SSL3 = new ProtocolVersion(3, 0);
	/** TLS 1.0 (3.1) */
	public static final ProtocolVersion TLS1 = new ProtocolVersion(3, 1);

	/**
	 * These are 0..255 when read from a stream, but the int constructor takes any value.
	 */
	private int major;
	private int minor;

	/**
	 * @param major major version
	 * @param minor minor version
	 */
	public ProtocolVersion(int major, int minor) {
		this.major = major;
		this.minor = minor;
	}

	/**
	 * Reads the two version bytes.
	 * @param is the stream to read
	 */
	public ProtocolVersion(InputStream is) throws IOException {
		input(is);
	}

	/**
	 * The highest of the allowed versions.
	 * @exception SSLException if no version is allowed
	 */
	public ProtocolVersion(boolean allowSSL2, boolean allowSSL3, boolean allowTLS1) throws SSLException {
		// The highest allowed version wins: TLS 1.0, then SSL 3.0, then SSL 2.0.
		ProtocolVersion v = allowTLS1 ? TLS1 : allowSSL3 ? SSL3 : allowSSL2 ? SSL2 : null;
		if (v == null)
			throw new SSLException("No protocol version allowed");
		// The fields are copied, so the new object is distinct from the shared constants.
		major = v.major;
		minor = v.minor;
	}

	/** @return the major version */
	public int getMajor() {
		return major;
	}

	/** @return the minor version */
	public int getMinor() {
		return minor;
	}

	/** Reads the two version bytes into this object. */
	public void input(InputStream is) throws IOException {
		// The mask keeps 0..255 whatever the sign of the value read.
		major = Utils.inputByte(is) & 0xff;
		minor = Utils.inputByte(is) & 0xff;
	}

	/** Writes the two version bytes. */
	public void output(OutputStream os) throws IOException {
		// OutputStream.write keeps only the low 8 bits of each int.
		os.write(major);
		os.write(minor);
	}

	/** @return 2 */
	public int length() {
		return 2;
	}

	/** @return true for a ProtocolVersion with the same major and minor */
	public boolean equals(Object o) {
		return o instanceof ProtocolVersion && ((ProtocolVersion) o).major == major
			&& ((ProtocolVersion) o).minor == minor;
	}

	/** @return a hash of major and minor */
	public int hashCode() {
		// This is unique for bytes in 0..255 and agrees with equals. For example, TLS 1.0 (3.1)
		// hashes to 0x0301 = 769.
		return (major << 8) | minor;
	}

	/** @return "major.minor" */
	public String toString() {
		return major + "." + minor;
	}
}
