package com.ixvetro.utils;

import java.io.IOException;
import java.io.OutputStream;

/**
An object that can write its encoding to an output stream and tells in
advance how many bytes that encoding takes.
*/
public interface Streamable {

	/**
	Writes the encoding of this object.
	@param out destination stream
	@exception IOException if the stream fails
	*/
	public void output(OutputStream out) throws IOException;

	/**
	@return exactly the number of bytes <tt>output</tt> writes
	*/
	public int length();
}
