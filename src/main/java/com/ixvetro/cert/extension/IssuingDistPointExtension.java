/*
 * Models an issuing-distribution-point extension: an optional distribution point name, three
 * boolean flags and an optional set of reason flags, encoded as one ASN.1 sequence of
 * context-tagged fields 0 to 4. Every setter and clear method first runs decodeValue while the
 * state is not decoded, then changes its fields and re-encodes the whole sequence with
 * toByteArray, which also marks the state decoded; clearAllReasonFlags skips the re-encode when no
 * reasons array exists. Fields at their default (null name, false flags, no reasons) are omitted
 * from the encoding, and decodeValue restores these defaults for any field it does not find.
 */
package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1Boolean;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Tag;
import com.ixvetro.cert.CRLDistPointName;
import com.ixvetro.cert.CRLReason;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

public class IssuingDistPointExtension extends X509Extension {
    private static final ASN1ObjectID TYPE =
        PKIX.id_ce_issuingDistributionPoint;

    /**
     * Null means the tag 0 field is absent.
     */
    private CRLDistPointName distPointName = null;
    private boolean onlyContainsUserCerts = false;
    private boolean onlyContainsCACerts = false;
    /**
     * Indexed by CRLReason.getValue(); null when no reason flags exist. Setting a flag grows it to
     * CRLReason.LIST.length, while decoding sizes it to the bit string's length.
     */
    private boolean[] reasons;
    /**
     * Only ever increases: doSetReasonFlag adds one per call, even for a flag already set, and
     * decodeValue adds one per bit position read; it returns to zero only when a decode finds no
     * tag 3 field. toByteArray writes the reasons field only while it is above zero.
     */
    private int reasonsCount;
    private boolean indirectCRL = false;

    /**
     * Leaves the value unset; decodeValue detects the missing value and encodes the defaults
     * before parsing.
     */
    public IssuingDistPointExtension() {
        super(TYPE);
    }

    /**
     * Encodes an empty sequence, since every field is still at its default.
     */
    public IssuingDistPointExtension(boolean crit) {
        super(TYPE, crit);
        this.setValue(this.toByteArray());
    }

    public IssuingDistPointExtension(InputStream in) throws IOException {
        super(in);
    }

    public CRLDistPointName getDistPointName() {
        if (this.isDecoded == false) {
            this.decodeValue();
        }
        return this.distPointName;
    }

    public void setDistPointName(CRLDistPointName distPointName) {
        if (this.isDecoded == false) {
            this.decodeValue();
        }
        this.distPointName = distPointName;
        this.setValue(this.toByteArray());
    }

    public boolean onlyContainsUserCerts() {
        if (this.isDecoded == false) {
            this.decodeValue();
        }
        return this.onlyContainsUserCerts;
    }

    public void setOnlyContainsUserCerts(boolean onlyContainsUserCerts) {
        if (this.isDecoded == false) {
            this.decodeValue();
        }
        this.onlyContainsUserCerts = onlyContainsUserCerts;
        this.setValue(this.toByteArray());
    }

    public boolean onlyContainsCACerts() {
        if (this.isDecoded == false) {
            this.decodeValue();
        }
        return this.onlyContainsCACerts;
    }

    public void setOnlyContainsCACerts(boolean onlyContainsCACerts) {
        if (this.isDecoded == false) {
            this.decodeValue();
        }
        this.onlyContainsCACerts = onlyContainsCACerts;
        this.setValue(this.toByteArray());
    }

    public boolean isIndirectCRL() {
        if (this.isDecoded == false) {
            this.decodeValue();
        }
        return this.indirectCRL;
    }

    public void setIsIndirectCRL(boolean indirect) {
        if (this.isDecoded == false) {
            this.decodeValue();
        }
        this.indirectCRL = indirect;
        this.setValue(this.toByteArray());
    }

    /**
     * A null array or a position past its end both read as unset, so a decoded 3-bit array answers
     * false for position 5.
     */
    public boolean hasReasonFlag(CRLReason reason) {
        if (this.isDecoded == false) {
            this.decodeValue();
        }
        int pos = reason.getValue();
        if ((this.reasons != null) && (pos < this.reasons.length)) {
            return this.reasons[pos];
        } else {
            return false;
        }
    }

