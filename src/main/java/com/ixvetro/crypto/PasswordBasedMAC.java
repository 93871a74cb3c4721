package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;

import java.math.BigInteger;

/**
 * Code from this class should not be used by non-primitive users.
 * 
 * A MAC which uses a password, rather than a secret key.
 * 
 * Message digest whose value is an HMAC keyed by a base key derived from a password, salt and
 * one-way function iterated count times. Until init() runs, no key exists and update() must not be
 * called.
 * 
 * @see com.ixvetro.crypto.HMAC
 */

public class PasswordBasedMAC extends MessageDigest {
   private AlgorithmIdentifier owfAlgID, macAlgID;

   /**
    * Iteration count. The key is hashed once, then rehashed count-1 more times; for 1024 that is 1
    * + 1023 hashes. Any value of 1 or less hashes once.
    */
   private int count;

   private byte[] salt;

   // This is used to generate the salt parameter if it needs to be.
   private RandomBitsSource rbs;

   private byte[] password;

   private byte[] baseKey;

   private MessageDigest owf;

   private MessageDigest mac;

   /** The default length of the salt, in bytes. */
   public static final int DEFAULT_SALT_LEN = 8;

   /** Default OWF algorithm identifier: SHA-1. */
   public static final AlgorithmIdentifier DEFAULT_OWF = AlgID.sha1;

   /** Default number of iterations. */
   public static final int DEFAULT_ITER_COUNT = 1024;

   /** Default MAC algorithm identifier: HMAC-SHA. */
   public static final AlgorithmIdentifier DEFAULT_MAC = AlgID.hmacSHA;

   /**
    * Instantiate a blank MAC.
    * No algorithm identifier or password is set at this time.
    */
   public PasswordBasedMAC() {
   }

   /**
    * Instantiate a PasswordBasedMAC for a given password.
    * 
    * @param password
    *           the password; no parsing is done by this class so the encoding may be done outside.
    * @throws AlgorithmIdentifierException
    *           if the default algorithm parameters are not usable.
    */
   public PasswordBasedMAC(byte[] password) throws AlgorithmIdentifierException {
      // Without explicit parameters, setAlgID falls back to the defaults: 8-byte salt, SHA-1,
      // 1024 iterations, HMAC-SHA.
      this(AlgID.PasswordBasedMac, password);
   }

   /**
    * Instantiate a PasswordBasedMAC for a given password using a specified AlgorithmIdentifier
    * 
    * @param algID
    *           algorithm ID, which must be the OID for PasswordBasedMAC;
    *           contains parameters; if it has none, then use <code>DEFAULT_OWF</code>,
    *           <code>DEFAULT_ITER_COUNT</code> and <code>DEFAULT_MAC</code>.
    * @param password
    *           the password; no parsing is done by this class so the encoding may be done outside.
    * @throws AlgorithmIdentifierException
    *           if the AlgorithmIdentifier is invalid or unsupported.
    */
   public PasswordBasedMAC(AlgorithmIdentifier algID, byte[] password)
         throws AlgorithmIdentifierException {
      setAlgID(algID);
      setPassword(password);
   }

   /**
    * Instantiate a PasswordBasedMAC with a specified AlgorithmIdentifier and a source of random
    * bytes. If algID contains parameters, its salt is used instead of a generated one.
    * 
    * @param algID
    *           contains parameters; if it has none, then use <code>DEFAULT_OWF</code>,
    *           <code>DEFAULT_ITER_COUNT</code> and <code>DEFAULT_MAC</code>.
    * @param password
    *           the password; no parsing is done by this class so the encoding may be done outside.
    * @param rbs
    *           the source of random bytes.
    */
   public PasswordBasedMAC(AlgorithmIdentifier algID, byte[] password, RandomBitsSource rbs)
         throws AlgorithmIdentifierException {
      // The source must be set before setAlgID, which uses it to generate a salt when algID has no
      // parameters.
      setRandomBitsSource(rbs);
      setAlgID(algID);
      setPassword(password);
   }

