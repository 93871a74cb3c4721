package com.ixvetro.SSL;

import java.io.OutputStream;

/**
 * The output stream of an SSLSocket; RecordOutputStream sends what is written as application
 * data records.
 */
public abstract class SSLSocketOutputStream extends OutputStream {

    /** Creates the stream. */
    public SSLSocketOutputStream() {
	super();
    }
}
