package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;

import javax.crypto.spec.RC2ParameterSpec;

/**
 *  The RC2 block cipher (RFC 2268) for RC2_CBC, with keys of 5 to 128 bytes. The IV and the
 *  effective key bits come from the RC2AlgorithmIdentifier; an identifier without a version
 *  means 32 effective bits, as in RFC 2268. The block arithmetic is done by the JDK's RC2 in ECB
 *  mode without padding, one block at a time.
 */

public final class RC2 extends KeyedBlockCipher {

	private static final int BLOCK_SIZE = 8;

	/**
	 * This holds 32 until an identifier with a positive value sets it.
	 */
	private int effectiveBits = 32;

	/** An RC2 cipher in ECB mode without a key. */
	public RC2() {
		super(BLOCK_SIZE);
	}

	int modeOf(ASN1ObjectID oid) {
		// Only the CBC OID is accepted, so an identifier never selects ECB here.
		return oid.equals(AlgID.RC2_CBC.getOID()) ? Cipher.CBC : -1;
	}

	ASN1ObjectID modeOID(int mode) {
		// The CBC OID is returned for any mode. getAlgID refuses anything but CBC.
		return AlgID.RC2_CBC.getOID();
	}

	byte[] ivOf(AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
		RC2AlgorithmIdentifier id = algID instanceof RC2AlgorithmIdentifier
			? (RC2AlgorithmIdentifier)algID
			: new RC2AlgorithmIdentifier(algID.getOID(), algID.getParameters());
		int bits = id.getEffectiveKeyLength();
		// The effective bits are set here, before initialize calls setKeyMaterial. A zero or
		// negative value means 32.
		effectiveBits = bits > 0 ? bits : 32;
		return id.getIV();
	}

	/** Mode, IV and effective key bits from the identifier; a key already set is rescheduled. */
	public void setAlgID(AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
		super.setAlgID(algID);
		if (key instanceof SymmetricKey) {
			try {
				setKeyMaterial((SymmetricKey)key);
			} catch (InvalidKeyException e) {
				throw new AlgorithmIdentifierException(e.getMessage());
			}
		}
	}

	/** An RC2AlgorithmIdentifier with the IV and the effective key bits. */
	public AlgorithmIdentifier getAlgID() {
		if (mode != Cipher.CBC)
			throw new IllegalStateException("RC2 has an identifier only in CBC mode");
		return new RC2AlgorithmIdentifier(getIV(), effectiveBits);
	}

	void setKeyMaterial(SymmetricKey key) throws InvalidKeyException {
		int len = key.getBytes().length;
		// Keys of 5 to 128 bytes are 40 to 1024 bits, independent of the effective bits.
		if (len < 5 || len > 128)
			throw new InvalidKeyException("RC2 key must be 5 to 128 bytes long.");
		// The effective bits go to the JDK separately from the key length.
		RC2ParameterSpec spec = new RC2ParameterSpec(effectiveBits);
		setJdkKey("RC2", key.getBytes(), spec);
	}

	public String algName() {
		return "RC2";
	}
}
