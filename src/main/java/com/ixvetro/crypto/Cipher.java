package com.ixvetro.crypto;

import com.ixvetro.utils.IntConstant;
import com.ixvetro.utils.OIDManager;

/**
 *  Class to provide cipher services.  Supports both symmetric and public
 *  key ciphers, using public private keys pairs for the latter.
 */

public abstract class Cipher extends Coder {

  /**
   * Looks up the class registered for the OID under "cipher"; an unregistered OID throws. This
   * overload sets only the AlgorithmIdentifier and no key.
   */
  public static Cipher getInstance(AlgorithmIdentifier algID)
    throws AlgorithmIdentifierException
  {
    // get class and set algID

    Class c = 
      OIDManager.getOIDManager().getMapping
      (algID.getOID(), "cipher");

    if (c == null)
      throw new AlgorithmIdentifierException
	("No class found for " + algID.getOID());

    Cipher result = instantiate(c);
    result.setAlgID(algID);
    return result;
  }

  /**
   * The key is passed to initialize together with algID. No separate setAlgID call is made.
   */
  public static Cipher getInstance(AlgorithmIdentifier algID, Key key)
    throws AlgorithmIdentifierException, InvalidKeyException, CipherException
  {
    // get class and set key

    Class c = 
      OIDManager.getOIDManager().getMapping
      (algID.getOID(), "cipher");

    if (c == null)
      throw new AlgorithmIdentifierException
	("No class found for " + algID.getOID());

    Cipher result = instantiate(c);
    result.initialize(algID, key);
    return result;
  }

  public static Cipher getInstance
  (AlgorithmIdentifier algID, SymmetricKey key, Padding.ID pad)
    throws AlgorithmIdentifierException, InvalidKeyException, CipherException
  {
    // get class and set key

    Class c = 
      OIDManager.getOIDManager().getMapping
      (algID.getOID(), "cipher");

    if (c == null)
      throw new AlgorithmIdentifierException
	("No class found for " + algID.getOID());

    Cipher result = instantiate(c);
    result.initialize(algID, key, pad);
    return result;
  }


  /**
   * The AlgorithmIdentifier comes from the key itself. A CipherException from initialize is
   * rethrown as AlgorithmIdentifierException, so this overload does not declare CipherException.
   */
  public static Cipher getInstance(PrivateKey key)
    throws AlgorithmIdentifierException, InvalidKeyException
  {
    AlgorithmIdentifier algID = key.getAlgID();

    // get class and set key

    Class c = 
      OIDManager.getOIDManager().getMapping
      (algID.getOID(), "cipher");

    if (c == null)
      throw new AlgorithmIdentifierException
	("No class found for the private key with AlgorithmIdentifier: " 
	 + algID.getOID());

    Cipher result = instantiate(c);

    try {
      result.initialize(algID, key);
    } catch (CipherException e) {
      // repackage it in a known exception:
      throw new AlgorithmIdentifierException(e.getMessage());
    }
    return result;
  }


  /**
   * Same lookup and repackaging as the PrivateKey overload.
   */
  public static Cipher getInstance(PublicKey key) 
    throws AlgorithmIdentifierException, InvalidKeyException
  {
    AlgorithmIdentifier algID = key.getAlgID();

    // get class and set key

    Class c = 
      OIDManager.getOIDManager().getMapping
      (algID.getOID(), "cipher");

    if (c == null)
      throw new AlgorithmIdentifierException
	("No class found for the public key with AlgorithmIdentifier: " 
	 + algID.getOID());

    Cipher result = instantiate(c);
    try {
      result.initialize(algID, key);
    } catch (CipherException e) {
      // repackage it in a known exception:
      throw new AlgorithmIdentifierException(e.getMessage());
    }
    return result;
  }

  protected Cipher() {
  }

