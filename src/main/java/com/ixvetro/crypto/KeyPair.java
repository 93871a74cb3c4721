package com.ixvetro.crypto;

/**
 * A public key together with its private key.
 */
public class KeyPair {
	/**
	 * Both keys are stored as given, with no null check, so either may be null.
	 */
	private PublicKey publicKey;
	private PrivateKey privateKey;

	/** Holds the two keys (not copied). */
	public KeyPair(PublicKey publicKey, PrivateKey privateKey) {
		this.publicKey = publicKey;
		this.privateKey = privateKey;
	}

	/** Returns the public key. */
	public PublicKey getPublic() {
		return publicKey;
	}

	/** Returns the private key. */
	public PrivateKey getPrivate() {
		return privateKey;
	}
}
