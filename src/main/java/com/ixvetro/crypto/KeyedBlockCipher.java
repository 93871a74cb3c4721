package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.Utils;

import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.SecretKeySpec;

/**
 * The common part of the symmetric block ciphers DES, AES, RC2 and Blowfish, following DES_EDE:
 * the mode and the IV come from the AlgorithmIdentifier, CBC defaults to PKCS5 padding, and the
 * key schedule is rebuilt on every key change. Subclasses supply the OIDs and the key schedule;
 * the block operations are the JDK's (setJdkKey) unless a subclass overrides them, as DES does.
 */
abstract class KeyedBlockCipher extends BlockCipher {

	/** The JDK's ciphers doing the block arithmetic, for subclasses that call setJdkKey. */
	private javax.crypto.Cipher jdkEnc;
	/**
	 * There are two JDK ciphers because each javax.crypto.Cipher is initialized for one direction
	 * only. Both stay null until setJdkKey runs.
	 */
	private javax.crypto.Cipher jdkDec;

	KeyedBlockCipher(int blockSize) {
		super(blockSize);
	}

	/** Cipher.ECB or Cipher.CBC for an OID of this cipher, -1 for any other OID. */
	abstract int modeOf(ASN1ObjectID oid);

	/** The OID naming this cipher in the given mode. */
	abstract ASN1ObjectID modeOID(int mode);

	/** Builds the key schedules from the key; refuses keys the algorithm cannot take. */
	abstract void setKeyMaterial(SymmetricKey key) throws InvalidKeyException;

	/** Clears the key schedules; here, drops the JDK ciphers set by setJdkKey. */
	void eraseKeyMaterial() {
		// After this, encryptBlock and decryptBlock throw CipherException until a key is set
		// again.
		jdkEnc = null;
		jdkDec = null;
	}

	/** The IV carried by a CBC identifier, or null. RC2 reads its own parameters instead. */
	byte[] ivOf(AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
		return CryptoUtils.getIV(algID);
	}

	/**
	 * ECB leaves the IV as it is. CBC also keeps it, or draws a random one, and sets PKCS5
	 * padding.
	 */
	private void init(int mode) {
		if (mode == Cipher.ECB)
			this.mode = mode;
		else if (mode == Cipher.CBC) {
			this.mode = mode;
			initCBC();
		}
		else
			throw new IllegalArgumentException("invalid cipher mode " + mode);
	}

	private void init(AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
		int m = modeOf(algID.getOID());
		if (m == Cipher.ECB)
			init(m);
		else if (m == Cipher.CBC) {
			// The IV is read before the mode changes, so a malformed identifier leaves the mode as
			// it was. initCBC may then draw a random IV, which setIV replaces.
			byte[] iv = ivOf(algID);
			init(m);
			if (iv != null) {
				try {
					setIV(iv);
				} catch (CipherException e) {
					throw new AlgorithmIdentifierException(e.getMessage());
				}
			}
		}
		else
			throw new AlgorithmIdentifierException
				("Unknown AlgorithmIdentifier " + algID + " for " + algName());
	}

	/**
	 * Keeps the current IV, or sets blockSize random bytes when there is none; CBC defaults to
	 * PKCS5 padding.
	 */
	private void initCBC() {
		if (getIV() == null) {
			try {
				setIV(getRBS().randomBytes(new byte[blockSize]));
			} catch (CipherException e) {
				throw new IllegalStateException("couldn't randomize cipher IV: " + e);
			}
		}
		// initialize overwrites this with its own padding argument, so only setMode and setAlgID
		// keep PKCS5.
		paddingID = Padding.PKCS5;
	}

	/** Sets the key, then mode and IV from algID; padding NONE. Non-symmetric keys are refused. */
	public void initialize(AlgorithmIdentifier algID, Key key)
		throws AlgorithmIdentifierException, InvalidKeyException
	{
		// Padding NONE applies in CBC mode too, since it replaces the PKCS5 default.
		if (!(key instanceof SymmetricKey))
			throw new InvalidKeyException("The key is not an instance of SymmetricKey");
		try {
			initialize(algID, (SymmetricKey)key, Padding.NONE);
		} catch (CipherException e) {
			throw new AlgorithmIdentifierException(e.getMessage());
		}
	}

	/** Sets the key, then mode and IV from algID (a fresh random IV when it carries none), and the padding. */
	public void initialize(AlgorithmIdentifier algID, SymmetricKey key, Padding.ID paddingID)
		throws AlgorithmIdentifierException, InvalidKeyException, CipherException
	{
		if (key == null)
			throw new InvalidKeyException("Key cannot be null");
		if (paddingID == null)
			throw new CipherException("The paddingID parameter cannot be null");

		super.setKey(key);
		releaseOp();
		rbs = null;
		// Clearing the IV makes init draw a fresh random one when algID carries none, instead of
		// reusing the previous IV.
		setIV(null);
		// The identifier comes before the schedule: RC2 takes its effective key bits from it.
		init(algID);
		setKeyMaterial((SymmetricKey)this.key);
		// This comes last, so the padding argument replaces the PKCS5 default set by init.
		this.paddingID = paddingID;
	}

	/** Mode from the OID, and for CBC the IV from the parameters. */
	public void setAlgID(AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
		// The key schedule is not rebuilt here. RC2 overrides this because its schedule depends on
		// the identifier.
		init(algID);
		releaseOp();
	}