    public void setReasonFlag(CRLReason reason) {
        if (this.isDecoded == false) {
            this.decodeValue();
        }
        this.doSetReasonFlag(reason);
        this.setValue(this.toByteArray());
    }

    /**
     * All flags are set before a single re-encode at the end.
     */
    public void setReasonFlags(CRLReason[] reasons) {
        if (this.isDecoded == false) {
            this.decodeValue();
        }
        int len = reasons.length;
        for (int i = 0; i < len; i++) {
            this.doSetReasonFlag(reasons[i]);
        }
        this.setValue(this.toByteArray());
    }

    /**
     * Clearing a position outside the array is ignored, but the value is still re-encoded.
     */
    public void clearReasonFlag(CRLReason reason) {
        if (this.isDecoded == false) {
            this.decodeValue();
        }
        int pos = reason.getValue();
        if ((this.reasons != null) && (pos < this.reasons.length)) {
            this.reasons[pos] = false;
        }
        this.setValue(this.toByteArray());
    }

    /**
     * With no reasons array there is nothing to clear and the stored value is left as it is.
     */
    public void clearAllReasonFlags() {
        if (this.isDecoded == false) {
            this.decodeValue();
        }
        if (this.reasons != null) {
            int len = this.reasons.length;
            for (int i = 0; i < len; i++) {
                this.reasons[i] = false;
            }
            this.setValue(this.toByteArray());
        }
    }

    /**
     * Grows the array to CRLReason.LIST.length, keeping existing bits, whenever it is missing or
     * shorter; a decoded 3-bit array, for example, is replaced by a LIST-length one with bits 0 to
     * 2 copied. The reason's value must be below the array length or the store throws
     * ArrayIndexOutOfBoundsException.
     */
    private void doSetReasonFlag(CRLReason reason) {
        if ((this.reasons == null) || (this.reasons.length <
            CRLReason.LIST.length)) {
            boolean[] tmp = new boolean[CRLReason.LIST.length];
            if (this.reasons != null) {
                System.arraycopy(this.reasons, 0, tmp, 0, this.reasons.length);
            }
            this.reasons = tmp;
        }
        this.reasons[reason.getValue()] = true;
        this.reasonsCount++;
    }

    /**
     * Appends the present fields in tag order 0 to 4, each wrapped with its context tag number; a
     * false flag is never written, so only true booleans appear.
     */
    private byte[] toByteArray() {
        ASN1Sequence intSeq = new ASN1Sequence();
        if (this.distPointName != null) {
            intSeq.addElement(
                new ASN1GenericConstructed(this.distPointName, 0));
        }
        if (this.onlyContainsUserCerts == true) {
            intSeq.addElement(
                new ASN1GenericPrimitive(new ASN1Boolean(true), 1));
        }
        if (this.onlyContainsCACerts == true) {
            intSeq.addElement(
                new ASN1GenericPrimitive(new ASN1Boolean(true), 2));
        }
        if ((this.reasons != null) && (this.reasonsCount > 0)) {
            // The bit string is as long as the array and bit i mirrors reasons[i], so a set flag
            // at value 1 yields bit 1.
            ASN1BitString bs = new ASN1BitString(this.reasons.length);
            for (int i = 0; i < this.reasons.length; i++) {
                if (this.reasons[i] == true) {
                    bs.setBit(i);
                }
            }
            intSeq.addElement(new ASN1GenericPrimitive(bs, 3));
        }
        if (this.indirectCRL == true) {
            intSeq.addElement(
                new ASN1GenericPrimitive(new ASN1Boolean(true), 4));
        }
        byte[] toReturn = Utils.toBytes(intSeq);
        this.isDecoded = true;
        return toReturn;
    }