  /**
   * The class needs a no-arg constructor reachable from here. Reflective failures, and a class
   * that is not a Cipher, are all reported as AlgorithmIdentifierException, so getInstance callers
   * handle one type.
   */
  private static Cipher instantiate(Class c) 
    throws AlgorithmIdentifierException
  {
    try {
      return (Cipher)c.newInstance();
    }
    catch (IllegalAccessException e) {
      throw new AlgorithmIdentifierException
	("Unable to instantiate " + c + ":" + e.toString());
    }
    catch (InstantiationException e) {
      throw new AlgorithmIdentifierException
	("Unable to instantiate " + c + ":" + e.toString());
    }
    catch (ClassCastException e) {
      throw new AlgorithmIdentifierException
	("Class does not implement Cipher.");
    }
  }

  
  /**
   *  Get a copy of the key as a Key object.
   */

  public Key cloneKey() {
    // Throws NullPointerException when no key is set.
    return (Key)key.clone();
  }

  /**
   *  Decrypt the indicated contents.
   *  @param contents The ciphertext to decrypt.
   *  @return  The cleartext decrypted from the input ciphertext.
   */

  public byte[] decrypt(byte[] contents) throws CipherException {
    // A null contents throws NullPointerException here.
    return decrypt(contents, 0, contents.length);
  }


  /**
   *  Decrypt the indicated contents.
   *  @param contents The ciphertext to decrypt.
   *  @param assertFinal Passed on to the four-argument decrypt.
   *  @return  The cleartext decrypted from the input ciphertext.
   */

  public byte[] decrypt(byte[] contents, boolean assertFinal) 
    throws CipherException
  {
    return decrypt(contents, 0, contents.length, assertFinal);
  }


  /**
   *  Decrypt the indicated contents.
   *  @param contents The ciphertext to decrypt.
   *  @param offset Where to start reading the ciphertext.
   *  @param length How many bytes to operate on.
   *  @return  The cleartext decrypted from the input ciphertext.
   */

  public byte[] decrypt(byte[] contents, int offset, int length) 
    throws CipherException
  {
    return decrypt(contents, offset, length, false);
  }

  public abstract byte[] decrypt(byte[] in, int offset, int length, 
				 boolean assertFinal) throws CipherException;

/**
 *  Decrypt data into a target array.
 *  @param input The incoming data. 
 *  @param ioff Offset into the incoming data.
 *  @param len Length of data to read in bytes.
 *  @param out Target array for decrypted data.
 *  @param ooff Offset in bytes within output array.
 */

  public abstract void decrypt(byte[] input, int ioff, int len,  
			       byte[] out, int ooff)
    throws CipherException;


  /**
   *  Decoding operation using this Cipher.
   *  @param in Incoming data.
   */

  public final byte[] decodeOp(byte[] in) throws CipherException {
    return decrypt(in);
  }


  /**
   *  Encrypt indicated cleartext.
   *  @param contents Cleartext to encrypt.
   *  @return The encrypted ciphertext.
   */

  public byte[] encrypt(byte[] contents) throws CipherException {
    return encrypt(contents, 0, contents.length);
  }

  /**
   *  Encrypt indicated cleartext.
   *  @param contents Cleartext to encrypt.
   *  @param doFinal Passed on to the four-argument encrypt.
   *  @return The encrypted ciphertext.
   */

  public byte[] encrypt(byte[] contents, boolean doFinal)
    throws CipherException
  {
    return encrypt(contents, 0, contents.length, doFinal);
  }


  /**
   *  Encrypt indicated cleartext.
   *  @param in The incoming cleartext.
   *  @param offset Where to begin reading.
   *  @param length Number of bytes to read.
   *  @return The encrypted ciphertext.
   */

  public byte[] encrypt(byte[] in, int offset, int length)  
    throws CipherException
  {
    return encrypt(in, offset, length, false);
  }

  public abstract byte[] encrypt(byte[] in, int offset, int length, 
				 boolean doFinal)
    throws CipherException;


  /**
   * Encrypt data into a target array.
   * @param input Incoming data.
   * @param ioff Offset within incoming data
   * @param len Length of data to read (bytes).
   * @param out Target buffer
   * @param ooff Offset within target buffer
   */

  public abstract void encrypt(byte[] input, int ioff, int len,  
			       byte[] out, int ooff)
    throws CipherException;

  /**
   *  Encoding operation using this Cipher.
   *
   *  @param in Incoming data.
   */

  public final byte[] encodeOp(byte[] in) throws CipherException {
    return encrypt(in);
  }


  /**
   *  Clear sensitive key data from the Cipher.
   */

