/*
 * Checks signatures against java.security.Signature. For MD2, MD5 and SHA-1 with RSA, and for
 * SHA-1 with DSA, the library signs and the JDK verifies. Then the JDK signs, and the library must
 * verify it and refuse a changed document. CryptoUtils is checked on raw bytes and on ASN.1
 * values, including a forged sequence and a key of the wrong type. DSA is also checked over a
 * preset hash, and must refuse foreign keys and identifiers.
 */
package com.ixvetro.crypto;

import static org.junit.Assert.*;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.CryptoUtils;
import org.junit.Test;

public class SignatureTest {

	private static final byte[] DOC = "the document".getBytes();

	/**
	 * Verifies DOC with the public half of KeyEncodingTest's JDK pair for keyAlg.
	 */
	private static boolean jdkVerify(String alg, String keyAlg, byte[] sig) throws Exception {
		java.security.Signature v = java.security.Signature.getInstance(alg);
		v.initVerify(KeyEncodingTest.jdkPair(keyAlg).getPublic());
		v.update(DOC);
		return v.verify(sig);
	}

	private static byte[] jdkSign(String alg, String keyAlg) throws Exception {
		java.security.Signature s = java.security.Signature.getInstance(alg);
		s.initSign(KeyEncodingTest.jdkPair(keyAlg).getPrivate());
		s.update(DOC);
		return s.sign();
	}

	/** MD2/RSA, MD5/RSA, SHA-1/RSA and DSA signatures checked by java.security.Signature, and the reverse. */
	@Test
	public void signaturesInteropWithJdk() throws Exception {
		// The three arrays run in parallel: library identifier, JDK algorithm name and key type
		// share an index.
		AlgorithmIdentifier[] ids = { AlgID.md2WithRSAEncryption, AlgID.md5WithRSAEncryption, AlgID.sha_1WithRSAEncryption, AlgID.dsaWithSHA1 };
		String[] jdk = { "MD2withRSA", "MD5withRSA", "SHA1withRSA", "SHA1withDSA" };
		String[] key = { "RSA", "RSA", "RSA", "DSA" };
		for (int i = 0; i < ids.length; i++) {
			Signature s = Signature.getInstance(ids[i]);
			s.setPrivateKey(KeyEncodingTest.privateKey(key[i]));
			s.setDocument(DOC);
			assertTrue(jdk[i], jdkVerify(jdk[i], key[i], s.sign()));

			Signature v = Signature.getInstance(ids[i]);
			v.setPublicKey(KeyEncodingTest.publicKey(key[i]));
			v.setDocument(DOC);
			v.setSigBytes(jdkSign(jdk[i], key[i]));
			assertTrue(jdk[i], v.verify());
			// The same signature bytes checked against a different document must fail.
			v.setDocument("another document".getBytes());
			assertFalse(jdk[i], v.verify());
		}
	}

	/** CryptoUtils.sign, signASN1 and verifySignedASN1 with RSA and DSA keys. */
	@Test
	public void cryptoUtilsSigning() throws Exception {
		// The JDK names used here show what sign must pick per key type: MD5 with an RSA key,
		// SHA-1 with a DSA key.
		assertTrue(jdkVerify("MD5withRSA", "RSA", CryptoUtils.sign(DOC, KeyEncodingTest.privateKey("RSA"))));
		assertTrue(jdkVerify("SHA1withDSA", "DSA", CryptoUtils.sign(DOC, KeyEncodingTest.privateKey("DSA"))));
		for (String alg : new String[] { "RSA", "DSA" }) {
			ASN1Sequence signed = CryptoUtils.signASN1(new ASN1Integer(12345), KeyEncodingTest.privateKey(alg));
			assertTrue(alg, CryptoUtils.verifySignedASN1(signed, KeyEncodingTest.publicKey(alg)));
			// Copies elements 1 and 2 of the signed sequence but changes element 0 from 12345 to
			// 12346. Verification must then fail.
			ASN1Sequence forged = new ASN1Sequence();
			forged.addElement(new ASN1Integer(12346));
			forged.addElement(signed.elementAt(1));
			forged.addElement(signed.elementAt(2));
			assertFalse(alg, CryptoUtils.verifySignedASN1(forged, KeyEncodingTest.publicKey(alg)));
		}
		// Signed with RSA and checked with a DSA public key, verifySignedASN1 must return false
		// rather than throw.
		assertFalse(CryptoUtils.verifySignedASN1(
			CryptoUtils.signASN1(new ASN1Integer(1), KeyEncodingTest.privateKey("RSA")),
			KeyEncodingTest.publicKey("DSA")));
	}

	/** DSA signs a preset 20-byte hash, and rejects keys of another type. */
	@Test
	public void dsaPresetHashAndKeyType() throws Exception {
		// A 20-byte SHA-1 digest, given to DSA through setHash in place of a document.
		byte[] hash = java.security.MessageDigest.getInstance("SHA-1").digest(DOC);
		// The signature class is chosen from the key rather than from an identifier.
		Signature s = Signature.getInstance(KeyEncodingTest.privateKey("DSA"));
		s.setHash(hash);
		assertTrue(jdkVerify("SHA1withDSA", "DSA", s.sign()));
		try {
			// DSA must refuse an RSA public key with InvalidKeyException.
			new DSA().setPublicKey(KeyEncodingTest.publicKey("RSA"));
			fail();
		} catch (InvalidKeyException expected) {
		}
		try {
			// DSA must refuse an RSA signature identifier with AlgorithmIdentifierException.
			new DSA().setAlgID(AlgID.md5WithRSAEncryption);
			fail();
		} catch (AlgorithmIdentifierException expected) {
		}
	}
}
