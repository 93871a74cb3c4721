package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PrivateKeyPKCS8;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A shrouded key bag element in a <code>PKCS12Safe</code>.
 */
public class PKCS12ShroudedKeyBag extends PKCS12Bag
{
    private PKCS12Safe parent;
    private String passwd;
    private PrivateKeyPKCS8 pkcs8;

    /**
     * Cached SafeBag encoding, reset by setPassword, setPKCS8 and clearContents.
     */
    private ASN1Sequence contents;

    public PKCS12ShroudedKeyBag (PKCS12Safe parent)
    { 
	this.parent = parent;
    }

    public PKCS12ShroudedKeyBag (PKCS12Safe parent, PrivateKeyPKCS8 pkcs8)
    {
	this (parent);
	this.pkcs8 = pkcs8;
    }

    public PKCS12ShroudedKeyBag (PKCS12Safe parent, InputStream input)
	throws IOException
    {
	this (parent);
	input (input);
    }

    public PKCS12ShroudedKeyBag (PKCS12Safe parent, ASN1Sequence seq)
	throws IOException
    {
	this (parent);
	input (seq);
    }

    public void input (InputStream input)
	throws IOException
    { input (new ASN1Sequence (input)); }

    public void input (ASN1Sequence seq) 
	throws IOException
    {
	// Get the bagValue
	seq = (ASN1Sequence)
	    ((ASN1GenericConstructed) seq.elementAt(1)).elementAt(0);

	// The bagValue holds the encrypted PKCS#8 key
	pkcs8 = new PrivateKeyPKCS8 (seq);
    }

    public void output (OutputStream output)
	throws IOException
    {
	try {
	    // StreamableOutputException is unchecked here and can escape toASN1 when the retry with a
	    // password also fails. Callers of output get it as an IOException instead.
	    toASN1().output (output); 
	} catch (StreamableOutputException e) {
	    throw new IOException (e.toString());
	}
    }

    private ASN1Sequence toASN1 ()
    {
	if (contents != null) {
	    return contents;
	}

	ASN1Sequence key = null;

	try {
	    // The key is first encoded with whatever password it already holds. Only if that fails is
	    // the bag's or the parent's password set and the encoding tried once more. A second
	    // failure propagates.
	    key = (ASN1Sequence) pkcs8.getContents();
	} catch (StreamableOutputException e) {
	    // Retry with the password set
	    pkcs8.setPassword (getPassword());
	    key = (ASN1Sequence) pkcs8.getContents();
	}

	// Put in SafeBag fields
	ASN1Sequence seq = new ASN1Sequence();
	seq.addElement (new ASN1ObjectID (ASN1Utils.pkcsID, 12, 10, 1, 2));
	// The encoded PKCS#8 structure sits inside explicit tag [0], which input unwraps when reading.
	seq.addElement (new ASN1GenericConstructed (key, 0));

	// bagAttributes, only if attributes are set
	ASN1Set attrSeq = outputAttrsASN1();
	if (attrSeq != null) {
	    seq.addElement (attrSeq);
	}

	contents = seq;
	return seq;
    }

    /**
     * Builds and caches the encoding, so it can throw StreamableOutputException just as output
     * can.
     */
    public int length()
    { return toASN1().length(); }

    void clearContents ()
    { contents = null; }

    /**
     * Sets the password that is supposed to unshroud the key. If this
     * password is not set, it is obtained by invoking its parent
     * <code>PKCS12Safe</code>.
     */
    public void setPassword (String passwd)
    { this.passwd = passwd; contents = null; }

    public String getPassword ()
    { return passwd != null ? passwd : parent.getPassword(); }

    /**
     * Extracts the private key in the shrouded key bag, or returns
     * null if the bag holds no key.
     */
    public PrivateKey getPrivateKey()
    {
	if (pkcs8 == null) {
	    return null;
	}

	// The password is pushed on every call, so a password changed since the bag was read still
	// takes effect.
	pkcs8.setPassword (getPassword());
	return pkcs8.getKey();
    }

    public PrivateKeyPKCS8 getPKCS8 ()
    { return pkcs8; }

    public void setPKCS8 (PrivateKeyPKCS8 pkcs8)
    {
	this.pkcs8 = pkcs8; 
	// The cached encoding holds the old key, so it has to be discarded.
	contents = null;
    }

    public String toString ()
    {
	String ret = "";

	if (friendlyName != null) {
	    ret += "friendlyName = \"" + friendlyName + "\", ";
	}
	if (localKeyID != null) {
	    ret += "localKeyID = " + Utils.toHexString (localKeyID) + ", ";
	}

	ret += pkcs8.toString();

	return ret;
    }
}
