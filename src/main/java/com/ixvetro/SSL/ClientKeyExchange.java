package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.Cipher;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.DiffieHellman;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * ClientKeyExchange handshake message (type 16), SSL 3.0 form: for RSA the
 * encrypted 48-byte pre-master secret (client_version + 46 random bytes)
 * with no length prefix; for Diffie-Hellman the client's public value as a
 * Biguint. ClientKeyExchangeV31 adds the TLS 1.0 length prefix.
 */
public class ClientKeyExchange extends HandshakeBody {

	/** Crypto engine */
	protected SSLCrypto sslCrypto;
	/** Random source (for the pre-master secret, or a dummy one on the server) */
	protected RandomBitsSource rng;
	/** Pending cipher spec (server side: tells the key exchange) */
	protected CipherSpec pendingCS;
	/** Client version written in (client) or expected from (server) the pre-master secret */
	protected ProtocolVersion latestClientVersion;
	/** Server's RSA key the pre-master secret is encrypted with (client side) */
	protected PublicKey publicKey;
	/** Own RSA key the pre-master secret is decrypted with (server side) */
	protected PrivateKey privateKey;
	/** Body length from the handshake header (server side, RSA) */
	protected int encryptedPMSLengthInput;
	/** Whether a pre-master secret version of major.0 or major.1 is accepted (server side) */
	protected boolean allowBadPMS;
	/** RSA pre-master secret */
	protected SymmetricKey pms;
	/** Encrypted RSA pre-master secret as sent */
	protected byte[] encryptedPMS;
	/** Diffie-Hellman engine (client side) */
	protected DiffieHellman dh;
	/** Client's Diffie-Hellman public value as sent */
	protected Biguint gx;
	/** Diffie-Hellman shared value (client side) */
	protected BigInteger k;

	/** An empty message; one of the initialize methods fills it. */
	protected ClientKeyExchange() {
	}

	/**
	 * @param version the negotiated version
	 * @return a new, empty message of the form for that version
	 */
	public static ClientKeyExchange getClientKeyExchange(ProtocolVersion version) {
		// Only TLS 1.0 gets the length-prefixed form. Every other version gets this one.
		if (version.equals(ProtocolVersion.TLS1))
			return new ClientKeyExchangeV31();
		return new ClientKeyExchange();
	}

	/**
	 * Server, RSA: reads the message and decrypts the pre-master secret.
	 * @param pendingCS the pending cipher spec
	 * @param latestClientVersion the version the client offered in its hello
	 * @param key the private key to decrypt with
	 * @param length body length from the handshake header
	 * @param rng random source for a dummy secret
	 * @param sslCrypto the crypto engine
	 * @param allowBadPMS accept major.0 and major.1 in the secret
	 * @param is the handshake data
	 */
	public void initialize(CipherSpec pendingCS, ProtocolVersion latestClientVersion, PrivateKey key, int length,
			       RandomBitsSource rng, SSLCrypto sslCrypto, boolean allowBadPMS, InputStream is)
			       throws IOException {
		this.privateKey = key;
		this.encryptedPMSLengthInput = length;
		// privateKey and the body length must be set before delegating, because input reads them.
		initialize(pendingCS, latestClientVersion, rng, sslCrypto, allowBadPMS, is);
	}

	/**
	 * Server, Diffie-Hellman: reads the client's public value.
	 * @param pendingCS the pending cipher spec
	 * @param latestClientVersion the version the client offered in its hello
	 * @param rng random source
	 * @param sslCrypto the crypto engine
	 * @param allowBadPMS accept major.0 and major.1 in an RSA secret
	 * @param is the handshake data
	 */
	public void initialize(CipherSpec pendingCS, ProtocolVersion latestClientVersion, RandomBitsSource rng,
			       SSLCrypto sslCrypto, boolean allowBadPMS, InputStream is) throws IOException {
		this.pendingCS = pendingCS;
		this.latestClientVersion = latestClientVersion;
		this.rng = rng;
		this.sslCrypto = sslCrypto;
		this.allowBadPMS = allowBadPMS;
		// input runs last, since it uses pendingCS, rng, sslCrypto and allowBadPMS set just above.
		input(is);
	}

	/**
	 * Client, Diffie-Hellman: makes the own value and the shared value.
	 * @param p the server's prime
	 * @param g the server's generator
	 * @param peerValue the server's public value
	 * @param rng random source
	 * @param sslCrypto the crypto engine
	 */
	public void initialize(BigInteger p, BigInteger g, BigInteger peerValue, RandomBitsSource rng,
			       SSLCrypto sslCrypto) throws IOException {
		this.rng = rng;
		this.sslCrypto = sslCrypto;
		// rng and sslCrypto are set first, because computeDH uses sslCrypto to get the engine.
		computeDH(p, g, peerValue, rng);
	}

	/**
	 * Client, RSA: makes and encrypts the pre-master secret.
	 * @param publicKey the server's RSA key
	 * @param latestClientVersion the version offered in the client hello
	 * @param rng random source
	 * @param sslCrypto the crypto engine
	 */
	public void initialize(PublicKey publicKey, ProtocolVersion latestClientVersion, RandomBitsSource rng,
			       SSLCrypto sslCrypto) throws IOException {
		this.publicKey = publicKey;
		this.latestClientVersion = latestClientVersion;
		this.rng = rng;
		this.sslCrypto = sslCrypto;
		// computeRSA reads publicKey, latestClientVersion and sslCrypto, so they must be set
		// before the call.
		computeRSA(rng);
	}

