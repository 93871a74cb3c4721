/*
 * Reads and writes public keys, private keys and key pairs in ASN.1 form, builds and checks
 * signatures, and tests symmetric keys for parity and for exact matches against fixed byte tables.
 * Key and signature classes are not named here: the OIDManager maps an algorithm OID and a
 * property name ("publicKey", "privateKey", "useSignature") to a class name, which is loaded by
 * reflection through its no-argument constructor and then given its key or algorithm data.
 * subjectPublicKeyInfo and privateKeyInfo write the layouts that inputSPKI and the last branch of
 * inputPrivateKey read back, and signASN1 writes the three-element sequence that verifySignedASN1
 * takes apart. Every method is static, and the class keeps no state beyond three constant tables.
 */
package com.ixvetro.utils;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.CBCAlgorithmIdentifier;
import com.ixvetro.crypto.DSA;
import com.ixvetro.crypto.DSAParams;
import com.ixvetro.crypto.DSAPrivateKey;
import com.ixvetro.crypto.DSAPublicKey;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RSAPrivateKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.SHA;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.crypto.SymmetricKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
* This is a collection of cryptography related utilities.
*/
public class CryptoUtils {

  /**
   * Each entry is parsed from hex once, when the class loads; isDesWeakKey reports a match only
   * when the key bytes equal an entry under Utils.areEqual.
   */
  private static final byte[][] desWeakKeys = new byte[][] { 
    Utils.fromHexString("0101010101010101"),
    Utils.fromHexString("1f1f1f1f0e0e0e0e"),
    Utils.fromHexString("e0e0e0e0f1f1f1f1"),
    Utils.fromHexString("fefefefefefefefe") };

  /**
   * Table searched entry by entry by isDesSemiWeakKey, with the same exact-equality test.
   */
  private static final byte[][] desSemiWeakKeys = new byte[][] {
    Utils.fromHexString("01fe01fe01fe01fe"),
    Utils.fromHexString("fe01fe01fe01fe01"),
    Utils.fromHexString("1fe01fe00ef10ef1"),
    Utils.fromHexString("e01fe01ff10ef10e"),
    Utils.fromHexString("01e001e001f101f1"),
    Utils.fromHexString("e001e001f101f101"),
    Utils.fromHexString("1ffe1ffe0efe0efe"),
    Utils.fromHexString("fe1ffe1ffe0efe0e"),
    Utils.fromHexString("011f011f010e010e"),
    Utils.fromHexString("1f011f010e010e01"),
    Utils.fromHexString("e0fee0fef1fef1fe"),
    Utils.fromHexString("fee0fee0fef1fef1") };

  /**
   * Table searched entry by entry by isDesPossiblyWeakKey; no other method reads it.
   */
  private static final byte[][] desPossiblyWeakKeys = new byte[][] {
    Utils.fromHexString("1f1f01010e0e0101"),
    Utils.fromHexString("e00101e0f10101f1"),
    Utils.fromHexString("011f1f01010e0e01"),
    Utils.fromHexString("fe1f01e0fe0e01f1"),
    Utils.fromHexString("1f01011f0e01010e"),
    Utils.fromHexString("fe011fe0fe010ef1"),
    Utils.fromHexString("01011f1f01010e0e"),
    Utils.fromHexString("e01f1fe0f10e0ef1"),
    Utils.fromHexString("e0e00101f1f10101"),
    Utils.fromHexString("fe0101fefe0101fe"),
    Utils.fromHexString("fefe0101fefe0101"),
    Utils.fromHexString("e01f01fef10e01fe"),
    Utils.fromHexString("fee01f01fef10e01"),
    Utils.fromHexString("e0011ffef1010efe"),
    Utils.fromHexString("e0fe1f01f1fe0e01"),
    Utils.fromHexString("fe1f1ffefe0e0efe"),
    Utils.fromHexString("fee0011ffef1010e"),
    Utils.fromHexString("1ffe01e00efe01f1"), 
    Utils.fromHexString("e0fe011ff1fe010e"),
    Utils.fromHexString("01fe1fe001fe0ef1"),
    Utils.fromHexString("e0e01f1ff1f10e0e"),
    Utils.fromHexString("1fe001fe0ef101fe"),
    Utils.fromHexString("fefe1f1ffefe0e0e"),
    Utils.fromHexString("01e01ffe01f10efe"),
    Utils.fromHexString("fe1fe001fe0ef101"),
    Utils.fromHexString("0101e0e00101f1f1"),
    Utils.fromHexString("e01ffe01f10efe01"),
    Utils.fromHexString("1f1fe0e00e0ef1f1"),
    Utils.fromHexString("fe01e01ffe01f10e"),
    Utils.fromHexString("1f0efee00e01fef1"),
    Utils.fromHexString("e001fe1ff101fe0e"),
    Utils.fromHexString("011ffee0010efef1"),
    Utils.fromHexString("01e0e00101f1f101"),
    Utils.fromHexString("1f01e0fe0e01f1fe"),
    Utils.fromHexString("1ffee0010efef001"),
    Utils.fromHexString("011fe0fe010ef1fe"),
    Utils.fromHexString("1fe0fe010ef1fe01"),
    Utils.fromHexString("0101fefe0101fefe"),
    Utils.fromHexString("01fefe0101fefe01"),
    Utils.fromHexString("1f1ffefe0e0efefe"),
    Utils.fromHexString("1fe0e01f0ef1f10e"),
    Utils.fromHexString("fefee0e0fefef1f1"),
    Utils.fromHexString("01fee01f01fef10e"),
    Utils.fromHexString("e0fefee0f1fefef1"),
    Utils.fromHexString("01e0fe1f01f1fe0e"),
    Utils.fromHexString("fee0e0fefef1f1fe"),
    Utils.fromHexString("1ffefe1f0efefe0e"),
    Utils.fromHexString("e0e0fefef1f1fefe") };


