/*
 * Holds one attribute type identifier and one ASN.1 value, read from or written as a SEQUENCE of
 * the two. The built sequence is cached in contents for output and length, and setValue and input
 * clear that cache so the next encoding reflects the change.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A single attribute type and its value, encoded as a SEQUENCE of the
 * type and the value.
 */
public class AttributeTypeAndValue implements ASN1Object {
  private ASN1ObjectID type = null;
  private ASN1Object value = null;

  /**
   * Cached encoding form; null means it must be rebuilt from type and value.
   */
  private ASN1Sequence contents;

  /**
   * AttributeTypeAndValue initialized to type=null, value=null
   * <p>
   */
  public AttributeTypeAndValue() {
  }

  /**
   * AttributeTypeAndValue initialized to given t,v
   * <p>
   */
  public AttributeTypeAndValue(ASN1ObjectID t, ASN1Object v) {
    type = t;
    value = v;
  }

  public AttributeTypeAndValue(InputStream in) throws IOException {
    input(in);
  }

  public ASN1ObjectID getType() {
    return type;
  }

  public ASN1Object getValue() {
    return value;
  }

  public void setValue(ASN1Object v) {
    value = v;
    // Without clearing the cache, output and length would keep encoding the old value.
    update();
  }

  public void input(InputStream in) throws IOException {
    ASN1ConstructedInputStream cin = new ASN1SequenceInputStream(in);
    // The type identifier is read before the value because the SEQUENCE holds them in that order.
    type = new ASN1ObjectID(cin);
    value = ASN1Utils.inputASN1Object(cin);
    cin.terminate();
    update();
  }

  public void output(OutputStream out) throws IOException {
    toASN1Sequence().output(out);
  }

  public int length() {
    return toASN1Sequence().length();
  }

  private void update() {
    contents = null;
  }

  private ASN1Sequence toASN1Sequence() {
    if (contents == null) {
      // The elements are added in the same order input reads them, type then value.
      ASN1Sequence x = new ASN1Sequence();
      x.addElement(type);
      x.addElement(value);
      contents = x;
    }
    return contents;
  }
}
