/*
 * Generates Diffie-Hellman parameters with size argument 96, checks the prime p and p shifted
 * right by one are both prime, and has a second party built from the same prime and generator
 * reach the same key. A public value of 1 is refused.
 */
package com.ixvetro.crypto;

import static org.junit.Assert.*;

import java.math.BigInteger;
import org.junit.Test;

public class DiffieHellmanTest {

	/** Two parties, one generating p = 2q+1 with math.Prime, reach the same key. */
	@Test
	public void twoPartiesAgree() throws Exception {
		RandomBitsSource rbs = RandomBitsSource.getDefault();
		DiffieHellman a = DiffieHellman.getInstance(rbs, 96);
		assertTrue(a.getPrime().isProbablePrime(50));
		assertTrue(a.getPrime().shiftRight(1).isProbablePrime(50));
		// shiftRight(1) of 2q+1 is q, so a 97-bit p means a 96-bit q.
		assertEquals(97, a.getPrime().bitLength());
		DiffieHellman b = DiffieHellman.getInstance(a.getPrime(), a.getGen(), rbs);
		BigInteger k = a.getKey(b.myValue());
		assertEquals(k, b.getKey(a.myValue()));
		assertFalse(a.myValue().equals(b.myValue()));
		try {
			// A peer value of 1 must throw IllegalArgumentException.
			a.getKey(BigInteger.ONE);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
