package com.ixvetro.crypto;

/**
 * The BlockCipher class is the abstract superclass of block cipher
 * implementations. It augments the low-level Cipher class with support
 * for padding and modes.  */

public abstract class BlockCipher extends Cipher {
  /* The initialization vector*/
  protected byte[] iv;


  /* The last cipher block. In CBC mode, this is used as an interim
   * storage for the full ciphered block (XOR'ed with the interim) */
  private byte[] lastCipherBlock;


  /* The padding to be used for this object */
  protected Padding.ID paddingID;

  /* The blockSize to be used by this object */
  protected int blockSize = 0;


  protected BlockCipher() {
    super();
    // ECB selects the block-by-block path without chaining. Any other mode selects CBC, which
    // needs lastCipherBlock to be set through setIV.
    mode = Cipher.ECB;
    paddingID = Padding.NONE;
  }

  protected BlockCipher(int blocksize) {
    super();
    blockSize = blocksize;
    mode = Cipher.ECB;
    paddingID = Padding.NONE;
  }

  /**
   * Initialize the BlockCipher.
   * @param algid An AlgorithmIdentifier containing an OID for the underlying
   * algorithm and parameters for that algorithm. Some algorithms may require
   * certain parameters.
   * @param key A secret key for the algorithm
   * @param padding The padding to be used for the block cipher,
   * @exception AlgorithmIdentifierException Thrown if the identifier's
   * OID is not recognized by the cipher or if the parameters are not
   * valid.
   * @exception InvalidKeyException Thrown if the key is not valid for the
   * underlying cipher or if the key's OID fails the match test.
   * @exception CipherException Thrown for other initialization problems.
   * @see Padding */
  public abstract void initialize(AlgorithmIdentifier algid, SymmetricKey key,
                                  Padding.ID padding)
    throws AlgorithmIdentifierException, InvalidKeyException, CipherException;

  /**
   * Decrypt a buffer of ciphertext using the BlockCipher.
   * @param in The buffer of ciphertext.
   * @param offset The offset in the buffer where the ciphertext begins.
   * @param length The length of the ciphertext.
   * @param unpad A boolean that determines whether the method attempts to
   * unpad the decrypted data. If unpad is true, it is assumed that the
   * underlying plaintext is padded and the method will attempt to strip
   * the padding.
   * @return The decrypted data.
   * @exception CipherException Thrown if the length of the ciphertext
   * does not match the blocksize or if the unpadded ciphertext has
   * the wrong padding. */
  public byte[] decrypt(byte[] in, int offset, int length, boolean unpad)
    throws CipherException {
    assertDecryption();
    // Every input length must be a whole number of blocks. A blockSize of 0 would throw
    // ArithmeticException here.
    if ((length % blockSize) != 0) 
      throw new CipherException("Data size is not a multiple of block size");

    byte[] retval = new byte[length];    
    decrypt(in, offset, length, retval, 0);
    
    if (unpad) {
      // Unpadding runs only after all blocks are decrypted, since the pad length is read from the
      // final byte.
      retval = unpad(paddingID, blockSize, retval);
    }
      
    return retval;
  }

  /**
   * Decrypt a buffer of ciphertext using the BlockCipher. This version of
   * the method does not unpad the decrypted data.
   * @param in The buffer of ciphertext.
   * @param in_offset The offset in the buffer where the ciphertext begins.
   * @param length The length of the ciphertext.
   * @param out The buffer to which the decrypted data will be written.
   * @param out_offset The offset in the output buffer where the decrypted
   * data will be written.
   * @exception CipherException Thrown if the length of the ciphertext
   * does not match the blocksize. */
  public void decrypt(byte[] in, int in_offset, int length, byte[] out,
                      int out_offset) throws CipherException {
    assertDecryption();
    if ((length % blockSize) != 0)
      throw new CipherException("Data size is not a multiple of block size");


    if (mode == Cipher.ECB) {
      int i=in_offset;
      int j=out_offset;
      while (i < in_offset + length) {
        decryptBlock(in, i, out, j);
        i += blockSize;
        j += blockSize;
      }
    }
    else {
      // CBC chain: each decrypted block is XORed with the previous ciphertext block, or with the
      // IV for the first block. The current ciphertext block is saved before it is decrypted (out
      // may be in itself) and then kept for the next one, so the chain carries across calls until
      // resetLastCipherBlock or setIV.
      int i=in_offset;
      int j=out_offset;
      byte[] cipherBlock = new byte[blockSize];
      while (i < in_offset + length) {
        System.arraycopy(in, i, cipherBlock, 0, blockSize);
        decryptBlock(in, i, out, j);
        // lastCipherBlock is null unless setIV was given a non-null IV, and then this line throws
        // NullPointerException.
        for (int k=0; k<blockSize; k++) out[j+k] ^= lastCipherBlock[k];   // XOR the block with the
                        // previous or IV
        System.arraycopy(cipherBlock, 0, lastCipherBlock, 0, blockSize);

        i += blockSize;
        j += blockSize;                
      }
    }    
  }
  