  /**
   * Wraps the bytes in a stream and parses them with the stream overload.
   */
  public static PublicKey inputSPKI(byte []b) throws IOException {
    return inputSPKI(new UnsyncByteArrayInputStream(b));
  }

  /**
   * Parses a sequence of an algorithm identifier followed by a BIT STRING, the layout
   * subjectPublicKeyInfo writes.
   */
  public static PublicKey inputSPKI(InputStream is) throws IOException {
    ASN1SequenceInputStream asn1s = new ASN1SequenceInputStream(is);
    // The identifier has to be consumed first, because the sequence stream yields its elements in
    // order and the bit string comes after it.
    AlgorithmIdentifier algID = new AlgorithmIdentifier(asn1s);
    
    // A null lookup means the OID has no public key class mapped, which is reported as an
    // IOException rather than a null result.
    String pubKeyClass = 
      OIDManager.getOIDManager().getProperty(algID.getOID(), "publicKey");
    if (pubKeyClass == null)
      throw new IOException("Unrecognized algorithm identifier.");

    PublicKey key = null;
    try {
      // Each reflection failure is rethrown as an IOException, so callers handle just one
      // exception type for bad input.
      key = (PublicKey) Class.forName(pubKeyClass).newInstance();
    } catch (IllegalAccessException e) {
      throw new IOException("Unable to instantiate " + pubKeyClass + ":" +
                            e.toString());
    } catch (InstantiationException e) {
      throw new IOException("Unable to instantiate " + pubKeyClass + ":" +
                            e.toString());
    } catch (ClassNotFoundException e) {
      throw new IOException("Class " + pubKeyClass + " not found.");
    } catch (ClassCastException e) {
      throw new IOException("Class does not implement PublicKey.");
    }

    // The BIT STRING value holds a second ASN.1 encoding; exactly one object is parsed from it and
    // becomes the key contents.
    byte []bs = ASN1BitString.inputValue(asn1s);
    UnsyncByteArrayInputStream bais = new UnsyncByteArrayInputStream(bs);
    ASN1Object contents = ASN1Utils.inputASN1Object(bais);

    try {
      // The key receives both the identifier and the contents, so parameters carried in the
      // identifier are available to it.
      key.initialize(algID, contents);
    } catch (AlgorithmIdentifierException e) {
      throw new IOException(e.toString());
    }

    return key;
  }

  /**
   * Encodes the given sequence with Utils.toBytes and parses it again through the stream overload.
   */
  public static PublicKey inputSPKI(ASN1Sequence spki) throws IOException {
    UnsyncByteArrayInputStream bais = new UnsyncByteArrayInputStream(Utils.toBytes(spki));
    return inputSPKI(bais);
  }

