package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.SymmetricKey;

import java.io.IOException;

/**
 * Message authentication -- abstract parent class for MAC implemintations
 */

public abstract class MACHash {

    /** Null hash algorithm id */
    public static final int NULL = 0;
    /** MD5 message digest */
    public static final int MD5 = 1;
    /** SHA message digest */
    public static final int SHA = 2;

    /** Size of the MAC hash based on the hash algorithm */
    public static final int[] hashSize = {0, 16, 20};
    /** Algorithm ID based on the hash algorithm */
    public static final AlgorithmIdentifier[] algID = {null, AlgID.md5, AlgID.sha1};

    /**
     * Indexes hashSize and algID, so it must be 0, 1 or 2. For example, SHA gives a 20-byte MAC.
     */
    private int mac = 0;

    protected SSLCrypto sslCrypto;

    // can specify implementations other than the default one
    private static Class macHashClassMD5;
    private static Class macHashClassSHA1;


    protected MACHash() {}
    /**
     * Creates and instance of the specified algorithm
     * @param mac - algorithm id
     * @param sslCrypto - implemintation of the SSLCrypto service provider
     */
    protected MACHash(int mac, SSLCrypto sslCrypto) {
	this.mac = mac;
	this.sslCrypto = sslCrypto;
    }

    /**
     * Register implemintation class for specified algorithm
     * @param algorithm - MACHash algorithm ID
     * @param macHashClass - class implementing the algorithm
     * @see #getInstance
     */
    protected static void setClass(int algorithm, Class macHashClass) {
	// Algorithms other than MD5 and SHA are ignored.
	if(algorithm == MD5)
	    macHashClassMD5 = macHashClass;
	else if(algorithm == SHA)
	    macHashClassSHA1 = macHashClass;
    }

    /**
     * Create an instance of the MAC implemintation class for the specified algorithm
     * @param algorithm - algorithm ID
     * @param ver - SSL protocol version
     * @param cryptoService - implemintation of the SSLCrypto service provider
     */
    public static MACHash getInstance(int algorithm, ProtocolVersion ver, 
			SSLCrypto cryptoService) 
			throws AlgorithmIdentifierException {
      // TLS 1.0 always uses MACHashV31
      if (ver.equals(ProtocolVersion.TLS1))
        return new MACHashV31(algorithm, cryptoService);
      // only MD5 and SHA1 can be plugged in; the null algorithm and
      // algorithms without a registered class use the default MACHashV3
      if (    (algorithm == MD5 && macHashClassMD5 == null) 
           || (algorithm == NULL)
           || (algorithm == SHA && macHashClassSHA1 == null) ) {
	// The null algorithm and any digest without a registered class use the built-in version 3 MAC.
	return new MACHashV3(algorithm, cryptoService);
      }
      Class macHashClass = 
        algorithm == MD5 ? macHashClassMD5 : macHashClassSHA1;
      try {
       // A plugged-in class needs a public no-argument constructor. Construction errors and
       // classes that are not MACHash become AlgorithmIdentifierException.
       MACHash newmac = (MACHash)macHashClass.newInstance();
       // The crypto service is set before setMac, so a subclass can use it when the algorithm is
       // chosen.
       newmac.setSSLCrypto(cryptoService);
       newmac.setMac(algorithm);
       return newmac;
      } catch (IllegalAccessException e) {
        throw new AlgorithmIdentifierException(e.toString());
      } catch (InstantiationException ie) {
        throw new AlgorithmIdentifierException(ie.toString());
      } catch (ClassCastException e) {
        throw new AlgorithmIdentifierException(e.toString());
      }
    }

    /**
     * Sets the cs->client_write_MAC_secret value
     */
    public abstract void setWriteKey(SymmetricKey key) throws IOException;
    /**
     * Sets the cs->server_write_MAC_secret value
     */
    public abstract void setReadKey(SymmetricKey key) throws IOException;
    /**
     * Returns length of MAC field
     */
    public int length() {
	// Gives 0 for the null algorithm.
	return getHashSize();
    }

    /**
     * Calculates hash of MAC and returns it
     */
    public abstract byte[] generateMAC(long seq_num, 
			int type, int len, byte[] frag);

    /**
     * Calculates hash of MAC and verifies it matches the input MAC field
     */
    public abstract boolean verifyInputMAC(byte[] MAC, 
			long seq_num, int type, int len, byte[] frag);

    /**
     * Set <code>sslCrypto</code> value
     */
    protected void setSSLCrypto(SSLCrypto sslCrypto) {
	this.sslCrypto = sslCrypto;
    }

    /**
     * Set <code>mac</code> - use specified algorithm for further computations.
     * @see #getInstance
     * @see #getMac()
     */
    public void setMac(int mac) throws AlgorithmIdentifierException {
	this.mac = mac;
    }
    /**
     * Returns <code>mac</code> - current algorithm used in computations.
     * @see #setMac
     */
    public int getMac() {
	return mac;
    }
    /**
     * Returns length of MAC field
     */
    public int getHashSize() {
	// An algorithm outside 0..2 throws ArrayIndexOutOfBoundsException.
	return hashSize[mac];
    }
    /**
     * Returns algorithmID for the current hash algorithm
     */
    public AlgorithmIdentifier getAlgID() {
	return algID[mac];
    }

    /**
     * Returns string representation of MACHash
     */
    public String toString() {
	if(mac == NULL)
	    return "NULL";
	else if(mac == MD5)
	    return "MD5";
	else if(mac == SHA)
	    return "SHA 1";
	else
	    return "UNKNOWN";
    }

    /**
     * Erases all cryptographic critical parameters from memory
     */
    public abstract void erase();

}
