package com.ixvetro.ASN1;

/**
Tag classes, as the two high bits of the identifier octet.
*/
public final class ASN1TagClass {

	/**
	 * Only constants. They are already in the top two bits, so CONTEXT_SPECIFIC | 0 gives the
	 * identifier octet 0x80.
	 */
	private ASN1TagClass() { }

	/** Universal class (0x00). */
	public static final int UNIVERSAL = 0x00;
	/** Application class (0x40). */
	public static final int APPLICATION = 0x40;
	/** Context-specific class (0x80). */
	public static final int CONTEXT_SPECIFIC = 0x80;
	/** Private class (0xC0). */
	public static final int PRIVATE = 0xC0;
}
