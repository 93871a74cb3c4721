package com.ixvetro.ASN1;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ASN1String implements ASN1TaggedObject {
	
	private ASN1Header header;
	private String value;
	private byte[] valueUTF8;
	
	private final static int DEFAULT_TAG
	  = ASN1Tag.IA5_STRING;
	
	/*************************************************************************/
	/**                                                                     **/
	/**                          Public Constructors                        **/
	/**                                                                     **/
	/*************************************************************************/
	
	/**
	Builds an ASN.1 string from the given value.  The encoded form
	will be IA5String.
	<p>
	If you need another encoding, see <tt>outputValue</tt>.
	<p>
	*/
	public ASN1String(String value) {
		initialize(value, DEFAULT_TAG);
	}
	
	/**
	@alpha
	*/
	public ASN1String(String value, int tag) {
		initialize(value, tag);
	}

	/**
	@alpha
	*/
	public ASN1String(InputStream i) 
	  throws IOException {
		input(i);
	}
	
	/*************************************************************************/
	/**                                                                     **/
	/**                         Inherited Methods                           **/
	/**                                                                     **/
	/*************************************************************************/
	
	/**
	@return name of the string type followed by the quoted value.
	*/
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// This throws for any tag outside the list, and the (String, int) constructor does not
		// check its tag. Tag 21 is VideotexString.
		switch ( header.getTag() ) {
		case ASN1Tag.IA5_STRING :
			sb.append( "IA5String" ); break;
		case ASN1Tag.PRINTABLE_STRING :
			sb.append( "PrintableString" ); break;
		case ASN1Tag.UTF8_STRING :
			sb.append( "UTF8String" ); break;
		case ASN1Tag.BMP_STRING  :
			sb.append( "BMPString" ); break;
		case ASN1Tag.UNIVERSAL_STRING :
			sb.append( "UniversalString" ); break;
		case ASN1Tag.VISIBLE_STRING :
			sb.append( "VisibleString" ); break;
		case ASN1Tag.T61_STRING :
			sb.append( "T61String" ); break;
		case ASN1Tag.GRAPHIC_STRING :
			sb.append( "GraphicString" ); break;
		case ASN1Tag.GENERAL_STRING :
			sb.append( "GeneralString" ); break;
		case ASN1Tag.NUMERIC_STRING :
			sb.append( "NumericString" ); break;
		case 21 :
			sb.append( "VideotexString" ); break;
		default :
			throw new IllegalStateException( "Unknown ASN.1 string type." );
		}
		sb.append( " \"" ); sb.append( value ); sb.append( '\"' );
		return sb.toString();
	}
	
	/**
	Reads an encoded ASN.1 character string, primitive or constructed,
	from the input stream and replaces the value and header of this object.
	@param i an encoded ASN.1 character string
	*/
	public void input(InputStream i) 
	  throws 
             IOException
	{
	  StringBuffer sb = new StringBuffer();
	  int tag = inputChunk( i, sb );
	  // The header is rebuilt from the decoded value, not kept from the stream.
	  initialize( sb.toString(), tag );
	}
					      	  
	/**
	Writes the header and the encoded body of this string to the
	output stream.
	*/
	public void output(OutputStream out)
	  throws IOException
	{
	  header.output( out );
	  final int tag = header.getTag();
	  // These tests must match the ones in initialize so the bytes written equal the body length
	  // in the header.
	  if ( tag == ASN1Tag.UTF8_STRING ) {
	  	// valueUTF8 is set only for a UTF8String tag, and it always comes from the same initialize
	  	// call as the header.
	  	out.write( valueUTF8 );
	  }
	  else if ( tag == ASN1Tag.BMP_STRING ) {
	  	outputBodyBMP( out, value );
	  }
	  else if ( tag == ASN1Tag.UNIVERSAL_STRING ) {
  	    outputBodyUniversal( out, value );
	  }
	  else {
  	    outputBodyAscii( out, value );
	  }
	}

	/**
	@return length of encoded string, in bytes
	*/
	public int length() {
		return header.totalLength();
	}	
	
	
	/*************************************************************************/
	/**                                                                     **/
	/**                       Methods from ASN1TaggedObject                 **/
	/**                                                                     **/
	/*************************************************************************/
	
	/**
	@alpha
	*/
	public ASN1Header getHeader() {
		return header;
	}
	
	/**
	@alpha
	*/
	public String getValue() {
		return value;
	}
	
	/**
	@alpha
	*/
	public int getTag() {
		return header.getTag();
	}
	

	
	/*************************************************************************/
	/**                                                                     **/
	/**                         Internal Methods                            **/
	/**                                                                     **/
	/*************************************************************************/
	
	private void initialize( String value, int tag ) {
		// Every branch but UTF-8 calls value.length(), so a null value throws NullPointerException
		// there.
		this.value = value;
		int bodyLength;
		// The body length must equal what output writes: the UTF-8 byte count, two bytes per char
		// for BMPString, four for UniversalString, one otherwise. For example, a 5-char BMPString
		// has a 10-byte body. The UTF-8 bytes are kept so output writes exactly the bytes counted
		// here.
		if ( tag == ASN1Tag.UTF8_STRING ) {
		  valueUTF8 = Utils.toUTF8( value );
		  bodyLength = valueUTF8.length;
		}
		else if ( tag == ASN1Tag.BMP_STRING ) {
			bodyLength = 2 * value.length();
		}
		else if ( tag == ASN1Tag.UNIVERSAL_STRING ) {
			bodyLength = 4 * value.length();
		}
		else {
			bodyLength = value.length();
		}
		// The header is always primitive, so a string read in constructed form is written back as
		// one primitive string holding the joined value.
		header = new ASN1Header( tag, 
			                     ASN1TagClass.UNIVERSAL, 
			                     ASN1EncodingMethod.PRIMITIVE,
			                     bodyLength );
	}
	
	/*************************************************************************/
	/**                                                                     **/
	/**                            Static Methods                           **/
	/**                                                                     **/
	/*************************************************************************/
	
	/**
	Reads in the value of an ASN.1 string from the input stream.
	<blockquote><pre>
	String name = ASN1String.inputValue( in );
	</pre></blockquote>
	@param in source input stream
	@exception IOException if the ASN.1 string cannot be read
	@return decoded value
	*/
	public static String inputValue(InputStream in)
	  throws IOException 
	{
	  StringBuffer sb = new StringBuffer();
	  // The returned tag is dropped, so any supported string type is accepted.
	  inputChunk( in, sb );
	  return sb.toString();
	}
						     
	/**
	@alpha
	known tags: IA5String, PrintableString, UTF8String,
	            UniversalString, BMPString, VisibleString,
	            T61String, GraphicString, GeneralString.
	Constructed strings are read recursively; every chunk must carry
	the same tag as the outer string.
	@param in source input stream
	@param sb buffer receiving the decoded characters
	@return tag of the string read
	*/
	private static int inputChunk(InputStream in, StringBuffer sb) 
	  throws IOException
	{
	  ASN1Header header = new ASN1Header( in );
	  // The class is checked first because these tag numbers name string types only in the
	  // universal class.
	  header.checkTagClass( ASN1TagClass.UNIVERSAL );
	
	  int tag = header.getTag();
	  // Any tag not listed is rejected before its body is read. Tag 21 is the VideotexString named
	  // in toString.
	  if (
	    (tag != ASN1Tag.PRINTABLE_STRING)
	    && (tag != ASN1Tag.T61_STRING)
	    && (tag != ASN1Tag.IA5_STRING)
	    && (tag != ASN1Tag.GRAPHIC_STRING)
	    && (tag != ASN1Tag.VISIBLE_STRING)
  	    && (tag != ASN1Tag.GENERAL_STRING)
	    && (tag != ASN1Tag.BMP_STRING)
	    && (tag != ASN1Tag.UNIVERSAL_STRING)
	    && (tag != ASN1Tag.UTF8_STRING)
	    && (tag != ASN1Tag.NUMERIC_STRING)
	    && (tag != 21) // VideotexString
	  ) {
		 throw new ASN1FormatException
		   ( "Got tag " + tag + " instead of an ASN.1 string type." );
	  }
	  // A constructed string is read chunk by chunk through a stream bounded by the outer header,
	  // and each chunk appends to the same buffer. Every chunk must carry the outer tag, or an
	  // ASN1FormatException is thrown.
	  if ( header.getEncodingMethod() != ASN1EncodingMethod.PRIMITIVE ) {
		  ASN1ConstructedInputStream si
		    = new ASN1ConstructedInputStream( in, header );
          int nextTag;
		  while ( si.hasMoreData() ) {
			nextTag = inputChunk( si, sb );
			if ( nextTag != tag ) {
				throw new ASN1FormatException
				  ( "Got tag " + nextTag + " instead of " + tag + "." );
 			}
		  }
		  si.terminate();
		  return tag;
	  }
      byte[] value = header.readBody( in );
      if ( tag == ASN1Tag.BMP_STRING ) {
      	// Reading stops below value.length - 1, so a trailing odd byte is skipped, not read past
      	// the end.
      	final int lastIndex = value.length - 1;
      	final int delta = 2;
           for (int i = 0; i < lastIndex; i += delta) {
      		// Shifting a signed byte sign-extends, but the char cast drops those upper bits. The
      		// low byte is masked so its sign bits cannot overwrite the high byte, so bytes 0x00
      		// 0xE9 give U+00E9.
      		int ch = ((value[i] << 8) | ((int) value[i+1] & 0xFF) );
      		sb.append( (char) ch );
      	}
      	return tag;
      }
      if ( tag == ASN1Tag.UNIVERSAL_STRING ) {
      	// Only whole four-byte groups are read, and up to three trailing bytes are skipped.
      	final int lastIndex = value.length - 3;
      	final int delta = 4;
           for (int i = 0; i < lastIndex; i += delta) {
      		int ch
      		  = ( (value[i]   << 24)
      		          | (value[i+1] << 16)
      		          | (value[i+2] << 8 )
      		          | ((int) value[i+3] & 0xFF) );
      		// The char cast keeps only the low 16 bits of each four-byte code.
      		sb.append( (char) ch );
      	}
      	return tag;
      }
      if ( tag == ASN1Tag.UTF8_STRING ) {
      	sb.append( Utils.fromUTF8( value ) );
      	return tag;
      }
      for (byte b : value) {
      	// Masking maps bytes 0x80 to 0xFF onto U+0080 to U+00FF, not negative values. All
      	// remaining tags decode one byte per char.
      	final int ch = (int) b & 0xFF;
      	sb.append( (char) ch );
      }
	  return tag;
	}
						   
	/*************************************************************************/
	/**                                                                     **/
	/**                        Output Routines                              **/
	/**                                                                     **/
	/*************************************************************************/
	
	/**
	Writes the value to the output stream as an IA5String.
	The encoding can be overidden with <tt>outputValue</tt> or
	<tt>outputValueWithTag</tt>.
	<blockquote><pre>
	ASN1String.outputValue( out, val );
	</blockquote></pre>
	@param out destination output stream
	@param value Unicode text string
	@exception IOException oops
	*/
	public static void outputValue(OutputStream out, String value)
	  throws IOException
	{
	  outputValueWithTag( out, value, DEFAULT_TAG, ASN1TagClass.UNIVERSAL );
	}
	  
	/**
	@param out destination output stream
	@param value Unicode text string
	@exception IOException oops
	*/
	public static void outputValue(OutputStream out, String value, int tag)
	  throws IOException
	{
	  outputValueWithTag( out, value, tag, ASN1TagClass.UNIVERSAL );
	}
	
	/**
	@alpha
	@param out destination output stream
	@param value Unicode text string
	@param tag ASN.1 tag to append
	@exception IOException oops
	*/
	public static void outputValueWithTag(OutputStream out, String value, int tag )
	  throws IOException
	{
	  // The public three-argument form always writes a context-specific tag.
	  outputValueWithTag( out, value, tag, ASN1TagClass.CONTEXT_SPECIFIC );
	}
		  
	private static void outputValueWithTag(OutputStream out, String value, 
	  int tag, int tagClass ) throws IOException
	{
	  // Tag and class share one identifier byte. The tag also picks the body encoding whatever the
	  // class, so a context-specific tag equal to a string tag number gets that string's encoding.
	  out.write( tag + tagClass );
	 
	  if ( tag == ASN1Tag.UTF8_STRING ) { 
		byte[] utf8 = Utils.toUTF8( value );
		ASN1Utils.outputLengthBytes( out, utf8.length );
	    out.write( utf8 );
 	  }
	  else if ( tag == ASN1Tag.BMP_STRING ) {
	  	ASN1Utils.outputLengthBytes( out, 2 * value.length() );
	  	outputBodyBMP( out, value );
	  }
	  else if ( tag == ASN1Tag.UNIVERSAL_STRING ) {
	  	ASN1Utils.outputLengthBytes( out, 4 * value.length() );
	  	outputBodyUniversal( out, value );
	  }
	  else {
	  	ASN1Utils.outputLengthBytes( out, value.length() );
	    outputBodyAscii( out, value );
	  }    
	}

	private static void outputBodyBMP(OutputStream out, String s )
	  throws IOException
	{
	  final int length = s.length();
	  for (int i = 0; i < length; ++i) { 
	  	final char ch = s.charAt( i );
	  	// High byte first. Each char, including each half of a surrogate pair, becomes two bytes.
	  	out.write( (byte) (ch >> 8) );
	  	out.write( (byte) ch );
	  }    
	}
		  
	private static void outputBodyUniversal(OutputStream out, String s )
	  throws IOException
	{
	  final int length = s.length();
	  for (int i = 0; i < length; ++i) { 
	  	final char ch = s.charAt( i );
	  	// A char is 16 bits, so the first two of the four bytes are always zero.
	  	out.write( (byte) (ch >> 24) );
	  	out.write( (byte) (ch >> 16) );
	  	out.write( (byte) (ch >> 8) );
	  	out.write( (byte) ch );
	  }    
	}


	private static void outputBodyAscii(OutputStream out, String s )
	  throws IOException
	{
	  final int length = s.length();
	  for (int i = 0; i < length; ++i) { 
	  	final char ch = s.charAt( i );
	  	// Only the low 8 bits of each char are written, one byte per char, as counted in the
	  	// header length.
	  	out.write( (byte) ch );
	  }    
	}


}
