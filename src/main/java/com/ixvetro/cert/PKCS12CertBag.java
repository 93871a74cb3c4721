/*
 * Holds one X509 certificate as a bag. input() reaches the certificate bytes through a tagged
 * wrapper and an inner sequence, checks the type identifier there, and decodes an X509 from them.
 * outputASN1() builds the reverse structure once and caches it in contents, and both output() and
 * length() read that cache. Changing the certificate or reading new input clears the cache so
 * stale bytes are never written.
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

public class PKCS12CertBag extends PKCS12Bag {

  private PKCS12Safe parent;
  /**
   * The decoded certificate; it must be non-null before output(), length() or toString(), since
   * each of these uses it directly.
   */
  private X509 cert;

  /**
   * Cached encoding, rebuilt when null; clearContents() gives package code a way to drop it.
   */
  private ASN1Sequence contents;
  public PKCS12CertBag(PKCS12Safe theParent) {
    parent = theParent;
  }

  public PKCS12CertBag(PKCS12Safe theParent, X509 theCert) {
    this(theParent);
    cert = theCert;
  }

  public PKCS12CertBag(PKCS12Safe theParent, InputStream contents) 
    throws IOException
  {
    this(theParent);
    input(contents);
  }

  public PKCS12CertBag(PKCS12Safe theParent, ASN1Sequence contents) 
    throws IOException
  {
    this(theParent);
    input(contents);
  }

  public void input(InputStream in) throws IOException {
    input(new ASN1Sequence(in));
  }

  public void input(ASN1Sequence in) throws IOException {
    // The cache is cleared before parsing, so the next output re-encodes instead of reusing bytes
    // built for an earlier certificate.
    contents = null;
    try {
      ASN1Sequence certSeq = (ASN1Sequence)
	((ASN1GenericConstructed)in.elementAt(1)).elementAt(0);
      ASN1ObjectID type = (ASN1ObjectID) certSeq.elementAt(0);
      // Any type identifier other than this one is rejected with IOException, and cert keeps its
      // previous value.
      if (!type.equals(ASN1Utils.pkcsID, 9, 22, 1))
	throw new IOException("Unsupported certificate type " + type);
      ASN1GenericConstructed certTag = 
	(ASN1GenericConstructed) certSeq.elementAt(1);
      ASN1OctetString certBytes = 
	(ASN1OctetString) certTag.elementAt(0);
      // The octet string's value is the complete encoded certificate, which X509's stream
      // constructor parses.
      cert = new X509(new UnsyncByteArrayInputStream(certBytes.getValue()));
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
    // A cached tree is returned as is, so length() followed by output() encodes only once.
    if (contents != null) return(contents);
    ASN1Sequence out = new ASN1Sequence();
    // The layout written is the bag type identifier, then a wrapper around the certificate type
    // identifier and the wrapped octet string, which mirrors what input() expects.
    out.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 12, 10, 1, 3));
    ASN1Sequence inner = new ASN1Sequence();
    inner.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 9, 22, 1));
    inner.addElement(new ASN1GenericConstructed(
			   new ASN1OctetString(Utils.toBytes(cert)), 0));
    out.addElement(new ASN1GenericConstructed(inner, 0));
    ASN1Set attrs = outputAttrsASN1();
    // Attributes are added as a third element only when outputAttrsASN1 returns a set.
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
   * Get the certificate in this bag.
   * @return the certificate in this bag.
   */
  public X509 getCert() {
    return(cert);    
  }

  /**
   * Set the certificate in this bag.
   * @param theCert the new certificate in this bag.
   */
  public void setCert(X509 theCert) {
    cert = theCert;
    // Clearing the cache forces the next output to encode the new certificate.
    contents = null;
  }

  /**
   * Get the string representation of this certificate bag.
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
    // The certificate text comes after the optional friendlyName and hex localKeyID prefixes.
    out = out + cert.toString();
    return(out);
  }

}
