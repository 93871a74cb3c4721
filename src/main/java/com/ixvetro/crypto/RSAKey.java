package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Holds modulus and exponent; each subclass defines the DER form through input, output and length.
 */
public abstract class RSAKey implements Key, ASN1Object {

    /**
     * We only allow creation in the context of public/private keys
     */
    protected RSAKey() {}

    /**
     * Reads the key from a byte array conforming to any of the
     * encoding types for RSA keys.  We make no guarantees about
     * erasing the input buffer, so this method should be avoided.
     */
    protected RSAKey(byte[] input) throws IOException {
	// An empty array is skipped by setBytes, leaving modulus and exponent null.
	setBytes(input);
    }

    /**
     * Reads the key from a stream which contains the DER encoding for
     * the appropriate type of key.
     */
    protected RSAKey(InputStream in) throws IOException {
	input(in);
    }

    /**
     * Takes an ASN1Sequence and parses it as though an InputStream
     * was available instead.
     * NOTE: This just encodes this sequence, then reads it in.
     */
    protected RSAKey(ASN1Sequence ks) throws IOException {
	// Encodes the sequence and parses the bytes, so the subclass input method does all parsing.
	this(Utils.toBytes(ks));
    }

    /**
     * Given the modulus and exponent, we build an RSAKey from
     * a couple of BigIntegers.
     */
    protected RSAKey(BigInteger mod, BigInteger exp) {
	setModulusExponent(mod,exp);
    }

    public String getAlgorithm() {return "RSA";}

    /**
     * Reads the key from its encoding; an empty array is ignored.
     * Note that these bytes will <B>not</B> be erased.
     */
    public void setBytes(byte[] bytes) throws IOException {
	if (bytes.length != 0) 
	    input(new UnsyncByteArrayInputStream(bytes));
    }


    /**
     * Returns the length of the modulus
     */

    public int modulusLength() { return Utils.length(modulus); }

    /**
     * Returns the internal modulus.  This is never a copy!
     */
    public BigInteger getModulus() {return modulus;}

    /**
     * Returns the internal exponent. This is never a copy!
     */
    public BigInteger getExponent() {return exponent;} 

    /**
     * No copying is done, and the old values are just trampled.
     */
    public void setModulusExponent(BigInteger mod,
                                   BigInteger exp) {
	// References are stored as given, with no check and no copy.
	modulus = mod;
	exponent = exp;
    }

    public byte[] getEncoded() {
	return Utils.toBytes(this);
    }

    public int getBitLength() {
	// A key with no modulus, for example after erase, reports 0 bits instead of throwing.
	if (modulus == null)
	    return 0;
	else
	    return modulus.bitLength();
    }

    public abstract boolean isPublic();

    public abstract Object clone();

    public void erase() {
	// Drops both references; later getters return null.
	exponent = modulus = null;
    }

    public abstract void output(OutputStream result)
	throws IOException;

    public abstract int length();

    public abstract void input(InputStream in) 
	throws IOException;

    public abstract String getFormat();

    BigInteger modulus;
    BigInteger exponent;
}
