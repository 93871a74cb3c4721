package com.ixvetro.ASN1;

import java.io.IOException;

/**
Thrown when input does not follow the expected ASN.1 encoding.
*/
public class ASN1FormatException extends IOException {

	/**
	@param msg description of the error
	*/
	public ASN1FormatException(String msg) {
		// As an IOException, it is caught by code that already handles read errors.
		super(msg);
	}
}
