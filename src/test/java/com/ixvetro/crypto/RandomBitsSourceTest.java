/*
 * Checks random sources: the lengths of byte arrays and BigIntegers from the default source and a
 * seeded MD5 source. It also checks the exact output of MD5RandomBitsSource, recomputed here with
 * the JDK's MD5.
 */
package com.ixvetro.crypto;

import static org.junit.Assert.*;

import java.math.BigInteger;
import org.junit.Test;

public class RandomBitsSourceTest {

	private static void checkLengths(RandomBitsSource rbs) {
		// 37 random bytes all being zero by chance is negligible, so an all-zero result means the
		// buffer was not filled.
		byte[] b = rbs.randomBytes(new byte[37]);
		assertFalse(java.util.Arrays.equals(new byte[37], b));
		int max = 0;
		for (int i = 0; i < 20; i++) {
			// Each draw must be non-negative and at most 101 bits. Over 20 draws, the top bit is
			// clear every time with probability 2^-20, so a maximum of exactly 101 is expected.
			BigInteger n = rbs.randomBigInteger(101);
			assertTrue(n.signum() >= 0 && n.bitLength() <= 101);
			max = Math.max(max, n.bitLength());
		}
		assertEquals(101, max);
	}

	/** The default source and a seeded MD5RandomBitsSource give bytes and BigIntegers of the asked length. */
	@Test
	public void lengthsAsAsked() {
		checkLengths(RandomBitsSource.getDefault());
		checkLengths(new MD5RandomBitsSource(true));
	}

	/** Output is MD5(pool || counter) with pool = MD5(zero pool || seed); unseeded use throws. */
	@Test
	public void seededOutputIsDigestOfPoolAndCounter() throws Exception {
		// Built with false, the source throws IllegalStateException until seed is called.
		MD5RandomBitsSource rbs = new MD5RandomBitsSource(false);
		try {
			rbs.randomByte();
			fail();
		} catch (IllegalStateException expected) {
		}
		byte[] seed = { 1, 2, 3 };
		rbs.seed(seed);
		byte[] out = new byte[20];
		out[0] = rbs.randomByte();
		rbs.randomBytes(new byte[19]);
		java.security.MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
		// The pool is recomputed here as MD5 of 64 zero bytes followed by the seed.
		md5.update(new byte[64]);
		byte[] pool = md5.digest(seed);
		md5.update(pool);
		// Block n is MD5(pool || counter) with an 8-byte big-endian counter: 0 here, 1 for block1.
		byte[] block0 = md5.digest(new byte[8]);
		md5.update(pool);
		byte[] block1 = md5.digest(new byte[] { 0, 0, 0, 0, 0, 0, 0, 1 });
		assertEquals(block0[0], out[0]);
		MD5RandomBitsSource again = new MD5RandomBitsSource(false);
		again.seed(seed);
		byte[] all = again.randomBytes(new byte[20]);
		// 20 bytes take all 16 bytes of block 0 and the first 4 bytes of block 1.
		assertArrayEquals(java.util.Arrays.copyOf(block0, 16), java.util.Arrays.copyOf(all, 16));
		assertArrayEquals(java.util.Arrays.copyOf(block1, 4), java.util.Arrays.copyOfRange(all, 16, 20));
	}
}
