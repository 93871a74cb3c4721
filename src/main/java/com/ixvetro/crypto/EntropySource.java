package com.ixvetro.crypto;

import java.security.SecureRandom;

/**
 * A source of entropy, used to seed a RandomBitsSource.
 */
public abstract class EntropySource {
	private static EntropySource defaultSource = null;
	private static final Object lock = new Object();

	protected EntropySource() {
	}

	/**
	 * Returns the shared default source. It takes its bytes from the platform's
	 * java.security.SecureRandom, which does not stall the way timing sources do.
	 */
	public static EntropySource getDefault() {
		// Lazy creation under the lock makes concurrent first calls share one source.
		synchronized (lock) {
			if (defaultSource == null)
				defaultSource = new SystemEntropySource();
		}
		return defaultSource;
	}

	/**
	 * Fills b with entropy bytes.
	 */
	public void generateBytes(byte[] b) {
		// Byte-by-byte default; a subclass with a bulk source overrides it, as SystemEntropySource
		// does.
		for (int i = 0; i < b.length; i++)
			b[i] = generateByte();
	}

	/** Returns one byte of entropy. */
	public abstract byte generateByte();

	/** Clears any state held by this source. */
	public abstract void clear();

	/**
	 * The default source: bytes from the platform's SecureRandom.
	 */
	private static final class SystemEntropySource extends EntropySource {
		private final SecureRandom random = new SecureRandom();

		/**
		 * Synchronized so that calls on the shared default are serialized.
		 */
		public synchronized byte generateByte() {
			byte[] b = new byte[1];
			random.nextBytes(b);
			return b[0];
		}

		public synchronized void generateBytes(byte[] b) {
			random.nextBytes(b);
		}

		/**
		 * SecureRandom keeps its own state, so there is nothing here to clear.
		 */
		public void clear() {
		}
	}
}
