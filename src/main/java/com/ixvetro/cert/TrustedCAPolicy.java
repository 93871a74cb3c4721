package com.ixvetro.cert;

import com.ixvetro.cert.extension.BasicConstraintsExtension;
import com.ixvetro.crypto.AuthenticationException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Security policy that defines a set of trusted CA's.  A certificate's
 * issuer chain is followed through the hint set until an issuer
 * name matches a trusted CA.
 * <p>
 * This class will
 * provide a hint set of certificates and a set of CRL's to a
 * verification routine when such is required during certificate
 * validation.  No checking is performed to determine whether the
 * hint set will assist in verification.
 * <p>
 * An interface is provided for setting/checking whether CRL's
 * are required.
 * @see com.ixvetro.cert.CertificateTrustPolicy
 */
public class TrustedCAPolicy implements CertificateTrustPolicy
{
    private boolean requireCRL = false;
    private boolean requireCA = true;

    /**
     * Keyed by subject name: two CAs with the same subject cannot coexist; the later one replaces
     * the earlier.
     */
    private Hashtable trustedTable = new Hashtable();

    public TrustedCAPolicy()
    {
    }
    
    /**
     * Create a trusted CA policy with the given list of trusted
     * certs, a flag for whether revocation checking should be
     * done, and a flag for whether each cert in the chain
     * must be a CA certificate
     */
    public TrustedCAPolicy(Vector trustedCAs,boolean revocationChecking,
			   boolean checkCAFlag)
    {
	setTrustedCAs(trustedCAs);
	requireCRL = revocationChecking;
	requireCA = checkCAFlag;
    }

    /**
     * Create and return a certificate verifier to be used for the
     * indicated certificates.  The vector of certificates are hints
     * that the verifier may choose to use during verification
     */
    public CertificateVerifier makeCertificateVerifier(Vector certVec,
						       Vector crlVec)
    {
	return new TrustedCACertificateVerifier(certVec,crlVec);
    }

    /**
     * Add a certificate to the trusted list
     */
    public void addTrustedCA(X509 cert)
    {
	trustedTable.put(cert.getSubject(),cert);
    }

    /**
     * Set whether CRL's are required for authentication
     */
    public void setRequireCRLs(boolean b)
    {
	requireCRL = b;
    }

    /**
     * @return whether CRL's are required for authentication
     * @see #setRequireCRLs
     */
    public boolean getRequireCRLs()
    {
	return requireCRL;
    }

    /**
     * Set whether all CAs in the chain must be CA's, or whether just
     * the end of the chain must have a valid CA cert
     */
    public void setRequireCAFlag(boolean b)
    {
	requireCA = b;
    }

    /**
     * @return whether all CA's in the chain must be CA's
     * @see #setRequireCAFlag
     */
    public boolean getRequireCAFlag()
    {
	return requireCA;
    }

    /**
     * Set the vector of trusted CA certificates
     */
    public void setTrustedCAs(Vector trustedCAs)
    {
	// Replaces the whole trusted set; a null vector leaves it empty.
	trustedTable.clear();
	if (trustedCAs == null)
	    return;
	int count=trustedCAs.size();
	for (int i=0;i<count;i++)
	{
	    X509 cert = (X509)trustedCAs.elementAt(i);
	    trustedTable.put(cert.getSubject(),cert);
	}
    }

    /**
     * @return an Enumeration over the trusted CA certificate set.
     *          Elements will be X509 objects
     */
    public Enumeration trustedCAs()
    {
	return trustedTable.elements();
    }

    /**
     * Inner class: it reads trustedTable, requireCRL and requireCA when verifying, so later
     * changes to the policy affect verifiers already made.
     */
    class TrustedCACertificateVerifier implements CertificateVerifier
    {
	private Hashtable iasnTable = new Hashtable();
	private Hashtable subjectTable = new Hashtable();
	private Hashtable crlTable = new Hashtable();

	TrustedCACertificateVerifier(Vector certVec,Vector crlVec)
	{
	    if (certVec != null)
	    {
		int count=certVec.size();
		for (int i=0;i<count;i++)
		{
		    X509 cert = (X509)certVec.elementAt(i);
		    IssuerAndSerialNo iasn = new IssuerAndSerialNo(cert);
		    iasnTable.put(iasn,cert);
		    // Hints with equal subjects or CRLs with equal issuers overwrite each other; only the
		    // last one is used.
		    subjectTable.put(cert.getSubject(),cert);
		}
	    }
	    if (crlVec != null)
	    {
		int count=crlVec.size();
		for (int i=0;i<count;i++)
		{
		    CRL crl = (CRL)crlVec.elementAt(i);
		    crlTable.put(crl.getIssuer(),crl);
		}
	    }
	}

	public X509 getValidCertificate(IssuerAndSerialNo iasn)
	    throws AuthenticationException
	{
	    X509 cert = (X509)iasnTable.get(iasn);
	    if (cert == null)
		return null;

	    X509 trustedCert = (X509)trustedTable.get(cert.getSubject());
	    // Sharing a subject with a trusted CA is not enough; issuer and serial must match too.
	    if (trustedCert != null && iasn.equals(new IssuerAndSerialNo(trustedCert)))
	    {
		// cert is a trusted CA; doesn't need to be verified again
		return trustedCert;
	    }

	    Vector certChain = new Vector();

	    X500Name lastIssuerName = null;
	    while(cert != null)
	    {
		Object certObj = subjectTable.get(cert.getIssuer());
		// An issuer already in the chain means a loop that can never reach a trusted CA.
		if (certObj != null && certChain.contains(certObj))
		{
		    throw new AuthenticationException("Chain does not terminate with a trusted CA");
		}
		certChain.addElement(cert);
		lastIssuerName = cert.getIssuer();
		cert = (X509)subjectTable.get(lastIssuerName);
		// Checked after adding cert, so the chain holds every certificate below the trusted CA,
		// target first.
		if (trustedTable.containsKey(lastIssuerName))
		{
		    break;
		}
		if (cert == null)
		{
		    throw new AuthenticationException("Chain does not terminate with a trusted CA");
		}
	    }
	    // Walks back down from the trusted CA, each verified certificate becoming the issuer of
	    // the next.
	    X509 issuerCert = (X509)trustedTable.get(lastIssuerName);
	    boolean passedFirst = false;
	    while(!certChain.isEmpty())
	    {
		cert = (X509)certChain.lastElement();
		// CRLs are matched by the issuer's subject name only.
		CRL crl = (CRL)crlTable.get(issuerCert.getSubject());
		cert.setIssuerCertificate(issuerCert);
		if (crl != null)
		{
		    cert.setIssuerCRL(crl);
		}
		else if (requireCRL)
		{
		    throw new AuthenticationException("CRL not found for certificate");
		}
		// passedFirst is false on the first step, so the trusted CA itself need not carry
		// basicConstraints; later issuers must have the CA flag set.
		if (requireCA && passedFirst)
		{
		    BasicConstraintsExtension bce = (BasicConstraintsExtension)issuerCert.getExtension(PKIX.id_ce_basicConstraints);
		    if (bce == null || !bce.getCA())
		    {
			throw new AuthenticationException("Certificate is not a CA");
		    }
		}
		if (cert.verify())
		{
		    issuerCert = cert;
		    passedFirst = true;
		    // Once the chain is empty, cert holds the original target, which is returned.
		    certChain.removeElementAt(certChain.size()-1);
		}
		else
		{
		    throw new AuthenticationException("Certificate invalid");
		}
	    }
	    return cert;
	}
    }
}
