package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An AlgorithmIdentifier consists of the OID of a cryptographic algorithm
 * together, optionally, with parameters needed to run the algorithm. The
 * AlgorithmIdentifer class provides basic operations for creating, reading,
 * and writing AlgorithmIdentifiers. */

/*
 * To help debugging, maybe we should provide ways to name
 * algorithms.  */
public class AlgorithmIdentifier implements ASN1Object, Cloneable {
  /**
   * When contents is non-null it is the cached encoding of oid and parameters. Code that changes
   * either field must reset contents to null, as input does.
   */
  private ASN1ObjectID oid;
  private ASN1Object parameters;

  /**
   * Built lazily by toASN1Sequence and reused by output and length.
   */
  private ASN1Sequence contents;

  /**
   * Construct an AlgorithmIdentifier from the OID of the
   * identified algorithm and the parameters for that algorithm.
   * @param oid The OID of the identified algorithm.
   * @param param The parameters for the identified algorithm.
   */
  public AlgorithmIdentifier(ASN1ObjectID oid, ASN1Object param) {
    this.oid = oid;
    parameters = param;
  }

  /**
   * Construct an AlgorithmIdentifier from the OID of the
   * identified algorithm and a boolean specifying whether or not
   * the AlgorithmIdentifier should explicitly represent null
   * parameters.
   * @param oid The OID of the identified algorithm.
   * @param includeNullParam If true, then the AlgorithmIdentifier
   * will be created with its parameters set to an (@link ASN1Null)
   * object, otherwise the parameters will be left blank (meaning
   * they will be missing when the identifier is encoded in DER) */
  public AlgorithmIdentifier(ASN1ObjectID oid, boolean includeNullParam) {
    this.oid = oid;
    if (includeNullParam) {
      parameters = new ASN1Null();
    }
    else {
      // A null parameters field means the element is left out of the encoding entirely. An
      // ASN1Null is encoded as an explicit NULL, yet equals treats the two as the same.
      parameters = null;
    }
  }

  /**
   * Construct an AlgorithmIdentifier from the OID of the
   * identified algorithm. The AlgorithmIdentifiers constructed with this
   * method will have their parameters set to an (@link ASN1Null) object.
   * @param oid The OID of the identified algorithm. */
  public AlgorithmIdentifier(ASN1ObjectID oid) {
    // This one-argument form always includes an explicit NULL parameter.
    this(oid, true);
  }

  /**
   * Construct an AlgorithmIdentifier from an InputStream.
   * @param in The InputStream from which the AlgorithmIdentifier will
   * be read.
   * @exception IOException Thrown if an I/O error occurs or if an 
   * improperly formatted AlgorithmIdentifer is found on the stream. */
  public AlgorithmIdentifier(InputStream in) throws IOException {
    input(in);
  }

  /**
   * Construct an AlgorithmIdentifier from an ASN1Sequence.
   * @param seq The ASN1Sequence from which the AlgorithmIdentifier will
   * be read.
   * @exception ASN1FormatException Thrown if an improperly formatted
   * AlgorithmIdentifer is found. */
   
  public AlgorithmIdentifier(ASN1Sequence seq) throws ASN1FormatException {
    input(seq);
  }  
  
  // Used by subclasses and by clone().
  protected AlgorithmIdentifier() {
  }
    
  /**
   * Get this AlgorithmIdentifier's OID. */
  public ASN1ObjectID getOID() {
    return oid;
  }

  /**
   * Get the parameters associated with this AlgorithmIdentifier. */
  public ASN1Object getParameters() {
    return parameters;
  }

  /**
   * Compares two AlgorithmIdentifiers for equality.  Two
   * AlgorithmIdentifiers are considered equal if their OIDs are equal
   * and if their parameters are equal or if their parameters consist
   * of null values.
   */
  public boolean equals(Object o) {
    if (o == null || !(o instanceof AlgorithmIdentifier)) return false;

    AlgorithmIdentifier other = (AlgorithmIdentifier) o;
    // A null oid throws NullPointerException here. Only the protected no-arg constructor leaves
    // oid unset.
    if (!this.oid.equals(other.getOID())) return false;

    // Absent and NULL parameters compare equal, so an identifier read without parameters matches
    // one built with an explicit NULL. hashCode gives both 0 for the parameter part to stay
    // consistent.
    if (parameters == null || parameters instanceof ASN1Null) {  // if we have null parameters
      return (other.getParameters() == null) || (other.getParameters() instanceof ASN1Null);
    }
    else if (other.getParameters() == null || other.getParameters() instanceof ASN1Null) {
      return false;
    }
    else {
      // Non-null parameters are compared by their DER bytes rather than by object equality.
      return Utils.areEqual(Utils.toBytes(this.getParameters()),
                            Utils.toBytes(other.getParameters()));
    }
  }

