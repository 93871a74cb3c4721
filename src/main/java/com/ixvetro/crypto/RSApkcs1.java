package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.utils.Utils;

import java.math.BigInteger;

/**
 * This class implements the RSA cryptographic algorithm as defined in the RSA public key cryptography standards
 * PKCS #1 v2.0.
 * It supports the <i>RSAES-PKCS1-v1.5</i> encoding scheme for roughly equivalent PKCS #1 v1.5.
 *
 */
public final class RSApkcs1 extends Cipher
{
    /*  The security level of the PKCS #1 method is determined by the modulus. The algorithm is of course only as strong
     * as the randomness provided to the encryption method and used for padding. 
     * - Do not use a modulus less than 512 bits.
     * - Provide a good strong RandomBitsSource.
     */

    private int encodingScheme;
    // The below fields are only used for OAEP
    // The OAEP label parameter P
    private byte oaepLabel[];
    private MessageDigest oaepDigest;
    private MaskGenerator oaepMaskGenerator;

    private static final int ENCODING_OAEP = 0;
    private static final int ENCODING_V15 = 1;

    /**
     * Creates a cipher using the <i>RSAES-PKCS1-v1_5</i> encoding method.
     */
    public RSApkcs1()
    {
        encodingScheme=ENCODING_V15;
    }

    /**
     * Initialise this object with the RSA algorithm identifier. The AlgID should be
     * <ul>
     * <li> rsaEncryption (aka PKCS #1 v1.5)</li>
     * <li> OAEP identifier (aka PKCS #1 v2.0)</li>
     * </ul>
     * @param x the Algorithm Identifier
     */
    public RSApkcs1(AlgorithmIdentifier x) throws AlgorithmIdentifierException
    {
        init(x);
    }

    /**
     * Initialise this cipher for use with RSA. The alg ID should be as described for init(AlgorithmIdentifier).
     * The Key should be an RSAPublicKey or an RSAPrivateKey.
     * A default RandomBitsSource is used.
     * @param agID the Algorithm Identifier
     * @param key the Key
     */
    public void initialize(AlgorithmIdentifier agID,Key key) throws AlgorithmIdentifierException,InvalidKeyException
    {
        if( key==null ) { throw new InvalidKeyException("Key cannot be null"); }
        if( ! ( key instanceof RSAPublicKey || key instanceof RSAPrivateKey ) ) { throw new InvalidKeyException("Key must be an instance of RSAPublicKey or RSAPrivateKey"); }
        init(agID);
        super.erase();
        this.key=(Key)key.clone();
        this.decryptionKey=this.key;
        this.encryptionKey=this.key;
        releaseOp();
        this.rbs=null;
    }

    ///////////////////////////////////////////////////////////
    // INITIALIZERS
    ///////////////////////////////////////////////////////////
    
    /**
     * Initialise this cipher for use with RSA.
     * The alg ID should be as described for init(AlgorithmIdentifier).
     * The Key should be an RSAPublicKey or an RSAPrivateKey.
     * @param agID the Algorithm Identifier.
     * @param key the Key.
     * @param source the random bits source for padding operations.
     */
    public void initialize(AlgorithmIdentifier agID,Key key,RandomBitsSource source) throws AlgorithmIdentifierException,InvalidKeyException {
        if( key==null ) { throw new InvalidKeyException("Key cannot be null"); }
        if( ! ( key instanceof RSAPublicKey || key instanceof RSAPrivateKey ) ) { throw new InvalidKeyException("Key must be an instance of RSAPublicKey or RSAPrivateKey"); }
        init(agID);
        super.erase();
        this.key=(Key)key.clone();
        this.decryptionKey=this.key;
        this.encryptionKey=this.key;
        releaseOp();
        this.rbs=source;
    }

