/*
 * Triple DES block cipher: a 24-byte key is split into three 8-byte DES keys, and each is expanded
 * into both an encryption and a decryption schedule. Encryption chains encrypt with key 1, decrypt
 * with key 2 and encrypt with key 3; decryption runs the inverse steps in reverse order. The
 * initialize methods install the key, build the schedules and reset the IV, then let the algorithm
 * identifier choose ECB or CBC and the IV. Every block call on one instance writes into the same
 * buf1, buf2 and halves scratch arrays.
 */
package com.ixvetro.crypto;

import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.Utils;

/**
 *  Implementation of 3-key DES Triple Encryption.
 */

public final class DES_EDE extends BlockCipher {

  public DES_EDE() {
    this(Cipher.ECB);
  }

  public DES_EDE(int mode) {
    // BLOCK_SIZE is 8, so blockSize is already 8 when init(CBC) draws a random IV of that length.
    super(BLOCK_SIZE);
    init(mode);
    halves = new int[2];
  }


  /**
   * Only CBC touches the IV and padding, through initCBC; ECB just records the mode.
   */
  private void init(int mode) {

    if (mode == Cipher.ECB)
      this.mode = mode;
    else if (mode == Cipher.CBC) {
      this.mode = mode;
      // With a null argument, initCBC keeps any current IV, or else draws a random one.
      initCBC(null);
    }
    else
      throw new IllegalArgumentException
	("invalid cipher mode " + mode);

  }

  private void init(AlgorithmIdentifier algID) 
    throws AlgorithmIdentifierException
  {
    if (algID.getOID().equals(AlgID.DES_EDE3_ECB.getOID()))
      init(Cipher.ECB);
    else if (algID.getOID().equals(AlgID.DES_EDE3_CBC.getOID())) {
      init(Cipher.CBC);
      // init(Cipher.CBC) has already run initCBC(null), so this second call replaces that IV with
      // the one carried by the algorithm identifier.
      initCBC(CryptoUtils.getIV(algID));
    }
    else
      throw new AlgorithmIdentifierException
	("Unknown AlgorithmIdentifier " + algID + " for DES_EDE"); 
  }


  /**
   *  Load the IV according to the operation of the cipher.
   *
   *  @param iv  If null, the current IV is reused, or a random one
   *  is generated if there is none.
   */

  private void initCBC(byte[] iv) {

    // The IV comes from the first of these that is available: the argument, the current IV, or
    // fresh random bytes from getRBS().
    byte[] currentIV = getIV();
    String msg = "couldn't reset cipher IV";
    if (iv != null) {
      msg = "couldn't set IV provided with algID";
      currentIV = iv;
    }
    else if (currentIV != null) {
      msg = "couldn't reset cipher IV";
      iv = currentIV;
    }
    else if (currentIV == null) {
      msg = "couldn't randomize cipher IV";
      currentIV = new byte[blockSize];
      currentIV = getRBS().randomBytes(currentIV);
      iv = currentIV;
    }
    
    try {
      setIV(iv);
    }
    catch (com.ixvetro.crypto.CipherException ex) {
      throw new IllegalStateException(msg + ":  " + ex.toString());
    }

    // CBC defaults to PKCS5 padding here; both initialize methods overwrite paddingID after
    // calling init.
    paddingID = Padding.PKCS5;
    
 }


  public void initialize(AlgorithmIdentifier algID, Key key)
    throws AlgorithmIdentifierException, InvalidKeyException
  {

    // The instanceof test also rejects a null key.
    if (!(key instanceof SymmetricKey))
      throw new InvalidKeyException
	("The key is not an instance of SymmetricKey");

    if (key == null)
      throw new InvalidKeyException("Key cannot be null");

    // super.setKey erases the old keys and stores a clone, and the DES schedules are built from
    // that clone.
    super.setKey((SymmetricKey)key);
    setKeyMaterial((SymmetricKey)this.key);

    releaseOp();
    // With rbs null, getRBS falls back to RandomBitsSource.getDefault() for any random IV.
    rbs = null;

    try {
      // The IV is reset before init(algID), so an IV loaded from the algorithm identifier is the
      // one left in place.
      setIV(null);
    } catch (CipherException e) {
      // repackage it in a known exception:
      throw new AlgorithmIdentifierException(e.getMessage());
    }


    init(algID);
    // This replaces the PKCS5 set by initCBC, so this form of initialize leaves CBC unpadded as
    // well.
    paddingID = Padding.NONE; // valid for ECB

  }

