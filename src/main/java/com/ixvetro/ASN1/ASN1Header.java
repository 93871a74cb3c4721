package com.ixvetro.ASN1;

import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
Identifier and length octets of an ASN.1 encoding.  The length is
definite (short or long form) or, for constructed values read from BER
input, indefinite; <tt>getBodyLength()</tt> is then -1.
*/
public class ASN1Header implements Streamable {

	/** Body length of an indefinite-length encoding. */
	static final int INDEFINITE = -1;

	private int tag;
	private int tagClass;
	private int encodingMethod;
	private int bodyLength;
	/** identifier and length octets as read, so that output repeats them */
	private byte[] encoding;

	/**
	Reads identifier and length octets.
	@param in source stream, left at the first body octet
	@exception IOException on a read error or a malformed header
	*/
	public ASN1Header(InputStream in) throws IOException {
		UnsyncByteArrayOutputStream raw = new UnsyncByteArrayOutputStream(6);
		int b = readByte(in, raw);
		// Bits 0xC0 hold the class, 0x20 marks constructed, and the low five bits hold the tag
		// number.
		tagClass = b & 0xC0;
		encodingMethod = b & ASN1EncodingMethod.CONSTRUCTED;
		tag = b & 0x1F;
		// The value 0x1F switches to base-128 tag octets, with the high bit set on all but the
		// last: 1F 81 00 gives tag 128.
		if (tag == 0x1F) {
			tag = 0;
			do {
				// Refusing to go on once the top eight bits are used keeps tag << 7 below 2^31, so
				// the tag stays non-negative.
				if ((tag & 0xFF000000) != 0) {
					throw new ASN1FormatException("Tag number too large.");
				}
				b = readByte(in, raw);
				tag = (tag << 7) | (b & 0x7F);
			} while ((b & 0x80) != 0);
		}
		int n = readByte(in, raw);
		if (n < 0x80) {
			bodyLength = n;
		}
		else if (n == 0x80) {
			// Indefinite length is allowed only on constructed encodings.
			if (encodingMethod != ASN1EncodingMethod.CONSTRUCTED) {
				throw new ASN1FormatException("Indefinite length on a primitive encoding.");
			}
			bodyLength = INDEFINITE;
		}
		else {
			int nBytes = n & 0x7F;
			// The long form allows at most four length octets: 82 01 00 means 256.
			if (nBytes > 4) {
				throw new ASN1FormatException("Length of " + nBytes + " octets is too long.");
			}
			long len = 0;
			for (int i = 0; i < nBytes; ++i) {
				len = (len << 8) | readByte(in, raw);
			}
			// Four octets can reach 2^32 - 1, so the length is built as a long and checked before
			// narrowing to int.
			if (len > Integer.MAX_VALUE) {
				throw new ASN1FormatException("Length " + len + " is too large.");
			}
			bodyLength = (int) len;
		}
		// The raw octets are kept so that output repeats them as read, even when they are not
		// minimal.
		encoding = raw.toByteArray();
	}

	private static int readByte(InputStream in, UnsyncByteArrayOutputStream raw) throws IOException {
		int b = Utils.inputByte(in) & 0xFF;
		raw.write(b);
		return b;
	}

	/**
	Builds a header with a definite length.
	@param tag tag number, e.g. ASN1Tag.INTEGER
	@param tagClass e.g. ASN1TagClass.UNIVERSAL
	@param encodingMethod ASN1EncodingMethod.PRIMITIVE or CONSTRUCTED
	@param bodyLength number of body octets
	*/
	public ASN1Header(int tag, int tagClass, int encodingMethod, int bodyLength) {
		this.tag = tag;
		this.tagClass = tagClass;
		this.encodingMethod = encodingMethod;
		this.bodyLength = bodyLength;
	}

	/** @return tag number */
	public int getTag() {
		return tag;
	}

	/** @return tag class, e.g. ASN1TagClass.CONTEXT_SPECIFIC */
	public int getTagClass() {
		return tagClass;
	}

	/** @return ASN1EncodingMethod.PRIMITIVE or CONSTRUCTED */
	public int getEncodingMethod() {
		return encodingMethod;
	}

