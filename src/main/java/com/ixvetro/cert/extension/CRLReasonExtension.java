/*
 * Holds one CRLReason as an X.509 extension, keeping the decoded reason and the encoded value held
 * by X509Extension in step. Constructors given a reason encode it at once, while the other two
 * constructors leave decoding to getReason and toString, which call decodeValue only while
 * isDecoded is false.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.CRLReason;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class CRLReasonExtension extends X509Extension {
    private static final ASN1ObjectID TYPE =
        PKIX.id_ce_cRLReason;

    /**
     * Null until a reason is passed in or decodeValue reads one from the encoded value.
     */
    private CRLReason reason = null;

    public CRLReasonExtension() {
        super(TYPE);
    }

    public CRLReasonExtension(CRLReason r) {
        this(r, false);
    }

    public CRLReasonExtension(CRLReason r, boolean crit) {
        super(TYPE, crit);
        this.reason = r;
        this.setValue(this.toByteArray());
    }

    public CRLReasonExtension(InputStream in) throws IOException {
        super(in);
    }

    public CRLReason getReason() {
        if (this.isDecoded == false) {
            this.decodeValue();
        }
        return this.reason;
    }

    /**
     * Setting isDecoded here records that reason and the bytes about to be stored match, so later
     * getters skip decoding.
     */
    private byte[] toByteArray() {
        byte[] toReturn = Utils.toBytes(reason);
        this.isDecoded = true;
        return toReturn;
    }

    private void decodeValue() {
        try {
            this.reason =
                new CRLReason(new UnsyncByteArrayInputStream(this.getValue()));
        } catch (IOException ioe) {
            // Getters declare no IOException, so a decode failure surfaces unchecked and keeps
            // only the message text.
            throw new IllegalStateException(ioe.toString());
        }
        this.isDecoded = true;
    }

    public String toString() {
        if (this.isDecoded == false) {
            this.decodeValue();
        }
        StringBuffer buf =
                new StringBuffer("CRLReasonExtension {oid = ").append(
                    CRLReasonExtension.TYPE.toStringCompact()).append(
                    ", critical = ").append(this.getCritical())
                       .append(", reason = ").append(this.getReason())
                       .append("}");
        return buf.toString();
    }
}
