package com.ixvetro.cert.extension;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.PKIX;
import com.ixvetro.cert.X509Extension;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Key usage flags held as one boolean per bit and encoded as an ASN.1 BIT STRING, where bit i is
 * the flag with value i. The stored value is decoded into the array only on first read or change.
 */
public class KeyUsageExtension extends X509Extension {
    public static final int DIGITAL_SIGNATURE = 0;
    public static final int NON_REPUDIATION = 1;
    public static final int KEY_ENCIPHERMENT = 2;
    public static final int DATA_ENCIPHERMENT = 3;
    public static final int KEY_AGREEMENT = 4;
    public static final int KEY_CERT_SIGN = 5;
    public static final int CRL_SIGN = 6;
    public static final int ENCIPHER_ONLY = 7;
    public static final int DECIPHER_ONLY = 8;

    /**
     * The length of this list (9) fixes how many flags can be set and how many are printed. Each
     * entry equals its bit index.
     */
    private static final int[] LIST = {0,1,2,3,4,5,6,7,8};
    private static final String[] description = {
	    "DIGITAL SIGNATURE",
	    "NON REPUDIATION",
	    "KEY ENCIPHERMENT",
	    "DATA ENCIPHERMENT",
	    "KEY AGREEMENT",
	    "KEY CERT_SIGN",
	    "CRL SIGN",
	    "ENCIPHER ONLY",
	    "DECIPHER ONLY"
    };

    private static final ASN1ObjectID TYPE = PKIX.id_ce_keyUsage;

    /**
     * decodeValue replaces this array with one sized to the encoded bit length, which can be
     * shorter than 9.
     */
    private boolean[] keyUsage = new boolean[LIST.length];

    public KeyUsageExtension() {
        super(TYPE);
        // Nothing to decode: the all-false flags are the whole content.
        isDecoded = true;
    }

    /**
     * create key usage extension
     * @param critical is extension critical?
     */
    public KeyUsageExtension(boolean critical) {
        super(TYPE, critical);
        // Encodes the all-false flags so the extension carries a value from the start.
        setValue(toByteArray());
    }

    /**
     * create a key usage extension with given flags
     * @param keyUsage array containing key usage flags
     * @param critical is extension critical?
     */
    public KeyUsageExtension(int[] keyUsage, boolean critical) {
        super(TYPE, critical);
        setUsageFlags(keyUsage);
    }

    /**
     * create a key usage extension from encoded data
     * @param encoded encoded key usage info, starting at Extension
     * @throws IOException if data is incorrecty formatted
     */
    public KeyUsageExtension(InputStream encoded)
    throws IOException {
        super(encoded);
    }

    /**
     * is usage flag set?
     * @param usageFlag key usage flag
     * @return <code>true</code> if flag set, <code>false</code> otherwise
     */
    public boolean hasUsageFlag(int usageFlag) {
        // Encoding paths set isDecoded, so only a value not yet decoded is parsed here.
        if (!isDecoded)
            decodeValue();
        // A flag beyond the decoded bit length reads as false. A negative flag throws
        // ArrayIndexOutOfBoundsException.
        return (keyUsage != null && usageFlag < keyUsage.length
            ? keyUsage[usageFlag] : false);
    }

    /**
     * set a key usage flag
     * @param usageFlag key usage flag to set
     */
    public void setUsageFlag(int usageFlag) {
        if (!isDecoded)
            decodeValue();
        doSetUsageFlag(usageFlag);
        setValue(toByteArray());
    }

    /**
     * Sets every listed flag, then re-encodes once rather than once per flag.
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
     * clear a key usage flag
     * @param usageFlag key usage flag to clear
     */
    public void clearUsageFlag(int usageFlag) {
        if (!isDecoded)
            decodeValue();
        // Out-of-range flags are ignored, but the value is still re-encoded.
        if (keyUsage != null && usageFlag < keyUsage.length)
            keyUsage[usageFlag] = false;
        setValue(toByteArray());
    }

    /**
     * clear all key usage flags
     */
    public void clearAllUsageFlags() {
        if (keyUsage != null) {
            int numFlags = keyUsage.length;
            for (int i=0; i<numFlags; i++)
                keyUsage[i] = false;
            setValue(toByteArray()); // reset value
        }
    }

    /**
     * Grows a short decoded array to the full 9 flags and keeps its existing bits. A flag of 9 or
     * more, or a negative one, throws ArrayIndexOutOfBoundsException.
     */
    private void doSetUsageFlag(int usageFlag) {
        if (keyUsage == null || keyUsage.length < LIST.length) {
            boolean[] tempFlag = new boolean[LIST.length];
            if (keyUsage != null) {
                System.arraycopy(keyUsage, 0, tempFlag, 0, keyUsage.length);
            }
            keyUsage = tempFlag;
        }

        keyUsage[usageFlag] = true;
    }

    private byte[] toByteArray() {
        // The bit string is as long as the array. A decoded 3-bit value re-encodes as 3 bits,
        // while a grown array encodes as 9.
        ASN1BitString flags = new ASN1BitString(keyUsage.length);
        for (int i=0; i<keyUsage.length; i++)
            if (keyUsage[i])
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
            // The array is sized from the encoded bit length. For example, a 2-bit string yields
            // flags 0 and 1 only.
            keyUsage = new boolean[flags.bitLength()];
            int usageFlag = 0;
            try {
                for (usageFlag=0;
                     usageFlag<keyUsage.length; usageFlag++)
                    keyUsage[usageFlag] = flags.testBit(usageFlag);
            }
            catch (ArrayIndexOutOfBoundsException e) {
                throw new ASN1FormatException
                ("Unknown key usage flag: "+usageFlag);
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
        StringBuffer buffer = new StringBuffer("keyUsageExtension {oid = ");
        buffer.append(TYPE.toStringCompact())
              .append(", critical = ")
              .append(getCritical())
              .append(", value = [");
        boolean listStarted = false;
        // Walks the known flag list rather than the array, so only the 9 named flags are printed.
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
