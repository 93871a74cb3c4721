package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
ASN.1 NULL.
*/
public class ASN1Null implements ASN1Object {

	/** Builds a NULL. */
	public ASN1Null() { }

	/**
	Reads an encoded NULL.
	@param in source stream
	*/
	public ASN1Null(InputStream in) throws IOException {
		// A NULL must have a zero length, so any body octets make the encoding malformed.
		byte[] body = ASN1Header.inputPrimitiveBody(in, ASN1Tag.NULL);
		if (body.length != 0) {
			throw new ASN1FormatException("NULL with a body.");
		}
	}

	/** Writes 05 00. */
	public void output(OutputStream out) throws IOException {
		// Tag 5 then length 0, which is why length() is a constant 2.
		out.write(ASN1Tag.NULL);
		out.write(0);
	}

	/** @return 2 */
	public int length() {
		return 2;
	}

	/** @return "NULL" */
	public String toString() {
		return "NULL";
	}
}