    ///////////////////////////////////////////////////////////
    // PRIVATE METHODS
    ///////////////////////////////////////////////////////////
    /**
     * initialize the algorithm with the specified parameters
     * @param agID the Algorithm Identifier.
     * @throws AlgorithmIdentifierException The Algorithm Identifier does not correspond to RSA.
     */
    private void init(AlgorithmIdentifier agID) throws AlgorithmIdentifierException
    {
        if( agID.getOID().equals(AlgID.rsaEncryption.getOID()) )
        {
            // rsaEncryption may optionally be encoded with an ASN1 Null
            if( agID.getParameters()!=null && !(agID.getParameters() instanceof ASN1Null)) { throw new AlgorithmIdentifierException("The rsaEncryption OID must be accompanied by NULL parameters"); }
            encodingScheme=ENCODING_V15;
        }
        else if( agID.getOID().equals(OAEPAlgorithmIdentifier.OAEP_OID) )
        {
            // OAEP has been specified
            // Create an OAEP algorithm identifier
            OAEPAlgorithmIdentifier oaepAlgID;
            if( agID instanceof OAEPAlgorithmIdentifier ) { oaepAlgID=(OAEPAlgorithmIdentifier)agID; }
            else { oaepAlgID=new OAEPAlgorithmIdentifier(agID.getParameters()); }
            // Initialize the parameters
            oaepDigest=MessageDigest.getInstance(oaepAlgID.getHashFunc());
            oaepMaskGenerator=MaskGenerator.getInstance(oaepAlgID.getMaskGenFunc());
            oaepLabel=oaepAlgID.getP();
            encodingScheme=ENCODING_OAEP;
        }
        else { throw new AlgorithmIdentifierException("Unsupported AlgorithmIdentifier: "+agID); }
    }

    /**
     * Removes the OAEP encoding from a message.
     * @param message the encoded message
     * @return the decoded message
     * @throws CipherException
     */
    private byte[] decodeOAEP(byte message[]) throws CipherException
    {
        // message is the encoded message
        // message = 00 || maskedSeed || maskedDB
        int k=message.length;
        if( oaepDigest==null ) { throw new CipherException("The OAEP encoding method requires a MessageDigest instance. The MessageDigest of this instance has been explicitly set to null"); }
        if( oaepMaskGenerator==null ) { throw new CipherException("The OAEP encoding method requires a MaskGenerator instance. The MaskGenerator of this instance has been explicitly set to null"); }
        int hlen=oaepDigest.getDigestLength();
        if( k<(2*hlen)+1 ) { throw new CipherException("Decoding error"); }
        // 00 is not transferred in "message"
        //Extract the maskedSeed and maskedDB
        byte maskedSeed[]=new byte[hlen];
        System.arraycopy(message,0,maskedSeed,0,hlen);
        // maskedDB takes every byte after the hLen-byte maskedSeed, so it is k-hLen bytes long,
        // the same length encodeOAEP gives dataBlock.
        byte maskedDB[]=new byte[k-hlen];
        System.arraycopy(message,hlen,maskedDB,0,k-hlen);
        // Calculate the seedMask from the maskGen, applied to maskedDB
        byte seed[]=null;
        byte db[]=null;
        try
        {
            // The order matters: the seed is recovered first with a mask made from maskedDB, and
            // only then can the mask for DB be made from that seed. This reverses encodeOAEP step
            // by step.
            seed=Utils.xor(maskedSeed,oaepMaskGenerator.generateMask(maskedDB,hlen));
            //Calculate the dataBlock
            db=Utils.xor(maskedDB,oaepMaskGenerator.generateMask(seed,k-hlen));
        }
        catch( MaskException x )
        {
            // The message is passed on, but decrypt turns every decoding failure into the same
            // "Decryption error", so the cause reaches the caller only through this trace.
            x.printStackTrace();
            throw new CipherException(x.getMessage());
        }
        // db = lHash || PS(0x00,...) || 0x01 || M
        // Get the LHASH , the hash of the label P, from the head of db[]
        byte lHash[]=new byte[hlen];
        System.arraycopy(db,0,lHash,0,hlen);
        // Calculate the hash of P and check if it matches this lHash
        oaepDigest.init();
        if(oaepLabel!=null) { oaepDigest.update(oaepLabel); }
        oaepDigest.computeCurrent();
        if( ! Utils.areEqual(lHash,oaepDigest.getDigestBits()))
        {
            throw new CipherException("Decoding error");
        }
        // Now find the index of the message
        // skip past any 00 octets
        // All values prior to 0x01 must be 00
        int index=0;
        // The scan starts just past lHash. PS may be empty, so the 0x01 can sit at index hlen.
        for(index=hlen;index<db.length;index++)
        {
            if(db[index]!=0) { break; }
        }
        // If DB runs out before a nonzero byte, or the first nonzero byte is not 0x01, the block
        // is rejected. An empty message is allowed: when 0x01 is the last byte, retVal has length
        // 0.
        if( index==db.length || db[index]!=0x01 ) { throw new CipherException("Decoding error"); }
        index++;// Skip past the 0x01 octet
        byte retVal[]=new byte[db.length-index];// The data that needs to be returned
        System.arraycopy(db,index,retVal,0,retVal.length);
        return retVal;
    }

