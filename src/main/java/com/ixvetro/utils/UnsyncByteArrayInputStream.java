package com.ixvetro.utils;

import java.io.InputStream;

/**
Like <tt>java.io.ByteArrayInputStream</tt>, without synchronization.
*/
public class UnsyncByteArrayInputStream extends InputStream {

	private byte[] buf;
	private int pos;
	private int count;
	private int mark;

	/**
	@param buf bytes to read; not copied
	*/
	public UnsyncByteArrayInputStream(byte[] buf) {
		this.buf = buf;
		this.pos = 0;
		// The array is shared, so later changes by the caller show in reads.
		this.count = buf.length;
	}

	/**
	@return next byte, or -1 at the end
	*/
	public int read() {
		// The & 0xFF masks a byte to 0..255, so -1 only ever means the end.
		return (pos < count) ? (buf[pos++] & 0xFF) : -1;
	}

	/**
	@return number of bytes read, or -1 at the end
	*/
	public int read(byte[] b, int off, int len) {
		// A len of 0 at the end returns 0, as InputStream requires.
		if (pos >= count) return (len == 0) ? 0 : -1;
		if (len > count - pos) len = count - pos;
		System.arraycopy(buf, pos, b, off, len);
		pos += len;
		return len;
	}

	/**
	@return number of bytes actually skipped
	*/
	public long skip(long n) {
		if (n > count - pos) n = count - pos;
		// A negative n skips nothing.
		if (n < 0) return 0;
		pos += (int) n;
		return n;
	}

	/**
	@return bytes left
	*/
	public int available() {
		return count - pos;
	}

	/** @return true */
	public boolean markSupported() {
		return true;
	}

	/** Marks the current position. */
	public void mark(int readLimit) {
		// readLimit is ignored. mark starts at 0, so reset without mark returns to the start.
		mark = pos;
	}

	/** Returns to the marked position. */
	public void reset() {
		pos = mark;
	}
}
