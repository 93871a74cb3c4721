package com.ixvetro.cert;

import static com.ixvetro.cert.CertFixture.*;
import static org.junit.Assert.*;

import com.ixvetro.crypto.AuthenticationException;

import java.util.Vector;

import org.junit.Test;

public class TrustedCAPolicyTest
{
	private static X509 validate(X509 trusted, Vector crls) throws Exception {
		Vector trustedCAs = new Vector();
		trustedCAs.addElement(copy(trusted));
		Vector hints = new Vector();
		X509 leaf = copy(LEAF);
		hints.addElement(leaf);
		hints.addElement(copy(CA));
		return new TrustedCAPolicy(trustedCAs, false, true)
			.makeCertificateVerifier(hints, crls)
			.getValidCertificate(new IssuerAndSerialNo(leaf));
	}

	@Test
	public void chainEndingAtATrustedCAIsAccepted() throws Exception {
		assertEquals(LEAF, validate(CA, null));
	}

	@Test(expected = AuthenticationException.class)
	public void chainEndingAtAnUntrustedCAIsRefused() throws Exception {
		validate(cert("ossl-ca.der"), null);
	}

	@Test(expected = AuthenticationException.class)
	public void revokedCertificateIsRefused() throws Exception {
		CRL crl = new CRL(CA_NAME, CA_KEYS.getPrivate(), 7);
		crl.addCertificate(LEAF.getSerialNo());
		Vector crls = new Vector();
		crls.addElement(crl);
		validate(CA, crls);
	}
}
