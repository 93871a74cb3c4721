package com.ixvetro.SSL;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * HelloRequest handshake message (type 0): an empty body.
 */
class HelloRequest extends HandshakeBody {

	/** @return 0 */
	public int getHandshakeType() {
		return HELLO_REQUEST;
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
		return "HelloRequest";
	}
}