  public void erase() {
    // Also drops the direction lock.
    eraseKeys();
    releaseOp();
  }


  /**
   *  Clear the key data from the Cipher.
   */

  final void eraseKeys() {
    // Any of the three may be unset. After setKey all three refer to the same object.
    if (key != null)
      key.erase();
    if (decryptionKey != null)
      decryptionKey.erase();
    if (encryptionKey != null)
      encryptionKey.erase();
    // should clear IV as well
  }


  /**
   *  Return the AlgorithmIdentifier for this cipher.
   */

  public abstract AlgorithmIdentifier getAlgID();


  /**
   *  Retrieve the encryption mode.
   */

  public int getMode() {
    return mode;
  }

  /**
   *  Retrieve the padding requested by the ID, if any.
   */

  public Padding.ID getPaddingID() {
    return null;
  }

  /**
   *  Retrieve the block size.
   */

  public abstract int getBlockSize();

  /**
   * With no source set, or after setRandomBitsSource(null), the default source is used.
   */
  RandomBitsSource getRBS() {
    if (rbs != null)
      return rbs;
    else
      return RandomBitsSource.getDefault();
  }


  /**
   *  Get the current IV for CBC mode, if any.  In ECB mode this method
   *  will return null.
   */

  public byte[] getIV() {
    return null;
  }

  /**
   * The direction this instance is locked to. It is null until the first operation after creation
   * or after releaseOp.
   */
  private Op op;

  protected final void releaseOp() {
    op = null;
  }

  /**
   * The first call locks the instance to decryption. From then on an encryption call throws until
   * releaseOp clears the lock. Every key, mode, padding, IV and random-source setter calls
   * releaseOp, as does erase, so a reconfigured cipher can be used in either direction again.
   */
  protected final void assertDecryption() throws CipherException {
    if (op == Op.DECRYPTION)
      return;
    else if (op == null)
      op = Op.DECRYPTION;
    else
      throw new CipherException
	("A Cipher may not be used for decryption after it has been been used "
	 + "for encryption without being re-initialized");
  }

  /**
   * Mirror of assertDecryption: the first call locks the instance to encryption.
   */
  protected final void assertEncryption() throws CipherException {
    if (op == Op.ENCRYPTION)
      return;
    else if (op == null)
      op = Op.ENCRYPTION;
    else
      throw new CipherException
	("A Cipher may not be used for encryption after it has been been used "
	 + "for decryption without being re-initialized");
  }

  /**
   *  The number of bytes in block-based algorithms.
   */

  public abstract int blockSize();

  /**
   *  Decryption operation using this Cipher.
   *  @param in Incoming data.
   *  @param inOff Offset in bytes within incoming data.
   *  @param out Target array.
   *  @param outOff Offset in bytes within target array.
   */

  public abstract void decryptOp(byte[] in, int inOff, 
				 byte[] out, int outOff)
    throws CipherException;

  /**
   *  Alternative decryption operation using this Cipher.
   *
   *  @param in Incoming data.  The length of this array must be exactly
   *  one block.
   *  @return The result of decrypting this block of data.  The length of
   *  the array will be the same as the size of the incoming data.
   */

  public byte[] decryptOp(byte[] in) throws CipherException {
    // The output has the same length as the input, which must be exactly one block.
    byte[] out = new byte[in.length];
    decryptOp(in, 0, out, 0);
    return out;
  }


  /**
   *  Encryption operation using this Cipher.
   *  @param in Incoming data.
   *  @param inOff Offset in bytes within incoming data.
   *  @param out Target array.
   *  @param outOff Offset in bytes within target array.
   */

  public abstract void encryptOp(byte[] in, int inOff, 
				 byte[] out, int outOff)
    throws CipherException;
  
  /**
   *  Alternative encryption operation using this Cipher. 
   *
   *  @param in Incoming data.  It is assumed that this array has an 
   *  integral multiple of blocks of data;  an exception may be thrown
   *  if this is not the case.
   *  @return The result of encrypting this block of data.  The length of
   *  the array will be the same as the size of the incoming data.
   */

  public byte[] encryptOp(byte[] in) throws CipherException {
    // The output has the same length as the input; the subclass decides how a partial block is
    // handled.
    byte[] out = new byte[in.length];
    encryptOp(in, 0, out, 0);
    return out;
  }


