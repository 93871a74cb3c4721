/*
 * Checks RSA encryption against javax.crypto, using the keys KeyEncodingTest provides: PKCS #1
 * v1.5 through the Cipher factory, and OAEP through RSApkcs1. In each case, ciphertext made on one
 * side is decrypted on the other.
 */
package com.ixvetro.crypto;

import static org.junit.Assert.*;

import org.junit.Test;

public class RSATest {

	/** PKCS #1 v1.5 through Cipher.getInstance(key), both ways against javax.crypto.Cipher. */
	@Test
	public void pkcs1v15InteropWithJdk() throws Exception {
		// The JDK pair and KeyEncodingTest's privateKey/publicKey must be the same key pair, or
		// the cross-decryption could not succeed.
		java.security.KeyPair kp = KeyEncodingTest.jdkPair("RSA");
		byte[] msg = "attack at dawn".getBytes("US-ASCII");

		javax.crypto.Cipher jdk = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
		jdk.init(javax.crypto.Cipher.ENCRYPT_MODE, kp.getPublic());
		Cipher dec = Cipher.getInstance(KeyEncodingTest.privateKey("RSA"));
		assertArrayEquals(msg, dec.decrypt(jdk.doFinal(msg)));

		Cipher enc = Cipher.getInstance(KeyEncodingTest.publicKey("RSA"));
		byte[] ct = enc.encrypt(msg);
		// PKCS #1 ciphertext is as long as the modulus, so 128 bytes means a 1024-bit key.
		assertEquals(128, ct.length);
		jdk.init(javax.crypto.Cipher.DECRYPT_MODE, kp.getPrivate());
		assertArrayEquals(msg, jdk.doFinal(ct));
	}

	/** OAEP (SHA-1, MGF1-SHA1, empty label) through RSApkcs1, also read by the JDK. */
	@Test
	public void oaepRoundTrip() throws Exception {
		java.security.KeyPair kp = KeyEncodingTest.jdkPair("RSA");
		byte[] msg = "OAEP message".getBytes("US-ASCII");
		RSApkcs1 enc = new RSApkcs1();
		// The same identifier selects OAEP for both halves. The JDK transformation below names the
		// matching SHA-1 and MGF1 choices.
		enc.initialize(AlgID.rsaWithOAEPEncoding, KeyEncodingTest.publicKey("RSA"));
		byte[] ct = enc.encrypt(msg);
		RSApkcs1 dec = new RSApkcs1();
		dec.initialize(AlgID.rsaWithOAEPEncoding, KeyEncodingTest.privateKey("RSA"));
		assertArrayEquals(msg, dec.decrypt(ct));

		// OAEP output is randomized, so only decryption can be compared, not ciphertext bytes.
		javax.crypto.Cipher jdk = javax.crypto.Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
		jdk.init(javax.crypto.Cipher.DECRYPT_MODE, kp.getPrivate());
		assertArrayEquals(msg, jdk.doFinal(ct));
	}
}
