package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.Utils;

import java.io.IOException;

/**
 * Message authentication for TLS 1.0 (RFC 2246): the record MAC is
 * HMAC(MAC_write_secret, seq_num + type + version + length + fragment), and the static PRF
 * derives the master secret, the key block and the Finished values.
 */
public class MACHashV31 extends MACHash {

    /** HMAC block size of MD5 and SHA-1 */
    private static final int BLOCK = 64;

    private MessageDigest mdRead;
    private MessageDigest mdWrite;

    private byte[] writeSecret;
    private byte[] readSecret;

    /**
     * Creates an instance of the specified algorithm.
     * @param mac algorithm id (MACHash.NULL, MD5 or SHA)
     * @param sslCrypto implementation of the SSLCrypto service provider
     */
    public MACHashV31(int mac, SSLCrypto sslCrypto)
	throws AlgorithmIdentifierException {
	super(mac, sslCrypto);
	// The read and write digest objects of this class are made by this call, after super has run.
	setMac(mac);
    }

    /**
     * Uses the given algorithm from now on.
     */
    public void setMac(int mac) throws AlgorithmIdentifierException {
	super.setMac(mac);
	if (mac == MD5 || mac == SHA) {
	    // Separate read and write instances, so the two HMACs never share digest state.
	    mdRead = sslCrypto.getMessageDigestInstance(algID[mac]);
	    mdWrite = sslCrypto.getMessageDigestInstance(algID[mac]);
	}
	else if (mac == NULL) {
	    mdRead = null;
	    mdWrite = null;
	}
	else
	    throw new AlgorithmIdentifierException("Unrecognized hashing algorithm");
    }

    /**
     * Sets the MAC secret of the records written.
     */
    public void setWriteKey(SymmetricKey key) throws IOException {
	// A copy is kept, so erasing the key elsewhere does not change it. A null key gives an empty
	// secret.
	writeSecret = key == null ? new byte[0] : (byte[])key.getBytes().clone();
    }

    /**
     * Sets the MAC secret of the records read.
     */
    public void setReadKey(SymmetricKey key) throws IOException {
	readSecret = key == null ? new byte[0] : (byte[])key.getBytes().clone();
    }

    /**
     * Computes the MAC of an outgoing record, or null for the null algorithm.
     */
    public byte[] generateMAC(long seq_num, int type, int len, byte[] frag) {
	if (mdWrite == null)
	    return null;
	return recordMAC(mdWrite, writeSecret, seq_num, type, len, frag);
    }

    /**
     * Computes the MAC of an incoming record and compares it with the one received.
     */
    public boolean verifyInputMAC(byte[] MAC, long seq_num, int type, int len, byte[] frag) {
	if (mdRead == null)
	    return MAC == null || MAC.length == 0;
	return Utils.areEqual(MAC, recordMAC(mdRead, readSecret, seq_num, type, len, frag));
    }

    private static byte[] recordMAC(MessageDigest md, byte[] secret, long seq_num,
				    int type, int len, byte[] frag) {
	// 13 bytes: sequence number (8), type (1), version (2), length (2). The version is always TLS
	// 1.0, whatever the record carries.
	byte[] header = new byte[13];
	System.arraycopy(Utils.longToBytes(seq_num), 0, header, 0, 8);
	header[8] = (byte)type;
	header[9] = (byte)ProtocolVersion.TLS1.getMajor();
	header[10] = (byte)ProtocolVersion.TLS1.getMinor();
	// Length goes big-endian in two bytes; 300 gives 0x01, 0x2C.
	header[11] = (byte)(len >> 8);
	header[12] = (byte)len;
	return hmac(md, secret, header, frag, len);
    }

