package com.ixvetro.SSL;

import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.Utils;

import java.io.IOException;

/**
 * Holds the secrets of one handshake: the premaster secret, the master secret and the key block
 * cut into MAC secrets, keys and IVs for both directions. The subclasses derive them as SSL 3.0
 * (SecretsV3) or TLS 1.0 (SecretsV31) specify.
 */
public abstract class Secrets {

    /**
     * Both stay null when the no-argument constructor is used.
     */
    protected SSLCrypto sslCrypto;
    protected SessionState sessionState;

    /** True when the secrets belong to the client side of the connection. */
    protected boolean client;

    /**
     * Zeroed by computeMasterSecret once the master secret is derived, so it is only usable for
     * one derivation.
     */
    protected byte[] preMasterSecret;
    protected byte[] masterSecret;

    /**
     * These stay null until computeSecrets runs, and the getters return them as they are. The
     * client flag, also set there, decides which array of each pair counts as read and which as
     * write.
     */
    protected byte[] clientMACsecret;
    protected byte[] serverMACsecret;
    protected byte[] clientKey;
    protected byte[] serverKey;
    protected byte[] clientIV;
    protected byte[] serverIV;

    protected Secrets() {}

    protected Secrets(SSLCrypto sslCrypto, SessionState sessionState) {
	this.sslCrypto = sslCrypto;
	this.sessionState = sessionState;
    }

    /**
     * Returns the secrets object for the given protocol version: TLS 1.0 gets SecretsV31, any
     * other version the SSL 3.0 derivation.
     */
    public static Secrets getSecret(ProtocolVersion version, SSLCrypto sslCrypto, SessionState sessionState)
	throws IOException {
	// Only an exact match with TLS 1.0 gets SecretsV31; every other version, including any not
	// known here, falls through to the SSL 3.0 derivation.
	if (version.equals(ProtocolVersion.TLS1))
	    return new SecretsV31(sslCrypto, sessionState);
	return new SecretsV3(sslCrypto, sessionState);
    }

    /** Sets the premaster secret (a copy is kept). */
    void setPreMasterSecret(byte[] pms) {
	// A null pms throws NullPointerException. Because this is a copy, zeroing it here or in erase
	// never clears the caller's array.
	preMasterSecret = (byte[])pms.clone();
    }

    /**
     * Computes the master secret from the premaster secret and the two hello randoms, and zeroes
     * the premaster secret.
     */
    protected abstract SymmetricKey computeMasterSecret(Random clientRandom, Random serverRandom)
	throws IOException;

    /**
     * Computes the key block of the given cipher spec from the master secret. The callers pass
     * this side's random as the third and the peer's as the fourth argument.
     */
    protected abstract void computeSecrets(SymmetricKey masterKey, CipherSpec cipher,
					   boolean client, Random clientRandom, Random serverRandom)
	throws IOException;

    /** MAC secret of the records this side writes. */
    byte[] getWriteMACSecret() { return client ? clientMACsecret : serverMACsecret; }

    /** MAC secret of the records this side reads. */
    byte[] getReadMACSecret() { return client ? serverMACsecret : clientMACsecret; }

    /** Key of the records this side writes. */
    byte[] getWriteKey() { return client ? clientKey : serverKey; }

    /** Key of the records this side reads. */
    byte[] getReadKey() { return client ? serverKey : clientKey; }

    /** IV of the records this side writes. */
    byte[] getWriteIV() { return client ? clientIV : serverIV; }

    /** IV of the records this side reads. */
    byte[] getReadIV() { return client ? serverIV : clientIV; }

    /** Zeroes every secret held here. */
    void erase() {
	Utils.setArray(preMasterSecret, (byte)0);
	Utils.setArray(masterSecret, (byte)0);
	Utils.setArray(clientMACsecret, (byte)0);
	Utils.setArray(serverMACsecret, (byte)0);
	Utils.setArray(clientKey, (byte)0);
	Utils.setArray(serverKey, (byte)0);
	Utils.setArray(clientIV, (byte)0);
	Utils.setArray(serverIV, (byte)0);
    }
}
