/*
 * Builds SPKAC structures, encodes them to Base64 and reads them back with the challenge the
 * reader expects. A mismatched challenge makes the reading constructor throw IOException, and a
 * caller-supplied RandomBitsSource drives the DSA signature.
 */
package com.ixvetro.cert;

import static com.ixvetro.cert.CertFixture.*;
import static org.junit.Assert.*;

import com.ixvetro.crypto.EntropySource;
import com.ixvetro.crypto.RSAPublicKey;
import com.ixvetro.crypto.RandomBitsSource;

import java.io.IOException;
import java.security.KeyPairGenerator;

import org.junit.Test;

public class SPKACTest
{
	@Test
	public void spkacIsCheckedAgainstItsChallenge() throws Exception {
		String b64 = new SPKAC("challenge", LEAF_KEYS).toBase64();
		SPKAC read = new SPKAC("challenge", b64);
		assertEquals(((RSAPublicKey) LEAF_KEYS.getPublic()).getModulus(),
					 ((RSAPublicKey) read.getPublicKey()).getModulus());
		try {
			new SPKAC("other", b64);
			fail("wrong challenge accepted");
		} catch (IOException expected) {
		}
	}

	@Test
	public void givenRandomSourceMakesTheDSASignature() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
		g.initialize(1024);
		com.ixvetro.crypto.KeyPair dsa = toKeyPair(g.generateKeyPair());
		// Seeding and clearing do nothing, and every byte drawn is 7.
		RandomBitsSource fixed = new RandomBitsSource() {
			public void seed(byte[] seed) { }
			public void seed(EntropySource es) { }
			public void clear() { }
			public byte randomByte() { return 7; }
		};
		// The same k from the same source gives the same signature.
		String b64 = new SPKAC("c", dsa, fixed).toBase64();
		assertEquals(b64, new SPKAC("c", dsa, fixed).toBase64());
		// Reading back with the matching challenge must not throw.
		new SPKAC("c", b64);
	}
}
