package com.ixvetro.SSL;

import java.io.IOException;

/**
 * A failure of an SSL connection. When the failure is a fatal alert
 * received from the peer, the alert's error is kept.
 */
public class SSLException extends IOException {

	/**
	 * This is null when built from a message alone, so getError returns null for failures not
	 * caused by a received alert.
	 */
	private Alert.Error error;

	/**
	 * @param msg description of the failure
	 */
	public SSLException(String msg) {
		super(msg);
	}

	/**
	 * @param msg description of the failure
	 * @param error error of the alert that caused it
	 */
	public SSLException(String msg, Alert.Error error) {
		super(msg);
		this.error = error;
	}

	/**
	 * @return the alert error behind this exception, or null
	 */
	public Alert.Error getError() {
		return error;
	}
}