    /**
     * Applies the OAEP encoding to a message.
     * @param M the message
     * @param k the length of the encoded message
     * @return the encoded message
     * @throws CipherException
     */
    private byte[] encodeOAEP(byte M[],int k) throws CipherException
    {
        if( oaepDigest==null ) { throw new CipherException("The OAEP encoding method requires a MessageDigest instance. The MessageDigest of this instance has not been configured"); }
        if( oaepMaskGenerator==null ) { throw new CipherException("The OAEP encoding method requires a MaskGenerator instance. The MaskGenerator of this instance has not been configured"); }
        int hlen=oaepDigest.getDigestLength();
        int mlen=M.length;
        // The limit is k-2*hLen-1. For example, a 20-byte digest and k=127 allow at most 86
        // message bytes, because DB needs hLen for the label hash, one byte for 0x01 and mlen for
        // M.
        if( mlen>(k-(2*hlen)-1) ) { throw new CipherException("Message too long"); }
        // Get the hash of P
        oaepDigest.init();
        if(oaepLabel!=null) { oaepDigest.update(oaepLabel); }
        oaepDigest.computeCurrent();
        // Construct the DB block
        // DB = pHash || 00..00 || 01 || M
        byte dataBlock[]=new byte[k-hlen];
        System.arraycopy(oaepDigest.getDigestBits(),0,dataBlock,0,hlen);
        // The 0x01 goes directly before M, so decodeOAEP finds M as everything after the first
        // nonzero byte following lHash.
        dataBlock[dataBlock.length-mlen-1]=0x01;
        // The 00 padding is unnecessary
        System.arraycopy(M,0,dataBlock,dataBlock.length-mlen,mlen);
        // Create a random seed
        // seed is a hashLen octet string
        byte seed[]=new byte[hlen];
        getRBS().randomBytes(seed);
        byte maskedDB[]=null;
        byte maskedSeed[]=null;
        try
        {
            // The seed masks DB and the masked DB in turn masks the seed. decodeOAEP depends on
            // this exact order.
            maskedDB=Utils.xor(dataBlock,oaepMaskGenerator.generateMask(seed,dataBlock.length));
            // Create the mask and the maskedSeed
            maskedSeed=Utils.xor(seed,oaepMaskGenerator.generateMask(maskedDB,hlen));
        }
        catch( MaskException x ) { throw new CipherException(x.getMessage()); }
        // Concatenate maskedSeed and maskedDB to form the message
        byte message[]=new byte[k];
        // The result is k bytes, with no leading 00 octet. decrypt and encrypt leave that octet
        // out of the block and work with truelen-1 bytes.
        System.arraycopy(maskedSeed,0,message,0,hlen);
        System.arraycopy(maskedDB,0,message,hlen,maskedDB.length);
        return message;
    }

    private byte[] decodeV15(byte[] EM) throws CipherException {
    int k=EM.length;
    // Ten bytes is the smallest valid block: the type byte, at least eight padding bytes, and the
    // 00 separator. The 00 octet that leads the full block is never passed in here.
    if( k<10 ) { throw new CipherException("Decoding error"); }
    if( EM[0]!=0x01 && EM[0]!=0x02 ) { throw new CipherException("Decoding error"); }
    // Type 01 blocks come from private-key encryption, so they are accepted only with a public
    // key. Type 02 blocks are accepted only with a private key.
    if( EM[0]==0x01 && !((RSAKey)getDecryptionKey()).isPublic() ) { throw new CipherException("Decoding error"); }
    if( EM[0]==0x02 && ((RSAKey)getDecryptionKey()).isPublic() ) { throw new CipherException("Decoding error"); }
    int index=0;
    if( EM[0]==0x01 )
        for(index=1;index<k && EM[index]!=0x0;index++)
        { if( (0xFF&EM[index])!=0xFF ) { throw new CipherException("Decoding error"); } }
    else
        for(index=1;index<k && EM[index]!=0x0;index++);
    // The loop ends when it reaches the 00 separator. index<9 means fewer than 8 padding bytes,
    // and index==k means no separator was found.
    if( index==k || index<9 ) { throw new CipherException("Decoding error"); }
    byte M[]=new byte[k-index-1];
    System.arraycopy(EM,index+1,M,0,M.length);
    return M;
}