    /**
     * HMAC (RFC 2104) over data1 followed by the first len2 bytes of data2.
     */
    private static byte[] hmac(MessageDigest md, byte[] key, byte[] data1, byte[] data2, int len2) {
	// Keys longer than the 64-byte block are hashed first. Shorter keys are zero-padded, because
	// the new pad array starts at 0.
	if (key.length > BLOCK) {
	    md.init();
	    md.update(key);
	    md.computeCurrent();
	    key = md.digestBits;
	}
	byte[] pad = new byte[BLOCK];
	System.arraycopy(key, 0, pad, 0, key.length);
	for (int i = 0; i < BLOCK; i++)
	    pad[i] ^= 0x36;
	md.init();
	md.update(pad);
	md.update(data1);
	if (data2 != null)
	    md.update(data2, 0, len2);
	md.computeCurrent();
	byte[] inner = md.digestBits;
	for (int i = 0; i < BLOCK; i++)
	    pad[i] ^= 0x36 ^ 0x5c;
	md.init();
	md.update(pad);
	md.update(inner);
	md.computeCurrent();
	// Zeroed because the pad holds bytes derived from the key.
	Utils.setArray(pad, (byte)0);
	return md.digestBits;
    }

    /**
     * P_hash(secret, seed) of RFC 2246 section 5, cut to length bytes.
     */
    private static byte[] pHash(MessageDigest md, byte[] secret, byte[] seed, int length) {
	byte[] out = new byte[length];
	byte[] a = seed;
	for (int off = 0; off < length; ) {
	    // A(0) is the seed and A(i) = HMAC(secret, A(i-1)). Each output block is HMAC(secret, A(i)
	    // + seed).
	    a = hmac(md, secret, a, null, 0);
	    byte[] b = hmac(md, secret, a, seed, seed.length);
	    // The last block is cut to fit. For example, 104 bytes from MD5 takes 7 blocks of 16
	    // bytes, and only 8 bytes of the last one are used.
	    int n = Math.min(b.length, length - off);
	    System.arraycopy(b, 0, out, off, n);
	    off += n;
	}
	return out;
    }

    /**
     * The TLS 1.0 pseudo-random function:
     * PRF(secret, label, seed) = P_MD5(S1, label + seed) XOR P_SHA-1(S2, label + seed), where S1
     * and S2 are the first and the last half of the secret (sharing a byte when its length is
     * odd).
     * @param secret the secret
     * @param label the ASCII label
     * @param seed the seed
     * @param length the number of bytes wanted
     * @param sslCrypto provides MD5 and SHA-1
     * @return length bytes
     */
    public static byte[] PRF(SymmetricKey secret, byte[] label, byte[] seed, int length,
			     SSLCrypto sslCrypto)
	throws AlgorithmIdentifierException {
	byte[] s = secret.getBytes();
	// half rounds up. A 48-byte secret gives two 24-byte halves; a 5-byte secret gives bytes 0 to
	// 2 and 2 to 4, sharing byte 2.
	int half = (s.length + 1) / 2;
	byte[] s1 = new byte[half];
	byte[] s2 = new byte[half];
	System.arraycopy(s, 0, s1, 0, half);
	System.arraycopy(s, s.length - half, s2, 0, half);
	byte[] labelSeed = new byte[label.length + seed.length];
	System.arraycopy(label, 0, labelSeed, 0, label.length);
	System.arraycopy(seed, 0, labelSeed, label.length, seed.length);
	byte[] out = pHash(sslCrypto.getMessageDigestInstance(AlgID.md5), s1, labelSeed, length);
	byte[] sha = pHash(sslCrypto.getMessageDigestInstance(AlgID.sha_1), s2, labelSeed, length);
	// Both streams are exactly length bytes long, so the XOR covers every output byte.
	for (int i = 0; i < length; i++)
	    out[i] ^= sha[i];
	Utils.setArray(s1, (byte)0);
	Utils.setArray(s2, (byte)0);
	Utils.setArray(sha, (byte)0);
	// out is returned and not zeroed; the caller owns it.
	return out;
    }

    /**
     * Erases all cryptographic critical parameters from memory
     */
    public void erase() {
	// The digest objects are dropped, not cleared. The secrets are zeroed in place.
	mdWrite = null;
	mdRead = null;
	Utils.setArray(writeSecret, (byte)0);
	Utils.setArray(readSecret, (byte)0);
    }
}
