/*
 * Carries a list of X509PolicyInformation entries as a certificate-policies extension, encoded as
 * one ASN.1 sequence. Every change re-encodes the whole list through toByteArray and stores it
 * with setValue, and toByteArray also marks the state decoded. An extension read from a stream is
 * parsed lazily: the first getter, add or toString call runs decodeValue, which rebuilds the list
 * from the stored bytes.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.cert.X509PolicyInformation;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class CertificatePoliciesExtension extends X509Extension {
    private static final ASN1ObjectID TYPE =
        PKIX.id_ce_certificatePolicies;

    /**
     * Null for the no-argument constructor until the first add; otherwise holds
     * X509PolicyInformation elements in encoding order.
     */
    private Vector certPolicies = null;

    public CertificatePoliciesExtension() {
        super(TYPE);
        // Nothing to decode yet; the first add creates the list.
        this.isDecoded = true;
    }

    public CertificatePoliciesExtension(
        X509PolicyInformation certPolicy) {
        this(certPolicy, false);
    }

    public CertificatePoliciesExtension(
        X509PolicyInformation certPolicy,
        boolean crit) {
        super(TYPE, crit);
        this.certPolicies = new Vector();
        this.certPolicies.addElement(certPolicy);
        this.setValue(this.toByteArray());
    }

    public CertificatePoliciesExtension(Vector certPolicies) {
        this(certPolicies, false);
    }

    /**
     * Keeps the caller's Vector itself, so the caller's later edits change this list without
     * updating the stored encoding.
     */
    public CertificatePoliciesExtension(Vector certPolicies, boolean crit) {
        super(TYPE, crit);
        this.certPolicies = certPolicies;
        this.setValue(this.toByteArray());
    }

    public CertificatePoliciesExtension(InputStream in) throws IOException {
        super(in);
    }

    /**
     * Decoding first keeps policies already in the encoded value; the new policy is appended after
     * them and the whole sequence is then re-encoded.
     */
    public void addCertificatePolicy(X509PolicyInformation p) {
        if (this.isDecoded == false) {
            this.decodeValue();
        }
        if (this.certPolicies == null) {
            this.certPolicies = new Vector();
        }
        this.certPolicies.addElement(p);
        this.setValue(this.toByteArray());
    }

    /**
     * Returns the live Vector, not a copy.
     */
    public Vector getCertificatePolicies() {
        if (this.isDecoded == false) {
            this.decodeValue();
        }
        return this.certPolicies;
    }

    private byte[] toByteArray() {
        byte[] toReturn = Utils.toBytes(new ASN1Sequence(this.certPolicies));
        this.isDecoded = true;
        return toReturn;
    }

    /**
     * Reads X509PolicyInformation entries until the sequence runs out, then closes it; a sequence
     * with no entries is rejected with ASN1FormatException.
     */
    private void decodeValue() {
        try {
            UnsyncByteArrayInputStream in =
                new UnsyncByteArrayInputStream(this.getValue());
            ASN1ConstructedInputStream seqIn =
                new ASN1SequenceInputStream(in);
            // A fresh Vector replaces any earlier list, so decoding again does not double the
            // entries.
            this.certPolicies = new Vector();
            while (seqIn.hasMoreData()) {
                this.certPolicies.addElement(new X509PolicyInformation(seqIn));
            }
            seqIn.terminate();
            if (this.certPolicies.size() == 0) {
                throw new ASN1FormatException("Malformed extension contents");
            }
        } catch (IOException ioe) {
            // Getters declare no IOException, so parse failures are rethrown unchecked.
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
            new StringBuffer("certificatePoliciesExtension {oid = ").append(
                CertificatePoliciesExtension.TYPE.toStringCompact()).append(
                ", critical = ").append(this.getCritical()).
                append(", value = [");

        // Entries are joined with commas; the braces are left out entirely when no list exists.
        if (this.getCertificatePolicies() != null) {
            buf.append("certificatePolicies = {");
            notFirst = false;
            items = this.getCertificatePolicies().size();
            for (i = 0; i < items; i++) {
                if (notFirst) {
                    buf.append(", ");
                }
                buf.append(((X509PolicyInformation) this.
                    getCertificatePolicies().elementAt(i)).toString());
                notFirst = true;
            }
            buf.append("}");
        }
        buf.append("]}");
        return buf.toString();
    }
}
