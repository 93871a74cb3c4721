package com.ixvetro.SSL;

import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Compression method: one byte. Only the null method (0) is defined.
 */
public class Compression implements Streamable {

	/** No compression (0) */
	public static final Compression NULL = new Compression(0);

	private int value;

	/**
	 * Private, so NULL is the only instance built in code. Any other value comes only from a
	 * stream.
	 */
	private Compression(int value) {
		this.value = value;
	}

	/**
	 * Reads the method byte.
	 * @param is the stream to read
	 */
	public Compression(InputStream is) throws IOException {
		// Masked so the method reads as 0 to 255. Any value is accepted, not only NULL.
		value = Utils.inputByte(is) & 0xff;
	}

	/** @return the method number */
	public int getValue() {
		return value;
	}

	/** Writes the method byte. */
	public void output(OutputStream os) throws IOException {
		os.write(value);
	}

	/** @return 1 */
	public int length() {
		return 1;
	}
}
