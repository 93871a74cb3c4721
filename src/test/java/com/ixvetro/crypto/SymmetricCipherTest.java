/*
 * Checks block ciphers and RC4 against javax.crypto. For each BLOCK row, a key is generated from
 * the CBC identifier's OID. ECB and CBC encryption with PKCS5 padding must then match the JDK byte
 * for byte. The result must decrypt back through a cipher built from the encrypting cipher's
 * identifier. Further tests cover RC4 keystream continuity, refusal of bad key lengths and bad
 * padding, CBC chaining across calls, and in-place decryption.
 */
package com.ixvetro.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.ixvetro.utils.Utils;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** DES, 3DES, RC2, Blowfish, AES and RC4 against javax.crypto; then the rules they rest on. */
public class SymmetricCipherTest {

	/**
	 * 21 bytes is a multiple of neither 8 nor 16, so padding always applies: 21 pads to 24 for
	 * 8-byte blocks and to 32 for 16-byte blocks.
	 */
	private static final byte[] PLAIN = "twenty-one bytes long".getBytes();

	/** ECB identifier (null: none), CBC identifier, JDK name. RC2 runs 40 effective bits on a 16-byte key. */
	private static final Object[][] BLOCK = {
		{ AlgID.desECB, AlgID.desCBC, "DES" },
		{ AlgID.DES_EDE3_ECB, AlgID.DES_EDE3_CBC, "DESede" },
		{ null, new RC2AlgorithmIdentifier(40), "RC2" },
		{ AlgID.blowfishECB, AlgID.blowfishCBC, "Blowfish" },
		{ AlgID.aes128_ECB, AlgID.aes128_CBC, "AES" },
		{ AlgID.aes192_ECB, AlgID.aes192_CBC, "AES" },
		{ AlgID.aes256_ECB, AlgID.aes256_CBC, "AES" } };

	private static byte[] jdk(String transformation, byte[] key, AlgorithmParameterSpec spec, byte[] in)
		throws Exception
	{
		javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(transformation);
		// The JDK key algorithm is the part before the first slash, for example DES from
		// DES/ECB/PKCS5Padding. ARCFOUR has no slash and stays whole.
		c.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(key, transformation.split("/")[0]), spec);
		return c.doFinal(in);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	@Test
	public void blockCiphersMatchJdkAndDecryptBack() throws Exception {
		for (int i = 0; i < BLOCK.length; i++) {
			String name = (String)BLOCK[i][2];
			// An identifier with only the OID gives the generator no IV or parameters. The three
			// AES rows share the JDK name and differ only in this OID.
			AlgorithmIdentifier plainId = new AlgorithmIdentifier(((AlgorithmIdentifier)BLOCK[i][1]).getOID());
			SymmetricKey key = SymmetricKeyGenerator.getInstance(plainId).generateKey();
			for (int m = 0; m < 2; m++) {
				AlgorithmIdentifier id = (AlgorithmIdentifier)BLOCK[i][m];
				if (id == null)
					continue;
				BlockCipher enc = (BlockCipher)Cipher.getInstance(id, key, Padding.PKCS5);
				byte[] ct = enc.encrypt(PLAIN, true);
				// ECB takes no IV, and CBC takes the IV the library chose. RC2 also needs 40
				// effective bits to match RC2AlgorithmIdentifier(40).
				AlgorithmParameterSpec spec = m == 0 ? null
					: name.equals("RC2") ? new RC2ParameterSpec(40, enc.getIV()) : new IvParameterSpec(enc.getIV());
				String t = name + (m == 0 ? "/ECB" : "/CBC") + "/PKCS5Padding";
				assertArrayEquals(t, jdk(t, key.getBytes(), spec, PLAIN), ct);
				// The cipher's string form must not contain the key in hex.
				assertFalse(t, enc.toString().contains(Utils.toHexString(key.getBytes())));
				// the identifier of the encrypting cipher carries the IV (and RC2's bits) to the decrypting one
				assertArrayEquals(t, PLAIN, Cipher.getInstance(enc.getAlgID(), key, Padding.PKCS5).decrypt(ct, true));
			}
		}
	}