    /**
     * Encode the data M, assuming the encoding method is RSAES-PKCS1-v1_5.  The rules, taken from the PKCS#1 version 1.5 specification,
     * and also used in version 2.0, are as follows:
     * <code> 0x00 0x02 [PS] 0x00 M </code>
     * where [PS] is a string of Pseudorandom bits OR
     * <code> 0x00 0x01 [PS] 0x00 M </code>
     * where PS is a padding string of <code> 0xFF </code>
     * public key encrypted messages use the first form 
     * private key encryption, used to emulate authentication use the second form. 
     * PS must be at least 8 octets long.
     * @param M byte array
     * @param k the length of the encoded message
     * @return byte array
     * @throws CipherException
     */
    private byte[] encodeV15(byte[] M, int k) throws CipherException
{
    int mlen=M.length;
    // 2 bytes for the leading 01/02 and the 00 separator, plus at least 8 padding bytes
    if( (mlen+2+8)>k ) { throw new CipherException("Message too long"); }
    byte EM[]=new byte[k];
    // A public key gives block type 02 with random nonzero padding. A private key gives type 01
    // with 0xFF padding, and decodeV15 checks for the same pairing.
    if( ((RSAKey)getEncryptionKey()).isPublic() )
    {
        // Get the RNG
        RandomBitsSource rbs=getRBS();
        // Construct the random string
        int last=k-mlen-1;// The end (exclusive) of the random string
        EM[0]=0x02;
        for(int i=1;i<last;i++)
        {
            byte b=0x00;
            // Do not use 0x00
            for(b=rbs.randomByte();b==0;b=rbs.randomByte());
            EM[i]=b;
        }
    }
    else
    {
        EM[0]=0x01;
        for(int i=1;i<(k-mlen-1);i++)
        { EM[i]=(byte)0xFF; }
    }
    EM[k-mlen-1]=0x00;
    System.arraycopy(M,0,EM,k-mlen,mlen);
    return EM;
}
    /**
     * Decrypt a message of arbitrary length.
     * As the block size for this method is 0(indeterminate), the whole message is decrypted at once.
     * @param ciphertext encrypted text.
     * @param coff The offset of this message.
     * @param cen The length of the message to decrypt.
     * @param isFinal whether this is the last set of bytes to decrypt.
     * @return decrypted text.
     */
    public byte[] decrypt(byte[] ciphertext, int coff, int cen, boolean isFinal) throws CipherException
    {
        assertDecryption();
        RSAKey key=(RSAKey)getDecryptionKey();
        // Length of the modulus in bytes
        BigInteger m=key.getModulus();int truelen=Utils.length(m);
        byte[] ctext=null;
        // When the whole array is passed, it is used directly without copying.
        if( coff==0 && cen==ciphertext.length ) { ctext=ciphertext; }
        else
        {
            ctext=new byte[cen];
            System.arraycopy(ciphertext,coff,ctext,0,cen);
        }
        // Check if the input is the correct length
        if( ctext.length!=truelen ) { throw new CipherException("Decryption error"); }
        // Calculate the RSA of this input
        BigInteger M= new BigInteger(1,ctext);
        // The input to RSA must be smaller than the modulus.
        if( M.compareTo(m)>=0 ) { throw new CipherException("Decryption error"); }
        // Do the decryption
        RSA rsa=new RSA();
        rsa.setKey(key);
        M=rsa.performOp(M);
        // Convert the integer to a string. Add in the 00 at the begining
        // that is always there in the encrypted string
        if( M.compareTo(BigInteger.valueOf(256).pow(truelen-1))>=0 ) { throw new CipherException("Decryption error"); }
        byte[] rep=Utils.toByteArray(M);
        // Strip off the padding and return the original plaintext
        byte[] R=new byte[truelen-1];
        // The value is right-aligned, so leading zero bytes that the integer form dropped come
        // back as zeros at the start of R.
        System.arraycopy(rep,0,R,R.length-rep.length,rep.length);

        try{
            switch( encodingScheme )
          {
              case ENCODING_OAEP:
                return decodeOAEP(R);
              case ENCODING_V15:
                return decodeV15(R);
              default:
                throw new CipherException("Unknown encoding method");
          }
        }
        catch(CipherException x)// All decoding failures are reported the same way
        {
            throw new CipherException("Decryption error");
        }
    }

