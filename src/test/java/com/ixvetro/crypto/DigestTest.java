/*
 * Checks the library's MessageDigest for MD2, MD5 and SHA-1 against fixed vectors and against
 * java.security.MessageDigest, feeding data by single byte, array range, input stream,
 * DigestInputStream and DigestOutputStream. computeCurrent leaves its result in digestBits, or
 * returns it for the streams, without ending the running state, and clone copies that state.
 */
package com.ixvetro.crypto;

import static org.junit.Assert.*;

import com.ixvetro.utils.Utils;
import org.junit.Test;

public class DigestTest {

	private static byte[] ascii(String s) {
		try {
			// Every JVM must support US-ASCII, so the catch only wraps a checked exception.
			return s.getBytes("US-ASCII");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/** MD2, MD5 and SHA-1 through MessageDigest.getInstance against published vectors. */
	@Test
	public void publishedVectorsThroughGetInstance() throws Exception {
		assertEquals("da853b0d3f88d99b30283a69e6ded6bb", Utils.toHexString(
			MessageDigest.getInstance(AlgID.md2).computeDigest(ascii("abc"))).toLowerCase());
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.toHexString(
			MessageDigest.getInstance(AlgID.md5).computeDigest(ascii("abc"))).toLowerCase());
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Utils.toHexString(
			MessageDigest.getInstance(AlgID.sha_1).computeDigest(ascii("abc"))).toLowerCase());
	}

	/** Updates, DigestInputStream and DigestOutputStream agree with java.security.MessageDigest across blocks. */
	@Test
	public void updatesMatchJdkAcrossBlocks() throws Exception {
		byte[] data = new byte[300];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		String[] jdk = { "MD2", "MD5", "SHA-1" };
		AlgorithmIdentifier[] ids = { AlgID.md2, AlgID.md5, AlgID.sha1 };
		for (int k = 0; k < ids.length; k++) {
			byte[] expected = java.security.MessageDigest.getInstance(jdk[k]).digest(data);
			MessageDigest md = MessageDigest.getInstance(ids[k]);
			assertEquals(expected.length, md.getDigestLength());
			md.update(data[0]);
			// 1 + 99 + 200 bytes: the three update forms together cover all 300.
			md.update(data, 1, 99);
			md.update(new java.io.ByteArrayInputStream(data, 100, 200));
			md.computeCurrent();
			assertArrayEquals(jdk[k], expected, md.digestBits);
			DigestInputStream in = new DigestInputStream(
				new java.io.ByteArrayInputStream(data), MessageDigest.getInstance(ids[k]));
			in.read();
			// After one read(), only 299 bytes remain though 400 were asked for.
			assertEquals(299, in.read(new byte[400], 0, 400));
			assertArrayEquals(jdk[k], expected, in.computeCurrent());
			DigestOutputStream out = new DigestOutputStream(
				new java.io.ByteArrayOutputStream(), MessageDigest.getInstance(ids[k]));
			out.write(data);
			assertArrayEquals(jdk[k], expected, out.computeCurrent());
		}
	}

	/** computeCurrent keeps the running state and gives a new array; clone copies the state. */
	@Test
	public void computeCurrentContinuesAndCloneIsIndependent() throws Exception {
		MessageDigest md = new SHA();
		md.update(ascii("ab"));
		MessageDigest copy = (MessageDigest) md.clone();
		md.computeCurrent();
		byte[] first = md.digestBits;
		md.update(ascii("c"));
		md.computeCurrent();
		// Each computeCurrent gives a new array, so first still holds the digest of "ab".
		assertNotSame(first, md.digestBits);
		assertEquals("da23614e02469a0d7c7bd1bdab5c9c474b1904dc", Utils.toHexString(first).toLowerCase());
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Utils.toHexString(md.digestBits).toLowerCase());
		copy.update(ascii("x"));
		copy.computeCurrent();
		// The clone, taken before "c" was added, continues from "ab".
		assertArrayEquals(java.security.MessageDigest.getInstance("SHA-1").digest(ascii("abx")), copy.digestBits);
	}
}