  public void initialize
  (AlgorithmIdentifier algID, SymmetricKey key, Padding.ID paddingID)
    throws AlgorithmIdentifierException, InvalidKeyException, CipherException
  {

    if (key == null)
      throw new InvalidKeyException("Key cannot be null");

    if (paddingID == null)
      throw new CipherException("The paddingID parameter cannot be null");

    super.setKey(key);
    setKeyMaterial((SymmetricKey)this.key);

    releaseOp();
    rbs = null;

    setIV(null);

    init(algID);
    // The caller's padding choice overrides whatever initCBC selected.
    this.paddingID = paddingID;
  }



  //
  // Encryption operations and support
  //

  /**
   *  Scratch buffers for the intermediate results of the three DES passes.
   */

  private byte[] buf1, buf2;

  /**
   * Bytes 0-7, 8-15 and 16-23 become keys 1, 2 and 3; a 16-byte key, for example, fails the length
   * check with IllegalArgumentException. The scratch buffers are allocated once, and the temporary
   * key copies are zeroed at the end.
   */
  private void setKeyMaterial(SymmetricKey key) throws InvalidKeyException {

    if (key.getBytes().length != 24)
      throw new IllegalArgumentException
	("DES-EDE key must be 24 bytes long.");

    byte[] key1 = new byte[8];
    byte[] key2 = new byte[8];
    byte[] key3 = new byte[8];

    System.arraycopy(key.getBytes(), 0, key1, 0, 8);
    System.arraycopy(key.getBytes(), 8, key2, 0, 8);
    System.arraycopy(key.getBytes(), 16, key3, 0, 8);


    kEnc = new int[32];
    kDec = new int[32];

    kEnc2 = new int[32];
    kDec2 = new int[32];

    kEnc3 = new int[32];
    kDec3 = new int[32];
    
    DES.initKey(key1, kEnc, true);
    DES.initKey(key1, kDec, false);

    DES.initKey(key2, kEnc2, true);
    DES.initKey(key2, kDec2, false);

    DES.initKey(key3, kEnc3, true);
    DES.initKey(key3, kDec3, false);

    if (buf1 == null) {
      buf1 = new byte[8];
      buf2 = new byte[8];
    }


    // erasure
    Utils.setArray(key1, (byte)0);
    Utils.setArray(key2, (byte)0);
    Utils.setArray(key3, (byte)0);
    
    
  }

  protected void decryptBlock(byte[] in, int offset, 
			      byte[] out, int ooff)
    throws CipherException
  {

    // Undoes encryptBlock: decrypt with key 3, encrypt with key 2, then decrypt with key 1.
    DES.processBlock(in, offset, buf1, 0, kDec3, halves);
    DES.processBlock(buf1, 0, buf2, 0, kEnc2, halves);
    DES.processBlock(buf2, 0, out, ooff, kDec, halves);

  }

  protected void encryptBlock(byte[] in, int offset, 
			      byte[] out, int ooff)
    throws CipherException
  {
    DES.processBlock(in, offset, buf1, 0, kEnc, halves);
    DES.processBlock(buf1, 0, buf2, 0, kDec2, halves);
    DES.processBlock(buf2, 0, out, ooff, kEnc3, halves);
  }


  public String algName() {
    return "DES-EDE";
  }


