package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.Utils;

import java.io.IOException;

/**
 * Derives the master secret and the key block as SSL 3.0 specifies: each 16-byte piece is
 * MD5(secret + SHA(salt + secret + randoms)) with the salts 'A', 'BB', 'CCC', ...
 */
public class SecretsV3 extends Secrets {

    protected SecretsV3() {}

    /**
     * Creates the secrets of one handshake.
     * @param sslCrypto provides the digests
     * @param sessionState gives the debug settings
     */
    public SecretsV3(SSLCrypto sslCrypto, SessionState sessionState)
	throws IOException {
	super(sslCrypto, sessionState);
    }

    /**
     * master_secret = MD5(pms + SHA('A' + pms + client_random + server_random)) + the same with
     * 'BB' and 'CCC', 48 bytes.
     */
    protected SymmetricKey computeMasterSecret(Random clientRandom, Random serverRandom)
	throws IOException {
	// The master secret is seeded with client random then server random. The key block below uses
	// the reverse order.
	byte[] randoms = concat(Utils.toBytes(clientRandom), Utils.toBytes(serverRandom));
	// 48 bytes are three 16-byte MD5 outputs, with the salts 'A', 'BB' and 'CCC'.
	masterSecret = expand(preMasterSecret, randoms, 48);
	if (sessionState.getDebug()) {
	    sessionState.debugln("Premaster secret length = " + preMasterSecret.length);
	    sessionState.debugln("Master secret length = " + masterSecret.length);
	}
	// The premaster secret is zeroed right after use, so a second call would derive from zeros.
	Utils.setArray(preMasterSecret, (byte)0);
	return new SymmetricKey(masterSecret);
    }

    /**
     * Cuts the key block (seeded with server random + client random) into MAC secrets, keys and
     * IVs. Export suites hash their short keys up to the final key size with the randoms and take
     * their IVs from MD5 of the randoms.
     */
    protected void computeSecrets(SymmetricKey masterKey, CipherSpec cipher, boolean client,
				  Random clientRandom, Random serverRandom)
	throws IOException {
	this.client = client;
	// The MAC and IV sizes come from the write cipher only, so both directions must use the same
	// sizes.
	int MACsize = cipher.getWriteCipher().getMAClength();
	int keyMaterial = cipher.getKeyMaterial();
	int expKeyMaterial = cipher.getExpKeyMaterial();
	int IVsize = cipher.getWriteCipher().getIVSize();
	boolean isExportable = cipher.getWriteCipher().getIsExportable();
	// The callers pass this side's random first, so the client random is the first one on a
	// client and the second one on a server.
	byte[] cr = client ? Utils.toBytes(clientRandom) : Utils.toBytes(serverRandom);
	byte[] sr = client ? Utils.toBytes(serverRandom) : Utils.toBytes(clientRandom);

	// Server random comes first here. Example: a 16-byte MAC, 16-byte keys and no IV give
	// 2*(16+16+0) = 64 bytes, four MD5 rounds.
	byte[] keyBlock = expand(masterKey.getBytes(), concat(sr, cr),
				 2*(MACsize + keyMaterial + IVsize));
	if (sessionState.getDebug())
	    sessionState.debugln("key block length = " + keyBlock.length);

	clientMACsecret = part(keyBlock, 0, MACsize);
	serverMACsecret = part(keyBlock, MACsize, MACsize);
	clientKey = part(keyBlock, 2*MACsize, keyMaterial);
	serverKey = part(keyBlock, 2*MACsize + keyMaterial, keyMaterial);
	// Layout: client MAC, server MAC, client key, server key, client IV, server IV, in that order.
	if (!isExportable) {
	    clientIV = part(keyBlock, 2*(MACsize + keyMaterial), IVsize);
	    serverIV = part(keyBlock, 2*(MACsize + keyMaterial) + IVsize, IVsize);
	} else {
	    // Export keys are MD5(key + cr + sr) for the client and MD5(key + sr + cr) for the server,
	    // cut to expKeyMaterial. That value must not exceed 16, one MD5 output. The IV bytes of
	    // the key block go unused.
	    clientKey = part(md5(concat(clientKey, concat(cr, sr))), 0, expKeyMaterial);
	    serverKey = part(md5(concat(serverKey, concat(sr, cr))), 0, expKeyMaterial);
	    // Export IVs depend only on the randoms; IVsize must not exceed 16.
	    clientIV = part(md5(concat(cr, sr)), 0, IVsize);
	    serverIV = part(md5(concat(sr, cr)), 0, IVsize);
	}
	// The secrets above are separate arrays made by part or md5, so the key block can be wiped.
	Utils.setArray(keyBlock, (byte)0);
    }

    /**
     * The SSL 3.0 expansion: MD5(secret + SHA(salt_i + secret + seed)) for i = 1, 2, ... with
     * salt_i = i times the letter 'A'+i-1, cut to length bytes.
     */
    private byte[] expand(byte[] secret, byte[] seed, int length) throws IOException {
	byte[] out = new byte[length];
	try {
	    MessageDigest md5 = sslCrypto.getMessageDigestInstance(AlgID.md5);
	    MessageDigest sha = sslCrypto.getMessageDigestInstance(AlgID.sha_1);
	    // Each round adds 16 bytes, and the last round copies only what is still needed. For 48
	    // bytes the rounds are i = 0, 1, 2.
	    for (int i = 0, off = 0; off < length; i++, off += 16) {
		// Both digests are reused across rounds, so each round must start with init.
		sha.init();
		// Round i uses i+1 copies of the letter 'A'+i: "A", "BB", "CCC". The salt stays within
		// A..Z for up to 26 rounds, which is 416 bytes.
		for (int j = 0; j <= i; j++)
		    sha.update((byte)('A' + i));
		sha.update(secret);
		sha.update(seed);
		sha.computeCurrent();
		md5.init();
		md5.update(secret);
		md5.update(sha.digestBits);
		md5.computeCurrent();
		System.arraycopy(md5.digestBits, 0, out, off, Math.min(16, length - off));
	    }
	} catch (AlgorithmIdentifierException e) {
	    // TLS gets internal_error. SSL 3.0 gets handshake_failure, since its alert set has no
	    // internal_error.
	    AlertException ae = new AlertException("Message digest MD5 / SHA1 class not found",
				      "TLS1",
				      new Alert(Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR),
				      2);
	    ae.addAlert("SSL3", new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
	    throw ae;
	}
	return out;
    }

    private byte[] md5(byte[] data) throws IOException {
	try {
	    MessageDigest md5 = sslCrypto.getMessageDigestInstance(AlgID.md5);
	    md5.update(data);
	    md5.computeCurrent();
	    return md5.digestBits;
	} catch (AlgorithmIdentifierException e) {
	    AlertException ae = new AlertException("Message digest MD5 class not found",
				      "TLS1",
				      new Alert(Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR),
				      2);
	    ae.addAlert("SSL3", new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
	    throw ae;
	}
    }

    private static byte[] concat(byte[] a, byte[] b) {
	byte[] r = new byte[a.length + b.length];
	System.arraycopy(a, 0, r, 0, a.length);
	System.arraycopy(b, 0, r, a.length, b.length);
	return r;
    }

    private static byte[] part(byte[] a, int off, int len) {
	byte[] r = new byte[len];
	// Throws ArrayIndexOutOfBoundsException if off + len runs past the array.
	System.arraycopy(a, off, r, 0, len);
	return r;
    }
}