  /**
   *  Pad the input data according to the mode of this Cipher.
   *
   *  @param in The data to pad.
   *  @return Padded data, as a new byte array.
   */

  public byte[] pad(byte[] in) throws CipherException {
    // A padding ID reported by a subclass takes precedence over the int code. padding starts at 0,
    // which equals NULL_PADDING, so until something changes it, Padding.NONE is used.
    int blockSize = getBlockSize();
    Padding.ID pad = null;
    if (getPaddingID() != null) pad = getPaddingID();
    else if (padding == PKCS5_PADDING) pad = Padding.PKCS5;
    else if (padding == NULL_PADDING) pad = Padding.NONE;
    else {
      throw new CipherException
	("Unknown padding method requested: " + padding);
    }
    return BlockCipher.pad(pad, blockSize, in, 0, in.length);
  }

  
  /**
   *  Strip padding from the input data.
   *
   *  @param in The data to strip.
   *  @return Stripped data, as a new byte array.
   */

  public byte[] unpad(byte[] in) throws CipherException {
    // Padding is chosen exactly as in pad, so data padded under the same settings is stripped by
    // this.
    int blockSize = getBlockSize();
    Padding.ID pad = null;
    if (getPaddingID() != null) pad = getPaddingID();
    else if (padding == PKCS5_PADDING) pad = Padding.PKCS5;
    else if (padding == NULL_PADDING) pad = Padding.NONE;
    else {
      throw new CipherException
	("Unknown padding method requested: " + padding);
    }
    return BlockCipher.unpad(pad, blockSize, in);
  }


  /**
   *  Set the AlgorithmIdentifier for this cipher.  If the cipher maintains 
   *  a secret key, that key must already have been set.  Otherwise, that 
   *  secret key will be set to a reasonable default.
   */

  public abstract void setAlgID(AlgorithmIdentifier algID)
    throws AlgorithmIdentifierException;


  /**
   *  Initialize the Cipher with the AlgorithmIdentifier and Key.
   *  @param id An AlgorithmIdentifier defining the Cipher.
   *  @param k  Key information.
   */

  public abstract void initialize(AlgorithmIdentifier id, Key k)
    throws AlgorithmIdentifierException, InvalidKeyException, CipherException;


  /**
   *  Initialize a secret key Cipher with the AlgorithmIdentifier and Key.
   *  @param id An AlgorithmIdentifier defining the Cipher.
   *  @param k  Key information.
   *  @param paddingID Defines the kind of padding to use.
   */

  public void initialize(AlgorithmIdentifier id, SymmetricKey k,
			 Padding.ID paddingID)
    throws AlgorithmIdentifierException, InvalidKeyException, CipherException
  {
    // Default for ciphers without block padding. DES_EDE overrides it.
    throw new AlgorithmIdentifierException
      ("This Cipher instance is not a block Cipher");
  }

  /**
   * A copy is returned only when both directions hold equal symmetric keys. After different keys
   * are set through setEncryptionKey and setDecryptionKey, this returns null.
   */
  public SymmetricKey getKey() {
    if (decryptionKey instanceof SymmetricKey
	&& encryptionKey instanceof SymmetricKey
	&& decryptionKey.equals(encryptionKey))
      return (SymmetricKey)cloneKey();
    else
      return null;
  }

  /**
   * All held keys are erased before being replaced. Then one clone of k is stored in all three
   * fields. A null k leaves the cipher with no key.
   */
  public void setKey(SymmetricKey k) throws InvalidKeyException {
    if (key != null) key.erase();
    if (decryptionKey != null) decryptionKey.erase();
    if (encryptionKey != null) encryptionKey.erase();
    if (k != null)
      key = (Key)k.clone();
    else 
      key = null;
    decryptionKey = key;
    encryptionKey = key;
    releaseOp();
  }
  
  public Key getEncryptionKey() {
    if (encryptionKey != null)
      return (Key)encryptionKey.clone();
    else
      return null;
  }

