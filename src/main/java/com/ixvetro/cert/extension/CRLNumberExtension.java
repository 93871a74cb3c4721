/*
 * Holds a CRL number, whose extension value is the encoding of one INTEGER with no surrounding
 * sequence. Constructors encode the number at once. The stream constructor keeps the raw bytes,
 * which are decoded the first time getCRLNumber or toString runs, after which the isDecoded flag
 * stops further parsing.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public class CRLNumberExtension
	extends X509Extension
{
    private static final ASN1ObjectID TYPE = PKIX.id_ce_cRLNumber;
    private BigInteger crlNumber = null;

    /**
     * Constructor.
     */
    public CRLNumberExtension() {
	super(TYPE);
    }

    /**
     * Constructor.
     */
    public CRLNumberExtension(BigInteger crlNumber) {
	// Defaults to non-critical.
	this(crlNumber, false);
    }

    /**
     * Constructor.
     */
    public CRLNumberExtension(BigInteger crlNumber, boolean critical) {
	super(TYPE, critical);
	this.crlNumber = crlNumber;
        setValue(toByteArray());
    }

    /**
     * Constructor from an InputStream.
     */
    public CRLNumberExtension(InputStream in)
					throws IOException {
	super(in);
    }

    /**
     * Gets the CRL number.
     */
    public BigInteger getCRLNumber() {
	if (!isDecoded) {
	    decodeValue();
	}
	return crlNumber;
    }

    /**
     * Encodes the number on its own, and setting isDecoded tells the getter the field already
     * matches the value.
     */
    private byte[] toByteArray() {
        byte[] ba = Utils.toBytes(new ASN1Integer(crlNumber));
	isDecoded = true;
	return ba;
    }


    /**
     * Reads the whole value as one INTEGER; a read failure surfaces as IllegalStateException
     * because the getter declares no checked exception.
     */
    private void decodeValue() {
	try {
	    crlNumber = ASN1Integer.inputValue(
			new UnsyncByteArrayInputStream(getValue()));
	} catch (IOException e) {
	    throw new IllegalStateException(e.toString());
	}
	isDecoded =  true;
    }


    /**
     * Returns a string description of the CRLNumberExtension.
     */
    public String toString() {
	if (!isDecoded) {
	    decodeValue();
	}
	return new StringBuffer(
			"CRLNumberExtension {oid = ")
                    .append(TYPE.toStringCompact())
                    .append(", critical = ")
                    .append(getCritical())
                    .append(", value = ")
                    .append(getCRLNumber())
                    .append("}").toString();
    }

}