   public void setAlgID(AlgorithmIdentifier theAlgID) throws AlgorithmIdentifierException {
      ASN1ObjectID theOID = theAlgID.getOID();
      // Only the PasswordBasedMac OID is accepted.
      if (!theOID.equals(AlgID.PasswordBasedMac.getOID())) {
         throw new AlgorithmIdentifierException("Invalid algorithm OID: " + theOID);
      }

      ASN1Object params = theAlgID.getParameters();
      if (params != null) {
         PBMacAlgID pbeParams = new PBMacAlgID(params);
         salt = pbeParams.getSalt();
         owfAlgID = pbeParams.getOwfAlgID();
         count = pbeParams.getCount().intValue();
         // This goes through setMacAlgID so that only HMAC-SHA or HMAC-MD5 is accepted.
         setMacAlgID(pbeParams.getMacAlgID());
         // The parsed parameters are kept so that getAlgID returns them unchanged.
         algID = pbeParams;
      } else {
         if (rbs != null) {
            salt = new byte[DEFAULT_SALT_LEN];
            rbs.randomBytes(salt);
         } else {
            // With no source the salt stays null, and genBaseKey later fills it from the default
            // source.
            salt = null;
         }
         owfAlgID = DEFAULT_OWF;
         count = DEFAULT_ITER_COUNT;
         // Also drops an identifier kept from earlier parameters; getAlgID builds a new one.
         setMacAlgID(DEFAULT_MAC);
      }

      // New parameters invalidate the derived key, so the next init() derives it again.
      baseKey = null;

      owf = MessageDigest.getInstance(owfAlgID);
      // setMacAlgID made mac and sized digestBits to its output, for example 20 bytes for HMAC-SHA1.
      digestValid = false;
   }

   /**
    * Returns AlgorithmIdentifier for this computation. If none exists explicitly (e.g., if no
    * AlgorithmIdentifier was passed to the constructor) then one is generated based on other
    * parameters, if they exist. If these parameters don't exist, one is generated if possible. The
    * returned AlgorithmIdentifier is cached.
    */
   public AlgorithmIdentifier getAlgID() {
      if (algID == null) {
         // The salt is generated here so that the cached identifier names the same salt the key
         // will later use.
         if (salt == null && rbs != null) {
            salt = new byte[DEFAULT_SALT_LEN];
            rbs.randomBytes(salt);
         }
         // If any parameter is missing, the bare identifier is returned and nothing is cached, so
         // a later call can still build the full one.
         if (salt != null && owfAlgID != null && count > 0 && macAlgID != null) {
            try {
               algID = new PBMacAlgID(salt, owfAlgID, BigInteger.valueOf(count), macAlgID);
            } catch (AlgorithmIdentifierException e) {
               throw new IllegalStateException(e.toString());
            }
         } else {
            // Not enough info to generate the AlgorithmIdentifier.
            return AlgID.PasswordBasedMac;
         }
      }
      return algID;
   }

   /**
    * Sets the salt. Also sets baseKey and the cached AlgorithmIdentifier to null.
    * Changing any key input clears the cached base key so the next init() derives it again. The
    * same holds for the OWF, the count and the password; the identifier is cleared by every
    * setter of a value it names (salt, OWF, count, MAC).
    */
   public void setSalt(byte[] theSalt) {
      salt = theSalt;
      baseKey = null;
      algID = null;
      digestValid = false;
   }

   public byte[] getSalt() {
      return salt;
   }

   /**
    * Replaces the OWF identifier and the owf digest object, so the next init() derives the key
    * with the new OWF.
    */
   public void setOwfAlgID(AlgorithmIdentifier theAlgID) throws AlgorithmIdentifierException {
      owf = MessageDigest.getInstance(theAlgID);
      owfAlgID = theAlgID;
      baseKey = null;
      algID = null;
      digestValid = false;
   }

   public AlgorithmIdentifier getOwfAlgID() {
      return owfAlgID;
   }

   public void setCount(int theCount) {
      count = theCount;
      baseKey = null;
      algID = null;
      digestValid = false;
   }

   public int getCount() {
      return count;
   }

   /**
    * Only HMAC-SHA and HMAC-MD5 are accepted, because init() casts mac to HMAC to set its key.
    */
   public void setMacAlgID(AlgorithmIdentifier theAlgID) throws AlgorithmIdentifierException {
      ASN1ObjectID oid = theAlgID.getOID();
      if (!oid.equals(AlgID.hmacSHA.getOID()) && !oid.equals(AlgID.hmacMD5.getOID())) {
         throw new AlgorithmIdentifierException("Unsupported MAC algorithm: " + oid);
      }
      macAlgID = theAlgID;
      // The new mac object gets its key in the next init(), and the digest takes its size.
      mac = MessageDigest.getInstance(theAlgID);
      digestBits = new byte[mac.getDigestLength()];
      baseKey = null;
      digestValid = false;
      algID = null;
   }

