/*
 * Holds one alternative of the GeneralName CHOICE as a type plus an ASN.1 value, and checks on
 * every construction that the value has the shape the type expects. input reads the context tag
 * byte, rewrites it to the matching universal tag and parses the value. It then passes the value
 * through the same initialize checks the public constructors use. getContents adds the tag back
 * for output and length: implicitly for every type except directoryName, which is wrapped
 * explicitly. equals and hashCode both work on the value's DER bytes.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1EncodingMethod;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.ASN1.ASN1Tag;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.Utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
    GeneralName ::= CHOICE {
        otherName [0] OtherName,
        rfc822Name [1] IA5String,
        dNSName [2] IA5String,
        x400Address [3] ORAddress,
        directoryName [4] Name,
        ediPartyName [5] EDIPartyName,
        uniformResourceIdentifier [6] IA5String,
        iPAddress [7] OCTET STRING,
        registeredID [8] OBJECT IDENTIFIER }

    OtherName ::= SEQUENCE {
        type-id OBJECT IDENTIFIER,
        value [0] EXPLICIT ANY DEFINED BY type-id }

    EDIPartyName ::= SEQUENCE {
        nameAssigner [0] DirectoryString OPTIONAL,
        partyName [1] DirectoryString }
 */
public class GeneralName implements ASN1Object {
  /**
   * Fixed set of the nine alternatives, compared by identity; this holds because the constructor
   * is private and only these constants exist.
   */
  public static class Type {
    public static final Type OTHER_NAME = new Type(0, "otherName");
    public static final Type RFC822_NAME = new Type(1, "rfc822Name");
    public static final Type DNS_NAME = new Type(2, "dNSName");
    public static final Type X400_ADDRESS = new Type(3, "x400Address");
    public static final Type DIRECTORY_NAME = new Type(4, "directoryName");
    public static final Type EDI_PARTY_NAME = new Type(5, "ediPartyName");
    public static final Type URI = new Type(6, "uniformResourceIdentifier");
    public static final Type IP_ADDRESS = new Type(7, "iPAddress");
    public static final Type REGISTERED_ID = new Type(8, "registeredID");

    /**
     * Context tag number, also used as the case label in input and getContents.
     */
    private int tag; // 0-8
    private String name;

    private Type(int tag, String name) {
      this.tag = tag;
      this.name = name;
    }

    private int getTag() { return tag; }

    public String toString() { return name; }
  }

  private Type type;
  private ASN1Object value;
  /**
   * Cached tagged encoding; initialize sets it to null whenever the type or value changes.
   */
  private ASN1Object contents = null;

  public GeneralName(Type type, ASN1Object value) {
    try {
      // Validation failures from initialize surface as IllegalArgumentException, so these
      // constructors throw no checked exception.
      initialize(type, value);
    }
    catch (IOException e) {
      throw new IllegalArgumentException(e.toString());
    }
  }

  public GeneralName(Type type, String s) {
    this(type, new ASN1String(s, ASN1Tag.IA5_STRING));
  }

  public GeneralName(X500Name name) {
    this(Type.DIRECTORY_NAME, name);
  }

  public GeneralName(InputStream in) throws IOException {
    input(in);
  }

  private void initialize(Type type, ASN1Object value) throws IOException {
    if (type == Type.OTHER_NAME) {
      // An otherName must reparse as a SEQUENCE holding an object identifier followed by a
      // constructed [0] element.
      ASN1ConstructedInputStream der = (new ASN1SequenceInputStream(Utils.toStream(value)));
      new ASN1ObjectID(der);
      new ASN1ConstructedInputStream(der, 0);
      der.terminate();
    }
    else if (type == Type.RFC822_NAME || type == Type.DNS_NAME || type == Type.URI) {
      if (value instanceof ASN1String) {
        if (((ASN1String)value).getTag() != ASN1Tag.IA5_STRING) {
          throw new ASN1FormatException("Invalid value for " + type);
        }
      }
      else {
        throw new ASN1FormatException("Invalid value for " + type);
      }
    }
    else if (type == Type.X400_ADDRESS || type == Type.IP_ADDRESS) {
      if (!(value instanceof ASN1OctetString)) {
        throw new ASN1FormatException("Invalid value for " + type);
      }
    }
    else if (type == Type.DIRECTORY_NAME || type == Type.EDI_PARTY_NAME) {
      // directoryName and ediPartyName are only checked to reparse as a SEQUENCE; the parsed
      // object is discarded.
      new ASN1Sequence(Utils.toStream(value));
    }
    else if (type == Type.REGISTERED_ID) {
      // The parsed result is discarded; only a parse failure matters here.
      new ASN1ObjectID(Utils.toStream(value));
    }
    // Fields are assigned only after every check passes, so a rejected value leaves the previous
    // type and value in place.
    this.contents = null;
    this.type = type;
    this.value = value;
  }

