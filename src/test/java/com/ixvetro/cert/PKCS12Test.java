/*
 * Tests write a PKCS#12 holding a key and its chain, read it back with the password, and have the
 * JDK keystore load the same bytes. A fixture file is read with its password, and a wrong password
 * makes verification fail. Nested bags and a friendly name set after encoding must survive a write
 * and a read.
 */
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

	/**
	 * Keys and certificates are matched by RSA modulus.
	 */
	private static BigInteger modulus(X509 cert) {
		return ((RSAPublicKey) cert.getPublicKey()).getModulus();
	}

	@Test
	public void keyAndChainAreWrittenAndReadBack() throws Exception {
		// The chain runs from the leaf to the CA.
		Vector chain = new Vector();
		chain.addElement(LEAF);
		chain.addElement(CA);
		// "leaf" is the friendly name, which the JDK below uses as the alias.
		KeyPairPKCS12 p12 = new KeyPairPKCS12("secret", new PrivateKeyPKCS8(LEAF_KEYS.getPrivate()),
											  chain, PKCS5.SHA_40RC2, "leaf");
		assertEquals(LEAF, p12.getBottomCert());
		// A store with no certificates yields null as its bottom certificate.
		assertNull(new KeyPairPKCS12().getBottomCert());
		byte[] der = Utils.toBytes(p12);

		KeyPairPKCS12 read = new KeyPairPKCS12("secret", new ByteArrayInputStream(der));
		assertTrue(read.verify());
		// The chain is read back in the same order.
		assertEquals(chain, read.getCertificateChain());
		assertEquals(modulus(LEAF), modulus(read.getPrivateKey()));

		// The JDK reads the same file with the password.
		java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
		ks.load(new ByteArrayInputStream(der), "secret".toCharArray());
		// The JDK finds the key under the friendly name, protected by the same password.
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
		// verify() uses the store's current password, so a wrong one makes it fail.
		p12.setPassword("wrong");
		assertFalse(p12.verify());
	}

	@Test
	public void nestedAndLateNamedBagsAreWrittenAndReadBack() throws Exception {
		PKCS12 p12 = new PKCS12();
		p12.setPassword("secret");
		// The safe is not encrypted; only the shrouded key bag is.
		PKCS12Safe safe = new PKCS12Safe(p12, PKCS5.NONE);
		PKCS12SafeContentsBag nest = new PKCS12SafeContentsBag(safe);
		// This bag gets no password of its own.
		nest.addBag(new PKCS12ShroudedKeyBag(safe, new PrivateKeyPKCS8(LEAF_KEYS.getPrivate())));
		safe.addBag(nest);
		PKCS12CRLBag crlBag = new PKCS12CRLBag(safe, new CRL(CA_NAME, CA_KEYS.getPrivate(), 7));
		// The bag is encoded here, before the friendly name is set.
		crlBag.length();
		crlBag.setFriendlyName("crl"); // after the bag was encoded
		safe.addBag(crlBag);
		p12.addAuthSafe(safe);

		PKCS12 read = new PKCS12("secret", new ByteArrayInputStream(Utils.toBytes(p12)));
		Vector bags = ((PKCS12Safe) read.getAuthSafes().elementAt(0)).getBags();
		// The nested key bag, without a password of its own, uses its safe's.
		PKCS12ShroudedKeyBag key = (PKCS12ShroudedKeyBag)
			((PKCS12SafeContentsBag) bags.elementAt(0)).getBags().elementAt(0);
		assertEquals(modulus(LEAF_KEYS.getPrivate()), modulus(key.getPrivateKey()));
		// The name set after the encoding is still present in the output.
		assertEquals("crl", ((PKCS12Bag) bags.elementAt(1)).getFriendlyName());
	}
}
