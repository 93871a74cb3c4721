package com.ixvetro.crypto;

/**
 * The MD5 message digest. The platform's java.security.MessageDigest does the arithmetic.
 */
public class MD5 extends JdkDigest {

	/**
	 * Creates the digest, ready for update().
	 */
	public MD5() {
		// The name must be one the platform's MessageDigest providers supply.
		super("MD5", AlgID.md5, 64);
	}
}
