package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1SetInputStream;
import com.ixvetro.ASN1.ASN1Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A set of (possibly) multiple values for a single attribute type.  For example,
 * consider the LDAP attribute "cn".  This might look like:
 * <PRE>
 *      cn ::= {"Jane Q. Sample", "J.Q. Sample"}.
 * </PRE>
 * Encoded as a SEQUENCE of the type and a SET of the values.
 */
public class Attribute implements ASN1Object {
  /**
   * Fields are the source of truth; seq is only a cached encoding built from them.
   */
  private ASN1ObjectID type;
  private Vector values;
  /**
   * Cached SEQUENCE of type and value SET; null means it must be rebuilt on the next output or
   * length call.
   */
  private ASN1Sequence seq = null;

  /**
   * A new attribute, with a given object type.  Note that a value must
   * be added for this attribute to be usable.
   */
  public Attribute(ASN1ObjectID t) {
    type = t;
    values = new Vector();
  }

  /**
   * A new attribute with a single value.
   */
  public Attribute(ASN1ObjectID t, ASN1Object v) {
    this(t);
    addValue(v);
  }

  /**
   * A new attribute with the given values (a Vector of ASN1Objects).
   */
  public Attribute(ASN1ObjectID t, Vector v) {
    this(t);
    setValues(v);
  }

  /**
   * Fields are filled entirely by input, so the type and values come from the stream.
   */
  public Attribute(InputStream in) throws IOException {
    input(in);
  }

  public ASN1ObjectID getType() {
    return type;
  }

  public void addValue(ASN1Object value) {
    values.addElement(value);
    // Drop the cached encoding so the next output includes the new value.
    reset();
  }

  /**
   * Replaces all values; the given Vector may not be empty.
   */
  public void setValues(Vector v) {
    // Checked before clearing, so an empty argument leaves the current values untouched.
    if (v.size() == 0) {
      throw new IllegalArgumentException("Attribute value set may not be empty");
    }
    values.removeAllElements();
    reset();
    for (int i = 0, n = v.size(); i < n; ++i) {
      values.addElement((ASN1Object) v.elementAt(i));
    }
  }

  public Enumeration values() {
    return values.elements();
  }

  public Vector getValues() {
    return values;
  }

  public int size() {
    return values.size();
  }

  /** 
   *  A nice string representation, although not necessarily a 'correct' representation.
   */
  public String toString() {
    String s = type + " : {";
    for (Enumeration valenum = values();
          valenum.hasMoreElements();) {
      s = s + " " + valenum.nextElement();
      if (valenum.hasMoreElements())
        s = s + ",";
    }
    return s + " }";
  }

  public void input(InputStream in) throws IOException {
    // Reads SEQUENCE { type, SET OF value }; the type OID must come first.
    ASN1ConstructedInputStream seq = new ASN1SequenceInputStream(in);
    type = new ASN1ObjectID(seq);
    values = new Vector();
    ASN1ConstructedInputStream set = new ASN1SetInputStream(seq);
    // At least one value is always read, so a decoded attribute never has an empty value list.
    do {
      values.addElement(ASN1Utils.inputASN1Object(set));
    } while (set.hasMoreData());
    // The inner SET is closed before the outer SEQUENCE, innermost first.
    set.terminate();
    seq.terminate();
    // Any encoding cached before this read no longer matches the fields.
    reset();
  }

  private void reset() { seq = null; }

  /**
   * Builds the encoding once and reuses it until reset clears it, so output and length describe
   * the same bytes.
   */
  private ASN1Sequence toASN1Sequence() {
    if (seq == null) {
      ASN1Sequence x = new ASN1Sequence();
      x.addElement(type);
      x.addElement(new ASN1Set(values()));
      seq = x;
    }
    return seq;
  }

  public void output(OutputStream out) throws IOException {
    toASN1Sequence().output(out);
  }

  public int length() {
    return toASN1Sequence().length();
  }
}
