/*
 * Implements the record layer of an SSL/TLS connection. Outgoing messages are serialized, split
 * into records and written through RecordCipherText; incoming records are read into one shared
 * SSLByteArrayInputStream (bis), and messages are parsed from it. Every handshake message that is
 * sent or received with a HandshakeParams is added to it, except a hello request; on the V2
 * receive path every message is added. Peek methods use mark/reset on the buffered socket stream
 * to classify the next record without consuming it. Sending and receiving require status OPENED
 * and both streams set; otherwise checkStatus throws.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.CipherException;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

final class Record {

    /**
     * Status values; checkStatus accepts only OPENED.
     */
    public static final int OPENED = 1;

    public static final int CLOSED = 2;

    public static final int ABORTED = 3;

    private RecordCipherText recordCipher;

    private Message messageIn;

    private Message messageOut;

    private BufferedInputStream is;

    private BufferedOutputStream os;

    private InputStream socketInputStream;

    private OutputStream socketOutputStream;

    private int status;

    private boolean closeSent;

    private SSLByteArrayInputStream bis;

    /**
     * Scratch array reused for every full-size chunk that sendMessage emits.
     */
    private byte[] buffMaxSize = new byte[RecordPlainText.MAX_LENGTH];

    /**
     * Pending bytes of consecutive messages that share one content type, batched by addToSend;
     * typeBuffer is only meaningful while this is non-empty.
     */
    private UnsyncByteArrayOutputStream bosBuffer;

    private int typeBuffer;

    private static final int OUTPUT_BUFFER_SIZE = 256;

    public Record(ProtocolVersion version, SessionState sessionState, ConnectionState connectionState, InputStream is, OutputStream os) throws IOException {
	recordCipher = new RecordCipherText(version, sessionState, connectionState);		
	bosBuffer = new UnsyncByteArrayOutputStream();
	setIS(is);
	setOS(os);
	status = OPENED;
	
    }
	   
    /**
     * Leaves both streams null, so setIS and setOS must be called before any send or receive
     * passes checkStatus.
     */
    public Record(ProtocolVersion version, SessionState sessionState, ConnectionState connectionState) throws IOException {
	recordCipher = new RecordCipherText(version, sessionState, connectionState);		
	bosBuffer = new UnsyncByteArrayOutputStream();
	status = OPENED;
    }

    public final void setIS(InputStream is) {
	this.is = new BufferedInputStream(is);
	this.is.mark(1);
	socketInputStream = is;
    }

    public final void setOS(OutputStream os) {
	this.os = new BufferedOutputStream(os, OUTPUT_BUFFER_SIZE);
	socketOutputStream = os;
    }

    public final InputStream getIS() {
	return socketInputStream;
    }

    public final OutputStream getOS() {
	return socketOutputStream;
    }

    private void sendMessage(int type, byte[] buff) throws IOException
    {
	checkStatus();
	try {
	    // split the data into records of at most 16384 bytes
	    int numMaxSizes = (buff.length - 1) / RecordPlainText.MAX_LENGTH;
	    int offset = 0;
	    for (int i = 0; i < numMaxSizes; i++) {		
		System.arraycopy(buff, offset, buffMaxSize, 0, RecordPlainText.MAX_LENGTH);
		offset += RecordPlainText.MAX_LENGTH;
		recordCipher.updateOut(type, buffMaxSize);
		recordCipher.output(os);
	    }
	    byte[] remaining = new byte[buff.length - offset];
	    System.arraycopy(buff, offset, remaining, 0, buff.length - offset);
	    recordCipher.updateOut(type, remaining);
	    recordCipher.output(os);
	
	    // The output stream buffers 256 bytes, so records would otherwise stay unsent.
	    os.flush();
	} catch(CipherException ce) {
	    // A cipher failure becomes a fatal alert keyed by protocol: internal_error for TLS1 and
	    // handshake_failure for SSL3.
	    AlertException e = new AlertException(ce.toString(), "TLS1",
				new Alert(Alert.Level.FATAL, 
					  Alert.Error.INTERNAL_ERROR));
	    e.addAlert("SSL3", new Alert(Alert.Level.FATAL, 
					 Alert.Error.HANDSHAKE_FAILURE));		       
	    throw e;
	}
    }
	
    public void send(Message message) throws IOException {
	sendMessage(message.getType(), Utils.toBytes(message));
	
    }
    
    /**
     * The hashed bytes are exactly the bytes just sent. The cast assumes every type 22 message is
     * a HandshakeMessage.
     */
    public void send(Message message, HandshakeParams handshakeParams) throws IOException {
	int type = message.getType();
	byte[] buff = Utils.toBytes(message);
	sendMessage(type, buff);
	/* Hello request messages must be ignored i.e. not hashed */
	if (type == 22 && !(((HandshakeMessage) message).getBody().getHandshakeType() == HandshakeBody.HELLO_REQUEST)) {
	    handshakeParams.addMessage(buff);
	}
    }
    
    /**
     * Hashes the serialized hello first, then writes it directly through recordCipher, without
     * sendMessage's splitting or flush.
     */
    public void sendClientHelloV2(ClientHelloV2 message, HandshakeParams handshakeParams) throws IOException {
	UnsyncByteArrayOutputStream bos = new UnsyncByteArrayOutputStream(message.length());
	message.output(bos);
	handshakeParams.addMessage(bos.toByteArray());
	recordCipher.outputClientHelloV2(os, message);
    }

    /**
     * A change of content type sends the previous batch first, so one batch never mixes types.
     * Hashing happens here, at buffering time, so hash order follows the order of addToSend calls.
     * The last batch goes out only when sendBufferedMessages is called.
     */
    public void addToSend(Message message, HandshakeParams handshakeParams) throws IOException {
	if (bosBuffer.size() > 0 && typeBuffer != message.getType())
	    sendBufferedMessages();
	byte[] buff = Utils.toBytes(message);
	bosBuffer.write(buff);
	typeBuffer = message.getType();
	if (typeBuffer == 22 && (!(((HandshakeMessage) message).getBody().getHandshakeType() == HandshakeBody.HELLO_REQUEST)))
		handshakeParams.addMessage(buff);
    }

    public void sendBufferedMessages() throws IOException {
	if (bosBuffer.size() > 0)
	    sendMessage(typeBuffer, bosBuffer.toByteArray());
	// The reset runs even when the buffer is empty, which is harmless.
	bosBuffer.reset();
    }

    public void receiveMessage() throws IOException {
	checkStatus();
	// Reads records while bis holds no unread bytes. It also keeps reading while the current type
	// is handshake, at least a 5-byte header is buffered, and the next record reports the same
	// type, so a handshake message fragmented over several records is gathered into bis before
	// parsing.
	while (bis == null || bis.available() == 0 
	             || (is.available() >= 5 && 
	                 recordCipher.getTypeIn() == 22 &&
	                 recordCipher.getTypeIn() == RecordCipherText.getType(is))) {	
	    recordCipher.input(is);
	    byte[] buff = recordCipher.getDataIn();
	    // The first record creates bis and links it back to this layer; later records are appended
	    // to it.
	    if (bis != null) {
		bis.add(buff);
	    }
	    else {
		bis = new SSLByteArrayInputStream(buff);
		bis.setRecordLayer(this);
	    }
	}
    }

    /**
     * Parses without hashing; use the HandshakeParams overload during a handshake.
     */
    public Message receive() throws IOException {
	receiveMessage();
	return Message.inputInstance(recordCipher.getTypeIn(), bis);
    }

    public Message receive(HandshakeParams params) throws IOException {
	receiveMessage();
	if (recordCipher.getTypeIn() == 22) {
	    // Turned on before parsing; the bytes returned by getOSBufferAndReset afterwards are what
	    // gets hashed.
	    bis.setRecordOS(true);
	    Message message = Message.inputInstance(recordCipher.getTypeIn(), bis, recordCipher.getProtocolVersionIn(), recordCipher.getSessionState(), recordCipher.getConnectionState(), params);
	    	
	// A hello request is excluded from the hash, matching the send side.
	if (!(((HandshakeMessage) message).getBody().getHandshakeType() == HandshakeBody.HELLO_REQUEST))
		params.addMessage(bis.getOSBufferAndReset());
	
	    if (recordCipher.getSessionState().getDebug())
		recordCipher.getSessionState().debugln("received: " + ((HandshakeMessage) message).getBody());
	    return message;
	} else
	    return Message.inputInstance(recordCipher.getTypeIn(), bis);


    }

    /**
     * Unlike receiveMessage, reads at most one V2 record and only when bis is empty, with no
     * coalescing loop.
     */
    public Message receiveV2(HandshakeParams params) throws IOException {
	checkStatus();
	if (bis == null || bis.available() == 0) {	
	    recordCipher.inputV2(is);
	    byte[] buff = recordCipher.getDataIn();
	    if (bis != null) {
		bis.add(buff);
	    }
	    else {
		bis = new SSLByteArrayInputStream(buff);
		bis.setRecordLayer(this);
	    }
	}
	bis.setRecordOS(true);
	Message message = Message.inputInstance(recordCipher.getTypeIn(), bis, recordCipher.getProtocolVersionIn(), recordCipher.getSessionState(), recordCipher.getConnectionState(), params);
	params.addMessage(bis.getOSBufferAndReset());

	if (recordCipher.getSessionState().getDebug())
	    recordCipher.getSessionState().debugln("received: " + message);
	return message;
    }

    /**
     * When the next record is not type 23, bis must already exist, since its available() is then
     * called.
     */
    public final void emptyIS(RecordInputStream authenticatedRecordIS) throws IOException {		
	// Drains records through the authenticated stream while the next record is application data
	// (type 23) or data of a type other than handshake (22) is left in bis.
	while (RecordCipherText.getType(is) == 23 || (bis.available() > 0
								  && recordCipher.getTypeIn() != 22))
	    authenticatedRecordIS.emptyIS();	
    }

    public final SessionState getSessionState() {
	return recordCipher.getSessionState();
    }

    public final ConnectionState getConnectionState() {
	return recordCipher.getConnectionState();
    }
	
    public final void setProtocolVersionOut(ProtocolVersion protocolVersion) {		
	recordCipher.setProtocolVersionOut(protocolVersion);
    }

    public final ProtocolVersion getProtocolVersionOut() {
	return recordCipher.getProtocolVersionOut();
    }

    public final ProtocolVersion getProtocolVersionIn() {
	return recordCipher.getProtocolVersionIn();
    }

    public final void setStatus(int status) {
	this.status = status;
    }

    public final int getStatus() {
	return status;
    }

    public final void setCloseSent(boolean sent) {
	closeSent = sent;
    }

    public final void checkStatus() throws IOException {
	if (status != OPENED || os == null || is == null)
	    throw new SSLException("Connection closed");
    }

    public final boolean isCloseSent() {
	return closeSent;
    }

    /**
     * Reports true when status is not OPENED, or when bis is empty and a one-byte peek hits end of
     * stream or a socket/EOF exception. The reset in finally returns the peeked byte to the
     * stream.
     */
    public final boolean isFinished() throws IOException {							

	if (status != OPENED)
	    return true;
	
	is.mark(18438);
	try {
	    if (bis == null || bis.available() <= 0)
		if (is.read() == -1)				
		    return true;
	} catch (SocketException e) {
	    return true;	
	} catch (EOFException e) {
	    return true;
	} finally {
	    is.reset();
	}
	return false;
    }

    public final boolean isHandshakeType() throws IOException {

	if (bis != null && bis.available() > 0) {
	    return recordCipher.getTypeIn() == 22;
	}	
	else {
	    is.mark(18438);
	    int type = 0;
	    try {
		type = is.read();
	    } finally {
		// At end of stream there is nothing to reset, and the method returns false.
		if (type != -1)
		    is.reset();
	    }
	    return type == 22;
	}
    }

    /**
     * Matches only an SSLv2 error record carrying code 0x0001. Example: bytes 80 03 00 00 01 take
     * the two-byte-header path (top bit set, exactly 4 more bytes available, length 3) and return
     * true. The three-byte-header path reads up to six bytes, which mark(6) covers; the finally
     * reset leaves the stream unconsumed.
     */
    public final boolean isNoCipherErrorV2() throws IOException {
	is.mark(6);
	try {		
	    int first = is.read();
	    if (first == -1)
		return false;
	   
	    int length;	    
		
	    if ((first & 0x80) != 0) {
		// first bit == 1
		if (is.available() != 4)
		    return false;
		length = (first & 0x7F);
		if (length != 0) // high order length byte other than 0 i.e. greater than 255
		    return false;	    
		if (is.read() != 0x03) // length low order byte
		    return false;
 	    }
	    else {
		// first bit == 0
		if (is.available() != 5)
		    return false;
		length = (first & 0x3F);
		if (length != 0) // high order length byte other than 0 i.e. greater than 255
		    return false;
		
		if (is.read() != 0x03) // length low order byte
		    return false;
		if (is.read() != 0x00) // padding
		    return false;
	    }

	    if (is.read() != 0x00) // error message type, then error code 0x0001
		return false;
	    if (is.read() != 0x00)
		return false;
	    if (is.read() != 0x01)
		return false;
	    return true;
	} finally {
	    is.reset();
	}
    }

    /**
     * Returns true when the first two bytes are not 22 and 0x03. For such a record it skips three
     * more header bytes and checks the handshake type that follows: 2 gives false, 0 or 1 gives
     * true, and anything else or end of stream gives false. At most six bytes are read, within
     * mark(6).
     */
    public final boolean isServerHelloV2() throws IOException {	
	is.mark(6);
	try {		
	    int first = is.read();
	    if (first == -1)
		return false;
	    if (first != 22)
		return true;
	    int second = is.read();
	    if (second == -1)
		return false;
	    if (second != 0x03)
		return true;
	    if (is.read() == -1)
		return false;
	    if (is.read() == -1)
		return false;
			
	    if (is.read() == -1)
		return false;
	    // handshake message type following the record header
	    if ((second = is.read()) == -1)			
		return false;
	    
	    if (second == 0x02)
		return false;
	    if (second == 0x00 || second == 0x01)
		return true;
	    return false;
	} finally {
	    is.reset();
	}
    }

    protected ServerHelloV2 readServerHelloV2() throws IOException {
	return recordCipher.readServerHelloV2(is);
    }

    /**
     * Same peek logic as isHandshakeType, for content type 21.
     */
    public final boolean isAlertType() throws IOException {

	if (bis != null && bis.available() > 0) {
	    return recordCipher.getTypeIn() == 21;
	}	
	else {
	    is.mark(18438);
	    int type = 0;
	    try {
		type = is.read();
	    } finally {
		if (type != -1)
		    is.reset();
	    }
	    return type == 21;
	}
    }

    public final boolean isAvailable() throws IOException {
	return is.available() > 0;
    }

    /**
     * Returns 0 unless status is OPENED and a full 5-byte record header is buffered; otherwise
     * returns the length that recordCipher reads from that header.
     */
    public final int availability() throws IOException {
	if (status != OPENED)
	    return 0;
	if (is.available() >= 5)
	    return recordCipher.getLengthInput(is);
	else
	    return 0;

    }
	
    public final SessionParams getSessionParams() {
	return getSessionState().getSessionParams(getProtocolVersionOut());
    }

    public final void setSessionParams(SessionParams params) throws IOException {
	// Sets the outgoing version first, so getSessionParams, which looks params up by that version,
	// can find the stored params.
	recordCipher.setProtocolVersionOut(params.getProtocolVersion());
	getSessionState().setSessionParams(params);
    }	

    final BufferedInputStream getBufferedInputStream (){
	return is;
    }

    /**
     * Flushes pending output before closing both streams, then erases whichever of the session and
     * connection states exist.
     */
    public void erase() throws IOException {
		
	os.flush();
	os.close();
	is.close();
	if (getSessionState() != null)
	    getSessionState().erase();
	if (getConnectionState() != null)
	    getConnectionState().erase();		
    }
}
