/*
 * Holds the list of GeneralName entries that name a certificate issuer, encoded as one SEQUENCE in
 * the inherited value. Constructors and addIssuerName re-encode the whole list through
 * toByteArray. The stream constructor keeps the raw bytes until a getter, addIssuerName or
 * toString triggers decodeValue, which rebuilds the list and requires at least one name. isDecoded
 * marks that the list matches the value.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class CRLCertificateIssuerExtension
	extends X509Extension {

    private static final ASN1ObjectID TYPE = PKIX.id_ce_certificateIssuer;

    /**
     * Starts empty so the first addition has a list to add to; decodeValue replaces it with a new
     * one.
     */
    private Vector certificateIssuer = new Vector();

    /**
     * Constructor.
     */
    public CRLCertificateIssuerExtension() {
	super(TYPE);
	// Nothing to decode: the empty list is the whole content.
	isDecoded = true;
    }

    /**
     * Constructor.
     */
    public CRLCertificateIssuerExtension(GeneralName certificateIssuer) {
	// The constructors without a critical flag mark the extension critical.
	this(certificateIssuer, true);
    }

    /**
     * Constructor.
     */
    public CRLCertificateIssuerExtension(GeneralName certificateIssuer,
					boolean critical) {
	super(TYPE, critical);
	this.certificateIssuer.addElement(certificateIssuer);
        setValue(toByteArray());
    }

    /**
     * Constructor.
     */
    public CRLCertificateIssuerExtension(Vector certificateIssuer) {
	this(certificateIssuer, true);
    }

    /**
     * Constructor.
     */
    public CRLCertificateIssuerExtension(Vector certificateIssuer,
					boolean critical) {
	super(TYPE, critical);
	// The caller's Vector itself is kept, so names added later through addIssuerName also appear
	// in it.
	this.certificateIssuer = certificateIssuer;
        setValue(toByteArray());
    }

    /**
     * Constructor.
     */
    public CRLCertificateIssuerExtension(InputStream in)
					throws IOException {
	super(in);
    }

    /**
     * Gets the certificate issuer(s).
     */
    public Enumeration certificateIssuer() {
	if (!isDecoded) {
	    decodeValue();
	}
        return certificateIssuer.elements();
    }

    /**
     * Adds a new certificate issuer.
     */
    public void addIssuerName(GeneralName certificateIssuer) {
	// Each addition re-encodes the whole list into the stored value, decoded first if read in.
	if (!isDecoded) {
	    // Without this step the in-memory list would still be empty, and the re-encoding below
	    // would overwrite the names held only in the raw value.
	    decodeValue();
	}
	this.certificateIssuer.addElement(certificateIssuer);
        setValue(toByteArray());
    }

    private byte[] toByteArray() {
        byte[] ba = Utils.toBytes(new ASN1Sequence(certificateIssuer));
	isDecoded = true;
	return ba;
    }


    /**
     * An empty decoded list is rejected, even though the no-argument constructor allows an empty
     * list in memory; read failures become IllegalStateException.
     */
    private void decodeValue() {
	try {
	    UnsyncByteArrayInputStream bais =
			new UnsyncByteArrayInputStream(getValue());
	    ASN1ConstructedInputStream in =
			new ASN1SequenceInputStream(bais);
	    certificateIssuer = new Vector();
	    while (in.hasMoreData()) {
		certificateIssuer.addElement(
					(new GeneralName(in)));
	    }
	    in.terminate();
	    if (certificateIssuer.size() == 0) {
		throw new ASN1FormatException("No GeneralName defined for extension");
	    }
	} catch (IOException e) {
	    throw new IllegalStateException(e.toString());
	}
	isDecoded =  true;
    }


    /**
     * Returns a string description of the CRLCertificateIssuerExtension.
     */
    public String toString() {
	if (!isDecoded) {
	    decodeValue();
	}
        StringBuffer sb = new StringBuffer(new StringBuffer(
			"CRLCertificateIssuerExtension {oid = ")
                    .append(TYPE.toStringCompact())
                    .append(", critical = ")
                    .append(getCritical())
                    .append(", value = [")
                    .toString());
	if (certificateIssuer != null) {
	    sb.append("certificateIssuers = {");
	    // Places a comma only between names.
	    boolean separate = false;
	    int size = certificateIssuer.size();
	    for (int i = 0; i < size; i++) {
		if (separate) {
		    sb.append(", ");
		}
		sb.append(((GeneralName) certificateIssuer.elementAt(i)).toString());
		separate = true;
	    }
	    sb.append("}");
	}
	sb.append("]}");
	return sb.toString();
    }

}
