/*
 * Builds, signs, encodes and parses a certification request. A request is either assembled from a
 * subject, a key pair and optional attributes and then signed over the DER of a lazily built
 * certReqInfo, or decoded by input, which parses the outer SEQUENCE, reparses the info block and
 * checks the signature. Three caches form a chain: certReqInfo, sigBytes and the outer contents.
 * Every setter that changes signed data calls resetAll, so the next output rebuilds the info block
 * and signs again, while sign itself drops only the outer encoding. Extensions are stored as an
 * extensionRequest attribute and decoded afresh on each access.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Tag;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.OutputGenerationException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
   Certificate Request:


   CertificationRequest ::= SEQUENCE {
                         certificationRequestInfo
                                 CertificationRequestInfo,
                         signatureAlgorithm
                                 AlgorithmIdentifier{{ SignatureAlgorithms }},
                         signature
                                 BIT STRING
                        }

   CertificationRequestInfo ::= SEQUENCE {
                        version       INTEGER { v1(0) } (v1,...),
                        subject       Name,
                        subjectPKInfo SubjectPublicKeyInfo{{ PKInfoAlgorithms }},
                        attributes    [0] IMPLICIT Attributes{{ CRIAttributes }}
                  }

                 -- version must be v1 (0) --

          The basic certification request simply contains a subject name, public
          key, and attributes.  It can be extended with pkcs9 attributes.
 */
public class CertificateRequest implements ASN1Object {
  private X500Name subject;
  private PublicKey pubKey;
  private AttributeSet attributes;
  /**
   * Encoded CertificationRequestInfo, either built by getCertReqInfo or taken as decoded by input;
   * it is signed and verified through its DER bytes.
   */
  private ASN1Sequence certReqInfo;
  /**
   * Read only by sign; input does not set it, so changing a decoded request through a setter needs
   * a private key, since output then signs again.
   */
  private PrivateKey privKey;
  private AlgorithmIdentifier sigAlgID;
  /**
   * Cached signature; null means the next getSigBytes or output signs first.
   */
  private byte[] sigBytes;
  private boolean useWrongFormat; // omits the empty attributes field when set

  /**
   * Outer SEQUENCE cache, cleared by reset so it is rebuilt around new signature bytes.
   */
  private ASN1Sequence contents = null;

  public CertificateRequest() {
  }

  public CertificateRequest(X500Name subject, KeyPair keys) {
    this(subject, keys, false);
  }

  public CertificateRequest(X500Name subject, KeyPair keys, boolean useWrongFormat) {
    this.subject = subject;
    this.pubKey = keys.getPublic();
    this.privKey = keys.getPrivate();
    this.useWrongFormat = useWrongFormat;
  }

  public CertificateRequest(InputStream in)
    throws IOException {
    input(in);
  }

  public CertificateRequest(byte[] encoding)
    throws IOException {
    this(new UnsyncByteArrayInputStream(encoding));
  }

  public void sign()
    throws SignatureException {
    sign(RandomBitsSource.getDefault());
  }

  public void sign(RandomBitsSource rand)
    throws SignatureException {
    // Builds the info block first so certReqInfo is non-null before it is serialized for signing.
    getCertReqInfo();
    try {
      Signature s = Signature.getInstance(privKey);

      // A preset algorithm identifier overrides the signer's default; otherwise the default is
      // recorded so the encoded request names the algorithm actually used.
      if (sigAlgID != null) {
        s.setAlgID(sigAlgID);
      }
      else {
        sigAlgID = s.getAlgID();
      }
      s.setRandomBitsSource(rand);
      s.setDocument(Utils.toBytes(certReqInfo));
      sigBytes = s.sign();
    }
    catch (AlgorithmIdentifierException e) {
      throw new SignatureException(e.toString());
    }
    // Only the outer encoding is dropped; certReqInfo stays because the new signature was computed
    // over it.
    reset();
  }