  /**
   * Opens the file and hands the stream to the stream overload.
   */
  public static PrivateKey
  inputPrivateKey(File f) throws IOException {
    FileInputStream fis = new FileInputStream(f);
    return inputPrivateKey(fis);
  }

  /**
   * Accepts three layouts, told apart by element count: 9 for bare RSA, 5 for bare DSA, otherwise
   * an element-0, algorithm-identifier, key-data sequence.
   */
  public static PrivateKey
  inputPrivateKey(InputStream is) throws IOException {
    PrivateKey key = null;
    ASN1Sequence ps = new ASN1Sequence(is);
    // The version check runs before the layout is chosen, so all three forms must start with the
    // integer 0.
    ASN1Integer versionInt = (ASN1Integer)(ps.elementAt(0));
    if (!versionInt.equals(0))
      throw new VersionException(versionInt.getValue(), 0);

    ASN1Object contents = null;
    AlgorithmIdentifier algID = null;
    // bare RSA (9 fields) or DSA (5 fields) private key without an algorithm identifier
    if (ps.size() == 9) {
      algID = AlgID.rsaEncryption;
      contents = ps;
    }
    else if (ps.size() == 5) {
      // { 0, p, q, g, x }: the domain parameters go into the DSA key identifier, x is the contents
      algID = new AlgorithmIdentifier(DSA.dsaKeyOID, new DSAParams(((ASN1Integer) ps.elementAt(1)).getValue(),
          ((ASN1Integer) ps.elementAt(2)).getValue(), ((ASN1Integer) ps.elementAt(3)).getValue()));
      contents = ps.elementAt(4);
    }
    else {
      // Any size other than 9 or 5 is read as element 1 an algorithm identifier and element 2 the
      // key data.
      ASN1Sequence alg = (ASN1Sequence)(ps.elementAt(1));
      algID = new AlgorithmIdentifier(alg);
      ASN1Object obj = ps.elementAt(2);
      // An OCTET STRING is parsed as a nested encoding, which is what privateKeyInfo writes; a
      // SEQUENCE is used as it stands.
      if (obj instanceof ASN1OctetString) {
        byte []b = ((ASN1OctetString) obj).getValue();
        UnsyncByteArrayInputStream bais = new UnsyncByteArrayInputStream(b);
        contents = ASN1Utils.inputASN1Object(bais);
      }
      else if (obj instanceof ASN1Sequence) {
        contents = obj;
      }
      else
        throw new IOException("Invalid private key contents");
    }

    // The private key class comes from the OID, whichever of the three branches produced the
    // identifier.
    String privKeyClass =
      OIDManager.getOIDManager().getProperty(algID.getOID(), "privateKey");
    if (privKeyClass == null) throw
                                new IOException("Unrecognized algorithm identifier.");

    try {
      // initialize runs inside the same try, so an AlgorithmIdentifierException from it also
      // becomes an IOException.
      key = (PrivateKey) Class.forName(privKeyClass).newInstance();
      key.initialize(algID, contents);
    } catch (IllegalAccessException e) {
      throw new IOException("Unable to instantiate " + privKeyClass + ":" +
                            e.toString());
    } catch (InstantiationException e) {
      throw new IOException("Unable to instantiate " + privKeyClass + ":" +
                            e.toString());
    } catch (ClassNotFoundException e) {
      throw new IOException("Class " + privKeyClass + " not found.");
    } catch (ClassCastException e) {
      throw new IOException("Class does not implement PrivateKey.");
    } catch (AlgorithmIdentifierException e) {
      throw new IOException(e.toString());
    }

    return key;
  }

