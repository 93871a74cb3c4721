/*
 * Validates short chains through TrustedCAPolicy: one trusted CA, a vector of hint certificates
 * and optional CRLs go to makeCertificateVerifier, and getValidCertificate looks up the first hint
 * by issuer and serial number. Acceptance returns that certificate; refusal throws
 * AuthenticationException. The cases are a trusted root, an unknown root, a revoked leaf and a
 * path through a certificate not marked as a CA.
 */
package com.ixvetro.cert;

import static com.ixvetro.cert.CertFixture.*;
import static org.junit.Assert.*;

import com.ixvetro.crypto.AuthenticationException;

import java.math.BigInteger;
import java.util.Vector;

import org.junit.Test;

public class TrustedCAPolicyTest
{
	/**
	 * Default chain is LEAF then CA, with CA flags checked.
	 */
	private static X509 validate(X509 trusted, Vector crls) throws Exception {
		return validate(trusted, crls, true, LEAF, CA);
	}

	/** Validates chain[0], with the whole chain as hints. */
	private static X509 validate(X509 trusted, Vector crls, boolean checkCA, X509... chain)
		throws Exception {
		Vector trustedCAs = new Vector();
		// Each certificate goes in through copy, never as the shared fixture object.
		trustedCAs.addElement(copy(trusted));
		Vector hints = new Vector();
		for (X509 cert : chain) {
			hints.addElement(copy(cert));
		}
		// The second argument is false in every call here; the third turns the CA-flag check on or
		// off.
		return new TrustedCAPolicy(trustedCAs, false, checkCA)
			.makeCertificateVerifier(hints, crls)
			.getValidCertificate(new IssuerAndSerialNo((X509) hints.elementAt(0)));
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

	@Test
	public void chainThroughANonCAIsRefusedWhenCAFlagsAreChecked() throws Exception {
		// The middle certificate has no basic constraints, which X509.verify lets pass.
		X500Name midName = new X500Name("CN=mid, O=Example, C=US");
		X509 mid = issue(midName, LEAF_KEYS.getPublic(), BigInteger.TEN);
		X509 end = new X509(new X500Name("CN=end, O=Example, C=US"), CA_KEYS.getPublic(),
							midName, LEAF_KEYS.getPrivate(), BigInteger.ONE, 30);
		// With the check off the same chain is accepted, so the refusal below comes from the CA
		// flag alone.
		assertEquals(end, validate(CA, null, false, end, mid));
		try {
			validate(CA, null, true, end, mid);
			fail("middle certificate is not a CA");
		} catch (AuthenticationException expected) {
		}
	}
}
