/*
 * Represents an RC2 algorithm identifier, fixed to the RC2-CBC OID, and keeps its parameters field
 * and two fields (IV and effective key length) in step. Building from an IV and key length encodes
 * those values into the parameters through makeParameters. Building from an OID plus parameters,
 * or reading from a stream, decodes the parameters back into the fields through decodeParameters.
 * Key lengths 0 and 32 are written as a bare IV or NULL with no version number, so reading that
 * encoding back gives length 0.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;

import java.io.IOException;
import java.io.InputStream;

public class RC2AlgorithmIdentifier extends AlgorithmIdentifier {

    private static final ASN1ObjectID defaultOID = AlgID.RC2_CBC.getOID();

    /**
     * Creates an RC2AlgorithmIdentifier from an OID and an arbitrary object.
     * Throws an AlgorithmIdentifierException if anything goes wrong.
     */
    public RC2AlgorithmIdentifier(ASN1ObjectID oid,
				  ASN1Object parms)
	throws AlgorithmIdentifierException {

	// The superclass is always given the RC2 OID, and the argument is checked only afterwards; a
	// mismatched OID throws before any decoding happens.
	super(defaultOID, parms);

	if (!(oid.equals(defaultOID)))
	    throw new AlgorithmIdentifierException
		("Unacceptable OID for RC2ALgorithmIdentifier: "
		 + oid.toString());
	decodeParameters();

    }

    /**
     * Creates an RC2AlgorithmIdentifier from the given IV and
     * effective key length.
     */
    public RC2AlgorithmIdentifier (byte[] initializationVector,
				   int effectiveKeyLength) {
	
	// makeParameters runs before the fields are set and throws IllegalArgumentException for a key
	// length outside 0..1024. The fields are assigned directly instead of being decoded from the
	// result.
	super(defaultOID, makeParameters(initializationVector, 
					 effectiveKeyLength));

	iv = initializationVector;
	length = effectiveKeyLength;
    }

    public RC2AlgorithmIdentifier (int effectiveKeyLength) {
	// A null IV becomes an ASN.1 NULL, either as the whole parameters field (length 0 or 32) or as
	// the second element of the sequence.
	this(null, effectiveKeyLength);
    }

    /**
     * Creates an RC2AlgorithmIdentifier as read from the input
     * stream.
     */
    public RC2AlgorithmIdentifier (InputStream in) throws IOException {
	// Fields stay at their defaults until input has decoded the parameters.
	input(in);
    }

    public byte[] getIV() {
	return iv;
    }

    public int getEffectiveKeyLength() {
	return length;
    }



    /**
     * Decodes the contents of the parameters field into instance
     * variables.
     */
    private void decodeParameters()
	throws AlgorithmIdentifierException {

	ASN1Object parms = getParameters();

	// A parameters object of any other type sets neither field, so iv and length keep their
	// earlier values.
	if (parms == null ||
	    parms instanceof ASN1Null) {
	    // Key length is defaulted, and IV is not present.
	    length = 0;
	    iv = null;
	} else if (parms instanceof ASN1OctetString) {
	    // Key length is defaulted, and the parameters are an
	    // OCTET STRING containing the IV.
	    length = 0;
	    iv = ((ASN1OctetString) parms).getValue();
	} else if (parms instanceof ASN1Sequence) {
	    try {
		// Fetch the version number which indicates the 
		// key length
		ASN1Sequence seq = (ASN1Sequence) parms;
		// A non-INTEGER first element raises ClassCastException, which is rethrown below as an
		// AlgorithmIdentifierException.
		int ver = (((ASN1Integer) seq.elementAt(0)).intValue());
		// A version from 256 through 1024 is the key length itself. Version 256 matches this
		// branch first, so it is never looked up in the table.
		if (ver >= 256 && ver <= 1024) {
		    length = ver;
		} else if (ver >= 0 && ver <= 256) {
		    int i;
		    // Reverse lookup: makeParameters writes the table entry at index L as the version for
		    // key length L, so this scans for the first index whose unsigned byte equals ver. If
		    // entry 40 holds v, a version of v decodes to length 40.
		    for (i = 0; i < 256 && (EKL_TO_VERSION_MAP[i] & 0xff) != ver;
			 i++)
			;
		    if (i < 256)
			length = i;   // we got a key length
		    else
			throw new AlgorithmIdentifierException
			    ("Unknown RC2 parameter version: " + ver);
		} else {
		    throw new AlgorithmIdentifierException
			("Unknown RC2 parameter version: " + ver);
		}

		// Now fetch the IV:
		if (seq.elementAt(1) instanceof ASN1OctetString) {
		    // If the second element is neither an OCTET STRING nor NULL, iv is left as it was.
		    iv = ((ASN1OctetString) seq.elementAt(1)).getValue();
		} else if ((seq.elementAt(1) instanceof ASN1Null)
			   || seq.elementAt(1) == null) {
		    iv = null;
		}
	    } catch (ClassCastException e) {
		// The cast and index errors are converted so that callers see only the checked exception,
		// which input in turn wraps as an IOException.
		throw new AlgorithmIdentifierException(e.toString());
	    } catch (ArrayIndexOutOfBoundsException e) {
		throw new AlgorithmIdentifierException(e.toString());
	    }
	}
    }

    /**
     * Given a possibly null IV, and an effective key length,
     * return an ASN1Object that can be used as the parameters
     * field of a general AlgorithmIdentifier.
     */
    private static ASN1Object makeParameters (byte[] initializationVector,
					      int effKeyLen) {
	// Lengths 0 and 32 are written without a version number, which matches decodeParameters
	// reading a NULL or OCTET STRING as length 0.
	if (effKeyLen == 32 || effKeyLen == 0) {
	    // no sense wrapping the IV in a sequence
	    if (initializationVector == null)
		return new ASN1Null();
	    else
		return new ASN1OctetString(initializationVector);
	} else {
	    // Create a sequence containing the version number and
	    // the IV
	    ASN1Sequence params = new ASN1Sequence();
	    if (effKeyLen >= 0 && effKeyLen < 256) {
		// The table byte is masked with 0xff so that entries above 0x7f encode as positive
		// versions instead of negative ones.
		params.addElement(new ASN1Integer(EKL_TO_VERSION_MAP[effKeyLen] & 0xff));
	    } else if (effKeyLen >= 256 && effKeyLen <= 1024) {
		params.addElement(new ASN1Integer(effKeyLen));
	    } else {
		throw new 
		    IllegalArgumentException("Invalid RC2 effective key length: "
					     + effKeyLen);
	    }
	    if (initializationVector == null) {
		// NULL keeps the sequence at two elements, so decodeParameters can read element 1 whether
		// or not an IV exists.
		params.addElement(new ASN1Null());
	    } else {
		params.addElement(new ASN1OctetString(initializationVector));
	    }
	    return params;
	} 
    }

    public Object clone() {
	// The IV array is copied so the clone and the original share no mutable state. The parameters
	// are rebuilt from the length rather than copied.
	byte[] newIV = null;
	if (iv != null)
	    newIV = (byte[]) iv.clone();
	return new RC2AlgorithmIdentifier(newIV, length);
    }


    public void input(InputStream in) throws IOException {
	// The superclass reads the OID and parameters; the OID is not checked against RC2 here, unlike
	// in the first constructor.
	super.input(in);
	try {
	    decodeParameters();
	} catch (AlgorithmIdentifierException e) {
	    throw new IOException(e.toString());
	}
    }

    /**
     * Null means no IV was present or given. The field holds the caller's array or the decoded
     * value's array, not a copy.
     */
    private byte[] iv;
    /**
     * 0 means the key length was defaulted; otherwise it is in 0..1024.
     */
    private int length;

    /**
     * 256 entries indexed by effective key length, read as unsigned bytes to give the version
     * number written for lengths below 256.
     */
    private static final byte[] EKL_TO_VERSION_MAP = {
	(byte) 0xbd, (byte) 0x56, (byte) 0xea, (byte) 0xf2, 
        (byte) 0xa2, (byte) 0xf1, (byte) 0xac, (byte) 0x2a, 
	(byte) 0xb0, (byte) 0x93, (byte) 0xd1, (byte) 0x9c, 
        (byte) 0x1b, (byte) 0x33, (byte) 0xfd, (byte) 0xd0,
	(byte) 0x30, (byte) 0x04, (byte) 0xb6, (byte) 0xdc, 
        (byte) 0x7d, (byte) 0xdf, (byte) 0x32, (byte) 0x4b, 
	(byte) 0xf7, (byte) 0xcb, (byte) 0x45, (byte) 0x9b, 
        (byte) 0x31, (byte) 0xbb, (byte) 0x21, (byte) 0x5a, 
	(byte) 0x41, (byte) 0x9f, (byte) 0xe1, (byte) 0xd9, 
        (byte) 0x4a, (byte) 0x4d, (byte) 0x9e, (byte) 0xda, 
	(byte) 0xa0, (byte) 0x68, (byte) 0x2c, (byte) 0xc3,
	(byte) 0x27, (byte) 0x5f, (byte) 0x80, (byte) 0x36, 
        (byte) 0x3e, (byte) 0xee, (byte) 0xfb, (byte) 0x95, 
	(byte) 0x1a, (byte) 0xfe, (byte) 0xce, (byte) 0xa8,
	(byte) 0x34, (byte) 0xa9, (byte) 0x13, (byte) 0xf0, 
        (byte) 0xa6, (byte) 0x3f, (byte) 0xd8, (byte) 0x0c, 
	(byte) 0x78, (byte) 0x24, (byte) 0xaf, (byte) 0x23,
	(byte) 0x52, (byte) 0xc1, (byte) 0x67, (byte) 0x17, 
        (byte) 0xf5, (byte) 0x66, (byte) 0x90, (byte) 0xe7, 
	(byte) 0xe8, (byte) 0x07, (byte) 0xb8, (byte) 0x60, 
        (byte) 0x48, (byte) 0xe6, (byte) 0x1e, (byte) 0x53, 
	(byte) 0xf3, (byte) 0x92, (byte) 0xa4, (byte) 0x72, 
        (byte) 0x8c, (byte) 0x08, (byte) 0x15, (byte) 0x6e, 
	(byte) 0x86, (byte) 0x00, (byte) 0x84, (byte) 0xfa, 
	(byte) 0xf4, (byte) 0x7f, (byte) 0x8a, (byte) 0x42, 
        (byte) 0x19, (byte) 0xf6, (byte) 0xdb, (byte) 0xcd, 
	(byte) 0x14, (byte) 0x8d, (byte) 0x50, (byte) 0x12, 
        (byte) 0xba, (byte) 0x3c, (byte) 0x06, (byte) 0x4e,
	(byte) 0xec, (byte) 0xb3, (byte) 0x35, (byte) 0x11, 
        (byte) 0xa1, (byte) 0x88, (byte) 0x8e, (byte) 0x2b,
	(byte) 0x94, (byte) 0x99, (byte) 0xb7, (byte) 0x71, 
        (byte) 0x74, (byte) 0xd3, (byte) 0xe4, (byte) 0xbf,
	(byte) 0x3a, (byte) 0xde, (byte) 0x96, (byte) 0x0e, 
        (byte) 0xbc, (byte) 0x0a, (byte) 0xed, (byte) 0x77,
	(byte) 0xfc, (byte) 0x37, (byte) 0x6b, (byte) 0x03, 
        (byte) 0x79, (byte) 0x89, (byte) 0x62, (byte) 0xc6, 
	(byte) 0xd7, (byte) 0xc0, (byte) 0xd2, (byte) 0x7c,
	(byte) 0x6a, (byte) 0x8b, (byte) 0x22, (byte) 0xa3, 
        (byte) 0x5b, (byte) 0x05, (byte) 0x5d, (byte) 0x02, 
	(byte) 0x75, (byte) 0xd5, (byte) 0x61, (byte) 0xe3,
	(byte) 0x18, (byte) 0x8f, (byte) 0x55, (byte) 0x51, 
        (byte) 0xad, (byte) 0x1f, (byte) 0x0b, (byte) 0x5e,
	(byte) 0x85, (byte) 0xe5, (byte) 0xc2, (byte) 0x57, 
        (byte) 0x63, (byte) 0xca, (byte) 0x3d, (byte) 0x6c,
	(byte) 0xb4, (byte) 0xc5, (byte) 0xcc, (byte) 0x70, 
        (byte) 0xb2, (byte) 0x91, (byte) 0x59, (byte) 0x0d, 
	(byte) 0x47, (byte) 0x20, (byte) 0xc8, (byte) 0x4f,
	(byte) 0x58, (byte) 0xe0, (byte) 0x01, (byte) 0xe2, 
        (byte) 0x16, (byte) 0x38, (byte) 0xc4, (byte) 0x6f, 
	(byte) 0x3b, (byte) 0x0f, (byte) 0x65, (byte) 0x46, 
        (byte) 0xbe, (byte) 0x7e, (byte) 0x2d, (byte) 0x7b, 
	(byte) 0x82, (byte) 0xf9, (byte) 0x40, (byte) 0xb5, 
        (byte) 0x1d, (byte) 0x73, (byte) 0xf8, (byte) 0xeb, 
	(byte) 0x26, (byte) 0xc7, (byte) 0x87, (byte) 0x97, 
        (byte) 0x25, (byte) 0x54, (byte) 0xb1, (byte) 0x28, 
	(byte) 0xaa, (byte) 0x98, (byte) 0x9d, (byte) 0xa5,
	(byte) 0x64, (byte) 0x6d, (byte) 0x7a, (byte) 0xd4, 
        (byte) 0x10, (byte) 0x81, (byte) 0x44, (byte) 0xef, 
	(byte) 0x49, (byte) 0xd6, (byte) 0xae, (byte) 0x2e, 
        (byte) 0xdd, (byte) 0x76, (byte) 0x5c, (byte) 0x2f, 
	(byte) 0xa7, (byte) 0x1c, (byte) 0xc9, (byte) 0x09, 
        (byte) 0x69, (byte) 0x9a, (byte) 0x83, (byte) 0xcf, 
	(byte) 0x29, (byte) 0x39, (byte) 0xb9, (byte) 0xe9, 
        (byte) 0x4c, (byte) 0xff, (byte) 0x43, (byte) 0xab
    };

}