	@Test
	public void arcfourKeystreamContinuesAcrossCalls() throws Exception {
		SymmetricKey key = SymmetricKeyGenerator.getInstance(AlgID.RC4).generateKey();
		Cipher rc4 = Cipher.getInstance(AlgID.RC4, key);
		// Encrypts 5 bytes, then the remaining 16, with one object. Matching the JDK's single call
		// shows the keystream position carries over between calls.
		byte[] ct = concat(rc4.encrypt(PLAIN, 0, 5), rc4.encrypt(PLAIN, 5, PLAIN.length - 5));
		assertArrayEquals(jdk("ARCFOUR", key.getBytes(), null, PLAIN), ct);
		// A fresh cipher starts the keystream again, so it can decrypt the whole.
		assertArrayEquals(PLAIN, Cipher.getInstance(AlgID.RC4, key).decrypt(ct));
	}

	@Test
	public void wrongKeyLengthIsRefused() throws Exception {
		// A 3-byte key is too short for every cipher in BLOCK.
		SymmetricKey shortKey = new SymmetricKey(new byte[3]);
		for (int i = 0; i < BLOCK.length; i++) {
			try {
				// Uses the CBC identifier. Either exception type counts as a refusal.
				Cipher.getInstance((AlgorithmIdentifier)BLOCK[i][1], shortKey);
				fail((String)BLOCK[i][2]);
			} catch (InvalidKeyException e) {
			} catch (IllegalArgumentException e) {
				// DES_EDE refuses a key that is not 24 bytes this way
			}
		}
		try {
			// An empty key must be refused for RC4.
			Cipher.getInstance(AlgID.RC4, new SymmetricKey(new byte[0]));
			fail("RC4");
		} catch (InvalidKeyException e) {
		}
	}

	@Test
	public void wrongPaddingIsRefused() throws Exception {
		// 8 bytes is a DES key length.
		SymmetricKey key = new SymmetricKey("8bytekey".getBytes());
		// without padding a zero block encrypts as is; its last byte, 0, is no PKCS5 padding
		byte[] ct = Cipher.getInstance(AlgID.desECB, key).encrypt(new byte[8], true);
		try {
			Cipher.getInstance(AlgID.desECB, key, Padding.PKCS5).decrypt(ct, true);
			fail();
		} catch (CipherException e) {
		}
		try {
			// 5 bytes without padding cannot fill an 8-byte block.
			Cipher.getInstance(AlgID.desECB, key).encrypt(new byte[5], true);
			fail("unpadded data must fill whole blocks");
		} catch (CipherException e) {
		}
	}

	@Test
	public void cbcChainsAcrossCalls() throws Exception {
		SymmetricKey key = new SymmetricKey("8bytekey".getBytes());
		// A fixed IV lets separate cipher objects produce the same ciphertext.
		AlgorithmIdentifier id = new CBCAlgorithmIdentifier(AlgID.desCBC.getOID(), "initvect".getBytes());
		byte[] data = "sixteen bytes!!!".getBytes();
		byte[] whole = Cipher.getInstance(id, key).encrypt(data);
		Cipher enc = Cipher.getInstance(id, key);
		// Two 8-byte calls must equal one 16-byte call. The last ciphertext block of the first
		// call must chain into the second.
		assertArrayEquals(whole, concat(enc.encrypt(data, 0, 8), enc.encrypt(data, 8, 8)));
		Cipher dec = Cipher.getInstance(id, key);
		// Decryption must chain across calls the same way.
		assertArrayEquals(data, concat(dec.decrypt(whole, 0, 8), dec.decrypt(whole, 8, 8)));
		// decrypted in place, into the buffer that holds the ciphertext
		byte[] buf = (byte[])whole.clone();
		((BlockCipher)Cipher.getInstance(id, key)).decrypt(buf, 0, buf.length, buf, 0);
		// In CBC each plaintext block needs the previous ciphertext block. For in-place output to
		// match, that block must be used before it is overwritten.
		assertArrayEquals(data, buf);
	}
}
