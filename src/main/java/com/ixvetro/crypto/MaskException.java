package com.ixvetro.crypto;

/**
 * Thrown when a mask cannot be generated.
 */
public class MaskException extends Exception {

	/** Creates the exception with a message. */
	public MaskException(String msg) {
		// The message is kept, but no cause is stored.
		super(msg);
	}
}