  /**
   * Reads a bare key pair whose element count selects RSA (9) or DSA (6); any other count throws
   * ASN1FormatException.
   */
  public static KeyPair
  inputKeyPair(InputStream is) throws IOException {

    ASN1Sequence seq = new ASN1Sequence(is);
    KeyPair kp = null;

    // For RSA the public key is derived from the private key, so only the private fields are
    // stored in the input.
    if (seq.size() == 9) {   //RSA
      RSAPrivateKey pkey = new RSAPrivateKey();
      try {
        pkey.initialize(AlgID.rsaEncryption, seq);
      } catch (AlgorithmIdentifierException e) {
        throw new IOException(e.toString());
      }

      kp = new KeyPair(pkey.getPublicKey(), pkey);
    }
    else if (seq.size() == 6) {  //DSA
      // The DSA layout is {0, p, q, g, y, x}; a first element other than 0 is rejected before any
      // other field is read.
      ASN1Integer n = (ASN1Integer)(seq.elementAt(0));
      if (n.getValue().intValue() != 0) 
        throw new ASN1FormatException("Invalid key pair format");

      BigInteger p = ((ASN1Integer)(seq.elementAt(1))).getValue();
      BigInteger q = ((ASN1Integer)(seq.elementAt(2))).getValue();
      BigInteger g = ((ASN1Integer)(seq.elementAt(3))).getValue();
      DSAParams dsaParams = new DSAParams(p, q, g);

      BigInteger y = ((ASN1Integer)(seq.elementAt(4))).getValue();
      DSAPublicKey pkey = new DSAPublicKey(y, dsaParams);

      // Both DSA keys share the single DSAParams object built from p, q and g.
      BigInteger x = ((ASN1Integer)(seq.elementAt(5))).getValue();
      DSAPrivateKey skey = new DSAPrivateKey(x, dsaParams);
      
      kp = new KeyPair(pkey, skey);
    }
    else
      throw new ASN1FormatException("Unknown key pair format");

    return kp;
  }

  /**
   * The ID is the SHA digest of the key contents in the byte form from Utils.toBytes, so keys with
   * equal contents get equal IDs whatever their algorithm identifier.
   */
  public static byte[] generateKeyID(PublicKey k) {
    SHA sha = new SHA();
    sha.update(Utils.toBytes(k.getContents()));
    sha.computeCurrent();
    return sha.digestBits;
  }

  /**
   * Rewrites the low bit of each byte so the byte has odd (parity 1) or even (parity 0) bit count;
   * it works on the array returned by getBytes and returns nothing.
   */
  public static void setKeyParity(SymmetricKey key, int parity) {
    if (parity != 1 && parity != 0)
      throw new IllegalArgumentException("Invalid parity argument");

    byte []bytes = key.getBytes();

    for (int i = 0; i < bytes.length; i++) {
      int b = bytes[i];
      // Bit 0 of each shifted value is one of bits 7..1 of the byte, so p&1 is the XOR of the
      // upper seven bits; sign extension of negative bytes only affects higher bits and is masked
      // off.
      int p = ((b>>7) ^ (b>>6) ^ (b>>5) ^ (b>>4) ^
          (b>>3) ^ (b>>2) ^ (b>>1));
      // Example with parity 1 and b = 0x02: p&1 = 1, so (0x02|1)^1 = 0x02, one set bit, odd; with
      // parity 0 the low bit is set to p&1, making the total even.
      if (parity == 1)
        bytes[i] = (byte)((b|1) ^ (p&1));
      else
        bytes[i] = (byte)((b&0xfe) ^ (p&1));
    }

  }

  /**
   * Returns true for an empty array; otherwise stops at the first byte whose bit count has the
   * wrong parity.
   */
  public static boolean checkKeyParity(SymmetricKey key, int parity)  {
    if (parity != 1 && parity != 0)
      throw new IllegalArgumentException("Invalid parity argument");

    byte []bytes = key.getBytes();

    for (int i = 0; i < bytes.length; i++) {
      int b = bytes[i];
      // Unlike setKeyParity, b itself is included, so p&1 is the XOR of all eight bits.
      int p = ((b>>7) ^ (b>>6) ^ (b>>5) ^ (b>>4) ^
          (b>>3) ^ (b>>2) ^ (b>>1) ^ b);
      if ((p&1) != parity)
        return false;
    }
    return true;
  }



  public static boolean isDesWeakKey(SymmetricKey key) {
    byte []b = key.getBytes();
    for (int i = 0; i < desWeakKeys.length; i++) 
      if (Utils.areEqual(desWeakKeys[i], b)) return true;
    return false;
  }

  public static boolean isDesSemiWeakKey(SymmetricKey key) {
    byte []b = key.getBytes();
    for (int i = 0; i < desSemiWeakKeys.length; i++) 
      if (Utils.areEqual(desSemiWeakKeys[i], b)) return true;
    return false;
  }

