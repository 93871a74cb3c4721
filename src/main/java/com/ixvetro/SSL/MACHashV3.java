package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.Utils;

import java.io.IOException;

/**
 * Message authentication -- MAC implemintations for protocol version3
 */

public class MACHashV3 extends MACHash {

    /**
     * The <code>pad1[]</code><i>_i</i> for the MAC type <i>i</i>
     * is N bytes of 0x36, where N = 48 for MD5 and 40 for SHA.
     * Note that indexes of <code>pad1</code> array
     * correspond to the MAC types:
     *   0 - <code>MACHash.NULL</code>, 
     *   1 - <code>MACHash.MD5</code>, and
     *   2 - <code>MACHash.SHA</code>
     * <code>pad1[0]</code> is always null.
     *
     * @see #pad2
     */
    public static byte[][] pad1 = new byte[3][]; // pad1[0] is NULL
    /**
     * The <code>pad2[]</code><i>_i</i> for the MAC type <i>i</i>
     * is N bytes of 0x5c, where N = 48 for MD5 and 40 for SHA.
     * Note that indexes of <code>pad2</code> array
     * correspond to the MAC types:
     *   0 - <code>MACHash.NULL</code>, 
     *   1 - <code>MACHash.MD5</code>, and
     *   2 - <code>MACHash.SHA</code>
     * <code>pad2[0]</code> is always null.
     *
     * @see #pad1
     */
    public static byte[][] pad2 = new byte[3][]; // pad2[0] is NULL
    // only MD5 and SHA1 have pads
    static {
	// 48 pad bytes for MD5 and 40 for SHA. These arrays are static and public, so changing them
	// affects every instance.
	pad1[MD5] = new byte[48];
    	pad2[MD5] = new byte[48];
    	Utils.setArray(pad1[MD5], (byte)0x36);
    	Utils.setArray(pad2[MD5], (byte)0x5c);
	pad1[SHA] = new byte[40];
    	pad2[SHA] = new byte[40];
    	Utils.setArray(pad1[SHA], (byte)0x36);
    	Utils.setArray(pad2[SHA], (byte)0x5c);
    }

    private MessageDigest mdRead;
    private MessageDigest mdWrite;

    private byte[] writeSecret;
    private byte[] readSecret;


    /**
     * Default constructor -- init without algorithm, keying 
     */
    public MACHashV3() {}

    /**
     * Creates and instance of the specified algorithm
     * @param mac algorithm id
     * @param sslCrypto implemintation of the SSLCrypto service provider
     */
    public MACHashV3(int mac, SSLCrypto sslCrypto)
	throws AlgorithmIdentifierException {
	// Unknown algorithms are rejected. The null algorithm leaves both digests null, so no MAC is
	// produced.
	super(mac, sslCrypto);
	if(mac == MD5) {
	  mdRead = sslCrypto.getMessageDigestInstance(AlgID.md5);
	  mdWrite = sslCrypto.getMessageDigestInstance(AlgID.md5);
	}
	else if(mac == SHA) {
	  mdRead = sslCrypto.getMessageDigestInstance(AlgID.sha_1);
	  mdWrite = sslCrypto.getMessageDigestInstance(AlgID.sha_1);
	}
	else if (mac == NULL) {
	  mdRead = null;
	  mdWrite = null;
	}
	else {
		throw new AlgorithmIdentifierException("Unrecognized hashing algorithm");
	}
    }

    /**
     * Sets the cs->client_write_MAC_secret value
     */
    public void setWriteKey(SymmetricKey key) throws IOException {
        // a missing key gives an empty secret
        if (key != null) {
	        // Keeps a private copy of the key bytes, which erase() later zeroes.
	        writeSecret = new byte[key.getBytes().length];
	        System.arraycopy(key.getBytes(), 0, writeSecret, 0, writeSecret.length);
        } else {
          writeSecret = new byte[0];
        }
    }

    /**
     * Sets the cs->server_write_MAC_secret value
     */
    public void setReadKey(SymmetricKey key) throws IOException {
        // a missing key gives an empty secret
        if (key != null) {
	        readSecret  = new byte[key.getBytes().length];
	        System.arraycopy(key.getBytes(), 0, readSecret,  0, readSecret.length);
        } else {
          readSecret = new byte[0];
        }
    }

