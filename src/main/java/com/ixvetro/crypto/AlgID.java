package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Utils;

/**
 * A list of commonly used algorithm identifiers. This interface has no
 * methods.  */

public interface AlgID {
  /**
   * The ECB variant of the DES block cipher. */
  public static final AlgorithmIdentifier desECB = new AlgorithmIdentifier(
    new ASN1ObjectID(ASN1Utils.oiwAlgID, 6));

  /**
   * The CBC variant of the DES block cipher. */
  public static final AlgorithmIdentifier desCBC = new AlgorithmIdentifier(
    new ASN1ObjectID(ASN1Utils.oiwAlgID, 7));

  /**
   * EDE, 3-key variant of the DES block cipher, in ECB mode. */
  public static final AlgorithmIdentifier DES_EDE3_ECB = new AlgorithmIdentifier(
    new ASN1ObjectID(ASN1Utils.oiwAlgID, 17));

  /**
   * EDE, 3-key variant of the DES block cipher, in CBC mode. */
  public static final AlgorithmIdentifier DES_EDE3_CBC = new AlgorithmIdentifier(
    new ASN1ObjectID(ASN1Utils.rsaID, 3, 7));  

  /**
   * The RSA algorithm. */
  public static final AlgorithmIdentifier rsaEncryption = new AlgorithmIdentifier(
    new ASN1ObjectID(ASN1Utils.pkcsID, 1, 1));

  /**
   * Same OID as rsaEncryption */
  public static final AlgorithmIdentifier rsaWithV15Encoding = new AlgorithmIdentifier(
    new ASN1ObjectID(ASN1Utils.pkcsID, 1, 1));

  /**
   * RC2 CBC cipher.*/
  public static final AlgorithmIdentifier RC2_CBC = new AlgorithmIdentifier(
    new ASN1ObjectID(ASN1Utils.rsaID, 3, 2));
  
  /**
   * RC4 stream cipher.*/
  public static final AlgorithmIdentifier RC4 = new AlgorithmIdentifier(
    new ASN1ObjectID(ASN1Utils.rsaID, 3, 4));  

  /**
   * Blowfish algorithm. */
  public static final AlgorithmIdentifier BLOWFISH = new AlgorithmIdentifier(
    new ASN1ObjectID(ASN1Utils.dds, 1, 1));

  /**
   * Blowfish algorithm, ECB mode. */
  public static final AlgorithmIdentifier blowfishECB = new AlgorithmIdentifier(
    new ASN1ObjectID(ASN1Utils.dds, 1, 1));

  /**
   * Blowfish algorithm, CBC mode. */
  public static final AlgorithmIdentifier blowfishCBC = new AlgorithmIdentifier(
    new ASN1ObjectID(ASN1Utils.dds, 1, 2));

  /**
   * AES 128-bit key, ECB mode. */
  public static final AlgorithmIdentifier aes128_ECB = new AlgorithmIdentifier(
    new ASN1ObjectID(ASN1Utils.nistAlgorithms, 1, 1));

  /**
   * AES 128-bit key, CBC mode. */
  public static final AlgorithmIdentifier aes128_CBC = new AlgorithmIdentifier(
    new ASN1ObjectID(ASN1Utils.nistAlgorithms, 1, 2));

  /**
   * AES 192-bit key, ECB mode. */
  public static final AlgorithmIdentifier aes192_ECB = new AlgorithmIdentifier(
    new ASN1ObjectID(ASN1Utils.nistAlgorithms, 1, 21));

  /**
   * AES 192-bit key, CBC mode. */
  public static final AlgorithmIdentifier aes192_CBC = new AlgorithmIdentifier(
    new ASN1ObjectID(ASN1Utils.nistAlgorithms, 1, 22));

  /**
   * AES 256-bit key, ECB mode. */
  public static final AlgorithmIdentifier aes256_ECB = new AlgorithmIdentifier(
    new ASN1ObjectID(ASN1Utils.nistAlgorithms, 1, 41));

  /**
   * AES 256-bit key, CBC mode. */
  public static final AlgorithmIdentifier aes256_CBC = new AlgorithmIdentifier(
    new ASN1ObjectID(ASN1Utils.nistAlgorithms, 1, 42));

  /**
   * The Diffie-Hellman key-agreement algorithm. */
  public static final AlgorithmIdentifier dhKeyAgreement = new AlgorithmIdentifier(
    new ASN1ObjectID(ASN1Utils.pkcsID, 3, 1));

