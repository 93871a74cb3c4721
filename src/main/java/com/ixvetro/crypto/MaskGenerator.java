package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;

import java.io.IOException;

/**
 * A mask generation function, as used by RSAES-OAEP (PKCS #1 v2.0).
 */
public abstract class MaskGenerator {

	/**
	 * The constructor is for subclasses. Callers with an identifier go through getInstance.
	 */
	protected MaskGenerator() {
	}

	/**
	 * Returns the mask generator for algID. Only MGF1 is known; its parameters are the
	 * AlgorithmIdentifier of the digest, either as an object or as a parsed SEQUENCE.
	 * @throws AlgorithmIdentifierException if the function or its digest is unknown
	 */
	public static MaskGenerator getInstance(AlgorithmIdentifier algID)
		throws AlgorithmIdentifierException {
		// Only the OID is compared. The digest is taken from the parameters.
		if (!algID.getOID().equals(AlgID.mgf1WithSHA1.getOID()))
			throw new AlgorithmIdentifierException("Unknown mask generation function: "
							       + algID.getOID());
		// Absent or other parameters end in the exception below.
		ASN1Object params = algID.getParameters();
		AlgorithmIdentifier digestID;
		if (params instanceof AlgorithmIdentifier)
			digestID = (AlgorithmIdentifier) params;
		else if (params instanceof ASN1Sequence) {
			try {
				// A parse failure of the parameters becomes an AlgorithmIdentifierException.
				digestID = new AlgorithmIdentifier((ASN1Sequence) params);
			} catch (IOException e) {
				throw new AlgorithmIdentifierException(e.toString());
			}
		} else
			throw new AlgorithmIdentifierException("MGF1 needs a digest identifier");
		// An unknown digest identifier makes MessageDigest.getInstance throw.
		return new MGF1(MessageDigest.getInstance(digestID));
	}

	/**
	 * Returns a mask of len bytes generated from seed.
	 * @throws MaskException if the mask cannot be made
	 */
	public abstract byte[] generateMask(byte[] seed, int len) throws MaskException;

	/** Returns the identifier of this function with its parameters. */
	public abstract AlgorithmIdentifier getAlgID();

	/** Clears any state held by this generator. */
	public abstract void erase();
}
