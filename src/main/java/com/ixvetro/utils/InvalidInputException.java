package com.ixvetro.utils;

import java.io.IOException;

/**
Thrown when input read from a stream is not acceptable.
*/
public class InvalidInputException extends IOException {

	/**
	@param msg description of the problem
	*/
	public InvalidInputException(String msg) {
		super(msg);
	}

	/**
	@param e the cause
	*/
	public InvalidInputException(Exception e) {
		// The message is the cause's toString, and the cause stays reachable through getCause.
		super(e.toString(), e);
	}
}