    /**
     * Reads the optional fields strictly in tag order 0 to 4, testing the current tag before each;
     * a field whose tag does not match is treated as absent and reset to its default, and
     * terminate then closes the sequence.
     */
    private void decodeValue() {
        try {
            // An instance from the no-argument constructor has no value yet, so the defaults are
            // encoded first to give the parser an empty sequence.
            if (this.getValue() == null) {
                this.setValue(this.toByteArray());
            }
            UnsyncByteArrayInputStream in =
                new UnsyncByteArrayInputStream(this.getValue());
            ASN1ConstructedInputStream seqIn =
                new ASN1SequenceInputStream(in);
            if ((seqIn.hasMoreData()) && (seqIn.getCurrentTag() == 0)) {
                ASN1ConstructedInputStream inner =
                    new ASN1ConstructedInputStream(seqIn, 0);
                this.distPointName = new CRLDistPointName(inner);
                inner.terminate();
            } else {
                this.distPointName = null;
            }
            if ((seqIn.hasMoreData()) && (seqIn.getCurrentTag() == 1)) {
                // The element arrives with context tag 1 and is retagged as BOOLEAN before
                // ASN1Boolean.inputValue reads it; tags 2, 3 and 4 below are handled the same way
                // with their own types.
                seqIn.setCurrentTag(ASN1Tag.BOOLEAN);
                this.onlyContainsUserCerts = ASN1Boolean.inputValue(seqIn);
            } else {
                this.onlyContainsUserCerts = false;
            }
            if ((seqIn.hasMoreData()) && (seqIn.getCurrentTag() == 2)) {
                seqIn.setCurrentTag(ASN1Tag.BOOLEAN);
                this.onlyContainsCACerts = ASN1Boolean.inputValue(seqIn);
            } else {
                this.onlyContainsCACerts = false;
            }
            if ((seqIn.hasMoreData()) && (seqIn.getCurrentTag() == 3)) {
                seqIn.setCurrentTag(ASN1Tag.BIT_STRING);
                ASN1BitString bs = new ASN1BitString(seqIn);
                // The array takes the bit string's own length, and reasonsCount grows by that
                // length whether or not bits are set; a 9-bit string adds 9.
                this.reasons = new boolean[bs.bitLength()];
                int i = 0;
                try {
                    for (i = 0; i < this.reasons.length; i++) {
                        this.reasons[i] = bs.testBit(i);
                        this.reasonsCount++;
                    }
                } catch (ArrayIndexOutOfBoundsException aioobe) {
                    throw new ASN1FormatException("Unknown reasons flag: " + i);
                }
            } else {
                this.reasons = null;
                this.reasonsCount = 0;
            }
            if ((seqIn.hasMoreData()) && (seqIn.getCurrentTag() == 4)) {
                seqIn.setCurrentTag(ASN1Tag.BOOLEAN);
                this.indirectCRL = ASN1Boolean.inputValue(seqIn);
            } else {
                this.indirectCRL = false;
            }
            seqIn.terminate();
        } catch (IOException ioe) {
            // Callers declare no IOException, so a parse failure is rethrown unchecked.
            throw new IllegalStateException(ioe.toString());
        }
        this.isDecoded = true;
    }

    public String toString() {
        if (this.isDecoded == false) {
            this.decodeValue();
        }
        StringBuffer buf =
            new StringBuffer("issuingDistPointExtension {oid = ").append(
                IssuingDistPointExtension.TYPE.toStringCompact()).
                append(", critical = ").append(this.getCritical()).
                append(", value = [");

        boolean notFirst = false;
        if (this.getDistPointName() != null) {
            buf.append("distPointName = " + this.getDistPointName());
            notFirst = true;
        }

        if (notFirst) {
            buf.append(", ");
        }

        buf.append("onlyContainsUserCerts = " + this.onlyContainsUserCerts());

        buf.append(", onlyContainsCACerts = " + this.onlyContainsCACerts());

        buf.append(", onlySomeReasons = {");
        // Each set position prints its CRLReason.LIST entry; null appears when no reasons array
        // exists.
        if (this.reasons != null) {
            notFirst = false;
            for (int i = 0; i < this.reasons.length; i++) {
                if (notFirst) {
                    buf.append(", ");
                }
                if (this.reasons[i]) {
                    buf.append(CRLReason.LIST[i]);
                }
                notFirst = true;
            }
        } else {
            buf.append("null");
        }
        buf.append("}");

        buf.append(", indirectCRL = " + this.isIndirectCRL());

        buf.append("]}");
        return buf.toString();
    }
}
