package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;

/**
 * RSA signature over a DER DigestInfo holding the document digest; the digest algorithm defaults
 * to md5.
 */
public final class RSAMDSignature extends Signature {

    public static final ASN1ObjectID rsaKeyOID = 
	new ASN1ObjectID(ASN1Utils.pkcsID, 1, 1);

    public static final ASN1ObjectID rsaMD2SigOID = 
	new ASN1ObjectID(ASN1Utils.pkcsID, 1, 2);

    public static final ASN1ObjectID rsaMD5SigOID = 
	new ASN1ObjectID(ASN1Utils.pkcsID, 1, 4);

    public static final ASN1ObjectID rsaSHASigOID = 
	new ASN1ObjectID(ASN1Utils.pkcsID, 1, 5);

    public static final ASN1ObjectID rsaSHASigOldOID = 
	new ASN1ObjectID(ASN1Utils.oiwAlgID, 29);

    /**
     * Just sets up the object.  Either a key or some data bytes must
     * be provided before it can be used.
     */
    public RSAMDSignature() {
        messageDigestAlgID = defaultAlgID;
    }

    /**
     * Sets public and private keys and the message digest algorithm
     * to the default value (AlgID.md5).
     * @param pub a public key for verifying signatures
     * @param priv a private key for signing documents
     */
    public RSAMDSignature(RSAPublicKey pub, RSAPrivateKey priv)  {
        publicKey = pub;
        privateKey = priv;
        setMessageDigestAlgID(defaultAlgID);
    }

    /**
     * Sets public and private keys and the message digest algorithm
     * to the default value (AlgID.md5), then signs the document.
     * @param pub a public key for verifying signatures
     * @param priv a private key for signing documents
     * @param document a document to sign
     */
    public RSAMDSignature(RSAPublicKey pub, 
			  RSAPrivateKey priv, 
			  byte[] document) throws SignatureException  {
	publicKey = pub;
        privateKey = priv;
        setMessageDigestAlgID(defaultAlgID);
 	setDocument(document);
	// Needs a private key and a document already set; failures surface as SignatureException from
	// the constructor.
	sign();
   }

   /**
    * Creates a RSAMD Signature for verification, with the
    * default message digest algorithm.
    * @param publicKey a RSA public verification key
    */
   public RSAMDSignature(RSAPublicKey publicKey) {
       this(publicKey, defaultAlgID);
   }

   /**
    * Creates a RSAMD Signature for verification, using the
    * message digest algorithm given by the ASN1ObjectID.
    * @param publicKey a RSA public verification key
    * @param algID an ASN1ObjectID specifying the message digest
    *  algorithm to use
    */
   public RSAMDSignature(RSAPublicKey publicKey, ASN1ObjectID algID) {
       this(publicKey, new AlgorithmIdentifier(algID));
   }

   /**
    * Creates a RSAMD Signature for verification, using the
    * message digest algorithm specified by the given AlgorithmIdentifier.
    * @param publicKey a RSA public verification key
    * @param algID an AlgorithmIdentifier specifying the message digest
    *  algorithm to use
    */
   public RSAMDSignature(RSAPublicKey publicKey, AlgorithmIdentifier algID) {
      this.publicKey = publicKey;
      setMessageDigestAlgID(algID);
   }

   /**
    * Creates a RSAMD Signature for signing, with the
    * default message digest algorithm.
    * @param privateKey a private signing key
    */
   public RSAMDSignature(RSAPrivateKey privateKey) {
       this(privateKey, defaultAlgID);
   }  


   /**
    * Creates a RSAMD Signature for signing.
    * @param privateKey a private signing key
    * @param algID the message digest algorithm to use
    */
   public RSAMDSignature(RSAPrivateKey privateKey, 
			 AlgorithmIdentifier algID) {
      this.privateKey = privateKey;
      setMessageDigestAlgID(algID);
   }

   /**
    * Creates a RSAMD Signature for signing, and signs the document.
    * @param privateKey a private signing key
    * @param document the document to sign
    */
   public RSAMDSignature(RSAPrivateKey privateKey, 
			 byte[] document)
       throws SignatureException {

       this(privateKey, defaultAlgID, document);

   }

