package com.ixvetro.SSL;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * ServerHelloDone handshake message (type 14): an empty body.
 */
class ServerHelloDone extends HandshakeBody {

	/** A message to send. */
	public ServerHelloDone() {
	}

	/**
	 * A received message; the body is empty, nothing is read.
	 * @param is the handshake data
	 */
	public ServerHelloDone(InputStream is) {
	}

	/** @return 14 */
	public int getHandshakeType() {
		// The type alone identifies this message. The stream constructor reads no bytes, so the
		// stream position is unchanged.
		return SERVER_DONE;
	}

	/** The body is empty: nothing is written. */
	public void output(OutputStream os) {
	}

	/** The body is empty: nothing is read. */
	public void input(InputStream is) {
	}

	/** @return 0 */
	public int length() {
		// Must match output, which writes nothing.
		return 0;
	}

	/** @return a short description */
	public String toString() {
		return "ServerHelloDone";
	}
}
