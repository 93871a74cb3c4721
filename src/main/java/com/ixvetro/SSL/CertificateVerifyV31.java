package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.SymmetricKey;

import java.io.IOException;
import java.io.InputStream;

/**
 * CertificateVerify, TLS 1.0 form (RFC 2246, 7.4.8): the signed hash is
 * MD5(handshake_messages) + SHA(handshake_messages) for RSA keys and
 * SHA(handshake_messages) for DSA keys; the master secret is not used.
 */
class CertificateVerifyV31 extends CertificateVerify {

	/**
	 * Client: signs the handshake messages so far.
	 * @see CertificateVerify#CertificateVerify(byte[], SymmetricKey, PrivateKey, RandomBitsSource, SSLCrypto, SessionState)
	 */
	public CertificateVerifyV31(byte[] messages, SymmetricKey ms, PrivateKey key, RandomBitsSource rng,
				    SSLCrypto sslCrypto, SessionState sessionState) throws IOException {
		super(messages, ms, key, rng, sslCrypto, sessionState);
	}

	/**
	 * Server: reads the signature and checks it.
	 * @see CertificateVerify#CertificateVerify(byte[], SymmetricKey, PublicKey, SSLCrypto, InputStream, SessionState)
	 */
	public CertificateVerifyV31(byte[] messages, SymmetricKey ms, PublicKey key, SSLCrypto sslCrypto,
				    InputStream is, SessionState sessionState) throws IOException {
		super(messages, ms, key, sslCrypto, is, sessionState);
	}

	/** Sets md5Hash and shaHash to the plain digests of the messages. */
	protected void computeHashes(byte[] messages, SymmetricKey ms) throws AlgorithmIdentifierException {
		// ms is not used: the TLS 1.0 hashes cover the handshake messages only. A fresh digest
		// instance is taken for each hash, so no state carries over between the two.
		MessageDigest md5 = sslCrypto.getMessageDigestInstance(AlgID.md5);
		md5.update(messages);
		// digestBits is read only after computeCurrent, which produces it. Reading it earlier
		// would give no digest of these messages.
		md5.computeCurrent();
		md5Hash = md5.digestBits;
		MessageDigest sha = sslCrypto.getMessageDigestInstance(AlgID.sha_1);
		sha.update(messages);
		sha.computeCurrent();
		shaHash = sha.digestBits;
	}
}
