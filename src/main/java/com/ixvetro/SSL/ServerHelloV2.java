/*
 * Reads, writes and holds a server hello in its own flat layout. That layout is a type byte, a
 * session-ID-hit flag, a certificate type, the protocol version, three 2-byte lengths, then
 * certificate bytes, 24-bit cipher kinds and connection ID bytes. Of the inherited state it uses
 * only version; input and output handle the layout in the same order, and length computes its
 * size. The raw certificate bytes are parsed into a Certificate on demand and cached, and both
 * setCertificateData and input clear that cache. The array fields start empty, and the setters
 * turn null into an empty array.
 */
package com.ixvetro.SSL;

import com.ixvetro.cert.Certificate;
import com.ixvetro.cert.X509;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ServerHelloV2 extends ServerHello {
	
    private boolean sessionIDHit;
    private int certificateType;

    private byte[] certificateData = new byte[0];
    private int[] cipherKinds = new int[0];
    private byte[] connectionIDData = new byte[0];
    private Certificate certificate;
	
    /**
     * Zeros the arrays in place before dropping them; because the setters keep the caller's array
     * rather than a copy, that array itself is zeroed. The hit flag, version and the inherited
     * random and session ID are left untouched.
     */
    public void erase() {
	Utils.setArray(certificateData, (byte)0);
	Utils.setArray(cipherKinds, 0);
	Utils.setArray(connectionIDData, (byte)0);
	certificateData = new byte[0];
	cipherKinds = new int[0];
	connectionIDData = new byte[0];
	certificate = null;
	certificateType = 0;
    }

    /**
     * This type byte must be the first byte input reads, and output writes it first.
     */
    public final byte getType() {
	return 4;
    }

    public boolean isSessionIDHit() {
	return sessionIDHit;
    }

    public void setSessionIDHit(boolean isSessionIDHit) {
	this.sessionIDHit = isSessionIDHit;
    }

    public ProtocolVersion getVersion() {
	return version;
    }

    public int getCertificateType() {
	return certificateType;
    }

    public void setCertificateType(int certificateType) {
	this.certificateType = certificateType;
    }

    public byte[] getCertificateData() {
	return certificateData;
    }

    /**
     * Parses only when nothing is cached: type 1 goes to X509 and the result is cached, while any
     * other type throws on every call because nothing gets cached.
     */
    public Certificate getCertificate() throws IOException {
	if (certificate == null) {
	    // certificate type 1 is X509
	    if (certificateData != null &&
		certificateType == 1)
		return certificate = new X509(certificateData);
	    else if (certificateData != null) {
		throw new IOException("Certificate types other that X509 are " +
						"not currently supported" +
						": certificate type is: " +
						certificateType);
	    } else {
		throw new IOException("No certificate data is available to be " +
						"parsed into a certificate");
	    }
	} else return certificate;
    }

    public void setCertificateData(byte[] certificateData) {
	if (certificateData == null) this.certificateData = new byte[0];
	else this.certificateData = certificateData;
	// Dropping the cached certificate makes the next getCertificate parse the new bytes.
	certificate = null;
    }

    public int[] getCipherKinds() {
	return cipherKinds;
    }

    public void setCipherKinds(int[] cipherKinds) {
	if (cipherKinds == null) this.cipherKinds = new int[0];
	else this.cipherKinds = cipherKinds;
    }

    public byte[] getConnectionIDData() {
	return connectionIDData;
    }

    public void setConnectionIDData(byte[] connectionIDData) {
	if (connectionIDData == null) this.connectionIDData = new byte[0];
	else this.connectionIDData = connectionIDData;
    }

    public String toString() {
	int i;
	StringBuffer temp = new StringBuffer("(ServerHelloV2){");
	temp.append("SessionIDHit=" + sessionIDHit + ", ");
	temp.append("CertificateType=" + certificateType + ", ");
	temp.append("ServerVersion=" + version + ", ");
	if (certificate == null) {
	    temp.append("CertificateData=" + Utils.toHexString(certificateData) + ", ");
	} else {
	    temp.append("CertificateData={" + certificate + "}, ");
	}
	temp.append("CipherKinds={");
	for (i = 0; i < cipherKinds.length; i++) {
	    temp.append(cipherKinds[i]);
	    if (i + 1 != cipherKinds.length) temp.append(", ");
	}
	temp.append("}, ");
	temp.append("ConnectionIDData=" + Utils.toHexString(connectionIDData) + "}");
	return temp.toString();
    }

    public void input(InputStream is) throws IOException {
	// At end of stream read returns -1, which as a byte never equals the type, so an empty stream
	// fails here.
	byte messageType = (byte) is.read();
	if (messageType != getType()) throw new IOException("Attempted to fill a ServerHelloMessageV2 "
								+ "object with a different type message: "
								+ messageType);
	else {
	    int temp = is.read();
	    // Any nonzero byte counts as a hit.
	    if (temp == 0x00) sessionIDHit = false;
	    else sessionIDHit = true;
	    certificateType = is.read();
	    // An existing version object is refilled rather than replaced.
	    if (version == null) version = new ProtocolVersion(is);
	    else version.input(is);
	    // Masking reads each length as unsigned, from 0 to 65535.
	    int certificateDataLength = Utils.inputShort(is) & 0xFFFF;
	    int cipherKindsDataLength = Utils.inputShort(is) & 0xFFFF;
	    int connectionIDDataLength = Utils.inputShort(is) & 0xFFFF;
	    certificate = null;
	    certificateData = new byte[certificateDataLength];
	    // Each cipher kind takes 3 bytes, so a length of 9 gives three entries; any remainder
	    // below 3 is dropped by the division.
	    cipherKinds = new int[cipherKindsDataLength / 3];
	    connectionIDData = new byte[connectionIDDataLength];
	    readFully(is, certificateData);
	    for (int i = 0; i < cipherKinds.length; i++) {
		cipherKinds[i] = Utils.input24bit(is);
	    }
	    readFully(is, connectionIDData);
	}
    }

    /**
     * A single read may return fewer bytes than requested, so this loops until the array is full
     * and treats end of stream as an error.
     */
    private static void readFully(InputStream is, byte[] b) throws IOException {
	int off = 0;
	while (off < b.length) {
	    int n = is.read(b, off, b.length - off);
	    if (n < 0) throw new IOException("Unexpected end of stream");
	    off += n;
	}
    }

    /**
     * With 100 certificate bytes, 3 cipher kinds and 16 connection ID bytes the result is
     * 11+100+9+16=136; the constant counts the version as 2 bytes.
     */
    public int length() {
	// 11 bytes here are for the message type identifier, the boolean flag,
	// the certificate type, the version of the id protocol which is in the server hello,
	// and the 2 bytes for each of the three specifiers about the size of the
	// members of this message
	return 11 + certificateData.length + cipherKinds.length * 3 +
	    connectionIDData.length;
    }

    public void output(OutputStream os) throws IOException {
	os.write(this.getType());
	if (sessionIDHit) os.write(0x1);
	else os.write(0x0);
	os.write(certificateType);
	version.output(os);
	Utils.outputShort(certificateData.length, os);
	// This length is a byte count, three per entry, which matches the division in input.
	Utils.outputShort(cipherKinds.length * 3, os);
	Utils.outputShort(connectionIDData.length, os);
	os.write(certificateData);
	for (int i = 0; i < cipherKinds.length; i++) {
	    Utils.output24bit(cipherKinds[i], os);
	}
	os.write(connectionIDData);
    }
	
}
