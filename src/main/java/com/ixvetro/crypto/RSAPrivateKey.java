package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;
import com.ixvetro.utils.VersionException;

import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * An RSA private key.
 */
public class RSAPrivateKey extends RSAKey
    implements PrivateKey, Externalizable
{
    // cache algorithm identifier
    private AlgorithmIdentifier algID = null;

    // cache key contents (component of PrivateKeyInfo)
    private ASN1Sequence keyContents = null;

    // public exponent
    private BigInteger publicExponent;

    // primeP et al.
    private BigInteger prime1;
    private BigInteger prime2;
    private BigInteger exponent1;
    private BigInteger exponent2;
    private BigInteger coefficient;

    // private key info
    private ASN1Sequence pki = null;

    /**
     * Do-nothing constructor. Also used for initializing state
     * during de-serialization.
     */
    public RSAPrivateKey ()
    {
        super();
    }

    /**
     * Construct an RSAPrivateKey with the given modulus and private exponent.
     *
     * @param m Modulus.
     * @param e Private exponent.
     */
    public RSAPrivateKey (BigInteger m, BigInteger e)
    {
	super (m, e);
    }

    /**
     * Construct an RSAPrivateKey with the given values.
     *
     * @param n modulus
     * @param d private exponent
     * @param e public exponent
     * @param p first prime factor
     * @param q second prime factor
     * @param dP first factor's CRT exponent
     * @param dQ second factor's CRT exponent
     * @param qInv CRT coefficient
     */
    public RSAPrivateKey (BigInteger n, BigInteger d,
			  BigInteger e, BigInteger p, BigInteger q,
			  BigInteger dP, BigInteger dQ, BigInteger qInv)
    {
	super (n, d);

	publicExponent = e;
	prime1 = p;
	prime2 = q;
	exponent1 = dP;
	exponent2 = dQ;
	coefficient = qInv;
    }

    /**
     * Construct an RSAPrivateKey from a file containing a
     * PrivateKeyInfo.
     *
     * @param f File.
     *
     * @exception FileNotFoundException
     * @exception IOException Thrown by <code>ASN1Sequence</code>
     * constructor.
     */
    public RSAPrivateKey (File f) throws FileNotFoundException, IOException
    {
	this ((InputStream) new FileInputStream (f));
    }

    /**
     * Construct an RSAPrivateKey from a stream.
     *
     * @see #input
     */
    public RSAPrivateKey (InputStream s) throws IOException
    {
	input (s);
    }

    /**
     * Construct an RSAPrivateKey from its byte form.
     *
     * @see #input
     */
    public RSAPrivateKey (byte[] bytes) throws IOException
    {
	this (new UnsyncByteArrayInputStream (bytes));
    }

    /**
     * Initialize this private key with a given <code>AlgorithmIdentifier</code>
     * and <code>ASN1Object</code>. The <code>AlgorithmIdentifier</code> object
     * must have a null value parameter. (This restriction is imposed so that if a
     * certificate ever asserts both an RSA-based algorithm and non-null parameters,
     * what was actually signed is unambiguous.) If the <code>ASN1Object</code> does
     * not conform to the RSA format defined in PKCS #1, an exception is thrown.
     * This initialization method undoes the effect of any previous initialization.
     * <p>
     * Note: The contents are not cloned, so data integrity can be compromised if
     * the underlying <code>ASN1Object</code> does not persist. If data integrity
     * should become an issue, clone the <code>ASN1Object</code> and pass the clone
     * to this method.
     *
     * @param algID <code>AlgorithmIdentifier</code> object.
     * @param contents <code>ASN1Object</code>.
     *
     * @exception InvalidInputException if the <code>ASN1Object</code>
     * does not conform to the expected RSA format.
     * @exception AlgorithmIdentifierException if the parameter value
     * of the <code>AlgorithmIdentifier</code> is non-null.
     */
    public void initialize (AlgorithmIdentifier algID, ASN1Object contents)
	throws AlgorithmIdentifierException, InvalidInputException
    {
	// A missing parameter and an explicit ASN.1 NULL are both accepted; any other parameter value
	// is rejected before the key contents are touched, so a rejected identifier leaves the key
	// unchanged.
	ASN1Object param = algID.getParameters();

	if (param != null)
	    if (! (param instanceof ASN1Null))
		throw new AlgorithmIdentifierException ();

	// The private initialize resets algID to null, so the identifier must be stored after it
	// returns or it would be lost.
	initialize (contents);

	this.algID = algID;
    }

    /**
     * @exception InvalidInputException if the <code>ASN1Object</code>
     * does not conform to the expected RSA format.
     */
    private void initialize (ASN1Object contents)
	throws InvalidInputException
    {
	ASN1Sequence sequence;

	try
	{
	    sequence = (ASN1Sequence) contents;
	    // Element 0 must be an integer equal to zero; a non-integer fails the cast and is reported
	    // as InvalidInputException like the other format errors.
	    ASN1Integer version = (ASN1Integer) sequence.elementAt (0);

	    if (! version.equals (0))
		throw new VersionException (version.getValue (), 0);

	    // Fields are assigned one by one, so a failure partway through (for example a non-integer
	    // at index 6) leaves the earlier fields overwritten while keyContents and the caches keep
	    // their old values.
	    modulus =
		((ASN1Integer) sequence.elementAt (1)).getValue ();
	    publicExponent =
		((ASN1Integer) sequence.elementAt (2)).getValue ();
	    // Index 3 is the private exponent and goes into the inherited exponent field, not into
	    // publicExponent.
	    exponent =
		((ASN1Integer) sequence.elementAt (3)).getValue ();
	    prime1 =
		((ASN1Integer) sequence.elementAt (4)).getValue ();
	    prime2 =
		((ASN1Integer) sequence.elementAt (5)).getValue ();
	    exponent1 =
		((ASN1Integer) sequence.elementAt (6)).getValue ();
	    exponent2 =
		((ASN1Integer) sequence.elementAt (7)).getValue ();
	    coefficient =
		((ASN1Integer) sequence.elementAt (8)).getValue ();

	} // try
	catch (VersionException ve)
	{
	    // VersionException, bad casts and a too-short sequence are all reported as
	    // InvalidInputException, so callers see one exception type for malformed contents.
	    throw new InvalidInputException (ve.toString ());
	}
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
	// This is the field, not a parameter; the public initialize sets it again afterwards, while
	// the nine-integer input path leaves it null so getAlgID falls back to rsaEncryption.
	algID = null;

	// clear output cache
	clearOutputCache ();
    }

    /**
     * Set the modulus and exponent of this key. Cached representations, such as the ASN.1
     * contents of the key, are cleared.
     *
     * @param m modulus
     * @param e exponent
     */
    public void setModulusExponent (BigInteger m, BigInteger e)
    {
	// The inherited fields change, so the cached ASN.1 contents and the encoded PrivateKeyInfo
	// would otherwise describe the old values; the CRT fields and publicExponent are kept as they
	// are.
	super.setModulusExponent (m, e);

	// clear ASN.1 cache
	keyContents = null;

	// clear output cache
	clearOutputCache ();
    }

    /**
     * Returns <code>false</code>. This is a private key.
     */
    public boolean isPublic ()
    {
	return false;
    }

    /**
     * Create a public key corresponding to this private key.
     */
    public RSAPublicKey getPublicKey ()
    {
	// The result holds the same modulus reference; if publicExponent is null (two-argument
	// constructor), the public key gets a null exponent.
	return new RSAPublicKey (modulus, publicExponent);
    }

    /**
     * Get the public exponent.
     */
    public BigInteger getPublicExponent ()
    {
	return publicExponent;
    }

    /**
     * Get the first factor.
     */
    public BigInteger getPrimeP ()
    {
	return prime1;
    }

    /**
     * Get the second factor.
     */
    public BigInteger getPrimeQ ()
    {
	return prime2;
    }

    /**
     * Get the first factor's CRT exponent.
     */
    public BigInteger getPrimeExponentP ()
    {
	return exponent1;
    }

    /**
     * Get the second factor's CRT exponent.
     */
    public BigInteger getPrimeExponentQ ()
    {
	return exponent2;
    }

    /**
     * Get the CRT coefficient.
     */
    public BigInteger getCrtCoefficient ()
    {
	return coefficient;
    }

    /**
     * Get the format of the key.
     */
    public String getFormat ()
    {
	return "PKCS#8";
    }

    /**
     * Get the ASN.1 contents of the key.
     */
    public ASN1Object getContents ()
    {
	// The sequence is built once and cached; any change to the key must reset keyContents to null,
	// or the old encoding is returned.
	if (keyContents == null)
	{
	    ASN1Sequence seq = new ASN1Sequence ();

	    try
	    {
		// Version 0, followed by the same nine-element order that initialize reads: n, e, d, p, q,
		// dP, dQ, qInv.
		seq.addElement (new ASN1Integer (0L)); 
		seq.addElement (new ASN1Integer (modulus));
		seq.addElement (new ASN1Integer (publicExponent));
		seq.addElement (new ASN1Integer (exponent));
		seq.addElement (new ASN1Integer (prime1));
		seq.addElement (new ASN1Integer (prime2));
		seq.addElement (new ASN1Integer (exponent1));
		seq.addElement (new ASN1Integer (exponent2));
		seq.addElement (new ASN1Integer (coefficient));
	    }
	    catch (NullPointerException npe)
	    {
		// A key made with only modulus and private exponent has null CRT fields; a
		// NullPointerException while building the integers is reported as this state error
		// instead.
		throw new IllegalStateException
		    ("CRT representation required for ASN.1 output");
	    } // catch

	    keyContents = seq;
	} // if

	return keyContents;
    }

    /**
     * Get the algorithm identifier associated with this key.
     */
    public AlgorithmIdentifier getAlgID ()
    {
	// Keys read from the nine-integer form or built from values have no stored identifier and
	// report rsaEncryption.
	if (algID == null)
	    algID = AlgID.rsaEncryption;

	return algID;
    }

    /**
     * Erase the sensitive data in this object.
     */
    public void erase ()
    {
	super.erase ();

	// The cached contents and PrivateKeyInfo hold the secret values in ASN.1 form, so they are
	// dropped along with the fields; algID is not cleared here.
	keyContents = null;
	clearOutputCache ();
	publicExponent = null;
	prime1 = null;
	prime2 = null;
	exponent1 = null;
	exponent2 = null;
	coefficient = null;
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
	// Each cached ASN.1 object is copied by writing it out and parsing it back, so the clone
	// shares no ASN.1 objects with this key.
	RSAPrivateKey pk = new RSAPrivateKey ();

	try
	{
	    if (algID != null)
		pk.algID = new AlgorithmIdentifier (Utils.toStream (algID));
	}
	catch (IOException ioe)
	{
	    // A stream failure during the copy is reported as an unchecked exception, since clone
	    // declares no checked exceptions.
	    throw new StreamableOutputException ("Error writing algorithm "
						 + "identifier to stream");
	}

	try
	{
	    if (keyContents != null)
		pk.keyContents = new ASN1Sequence (Utils.toStream (keyContents));
	}
	catch (IOException ioe)
	{
	    throw new StreamableOutputException ("Error writing key contents to "
						 + "stream");
	}

	// private key info
	try
	{
	    if (pki != null)
		pk.pki = new ASN1Sequence (Utils.toStream (pki));
	}
	catch (IOException ioe)
	{
	    throw new StreamableOutputException
		("Error writing private key info to stream");
	}

	// key components
	if (publicExponent != null)
	    pk.publicExponent = new BigInteger (publicExponent.toByteArray ());
	if (prime1 != null)
	    pk.prime1 = new BigInteger (prime1.toByteArray ());
	if (prime2 != null)
	    pk.prime2 = new BigInteger (prime2.toByteArray ());
	if (exponent1 != null)
	    pk.exponent1 = new BigInteger (exponent1.toByteArray ());
	if (exponent2 != null)
	    pk.exponent2 = new BigInteger (exponent2.toByteArray ());
	if (coefficient != null)
	    pk.coefficient = new BigInteger (coefficient.toByteArray ());

	// inherited key components
	if (modulus != null)
	    pk.modulus = new BigInteger (modulus.toByteArray ());
	if (exponent != null)
	    pk.exponent = new BigInteger (exponent.toByteArray ());

	return pk;
    }

    /**
     * Read an <code>RSAPrivateKey</code> from a stream. The stream
     * may consist of either (a) an unencrypted
     * <code>PrivateKeyInfo</code> as specified by PKCS #8, or (b) a
     * DER-encoded <code>ASN1Sequence</code> of 9 integers, the first
     * of which is the version (zero) and the next eight of which are
     * the modulus, public exponent, private exponent, two primes,
     * two CRT exponents and the CRT coefficient.
     *
     * @param in <code>InputStream</code>.
     *
     * @exception ASN1FormatException if the stream does not
     * conform to the PrivateKeyInfo or ASN1 sequence format.
     * @exception VersionException if the version number of the
     * private key is not zero.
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

	    // (a) PrivateKeyInfo
	    if (seq.size() == 3 || seq.size() == 4)
	    {
		ASN1Integer version = (ASN1Integer) seq.elementAt (0);

		// Only version 0 is accepted for the outer PrivateKeyInfo; the inner key sequence is
		// checked again in initialize.
		if (! version.equals (0))
		    throw new VersionException (version.getValue (), 0);

		AlgorithmIdentifier algID =
		    new AlgorithmIdentifier ((ASN1Sequence) seq.elementAt (1));
		// The octet string holds the DER of the nine-integer key, which is parsed as a separate
		// ASN.1 object.
		ASN1Object contents =
		    ASN1Utils.inputASN1Object (((ASN1OctetString)
						seq.elementAt (2)).getValue ());
		initialize (algID, contents);

	    } // if

	    // (b) 9 integers
	    else if (seq.size() == 9)
		initialize (seq);
	    else
		throw new ASN1FormatException ("Sequence has wrong number of "
					       + "components.");
	}
	catch (AlgorithmIdentifierException eie)
	{
	    // Both a bad algorithm parameter and a wrong element type surface as
	    // InvalidInputException.
	    throw new InvalidInputException (eie.toString ());
	}
	catch (ClassCastException cce)
	{
	    throw new InvalidInputException (cce.toString ());
	}
    }

    /**
     * Write the PrivateKeyInfo to a stream. No encryption is done.
     *
     * @param out <code>OutputStream</code>.
     *
     * @exception IOException thrown by underlying write operations.
     */
    public void output (OutputStream out) throws IOException
    {
	// Output always uses the PrivateKeyInfo form, even when the key was read from the nine-integer
	// form.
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
     * Must run whenever key values or keyContents change, since pki is built from them and reused.
     */
    private void clearOutputCache ()
    {
	// clear DER cache
	pki = null;
    }

    /**
     * Create an <code>ASN1Sequence</code> representation of this key.
     */
    private ASN1Sequence toASN1Sequence ()
    {
	// The PrivateKeyInfo is built once and reused by output, length and clone until
	// clearOutputCache resets it.
	if (pki == null)
	    pki = CryptoUtils.privateKeyInfo (this);

	return pki;
    }

    /**
     * Returns a string representation of the key.
     */
    public String toString ()
    {
	StringBuffer sb = new StringBuffer ();

	// Only the public modulus is shown; the private exponent is secret.
	sb.append ("{ modulus = ");
	sb.append (modulus);
	sb.append (" }");

	return sb.toString ();
    }

    /**
     * Externalize.
     */
    public void writeExternal (ObjectOutput out) throws IOException
    {
	// The key is serialized as its PrivateKeyInfo bytes, so the object stream carries one byte
	// array that readExternal parses with input.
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