  /**
   * The latest dsa algorithm. Same as dsaWithSHA1. */
  public static final AlgorithmIdentifier dsa = new AlgorithmIdentifier(
    new ASN1ObjectID(ASN1Utils.xcmID, 1));

  /**
   * The dsa algorithm. Same as dsa. */
  public static final AlgorithmIdentifier dsaOld = new AlgorithmIdentifier(
    new ASN1ObjectID(ASN1Utils.oiwAlgID, 12));     

  /**
   * The RSA signature algorithm with MD2 digest encoding. */
  public static final AlgorithmIdentifier md2WithRSAEncryption = new AlgorithmIdentifier(
    new ASN1ObjectID(ASN1Utils.pkcsID, 1, 2));

  /**
   * The RSA signature algorithm with MD5 digest encoding. */
  public static final AlgorithmIdentifier md5WithRSAEncryption = new AlgorithmIdentifier(
    new ASN1ObjectID(ASN1Utils.pkcsID, 1, 4));

  /**
   * The RSA signature algorithm with SHA1 digest encoding. */
  public static final AlgorithmIdentifier sha_1WithRSAEncryption = new AlgorithmIdentifier(
    new ASN1ObjectID(ASN1Utils.pkcsID, 1, 5));

  /**
   * The latest dsa signature algorithm. Same as dsa. */
  public static final AlgorithmIdentifier dsaWithSHA1 = new AlgorithmIdentifier(
    new ASN1ObjectID(ASN1Utils.xcmID, 3));

  /**
   * The dsa algorithm Same as dsa. */
  public static final AlgorithmIdentifier dsaWithSHA = new AlgorithmIdentifier(
    new ASN1ObjectID(ASN1Utils.oiwAlgID, 13));

  /**
   * The dsa signature algorithm Same as dsa. */
  public static final AlgorithmIdentifier dsaWithSHA1Old = new AlgorithmIdentifier(
    new ASN1ObjectID(ASN1Utils.oiwAlgID, 27));
     
  /**
   * The MD5 digest algorithm. */
  public static final AlgorithmIdentifier md5 = new AlgorithmIdentifier(
    new ASN1ObjectID(ASN1Utils.rsaID, 2, 5));
    
  /**
   * The MD2 digest algorithm. */
  public static final AlgorithmIdentifier md2 = new AlgorithmIdentifier(
    new ASN1ObjectID(ASN1Utils.rsaID, 2, 2));
    
   /**
   * The SHA1 digest algorithm. */
  public static final AlgorithmIdentifier sha_1 = new AlgorithmIdentifier(
    new ASN1ObjectID(ASN1Utils.oiwAlgID, 26));
        
    /**
   * The SHA digest algorithm. */
  public static final AlgorithmIdentifier sha = new AlgorithmIdentifier(
    new ASN1ObjectID(ASN1Utils.oiwAlgID, 18));
                
  /**
   * Same as sha_1. */
  public static final AlgorithmIdentifier sha1 = new AlgorithmIdentifier(
    new ASN1ObjectID(ASN1Utils.oiwAlgID, 26));

  /**
   * The HMAC algorithm with MD5 as the digest algorithm. */
  public static final AlgorithmIdentifier hmacMD5 = new AlgorithmIdentifier(
    new ASN1ObjectID(ASN1Utils.iana, 1, 1));

  /**
   * The HMAC algorithm with SHA as the digest algorithm. */
  public static final AlgorithmIdentifier hmacSHA = new AlgorithmIdentifier(
    new ASN1ObjectID(ASN1Utils.iana, 1, 2));
    
  /**
   * Password based scheme for creating mac.*/
  public static final AlgorithmIdentifier PasswordBasedMac = new AlgorithmIdentifier(
    new ASN1ObjectID(ASN1Utils.entrustID, 66, 13), (ASN1Object) null);

  /**
   * Diffie-Hellman agreement based scheme for creating mac.*/
  public static final AlgorithmIdentifier DHBasedMac = new AlgorithmIdentifier(
    new ASN1ObjectID(ASN1Utils.entrustID, 66, 30), (ASN1Object) null);  

  /**
   * MGF1 function for RSA. */  
  public static final AlgorithmIdentifier mgf1WithSHA1 = new AlgorithmIdentifier(
    new ASN1ObjectID(ASN1Utils.pkcsID, 1, 8), AlgID.sha1);

  /**
   * RSAES-OAEP encoding with SHA1 and MGF1SHA1. */
  public static final AlgorithmIdentifier rsaWithOAEPEncoding = new
    OAEPAlgorithmIdentifier(AlgID.sha1, AlgID.mgf1WithSHA1, null);    
}
