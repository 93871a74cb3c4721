package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.cert.GeneralName;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Subject alternative names held as a list of GeneralName and encoded directly as the elements of
 * one SEQUENCE.
 */
public class SubjectAltNameExtension extends X509Extension {
    private static final ASN1ObjectID TYPE = PKIX.id_ce_subjectAltName;

    /**
     * Starts empty so that names can be added to an extension built without a value. decodeValue
     * replaces this list.
     */
    private Vector subjAltName = new Vector();

    /**
     * create an extension without any values
     */
    public SubjectAltNameExtension() {
        super(TYPE);
        // Nothing to decode: the empty list is the whole content.
        isDecoded = true;
    }
    
    /**
     * create a noncritical extension with specified subject alt name
     * @param subjAltName a subject alternative name
     */
    public SubjectAltNameExtension(GeneralName subjAltName) {
        this(subjAltName, false);
    }

    /**
     * create an extension with specified subject alt name
     * @param subjAltName a subject alternative name
     * @param critical is extension marked critical
     */
    public SubjectAltNameExtension(GeneralName subjAltName,
        boolean critical) {
        super(TYPE, critical);
        this.subjAltName.addElement(subjAltName);
        setValue(toByteArray());
    }

    /**
     * create a noncritical extension with alternative names
     * @param subjAltName vector of subject alternative names
     */
    public SubjectAltNameExtension(Vector subjAltName) {
        this(subjAltName, false);
    }
    
    /**
     * create an extension with specified subject alt name
     * @param subjAltName vector of subject alternative names
     * @param critical is extension marked critical
     */
    public SubjectAltNameExtension(Vector subjAltName, boolean critical) {
        super(TYPE, critical);
        // The given vector is stored as it is, not copied.
        this.subjAltName = subjAltName;
        setValue(toByteArray());
    }

    /**
     * create an extension by decoding extension at specified stream
     * @param encoded encoded extension, starting at Extension
     * @throws IOException if data is incorrectly formatted
     */
    public SubjectAltNameExtension(InputStream encoded)
    throws IOException {
        super(encoded);
    }

    /**
     * get subject alt name(s)
     * @return an Enumeration of <code>GeneralName</code>s
     */
    public Enumeration subjectAltName() {
        if (!isDecoded)
            decodeValue();
        // The enumeration runs over the stored vector itself.
        return subjAltName.elements();
    }

    /**
     * add subject alt name
     * @param subjAltName subject alternative name
     */
    public void addSubjectAltName(GeneralName subjAltName) {
        if (!isDecoded)
            decodeValue();
        this.subjAltName.addElement(subjAltName);
        setValue(toByteArray());
    }

    private byte[] toByteArray() {
        // Names are placed straight in the SEQUENCE with no per-name wrapper, unlike the subtrees
        // in name constraints.
        byte[] encoding = Utils.toBytes(new ASN1Sequence(subjAltName));

        // set flag so value is not decoded
        isDecoded = true;
        return encoding;
    }

    private void decodeValue() {
        try {
            InputStream instream = new UnsyncByteArrayInputStream(getValue());
            ASN1ConstructedInputStream vStream
                = new ASN1SequenceInputStream(instream);
            // A fresh list, so decoded names are not added after any names already held.
            subjAltName = new Vector();
            while (vStream.hasMoreData())
                subjAltName.addElement(new GeneralName(vStream));
            
            vStream.terminate();
            // A value with no names is rejected, after the whole sequence has been read.
            if (subjAltName.size() == 0)
                throw new ASN1FormatException("No GeneralName defined for extension");

        }
        catch (IOException e) {
            // Decoding runs inside an accessor that cannot throw checked exceptions.
            throw new IllegalStateException(e.toString());
        }

        // set flag so value is decoded
        isDecoded = true;
    }

    public String toString() {
        if (!isDecoded)
            decodeValue();
        StringBuffer buffer
            = new StringBuffer("subjectAltNameExtension {oid = ");
        buffer.append(TYPE.toStringCompact())
              .append(", critical = ")
              .append(getCritical())
              .append(", value = [");
        if (subjAltName != null) {
            buffer.append("subjectAltNames = {");
            boolean nameStarted = false;
            for (int i=0, n=subjAltName.size(); i<n; i++) {
                if (nameStarted)
                    buffer.append(", ");
                buffer.append(((GeneralName)subjAltName.elementAt(i)).toString());
                nameStarted = true;
            }
            buffer.append("}");
        }
        buffer.append("]}");

        return buffer.toString();
    }
}
