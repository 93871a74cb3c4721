package com.ixvetro.crypto;

/**
 * A DigestRandomBitsSource over MD5.
 */
public class MD5RandomBitsSource extends DigestRandomBitsSource {

	/**
	 * Creates the source; when seedNow is true it is seeded from the default EntropySource,
	 * otherwise it must be seeded before use.
	 */
	public MD5RandomBitsSource(boolean seedNow) {
		// initialize comes first, because seed() works on the source it sets up.
		initialize(AlgID.md5);
		if (seedNow)
			seed();
	}
}
