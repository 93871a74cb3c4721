package com.ixvetro.crypto;

import com.ixvetro.utils.Utils;

/**
 *  The Arcfour stream cipher (RC4), block size 1. The keystream continues across calls until the
 *  key is set again; encryption and decryption are the same operation.
 */

public final class Arcfour extends Cipher {

	/** The permutation of 0..255 and the two indices of the keystream generator. */
	private int[] state;
	/**
	 * Both indices stay in 0..255. They and state carry on across calls until the key is set
	 * again.
	 */
	private int x;
	private int y;

	/** An Arcfour cipher without a key. */
	public Arcfour() {
	}

	private static void checkAlgID(AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
		// Only the OID is compared; any parameters are ignored.
		if (!algID.getOID().equals(AlgID.RC4.getOID()))
			throw new AlgorithmIdentifierException
				("Unknown AlgorithmIdentifier " + algID + " for Arcfour");
	}

	/** Keys the cipher (1 to 256 bytes, symmetric only). */
	public void initialize(AlgorithmIdentifier algID, Key key)
		throws AlgorithmIdentifierException, InvalidKeyException
	{
		checkAlgID(algID);
		if (!(key instanceof SymmetricKey))
			throw new InvalidKeyException("The key is not an instance of SymmetricKey");
		setKey((SymmetricKey)key);
	}

	/** Only the RC4 identifier is accepted; it has no parameters. */
	public void setAlgID(AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
		checkAlgID(algID);
		releaseOp();
	}

	public AlgorithmIdentifier getAlgID() {
		// A new identifier without parameters on each call.
		return new AlgorithmIdentifier(AlgID.RC4.getOID());
	}

	/** Sets the key and restarts the keystream. */
	public void setKey(SymmetricKey key) throws InvalidKeyException {
		super.setKey(key);
		// The key must be stored by super.setKey before schedule reads it. The keystream restarts
		// from its first byte.
		schedule();
	}

	/** Sets the key (symmetric only) and restarts the keystream. */
	public void setEncryptionKey(Key key) throws InvalidKeyException {
		if (!(key instanceof SymmetricKey))
			throw new InvalidKeyException("The key is not an instance of SymmetricKey");
		super.setEncryptionKey(key);
		schedule();
	}

	/** Sets the key (symmetric only) and restarts the keystream. */
	public void setDecryptionKey(Key key) throws InvalidKeyException {
		if (!(key instanceof SymmetricKey))
			throw new InvalidKeyException("The key is not an instance of SymmetricKey");
		super.setDecryptionKey(key);
		schedule();
	}

	/** The RC4 key-scheduling algorithm over the current key. */
	private void schedule() throws InvalidKeyException {
		// The cast holds because every key setter here accepts only a SymmetricKey.
		byte[] k = ((SymmetricKey)key).getBytes();
		// 1 to 256 bytes. Shorter keys repeat through i % k.length; for example, a 5-byte key is
		// reused about 51 times.
		if (k.length < 1 || k.length > 256)
			throw new InvalidKeyException("Arcfour key must be 1 to 256 bytes long.");
		state = new int[256];
		for (int i = 0; i < 256; i++)
			state[i] = i;
		for (int i = 0, j = 0; i < 256; i++) {
			// & 0xff reads the key byte as unsigned and keeps j modulo 256.
			j = (j + state[i] + (k[i % k.length] & 0xff)) & 0xff;
			int t = state[i];
			state[i] = state[j];
			state[j] = t;
		}
		x = 0;
		y = 0;
	}

	/** XORs len bytes with the next bytes of the keystream. */
	private void crypt(byte[] in, int inOff, int len, byte[] out, int outOff) throws CipherException {
		// state is null until the first key is set.
		if (state == null)
			throw new CipherException("No key set for Arcfour");
		for (int n = 0; n < len; n++) {
			// The state advances one step per byte, so encrypting 3 bytes and then 5 gives the
			// same output as encrypting 8 at once.
			x = (x + 1) & 0xff;
			int sx = state[x];
			y = (y + sx) & 0xff;
			int sy = state[y];
			state[x] = sy;
			state[y] = sx;
			out[outOff + n] = (byte)(in[inOff + n] ^ state[(sx + sy) & 0xff]);
		}
	}

	/** Encrypts length bytes; doFinal has no effect on a stream cipher. */
	public byte[] encrypt(byte[] in, int offset, int length, boolean doFinal) throws CipherException {
		// The output is exactly length bytes; a stream cipher has no padding.
		byte[] out = new byte[length];
		encrypt(in, offset, length, out, 0);
		return out;
	}

	public void encrypt(byte[] in, int ioff, int len, byte[] out, int ooff) throws CipherException {
		// Encryption and decryption both run crypt and differ only in the direction check.
		assertEncryption();
		crypt(in, ioff, len, out, ooff);
	}

	/** Decrypts length bytes; assertFinal has no effect on a stream cipher. */
	public byte[] decrypt(byte[] in, int offset, int length, boolean assertFinal) throws CipherException {
		byte[] out = new byte[length];
		decrypt(in, offset, length, out, 0);
		return out;
	}

	public void decrypt(byte[] in, int ioff, int len, byte[] out, int ooff) throws CipherException {
		assertDecryption();
		crypt(in, ioff, len, out, ooff);
	}

	/** Encrypts one byte. */
	public void encryptOp(byte[] in, int inOff, byte[] out, int outOff) throws CipherException {
		encrypt(in, inOff, 1, out, outOff);
	}

	/** Decrypts one byte. */
	public void decryptOp(byte[] in, int inOff, byte[] out, int outOff) throws CipherException {
		decrypt(in, inOff, 1, out, outOff);
	}

	public int getBlockSize() {
		// A block size of 1 lets any length be processed.
		return 1;
	}

	public int blockSize() {
		return 1;
	}

	public String algName() {
		return "Arcfour";
	}

	/** Erases the key and the keystream state. */
	public void erase() {
		super.erase();
		// The permutation is zeroed and both indices reset to 0.
		Utils.setArray(state, 0);
		x = 0;
		y = 0;
	}
}
