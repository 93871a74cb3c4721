package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.AuthorityInfoAccess;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class defines an Authority Information Access
 * extension.
 */
public class AuthorityInfoAccessExtension
	extends X509Extension {

    /**
     * Object identifier under which every instance of this extension is encoded and reported.
     */
    private static final ASN1ObjectID TYPE = PKIX.id_pe_authorityInfoAccess;

    /**
     * Parsed form of the extension value. When built from a stream it stays null until a getter or
     * toString parses the stored bytes.
     */
    private AuthorityInfoAccess authorityInfoAccess;

    /**
     * Constructor.
     */
    public AuthorityInfoAccessExtension() {
	super(TYPE);
    }

    /**
     * Constructor with a given AuthorityInfoAccess.
     *
     * @param	authorityInfoAccess	The AuthorityInfoAccess object
     */
    public AuthorityInfoAccessExtension(AuthorityInfoAccess authorityInfoAccess) {
	this(authorityInfoAccess, false);
    }

    /**
     * Constructor with a given AuthorityInfoAccess
     * and a critical mark.
     *
     * @param	authorityInfoAccess	The AuthorityInfoAccess object
     * @param	critical	True if the extension is critical
     */
    public AuthorityInfoAccessExtension(AuthorityInfoAccess authorityInfoAccess, boolean critical) {
	super(TYPE, critical);
	setAuthorityInfoAccess(authorityInfoAccess);
    }

    /**
     * Constructor with an InputStream.
     */
    public AuthorityInfoAccessExtension(InputStream in)
					throws IOException {
	super(in);
    }

    /**
     * Sets the AuthorityInfoAccess of this Extension object.
     *
     * @param	authorityInfoAccess	The AuthorityInfoAccess to be set
     */
    public void setAuthorityInfoAccess(AuthorityInfoAccess authorityInfoAccess) {
        this.authorityInfoAccess = authorityInfoAccess;
        // Re-encodes at once so the stored value always matches the object just set.
        setValue(toByteArray());
    }

    /**
     * Returns the AuthorityInfoAccess of this Extension object.
     *
     * @return AuthorityInfoAccess object
     */
    public AuthorityInfoAccess getAuthorityInfoAccess() {
	// Instances read from a stream hold only encoded bytes until this first access parses them.
	if (!isDecoded) {
	    decodeValue();
	}
        return authorityInfoAccess;
    }

    /**
     * Marks the extension decoded because the field already holds what the returned bytes encode.
     */
    private byte[] toByteArray() {
        byte[] ba = Utils.toBytes(authorityInfoAccess);
	isDecoded = true;
	return ba;
    }


    private void decodeValue() {
	try {
	    authorityInfoAccess = new AuthorityInfoAccess(
			new UnsyncByteArrayInputStream(getValue()));
	    // An access list with no methods is rejected as malformed.
	    if (authorityInfoAccess.methodCount() == 0) {
		throw new ASN1FormatException("Malformed extension contents");
	    }
	} catch (IOException e) {
	    // Read errors surface as an unchecked exception, so the getters and toString declare no
	    // IOException.
	    throw new IllegalStateException(e.toString());
	}
	isDecoded =  true;
    }


    /**
     * Returns a string description of the AuthorityInfoAccessExtension.
     */
    public String toString() {
	if (!isDecoded) {
	    decodeValue();
	}
        return new StringBuffer(
			"authorityInfoAccessExtension {oid = ")
                    .append(TYPE.toStringCompact())
                    .append(", critical = ")
                    .append(getCritical())
                    .append(", value = ")
                    .append(getAuthorityInfoAccess())
                    .append("}").toString();
    }

}
