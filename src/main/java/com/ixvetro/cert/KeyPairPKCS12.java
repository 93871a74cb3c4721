package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.PKCS5;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PrivateKeyPKCS8;
import com.ixvetro.utils.InvalidInputException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents a PKCS #12 object containing a key, its certificate chain, and
 * some associated metadata. <p> This is a less powerful but simpler
 * specialization of <code>PKCS12</code>.
 */
public class KeyPairPKCS12 extends PKCS12 {
  /**
   * Set by orderCertificateChain() after input, or to the given chain by the constructors; both
   * input() overrides reset it to null so the chain is rebuilt for the new contents.
   */
  private Vector orderedCertChain = null;

  /**
   * Default constructor.  For input only.
   * To specify password, use setPassword(String).
   */
  public KeyPairPKCS12() {
    super();
  }

  /**
   * PKCS12 constructor from the supplied key and certs.  Key goes in encrypted
   * shrouded key bag; certificates go in cert bags; the first certificate
   * (entry #0) also gets a local key ID bag attribute so that the
   * private key can be matched to it.  The safeIntegrityType applies only to
   * the certificates.  The key always goes in its own safe.
   * After construction, you must set the password with
   * <code>setPassword()</code> before writing or authenticating this object.
   * <p> If the key and certs are related, the first certificate in the vector
   * (entry #0) should correspond to the given private key.  It's okay to leave
   * this out, but this arrangement is generally easier for others to process. 
   * <p> <em>The certs are assumed to be well-formed (properly nested).</em>
   * This is not checked during construction.
   *
   * @param key a real private key, or null if there is no key
   * @param certChain an array of 1+ certificates, of which entry #0 must
   * contain key, or null if there are no certs
   * @param safeIntegrityType if certChain is not null, the integrity type of
   * the certificate safe, else unused
   */
  public KeyPairPKCS12(PrivateKeyPKCS8 key, Vector certChain,
                       int safeIntegrityType) {
    this(key, certChain, safeIntegrityType, null);
  }

  /**
   * Same as long constructor, but with an additional String argument for a
   * "friendly name" attribute.  This String can be used to identify the key
   * and its first certificate.  It is output in a friendlyName bag attribute
   * for the key bag and the bag of certificate #0.
   *
   * @param key a real private key, or null if there is no key
   * @param certChain an array of 1+ certificates, of which entry #0 must
   * contain key, or null if there are no certs
   * @param safeIntegrityType if certChain is not null, the integrity type of
   * the certificate safe, else unused
   * @param friendlyName an optional string to identify this cert entry
   */
  public KeyPairPKCS12(PrivateKeyPKCS8 key, Vector certChain,
                       int safeIntegrityType, String friendlyName) {
    byte[] theKeyID = null;

    // An empty vector is treated like null: no local key ID and no cert safe.
    if (certChain != null  &&  certChain.size() > 0) {
      // The local key ID is the SHA-1 digest of the DER encoding of certificate #0. The same bytes
      // go on the key bag and on the bag of cert #0, which is how the key is matched to its
      // certificate.
      X509 botCert = (X509) certChain.elementAt(0);
      MessageDigest sha1 = null;
      try {
        sha1 = MessageDigest.getInstance(AlgID.sha_1);
      } catch (AlgorithmIdentifierException e) {
        // The constructor declares no checked exceptions, so the lookup failure is rethrown
        // unchecked.
        throw new RuntimeException("SHA1 class not found. " + e.toString());
      }
      theKeyID = sha1.computeDigest(botCert.getEncoded());
    }

    if (key != null) {
      // The key gets its own safe, whose integrity type does not depend on safeIntegrityType.
      PKCS12Safe keyContainer =
          new PKCS12Safe(this, PKCS5.NONE);
      PKCS12ShroudedKeyBag keyBag =
          new PKCS12ShroudedKeyBag(keyContainer, key);
      if (theKeyID != null) {
        keyBag.setLocalKeyID(theKeyID);
      }
      if (friendlyName != null) {
        keyBag.setFriendlyName(friendlyName);
      }
      keyContainer.addBag(keyBag);
      // The key safe is added before the cert safe, so it comes first in getAuthSafes().
      addAuthSafe(keyContainer);
    }
    if (certChain != null  &&  certChain.size() > 0) {
      PKCS12Safe certContainer = new PKCS12Safe(this, safeIntegrityType);
      // Walks from the top of the chain down to index 1, leaving out entry #0. Entry #0 is added
      // last because it is the only one that carries the attributes.
      for (int i = certChain.size() - 1; i > 0; --i) {
        X509 cert = (X509) certChain.elementAt(i);
        PKCS12CertBag certBag = new PKCS12CertBag(certContainer, cert);
        certContainer.addBag(certBag);
      }
      X509 botCert = (X509) certChain.elementAt(0);
      PKCS12CertBag certBag = new PKCS12CertBag(certContainer, botCert);
      if (theKeyID != null) {
        certBag.setLocalKeyID(theKeyID);
      }
      if (friendlyName != null) {
        certBag.setFriendlyName(friendlyName);
      }
      certContainer.addBag(certBag);
      addAuthSafe(certContainer);
    }
    orderedCertChain = certChain != null ? (Vector) certChain.clone() : new Vector();
  }

