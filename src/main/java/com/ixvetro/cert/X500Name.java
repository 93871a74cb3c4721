package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.ASN1.ASN1Tag;
import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * An X.500 distinguished name: SEQUENCE OF RelativeDistinguishedName.
 * <p>
 * The string form lists the RDNs from the last encoded to the first, as in
 * RFC 4514: "CN=Test CA, O=Example, C=US" is encoded C, O, CN. Attribute
 * names come from the OIDManager attribute-name table; unknown types are
 * written as dotted OIDs and values that are not strings as '#' and the hex
 * of their encoding.
 */
public class X500Name implements ASN1Object, Entity
{
	/**
	 * The X500RDN entries in encoding order.
	 */
	private Vector rdns = new Vector();

	/**
	 * Cached encoding of rdns. It is null after the String constructor and after input, and is
	 * built on first use.
	 */
	private ASN1Sequence contents;

	/**
	 * Read exactly one Name.
	 */
	public X500Name(InputStream in)
		throws IOException
	{
		input(in);
	}

	/**
	 * A Name from its parsed SEQUENCE.
	 */
	public X500Name(ASN1Sequence seq)
		throws IOException
	{
		input(Utils.toStream(seq));
	}

	/**
	 * A Name from its string form, such as "CN=Test CA, O=Example, C=US".
	 * RDNs are separated by ',', the attributes of one RDN by '+'; a
	 * backslash takes the next character literally.
	 *
	 * @exception IllegalArgumentException on an unknown attribute name or
	 * a malformed string
	 */
	public X500Name(String name)
	{
		// Example: "CN=Test CA, O=Example, C=US" splits into three RDN strings, which the loop
		// below adds as C, O, CN.
		Vector rdnStrings = split(name, ',');
		// The last RDN of the string is the first one encoded.
		for ( int i = rdnStrings.size() - 1; i >= 0; i-- ) {
			String rdnString = (String) rdnStrings.elementAt(i);
			// Blank RDN strings are skipped, as from a trailing comma. An empty string gives a
			// Name with no RDNs.
			if ( rdnString.trim().length() == 0 ) {
				continue;
			}
			X500RDN rdn = new X500RDN();
			Vector atavStrings = split(rdnString, '+');
			for ( int j = 0; j < atavStrings.size(); j++ ) {
				rdn.addAttribute(parseAttribute((String) atavStrings.elementAt(j)));
			}
			rdns.addElement(rdn);
		}
	}

	/**
	 * Read exactly one Name.
	 */
	public void input(InputStream in)
		throws IOException
	{
		ASN1ConstructedInputStream s = new ASN1SequenceInputStream(in);
		// Replaced rather than cleared, so reading again does not append to earlier RDNs.
		rdns = new Vector();
		while ( s.hasMoreData() ) {
			rdns.addElement(new X500RDN(s));
		}
		s.terminate();
		contents = null;
	}

	private ASN1Sequence toASN1Sequence()
	{
		if ( null == contents ) {
			contents = new ASN1Sequence(rdns);
		}
		return contents;
	}

	public void output(OutputStream out)
		throws IOException
	{
		toASN1Sequence().output(out);
	}

	public int length()
	{
		return toASN1Sequence().length();
	}

	/**
	 * @return the value of the most specific (last encoded) common name,
	 * or null if there is none
	 */
	public String getCommonName()
	{
		String cn = null;
		// A later match overwrites an earlier one, so the last encoded CN wins. Values that are
		// not strings are skipped.
		for ( int i = 0; i < rdns.size(); i++ ) {
			X500RDN rdn = (X500RDN) rdns.elementAt(i);
			for ( int j = 0; j < rdn.size(); j++ ) {
				AttributeTypeAndValue atav = rdn.elementAt(j);
				if ( atav.getType().equals(PKIX.id_at_commonName)
					 && atav.getValue() instanceof ASN1String ) {
					cn = ((ASN1String) atav.getValue()).getValue();
				}
			}
		}
		return cn;
	}

	/**
	 * Equal when the DER encodings are equal.
	 */
	public boolean equals(Object o)
	{
		if ( this == o ) {
			return true;
		}
		// The DER is compared, so the same text under different string tags, such as
		// PrintableString and UTF8String, is not equal.
		return (o instanceof X500Name)
			&& Utils.areEqual(Utils.toBytes(this), Utils.toBytes((X500Name) o));
	}

