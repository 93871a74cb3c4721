package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;

/**
Reads the elements of a universal SET (identifier 0x31).
*/
public class ASN1SetInputStream extends ASN1ConstructedInputStream {

	/**
	@param in source stream positioned at the identifier octet
	@exception ASN1FormatException if the value is not a SET
	*/
	public ASN1SetInputStream(InputStream in) throws IOException {
		// The header's class and tag are checked before the superclass uses it, so a value that is
		// not a SET fails at once.
		super(in, checkTag(new ASN1Header(in), ASN1TagClass.UNIVERSAL, ASN1Tag.SET));
	}
}
