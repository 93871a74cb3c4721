package com.ixvetro.SSL;

import com.ixvetro.utils.UnsyncByteArrayOutputStream;

import java.io.IOException;
import java.io.InputStream;

/** An <code>InputStream</code> that can only read those bytes 
from the buffer to which it references that are in the range
between a configured <i>mark</i> position and a certain number of
bytes following that position.

<p>Bytes read can optionally be recorded into an internal output
stream, and when recording is on and the buffer is exhausted, the
Record layer is asked to receive the next handshake message.

@see java.io.InputStream
*/
class SSLByteArrayInputStream extends InputStream {

	protected byte buf[]; // the buffer from which data comes

	protected int pos;	// the position from which the next read occurs

	protected int mark;	// the mark is where to reset the buffer

	/**
	 * count is an end index into buf, not a length from pos; the readable bytes are always count -
	 * pos.
	 */
	protected int count; // number of bytes that can be read

	private boolean isClosed;

	
	private UnsyncByteArrayOutputStream	os = new UnsyncByteArrayOutputStream();

	private boolean rec = false;

/*
	Reference to the Record layer, used to receive further
	handshake messages when the buffer runs out.
*/
	private Record record;


	/**
	Creates a <code>SSLByteArrayInputStream</code> from 
	the given byte array, which is thereafter the buffer
	underlying
	this stream; the position and the length are left at the default,
	which is the beginning of the array and the length of the
	array, respectively.

	@param b the byte array to create this stream with.
	*/
	public SSLByteArrayInputStream(byte b[]) {
		buf = b;
		count = b.length;
	}
	
	/**
	Creates a <code>SSLByteArrayInputStream</code> from 
	the given byte array, which is thereafter the buffer
	underlying
	this stream, starting at the given position and limited
	to the given length.

	@param b the byte array to construct this stream from
	@param position the position of the underlying buffer
		to put the mark
	@param length the length of the buffer upon which actual
	reading takes place
	*/
	public SSLByteArrayInputStream(byte b[], int position, int length) {
		buf = b;
		mark = pos = position;
		// The end is capped at the array size; for example, position 10 and length 50 on a 40-byte
		// array give count 40.
		count = Math.min(position + length, b.length);
	}

	/**
	 * Appends the given byte array to the unread part of this buffer.
	 */

   public void add(byte b[]) {
		byte[] oldbuf = buf;

		// The new buffer holds only the unread bytes plus b. For example, count 10, pos 7 and a
		// 5-byte b give an 8-byte buffer with pos 0. The mark is not moved.
		buf = new byte[count - pos + b.length];

		System.arraycopy(oldbuf, pos, buf, 0, count - pos);
		System.arraycopy(b, 0, buf, count - pos, b.length);
		pos=0;
		count = buf.length;
	}
	

	/**	Reads the next byte from this input stream.
	The value byte is returned as an <code>int</code> in the range 0 to 255.

	@exception IOException  if an I/O error occurs.
	@return	the next byte of data, or <code>-1</code> if the end of the stream is
		reached.
	*/
	public int read() throws IOException{
		assertOpen();

		if(rec && (count - pos == 0)) {
			computeIS();
		}

		// & 0xff maps signed bytes to 0..255, so -1 can only mean end of data.
		int a = pos < count ? (buf[pos++] & 0xff) : -1;

		// Only bytes actually returned to the caller are recorded.
		if(rec && (a != -1))
			os.write(a);


		return a;
	}

	/**	Reads up to <code>len</code> bytes of data from this 
	input stream into an array of bytes.

	@param b the buffer into which the data is read.
	@param off the start offset of the data.
	@param len the maximum number of bytes read.
	@exception IOException  if an I/O error occurs.
	@return     the total number of bytes read into the buffer, or
		<code>-1</code> if there is no more data because the end of
		the stream has been reached.
	*/
	public int read(byte b[], int off, int len) throws IOException{
		assertOpen();
		// The refill attempt runs before the arguments are checked, so it can happen even when the
		// call then throws.
		if(rec && (count - pos == 0)) {
			computeIS();
		}
		
		if (b == null) {
			throw new NullPointerException();
		} else if ( off < 0 || off > b.length || len < 0 || 
			(off + len) > b.length) {
			throw new IndexOutOfBoundsException();
		} else if (pos >= count) {
			return -1;
		} else if (pos + len > count) {
			len = count - pos;
		}

		// A request for 0 bytes returns 0, not -1, as long as data remains.
		if ( len <= 0 ) {
			return 0;
		}
		System.arraycopy(buf,pos,b,off,len);

		if(rec)
			os.write(buf,pos,len);
		
		pos += len;

		return len;
}

