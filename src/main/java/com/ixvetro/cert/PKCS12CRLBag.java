/*
 * Holds one CRL as a bag. input() walks a parsed sequence down to a wrapped octet string and
 * decodes the CRL from its bytes. output() and length() share one encoding that outputASN1()
 * builds and caches in contents. input() and setCRL() clear that cache, so the next write
 * re-encodes from the current CRL and the inherited attributes.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PKCS12CRLBag extends PKCS12Bag {

  private PKCS12Safe parent;
  /**
   * The decoded CRL; outputASN1 encodes it with Utils.toBytes, so it must be set before output()
   * or length() is called.
   */
  private CRL crl;

  /**
   * Cached encoding, where null means it must be rebuilt; clearContents() also lets code in this
   * package drop it.
   */
  private ASN1Sequence contents;
  public PKCS12CRLBag(PKCS12Safe theParent) {
    parent = theParent;
  }

  public PKCS12CRLBag(PKCS12Safe theParent, CRL theCRL) {
    this(theParent);
    crl = theCRL;
  }

  public PKCS12CRLBag(PKCS12Safe theParent, InputStream contents) 
    throws IOException
  {
    this(theParent);
    input(contents);
  }

  public PKCS12CRLBag(PKCS12Safe theParent, ASN1Sequence contents) 
    throws IOException
  {
    this(theParent);
    input(contents);
  }

  public void input(InputStream in) throws IOException {
    input(new ASN1Sequence(in));
  }

  public void input(ASN1Sequence in) throws IOException {
    contents = null;
    try {
      // Element 1 of the bag is a tagged wrapper whose first element is the inner sequence of a
      // type identifier and a tagged value.
      ASN1Sequence crlSeq = (ASN1Sequence)
	((ASN1GenericConstructed)in.elementAt(1)).elementAt(0);
      ASN1ObjectID type = (ASN1ObjectID) crlSeq.elementAt(0);
      // Only this one type identifier is accepted; any other fails with IOException before any CRL
      // bytes are decoded.
      if (!type.equals(ASN1Utils.pkcsID, 9, 23, 1))
	throw new IOException("Unsupported CRL type " + type);
      ASN1GenericConstructed crlTag = 
	(ASN1GenericConstructed) crlSeq.elementAt(1);
      ASN1OctetString crlBytes = 
	(ASN1OctetString) crlTag.elementAt(0);
      // The octet string's bytes hold the whole encoded CRL, which CRL's stream constructor
      // parses.
      crl = new CRL(new UnsyncByteArrayInputStream(crlBytes.getValue()));
    } catch (ClassCastException e) {
      throw new ASN1FormatException(e.toString());
    } catch (IndexOutOfBoundsException e) {
      throw new ASN1FormatException(e.toString());
    }
  }

  public void output(OutputStream out) throws IOException {
    outputASN1().output(out);
  }

  private ASN1Sequence outputASN1() {
    // Reusing the cached tree means repeated length() and output() calls give the same bytes
    // without re-encoding.
    if (contents != null) return(contents);
    ASN1Sequence out = new ASN1Sequence();
    // The bag type identifier comes first, then a wrapper holding the CRL type identifier and the
    // wrapped CRL bytes, which is the same path input() reads back.
    out.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 12, 10, 1, 4));
    ASN1Sequence inner = new ASN1Sequence();
    inner.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 9, 23, 1));
    inner.addElement(new ASN1GenericConstructed(
			   new ASN1OctetString(Utils.toBytes(crl)), 0));
    out.addElement(new ASN1GenericConstructed(inner, 0));
    ASN1Set attrs = outputAttrsASN1();
    // The attribute set is appended only when one exists; otherwise the bag has two elements.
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
   * Get the CRL in this bag.
   * @return the CRL.
   */
  public CRL getCRL() {
    return(crl);    
  }

  /**
   * Set the CRL in this bag.
   * @param theCRL the new CRL.
   */
  public void setCRL(CRL theCRL) {
    crl = theCRL;
    // The cached encoding still holds the old CRL, so it is dropped here.
    contents = null;
  }

  /**
   * Get the string representation of this CRL bag.
   * @return the string representation
   */
  public String toString() {
    String out = "";
    if (friendlyName != null)
      out = out + "friendlyName = \"" + 
	friendlyName + "\", ";
    if (localKeyID != null)
      out = out + "localKeyID = " + 
	Utils.toHexString(localKeyID) + ", ";
    // The CRL text follows the optional friendlyName and hex localKeyID prefixes, each ending in
    // ", ".
    out = out + crl.toString();
    return(out);
  }

}
