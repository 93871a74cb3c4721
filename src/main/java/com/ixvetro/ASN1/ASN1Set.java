package com.ixvetro.ASN1;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

/**
ASN.1 SET or SET OF.  A set read from a definite-length encoding writes
back exactly the octets it was read from until an element is added;
otherwise the elements are written sorted by their encodings (DER).
*/
public class ASN1Set extends ASN1ConstructedObject {

	/** Builds an empty set. */
	public ASN1Set() {
		this(new Vector());
	}

	/**
	@param elements the ASN1Object elements (not copied)
	*/
	public ASN1Set(Vector elements) {
		super(ASN1Tag.SET, ASN1TagClass.UNIVERSAL, elements);
	}

	/**
	@param e the ASN1Object elements
	*/
	public ASN1Set(Enumeration e) {
		this();
		while (e.hasMoreElements()) {
			elements.addElement(e.nextElement());
		}
	}

	/**
	Builds a set of one element.
	@param o the element
	*/
	public ASN1Set(ASN1Object o) {
		this();
		elements.addElement(o);
	}

	/**
	Reads an encoded SET.
	@param in source stream
	*/
	public ASN1Set(InputStream in) throws IOException {
		super(ASN1Tag.SET, ASN1TagClass.UNIVERSAL, null);
		input(ASN1Header.inputUniversal(in, ASN1Tag.SET), in);
	}

	/**
	Writes the element encodings in ascending order.
	*/
	void outputBody(OutputStream out) throws IOException {
		// Each element is fully encoded and the encodings are sorted as unsigned octet strings,
		// giving the DER order. For example, 02 01 05 comes before 04 00.
		int k = elements.size();
		byte[][] enc = new byte[k][];
		for (int i = 0; i < k; ++i) {
			enc[i] = Utils.toBytes((ASN1Object) elements.elementAt(i));
		}
		Arrays.sort(enc, new Comparator() {
			public int compare(Object x, Object y) {
				byte[] a = (byte[]) x, b = (byte[]) y;
				for (int i = 0; i < a.length && i < b.length; ++i) {
					// Masking compares octets as unsigned, so 0x80 sorts after 0x7F rather than
					// before it.
					if (a[i] != b[i]) return (a[i] & 0xFF) - (b[i] & 0xFF);
				}
				// When one encoding is a prefix of the other, the shorter one comes first.
				return a.length - b.length;
			}
		});
		for (int i = 0; i < k; ++i) {
			out.write(enc[i]);
		}
	}
}
