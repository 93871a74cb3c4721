package com.ixvetro.ASN1;

import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
ASN.1 BIT STRING.  Bit 0 is the most significant bit of the first octet.
*/
public class ASN1BitString implements ASN1Object {

	private byte[] value;
	private int nbits;

	/**
	@param value the bits, a whole number of octets (not copied)
	*/
	public ASN1BitString(byte[] value) {
		this.value = value;
		// Every bit of every octet counts, so the unused-bits octet written by output is 0.
		this.nbits = 8 * value.length;
	}

	/**
	Builds a string of <i>nbits</i> zero bits.
	@param nbits number of bits
	*/
	public ASN1BitString(int nbits) {
		// Rounds up to whole octets: 10 bits need 2 octets, leaving 6 unused bits.
		this.value = new byte[(nbits + 7) / 8];
		this.nbits = nbits;
	}

	/**
	Reads an encoded BIT STRING, primitive or constructed.
	@param in source stream
	*/
	public ASN1BitString(InputStream in) throws IOException {
		byte[] body = inputBody(in);
		// body[0] is the unused-bits count; inputBody guarantees at least one octet and a count of
		// 0 to 7.
		value = new byte[body.length - 1];
		System.arraycopy(body, 1, value, 0, value.length);
		// For example, body 06 A0 gives 1 octet and 8 - 6 = 2 bits.
		nbits = 8 * value.length - body[0];
	}

	/** @return the octets holding the bits; unused bits of the last are zero */
	public byte[] getValue() {
		return value;
	}

	/** @return number of bits */
	public int bitLength() {
		return nbits;
	}

	/**
	Sets bit <i>i</i>.
	@exception ArrayIndexOutOfBoundsException if <i>i</i> is past the end
	*/
	public void setBit(int i) {
		check(i);
		// Bit 0 is mask 0x80 of octet 0; bit 9 is mask 0x40 of octet 1.
		value[i >> 3] |= (byte) (0x80 >> (i & 7));
	}

	/**
	@return true if bit <i>i</i> is set
	@exception ArrayIndexOutOfBoundsException if <i>i</i> is past the end
	*/
	public boolean testBit(int i) {
		check(i);
		return (value[i >> 3] & (0x80 >> (i & 7))) != 0;
	}

	private void check(int i) {
		if (i < 0 || i >= nbits) {
			throw new ArrayIndexOutOfBoundsException("Bit " + i + " of " + nbits + ".");
		}
	}

	/** @return the bit count and octets in hex */
	public String toString() {
		return "BIT STRING (" + nbits + " bits) " + Utils.toHexString(value);
	}

	/** Writes the DER encoding. */
	public void output(OutputStream out) throws IOException {
		new ASN1Header(ASN1Tag.BIT_STRING, ASN1TagClass.UNIVERSAL,
			ASN1EncodingMethod.PRIMITIVE, value.length + 1).output(out);
		// The unused-bits octet is the padding in the last octet, e.g. 10 bits in 2 octets gives
		// 6.
		out.write(8 * value.length - nbits);
		out.write(value);
	}

	/** @return length of the DER encoding */
	public int length() {
		return new ASN1Header(ASN1Tag.BIT_STRING, ASN1TagClass.UNIVERSAL,
			ASN1EncodingMethod.PRIMITIVE, value.length + 1).totalLength();
	}

	/**
	Reads an encoded BIT STRING.
	@param in source stream
	@return the octets holding the bits (unused bits are not reported)
	*/
	public static byte[] inputValue(InputStream in) throws IOException {
		return new ASN1BitString(in).getValue();
	}

	/**
	@return unused-bits octet followed by the octets, for either form
	*/
	private static byte[] inputBody(InputStream in) throws IOException {
		ASN1Header h = ASN1Header.inputUniversal(in, ASN1Tag.BIT_STRING);
		byte[] body;
		if (h.getEncodingMethod() == ASN1EncodingMethod.PRIMITIVE) {
			body = h.readBody(in);
		}
		else {
			ASN1ConstructedInputStream s = new ASN1ConstructedInputStream(in, h);
			UnsyncByteArrayOutputStream out = new UnsyncByteArrayOutputStream();
			// In the constructed form only the last segment's unused-bits count is kept; each
			// segment's leading count octet is dropped when its bits are copied.
			int unused = 0;
			out.write(0);
			while (s.hasMoreData()) {
				byte[] chunk = inputBody(s);
				unused = chunk[0];
				out.write(chunk, 1, chunk.length - 1);
			}
			s.terminate();
			body = out.toByteArray();
			body[0] = (byte) unused;
		}
		// The count must lie in 0..7, and a string with no octets must report 0 unused bits.
		if (body.length == 0 || body[0] < 0 || body[0] > 7 || (body.length == 1 && body[0] != 0)) {
			throw new ASN1FormatException("Bad unused-bits octet in a BIT STRING.");
		}
		return body;
	}
}