  /**
   * Same as first constructor, but with an additional String argument for a
   * password.  Password is used for both reading (and authenticating) and
   * writing.
   *
   * @param password password, or null for none
   * @param key a real private key, or null if there is no key
   * @param certChain an array of 1+ certificates, of which entry #0 must
   * contain key, or null if there are no certs
   * @param safeIntegrityType if certChain is not null, the integrity type of
   * the certificate safe, else unused
   */
  public KeyPairPKCS12(String password, PrivateKeyPKCS8 key, Vector certChain,
      int safeIntegrityType) {
    this(password, key, certChain, safeIntegrityType, null);
  }

  /**
   * Same as second constructor, but with an additional String argument for a
   * password.  Password is used for both reading (and authenticating) and
   * writing.
   *
   * @param password password, or null for none
   * @param key a real private key, or null if there is no key
   * @param certChain an array of 1+ certificates, of which entry #0 must
   * contain key, or null if there are no certs
   * @param safeIntegrityType if certChain is not null, the integrity type of
   * the certificate safe, else unused
   * @param friendlyName an optional string to identify this cert entry
   */
  public KeyPairPKCS12(String password, PrivateKeyPKCS8 key, Vector certChain,
                       int safeIntegrityType, String friendlyName) {
    this(key, certChain, safeIntegrityType, friendlyName);
    // The password can only be set after this(...), which must be the first statement.
    setPassword(password);
  }

  /**
   * Reads in PKCS #12 object from an input stream.
   * If any exception occurs, caller is responsible for terminating the
   * stream, and any component may be omitted (left null) so be prepared.
   *
   * @param password password, or null for none
   * @param i an <code>InputStream</code> positioned at the beginning of a
   * deterministic encoding of a PKCS #12 object
   * @exception IOException error parsing the input stream as a PKCS #12 object
   */
  public KeyPairPKCS12(String password, InputStream i) throws IOException {
    // Ordering right after parsing makes a malformed chain fail construction instead of failing
    // later in getCertificateChain().
    super(password, i);
    // This is so we can check it right now
    orderCertificateChain();
  }

  /**
   * Reads in PKCS #12 object from an already parsed ASN1 sequence.
   * If any exception occurs, caller is responsible for terminating the
   * stream, and any component may be omitted (left null) so be prepared.
   *
   * @param password password, or null for none
   * @param ps an <code>ASN1Sequence</code> containing a PKCS #12 object
   * @exception IOException error parsing the input sequence as a PKCS #12 object
   */

  public KeyPairPKCS12(String password, ASN1Sequence ps) throws IOException {
    super(password, ps);
    // This is so we can check it right now
    orderCertificateChain();
  }

  /**
   * Reads in PKCS #12 object from an ASN1 sequence, possibly replacing contents
   * read in from an early input operation.
   *
   * @param ps an <code>ASN1Sequence</code> containing a PKCS #12 object
   * @exception IOException error parsing the input sequence as a PKCS #12 object
   */
  public void input(ASN1Sequence ps) throws IOException {
    super.input(ps);
    // This is so we can check it right now
    orderedCertChain = null;
    orderCertificateChain();
  }
  
