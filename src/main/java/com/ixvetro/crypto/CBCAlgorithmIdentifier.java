package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;

/**
 * The identifier of a block cipher in CBC mode, whose parameters are the IV as an OCTET STRING.
 */
public class CBCAlgorithmIdentifier extends AlgorithmIdentifier {

	/**
	 * Creates an identifier carrying iv as its parameters (no parameters when iv is null).
	 * @param oid the cipher's OID
	 * @param iv the initialization vector
	 */
	public CBCAlgorithmIdentifier(ASN1ObjectID oid, byte[] iv) {
		// A null IV gives an identifier with no parameters, which getIV reads back as null.
		super(oid, iv == null ? null : new ASN1OctetString(iv));
	}

	/**
	 * Creates an identifier from its OID and parameters.
	 * @param oid the cipher's OID
	 * @param params an OCTET STRING holding the IV, or NULL, or null
	 * @throws AlgorithmIdentifierException if params is of another type
	 */
	public CBCAlgorithmIdentifier(ASN1ObjectID oid, ASN1Object params)
		throws AlgorithmIdentifierException {
		super(oid, params);
		// The check comes after super because Java requires the super call first. NULL is accepted
		// as absent parameters.
		if (params != null && !(params instanceof ASN1Null)
		    && !(params instanceof ASN1OctetString))
			throw new AlgorithmIdentifierException("CBC parameters must be an OCTET STRING IV");
	}

	/**
	 * Returns the IV, or null when the parameters are absent or NULL.
	 */
	public byte[] getIV() {
		ASN1Object params = getParameters();
		// Parameters of any other kind, including NULL, yield null.
		if (params instanceof ASN1OctetString)
			return ((ASN1OctetString) params).getValue();
		return null;
	}
}
