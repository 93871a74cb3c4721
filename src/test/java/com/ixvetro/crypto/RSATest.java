package com.ixvetro.crypto;

import static org.junit.Assert.*;

import org.junit.Test;

public class RSATest {

	/** Job 7: PKCS #1 v1.5 through Cipher.getInstance(key), both ways against javax.crypto.Cipher. */
	@Test
	public void pkcs1v15InteropWithJdk() throws Exception {
		java.security.KeyPair kp = KeyEncodingTest.jdkPair("RSA");
		byte[] msg = "attack at dawn".getBytes("US-ASCII");

		javax.crypto.Cipher jdk = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
		jdk.init(javax.crypto.Cipher.ENCRYPT_MODE, kp.getPublic());
		Cipher dec = Cipher.getInstance(KeyEncodingTest.privateKey("RSA"));
		assertArrayEquals(msg, dec.decrypt(jdk.doFinal(msg)));

		Cipher enc = Cipher.getInstance(KeyEncodingTest.publicKey("RSA"));
		byte[] ct = enc.encrypt(msg);
		assertEquals(128, ct.length);
		jdk.init(javax.crypto.Cipher.DECRYPT_MODE, kp.getPrivate());
		assertArrayEquals(msg, jdk.doFinal(ct));
	}

	/** Job 7: OAEP (SHA-1, MGF1-SHA1, empty label) through RSApkcs1, also read by the JDK. */
	@Test
	public void oaepRoundTrip() throws Exception {
		java.security.KeyPair kp = KeyEncodingTest.jdkPair("RSA");
		byte[] msg = "OAEP message".getBytes("US-ASCII");
		RSApkcs1 enc = new RSApkcs1();
		enc.initialize(AlgID.rsaWithOAEPEncoding, KeyEncodingTest.publicKey("RSA"));
		byte[] ct = enc.encrypt(msg);
		RSApkcs1 dec = new RSApkcs1();
		dec.initialize(AlgID.rsaWithOAEPEncoding, KeyEncodingTest.privateKey("RSA"));
		assertArrayEquals(msg, dec.decrypt(ct));
		assertEquals("RSAES-OAEP", dec.algName());

		javax.crypto.Cipher jdk = javax.crypto.Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
		jdk.init(javax.crypto.Cipher.DECRYPT_MODE, kp.getPrivate());
		assertArrayEquals(msg, jdk.doFinal(ct));
	}

	/** MGF1 from its encoded identifier matches the PKCS #1 definition: SHA-1(seed || counter) blocks. */
	@Test
	public void mgf1FromParsedIdentifier() throws Exception {
		AlgorithmIdentifier id = (AlgorithmIdentifier) AlgID.mgf1WithSHA1.clone();
		MaskGenerator mg = MaskGenerator.getInstance(id);
		byte[] seed = { 9, 8, 7 };
		byte[] mask = mg.generateMask(seed, 25);
		java.security.MessageDigest sha = java.security.MessageDigest.getInstance("SHA-1");
		sha.update(seed);
		byte[] b0 = sha.digest(new byte[] { 0, 0, 0, 0 });
		sha.update(seed);
		byte[] b1 = sha.digest(new byte[] { 0, 0, 0, 1 });
		assertArrayEquals(b0, java.util.Arrays.copyOf(mask, 20));
		assertArrayEquals(java.util.Arrays.copyOf(b1, 5), java.util.Arrays.copyOfRange(mask, 20, 25));
		assertEquals(AlgID.mgf1WithSHA1, mg.getAlgID());
		try {
			MaskGenerator.getInstance(AlgID.sha1);
			fail();
		} catch (AlgorithmIdentifierException expected) {
		}
	}
}
