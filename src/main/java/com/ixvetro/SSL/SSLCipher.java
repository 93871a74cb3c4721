package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.Cipher;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.RC2AlgorithmIdentifier;
import com.ixvetro.crypto.SymmetricKey;

import java.io.IOException;

/**
 * The record protection of one direction of a connection: the MAC (MACHashV3 for SSL 3.0,
 * MACHashV31 for TLS 1.0) and the bulk cipher. A block cipher runs in CBC mode with the IV from
 * the key block, its chain carrying over from record to record; the padding is the SSL one (pad
 * bytes, then the pad length byte). Without an algorithm the data passes unencrypted.
 */
public class SSLCipher {

    private AlgorithmIdentifier algID;
    private boolean exportable;
    private int maxExportableKeySize;
    private int ivSize;
    private ProtocolVersion version;
    private SSLCrypto sslCrypto;

    /**
     * One instance serves one direction: setReadKeyMaterials and setWriteKeyMaterials both replace
     * this same cipher.
     */
    private MACHash mac;
    private Cipher cipher;

    /** the MAC of the last record protected or unprotected */
    private byte[] macValue;
    /** whether the last record unprotected had a good MAC and padding */
    private boolean macOK = true;

    private SSLCipher(AlgorithmIdentifier algID, boolean exportable, int maxExportableKeySize,
		      int ivSize, int macAlg, ProtocolVersion version, SSLCrypto sslCrypto)
	throws AlgorithmIdentifierException {
	this.algID = algID;
	this.exportable = exportable;
	this.maxExportableKeySize = maxExportableKeySize;
	this.ivSize = ivSize;
	this.version = version;
	this.sslCrypto = sslCrypto;
	// The MAC algorithm is fixed here by the version; only its keys change later.
	mac = MACHash.getInstance(macAlg, version, sslCrypto);
    }

    /**
     * Creates the protection of one direction; the keys come later through
     * setReadKeyMaterials or setWriteKeyMaterials.
     * @param algID the bulk cipher, null for none
     * @param exportable whether the suite is an export one
     * @param maxExportableKeySize the largest RSA modulus (bytes) an export suite may use
     * @param ivSize the IV size, which is the block size of a block cipher and 0 otherwise
     * @param macAlg MACHash.NULL, MACHash.MD5 or MACHash.SHA
     * @param version the protocol version, which selects the MAC
     * @param sslCrypto the crypto provider
     */
    public static SSLCipher getInstance(AlgorithmIdentifier algID, boolean exportable,
					int maxExportableKeySize, int ivSize, int macAlg,
					ProtocolVersion version, SSLCrypto sslCrypto)
	throws AlgorithmIdentifierException {
	return new SSLCipher(algID, exportable, maxExportableKeySize, ivSize, macAlg,
			     version, sslCrypto);
    }

    /**
     * Keys this cipher with the read MAC secret, key and IV of the connection state.
     */
    public void setReadKeyMaterials(ConnectionState cs) throws IOException {
	mac.setReadKey(new SymmetricKey(cs.getReadMACSecret()));
	cipher = makeCipher(cs.getReadKey(), cs.getReadIV());
	// A fresh read key starts with no failed record.
	macOK = true;
    }

    /**
     * Keys this cipher with the write MAC secret, key and IV of the connection state.
     */
    public void setWriteKeyMaterials(ConnectionState cs) throws IOException {
	mac.setWriteKey(new SymmetricKey(cs.getWriteMACSecret()));
	cipher = makeCipher(cs.getWriteKey(), cs.getWriteIV());
    }

    private Cipher makeCipher(byte[] key, byte[] iv) throws IOException {
	if (algID == null)
	    return null;
	try {
	    AlgorithmIdentifier id = algID;
	    // RC2 takes its IV and effective key bits from a new identifier: 40 bits for export,
	    // otherwise the full key length (16 bytes give 128).
	    if (algID.getOID().equals(AlgID.RC2_CBC.getOID()))
		id = new RC2AlgorithmIdentifier((byte[])iv.clone(), exportable ? 40 : key.length * 8);
	    Cipher c = sslCrypto.getCipherInstance(id, new SymmetricKey(key));
	    // CBC mode and the IV apply only to a block cipher. A stream cipher (ivSize 0) is used as
	    // made.
	    if (ivSize > 0) {
		if (c.getMode() != Cipher.CBC)
		    c.setMode(Cipher.CBC);
		c.setIV(iv);
	    }
	    return c;
	} catch (AlgorithmIdentifierException e) {
	    // Every keying failure surfaces as a fatal alert rather than as a crypto exception.
	    throw internalError(e.toString());
	} catch (InvalidKeyException e) {
	    throw internalError(e.toString());
	} catch (CipherException e) {
	    throw internalError(e.toString());
	}
    }

