package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Set;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.RSAPrivateKey;
import com.ixvetro.crypto.RSAPublicKey;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Vector;

/**
 * An implementation of the PKCS#7 ContentInfo, for use with signing,
 * chain of certificates, and CRL distribution.
 * <p>
 * Currently only 'RSA' is supported, and for signature, only PKCS#1
 * V1.5 ('MDx with RSAEncryption') is supported. Of the authenticated
 * attributes, only 'messageDigest' is evaluated.
 */
public class PKCS7 implements ASN1Object
{
    /**
     * Vectors of X509 and CRL objects. null means the field is left out of the output entirely,
     * whereas an empty Vector produces an empty tagged element.
     */
    private Vector certificates, crls;

    private X500Name issuer;
    private BigInteger serialNo;

    //
    // Needed for verification of signature.
    //
    private RSAPublicKey pubKey;
    private Signature sig;
    // authenticatedAttributes in ASN1 DER format
    private byte[] aaBytes;
    // value of the messageDigest attribute
    private byte[] hashBytes;
    // current digest of 'document'
    private byte[] docHash;
    private byte[] sigBytes;
    // digest algorithm
    private AlgorithmIdentifier mdAlg;

    /**
     * Cached ContentInfo. input sets it to the parsed sequence, so output re-emits what was read
     * until a mutator resets it.
     */
    private ASN1Sequence contents;

    //
    // object identifiers used
    //
    protected static final int[] pkcs7 = {1, 2, 840, 113549, 1, 7};

    public PKCS7 ()
    { }

    /**
     * Initializes a PKCS7 ('ContentInfo' and no signature), wihout
     * any input.
     *
     * @param certs A Vector of objects to be added to the certificate
     * chain. May be null
     *
     * @param crls A Vector of objects to be added to the CRL
     * list. May be null
     */
    public PKCS7(Vector certs, Vector crls)
    {
	certificates = certs;
	this.crls = crls;
    }

    public PKCS7 (X509 cert)
    {
	certificates = new Vector();
	certificates.addElement (cert);
    }

    public PKCS7 (CRL crl)
    {
	crls = new Vector();
	crls.addElement (crl);
    }

    public PKCS7 (X509 cert, RSAPrivateKey k, byte[] sigDoc)
       	throws SignatureException
    { 
	this();
	sign (cert, k, sigDoc);
    }

    public PKCS7 (InputStream input)
	throws IOException
    { input (input); }

    public PKCS7 (ASN1Sequence seq)
	throws IOException
    { input (seq); }

    public Vector getCertificates ()
    { return certificates; }

    public Vector getCRLs ()
    { return crls; }

    /**
     * Add a certificate into the certificate chain.
     */
    public void addCertificate (X509 cert)
    {
	if (certificates == null) {
	    certificates = new Vector();
	}
	certificates.addElement (cert);
	contents = null;
    }

    /**
     * Add a CRL into the CRL list.
     */
    public void addCRL (CRL crl)
    {
	if (crls == null) {
	    crls = new Vector();
	}
	crls.addElement (crl);
	contents = null;
    }

    public X500Name getIssuer ()
    { return issuer; }

    public BigInteger getSerialNo ()
    { return serialNo; }

    /**
     * Sets the public key that will be used in verifying the
     * signature.
     */
    public void setPublicKey (RSAPublicKey pubKey)
    {
	this.pubKey = pubKey;

	// When authenticated attributes were read, the signature covers their DER encoding, not the
	// document. The verifier can therefore be set up as soon as the key is known. mdAlg must
	// already have been set by input or sign.
	if (aaBytes != null) {
	    try {
		sig = Signature.getInstance 
		    (getSigAlgID (mdAlg));
		sig.setPublicKey (this.pubKey);
	    } catch (AlgorithmIdentifierException e) {
		throw new IllegalStateException (e.toString());
	    } catch (InvalidKeyException e) {
		throw new IllegalStateException (e.toString());
	    }

	    sig.setDocument (aaBytes);
	    sig.setSigBytes (sigBytes);
	}
    }

