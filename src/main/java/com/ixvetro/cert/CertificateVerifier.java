package com.ixvetro.cert;

import com.ixvetro.crypto.AuthenticationException;

/**
 * Finds and validates certificates by issuer and serial number.
 *
 * @see CertificateTrustPolicy#makeCertificateVerifier
 */
public interface CertificateVerifier
{
	/**
	 * Return the certificate named by issuer and serial number once it is
	 * validated.
	 *
	 * @param iasn issuer name and serial number of the wanted certificate
	 * @return the certificate, or null if it is not known
	 * @exception AuthenticationException if the certificate is known but not valid
	 */
	X509 getValidCertificate(IssuerAndSerialNo iasn)
		throws AuthenticationException;
}