	/** Makes the Diffie-Hellman own value (gx) and the shared value (k). */
	protected void computeDH(BigInteger p, BigInteger g, BigInteger peerValue, RandomBitsSource rng)
		throws IOException {
		try {
			dh = sslCrypto.getDiffieHellmanInstance(p, g, rng);
		} catch (AlgorithmIdentifierException e) {
			throw new AlertException(e.toString(), "SSL_TLS",
						 new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
		}
		gx = new Biguint(dh.myValue());
		// The client computes the shared value now. The server computes it later, in
		// dhPreMasterSecret(serverDH).
		k = dh.getKey(peerValue);
	}

	/** Makes the pre-master secret (version + 46 random bytes) and encrypts it. */
	protected void computeRSA(RandomBitsSource rng) throws IOException {
		// The 46 random bytes plus the 2 version bytes make the 48-byte secret.
		byte[] tmp = new byte[46];
		rng.randomBytes(tmp);
		UnsyncByteArrayOutputStream buf = new UnsyncByteArrayOutputStream(48);
		latestClientVersion.output(buf);
		buf.write(tmp, 0, tmp.length);
		pms = new SymmetricKey(buf.toByteArray());
		try {
			Cipher pki = sslCrypto.getCipherInstance(AlgID.rsaEncryption, publicKey);
			pki.setRandomBitsSource(rng);
			// Algorithm, cipher and key errors all become the same fatal handshake_failure alert.
			encryptedPMS = pki.encrypt(pms.getBytes());
		} catch (AlgorithmIdentifierException e) {
			throw new AlertException(e.toString(), "SSL_TLS",
						 new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
		} catch (CipherException e) {
			throw new AlertException(e.toString(), "SSL_TLS",
						 new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
		} catch (InvalidKeyException e) {
			throw new AlertException(e.toString(), "SSL_TLS",
						 new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
		}
	}

	/** @return the RSA pre-master secret (48 bytes) */
	public byte[] rsaPreMasterSecret() {
		return pms.getBytes();
	}

	/** @return the Diffie-Hellman pre-master secret, client side */
	public byte[] dhPreMasterSecret() {
		return Utils.toByteArray(k);
	}

	/**
	 * @param serverDH the server's Diffie-Hellman engine
	 * @return the Diffie-Hellman pre-master secret, server side
	 */
	public byte[] dhPreMasterSecret(DiffieHellman serverDH) {
		// Needs gx, which input has read. This overwrites k with the server's shared value.
		k = serverDH.getKey(gx.getValue());
		return Utils.toByteArray(k);
	}

	/** @return 16 */
	public int getHandshakeType() {
		return CLIENT_KEY_EXCHANGE;
	}

	/** Writes the Diffie-Hellman value, or the encrypted secret. */
	public void output(OutputStream s) throws IOException {
		// A non-null gx selects the Diffie-Hellman form. Otherwise the encrypted secret is written
		// with no length prefix of its own.
		if (gx != null)
			gx.output(s);
		else
			s.write(encryptedPMS);
	}

	/**
	 * Reads the Diffie-Hellman value, or the encrypted secret (the whole body)
	 * and decrypts it. A secret that fails to decrypt, is not 48 bytes long or
	 * carries the wrong version is replaced by a random one, so all these cases
	 * look the same to the peer (the handshake then fails at Finished).
	 */
	public void input(InputStream s) throws IOException {
		// The pending cipher spec decides the form, not the bytes received. For Diffie-Hellman,
		// nothing else is read.
		if (pendingCS.getKeyExchange() == CipherSpec.DH) {
			gx = new Biguint(s);
			return;
		}
		// The whole body is the encrypted secret, so the length from the handshake header is used.
		encryptedPMS = Utils.inputBytes(s, encryptedPMSLengthInput);
		boolean dummy = false;
		try {
			Cipher pki = sslCrypto.getCipherInstance(AlgID.rsaEncryption, privateKey);
			pms = new SymmetricKey(pki.decrypt(encryptedPMS));
			byte[] b = pms.getBytes();
			// The secret must be 48 bytes. With allowBadPMS, only the major version must match,
			// with minor 0 or 1; otherwise the whole version must equal the one offered. For
			// example, if the client offered 3.1, a secret starting 3.0 passes only with
			// allowBadPMS.
			if (b.length != 48)
				dummy = true;
			else if (allowBadPMS)
				dummy = b[0] != latestClientVersion.getMajor() || (b[1] != 0 && b[1] != 1);
			else
				dummy = !latestClientVersion.equals(new ProtocolVersion(b[0], b[1]));
		} catch (CipherException e) {
			// A failed decryption raises no alert here. Only key and algorithm errors abort at
			// once.
			dummy = true;
		} catch (InvalidKeyException e) {
			throw new AlertException(e.toString(), "SSL_TLS",
						 new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
		} catch (AlgorithmIdentifierException e) {
			throw new AlertException(e.toString(), "SSL_TLS",
						 new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
		}
		// The dummy is also 48 bytes, so a bad secret has the same length as a good one.
		if (dummy) {
			byte[] random = new byte[48];
			rng.randomBytes(random);
			pms = new SymmetricKey(random);
		}
	}

	/** @return the number of bytes output writes */
	public int length() {
		return gx != null ? gx.length() : encryptedPMS.length;
	}

	/** Erases the pre-master secret and the shared value. */
	protected void erasePMS() {
		// A BigInteger cannot be overwritten, so the reference is replaced with zero instead.
		k = BigInteger.valueOf(0);
		if (pms != null)
			pms.erase();
	}

	/** Erases the secrets of this message. */
	public void erase() {
		erasePMS();
		dh = null;
	}

	/** @return the Diffie-Hellman values, or the pre-master secret */
	public String toString() {
		if (gx != null)
			return "gx = " + gx + ", dh = " + dh + ", k = " + k;
		return "pms = " + (pms == null ? "null" : Utils.toHexString(pms.getBytes()));
	}
}
