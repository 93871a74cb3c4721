package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.Key;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * CertificateVerify handshake message (type 15), SSL 3.0 form: the client's
 * signature, with a 2-byte length, over
 * <pre>
 * md5_hash = MD5(master_secret + pad_2 + MD5(handshake_messages + master_secret + pad_1))
 * sha_hash = SHA(master_secret + pad_2 + SHA(handshake_messages + master_secret + pad_1))
 * </pre>
 * RSA keys sign md5_hash + sha_hash (36 bytes), DSA keys sign sha_hash.
 * CertificateVerifyV31 hashes differently.
 */
class CertificateVerify extends HandshakeBody {

	/** MD5 part of the signed hash */
	protected byte[] md5Hash;
	/** SHA-1 part of the signed hash */
	protected byte[] shaHash;
	/** Crypto engine */
	protected SSLCrypto sslCrypto;
	private byte[] sigBytes;

	/**
	 * Client: signs the handshake messages so far.
	 * @param messages the handshake messages up to this one
	 * @param ms the master secret
	 * @param key the client certificate's private key
	 * @param rng random source for the signature
	 * @param sslCrypto the crypto engine
	 * @param sessionState the session (for debug output)
	 */
	public CertificateVerify(byte[] messages, SymmetricKey ms, PrivateKey key, RandomBitsSource rng,
				 SSLCrypto sslCrypto, SessionState sessionState) throws IOException {
		this.sslCrypto = sslCrypto;
		// Must come before signing: signedHash reads md5Hash and shaHash.
		hash(messages, ms);
		try {
			Signature sig = sslCrypto.getSignatureInstance(key);
			sig.setRandomBitsSource(rng);
			sig.setHash(signedHash(key));
			sigBytes = sig.sign();
		} catch (SignatureException e) {
			// A local signing failure. internal_error exists only in TLS, so SSL 3.0 peers are
			// sent handshake_failure.
			AlertException ae = new AlertException(e.toString(), "TLS1",
							       new Alert(Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR));
			ae.addAlert("SSL3", new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
			throw ae;
		}
		// Logged only after a successful signature.
		if (sessionState.getDebug())
			sessionState.debugln("CertificateVerify over " + messages.length + " bytes of messages");
	}

	/**
	 * Server: reads the signature and checks it against the handshake
	 * messages so far.
	 * @param messages the handshake messages before this one
	 * @param ms the master secret
	 * @param key the client certificate's public key
	 * @param sslCrypto the crypto engine
	 * @param is the handshake data
	 * @param sessionState the session (for debug output)
	 * @exception AlertException if the signature does not verify
	 */
	public CertificateVerify(byte[] messages, SymmetricKey ms, PublicKey key, SSLCrypto sslCrypto,
				 InputStream is, SessionState sessionState) throws IOException {
		this.sslCrypto = sslCrypto;
		// The signature is read first. The hashes then cover only the messages before this one,
		// which the caller must supply.
		input(is);
		hash(messages, ms);
		boolean valid;
		try {
			Signature sig = sslCrypto.getSignatureInstance(key);
			sig.setHash(signedHash(key));
			sig.setSigBytes(sigBytes);
			valid = sig.verify();
		} catch (AuthenticationException e) {
			valid = false;
		}
		if (sessionState.getDebug())
			sessionState.debugln("CertificateVerify signature valid: " + valid);
		if (!valid) {
			// TLS peers get decrypt_error. That code is TLS-only, so SSL 3.0 peers get
			// handshake_failure.
			AlertException ae = new AlertException("Invalid CertificateVerify signature", "TLS1",
							       new Alert(Alert.Level.FATAL, Alert.Error.DECRYPT_ERROR));
			ae.addAlert("SSL3", new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
			throw ae;
		}
	}

	private void hash(byte[] messages, SymmetricKey ms) throws IOException {
		try {
			computeHashes(messages, ms);
		} catch (AlgorithmIdentifierException e) {
			AlertException ae = new AlertException(e.toString(), "TLS1",
							       new Alert(Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR));
			ae.addAlert("SSL3", new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
			throw ae;
		}
	}

	/**
	 * Sets md5Hash and shaHash, SSL 3.0 way.
	 * @param messages the handshake messages
	 * @param ms the master secret
	 */
	protected void computeHashes(byte[] messages, SymmetricKey ms) throws AlgorithmIdentifierException {
		// With the master secret as key, the SSL 3.0 MAC gives the nested pad_1/pad_2 hashes of
		// the class comment. The casts require the SSL3 instances to be MACHashV3.
		md5Hash = ((MACHashV3) MACHash.getInstance(MACHash.MD5, ProtocolVersion.SSL3, sslCrypto))
			.generateMAC(ms, messages);
		shaHash = ((MACHashV3) MACHash.getInstance(MACHash.SHA, ProtocolVersion.SSL3, sslCrypto))
			.generateMAC(ms, messages);
	}

	/** md5Hash + shaHash for an RSA key, shaHash for others (DSA). */
	private byte[] signedHash(Key key) {
		// Any key whose algorithm is not rsaEncryption signs only the SHA-1 hash. RSA signs both,
		// MD5 first: 16 + 20 = 36 bytes.
		if (!key.getAlgID().getOID().equals(AlgID.rsaEncryption.getOID()))
			return shaHash;
		byte[] both = new byte[md5Hash.length + shaHash.length];
		System.arraycopy(md5Hash, 0, both, 0, md5Hash.length);
		System.arraycopy(shaHash, 0, both, md5Hash.length, shaHash.length);
		return both;
	}

	/** @return 15 */
	public int getHandshakeType() {
		return CERTIFICATE_VERIFY;
	}

	/** Writes the signature with its length. */
	public void output(OutputStream os) throws IOException {
		Utils.outputShort(sigBytes.length, os);
		os.write(sigBytes);
	}

	/** Reads the signature with its length. */
	public void input(InputStream is) throws IOException {
		// The length is read as unsigned, so a signature of up to 65535 bytes.
		sigBytes = Utils.inputBytes(is, Utils.inputShort(is) & 0xffff);
	}

	/** @return 2 plus the signature's length */
	public int length() {
		return 2 + sigBytes.length;
	}

	/** Erases the hashes. */
	public void erase() {
		// Either hash can still be null if computing the hashes did not complete.
		if (md5Hash != null)
			Utils.setArray(md5Hash, (byte) 0);
		if (shaHash != null)
			Utils.setArray(shaHash, (byte) 0);
	}

	/** @return the signature in hex */
	public String toString() {
		return "signature = " + Utils.toHexString(sigBytes);
	}
}