    /**
     * Takes the issuer, the serial number and the public key from a
     * certificate. If the issuer or the serial number have been set
     * before, this will throw a RuntimeException if the certificate
     * does not match the previously set values. If the public key has
     * been set to a different value, here it will be reset to that of
     * the certificate.
     */
    public void setSigner (X509 cert)
    {
	// The first certificate fixes the issuer and serial number. Any later certificate must match
	// both.
	if (issuer == null) {
	    issuer = cert.getIssuer();
	} else if (!(issuer.equals(cert.getIssuer()))) {
	    throw new RuntimeException ("The issuer is " + issuer + 
					", which is not " + cert.getIssuer());
	}

	if (serialNo == null) {
	    serialNo = cert.getSerialNo();
	} else if (!(serialNo.equals(cert.getSerialNo()))) {
	    throw new RuntimeException 
		("The serial number is " + serialNo + 
		 ", which is not " + cert.getSerialNo());
	}

	// A certificate whose key is not an RSAPublicKey fails here with ClassCastException.
	setPublicKey ((RSAPublicKey) cert.getPublicKey());
    }

    public void setDocument (byte[] sigDoc)
    {
	// The public key must be set first, because without authenticated attributes the document
	// itself is what the signature covers.
	if (pubKey == null) {
	    throw new IllegalStateException ("The public key is not set");
	}

	if (aaBytes == null) {
	    try {
		sig = Signature.getInstance 
		    (getSigAlgID (mdAlg));
		sig.setPublicKey (pubKey);
	    } catch (AlgorithmIdentifierException e) {
		throw new IllegalStateException (e.toString());
	    } catch (InvalidKeyException e) {
		throw new IllegalStateException (e.toString());
	    }

	    sig.setDocument (sigDoc);
	    sig.setSigBytes (sigBytes);
	} else {
	    try {
		// With authenticated attributes the document is only hashed. verify compares this digest
		// with the messageDigest attribute.
		MessageDigest md = MessageDigest.getInstance (mdAlg);
		md.update (sigDoc);
		md.computeCurrent();
		docHash = md.digestBits;
	    } catch (AlgorithmIdentifierException e) {
		throw new IllegalStateException (e.toString());	    
	    }	
	}
    }

    /**
     * Takes the certificate holding an RSA public key, its
     * corresponding private key, and signs the document.
     *
     * @param cert The certificate containing the corresponding public
     * key.
     *
     * @param k The corresponding private key. 
     *
     * @param sigDoc The document to be signed.
     *
     * @throws SignatureException if the certificate key is not an RSA
     * public key
     */
    public void sign (X509 cert, RSAPrivateKey k, byte[] sigDoc)
	throws SignatureException
    {
	issuer = cert.getIssuer();
	serialNo = cert.getSerialNo();

	if (!(cert.getPublicKey().getAlgorithm().equals ("RSA"))) {
	    throw new SignatureException
		("Only RSA signatures are supported");
	} else {
	    pubKey = (RSAPublicKey) cert.getPublicKey();
	}
	
	sig = Signature.getInstance (k);
	// The algorithm is chosen from the key. Anything other than MD2, MD5 or SHA-1 with RSA makes
	// getDigestAlgID throw IllegalStateException.
	mdAlg = getDigestAlgID (sig.getAlgID());
	sig.setDocument (sigDoc);
	sig.sign();
	sigBytes = sig.getSigBytes();
	contents = null;
    }

    /**
     * Takes the certificate holding an RSA public key, its
     * corresponding private key, and signs the document.
     * <p>
     * The algorithm parameter must be one of
     * the <code>AlgID.md2WithRSAEncryption</code>,
     * <code>AlgID.md5WithRSAEncryption</code> or
     * <code>AlgID.sha_1WithRSAEncryption</code>.
     */
    public void sign (X509 cert, RSAPrivateKey k, AlgorithmIdentifier algID,
		      byte[] sigDoc)
	throws SignatureException
    {
	issuer = cert.getIssuer();
	serialNo = cert.getSerialNo();

	if (!(cert.getPublicKey().getAlgorithm().equals ("RSA"))) {
	    throw new SignatureException
		("Only RSA signatures are supported");
	} else {
	    pubKey = (RSAPublicKey) cert.getPublicKey();
	}

	// This mapping runs before Signature.getInstance, so an unsupported algID fails with
	// IllegalStateException, not SignatureException.
	mdAlg = getDigestAlgID (algID);
	try {
	    sig = Signature.getInstance (algID);
	} catch (AlgorithmIdentifierException e) {
	    throw new SignatureException (e.toString()); 
	}
	try {
	    sig.setPrivateKey (k);
	} catch (InvalidKeyException e) {
	    throw new SignatureException (e.toString());
	}
	sig.setDocument (sigDoc);
	sig.sign();
	sigBytes = sig.getSigBytes();
	contents = null;
    }