	/** ECB: the plain identifier; CBC: a CBCAlgorithmIdentifier with the IV. */
	public AlgorithmIdentifier getAlgID() {
		if (mode == Cipher.ECB)
			return new AlgorithmIdentifier(modeOID(Cipher.ECB));
		else if (mode == Cipher.CBC)
			return new CBCAlgorithmIdentifier(modeOID(Cipher.CBC), getIV());
		else
			throw new IllegalStateException("unknown mode " + mode);
	}

	/** Sets the key for both directions and restarts the CBC chain. */
	public void setKey(SymmetricKey key) throws InvalidKeyException {
		super.setKey(key);
		setKeyMaterial((SymmetricKey)this.key);
		// The operation and the CBC chain restart after the new schedule, so no state from the old
		// key carries over.
		releaseOp();
		resetLastCipherBlock();
	}

	/** Sets the key (symmetric only) and restarts the CBC chain. */
	public void setEncryptionKey(Key key) throws InvalidKeyException {
		if (!(key instanceof SymmetricKey))
			throw new InvalidKeyException
				("Key must be an instance of a SymmetricKey to be used with " + algName());
		super.setEncryptionKey(key);
		setKeyMaterial((SymmetricKey)this.key);
		releaseOp();
		resetLastCipherBlock();
	}

	/** Sets the key (symmetric only) and restarts the CBC chain. */
	public void setDecryptionKey(Key key) throws InvalidKeyException {
		if (!(key instanceof SymmetricKey))
			throw new InvalidKeyException
				("Key must be an instance of a SymmetricKey to be used with " + algName());
		super.setDecryptionKey(key);
		setKeyMaterial((SymmetricKey)this.key);
		releaseOp();
		resetLastCipherBlock();
	}

	/**
	 *  Set the mode for a block cipher.  Must be either
	 *  Cipher.ECB or Cipher.CBC
	 *
	 *  @param mode The block mode.
	 */
	public void setMode(int mode) {
		if (mode != Cipher.ECB && mode != Cipher.CBC)
			throw new IllegalArgumentException
				("The value, " + mode + ", is not recognized as a valid block mode");
		// Switching to CBC keeps the current IV or draws a random one, and sets PKCS5 padding.
		init(mode);
		releaseOp();
		resetLastCipherBlock();
	}

	/** Encrypts one block without chaining. */
	public void encryptOp(byte[] in, int inOff, byte[] out, int outOff) throws CipherException {
		assertEncryption();
		// Exactly blockSize bytes are read from in at inOff and written to out at outOff.
		encryptBlock(in, inOff, out, outOff);
	}

	/** Decrypts one block without chaining. */
	public void decryptOp(byte[] in, int inOff, byte[] out, int outOff) throws CipherException {
		assertDecryption();
		decryptBlock(in, inOff, out, outOff);
	}

	/** Erases the keys and the key schedules. */
	public void erase() {
		super.erase();
		eraseKeyMaterial();
	}

	public String toString() {
		// The IV is printed in ECB mode too.
		return algName() + (mode == Cipher.CBC ? "-CBC" : "")
			+ "; iv = " + Utils.toHexString(getIV());
	}

	/**
	 * Keys the JDK's cipher of the given name, without mode or padding, for both directions:
	 * encryptBlock and decryptBlock then run one block through it.
	 */
	final void setJdkKey(String name, byte[] key, AlgorithmParameterSpec spec)
		throws InvalidKeyException
	{
		jdkEnc = jdkCipher(name, javax.crypto.Cipher.ENCRYPT_MODE, key, spec);
		jdkDec = jdkCipher(name, javax.crypto.Cipher.DECRYPT_MODE, key, spec);
	}

	private static javax.crypto.Cipher jdkCipher(String name, int op, byte[] key,
		AlgorithmParameterSpec spec) throws InvalidKeyException
	{
		try {
			// ECB without padding makes each doFinal a bare block transform. Chaining and padding
			// stay in this class.
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(name + "/ECB/NoPadding");
			// A null spec keys the cipher with the key bytes alone.
			if (spec == null)
				c.init(op, new SecretKeySpec(key, name));
			else
				c.init(op, new SecretKeySpec(key, name), spec);
			return c;
		} catch (GeneralSecurityException e) {
			// Unknown names, unsupported transformations and refused parameters all surface as
			// InvalidKeyException.
			throw new InvalidKeyException(name + ": " + e.getMessage());
		}
	}

	protected void encryptBlock(byte[] in, int offset, byte[] out, int ooff) throws CipherException {
		jdkBlock(jdkEnc, in, offset, out, ooff);
	}

	protected void decryptBlock(byte[] in, int offset, byte[] out, int ooff) throws CipherException {
		jdkBlock(jdkDec, in, offset, out, ooff);
	}

	/** One block through a JDK cipher made by setJdkKey. */
	private void jdkBlock(javax.crypto.Cipher c, byte[] in, int inOff, byte[] out, int outOff)
		throws CipherException
	{
		// This is null until setJdkKey runs, and again after eraseKeyMaterial.
		if (c == null)
			throw new CipherException("No key set for " + algName());
		try {
			// doFinal resets the cipher, so blocks stay independent. out must have blockSize bytes
			// free at outOff.
			c.doFinal(in, inOff, blockSize, out, outOff);
		} catch (GeneralSecurityException e) {
			throw new CipherException(e.toString());
		}
	}
}
