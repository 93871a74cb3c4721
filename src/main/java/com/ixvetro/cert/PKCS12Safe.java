package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Tag;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.PKCS5;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * One safe inside a PKCS #12 object: a list of bags stored either as plain data (mode -2) or
 * password-encrypted with PKCS #5. The encoding is cached in contents and rebuilt after any
 * change.
 */
public class PKCS12Safe implements ASN1Object {

  private PKCS12 parent;
  /**
   * -2 means unencrypted; other values are PKCS #5 modes.
   */
  private int mode = PKCS5.NONE;
  private PKCS5 pkcs5;

  private Vector bags;
  private String passwd;

  private ASN1Sequence contents;

  public PKCS12Safe(PKCS12 theParent) {
    parent = theParent;
    bags = new Vector();
  }

  public PKCS12Safe(PKCS12 theParent, int theMode) {
    this(theParent);
    setMode(theMode);
  }

  public PKCS12Safe(PKCS12 theParent, InputStream contents) 
    throws IOException
  {
    this(theParent);
    input(contents);
  }

  public PKCS12Safe(PKCS12 theParent, ASN1Sequence contents) 
    throws IOException
  {
    this(theParent);
    input(contents);
  }

  public void input(InputStream in) throws IOException {
    input(new ASN1Sequence(in));
  }

  /**
   * Bags read here are appended to any already present, so calling input twice on one safe
   * accumulates bags.
   */
  public void input(ASN1Sequence in) throws IOException {
    try {
      ASN1ObjectID type = (ASN1ObjectID) in.elementAt(0);
      ASN1GenericConstructed outerTag = (ASN1GenericConstructed) 
	in.elementAt(1);
      byte[] decrypted=null;
      // Plain data content type: the bag list is the octet string itself, no password needed.
      if (type.equals(ASN1Utils.pkcsID, 7, 1)) {
	mode = PKCS5.NONE;
	decrypted = 
	  ((ASN1OctetString) outerTag.elementAt(0)).getValue();
      } else if (type.equals(ASN1Utils.pkcsID, 7, 6)) {
	ASN1Sequence encryptedContent = (ASN1Sequence)
	  ((ASN1Sequence)outerTag.elementAt(0)).elementAt(1);
	ASN1Sequence pbesAlgID = 
	  (ASN1Sequence) encryptedContent.elementAt(1);
	pkcs5 = new PKCS5();
	pkcs5.inputAlgID(pbesAlgID);
	// The mode read from the algorithm identifier replaces any mode set before, so re-output uses
	// the same scheme.
	mode = pkcs5.getMode();

	ASN1Object possiblyEncryptedContents =
	  encryptedContent.elementAt(2);

	byte[] actualEncryptedContents = null;
	// The encrypted bytes may arrive as one implicitly tagged primitive, re-tagged as an octet
	// string, or as a constructed value made of octet string pieces that are joined in order. For
	// example, pieces of 3 and 5 bytes give an 8 byte buffer with the second piece starting at
	// offset 3.
	if (possiblyEncryptedContents instanceof ASN1GenericPrimitive) {
	  ASN1OctetString octs = (ASN1OctetString)
	    ((ASN1GenericPrimitive)possiblyEncryptedContents).withTag(ASN1Tag.OCTET_STRING);
	  actualEncryptedContents = octs.getValue();
	} else if (possiblyEncryptedContents instanceof ASN1GenericConstructed) {
	  Vector octetStrings = ((ASN1GenericConstructed)
				 possiblyEncryptedContents).elements();
	  int nStrings = octetStrings.size();
	  byte[][] strings = new byte[nStrings][0];
	  int nBytes=0;
	  for (int i=0, size=strings.length; i<size; i++) {
	    strings[i] = ((ASN1OctetString) octetStrings.elementAt(i)).getValue();
	    nBytes += strings[i].length;
	  }
	  actualEncryptedContents = new byte[nBytes];
	  int start=0;
	  for (int i=0, size=strings.length; i<size; i++) {
	    System.arraycopy(strings[i], 0, 
			     actualEncryptedContents, start,
			     strings[i].length);
	    start += strings[i].length;
	  }
	} else {
	  throw new InvalidInputException("Cound not read encrypted content.");
	}
	
	// The password is fetched only now, so a safe-level password set before input wins over the
	// parent's.
	pkcs5.setPassword(getPassword());
	decrypted = pkcs5.decrypt(actualEncryptedContents);
      } else
	throw new IOException("Unrecognized ContentType " + type);
      ASN1ConstructedInputStream ain = 
	new ASN1SequenceInputStream(new UnsyncByteArrayInputStream(decrypted));
      // Each decrypted element is one bag sequence; parsing stops when the stream runs out of
      // data.
      while (ain.hasMoreData()) {
	ASN1Sequence nextBag = new ASN1Sequence(ain);
	addBag(PKCS12Bag.inputBag(this, nextBag));
      }
      ain.terminate();
    } catch (ClassCastException e) {
      throw new ASN1FormatException(e.toString());
    } catch (IndexOutOfBoundsException e) {
      throw new ASN1FormatException(e.toString());
    } catch (CipherException e) {
      throw new ASN1FormatException(e.toString());
    }
    // The safe as read is kept, so the MAC of a read object is checked over the received bytes.
    contents = in;
  }

