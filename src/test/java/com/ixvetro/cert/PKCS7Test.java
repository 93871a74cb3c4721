/*
 * Round-trips PKCS #7 structures through PKCS7: a certificate bundle built from the fixture's CA
 * and LEAF, a bundle read from a resource, and a signed document. The bundle's encoding is read
 * back by PKCS7 and by the JDK certificate factory, so both parsers must accept it. The
 * signed-document test shows the order verification needs: read the encoding, then call setSigner
 * and setDocument, then verify.
 */
package com.ixvetro.cert;

import static com.ixvetro.cert.CertFixture.*;
import static org.junit.Assert.*;

import com.ixvetro.crypto.RSAPrivateKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

import org.junit.Test;

public class PKCS7Test
{
	@Test
	public void certificateBundleIsWrittenAndReadBack() throws Exception {
		PKCS7 p7 = new PKCS7();
		p7.addCertificate(CA);
		p7.addCertificate(LEAF);
		byte[] der = p7.getEncoded();

		PKCS7 read = new PKCS7(new ByteArrayInputStream(der));
		assertEquals(2, read.getCertificates().size());
		// Order is kept: the certificate added second is found at index 1.
		assertEquals(LEAF, read.getCertificates().elementAt(1));
		// With no CRL added, getCRLs gives null rather than an empty vector.
		assertNull(read.getCRLs());
		// The JDK reads the same bundle.
		assertEquals(2, jdkFactory().generateCertificates(new ByteArrayInputStream(der)).size());
		// A CRL added after encoding is in the next encoding.
		p7.addCRL(new CRL(CA_NAME, CA_KEYS.getPrivate(), 7));
		assertEquals(1, new PKCS7(new ByteArrayInputStream(p7.getEncoded())).getCRLs().size());
	}

	@Test
	public void openSSLBundleIsRead() throws Exception {
		PKCS7 p7 = new PKCS7(new ByteArrayInputStream(resource("ossl-bundle.p7b")));
		assertEquals(2, p7.getCertificates().size());
		assertTrue(p7.getCertificates().contains(cert("ossl-leaf.der")));
		assertEquals(1, p7.getCRLs().size());
		// The resource's CRL lists serial 3 as revoked.
		assertTrue(((CRL) p7.getCRLs().elementAt(0)).isRevoked(BigInteger.valueOf(3)));
	}

	@Test
	public void signedDocumentIsWrittenReadBackAndVerified() throws Exception {
		byte[] doc = "signed document".getBytes("UTF-8");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PKCS7(LEAF, (RSAPrivateKey) LEAF_KEYS.getPrivate(), doc).output(out);

		PKCS7 read = new PKCS7(new ByteArrayInputStream(out.toByteArray()));
		read.setSigner(LEAF);
		read.setDocument(doc);
		assertTrue(read.verify());
		read.setDocument("another document".getBytes("UTF-8"));
		assertFalse(read.verify());
	}
}