    private static AlertException internalError(String text) {
	AlertException ae = new AlertException(text, "TLS1",
				new Alert(Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR), 2);
	// SSL 3.0 has no internal_error alert, so that version gets handshake_failure.
	ae.addAlert("SSL3", new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
	return ae;
    }

    /**
     * Protects one record: appends the MAC of (sequence number, type, length, data), pads to the
     * block size for a block cipher and encrypts.
     * @param data the plain fragment
     * @param seq the write sequence number
     * @param type the content type
     * @param len the length of the fragment
     * @return the protected fragment
     */
    public byte[] digestAndEncrypt(byte[] data, long seq, int type, int len)
	throws CipherException {
	macValue = mac.generateMAC(seq, type, len, data);
	// A NULL MAC yields no value and adds no bytes.
	int macLen = macValue == null ? 0 : macValue.length;
	// the least padding: SSL 3.0 wants padding_length below the block size
	int padLen = ivSize > 0 ? (ivSize - (len + macLen + 1) % ivSize) % ivSize : 0;
	// Example: 8-byte blocks, 10 data bytes and 20 MAC bytes give 31 % 8 = 7, so padLen is 1 and
	// the output is 32 bytes, a whole number of blocks. When len + macLen + 1 already fills whole
	// blocks, the outer % makes padLen 0.
	byte[] out = new byte[len + macLen + (ivSize > 0 ? padLen + 1 : 0)];
	System.arraycopy(data, 0, out, 0, len);
	if (macLen > 0)
	    System.arraycopy(macValue, 0, out, len, macLen);
	// Every pad byte and the trailing length byte hold padLen.
	if (ivSize > 0)
	    for (int i = len + macLen; i < out.length; i++)
		out[i] = (byte)padLen;
	if (cipher == null)
	    return out;
	return cipher.encrypt(out, 0, out.length, false);
    }

    /**
     * Unprotects one record: decrypts, removes the padding and the MAC, and checks the MAC
     * (verifyMAC tells the result).
     * @param data the protected fragment
     * @param seq the read sequence number
     * @param type the content type
     * @return the plain fragment
     * @exception CipherException if the fragment is no whole number of blocks
     */
    public byte[] digestAndDecrypt(byte[] data, long seq, int type)
	throws CipherException {
	byte[] plain = data;
	if (cipher != null) {
	    // This is checked before decrypting. An empty fragment or a partial block throws, rather
	    // than counting as a bad MAC.
	    if (ivSize > 0 && (data.length == 0 || data.length % ivSize != 0))
		throw new CipherException("Record length is not a multiple of the block size");
	    plain = cipher.decrypt(data, 0, data.length, false);
	}
	int macLen = mac.getHashSize();
	int end = plain.length;
	boolean padOK = true;
	if (ivSize > 0 && cipher != null) {
	    // The last plain byte is the padding length.
	    int padLen = plain[end - 1] & 0xff;
	    // Too long a padding only marks the record bad; end stays put and the MAC step still runs.
	    if (padLen + 1 + macLen > end)
		padOK = false;
	    else {
		// TLS 1.0 fixes every padding byte to the padding length; SSL 3.0 leaves them free
		if (version.equals(ProtocolVersion.TLS1))
		    for (int i = end - padLen - 1; i < end - 1; i++)
			if ((plain[i] & 0xff) != padLen)
			    padOK = false;
		// Drops the pad bytes and the length byte.
		end -= padLen + 1;
	    }
	}
	if (end < macLen) {
	    padOK = false;
	    end = macLen;
	}
	byte[] out = new byte[end - macLen];
	System.arraycopy(plain, 0, out, 0, out.length);
	macValue = null;
	if (macLen > 0) {
	    macValue = new byte[macLen];
	    System.arraycopy(plain, end - macLen, macValue, 0, macLen);
	}
	// The MAC is verified even when the padding failed. Callers learn of either failure only
	// through verifyMAC.
	macOK = mac.verifyInputMAC(macValue, seq, type, out.length, out) && padOK;
	return out;
    }

    /**
     * Tells whether the last record given to digestAndDecrypt had a good MAC.
     */
    public boolean verifyMAC() {
	return macOK;
    }

    /** Returns the MAC of the last record protected or unprotected. */
    public byte[] getMACValue() {
	return macValue;
    }

    /** Returns the MAC length: 0, 16 (MD5) or 20 (SHA). */
    public int getMAClength() {
	return mac.getHashSize();
    }

    /** Returns the IV size, 0 for a stream cipher. */
    public int getIVSize() {
	return ivSize;
    }

    /** Tells whether this is an export cipher. */
    public boolean getIsExportable() {
	return exportable;
    }

    /** Returns the largest RSA modulus in bytes an export suite may use directly. */
    public int getMaxExportableKeySize() {
	return maxExportableKeySize;
    }

    /** Erases the keys. */
    public void erase() {
	if (cipher != null)
	    cipher.erase();
	mac.erase();
    }

    public String toString() {
	return (algID == null ? "NULL" : cipher == null ? algID.getOID().toString()
		: cipher.algName()) + " / " + mac + (exportable ? " (export)" : "");
    }
}
