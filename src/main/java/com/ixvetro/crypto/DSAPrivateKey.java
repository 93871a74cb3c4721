package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Representation of a DSA private key.  It is the counterpart to the
 * DSAPublicKey object.
 */

public class DSAPrivateKey implements PrivateKey, ASN1Object, Externalizable {
    /**
     * Every constructor sets this to the DSA key OID before any parsing; initialize then replaces
     * it with the OID from the encoded identifier.
     */
    private ASN1ObjectID algOID;
    private DSAParams params;
    private BigInteger x;

    /**
     * Cached PKCS#8 encoding built by outputASN1. setKeyAlgOID and erase clear it so that the next
     * output is rebuilt.
     */
    private ASN1Sequence contents;

    public DSAPrivateKey() {
      algOID = DSA.dsaKeyOID;
    }

    /**
     * Creates a key from the value x and the domain parameters.
     */
    public DSAPrivateKey(BigInteger x, DSAParams params) {
      this.algOID = DSA.dsaKeyOID;
      this.x = x;
      this.params = params;
    }
  
    public DSAPrivateKey(InputStream is) throws IOException {
      this.algOID = DSA.dsaKeyOID;
      input(is);
    }
  
    public DSAPrivateKey(File file) throws IOException {
      this.algOID = DSA.dsaKeyOID;
      input(new FileInputStream(file));
    }

    public DSAPrivateKey(byte[] b) throws IOException {
      this.algOID = DSA.dsaKeyOID;
      input(new UnsyncByteArrayInputStream(b));
    }

    /**
     * Assumes that this is a <b>value</b> - a next-level sequence without any
     * tags.
     */
    public DSAPrivateKey(ASN1Sequence key) throws IOException {
      this.algOID = DSA.dsaKeyOID;
      input(key);
    }

    /**
     * Initializes the private key.  It is given the algorithm identifier used
     * to identify the key type, parameters, etc.  It is also given the encoded
     * contents of the private key, as a generic ASN1 object.
     *
     * If the identifier is the old DSA OID, or dsaWithSHA1 with a five-element
     * contents sequence, and it carries no usable domain parameters, the
     * contents are read as a sequence holding the domain parameters followed
     * by x.  Otherwise the domain parameters must come from the identifier and
     * the contents must be the integer x.
     */
    public void initialize(AlgorithmIdentifier algID, ASN1Object key)
		   throws AlgorithmIdentifierException, InvalidInputException {
      algOID = algID.getOID();
      try {
        ASN1Object p = algID.getParameters();
        if (p instanceof DSAParams) {
          params = (DSAParams) p;
        } 
        else {
          params = new DSAParams((ASN1Sequence) algID.getParameters());
        }
      } 
      catch (IOException e) {
        // An identifier with no parameters, or with parameters that are not a sequence, leaves
        // params null. The check below then decides whether the contents can supply them.
        params = null;
      } 
      catch (ClassCastException e) {
        params = null;
      }
  
      // The size is checked only for dsaWithSHA1, so for the old DSA OID the contents are never
      // required to have exactly five elements; dsaWithSHA1 contents that are the integer x go on
      // to the branch below.
      if ((algOID.equals(AlgID.dsaOld.getOID()) ||
          (algOID.equals(AlgID.dsaWithSHA1.getOID()) && key instanceof ASN1Sequence &&
           (((ASN1Sequence) key).size() == 5))) && params == null) {
        // the contents carry the domain parameters followed by x
        ASN1Sequence contents = (ASN1Sequence) key;
        try {
          // Elements 0 to 2 become the domain parameters and element 3 is x. Any fifth element is
          // not read.
          params = new DSAParams(((ASN1Integer) contents.elementAt(0)).getValue(), ((ASN1Integer) contents.elementAt(1)).getValue(), ((ASN1Integer) contents.elementAt(2)).getValue());
          x = ((ASN1Integer) contents.elementAt(3)).getValue();
        } 
        catch (ArrayIndexOutOfBoundsException e) {
          // A sequence shorter than four elements, or one holding a non-integer, is reported as an
          // identifier error rather than an input error.
          throw new AlgorithmIdentifierException("CDSA contents invalid.");
        } 
        catch (ClassCastException e) {
        throw new AlgorithmIdentifierException("CDSA contents invalid.");
        }
      } 
      else {
        // For every other identifier the parameters must come from the algorithm identifier
        // itself.
        if (params == null) {
          throw new AlgorithmIdentifierException("DSA parameters missing.");
        }
        try {
          x = ((ASN1Integer) key).getValue();
        } catch (ClassCastException e) {
          throw new InvalidInputException("Contents invalid.");
        }
      }
      key = null;
    }

    /**
     * Returns the algorithm identifier for this key.
     */
    public AlgorithmIdentifier getAlgID() {
      // A new identifier is built on each call from the current OID and parameters.
      return new AlgorithmIdentifier(algOID, params);
    }

    /**
     * The contents of a private key vary depending on the encoding scheme.  For
     * DSA private keys, this will be an ASN1Integer.
     */
    public ASN1Object getContents() {
      return new ASN1Integer(x);
    }

    /**
     * Returns the value x of this DSA private key.
     */
    public BigInteger getX() {
      return x;
    }

    /**
     * Returns the domain parameters for this DSA private key.
     */
    public DSAParams getParams() {
      return params;
    }

