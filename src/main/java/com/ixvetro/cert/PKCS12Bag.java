package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.ASN1.ASN1Tag;
import com.ixvetro.ASN1.ASN1Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Represents an object in a PKCS#12 integrity safe. <p> ASN.1 low-level format is:
 * 
 * <pre>
 * Attribute ::= SEQUENCE {
 *               type PKCS12BagAttribute,
 *               values SET OF PKCS12BagAttribute
 *      }
 * 
 *      SafeBag ::= SEQUENCE {
 *               bagId PKCS12BagType,
 *               bagValue [0] EXPLICIT ANY DEFINED BY bagId,
 *               bagAttributes SET OF PKCS12Attribute OPTIONAL
 *      }
 * </pre>
 * 
 * @see PKCS12Safe
 * @see PKCS12CertBag
 * @see PKCS12ShroudedKeyBag
 */
public abstract class PKCS12Bag implements ASN1Object {

    // Optional bag attributes
    String friendlyName;
    byte[] localKeyID;

    protected PKCS12Bag() {
        super();
    }

    /**
     * Reads in bag object possibly of any sub-type, from an input stream. If any exception occurs, caller is responsible for terminating
     * the stream, and any component may be omitted (left null) so be prepared.
     * 
     * @param safe
     *            owning integrity safe
     * @param i
     *            an InputStream containing a PKCS#12 bag object
     * @exception IOException
     *                error parsing the input stream as a PKCS#12 bag object
     */
    public static PKCS12Bag inputBag(PKCS12Safe safe, InputStream i)
            throws IOException {
        return inputBag(safe, new ASN1Sequence(i));
    }

    /**
     * Reads in bag object from an ASN1 sequence.
     * 
     * @param safe
     *            owning safe
     * @param seq
     *            an sequence holding the bag object
     * @exception IOException
     *                error parsing the input sequence
     */
    static PKCS12Bag inputBag(PKCS12Safe safe, ASN1Sequence seq) throws IOException {
        try {
            // Figure out what kind of bag it is
            ASN1ObjectID type = (ASN1ObjectID) seq.elementAt(0);
            PKCS12Bag theBag = null;
            // Dispatches on the pkcs-12 bag type OIDs ending 10.1.1 to 10.1.6. Any other type is
            // rejected.
            if (type.equals(new ASN1ObjectID(ASN1Utils.pkcsID, 12, 10, 1, 1))) {
                theBag = new PKCS12KeyBag(safe, seq);
            } else if (type.equals(new ASN1ObjectID(ASN1Utils.pkcsID, 12, 10, 1, 2))) {
                theBag = new PKCS12ShroudedKeyBag(safe, seq);
            } else if (type.equals(new ASN1ObjectID(ASN1Utils.pkcsID, 12, 10, 1, 3))) {
                theBag = new PKCS12CertBag(safe, seq);
            } else if (type.equals(new ASN1ObjectID(ASN1Utils.pkcsID, 12, 10, 1, 4))) {
                theBag = new PKCS12CRLBag(safe, seq);
            } else if (type.equals(new ASN1ObjectID(ASN1Utils.pkcsID, 12, 10, 1, 5))) {
                theBag = new PKCS12SecretBag(safe, seq);
            } else if (type.equals(new ASN1ObjectID(ASN1Utils.pkcsID, 12, 10, 1, 6))) {
                theBag = new PKCS12SafeContentsBag(safe, seq);
            } else {
                throw new IOException("Unknown PKCS#12 bag type: " + type);
            }

            // Retrieve attributes. These are appended at the end of the bag object.
            // If there are none, our work is done here too.
            if (seq.size() > 2) {
                ASN1Set attrs = (ASN1Set) seq.elementAt(2);
                Vector attrElmts = attrs.elements();
                int attrElmtsLen = attrElmts.size();
                for (int i = 0; i < attrElmtsLen; ++i) {
                    ASN1Sequence currAttr = (ASN1Sequence) attrElmts.elementAt(i);
                    ASN1ObjectID aID = (ASN1ObjectID) currAttr.elementAt(0);
                    // Only friendlyName and localKeyID are kept; other attributes are dropped.
                    // Only the first value of each attribute is used.
                    if (aID.equals(ASN1Utils.pkcsID, 9, 20)) {
                        // Friendly name
                        ASN1Set attrValsHolder = (ASN1Set) currAttr.elementAt(1);
                        theBag.setFriendlyName(((ASN1String) attrValsHolder
                                .elementAt(0)).getValue());
                    } else if (aID.equals(ASN1Utils.pkcsID, 9, 21)) {
                        // Local key ID
                        ASN1Set attrValsHolder = (ASN1Set) currAttr.elementAt(1);
                        theBag.setLocalKeyID(((ASN1OctetString) attrValsHolder
                                .elementAt(0)).getValue());
                    }
                }
            }
            return theBag;
        }
        // Crash and burn. Package up errors just in case users are not expecting this.
        catch (ClassCastException e) {
            throw new ASN1FormatException(e.toString());
        }
        catch (IndexOutOfBoundsException e) {
            throw new ASN1FormatException(e.toString());
        }
    }

