/*
 * Checks X500Name parsing of a string with an escaped comma and a multi-valued RDN, its DER
 * encoding as read by the JDK's X500Principal, equality and hash after a round trip through the
 * encoding, and common-name lookup. Unknown attribute keywords are refused.
 */
package com.ixvetro.cert;

import static org.junit.Assert.*;

import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import javax.security.auth.x500.X500Principal;

import org.junit.Test;

public class X500NameTest
{
	@Test
	public void nameFromStringEncodesInRFC4514OrderAndPrintsBack() throws Exception {
		String s = "CN=Smith\\, J.+Email=j@example.com, O=Example, C=US";
		X500Name name = new X500Name(s);
		// The JDK reads the encoding independently.
		assertEquals("CN=Smith\\, J.+1.2.840.113549.1.9.1=#160d6a406578616d706c652e636f6d,O=Example,C=US",
					 new X500Principal(Utils.toBytes(name)).getName());
		assertEquals(s, name.toString());
		X500Name parsed = new X500Name(new UnsyncByteArrayInputStream(Utils.toBytes(name)));
		assertEquals(name, parsed);
		assertEquals(name.hashCode(), parsed.hashCode());
		assertEquals("Smith, J.", parsed.getCommonName());
		// With no CN attribute, getCommonName gives null.
		assertNull(new X500Name("O=Example").getCommonName());
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownAttributeNameIsRefused() {
		new X500Name("XYZ=1, C=US");
	}
}
