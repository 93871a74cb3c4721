package com.ixvetro.crypto;

import java.security.NoSuchAlgorithmException;

/**
 * The common part of MD2, MD5 and SHA: the platform's java.security.MessageDigest does the
 * arithmetic, this class gives it the project's MessageDigest contract.
 */
abstract class JdkDigest extends MessageDigest {
	private java.security.MessageDigest md;
	private final AlgorithmIdentifier defaultID;
	private final String name;
	private final int blockSize;

	/**
	 * Creates the digest, ready for update().
	 * @param name the algorithm's name, as the platform knows it
	 */
	JdkDigest(String name, AlgorithmIdentifier defaultID, int blockSize) {
		try {
			// The platform must provide the named algorithm; if it is missing, construction fails
			// with a RuntimeException.
			md = java.security.MessageDigest.getInstance(name);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e.toString());
		}
		this.name = name;
		this.defaultID = defaultID;
		this.blockSize = blockSize;
	}

	/** Returns the identifier set by setAlgID, or the algorithm's standard one. */
	public AlgorithmIdentifier getAlgID() {
		// Falls back to the standard identifier while no identifier has been set.
		return algID != null ? algID : defaultID;
	}

	/** Returns the block size in bytes. */
	public int blockSize() {
		return blockSize;
	}

	/** Restarts the computation. */
	public void init() {
		md.reset();
		digestValid = false;
	}

	public void update(byte b) {
		md.update(b);
		digestValid = false;
	}

	public void update(byte[] b, int offset, int len) {
		md.update(b, offset, len);
		digestValid = false;
	}

	/**
	 * Puts the digest of the data so far into a new digestBits array. The computation is not
	 * reset, so more data may follow.
	 */
	public void computeCurrent() {
		// digest() resets the digest it runs on, so it runs on a copy and the running state
		// survives.
		digestBits = copy(md).digest();
		digestValid = true;
	}

	public String algName() {
		return name;
	}

	/** Returns the digest length in bytes. */
	public int getDigestLength() {
		return md.getDigestLength();
	}

	/** Returns an independent copy, including the running state. */
	public Object clone() {
		JdkDigest c;
		try {
			// The subclass needs a no-argument constructor. The fresh platform digest it creates
			// is then replaced by a copy of this one.
			c = (JdkDigest) getClass().newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		c.md = copy(md);
		c.algID = algID;
		c.digestBits = digestBits == null ? null : (byte[]) digestBits.clone();
		c.digestValid = digestValid;
		return c;
	}

	private static java.security.MessageDigest copy(java.security.MessageDigest md) {
		try {
			// A platform digest that cannot be cloned surfaces as a RuntimeException from both
			// computeCurrent and clone.
			return (java.security.MessageDigest) md.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e.toString());
		}
	}

	/** State snapshots are not supported; returns null. */
	protected MDState getState() {
		return null;
	}

	/** State snapshots are not supported; always throws. */
	protected void setState(MDState state) {
		throw new RuntimeException("Method setState(MDState) not valid for " + name);
	}
}
