package com.ixvetro.SSL;

import com.ixvetro.cert.X509;
import com.ixvetro.crypto.AuthenticationException;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Verifies the certificate chain of an SSLCertificate.
 */

public class SSLCertificateVerifier {
// Return codes for verifyCertificate method

public static final int OK = 0;
public static final int BAD = 1;
public static final int UNSUPPORTED = 2;
public static final int REVOKED = 3;
public static final int EXPIRED = 4;
public static final int UNKNOWN_ERROR = 5;

/*
  check certificates for known CAs only
*/
private boolean requireKnownCA;	

protected boolean debug;
protected PrintWriter debugOut;
	
public	SSLCertificateVerifier() {
	// By default, a known root CA is required.
	this(true);
}

public SSLCertificateVerifier(boolean requireKnownCA) {
	this.requireKnownCA = requireKnownCA;
	debugOut = new PrintWriter(System.out, true);
	debug = false;
}

public int verifyCertificate(SSLCertificate sslCertificate) {

	int i;

	X509 cert;
	// no certificate is no verified chain
	if(sslCertificate.certificateList.size() == 0)
		return BAD;
	for(i=0; i < sslCertificate.certificateList.size(); i++){
		cert = (X509)sslCertificate.certificateList.elementAt(i);
		try{
			// Each certificate is checked against the next, so the list must run from end-entity
			// to root. For the last certificate, only the date is checked.
			if( i != (sslCertificate.certificateList.size() - 1)){
				// each certificate is verified with the next one in the list
				cert.setIssuerCertificate((X509)sslCertificate.certificateList.elementAt(i+1));
				if(!cert.verify())
				{
					// A failed signature check reports EXPIRED if the date is out of range and BAD
					// otherwise; the first failing certificate ends the loop.
					if( !cert.verifyCertDate() )
						return EXPIRED;
					else
					{	
						if (debug) {
							debugOut.println("Bad certificate:");
							Thread.dumpStack();
						}
						return BAD;
					}
				}
			}else{
				// root CA: only the date is checked
				if( !cert.verifyCertDate() )
					return EXPIRED;
			}
		
		}catch(AuthenticationException ae ){
			if (debug) {
				debugOut.println("Bad certificate:");
				Thread.dumpStack();
			}
			return BAD;
		}
	}
	
	// The known-CA check runs only after the whole chain passes. Without fingerprints it always
	// fails, so the result is BAD.
	if(requireKnownCA)
		if(!sslCertificate.rootCAvalid()){
			if (debug) {
				debugOut.println("Bad certificate:");
				Thread.dumpStack();
			}
			return BAD;
		}
	
	return OK;	

}

/**
 * Specifies if a known root CA is necessary for the certificates to be verified.
 *
 * @param b The new value of requireKnownCA
 */


public void	setRequireKnownCA(boolean b) {
	requireKnownCA = b;
}

public boolean	getRequireKnownCA() {
	return requireKnownCA;
}	
 
	void setDebug(boolean b)
	{
		 debug = b;
	}
	
	void setDebugOutputStream(OutputStream debugOS) {
		if (debugOS == null)
			this.debugOut = new PrintWriter(System.out, true);
		else
			this.debugOut = new PrintWriter(debugOS, true);
	}
	
	
  
} // SSLCertificateVerifier
