package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ObjectID;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The extensions of a certificate or CRL seen as a set of attributes,
 * one per extension type.
 *
 * @see X509#getAttributes
 * @see X509#setAttributes
 * @see CRL#setAttributes
 */
public class X509Attributes
{
	private X509ExtensionSet extensions = new X509ExtensionSet();

	/**
	 * Instances come only from fromExtensionSet.
	 */
	private X509Attributes()
	{
	}

	/**
	 * Attributes holding the extensions of a set.
	 *
	 * @param exts the extensions, or null for none
	 * @param context where the extensions come from (0: a certificate)
	 */
	public static X509Attributes fromExtensionSet(X509ExtensionSet exts, int context)
	{
		X509Attributes attrs = new X509Attributes();
		if ( null != exts ) {
			// Every extension of exts is added, one per type, in the order exts enumerates its
			// types.
			for ( Enumeration e = exts.types(); e.hasMoreElements(); ) {
				attrs.extensions.addExtension(exts.getExtension((ASN1ObjectID) e.nextElement()));
			}
		}
		return attrs;
	}

	/**
	 * A new extension set holding the attributes.
	 *
	 * @param attrs the attributes, or null for none
	 * @return a new set, which the caller may change
	 */
	public static X509ExtensionSet toExtensionSet(X509Attributes attrs)
	{
		// Always a new set, so adding to or removing from it leaves attrs unchanged.
		X509ExtensionSet exts = new X509ExtensionSet();
		if ( null != attrs ) {
			Vector v = attrs.extensions.getExtensions();
			for ( int i = 0; i < v.size(); i++ ) {
				exts.addExtension((X509Extension) v.elementAt(i));
			}
		}
		return exts;
	}
}
