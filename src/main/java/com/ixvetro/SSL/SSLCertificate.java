package com.ixvetro.SSL;

import com.ixvetro.cert.KeyPairPKCS12;
import com.ixvetro.cert.X509;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * SSLCertificate structure in the SSL handshake protocol.
 *
 * See SSL 3.0 specs for more details.
 *
 * @see com.ixvetro.cert.X509
 */
public class SSLCertificate extends HandshakeBody
implements Cloneable, Serializable
{

/** Handshake message's type */
private static final int handshakeType = CERTIFICATE;

/**
 * Each length field takes 3 bytes, so no length above 16777215 (2^24 - 1) fits.
 */
private static final int LENGTH_SIZE = 3; // bytes
private static final int CERT_LENGTH_SIZE = 3; // bytes

/** List of X509 certificates
@see com.ixvetro.cert.X509
*/
public Vector certificateList;

public PrivateKey privateKey;

// certificate fingerprints of known root CAs
private byte[][]	fingerPrints;

// host name (server)
private String		hostName;

private SSLCrypto			sslCrypto;

/**
 * Constructs an empty SSLCertificate.
 */
public SSLCertificate() 
{
	certificateList = new Vector();
}

/*
    Generate an SSL certificate from a PKCS12 key pair.
 */
public SSLCertificate(KeyPairPKCS12 kp) throws IOException
{
	certificateList = kp.getCertificateChain();
	
	privateKey = kp.getPrivateKey();
	// The private key is checked before the chain, so a key pair missing both reports the key.
	if (privateKey == null)
		throw new IOException("Private key not found in PKCS#12 key pair.");
	
	if (certificateList == null) {
		Vector certs = kp.getAuthSafes();
		if (certs == null || certs.size() == 0) 
			throw new IOException("Certificate chain not found in PKCS#12 key pair.");
		else{
			// On success this replaces certificateList, which the following check re-reads.
			orderCertificateChain(certs);
			if (certificateList == null || certificateList.size() == 0) 
			throw new IOException(
				"Certificate chain not found in PKCS#12 key pair.");
		}
	}
}

/*
   Constructs an SSLCertificate with certificate fingerprints,
   read from the given stream.
*/
SSLCertificate(byte[][] fps, SSLCrypto crypto, InputStream in)
throws IOException
{
	this(fps, null, crypto, in);
}

SSLCertificate(String host, SSLCrypto crypto, InputStream in)
throws IOException
{
	this(null, host, crypto, in);
}

SSLCertificate(byte[][] fps, String host, SSLCrypto crypto, InputStream in)
throws IOException 
{
	this();
	fingerPrints = fps;
	hostName = host;
	sslCrypto = crypto;
	input(in);
	
}

/**
 * Gets handshake message's type.
 *
 * @return    A handshake message type <var>CERTIFICATE</var>.
 */
public int getHandshakeType() { return handshakeType; }

/**
 * Sets the certificate list for this message.
 *
 * @param list    List of X509 certificates
 */
public void setCertificateList(Vector list) { this.certificateList = list; }

/**
 * Adds a certificate to this message.
 * Certificates should be added in order, 
 * from client or server's certificate to the
 * root certificate authority: root certificate being the last one.
 *
 * @param cert    X509 certificate
 *
 * @see com.ixvetro.cert.X509
 */
public void addCertificate(X509 cert) {

	if ( certificateList == null) {
		certificateList = new Vector();
	}

	certificateList.addElement(cert);
}

/**
 * Gets the certificate list.
 *
 * @return List of X509 certificates
 *
 * @see com.ixvetro.cert.X509
 */
public Vector getCertificateList() { return certificateList; }

/**
 * Implementation of the abstract HandshakeBody method.
 *
 * @param out    An OutputStream for the resulting data
 *
 * @exception IOException If an I/O error occurs.
 *
 * @see com.ixvetro.SSL.HandshakeBody
 */
	public void output(OutputStream out) throws IOException{

		// The list length excludes its own 3-byte field. For example, certificates of 500 and 700
		// bytes give length() = 3 + 503 + 703 = 1209, and 1206 is written.
		Utils.output24bit(length()-CERT_LENGTH_SIZE, out);
		
		int size = certificateList.size();
		for(int i=0; i<size; i++){
			X509 cert = (X509)certificateList.elementAt(i);

			Utils.output24bit(cert.length(), out);
			cert.output(out);
		}
	}

/**
 * Implementation of the abstract HandshakeBody method.
 * Creates an X509 certificate in the list for every certificate
 * in this InputStream.
 *
 * @param in    An InputStream containing the data
 *
 * @exception SSLException If an SSL error occurs.
 * @exception IOException  If an error occurs while reading from in
 *
 * @see com.ixvetro.cert.X509
 * @see com.ixvetro.SSL.HandshakeBody
 */
	public void input(InputStream in) throws IOException{

	//read size<3>		
	int size = Utils.input24bit(in);
	//read certificates 
	int certs = 0;
	// certs counts consumed bytes, including each 3-byte prefix. X509 reads its own extent from
	// the stream, so the prefix is used only for this count. A declared size of 0 leaves the list
	// empty.
	while(size - certs > 0){
		//size of each certificate
		certs += CERT_LENGTH_SIZE + Utils.input24bit(in);
		try{
			X509 cert = new X509(in);
			
			certificateList.addElement(cert);
		}catch(IOException ioe){
			// Any parse failure is reported as an SSLException, so callers see one error type for
			// a malformed message.
			throw new SSLException(ioe.toString());
		}
	}
}

/**
 * Implementation of the abstract HandshakeBody method.
 *
 * @return Length of the HandshakeBody
 *
 * @see com.ixvetro.cert.X509#length()
 * @see com.ixvetro.SSL.HandshakeBody#length()
 */
public int length(){
	int length = LENGTH_SIZE; // the size of all certificates put together in 3 bytes
	int size = certificateList.size();
	for(int i=0; i<size; i++){
	int certLength = ((X509)certificateList.elementAt(i)).length();
	length += CERT_LENGTH_SIZE+certLength;
	}
	return length;
}

/**
 * Returns a String representation of the handshake message.
 *
 * @return String representation of the handshake message
 */

public String toString(){
	int size = certificateList.size();
	StringBuffer	sb;
	sb = new StringBuffer(String.valueOf(size) + " certificate(s)" + (size > 0 ? ":\n" : ""));
	
	for(int i=0; i<size; i++){
		X509 cert = (X509)certificateList.elementAt(i);

		sb.append(Utils.toHexString(Utils.toBytes(cert)) + "\n");
		sb.append("  " + cert + "\n");
	}
	return sb.toString();
}

public PublicKey getPublicKey() {
	return getBottomCert().getPublicKey();
}

/*
	Returns the first certificate in the list.
*/
public X509 getBottomCert()
{
	// The first element is the end-entity certificate; an empty list throws
	// ArrayIndexOutOfBoundsException.
	return (X509)certificateList.elementAt(0);
}

public PrivateKey getPrivateKey()
{	
	return privateKey;
}

public void setPrivateKey(PrivateKey pKey)
{
	privateKey = pKey;
}

public X509 rootCA() {
	// The last element is taken as the root; an empty list throws ArrayIndexOutOfBoundsException.
	return (X509)certificateList.elementAt(certificateList.size()-1);
}

// checks the root CA's fingerprint against the given fingerprints
public boolean rootCAvalid(byte[][] fps) {
	boolean retval;

	// Without fingerprints, no root is accepted.
	if(fps == null) return false;

	byte[] fp = rootCA().getFingerprint();
	
	retval = false;
	for(int i=0; i<fps.length; i++) {
		if(Utils.areEqual(fp, fps[i])) {
			retval = true;
			break;
		}
	}
	return retval;
}

public boolean rootCAvalid() {
	return rootCAvalid(fingerPrints);
}

public String	getHostName() {
	return hostName;
}

// the certificate list is shared, the fingerprints are copied
public Object clone() {
	
	SSLCertificate	sslCert;
	
	sslCert = new SSLCertificate();
	sslCert.privateKey = privateKey;
	// The Vector is shared, so additions through either object appear in both. The fingerprint
	// array clone is shallow, so the inner arrays are shared too.
	sslCert.certificateList = certificateList;
	if (fingerPrints != null)
		sslCert.fingerPrints = (byte[][])fingerPrints.clone();
	if (hostName != null)
		sslCert.hostName = new String(hostName);
	
	return sslCert;
}

/**
   Orders the given certificates into a chain and stores it as the
   certificate list.
   1. It's forbidden to have two certificates with same issuer names or same subjects
      in the chain.
   2. If only one certificate is self-signed, we may determine the certificate chain.
   3. If certificate chain isn't valid, an InvalidInputException is thrown.
*/
   
private void orderCertificateChain(Vector cChain)
throws InvalidInputException
{
	Hashtable	issuerHT = new Hashtable(), subjectHT = new Hashtable();
	X509		tempCert, lowerCert, upperCert;
	
	int cc=0;
	
	Vector				chain =  new Vector();
	Hashtable			found = new Hashtable();
	
	int				size = cChain.size();
	
	for(int i=0; i<size; i++) {
		tempCert = (X509) cChain.elementAt(i);
		// look if cert is its issuer, optimised, without calling verify methods
		if (tempCert.getIssuer().equals(tempCert.getSubject())) {
			chain.addElement(tempCert);
			found.put(tempCert, tempCert);
		}
		// no multiple certs with the same issuer or subject
		else {
			if ((issuerHT.put(tempCert.getIssuer(), tempCert)) != null)
				throw new InvalidInputException("Multiple certificates with same issuer");
			if ((subjectHT.put(tempCert.getSubject(), tempCert)) != null)
				throw new InvalidInputException("Multiple certificates with same subject");
		}
		cc++;
	}
	//	no self-signed cert; start from any cert in the chain
	if ((chain.size() == 0) && 
	(issuerHT.size() > 0)) {
		// With no self-signed certificate, an arbitrary certificate starts the walk, because
		// Hashtable iteration order is unspecified.
		tempCert = (X509)issuerHT.get(issuerHT.keys().nextElement());
		if (tempCert != null) {
			chain.addElement(tempCert);
			found.put(tempCert, tempCert);
		}
	}
	else if(chain.size() > 1)
		throw new InvalidInputException("Certificate chain contains more than 1 self-signed cert");

	if (chain.size() == 1) {
		// determine parent/child certificates
		tempCert = (X509)chain.elementAt(0);
		// Walking upward appends issuers after the start certificate, and walking downward inserts
		// subjects before it. The result runs from end-entity first to root last.
		upperCert = (X509)subjectHT.get(tempCert.getIssuer());
		lowerCert = (X509)issuerHT.get(tempCert.getSubject());
		while(upperCert != null) {
			// Hashtable.put returns the previous value, so a non-null result means this
			// certificate was already placed.
			if (found.put(upperCert,upperCert) != null)
				throw new InvalidInputException("Certificate chain contains a cycle");
			chain.addElement(upperCert);
			upperCert = (X509)subjectHT.get(upperCert.getIssuer());
		}
		while(lowerCert != null) {
			if (found.put(lowerCert,lowerCert) != null)
				throw new InvalidInputException("Certificate chain contains a cycle");
			chain.insertElementAt(lowerCert, 0);
			lowerCert = (X509)issuerHT.get(lowerCert.getSubject());
		}
		// Every input certificate must end up linked; for example, 4 certificates with one
		// unrelated give a chain of 3, which is rejected.
		if (chain.size() != cc)
			throw new InvalidInputException("Certificate chain cannot be ordered");
	}

	certificateList = chain;
}
}
