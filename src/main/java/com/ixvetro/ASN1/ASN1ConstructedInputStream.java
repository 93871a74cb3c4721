package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;

/**
Reads the body of a constructed ASN.1 value element by element.
<blockquote><pre>
ASN1SequenceInputStream s = new ASN1SequenceInputStream( in );
BigInteger n = ASN1Integer.inputValue( s );
while ( s.hasMoreData() ) ASN1Utils.inputASN1Object( s );
s.terminate();
</pre></blockquote>
The whole body, definite or indefinite length, is taken from the source
stream when this stream is opened, so the source is left just past the value.
*/
public class ASN1ConstructedInputStream extends InputStream {

	private final ASN1Header header;
	private final byte[] body;
	private int pos;

	/**
	Opens any constructed value.
	@param in source stream positioned at the identifier octet
	*/
	public ASN1ConstructedInputStream(InputStream in) throws IOException {
		this(in, new ASN1Header(in));
	}

	/**
	Opens a context-specific constructed value [<i>tag</i>].
	@param in source stream positioned at the identifier octet
	@param tag context-specific tag number expected
	*/
	public ASN1ConstructedInputStream(InputStream in, int tag) throws IOException {
		this(in, checkTag(new ASN1Header(in), ASN1TagClass.CONTEXT_SPECIFIC, tag));
	}

	/**
	Opens a constructed value whose header was read already.
	@param in source stream positioned at the first body octet
	@param header header of the value
	*/
	public ASN1ConstructedInputStream(InputStream in, ASN1Header header) throws IOException {
		if (header.getEncodingMethod() != ASN1EncodingMethod.CONSTRUCTED) {
			throw new ASN1FormatException("Got a primitive encoding with tag "
				+ header.getTag() + " instead of a constructed one.");
		}
		this.header = header;
		// The whole body is buffered now, so the source stream is already past this value even if
		// this stream is never read to the end. Indefinite-length bodies come back with nested
		// elements re-encoded with definite lengths.
		this.body = header.readBody(in);
	}

	/**
	Checks the header of a subclass's value.
	@return <i>h</i>
	*/
	static ASN1Header checkTag(ASN1Header h, int tagClass, int tag) throws ASN1FormatException {
		h.checkTagClass(tagClass);
		if (h.getTag() != tag) {
			throw new ASN1FormatException("Got tag " + h.getTag() + " instead of " + tag + ".");
		}
		return h;
	}

	/**
	@return next body octet, or -1 at the end of the body
	*/
	public int read() {
		// Masking to 0..255 keeps the octet 0xFF from being mistaken for the -1 end marker.
		return (pos < body.length) ? (body[pos++] & 0xFF) : -1;
	}

	/**
	@return number of body octets read, or -1 at the end of the body
	*/
	public int read(byte[] b, int off, int len) {
		// A zero-length request returns 0 even at the end of the body, as InputStream requires.
		if (len == 0) return 0;
		if (pos >= body.length) return -1;
		if (len > body.length - pos) len = body.length - pos;
		System.arraycopy(body, pos, b, off, len);
		pos += len;
		return len;
	}

	/**
	@return body octets left
	*/
	public int available() {
		return body.length - pos;
	}

	/**
	@return true while body octets are left
	*/
	public boolean hasMoreData() {
		return pos < body.length;
	}

	/**
	@return tag number of the next element, or -1 at the end of the body
	*/
	public int getCurrentTag() {
		// Only the low five identifier bits are returned: a high-tag-number element reads as 31,
		// and class and constructed bits are dropped.
		return hasMoreData() ? (body[pos] & 0x1F) : -1;
	}

	/**
	Re-tags the next element as universal tag <i>tag</i>, keeping its
	constructed bit; used to read implicitly tagged elements.
	@param tag universal tag number, e.g. ASN1Tag.OCTET_STRING
	*/
	public void setCurrentTag(int tag) {
		// This rewrites the buffered body in place, so it changes what later reads see. Class bits
		// become universal. Callers must check hasMoreData first, and the tag must fit in five
		// bits.
		body[pos] = (byte) ((body[pos] & ASN1EncodingMethod.CONSTRUCTED) | tag);
	}

	/**
	Ends reading; the body must have been read to its end.
	@exception ASN1FormatException if body octets are left
	*/
	public void terminate() throws ASN1FormatException {
		// Every element must have been consumed; leftover octets are a format error.
		if (pos != body.length) {
			throw new ASN1FormatException((body.length - pos)
				+ " octets left at the end of a constructed value with tag " + header.getTag() + ".");
		}
	}
}
