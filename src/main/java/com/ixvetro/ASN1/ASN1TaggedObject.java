package com.ixvetro.ASN1;

/**
An ASN.1 value that keeps the header it is encoded with.
*/
public interface ASN1TaggedObject extends ASN1Object {

	/**
	@return identifier and length of the encoding
	*/
	public ASN1Header getHeader();

	/**
	@return tag number of the encoding
	*/
	public int getTag();
}
