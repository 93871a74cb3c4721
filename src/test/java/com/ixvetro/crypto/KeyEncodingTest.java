/*
 * Checks that JDK keys in SubjectPublicKeyInfo and PrivateKeyInfo form are read by CryptoUtils and
 * written back to the same bytes, and that RSA and DSA private keys expose the same numbers as the
 * JDK's. It also builds the bare DSA and RSA sequences by hand and checks that inputPrivateKey and
 * inputKeyPair read them. jdkPair generates each 1024-bit pair once and returns the cached one
 * after that, so every test in the class uses the same two pairs.
 */
package com.ixvetro.crypto;

import static org.junit.Assert.*;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.Utils;
import java.io.ByteArrayInputStream;
import java.security.KeyPairGenerator;
import org.junit.Test;

public class KeyEncodingTest {

	/**
	 * Null until jdkPair first generates them; set only inside jdkPair under the class lock.
	 */
	static java.security.KeyPair rsa, dsa;

	/** One 1024-bit RSA and one 1024-bit DSA pair from the JDK, shared by the crypto tests. */
	static synchronized java.security.KeyPair jdkPair(String alg) throws Exception {
		// && binds tighter than ||, so a pair is generated only when the one asked for is still
		// null.
		if (alg.equals("RSA") && rsa == null || alg.equals("DSA") && dsa == null) {
			KeyPairGenerator g = KeyPairGenerator.getInstance(alg);
			g.initialize(1024);
			if (alg.equals("RSA"))
				rsa = g.generateKeyPair();
			else
				dsa = g.generateKeyPair();
		}
		// Any name other than RSA returns the DSA field, which stays null if DSA was never asked
		// for.
		return alg.equals("RSA") ? rsa : dsa;
	}

	static PublicKey publicKey(String alg) throws Exception {
		// getEncoded on a JDK public key gives its SubjectPublicKeyInfo DER.
		return CryptoUtils.inputSPKI(jdkPair(alg).getPublic().getEncoded());
	}

	static PrivateKey privateKey(String alg) throws Exception {
		// getEncoded on a JDK private key gives its PKCS #8 PrivateKeyInfo DER.
		return CryptoUtils.inputPrivateKey(new ByteArrayInputStream(jdkPair(alg).getPrivate().getEncoded()));
	}

	/** SubjectPublicKeyInfo and PrivateKeyInfo made by the JDK are read and written back to the same bytes. */
	@Test
	public void jdkEncodingsRoundTrip() throws Exception {
		for (String alg : new String[] { "RSA", "DSA" }) {
			java.security.KeyPair kp = jdkPair(alg);
			PublicKey pub = publicKey(alg);
			PrivateKey priv = privateKey(alg);
			assertEquals(alg, pub.getAlgorithm());
			assertEquals(alg, priv.getAlgorithm());
			assertEquals(1024, pub.getBitLength());
			// Byte equality means the writer keeps every field and the DER layout the JDK chose.
			assertArrayEquals(kp.getPrivate().getEncoded(), Utils.toBytes(CryptoUtils.privateKeyInfo(priv)));
			assertArrayEquals(kp.getPublic().getEncoded(), Utils.toBytes(CryptoUtils.subjectPublicKeyInfo(pub)));
		}
		java.security.interfaces.RSAPrivateCrtKey jk = (java.security.interfaces.RSAPrivateCrtKey) jdkPair("RSA").getPrivate();
		RSAPrivateKey rk = new RSAPrivateKey(jk.getEncoded());
		assertEquals(jk.getPrivateExponent(), rk.getExponent());
		assertEquals(jk.getCrtCoefficient(), rk.getCrtCoefficient());
		// toString must not print the private exponent in decimal.
		assertFalse(rk.toString().contains(jk.getPrivateExponent().toString()));
		// once erased, the key written before is not written again
		Utils.toBytes(rk);
		// Writing once before erase succeeds; the same write after erase must throw.
		rk.erase();
		try {
			Utils.toBytes(rk);
			fail();
		} catch (RuntimeException expected) {
		}
		java.security.interfaces.DSAPrivateKey jd = (java.security.interfaces.DSAPrivateKey) jdkPair("DSA").getPrivate();
		DSAPrivateKey dk = new DSAPrivateKey(jd.getEncoded());
		assertEquals(jd.getX(), dk.getX());
		// toString must not print x in decimal either.
		assertFalse(dk.toString().contains(jd.getX().toString()));
		assertEquals(jd.getParams().getP(), dk.getParams().getP());
		assertEquals(jd.getParams().getQ(), dk.getParams().getQ());
		assertEquals(jd.getParams().getG(), dk.getParams().getG());
		// the same key under the dsaWithSHA1 OID (contents: the integer x, parameters in the identifier)
		dk.setKeyAlgOID(AlgID.dsaWithSHA1.getOID());
		// The bytes under that OID read back to the same x.
		assertEquals(jd.getX(), new DSAPrivateKey(Utils.toBytes(dk)).getX());
	}

