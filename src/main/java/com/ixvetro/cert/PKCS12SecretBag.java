/*
 * Holds a PKCS#12 secret bag, which is a secret type object ID and its value, and converts it to
 * and from a SafeBag sequence. input() reaches through the explicit [0] wrappers to pull out the
 * type and value. outputASN1() rebuilds the bagId, the wrapped bagValue and any attributes, then
 * caches the result in contents. input() and the setters clear that cache, so the next output() or
 * length() call re-encodes the bag.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A secret bag element in a <code>PKCS12Safe</code>.
 */
public class PKCS12SecretBag extends PKCS12Bag
{
    private PKCS12Safe parent;
    private ASN1ObjectID type;
    private ASN1Object value;

    /**
     * Cached encoding from outputASN1. When it is null, the encoding is rebuilt on next use, so
     * changes to the type or value must reset it.
     */
    private ASN1Sequence contents;

    public PKCS12SecretBag (PKCS12Safe parent)
    { this.parent = parent; 
    }

    public PKCS12SecretBag (PKCS12Safe parent, ASN1ObjectID type, 
			    ASN1Object value)
    {
	this (parent);
	this.type = type;
	this.value = value;
    }

    public PKCS12SecretBag (PKCS12Safe parent, InputStream input)
	throws IOException
    {
	this (parent);
	input (input);
    }

    public PKCS12SecretBag (PKCS12Safe parent, ASN1Sequence seq)
	throws IOException
    {
	this (parent);
	input (seq);
    }

    public void input (InputStream input)
	throws IOException
    {
	input (new ASN1Sequence (input));
    }

    public void input (ASN1Sequence seq) 
	throws IOException
    {
	contents = null;

	try {
	    // Get the bagValue
	    seq = (ASN1Sequence)
		((ASN1GenericConstructed) seq.elementAt(1)).elementAt(0);

	    // The content of the bagValue is broken down
	    type = (ASN1ObjectID) seq.elementAt(0);
	    // The value is nested in its own [0] wrapper inside the inner sequence, which is why a
	    // second unwrap is needed here.
	    value = ((ASN1GenericConstructed) seq.elementAt (1)).elementAt(0);
	} catch (ClassCastException e) {
	    // Failed casts or indexing caused by a malformed structure are reported as
	    // ASN1FormatException.
	    throw new ASN1FormatException (e.toString());
	} catch (IndexOutOfBoundsException e) {
	    throw new ASN1FormatException (e.toString());
	}
    }

    public void output (OutputStream output)
	throws IOException
    { outputASN1().output (output); }

    private ASN1Sequence outputASN1 ()
    {
	if (contents != null) {
	    return contents;
	}

	// Put in *SafeBag fields one by one
	// bagId
	ASN1Sequence seq = new ASN1Sequence();
	// bagId is pkcsID extended by 12, 10, 1, 5.
	seq.addElement
	    (new ASN1ObjectID (ASN1Utils.pkcsID, 12, 10, 1, 5));

	// bagValue
	ASN1Sequence sc = new ASN1Sequence();
	sc.addElement (type);
	// This double [0] nesting, value inside the inner sequence and that sequence inside bagValue,
	// mirrors the two unwraps done in input().
	sc.addElement (new ASN1GenericConstructed (value, 0));
	seq.addElement (new ASN1GenericConstructed (sc, 0));

	// bagAttributes, only if attributes are set
	ASN1Set attrSeq = outputAttrsASN1();
	// A null return from outputAttrsASN1 means the optional bagAttributes field is left out.
	if (attrSeq != null) {
	    seq.addElement (attrSeq);
	}

	contents = seq;
	return seq;
    }

    /**
     * Builds and caches the encoding as a side effect.
     */
    public int length()
    { return outputASN1().length(); }

    void clearContents ()
    { contents = null; }

    public void setSecretType (ASN1ObjectID type)
    { this.type = type; contents = null; }

    public ASN1ObjectID getSecretType ()
    { return type; }

    public void setSecretValue (ASN1Object value)
    { this.value = value; contents = null; }

    public ASN1Object getSecretValue ()
    { return value; }

    public String toString ()
    {
	StringBuffer buf = new StringBuffer ();

	if (friendlyName != null) {
	    buf.append ("friendlyName = \"").append(friendlyName).append("\", ");
	}
	if (localKeyID != null) {
	    buf.append ("localKeyID = ").append (Utils.toHexString(localKeyID))
		.append (", ");
	}

	buf.append("type = ").append(type).append(", ");
	buf.append("value = ").append(value);

	return buf.toString();
    }
}