  /**
   * Compute a hash value for this AlgorithmIdentifer. The hash value of
   * an AlgorithmIdentifier is the sum of its OID's hash value and
   * a hash value of its parameters.  The has value of the parameters
   * is computed with (@link Utils#hashBytes}.
   * @see Utils#hashBytes */
  public int hashCode() {
    // Must agree with equals, so absent and NULL parameters both add 0.
    return oid.hashCode() +  ((parameters == null || parameters instanceof ASN1Null) ? 0 :
                              Utils.hashBytes(parameters));
  }

  /**
   * Get a string representation of this AlgorithmIdentifier. The string
   * will consist of the OID's dot (.) notation representation followed
   * by the parameters string representation. */
  public String toString() {
    return new StringBuffer("{ oid = ").append(oid.toStringCompact()).
           append(", parameters = ").append(parameters).append(" }").toString();
  }


  /**
   * Makes a deep copy. The OID array is copied, and parameters and contents are round-tripped
   * through their encodings, so the clone shares no mutable state with this object.
   */
  public Object clone() {
    AlgorithmIdentifier retval = new AlgorithmIdentifier();

    if (oid != null) {
      int[] oidVal = (int[]) oid.getValue().clone();
      retval.oid = new ASN1ObjectID(oidVal);
    }
    try {
      if (parameters != null) 
        retval.parameters = ASN1Utils.inputASN1Object(Utils.toStream(parameters));
    }
    catch (IOException e) {
      // The message says "writing", but a failure while reparsing the encoding also lands here.
      throw new StreamableOutputException("Error writing algorithm identifier parameters to stream: "+e.getMessage());
    }
    try {
      if (contents != null)
        retval.contents = new ASN1Sequence(Utils.toStream(contents));
    }
    catch (IOException e) {
      throw new StreamableOutputException("Error writing algorithm identifier contents to stream: "+e.getMessage());
    }
    return retval;
  }
  

  /**
   * Read an AlgorithmIdentifer from an InputStream.
   * @param in The InputStream from which the AlgorithmIdentifier
   * will be read.
   * @exception IOException Thrown if an I/O error occurs or if an improper
   * AlgorithmIdentifier is found in the stream. */
   
  public void input(InputStream in) throws IOException {
    input(new ASN1Sequence(in));
  }
  
  private void input(ASN1Sequence seq) throws ASN1FormatException {
    try {
      // The first element must be an OID. A wrong type or an empty sequence becomes
      // ASN1FormatException through the catch blocks below.
      oid = (ASN1ObjectID) seq.elementAt(0);

      // Only element 1 is read. Any further elements are ignored.
      if (seq.size() == 1) {			// if parameters are missing
        parameters = null;
      }
      else {
        parameters = seq.elementAt(1);
      }
      // Drops any cached encoding so that output reflects the newly read fields.
      contents = null;
    }
    catch (ClassCastException e) {
      throw new ASN1FormatException(e.toString());
    }
    catch (ArrayIndexOutOfBoundsException e) {
      throw new ASN1FormatException(e.toString());      
    }
      
  }

  /**
   * Write an AlgorithmIdentifer to an OutputStream.
   * @param out The OutputStream to which the AlgorithmIdentifier
   * will be written.
   * @exception IOException Thrown if an I/O error occurs.*/
  public void output(OutputStream out) throws IOException {
    toASN1Sequence().output(out);
  }

  /**
   * Return the length (in bytes) of this AlgorithmIdentifier's DER
   * encoding. This method get the length of the corresponding ASN1Sequence.
   * @see ASN1Sequence.html#length() */
  public int length() {
    return toASN1Sequence().length();
  }

  private ASN1Sequence toASN1Sequence() {
    if (contents == null) {
      ASN1Sequence algorithmIdentifier = new ASN1Sequence();
      algorithmIdentifier.addElement(oid);
      // Absent parameters produce a one-element SEQUENCE containing only the OID.
      if (parameters != null)
        algorithmIdentifier.addElement(parameters);

      contents = algorithmIdentifier;
    }
    return contents;
  } 
}
