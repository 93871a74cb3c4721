package com.ixvetro.ASN1;

/**
Universal tag numbers.
*/
public final class ASN1Tag {

	/**
	 * Only constants, no instances. These are tag numbers, not identifier octets: SEQUENCE (16)
	 * goes on the wire as 0x30 once the constructed bit 0x20 is added, and SET (17) as 0x31.
	 */
	private ASN1Tag() { }

	/** BOOLEAN */
	public static final int BOOLEAN = 1;
	/** INTEGER */
	public static final int INTEGER = 2;
	/** BIT STRING */
	public static final int BIT_STRING = 3;
	/** OCTET STRING */
	public static final int OCTET_STRING = 4;
	/** NULL */
	public static final int NULL = 5;
	/** OBJECT IDENTIFIER */
	public static final int OBJECT_ID = 6;
	/** UTF8String */
	public static final int UTF8_STRING = 12;
	/** SEQUENCE, SEQUENCE OF */
	public static final int SEQUENCE = 16;
	/** SET, SET OF */
	public static final int SET = 17;
	/** NumericString */
	public static final int NUMERIC_STRING = 18;
	/** PrintableString */
	public static final int PRINTABLE_STRING = 19;
	/** T61String (TeletexString) */
	public static final int T61_STRING = 20;
	/** IA5String */
	public static final int IA5_STRING = 22;
	/** UTCTime */
	public static final int UTCTIME = 23;
	/** GeneralizedTime */
	public static final int GENERALIZED_TIME = 24;
	/** GraphicString */
	public static final int GRAPHIC_STRING = 25;
	/** VisibleString */
	public static final int VISIBLE_STRING = 26;
	/** GeneralString */
	public static final int GENERAL_STRING = 27;
	/** UniversalString */
	public static final int UNIVERSAL_STRING = 28;
	/** BMPString */
	public static final int BMP_STRING = 30;
}