  public byte[] getSigBytes()
    throws SignatureException {
    if (sigBytes == null) {
      sign();
    }
    return sigBytes;
  }

  private ASN1Sequence getCertReqInfo() {
    if (certReqInfo == null) {
      certReqInfo = new ASN1Sequence();
      // The version is always 0, the only value input accepts.
      certReqInfo.addElement(new ASN1Integer(0L));
      certReqInfo.addElement(subject);
      certReqInfo.addElement(CryptoUtils.subjectPublicKeyInfo(pubKey));
      if (attributes != null) {
        // Attributes go under context tag 0 as a constructed element holding the set's members.
        certReqInfo.addElement(new ASN1GenericConstructed(attributes.toASN1Set().elements(), 0));
      }
      // without attributes, send a zero-length tagged field unless
      // the wrong format is requested
      else if (!useWrongFormat) {
        certReqInfo.addElement(new ASN1GenericConstructed(new Vector(), 0));
      }
    }
    return certReqInfo;
  }

  public void input(InputStream in)
    throws IOException {
    // Clears the three caches first so none of them outlives the request being read.
    resetAll();
    ASN1ConstructedInputStream der = new ASN1SequenceInputStream(in);
    // Keeps the info block as a whole SEQUENCE so its bytes can be both reparsed and verified.
    certReqInfo = new ASN1Sequence(der);
    sigAlgID = new AlgorithmIdentifier(der);
    sigBytes = ASN1BitString.inputValue(der);
    der.terminate();

    // A second pass over the info block's own encoding extracts the version, subject, key and
    // attributes.
    der = new ASN1SequenceInputStream(Utils.toStream(certReqInfo));
    int version = ASN1Integer.inputValue(der).intValue();
    if (version != 0) {
      throw new ASN1FormatException("Expected version 0, got " + version);
    }
    subject = new X500Name(der);
    pubKey = CryptoUtils.inputSPKI(der);
    if (der.hasMoreData()) {
      // Attributes must carry context tag 0; the tag is rewritten to SET so AttributeSet can parse
      // them as a universal set.
      if (der.getCurrentTag() != 0) {
        throw new ASN1FormatException("Expected tag 0, got " + der.getCurrentTag());
      }
      der.setCurrentTag(ASN1Tag.SET);
      attributes = new AttributeSet(der);
    }
    der.terminate();

    try {
      // Algorithm and key errors during the check come out of input as IOException, and so does
      // a signature that does not verify.
      if (!verifySignature()) {
        throw new IOException("Invalid signature");
      }
    }
    catch (AuthenticationException e) {
      throw new IOException(e.toString());
    }
  }

  public boolean verifySignature()
    throws AuthenticationException {
    Signature s;
    try {
      // The algorithm comes from the decoded or signing identifier and the key from pubKey;
      // algorithm and key errors are rethrown as AuthenticationException.
      s = Signature.getInstance(sigAlgID);
      s.setPublicKey(pubKey);
      s.setDocument(Utils.toBytes(certReqInfo));
      s.setSigBytes(sigBytes);
      return s.verify();
    }
    catch (AlgorithmIdentifierException e) {
      throw new AuthenticationException(e.toString());
    }
    catch (InvalidKeyException e) {
      throw new AuthenticationException(e.toString());
    }
  }

  public void output(OutputStream out)
    throws IOException {
    try {
      toASN1Sequence().output(out);
    }
    catch (SignatureException e) {
      // within output, cant handle exception thrown by sign
      throw new OutputGenerationException(e.toString());
    }
  }

  public int length() {
    // A signing failure is reported as a zero length rather than as an exception.
    try {
      return toASN1Sequence().length();
    }
    catch (SignatureException e) {
      return 0;
    }
  }

