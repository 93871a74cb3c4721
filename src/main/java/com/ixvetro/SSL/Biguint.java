package com.ixvetro.SSL;

import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * An unsigned big integer on the wire: a 2-byte length, then the big-endian
 * magnitude without sign byte (as ServerDHParams and ServerRSAParams carry it).
 */
public class Biguint implements Streamable {

	private BigInteger value;

	/**
	 * @param value a non-negative integer
	 */
	public Biguint(BigInteger value) {
		// A negative value would not fit the unsigned wire form.
		this.value = value;
	}

	/**
	 * Reads a length and that many magnitude bytes.
	 * @param is the stream to read
	 */
	public Biguint(InputStream is) throws IOException {
		// The length is read as unsigned, 0..65535 bytes.
		value = Utils.inputBignum(Utils.inputShort(is) & 0xffff, is);
	}

	/** @return the integer */
	public BigInteger getValue() {
		return value;
	}

	/** Writes the length and the magnitude. */
	public void output(OutputStream os) throws IOException {
		// length() uses the same conversion, so the two agree on the magnitude's size.
		byte[] b = Utils.toByteArray(value);
		Utils.outputShort(b.length, os);
		os.write(b);
	}

	/** @return 2 plus the magnitude's bytes */
	public int length() {
		return 2 + Utils.toByteArray(value).length;
	}

	/** @return the integer in hex */
	public String toString() {
		return value.toString(16);
	}
}