  public void output(OutputStream out) throws IOException {
    outputASN1().output(out);
  }

  /**
   * In encrypted mode a new PKCS5 with fresh random parameters is made each time the cache is
   * empty, so two encodings after a change differ even for the same bags.
   */
  private ASN1Sequence outputASN1() {
    if (contents != null) return(contents);
    ASN1Sequence out = new ASN1Sequence();
    byte[] plainSafeContents = 
      Utils.toBytes(new ASN1Sequence(bags));

    if (mode == PKCS5.NONE) {
      out.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 7, 1));
      out.addElement(new ASN1GenericConstructed(new ASN1OctetString(plainSafeContents), 0));
    } else {
      pkcs5 = new PKCS5(getPassword(), mode,
			RandomBitsSource.getDefault());
      
      byte[] encrypted;
      try {
	encrypted = pkcs5.encrypt(plainSafeContents);
      } catch (CipherException e) {
	throw new StreamableOutputException(e.toString());
      }
      out.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 7, 6));
      ASN1Sequence inner = new ASN1Sequence();
      inner.addElement(new ASN1Integer(0L));
      ASN1Sequence innermost = new ASN1Sequence();
      innermost.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 7, 1));
      innermost.addElement(pkcs5.outputAlgIDASN1());
      // Implicitly tagged primitive [0], the same shape the primitive branch of input accepts.
      innermost.addElement(new ASN1GenericPrimitive( 
					  new ASN1OctetString(encrypted), 0));
      inner.addElement(innermost);
      out.addElement(new ASN1GenericConstructed(inner, 0));
    }

    contents = out;
    return(out);
  }

  public int length() {
    return(outputASN1().length());
  }

  /**
   * Set the password used to protect this safe.  If this is not set, 
   * the password set at the level of the PKCS #12 object will be used.
   * @param password the password for this safe.
   */
  public void setPassword(String password) {
    passwd = password;
    contents =null;
  }

  /**
   * Retrieves the password used to protect the bags in this safe.
   * @return the password.
   */
  public String getPassword() {
    // Falls back to the parent PKCS12 password when none is set on this safe.
    return(passwd != null ? passwd : parent.getPassword());
  }

  /**
   * Retrieves the bags in this safe.
   * @return a Vector of PKCS12Bags.
   */
  public Vector getBags() {
    // The live Vector is returned; changing it directly does not clear the cached encoding.
    return(bags);
  }

  /**
   * Sets the bags that make up this safe.
   * @param theBags a Vector of PKCS12Bags.
   */
  public void setBags(Vector theBags) {
    bags = theBags;
    contents =null;
  }

  /**
   * Adds a bag to this safe.
   * @param theBag the bag to add.
   */
  public void addBag(PKCS12Bag theBag) {
    bags.addElement(theBag);
    contents =null;
  }

  /**
   * Get the mode used to protect this safe.
   * @return the mode used.  This might be one of the modes defined in 
   * {@link com.ixvetro.crypto.PKCS5 PKCS5} or -2.  If -2, the data in 
   * this safe was not encrypted.
   */
  public int getMode() {
    return(mode);
  }

  /**
   * Sets the mode used to protect this safe.
   * @param theMode The mode.  This might be one of the modes defined 
   * in {@link com.ixvetro.crypto.PKCS5 PKCS5} or -2.  -2 indicates that 
   * no protection is used on this safe.
   */
  public void setMode(int theMode) {
    mode = theMode;
    contents =null;
  }

  /**
   * If this safe's bags were actually encrypted,
   * this retrieves the PKCS#5 object that was used to encrypt/decrypt 
   * the bags.
   */
  public PKCS5 getPKCS5() { return(pkcs5); }


  /**
   * Get the string representation of this safe.
   * @return the string representation
   */
  public String toString() {
    String out;
    if (pkcs5 != null) 
      out = "pkcs5 = {" + pkcs5 + "}";
    else
      out = "mode = " + PKCS5.modeString(mode);
    for (Enumeration e = bags.elements();
	 e.hasMoreElements();) {
      out += ", {" + (PKCS12Bag) e.nextElement() + "}";
    }
    return(out);
  }
}