  public Type getType() {
    return type;
  }

  public ASN1Object getValue() {
    return value;
  }

  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (getClass() == other.getClass()) {
      GeneralName gn = (GeneralName)other;
      if (type == gn.type) {
        // Two GeneralNames are equal when they share a Type constant and their values encode to
        // the same bytes.
        return Utils.areEqual(Utils.toBytes(value),
                              Utils.toBytes(gn.value));
      }
      else return false;
    }
    // A GeneralName also equals any ASN1Object whose encoding matches its value without the
    // context tag.
    if (other instanceof ASN1Object) {
      return Utils.areEqual(Utils.toBytes(value),
                            Utils.toBytes((ASN1Object)other));
    }
    return false;
  }

  /**
   * Hashes the value's encoding, the part that equals compares in both of its cases.
   */
  public int hashCode() {
    return Utils.hashBytes(value);
  }

  public String toString() {
    if (value == null) return "";
    else return "{ " + type + ": " + value + " }";
  }

  public void input(InputStream in) throws IOException {
    PushbackInputStream pushback;
    // Reuses a stream that is already a pushback stream rather than wrapping it again.
    if (in instanceof PushbackInputStream) {
      pushback = (PushbackInputStream)in;
    }
    else {
      pushback = new PushbackInputStream(in);
    }
    ASN1Object value;
    Type type;
    int tag = pushback.read();

    // An empty stream gives EOFException instead of a format error.
    if (tag == -1) throw new EOFException();
    // keep the constructed bit, replace the context tag with the universal one
    int encodingMethod = ASN1EncodingMethod.CONSTRUCTED & tag;
    // Low five bits other than 0 to 8 throw a format error.
    switch (tag & 0x1f) {
    case 0:
      type = Type.OTHER_NAME;
      pushback.unread(encodingMethod | ASN1Tag.SEQUENCE);
      value = new ASN1Sequence(pushback);
      break;
    case 1:
      type = Type.RFC822_NAME;
      pushback.unread(encodingMethod | ASN1Tag.IA5_STRING);
      value = new ASN1String(pushback);
      break;
    case 2:
      type = Type.DNS_NAME;
      pushback.unread(encodingMethod | ASN1Tag.IA5_STRING);
      value = new ASN1String(pushback);
      break;
    case 3:
      type = Type.X400_ADDRESS;
      pushback.unread(encodingMethod | ASN1Tag.OCTET_STRING);
      value = new ASN1OctetString(pushback);
      break;
    case 4:
      type = Type.DIRECTORY_NAME;
      // directoryName is explicitly tagged, so the original [4] byte goes back and the Name is
      // read inside that constructed wrapper.
      pushback.unread(tag);
      ASN1ConstructedInputStream der = new ASN1ConstructedInputStream(pushback, 4);
      value = new X500Name(der);
      der.terminate();
      break;
    case 5:
      type = Type.EDI_PARTY_NAME;
      pushback.unread(encodingMethod | ASN1Tag.SEQUENCE);
      value = new ASN1Sequence(pushback);
      break;
    case 6:
      type = Type.URI;
      pushback.unread(encodingMethod | ASN1Tag.IA5_STRING);
      value = new ASN1String(pushback);
      break;
    case 7:
      type = Type.IP_ADDRESS;
      pushback.unread(encodingMethod | ASN1Tag.OCTET_STRING);
      value = new ASN1OctetString(pushback);
      break;
    case 8:
      type = Type.REGISTERED_ID;
      pushback.unread(encodingMethod | ASN1Tag.OBJECT_ID);
      value = new ASN1ObjectID(pushback);
      break;
    default:
      throw new ASN1FormatException("Unrecognized tag for GeneralName");
    }
    // Decoded values pass the same checks as constructor arguments, which also clears the cached
    // encoding.
    initialize(type, value);
  }

  private ASN1Object getContents() {
    if (this.contents == null) {
      // Example: a dNSName of tag 2 becomes its IA5 string retagged implicitly as [2], while a
      // directoryName nests the whole Name inside a constructed [4].
      switch (type.getTag()) {
      case 0: case 1: case 2: case 3: case 5: case 6: case 7: case 8:
        contents = ASN1Utils.addImplicitTag(value, type.getTag());
      break;
      case 4:
        contents = new ASN1GenericConstructed(value, type.getTag());
        break;
      }
    }
    return contents;
  }

  public void output(OutputStream out) throws IOException {
    getContents().output(out);
  }

  public int length() {
    return getContents().length();
  }
}
