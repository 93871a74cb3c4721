package com.ixvetro.cert;

import java.math.BigInteger;

/**
 * Identifies a certificate by its issuer name and serial number.
 */
public class IssuerAndSerialNo
{
	private X500Name issuer;
	private BigInteger serialNo;

	/**
	 * Issuer and serial number of the given certificate.
	 */
	public IssuerAndSerialNo(X509 cert)
	{
		this(cert.getIssuer(), cert.getSerialNo());
	}

	/**
	 * The given issuer name and serial number.
	 */
	public IssuerAndSerialNo(X500Name issuer, BigInteger serialNo)
	{
		this.issuer = issuer;
		this.serialNo = serialNo;
	}

	/**
	 * Equal when both issuer and serial number are equal.
	 */
	public boolean equals(Object o)
	{
		if ( !(o instanceof IssuerAndSerialNo) ) {
			return false;
		}
		IssuerAndSerialNo other = (IssuerAndSerialNo) o;
		// Both fields must be non-null, or equals and hashCode throw NullPointerException.
		return issuer.equals(other.issuer) && serialNo.equals(other.serialNo);
	}

	/**
	 * Hash of issuer and serial number, consistent with equals.
	 */
	public int hashCode()
	{
		// Equal objects have equal fields, and so equal field hashes and an equal XOR.
		return issuer.hashCode() ^ serialNo.hashCode();
	}
}
