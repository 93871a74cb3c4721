package com.ixvetro.crypto;

import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;

/**
 A class that stores symmetric keys.
 */
public class SymmetricKey implements Key
{
  private AlgorithmIdentifier algID;
  private byte[] keyBytes;          /* the actual key */
  private String algorithm;         /* the algorithm (there is no ID) */

  /**
   Create a key with specified key bytes and algorithm identifier. If algID is not null, the two should be consistent. (Does not have to be set)
   Sets the given key bytes and algorithm identifier.
   */
  public SymmetricKey(byte[] keyBytes, AlgorithmIdentifier algID) {
    // The array is copied, so later changes to the caller's array do not reach this key. The
    // algorithm name stays null on this path.
    setBytes(keyBytes);
    this.algID = algID;
  }

  /**
   Create a key with specified key bytes and algorithm.
   Sets the given key bytes.
   */
  public SymmetricKey(byte[] keyBytes, String algorithm) {
    // The algorithm identifier stays null on this path, so getAlgID returns null for keys built
    // from a name.
    setBytes(keyBytes);
    this.algorithm = algorithm;
  }

  /**
   Create a key with specified key bytes and null algorithm identifier.
   */
  public SymmetricKey(byte[] keyBytes) {
    this(keyBytes, (AlgorithmIdentifier)null);
  }

  /** Create an empty key. */
  public SymmetricKey() {
    // A zero-length key: keySize and getBitLength both report 0.
    this(new byte[0]);
  }

  /**
   Returns the standard algorithm name of this key. For example, "DES" would indicate that this key is a DES key.
   */
  public String getAlgorithm() {
    return algorithm;
  }

  /**
   Returns the algorithm identifier for this key. This method may return null, though, because sometimes we want to just specify a key as stored in some opaque format.

   @return the algorithm identifier, or null if there isn't one.
   */
  public AlgorithmIdentifier getAlgID() {
    return algID;
  }

  /**
   Set the algorithm identifier for this key.
   @param id the algorithm identifier to store with this key.
   */
  public void setAlgID(AlgorithmIdentifier id) {
    algID = id;
  }

  /** Return the size of the key, in bytes. */
  public int keySize() {
    return keyBytes.length;
  }

  /** Sets the key bytes of this object. */
  public void setBytes(byte[] bytes) {
    // A defensive copy; a null argument throws NullPointerException here.
    keyBytes = new byte[bytes.length];
    System.arraycopy(bytes,0,keyBytes,0,bytes.length);
  }

  /**
   Returns the key bytes of this object. Warning: don't mess with this array or you might mess up the key!
   */
  public byte[] getBytes() {
    // This is the internal array itself, so writes by a caller change the key and erase() clears
    // what callers hold.
    return keyBytes;
  }

  /** Returns the enclosed key bytes. */
  public byte[] getEncoded() {
    return getBytes();
  }

  /** Returns the key length in bits: 8*keyBytes */
  public int getBitLength() {
    // keyBytes is never null after construction, since every constructor goes through setBytes.
    // Example: a 24-byte key gives 192.
    if (keyBytes == null)
      return 0;
    else
      return keyBytes.length * 8;
  }

  /** Returns the encoding format. */
  public String getFormat() {
    return "RAW";
  }

  /** Compares this object with the specified object for equality. Returns true if the other object is the same key type as this one and all the key bytes are equal. */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Exact class comparison keeps a subclass instance from being equal to a plain SymmetricKey.
    // Algorithm name and identifier are not compared, only the bytes.
    if ((obj == null) || (getClass() != obj.getClass())) {
      return false;
    }
    // Keys must match
    if (!Utils.areEqual(((SymmetricKey)obj).getBytes(),getBytes()))
      return false;
    return true;
  }

  /** Erases the key material. */
  public void erase() {
    // Zeroes the array in place; every holder of the array from getBytes sees the zeros.
    Utils.setArray(keyBytes,(byte)0);
  }

  public void finalize() {
    erase();
  }

  public String toString() {
    // The key bytes are secret and are not shown.
    return (algorithm == null ? "" : algorithm + " ") + "key, " + getBitLength() + " bits";
  }

  public Object clone() {
    // The empty key built here is replaced below, so a clone of a key never shares arrays with the
    // source.
    SymmetricKey clonedKey = new SymmetricKey();
    try {
      if (algID != null) {
        // The identifier is copied by encoding it and parsing the result, so the clone gets its
        // own instance.
        clonedKey.algID = new AlgorithmIdentifier(Utils.toStream(algID));
      }
    } catch (IOException e) {
      throw new StreamableOutputException("Error writing algorithm identifier to stream");
    }
    if (keyBytes != null) {
      clonedKey.keyBytes = (byte[])keyBytes.clone();
    }
    if (algorithm != null) {
      clonedKey.algorithm = new String(algorithm);
    }
    return clonedKey;    
  }
}
