package com.ixvetro.SSL;

import java.io.IOException;

/**
 * SSLPlainText structure in the Record layer.
 *
 * See SSL 3.0 specs for more details.
 */
class RecordPlainText {
/**
 * 16384 bytes (2^14) is the largest fragment accepted in either direction. Exactly MAX_LENGTH
 * passes; one byte more raises an alert.
 */
static final int MAX_LENGTH = 16384;
/** Type of the data being sent */
private int typeOut;
/** Protocol version of the data being sent */
private ProtocolVersion versionOut;
/** The data being sent */
private byte[] dataOut;
/** Type of the data being received */
private int typeIn;
/** Protocol version of the data being received */
private ProtocolVersion versionIn;
/** The data being received */
private byte[] dataIn;

/** 
 * Creates an empty RecordPlainText for the specified protocol version.
 *
 * @param version   Protocol version 
 */
RecordPlainText (ProtocolVersion version) {
	// Only the outgoing version is set; versionIn stays null until setProtocolVersionIn is called.
	versionOut = version;
}

/** 
 * Gets type for the data being received.
 *
 * @return  Type of the data being received
 * @see Record
 */
public int getTypeIn() { return typeIn; }

/** 
 * Gets type for the data being sent.
 *
 * @return  Type of the data being sent
 * @see Record
 */
public int getTypeOut() { return typeOut; }

/** 
 * Sets type for the data being received.
 *
 * @param type    Type of the data being received
 * @see Record
 */
void setTypeIn(int type) { typeIn = type; }

/** 
 * Gets protocol version for the data being sent.
 *
 * @return Protocol version for the data being sent
 * @see Record
 */
public ProtocolVersion getProtocolVersionOut() { return versionOut; }

/** 
 * Gets protocol version for the data being received.
 *
 * @return   Protocol version for the data being received
 * @see Record
 */
public ProtocolVersion getProtocolVersionIn() { return versionIn; }

/** 
 * Sets protocol version for the data being sent.
 *
 * @param version    Protocol version 
 * @see Record
 */
void setProtocolVersionOut(ProtocolVersion version) { versionOut = version; }

/** 
 * Sets protocol version for the data being received.
 *
 * @param version    Protocol version 
 * @see Record
 */
void setProtocolVersionIn(ProtocolVersion version) { versionIn = version; }

/** 
 * Gets data being sent.
 *
 * @return Byte array of the data being sent
 * @see    Record
 */
public byte[] getDataOut() { return dataOut; }

/** 
 * Gets data being received.
 *
 * @return    Byte array of data being received
 * @see Record
 */
public byte[] getDataIn() { return dataIn; }

/*
	1. throw AlertException if data.length > MAX_LENGTH
	2. initialize typeOut and dataOut
 */
void updatePlainOut(int type, byte [] data) throws IOException {
	if (data.length > MAX_LENGTH) {
		// An oversized outgoing fragment raises a fatal INTERNAL_ERROR for TLS1 and a fatal
		// HANDSHAKE_FAILURE for SSL3. The sender chooses the alert by protocol version.
		AlertException ae = new AlertException("Input SSLPlainText.fragment too large.", "TLS1",
								new Alert(Alert.Level.FATAL,
									Alert.Error.INTERNAL_ERROR));
		ae.addAlert("SSL3", new Alert(Alert.Level.FATAL,
									Alert.Error.HANDSHAKE_FAILURE));
		throw ae;
	}
	// The array is stored as given, not copied, so later changes by the caller show up in dataOut.
	dataOut = data;
	typeOut = type;
	
}

/*
	1. throw AlertException if data.length > MAX_LENGTH
	2. initialize dataIn
 */
void input(byte [] data) throws IOException {
	// An oversized incoming fragment raises a fatal RECORD_OVERFLOW for TLS1 and a fatal
	// DECOMPRESSION_FAILURE for SSL3.
	if (data.length > MAX_LENGTH) {
		AlertException ae = new AlertException("Input SSLPlainText.fragment too large.", "TLS1",
								new Alert(Alert.Level.FATAL,
									Alert.Error.RECORD_OVERFLOW));
		ae.addAlert("SSL3", new Alert(Alert.Level.FATAL,
									Alert.Error.DECOMPRESSION_FAILURE));
		throw ae;
	}
	dataIn = data;
}

}