  /**
   * Decrypt a single block of data.
   * @param in The input buffer that holds the block of data to be decrypted.
   * @param in_offset The offset in the input buffer where the block begins.
   * @param out The output buffer where the decrypted data is written.
   * @param out_offset The offset in the output buffer where the decrypted data
   * is written.
   * @exception CipherException Thrown for various problems with the
   * decryption. */

  protected abstract void decryptBlock(byte[] in, int in_offset, byte[] out,
                                       int out_offset)
    throws CipherException;  

  /**
   * Encrypt a buffer of plaintext using the BlockCipher.
   * @param in The buffer of plaintext.
   * @param offset The offset in the buffer where the plaintext begins.
   * @param length The length of the plaintext.
   * @param pad A boolean that determines whether or not the plaintext
   * should be padded before being encrypted.  If pad is true, the method
   * will assume that the plaintext needs padding and do so.
   * @return The encrypted data.
   * @exception CipherException Thrown if the length of the plaintext
   * does not match the blocksize. */
  public byte[] encrypt(byte[] in, int offset, int length, boolean pad)
    throws CipherException {

    assertEncryption();
    if (pad) {
        in = pad(paddingID, blockSize, in, offset, length);
        length = in.length;
        offset = 0;
    }
    else {
      if ((length % blockSize) != 0) 
        throw new CipherException("Data size is not a multiple of block size");
    }
    
    byte[] retval = new byte[length];
    encrypt(in, offset, length, retval, 0);

    return retval;
  }

  /**
   * Encrypt a buffer of plaintext without padding it.
   * @param in The input buffer that holds the data to be encrypted.
   * @param in_offset The offset in the input buffer where the data begins.
   * @param length The length of the data to be encrypted.
   * @param out The output buffer where the encrypted data will be written.
   * @param out_offset The offset in the output buffer where the encrypted data
   * is written.
   * @exception CipherException Thrown for various problems with the
   * encryption. */
  public void encrypt(byte[] in, int in_offset, int length, byte[] out,
                      int out_offset) throws CipherException {
    assertEncryption();
    if ((length % blockSize) != 0)
      throw new CipherException("Data size is not a multiple of block size");


    if (mode == Cipher.ECB) {
      int i = in_offset;
      int j = out_offset;
      while (i < in_offset + length) {        
        encryptBlock(in, i, out, j);
        i += blockSize;
        j += blockSize;
      }
    }
    else {				// CBC Mode.
      int i = in_offset;
      int j = out_offset;
      while (i < in_offset + length) {
        // lastCipherBlock serves as the work buffer. It is XORed with the plaintext in place and
        // then encrypted, so the input array itself is never changed.
        for (int k=0; k<blockSize; k++) lastCipherBlock[k] ^= in[i+k];  // XOR the current block
                            // with the lastCipherBlock or IV
        encryptBlock(lastCipherBlock, 0, out, j);
        // The new ciphertext block becomes the chaining value for the next block and for the next
        // call.
        System.arraycopy(out, j, lastCipherBlock, 0, blockSize);
        i += blockSize;
        j += blockSize;
      }
    }
  }
  
  protected abstract void encryptBlock(byte[] in, int in_offset, byte[] out,
                                                   int out_offset)
    throws CipherException;


  /**
   * Erases this object. Once erased, all subsequent operations other than 
   * erase() will fail. */
  public void erase() {
    super.erase();
  }

  /**
   * Get the block size associated with this BlockCipher. A block size
   * indicates the size of each block of data. */
  public final int getBlockSize() {
    return blockSize;
  }

  /**
   * Get the initialization vector associated with this BlockCipher
   * in the current mode. This method returns a clone of the initialization
   * vector. If the initialization vector is null, the method returns null.
   * @return A copy of the initialization vector, or null if the
   * initialization vector is null. */
  public final byte[] getIV() {
    if (iv == null) return null;
    return (byte[]) iv.clone();
  }

  /**
   * Get the paddingID associated with this BlockCipher.
   * @see Padding */
  public final Padding.ID getPaddingID() {
    return paddingID;
  }

