package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * DSA domain parameters: Dss-Parms ::= SEQUENCE { p INTEGER, q INTEGER, g INTEGER }.
 */
public class DSAParams implements ASN1Object {
	private BigInteger p;
	private BigInteger q;
	private BigInteger g;
	private ASN1Sequence contents;

	/** Creates the parameters from their values. */
	public DSAParams(BigInteger p, BigInteger q, BigInteger g) {
		this.p = p;
		this.q = q;
		this.g = g;
	}

	/**
	 * Reads the parameters from a parsed SEQUENCE of three INTEGERs.
	 * @throws IOException if seq is null or not of that form
	 */
	public DSAParams(ASN1Sequence seq) throws IOException {
		// Only the first three elements are read. A ClassCastException or an index error becomes
		// an ASN1FormatException.
		if (seq == null)
			throw new ASN1FormatException("DSA parameters missing");
		try {
			p = ((ASN1Integer) seq.elementAt(0)).getValue();
			q = ((ASN1Integer) seq.elementAt(1)).getValue();
			g = ((ASN1Integer) seq.elementAt(2)).getValue();
		} catch (ClassCastException e) {
			throw new ASN1FormatException("DSA parameters invalid: " + e);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new ASN1FormatException("DSA parameters invalid: " + e);
		}
		// Keeping the parsed sequence makes output reproduce the input encoding.
		contents = seq;
	}

	/**
	 * Reads the DER encoded parameters from a stream.
	 */
	public DSAParams(InputStream in) throws IOException {
		ASN1ConstructedInputStream s = new ASN1SequenceInputStream(in);
		p = ASN1Integer.inputValue(s);
		q = ASN1Integer.inputValue(s);
		g = ASN1Integer.inputValue(s);
		// This path leaves contents null, so output re-encodes from p, q and g.
		s.terminate();
	}

	/** Returns the prime modulus p. */
	public BigInteger getP() {
		return p;
	}

	/** Returns the prime divisor q of p-1. */
	public BigInteger getQ() {
		return q;
	}

	/** Returns the generator g. */
	public BigInteger getG() {
		return g;
	}

	/** Writes the DER encoding (a parsed sequence writes back the bytes it was read from). */
	public void output(OutputStream out) throws IOException {
		toASN1Sequence().output(out);
	}

	/** Returns the length of the encoding. */
	public int length() {
		return toASN1Sequence().length();
	}

	private ASN1Sequence toASN1Sequence() {
		// The sequence is built once and cached. The values have no setters, so the cache stays in
		// step.
		if (contents == null) {
			ASN1Sequence seq = new ASN1Sequence();
			seq.addElement(new ASN1Integer(p));
			seq.addElement(new ASN1Integer(q));
			seq.addElement(new ASN1Integer(g));
			contents = seq;
		}
		return contents;
	}

	public String toString() {
		return new StringBuffer("p = ").append(p).append(", q = ").append(q)
			.append(", g = ").append(g).toString();
	}
}
