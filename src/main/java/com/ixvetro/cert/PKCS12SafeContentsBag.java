package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A bag that nests further bags; its encoding is cached in contents and cleared by the mutators.
 */
public class PKCS12SafeContentsBag extends PKCS12Bag {

  private PKCS12Safe parent;

  /**
   * Null until set, added to, or read from input; toString and output then fail on a null list.
   */
  private Vector bags;

  private ASN1Sequence contents;
  public PKCS12SafeContentsBag(PKCS12Safe theParent) {
    parent = theParent;
  }

  public PKCS12SafeContentsBag(PKCS12Safe theParent, Vector theBags) {
    this(theParent);
    bags = theBags;
  }

  public PKCS12SafeContentsBag(PKCS12Safe theParent, InputStream contents) 
    throws IOException
  {
    this(theParent);
    input(contents);
  }

  public PKCS12SafeContentsBag(PKCS12Safe theParent, ASN1Sequence contents) 
    throws IOException
  {
    this(theParent);
    input(contents);
  }

  public void input(InputStream in) throws IOException {
    input(new ASN1Sequence(in));
  }

  /**
   * Nested bags are read with this bag's parent safe, so a nested shrouded key bag without its own
   * password uses the enclosing safe's.
   */
  public void input(ASN1Sequence in) throws IOException {
    try {
      ASN1GenericConstructed safeContentsHolder =
	(ASN1GenericConstructed) in.elementAt(1);
      ASN1Sequence safeContents = 
	(ASN1Sequence) safeContentsHolder.elementAt(0);
      // Replaced rather than appended, unlike PKCS12Safe.input, so any earlier bags are discarded.
      bags = new Vector();
      for (int i=0, size=safeContents.size(); i<size; i++) {
	bags.addElement(PKCS12Bag.inputBag(parent, (ASN1Sequence) 
					     safeContents.elementAt(i))
			  );
      }
    } catch (ClassCastException e) {
      throw new ASN1FormatException(e.toString());
    } catch (IndexOutOfBoundsException e) {
      throw new ASN1FormatException(e.toString());
    }
    // Reset only after a successful parse; if parsing fails, an earlier cached encoding stays in
    // place.
    contents = null;
  }

  public void output(OutputStream out) throws IOException {
    outputASN1().output(out);
  }

  /**
   * Nested bags are encoded as a sequence under a [0] wrapper, the same layout input reads back.
   */
  private ASN1Sequence outputASN1() {
    if (contents != null) return(contents);
    ASN1Sequence out = new ASN1Sequence();
    out.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 12, 10, 1, 6));
    ASN1Sequence inner = new ASN1Sequence(bags);
    out.addElement(new ASN1GenericConstructed(inner, 0));
    ASN1Set attrs = outputAttrsASN1();
    if (attrs != null) out.addElement(attrs);
    contents = out;
    return(out);
  }

  public int length() {
    return(outputASN1().length());
  }

  void clearContents() {
    contents = null;
  }

  /**
   * Get the bags in this safe.
   * @return the bags in this safe.
   */
  public Vector getBags() {
    // The live Vector is returned; editing it directly does not clear the cached encoding.
    return(bags);
  }

  /**
   * Replace all of the bags in this safe.
   * @param theBags the new bags.
   */
  public void setBags(Vector theBags) {
    bags = theBags;
    contents = null;
  }

  /**
   * Adds a bag to this safe.
   * @param theBag the bag to add.
   */
  public void addBag(PKCS12Bag theBag) {
    // Creates the list lazily because the single-argument constructor leaves it null.
    if (bags == null) bags = new Vector();
    bags.addElement(theBag);
    contents = null;
  }


  /**
   * Get the string representation of this safe contents bag.
   * @return the string representation
   */
  public String toString() {
    StringBuffer out = new StringBuffer();
    if (friendlyName != null)
      out.append("friendlyName = \"" + 
		 friendlyName + "\", ");
    if (localKeyID != null)
      out.append("localKeyID = " + 
		 Utils.toHexString(localKeyID) + ", ");
    out.append("bags = {");
    int n = bags.size();
    for (int i=0; i<n; i++) {
      out.append(bags.elementAt(i).toString());
      if (i!=n-1) out.append(", ");
    }
    out.append('}');
    return(out.toString());
  }
}
