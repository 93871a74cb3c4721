/*
 * Holds the base CRL number of a delta-CRL indicator extension as a BigInteger, encoded as a
 * single ASN.1 INTEGER. The public constructor taking a number always marks the extension critical
 * and encodes it at once; stream-built instances decode lazily the first time getBaseCRLNumber or
 * toString runs.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public class DeltaCRLIndicatorExtension extends X509Extension {
    private static final ASN1ObjectID TYPE =
        PKIX.id_ce_deltaCRLIndicator;

    /**
     * Null until supplied by a constructor or read by decodeValue.
     */
    private BigInteger baseCRLNumber = null;

    public DeltaCRLIndicatorExtension() {
        super(TYPE);
    }

    public DeltaCRLIndicatorExtension(BigInteger number) {
        this(number, true); // always critical
    }

    /**
     * Private so the criticality flag can only come from the public constructor, which passes
     * true.
     */
    private DeltaCRLIndicatorExtension(BigInteger number, boolean crit) {
        super(TYPE, crit);
        this.baseCRLNumber = number;
        this.setValue(this.toByteArray());
    }

    public DeltaCRLIndicatorExtension(InputStream in) throws IOException {
        super(in);
    }

    public BigInteger getBaseCRLNumber() {
        if (this.isDecoded == false) {
            this.decodeValue();
        }
        return this.baseCRLNumber;
    }

    private byte[] toByteArray() {
        byte[] toReturn = Utils.toBytes(new ASN1Integer(this.baseCRLNumber));
        this.isDecoded = true;
        return toReturn;
    }

    /**
     * Reads only the INTEGER's value from the stored bytes; an IOException is rethrown as
     * IllegalStateException since the getter declares none.
     */
    private void decodeValue() {
        try {
            this.baseCRLNumber = ASN1Integer.inputValue(
                new UnsyncByteArrayInputStream(this.getValue()));
        } catch (IOException ioe) {
            throw new IllegalStateException(ioe.toString());
        }
        this.isDecoded = true;
    }

    public String toString() {
        if (this.isDecoded == false) {
            this.decodeValue();
        }
        StringBuffer buf =
            new StringBuffer("deltaCRLIndicatorExtension {oid = ").append(
                DeltaCRLIndicatorExtension.TYPE.toStringCompact()).
                append(", critical = ").append(this.getCritical()).
            append(", value = ").
            append(this.getBaseCRLNumber()).append("}");
        return buf.toString();
    }
}
