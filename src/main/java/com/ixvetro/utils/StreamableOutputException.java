package com.ixvetro.utils;

import java.io.IOException;

/**
Unchecked exception for a <tt>Streamable</tt> that failed to write itself
where the caller cannot throw an <tt>IOException</tt>.
*/
public class StreamableOutputException extends RuntimeException {

	/**
	@param msg description of the failure
	*/
	public StreamableOutputException(String msg) {
		super(msg);
	}

	/**
	@param e the I/O failure that occurred
	*/
	public StreamableOutputException(IOException e) {
		// The IOException is kept as the cause, so the original failure is reachable through
		// getCause.
		super(e.toString(), e);
	}
}