   public AlgorithmIdentifier getMacAlgID() {
      return macAlgID;
   }

   public void setRandomBitsSource(RandomBitsSource theRBS) {
      rbs = theRBS;
   }

   public void setPassword(byte[] thePassword) {
      password = thePassword;
      baseKey = null;
      digestValid = false;
   }

   // Generates a salt first if none is set.
   private byte[] genBaseKey() {
      // With no salt set, an 8-byte one is drawn from the given source, or from the default source
      // if none was given.
      if (salt == null) {
         if (rbs == null) {
            rbs = RandomBitsSource.getDefault();
         }
         salt = new byte[DEFAULT_SALT_LEN];
         rbs.randomBytes(salt);
      }
      byte[] answer = new byte[owf.getDigestLength()];
      owf.init();
      // The first hash covers password then salt. Each further round hashes the previous output,
      // so count 3 gives H(H(H(password || salt))).
      owf.update(password);
      owf.update(salt);
      owf.computeCurrent();
      System.arraycopy(owf.digestBits, 0, answer, 0, owf.digestBits.length);
      for (int i = 1; i < count; i++) {
         // computeDigest re-initializes owf on every round.
         System.arraycopy(owf.computeDigest(answer), 0, answer, 0, owf.digestBits.length);
      }
      return answer;
   }

   public void init() {
      try {
         // Instances built with the blank constructor and setters create their digest objects
         // lazily here.
         if (owf == null) {
            owf = MessageDigest.getInstance(owfAlgID);
         }
         if (mac == null) {
            mac = MessageDigest.getInstance(macAlgID);
            digestBits = new byte[mac.getDigestLength()];
         }
      } catch (AlgorithmIdentifierException e) {
         throw new IllegalStateException(e.toString());
      }
      // The key is derived only after construction or after a change to password, salt, count or
      // OWF. Repeated init() calls reuse it.
      if (baseKey == null) {
         baseKey = genBaseKey();
         ((HMAC) mac).setKey(baseKey);
      }
      mac.init();
      digestValid = false;
   }

   public int blockSize() {
      return mac.blockSize();
   }

   public void update(byte b) {
      mac.update(b);
      digestValid = false;
   }

   public void update(byte[] b, int offset, int len) {
      mac.update(b, offset, len);
      digestValid = false;
   }

   public void computeCurrent() {
      mac.computeCurrent();
      // The result is copied into this object's array, so later MAC updates leave it unchanged.
      System.arraycopy(mac.digestBits, 0, digestBits, 0, digestBits.length);
      digestValid = true;
   }

   public String algName() {
      return "PasswordBasedMac";
   }

   public int getDigestLength() {
      return mac.getDigestLength();
   }

   /**
    * Salt, password and baseKey are copied only when set, since an instance not yet initialised
    * may lack them; the other fields are copied without a null check, so a blank instance with no
    * algorithm set cannot be cloned.
    */
   public Object clone() {
      PasswordBasedMAC clone = new PasswordBasedMAC();
      clone.digestBits = (byte[]) digestBits.clone();
      clone.digestValid = digestValid;
      if (salt != null)
         clone.salt = (byte[]) salt.clone();
      clone.owfAlgID = new AlgorithmIdentifier(owfAlgID.getOID(), owfAlgID.getParameters());
      clone.count = count;
      clone.macAlgID = new AlgorithmIdentifier(macAlgID.getOID(), macAlgID.getParameters());
      clone.rbs = rbs;
      if (password != null)
         clone.password = (byte[]) password.clone();
      if (baseKey != null)
         clone.baseKey = (byte[]) baseKey.clone();
      clone.owf = (MessageDigest) owf.clone();
      clone.mac = (MessageDigest) mac.clone();
      return clone;
   }

   protected MDState getState() {
      // State snapshots are not supported for this class; setState always throws.
      return null;
   }

   protected void setState(MDState s) {
      throw new RuntimeException("Method setState(MDState) not valid for PasswordBasedMAC class");
   }
}