    /**
     * Decrypt, putting the result in a supplied array.
     * As the block size for this method is 0(indeterminate), this method just calls decrypt(ctxt,coff,cen),
     * and copies the results into the specified array.
     * @param ciphertext encrypted text.
     * @param coff The offset of this message.
     * @param cen The length of the message to decrypt.
     * @param plaintext the array receiving the plain text.
     * @param poff The offset at which the plain text is written.
     */
    public void decrypt(byte[] ciphertext, int coff, int cen, byte[] plaintext, int poff) throws CipherException
    {
        assertDecryption();
        byte[] ptext=decrypt(ciphertext,coff,cen);
        System.arraycopy(ptext,0,plaintext,poff,ptext.length);
    }

    /**
     * Encrypt a message of arbitrary length.
     * As the block size for this method is 0(indeterminate), the whole message is encrypted at once.
     * @param plaintext the plain text
     * @param poff the offset for this message
     * @param pen the number of bytes in this message.
     * @param isFinal whether this is the last set of bytes to encrypt.
     * @return the encrypted text.
     */
    public byte[] encrypt(byte[] plaintext, int poff, int pen, boolean isFinal) throws CipherException
    {
        assertEncryption();

        RSAKey key=(RSAKey)getEncryptionKey();

        BigInteger m=key.getModulus();int truelen=Utils.length(m);
        byte[] ptext=new byte[truelen-1];
        byte[] ptxt=null;
        if( poff==0 && pen==plaintext.length ) { ptxt=plaintext; }
        else
          {
              ptxt=new byte[pen];
            System.arraycopy(plaintext,poff,ptxt,0,pen);
          }
          try
          {
              switch( encodingScheme )
              {
                  case ENCODING_OAEP:
                    // The encoded block is one byte shorter than the modulus, so as an integer it
                    // is always smaller than the modulus.
                    ptext=encodeOAEP(ptxt,truelen-1);
                    break;
                  case ENCODING_V15:
                    ptext=encodeV15(ptxt,truelen-1);
                    break;
                  default:
                    throw new CipherException("Unknown encoding method: "+encodingScheme);
              }
          }
          catch( CipherException x )
          { throw new CipherException("Message too long"); }
        // Convert the byte array M into an integer
        BigInteger M= new BigInteger(1,ptext);
        RSA rsa=new RSA();
        rsa.setKey(key);
        M=rsa.performOp(M);
        // Convert the integer to a byte array
        byte[] optr=Utils.toByteArray(M);
        ptext=new byte[truelen];
        // The result is left-padded with zeros so that the ciphertext is always exactly truelen
        // bytes, the length decrypt requires.
        System.arraycopy(optr,0,ptext,ptext.length-optr.length,optr.length);
        return ptext;
    }

    /**
     * Encrypt, putting the result in a supplied array.
     * As the block size for this method is 0(indeterminate), this method just calls encrypt(ptxt,poff,pen),
     * and copies the results into the specified array.
     * @param plaintext the plain text
     * @param poff the offset for this message
     * @param pen the number of bytes in this message.
     * @param ciphertext the array receiving the encrypted text.
     * @param coff the offset to write the encrypted message.
     */
    public void encrypt(byte[] plaintext, int poff, int pen, byte[] ciphertext, int coff) throws CipherException
    {
        assertEncryption();
        byte[] ctext=encrypt(plaintext,poff,pen);
        System.arraycopy(ctext,0,ciphertext,coff,ctext.length);
    }

    /**
     * Decrypt a single block of data.  Not used because the block size of this method is indeterminate.
     * @param ciphertext the encrypted text.
     * @param coff the offset of this message.
     * @param plaintext the decrypted text.  Not used.
     * @param poff the offset of this message.  Not used.
     */
    public void decryptOp(byte[] ciphertext, int coff, byte[] plaintext, int poff) throws CipherException
    {
        throw new CipherException("decryptOp illegally used with PKCS1");
    }

