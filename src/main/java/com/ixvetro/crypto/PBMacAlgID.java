/*
 * Represents a password-based MAC algorithm identifier whose parameters hold a salt, a one-way
 * function identifier, an iteration count and a MAC identifier. The component constructor encodes
 * these as a four-element SEQUENCE and passes it to the parameter constructor, which stores it
 * under the password-based MAC OID and decodes it back into the fields. Reading from a stream uses
 * the same decode step after the superclass parses the encoding.
 */
package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.utils.InvalidFormatException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
  * This class encapsulates algorithm identifiers for MAC algorithms
  * that take a password as input. The parameters for Password Based MAC
  * algorithms are encoded as follows:
  *<pre>
  *    SEQUENCE {
  *        salt           OCTET STRING,
  *        owf            AlgorithmIdentifier,
  *        iterationCount INTEGER,
  *        mac            AlgorithmIdentifier }
  *</pre>
  */

public class PBMacAlgID extends AlgorithmIdentifier
{
    private byte [] salt;
    private AlgorithmIdentifier owf;
    private BigInteger count;
    private AlgorithmIdentifier mac;
    
    /**
     * Sets only the OID, so salt, owf, count and mac stay null until input is called.
     */
    public PBMacAlgID() {
	super(AlgID.PasswordBasedMac.getOID());
    }

    public PBMacAlgID(byte [] salt,
		      AlgorithmIdentifier owfAlgID,
		      BigInteger count,
		      AlgorithmIdentifier macAlgID)
	throws AlgorithmIdentifierException
    {
	// The fields are filled by decoding the sequence built here, so they always match the stored
	// encoding.
	this(makeParameters(salt, owfAlgID, count, macAlgID));
    }
	
    public PBMacAlgID(ASN1Object params)
	throws AlgorithmIdentifierException
    {
	super (AlgID.PasswordBasedMac.getOID(), params);
	// Must run after super so that getParameters returns the sequence just stored.
	decodeParameters();
    }

    public PBMacAlgID(InputStream s) throws IOException {
	input(s);
    }
	
    public byte[] getSalt() { return salt; }

    public AlgorithmIdentifier getOwfAlgID() { return owf; }

    public BigInteger getCount() { return count; }
    
    public AlgorithmIdentifier getMacAlgID() { return mac; }

    private static ASN1Object makeParameters(byte [] salt,
					     AlgorithmIdentifier owfAlgID,
					     BigInteger count,
					     AlgorithmIdentifier macAlgID)
    {
	// The element order must match the indexes read in decodeParameters: 0 salt, 1 owf, 2 count, 3
	// mac.
	ASN1Sequence s = new ASN1Sequence();
	s.addElement(new ASN1OctetString(salt));
	s.addElement(owfAlgID);
	s.addElement(new ASN1Integer(count));
	s.addElement(macAlgID);
	return s;
    }
    
    private void decodeParameters() throws AlgorithmIdentifierException {
	ASN1Object obj = getParameters();
	if( obj == null || obj instanceof ASN1Null)
	    return;
	// A wrong element type or an out-of-range index ends as AlgorithmIdentifierException, and
	// elements after index 3 are ignored.
	try {
	    ASN1Sequence s = (ASN1Sequence) obj;
	    salt = ((ASN1OctetString) s.elementAt(0)).getValue();
	    owf = new AlgorithmIdentifier(Utils.toStream(s.elementAt(1)));
	    count = ((ASN1Integer) s.elementAt(2)).getValue();
	    mac = new AlgorithmIdentifier(Utils.toStream(s.elementAt(3)));
	}
	catch(IOException e) {
	    throw new AlgorithmIdentifierException(e.toString());
	}
	catch( ClassCastException e)  {
	    throw new AlgorithmIdentifierException(e.toString());
	}
	catch(ArrayIndexOutOfBoundsException e)
	    {
		throw new AlgorithmIdentifierException(e.toString());
	    }
    }

    public Object clone() {
	byte[] dSalt = null;
	AlgorithmIdentifier dOwfAlgID = null;
	AlgorithmIdentifier dMac = null;
	BigInteger dCount = null;
	if (salt != null) {
	    dSalt = (byte[]) salt.clone();
	}
	if (owf != null) {
	    dOwfAlgID = (AlgorithmIdentifier) owf.clone();
	}
	if (mac != null) {
	    dMac = (AlgorithmIdentifier) mac.clone();
	}
	if (count != null) {
	    // Rebuilt from its two's-complement bytes, which gives an equal value: for example, 2048
	    // becomes {0x08, 0x00} and then 2048 again.
	    dCount = new BigInteger(count.toByteArray());
	}
	try {
	    // Without parameters (absent or NULL) all fields are null, and the clone gets the same
	    // parameters; otherwise it goes through the encoding constructor.
	    if (salt == null)
		return new PBMacAlgID(getParameters());
	    return new PBMacAlgID(dSalt, dOwfAlgID, dCount, dMac);
	}
	catch (AlgorithmIdentifierException e) {
	    // The original exception's message is dropped here.
	    throw sneakyThrow(new InvalidFormatException("Invalid algorotihm identifier."));
	}
    }
    

    public void input(InputStream s)
	throws IOException
    {
	super.input(s);
	try {
	    decodeParameters();
	}
	catch (AlgorithmIdentifierException e) {
	    // Converted because input may only throw IOException, and by this point super.input has
	    // already run.
	    throw new IOException(e.toString());
	}
    }

    // Throws the given exception without it having to be declared by clone()
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
	// The cast to T is erased, so nothing is checked at run time. The RuntimeException return type
	// only lets callers write throw.
	throw (T) thrown;
    }

}
