package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Netscape certificate type flags held as one boolean per bit and encoded as an ASN.1 BIT STRING.
 * Bit i is the constant with value i, and bit 4 is reserved.
 */
public class NetscapeCertTypeExtension extends X509Extension {

    /** Netscape SSL client cert usage */
    public static final int SSL_CLIENT = 0;

    /** Netscape SSL server cert usage */
    public static final int SSL_SERVER = 1;

    /** Netscape SMIME signing cert usage */
    public static final int SMIME = 2;
    /** Netscape object signing cert usage */
    public static final int OBJECT_SIGNING = 3;

    /** Netscape SSL CA cert usage */
    public static final int SSL_CA = 5;
    /** Netscape SMIME CA cert usage */
    public static final int SMIME_CA = 6;
    /** Netscape object signing CA cert usage */
    public static final int OBJECT_SIGNING_CA = 7;

    // field is reserved (bit 4)
    private static final int RESERVED = 4;

    /**
     * Eight entries, bits 0 to 7. Index 4 stays in the list so that array positions line up with
     * bit numbers.
     */
    private static final int[] LIST = {0,1,2,3,4,5,6,7};
    /**
     * The entry at index 4 is printed only when a decoded value has the reserved bit set.
     */
    private static final String[] description
        = {"SSL CLIENT",
           "SSL SERVER",
           "SMIME",
           "OBJECT SIGNING",
           "RESERVED",
           "SSL_CA",
           "SMIME CA",
           "OBJECT SIGNING_CA"};
 
    private static final ASN1ObjectID TYPE = X509Extension.id_netscape_ce_type;

    /**
     * decodeValue replaces this array with one sized to the encoded bit length, which can be
     * shorter than 8.
     */
    private boolean[] certUsage = new boolean[LIST.length];

    public NetscapeCertTypeExtension() {
        super(TYPE);
        // Nothing to decode: the all-false flags are the whole content.
        isDecoded = true;
    }

    /**
     * create an extension with no usage flags set
     * @param critical is extension critical?
     */
    public NetscapeCertTypeExtension(boolean critical) {
        super(TYPE, critical);
        // Encodes the all-false flags so the extension carries a value from the start.
        setValue(toByteArray());
    }

    /**
     * create cert type extension with given flags
     * @param certUsage array containing cert usage flags
     * @param critical is extension critical?
     */
    public NetscapeCertTypeExtension(int[] certUsage, boolean critical) {
        super(TYPE, critical);
        setUsageFlags(certUsage);
    }

    /**
     * create a usage extension from encoded data
     * @param encoded encoded cert usage info, starting at Extension
     * @throws IOException if data is incorrectly formatted
     */
    public NetscapeCertTypeExtension(InputStream encoded)
    throws IOException {
        super(encoded);
    }

    /**
     * is usage flag set?
     * @param usageFlag cert usage flag
     * @return <code>true</code> if flag set, <code>false</code> otherwise
     */
    public boolean hasUsageFlag(int usageFlag) {
        if (!isDecoded)
            decodeValue();
        // A flag beyond the decoded bit length reads as false. A negative flag throws
        // ArrayIndexOutOfBoundsException.
        return (certUsage != null && usageFlag < certUsage.length
            ? certUsage[usageFlag]: false);
    }

    /**
     * set a cert usage flag
     * @param usageFlag cert usage flag to set
     */
    public void setUsageFlag(int usageFlag) {
        if (!isDecoded)
            decodeValue();
        doSetUsageFlag(usageFlag);
        setValue(toByteArray());
    }

    /**
     * set an array of usage flags
     * @param usageFlags array of cert usage flags to set
     */
    public void setUsageFlags(int[] usageFlags) {
        // The flags constructor comes here before there is any value to decode.
        if (!isDecoded && getValue() != null)
            decodeValue();
        int numFlags = usageFlags.length;
        for (int i=0; i<numFlags; i++)
            doSetUsageFlag(usageFlags[i]);
        setValue(toByteArray());
    }

    /**
     * clear a cert usage flag
     * @param usageFlag cert usage flag to clear
     */
    public void clearUsageFlag(int usageFlag) {
        if (!isDecoded)
            decodeValue();
        // Out-of-range flags are ignored, but the value is still re-encoded.
        if (certUsage != null && usageFlag < certUsage.length) {
            certUsage[usageFlag] = false;
        }
        setValue(toByteArray());
    }

    /**
     * clear all usage flags
     */
    public void clearAllUsageFlags() {
        if (certUsage != null) {
            int numFlags = certUsage.length;
            for (int i=0; i<numFlags; i++)
                certUsage[i] = false;
            setValue(toByteArray());
        }
    }


    /**
     * Grows a short decoded array to all 8 flags and keeps its existing bits. A flag of 8 or more
     * throws ArrayIndexOutOfBoundsException.
     */
    private void doSetUsageFlag(int usageFlag) {
        if (certUsage == null || certUsage.length < LIST.length) {
            boolean[] tempFlag = new boolean[LIST.length];
            if (certUsage != null) {
                System.arraycopy(certUsage, 0, tempFlag, 0, certUsage.length);
            }
            certUsage = tempFlag;
        }

        certUsage[usageFlag] = true;
    }

    private byte[] toByteArray() {
        // The bit string is as long as the array. A decoded 4-bit value re-encodes as 4 bits,
        // while a grown array encodes as 8.
        ASN1BitString flags = new ASN1BitString(certUsage.length);
        for (int i=0; i<certUsage.length; i++)
            if (certUsage[i])
                flags.setBit(i);
        // The fields already match the bytes being encoded, so marking them decoded stops a later
        // decode from replacing them.
        byte[] encoding = Utils.toBytes(flags);

        // set flag so value is not decoded
        isDecoded = true;

        return encoding;
    }

    private void decodeValue() {
        try {
            InputStream instream
                = new UnsyncByteArrayInputStream(getValue());
            ASN1BitString flags = new ASN1BitString(instream);
            // The array is sized from the encoded bit length. For example, a 6-bit string yields
            // flags 0 to 5 only.
            certUsage = new boolean[flags.bitLength()];
            int usageFlag = 0;
            try {
                for (usageFlag=0;
                     usageFlag<certUsage.length; usageFlag++)
                    certUsage[usageFlag] = flags.testBit(usageFlag);
            }
            catch (ArrayIndexOutOfBoundsException e) {
                throw new ASN1FormatException
                ("Unknown cert usage flag: "+usageFlag);
            }
        }
        catch (IOException e) {
            // Decoding runs inside getters that cannot throw checked exceptions, so the failure is
            // rethrown unchecked.
            throw new IllegalStateException(e.toString());
        }

        // set flag so value is decoded
        isDecoded = true;
    }

    public String toString() {
        if (!isDecoded)
            decodeValue();
        StringBuffer buffer = new StringBuffer("netscapeCertTypeExtension {oid = ");
        buffer.append(TYPE.toStringCompact())
              .append(", critical = ")
              .append(getCritical())
              .append(", value = [");
        boolean listStarted = false;
        // Only the 8 listed bits are printed, whatever the decoded length.
        for (int i=0; i<LIST.length; i++) {
            if (hasUsageFlag(i)) {
                if (listStarted)
                    buffer.append(", ");
                buffer.append(description[i]);
                listStarted = true;
            }
        }
        buffer.append("]}");

        return buffer.toString();
    }
}
