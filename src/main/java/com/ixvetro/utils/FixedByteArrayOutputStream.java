package com.ixvetro.utils;

import java.io.IOException;
import java.io.OutputStream;

/**
Output stream into a byte array of a size fixed in advance; writing past
the end is an <tt>IOException</tt>.
*/
public class FixedByteArrayOutputStream extends OutputStream {

	private final byte[] buf;
	private int count;

	/**
	@param size exact number of bytes to be written
	*/
	public FixedByteArrayOutputStream(int size) {
		buf = new byte[size];
	}

	/**
	Appends one byte.
	@exception IOException if the array is full
	*/
	public void write(int b) throws IOException {
		if (count >= buf.length) {
			throw new IOException("Fixed output buffer of " + buf.length + " bytes overflowed.");
		}
		// Only the low 8 bits of b are kept.
		buf[count++] = (byte) b;
	}

	/**
	Appends <i>len</i> bytes of <i>b</i> from <i>off</i>.
	@exception IOException if they do not fit
	*/
	public void write(byte[] b, int off, int len) throws IOException {
		// Comparing with the space left avoids the overflow count + len could reach.
		if (len > buf.length - count) {
			throw new IOException("Fixed output buffer of " + buf.length + " bytes overflowed.");
		}
		System.arraycopy(b, off, buf, count, len);
		count += len;
	}

	/**
	@return the array written into (not a copy)
	*/
	public byte[] getBytes() {
		// If fewer than size bytes were written, the tail of the array stays zero.
		return buf;
	}
}
