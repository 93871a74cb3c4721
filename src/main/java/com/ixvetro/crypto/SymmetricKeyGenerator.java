package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.OIDManager;

/**
A class for generating symmetric keys. SymmetricKeyGenerators have to be associated with an algorithm identifier, which is then put in the generated key. Key generators can be obtained by calling the getInstance method with the AlgID of the algorithm whose keys you want, and keys can then be generated with the generateKey methods.
*/
public class SymmetricKeyGenerator
{
  /**
   * Lengths are in bytes. Example: the DES_EDE3 value of 24 bytes is 192 bits before parity.
   */
  protected static final int BLOWFISH_DEFAULT_LENGTH = 16;
  protected static final int DES_DEFAULT_LENGTH = 8;
  protected static final int DES_EDE3_DEFAULT_LENGTH = 24;
  protected static final int ARCFOUR_DEFAULT_LENGTH = 16;
  protected static final int RC2_DEFAULT_LENGTH = 16;

  // OID name (AlgID) of the algorithm
  protected AlgorithmIdentifier algID;

  // the default length
  private int length;

  /*
  Get an instance of a key generator for the given algorithm identifier. The generator class is looked up in the OID manager
  under the type symmetricKeyGenerator for the ASN1ObjectID of the algorithm id. */

  public static SymmetricKeyGenerator getInstance(AlgorithmIdentifier algID) throws IllegalArgumentException {
    OIDManager manager = OIDManager.getOIDManager();
    // A null algID throws NullPointerException here rather than IllegalArgumentException.
    Class generatorClass = manager.getMapping(algID.getOID(),"symmetricKeyGenerator");
    if (generatorClass == null) {
      throw new IllegalArgumentException("Can not find a symmetric key generator for this algorithm ID.");
    }
    try {
      // Every failure mode, including an unsupported algorithm in setAlgID, is reported as
      // IllegalArgumentException.
      SymmetricKeyGenerator generator = (SymmetricKeyGenerator)generatorClass.newInstance();
      generator.setAlgID(algID);
      return generator;
    } catch (IllegalAccessException e) {
      throw new IllegalArgumentException("Unable to access "+generatorClass+":"+e.toString());
    } catch (InstantiationException e) {
      throw new IllegalArgumentException("Unable to instantiate "+generatorClass+":"+e.toString());
    } catch (ClassCastException e) {
      throw new IllegalArgumentException(e.toString());
    } catch (AlgorithmIdentifierException e) {
      throw new IllegalArgumentException(e.toString());
    }
  }
  public void setAlgID(AlgorithmIdentifier id)
    throws AlgorithmIdentifierException {

    ASN1ObjectID oid = id.getOID();

    if (oid.equals(AlgID.RC2_CBC.getOID())) {
      int len = 0;
      if (id instanceof RC2AlgorithmIdentifier) {
        // The effective key length is in bits and is divided down to bytes. Example: 40 bits gives
        // 5 bytes; a value under 8 gives 0 and falls back to the default.
        len = ((RC2AlgorithmIdentifier)id).getEffectiveKeyLength()/8;
      }
      length = (len > 0) ? len : RC2_DEFAULT_LENGTH;
    } else if (oid.equals(AlgID.desCBC.getOID()) || oid.equals(AlgID.desECB.getOID())) {
        
        length = DES_DEFAULT_LENGTH;
          
    } else if (oid.equals(AlgID.DES_EDE3_CBC.getOID()) || oid.equals(AlgID.DES_EDE3_ECB.getOID())) {
        
        length = DES_EDE3_DEFAULT_LENGTH;
          
    } else if (oid.equals(AlgID.blowfishECB.getOID()) || oid.equals(AlgID.blowfishCBC.getOID())) {
        
        length = BLOWFISH_DEFAULT_LENGTH;
          
    } else if (oid.equals(AlgID.RC4.getOID())) {
      length = ARCFOUR_DEFAULT_LENGTH;
    } else if (oid.equals(AlgID.aes128_ECB.getOID()) || oid.equals(AlgID.aes128_CBC.getOID())) {
        
        length = 16;
          
    } else if (oid.equals(AlgID.aes192_ECB.getOID()) || oid.equals(AlgID.aes192_CBC.getOID())) {
        
        length = 24;
          
    } else if (oid.equals(AlgID.aes256_ECB.getOID()) || oid.equals(AlgID.aes256_CBC.getOID())) {
        
        length = 32;
          
    } else {
      // The identifier is stored only after a length is found, so a rejected identifier leaves the
      // previous state untouched.
      throw new AlgorithmIdentifierException("unknown symmetric key algorithm");
    }

    this.algID = id;
  }

  /*
   Returns the algorithm identifier corresponding to this key generator.
  */
  public AlgorithmIdentifier getAlgID() {
    return algID;
  }

  /** Generate a symmetric key of specified length using the specified random bits source. */
  public SymmetricKey generateKey(RandomBitsSource rbs, int keylen) {
    byte[] data = new byte[keylen];
    SymmetricKey key = null;
    // Requires setAlgID to have run, as getInstance does; otherwise algID is null and this throws.
    ASN1ObjectID oid = algID.getOID();

    if (oid.equals(AlgID.desCBC.getOID()) || oid.equals(AlgID.desECB.getOID()) ||
        oid.equals(AlgID.DES_EDE3_CBC.getOID()) || oid.equals(AlgID.DES_EDE3_ECB.getOID())) {
        
        // keep generating until the key is not weak
        boolean selWeakKey = true;
		
        // Each pass draws fresh random bytes and sets parity before testing, so the weakness
        // checks see the final key. The loop only ends when all three checks pass.
        while (selWeakKey) {
          rbs.randomBytes(data);
          // The key copies data, so refilling data on the next pass does not alter a key already
          // built.
          key = new SymmetricKey(data,algID);
          CryptoUtils.setKeyParity(key,1);
          if (!(CryptoUtils.isDesWeakKey(key) || CryptoUtils.isDesSemiWeakKey(key) ||
				CryptoUtils.isDesPossiblyWeakKey(key))) {
            selWeakKey = false;
          }
        }
    
    } else {

        // fill bytes in
        rbs.randomBytes(data);

        // now, this is the key
        key = new SymmetricKey(data,algID);
    }
    
    return key;
  }

  /** Generate a symmetric key of using a specified random bits source, but with the default length. */
  public SymmetricKey generateKey(RandomBitsSource rbs) {
    return generateKey(rbs,length);
  }

  /** Generate a symmetric key of specified length using the default random source. */
  public SymmetricKey generateKey(int keylen) {
    return generateKey(RandomBitsSource.getDefault(),keylen);
  }

  /** Generate a symmetric key of default length using the default random source. */
  public SymmetricKey generateKey() {
    return generateKey(RandomBitsSource.getDefault());
  }

  // given a RBS, generate some bytes
  static byte[] genKey(RandomBitsSource rbs, int len) {
    byte[] key = new byte[len];
    rbs.randomBytes(key);
    return key;
  }
}
