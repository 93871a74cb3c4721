package com.ixvetro.cert;

import static com.ixvetro.cert.CertFixture.*;
import static org.junit.Assert.*;

import com.ixvetro.crypto.RSAPublicKey;
import com.ixvetro.crypto.RandomBitsSource;

import java.io.IOException;

import org.junit.Test;

public class SPKACTest
{
	@Test
	public void spkacIsCheckedAgainstItsChallenge() throws Exception {
		String b64 = new SPKAC("challenge", LEAF_KEYS, RandomBitsSource.getDefault()).toBase64();
		SPKAC read = new SPKAC("challenge", b64);
		assertEquals(((RSAPublicKey) LEAF_KEYS.getPublic()).getModulus(),
					 ((RSAPublicKey) read.getPublicKey()).getModulus());
		try {
			new SPKAC("other", b64);
			fail("wrong challenge accepted");
		} catch (IOException expected) {
		}
	}
}