    /**
     * Verifies the signature assuming that all methods that can set
     * the document, signature and the public key have been properly
     * invoked.
     *
     * @return true if the signature can be verified with the document
     * and the public key
     */
    public boolean verify () 
	throws AuthenticationException
    { 
	// Requires the key and document to have been supplied. Otherwise sig or docHash is null. With
	// attributes, both the signature and the digest comparison must pass.
	if (aaBytes == null) {
	    return sig.verify();
	} else {
	    return (sig.verify() && MessageDigest.isEqual (docHash, hashBytes));
	}
    }

    public void output (OutputStream output)
	throws IOException
    { outputASN1().output (output); }

    private ASN1Sequence outputASN1()
    {
	if (contents != null) {
	    return contents;
	}

	// Put in ContentInfo fields one by one
	// contentType
	ASN1Sequence seq = new ASN1Sequence();
	// signedData, the only contentType that input accepts.
	seq.addElement (new ASN1ObjectID (pkcs7, 2));

	//
	// content [0] SignedData
	//

	// version
	ASN1Sequence sCon = new ASN1Sequence();
	sCon.addElement (new ASN1Integer (1L));

	// digestAlgorithms
	sCon.addElement (new ASN1Set());

	// contentInfo
	ASN1Sequence cInfo = new ASN1Sequence();
	cInfo.addElement (new ASN1ObjectID (pkcs7, 1));
	
	sCon.addElement (cInfo);

	// optional extendedCertificatesAndCertificates
	if (certificates != null) {
	    // Tags [0] and [1] are the same ones input dispatches on when reading certificates and
	    // CRLs.
	    sCon.addElement (new ASN1GenericConstructed (certificates, 0));
	}

	// optional certificateRevocationLists
	if (crls != null) 
	    sCon.addElement (new ASN1GenericConstructed (crls, 1));

	// signerInfos
	if (sig == null) {
	    // An unsigned object still needs the signerInfos SET, because input looks for the first
	    // SET to end the optional fields.
	    sCon.addElement (new ASN1Set());
	} else {
	    ASN1Sequence si1 = new ASN1Sequence();
	    // version
	    si1.addElement (new ASN1Integer (1L));
	    // issuerAndSerialNumber
	    ASN1Sequence issuerSN = new ASN1Sequence();
	    issuerSN.addElement (issuer);
	    issuerSN.addElement (new ASN1Integer (serialNo));
	    si1.addElement (issuerSN);
	    // digestAlgorithm
	    si1.addElement (mdAlg);
	    // encryptionAlgorithm
	    si1.addElement (AlgID.rsaEncryption);
	    // encryptedDigest
	    si1.addElement (new ASN1OctetString (sigBytes));
	    
	    // Only one SignerInfo is ever written, matching input, which reads only the first.
	    sCon.addElement (new ASN1Set (si1));
	}

	//
	// content
	//
	seq.addElement (new ASN1GenericConstructed (sCon, 0));

	contents = seq;
	return seq;
    }
    
    private static AlgorithmIdentifier getDigestAlgID (AlgorithmIdentifier sigAlg)
    {
	if (sigAlg.getOID().equals (AlgID.md2WithRSAEncryption.getOID())) {
	    return AlgID.md2;
	} else if (sigAlg.getOID().equals(AlgID.md5WithRSAEncryption.getOID())) {
	    return AlgID.md5;
	} else if (sigAlg.getOID().equals (AlgID.sha_1WithRSAEncryption.getOID())) {
	    return AlgID.sha_1;
	} else {
	    throw new IllegalStateException ("Unsupported signature algorithm identifier");
	}
    }

    private static AlgorithmIdentifier getSigAlgID (AlgorithmIdentifier digestAlg)
    {
	if (digestAlg.getOID().equals (AlgID.md2.getOID())) {
	    return AlgID.md2WithRSAEncryption;
	} else if (digestAlg.getOID().equals(AlgID.md5.getOID())) {
	    return AlgID.md5WithRSAEncryption;
	} else if (digestAlg.getOID().equals (AlgID.sha_1.getOID()) ||
		   digestAlg.getOID().equals (AlgID.sha.getOID())) {
	    return AlgID.sha_1WithRSAEncryption;
	} else {
	    throw new IllegalStateException ("Unsupported message digest algorithm identifier");
	}
    }

    public void input (InputStream input) throws IOException
    { input (new ASN1Sequence (input)); }

