package com.ixvetro.crypto;

/**
 * A cryptographic key: symmetric, public or private.
 */
public interface Key {

	/** Returns the name of the key's encoding, e.g. "X.509", "PKCS#8" or "RAW". */
	String getFormat();

	/** Returns the key length in bits. */
	int getBitLength();

	/** Returns the algorithm identifier of the key (may be null for symmetric keys). */
	AlgorithmIdentifier getAlgID();

	/** Returns a copy of the key that shares no key material with it. */
	Object clone();

	/** Erases the key material. */
	void erase();
}
