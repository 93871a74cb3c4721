package com.ixvetro.crypto;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class represents input streams that automatically compute
 * digests from their input.
 *
 * @see com.ixvetro.crypto.MessageDigest
 */

public class DigestInputStream extends FilterInputStream {

    /**
     * The attached message digest object.
     */
    protected MessageDigest messageDigest;

    /**
     * Constructs a DigestInputStream.
     *
     * @param is the underlying input stream.
     * @param md the digest object to use.
     *
     * @see com.ixvetro.crypto.MessageDigest
     */
    public DigestInputStream(InputStream is, MessageDigest md) {
	// Only bytes returned by read reach the digest. skip is inherited from FilterInputStream and
	// goes straight to the underlying stream, so skipped bytes are not digested.
	super(is);
	this.messageDigest = md;
    }

    /**
     * Reads a byte from the stream, and supplies it to the attached
     * message digest.
     *
     * @return the next byte in the stream, or -1 if the stream is
     * finished.
     *
     * @throws IOException if there is an I/O error accessing data.
     * @see com.ixvetro.crypto.MessageDigest
     */
    public synchronized int read() throws IOException {
	int c = in.read();
	// End of stream is passed back without touching the digest.
	if (c == -1) return -1;
	messageDigest.update((byte) c);
	return c;
    }

    /**
     * Reads up to <code>maxlen</code> bytes from the stream, and
     * supplies the read data to the attached message digest.
     *
     * @param b the byte array to fill.
     *
     * @param offset the index in b of the first position to place
     * bytes.
     *
     * @param maxlen the number of bytes to read from the stream.
     *
     * @return the number of bytes read, or -1 at the end of the stream.
     */
    public int read(byte[] b, int offset, int maxlen)
    throws IOException {
	int read = 0;
	// Each byte goes through read(), so the digest sees it exactly once. The loop keeps reading
	// until maxlen bytes or end of stream, rather than returning after the first partial read.
	while (read < maxlen) {
	    int c = read();
	    if (c == -1) break;
	    b[offset + read] = (byte) c;
	    read++;
	}
	// -1 only at end of stream; a maxlen of 0 or less reads nothing and returns 0.
	return read == 0 && maxlen > 0 ? -1 : read;
    }

    /**
     * Computes the digest value after all data has been read.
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
	// Bytes read after this call go only to the new digest.
	messageDigest = md;
    }
}
