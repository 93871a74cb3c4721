package com.ixvetro.cert;

import static com.ixvetro.cert.CertFixture.*;
import static org.junit.Assert.*;

import com.ixvetro.cert.extension.CRLReasonExtension;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.Vector;

import org.junit.Test;

public class CRLTest
{
	private static final BigInteger FIVE = BigInteger.valueOf(5), SIX = BigInteger.valueOf(6);

	private static int reason(CRL crl, BigInteger serial) {
		return ((CRLReasonExtension) crl.getRevokedCertificate(serial)
				.getExtension(PKIX.id_ce_cRLReason)).getReason().getValue();
	}

	@Test
	public void issuedCRLParsesVerifiesAndRevokes() throws Exception {
		CRL crl = new CRL(CA_NAME, CA_KEYS.getPrivate(), 7);
		Vector exts = new Vector();
		exts.addElement(new CRLReasonExtension(CRLReason.KEY_COMPROMISE));
		crl.addCertificate(new RevokedCertificate(FIVE, new Date(), exts));
		crl.addCertificate(SIX); // an entry without extensions

		CRL parsed = new CRL(new ByteArrayInputStream(crl.getEncoded()));
		parsed.setIssuerCertificate(CA);
		assertTrue(parsed.verify());
		assertEquals(CA_NAME, parsed.getIssuer());
		assertTrue(parsed.isRevoked(FIVE) && parsed.isRevoked(SIX));
		assertFalse(parsed.isRevoked(BigInteger.ONE));
		assertEquals(CRLReason.KEY_COMPROMISE.getValue(), reason(parsed, FIVE));

		// The JDK reads the same CRL and checks its signature with the CA key.
		java.security.cert.X509CRL jdk = (java.security.cert.X509CRL)
			jdkFactory().generateCRL(new ByteArrayInputStream(crl.getEncoded()));
		jdk.verify(JDK_CA_KEYS.getPublic());
		assertEquals(java.security.cert.CRLReason.KEY_COMPROMISE,
					 jdk.getRevokedCertificate(FIVE).getRevocationReason());
	}

	@Test
	public void openSSLCRLParsesAndVerifies() throws Exception {
		X509 ca = cert("ossl-ca.der");
		CRL crl = new CRL(ca, new ByteArrayInputStream(resource("ossl-crl.der")));
		assertTrue(crl.verify());
		assertTrue(crl.isRevoked(BigInteger.valueOf(3)));
		assertFalse(crl.isRevoked(BigInteger.valueOf(2)));
		assertEquals(CRLReason.KEY_COMPROMISE.getValue(), reason(crl, BigInteger.valueOf(3)));
	}
}
