package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * An RSA public key.
 */
public class RSAPublicKey extends RSAKey implements PublicKey, Externalizable
{
    // cache algorithm identifier
    private AlgorithmIdentifier algID = null;

    // cache contents (component of SubjectPublicKeyInfo)
    private ASN1Sequence keyContents = null;

    // subject public key info
    private ASN1Sequence spki = null;

    public RSAPublicKey ()
    {
	super();
    }

    public RSAPublicKey (byte[] bytes) throws IOException
    {
	this (new UnsyncByteArrayInputStream (bytes));
    }

    public RSAPublicKey (InputStream in) throws IOException
    {
	input (in);
    }

    public RSAPublicKey (BigInteger m, BigInteger e)
    {
	super (m, e);
    }

    /**
     * Initialize this public key with a given <code>AlgorithmIdentifier</code> and
     * <code>ASN1Object</code>. The <code>AlgorithmIdentifier</code> object must have
     * a null value parameter. (This restriction is imposed so that if a certificate
     * ever asserts both an RSA-based algorithm and non-null parameters, what was
     * actually signed is unambiguous.) If the <code>ASN1Object</code> does not
     * conform to the RSA format defined in PKCS #1, an exception is thrown. This
     * initialization method undoes the effect of any previous initialization.
     * <p>
     * Note: The contents are not cloned, so data integrity can be compromised if
     * the underlying <code>ASN1Object</code> does not persist. If data integrity
     * should become an issue, clone the <code>ASN1Object</code> and pass the clone
     * to this method.
     *
     * @param algID <code>AlgorithmIdentifier</code> object.
     * @param contents <code>ASN1Object</code> containing the modulus and public
     * exponent.
     *
     * @exception InvalidInputException if the <code>ASN1Object</code> does not
     * conform to the expected RSA format.
     * @exception AlgorithmIdentifierException if the parameter value of the
     * <code>AlgorithmIdentifier</code> is non-null.
     */
    public void initialize (AlgorithmIdentifier algID, ASN1Object contents)
	throws AlgorithmIdentifierException, InvalidInputException
    {
	// A missing parameter and an ASN.1 NULL are both accepted; anything else is rejected before
	// the key values change.
	ASN1Object param = algID.getParameters();

	if (param != null)
	    if (! (param instanceof ASN1Null))
		throw new AlgorithmIdentifierException ();

	// The private initialize resets algID to null, so the identifier must be stored after it
	// returns.
	initialize (contents);

	this.algID = algID;
    }

    /**
     * @exception InvalidInputException if the <code>ASN1Object</code> does not
     * conform to the expected RSA format.
     */
    private void initialize (ASN1Object contents)
	throws InvalidInputException
    {
	ASN1Sequence sequence;

	try
	{
	    // Only the first two elements are read; a longer sequence is accepted and the extra
	    // elements are ignored.
	    sequence = (ASN1Sequence) contents;

	    // If the exponent element is bad, the modulus has already been replaced while keyContents
	    // and spki keep their old values.
	    modulus =
		((ASN1Integer) sequence.elementAt (0)).getValue ();
	    exponent =
		((ASN1Integer) sequence.elementAt (1)).getValue ();

	} // try
	catch (ClassCastException cce)
	{
	    throw new InvalidInputException (cce.toString ());
	}
	catch (ArrayIndexOutOfBoundsException aioob)
	{
	    throw new InvalidInputException (aioob.toString ());
	}

	// cache
	keyContents = sequence;
	// This is the field; the public initialize sets it again afterwards, while the two-integer
	// input path leaves it null so getAlgID falls back to rsaEncryption.
	algID = null;

	// clear output cache
	clearOutputCache ();
    }

    public AlgorithmIdentifier getAlgID ()
    {
	if (algID == null)
	    algID = AlgID.rsaEncryption;

	return algID;
    }

    public String getFormat ()
    {
	return "X.509";
    }

    public ASN1Object getContents ()
    {
	// Built once and cached; code that changes modulus or exponent must reset keyContents or the
	// old sequence is returned.
	if (keyContents == null)
	{
	    ASN1Sequence seq = new ASN1Sequence ();

	    seq.addElement (new ASN1Integer (modulus));
	    seq.addElement (new ASN1Integer (exponent));
	    keyContents = seq;
	}

	return keyContents;
    }

    public boolean isPublic ()
    {
	return true;
    }

    /**
     * Returns a string representation of the key.
     */
    public String toString ()
    {
	StringBuffer sb = new StringBuffer ();

	sb.append ("{ modulus = ");
	sb.append (modulus);
	sb.append (", exponent = ");
	sb.append (exponent);
	sb.append (" }");

	return sb.toString ();
    }

    /**
     * Erase the sensitive data in this object.
     */
    public void erase ()
    {
	super.erase ();

	// The cached contents and spki are dropped here; algID is kept.
	keyContents = null;
	clearOutputCache ();
    }

    /**
     * Finalizer.
     */
    public void finalize ()
    {
	erase ();
    }

