/*
 * Holds a CRL invalidity date, whose extension value is the encoding of one date with no
 * surrounding sequence. Constructors encode the date at once. The stream constructor keeps the raw
 * bytes, which are decoded the first time getInvalidityDate or toString runs, after which the
 * isDecoded flag stops further parsing.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class CRLInvalidityDateExtension
	extends X509Extension
{
    private static final ASN1ObjectID TYPE = PKIX.id_ce_invalidityDate;
    private Date invalidityDate = null;

    /**
     * Constructor.
     */
    public CRLInvalidityDateExtension() {
	super(TYPE);
    }

    /**
     * Constructor.
     */
    public CRLInvalidityDateExtension(Date invalidityDate) {
	// Defaults to non-critical.
	this(invalidityDate, false);
    }

    /**
     * Constructor.
     */
    public CRLInvalidityDateExtension(Date invalidityDate,
				    boolean critical) {
	super(TYPE, critical);
	this.invalidityDate = invalidityDate;
        setValue(toByteArray());
    }

    /**
     * Constructor.
     */
    public CRLInvalidityDateExtension(InputStream in)
					throws IOException {
	super(in);
    }

    /**
     * Gets the invalidity date.
     */
    public Date getInvalidityDate() {
	if (!isDecoded) {
	    decodeValue();
	}
	return invalidityDate;
    }

    private byte[] toByteArray() {
        // Encodes the date on its own, and setting isDecoded tells the getter the field already
        // matches the value.
        byte[] ba = Utils.toBytes(new ASN1Date(invalidityDate, true));
	isDecoded = true;
	return ba;
    }


    /**
     * Reads the whole value as one date; a read failure surfaces as IllegalStateException because
     * the getter declares no checked exception.
     */
    private void decodeValue() {
	try {
	    invalidityDate = ASN1Date.inputValue(
			new UnsyncByteArrayInputStream(getValue()));
	} catch (IOException e) {
	    throw new IllegalStateException(e.toString());
	}
	isDecoded =  true;
    }


    /**
     * Returns a string description of the CRLInvalidityDateExtension.
     */
    public String toString() {
	if (!isDecoded) {
	    decodeValue();
	}
	return new StringBuffer(
			"CRLInvalidityDateExtension {oid = ")
                    .append(TYPE.toStringCompact())
                    .append(", critical = ")
                    .append(getCritical())
                    .append(", value = ")
                    .append(getInvalidityDate())
                    .append("}").toString();
    }

}
