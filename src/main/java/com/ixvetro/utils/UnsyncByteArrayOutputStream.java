package com.ixvetro.utils;

import java.io.IOException;
import java.io.OutputStream;

/**
Like <tt>java.io.ByteArrayOutputStream</tt>, without synchronization.
*/
public class UnsyncByteArrayOutputStream extends OutputStream {

	private byte[] buf;
	private int count;

	/** Starts with a small buffer. */
	public UnsyncByteArrayOutputStream() {
		this(32);
	}

	/**
	@param size initial capacity
	*/
	public UnsyncByteArrayOutputStream(int size) {
		// The size is at least 1, so doubling always grows the buffer.
		buf = new byte[Math.max(size, 1)];
	}

	private void ensure(int n) {
		if (count + n > buf.length) {
			// With capacity 32, count 30 and a 10-byte write, the new capacity is max(64, 40) =
			// 64.
			byte[] b = new byte[Math.max(2 * buf.length, count + n)];
			System.arraycopy(buf, 0, b, 0, count);
			buf = b;
		}
	}

	/**
	Appends one byte.
	*/
	public void write(int b) throws IOException {
		ensure(1);
		buf[count++] = (byte) b;
	}

	/**
	Appends <i>len</i> bytes of <i>b</i> from <i>off</i>.
	*/
	public void write(byte[] b, int off, int len) {
		ensure(len);
		System.arraycopy(b, off, buf, count, len);
		count += len;
	}

	/**
	@return a copy of the bytes written
	*/
	public byte[] toByteArray() {
		byte[] b = new byte[count];
		System.arraycopy(buf, 0, b, 0, count);
		return b;
	}

	/**
	@return number of bytes written
	*/
	public int size() {
		return count;
	}

	/**
	Discards the bytes written.
	*/
	public void reset() {
		count = 0;
	}

	/**
	@return the bytes written as text in the platform charset
	*/
	public String toString() {
		// The result depends on the platform charset.
		return new String(buf, 0, count);
	}
}
