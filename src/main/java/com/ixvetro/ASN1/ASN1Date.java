package com.ixvetro.ASN1;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
ASN.1 UTCTime or GeneralizedTime, written in UTC ("Z") with seconds.
*/
public class ASN1Date implements ASN1Object {

	private Date value;
	private boolean generalized;

	/**
	Builds a UTCTime.
	@param value the time
	*/
	public ASN1Date(Date value) {
		this(value, false);
	}

	/**
	@param value the time
	@param generalized true for GeneralizedTime, false for UTCTime
	*/
	public ASN1Date(Date value, boolean generalized) {
		this.value = value;
		this.generalized = generalized;
	}

	/**
	Reads an encoded UTCTime or GeneralizedTime.
	@param in source stream
	*/
	public ASN1Date(InputStream in) throws IOException {
		// The header is read first so the tag is known both for parsing and for the generalized
		// flag.
		ASN1Header h = new ASN1Header(in);
		value = inputValue(h, in);
		// The type is kept from the tag so that re-encoding writes the same time type that was
		// read.
		generalized = (h.getTag() == ASN1Tag.GENERALIZED_TIME);
	}

	/** @return the time */
	public Date getValue() {
		return value;
	}

	/** @return the time as text */
	public String toString() {
		return value.toString();
	}

	private String text() {
		return Utils.formatDate(value, generalized);
	}

	private ASN1Header header() {
		return new ASN1Header(generalized ? ASN1Tag.GENERALIZED_TIME : ASN1Tag.UTCTIME,
			ASN1TagClass.UNIVERSAL, ASN1EncodingMethod.PRIMITIVE, text().length());
	}

	/** Writes the DER encoding. */
	public void output(OutputStream out) throws IOException {
		header().output(out);
		// The text is ASCII, so its character count equals the octet count used for the header
		// length.
		out.write(text().getBytes("US-ASCII"));
	}

	/** @return length of the DER encoding */
	public int length() {
		return header().totalLength();
	}

	/**
	Reads an encoded UTCTime or GeneralizedTime.
	@param in source stream
	@return the time
	*/
	public static Date inputValue(InputStream in) throws IOException {
		return inputValue(new ASN1Header(in), in);
	}

	private static Date inputValue(ASN1Header h, InputStream in) throws IOException {
		// Class, tag and primitive form are all checked before any body octet is read.
		h.checkTagClass(ASN1TagClass.UNIVERSAL);
		int tag = h.getTag();
		if (tag != ASN1Tag.UTCTIME && tag != ASN1Tag.GENERALIZED_TIME) {
			throw new ASN1FormatException("Got tag " + tag + " instead of a time.");
		}
		if (h.getEncodingMethod() != ASN1EncodingMethod.PRIMITIVE) {
			throw new ASN1FormatException("Constructed time encoding.");
		}
		String s = new String(h.readBody(in), "US-ASCII");
		try {
			return Utils.parseDate(s, tag == ASN1Tag.GENERALIZED_TIME);
		}
		catch (IndexOutOfBoundsException e) {
			throw new ASN1FormatException("Bad time \"" + s + "\".");
		}
	}
}
