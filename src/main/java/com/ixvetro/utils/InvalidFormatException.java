package com.ixvetro.utils;

/**
Unchecked exception for text or bytes that do not follow the expected format.
*/
public class InvalidFormatException extends RuntimeException {

	/**
	@param msg description of the format error
	*/
	public InvalidFormatException(String msg) {
		// The exception is unchecked, so callers need not declare it.
		super(msg);
	}
}
