package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1SetInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A SET of Attributes, keyed by attribute type.
 *<p><BR>
 * There can only be one attribute of the same type within the attribute set.  
 * For multi-valued attributes, use an Attribute, which holds one type and perhaps many 
 * values.
 */
public class AttributeSet implements ASN1Object, Cloneable {
  /**
   * Keys are each attribute's own type, so a type appears at most once; a later add with the same
   * type replaces the earlier one.
   */
  private Hashtable attributes;  // ASN1ObjectID -> Attribute

  /**
   * Cached SET encoding of all attributes; null means it is rebuilt on the next output or length
   * call.
   */
  private ASN1Set contents;

  public AttributeSet() {
    attributes = new Hashtable();  // ASN1ObjectID -> Attribute
  }

  public AttributeSet(InputStream in) throws IOException {
    input(in);
  }

  /**
   * Add an attribute (a type and additional values) to the set.  If a prior
   * attribute with the same type as a is in the set, it is replaced by a and
   * the prior attribute is returned; else null.
   */
  public Attribute addAttribute(Attribute a) {
    // The cache is cleared before the put, so the next encoding reflects the change.
    update();
    return (Attribute) attributes.put(a.getType(), a);
  }

  /**
   * Add a single valued attribute.
   */
  public Attribute addAttribute(ASN1ObjectID t, ASN1Object v) {
    return addAttribute(new Attribute(t, v));
  }

  /**
   * Add an attribute with the given values (a Vector of ASN1Objects).
   */
  public Attribute addAttribute(ASN1ObjectID t, Vector v) {
    return addAttribute(new Attribute(t, v));
  }

  /**
   * Get an attribute of the given type, if there is one, or null
   */
  public Attribute getAttribute(ASN1ObjectID t) {
    if (hasAttribute(t)) {
      return (Attribute) attributes.get(t);
    }
    return null;
  }

  /**
   * Add an attribute value for the given type.  If there is no prior attribute
   * of the given type, such an attribute is added to the set.  If there is a prior
   * attribute of the given type, the new attribute value is added to it.  (see Attribute)
   */
  public void addAttributeValue(ASN1ObjectID t, ASN1Object v) {
    Attribute a = getAttribute(t);
    if (a != null) {
      // Adds to the existing Attribute in place, which clears only that Attribute's cache. This
      // set's cached SET still holds the same Attribute object.
      a.addValue(v);
    } else {
      // Goes through addAttribute, which clears this set's cached encoding.
      addAttribute(t, v);
    }
  }

  /**
   * Either the values (if there is an attribute of the given type) or null
   */
  public Vector getAttributeValues(ASN1ObjectID t) {
    Attribute a = getAttribute(t);
    // Returns the Attribute's own Vector rather than a copy.
    return (a != null) ? a.getValues() : null;
  }

  public int size() {
    return attributes.size();
  }

  /**
   * Is the set empty?
   */
  public boolean isEmpty() {
    return attributes.isEmpty();
  }

  /**
   * Is there an attribute of the given type?
   */
  public boolean hasAttribute(ASN1ObjectID t) {
    return attributes.containsKey(t);
  }

  /** 
   * Returns an Enumeration of each ASN1ObjectID that is a member of this set.
   */
  public Enumeration types() {
    return attributes.keys();
  }

  /**
   * The table is copied, but the Attribute objects are shared with the original. The clone starts
   * with no cached encoding.
   */
  public Object clone() {
    AttributeSet as = new AttributeSet();
    as.attributes = (Hashtable) attributes.clone();
    return as;
  }

  public String toString() {
    String s = "{";
    for (Enumeration e = types();
          e.hasMoreElements();) {
      s = s + " " + e.nextElement();
      if (e.hasMoreElements())
        s = s + ",";
    }
    return s + " }";
  }

  public void input(InputStream in) throws IOException {
    // Replaces the table, so nothing from an earlier state survives a read.
    attributes = new Hashtable();  // ASN1ObjectID -> Attribute
    ASN1ConstructedInputStream cin = new ASN1SetInputStream(in);
    while (cin.hasMoreData()) {
      // Reads from the SET stream so each Attribute consumes exactly one element.
      Attribute a = new Attribute(cin);
      // A repeated type in the input keeps only the last Attribute read for it.
      attributes.put(a.getType(), a);
    }
    cin.terminate();
    // Called after reading so output is rebuilt from the decoded attributes.
    update();
  }

  public void output(OutputStream out) throws IOException {
    toASN1Set().output(out);
  }

  public int length() {
    return toASN1Set().length();
  }

  /**
   * our representation of a set changed
   */
  private void update() {
    contents = null;
  }
  /**
   * Element order follows the Hashtable's key order, not the order of insertion or input.
   */
  public ASN1Set toASN1Set() {
    if (contents == null) {
      ASN1Set s = new ASN1Set();
      for (Enumeration e = types();
            e.hasMoreElements();) {
        s.addElement((Attribute) attributes.get((ASN1ObjectID) e.nextElement()));
      }
      contents = s;
    }
    return contents;
  }
}
