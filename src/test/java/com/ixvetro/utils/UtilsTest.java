/*
 * JUnit tests that check Utils conversions against JDK reference encoders and against their own
 * round trips. The bytes helper gives each test fixed, repeatable input, and the tests share no
 * other state.
 */
package com.ixvetro.utils;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;

import org.junit.Test;

public class UtilsTest {

	/**
	 * Fills index i with i*37+11, cut to a byte, so index 7 gives 270, stored as 14.
	 */
	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; ++i) b[i] = (byte) (i * 37 + 11);
		return b;
	}

	/** Base64 in PEM lines of 64 characters, hex, UTF-8, two-byte Unicode, URL encoding and dates. */
	@Test
	public void convertsBase64HexUtf8AndDates() {
		// Lengths 1 to 3 cover each Base64 padding case; 47 and 96 bytes fill exactly one and two
		// 64-character lines, and 100 leaves a partial third line.
		for (int n : new int[] {1, 2, 3, 47, 96, 100}) {
			byte[] b = bytes(n);
			String pem = Utils.toBase64(b, "\n");
			assertEquals(Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(b) + "\n", pem);
			assertArrayEquals(b, Utils.fromBase64(pem));
		}
		byte[] b = bytes(20);
		// BigInteger drops leading zeros, so they are stripped from the hex output; the first byte
		// here is 0x0b.
		assertEquals(new BigInteger(1, b).toString(16), Utils.toHexString(b).replaceFirst("^0+", ""));
		assertArrayEquals(b, Utils.fromHexString(Utils.toHexString(b).toUpperCase()));

		// Holds one-, two-, three- and four-byte UTF-8 characters, the last a surrogate pair.
		String text = "a\u00e9\u20ac\ud834\udd1e";
		assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), Utils.toUTF8(text));
		assertEquals(text, Utils.fromUTF8(text.getBytes(StandardCharsets.UTF_8)));
		assertEquals(text, Utils.bytesToUnicode(Utils.unicodeToBytes(text)));
		assertEquals("", Utils.bytesToUnicode(Utils.unicodeToBytes("")));
		assertEquals("a+b%26c%3D%25%2F", Utils.toURLEncoded("a b&c=%/"));
		assertEquals("a b&c=%/", Utils.fromURLEncoded("a+b%26c%3d%25%2F"));

		Date d = Date.from(Instant.parse("2049-06-30T12:34:56Z"));
		assertEquals("490630123456Z", Utils.formatDate(d));
		assertEquals("20490630123456Z", Utils.formatDate(d, true));
		assertEquals(d, Utils.parseDate("490630123456Z"));
		assertEquals(d, Utils.parseDate("20490630123456Z", true));
	}

	@Test
	public void parseDateReadsShortFormsAndOffsets() {
		// Two-digit year 50 becomes 1950 while 49 becomes 2049, and missing seconds count as zero.
		assertEquals(Date.from(Instant.parse("1950-03-02T01:12:00Z")), Utils.parseDate("5003020112Z"));
		// Noon at offset -0800 is 20:00 UTC.
		assertEquals(Date.from(Instant.parse("2003-04-25T20:00:00Z")), Utils.parseDate("0304251200-0800"));
	}

	@Test
	public void zeroTakesOneByte() {
		assertEquals(Utils.length(BigInteger.ZERO), Utils.toByteArray(BigInteger.ZERO).length);
		// No sign byte is added, unlike BigInteger.toByteArray, which would return two bytes here.
		assertArrayEquals(new byte[] {(byte) 0xff}, Utils.toByteArray(BigInteger.valueOf(255)));
	}
}