    public void input(InputStream is) throws IOException {
      ASN1ConstructedInputStream seq = new ASN1SequenceInputStream(is);
      ASN1Integer version = new ASN1Integer(seq);
      // Only version 0 is accepted; outputASN1 writes the same value.
      if (!version.equals(0)) {
        throw new VersionException(version.getValue(), 0);
      }
      AlgorithmIdentifier algID = new AlgorithmIdentifier(seq);
      ASN1Object contents = null;
      ASN1Object o = ASN1Utils.inputASN1Object(seq);
      // The key is normally an OCTET STRING wrapping the encoded key, which is decoded from its
      // bytes. A bare sequence is also accepted as is.
      if (o instanceof ASN1OctetString)
        contents = ASN1Utils.inputASN1Object(
				       new UnsyncByteArrayInputStream(
					((ASN1OctetString) o).getValue()));
      else if (o instanceof ASN1Sequence)
        contents = o;
      else
        throw new IOException("Invalid private key contents");
      // A trailing element, such as an attribute set, is read and discarded so that terminate
      // finds the end of the outer sequence.
      if (seq.hasMoreData()) {
        new ASN1GenericConstructed(seq); // Just ignore any extra attributes
      }
      seq.terminate();
      try {
        initialize(algID, contents);
      } catch (AlgorithmIdentifierException e) {
        // Identifier errors are rethrown as IOException to fit this method's signature.
        throw new IOException(e.toString());
      }
    }

    public void input(ASN1Sequence key) throws IOException {
      // The sequence is re-encoded and parsed as a complete PKCS#8 structure, so it must include
      // the version and algorithm identifier.
      input(Utils.toStream(key));
    }

    public String getFormat() {
      return "PKCS#8";
    }

    public String getAlgorithm() {
      return "DSA";
    }

    public byte[] getEncoded() {
      return Utils.toBytes(this);
    }

    /**
     * Reports the size of the prime p, or 0 when no parameters are set.
     */
    public int getBitLength() {
      if (params != null && params.getP() != null) {
        return params.getP().bitLength();
      }
      return 0;
    }

    public String toString() {
      // x is secret and is not shown.
      return new StringBuffer("params = {").
        append(params).append("}").toString();
    }

    public ASN1ObjectID getKeyAlgOID() {
      return algOID;
    }

    /**
     * Changes the algorithm OID.
     */

    public void setKeyAlgOID(ASN1ObjectID oid) {
      // The cached encoding holds the old OID, so it is dropped.
      algOID = oid;
      contents = null;
    }

    /**
     * Drops the references to the key material.
     */
    public void erase() {
      // Only the references are cleared. The key reads as empty afterwards, and the next output
      // encodes null fields.
      params = null;
      x = null;
      contents = null;
    }

    public void finalize() {
      erase();
    }
  
    /**
     * This returns a clone of the key.
     *
     */
  
    public Object clone() {
      // Each field is copied by encoding and re-parsing it, so the clone shares no ASN.1 objects
      // with this key. An encoding failure surfaces as StreamableOutputException.
      DSAPrivateKey b = new DSAPrivateKey();
      try {
        if (algOID != null) {
          b.algOID = new ASN1ObjectID(Utils.toStream(algOID));
        }
      } 
      catch (IOException e) {
        throw new StreamableOutputException("Error writing algorithm identifier to stream");
      }
      try {
        if (contents != null) {
          b.contents = new ASN1Sequence(Utils.toStream(contents));
        }
      } 
      catch (IOException e) {
        throw new StreamableOutputException("Error writing key contents to stream");
      }
      try {
        if (params != null) {
          b.params = new DSAParams(Utils.toStream(params));
        }
      } 
      catch (IOException e) {
        throw new StreamableOutputException("Error writing key DSA parameters to stream");
      }
      if (x != null) {
        // Rebuilding from the two's-complement bytes gives a BigInteger equal to x.
        b.x = new BigInteger(x.toByteArray());
      }
      return b;
    }

    public void output(OutputStream os) throws IOException {
      outputASN1().output(os);
    }

    public ASN1Sequence outputASN1() {
      // Once built, the same sequence object is returned on every call. Changes made later to x or
      // params through other paths are not reflected until the cache is cleared.
      if (contents != null) {
        return contents;
      }
      ASN1Sequence seq = new ASN1Sequence();
      // Version 0, matching the check in input.
      seq.addElement(new ASN1Integer(0L));
      ASN1Sequence algIDSeq = new ASN1Sequence();
      algIDSeq.addElement(algOID);
      algIDSeq.addElement(params);
      seq.addElement(algIDSeq);
      // x is written as a DER INTEGER inside an OCTET STRING, which is the first form input
      // accepts.
      seq.addElement(new ASN1OctetString(Utils.toBytes(new ASN1Integer(x))));
      contents = seq;
      return seq;
    }

    public int length() {
      return outputASN1().length();
    }

    public void writeExternal(ObjectOutput os) throws IOException {
      // The whole key is stored as one byte array holding its PKCS#8 encoding. readExternal parses
      // it back with input.
      byte[] b = Utils.toBytes(this);
      os.writeObject(b);
    }
    public void readExternal(ObjectInput is)
		throws IOException, ClassNotFoundException {
      byte[] b;
      try {
        // A serialized object that is not a byte array is rejected as invalid input.
        b = (byte[]) is.readObject();
      } 
      catch (ClassCastException e) {
        throw new InvalidInputException(e);
      }
      InputStream s = new UnsyncByteArrayInputStream(b);
      input(s);
    }

}
