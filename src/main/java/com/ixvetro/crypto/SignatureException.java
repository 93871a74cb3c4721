package com.ixvetro.crypto;

/**
 * Thrown when a signature cannot be made.
 */
public class SignatureException extends Exception {

	/** Creates the exception with a message. */
	public SignatureException(String msg) {
		// The message is kept, and callers must declare or catch this exception.
		super(msg);
	}
}
