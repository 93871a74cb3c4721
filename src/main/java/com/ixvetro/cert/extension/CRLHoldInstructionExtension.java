/*
 * Holds a CRL hold instruction code, whose extension value is the encoding of one object
 * identifier with no surrounding sequence. Constructors encode it at once. The stream constructor
 * keeps the raw bytes, which are parsed the first time getHoldInstruction or toString runs, after
 * which the isDecoded flag stops further parsing.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class CRLHoldInstructionExtension
	extends X509Extension
{
    private static final ASN1ObjectID TYPE = PKIX.id_ce_holdInstructionCode;
    private ASN1ObjectID holdInstruction = null;

    /**
     * Constructor.
     */
    public CRLHoldInstructionExtension() {
	super(TYPE);
    }

    /**
     * Constructor.
     */
    public CRLHoldInstructionExtension(ASN1ObjectID holdInstruction) {
	// Defaults to non-critical.
	this(holdInstruction, false);
    }

    /**
     * Constructor.
     */
    public CRLHoldInstructionExtension(ASN1ObjectID holdInstruction,
				    boolean critical) {
	super(TYPE, critical);
	this.holdInstruction = holdInstruction;
        setValue(toByteArray());
    }

    /**
     * Constructor.
     */
    public CRLHoldInstructionExtension(InputStream in)
					throws IOException {
	super(in);
    }

    /**
     * Gets the hold instruction code.
     */
    public ASN1ObjectID getHoldInstruction() {
	if (!isDecoded) {
	    decodeValue();
	}
	return holdInstruction;
    }

    /**
     * Encodes the identifier on its own; setting isDecoded tells the getter the field already
     * matches the value.
     */
    private byte[] toByteArray() {
        byte[] ba = Utils.toBytes(holdInstruction);
	isDecoded = true;
	return ba;
    }


    /**
     * Parses the whole value as one identifier; a read failure surfaces as IllegalStateException
     * because the getter declares no checked exception.
     */
    private void decodeValue() {
	try {
	    holdInstruction = new ASN1ObjectID(
			new UnsyncByteArrayInputStream(getValue()));
	} catch (IOException e) {
	    throw new IllegalStateException(e.toString());
	}
	isDecoded =  true;
    }


    /**
     * Returns a string description of the CRLHoldInstructionExtension.
     */
    public String toString() {
	if (!isDecoded) {
	    decodeValue();
	}
	return new StringBuffer(
			"CRLHoldInstructionExtension {oid = ")
                    .append(TYPE.toStringCompact())
                    .append(", critical = ")
                    .append(getCritical())
                    .append(", value = ")
                    .append(getHoldInstruction())
                    .append("}").toString();
    }

}
