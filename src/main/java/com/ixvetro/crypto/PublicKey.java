package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.utils.InvalidInputException;

/**
 * A public key. Implementations have a public no-argument constructor so that they can be
 * created through the OIDManager "publicKey" mapping and then initialized.
 */
public interface PublicKey extends Key {

	/** Returns the algorithm identifier of the SubjectPublicKeyInfo. */
	AlgorithmIdentifier getAlgID();

	/** Returns the key contents, the value wrapped in the SubjectPublicKeyInfo BIT STRING. */
	ASN1Object getContents();

	/**
	 * Sets the key from an algorithm identifier and the decoded contents.
	 * @throws AlgorithmIdentifierException if algID does not suit the key type
	 * @throws InvalidInputException if the contents are malformed
	 */
	void initialize(AlgorithmIdentifier algID, ASN1Object contents)
		throws AlgorithmIdentifierException, InvalidInputException;

	/** Returns the standard name of the key's algorithm. */
	String getAlgorithm();
}
