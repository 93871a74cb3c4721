/*
 * Checks the library's password-based encryption against the JDK. A PKCS5 object built from a
 * password, salt, count and mode must decrypt its own output. Where the JDK has the same scheme,
 * the PKCS5 object must also produce byte-identical ciphertext and decrypt the JDK's ciphertext.
 * PrivateKeyPKCS8 must read an encrypted RSA key with the modulus and exponent the JDK extracts
 * from the same bytes, refuse a wrong password, and read back what it writes.
 * PasswordProtectedObject must survive Java serialization and decrypt only once the right password
 * is set on the copy.
 */
package com.ixvetro.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.KeyFactory;
import java.util.Date;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.junit.Test;

/** PKCS5 in each mode against javax.crypto PBE, PrivateKeyPKCS8, PasswordProtectedObject. */
public class PasswordBasedEncryptionTest {

	/**
	 * Fixed so that both sides derive the same key from it. PKCS #5 v1.5 schemes take an 8-byte
	 * salt.
	 */
	private static final byte[] SALT = { 1, 2, 3, 4, 5, 6, 7, 8 };
	private static final byte[] PLAIN = "password-based data".getBytes();

	/** PKCS5 mode and the JDK PBE scheme with the same derivation and cipher (null: the JDK has none). */
	private static final Object[][] MODES = {
		{ Integer.valueOf(PKCS5.MD2_DES), null },
		{ Integer.valueOf(PKCS5.MD5_DES), "PBEWithMD5AndDES" },
		{ Integer.valueOf(PKCS5.SHA_128RC4), "PBEWithSHA1AndRC4_128" },
		{ Integer.valueOf(PKCS5.SHA_40RC4), "PBEWithSHA1AndRC4_40" },
		{ Integer.valueOf(PKCS5.SHA_3DES), "PBEWithSHA1AndDESede" },
		{ Integer.valueOf(PKCS5.SHA_2DES), null },
		{ Integer.valueOf(PKCS5.SHA_128RC2), "PBEWithSHA1AndRC2_128" },
		{ Integer.valueOf(PKCS5.SHA_40RC2), "PBEWithSHA1AndRC2_40" } };

	/**
	 * The salt and iteration count are not part of this key spec. They reach the JDK cipher
	 * separately, as a PBEParameterSpec in Cipher.init.
	 */
	private static SecretKey pbeKey(String scheme, String password) throws Exception {
		return SecretKeyFactory.getInstance(scheme).generateSecret(new PBEKeySpec(password.toCharArray()));
	}

	@Test
	public void eachModeDecryptsWhatTheJdkMade() throws Exception {
		for (int i = 0; i < MODES.length; i++) {
			int mode = ((Integer)MODES[i][0]).intValue();
			String scheme = (String)MODES[i][1];
			// Same password, salt and count 100 as the JDK cipher below, so both sides derive the
			// same key and IV.
			PKCS5 pkcs5 = new PKCS5("secret", SALT, 100, mode);
			byte[] ct = pkcs5.encrypt(PLAIN);
			// The mode name is the assertion message, so a failure names the mode. The round trip
			// runs for every mode, including the two with no JDK scheme.
			assertArrayEquals(PKCS5.modeString(mode), PLAIN, pkcs5.decrypt(ct));
			if (scheme != null) {
				javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(scheme);
				c.init(javax.crypto.Cipher.ENCRYPT_MODE, pbeKey(scheme, "secret"), new PBEParameterSpec(SALT, 100));
				byte[] ref = c.doFinal(PLAIN);
				assertArrayEquals(scheme, PLAIN, pkcs5.decrypt(ref));
				// With a fixed salt and count, PBE is deterministic. Equal bytes therefore show
				// that key derivation, IV derivation and padding all agree.
				assertArrayEquals(scheme, ref, ct);
			}
		}
	}

	@Test
	public void privateKeyPKCS8ReadsOpensslAndReadsBackWhatItWrites() throws Exception {
		// made once by: openssl pkcs8 -topk8 -v1 PBE-SHA1-3DES -passout pass:secret -outform DER
		byte[] p8 = readResource("/crypto/rsa512-pbe-sha1-3des.p8");
		// The cast fails if the file holds anything other than the library's RSA private key.
		RSAPrivateKey key = (RSAPrivateKey)new PrivateKeyPKCS8("secret", new ByteArrayInputStream(p8)).getKey();
		// Reference value: the JDK decrypts the same bytes with a key for the matching scheme and
		// parses the PKCS#8 structure inside.
		java.security.interfaces.RSAPrivateKey ref = (java.security.interfaces.RSAPrivateKey)KeyFactory
			.getInstance("RSA").generatePrivate(new EncryptedPrivateKeyInfo(p8).getKeySpec(pbeKey("PBEWithSHA1AndDESede", "secret")));
		assertEquals(ref.getModulus(), key.getModulus());
		// The library's getExponent is compared with the JDK's private exponent.
		assertEquals(ref.getPrivateExponent(), key.getExponent());
		try {
			// getKey is not called here, so the constructor itself must throw IOException for a
			// wrong password.
			new PrivateKeyPKCS8("wrong", new ByteArrayInputStream(p8));
			fail("a wrong password is refused");
		} catch (IOException e) {
		}

		// Re-encrypts the decrypted key under a new password and an RC2 mode, then serializes it
		// with Utils.toBytes.
		byte[] written = Utils.toBytes(new PrivateKeyPKCS8(key, "other", PKCS5.SHA_128RC2));
		RSAPrivateKey back = (RSAPrivateKey)new PrivateKeyPKCS8("other", new ByteArrayInputStream(written)).getKey();
		assertEquals(key.getModulus(), back.getModulus());
		assertEquals(key.getExponent(), back.getExponent());
		// read without a password, then given it and a new count: written again under that count
		PrivateKeyPKCS8 later = new PrivateKeyPKCS8(new ByteArrayInputStream(p8));
		later.setPassword("secret");
		later.setCount(7);
		// Reading the result with "secret" shows that the password set after reading was the one
		// used when it was written.
		back = (RSAPrivateKey)new PrivateKeyPKCS8("secret", new ByteArrayInputStream(Utils.toBytes(later))).getKey();
		assertEquals(key.getExponent(), back.getExponent());
	}

	@Test
	public void passwordProtectedObjectDecryptsAfterSerialization() throws Exception {
		// A Date is a small Serializable value whose equality is easy to check after the round
		// trip.
		PasswordProtectedObject ppo = new PasswordProtectedObject(
			new Date(42), new PKCS5("secret", SALT, 100, PKCS5.SHA_3DES));
		// encrypt is called before serialization so that the stream carries the encrypted form.
		ppo.encrypt();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(ppo);
		out.close();
		PasswordProtectedObject back = (PasswordProtectedObject)new ObjectInputStream(
			new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// The deserialized copy is given the password again before decrypt is called.
		back.setPassword("secret");
		assertEquals(new Date(42), back.decrypt());
		back.setPassword("wrong");
		try {
			back.decrypt();
			fail("a wrong password is refused");
		} catch (CipherException e) {
		}
	}

	/**
	 * Reads a classpath resource to its end into a byte array. The loop ends once read returns -1.
	 */
	private static byte[] readResource(String name) throws IOException {
		InputStream in = PasswordBasedEncryptionTest.class.getResourceAsStream(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[512];
		for (int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}
}