  public static boolean isDesPossiblyWeakKey(SymmetricKey key) {
    byte []b = key.getBytes();
    for (int i = 0; i < desPossiblyWeakKeys.length; i++) 
      if (Utils.areEqual(desPossiblyWeakKeys[i], b)) return true;
    return false;
  }

  /**
   * Builds {algorithm identifier, BIT STRING of the encoded contents}, the layout inputSPKI reads.
   */
  public static ASN1Sequence subjectPublicKeyInfo(PublicKey pubkey) {
    ASN1Sequence spki = new ASN1Sequence();
    spki.addElement(pubkey.getAlgID());
    spki.addElement(new ASN1BitString(Utils.toBytes(pubkey.getContents())));

    return spki;
  }

  /**
   * Builds {0, algorithm identifier, OCTET STRING of the encoded contents}, which inputPrivateKey
   * reads through its identifier branch.
   */
  public static ASN1Sequence privateKeyInfo(PrivateKey privkey) {
    ASN1Sequence pki = new ASN1Sequence();
    pki.addElement(new ASN1Integer(0L));
    pki.addElement(privkey.getAlgID());
    pki.addElement(new ASN1OctetString(Utils.toBytes(privkey.getContents())));
    return pki;
  }

  /**
   * Builds an identifier sequence holding the OID plus a NULL parameter.
   */
  public static ASN1Sequence makeAlgID(ASN1ObjectID oid) {
    ASN1Sequence algID = new ASN1Sequence();
    algID.addElement(oid);
    // For the DSA signature OID the NULL is left out, giving a one-element sequence.
    if (!oid.equals(DSA.dsaSigOID))
      algID.addElement(new ASN1Null());
    return algID;
  }

  /**
   * Returns the identifier of the signature class chosen for the key, converted to a plain
   * ASN1Sequence.
   */
  public static ASN1Sequence
  signatureAlgID(PrivateKey key) throws IOException {
    AlgorithmIdentifier algid = null;
    try {
      Signature sig = Signature.getInstance(key);
      algid = sig.getAlgID();
    } catch (SignatureException e) {
      throw new IOException(e.toString());
    }

    // The buffer is sized from algid.length(); the encoding is then parsed again to produce an
    // ASN1Sequence.
    FixedByteArrayOutputStream faos = 
      new FixedByteArrayOutputStream(algid.length());
    algid.output(faos);

    UnsyncByteArrayInputStream bais = 
      new UnsyncByteArrayInputStream(faos.getBytes());

    return new ASN1Sequence(bais);
  }

  /**
   * Looks up the key's OID under "useSignature", instantiates that class and installs the private
   * key; every failure, including a key the class rejects, becomes a SignatureException.
   */
  public static Signature
  makeSignature(PrivateKey key) throws SignatureException {
    Signature sig = null;

    OIDManager mgr = OIDManager.getOIDManager();
    String sigclass = 
      mgr.getProperty(key.getAlgID().getOID(), "useSignature");
    if (sigclass == null)
      throw new SignatureException("Can not find a signature algorithm for this key.");
    try {
      sig = (Signature) Class.forName(sigclass).newInstance();
      sig.setPrivateKey(key);
    } catch (IllegalAccessException e) {
      throw new SignatureException("Unable to instantiate " + sigclass + ":" + e.toString());
    } catch (InstantiationException e) {
      throw new SignatureException("Unable to instantiate " + sigclass + ":" + e.toString());
    } catch (ClassNotFoundException e) {
      throw new SignatureException(e.toString());
    } catch (ClassCastException e) {
      throw new SignatureException(e.toString());
    } catch (InvalidKeyException e) {
      throw new SignatureException(e.toString());
    }
    return sig;
  }

  /**
   * Same lookup as the private-key overload, but installs a public key and reports failures as
   * AuthenticationException.
   */
  public static Signature
  makeSignature(PublicKey key) throws AuthenticationException {
    Signature sig = null;

    OIDManager mgr = OIDManager.getOIDManager();
    String sigclass = 
      mgr.getProperty(key.getAlgID().getOID(), "useSignature");
    if (sigclass == null)
      throw new AuthenticationException("Can not find a signature algorithm for this key.");
    try {
      sig = (Signature) Class.forName(sigclass).newInstance();
      sig.setPublicKey(key);
    } catch (IllegalAccessException e) {
      throw new AuthenticationException("Unable to instantiate " + sigclass + ":" +e.toString());
    } catch (InstantiationException e) {
      throw new AuthenticationException("Unable to instantiate " + sigclass + ":" +e.toString());
    } catch (ClassNotFoundException e) {
      throw new AuthenticationException(e.toString());
    } catch (ClassCastException e) {
      throw new AuthenticationException(e.toString());
    } catch (InvalidKeyException e) {
      throw new AuthenticationException(e.toString());
    }
    return sig;
  }

