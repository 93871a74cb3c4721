package com.ixvetro.crypto;

/**
 * The MD2 message digest. The platform's java.security.MessageDigest does the arithmetic.
 */
public class MD2 extends JdkDigest {

	/**
	 * Creates the digest, ready for update().
	 */
	public MD2() {
		// The name must be one the platform's MessageDigest providers supply.
		super("MD2", AlgID.md2, 16);
	}
}
