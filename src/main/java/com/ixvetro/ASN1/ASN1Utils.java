package com.ixvetro.ASN1;

import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.util.Date;

/**
<p>
Some miscellaneous methods used for BER and DER encoding and decoding
of ASN.1 objects, plus some OIDs that are likely to be used in
a security toolkit.
*/
public class ASN1Utils {

  private ASN1Utils() { }

  /*************************************************************************/
  /**                                                                     **/
  /**                          Global Methods                             **/
  /**                                                                     **/
  /*************************************************************************/

  /**
  Decodes an ASN.1 object from the input stream and returns an object of
  a type that subclasses ASN1Object, depending on the type of object read.
  If an unknown or non-universal tag is read in, then a generic primitive
  or constructed object is returned, depending on the value of the
  encoding method flag.

  <blockquote><pre>
  ASN1Object obj = ASN1Utils.inputASN1Object( in );
  if ( obj instanceof ASN1Sequence ) ...
  if ( obj instanceof ASN1GenericPrimitive ) ...
  if ( obj instanceof ASN1Boolean ) ...
  </pre></blockquote>
  @param in source stream
  @return object of a subclass of ASN1Object
  */
  public static ASN1Object inputASN1Object(InputStream in) 
          throws IOException {
    PushbackInputStream pin = new PushbackInputStream(in);
    int b = Utils.inputByte(pin);
    // The first byte is pushed back so each constructor below reads the complete encoding, header
    // included, from pin.
    pin.unread((byte) b);
    
    // The top two bits hold the class, and only universal tags map to specific types.
    if ((b & 0xC0) == ASN1TagClass.UNIVERSAL) {
      // The low five bits are the tag number. 31, the multi-byte tag form, falls to the default
      // like any unlisted number.
      int tag = b & 0x1F;
      switch (tag) {
        case 0x00:
          // A zero universal tag is the end-of-contents marker, which cannot start an object.
          throw new ASN1FormatException("Unexpected end-of-contents octet.");
        case ASN1Tag.BOOLEAN: return new ASN1Boolean(pin);
        case ASN1Tag.INTEGER: return new ASN1Integer(pin);
        case ASN1Tag.BIT_STRING: return new ASN1BitString(pin);
        case ASN1Tag.OCTET_STRING: return new ASN1OctetString(pin);
        case ASN1Tag.NULL: return new ASN1Null(pin);
        case ASN1Tag.OBJECT_ID: return new ASN1ObjectID(pin);
        case ASN1Tag.IA5_STRING: return new ASN1String(pin);
        case ASN1Tag.SEQUENCE: return new ASN1Sequence(pin);
        case ASN1Tag.SET: return new ASN1Set(pin);
        case ASN1Tag.T61_STRING: return new ASN1String(pin);
        case ASN1Tag.PRINTABLE_STRING: return new ASN1String(pin);
        case ASN1Tag.VISIBLE_STRING: return new ASN1String(pin);
    	case ASN1Tag.UTCTIME: return new ASN1Date(pin);
	    case ASN1Tag.GENERALIZED_TIME: return new ASN1Date(pin);
	    case ASN1Tag.BMP_STRING: return new ASN1String(pin);
	    case ASN1Tag.UTF8_STRING: return new ASN1String(pin);
	    case ASN1Tag.UNIVERSAL_STRING: return new ASN1String(pin);
	    case ASN1Tag.GENERAL_STRING: return new ASN1String(pin);
	    case ASN1Tag.GRAPHIC_STRING: return new ASN1String(pin);
      	case ASN1Tag.NUMERIC_STRING: return new ASN1String(pin);
      	case 21: return new ASN1String(pin); // VideotexString
	    // The constructed flag decides between the two generic types.
	    default: if ((b & ASN1EncodingMethod.CONSTRUCTED) == 0) {
	               return new ASN1GenericPrimitive(pin);
	             }
	             else {
	               return new ASN1GenericConstructed(pin);
	             }
        }
      }
      else if ((b & ASN1EncodingMethod.CONSTRUCTED) == 0) {
        return new ASN1GenericPrimitive(pin);
      }
      else {
        return new ASN1GenericConstructed(pin);
      }
  }
  
  /**
   * Only the first object in the array is decoded.
   */
  public static ASN1Object inputASN1Object(byte[] b)
    throws IOException
  { return inputASN1Object(new UnsyncByteArrayInputStream(b)); }
  
