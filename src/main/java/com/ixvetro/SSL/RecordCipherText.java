package com.ixvetro.SSL;

import com.ixvetro.crypto.CipherException;
import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
  * Actually, ciphertext includes compressed data, which has gone 
  * thru various crypto transforms.  This class assumes no compression, 
  * that is, it only accepts the null compression method in the constructor.
  */
class RecordCipherText 
extends RecordCompressed implements Streamable {

    /**
     * 18432 is 2^14 + 2048, the largest encrypted fragment accepted in either direction. Inside
     * this class it hides RecordCompressed.MAX_LENGTH.
     */
    final static int MAX_LENGTH = 18432;    // 18K
    private SessionState sessionState;
    private ConnectionState  connectionState;

    /* in and out data in protected form */
    private byte[] encryptedDataIn;
    private byte[] MACIn;
    private byte[] encryptedDataOut;
    private byte[] MACOut;

    /**
      * In/Out data in plain text are set by super class.
      */
    public RecordCipherText(ProtocolVersion pv, SessionState ss, ConnectionState cs)
    throws IOException {
        // The superclass rejects any compression method but null, so construction fails for a
        // session that negotiated another one.
        super(pv, ss.getCompressionMethod());
        sessionState = ss;
        connectionState = cs;
    }

    public final SessionState getSessionState() {
        return sessionState;
    }

    public final ConnectionState getConnectionState() {
        return connectionState;
    }

    /** 
      * Call updateCompressedOut to handle compression (no compression at 
      * this point so copy from plaintext to compressed text), then 
      * encrypt.
      */
    
    public void updateOut(int type, byte[] data) 
    throws CipherException, IOException {
        updateCompressedOut(type, data);
        // The record is MACed and encrypted under the current write sequence number, and output()
        // increments it afterwards. updateOut and output must therefore be called in pairs and in
        // that order.
        encryptedDataOut = sessionState.getCurrentCS().getWriteCipher().digestAndEncrypt(getCompressedDataOut(), connectionState.getSeqOut(), type, getCompressedDataOut().length);
        // This bound applies to the encrypted output, not to the plaintext that RecordCompressed
        // has already checked.
        if (encryptedDataOut.length > MAX_LENGTH)
            throw new IllegalStateException("SSLCipherText.fragment too large.");
        if (sessionState.getDebug()) {
            sessionState.debugln("MAC: "+Utils.toHexString(sessionState.getCurrentCS().getWriteCipher().getMACValue())+"\nSending "+encryptedDataOut.length+" bytes : "+Utils.toHexString(encryptedDataOut));
        }

    }

    /**
      * @exception NoMoreDataException If the stream has no data.
      */ 
    public void input(InputStream is) throws IOException {
        int length;
        try {
            // is must be a BufferedInputStream, since getType and the timeout handler cast it. The
            // mark covers the 5-byte header plus the largest fragment, so a timeout can rewind to
            // the record start; it is set after getType, whose own short mark replaces any before.
            if (getType((BufferedInputStream)is) == -1)
                throw new NoMoreDataException("Tried to receive another message, but stream has no more data.");
            is.mark(MAX_LENGTH+6);
            setTypeIn(is.read());
            setProtocolVersionIn(new ProtocolVersion(is));
            // Checked before allocating, so a length read from the peer cannot force a buffer
            // above MAX_LENGTH.
            length = Utils.inputShort(is) & 0xffff;
            if (length > MAX_LENGTH) {
                throw new AlertException("Input SSLCipherText.fragment too large.", "TLS1", new Alert(Alert.Level.FATAL, Alert.Error.RECORD_OVERFLOW));
            }
            encryptedDataIn = new byte[length];
            Utils.inputByteArray(encryptedDataIn, is);
            //Mark stream to make available subportion of stream if required
            is.mark(MAX_LENGTH+6);
        } catch (InterruptedIOException e) {
            //Reset the stream to the mark if a timeout occurs
            ((BufferedInputStream)is).reset();
            throw e;
        }
        try {            
            // Decryption uses the read sequence number, which advances only after the MAC
            // verifies. Any exception thrown before then leaves it unchanged.
            super.input(sessionState.getCurrentCS().getReadCipher().digestAndDecrypt(encryptedDataIn, connectionState.getSeqIn(), getTypeIn()));
        }catch (CipherException e) {
            //decryption_failed for TLS, handshake_failure for SSL3
            AlertException alertException = new AlertException(e.toString(), "TLS1", new Alert(Alert.Level.FATAL, Alert.Error.DECRYPTION_FAILED));
            alertException.addAlert("SSL3", new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
            throw alertException;
        }
        // Exception type 1 is mapped to BadMACException by RecordInputStream.computeIS.
        if (!sessionState.getCurrentCS().getReadCipher().verifyMAC()) {
            //Received Bad MAC
            throw new AlertException("Received Bad MAC", "SSL_TLS", new Alert(Alert.Level.FATAL, Alert.Error.BAD_RECORD_MAC), 1);
        }
        if (sessionState.getDebug())
            sessionState.debugln("Received "+length+" bytes: "+Utils.toHexString(encryptedDataIn)+"\nReceived MAC: "+Utils.toHexString(sessionState.getCurrentCS().getReadCipher().getMACValue()));
        connectionState.incrSeqIn();
    }
    
    /**
      * @exception NoMoreDataException If the stream has no data.
      */ 
    public void inputV2(InputStream is) throws IOException {
        int length;
        try {
            if (getType((BufferedInputStream)is) == -1)
                throw new NoMoreDataException("Tried to receive another message, but stream has no more data.");
            is.mark(MAX_LENGTH+6);
            //Calculate the length of the data to be read in
            //r0 and r1 represent the first two bytes in the input stream
		   //The length is therefore (r0 and 0x7F)*256 + r1
		   int r0 = Utils.inputByte(is) & 0x7F;
	       // This is the SSLv2 two-byte header: the top bit is a flag and the remaining 15 bits
	       // are the length, so 0x80 0x2E gives 46.
	       length = (r0 << 8) | (Utils.inputByte(is) & 0xFF);
            if (length > MAX_LENGTH) {
                throw new AlertException("Input SSLCipherText.fragment too large.", "TLS1", new Alert(Alert.Level.FATAL, Alert.Error.RECORD_OVERFLOW));
            }
            // The length counts the type byte and the two version bytes read next. At least 3 is
            // needed before allocating length-3 below.
            if (length < 3) {
                throw new AlertException("Input SSLCipherText.fragment too short.", "SSL_TLS", new Alert(Alert.Level.FATAL, Alert.Error.UNEXPECTED_MESSAGE));
            }
			//Now obtain the type and protocol version
			setTypeIn(is.read());
            setProtocolVersionIn(new ProtocolVersion(is));
			//Now read in the rest of the data until we've received (length) bytes
			//in total since the type and version were retrieved
			UnsyncByteArrayOutputStream baos = new UnsyncByteArrayOutputStream();
			byte[] buffer = new byte[length-3];
			Utils.inputByteArray(buffer,is);
			// The type and version are put back in front of the body, so digestAndDecrypt gets all
			// length bytes and not only the remainder.
			baos.write(getTypeIn());
			this.getProtocolVersionIn().output(baos);
			baos.write(buffer);
            encryptedDataIn = baos.toByteArray();
        } catch (InterruptedIOException e) {
            //Reset the stream to the mark if a timeout occurs
            ((BufferedInputStream)is).reset();
            throw e;
        }
        try {            
                super.input(sessionState.getCurrentCS().getReadCipher().digestAndDecrypt(encryptedDataIn, connectionState.getSeqIn(), getTypeIn()));
        }catch (CipherException e) {
            //decryption_failed for TLS, handshake_failure for SSL3
            AlertException alertException = new AlertException(e.toString(), "TLS1", new Alert(Alert.Level.FATAL, Alert.Error.DECRYPTION_FAILED));
            alertException.addAlert("SSL3", new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
            throw alertException;
        }
        if (sessionState.getDebug())
            sessionState.debugln("SSL2 packet received = "+length+" bytes: "+Utils.toHexString(encryptedDataIn)+"\nReceived MAC: "+Utils.toHexString(sessionState.getCurrentCS().getReadCipher().getMACValue()));
        if (!sessionState.getCurrentCS().getReadCipher().verifyMAC()) {
	           //Received Bad MAC
            throw new AlertException("Received Bad MAC", "SSL_TLS", new Alert(Alert.Level.FATAL, Alert.Error.BAD_RECORD_MAC));
        }
       	connectionState.incrSeqIn();
    }

	protected ServerHelloV2 readServerHelloV2(InputStream is) throws IOException {
	  int length, padding=0;
	  byte[] bytes;
	  // 32769 is a 2-byte header plus the largest 15-bit length, 32767, so the reset stays valid
	  // for any record.
	  is.mark(32769);
	  try {
		 int b = is.read();
		 if (b == -1) {
			throw new IOException("InputStream has no more data to be read");
		 }
		 else {
			   if ((b & 0x80) != 0) {
				// Top bit set means a two-byte header with a 15-bit length and no padding.
				long r0 = (b & 0x7F) << 8;
				long r1 = is.read();
				length = (int)(r0 | r1);
			   }
			   else {
				// Top bit clear means a three-byte header with a 14-bit length and a padding
				// count, and length then excludes the padding. For example, 0x00 0x10 0x04 gives
				// 16 - 4 = 12 data bytes, followed by 4 padding bytes that are read and discarded.
				long r0 = (b & 0x3F) << 8;
				long r1 = is.read();
				length = (int)(r0 | r1);
				padding = is.read();
				length = length - padding;
			   }
		 }
		 // Negative when the padding count exceeds the stated length.
		 if (length < 0) {
			throw new IOException("Invalid record length: "+length);
		 }
		 //Input the main data
		 bytes = new byte[length];
		 try {
			Utils.inputByteArray(bytes,is);
			if (padding > 0) {
			   //If there is any padding, then input that as well
			   byte[] paddingBuffer = new byte[padding];
			   Utils.inputByteArray(paddingBuffer,is);
			}
		 } catch(InterruptedIOException exc) {
			throw exc;
		 } catch(IOException exc) {
			// A short record rewinds to the mark, so the stream is left at the record start.
			is.reset();
			throw new IOException("Stream closed before entire record could be received.  expected "+length+" bytes");
		 }
	 }  catch (InterruptedIOException e) {
         //Reset the stream to the mark if a timeout occurs
         is.reset();
         throw e;
      }
	  //Now we can perform our read!
	  ServerHelloV2 serverHelloV2 = new ServerHelloV2();
	  try {
		 serverHelloV2.input(new UnsyncByteArrayInputStream(bytes));
	  } catch (IOException e) {
		 // A parse failure also rewinds, so the caller sees the stream at the record start.
		 is.reset();
		 throw e;
	  }  //Any errors should be reported
	  return serverHelloV2;
	}

    /**
     * Writes the 5-byte header (type, two version bytes, two length bytes) and then the
     * ciphertext. The write sequence number advances only after the flush succeeds.
     */
    public void output(OutputStream os) throws IOException {
        os.write(getTypeOut());
        getProtocolVersionOut().output(os);
		  Utils.outputShort(encryptedDataOut.length, os);
		  os.write(encryptedDataOut);
		  os.flush();
        connectionState.incrSeqOut();
    }


    public void outputClientHelloV2(OutputStream os, ClientHelloV2 clientHelloV2) throws IOException {
	//Output the length information of the message
	int length = clientHelloV2.length();
	UnsyncByteArrayOutputStream baos = new UnsyncByteArrayOutputStream();
    byte[] r = new byte[2];    
	 // Sets the top bit to form the two-byte SSLv2 header; length must fit in 15 bits. For
	 // example, 46 is written as 0x80 0x2E.
	 r[0] |= 0x80;
	 r[0] = (byte)((length >> 8) | r[0]);
	 r[1] = (byte)(length);
       baos.write(r);    
	   clientHelloV2.output(baos);
       os.write(baos.toByteArray());
       os.flush();
        // The write sequence number also advances for this record.
        connectionState.incrSeqOut();
    }

    public int length() {
        // Returns 0 until updateOut has run.
        return (encryptedDataOut == null? 0 : encryptedDataOut.length);
    }

    /**
     * Return the type of message to be read from the stream.  This shouldn't 
     * be used unless the stream is definitely compliant with SSLv3.  This 
     * operation does not affect the current position of the stream.  
     * @param is SSL3 conformant input stream.
     * @exception IOException During stream mark/reset/read operations.
     */     
    public static int getType(BufferedInputStream is) throws IOException {
        try {
            // A limit of 6 is ample for the one byte read. This mark replaces any mark the caller
            // set, because BufferedInputStream keeps only one. The reset in finally restores the
            // position even if read throws.
            is.mark(6);  //Retrieve only type information
            return is.read();
        } finally {
            //We only want to read in the type, so push back the read position
            //back to where it was before the read was performed
            is.reset();
        }
     }
    
     /**
      * Return the length of the current SSL record at the start of the stream.
      * It does not affect the reading position of the stream.
      * @param is SSL3 conformant input stream.
      * @return The length of the data to be received for the current record
      * @throws IOException During stream mark/reset/read operations.
      */     
      public int getLengthInput(BufferedInputStream is) throws IOException {
         int length;
         try {
            // The limit covers the header plus a full fragment, so the skips below can still be
            // undone by the final reset.
            is.mark(MAX_LENGTH+6);
            //Read in the header
            int b = is.read();
            //If we have run out of data when reading in the header then return -1
            if (b == -1) {
               // -1 means the 5-byte header has not fully arrived.
               return -1;
            }
            b = is.read();  //Version major
            if (b == -1) {
               return -1;
            }
            b = is.read();  //Version minor
            if (b == -1) {
               return -1;
            }
            int b0 = is.read();
            if (b0 == -1) {
               return -1;
            }
            int b1 = is.read();
            if (b1 == -1) {
               return -1;
            }
            length = Utils.bytesToShort(b0, b1);
            //Now check the amount of data available
            int available = is.available();
            if (available < length) {
               // Skips ahead through the body and returns 0 as soon as available() reports nothing
               // more.
               for (int i = available; i < length; ) {
                  is.skip(available);
                  available = is.available();
                  if (available == 0) {
                     return 0;
                  }
                  i = i + available;
               }
            }
            SSLCipher sslCipher = sessionState.getCurrentCS().getReadCipher();
            // Estimates the plaintext size by removing the MAC length and, when the IV size
            // exceeds 1, the IV size. For example, 48 - 20 - 8 = 20. If the remainder is no larger
            // than the IV size, the result is 0 when nothing is left and 1 otherwise.
            length = (short)(length - sslCipher.getMAClength());
            if (sslCipher.getIVSize() > 1) {
               if (length > sslCipher.getIVSize()) {
                  length = length - sslCipher.getIVSize();
               }
			else if (length <= 0) {
				  return 0;
			}
			else {
				  return 1;
			}
            }            
            return length;
         } finally {
            //Push back the read position to where it was before the
            //header was read
            is.reset();
         }
     }
}