  ASN1Sequence toASN1Sequence()
    throws SignatureException {
    if (contents == null) {
      // Signs first when no signature is cached, so the first output or length call on a built
      // request triggers signing.
      getSigBytes();

      ASN1Sequence der = new ASN1Sequence();
      der.addElement(certReqInfo);
      der.addElement(sigAlgID);
      der.addElement(new ASN1BitString(sigBytes));

      contents = der;
    }
    return contents;
  }

  private void reset() {
    contents = null;
  }

  private void resetAll() {
    reset();
    certReqInfo = null;
    sigBytes = null;
  }

  public void setSubject(X500Name subject) {
    this.subject = subject;
    resetAll();
  }
  public X500Name getSubject() {
    return subject;
  }
  public void setPublicKey(PublicKey pubKey) {
    this.pubKey = pubKey;
    resetAll();
  }
  public PublicKey getPublicKey() {
    return pubKey;
  }
  public void setPrivateKey(PrivateKey privKey) {
    setPrivateKey(privKey, null);
  }
  public void setPrivateKey(PrivateKey privKey, AlgorithmIdentifier sigAlgID) {
    this.privKey = privKey;
    // Passing null clears any preset algorithm, letting sign take the key's default.
    setSigAlgID(sigAlgID);
  }
  public void setSigAlgID(AlgorithmIdentifier sigAlgID) {
    this.sigAlgID = sigAlgID;
    resetAll();
  }
  public Attribute addAttribute(ASN1ObjectID oid, ASN1Object value) {
    return addAttribute(new Attribute(oid, value));
  }
  public Attribute addAttribute(Attribute att) {
    // Adding an attribute changes the signed info block, so the caches are cleared first.
    resetAll();
    if (attributes == null) attributes = new AttributeSet();
    return attributes.addAttribute(att);
  }
  public Attribute getAttribute(ASN1ObjectID oid) {
    return (attributes != null ? attributes.getAttribute(oid) : null);
  }
  public AttributeSet getAttributes() {
    return attributes;
  }

  public X509Extension addExtension(X509Extension ext) {
    // getExtensions returns a freshly decoded set, so changes reach the request only through
    // setExtensions below.
    X509ExtensionSet ext_set = getExtensions();
    if (ext_set == null) ext_set = new X509ExtensionSet();
    // Looked up before adding so the caller gets the extension of the same type that was present
    // before the add, or null.
    X509Extension prev_e = ext_set.getExtension(ext.getType());
    ext_set.addExtension(ext);
    setExtensions(ext_set);
    return prev_e;
  }

  public X509ExtensionSet setExtensions(X509ExtensionSet extensions) {
    // Stores the set as the extensionRequest attribute; if addAttribute returns an attribute, its
    // first value is decoded as the previous set.
    Attribute prev_att = addAttribute(PKIX.extensionRequest, extensions);
    if (prev_att != null) {
      try {
        return new X509ExtensionSet(Utils.toStream((ASN1Object)prev_att.getValues().elementAt(0)));
      }
      catch (IOException e) {
        // A decoding failure here surfaces as an unchecked RuntimeException, since the method
        // declares no checked exceptions.
        throw new RuntimeException(e.toString());
      }
    }
    return null;
  }

  public X509ExtensionSet getExtensions() {
    Attribute att = getAttribute(PKIX.extensionRequest);
    if (att != null) {
      try {
        // Only the attribute's first value is read as the extension set.
        return new X509ExtensionSet(Utils.toStream((ASN1Object)att.getValues().elementAt(0)));
      }
      catch (IOException e) {
        throw new RuntimeException(e.toString());
      }
    }
    return null;
  }

  public void setUseWrongFormat(boolean useIt) {
    // This changes whether an empty attributes field is written, so the info block and signature
    // must be rebuilt.
    this.useWrongFormat = useIt;
    resetAll();
  }
  public boolean getUseWrongFormat() {
    return useWrongFormat;
  }

  public String toString() {
    return "subject = " + subject + ", pubKey = " + pubKey;
  }
}
