package com.ixvetro.SSL;

import java.io.IOException;

/**
 * The underlying stream ended where another record was expected.
 */
public class NoMoreDataException extends IOException {

	/**
	 * @param msg description of the failure
	 */
	public NoMoreDataException(String msg) {
		// Being an IOException, it reaches any caller that handles stream failures.
		super(msg);
	}
}
