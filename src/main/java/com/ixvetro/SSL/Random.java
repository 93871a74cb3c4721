package com.ixvetro.SSL;

import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The 32-byte hello random: gmt_unix_time (4 bytes) and 28 random bytes.
 */
public class Random implements Streamable {

	/**
	 * 4 bytes of time plus 28 random bytes.
	 */
	private static final int LENGTH = 32;

	private byte[] bytes;

	/**
	 * A new random: the current time in seconds, then 28 bytes from rbs.
	 * @param rbs source of the random bytes
	 */
	public Random(RandomBitsSource rbs) {
		bytes = new byte[LENGTH];
		// Seconds since the epoch, cut to 32 bits, fill the first 4 bytes as wordToBytes lays them
		// out.
		System.arraycopy(Utils.wordToBytes((int) (System.currentTimeMillis() / 1000)), 0, bytes, 0, 4);
		byte[] rest = new byte[LENGTH - 4];
		rbs.randomBytes(rest);
		System.arraycopy(rest, 0, bytes, 4, rest.length);
	}

	/**
	 * Reads 32 bytes.
	 * @param is the stream to read
	 */
	public Random(InputStream is) throws IOException {
		bytes = Utils.inputBytes(is, LENGTH);
	}

	/**
	 * The random of an SSL 2 CLIENT-HELLO: the challenge right-aligned in
	 * 32 bytes, padded with leading zeros (RFC 2246, E.1).
	 * @param challenge the challenge data (16 to 32 bytes)
	 */
	public Random(byte[] challenge) {
		bytes = new byte[LENGTH];
		// A 16-byte challenge lands at offset 16 behind 16 zeros. More than 32 bytes gives a
		// negative offset, and arraycopy throws.
		System.arraycopy(challenge, 0, bytes, LENGTH - challenge.length, challenge.length);
	}

	/** Writes the 32 bytes. */
	public void output(OutputStream os) throws IOException {
		os.write(bytes);
	}

	/** @return 32 */
	public int length() {
		return LENGTH;
	}

	/** Overwrites the bytes with zeros. */
	public void erase() {
		Utils.setArray(bytes, (byte) 0);
	}

	/** @return the bytes in hex */
	public String toString() {
		return Utils.toHexString(bytes);
	}
}
