package com.ixvetro.cert;

import java.util.Vector;

/**
 * A policy that decides which certificates are trusted.
 *
 * @see TrustedCAPolicy
 */
public interface CertificateTrustPolicy
{
	/**
	 * Make a verifier for one verification.
	 *
	 * @param certs X509 certificates that may help to build a chain, or null
	 * @param crls CRLs that may be used for revocation checks, or null
	 * @return the verifier
	 */
	CertificateVerifier makeCertificateVerifier(Vector certs, Vector crls);
}