    /**
     * Calculates hash of MAC and returns it
     */
    public byte[] generateMAC(long seq_num, int type, int len, byte[] frag) {
	if(mdWrite == null)
	    return null;

	// Inner hash: secret, pad1, sequence number, type, length, fragment. Outer hash: secret, pad2,
	// inner digest.
	mdWrite.init();
	mdWrite.update(writeSecret);
	mdWrite.update(pad1[getMac()]);
	mdWrite.update(seq_num);
	mdWrite.update((byte)type);
	mdWrite.update((short)len);
	mdWrite.update(frag);
	mdWrite.computeCurrent();
        // The inner digest is taken before init starts the outer hash.
        byte[] tmp = mdWrite.digestBits;

	mdWrite.init();
	mdWrite.update(writeSecret);
	mdWrite.update(pad2[getMac()]);
	mdWrite.update(tmp);
	mdWrite.computeCurrent();
        return mdWrite.digestBits;
    }

    /**
     * Calculates hash of MAC and verifies it matches the input MAC field
     */
    public boolean verifyInputMAC(byte[] MAC, long seq_num, int type, int len, byte[] frag) {
	byte[] inMAC = null;

	// With the null algorithm no digest is computed and inMAC stays null.
	if(mdRead != null) {
  	    mdRead.init();
  	    mdRead.update(readSecret);
  	    mdRead.update(pad1[getMac()]);
  	    mdRead.update(seq_num);
  	    mdRead.update((byte)type);
  	    mdRead.update((short)len);
  	    mdRead.update(frag);
  	    mdRead.computeCurrent();
            byte[] tmp = mdRead.digestBits;
  	    mdRead.init();
  	    mdRead.update(readSecret);
  	    mdRead.update(pad2[getMac()]);
  	    mdRead.update(tmp);
  	    mdRead.computeCurrent();
  	    inMAC = mdRead.digestBits;
	}
	// With no computed MAC, any non-null received MAC fails.
	if((inMAC == null && MAC != null)
				|| !Utils.areEqual(inMAC, MAC)) {
	  System.out.println(new StringBuffer("input mac: ").
			append(Utils.toHexString(MAC)).
			append(", comp MAC: ").append(Utils.toHexString(inMAC)).
			toString());
	return false;
	}
	else
	    return true;
    }

    /**Computes a MAC for the specified data using the specified prefixData. */
    public byte[] generateMAC(SymmetricKey key, byte[] Data, byte[] prefixData) {
		// The key is read before the null-digest check, so a null key throws even for the null
		// algorithm.
		byte[] secret = key.getBytes();
        if(mdWrite == null) {
            return null;
        }

        mdWrite.init();
        // Here the key follows the prefix and data in the inner hash, unlike the record MAC where
        // the secret comes first.
        mdWrite.update(prefixData);
        mdWrite.update(Data);
        mdWrite.update(secret);
        mdWrite.update(pad1[getMac()]);
        mdWrite.computeCurrent();
        byte[] tmp = mdWrite.digestBits;

        mdWrite.init();
        mdWrite.update(secret);
        mdWrite.update(pad2[getMac()]);
        mdWrite.update(tmp);
        mdWrite.computeCurrent();
        return mdWrite.digestBits;
    }

    /**Computes a MAC for the specified data and the specified key. */
    public byte[] generateMAC(SymmetricKey key, byte[] Data) {
		byte[] secret = key.getBytes();
        if(mdWrite == null) {
            return null;
        }

        // Same as the method above without a prefix: data, key, pad1, then key, pad2, inner
        // digest.
        mdWrite.init();
        mdWrite.update(Data);
        mdWrite.update(secret);
        mdWrite.update(pad1[getMac()]);
        mdWrite.computeCurrent();
        byte[] tmp = mdWrite.digestBits;

        mdWrite.init();
        mdWrite.update(secret);
        mdWrite.update(pad2[getMac()]);
        mdWrite.update(tmp);
        mdWrite.computeCurrent();
        return mdWrite.digestBits;
    }

    /**
     * Erases all cryptographic critical parameters from memory
     */
    public void erase() {
	// After erase, generateMAC returns null and verifyInputMAC only accepts a null MAC.
	mdWrite = null;
	mdRead = null;
	Utils.setArray(writeSecret, (byte)0);
	Utils.setArray(readSecret, (byte)0);
    }

}
