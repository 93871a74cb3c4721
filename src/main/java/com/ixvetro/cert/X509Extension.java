/*
 * Represents one X.509 extension as an object identifier, a criticality flag and the raw bytes of
 * its value, and reads and writes it as a DER SEQUENCE. Parsing goes through input or the static
 * inputInstance; inputInstance picks a subclass from the type's "extension" property in the
 * OIDManager. The encoded SEQUENCE is cached in contents after the first output or length call.
 * Each setter and input clears that cache, so later output reflects the new fields.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Boolean;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Tag;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Generic X.509 extension. Unrecognized extensions, and those whose content
// is not parsed, keep their value as a byte array; recognized extensions are
// handled by subclasses registered with the OIDManager.


//============================================================================
// X509Extension Class
//============================================================================

public
class X509Extension implements ASN1Object {


  //==========================================================================
  // Public constants

  public static final ASN1ObjectID id_netscape_ce = 
    PKIX.id_netscape_ce;

  public static final ASN1ObjectID id_netscape_ce_type = 
    PKIX.id_netscape_ce_type;

  public static final ASN1ObjectID id_set_ce = 
    PKIX.id_set_ce;

  public static final ASN1ObjectID id_set_ce_type = 
    PKIX.id_set_ce_type;

 
  //==========================================================================
  // Data members
  
  protected boolean isDecoded = false;	// extension has been parsed

  // ASN.1 source types
  private ASN1ObjectID type;		// extension type
  /**
   * Defaults to false; when false it is left out of the encoding, so a non-critical extension
   * encodes as only the OID and the OCTET STRING.
   */
  private boolean critical;		// should be recognized
  /**
   * Holds the bytes carried inside the OCTET STRING, not the OCTET STRING itself; getASN1Value
   * parses them on demand.
   */
  private byte[] value;			// extension value

  /**
   * Built lazily by outputASN1 and shared by output and length; null means it must be rebuilt.
   */
  private ASN1Sequence contents = null;	// ASN1 representation

  
  //==========================================================================
  // Construction and initialization

  public X509Extension() { }

  protected
  X509Extension(ASN1ObjectID type)
  {
    this(type, false);
  }

  /**
   * Leaves value null until setValue supplies it.
   */
  protected
  X509Extension(ASN1ObjectID type, boolean critical)
  {
    this.type = type;
    this.critical = critical;
  }

  public
  X509Extension(ASN1ObjectID type, byte[] value)
  {
    this(type, false, value);
  }

  public
  X509Extension(ASN1ObjectID type, ASN1Object value)
  {
    // The ASN1 value is encoded to bytes here, once, at construction.
    this(type, false, Utils.toBytes(value));
  }

  public
  X509Extension(ASN1ObjectID type, boolean critical, byte[] value)
  {
    this.type = type;
    this.critical = critical;
    this.value = value;
  }

  public
  X509Extension(ASN1ObjectID type, boolean critical, ASN1Object value)
  {
    this(type, critical, Utils.toBytes(value));
  }

  public
  X509Extension(InputStream in)
    throws IOException
  {
    input(in);
  }

  public
  X509Extension(ASN1Sequence seq)
    throws IOException
  {
    input(seq);
  }

  // Reads an extension and instantiates the subclass registered for its
  // type, falling back to a generic X509Extension.
  public static
  X509Extension inputInstance(InputStream in)
    throws IOException
  {
    ASN1ConstructedInputStream seq = new ASN1SequenceInputStream(in);
    ASN1ObjectID type = new ASN1ObjectID(seq);
    // Same layout as input: the BOOLEAN is optional and taken as false when the next tag is not
    // BOOLEAN.
    boolean critical = seq.getCurrentTag() == ASN1Tag.BOOLEAN
      ? ASN1Boolean.inputValue(seq)
      : false;
    byte[] value = ASN1OctetString.inputValue(seq);
    seq.terminate();
    String extClass = OIDManager.getOIDManager()
      .getProperty(type, "extension");
    // only the unrecognized extension is used directly
    if (extClass == null) {
      return new X509Extension(type, critical, value);
    }
    X509Extension ret = null;
    try {
      // The registered class needs a public no-argument constructor; only critical and value are
      // copied onto it, through setters that also clear its cached encoding and decoded flag.
      ret = (X509Extension) Class.forName(extClass).newInstance();
      ret.setCritical(critical);
      ret.setValue(value);
    } catch (IllegalAccessException e) {
      // Reflection failures, including a registered class that is not an X509Extension, are
      // reported as IOException carrying the original exception's text.
      throw new IOException(e.toString());
    } catch (InstantiationException e) {
      throw new IOException(e.toString());
    } catch (ClassNotFoundException e) {
      throw new IOException(e.toString());
    } catch (ClassCastException e) {
      throw new IOException(e.toString());
    }
    return ret;
  }
  
  public boolean
  isRecognized()
  {
    // True when a subclass is registered for this type, whether or not this object is an instance
    // of it.
    return OIDManager.getOIDManager()
      .getProperty(getType(), "extension") != null;
  }

  public ASN1ObjectID
  getID()
  {
    return getType();
  }

  public ASN1ObjectID
  getType()
  {
    return type;
  }
    
  public boolean
  getCritical()
  {
    return critical;
  }

  protected void
  setCritical(boolean c)   
  {
    critical = c;
    // The cached encoding depends on this flag, so it must be rebuilt.
    reset();
  }
  
  public byte[]
  getValue()
  {
    return value;
  }

  protected void
  setValue(byte[] val)
  {
    value = val;
    reset();
    // Marks the new bytes as not yet parsed.
    isDecoded = false;
  }

  public ASN1Object
  getASN1Value()
    throws IOException {
    // Parses the value bytes afresh on each call; the result is not cached.
    return ASN1Utils.inputASN1Object(new UnsyncByteArrayInputStream(value));
  }

  public void
  output(OutputStream out)
    throws IOException
  {
    outputASN1().output(out);
  }

  private ASN1Sequence
  outputASN1()
  {
    if (contents != null)
      return contents;

    ASN1Sequence ret = new ASN1Sequence();
    ret.addElement(type);
    // The BOOLEAN is written only for true: critical=true gives three elements, false gives two.
    if (critical) {
      ret.addElement(new ASN1Boolean(critical));
    }
    ret.addElement(new ASN1OctetString(value));
    contents = ret;
    return contents;
  }
  
  private void
  reset()
  {
    contents = null;
  }
  
  public void
  input(InputStream in)
    throws IOException
  {
    reset();
    // Cleared first because every field is replaced by the read below.
    isDecoded = false;
    ASN1ConstructedInputStream seq = new ASN1SequenceInputStream(in);
    type = new ASN1ObjectID(seq);
    critical = seq.getCurrentTag() == ASN1Tag.BOOLEAN
      ? ASN1Boolean.inputValue(seq)
      : false;
    value = ASN1OctetString.inputValue(seq);
    seq.terminate();
  }

  public void
  input(ASN1Sequence seq)
    throws IOException 
  {
    // Re-encodes the sequence to bytes and parses them through the stream path, so both inputs
    // follow the same rules.
    input(Utils.toStream(seq));
  }

  public int
  length()
  {
    // Builds and caches the encoding if needed, so length matches what output writes.
    return outputASN1().length();
  }

  public String
  toString()
  {
    return new StringBuffer("oid = ").append(type)
      .append(", critical = ").append(critical)
      .append(", value = ").append(Utils.toHexString(value))
      .toString();
  }

}
