package com.ixvetro.crypto;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class represents output streams that automatically compute
 * digests from their output.
 *
 * @see com.ixvetro.crypto.MessageDigest
 */

public class DigestOutputStream extends FilterOutputStream {

    protected MessageDigest messageDigest;

    /**
     * Constructs an output stream with a message digest.
     *
     * @param out the underlying output stream.
     * @param md the message digest to use.
     *
     * @see #getMessageDigest
     * @see com.ixvetro.crypto.MessageDigest
     */

    public DigestOutputStream(OutputStream out, MessageDigest md) {
	super(out);
	messageDigest = md;
    }

    /**
     * Writes a byte to the stream, and supplies it to the attached
     * message digest.
     *
     * @param b the byte to write.
     *
     * @throws IOException if there is an I/O error accessing data.
     * @see com.ixvetro.crypto.MessageDigest
     */
    public synchronized void write(int b) throws IOException {
	// The digest is updated before the write, so a byte whose write throws has already been
	// digested.
	messageDigest.update((byte) b);
	out.write(b);
    }


    /**
     * Writes <code>len</code> bytes from byte array <code>b</code> to
     * the stream, starting at position <code>offset</code>.
     *
     * @param b the array of bytes to write.
     * @param offset the index in b of the first byte to write.
     * @param len the number of bytes to write.
     *
     * @exception IOException if there is an I/O error accessing data.
     */
    public void write(byte b[], int offset, int len) throws IOException {
	int end = offset + len;
	// Each byte goes through write(int), so the digest sees it exactly once. A len of 0 or less
	// writes nothing.
	for (int i = offset; i < end; i++) {
	    // The byte is widened to int here; write(int) casts it back, and the underlying stream
	    // writes only the low 8 bits.
	    write(b[i]);
	}
    }

    /**
     * Computes the digest value after all data has been written.
     *
     * @return the computed message digest.
     * 
     * @see com.ixvetro.crypto.MessageDigest
     */
    public byte[] computeCurrent() {
	// The result covers the bytes the digest has received, which includes any received before it
	// was attached to this stream.
	messageDigest.computeCurrent();
	return messageDigest.getDigestBits();
    }

    /**
     * Returns the currently-installed message digest.
     *
     * @return the current message digest.
     *
     * @see #setMessageDigest
     * @see com.ixvetro.crypto.MessageDigest
     */
    public MessageDigest getMessageDigest() {
	return messageDigest;
    }

    /**
     * Sets the message digest for the stream.
     *
     * @param md the message digest to install.
     *
     * @see #getMessageDigest
     * @see com.ixvetro.crypto.MessageDigest
     */
    public void setMessageDigest(MessageDigest md) {
	// Bytes written after this call go only to the new digest.
	messageDigest = md;
    }
}
