package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
ASN.1 INTEGER.
*/
public class ASN1Integer implements ASN1Object {

	private BigInteger value;

	/**
	@param value the integer
	*/
	public ASN1Integer(BigInteger value) {
		this.value = value;
	}

	/**
	@param value the integer
	*/
	public ASN1Integer(long value) {
		this.value = BigInteger.valueOf(value);
	}

	/**
	Reads an encoded INTEGER.
	@param in source stream
	*/
	public ASN1Integer(InputStream in) throws IOException {
		value = inputValue(in);
	}

	/** @return the integer */
	public BigInteger getValue() {
		return value;
	}

	/** @return the integer as an int (low 32 bits) */
	public int intValue() {
		// Higher bits are silently dropped for values outside the int range.
		return value.intValue();
	}

	/**
	@return true if this integer equals <i>n</i>
	*/
	public boolean equals(long n) {
		// This is an overload, not an override of equals(Object).
		return value.equals(BigInteger.valueOf(n));
	}

	/**
	@return true if <i>o</i> is an ASN1Integer of the same value
	*/
	public boolean equals(Object o) {
		return (o instanceof ASN1Integer) && value.equals(((ASN1Integer) o).value);
	}

	/** @return hash of the value */
	public int hashCode() {
		return value.hashCode();
	}

	/** @return the value in decimal */
	public String toString() {
		return value.toString();
	}

	/** Writes the DER encoding. */
	public void output(OutputStream out) throws IOException {
		// toByteArray gives the minimal two's-complement form DER requires: 0 gives 00, 128 gives
		// 00 80, and -1 gives FF.
		byte[] body = value.toByteArray();
		new ASN1Header(ASN1Tag.INTEGER, ASN1TagClass.UNIVERSAL,
			ASN1EncodingMethod.PRIMITIVE, body.length).output(out);
		out.write(body);
	}

	/** @return length of the DER encoding */
	public int length() {
		// Equals the toByteArray length: 127 has bitLength 7 and gives 1 octet, 128 has 8 and
		// gives 2, and 0 gives 1.
		int n = value.bitLength() / 8 + 1;
		return new ASN1Header(ASN1Tag.INTEGER, ASN1TagClass.UNIVERSAL,
			ASN1EncodingMethod.PRIMITIVE, n).totalLength();
	}

	/**
	Reads an encoded INTEGER.
	@param in source stream
	@return the value
	*/
	public static BigInteger inputValue(InputStream in) throws IOException {
		byte[] body = ASN1Header.inputPrimitiveBody(in, ASN1Tag.INTEGER);
		// Rejected here because BigInteger refuses a zero-length array with a
		// NumberFormatException.
		if (body.length == 0) {
			throw new ASN1FormatException("INTEGER with an empty body.");
		}
		// The body is read as signed two's complement; redundant leading octets are accepted.
		return new BigInteger(body);
	}
}
