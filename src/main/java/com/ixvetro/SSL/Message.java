package com.ixvetro.SSL;

import com.ixvetro.utils.Streamable;

import java.io.IOException;

/**
 * A message carried by the record layer. The content type tells its kind:
 * 20 ChangeCipherSpec, 21 Alert, 22 handshake, 23 application data.
 */
public abstract class Message implements Streamable {

	/** @return the record content type of this message */
	public abstract int getType();

	/**
	 * Reads one message of the given content type. A handshake message is
	 * read without session state, so only hello messages can be read this
	 * way. A fatal alert is thrown as an SSLException carrying its error;
	 * warnings are returned.
	 * @param type record content type
	 * @param is the record data
	 * @return the message read
	 */
	public static Message inputInstance(int type, SSLByteArrayInputStream is) throws IOException {
		// Only the four record content types are accepted here. Anything else, including the SSL 2
		// marker 1, becomes an unexpected_message alert.
		switch (type) {
		case 20:
			ChangeCipherSpec ccs = new ChangeCipherSpec();
			ccs.input(is);
			return ccs;
		case 21:
			Alert alert = new Alert(is);
			// A fatal alert is never returned as a message. It becomes an SSLException that keeps
			// the alert's error.
			if (alert.getLevel() == Alert.Level.FATAL)
				throw new SSLException("Received fatal alert: " + alert.getError(), alert.getError());
			return alert;
		case 22:
			// This is read without session state; handshake messages that need that state use the
			// other overload.
			return new HandshakeMessage(is);
		case 23:
			ApplicationData data = new ApplicationData();
			data.input(is);
			return data;
		default:
			throw new AlertException("Unexpected content type " + type, "SSL_TLS",
						 new Alert(Alert.Level.FATAL, Alert.Error.UNEXPECTED_MESSAGE));
		}
	}

	/**
	 * Reads one message of the given type with the session's state, as the
	 * handshake needs it. Type 1 is an SSL 2 CLIENT-HELLO (read from an SSL 2
	 * record); the other types are read as by inputInstance(int, SSLByteArrayInputStream).
	 * @param type record content type, or 1 for an SSL 2 CLIENT-HELLO
	 * @param is the record data
	 * @param version version of the record layer
	 * @param sessionState state of the session
	 * @param connectionState state of the connection
	 * @param hsp handshake parameters
	 * @return the message read
	 */
	public static Message inputInstance(int type, SSLByteArrayInputStream is, ProtocolVersion version,
					    SessionState sessionState, ConnectionState connectionState,
					    HandshakeParams hsp) throws IOException {
		// Type 22 needs the session and connection state, so it is handled before falling through
		// to the stateless reader.
		if (type == 22)
			return new HandshakeMessage(is, version, sessionState, connectionState, hsp);
		// 1 is no record content type; it marks data from an SSL 2 record.
		if (type == 1) {
			ClientHelloV2 hello = new ClientHelloV2();
			hello.input(is);
			return hello;
		}
		return inputInstance(type, is);
	}
}
