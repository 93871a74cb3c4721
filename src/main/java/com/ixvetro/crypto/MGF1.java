package com.ixvetro.crypto;

/**
 * MGF1 of PKCS #1 v2.0: the mask is Hash(seed || C) for the 4-byte counters C = 0, 1, ...
 * concatenated and cut to the asked length.
 */
public class MGF1 extends MaskGenerator {
	private MessageDigest digest;

	/**
	 * Creates MGF1 over the given digest.
	 */
	public MGF1(MessageDigest digest) {
		this.digest = digest;
	}

	/**
	 * Returns the first len bytes of Hash(seed||0) || Hash(seed||1) || ...
	 */
	public byte[] generateMask(byte[] seed, int len) {
		byte[] mask = new byte[len];
		int hlen = digest.getDigestLength();
		// With hlen 20 and len 45, counters 0, 1 and 2 run, and the last copies 5 bytes. A len of
		// 0 runs nothing and returns an empty mask.
		for (int counter = 0, off = 0; off < len; counter++, off += hlen) {
			// The one digest is reused for every counter, so it restarts each round.
			digest.init();
			digest.update(seed);
			digest.update(counter);
			digest.computeCurrent();
			System.arraycopy(digest.digestBits, 0, mask, off, Math.min(hlen, len - off));
		}
		return mask;
	}

	/** Returns {pkcs-1 8} with the digest's identifier as parameters. */
	public AlgorithmIdentifier getAlgID() {
		return new AlgorithmIdentifier(AlgID.mgf1WithSHA1.getOID(), digest.getAlgID());
	}

	/** Restarts the digest. */
	public void erase() {
		digest.init();
	}
}
