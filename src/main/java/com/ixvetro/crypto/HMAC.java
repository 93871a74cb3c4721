package com.ixvetro.crypto;

/**
 * HMAC (RFC 2104) over one of the project's message digests. The identifier hmacSHA selects
 * SHA-1 and hmacMD5 selects MD5; any other identifier names the digest itself.
 */
public class HMAC extends MessageDigest {
	/**
	 * Inner and outer pad bytes of RFC 2104, XORed into the key after it is zero-padded to the
	 * block size.
	 */
	private static final byte IPAD = (byte) 0x36;
	private static final byte OPAD = (byte) 0x5c;

	/** The digest computing the inner hash. */
	private MessageDigest inner;
	/** The digest computing the outer hash. */
	private MessageDigest outer;
	/** The key, already hashed when longer than the block size. */
	private byte[] key = new byte[0];

	/**
	 * Creates an HMAC-SHA1 with an empty key; setAlgID and setKey change both.
	 */
	public HMAC() {
		algID = AlgID.hmacSHA;
		setDigest(new SHA());
	}

	/**
	 * Creates an HMAC keyed with key.
	 * @param algID hmacSHA, hmacMD5 or the identifier of the digest to use
	 * @param key the MAC key
	 * @throws AlgorithmIdentifierException if no digest is found for algID
	 */
	public HMAC(AlgorithmIdentifier algID, byte[] key) throws AlgorithmIdentifierException {
		// setAlgID must come first, because setKey hashes a long key with the digest that setAlgID
		// selects.
		setAlgID(algID);
		setKey(key);
	}

	/**
	 * Selects the digest: hmacSHA gives SHA-1, hmacMD5 gives MD5, anything else is looked up
	 * with MessageDigest.getInstance. The key is kept and the computation restarted.
	 */
	public void setAlgID(AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
		if (algID.getOID().equals(AlgID.hmacSHA.getOID()))
			setDigest(new SHA());
		else if (algID.getOID().equals(AlgID.hmacMD5.getOID()))
			setDigest(new MD5());
		else
			setDigest(MessageDigest.getInstance(algID));
		this.algID = algID;
	}

	private void setDigest(MessageDigest md) {
		inner = md;
		// The outer digest is a clone, so both run the same algorithm. init then absorbs the
		// current key, which is empty until setKey.
		outer = (MessageDigest) md.clone();
		init();
	}

	/** Returns the identifier given to the constructor or setAlgID. */
	public AlgorithmIdentifier getAlgID() {
		return algID;
	}

	/**
	 * Sets the MAC key and restarts the computation.
	 */
	public void setKey(byte[] k) {
		// Keys longer than a block are replaced by their digest; with SHA-1's 64-byte block, a
		// 100-byte key becomes 20 bytes. Shorter keys are copied, so later changes by the caller
		// have no effect.
		if (k.length > inner.blockSize())
			k = inner.computeDigest(k);
		else
			k = (byte[]) k.clone();
		key = k;
		// init runs after hashing because computeDigest used the inner digest.
		init();
	}

	/** Returns the block size of the underlying digest. */
	public int blockSize() {
		return inner.blockSize();
	}

	/** Restarts the computation with the current key. */
	public void init() {
		inner.init();
		inner.update(pad(IPAD));
		digestValid = false;
	}

	private byte[] pad(byte b) {
		byte[] p = new byte[inner.blockSize()];
		for (int i = 0; i < p.length; i++)
			p[i] = (byte) (b ^ (i < key.length ? key[i] : 0));
		return p;
	}

	public void update(byte b) {
		// Data goes to the inner hash only; the outer hash runs in computeCurrent.
		inner.update(b);
		digestValid = false;
	}

	public void update(byte[] b, int offset, int len) {
		inner.update(b, offset, len);
		digestValid = false;
	}

	/**
	 * Puts the MAC of the data so far into a new digestBits array; more data may follow.
	 */
	public void computeCurrent() {
		inner.computeCurrent();
		// The outer digest is restarted each time, so computeCurrent can be called repeatedly as
		// data arrives.
		outer.init();
		outer.update(pad(OPAD));
		outer.update(inner.digestBits);
		outer.computeCurrent();
		// A copy, not outer's own array, becomes this MAC's value.
		digestBits = (byte[]) outer.digestBits.clone();
		digestValid = true;
	}

	/** Returns "HMAC-" and the digest name. */
	public String algName() {
		return "HMAC-" + inner.algName();
	}

	/** Returns the length of the underlying digest. */
	public int getDigestLength() {
		return inner.getDigestLength();
	}

	/** Returns an independent copy, including key and running state. */
	public Object clone() {
		// The SHA digests set up by the constructor are replaced by copies of this instance's
		// digests.
		HMAC c = new HMAC();
		c.algID = algID;
		c.inner = (MessageDigest) inner.clone();
		c.outer = (MessageDigest) outer.clone();
		c.key = (byte[]) key.clone();
		c.digestBits = digestBits == null ? null : (byte[]) digestBits.clone();
		c.digestValid = digestValid;
		return c;
	}

	/** State snapshots are not supported; returns null. */
	protected MDState getState() {
		return null;
	}

	/** State snapshots are not supported; always throws. */
	protected void setState(MDState state) {
		throw new RuntimeException("Method setState(MDState) not valid for HMAC class");
	}
}
