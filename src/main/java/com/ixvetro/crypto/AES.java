package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;

/**
 *  The AES block cipher (FIPS 197) for the aes128, aes192 and aes256 ECB and CBC identifiers.
 *  The block arithmetic is done by the JDK's AES in ECB mode without padding, one block at a time.
 */

public final class AES extends KeyedBlockCipher {

	private static final int BLOCK_SIZE = 16;

	/**
	 * Rows by key size (128, 192, 256 bits), columns ECB then CBC.
	 */
	private static final AlgorithmIdentifier[][] IDS = {
		{ AlgID.aes128_ECB, AlgID.aes128_CBC },
		{ AlgID.aes192_ECB, AlgID.aes192_CBC },
		{ AlgID.aes256_ECB, AlgID.aes256_CBC } };

	/** Row of IDS: 0, 1, 2 for 128, 192, 256-bit keys; the key length decides once a key is set. */
	private int size;

	/** An AES cipher in ECB mode without a key. */
	public AES() {
		super(BLOCK_SIZE);
	}

	int modeOf(ASN1ObjectID oid) {
		for (int i = 0; i < IDS.length; i++)
			for (int m = 0; m < 2; m++)
				if (oid.equals(IDS[i][m].getOID())) {
					size = i;
					// Also sets size, so modeOID returns an identifier of the same key size until
					// a key is set.
					return m == 0 ? Cipher.ECB : Cipher.CBC;
				}
		// -1 means the identifier is not one of the six AES identifiers.
		return -1;
	}

	ASN1ObjectID modeOID(int mode) {
		return IDS[size][mode == Cipher.CBC ? 1 : 0].getOID();
	}

	void setKeyMaterial(SymmetricKey key) throws InvalidKeyException {
		int len = key.getBytes().length;
		if (len != 16 && len != 24 && len != 32)
			throw new InvalidKeyException("AES key must be 16, 24 or 32 bytes long.");
		// 16, 24 and 32 bytes give (len - 16) / 8 = 0, 1, 2.
		size = (len - 16) / 8;
		setJdkKey("AES", key.getBytes(), null);
	}

	public String algName() {
		return "AES";
	}
}