    /**
     * Retrieves friendly name of this bag entry.
     * 
     * @return friendly name string, or null if none
     */
    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * Sets friendly name of this bag entry.
     * 
     * @param friendlyName
     *            friendly name string, or null for none
     */
    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
        clearContents();
    }

    /**
     * Retrieves local key ID of this bag entry.
     * 
     * @return local key ID value, or null if none
     */
    public byte[] getLocalKeyID() {
        return localKeyID;
    }

    /**
     * Sets local key ID of this bag entry.
     * 
     * @param id
     *            data for the key ID, or null for none
     */
    public void setLocalKeyID(byte[] id) {
        localKeyID = id;
        clearContents();
    }

    /**
     * Drops the encoding a subclass has cached, so that output carries the current attributes.
     * The attribute setters call it.
     */
    void clearContents() {
    }

    /**
     * Builds the optional attributes. This is common to all PKCS #12 bag entries.
     * 
     * @return set of attributes, or null if there are none
     */
    public ASN1Set outputAttrsASN1() {
        ASN1Set aset = new ASN1Set();

        // Write each attribute
        if (friendlyName != null) {
            // Friendly name
            ASN1Sequence attribute = new ASN1Sequence();
            attribute.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 9, 20));
            ASN1Set vals = new ASN1Set();
            // BMPString is the encoding used for friendlyName.
            vals.addElement(new ASN1String(friendlyName, ASN1Tag.BMP_STRING));
            attribute.addElement(vals);

            aset.addElement(attribute);
        }
        if (localKeyID != null) {
            // Local key ID
            ASN1Sequence attribute = new ASN1Sequence();
            attribute.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 9, 21));
            ASN1Set vals = new ASN1Set();
            vals.addElement(new ASN1OctetString(localKeyID));
            attribute.addElement(vals);

            aset.addElement(attribute);
        }
        // Returns null rather than an empty set, so a caller can omit the optional attributes
        // field.
        if (aset.elements().size() > 0) {
            return aset;
        }

        return null;
    }

    /**
     * Writes out bag object to an output stream.
     * 
     * @param o
     *            an OutputStream to hold the PKCS#12 bag object
     * @exception IOException
     *                error writing to the output stream
     */
    abstract public void output(OutputStream o) throws IOException;

    /**
     * Determines length of deterministic DER encoding of this bag entry.
     * 
     * @return number of bytes
     */
    abstract public int length();

    /**
     * Reads in bag object from an input stream. If any exception occurs, caller is responsible for terminating the stream, and any
     * component may be omitted (left null) so be prepared.
     * 
     * @param i
     *            an InputStream containing a PKCS#12 bag object
     * @exception IOException
     *                error parsing the input stream as a PKCS#12 bag object
     */
    abstract public void input(InputStream i) throws IOException;
}
