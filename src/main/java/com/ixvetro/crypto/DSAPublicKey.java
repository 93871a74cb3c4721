package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Representation of a DSA public key.  It is the counterpart of the
 * DSAPrivateKey object.
 */

public class DSAPublicKey implements PublicKey, ASN1Object, Externalizable {
    private ASN1ObjectID algOID;
    private DSAParams params;
    private BigInteger y;

    /**
     * Cached SubjectPublicKeyInfo sequence. It is filled either by input or by the first
     * outputASN1 call.
     */
    private ASN1Sequence contents;

    public DSAPublicKey() {
      algOID = DSA.dsaKeyOID;
    }

    public DSAPublicKey(BigInteger y, DSAParams params) {
      this.algOID = DSA.dsaKeyOID;
      this.y = y;
      this.params = params;
    }
  
    public DSAPublicKey(InputStream is) throws IOException {
      this.algOID = DSA.dsaKeyOID;
      input(is);
    }
  
    public DSAPublicKey(byte[] b) throws IOException {
      this.algOID = DSA.dsaKeyOID;
      input(new UnsyncByteArrayInputStream(b));
    }

    /**
     * Assumes that this is a <b>value</b> - a next-level sequence without any
     * tags.
     */
    public DSAPublicKey(ASN1Sequence key) throws IOException {
      this.algOID = DSA.dsaKeyOID;
      input(key);
    }

    /**
     * Initializes the public key.  It is given the algorithm identifier used
     * to identify the key type, parameters, etc.  It is also given the encoded
     * contents of the public key, as a generic ASN1 object.
     *
     * The algorithm identifier must carry the DSA domain parameters, and the
     * contents must be an integer.
     */
    public void initialize(AlgorithmIdentifier algID, ASN1Object key)
		   throws AlgorithmIdentifierException, InvalidInputException {
      algOID = algID.getOID();
      try {
        // Unlike the private key, the domain parameters must always come from the identifier.
        // Missing or non-sequence parameters are an identifier error.
        params = new DSAParams((ASN1Sequence) algID.getParameters());
      } catch (IOException e) {
        throw new AlgorithmIdentifierException("Invalid DSA parameters.");
      } catch (ClassCastException e) {
        throw new AlgorithmIdentifierException("Invalid DSA parameters.");
      }
      if (params == null) {
        throw new AlgorithmIdentifierException("DSA parameters missing.");
      }

      // The contents must be a bare INTEGER holding y.
      try {
        // assume some variety of DSA key
        y = ((ASN1Integer) key).getValue();
      } catch (ClassCastException e) {
        throw new InvalidInputException("Contents invalid.");
      }
      // The cached encoding holds the old key, so it is dropped.
      contents = null;

      key = null;
    }

    /**
     * Returns the algorithm identifier for this key.
     */
    public AlgorithmIdentifier getAlgID() {
      return new AlgorithmIdentifier(algOID, params);
    }

    /**
     * The contents of a public key vary depending on the encoding scheme.  For
     * DSA public keys, this will be an ASN1Integer.
     */
    public ASN1Object getContents() {
      return new ASN1Integer(y);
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

    public BigInteger getY() {
      return y;
    }

    public DSAParams getParams() {
      return params;
    }

    public void input(InputStream is) throws IOException {
      input(new ASN1Sequence(is));
    }

    public void input(ASN1Sequence spki) throws IOException {
      // The parsed sequence becomes the cached encoding, so outputASN1 returns exactly what was
      // read.
      this.contents = spki;
      try {
        // Expected layout: a sequence holding {OID, parameters}, then a BIT STRING whose bytes are
        // the DER INTEGER y.
        ASN1Sequence algSeq = (ASN1Sequence) spki.elementAt(0);
        algOID = (ASN1ObjectID) algSeq.elementAt(0);
        params = new DSAParams((ASN1Sequence) algSeq.elementAt(1));
        ASN1BitString keyData = (ASN1BitString) spki.elementAt(1);
        y = ASN1Integer.inputValue(
			new UnsyncByteArrayInputStream(keyData.getValue()));
      } catch (ClassCastException e) {
        // Casts that fail because an element has the wrong type are reported as format errors.
        throw new ASN1FormatException(e.toString());
      }
    }

    public void output(OutputStream os) throws IOException {
      outputASN1().output(os);
    }

    public ASN1Sequence outputASN1() {
      // Once built or parsed, the same sequence object is returned on every call.
      if (contents != null) {
        return contents;
      }
      ASN1Sequence seq = new ASN1Sequence();
      ASN1Sequence algSeq = new ASN1Sequence();
      algSeq.addElement(algOID);
      algSeq.addElement(params);
      seq.addElement(algSeq);
      // y is encoded as a DER INTEGER and carried as the bits of a BIT STRING, which mirrors
      // input.
      seq.addElement(new ASN1BitString(Utils.toBytes(new ASN1Integer(y))));
      contents = seq;
      return seq;
    }

    public int length() {
      return outputASN1().length();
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
      return new StringBuffer("y = ").append(y).append(", params = {").
        append(params).append("}").toString();
    }

    public String getFormat() {
      return "X.509";
    }

    public void erase() {
      params = null;
      y = null;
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
      // with this key.
      DSAPublicKey b = new DSAPublicKey();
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
      if (y != null) {
        b.y = new BigInteger(y.toByteArray());
      }
      return b;
    }

    public void writeExternal(ObjectOutput os) throws IOException {
      // The whole key is stored as one byte array holding its X.509 encoding. readExternal parses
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
