package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.CRLDistPoint;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * CRL distribution points extension, holding a SEQUENCE of one or more CRLDistPoint entries.
 */
public class CRLDistPointExtension
	extends X509Extension {

    private static final ASN1ObjectID TYPE = PKIX.id_ce_cRLDistributionPoints;

    private Vector distPoint = new Vector();

    /**
     * Constructor.
     */
    public CRLDistPointExtension() {
	super(TYPE);
	// Nothing to decode: the empty list is the whole content.
	isDecoded = true;
    }

    /**
     * Constructor with a DistributionPoint object.
     *
     * @param distPoint		distribution point to be set
     */
    public CRLDistPointExtension(CRLDistPoint distPoint) {
	this(distPoint, false);
    }

    /**
     * Constructor with a DistributionPoint object
     * and a flag for the criticality
     * of this extension.
     *
     * @param distPoint		distribution point to be set
     * @param critical		this extension is critical or not
     */
    public CRLDistPointExtension(CRLDistPoint distPoint, boolean critical) {
	super(TYPE, critical);
	// addCRLDistPoint also encodes the value, so no separate setValue is needed here.
	this.addCRLDistPoint(distPoint);
    }

    /**
     * Constructor from an InputStream.
     *
     * @param is		InputStream for reading an X509Extension
     *
     */
    public CRLDistPointExtension(InputStream is)
				throws IOException {
	super(is);
    }

    /**
     * Adds a DistributionPoint to this extension.
     *
     * @param distPoint		DistributionPoint to be set
     *
     */
    public void addCRLDistPoint(CRLDistPoint distPoint) {
	// Each addition re-encodes the whole list into the stored value, decoded first if read in.
	if (!isDecoded && getValue() != null) {
	    decodeValue();
	}
	this.distPoint.addElement(distPoint);
        setValue(toByteArray());
    }


    /**
     * Returns the DistributionPoints of this extension.
     *
     * @return distribution points of this extension.
     */
    public Vector getCRLDistPoints() {
	if (!isDecoded) {
	    decodeValue();
	}
        // Returns the live list. Changes made to it directly do not reach the encoded value; only
        // addCRLDistPoint re-encodes.
        return distPoint;
    }

    private byte[] toByteArray() {
        byte[] ba = Utils.toBytes(new ASN1Sequence(distPoint));
	isDecoded = true;
	return ba;
    }


    private void decodeValue() {
	try {
	    UnsyncByteArrayInputStream bais =
			new UnsyncByteArrayInputStream(getValue());
	    ASN1ConstructedInputStream in =
			new ASN1SequenceInputStream(bais);
	    // The list is cleared in place so a Vector already returned by getCRLDistPoints sees the
	    // decoded entries.
	    if (distPoint == null) {
		distPoint = new Vector();
	    } else {
		distPoint.removeAllElements();
	    }
	    while (in.hasMoreData()) {
		distPoint.addElement(new CRLDistPoint(in));
	    }
	    in.terminate();
	    // A value with zero distribution points is malformed.
	    if (distPoint.size() == 0) {
		throw new ASN1FormatException("Malformed extension contents");
	    }
	} catch (IOException e) {
	    throw new IllegalStateException(e.toString());
	}
	isDecoded =  true;
    }

    /**
     * Returns a string description of the CRLDistPointExtension.
     *
     * @return		string representation of the CRLDistPointExtension
     */
    public String toString() {
	if (!isDecoded) {
	    decodeValue();
	}
	StringBuffer sb = new StringBuffer(new StringBuffer(
			"crlDistPointExtension { oid = ")
                    .append(TYPE.toStringCompact())
		    .append(", critical = ")
                    .append(getCritical())
		    .append(", value = [")
		    .toString());
	if (getCRLDistPoints() != null) {
	    sb.append("CRLDistributionPoints = { ");
	    boolean separate = false;
	    int size = getCRLDistPoints().size();
	    for (int i = 0; i < size; i++) {
		if (separate) {
		    sb.append(", ");
		}
		sb.append(((CRLDistPoint) getCRLDistPoints().elementAt(i)).toString());
		separate = true;
	    }
	    sb.append(" }");
	}
	sb.append("] }");
	return sb.toString();
    }

}
