package com.ixvetro.crypto;

/**
 * Base class of the algorithms that encode data, such as ciphers.
 */
public abstract class Coder {

	/** Returns the name of the algorithm. */
	public abstract String algName();
}
