package com.ixvetro.SSL;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * SSLSocket's OutputStream used as a Record layer for SSLSocket.
 */
public class RecordOutputStream extends com.ixvetro.SSL.SSLSocketOutputStream {
	/** Specifies if the stream was closed */
	private boolean closed = false;

	/** Specifies if the stream was closed because of the peer */
	private boolean peerClosed = false;
	
	/** The SSLSocket on top of which the output stream was built */
	protected SSLSocket socket;
	
/**
 * Creates a new RecordOutputStream for the specified
 * SSLSocket.
 *
 * This method should not generally be called directly by users.
 *
 *
 * @param sock The SSLSocket on top of which the output stream was built.
 */
 public RecordOutputStream(SSLSocket sock) {
 	super();
        this.socket = sock;
}
/**
 * Closes this output stream by closing the underlying SSLSocket.
 *
 *
 * @exception IOException An I/O error occurred.
 */
 public void	close() throws IOException {
         // Only the socket is closed here; the closed flag of this stream is set only by disable()
         // or socketClose().
         socket.close();
 }
/**
 * Sends the data contained in <var>byte []</var> array <var>data</var>
 * as application data through the Record layer. Empty arrays are not sent.
 */
    private void sendData(byte [] data) throws IOException{
        
		try{
				
				// A zero-length array sends no record at all, so write(b, 0, 0) and write(new
				// byte[0]) return without touching the socket.
				if(data.length > 0){
                socket.getRecord().send(new ApplicationData(data));
				}
			}catch(AlertException ae){
				// The alert sent depends on the outgoing protocol version. The shared SSL/TLS
				// alert is preferred, then the version-specific one; if neither is present, no
				// alert is sent but the socket is still closed.
				if (socket.getRecord().getProtocolVersionOut().equals(ProtocolVersion.TLS1)){
					if (ae.getAlertSSL_TLS() != null)
                        socket.getRecord().send(ae.getAlertSSL_TLS());
                    else
                    if (ae.getAlertTLS1() != null)
                        socket.getRecord().send(ae.getAlertTLS1());
				}
				else {
					if (ae.getAlertSSL_TLS() != null)
                        socket.getRecord().send(ae.getAlertSSL_TLS());
                    else
                    if (ae.getAlertSSL3() != null)
                        socket.getRecord().send(ae.getAlertSSL3());
                }
				
				// On an alert, the socket is closed and the record marked ABORTED before the
				// exception is thrown, so the connection is never left half-open after a failed
				// send.
				socket.internalClose();
			    socket.getRecord().setStatus(Record.ABORTED);
                // Exception type 0 becomes SSLException and 1 becomes BadMACException; any other
                // value becomes an unchecked RuntimeException.
                if (ae.getExceptionType() == 0)
                	throw new SSLException(ae.toString());
                else if (ae.getExceptionType() == 1)
                	throw new BadMACException(ae.toString());
                else
                	throw new RuntimeException(ae.toString());
			}catch(InterruptedIOException iioe){
				//An interrupted write is passed on to the caller
				//without closing the socket.
				throw iioe;
				
			}catch(IOException ioe){
				//Problem occured while sending data thru the Socket;
				//close internally the socket, set the Record's status
				//and throw the exception to the user.
				socket.internalClose();
				socket.getRecord().setStatus(Record.ABORTED);
				
				throw ioe;
			}
		
    }
/**
 * Writes an array of bytes to this stream.
 *
 * @param b An array of bytes to write to this stream.
 *
 * @exception SSLException If an SSL error occurs.
 * @exception IOException  If an I/0 error occurs.
 */
	public void write(byte [] b) throws IOException{
		checkClosed();

		// copy so later changes to the caller's array do not affect the sent data
		byte[]	temp = new byte[b.length];
		System.arraycopy(b,0,temp,0,b.length);
		sendData(temp);
    		
	}
/**
 * Writes a number of bytes from an array, starting at an
 * specified offset.
 *
 * @param b The byte array from which data is copied.
 * @param offset The start offset in the source array b
 * @param length The number of bytes written to the stream.
 *
 * @exception SSLException If an SSL error occurs.
 * @exception NullPointerException If <var>b</var> is <b>null<b>.
 * @exception IndexOutOfBoundsException If the specified indices are invalid
 *      (<code>offset</code> < 0,
 *       <code>length</code> < 0) or there is not enough data in the array.
 * @exception IOException An I/O error occurred.
 */
	public void write(byte[] b, int offset, int length) throws IOException{
		checkClosed();

		if(offset < 0){
			throw new IndexOutOfBoundsException("Offset parameter cannnot be negative: "+offset);
		}

		if(length < 0){
			throw new IndexOutOfBoundsException("Length parameter cannnot be negative: "+length);
		}
		// check the length and offset:
		// it must be that length+offset <= size of array 

		if(length+offset > b.length)
			throw new IndexOutOfBoundsException("Length + Offset is larger than the length of the source array");

		
		// The bytes are copied for the same reason as in write(byte[]): sent data must not change
		// if the caller reuses b.
		byte[]	temp = new byte[length];
		System.arraycopy(b,offset,temp,0,length);
		sendData(temp);
	}
/**
 * Writes the specified byte to this output stream. The byte written is the 
 * low eight bits of c. The high 24 bits of c are ignored.
 *
 * @param c The byte argument to write.
 *
 * @exception SSLException An exception that occurred during
 *      transmission.
 * @exception IOException If an I/O error occurs.
 */
	public void write(int c) throws IOException
	{
		checkClosed();
		byte[] b = new byte[1];
		// The cast keeps only the low eight bits; for example, 0x1FF is sent as 0xFF.
		b[0] = (byte)c;
		sendData(b);
	}
	
/*
	Internal method that throws an IOException if the OutputStream was closed
*/
	private void checkClosed() throws IOException {
		if(closed) {
			if(peerClosed) {
				throw new IOException("Stream closed by peer");
			}	
			else {
				throw new IOException("Stream closed");
			}
		}
	}
/*
	Internal method that marks the stream as closed by the peer
*/
	void disable() {
		// After this, writes fail with "Stream closed by peer" before any data reaches the socket.
		closed = true;
		peerClosed = true;
	}
/*
	Internal method that marks the stream as closed
	without closing the underlying socket
*/
	void socketClose() throws IOException {
		// Writes fail from now on, but the socket stays open.
		closed = true;
		peerClosed = false;
	}
 
	
}
