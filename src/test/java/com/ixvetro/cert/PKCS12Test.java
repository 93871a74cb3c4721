package com.ixvetro.cert;

import static com.ixvetro.cert.CertFixture.*;
import static org.junit.Assert.*;

import com.ixvetro.crypto.PKCS5;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PrivateKeyPKCS8;
import com.ixvetro.crypto.RSAPrivateKey;
import com.ixvetro.crypto.RSAPublicKey;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.Vector;

import org.junit.Test;

public class PKCS12Test
{
	private static BigInteger modulus(PrivateKey key) {
		return ((RSAPrivateKey) key).getModulus();
	}

	private static BigInteger modulus(X509 cert) {
		return ((RSAPublicKey) cert.getPublicKey()).getModulus();
	}

	@Test
	public void keyAndChainAreWrittenAndReadBack() throws Exception {
		Vector chain = new Vector();
		chain.addElement(LEAF);
		chain.addElement(CA);
		KeyPairPKCS12 p12 = new KeyPairPKCS12("secret", new PrivateKeyPKCS8(LEAF_KEYS.getPrivate()),
											  chain, PKCS5.SHA_40RC2, "leaf");
		assertEquals(LEAF, p12.getBottomCert());
		byte[] der = Utils.toBytes(p12);

		KeyPairPKCS12 read = new KeyPairPKCS12("secret", new ByteArrayInputStream(der));
		assertTrue(read.verify());
		assertEquals(chain, read.getCertificateChain());
		assertEquals(modulus(LEAF), modulus(read.getPrivateKey()));

		// The JDK reads the same file with the password.
		java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
		ks.load(new ByteArrayInputStream(der), "secret".toCharArray());
		assertEquals(modulus(LEAF), ((java.security.interfaces.RSAPrivateKey)
									 ks.getKey("leaf", "secret".toCharArray())).getModulus());
	}

	@Test
	public void openSSLLegacyFileIsReadWithItsPassword() throws Exception {
		KeyPairPKCS12 p12 = new KeyPairPKCS12("test", new ByteArrayInputStream(resource("ossl.p12")));
		assertTrue(p12.verify());
		X509 leaf = cert("ossl-leaf.der");
		assertEquals(2, p12.getCertificateChain().size());
		assertEquals(leaf, p12.getBottomCert());
		assertEquals(modulus(leaf), modulus(p12.getPrivateKey()));
	}
}
