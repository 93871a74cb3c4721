package com.ixvetro.ASN1;

import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
A primitive value of any tag, mostly an implicitly tagged [n] value whose
body is kept as octets until <tt>withTag</tt> decodes it.
*/
public class ASN1GenericPrimitive implements ASN1Object {

	private ASN1Header header;
	private byte[] body;

	/**
	Reads any primitive value, keeping its tag and tag class.
	@param in source stream
	*/
	public ASN1GenericPrimitive(InputStream in) throws IOException {
		// A header read from input keeps its raw octets, so output repeats them exactly.
		header = new ASN1Header(in);
		if (header.getEncodingMethod() != ASN1EncodingMethod.PRIMITIVE) {
			throw new ASN1FormatException("Got a constructed encoding with tag "
				+ header.getTag() + " instead of a primitive one.");
		}
		body = header.readBody(in);
	}

	/**
	Builds a context-specific [<i>tag</i>] with the given body.
	@param body the body octets (not copied)
	@param tag context-specific tag number
	*/
	public ASN1GenericPrimitive(byte[] body, int tag) {
		this(body, tag, ASN1TagClass.CONTEXT_SPECIFIC);
	}

	/**
	Builds [<i>tag</i>] IMPLICIT <i>o</i>: the body of <i>o</i> under a
	context-specific tag.
	@param o a primitive value
	@param tag context-specific tag number
	*/
	public ASN1GenericPrimitive(ASN1Object o, int tag) {
		this(o, tag, ASN1TagClass.CONTEXT_SPECIFIC);
	}

	/**
	Re-tags the primitive value <i>o</i>.
	@param o a primitive value
	@param tag new tag number
	@param tagClass new tag class, e.g. ASN1TagClass.UNIVERSAL
	*/
	public ASN1GenericPrimitive(ASN1Object o, int tag, int tagClass) {
		// The header built here is always primitive, so o should be primitive too.
		this(bodyOf(o), tag, tagClass);
	}

	private ASN1GenericPrimitive(byte[] body, int tag, int tagClass) {
		this.body = body;
		this.header = new ASN1Header(tag, tagClass, ASN1EncodingMethod.PRIMITIVE, body.length);
	}

	private static byte[] bodyOf(ASN1Object o) {
		try {
			InputStream in = Utils.toStream(o);
			// o is encoded, then its own header is parsed and dropped, leaving only the body
			// octets.
			return new ASN1Header(in).readBody(in);
		}
		catch (IOException e) {
			// Wrapped as an unchecked exception because these constructors declare no IOException.
			throw new StreamableOutputException(e);
		}
	}

	/**
	Decodes the body as a value of universal tag <i>universalTag</i>,
	e.g. 2 gives an ASN1Integer, 4 an ASN1OctetString.
	@param universalTag universal tag number
	@return the decoded value
	*/
	public ASN1Object withTag(int universalTag) throws IOException {
		// A capacity hint: a tag below 31 plus a long-form length needs at most 1 + 1 + 4 = 6
		// header octets.
		UnsyncByteArrayOutputStream out = new UnsyncByteArrayOutputStream(body.length + 6);
		new ASN1Header(universalTag, ASN1TagClass.UNIVERSAL,
			ASN1EncodingMethod.PRIMITIVE, body.length).output(out);
		out.write(body, 0, body.length);
		return ASN1Utils.inputASN1Object(new UnsyncByteArrayInputStream(out.toByteArray()));
	}

	/** Writes header and body. */
	public void output(OutputStream out) throws IOException {
		header.output(out);
		out.write(body);
	}

	/** @return length of header and body */
	public int length() {
		// For a value read from input, header.length() counts the octets actually read, so this
		// matches output.
		return header.length() + body.length;
	}

	/** @return tag and body in hex */
	public String toString() {
		return "[" + header.getTag() + "] " + Utils.toHexString(body);
	}
}