    /**
     * Encrypt a single block of data.  Not used because the block size of this method is indeterminate.
     * @param plaintext the plain text.
     * @param poff the offset of this message.
     * @param ciphertext the encrypted text.  Not used.
     * @param coff the offset of this message.  Not used.
     */
    public void encryptOp(byte[] plaintext, int poff, byte[] ciphertext, int coff) throws CipherException
    {
        throw new CipherException("encryptOp illegally used with PKCS1");
    }

    ///////////////////////////////////////////////////////////
    // PUBLIC METHODS
    ///////////////////////////////////////////////////////////
    /**
     * Get the Algorithm Identifier for this object.
     * If the method used the <i>RSAES-PKCS1-v1_5</i> encoding method then
     * AlgID.rsaEncryption is returned.
     *
     * @return the AlgorithmIdentifier.
     * If the method used the <i>RSAES-OAEP</i> encoding method then an instance of the
     * OAEPAlgorithmIdentifier class is returned.
     */
    public AlgorithmIdentifier getAlgID()
    {
        AlgorithmIdentifier ret=null;
        if( encodingScheme==ENCODING_OAEP )
        {
            // This sets the field itself, so once getAlgID has been called the stored label is an
            // empty array rather than null.
            if( oaepLabel==null ) { oaepLabel=new byte[0]; }
            ret=new OAEPAlgorithmIdentifier(oaepDigest.getAlgID(),oaepMaskGenerator.getAlgID(),oaepLabel);
        }
        else
        {
            ret=AlgID.rsaEncryption;
        }
        return ret;
    }

    /**
     * Returns the name of the encoding method in use.
     *
     * @return String
     */
    public String algName()
    {
        switch( encodingScheme )
        {
            case ENCODING_OAEP:
                return "RSAES-OAEP";
            case ENCODING_V15:
                return "RSAES-PKCS1-v1_5";
            default:
                return "Unknown encoding method: "+encodingScheme;
        }
    }

    ///////////////////////////////////////////////////////////
    // TASK SPECIFIC METHODS
    ///////////////////////////////////////////////////////////
    /**
     * Get the internal block size for this implementation.  As this method operates on an
     * arbitrary length we return 0.
     *
     * @return The blockSize
     */
    public int getBlockSize()
    { return 0; }

    public void erase()
    {
        super.erase();
        encodingScheme=ENCODING_V15;
        // The label is overwritten with zeros before the scheme falls back to v1.5. The reference
        // stays, so a later OAEP init replaces it.
        if( oaepLabel!=null ) { Utils.setArray(oaepLabel,(byte)0); }
        if( oaepDigest!=null )
        {
            oaepDigest.init();
            oaepDigest=null;
        }
        if( oaepMaskGenerator!=null )
        {
            oaepMaskGenerator.erase();
            oaepMaskGenerator=null;
        }
    }
    ///////////////////////////////////////////////////////////
    // ERROR-ONLY METHODS
    ///////////////////////////////////////////////////////////
    public int blockSize()
    {
        return 0;
    }

    public void setAlgID(AlgorithmIdentifier agID) throws AlgorithmIdentifierException
    {
        init(agID);
        // Changing the identifier can switch the encoding scheme, so any operation in progress is
        // released.
        releaseOp();
    }

    public void setKey(SymmetricKey key) throws InvalidKeyException
    {
        throw new InvalidKeyException("Key must be an instance of an RSAKey to be"+"used with the RSApkcs1 Cipher");
    }

    public void setEncryptionKey(Key key) throws InvalidKeyException
    {
        if( ! ( key instanceof RSAPublicKey || key instanceof RSAPrivateKey ) ) { throw new InvalidKeyException("Key must be an instance of RSAPublicKey or RSAPrivateKey"); }
        super.setEncryptionKey(key);
    }

    public void setDecryptionKey(Key key) throws InvalidKeyException
    {
        if( ! ( key instanceof RSAPublicKey || key instanceof RSAPrivateKey ) ) { throw new InvalidKeyException("Key must be an instance of RSAPublicKey or RSAPrivateKey"); }
        super.setDecryptionKey(key);
    }
}
