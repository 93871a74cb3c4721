package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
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

/** A collection of X509 Extensions.
 */
public
class X509ExtensionSet implements ASN1Object {

  /**
   * Keyed by extension OID, so the set holds at most one extension per type.
   */
  private Hashtable extensions;
  private ASN1Sequence seq = null;

  //==========================================================================
  // Construction and initialization
  
  /** Construct an empty X509 extension list. */
  public
  X509ExtensionSet()
  {
    extensions = new Hashtable();
  }

  /** Construct an X509 extension set from a vector of extensions.
   *  @param exts the vector of extensions.
   */
  public
  X509ExtensionSet(Vector exts)
  {
    this();
    int nexts = exts.size();
    for (int i = 0; i < nexts; i++)
      addExtension((X509Extension) exts.elementAt(i));
  }

  
  public
  X509ExtensionSet(InputStream in)
    throws IOException
  {
    input(in);
  }

  /** Add an additional extension to the set.
   *  @param ext the extension to be added.
   *  @return the old extension with the same type, if there was one.
   */
  public X509Extension addExtension(X509Extension ext)
  {
    reset();
    // A second extension of the same type replaces the first, and the replaced one is returned.
    return (X509Extension) extensions.put(ext.getType(), ext);
  }

  /** Fetch an extension by its OID. 
   *  @param id The OID object identifier.
   *  @return the extension associated with the given id.
   *  @see ASN1ObjectID
   */
  public X509Extension getExtension(ASN1ObjectID id)
  {
    return (X509Extension) extensions.get(id);
  }

  public Enumeration
  types()
  {
    // Hashtable order is unspecified, so iteration and encoding order need not match insertion or
    // input order.
    return extensions.keys();
  }

  /**
   * @return a vector of the extensions
   */
  public Vector getExtensions() {
      Vector exts = new Vector();
      Enumeration elems = extensions.elements();
      while (elems.hasMoreElements())
	  exts.addElement(elems.nextElement());
      return exts;
  }

  /**
   * @return the number of extensions in the set.
   */
  public
  int size()
  {
    return extensions.size();
  }

  /** Test whether an extension with the given ID is in this 
   *  X509ExtensionSet.
   *  @param id The OID id to be looked for.
   */
  public boolean
  hasExtension(ASN1ObjectID id)
  {
    return extensions.containsKey(id);
  }

  /**
   * @return true if the set contains a critical and unrecognized
   * extension.
   */
  public boolean
  hasUnrecognizedCriticalExtension()
  {
      for (Enumeration e = types(); e.hasMoreElements(); ) {
	  X509Extension ext = getExtension((ASN1ObjectID) e.nextElement());
	  // isRecognized checks only that a class is registered for the OID, not whether the value was
	  // decoded.
	  if (ext.getCritical() && !ext.isRecognized()) {
	      return true;
	  }
      }
      return false;
  }

  /** A string representation of the extension set. 
   */
  public
  String toString()
  {
    String ret = "{";
    for (Enumeration e = types(); e.hasMoreElements(); ) {
      ret += " " + e.nextElement();
      if (e.hasMoreElements())
        ret += ",";
    }
    return ret + " }";
  }

  public void
  input(InputStream in)
    throws IOException
  {
    // Any previous contents are discarded, even if reading then fails.
    extensions = new Hashtable();
    ASN1ConstructedInputStream seq = 
      new ASN1SequenceInputStream(in);
    while (seq.hasMoreData())
      addExtension(X509Extension.inputInstance(seq));
    seq.terminate();

    reset();
    // An empty SEQUENCE is rejected; the set is left empty and the exception propagates.
    if (size() == 0)
      throw new ASN1FormatException("Extension set must contain at least 1 extension");
  }

  private void
  reset()
  {
    seq = null;
  }
  
  private ASN1Sequence
  toASN1Sequence()
  {
    // The cached encoding holds the extension objects; a later change inside one of them is not
    // seen here unless addExtension or input calls reset.
    if (seq == null) {
      ASN1Sequence ret = new ASN1Sequence();
      for (Enumeration e = types(); e.hasMoreElements(); )
	ret.addElement(getExtension((ASN1ObjectID) e.nextElement()));
      seq = ret;
    }
    return seq;
  }
  
  public void
  output(OutputStream out)
    throws IOException
  {
    toASN1Sequence().output(out);
  }

  public int
  length()
  {
    return toASN1Sequence().length();
  }
  
}
