package com.ixvetro.SSL;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ChangeCipherSpec message (content type 20): the single byte 1.
 */
public class ChangeCipherSpec extends Message {

	/** @return 20 */
	public int getType() {
		return 20;
	}

	/** Reads the byte. */
	public void input(InputStream is) throws IOException {
		// Consumes the one-byte body so the stream stays aligned with length(), which reports 1.
		Utils.inputByte(is);
	}

	/** Writes the byte 1. */
	public void output(OutputStream os) throws IOException {
		// The body byte 1 is separate from the record content type 20 that getType returns.
		os.write(1);
	}

	/** @return 1 */
	public int length() {
		return 1;
	}

	/** @return a short description */
	public String toString() {
		return "ChangeCipherSpec";
	}
}
