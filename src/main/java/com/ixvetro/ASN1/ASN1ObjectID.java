package com.ixvetro.ASN1;

import com.ixvetro.utils.InvalidFormatException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
ASN.1 OBJECT IDENTIFIER; equal arcs make equal objects, so instances can
serve as Hashtable keys.
*/
public class ASN1ObjectID implements ASN1Object {

	private int[] value;

	/**
	@param value the arcs, e.g. {1, 2, 840, 113549}
	*/
	public ASN1ObjectID(int[] value) {
		// Cloned so that later changes to the caller's array cannot alter the arcs, or the hash of
		// an instance already used as a key.
		this.value = (int[]) value.clone();
	}

	/**
	@param prefix leading arcs, e.g. ASN1Utils.pkcsID
	@param arcs arcs appended to the prefix
	*/
	public ASN1ObjectID(int[] prefix, int... arcs) {
		this.value = concat(prefix, arcs);
	}

	/**
	@param parent leading arcs
	@param arc arc appended to them
	*/
	public ASN1ObjectID(ASN1ObjectID parent, int arc) {
		this.value = concat(parent.value, new int[] { arc });
	}

	/**
	@param dotted text such as "1.2.840.113549"
	@exception InvalidFormatException if the text is not a dotted list of numbers
	*/
	public ASN1ObjectID(String dotted) {
		// Dots are returned as tokens, so valid text alternates number, dot, number and has an odd
		// token count. "1.2.840" gives 5 tokens and 3 arcs.
		StringTokenizer st = new StringTokenizer(dotted, ".", true);
		int n = st.countTokens();
		// An even count means a leading, trailing or doubled dot, as in "1." or "1..2".
		if (n == 0 || n % 2 == 0) {
			throw new InvalidFormatException("Bad object identifier \"" + dotted + "\".");
		}
		value = new int[(n + 1) / 2];
		for (int i = 0; i < value.length; ++i) {
			String t = st.nextToken();
			try {
				// Negative numbers parse here, so they are rejected below.
				value[i] = Integer.parseInt(t);
			}
			catch (NumberFormatException e) {
				throw new InvalidFormatException("Bad object identifier \"" + dotted + "\".");
			}
			// Every token between two arcs must be the dot. No dot is read after the last arc.
			if (value[i] < 0 || (i + 1 < value.length && !".".equals(st.nextToken()))) {
				throw new InvalidFormatException("Bad object identifier \"" + dotted + "\".");
			}
		}
	}

	/**
	Reads an encoded OBJECT IDENTIFIER.
	@param in source stream
	*/
	public ASN1ObjectID(InputStream in) throws IOException {
		value = inputValue(in);
	}

	private static int[] concat(int[] a, int[] b) {
		int[] v = new int[a.length + b.length];
		System.arraycopy(a, 0, v, 0, a.length);
		System.arraycopy(b, 0, v, a.length, b.length);
		return v;
	}

	/** @return the arcs (not a copy) */
	public int[] getValue() {
		// Callers must not modify the returned array, or the hash of an instance used as a key
		// would change.
		return value;
	}

	/** @return dotted form, e.g. "1.2.840.113549" */
	public String toStringCompact() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length; ++i) {
			if (i > 0) sb.append('.');
			sb.append(value[i]);
		}
		return sb.toString();
	}

	/** @return value notation, e.g. "{1 2 840 113549}" */
	public String toString() {
		StringBuffer sb = new StringBuffer("{");
		for (int i = 0; i < value.length; ++i) {
			if (i > 0) sb.append(' ');
			sb.append(value[i]);
		}
		return sb.append('}').toString();
	}

	/**
	@return true if <i>o</i> is an ASN1ObjectID with the same arcs
	*/
	public boolean equals(Object o) {
		return (o instanceof ASN1ObjectID) && Arrays.equals(value, ((ASN1ObjectID) o).value);
	}

	/**
	@return true if the arcs are <i>prefix</i> followed by <i>arcs</i>
	*/
	public boolean equals(int[] prefix, int... arcs) {
		return Arrays.equals(value, concat(prefix, arcs));
	}

	/** @return hash of the arcs */
	public int hashCode() {
		return Arrays.hashCode(value);
	}

	/** Writes the DER encoding. */
	public void output(OutputStream out) throws IOException {
		new ASN1Header(ASN1Tag.OBJECT_ID, ASN1TagClass.UNIVERSAL,
			ASN1EncodingMethod.PRIMITIVE, bodyLength()).output(out);
		// The first two arcs share one subidentifier, 40 * first + second, so {1, 2, 840} starts
		// with 42. At least two arcs are required.
		ASN1Utils.outputBase128(40 * value[0] + value[1], out);
		for (int i = 2; i < value.length; ++i) {
			ASN1Utils.outputBase128(value[i], out);
		}
	}

	/** @return length of the DER encoding */
	public int length() {
		return new ASN1Header(ASN1Tag.OBJECT_ID, ASN1TagClass.UNIVERSAL,
			ASN1EncodingMethod.PRIMITIVE, bodyLength()).totalLength();
	}

	/**
	 * This must count the same subidentifiers that output writes, in the same way.
	 */
	private int bodyLength() {
		int n = ASN1Utils.lengthBase128(40 * value[0] + value[1]);
		for (int i = 2; i < value.length; ++i) {
			n += ASN1Utils.lengthBase128(value[i]);
		}
		return n;
	}

	/**
	Reads an encoded OBJECT IDENTIFIER.
	@param in source stream
	@return the arcs
	*/
	public static int[] inputValue(InputStream in) throws IOException {
		byte[] body = ASN1Header.inputPrimitiveBody(in, ASN1Tag.OBJECT_ID);
		// Each subidentifier ends on an octet with the high bit clear. An empty body, or a set
		// high bit on the last octet, means a truncated value.
		if (body.length == 0 || (body[body.length - 1] & 0x80) != 0) {
			throw new ASN1FormatException("Bad OBJECT IDENTIFIER body.");
		}
		// Each clear-high-bit octet ends one subidentifier, and the first one yields two arcs,
		// hence the start at 1. 2A 86 48 gives 2 ends + 1 = 3 arcs, {1, 2, 840}.
		int count = 1;
		for (int i = 0; i < body.length; ++i) {
			if ((body[i] & 0x80) == 0) ++count;
		}
		int[] v = new int[count];
		InputStream s = new UnsyncByteArrayInputStream(body);
		int first = ASN1Utils.inputBase128(s);
		// Below 80 the first arc is 0 or 1 and the second is below 40. From 80 up the first arc is
		// 2 and the rest is the second arc, so 88 gives {2, 8}.
		v[0] = (first < 80) ? first / 40 : 2;
		v[1] = first - 40 * v[0];
		for (int i = 2; i < count; ++i) {
			v[i] = ASN1Utils.inputBase128(s);
		}
		return v;
	}
}
