package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
ASN.1 SEQUENCE or SEQUENCE OF.  A sequence read from a definite-length
encoding writes back exactly the octets it was read from until an
element is added.
*/
public class ASN1Sequence extends ASN1ConstructedObject {

	/** Builds an empty sequence. */
	public ASN1Sequence() {
		// A fresh, modifiable vector, so elements can be added.
		this(new Vector());
	}

	/**
	@param elements the ASN1Object elements (not copied)
	*/
	public ASN1Sequence(Vector elements) {
		super(ASN1Tag.SEQUENCE, ASN1TagClass.UNIVERSAL, elements);
	}

	/**
	Reads an encoded SEQUENCE.
	@param in source stream
	*/
	public ASN1Sequence(InputStream in) throws IOException {
		// The elements start null. The header is read first, and input then reads the elements it
		// announces.
		super(ASN1Tag.SEQUENCE, ASN1TagClass.UNIVERSAL, null);
		input(ASN1Header.inputUniversal(in, ASN1Tag.SEQUENCE), in);
	}
}
