package com.ixvetro.ASN1;

/**
Encoding methods, as the constructed bit of the identifier octet.
*/
public final class ASN1EncodingMethod {

	/**
	 * The values are OR-ed into the identifier octet together with the tag class and tag number.
	 */
	private ASN1EncodingMethod() { }

	/** Primitive encoding (0x00). */
	public static final int PRIMITIVE = 0x00;
	/** Constructed encoding (0x20). */
	public static final int CONSTRUCTED = 0x20;
}
