package com.ixvetro.math;

import com.ixvetro.crypto.RandomBitsSource;

import java.math.BigInteger;

/**
 * Prime number generation.
 */
public class Prime {

	private Prime() {
	}

	/**
	 * Returns a random probable prime of exactly bits bits (error probability below 2^-100),
	 * drawing candidates from rbs.
	 * @param bits the bit length, at least 2
	 * @param rbs the source of random bits
	 */
	public static BigInteger generatePrime(int bits, RandomBitsSource rbs) {
		if (bits < 2)
			throw new IllegalArgumentException("bits < 2");
		while (true) {
			// Forcing the top bit gives exactly bits bits for any candidate below 2^bits.
			BigInteger c = rbs.randomBigInteger(bits).setBit(bits - 1);
			// At 2 bits, bit 0 stays free so that both 2 and 3 can come out.
			if (bits > 2)
				c = c.setBit(0);
			// Certainty 100 means a composite passes with probability below 2^-100.
			if (c.isProbablePrime(100))
				return c;
		}
	}
}
