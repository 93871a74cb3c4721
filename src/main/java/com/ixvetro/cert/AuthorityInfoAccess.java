package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The value of the authority information access extension:
 * <pre>
 * AuthorityInfoAccessSyntax ::= SEQUENCE SIZE (1..MAX) OF AccessDescription
 * AccessDescription ::= SEQUENCE {
 *      accessMethod    OBJECT IDENTIFIER,
 *      accessLocation  GeneralName }
 * </pre>
 */
public class AuthorityInfoAccess implements ASN1Object
{
	/**
	 * Access methods (ASN1ObjectID) and locations (GeneralName) at equal
	 * indexes.
	 */
	private Vector methods = new Vector();
	/**
	 * Must always have the same size as methods. Only addAccessDescription adds to either vector.
	 */
	private Vector locations = new Vector();

	/**
	 * Cached encoding, rebuilt on demand and dropped whenever an access description is added.
	 */
	private ASN1Sequence contents;

	/**
	 * An empty list; add at least one access description before output.
	 */
	public AuthorityInfoAccess()
	{
	}

	/**
	 * Read the SEQUENCE OF AccessDescription.
	 */
	public AuthorityInfoAccess(InputStream in)
		throws IOException
	{
		ASN1ConstructedInputStream s = new ASN1SequenceInputStream(in);
		// Reads until the outer SEQUENCE is used up. An empty SEQUENCE is accepted and yields no
		// access descriptions.
		while ( s.hasMoreData() ) {
			ASN1ConstructedInputStream ad = new ASN1SequenceInputStream(s);
			ASN1ObjectID method = new ASN1ObjectID(ad);
			GeneralName location = new GeneralName(ad);
			// Each AccessDescription is closed after exactly its method and location.
			ad.terminate();
			addAccessDescription(method, location);
		}
		s.terminate();
	}

	/**
	 * Add an access description, e.g. PKIX.id_ad_ocsp with a URI.
	 */
	public void addAccessDescription(ASN1ObjectID method, GeneralName location)
	{
		methods.addElement(method);
		locations.addElement(location);
		// Drops the cached encoding so the next output includes the new entry.
		contents = null;
	}

	/**
	 * @return the number of access descriptions
	 */
	public int methodCount()
	{
		return methods.size();
	}

	private ASN1Sequence toASN1Sequence()
	{
		if ( null == contents ) {
			// With no entries this encodes an empty SEQUENCE, which the syntax above does not
			// allow.
			ASN1Sequence seq = new ASN1Sequence();
			for ( int i = 0; i < methods.size(); i++ ) {
				ASN1Sequence ad = new ASN1Sequence();
				ad.addElement((ASN1ObjectID) methods.elementAt(i));
				ad.addElement((GeneralName) locations.elementAt(i));
				seq.addElement(ad);
			}
			contents = seq;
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

	public String toString()
	{
		StringBuffer sb = new StringBuffer("{");
		for ( int i = 0; i < methods.size(); i++ ) {
			// Example with one entry: "{ { method = ..., location = ... } }". An empty list gives
			// "{ }".
			if ( i > 0 ) {
				sb.append(',');
			}
			sb.append(" { method = ")
				.append(((ASN1ObjectID) methods.elementAt(i)).toStringCompact())
				.append(", location = ").append(locations.elementAt(i))
				.append(" }");
		}
		return sb.append(" }").toString();
	}
}