  /**
   * The old encryption key is erased only when it is not the same object as the decryption key.
   * After setKey both fields share one clone, and erasing it would wipe the decryption key too.
   */
  public void setEncryptionKey(Key k) throws InvalidKeyException {
    if (encryptionKey != null && encryptionKey != decryptionKey)
      encryptionKey.erase();
    if (k != null)
      encryptionKey = (Key)k.clone();
    else
      encryptionKey = null;
    // key follows whichever direction key was set last, so cloneKey copies that one.
    key = encryptionKey;
    releaseOp();
  }
  
  public Key getDecryptionKey() {
    if (decryptionKey != null)
      return (Key)decryptionKey.clone();
    else
      return null;
  }

  public void setDecryptionKey(Key k) throws InvalidKeyException {
    // Same sharing rule as setEncryptionKey, with the roles swapped.
    if (decryptionKey != null && decryptionKey != encryptionKey)
      decryptionKey.erase();
    if (k != null)
      decryptionKey = (Key)k.clone();
    else 
      decryptionKey = null;
    key = decryptionKey;
    releaseOp();
  }
  

  protected RandomBitsSource rbs;

  protected Key key;

  // keys specific to encryption and decryption mode.  these
  // (or at least .getDecryptionKey()) are expected to be used
  // in situations such as a MAC, in which the encryption and 
  // decryption keys may be different.

  protected Key encryptionKey;
  protected Key decryptionKey;

  private int padding;

  /**
   *  Get the padding method code from this algorithm.
   */

  public int getPadding() {
    return padding;
  }


  /**
   *  Set the padding method code in this algorithm.
   */

  public void setPadding(int padding) {
    // Only the NONE and PKCS5 codes are accepted. Any other value throws before releaseOp, leaving
    // padding and the lock unchanged.
    if (padding == Padding.NONE.getValue())
      this.padding = Padding.NONE.getValue();
    else if (padding == Padding.PKCS5.getValue())
      this.padding = Padding.PKCS5.getValue();
    else
      throw new IllegalArgumentException
	("The value, " + padding + ", is not recognized "
	 + "as a valid padding option.");
    releaseOp();
  }

  protected int mode;

  /**
   *  Set the mode for a block cipher.  Must be either 
   *  Cipher.ECB or Cipher.CBC
   *
   *  @param mode The block mode.
   */

  public void setMode(int mode) {
    // Any other value throws before releaseOp, leaving the mode and the lock unchanged.
    if (mode == Cipher.ECB 
	|| mode == Cipher.CBC) 
      this.mode = mode;
    else
      throw new IllegalArgumentException
	("The value, " + mode + ", is not recognized "
	 + "as a valid block mode");
    releaseOp();
  }


  public void setRandomBitsSource(RandomBitsSource rbs) {
    this.rbs = rbs;
    releaseOp();
  }


  /**
   *  Set the IV before encryption or decryption.
   *
   *  @param iv The IV, as a byte array.
   */

  public void setIV(byte[] iv) throws CipherException {
    // The base version only clears the direction lock. Ciphers that hold an IV override it.
    releaseOp();
  }





  /**
   *  Padding method of DES-CBC-PAD cipher to do no padding--ie to work
   *  with only a pure DES-CBC algorithm.
   *
   */

  public final static int NULL_PADDING = 0;

  /**
   *  Padding method of DES-CBC-PAD cipher to be that described
   *  by PKCS#5.
   *
   */

  public final static int PKCS5_PADDING = 1;


  /**
   *  Mode for a block cipher in which data is encoded as a series of 
   *  block operations, with no relationship between blocks.
   *
   */
  
  public final static int ECB = 0;
  
  
  /**
   *  Mode for a block cipher in which data is processed using 
   *  cipher-block chaining.
   *
   */
  
  public final static int CBC = 1;
  
  
  /**
   * Private constants for the direction lock; these two instances are the only values op takes
   * besides null.
   */
  private static final class Op extends IntConstant {
    
    private Op(int i) { super(i); }
    
    public String toString() {
      switch(getValue()) {
      case 0: return "ENCRYPTION";
      case 1: return "DECRYPTION";
      default: return "UNKNOWN OPERATION";
      }
    }
    
    static final Op ENCRYPTION = new Op(0);
    static final Op DECRYPTION = new Op(1);
  }

    
}
