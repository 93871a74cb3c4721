/*
 * Checks HttpUtils header helpers on in-memory streams: title-casing names, reading lines ended by
 * CRLF or a bare LF, and parsing a header block into Properties plus an ordered key list.
 */
package com.ixvetro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ProtocolException;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

public class HttpUtilsTest {

	private static InputStream in(String s) throws Exception {
		// ISO-8859-1 turns each char into exactly one byte.
		return new ByteArrayInputStream(s.getBytes("ISO-8859-1"));
	}

	@Test
	public void titleCase() {
		assertEquals("Content-Type", HttpUtils.toTitleCase("content-TYPE"));
		// Each hyphen-separated part gets an upper-case first letter and a lower-case rest.
		assertEquals("X-Abc-D", HttpUtils.toTitleCase("x-ABC-d"));
	}

	@Test
	public void canonicalLinesStopAtLineEndAndGiveNullAtEnd() throws Exception {
		// A bare LF ends "two". The following CRLF gives an empty line. "last" has no terminator
		// but is still returned, and then the end of the stream gives null.
		InputStream is = in("one\r\ntwo\n\r\nlast");
		assertEquals("one", HttpUtils.readCanonicalLine(is));
		assertEquals("two", HttpUtils.readCanonicalLine(is));
		assertEquals("", HttpUtils.readCanonicalLine(is));
		assertEquals("last", HttpUtils.readCanonicalLine(is));
		assertNull(HttpUtils.readCanonicalLine(is));
	}

	@Test
	public void headersTitleCasedInOrderRepeatsJoinedBodyLeft() throws Exception {
		InputStream is = in("content-length: 5\r\nSET-cookie: a=1\r\nX-Folded: one\r\n two\r\n"
				+ "Set-Cookie:b=2 \r\n\r\nBODY");
		Properties p = new Properties();
		Vector keys = new Vector();
		HttpUtils.parseHeaderStream(is, p, keys);
		// Each name appears once, in order of first sight, so the second Set-Cookie adds no key.
		assertEquals("[Content-Length, Set-Cookie, X-Folded]", keys.toString());
		assertEquals("5", p.getProperty("Content-Length"));
		// Repeated headers are joined with a comma and a space. Values are trimmed, covering both
		// the missing space after the colon and the trailing space.
		assertEquals("a=1, b=2", p.getProperty("Set-Cookie"));
		// A continuation line that starts with a space is joined to the previous value with one
		// space.
		assertEquals("one two", p.getProperty("X-Folded"));
		// Parsing stops right after the blank line, leaving the body unread.
		assertEquals('B', is.read());
	}

	@Test(expected = ProtocolException.class)
	public void headerLineWithoutColonIsRefused() throws Exception {
		HttpUtils.parseHeaderStream(in("no colon here\r\n\r\n"), new Properties(), new Vector());
	}
}
