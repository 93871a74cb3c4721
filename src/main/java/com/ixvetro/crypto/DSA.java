package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.math.BigInteger;

/**
 * The Digital Signature Algorithm (FIPS 186) with SHA-1. A signature is the DER encoding of
 * Dss-Sig-Value ::= SEQUENCE { r INTEGER, s INTEGER }.
 */
public class DSA extends Signature {

	/** The OID of DSA keys, id-dsa {1 2 840 10040 4 1}. */
	public static final ASN1ObjectID dsaKeyOID = new ASN1ObjectID(ASN1Utils.xcmID, 1);

	/** The OID of DSA signatures with SHA-1, id-dsa-with-sha1 {1 2 840 10040 4 3}. */
	public static final ASN1ObjectID dsaSigOID = new ASN1ObjectID(ASN1Utils.xcmID, 3);

	private AlgorithmIdentifier algID;
	private DSAPrivateKey privateKey;
	private DSAPublicKey publicKey;
	private RandomBitsSource rbs;
	private byte[] hash;

	/** Creates the signature; a key must be set before use. */
	public DSA() {
	}

	/**
	 * Accepts the DSA signature identifiers dsaWithSHA1, dsaWithSHA and dsaWithSHA1Old.
	 * @throws AlgorithmIdentifierException for any other identifier
	 */
	public void setAlgID(AlgorithmIdentifier x) throws AlgorithmIdentifierException {
		// All three accepted OIDs name DSA with SHA-1. Any other OID is rejected before algID
		// changes.
		ASN1ObjectID oid = x.getOID();
		if (!oid.equals(AlgID.dsaWithSHA1.getOID()) && !oid.equals(AlgID.dsaWithSHA.getOID())
		    && !oid.equals(AlgID.dsaWithSHA1Old.getOID()))
			throw new AlgorithmIdentifierException("Invalid AlgorithmIdentifier for DSA: " + oid);
		algID = x;
	}

	/**
	 * Returns the identifier set by setAlgID, or id-dsa-with-sha1 without parameters.
	 */
	public AlgorithmIdentifier getAlgID() {
		// A new identifier is built on each call while none is set.
		if (algID == null)
			return new AlgorithmIdentifier(dsaSigOID, false);
		return algID;
	}

	/** Sets the key for verification; it must be a DSAPublicKey. */
	public void setPublicKey(PublicKey x) throws InvalidKeyException {
		if (!(x instanceof DSAPublicKey))
			throw new InvalidKeyException("DSA needs a DSAPublicKey");
		publicKey = (DSAPublicKey) x;
	}

	/** Sets the key for signing; it must be a DSAPrivateKey. */
	public void setPrivateKey(PrivateKey x) throws InvalidKeyException {
		if (!(x instanceof DSAPrivateKey))
			throw new InvalidKeyException("DSA needs a DSAPrivateKey");
		privateKey = (DSAPrivateKey) x;
	}

	/** Sets the source of the per-signature secret k (default: RandomBitsSource.getDefault()). */
	public void setRandomBitsSource(RandomBitsSource x) {
		rbs = x;
	}

	/**
	 * Sets a ready-made 20-byte SHA-1 hash to sign or verify instead of hashing the document.
	 */
	public void setHash(byte[] x) {
		hash = x;
	}

	/** Returns "DSA". */
	public String algName() {
		return "DSA";
	}

	/**
	 * Signs the hash, or SHA-1 of the document, stores and returns the DER signature.
	 * @throws SignatureException if no private key or nothing to sign is set
	 */
	public byte[] sign() throws SignatureException {
		if (privateKey == null)
			throw new SignatureException("No DSA private key set");
		DSAParams params = privateKey.getParams();
		if (params == null)
			throw new SignatureException("DSA parameters missing");
		BigInteger p = params.getP(), q = params.getQ(), g = params.getG();
		// The digest is computed once before the loop; a retry changes only k.
		BigInteger z = digestValue(q);
		RandomBitsSource source = rbs != null ? rbs : RandomBitsSource.getDefault();
		BigInteger r, s;
		do {
			// The 64 extra random bits make the reduction bias negligible, and mod (q-1) plus 1
			// puts k in 1..q-1.
			BigInteger k = source.randomBigInteger(q.bitLength() + 64)
				.mod(q.subtract(BigInteger.ONE)).add(BigInteger.ONE);
			r = g.modPow(k, p).mod(q);
			s = k.modInverse(q).multiply(z.add(privateKey.getX().multiply(r))).mod(q);
		} while (r.signum() == 0 || s.signum() == 0);
		ASN1Sequence seq = new ASN1Sequence();
		seq.addElement(new ASN1Integer(r));
		seq.addElement(new ASN1Integer(s));
		// The DER bytes become the stored signature, which getSigBytes then returns.
		setSigBytes(Utils.toBytes(seq));
		return getSigBytes();
	}

	/**
	 * Checks the signature bytes against the hash, or SHA-1 of the document.
	 * @return true when the signature is valid
	 * @throws AuthenticationException if no public key is set or the signature is malformed
	 */
	public boolean verify() throws AuthenticationException {
		if (publicKey == null)
			throw new AuthenticationException("No DSA public key set");
		DSAParams params = publicKey.getParams();
		if (params == null)
			throw new AuthenticationException("DSA parameters missing");
		BigInteger p = params.getP(), q = params.getQ(), g = params.getG();
		BigInteger r, s;
		try {
			ASN1ConstructedInputStream in =
				new ASN1SequenceInputStream(new UnsyncByteArrayInputStream(signatureBytes));
			r = ASN1Integer.inputValue(in);
			s = ASN1Integer.inputValue(in);
			in.terminate();
		} catch (IOException e) {
			throw new AuthenticationException("Malformed DSA signature: " + e);
		}
		// An out-of-range r or s is a plain failure, not an exception. The check also keeps s in
		// 1..q-1 for modInverse.
		if (r.signum() <= 0 || r.compareTo(q) >= 0 || s.signum() <= 0 || s.compareTo(q) >= 0)
			return false;
		BigInteger z = digestValue(q);
		BigInteger w = s.modInverse(q);
		BigInteger u1 = z.multiply(w).mod(q);
		BigInteger u2 = r.multiply(w).mod(q);
		BigInteger v = g.modPow(u1, p).multiply(publicKey.getY().modPow(u2, p)).mod(p).mod(q);
		return v.equals(r);
	}

	/**
	 * Returns the leftmost min(|q|, |H|) bits of the hash as an integer.
	 */
	private BigInteger digestValue(BigInteger q) {
		// A hash set with setHash stays in use for every later sign and verify until it is
		// replaced.
		byte[] h = hash;
		if (h == null) {
			SHA sha = new SHA();
			h = sha.computeDigest(document);
		}
		BigInteger z = new BigInteger(1, h);
		// Keeps the leftmost q.bitLength() bits. A 20-byte SHA-1 hash with a 128-bit q shifts
		// right by 32; with q of 160 bits or more, nothing is cut.
		int excess = h.length * 8 - q.bitLength();
		return excess > 0 ? z.shiftRight(excess) : z;
	}
}
