package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An ordered list of AttributeTypeAndValues with at most one entry per
 * attribute type, encoded as a SEQUENCE.
 */

public class AttributeTypeAndValueList implements ASN1Object, Cloneable {
  /**
   * The Vector keeps encoding order; attrMap gives lookup by type. Both must always hold the same
   * entries.
   */
  private Vector attributes = new Vector();
  private Hashtable attrMap = new Hashtable();  // (ASN1ObjectID t) -> (AttributeTypeAndValue av)
     // where av.type = t

  private transient ASN1Sequence contents;

  /**
   * An empty AttributeTypeAndValueList
   */
  public AttributeTypeAndValueList() {
  }

  public AttributeTypeAndValueList(InputStream in) throws IOException {
    input(in);
  }

  /**
   * Add an attribute and value to the list.  If an attribute with the given type (av.type)
   * is already present in the attribute value list, it is removed and returned.
   */
  public AttributeTypeAndValue addAttribute(AttributeTypeAndValue av) {
    // The old entry is removed from the Vector before appending, so a replaced type moves to the
    // end of the list.
    AttributeTypeAndValue replaced = (AttributeTypeAndValue) attrMap.get(av.getType());
    if (replaced != null)
      attributes.removeElement(replaced);
    attributes.addElement(av);
    attrMap.put(av.getType(), av);
    // Called after both structures change so the next encoding sees the new order.
    update();
    return replaced;
  }

  /**
   * Add a attribute and value pair to our list.  See addAttribute(AttributeTypeAndValue)...
   */
  public AttributeTypeAndValue addAttribute(ASN1ObjectID t, ASN1Object v) {
    return addAttribute(new AttributeTypeAndValue(t, v));
  }

  /**
   * Get an attribute of the given type if there is one.  If there is not
   * one, return null.
   */
  public AttributeTypeAndValue getAttribute(ASN1ObjectID t) {
    if (hasAttribute(t)) {
      return (AttributeTypeAndValue) attrMap.get(t);
    }
    return null;
  }

  /**
   * Get the Object value of the attribute of the given type if there is one.  If there is not
   * one, return null.
   */
  public ASN1Object getAttributeValue(ASN1ObjectID t) {
    AttributeTypeAndValue atav = getAttribute(t);
    return atav != null ? atav.getValue() : null;
  }

  /** 
   * is this an empty AttributeTypeAndValueList?
   */
  public boolean isEmpty() {
    return attributes.isEmpty();
  }

  public boolean hasAttribute(ASN1ObjectID t) {
    return attrMap.containsKey(t);
  }

  /** 
   * Returns an Enumeration of each ASN1ObjectID that is a member of this list.
   */
  public Enumeration types() {
    // Enumerates in Hashtable order, which can differ from the order of elements.
    return attrMap.keys();
  }

  public Object clone() {
    try {
      // super.clone copies the cached contents reference too. The cache is built from the original
      // Vector, so a later change to the clone clears it via update.
      AttributeTypeAndValueList copy = (AttributeTypeAndValueList) super.clone();
      // shallow copies; the elements themselves are shared
      copy.attributes = (Vector) this.attributes.clone();
      copy.attrMap = (Hashtable) this.attrMap.clone();
      return copy;
    } catch (CloneNotSupportedException cns) {
      throw new InternalError(cns.toString());
    }
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("{ ");
    for (int i = 0, n = attributes.size(); i < n; ++i) {
      sb.append(attributes.elementAt(i));
      if (i < n-1)
        sb.append(", ");
    }
    sb.append(" }");
    return sb.toString();
  }

  public Vector elements() {
    // Returns the live Vector, not a copy.
    return attributes;
  }

  /**
   * Number of attributes
   */
  public int size() {
    return attributes.size();
  }

  public AttributeTypeAndValue elementAt(int i) {
    return (AttributeTypeAndValue) attributes.elementAt(i);
  }

  public void input(InputStream in) throws IOException {
    // Both structures are emptied together so they stay in step.
    attributes.removeAllElements();
    attrMap.clear();
    ASN1ConstructedInputStream seq = new ASN1SequenceInputStream(in);
    AttributeTypeAndValue x;
    while (seq.hasMoreData()) {
      x = new AttributeTypeAndValue(seq);
      attributes.addElement(x);
      // A repeated type keeps every entry in the Vector, but the map points only to the last one.
      attrMap.put(x.getType(), x);
    }
    seq.terminate();
    update();
  }

  public void output(OutputStream out) throws IOException {
    this.toASN1().output(out);
  }

  public int length() {
    return toASN1().length();
  }

  // -- utility functions

  ASN1Sequence toASN1() {
    if (contents == null) {
      // Encodes from the Vector, so the output order is the order of adding or reading.
      contents = new ASN1Sequence(attributes);
    }
    return contents;
  }

  private void update() {
    contents = null;
  }
}
