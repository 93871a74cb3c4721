package com.ixvetro.ASN1;

import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
Common part of ASN1Sequence, ASN1Set and ASN1GenericConstructed: a
constructed value holding a Vector of ASN1Objects.  A value read from a
definite-length encoding writes back exactly the octets it was read from
until elements are added through this class.
*/
abstract class ASN1ConstructedObject implements ASN1Object {

	int tag;
	int tagClass;
	Vector elements;
	/** octets read, or null once built or changed */
	private byte[] encoding;
	private int parsedSize;

	ASN1ConstructedObject(int tag, int tagClass, Vector elements) {
		this.tag = tag;
		this.tagClass = tagClass;
		this.elements = elements;
	}

	/**
	Reads the body after header <i>h</i>, parsing every element.
	*/
	void input(ASN1Header h, InputStream in) throws IOException {
		if (h.getEncodingMethod() != ASN1EncodingMethod.CONSTRUCTED) {
			throw new ASN1FormatException("Got a primitive encoding with tag " + h.getTag()
				+ " instead of a constructed one.");
		}
		tag = h.getTag();
		tagClass = h.getTagClass();
		byte[] body = h.readBody(in);
		elements = new Vector();
		InputStream s = new UnsyncByteArrayInputStream(body);
		while (s.available() > 0) {
			elements.addElement(ASN1Utils.inputASN1Object(s));
		}
		// An indefinite-length value keeps no octets, so output always re-encodes it with definite
		// lengths.
		if (h.getBodyLength() >= 0) {
			UnsyncByteArrayOutputStream out = new UnsyncByteArrayOutputStream(h.length() + body.length);
			// A header read from input writes back the exact octets it was read from.
			h.output(out);
			out.write(body, 0, body.length);
			encoding = out.toByteArray();
			// The element count at parse time is recorded so that unchanged() notices elements
			// appended through elements().
			parsedSize = elements.size();
		}
	}

	/**
	Appends an element.
	@param o element to append
	*/
	public void addElement(ASN1Object o) {
		elements.addElement(o);
		// Drops the stored octets so that output re-encodes the value with the new element.
		encoding = null;
	}

	/**
	@param i index of the element
	@return element <i>i</i>
	@exception ArrayIndexOutOfBoundsException if there is no such element
	*/
	public ASN1Object elementAt(int i) {
		return (ASN1Object) elements.elementAt(i);
	}

	/** @return number of elements */
	public int size() {
		return elements.size();
	}

	/** @return the elements themselves (not a copy) */
	public Vector elements() {
		return elements;
	}

	/** @return tag number */
	public int getTag() {
		return tag;
	}

	/** @return the encoding, as <tt>output</tt> writes it */
	public byte[] getEncoded() {
		return Utils.toBytes(this);
	}

	private boolean unchanged() {
		// Only a change in the element count is detected; an element replaced or altered at the
		// same index still writes the stored octets.
		return encoding != null && elements.size() == parsedSize;
	}

	int bodyLength() {
		int n = 0;
		for (int i = 0, k = elements.size(); i < k; ++i) {
			// Each element's length() includes its own header.
			n += ((ASN1Object) elements.elementAt(i)).length();
		}
		return n;
	}

	ASN1Header header() {
		return new ASN1Header(tag, tagClass, ASN1EncodingMethod.CONSTRUCTED, bodyLength());
	}

	/**
	Writes the octets read or, once built or changed, the DER encoding.
	*/
	public void output(OutputStream out) throws IOException {
		if (unchanged()) {
			out.write(encoding);
			return;
		}
		header().output(out);
		outputBody(out);
	}

	/**
	Writes the elements in order.
	*/
	void outputBody(OutputStream out) throws IOException {
		for (int i = 0, k = elements.size(); i < k; ++i) {
			((ASN1Object) elements.elementAt(i)).output(out);
		}
	}

	/** @return length of what <tt>output</tt> writes */
	public int length() {
		// Must agree with output in both branches, because enclosing headers are sized from it.
		if (unchanged()) return encoding.length;
		return header().totalLength();
	}

	/** @return the elements as text */
	public String toString() {
		return Utils.toString(elements);
	}
}
