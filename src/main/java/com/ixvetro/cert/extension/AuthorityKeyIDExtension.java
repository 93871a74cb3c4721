/*
 * Holds an authority key identifier extension with up to three parts: a key identifier, and an
 * issuer name list paired with a serial number. Constructors set the parts and encode them at once
 * into the inherited value through toByteArray. The stream constructor keeps only the raw value,
 * which the getters and toString decode once through decodeValue. The shared isDecoded flag marks
 * that the fields and the value agree, so parsing happens at most once per object.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Tag;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Vector;

public class AuthorityKeyIDExtension
	extends X509Extension {

    private static final ASN1ObjectID TYPE = PKIX.id_ce_authorityKeyIdentifier;

    /**
     * Each part stays null when absent; issuer holds GeneralName elements and is encoded only
     * together with serialNo.
     */
    private byte[] keyID = null;
    private Vector issuer = null;
    private BigInteger serialNo = null;

    public AuthorityKeyIDExtension() {
	super(TYPE);
    }

    public AuthorityKeyIDExtension(byte[] keyID) {
	this(keyID, false);
    }

    public AuthorityKeyIDExtension(byte[] keyID, boolean critical) {
	super(TYPE, critical);
	this.keyID = keyID;
        setValue(toByteArray());
    }

    public AuthorityKeyIDExtension(GeneralName issuer, BigInteger serialNo) {
	this(issuer, serialNo, false);
    }

    public AuthorityKeyIDExtension(GeneralName issuer, BigInteger serialNo,
						boolean critical) {
	super(TYPE, critical);
	this.issuer = new Vector();
	this.issuer.addElement(issuer);
	this.serialNo = serialNo;
        setValue(toByteArray());
    }

    public AuthorityKeyIDExtension(Vector issuer, BigInteger serialNo) {
	this(issuer, serialNo, false);
    }

    /**
     * The caller's Vector is kept by reference and encoded only here, so changing it afterwards
     * does not change the stored value.
     */
    public AuthorityKeyIDExtension(Vector issuer, BigInteger serialNo,
						boolean critical) {
	super(TYPE, critical);
	this.issuer = issuer;
	this.serialNo = serialNo;
        setValue(toByteArray());
    }

    public AuthorityKeyIDExtension(InputStream in)
					throws IOException {
	super(in);
    }

    public byte[] getAuthorityKeyID() {
	if (!isDecoded) {
	    decodeValue();
	}
        return keyID;
    }

    public Enumeration authorityCertIssuer() {
	if (!isDecoded) {
	    decodeValue();
	}
        return (issuer != null) ? issuer.elements() : null;
    }

    public BigInteger getAuthorityCertSerialNo() {
	if (!isDecoded) {
	    decodeValue();
	}
        return serialNo;
    }

    /**
     * Builds SEQUENCE { [0] keyID, [1] issuer names, [2] serial } with context tags, leaving out
     * absent parts; a key identifier alone gives a one-element sequence. Setting isDecoded keeps
     * the getters from parsing again what was just built.
     */
    private byte[] toByteArray() {
	ASN1Sequence seq = new ASN1Sequence();
	if (keyID != null) {
	    seq.addElement(new ASN1GenericPrimitive(keyID, 0));
	}
	// An issuer list without a serial number, or a serial number without a list, is left out
	// entirely, so the pair is written only as a whole.
	if ((issuer != null) && (serialNo != null)) {
	    seq.addElement(new ASN1GenericConstructed(issuer, 1));
	    seq.addElement(new ASN1GenericPrimitive(new ASN1Integer(serialNo),
						2));
	}
        byte[] ba = Utils.toBytes(seq);
	isDecoded = true;
	return ba;
    }


    /**
     * Reads the stored value back into the three fields, accepting the layouts [0], [0][1][2] and
     * [1][2]; an IOException is rethrown as IllegalStateException, so the getters declare no
     * checked exception.
     */
    private void decodeValue() {
	try {
	    UnsyncByteArrayInputStream bais =
			new UnsyncByteArrayInputStream(getValue());
	    ASN1ConstructedInputStream in =
			new ASN1SequenceInputStream(bais);
	    // A missing [0] part is allowed; keyID then stays null and the issuer pair becomes
	    // mandatory.
	    if (in.getCurrentTag() == 0) {
		// implicit [0] tag carries an OCTET STRING
		in.setCurrentTag(ASN1Tag.OCTET_STRING);
		keyID = ASN1OctetString.inputValue(in);
	    } else {
		keyID = null;
	    }
	    // The issuer pair is parsed when there is no key identifier or when more elements follow
	    // it; a [1] part must then be followed by a [2] part, or decoding fails as malformed.
	    if ((keyID == null) || in.hasMoreData()) {
		if (in.getCurrentTag() != 1) {
		    throw new ASN1FormatException("Malformed extension contents");
		}
		// implicit [1] tag carries a SEQUENCE of GeneralNames
		in.setCurrentTag(ASN1Tag.SEQUENCE);
		ASN1ConstructedInputStream nest = new ASN1SequenceInputStream(in);
		issuer = new Vector();
		while (nest.hasMoreData()) {
		    issuer.addElement(new GeneralName(nest));
		}
		// Closes the nested name list before the outer stream moves on to the [2] serial number.
		nest.terminate();
		if (in.getCurrentTag() != 2) {
		    throw new ASN1FormatException("Malformed extension contents");
		}
		// implicit [2] tag carries an INTEGER
		in.setCurrentTag(ASN1Tag.INTEGER);
		serialNo = ASN1Integer.inputValue(in);
	    } else {
		issuer = null;
		serialNo = null;
	    }

	    in.terminate();
	} catch (IOException e) {
	    throw new IllegalStateException(e.toString());
	}
	isDecoded =  true;
    }


    /**
     * Returns a string description of the AuthorityKeyIDExtension.
     */
    public String toString() {
	if (!isDecoded) {
	    decodeValue();
	}
        StringBuffer sb = new StringBuffer(new StringBuffer(
			"authorityKeyIDExtension {oid = ")
                    .append(TYPE.toStringCompact())
                    .append(", critical = ")
                    .append(getCritical())
                    .append(", value = [")
                    .toString());
	// Tracks whether a part has been written yet, so a comma goes only between parts.
	boolean separate = false;
	if (getAuthorityKeyID() != null) {
	    sb.append(new StringBuffer("keyID = ")
		    .append(Utils.toHexString(getAuthorityKeyID()))
		    .toString());
	    separate = true;
	}
	if (getAuthorityCertSerialNo() != null) {
	    if (separate) {
		sb.append(", ");
	    }
	    sb.append(new StringBuffer("serialNo = ")
		    .append(getAuthorityCertSerialNo())
		    .toString());
	    separate = true;
	}
	// The field is read directly because the getter calls above have already run decodeValue.
	if (issuer != null) {
	    if (separate) {
		sb.append(", ");
	    }
	    sb.append("issuer = {");
	    boolean separateNames = false;
	    int size = issuer.size();
	    for (int i = 0; i < size; i++) {
		if (separateNames) {
		    sb.append(", ");
		}
		sb.append(((GeneralName) issuer.elementAt(i)).toString());
		separateNames = true;
	    }
	    sb.append("}");
	}
	sb.append("]}");
	return sb.toString();
    }

}
