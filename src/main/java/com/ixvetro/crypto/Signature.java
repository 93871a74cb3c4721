package com.ixvetro.crypto;

import com.ixvetro.utils.OIDManager;

/**
 * Common interface for signing algorithms.
 * New signature algorithms 
 * are implemented by providing a class which implements this interface.
 * All implementations must provide at least all of these methods.  New implementations
 * of this interface will also need to provide an OIDMapper by calling the addMappings in the OIDManager.
 * @see com.ixvetro.utils.OIDManager
 *
 */
public abstract class Signature
{
    /** 
     * The data to be signed.
     */
    protected byte[] document;
    /**
     * A buffer holding the signature.
     */
    protected byte[] signatureBytes;
    protected Signature() { }
    /**
     * Initialize the signature object with a particular algorithm id.
     * Some algorithm identifiers require the Signature object to be initialized using an additional
     * parameters.  These cases require a custom subclass of AlgorithmIdentifer.  
     * In such cases the AlgorithmIdentifierException will be thrown. See acutual sublass documentation for more information. 
     * @param x the algorithm identifier for this signature.
     * @exception AlgorithmIdentifierException thrown if algorithmidentifier is unknown or 
     * not capable of being supported by this instance.
     */
    public abstract void setAlgID(AlgorithmIdentifier x) throws AlgorithmIdentifierException;

    public abstract AlgorithmIdentifier getAlgID();

    public AlgorithmIdentifier getDigestEncryptionAlgID()
    { throw new IllegalStateException("Method not valid for "+getClass().getName()); }

    public static Signature getInstance(AlgorithmIdentifier x) throws AlgorithmIdentifierException
    {
        Signature ret=null;
        Class cl=null;
        // The class is looked up by OID under the "signature" mapping category, and a missing
        // mapping is reported as an unknown algorithm.
        cl=OIDManager.getOIDManager().getMapping(x.getOID(),"signature");
        if( cl==null ) { throw new AlgorithmIdentifierException("No class found for "+x.getOID()); }
        try
        { ret=(Signature)cl.newInstance(); }
        catch( IllegalAccessException m )
        { throw new AlgorithmIdentifierException("Unable to instantiate "+cl+":"+m.toString()); }
        catch( InstantiationException m )
        { throw new AlgorithmIdentifierException("Unable to instantiate "+cl+":"+m.toString()); }
        catch( ClassCastException m )
        { throw new AlgorithmIdentifierException("Class does not implement "+"Signature."); }
        // The identifier is applied only after construction, so an identifier the class cannot
        // handle throws from setAlgID here.
        ret.setAlgID(x);
        return ret;
    }

    public static Signature getInstance(PrivateKey x) throws SignatureException
    {
        Signature ret=null;
        // Look up the signature class from the key's algorithm OID
        Class cl=OIDManager.getOIDManager().getMapping(x.getAlgID().getOID(),"useSignature");
        if( cl==null ) { throw new SignatureException("Cannot find a signature algorithm for this key with " +x.getAlgID().getOID()); }
        try
          {
              ret=(Signature)cl.newInstance();
              // A key the chosen class rejects, or a class that is not a Signature, is reported as
              // a SignatureException.
              ret.setPrivateKey(x);
          }
          catch( IllegalAccessException m )
          { throw new SignatureException("Unable to instantiate "+cl+":"+m.toString()); }
          catch( InstantiationException m )
          { throw new SignatureException("Unable to instantiate "+cl+":"+m.toString()); }
          catch( ClassCastException m )
          { throw new SignatureException(m.toString()); }
          catch( InvalidKeyException m )
          { throw new SignatureException(m.toString()); }
        return ret;
    }

    public static Signature getInstance(PublicKey x) throws AuthenticationException
    {
        Signature ret=null;
        Class cl=OIDManager.getOIDManager().getMapping(x.getAlgID().getOID(),"useSignature");
        if( cl==null ) { throw new AuthenticationException("Can not find a signature algorithm for this key with "+x.getAlgID().getOID()); }
        try
        {
            ret=(Signature)cl.newInstance();
            // On the verifying side, every failure is reported as an AuthenticationException
            // instead of a SignatureException.
            ret.setPublicKey(x);
        }
        catch( IllegalAccessException m )
        { throw new AuthenticationException("Unable to instantiate "+cl+":"+m.toString()); }
        catch( InstantiationException m )
        { throw new AuthenticationException("Unable to instantiate "+cl+":"+m.toString()); }
        catch( ClassCastException m )
        { throw new AuthenticationException(m.toString()); }
        catch( InvalidKeyException m )
        { throw new AuthenticationException(m.toString()); }
        return ret;
    }
    /**
     * Sets the public key used for verification.
     * @param x Key
     * @exception InvalidKeyException Exception
     */
    public abstract void setPublicKey(PublicKey x) throws InvalidKeyException;

    public abstract void setPrivateKey(PrivateKey x) throws InvalidKeyException;

    public void setRandomBitsSource(RandomBitsSource x)
    {}

    public abstract byte[] sign() throws SignatureException;

    public abstract boolean verify() throws AuthenticationException;

    public void setDocument(byte[] x)
    { document=x; }

    public byte[] getDocument()
    { return document; }

    /**
     * If the signature object is an asymetric algorithm then the bytes will be the signature itself.  
     * If the signature object used a message digest and encryption then the bits returned will be the encrypted digest.  
     */
    public byte[] getBytes()
    { return getSigBytes(); }

    public void setBytes(byte[] x)
    { setSigBytes(x); }


    public byte[] getSigBytes()
    {
        // A copy is returned, so callers cannot change the stored signature. This throws if no
        // signature has been set.
        return (byte[])signatureBytes.clone();
    }

    /**
     * The array is stored without copying, so the caller's later changes show through.
     */
    public void setSigBytes(byte[] x)
    { signatureBytes=x; }

    public abstract void setHash (byte[] x);
    /**
     *
     * @return the name of the signature algorithm
     */
    public abstract String algName() ;
}