   /**
    * Creates a RSAMD Signature for signing, and signs the document.
    * @param privateKey a private signing key
    * @param algID the message digest algorithm to use
    * @param document the document to sign
    */
   public RSAMDSignature(RSAPrivateKey privateKey, 
			 AlgorithmIdentifier algID,
			 byte[] document)
       throws SignatureException {

      this(privateKey,algID);
      setDocument(document);
      sign();
   }

   /**
    * Establishes a RSAMD Verifier from the given public key, signature,
    * and document, using the default message digest algorithm.
    * @param key the public RSA verification key
    * @param sig a RSAMD signature
    * @param doc a byte array containing the contents of the document
    */
   public RSAMDSignature (RSAPublicKey key, byte[] sig, byte[] doc) {
      // Only stores the data; call verify to check it.
      this(key);
      setSigBytes(sig);
      setDocument(doc);
   }

   /**
    * Sets an algorithm identifier on this signature (if it is appropriate).
    * @param algID an AlgorithmIdentifier
    * @throws AlgorithmIdentifierException if algID is not valid for this
    * signature
    */
   public void setAlgID(AlgorithmIdentifier algID) 
       throws AlgorithmIdentifierException {
       
       // Takes a combined signature identifier and keeps only its digest part; getAlgID maps it
       // back. An unknown identifier throws and leaves the digest algorithm unchanged.
       if (algID.equals(AlgID.md2WithRSAEncryption)) {
	   messageDigestAlgID = AlgID.md2;
       } else if (algID.equals(AlgID.md5WithRSAEncryption)) {
	   messageDigestAlgID = AlgID.md5;
       } else if (algID.equals(AlgID.sha_1WithRSAEncryption)) {
	   messageDigestAlgID = AlgID.sha_1;
       } else {
	   throw new AlgorithmIdentifierException
	       ("Invalid AlgorithmIdentifier for RSAMDSignature");
       }
   }

   public AlgorithmIdentifier getAlgID() {
       // Any digest other than md2, md5 or sha_1, as setMessageDigestAlgID allows, makes this and
       // algName throw IllegalStateException.
       if (messageDigestAlgID.equals(AlgID.md2)) {
	   return AlgID.md2WithRSAEncryption;
       } else if (messageDigestAlgID.equals(AlgID.md5)) {
	   return AlgID.md5WithRSAEncryption;
       } else if (messageDigestAlgID.equals(AlgID.sha_1)) {
	   return AlgID.sha_1WithRSAEncryption;
       } else {
	   throw new IllegalStateException("No appropriate algorithm identifier.");
       }
   }

   /**
    * Returns the signature's digest-encryption algorithm identifier.  For
    * this class, this will always return AlgID.rsaEncryption.
    */
   public AlgorithmIdentifier getDigestEncryptionAlgID() {
       return AlgID.rsaEncryption;
   }

   public void setMessageDigestAlgID(AlgorithmIdentifier algID) {
       // Not checked here; an unsupported identifier shows up later in getAlgID, algName or
       // MessageDigest.getInstance.
       messageDigestAlgID = algID;
   }

   public AlgorithmIdentifier getMessageDigestAlgID() {
       return messageDigestAlgID;
   }

   public String algName() {
       if (messageDigestAlgID.equals(AlgID.md2)) {
	   return "RSA/MD2";
       } else if (messageDigestAlgID.equals(AlgID.md5)) {
	   return "RSA/MD5";
       } else if (messageDigestAlgID.equals(AlgID.sha_1)) {
	   return "RSA/SHA";
       } else {
	   throw new IllegalStateException("No appropriate algorithm identifier.");
       }
   }

   public ASN1ObjectID algorithmOID() {
       return getAlgID().getOID();
   }

   public void setPublicKey(PublicKey publicKey)
       throws InvalidKeyException {

       // A non-RSA key throws and leaves the current key in place.
       if (publicKey instanceof RSAPublicKey) {
	   this.publicKey = (RSAPublicKey) publicKey;
       } else {
	   throw new InvalidKeyException();
       }

   }

