package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Tag;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Name constraints held as two lists of GeneralName. They are encoded as a SEQUENCE holding an
 * optional [0] permitted list and an optional [1] excluded list, with each name wrapped in its own
 * SEQUENCE.
 */
public class NameConstraintsExtension extends X509Extension {
    
    private static final ASN1ObjectID TYPE = PKIX.id_ce_nameConstraints;

    /**
     * A null list means the field is absent. An empty list encodes the same as null.
     */
    private Vector permitted;
    private Vector excluded;

    /** 
     * create an extension with no values
     */
    public NameConstraintsExtension() {
        super(TYPE);
        // Nothing to decode: both lists are absent.
        isDecoded = true;
    }

    /**
     * create an extension with specified name constraints
     * creates a critical extension
     * @param permitted permitted names
     * @param excluded excluded names
     */
    public NameConstraintsExtension(Vector permitted,
        Vector excluded) {
        // This form always marks the extension critical.
        this(permitted, excluded, true);
    }

    /** 
     * create an extension with specified name constraints
     * @param permitted permitted names
     * @param excluded excluded names
     * @param critical is extension critical?
     */
    public NameConstraintsExtension(Vector permitted,
        Vector excluded,
        boolean critical) {
        super(TYPE, critical);
        // The given vectors are stored as they are, not copied.
        this.permitted = permitted;
        this.excluded = excluded;
        setValue(toByteArray());
    }

    /**
     * create an extension by decoding extension at specified stream
     * @param encoded encoded extension, starting at Extension
     * @throws IOException if data is incorrectly formatted
     */
    public NameConstraintsExtension(InputStream encoded)
    throws IOException {
        super(encoded);
    }

    /**
     * get permitted subtree names, or null if no names permitted
     * @return a vector of <code>GeneralName</code>s
     */
    public Vector getPermittedSubtrees() {
        // Returns null when the decoded value had no [0] field.
        if (!isDecoded)
            decodeValue();
        return permitted;
    }

    /**
     * get excluded subtree names, or null if no names excluded
     * @return a vector of <code>GeneralName</code>s
     */
    public Vector getExcludedSubtrees() {
        if (!isDecoded)
            decodeValue();
        return excluded;
    }

    /**
     * add a permitted subtree name
     * @param permitted name to permit
     */
    public void addPermittedSubtree(GeneralName permitted) {
        if (!isDecoded)
            decodeValue();
        // The list is created on first use so that null can keep meaning absent.
        if (this.permitted == null)
            this.permitted = new Vector();
        this.permitted.addElement(permitted);
        setValue(toByteArray());
    }

    /**
     * add an excluded subtree name
     * @param excluded name to exclude
     */
    public void addExcludedSubtree(GeneralName excluded) {
        if (!isDecoded)
            decodeValue();
        if (this.excluded == null)
            this.excluded = new Vector();
        this.excluded.addElement(excluded);
        setValue(toByteArray());
    }

    private byte[] toByteArray() {
        ASN1Sequence value = new ASN1Sequence();
        // The [0] field is written only when at least one name is present.
        if (permitted != null && permitted.size() > 0) {
            ASN1GenericConstructed permittedChoice
                = new ASN1GenericConstructed(0);
            for (int i=0, n=permitted.size(); i<n; i++) {
                // Each name goes in its own one-element SEQUENCE, so only the base name of the
                // subtree is written.
                ASN1Sequence subtreeGeneralName = new ASN1Sequence();
                subtreeGeneralName.addElement((GeneralName)permitted.elementAt(i));
                permittedChoice.addElement(subtreeGeneralName);
            }
            value.addElement(permittedChoice);
        }

        // Written after the permitted field, so [1] always follows [0] in the encoding.
        if (excluded != null && excluded.size() > 0) {
            ASN1GenericConstructed excludedChoice
                = new ASN1GenericConstructed(1);
            for (int i=0, n=excluded.size(); i<n; i++) {
                ASN1Sequence subtreeGeneralName = new ASN1Sequence();
                subtreeGeneralName.addElement((GeneralName)excluded.elementAt(i));
                excludedChoice.addElement(subtreeGeneralName);
            }
            value.addElement(excludedChoice);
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
            // Permitted is tested before excluded, matching the order toByteArray writes them in.
            if (tvStream.hasMoreData()
                && tvStream.getCurrentTag() == 0) {
                // permitted; retag as SEQUENCE
                tvStream.setCurrentTag(ASN1Tag.SEQUENCE);
                ASN1SequenceInputStream sequenceStream = new ASN1SequenceInputStream(tvStream);
                permitted = new Vector();
                while (sequenceStream.hasMoreData()) {
                    ASN1Sequence subtreeGeneralName
                        = new ASN1Sequence(sequenceStream);
                    // Only the first element of each subtree SEQUENCE is kept. Any further
                    // elements are read but dropped.
                    permitted.addElement(new GeneralName(Utils.toStream(subtreeGeneralName.elementAt(0))));
                }
                // Ends the inner list before the outer stream reads its next field.
                sequenceStream.terminate();
            }
            if (tvStream.hasMoreData()
                && tvStream.getCurrentTag() == 1) {
                // excluded; retag as SEQUENCE
                tvStream.setCurrentTag(ASN1Tag.SEQUENCE);
                ASN1SequenceInputStream sequenceStream = new ASN1SequenceInputStream(tvStream);
                excluded = new Vector();
                while (sequenceStream.hasMoreData()) {
                    ASN1Sequence subtreeGeneralName
                        = new ASN1Sequence(sequenceStream);
                    excluded.addElement(new GeneralName(Utils.toStream(subtreeGeneralName.elementAt(0))));
                }
                sequenceStream.terminate();
            }
            tvStream.terminate();

            // A value holding neither list is rejected. So is one whose first field carries
            // another tag, because neither branch matches it.
            if (permitted == null
                && excluded == null)
                throw new ASN1FormatException("No name constraints defined for extension");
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
        StringBuffer buffer = new StringBuffer("nameConstraintsExtension {oid = ");
        buffer.append(TYPE.toStringCompact())
              .append(", critical = ")
              .append(getCritical())
              .append(", value = [");

        boolean doneOne = false;
        // The getters return the already-decoded fields here, since decoding was done at the top
        // of this method.
        if (getPermittedSubtrees() != null) {
            buffer.append("permitted = {");
            boolean newEntry = false;
            for (int i=0, n=getPermittedSubtrees().size(); i<n; i++) {
                if (newEntry)
                    buffer.append(", ");
                buffer.append(((GeneralName)getPermittedSubtrees().elementAt(i)).toString());
                newEntry = true;
            }
            buffer.append("}");
            doneOne = true;
        }
        if (getExcludedSubtrees() != null) {
            if (doneOne)
                buffer.append(", ");
            buffer.append("excluded = {");
            boolean newEntry = false;
            for (int i=0, n=getExcludedSubtrees().size(); i<n; i++) {
                if (newEntry)
                    buffer.append(", ");
                buffer.append(((GeneralName)getExcludedSubtrees().elementAt(i)).toString());
                newEntry = true;
            }
            buffer.append("}");
        }
        buffer.append("]}");

        return buffer.toString();
    }
}
