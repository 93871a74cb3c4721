package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;

/**
 *  The Blowfish block cipher for blowfishECB and blowfishCBC, with keys of 4 to 56 bytes.
 *  The block arithmetic is done by the JDK's Blowfish in ECB mode without padding, one block at
 *  a time.
 */

public final class Blowfish extends KeyedBlockCipher {

	private static final int BLOCK_SIZE = 8;

	/** A Blowfish cipher in ECB mode without a key. */
	public Blowfish() {
		super(BLOCK_SIZE);
	}

	/**
	 * Maps the two Blowfish OIDs to a mode; -1 marks any other OID.
	 */
	int modeOf(ASN1ObjectID oid) {
		if (oid.equals(AlgID.blowfishECB.getOID()))
			return Cipher.ECB;
		if (oid.equals(AlgID.blowfishCBC.getOID()))
			return Cipher.CBC;
		return -1;
	}

	ASN1ObjectID modeOID(int mode) {
		// Every mode other than CBC is reported as ECB.
		return mode == Cipher.CBC ? AlgID.blowfishCBC.getOID() : AlgID.blowfishECB.getOID();
	}

	void setKeyMaterial(SymmetricKey key) throws InvalidKeyException {
		int len = key.getBytes().length;
		// 4 to 56 bytes is 32 to 448 bits; the length is checked before the JDK receives the key.
		if (len < 4 || len > 56)
			throw new InvalidKeyException("Blowfish key must be 4 to 56 bytes long.");
		setJdkKey("Blowfish", key.getBytes(), null);
	}

	public String algName() {
		return "Blowfish";
	}
}
