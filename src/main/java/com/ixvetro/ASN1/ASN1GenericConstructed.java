package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
A constructed value of any tag, mostly context-specific tags: an explicit
tag [n] { o } or an implicitly tagged SEQUENCE / SET [n] { ... }.
*/
public class ASN1GenericConstructed extends ASN1ConstructedObject {

	/**
	Reads any constructed value, keeping its tag and tag class.
	@param in source stream
	*/
	public ASN1GenericConstructed(InputStream in) throws IOException {
		// The zero tag, class and null elements are placeholders; input replaces them from the
		// header.
		super(0, 0, null);
		input(new ASN1Header(in), in);
	}

	/**
	Builds an empty context-specific [<i>tag</i>].
	@param tag context-specific tag number
	*/
	public ASN1GenericConstructed(int tag) {
		super(tag, ASN1TagClass.CONTEXT_SPECIFIC, new Vector());
	}

	/**
	Builds the explicit tag [<i>tag</i>] { <i>o</i> }.
	@param o the tagged value
	@param tag context-specific tag number
	*/
	public ASN1GenericConstructed(ASN1Object o, int tag) {
		this(tag);
		// Added directly: a newly built value has no stored octets to invalidate.
		elements.addElement(o);
	}

	/**
	Builds [<i>tag</i>] IMPLICIT holding the given elements, as for an
	implicitly tagged SEQUENCE or SET.
	@param elements the ASN1Object elements (not copied)
	@param tag context-specific tag number
	*/
	public ASN1GenericConstructed(Vector elements, int tag) {
		// The Vector is shared, so later changes by the caller appear in the output.
		super(tag, ASN1TagClass.CONTEXT_SPECIFIC, elements);
	}
}
