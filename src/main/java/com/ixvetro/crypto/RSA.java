package com.ixvetro.crypto;

import java.math.BigInteger;

/**
 * The RSA primitive: raises a number to the key's exponent modulo the key's modulus.
 */
public class RSA {
	private RSAKey key;

	/** Creates the primitive; setKey must be called before performOp. */
	public RSA() {
	}

	/** Sets the public or private key to use. */
	public void setKey(RSAKey key) {
		this.key = key;
	}

	/**
	 * Returns m^e mod n for the key's exponent e and modulus n.
	 */
	public BigInteger performOp(BigInteger m) {
		// The result is in [0, n) even for negative m. A non-positive modulus throws
		// ArithmeticException.
		return m.modPow(key.getExponent(), key.getModulus());
	}
}