  /**
  Used by various classes to output the length of an ASN.1 object.
  @param o object to write bytes of length
  @param n number indicating length of object in bytes
  @exception IOException on write
  */
  public static void outputLengthBytes(OutputStream o, int n)
    throws IOException
  {
    // The short form is used below 128. Otherwise the code writes 0x80 plus the count of length
    // bytes, then the length big-endian, so 300 gives 0x82 0x01 0x2C.
    if (n < 128) {
      o.write(n);
    }
    else {
      int nBytes;
      if (n >= 0x1000000) nBytes = 4;
      else if (n >= 0x10000) nBytes = 3;
      else if (n >= 0x100) nBytes = 2;
      else nBytes = 1;
      o.write(0x80 | nBytes);
      for (int i = nBytes - 1; i >= 0; --i) {
        o.write((n >> (8 * i)) & 0xFF);
      }
    }
  }
  
  /**
  Base-128 refers to a series of septets (seven-bit integers packed into
  bytes with the high bit set on all but the last one to indicate end
  of string).  Used by ASN1ObjectID.
  @param id object ID component to encode
  @param out destination output stream
  */
  public static void outputBase128(int id, OutputStream out) throws IOException {
    for (int i = lengthBase128(id)-1; i >= 0; --i) {
      // Groups go out most significant first, with bit 0x80 on all but the last, so 840 gives 0x86
      // 0x48.
      int b = (id >> (7 * i)) & 0x007F;
      if (i != 0) b |= 0x80;
      out.write(b);
    }
  }
  
  /**
  @alpha
  @param id object ID component to encode
  @return base-128 sequence
  */
  public static byte[] toBytesBase128(int id) {
    byte[] bs = new byte[lengthBase128(id)];
    for (int i = bs.length - 1; i >= 0; --i) {
      int b = (id >> (7 * i)) & 0x007F;
      if (i != 0) b |= 0x80;
      // i counts groups from the least significant, so bs[0] receives the highest group.
      bs[bs.length - 1 - i] = (byte) b;
    }
    return bs;
  }
  
  /**
  @alpha
  @return component decoded from at most five base-128 bytes
  */
  public static int inputBase128(InputStream in)
    throws IOException
  {
    int n = 0;
    // The loop ends after five bytes, or before a shift once the top byte of n is set, since seven
    // more bits would push set bits out of the int. Both cases throw. Reading 0x86 0x48 gives 6 *
    // 128 + 72 = 840.
    for (int i = 0; (i <= 4) && ((n & 0xFF000000) == 0); ++i) {
      int b = Utils.inputByte(in);
      n <<= 7;
      n |= (b & 127);
      if ((b & 128) == 0) return n;
    }  
    throw new InvalidInputException("Component too large.");
  }
  /**
  @alpha
  */
  public static int lengthBase128(int id) {
    // Each base-128 byte carries seven bits: 0x80 needs two bytes, 0x4000 three, up to five for
    // 0x10000000 and above.
    if (id >= 0x10000000) return 5;
    else if (id >= 0x00200000) return 4;
    else if (id >= 0x00004000) return 3;
    else if (id >= 0x00000080) return 2;
    else return 1;
  }
  
  /**
  @alpha
  */
  public static int lengthBase256(int id) {
    // This is the byte count of an unsigned value, at least one, so 0 needs one byte and 0x100
    // needs two.
    if (id >= 0x01000000) return 4;
    else if (id >= 0x00010000) return 3;
    else if (id >= 0x00000100) return 2;
    else return 1;
  }
  
  /**
  @alpha
  @return object like (1.2.840.113549) is prefix of polyad (1.2.840.113549.6.42).
  */
  public static boolean isPrefix(int[] prefix, int[] polyad) {
    // Equal arrays count as a prefix, and an empty prefix matches any array.
    if (prefix.length > polyad.length) {
      return false;
    }
    for (int i = 0, n = prefix.length; i < n; ++i) {
      if (prefix[i] != polyad[i]) return false;
    }
    return true;
  }
  
  /**
  Writes the identifier octet of a constructed type followed by an
  indefinite length octet.
  @alpha
  @param out
  @param tagClass e.g. ASN1TagClass.CONTEXT_SPECIFIC
  @param tag nonuniversal tag for new type, e.g. ASN1Tag.OCTET_STRING
  */
  public static void outputHeader(OutputStream out, int tagClass, int tag)
    throws IOException
  {
    out.write(tagClass + tag + ASN1EncodingMethod.CONSTRUCTED);
    // 0x80 is the indefinite-length octet, so the contents must be closed with
    // outputEndOfContents.
    out.write(128);
  }

  public static void outputEndOfContents(OutputStream out)
    throws IOException
  {
    // Two zero octets end an indefinite-length encoding started by outputHeader.
    out.write( 0 );
    out.write( 0 );
  }
  
  /**
   * This keeps the low five bits of an identifier octet, dropping the class and constructed bits.
   */
  public static int getTag(int id) { return id & 0x1F; }
  
