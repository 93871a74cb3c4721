package com.ixvetro.SSL;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Application data message (content type 23): the bytes of one record.
 */
public class ApplicationData extends Message {

	private byte[] data;

	/** An empty message to be filled by input. */
	ApplicationData() {
		// Empty rather than null, so length and output work before input.
		data = new byte[0];
	}

	/**
	 * @param data the bytes to carry (kept, not copied)
	 */
	public ApplicationData(byte[] data) {
		// The array is shared with the caller, so later changes show in what is written.
		this.data = data;
	}

	/** @return the bytes carried */
	public byte[] getData() {
		return data;
	}

	/** @return 23 */
	public int getType() {
		return 23;
	}

	/** Reads every byte the stream has available: the rest of the record. */
	public void input(InputStream is) throws IOException {
		// This relies on the stream being bounded to this record, so that available() equals the
		// bytes left. Zero available gives empty data.
		data = Utils.inputBytes(is, is.available());
	}

	/** Writes the bytes. */
	public void output(OutputStream os) throws IOException {
		os.write(data);
	}

	/** @return the number of bytes carried */
	public int length() {
		return data.length;
	}

	/** @return the size of the data */
	public String toString() {
		return "ApplicationData: " + data.length + " bytes";
	}
}