	/**	Skips <code>n</code> bytes of input from this input stream.  Fewer
	bytes might be skipped if the end of the input stream is reached.
	

	@param n the number of bytes to be skipped.
	@return the actual number of bytes skipped.
	@exception IOException  if an I/O error occurs.
	*/
	public long skip(long n) throws IOException
		{
		assertOpen();
		// Skipped bytes are neither recorded nor refilled from the Record layer; a negative n
		// returns 0.
		if (pos + n > count) {
			n = count - pos;
			}
		if (n <= 0) {
			return 0;
			}
		pos += n;
		return n;
	}
	/** Returns the number of bytes that can be read (or skipped over)
		from this
		input stream without blocking by the next caller of a
		method for this
		input stream.

	@return	the number of bytes that can be read from this input
		stream without blocking.
	@exception IOException  if an I/O error occurs.
	*/
	public int available() throws IOException
		{
		assertOpen();
		return count - pos;
	}
	/**		Tests if this <code>SSLByteArrayInputStream</code>
	 supports mark/reset.
	@return	<code>true</code> because this class supports mark/reset.
	*/
	public boolean markSupported() {
		return true;
	}
	/**						   		
		Set the current marked position in the stream to the
		current position.
		@param	readlimit	ignored.
	*/
	public void mark(int readlimit) {
		mark = pos;
	}
	/**
	Resets the buffer to the marked position.
	*/
	public void reset() throws IOException 
	{
		assertOpen();
		pos = mark;
	}

	/*
		Replaces the underlying buffer and resets the
		recorded bytes.
	*/
	public void reset(byte[] b) throws IOException
	{
		// The recording flag is left as it was; only the recorded bytes are cleared.
		buf = b;
		pos = 0;
		count = b.length;

		resetOS();
	}

	/*
	returns the buffer of the internal ByteStream.
	*/
	public byte []	getOSBuffer() {
		return os.toByteArray();
	}

	/*
          resets the internal ByteStream
	*/
	public void	resetOS() throws IOException {
		assertOpen();
		os.reset();
	}

	/*
		Returns the recorded bytes, resets the internal ByteStream
		and turns recording off.
	*/

	public byte []	getOSBufferAndReset() throws IOException {
		
		// The snapshot is taken before the reset so the returned bytes survive. If the stream is
		// closed, resetOS throws and recording stays on.
		byte b[] = os.toByteArray();

		resetOS();

		rec = false;

		return b;
	}

	/*
		Sets the Record layer used to receive further handshake
		messages when no more bytes are in the buffer.
	*/
	public void setRecordLayer(Record r)
	{
		record = r;
	}

	/*	
	Sets whether bytes read are recorded to the internal output stream
	*/
	public void setRecordOS(boolean flag)
	{
		rec = flag;
	}
	/*
	Tells whether we are recording bytes to 
	output stream
	*/
	public boolean getRecordOS()
	{
		return rec;
	}

	/**
		Marks this <tt>SSLByteArrayInputStream</tt> as closed; afterwards
		the reading methods throw an <tt>IOException</tt>.

	@exception IOException  never
	*/
	public void close() throws IOException {
        // Only the flag is set; mark() and the getters for recorded bytes still work afterwards.
        isClosed = true;
	
    }

	/*
		Checks if the stream was closed, throws IOException if closed.
	*/
	private void	assertOpen() throws IOException {
		if(isClosed)
			throw new IOException("input stream closed");
	}

/* 
	Asks the Record layer to receive the next message if
	it is a handshake record.
*/	
	void computeIS() throws IOException {
		// The record must be set through setRecordLayer before recording reaches an empty buffer;
		// otherwise this throws NullPointerException. Only handshake records trigger a receive; if
		// no bytes arrive, the read still returns -1.
		if(record.isHandshakeType()) {
			record.receiveMessage();
		}
	}

} // SSLByteArrayInputStream
