package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A PKCS #12 bag holding a private key in clear, encoded as a private key info structure under a
 * [0] tag.
 */
public class PKCS12KeyBag extends PKCS12Bag {

  private PKCS12Safe parent;
  private PrivateKey key;
  private ASN1Sequence contents;

  public PKCS12KeyBag(PKCS12Safe theParent) {
    parent = theParent;
  }

  public PKCS12KeyBag(PKCS12Safe theParent, PrivateKey theKey) {
    this(theParent);
    key = theKey;
  }

  public PKCS12KeyBag(PKCS12Safe theParent, InputStream contents) 
    throws IOException
  {
    this(theParent);
    input(contents);
  }

  public PKCS12KeyBag(PKCS12Safe theParent, ASN1Sequence contents) 
    throws IOException
  {
    this(theParent);
    input(contents);
  }

  public void input(InputStream in) throws IOException {
    input(new ASN1Sequence(in));
  }

  /**
   * Unlike the other bags, casts here are not caught, so a malformed bag raises ClassCastException
   * or IndexOutOfBoundsException directly rather than ASN1FormatException.
   */
  public void input(ASN1Sequence in) throws IOException {
    contents = null;
    // Element 0 is the bag type OID and is not checked; the key is taken from element 1.
    ASN1GenericConstructed keyHolder = 
      (ASN1GenericConstructed) in.elementAt(1);
    ASN1Sequence privateKeyInfo = 
      (ASN1Sequence) keyHolder.elementAt(0);
    key = CryptoUtils.inputPrivateKey(Utils.toStream(privateKeyInfo));
  }


  public void output(OutputStream out) throws IOException {
    outputASN1().output(out);
  }

  /**
   * Cached once built; setPrivateKey clears the cache so a new key is re-encoded.
   */
  private ASN1Sequence outputASN1() {
    if (contents != null) return(contents);
    ASN1Sequence out = new ASN1Sequence();
    out.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 12, 10, 1, 1));
    out.addElement(new ASN1GenericConstructed(getPrivateKeyInfo(), 0));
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
   * Get the private key in this bag.
   * @return the private key in this bag.
   */
  public PrivateKey getPrivateKey() {
    return(key);
  }

  /**
   * Get the private key info structure containing the private key.
   * @return the private key info structure containing the private key.
   */
  public ASN1Sequence getPrivateKeyInfo() {
    return(CryptoUtils.privateKeyInfo(key));
  }

  /**
   * Set the private key in this bag
   */
  public void setPrivateKey(PrivateKey theKey) {
    key = theKey;
    contents = null;
  }

  /**
   * Get the string representation of this private key bag.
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
    // Throws NullPointerException if no key has been set.
    out = out + key.toString();
    return(out);
  }


}
