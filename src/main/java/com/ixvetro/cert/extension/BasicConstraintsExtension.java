/*
 * Holds the basic constraints extension: whether the subject is a CA, plus an optional path length
 * limit. Constructors encode the values at once. The stream constructor keeps the raw value, which
 * is decoded on the first getter or toString call, after which isDecoded stops further parsing.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1Boolean;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Tag;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public class BasicConstraintsExtension
	extends X509Extension {

    private static final ASN1ObjectID TYPE = PKIX.id_ce_basicConstraints;

    private boolean ca = false;
    private BigInteger pathLen = null;

    /**
     * Constructor.
     */
    public BasicConstraintsExtension() {
	super(TYPE);
    }

    /**
     * Constructor.
     */
    public BasicConstraintsExtension(boolean ca) {
	// The one-argument constructors mark the extension critical.
	this(ca, true);
    }

    /**
     * Constructor.
     */
    public BasicConstraintsExtension(boolean ca, boolean critical) {
	super(TYPE, critical);
	this.ca = ca;
        setValue(toByteArray());
    }

    /**
     * Constructor.
     */
    public BasicConstraintsExtension(BigInteger pathLen) {
	this(pathLen, true);
    }

    /**
     * Constructor.
     */
    public BasicConstraintsExtension(BigInteger pathLen, boolean critical) {
	super(TYPE, critical);
	// A path length is stored only for a CA, so this form always sets ca to true.
	this.ca = true;
	this.pathLen = pathLen;
        setValue(toByteArray());
    }

    /**
     * Constructor.
     */
    public BasicConstraintsExtension(InputStream in)
					throws IOException {
	super(in);
    }

    /**
     * Gets the CA status.
     */
    public boolean getCA() {
	if (!isDecoded) {
	    decodeValue();
	}
        return ca;
    }

    /**
     * Gets the pathLenConstraint.
     */
    public BigInteger getPathLen() {
	if (!isDecoded) {
	    decodeValue();
	}
        return pathLen;
    }

    /**
     * A false ca is left out, so new BasicConstraintsExtension(false) encodes an empty SEQUENCE,
     * while a path length of 2 encodes SEQUENCE { TRUE, 2 }.
     */
    private byte[] toByteArray() {
	ASN1Sequence seq = new ASN1Sequence();
	if (ca) {
	    seq.addElement(new ASN1Boolean(true));
	}
	if (pathLen != null) {
	    seq.addElement(new ASN1Integer(pathLen));
	}
        byte[] ba = Utils.toBytes(seq);
	isDecoded = true;
	return ba;
    }


    private void decodeValue() {
	try {
	    UnsyncByteArrayInputStream bais =
			new UnsyncByteArrayInputStream(getValue());
	    ASN1ConstructedInputStream in =
			new ASN1SequenceInputStream(bais);
	    // The boolean is optional: when the first element is not a BOOLEAN, ca keeps its false
	    // default and the element is left for the next step.
	    if (in.hasMoreData()) {
		if (in.getCurrentTag() == ASN1Tag.BOOLEAN) {
		    ca = ASN1Boolean.inputValue(in);
	        }
	    }
	    // Any remaining element is read as the path length, and only after a true ca; SEQUENCE { 3
	    // } with no boolean therefore fails as malformed.
	    if (in.hasMoreData()) {
		if (ca) {
		    pathLen = ASN1Integer.inputValue(in);
		} else {
		    throw new ASN1FormatException("Malformed extension contents");
		}
	    }
	    in.terminate();
	} catch (IOException e) {
	    // Rethrown unchecked, so getCA and getPathLen declare no checked exception.
	    throw new IllegalStateException(e.toString());
	}
	isDecoded =  true;
    }


    /**
     * Returns a string description of the BasicConstraintsExtension.
     */
    public String toString() {
	if (!isDecoded) {
	    decodeValue();
	}
        return new StringBuffer(
			"basicConstraintsExtension {oid = ")
                    .append(TYPE.toStringCompact())
                    .append(", critical = ")
                    .append(getCritical())
                    .append(", value = [ CA = ")
                    .append(getCA())
		    .append((getPathLen() != null) ?
			(new StringBuffer(", pathLen = "))
                            .append(getPathLen())
                            .toString() :
			"")
                    .append("]}").toString();
    }

}
