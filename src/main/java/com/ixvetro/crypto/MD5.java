package com.ixvetro.crypto;

import java.security.NoSuchAlgorithmException;

/**
 * The MD5 message digest. The platform's java.security.MessageDigest does the arithmetic.
 */
public class MD5 extends MessageDigest {
	private java.security.MessageDigest md;

	/**
	 * Creates the digest, ready for update().
	 */
	public MD5() {
		try {
			md = java.security.MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e.toString());
		}
	}

	/** Returns the identifier set by setAlgID, or AlgID.md5. */
	public AlgorithmIdentifier getAlgID() {
		return algID != null ? algID : AlgID.md5;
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
		return "MD5";
	}

	/** Returns 16. */
	public int getDigestLength() {
		return 16;
	}

	/** Returns an independent copy, including the running state. */
	public Object clone() {
		MD5 c = new MD5();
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
		throw new RuntimeException("Method setState(MDState) not valid for MD5 class");
	}
}
