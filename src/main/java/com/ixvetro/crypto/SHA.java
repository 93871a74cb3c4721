package com.ixvetro.crypto;

/**
 * The SHA-1 message digest. The platform's java.security.MessageDigest does the arithmetic.
 */
public class SHA extends JdkDigest {

	/**
	 * Creates the digest, ready for update().
	 */
	public SHA() {
		super("SHA-1", AlgID.sha_1, 64);
	}
}
