/*
 * Keeps the issuer alternative names of an X.509 extension as a Vector of GeneralName objects and
 * encodes them as one ASN.1 sequence. Constructors given names encode at once, and
 * addIssuerAltName appends then re-encodes the whole list. Instances read from a stream parse
 * lazily: issuerAltName, addIssuerAltName and toString call decodeValue first while isDecoded is
 * false.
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
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class IssuerAltNameExtension extends X509Extension {
    private static final ASN1ObjectID TYPE =
        PKIX.id_ce_issuerAltName;

    /**
     * Empty at construction so the single-name constructor can add directly; replaced by the
     * caller's Vector or by decodeValue.
     */
    private Vector issuerAltName = new Vector();

    public IssuerAltNameExtension() {
        super(TYPE);
        // Nothing to decode: the empty list is the whole content.
        this.isDecoded = true;
    }

    public IssuerAltNameExtension(GeneralName name) {
        this(name, false);
    }

    public IssuerAltNameExtension(GeneralName name, boolean crit) {
        super(TYPE, crit);
        this.issuerAltName.addElement(name);
        this.setValue(this.toByteArray());
    }

    public IssuerAltNameExtension(Vector issuerAltName) {
        this(issuerAltName, false);
    }

    /**
     * Stores the caller's Vector itself, so edits made through that reference are not reflected in
     * the stored encoding until the next add.
     */
    public IssuerAltNameExtension(Vector issuerAltName, boolean crit) {
        super(TYPE, crit);
        this.issuerAltName = issuerAltName;
        this.setValue(this.toByteArray());
    }

    public IssuerAltNameExtension(InputStream in) throws IOException {
        super(in);
    }

    /**
     * Gives an Enumeration over the live list, so names appear in their encoded order.
     */
    public Enumeration issuerAltName() {
        if (this.isDecoded == false) {
            this.decodeValue();
        }
        return this.issuerAltName.elements();
    }

    /**
     * Decoding first keeps names already encoded; the new name goes at the end.
     */
    public void addIssuerAltName(GeneralName name) {
        if (this.isDecoded == false) {
            this.decodeValue();
        }
        this.issuerAltName.addElement(name);
        this.setValue(this.toByteArray());
    }

    private byte[] toByteArray() {
        byte[] toReturn = Utils.toBytes(new ASN1Sequence(this.issuerAltName));
        this.isDecoded = true;
        return toReturn;
    }

    /**
     * Parses GeneralName entries until the sequence ends and closes it; an empty sequence raises
     * ASN1FormatException, and any IOException is rethrown unchecked.
     */
    private void decodeValue() {
        try {
            ByteArrayInputStream in =
                new ByteArrayInputStream(this.getValue());
            ASN1ConstructedInputStream seqIn =
                new ASN1SequenceInputStream(in);
            // Replacing the list before reading keeps a second decode from appending duplicates.
            this.issuerAltName = new Vector();
            while (seqIn.hasMoreData()) {
                this.issuerAltName.addElement(new GeneralName(seqIn));
            }
            seqIn.terminate();
            if (this.issuerAltName.size() == 0) {
                throw new ASN1FormatException(
                    "No GeneralName defined for extension");
            }
        } catch (IOException ioe) {
            throw new IllegalStateException(ioe.toString());
        }
        this.isDecoded = true;
    }

    public String toString() {
        if (this.isDecoded == false) {
            this.decodeValue();
        }
        int i, items;
        boolean notFirst;
        StringBuffer buf =
            new StringBuffer("issuerAltNameExtension {oid = ").append(
                IssuerAltNameExtension.TYPE.toStringCompact()).append(
                ", critical = ").append(this.getCritical()).
                append(", value = [");
        // Names are comma-separated inside braces; the braces are omitted when the list is null.
        if (this.issuerAltName != null) {
            buf.append("issuerAltNames = {");
            notFirst = false;
            items = this.issuerAltName.size();
            for (i = 0; i < items; i++) {
                if (notFirst) {
                    buf.append(", ");
                }
                buf.append(((GeneralName) this.issuerAltName.elementAt(i)).
                            toString());
                notFirst = true;
            }
            buf.append("}");
        }
        buf.append("]}");
        return buf.toString();
    }
}
