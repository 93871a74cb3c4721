package com.ixvetro.SSL;

import java.io.IOException;

/**
 * The compressed data in this implementation is just a pass through to plain 
 * data.  That is, this class assumes no compression, and only accepts the 
 * null compression method in its constructor.  
 */
class RecordCompressed
extends RecordPlainText {
    
    /**
     * 17408 is 2^14 + 1024. The checks in this class use this value even when called on a
     * RecordCipherText, which declares its own MAX_LENGTH.
     */
    final static int MAX_LENGTH = 17408;  // 17K

    private Compression compressionMethod;

    RecordCompressed(ProtocolVersion inputProtocolVersion, Compression compressionMethod)
    throws IOException {
        super(inputProtocolVersion);
        this.compressionMethod = compressionMethod;
        // Compared by value, not identity. Exception type 2 reaches the RuntimeException branch of
        // RecordInputStream.computeIS.
        if (compressionMethod.getValue() != Compression.NULL.getValue()) {
            //We are only supporting one compression method, which is null 
            AlertException ae = new AlertException("Unrecognized compression method", "TLS1", new Alert(Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR), 2);
            ae.addAlert("SSL3", new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
            throw ae;
        }
    }

    /**
     * Validates the length of the data and passes it on unchanged 
     * to updatePlainOut().
     */
    void updateCompressedOut(int type, byte[] data)
    throws IOException {
        // An oversized outgoing fragment is a local error, so TLS gets INTERNAL_ERROR rather than
        // RECORD_OVERFLOW.
        if (data.length > MAX_LENGTH) {
            AlertException ae = new AlertException("Input SSLCompressed.fragment too large.", "TLS1", new Alert(Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR));
            ae.addAlert("SSL3", new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
            throw ae;
        }
        updatePlainOut(type, data); 
    }
    
    public byte[] getCompressedDataIn() {
        return getDataIn();
    }    

    public byte[] getCompressedDataOut() {
        return getDataOut();
    }
    
    /**
     * All this method does is validate the length of the data and then 
     * call super.input().
     * @param data The data to be input.
     */
    public void input(byte[] data) throws IOException {
        // Applied to the decrypted data that RecordCipherText.input passes in.
        if (data.length > MAX_LENGTH) {
            AlertException ae = new AlertException("Input SSLCompressed.fragment too large.", "TLS1", new Alert(Alert.Level.FATAL, Alert.Error.RECORD_OVERFLOW));
            ae.addAlert("SSL3", new Alert(Alert.Level.FATAL, Alert.Error.DECOMPRESSION_FAILURE));
            throw ae;
        }
        super.input(data);
    }    
}
