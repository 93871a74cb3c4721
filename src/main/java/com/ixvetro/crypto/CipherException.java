package com.ixvetro.crypto;

/**
 * Thrown when an encryption or decryption operation fails.
 */
public class CipherException extends Exception {

	/** Creates the exception with a message. */
	public CipherException(String msg) {
		// Only the message is kept; callers get no chained cause.
		super(msg);
	}
}