  /**
   * Reads in PKCS #12 object from an input stream, possibly replacing contents
   * read in from an early input operation.
   * If any exception occurs, caller is responsible for terminating the
   * stream, and any component may be omitted (left null) so be prepared.
   *
   * @param i an <code>InputStream</code> positioned at the beginning of a
   * deterministic encoding of a PKCS #12 object
   * @exception IOException error parsing the input stream as a PKCS #12 object
   */
  public void input(InputStream i) throws IOException {
    super.input(i);
    // This is so we can check it right now
    orderedCertChain = null;
    orderCertificateChain();
  }

  /*****************************************************************************
  ** Access to top-level shrouded key and bottom-most cert in chain
  *****************************************************************************/
  private PKCS12ShroudedKeyBag getShroudedKeyBag() {
    // Returns the first shrouded key bag in safe order, then bag order. Any later key bags are
    // never returned.
    Vector safes = getAuthSafes();
    int safesLen = safes.size();
    for (int i = 0; i < safesLen; ++i) {
      PKCS12Safe currSafe = (PKCS12Safe) safes.elementAt(i);
      Vector bags = currSafe.getBags();
      int bagsLen = bags.size();
      for (int j = 0; j < bagsLen; ++j) {
        PKCS12Bag aBag = (PKCS12Bag) bags.elementAt(j);
        if (aBag instanceof PKCS12ShroudedKeyBag) {
          return (PKCS12ShroudedKeyBag) aBag;
        }
      }
    }
    return null;
  }

  /**
   * Retrieves the private key container, or null if no key.  If you want key
   * itself, just call getPrivateKey().
   *
   * @return PrivateKeyPKCS8 object that this object wraps, or null if no key
   */
  public PrivateKeyPKCS8 getPrivateKeyPKCS8() {
    PKCS12ShroudedKeyBag shroudedKeyBag = getShroudedKeyBag();
    if (shroudedKeyBag != null) {
      return shroudedKeyBag.getPKCS8();
    } else {
      return null;
    }
  }

  /**
   * Retrieves the private key, or null if non/error
   *
   * @return PrivateKey object that this object wraps, or null if no key or error
   */
  public PrivateKey getPrivateKey() {
    PKCS12ShroudedKeyBag shroudedKeyBag = getShroudedKeyBag();
    if (shroudedKeyBag != null) {
      return shroudedKeyBag.getPrivateKey();
    } else {
      return null;
    }
  }

  /**
   * Retrieves the private key, or null if non/error
   *
   * @param password to use/set before extracting key
   * @return PrivateKey object that this object wraps, or null if no key or error
   */
  public PrivateKey getPrivateKey(String password) {
    PrivateKeyPKCS8 pkcs8 = getPrivateKeyPKCS8();
    if (pkcs8 != null) {
      // The password is set on the PKCS8 container itself and stays set after this call.
      pkcs8.setPassword(password);
      return pkcs8.getKey();
    } else {
      return null;
    }
  }

  /**
   * Retrieves the certificate chain ordered on input.
   *
   * @return read-only Vector of <code>X509</code> objects that this
   * object wraps, or null if nothing was read in.  This vector is in order,
   * with the bottom cert signed by the entry at (i+1) which is signed by the
   * entry at (i+2) etc.
   */
  public Vector getCertificateChain() {
    return orderedCertChain;
  }

  /**
   * Retrieves the bottom-most certificate in the chain, or null if no certs.
   *
   * @return read-only <code>X509</code> object that this object wraps,
   * or null if no certs
   */
  public X509 getBottomCert() {
    Vector cchain = getCertificateChain();
    // No chain (nothing read in yet) or an empty one, meaning no certs were read, gives null.
    if (cchain == null || cchain.size() == 0) {
      return null;
    }
    return (X509) cchain.firstElement();
  }

  /*****************************************************************************
  ** Private, called automatically
  *****************************************************************************/
  // Wrapper to check for presence/validity of certs in a cert chain.  Order
  // them too so we can check validity quickly.
  //
  // This code ensures that there is at most one self-signed certificate and
  // that it is at the end of the chain.

