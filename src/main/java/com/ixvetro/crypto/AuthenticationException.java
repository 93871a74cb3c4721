package com.ixvetro.crypto;

/**
 * Thrown when a signature or MAC cannot be verified.
 */
public class AuthenticationException extends Exception {

	/** Creates the exception with a message. */
	public AuthenticationException(String msg) {
		// Only a message is kept; no underlying cause is chained.
		super(msg);
	}
}
