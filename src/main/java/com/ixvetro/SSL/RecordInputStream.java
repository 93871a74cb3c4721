package com.ixvetro.SSL;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Serves decrypted application data from the socket's record layer. buf[pos..count) holds the
 * bytes not yet returned.
 */
class RecordInputStream extends InputStream {

	  private SSLSocket s;
	  /**
	   * True only while emptyIS runs, which lets computeIS read records during a handshake.
	   */
	  private boolean currentlyEmptyingIS = false; 
	  private byte[] buf; // the actual data. (raw data from lower content protocol)
	  private int count; // the number of bytes in the buffer
	  private int pos; // the current position in the buffer
	  private boolean closed = false;
	  private boolean hasMoreData = true;

	  public RecordInputStream(SSLSocket s) {
        this.s = s;
        buf = new byte[0];
	  }

	  /**
       * Returns the number of bytes that can be read before read() or 
	  * skip() would block.
	  */
     
     public int available() throws IOException {
		 checkClosed();
		 if (!hasMoreData)
			return 0;
        // Unread buffered bytes plus whatever the record layer reports as available.
        return  count-pos + s.getRecord().availability();
	  }

	  public void close() throws IOException {
       // Closes the whole socket; the closed flag is set only through socketClose.
       s.close();
     }
    
	  private void checkClosed() throws IOException {
	     if (closed)
  		 throw new IOException("Stream closed");
	  }
    
	  public int read() throws IOException {
       checkClosed();
	    // try to fill
		if (!hasMoreData)
			return -1;
	    // Keeps calling computeIS until it yields bytes or the stream ends. An empty block during
	    // a handshake leads to another call rather than a return.
	    while (count-pos == 0) {
			if (!hasMoreData)
				return -1;
		  buf = computeIS();
		  count = buf.length;
		  pos = 0;
	     }
	     return buf[pos++] & 0xff;
     }

	  public int read(byte b[]) throws IOException {
	     return read(b, 0, b.length);
     }

	  public int read(byte[] b, int off, int originalLen) throws IOException {
       checkClosed();
	    if (off < 0)
		    throw new IndexOutOfBoundsException("Offset parameter cannnot be negative: "+off);
       if (originalLen < 0)
	      throw new IndexOutOfBoundsException("Length parameter cannnot be negative: "+originalLen);
	    int len = originalLen;
		if (off + len > b.length)
     		throw new IndexOutOfBoundsException("Length + Offset is larger than the length of the destination array");
		if (!hasMoreData)
			return -1;
	    int numDataRead = 0;
	    // these next two cases are some tricky stuff
	    if (count-pos < len) {
          // Only this first fetch may block. Later records are fetched only while the record layer
          // reports data, so the call can return fewer bytes than asked.
          if (count-pos == 0) {
		   buf = computeIS();
		   count = buf.length;
		   pos= 0;
		   int amountRead = len > count ? count : len;
		   System.arraycopy(buf, pos, b, off, amountRead);
		   off += amountRead;
		   len -= amountRead;
		   numDataRead += amountRead;
		   pos = amountRead; 
		  } else {
	       System.arraycopy(buf, pos, b, off, count-pos);
           off += (count -pos);
			len  -= (count-pos);
			numDataRead += (count-pos);
            pos = count;
	     }
		  while (len > 0 && s.getRecord().availability() > 0) { 
			 buf = computeIS();
		    count = buf.length;
		    pos = 0;
			 int amountRead = len > count ? count : len;
	    	 System.arraycopy(buf, pos, b, off, amountRead);
			 off += amountRead;
			 len -= amountRead;
			 numDataRead += amountRead;
          pos = amountRead; 
			}
	  } else {
        System.arraycopy(buf, pos, b, off, len);
		  pos += len;
		  numDataRead += len;
	  }
     // Returns -1 only when the stream has ended and nothing was copied.
     if (!hasMoreData && numDataRead == 0 && len > 0)
			return -1;
		return numDataRead;
    }