  /**
   * Uses the default random source from RandomBitsSource.
   */
  public static byte[] sign(byte[] data, PrivateKey key) 
  throws SignatureException {
    return sign(data, key, RandomBitsSource.getDefault());
  }

  public static byte[] sign(byte []data, PrivateKey key, 
                            RandomBitsSource rbs)	
  throws SignatureException {
      // The Signature is chosen by the key's "useSignature" mapping and holds the key; then the
      // document and random source are set before signing.
      Signature sig = Signature.getInstance(key);
      sig.setDocument(data);
      sig.setRandomBitsSource(rbs);
      sig.sign();
      return sig.getSigBytes();
  }

  public static ASN1Sequence signASN1(ASN1Object asn, PrivateKey key)
  throws SignatureException {
    return signASN1(asn, key, RandomBitsSource.getDefault());
  }

  /**
   * Signs the byte encoding of asn and returns {asn, signature identifier, BIT STRING of the
   * signature}, the layout verifySignedASN1 expects.
   */
  public static ASN1Sequence signASN1(ASN1Object asn, PrivateKey key, 
                                      RandomBitsSource rbs)
  throws SignatureException {

    Signature sig = Signature.getInstance(key);
    byte []data = Utils.toBytes(asn);
    sig.setDocument(data);
    sig.setRandomBitsSource(rbs);
    // The identifier is taken from the same Signature that produces the bits, so the output names
    // the algorithm actually used.
    AlgorithmIdentifier alg = sig.getAlgID();
    byte []bits = sig.sign();

    ASN1Sequence seq = new ASN1Sequence();
    seq.addElement(asn);
    seq.addElement(alg);
    seq.addElement(new ASN1BitString(bits));

    return seq;
  }

  /**
   * Returns the result of verify for data against bits, using the signature class chosen for the
   * public key.
   */
  public static boolean verifySignature(PublicKey key, byte []data,
                                        byte []bits)
  throws AuthenticationException {
    Signature sig = Signature.getInstance(key);
    sig.setDocument(data);
    sig.setSigBytes(bits);
    return sig.verify();
  }

  /**
   * Re-encodes element 0 as the signed document and takes the signature algorithm from element 1
   * rather than from the key.
   */
  public static boolean verifySignedASN1(ASN1Sequence seq, 
                                         PublicKey key) {
    try {    
      byte []doc = Utils.toBytes(seq.elementAt(0));
      byte []bits = ((ASN1BitString) seq.elementAt(2)).getValue();
      AlgorithmIdentifier algID = 
        new AlgorithmIdentifier(Utils.toStream(seq.elementAt(1)));

      // The key is set after the Signature is chosen, so a key not suited to that algorithm
      // surfaces as InvalidKeyException and yields false.
      Signature sig = Signature.getInstance(algID);
      sig.setPublicKey(key);
      sig.setDocument(doc); 
      sig.setSigBytes(bits);
      return sig.verify();
    } catch (AlgorithmIdentifierException e) {
      return false;
    } catch (AuthenticationException e) {
      return false;
    } catch (InvalidKeyException e) {
      return false;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Returns the IV directly when the identifier is already a CBCAlgorithmIdentifier.
   */
  public static byte[] getIV(AlgorithmIdentifier ai) 
  throws AlgorithmIdentifierException {

    if (ai instanceof CBCAlgorithmIdentifier) {
      CBCAlgorithmIdentifier cbc_ai = (CBCAlgorithmIdentifier) ai;
      return cbc_ai.getIV();
    }

    // Otherwise a CBC identifier is rebuilt from the OID and parameters, and that constructor's
    // AlgorithmIdentifierException reaches the caller.
    CBCAlgorithmIdentifier cbc_ai = 
      new CBCAlgorithmIdentifier(ai.getOID(), ai.getParameters());
    return cbc_ai.getIV();

  }


}
