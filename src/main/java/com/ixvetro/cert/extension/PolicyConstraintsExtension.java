package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Tag;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * Policy constraints held as two optional integers, encoded as a SEQUENCE with requireExplicit
 * under implicit tag [0] and inhibitMapping under implicit tag [1]. Null means the field is
 * absent.
 */
public class PolicyConstraintsExtension extends X509Extension {
    private static final ASN1ObjectID TYPE = PKIX.id_ce_policyConstraints;

    private BigInteger requireExplicit;
    private BigInteger inhibitMapping;

    /**
     * create an extension with no values
     */
    public PolicyConstraintsExtension() {
        super(TYPE);
    }

    /**
     * create a noncritical extension with specified requireExplicit
     * and inhibitMapping parameters
     */
    public PolicyConstraintsExtension(BigInteger requireExplicit,
        BigInteger inhibitMapping) {
        // This form always marks the extension noncritical.
        this(requireExplicit, inhibitMapping, false);
    }

    /**
     * create an extension with specified requireExplicit
     * and inhibitMapping parameters
     * @param requireExplicit requireExplicit value
     * @param inhibitMapping inhibitMapping value
     * @param critical is extension critical?
     */
    public PolicyConstraintsExtension(BigInteger requireExplicit,
        BigInteger inhibitMapping,
        boolean critical) {
        super(TYPE, critical);
        this.requireExplicit = requireExplicit;
        this.inhibitMapping = inhibitMapping;
        setValue(toByteArray());
    }

    /**
     * create an extension by decoding extension at specified stream
     * @param encoded encoded extension, starting at Extension
     * @throws IOException if data is incorrectly formatted
     */
    public PolicyConstraintsExtension(InputStream encoded)
    throws IOException {
        super(encoded);
    }

    /**
     * get requireExplicit policy
     * @return requireExplicit policy, or <code>null</code> if not present
     */
    public BigInteger getRequireExplicitPolicy() {
        if (!isDecoded)
            decodeValue();
        return requireExplicit;
    }

    /**
     * get inhibitPolicyMapping value
     * @return inhibitPolicyMapping value, or <code>null</code> if not present
     */
    public BigInteger getInhibitPolicyMapping() {
        if (!isDecoded)
            decodeValue();
        return inhibitMapping;
    }

    private byte[] toByteArray() {
        ASN1Sequence value = new ASN1Sequence();
        if (requireExplicit != null) {
            ASN1GenericPrimitive requireExplicitChoice
                = new ASN1GenericPrimitive(new ASN1Integer(requireExplicit), 0);
            value.addElement(requireExplicitChoice);
        }

        // Written after requireExplicit, so [1] always follows [0].
        if (inhibitMapping != null) {
            ASN1GenericPrimitive inhibitMappingChoice
                = new ASN1GenericPrimitive(new ASN1Integer(inhibitMapping), 1);
            value.addElement(inhibitMappingChoice);
        }

        byte[] encoding = Utils.toBytes(value);
        // set flag so value is not decoded
        isDecoded = true;
        return encoding;
    }

    private void decodeValue() {
        try {
            InputStream instream = new UnsyncByteArrayInputStream(getValue());
            ASN1ConstructedInputStream tvStream = new ASN1SequenceInputStream(instream);
            if (tvStream.hasMoreData()
                && tvStream.getCurrentTag() == 0) {
                // requireExplicit; retag as INTEGER
                tvStream.setCurrentTag(ASN1Tag.INTEGER);
                requireExplicit = ASN1Integer.inputValue(tvStream);
            }
            else
                requireExplicit = null;

            if (tvStream.hasMoreData()
                && tvStream.getCurrentTag() == 1) {
                // inhibitPolicyMapping; retag as INTEGER
                tvStream.setCurrentTag(ASN1Tag.INTEGER);
                inhibitMapping = ASN1Integer.inputValue(tvStream);
            }
            else
                inhibitMapping = null;

            // A value holding neither field is rejected. So is one whose first field carries a tag
            // other than 0 or 1, because neither branch matches it.
            if (requireExplicit == null
                && inhibitMapping == null)
                throw new ASN1FormatException("Malformed extension contents");
            tvStream.terminate();
        }
        catch (IOException e) {
            // Decoding runs inside getters that cannot throw checked exceptions.
            throw new IllegalStateException(e.toString());
        }

        // set flag so value is decoded
        isDecoded = true;
    }

    public String toString() {
        if (!isDecoded)
            decodeValue();
        StringBuffer buffer = new StringBuffer("policyConstraintsExtension {oid = ");
        buffer.append(TYPE.toStringCompact())
              .append(", critical = ")
              .append(getCritical())
              .append(", value = [");
        boolean doneOne = false;
        if (getRequireExplicitPolicy() != null) {
            buffer.append("requireExplicit = ")
                  .append(getRequireExplicitPolicy());
            doneOne = true;
        }
        if (getInhibitPolicyMapping() != null) {
            if (doneOne)
                buffer.append(", ");
            buffer.append("inhibitMapping = ")
                  .append(getInhibitPolicyMapping());
        }
        buffer.append("]}");
        return buffer.toString();
    }
}
