package com.ixvetro.crypto;

import java.security.NoSuchAlgorithmException;

/**
 * The SHA-1 message digest. The platform's java.security.MessageDigest does the arithmetic.
 */
public class SHA extends MessageDigest {
	private java.security.MessageDigest md;

	/**
	 * Creates the digest, ready for update().
	 */
	public SHA() {
		try {
			md = java.security.MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e.toString());
		}
	}

	/** Returns the identifier set by setAlgID, or AlgID.sha_1. */
	public AlgorithmIdentifier getAlgID() {
		return algID != null ? algID : AlgID.sha_1;
	}

	/** Returns the block size, 64 bytes. */
	public int blockSize() {
		return 64;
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
		digestBits = copy(md).digest();
		digestValid = true;
	}

	public String algName() {
		return "SHA-1";
	}

	/** Returns 20. */
	public int getDigestLength() {
		return 20;
	}

	/** Returns an independent copy, including the running state. */
	public Object clone() {
		SHA c = new SHA();
		c.md = copy(md);
		c.algID = algID;
		c.digestBits = digestBits == null ? null : (byte[]) digestBits.clone();
		c.digestValid = digestValid;
		return c;
	}

	private static java.security.MessageDigest copy(java.security.MessageDigest md) {
		try {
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
		throw new RuntimeException("Method setState(MDState) not valid for SHA class");
	}
}
