package com.ixvetro.SSL;

/**
 * A record arrived whose MAC does not match its contents.
 */
public class BadMACException extends SSLException {

	/**
	 * @param msg description of the failure
	 */
	public BadMACException(String msg) {
		// AlertException type 1 tells the catcher to rethrow this type.
		super(msg);
	}
}