  public static ASN1Object addImplicitTag(ASN1Object o, int tag) {
	  try {
		  // The object is encoded and its header read back, leaving i at the first body byte.
		  InputStream i = Utils.toStream( o );
		  ASN1Header header = new ASN1Header( i ); 
		  if ( header.getEncodingMethod() == ASN1EncodingMethod.PRIMITIVE ) {
			   // A primitive body is copied out and given the new tag.
			   final byte[] body = header.readBody( i );
			  return new ASN1GenericPrimitive( body, tag );
		  }
		  // A constructed body is not re-parsed. The new context-specific header keeps the
		  // original encoding method and body length, and the rest of i follows it unchanged.
		  ASN1Header newHeader
		    = new ASN1Header( tag,
		                      ASN1TagClass.CONTEXT_SPECIFIC,
		                      header.getEncodingMethod(),
		                      header.getBodyLength() );
		  return new ASN1GenericConstructed 
		    (   new SequenceInputStream
		        (   Utils.toStream( newHeader ),
		            i ) );
      } catch ( IOException e ) {
    	  // The method declares no checked exceptions, so an IOException is rethrown as
    	  // StreamableOutputException, which must therefore be unchecked.
    	  throw new StreamableOutputException( e.toString() );
	  }
  }

  /**
  @alpha
  */
  public static String inputASN1String( ASN1Header header, InputStream in )
    throws IOException
  {
  	// The caller has already consumed the header from in. It is encoded again and put in front so
  	// inputValue sees the whole encoding, and the methods below follow the same pattern.
  	return ASN1String.inputValue(
           new SequenceInputStream
           ( Utils.toStream( header ), in ));
  }

  /**
  @alpha
  */
  public static BigInteger inputASN1Integer( ASN1Header header,
    InputStream in )
    throws IOException
  {
  	return ASN1Integer.inputValue(
           new SequenceInputStream
           ( Utils.toStream( header ), in ));
  }
  
  /**
  @alpha
  */
  public static byte[] inputASN1OctetString( ASN1Header header, InputStream in )
    throws IOException
  {
  	return ASN1OctetString.inputValue(
           new SequenceInputStream
           ( Utils.toStream( header ), in ));
  }

  /**
  @alpha
  */
  public static byte[] inputASN1BitString( ASN1Header header, InputStream in )
    throws IOException
  {
  	return ASN1BitString.inputValue(
           new SequenceInputStream
           ( Utils.toStream( header ), in ));
  }

  /**
  @alpha
  */
  public static int[] inputASN1ObjectID( ASN1Header header, InputStream in )
    throws IOException
  {
  	return ASN1ObjectID.inputValue(
           new SequenceInputStream
           ( Utils.toStream( header ), in ));
  }
  
  /**
  @alpha
  */
  public static Date inputASN1Date( ASN1Header header, InputStream in )
    throws IOException
  {
  	return ASN1Date.inputValue( 
    	   new SequenceInputStream 
    	   ( Utils.toStream( header ), in ));
  }
  
  /*************************************************************************/
  /**                                                                     **/
  /**                        Object ID Prefix Definitions                 **/
  /**                                                                     **/
  /*************************************************************************/
  
  /**
  RSA Data Security, Inc. (1.2.840.113549).
  */
  public static final int[] rsaID = {1,2,840,113549};
  /**
  Netscape, Inc. (2.16.840.1.113730).
  */
  public static final int[] netscapeID = {2,16,840,1,113730};
  /**
  Entrust, Inc. (1.2.840.113533.7).
  */
  public static final int[] entrustID = {1,2,840,113533,7};
  /**
  (1.3.6.1.4.1.2518)
  */
  public static final int[] ixvetroID = {1,3,6,1,4,1,2518};
  /**
  Public-Key Cryptography Standards 
  <blockquote><pre>(1.2.840.113549.1)</pre></blockquote>
  */
  public static final int[] pkcsID = {1,2,840,113549,1};
  
  /**
  X.500 attribute types
  <blockquote><pre>(2.5.4)</pre></blockquote>
  */
  public static final int[] attrTypeID = {2, 5, 4};
  
  /**
  OIW algorithms (1.3.14.3.2).
  */
  public static final int[] oiwAlgID = {1,3,14,3,2};
  
  /**
  X9 algorithms (1.2.840.10040.4).
  */
  public static final int[] xcmID = {1,2,840,10040,4};
  
  /**
  IANA security branch (1.3.6.1.5.5.8).
  */
  public static final int[] iana = {1,3,6,1,5,5,8};
  
  /**
   * (2.16.840.1.101.3.4), an arc to test with isPrefix like the prefixes above.
   */
  public static final int[] nistAlgorithms = {2,16,840,1,101,3,4};
  
  /**
  <blockquote><pre>1.3.6.1.4.1.3029</pre></blockquote>
  */
  public static final int[] dds = {1,3,6,1,4,1,3029};

}
