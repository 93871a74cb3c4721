package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * PKCS #1 / PKCS #7 DigestInfo: SEQUENCE { digestAlgorithm AlgorithmIdentifier,
 * digest OCTET STRING }.
 */
public class DigestInfo implements ASN1Object {
	private AlgorithmIdentifier digestAlgID;
	private byte[] digest;
	private ASN1Sequence contents;

	/**
	 * Creates a DigestInfo from the digest algorithm and the digest value.
	 */
	public DigestInfo(AlgorithmIdentifier digestAlgID, byte[] digest) {
		this.digestAlgID = digestAlgID;
		// The array is kept, not copied; changing it before the first output or length call
		// changes the encoding.
		this.digest = digest;
	}

	/**
	 * Reads one DigestInfo SEQUENCE from the stream.
	 * @throws IOException if the encoding is malformed
	 */
	public DigestInfo(InputStream in) throws IOException {
		ASN1ConstructedInputStream s = new ASN1SequenceInputStream(in);
		// Fields are read in DER order: the algorithm first, then the digest OCTET STRING.
		digestAlgID = new AlgorithmIdentifier(s);
		digest = ASN1OctetString.inputValue(s);
		s.terminate();
	}

	/** Returns the digest algorithm identifier. */
	public AlgorithmIdentifier getDigestAlgID() {
		return digestAlgID;
	}

	/** Returns the digest value. */
	public byte[] getDigest() {
		return digest;
	}

	/** Writes the DER encoding. */
	public void output(OutputStream out) throws IOException {
		toASN1Sequence().output(out);
	}

	/** Returns the length of the DER encoding. */
	public int length() {
		return toASN1Sequence().length();
	}

	private ASN1Sequence toASN1Sequence() {
		// The sequence is built on first use and cached. No setters exist, so it does not go
		// stale.
		if (contents == null) {
			ASN1Sequence seq = new ASN1Sequence();
			seq.addElement(digestAlgID);
			seq.addElement(new ASN1OctetString(digest));
			contents = seq;
		}
		return contents;
	}
}
