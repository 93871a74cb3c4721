package com.ixvetro.ASN1;

import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
ASN.1 OCTET STRING.  Reads the primitive and the BER constructed form.
*/
public class ASN1OctetString implements ASN1Object {

	private byte[] value;

	/**
	@param value the octets (not copied)
	*/
	public ASN1OctetString(byte[] value) {
		// The array is shared with the caller, so changes on either side show in the other.
		this.value = value;
	}

	/**
	Reads an encoded OCTET STRING.
	@param in source stream
	*/
	public ASN1OctetString(InputStream in) throws IOException {
		value = inputValue(in);
	}

	/** @return the octets */
	public byte[] getValue() {
		return value;
	}

	/** @return the octets in hex */
	public String toString() {
		return "OCTET STRING " + Utils.toHexString(value);
	}

	/** Writes the DER encoding. */
	public void output(OutputStream out) throws IOException {
		// This always writes the primitive form, so a value read in constructed form is written
		// back with different octets.
		new ASN1Header(ASN1Tag.OCTET_STRING, ASN1TagClass.UNIVERSAL,
			ASN1EncodingMethod.PRIMITIVE, value.length).output(out);
		out.write(value);
	}

	/** @return length of the DER encoding */
	public int length() {
		return new ASN1Header(ASN1Tag.OCTET_STRING, ASN1TagClass.UNIVERSAL,
			ASN1EncodingMethod.PRIMITIVE, value.length).totalLength();
	}

	/**
	Reads an encoded OCTET STRING, primitive or constructed.
	@param in source stream
	@return the octets
	*/
	public static byte[] inputValue(InputStream in) throws IOException {
		ASN1Header h = ASN1Header.inputUniversal(in, ASN1Tag.OCTET_STRING);
		if (h.getEncodingMethod() == ASN1EncodingMethod.PRIMITIVE) {
			return h.readBody(in);
		}
		// The constructed form holds nested OCTET STRING segments. Each is read recursively, so
		// segments may themselves be constructed, and they are concatenated in order.
		ASN1ConstructedInputStream s = new ASN1ConstructedInputStream(in, h);
		UnsyncByteArrayOutputStream out = new UnsyncByteArrayOutputStream();
		while (s.hasMoreData()) {
			byte[] chunk = inputValue(s);
			out.write(chunk, 0, chunk.length);
		}
		// Called only after the last segment, once hasMoreData reports nothing left.
		s.terminate();
		return out.toByteArray();
	}
}
