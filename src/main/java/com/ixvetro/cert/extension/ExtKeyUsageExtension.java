/*
 * Keeps the list of key purpose object identifiers for an extended-key-usage extension and its
 * encoding as an ASN.1 sequence of ObjectIDs. Each add re-encodes the whole list via toByteArray,
 * which also sets isDecoded. For an extension read from a stream, the first call to addKeyPurpose,
 * getKeyPurposes, hasKeyPurpose or toString runs decodeValue, so the list is built from the stored
 * bytes before it is read or extended.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class ExtKeyUsageExtension extends X509Extension {
    private static final ASN1ObjectID TYPE = PKIX.id_ce_extKeyUsage;

    /**
     * Starts as an empty Vector so the no-argument and single-purpose constructors can add to it
     * directly; decodeValue replaces it.
     */
    private Vector keyPurposes = new Vector();

    public ExtKeyUsageExtension() {
        super(TYPE);
        // Nothing to decode: the empty list is the whole content.
        this.isDecoded = true;
    }

    public ExtKeyUsageExtension(ASN1ObjectID keyPurposeID) {
        this(keyPurposeID, false);
    }

    public ExtKeyUsageExtension(ASN1ObjectID keyPurposeID, boolean crit) {
        super(TYPE, crit);
        this.keyPurposes.addElement(keyPurposeID);
        this.setValue(this.toByteArray());
    }

    /**
     * Stores the caller's Vector itself; every element must be an ASN1ObjectID or toByteArray
     * fails on its cast.
     */
    public ExtKeyUsageExtension(Vector keyUsages, boolean crit) {
        super(TYPE, crit);
        this.keyPurposes = keyUsages;
        this.setValue(this.toByteArray());
    }

    public ExtKeyUsageExtension(InputStream in) throws IOException {
        super(in);
    }

    /**
     * Decoding first keeps purposes already in the encoded value; the new one is appended and the
     * full sequence re-encoded.
     */
    public void addKeyPurpose(ASN1ObjectID keyPurposeID) {
        if (this.isDecoded == false) {
            this.decodeValue();
        }
        this.keyPurposes.addElement(keyPurposeID);
        this.setValue(this.toByteArray());
    }

    public Enumeration getKeyPurposes() {
        if (this.isDecoded == false) {
            this.decodeValue();
        }
        return this.keyPurposes.elements();
    }

    /**
     * Matching uses Vector.contains, so it relies on ASN1ObjectID equality rather than identity.
     */
    public boolean hasKeyPurpose(ASN1ObjectID keyPurposeID) {
        if (this.isDecoded == false) {
            this.decodeValue();
        }
        return this.keyPurposes.contains(keyPurposeID);
    }

    /**
     * Copies each purpose into a fresh sequence in list order; an empty list encodes as an empty
     * sequence here, which decodeValue would not accept back.
     */
    private byte[] toByteArray() {
        ASN1Sequence seq = new ASN1Sequence();
        int len = this.keyPurposes.size();
        for (int i = 0; i < len; i++) {
            seq.addElement((ASN1ObjectID) this.keyPurposes.elementAt(i));
        }
        byte[] toReturn = Utils.toBytes(seq);
        this.isDecoded = true;
        return toReturn;
    }

    /**
     * Reads ObjectIDs until the sequence ends, closes it, and rejects a sequence with none by
     * throwing ASN1FormatException.
     */
    private void decodeValue() {
        try {
            this.keyPurposes = new Vector();
            ASN1ConstructedInputStream seqIn =
                new ASN1SequenceInputStream(
                    new UnsyncByteArrayInputStream(this.getValue()));
            while (seqIn.hasMoreData()) {
                this.keyPurposes.addElement(new ASN1ObjectID(seqIn));
            }
            seqIn.terminate();
            if (this.keyPurposes.size() == 0) {
                throw new ASN1FormatException("Malformed extension contents");
            }
        } catch (IOException ioe) {
            // IOException becomes IllegalStateException because none of the callers declare it.
            throw new IllegalStateException(ioe.toString());
        }
        this.isDecoded = true;
    }

    public String toString() {
        if (this.isDecoded == false) {
            this.decodeValue();
        }
        int i, len;
        boolean notFirst;
        StringBuffer buf =
            new StringBuffer("extKeyUsageExtension {oid = ").append(
                ExtKeyUsageExtension.TYPE.toStringCompact()).append(
                ", critical = ").append(this.getCritical()).
                append(", value = [");

        if (this.keyPurposes != null) {
            buf.append("OIDs of key usage = {");
            notFirst = false;
            len = this.keyPurposes.size();
            for (i = 0; i < len; i++) {
                if (notFirst) {
                    buf.append(", ");
                }
                buf.append(
                    ((ASN1ObjectID) this.keyPurposes.elementAt(i)).toString());
                notFirst = true;
            }
            buf.append("}");
        }
        buf.append("]}");
        return buf.toString();
    }
}
