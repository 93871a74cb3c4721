/*
 * Models one revoked-certificate entry of a CRL: a serial number, a revocation date and an
 * optional extension set. It is built from values or parsed by input(), and it serializes as an
 * ASN1Sequence of integer, date and, when non-empty, the extension set. That sequence is cached in
 * seq, so output() and length() report the same encoding.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents an entry in tbsCertList.revokedCertificates in a CRL
 */

public class RevokedCertificate implements ASN1Object
{
    private BigInteger /* CertificateSerialNumber */ serialNo;
    private Date /* Time */ revocationDate;
    private X509ExtensionSet /* Extensions */ extensions = null;

    /**
     * Built by the first output() or length() call and reused afterwards; input() and
     * addExtension() clear it.
     */
    private ASN1Sequence seq = null; // previously computed output

    public RevokedCertificate(BigInteger serialNo,Date revocationDate)
    {
	this.serialNo = serialNo;
	this.revocationDate = revocationDate;
    }

    public RevokedCertificate(BigInteger serialNo,Date revocationDate,
			  X509ExtensionSet extensions)
    {
	this(serialNo,revocationDate);
	// An empty set is treated as absent, so the encoding never carries an empty extensions element
	// and the getters return null.
	if (extensions != null && extensions.size() > 0)
	{
	    this.extensions = extensions;
	}
    }

    public RevokedCertificate(BigInteger serialNo,Date revocationDate,
			  Vector extensions)
    {
	this(serialNo,revocationDate);
	if (extensions != null && extensions.size() > 0)
	{
	    // Wraps the Vector in a new X509ExtensionSet; a null or empty Vector leaves extensions
	    // null.
	    this.extensions = new X509ExtensionSet(extensions);
	}
    }

    public RevokedCertificate(InputStream stream) throws IOException
    {
	input(stream);
    }

    public BigInteger getSerialNo(){return serialNo;}
    public Date getRevocationDate(){return revocationDate;}

    public void addExtension(X509Extension ext)
    {
	if (extensions == null)
	    extensions = new X509ExtensionSet();
	extensions.addExtension(ext);
	// Without this, a sequence cached while the set was null or empty would omit the new
	// extension.
	reset();
    }

    public X509ExtensionSet getExtensionSet(){return extensions;}
    public Vector getExtensions()
    {
	return extensions != null ? extensions.getExtensions() : null;
    }

    public Enumeration extensionTypes()
    {
	return extensions != null ? extensions.types() : null;
    }

    public X509Extension getExtension(ASN1ObjectID type)
    {
	return extensions != null ? extensions.getExtension(type) : null;
    }

    public String toString()
    {
	String ret =
	    "serialNo = "+serialNo+
	    ", revocationDate = "+revocationDate;
	if (extensions != null && extensions.size() > 0)
	    ret += ", extensions = "+extensions;
	return ret;
    }

    public void input(InputStream stream) throws IOException
    {
	// Cleared first so a cached encoding of the previous values is never emitted for the newly
	// read ones.
	reset();
	ASN1ConstructedInputStream sq = new ASN1SequenceInputStream(stream);
	serialNo = new ASN1Integer(sq).getValue();
	revocationDate = new ASN1Date(sq).getValue();
	// Extensions are optional in the entry; when the sequence ends after the date, any set left
	// from an earlier input() is discarded.
	if (sq.hasMoreData())
	{
	    extensions = new X509ExtensionSet(sq);
	}
	else
	{
	    extensions = null;
	}
	sq.terminate();
    }

	private void reset()
	{
		seq = null;
	}
	
	private ASN1Sequence toASN1Sequence()
	{
		// Built lazily and kept, so a length() call to size a buffer followed by output() encodes
		// only once.
		if (seq == null)
		{
			ASN1Sequence sq = new ASN1Sequence();
			sq.addElement(new ASN1Integer(getSerialNo()));
			sq.addElement(new ASN1Date(getRevocationDate()));
			if (extensions != null && extensions.size() > 0)
				sq.addElement(extensions);
			seq = sq;
		}

		return seq;
	}
	
    public void output(OutputStream stream) throws IOException
    {
		toASN1Sequence().output(stream);
    }

    public int length()
    {
		return toASN1Sequence().length();
    }
}