  /*
   * 'lastCipherBlock' holds the previous block of ciphertext that's been
   * generated. This method resets it to the IV so that a new chain can be
   * started without initializing the cipher object.
   */
  final void resetLastCipherBlock() {
    // This does nothing when no IV is set, so a cipher without a chain keeps running without one.
    if (iv != null) {
      if (lastCipherBlock != null) {
        System.arraycopy(iv, 0, lastCipherBlock, 0, iv.length);
      }
    }
  }

  
  // pad at the offset in with length length
  static byte[] pad(Padding.ID paddingID, int blockSize, byte[] in, int offset, int length)
    throws CipherException {

    if (paddingID == Padding.PKCS5) {
        // The pad length must fit in a single byte.
        if (blockSize < 0 || blockSize > 255)
            throw new CipherException("Block size has to be between 0 and 255");

        
        // Always adds at least 1 byte. For example, with blockSize 8: length 13 gives 3 bytes of
        // value 3 for 16 in total, and length 16 gives a full block of eight 8s for 24. Unpadding
        // relies on this, because a pad byte of 0 is never valid.
        byte padding = (byte) (blockSize - (length % blockSize));

        byte[] retval = new byte[length + padding];
        System.arraycopy(in, offset, retval, 0, length);
        
        for (int i=length;i<retval.length;i++)
            retval[i] = padding;

        return retval;
    }
    
    if ((length % blockSize) != 0) 
        throw new CipherException("Data size is not a multiple of block size");

    // Without PKCS5 the data is returned as is, copied only when a slice of a larger array was
    // requested.
    if (offset != 0 || length != in.length) {
        byte[] retval = new byte[length];
        System.arraycopy(in, offset, retval, 0, length);
        return retval;
    }
    return in;
  }

  static byte[] unpad(Padding.ID paddingID, int blockSize, byte[] in)
    throws CipherException {

      // uses the PKCS#5 padding
      if (paddingID == Padding.PKCS5) {
          if (in.length == 0)
              throw new CipherException("Invalid padding string (or incorrect password)");

          // The last byte gives the pad length in the range 0..255. It is masked so values of 128
          // and above are not negative.
          int padding = (int) in[in.length-1] & 0xff;

          // Rejects pad lengths that PKCS5 cannot produce, and any that would index before the
          // start of the array.
          if (padding == 0 || padding > blockSize || padding > in.length)
              throw new CipherException("Invalid padding string (or incorrect password)");

          int diff = 0;
          // Every pad byte is checked. Differences are ORed together instead of returning at the
          // first mismatch, so all bytes are examined either way. A wrong key usually fails here,
          // which is why the message mentions a password.
          for (int i=in.length-padding;i<in.length;i++)
              diff |= (in[i] & 0xff) ^ padding;
          if (diff != 0)
              throw new CipherException("Invalid padding string (or incorrect password)");
          
          byte[] retval = new byte[in.length-padding];

          System.arraycopy(in, 0, retval, 0, retval.length);
          

          return retval;
      }
          

    
    // With no padding the input is returned unchanged, and its length must still be a block
    // multiple.
    if ((in.length % blockSize) != 0) 
      throw new CipherException("Data size is not a multiple of block size");
    return in;
  }  

  public final int blockSize() {
    return blockSize;
  }

  /**
   * Get the padding ID number associated with this BlockCipher. */
  public int getPadding() {
    return paddingID.getValue();
  }

  /**
   * Set the padding ID number associated with this BlockCipher. The
   * padding ID number is one of those defined in (@link Padding PaddingID)
   * @see Padding */
  public void setPadding(int padding) {
    if (padding == Padding.NONE.getValue()) {
      paddingID = Padding.NONE;
    }
    else if (padding == Padding.PKCS5.getValue()) {
      paddingID = Padding.PKCS5;
    }
    else {
      throw new IllegalArgumentException("The value, " +
                                         padding +
                                         ", is not recognized " +
                                         "as a valid padding option.");
    }

    // Changing the padding discards any operation in progress and restarts the CBC chain from the
    // IV.
    releaseOp();
    resetLastCipherBlock();
  }

  /**
   * Set the initialization vector of this BlockCipher.
   * @param IV The new initialization vector.
   * @exception CipherException Thrown if the IV's length does not
   * agree with the BlockCipher's block size. */
  public void setIV(byte[] IV) throws CipherException {
    if (IV != null) {
      // An IV must be exactly one block, for example 8 bytes when the block size is 8.
      if (IV.length != blockSize) {
        throw new CipherException("IV length is not equal to block size");
      }

      // The IV is cloned, so later changes to the caller's array do not affect the cipher.
      iv = (byte[]) IV.clone();

      // The chaining buffer is reused when its size fits, and otherwise replaced, so it always
      // starts equal to the IV.
      if (lastCipherBlock == null || lastCipherBlock.length != blockSize) {
        lastCipherBlock = (byte[]) IV.clone();
      }
      else {
        System.arraycopy(iv, 0, lastCipherBlock, 0, iv.length);
      }
    }
    else {
      iv = null;
          // With no IV the chaining buffer is cleared too, and CBC mode can't run until a new IV
          // is set.
          lastCipherBlock = null;
    }
    releaseOp();
  }  
}
