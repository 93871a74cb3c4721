package com.ixvetro.crypto;

/**
 * Thrown when an algorithm identifier is unknown, malformed or not supported.
 */
public class AlgorithmIdentifierException extends Exception {

	/** Creates the exception without a message. */
	public AlgorithmIdentifierException() {
		super();
	}

	/** Creates the exception with a message. */
	public AlgorithmIdentifierException(String msg) {
		// SecretsV3 catches it from its digest lookups and rethrows it as an AlertException.
		super(msg);
	}
}