	/** @return number of body octets, or -1 for an indefinite length */
	public int getBodyLength() {
		return bodyLength;
	}

	/**
	@param expected tag class required
	@exception ASN1FormatException if this header has another tag class
	*/
	public void checkTagClass(int expected) throws ASN1FormatException {
		if (tagClass != expected) {
			throw new ASN1FormatException("Got tag class 0x" + Integer.toHexString(tagClass)
				+ " instead of 0x" + Integer.toHexString(expected) + ".");
		}
	}

	/**
	Reads the body that follows this header.  For an indefinite length the
	elements are read up to the end-of-contents octets, which are consumed
	but not returned.
	@param in stream positioned at the first body octet
	@return body octets
	*/
	public byte[] readBody(InputStream in) throws IOException {
		if (bodyLength != INDEFINITE) {
			return Utils.inputBytes(in, bodyLength);
		}
		UnsyncByteArrayOutputStream out = new UnsyncByteArrayOutputStream();
		while (true) {
			ASN1Header h = new ASN1Header(in);
			// End-of-contents is universal tag 0, primitive, with length 0 (octets 00 00).
			if (h.tag == 0 && h.tagClass == ASN1TagClass.UNIVERSAL
			    && h.encodingMethod == ASN1EncodingMethod.PRIMITIVE) {
				if (h.bodyLength != 0) {
					throw new ASN1FormatException("End-of-contents with a non-zero length.");
				}
				return out.toByteArray();
			}
			byte[] body = h.readBody(in);
			// The nested body is already flattened, so its header is rebuilt with the definite
			// length; the returned body never contains an indefinite length.
			if (h.bodyLength == INDEFINITE) {
				// re-encode the nested element with its definite length
				h = new ASN1Header(h.tag, h.tagClass, h.encodingMethod, body.length);
			}
			// A definite-length nested header was read from input, so its original octets are
			// repeated.
			h.output(out);
			out.write(body, 0, body.length);
		}
	}

	/**
	@return length of the header plus the body; for an indefinite length,
	        of the header alone
	*/
	public int totalLength() {
		// The -1 of an indefinite length contributes 0 here.
		return length() + Math.max(bodyLength, 0);
	}

	/**
	Writes identifier and length octets.
	*/
	public void output(OutputStream out) throws IOException {
		if (encoding != null) {
			out.write(encoding);
			return;
		}
		// Tags 0..30 fit in the identifier octet; 31 and above use 0x1F followed by base-128
		// octets.
		if (tag < 0x1F) {
			out.write(tagClass | encodingMethod | tag);
		}
		else {
			out.write(tagClass | encodingMethod | 0x1F);
			ASN1Utils.outputBase128(tag, out);
		}
		if (bodyLength == INDEFINITE) {
			out.write(0x80);
		}
		else {
			ASN1Utils.outputLengthBytes(out, bodyLength);
		}
	}

	/**
	@return number of identifier and length octets
	*/
	public int length() {
		if (encoding != null) return encoding.length;
		int n = (tag < 0x1F) ? 1 : 1 + ASN1Utils.lengthBase128(tag);
		// Lengths below 128 take one octet; otherwise one octet of count plus the length octets,
		// e.g. 300 gives 82 01 2C.
		if (bodyLength < 0x80) return n + 1;
		return n + 1 + ASN1Utils.lengthBase256(bodyLength);
	}

	/**
	Reads a header that must carry universal tag <i>tag</i>.
	*/
	static ASN1Header inputUniversal(InputStream in, int tag) throws IOException {
		ASN1Header h = new ASN1Header(in);
		h.checkTagClass(ASN1TagClass.UNIVERSAL);
		if (h.tag != tag) {
			throw new ASN1FormatException("Got tag " + h.tag + " instead of " + tag + ".");
		}
		return h;
	}

	/**
	Reads the body of a primitive value with universal tag <i>tag</i>.
	*/
	static byte[] inputPrimitiveBody(InputStream in, int tag) throws IOException {
		ASN1Header h = inputUniversal(in, tag);
		if (h.encodingMethod != ASN1EncodingMethod.PRIMITIVE) {
			throw new ASN1FormatException("Constructed encoding of tag " + tag + ".");
		}
		return h.readBody(in);
	}
}