    public void input (ASN1Sequence seq)
	throws IOException
    {
	try {
	    contents = seq;

	    // contentType is supposed to be PKCS#7 signedData 
	    if (!(((ASN1ObjectID) seq.elementAt(0)).equals (pkcs7, 2))) {
		throw new IOException ("contentType has to be signedData");
	    }
	    // Get the SignedData
	    if (seq.elements().size() < 2) {
		throw new IOException ("No content");
	    }
	    seq = (ASN1Sequence)
		((ASN1GenericConstructed) seq.elementAt(1)).elementAt(0);

	    // The content of SignedData is broken down
	    // Certificates go into the chain
	    certificates = null;
	    crls = null;
	    // Elements 0 to 2 are version, digestAlgorithms and contentInfo. From index 3, tagged [0]
	    // and [1] elements are read until the first SET, which is signerInfos. Other tags are
	    // skipped. With no SET present, the index overruns and the exception is reported as
	    // ASN1FormatException.
	    int idx = 3;
	    while (!(seq.elementAt(idx) instanceof ASN1Set)) {
		ASN1GenericConstructed gc = (ASN1GenericConstructed) seq.elementAt(idx);
		int tag = gc.getTag();
		switch (tag) {
		case 0:
		    certificates = new Vector();
		    int size = gc.size();
		    for (int i = 0; i < size; i++) {
			certificates.addElement 
			    (new X509 (Utils.toStream (gc.elementAt (i))));
		    }
		    break;
		case 1:
		    crls = new Vector();
		    size = gc.size();
		    for (int i = 0; i < size; i++) {
			crls.addElement
			    (new CRL (Utils.toStream (gc.elementAt (i))));
		    }
		    break;
		default:
		}

		idx++;
	    }		    		    
	    
	    // signerInfos
	    ASN1Set signers = (ASN1Set) seq.elementAt (idx);
	    // With an empty signerInfos set, the signer fields keep their previous values.
	    if (signers.elements().size() > 0) {
		idx = 0;
		// first SignerInfo; its version is skipped

		seq = (ASN1Sequence) signers.elementAt(idx);
		// The index is reused: 0 picked the first SignerInfo, and 1 now points just past its
		// version.
		idx++;
		
		// issuerAndSerialNumber

		ASN1Sequence is = (ASN1Sequence) seq.elementAt(idx);
		idx++;
				
		issuer = new X500Name ((ASN1Sequence) is.elementAt(0));
		serialNo = ((ASN1Integer) is.elementAt(1)).getValue();
		
		// digestAlgorithm
		
		mdAlg = new AlgorithmIdentifier ((Utils.toStream
						  ((ASN1Sequence) seq.elementAt(idx))));
		idx++;

		// optional authenticatedAttributes 
		Object obj = seq.elementAt(idx);
		// The implicit [0] is rebuilt as a SET, so aaBytes carry the SET tag. The signature is
		// checked against those bytes.
		if (obj instanceof ASN1GenericConstructed) {
		    ASN1Set aa = new ASN1Set 
			(((ASN1GenericConstructed) seq.elementAt(idx)).elements());
		    idx++;
		    aaBytes = Utils.toBytes (aa);

		    // Decode MessageDigest within authenticatedAttributes
		    hashBytes = null;
		    Vector elts = aa.elements();
		    int size = elts.size();
		    for (int i = 0; i < size; i++) {
			ASN1Sequence as = (ASN1Sequence) elts.elementAt(i);
			if (((ASN1ObjectID) as.elementAt(0)).equals 
			    (ASN1Utils.pkcsID, 9, 4)) {
			    // The first value of the attribute's SET is taken. If messageDigest appears more
			    // than once, the last one wins.
			    hashBytes = ((ASN1OctetString) 
					 ((ASN1Set) as.elementAt(1)).elementAt(0)).getValue();
			}
		    }

		    if (hashBytes == null) {
			throw new IOException 
			    ("No message digest found in authenticatedAttributes");
		    }
		}
		
		// digestEncryptionAlgorithm
		ASN1ObjectID encAlg = (ASN1ObjectID) 
		       ((ASN1Sequence) seq.elementAt(idx)).elementAt(0);
		// Only rsaEncryption is accepted, since verification maps the digest only to RSA signature
		// algorithms.
		if (!(encAlg.equals (AlgID.rsaEncryption.getOID()))) {
		    throw new IOException
			("Unsupported encryption algorithm " + encAlg);
		}
		idx++;
		
		// encryptedDigest
		sigBytes = (((ASN1OctetString) 
			     seq.elementAt(idx)).getValue());
		idx++;
		
		// optional unauthenticatedAttributes are not read
	    }
	} catch (ClassCastException e) {
	    throw new ASN1FormatException (e.toString());
	} catch (IndexOutOfBoundsException e) {
	    throw new ASN1FormatException (e.toString());
	}
    }

    // ASN1Object methods

    public int length()
    { return outputASN1().length(); }

    public byte[] getEncoded ()
    { return outputASN1().getEncoded(); }
}
