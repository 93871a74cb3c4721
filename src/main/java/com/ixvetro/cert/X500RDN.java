package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A relative distinguished name: SET OF AttributeTypeAndValue.
 */
public class X500RDN implements ASN1Object
{
	/**
	 * The AttributeTypeAndValue entries in encoding order.
	 */
	private Vector attributes = new Vector();

	/**
	 * The encoding; a parsed RDN keeps the bytes it read.
	 */
	private ASN1Set contents;

	/**
	 * An empty RDN; add at least one attribute before output.
	 */
	public X500RDN()
	{
	}

	/**
	 * Read an RDN; the input must start with a universal SET.
	 */
	public X500RDN(InputStream in)
		throws IOException
	{
		input(in);
	}

	/**
	 * Add an attribute to this RDN.
	 */
	public void addAttribute(AttributeTypeAndValue atav)
	{
		attributes.addElement(atav);
		// Drops the cached encoding, including a parsed one, so output reflects the added
		// attribute.
		contents = null;
	}

	/**
	 * @return the number of attributes
	 */
	public int size()
	{
		return attributes.size();
	}

	/**
	 * @return the attribute at index i
	 */
	public AttributeTypeAndValue elementAt(int i)
	{
		return (AttributeTypeAndValue) attributes.elementAt(i);
	}

	/**
	 * Read an RDN from a universal SET.
	 */
	public void input(InputStream in)
		throws IOException
	{
		// The parsed SET is kept as the cache, so output writes back the encoding that was read.
		ASN1Set set = new ASN1Set(in);
		// Replaced so that reading again does not add to earlier attributes.
		attributes = new Vector();
		for ( int i = 0; i < set.size(); i++ ) {
			attributes.addElement
				(new AttributeTypeAndValue(Utils.toStream(set.elementAt(i))));
		}
		contents = set;
	}

	private ASN1Set toASN1Set()
	{
		if ( null == contents ) {
			contents = new ASN1Set(attributes);
		}
		return contents;
	}

	public void output(OutputStream out)
		throws IOException
	{
		toASN1Set().output(out);
	}

	public int length()
	{
		return toASN1Set().length();
	}

	/**
	 * The attributes as TYPE=value joined by '+'.
	 *
	 * @see X500Name#toString
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		for ( int i = 0; i < attributes.size(); i++ ) {
			if ( i > 0 ) {
				// Attributes are joined with '+', the separator that the X500Name string
				// constructor splits on.
				sb.append('+');
			}
			X500Name.appendAttribute(sb, elementAt(i));
		}
		return sb.toString();
	}
}