  private void orderCertificateChain() throws InvalidInputException {
    // Make sure we only check once per input (each input resets
    // orderedCertChain to null).  Check and order in one go so caller of
    // getCertificateChain() does not wait.
    if (orderedCertChain != null) {
      return;
    }
    // Stick the certs in hashtables for easy retrieval.  Each cert can have
    // only one certificate signed by it (signer's distinguished name the same)
    // and can only have one signee (signee's distinguished name the same).
    Hashtable certsBySubjectDN = new Hashtable();
    Hashtable certsByIssuerDN = new Hashtable();
    int count = 0;
    // The final order
    Vector orderedCerts = new Vector();
    // Extra hashtable of certs in orderedCerts, to detect cycles
    Hashtable certsInCycleTest = new Hashtable();
    // Extract certs
    Vector safes = getAuthSafes();
    int safesLen = safes.size();
    for (int i = 0; i < safesLen; ++i) {
      PKCS12Safe currSafe = (PKCS12Safe) safes.elementAt(i);
      Vector bags = currSafe.getBags();
      int bagsLen = bags.size();
      for (int j = 0; j < bagsLen; ++j) {
        PKCS12Bag aBag = (PKCS12Bag) bags.elementAt(j);
        if (aBag instanceof PKCS12CertBag) {
          X509 candidate = ((PKCS12CertBag) aBag).getCert();
          // Is it a self-signed cert?  It anchors the chain and should be
          // unique.
          if (candidate.getIssuer().equals(candidate.getSubject())) {
            // Self-signed certs are kept out of both hashtables, so a signer lookup can never
            // return to the anchor.
            orderedCerts.addElement(candidate);
            certsInCycleTest.put(candidate, candidate);
          } else {
            // Not self-signed; only one signer, and only one signee
            Object prevCert = certsByIssuerDN.put(candidate.getIssuer(),
                                                  candidate);
            if (prevCert != null) {
              throw new InvalidInputException("Multiple certificates with same"
                                              + " issuer");
            }
            prevCert = certsBySubjectDN.put(candidate.getSubject(), candidate);
            if (prevCert != null) {
              throw new InvalidInputException("Multiple certificates with same"
                                              + " subject");
            }
          }
          // The count includes self-signed certs. It is compared against the final chain length
          // below.
          count++;
        }
      }
    }
    // Just grab any cert as the starting point if there is no self-signed
    // cert.
    if (orderedCerts.size() == 0  &&  certsByIssuerDN.size() > 0) {
      Enumeration iter = certsByIssuerDN.keys();
      X509 firstCert = (X509) certsByIssuerDN.get((X500Name) iter
                                                      .nextElement());
      if (firstCert != null) {
        orderedCerts.addElement(firstCert);
        certsInCycleTest.put(firstCert, firstCert);
      }
    } else if (orderedCerts.size() > 1) {
      throw new InvalidInputException("Certificate chain contains more"
                                      + " than 1 self-signed cert");
    }
    // Try to order the list.
    if (orderedCerts.size() == 1) {
      // For leaf A (issuer B), B (issuer C) and self-signed C: the start is C and no signer is
      // found. Signees are B and then A, each inserted at index 0, giving [A, B, C].
      X509 startCert = (X509) orderedCerts.elementAt(0);
      X509 foundSigner = (X509) certsBySubjectDN.get(startCert.getIssuer());
      X509 foundSignee = (X509) certsByIssuerDN.get(startCert.getSubject());
      while (foundSigner != null) {
        Object prevCert = certsInCycleTest.put(foundSigner, foundSigner);
        if (prevCert != null) {
          throw new InvalidInputException("Certificate chain contains a cycle");
        }
        orderedCerts.addElement(foundSigner);
        foundSigner = (X509) certsBySubjectDN.get(foundSigner.getIssuer());
      }
      while (foundSignee != null) {
        Object prevCert = certsInCycleTest.put(foundSignee, foundSignee);
        if (prevCert != null) {
          throw new InvalidInputException("Certificate chain contains a cycle");
        }
        orderedCerts.insertElementAt(foundSignee, 0);
        foundSignee = (X509) certsByIssuerDN.get(foundSignee.getSubject());
      }
      // Check if the number of ordered certs in the chain matches what we read
      // in; if not, some certs can't be ordered
      if (orderedCerts.size() != count) {
        throw new InvalidInputException("Certificate chain cannot be ordered");
      }
    }
    // When no certs were read this stores an empty vector, not null.
    orderedCertChain = orderedCerts;
  }
}
