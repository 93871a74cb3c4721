package com.ixvetro.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.util.Properties;
import java.util.Vector;

/**
 * Static helpers for reading HTTP header text (RFC 2616) from a stream.
 * Streams are read one byte at a time, so nothing past the header is consumed.
 */
public class HttpUtils {

	private HttpUtils() {
	}

	/**
	 * Returns a header name in title case: the first letter and every letter
	 * after a '-' in upper case, the others in lower case
	 * ("content-TYPE" gives "Content-Type").
	 */
	public static String toTitleCase(String name) {
		char[] c = name.toCharArray();
		boolean upper = true;
		for (int i = 0; i < c.length; i++) {
			c[i] = upper ? Character.toUpperCase(c[i]) : Character.toLowerCase(c[i]);
			// Only the letter right after a '-' is raised, so "x-forwarded-for" gives
			// "X-Forwarded-For".
			upper = (c[i] == '-');
		}
		return new String(c);
	}

	/**
	 * Reads one line ended by LF (or CR LF) and returns it without CR and LF
	 * characters, each byte taken as one ISO-8859-1 character.
	 *
	 * @return the line, or null when the stream ends before any byte is read
	 */
	public static String readCanonicalLine(InputStream in) throws IOException {
		StringBuffer line = new StringBuffer();
		int b = in.read();
		if (b == -1)
			return null;
		while (b != -1 && b != '\n') {
			// Every CR is dropped, not only one right before LF.
			if (b != '\r')
				line.append((char)b);
			b = in.read();
		}
		// A last line without LF is still returned.
		return line.toString();
	}

	/**
	 * Reads header lines up to an empty line (or the end of the stream) into
	 * <code>headers</code>. Names are stored title-cased; each new name is
	 * appended to <code>keys</code>, in order of appearance. A repeated name
	 * gets its values joined with ", ". Lines starting with a space or a tab
	 * continue the previous value.
	 *
	 * @exception ProtocolException if a header line has no ':'
	 */
	public static void parseHeaderStream(InputStream in, Properties headers,
					     Vector keys) throws IOException {
		String line;
		String key = null;
		while ((line = readCanonicalLine(in)) != null && line.length() != 0) {
			// An indented line before any header is read as a normal header line.
			if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && key != null) {
				headers.put(key, headers.getProperty(key) + " " + line.trim());
				continue;
			}
			int colon = line.indexOf(':');
			// A colon at index 0 means an empty name, which is refused too.
			if (colon <= 0)
				throw new ProtocolException("Invalid HTTP header line '" + line + "'");
			key = toTitleCase(line.substring(0, colon).trim());
			String value = line.substring(colon + 1).trim();
			String old = headers.getProperty(key);
			// keys gets each name once, at its first appearance.
			if (old != null)
				value = old + ", " + value;
			else
				keys.addElement(key);
			headers.put(key, value);
		}
	}
}