    /**
     * Clone this object.
     */
    public Object clone ()
    {
	// Cached ASN.1 objects are copied by writing and re-parsing them, so the clone shares no ASN.1
	// objects with this key.
	RSAPublicKey pk = new RSAPublicKey ();

	try
	{
	    if (algID != null)
		pk.algID = new AlgorithmIdentifier (Utils.toStream (algID));
	}
	catch (IOException ioe)
	{
	    throw new StreamableOutputException ("Error writing algorithm identifier "
						 + "to stream");
	}

	try
	{
	    if (keyContents != null)
		pk.keyContents = new ASN1Sequence (Utils.toStream (keyContents));
	}
	catch (IOException ioe)
	{
	    throw new StreamableOutputException ("Error writing key contents to stream");
	}

	// subject public key info
	try
	{
	    if (spki != null)
		pk.spki = new ASN1Sequence (Utils.toStream (spki));
	}
	catch (IOException ioe)
	{
	    throw new StreamableOutputException ("Error writing SPKI to stream");
	}

	// key components
	if (modulus != null)
	    pk.modulus = new BigInteger (modulus.toByteArray ());
	if (exponent != null)
	    pk.exponent = new BigInteger (exponent.toByteArray ());

	return pk;
    }

    /**
     * Read an <code>RSAPublicKey</code> from a stream. The stream may consist of
     * either (a) a <code>SubjectPublicKeyInfo</code> as specified by X.509, or
     * (b) a DER-encoded two-component <code>ASN1Sequence</code>, the
     * components of which are the modulus and the public exponent.
     *
     * @param in <code>InputStream</code>.
     *
     * @exception ASN1FormatException if the stream does not conform to the
     * SubjectPublicKeyInfo or ASN1Sequence format.
     * @exception IOException Thrown by underlying read operations.
     *
     * @see ASN1Sequence
     * @see ASN1Integer
     */
    public void input (InputStream in) throws IOException
    {
	try
	{
	    ASN1Sequence seq = new ASN1Sequence (in);

	    // Both accepted forms have exactly two elements, so the size alone cannot tell them apart;
	    // the type of the first element does.
	    if (seq.size() != 2)
		throw new ASN1FormatException ("Sequence has wrong number of components.");

	    // (b) two integers
	    if (seq.elementAt (0) instanceof ASN1Integer)
		initialize (seq);

	    // (a) SubjectPublicKeyInfo
	    else
	    {
		AlgorithmIdentifier algID =
		    new AlgorithmIdentifier ((ASN1Sequence) seq.elementAt (0));
		// The bit string holds the DER of the two-integer key sequence, which is parsed as a
		// separate ASN.1 object.
		ASN1Object contents =
		    ASN1Utils.inputASN1Object (((ASN1BitString)
						seq.elementAt (1)).getValue ());

		initialize (algID, contents);

	    } // else
	} // try
	catch (AlgorithmIdentifierException eie)
	{
	    // A bad algorithm parameter and a wrong element type both surface as
	    // InvalidInputException.
	    throw new InvalidInputException (eie.toString ());
	}
	catch (ClassCastException cce)
	{
	    throw new InvalidInputException (cce.toString ());
	}
    }

    /**
     * Write the SubjectPublicKeyInfo to a stream.
     *
     * @param out <code>OutputStream</code>.
     *
     * @exception IOException thrown by underlying write operations.
     */
    public void output (OutputStream out) throws IOException
    {
	// Output always uses the SubjectPublicKeyInfo form, even when the key was read as two bare
	// integers.
	toASN1Sequence ().output (out);
    }

    /**
     * Returns the size of the DER form.
     */
    public int length ()
    {
	return toASN1Sequence ().length ();
    }

    /**
     * Must run whenever key values or keyContents change, since spki is built from them and
     * reused.
     */
    private void clearOutputCache ()
    {
	// clear DER cache
	spki = null;
    }

    private ASN1Sequence toASN1Sequence ()
    {
	// The SubjectPublicKeyInfo is built once and reused by output, length and clone until
	// clearOutputCache resets it.
	if (spki == null)
	    spki = CryptoUtils.subjectPublicKeyInfo (this);

	return spki;
    }

    /**
     * Externalize.
     */
    public void writeExternal (ObjectOutput out) throws IOException
    {
	// The key is serialized as its SubjectPublicKeyInfo bytes, which readExternal parses with
	// input.
	out.writeObject (Utils.toBytes (this));
    }

    /**
     * Internalize.
     */
    public void readExternal (ObjectInput in) throws IOException,
    ClassNotFoundException
    {
	byte bytes[];

	try
	{
	    // Any object other than a byte array is reported as InvalidInputException rather than
	    // ClassCastException.
	    bytes = (byte[]) in.readObject ();
	}
	catch (ClassCastException cce)
	{
	    throw new InvalidInputException (cce);
	}

	input (new UnsyncByteArrayInputStream (bytes));
    }
}