	/**
	 * Hash of the encoding, consistent with equals.
	 */
	public int hashCode()
	{
		return Utils.hashBytes(this);
	}

	/**
	 * The string form, e.g. "CN=Test CA, O=Example, C=US".
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// Printed from last encoded to first, the reverse of rdns.
		for ( int i = rdns.size() - 1; i >= 0; i-- ) {
			sb.append(rdns.elementAt(i));
			if ( i > 0 ) {
				sb.append(", ");
			}
		}
		return sb.toString();
	}

	/**
	 * Append TYPE=value for one attribute, escaping the special characters.
	 */
	static void appendAttribute(StringBuffer sb, AttributeTypeAndValue atav)
	{
		String name = OIDManager.getOIDManager().getAttributeName(atav.getType());
		sb.append(null != name ? name : atav.getType().toStringCompact());
		sb.append('=');
		ASN1Object value = atav.getValue();
		if ( !(value instanceof ASN1String) ) {
			// Values that are not strings print as '#' followed by the hex of their full encoding.
			sb.append('#').append(Utils.toHexString(Utils.toBytes(value)));
			return;
		}
		String s = ((ASN1String) value).getValue();
		for ( int i = 0; i < s.length(); i++ ) {
			char c = s.charAt(i);
			// These characters are escaped with a backslash, which the String constructor removes
			// when parsing.
			if ( ",+=\\\"<>;#".indexOf(c) >= 0 ) {
				sb.append('\\');
			}
			sb.append(c);
		}
	}

	/**
	 * Split at unescaped separators; escapes are kept.
	 */
	private static Vector split(String s, char separator)
	{
		Vector parts = new Vector();
		int start = 0;
		for ( int i = 0; i < s.length(); i++ ) {
			char c = s.charAt(i);
			// A backslash skips the next character, so an escaped separator does not split. The
			// backslash stays in the part for parseAttribute.
			if ( '\\' == c ) {
				i++;
			} else if ( separator == c ) {
				parts.addElement(s.substring(start, i));
				start = i + 1;
			}
		}
		parts.addElement(s.substring(start));
		return parts;
	}

	/**
	 * Parse TYPE=value.
	 */
	private static AttributeTypeAndValue parseAttribute(String s)
	{
		// The first '=' separates type and value, so the value may itself contain '='.
		int eq = s.indexOf('=');
		if ( eq < 0 ) {
			throw new IllegalArgumentException("Missing '=' in \"" + s + "\"");
		}
		String typeName = s.substring(0, eq).trim();
		ASN1ObjectID type =
			OIDManager.getOIDManager().getAttributeType(typeName);
		if ( null == type ) {
			throw new IllegalArgumentException
				("Unknown attribute name " + typeName);
		}
		String valueString = s.substring(eq + 1).trim();
		StringBuffer value = new StringBuffer();
		for ( int i = 0; i < valueString.length(); i++ ) {
			char c = valueString.charAt(i);
			// A backslash takes the next character literally. A lone backslash at the end is kept
			// as it is.
			if ( '\\' == c && i + 1 < valueString.length() ) {
				c = valueString.charAt(++i);
			}
			value.append(c);
		}
		return new AttributeTypeAndValue
			(type, new ASN1String(value.toString(), stringTag(type, value.toString())));
	}

	/**
	 * IA5String for e-mail addresses and domain components, PrintableString
	 * where the characters allow it, else UTF8String.
	 */
	private static int stringTag(ASN1ObjectID type, String value)
	{
		// These two types always get IA5String, whatever their characters.
		if ( type.equals(PKIX.emailAddress) || type.equals(PKIX.id_domainComponent) ) {
			return ASN1Tag.IA5_STRING;
		}
		for ( int i = 0; i < value.length(); i++ ) {
			char c = value.charAt(i);
			// The PrintableString set. "Example" stays printable, while "Test_CA" becomes
			// UTF8String because of '_'. An empty value is PrintableString.
			if ( !(('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z')
				   || ('0' <= c && c <= '9') || " '()+,-./:=?".indexOf(c) >= 0) ) {
				return ASN1Tag.UTF8_STRING;
			}
		}
		return ASN1Tag.PRINTABLE_STRING;
	}
}
