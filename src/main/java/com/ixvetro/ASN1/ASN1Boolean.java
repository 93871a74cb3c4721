package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
ASN.1 BOOLEAN; TRUE is written as 0xFF.
*/
public class ASN1Boolean implements ASN1Object {

	private boolean value;

	/**
	@param value the truth value
	*/
	public ASN1Boolean(boolean value) {
		this.value = value;
	}

	/**
	Reads an encoded BOOLEAN.
	@param in source stream
	*/
	public ASN1Boolean(InputStream in) throws IOException {
		value = inputValue(in);
	}

	/** @return the truth value */
	public boolean getValue() {
		return value;
	}

	/** Writes the DER encoding. */
	public void output(OutputStream out) throws IOException {
		// Tag and length each fit in a single octet, so the encoding is always 3 octets long.
		out.write(ASN1Tag.BOOLEAN);
		out.write(1);
		// DER writes TRUE as 0xFF; reading accepts any non-zero octet.
		out.write(value ? 0xFF : 0x00);
	}

	/** @return 3 */
	public int length() {
		return 3;
	}

	/** @return "TRUE" or "FALSE" */
	public String toString() {
		return value ? "TRUE" : "FALSE";
	}

	/**
	Reads an encoded BOOLEAN; any non-zero octet is TRUE.
	@param in source stream
	@return the truth value
	*/
	public static boolean inputValue(InputStream in) throws IOException {
		byte[] body = ASN1Header.inputPrimitiveBody(in, ASN1Tag.BOOLEAN);
		// A BOOLEAN must have exactly one body octet.
		if (body.length != 1) {
			throw new ASN1FormatException("BOOLEAN of " + body.length + " octets.");
		}
		return body[0] != 0;
	}
}