   public void setPrivateKey(PrivateKey privateKey) 
       throws InvalidKeyException {
       
       if (privateKey instanceof RSAPrivateKey) {
	   this.privateKey = (RSAPrivateKey) privateKey;
       } else {
	   throw new InvalidKeyException();
       }
   }

  
    /**
     * Sets a precomputed hash to be signed or verified instead of
     * digesting the document.
     */
    public void setHash(byte[] hash) {
	// A set hash overrides the document in both sign and verify until it is reset to null. It is
	// signed as given, with no DigestInfo wrapping, and verify compares the decrypted bytes with
	// it directly.
	this.hash = hash;
    }

    /**
     * Sets the random bits source handed to the cipher when signing.
     */
    public void setRandomBitsSource(RandomBitsSource rbs) {
	this.rbs = rbs;
    }

   /**
    * Verifies the signature about the data provided
    * @throws AuthenticationException if the verification cannot be
    *  performed.
    */
   public boolean verify()
       throws AuthenticationException {

       try {
	   // The signature is decrypted with the public key; a missing or wrong key surfaces as
	   // AuthenticationException.
	   Cipher cip = Cipher.getInstance(AlgID.rsaEncryption, publicKey);

	   byte[] origDigest = null;
	   byte[] testedDigest = null;

	   if (hash != null) {
	       origDigest = hash;
	       testedDigest = cip.decrypt(getSigBytes());
	       
	   } else {
	       MessageDigest dig = MessageDigest.getInstance(messageDigestAlgID);
	       dig.update(getDocument());
	       dig.computeCurrent();
	       origDigest = dig.digestBits;

	       byte[] decryptedDigest = cip.decrypt(getSigBytes());
	       UnsyncByteArrayInputStream bis = 
		   new UnsyncByteArrayInputStream(decryptedDigest);

	       // The decrypted bytes must parse as a DigestInfo; an IOException here becomes
	       // AuthenticationException.
	       DigestInfo digInfo = new DigestInfo(bis);
	       AlgorithmIdentifier algID = digInfo.getDigestAlgID();

	       // A digest algorithm mismatch throws rather than returning false.
	       if (!algID.equals(messageDigestAlgID)) {
		   throw new AuthenticationException
		       ("Signature has unexpected MD type");
	       }

	       testedDigest = digInfo.getDigest();
	   }

	   cip.erase();

	   // Returns false only when the two digests differ; failures to compute them throw.
	   return Utils.areEqual(origDigest, testedDigest);

       } catch (AlgorithmIdentifierException e) {
	   throw new AuthenticationException(e.toString());
       } catch (ClassCastException e) {
	   throw new AuthenticationException(e.toString());
       } catch (CipherException e) {
	   throw new AuthenticationException(e.toString());
       } catch (InvalidKeyException e) {
	   throw new AuthenticationException(e.toString());
       } catch (IOException e) {
	   throw new AuthenticationException(e.toString());
       }
   }

   public byte[] sign()
       throws SignatureException {

       try {
	   byte[] digToSign = null;
	   if (hash != null) {
	       digToSign = hash;
	   } else {
	       MessageDigest dig = 
		   MessageDigest.getInstance(messageDigestAlgID);
	       dig.computeDigest(getDocument());

	       // Uses the digest object's own identifier, which is the one verify later compares with
	       // messageDigestAlgID.
	       DigestInfo digInfo = 
		   new DigestInfo(dig.getAlgID(), dig.digestBits);
		   
	       digToSign = Utils.toBytes(digInfo);
	   }
	   Cipher cip = Cipher.getInstance(AlgID.rsaEncryption, 
					   privateKey);
	   // pass the random bits source on to the cipher
	   cip.setRandomBitsSource(rbs);
	   setSigBytes(cip.encrypt(digToSign));
	   cip.erase();
       } catch (AlgorithmIdentifierException e) {
	   throw new SignatureException(e.toString());
       } catch (CipherException e) {
	   throw new SignatureException(e.toString());
       } catch (InvalidKeyException e) {
	   throw new SignatureException(e.toString());
       }

       // Returns the stored signature, the same bytes later read by getSigBytes.
       return getSigBytes();
   }



  private RSAPublicKey publicKey ;
   private RSAPrivateKey privateKey;
   private AlgorithmIdentifier messageDigestAlgID;

   /**
    * Static and not final, so every instance built without an explicit algorithm starts from this
    * value.
    */
   private static AlgorithmIdentifier defaultAlgID = AlgID.md5;

  private RandomBitsSource rbs;
  private byte[] hash = null;

    
}
