package com.ixvetro.SSL;

/**
 * The Finished handshake message (type 20); FinishedV3 and FinishedV31 hold
 * the SSL 3.0 and TLS 1.0 forms.
 */
abstract class Finished extends HandshakeBody {

	/** Crypto engine the subclasses compute their hashes with. */
	protected SSLCrypto sslCrypto;

	/**
	 * @param sslCrypto the crypto engine
	 */
	protected Finished(SSLCrypto sslCrypto) {
		// The subclasses use this engine for their hashes.
		this.sslCrypto = sslCrypto;
	}
}