  public void erase() {

    // super.erase clears the key objects and releases the direction; the schedules and scratch
    // blocks are then zeroed as well.
    super.erase();

    // erase dangerous stuff
    Utils.setArray(kEnc, 0);
    Utils.setArray(kEnc2, 0);
    Utils.setArray(kEnc3, 0);
    Utils.setArray(kDec, 0);
    Utils.setArray(kDec2, 0);
    Utils.setArray(kDec3, 0);
    Utils.setArray(buf1, (byte)0);
    Utils.setArray(buf2, (byte)0);


  }

  public AlgorithmIdentifier getAlgID() {
    if (mode == Cipher.ECB)
      return new AlgorithmIdentifier(AlgID.DES_EDE3_ECB.getOID());
    else if (mode == Cipher.CBC)
      return new CBCAlgorithmIdentifier(AlgID.DES_EDE3_CBC.getOID(), getIV());
    else
      throw new IllegalStateException("unknown mode " + mode);
  }


  public String toString() {
    // The key is secret and is not shown.
    return "DES-EDE" + (mode == Cipher.CBC ? "-CBC" : "")
      + "; iv = " + Utils.toHexString(getIV());
  }

  public void decryptOp(byte[] in, int inOff, 
			byte[] out, int outOff)
    throws CipherException
  {

    // This fixes the instance to decryption until a setter calls releaseOp; calling encryptOp
    // before that throws CipherException.
    assertDecryption();
    DES.processBlock(in, inOff, buf1, 0, kDec3, halves);
    DES.processBlock(buf1, 0, buf2, 0, kEnc2, halves);
    DES.processBlock(buf2, 0, out, outOff, kDec, halves);

  }
  
  public void encryptOp(byte[] in, int inOff, 
			byte[] out, int outOff)
    throws CipherException
  {
    
    assertEncryption();
    DES.processBlock(in, inOff, buf1, 0, kEnc, halves);
    DES.processBlock(buf1, 0, buf2, 0, kDec2, halves);
    DES.processBlock(buf2, 0, out, outOff, kEnc3, halves);
  }


  public void setAlgID(AlgorithmIdentifier algID)
    throws AlgorithmIdentifierException
  {
    init(algID);
    releaseOp();
  }


  public void setKey(SymmetricKey key) throws InvalidKeyException {
    if (! (key instanceof SymmetricKey))
      throw new InvalidKeyException
	("Key must be an instance of a SymmetricKey "
	 + "to be used with the DES_EDE cipher");
    super.setKey(key);
    setKeyMaterial((SymmetricKey)this.key);
    releaseOp();
    resetLastCipherBlock();
  }

  public void setEncryptionKey(Key key) throws InvalidKeyException {
    if (! (key instanceof SymmetricKey))
      throw new InvalidKeyException
	("Key must be an instance of a SymmetricKey "
	 + "to be used with the DES_EDE cipher");
    super.setEncryptionKey(key);
    // Cipher.setEncryptionKey also assigns this.key, so all six schedules, including the
    // decryption ones, are rebuilt from the new key.
    setKeyMaterial((SymmetricKey)this.key);
    releaseOp();
    resetLastCipherBlock();
  }


  public void setDecryptionKey(Key key) throws InvalidKeyException {
    super.setDecryptionKey(key);
    // As with the encryption key, all six schedules are rebuilt from the new decryption key.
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
    // Choosing CBC reruns initCBC(null), which keeps the current IV and resets padding to PKCS5.
    if (mode == Cipher.ECB)
      init(mode);
    else if (mode == Cipher.CBC)
      init(mode);
    else
      throw new IllegalArgumentException
	("The value, " + mode + ", is not recognized "
	 + "as a valid block mode");
    releaseOp();
    resetLastCipherBlock();
  }

  //
  // Static fields
  //

  private static final int BLOCK_SIZE = 8;

  //
  // Dynamic fields
  //

  private int[] kEnc;
  private int[] kEnc2;
  private int[] kEnc3;

  private int[] kDec;
  private int[] kDec2;
  private int[] kDec3;

  /**
   * Two-int scratch space passed to every DES.processBlock call; it is allocated once in the
   * constructor.
   */
  private int[] halves;

}