	/** The bare DSA layout inputPrivateKey accepts, SEQUENCE { 0, p, q, g, x }, gives the right key. */
	@Test
	public void bareDsaPrivateKey() throws Exception {
		java.security.interfaces.DSAPrivateKey jk = (java.security.interfaces.DSAPrivateKey) jdkPair("DSA").getPrivate();
		ASN1Sequence seq = new ASN1Sequence();
		seq.addElement(new ASN1Integer(0));
		seq.addElement(new ASN1Integer(jk.getParams().getP()));
		seq.addElement(new ASN1Integer(jk.getParams().getQ()));
		seq.addElement(new ASN1Integer(jk.getParams().getG()));
		seq.addElement(new ASN1Integer(jk.getX()));
		// inputPrivateKey must return a DSAPrivateKey for this layout, as the cast requires.
		DSAPrivateKey k = (DSAPrivateKey) CryptoUtils.inputPrivateKey(new ByteArrayInputStream(Utils.toBytes(seq)));
		assertEquals(jk.getX(), k.getX());
		assertEquals(jk.getParams().getP(), k.getParams().getP());
		assertEquals(jk.getParams().getG(), k.getParams().getG());
	}

	/** inputKeyPair reads the bare RSA (9 integers) and DSA (0, p, q, g, y, x) layouts. */
	@Test
	public void bareKeyPairs() throws Exception {
		java.security.interfaces.DSAPrivateKey jx = (java.security.interfaces.DSAPrivateKey) jdkPair("DSA").getPrivate();
		java.security.interfaces.DSAPublicKey jy = (java.security.interfaces.DSAPublicKey) jdkPair("DSA").getPublic();
		ASN1Sequence seq = new ASN1Sequence();
		seq.addElement(new ASN1Integer(0));
		seq.addElement(new ASN1Integer(jx.getParams().getP()));
		seq.addElement(new ASN1Integer(jx.getParams().getQ()));
		seq.addElement(new ASN1Integer(jx.getParams().getG()));
		// Public y comes before private x in the pair layout.
		seq.addElement(new ASN1Integer(jy.getY()));
		seq.addElement(new ASN1Integer(jx.getX()));
		KeyPair kp = CryptoUtils.inputKeyPair(new ByteArrayInputStream(Utils.toBytes(seq)));
		// The public key built from p, q, g and y must encode exactly as the JDK's does.
		assertArrayEquals(jy.getEncoded(), Utils.toBytes(CryptoUtils.subjectPublicKeyInfo(kp.getPublic())));
		assertEquals(jx.getX(), ((DSAPrivateKey) kp.getPrivate()).getX());

		RSAPrivateKey rk = (RSAPrivateKey) privateKey("RSA");
		// The RSA key's contents serve as the bare nine-integer layout, and the public half
		// rebuilt from them must match the JDK's.
		kp = CryptoUtils.inputKeyPair(new ByteArrayInputStream(Utils.toBytes(rk.getContents())));
		assertArrayEquals(jdkPair("RSA").getPublic().getEncoded(),
			Utils.toBytes(CryptoUtils.subjectPublicKeyInfo(kp.getPublic())));
	}
}
