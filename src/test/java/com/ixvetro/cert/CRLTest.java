/*
 * Tests build a CRL with the library, read it back, check its signature against the fixture CA,
 * and check which serials it revokes and for what reason. The JDK then reads the same encoding and
 * verifies it with the CA key. A second test parses a fixture CRL file, loads it through a URL
 * served in memory, and checks that the URL's stream is closed after reading.
 */
package com.ixvetro.cert;

import static com.ixvetro.cert.CertFixture.*;
import static org.junit.Assert.*;

import com.ixvetro.cert.extension.CRLReasonExtension;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Date;
import java.util.Vector;

import org.junit.Test;

public class CRLTest
{
	private static final BigInteger FIVE = BigInteger.valueOf(5), SIX = BigInteger.valueOf(6);

	/**
	 * Callers pass only serials whose entry carries a reason extension.
	 */
	private static int reason(CRL crl, BigInteger serial) {
		return ((CRLReasonExtension) crl.getRevokedCertificate(serial)
				.getExtension(PKIX.id_ce_cRLReason)).getReason().getValue();
	}

	@Test
	public void issuedCRLParsesVerifiesAndRevokes() throws Exception {
		CRL crl = new CRL(CA_NAME, CA_KEYS.getPrivate(), 7);
		Vector exts = new Vector();
		exts.addElement(new CRLReasonExtension(CRLReason.KEY_COMPROMISE));
		// Serial 5 carries a keyCompromise reason; serial 6 below is a bare entry, so both entry
		// forms are encoded.
		crl.addCertificate(new RevokedCertificate(FIVE, new Date(), exts));
		crl.addCertificate(SIX); // an entry without extensions

		CRL parsed = new CRL(new ByteArrayInputStream(crl.getEncoded()));
		// The issuer certificate must be set before verify(), which checks against its key.
		parsed.setIssuerCertificate(CA);
		assertTrue(parsed.verify());
		assertEquals(CA_NAME, parsed.getIssuer());
		assertTrue(parsed.isRevoked(FIVE) && parsed.isRevoked(SIX));
		assertFalse(parsed.isRevoked(BigInteger.ONE));
		assertEquals(CRLReason.KEY_COMPROMISE.getValue(), reason(parsed, FIVE));
		// An extension added to an entry after it was encoded is in its next encoding.
		RevokedCertificate entry = new RevokedCertificate(SIX, new Date());
		// Computing the length encodes the entry before the extension is added.
		entry.length();
		entry.addExtension(new CRLReasonExtension(CRLReason.KEY_COMPROMISE));
		// The extension must survive into a fresh encoding after the earlier encode.
		assertNotNull(new RevokedCertificate(new ByteArrayInputStream(Utils.toBytes(entry)))
					  .getExtension(PKIX.id_ce_cRLReason));

		// The JDK reads the same CRL and checks its signature with the CA key.
		java.security.cert.X509CRL jdk = (java.security.cert.X509CRL)
			jdkFactory().generateCRL(new ByteArrayInputStream(crl.getEncoded()));
		// JDK_CA_KEYS are the same keys as CA_KEYS, and verify throws if the signature fails.
		jdk.verify(JDK_CA_KEYS.getPublic());
		assertEquals(java.security.cert.CRLReason.KEY_COMPROMISE,
					 jdk.getRevokedCertificate(FIVE).getRevocationReason());
	}

	@Test
	public void openSSLCRLParsesAndVerifies() throws Exception {
		X509 ca = cert("ossl-ca.der");
		// This constructor takes the issuer certificate along with the encoding, so verify() needs
		// no setIssuerCertificate.
		CRL crl = new CRL(ca, new ByteArrayInputStream(resource("ossl-crl.der")));
		assertTrue(crl.verify());
		assertTrue(crl.isRevoked(BigInteger.valueOf(3)));
		assertFalse(crl.isRevoked(BigInteger.valueOf(2)));
		assertEquals(CRLReason.KEY_COMPROMISE.getValue(), reason(crl, BigInteger.valueOf(3)));

		// Read from a URL, whose stream is closed afterwards.
		final byte[] der = resource("ossl-crl.der");
		// A one-element array lets the anonymous stream record its close.
		final boolean[] closed = {false};
		// A custom handler serves the bytes in memory, so no network is used.
		URL url = new URL(null, "test:crl", new URLStreamHandler() {
			protected URLConnection openConnection(URL u) {
				return new URLConnection(u) {
					public void connect() { }
					public InputStream getInputStream() {
						return new ByteArrayInputStream(der) {
							public void close() { closed[0] = true; }
						};
					}
				};
			}
		});
		// The CRL must be read and the stream closed once the constructor returns.
		assertTrue(new CRL(url).isRevoked(BigInteger.valueOf(3)) && closed[0]);
	}
}
