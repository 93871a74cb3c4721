package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;

/**
Reads the elements of a universal SEQUENCE (identifier 0x30).
*/
public class ASN1SequenceInputStream extends ASN1ConstructedInputStream {

	/**
	@param in source stream positioned at the identifier octet
	@exception ASN1FormatException if the value is not a SEQUENCE
	*/
	public ASN1SequenceInputStream(InputStream in) throws IOException {
		// The header's class and tag are checked before the superclass uses it, so a value that is
		// not a SEQUENCE fails before any element is read.
		super(in, checkTag(new ASN1Header(in), ASN1TagClass.UNIVERSAL, ASN1Tag.SEQUENCE));
	}
}
