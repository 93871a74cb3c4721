package com.ixvetro.utils;

import java.io.IOException;

/**
Thrown when an encoding cannot be generated.
*/
public class OutputGenerationException extends IOException {

	/**
	@param msg description of the problem
	*/
	public OutputGenerationException(String msg) {
		// As an IOException, it can be thrown from stream-writing code as it is.
		super(msg);
	}
}
