/*
 * Models the distribution point name of a CRL distribution point, held either as a list of general
 * names or as a single relative distinguished name, and converts it to and from DER. The
 * constructors and addGeneralName fill in one form. When input reads tag 0 or 1 it sets that form
 * and nulls the other. toASN1 builds the tagged encoding once and caches it in contents, which
 * output and length both use.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1EncodingMethod;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Tag;
import com.ixvetro.ASN1.ASN1Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Vector;

public class CRLDistPointName implements ASN1Object {
  /**
   * Vector of GeneralName entries; when non-null, the full-name form is the one encoded, even if
   * relativeName is also set.
   */
  private Vector fullName;
  private X500RDN relativeName;
  /**
   * Cached encoding, built on the first output or length call and reused after that.
   */
  private transient ASN1Object contents;

  public CRLDistPointName(GeneralName fullNameElement) {
    fullName = new Vector();
    fullName.addElement(fullNameElement);
  }

  public CRLDistPointName(Vector fullName) {
    this.fullName = fullName;
  }

  public CRLDistPointName(X500RDN relativeName) {
    this.relativeName = relativeName;
  }

  public CRLDistPointName(InputStream in) throws IOException {
    input(in);
  }

  public void addGeneralName(GeneralName name) {
    if (fullName == null) fullName = new Vector();
    fullName.addElement(name);
  }

  public Vector getFullName() {
    return fullName;
  }

  public X500RDN getRelativeName() {
    return relativeName;
  }

  public void input(InputStream in) throws IOException {
    PushbackInputStream pushback = new PushbackInputStream(in);
    ASN1ConstructedInputStream der;
    int first = pushback.read();

    // Tag 0 selects the full-name list and tag 1 the relative name; any other tag parses nothing
    // more, so the check below throws unless a name was already held.
    int tag = ASN1Utils.getTag(first);
    if (tag == 0) {
      // replace the context tag with a universal SEQUENCE, keeping the constructed bit
      pushback.unread((first & ASN1EncodingMethod.CONSTRUCTED) + ASN1Tag.SEQUENCE);
      if (fullName == null) fullName = new Vector();
      else fullName.removeAllElements();
      der = new ASN1SequenceInputStream(pushback);
      while (der.hasMoreData()) fullName.addElement(new GeneralName(der));
      der.terminate();
      relativeName = null;
    }
    else if (tag == 1) {
      // replace the context tag with a universal SET, keeping the constructed bit
      pushback.unread((first & ASN1EncodingMethod.CONSTRUCTED) + ASN1Tag.SET);
      fullName = null;
      relativeName = new X500RDN(pushback);
    }

    if ((fullName == null || fullName.size() == 0) && relativeName == null) {
      throw new ASN1FormatException("No name elements found in CRLDistPointName");
    }
  }

  private ASN1Object toASN1() {
    if (contents == null) {
      if (fullName != null) {
        contents = new ASN1GenericConstructed(fullName, 0);
      }
      else {
        // relativeName != null
        contents = ASN1Utils.addImplicitTag(relativeName, 1);
      }
    }
    return contents;
  }

  public void output(OutputStream out) throws IOException {
    toASN1().output(out);
  }

  public int length() {
    return toASN1().length();
  }
}