	  public long skip(long originalAmountToSkip) throws IOException {
		 checkClosed();
		 // Returns 0 at end of stream, since skip reports only a count.
		 if (!hasMoreData)
			return 0;
	    long amountToSkip = originalAmountToSkip;
	    long numDataSkipped = 0;
	    if (count-pos < amountToSkip) {
          if (count-pos == 0) {
			buf = computeIS();
  	       count = buf.length;
			int amountRead = amountToSkip > count ? count : (int)amountToSkip;
			amountToSkip -= amountRead;
			numDataSkipped += amountRead;
			pos = amountRead; 
	      } else {
	       amountToSkip -= (count - pos);
			 numDataSkipped += (count - pos);
			 // The skipped remainder is dropped by emptying the buffer.
			 pos = 0;
			 count = 0;
	      }
		   while (amountToSkip > 0 && s.getRecord().availability() > 0) {
			 buf = computeIS();
		    count = buf.length;
			 pos = 0;
			 int amountRead = amountToSkip > count ? count : (int)amountToSkip;
			 amountToSkip -= amountRead;
			 numDataSkipped += amountRead;
			 pos = amountRead; 
			}
	  } else {
        pos += amountToSkip;
		  numDataSkipped += amountToSkip;
	  }
	   return numDataSkipped;
  }
    
    /**
     * Pulls pending records through a handshake and appends the new data after the unread bytes,
     * so nothing is lost. For example, 3 unread bytes plus 10 new ones give a 13-byte buffer at
     * pos 0.
     */
    synchronized void emptyIS() throws IOException {
        if (closed) return;
        currentlyEmptyingIS = true;
        //compute the IS to ensure the handshake is finished
        byte[] returnValue = computeIS();
        byte[] newBuffer = new byte[count-pos+returnValue.length];
        System.arraycopy(buf, pos, newBuffer, 0, count - pos);
        System.arraycopy(returnValue, 0, newBuffer, count-pos, returnValue.length);
        buf = newBuffer; 
        pos = 0;
        count = buf.length;
        currentlyEmptyingIS = false;
    }

