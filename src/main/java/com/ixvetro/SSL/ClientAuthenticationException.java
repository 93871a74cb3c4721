package com.ixvetro.SSL;

import com.ixvetro.cert.X500Name;

/**
 * The server refused this client's certificate (or its absence). Carries the
 * names of the root CAs the server asked for in its CertificateRequest.
 */
public class ClientAuthenticationException extends SSLException {

	/**
	 * Null until setRootCAsNames is called. The array is stored and returned as given, not copied.
	 */
	private X500Name[] rootCAsNames;

	/**
	 * @param msg description of the failure
	 */
	public ClientAuthenticationException(String msg) {
		super(msg);
	}

	/**
	 * @param names root CA names the server accepts
	 */
	public void setRootCAsNames(X500Name[] names) {
		rootCAsNames = names;
	}

	/**
	 * @return root CA names the server accepts, or null if not set
	 */
	public X500Name[] getRootCAsNames() {
		return rootCAsNames;
	}
}
