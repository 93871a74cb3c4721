package com.ixvetro.crypto;

/**
 * Thrown when a key is of the wrong type or unusable.
 */
public class InvalidKeyException extends Exception {

	/** Creates the exception without a message. */
	public InvalidKeyException() {
		super();
	}

	/** Creates the exception with a message. */
	public InvalidKeyException(String msg) {
		super(msg);
	}
}