    //Returns the next block of application data, or a byte[0] if the record
    //layer is finished, a close notify is received, or a handshake is in
    //progress while the input stream is not being emptied
    byte[] computeIS() throws IOException {
       // Once the record layer is finished, hasMoreData stays false and later reads return -1.
       if (s.getRecord().isFinished()) {
		  hasMoreData = false;
		  return new byte[0];
        }
        if (s.handshakeInProgress() && !currentlyEmptyingIS) {
          return new byte[0];
        }
        // Timeouts are rethrown without closing the connection. Alerts and other IOExceptions
        // close it and set status ABORTED.
        try {			
			 while (!s.getRecord().isFinished()) {
				Message in = s.getRecord().receive();
			    switch(in.getType()) {
			    case 20: // change cipher spec
					throw new SSLException("Unexpected message: "+in);
			    case 21: // alert
					Alert alert = (Alert)in;
					// On a close notify, the code replies with one, disables both directions and
					// erases record secrets; a failed reply is only logged. Other alerts fall
					// through to the next message.
					if (alert.getError().getValue() == Alert.Error.CLOSE_NOTIFY.getValue()) {
						if (s.getRecord().getSessionState().getDebug()) {
							s.getRecord().getSessionState().debugln("Close notify received: "+alert);
						}
						s.setCloseNotifyReceived();
						try {
							s.sendCloseNotify();
						} catch (IOException e) {
							if (s.getRecord().getSessionState().getDebug()) {
								s.getRecord().getSessionState().debugln("Peer did wait to receive the close notify message response");
							}
						}
						s.disableOutputStream();
						s.disableInputStream();
						s.eraseRecordSecrets();
						return new byte[0];
					}
					break;
			    case 22: // handshake
					HandshakeBody hb = ((HandshakeMessage)in).getBody();
					// A HelloRequest calls renegotiate(), a ClientHello is passed to
					// renegotiateServer, and any other handshake type is fatal.
					if (hb.getHandshakeType() == HandshakeBody.HELLO_REQUEST) {
						s.renegotiate();
					}
				 	else if (hb.getHandshakeType() == HandshakeBody.CLIENT_HELLO) {
						s.renegotiateServer(in);
					}
					else {
						throw new AlertException("Unexpected message: "+in, "SSL_TLS", new Alert(Alert.Level.FATAL, Alert.Error.UNEXPECTED_MESSAGE));
				 	}
				 	// data the peer sent before its new handshake was drained into buf by emptyIS;
				 	// it is returned now, as the caller replaces buf with the result
				 	if (count - pos > 0 && !currentlyEmptyingIS) {
				 		byte[] drained = new byte[count - pos];
				 		System.arraycopy(buf, pos, drained, 0, drained.length);
				 		pos = count;
				 		return drained;
				 	}
				 	break;
				 	case 23: // application data
					    //Return the raw data that has been sent by the peer
			      	 return ((ApplicationData)in).getData();
			      }
			   }
			} catch (AlertException ae) {
				//Depending on the version that has been received, perform the 
				//steps necessary to close the connection
				if (s.getRecord().getProtocolVersionOut().equals(ProtocolVersion.TLS1)) {
					// An alert shared by SSL3 and TLS takes priority; otherwise the one for the
					// output protocol version is sent.
					if (ae.getAlertSSL_TLS() != null) 
						s.getRecord().send(ae.getAlertSSL_TLS());
					else if (ae.getAlertTLS1() != null) 
						s.getRecord().send(ae.getAlertTLS1());
				}
				else {
					if (ae.getAlertSSL_TLS() != null) 
						s.getRecord().send(ae.getAlertSSL_TLS());
					else if (ae.getAlertSSL3() != null) 
						s.getRecord().send(ae.getAlertSSL3());
				}
				//Now close down the connection
				s.internalClose();
				s.getRecord().setStatus(Record.ABORTED);
				//Decide what kind of exception to throw
				switch(ae.getExceptionType()) {
				// Type 1 comes from a bad MAC in RecordCipherText.input.
				case 1:
					throw new BadMACException(ae.toString());
				case 0:
					throw new SSLException(ae.toString());
				default:
					throw new RuntimeException(ae.toString());
				}
			} catch (InterruptedIOException iioe) {
             //If a timeout occurs, then do not close down the connection and 
             //continue to throw an InterruptedIOException
             throw iioe;
			} catch (NoMoreDataException e) {
             //If when reading in the next block of data, we are expecting a close
             //notify, but the stream is closed down by a client that is not SSL 
             //compliant, then we should throw an exception
             if (!s.getParams().getIgnoreUnexpectedEOF()) {
                //Perform internal closedown stuff
                s.internalClose();
				    // Without ignoreUnexpectedEOF, an EOF before close notify is an error; with
				    // it, the EOF is handled like a close notify.
				    s.getRecord().setStatus(Record.ABORTED);
                throw new EOFException("End of stream encountered without receiving expected close notify message from peer");
             }
             else {
                //Disable the output stream and input stream
                s.disableOutputStream();
                s.disableInputStream();
                //Now tidy up any remaining secrets in the connection state
                s.eraseRecordSecrets();
                //Just act as if the input stream has terminated
                return new byte[0];
             }
          } catch (IOException ie) {
             //If an IOException occurs of this type, then we need to do a bit of
             //cleanup before terminating
             s.internalClose();
             s.getRecord().setStatus(Record.ABORTED);
             throw ie;  //Rethrow the exception   
          }
       return new byte[0];
    }


	 //Used by the socket to disable the input once a subsquent call to read will be non blocking
	 //This is used by the shutdown method of the SSLSocket
	 void disable() {
		// Later reads return -1, but checkClosed still passes.
		hasMoreData = false;
	 }

	 void socketClose() throws IOException {
		// Unlike disable, this also makes every later call throw "Stream closed".
		hasMoreData = false;
		this.closed = true;
	 }
}
