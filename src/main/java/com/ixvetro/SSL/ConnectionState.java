package com.ixvetro.SSL;

import com.ixvetro.utils.Utils;

/**
 * State of one connection: the hello randoms of both sides, the read and write sequence numbers
 * and the key block parts for reading and writing, which the pending SSLCipher objects take up
 * at ChangeCipherSpec.
 */
public class ConnectionState {

    private Random ownRandom;
    private Random peerRandom;
    /**
     * Both sequence numbers start at 0, the Java default for long.
     */
    private long seqIn;
    private long seqOut;

    private byte[] writeMACSecret;
    private byte[] readMACSecret;
    private byte[] writeKey;
    private byte[] readKey;
    private byte[] writeIV;
    private byte[] readIV;

    /** Creates an empty state with both sequence numbers at 0. */
    public ConnectionState() {}

    /** Returns this side's hello random. */
    public Random getOwnRandom() { return ownRandom; }

    /** Sets this side's hello random. */
    public void setOwnRandom(Random r) { ownRandom = r; }

    /** Returns the peer's hello random. */
    public Random getPeerRandom() { return peerRandom; }

    /** Sets the peer's hello random. */
    public void setPeerRandom(Random r) { peerRandom = r; }

    /** Returns the sequence number of the next record read. */
    public long getSeqIn() { return seqIn; }

    /** Returns the sequence number of the next record written. */
    public long getSeqOut() { return seqOut; }

    /** Counts a record read. */
    public void incrSeqIn() { seqIn++; }

    /** Counts a record written. */
    public void incrSeqOut() { seqOut++; }

    /** Restarts the read sequence at 0 (after a ChangeCipherSpec is read). */
    public void resetSeqIn() { seqIn = 0; }

    /** Restarts the write sequence at 0 (after a ChangeCipherSpec is written). */
    public void resetSeqOut() { seqOut = 0; }

    /**
     * Copies the read and write MAC secrets, keys and IVs out of the key block of the secrets.
     */
    void setSecrets(Secrets secrets) {
	// Zeroes the current arrays before the references are replaced, so the old key material is not
	// left behind.
	erase();
	writeMACSecret = copy(secrets.getWriteMACSecret());
	readMACSecret = copy(secrets.getReadMACSecret());
	writeKey = copy(secrets.getWriteKey());
	readKey = copy(secrets.getReadKey());
	writeIV = copy(secrets.getWriteIV());
	readIV = copy(secrets.getReadIV());
    }

    private static byte[] copy(byte[] b) {
	// A null part becomes an empty array. The clone lets this state and the secrets be erased
	// independently.
	return b == null ? new byte[0] : (byte[])b.clone();
    }

    /**
     * These return the held arrays themselves, not copies. A caller's change alters this state,
     * and erase clears what callers hold.
     */
    byte[] getWriteMACSecret() { return writeMACSecret; }
    byte[] getReadMACSecret() { return readMACSecret; }
    byte[] getWriteKey() { return writeKey; }
    byte[] getReadKey() { return readKey; }
    byte[] getWriteIV() { return writeIV; }
    byte[] getReadIV() { return readIV; }

    /** Zeroes the key material held. */
    public void erase() {
	Utils.setArray(writeMACSecret, (byte)0);
	Utils.setArray(readMACSecret, (byte)0);
	Utils.setArray(writeKey, (byte)0);
	Utils.setArray(readKey, (byte)0);
	Utils.setArray(writeIV, (byte)0);
	Utils.setArray(readIV, (byte)0);
    }
}
