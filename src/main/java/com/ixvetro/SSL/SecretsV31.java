/*
 * Derives session key material with MACHashV31.PRF, building on SecretsV3 and writing into fields
 * it inherits from it. computeMasterSecret expands preMasterSecret into 48 bytes, using the
 * "master secret" label and a seed of the client random followed by the server random. It then
 * zeros preMasterSecret, so that value is gone once the method returns. computeSecrets expands the
 * master key into one key block, using the "key expansion" label and a seed of the server random
 * followed by the client random. It slices that block into MAC secrets, write keys and IVs; for
 * exportable ciphers it re-derives the keys from their slices and derives the IVs in a separate
 * PRF run.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.Utils;

import java.io.IOException;

public class SecretsV31 extends SecretsV3 {
    
    /**
     * Each of these byte strings is passed as the label argument of MACHashV31.PRF.
     */
    protected static final byte[] MASTER_SECRET = "master secret".getBytes();
    protected static final byte[] KEY_EXPANSION = "key expansion".getBytes();
    protected static final byte[] CLIENT_WRITE_KEY = "client write key".getBytes();
    protected static final byte[] SERVER_WRITE_KEY = "server write key".getBytes();
    protected static final byte[] IV_KEY = "".getBytes();
    protected static final byte[] IV_BLOCK = "IV block".getBytes();
    
    /**
     * Leaves every field unset; only subclasses and code in the same package can call it.
     */
    protected SecretsV31() {}
    
    public SecretsV31(SSLCrypto sslCrypto, SessionState sessionState)
	throws IOException {
	super(sslCrypto, sessionState);
    }
    
    protected SymmetricKey computeMasterSecret(Random clientRandom, Random serverRandom)
	throws IOException {
	// This array only supplies the 48-byte output length for the PRF call; the PRF result then
	// replaces it.
	masterSecret = new byte[48];
	try {
	    byte[] clientRandomBytes = Utils.toBytes(clientRandom);
	    byte[] serverRandomBytes = Utils.toBytes(serverRandom);
	    // The seed is the client random followed by the server random; its 64-byte size assumes
	    // each random serializes to 32 bytes, and a longer one makes arraycopy throw.
	    byte[] seed = new byte[2*32];
	    System.arraycopy(clientRandomBytes, 0, seed, 0, clientRandomBytes.length);
	    System.arraycopy(serverRandomBytes, 0,
			     seed, clientRandomBytes.length, serverRandomBytes.length);
	    masterSecret = MACHashV31.PRF(new SymmetricKey(preMasterSecret),
						MASTER_SECRET, seed,
						masterSecret.length, sslCrypto);
	} catch(AlgorithmIdentifierException e) {
	    // A missing digest becomes a fatal alert: INTERNAL_ERROR for TLS1, with a
	    // HANDSHAKE_FAILURE alert added for SSL3.
	    AlertException e1 = new AlertException("Message digest MD5 / SHA1 class not found",
			      "TLS1",
			      new Alert(Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR),
			      2);
	    e1.addAlert("SSL3", new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
	    throw e1;
	}
	if (sessionState.getDebug()) {
	    sessionState.debugln("Premaster secret length = " +
				       preMasterSecret.length);
	    sessionState.debugln("Master secret length = " + masterSecret.length);
	}
	// Wipes the premaster secret once the master secret exists, so anything reading it afterwards
	// sees only zeros.
	Utils.setArray(preMasterSecret, (byte)0);
	return new SymmetricKey(masterSecret);
    }
    
    /**
     * TLS expects the client and server random number in reverse order
     * in computing keys.
     */
    protected void computeSecrets(SymmetricKey masterKey,
					CipherSpec cipher,
					boolean client,
					Random clientRandom, Random serverRandom)
	throws IOException {
	this.client = client;	
	int MACsize = cipher.getWriteCipher().getMAClength();
	int keyMaterial = cipher.getKeyMaterial();
	int expKeyMaterial = cipher.getExpKeyMaterial();
	int IVsize = cipher.getWriteCipher().getIVSize();
	// Exportable ciphers take no IVs from the key block and derive them in the export branch.
	boolean isExportable = cipher.getWriteCipher().getIsExportable();
	// The callers pass this side's random first, so the client random is the first one on a
	// client and the second one on a server.
	byte[] clientRandomBytes = client ? Utils.toBytes(clientRandom) : Utils.toBytes(serverRandom);
	byte[] serverRandomBytes = client ? Utils.toBytes(serverRandom) : Utils.toBytes(clientRandom);

	// These sizes fit the non-export case; the export branch replaces clientKey and serverKey with
	// arrays of expKeyMaterial bytes.
	clientMACsecret = new byte[MACsize];
	serverMACsecret = new byte[MACsize];
	clientKey = new byte[keyMaterial];
	serverKey = new byte[keyMaterial];
	clientIV = new byte[IVsize];
	serverIV = new byte[IVsize];

	byte[] keyBlock = null;
	try {
	    // Example: MACsize 20, keyMaterial 16 and IVsize 16 on a non-exportable cipher give
	    // 2*(20+16+16)=104 bytes; an exportable cipher with MACsize 16 and keyMaterial 5 gives
	    // 2*(16+5)=42.
	    int keyBlockByteCount = 2*(MACsize + keyMaterial + (isExportable?0:IVsize));
	    byte[] seed = new byte[2*32];
	    // Key expansion puts the server random first, the reverse of the master secret seed.
	    System.arraycopy(serverRandomBytes, 0, seed, 0, serverRandomBytes.length);
	    System.arraycopy(clientRandomBytes, 0,
			     seed, serverRandomBytes.length, clientRandomBytes.length);
	    keyBlock = MACHashV31.PRF(masterKey, KEY_EXPANSION, seed,
						     keyBlockByteCount,
						     sslCrypto);
	} catch(AlgorithmIdentifierException e) {
	    // On this path a missing digest is raised as an unchecked exception rather than as an
	    // alert.
	    throw new RuntimeException("Message digest MD5 / SHA1 class "
				       + "not found");
	}
	if (sessionState.getDebug())
	    sessionState.debugln("key block length = " + keyBlock.length);

	// start splitting apart keyBlock into MACSecrets, keys and IVs
	System.arraycopy(keyBlock, 0, clientMACsecret, 0, MACsize);
	System.arraycopy(keyBlock, MACsize, serverMACsecret, 0, MACsize);
	System.arraycopy(keyBlock, 2*MACsize, clientKey, 0, keyMaterial);
	System.arraycopy(keyBlock, 2*MACsize + keyMaterial, serverKey, 0, keyMaterial);
	// if not export key material, then the session IV is just obtained from keyBlock
	if (!isExportable) {
	    System.arraycopy(keyBlock, 2*(MACsize + keyMaterial), clientIV, 0, IVsize);
	    System.arraycopy(keyBlock, 2*(MACsize + keyMaterial) + IVsize, serverIV, 0, IVsize);
	} else {
	    // if export key material, the keys, IVs have to be recomputed
	    try {
		int finalKeySize = expKeyMaterial;
		// Export derivation goes back to putting the client random first.
		byte[] seed = new byte[2*32];
		System.arraycopy(clientRandomBytes, 0, seed, 0,
				 clientRandomBytes.length);
		System.arraycopy(serverRandomBytes, 0,
				 seed, clientRandomBytes.length, serverRandomBytes.length);
		// Each export key is re-derived with its short key-block slice as the PRF secret and its
		// own label, and comes out expKeyMaterial bytes long.
		clientKey = MACHashV31.PRF(new SymmetricKey(clientKey),
							  CLIENT_WRITE_KEY,
							  seed,
							  finalKeySize,
							  sslCrypto);
		serverKey = MACHashV31.PRF(new SymmetricKey(serverKey),
							  SERVER_WRITE_KEY,
							  seed,
							  finalKeySize,
							  sslCrypto);
		// One PRF run yields 2*IVsize bytes: the first half is the client IV and the second the
		// server IV, e.g. 16 bytes split 8/8 when IVsize is 8.
		byte[] IVs = MACHashV31.PRF(new SymmetricKey(IV_KEY), IV_BLOCK,
						       seed,
						       2 * IVsize,
						       sslCrypto);
		System.arraycopy(IVs, 0, clientIV, 0, IVsize);
		System.arraycopy(IVs, IVsize, serverIV, 0, IVsize);
	    } catch(AlgorithmIdentifierException e) {
		AlertException e1 = new AlertException("Message digest MD5 / SHA1 class not found",
				      "TLS1",
				      new Alert(Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR),
				      2);
		e1.addAlert("SSL3", new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
		throw e1;
	    }
	}
    }


}
