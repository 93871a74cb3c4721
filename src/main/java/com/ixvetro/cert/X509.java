/*
 * Models an X.509 certificate that can be parsed from its DER encoding (stream, file, URL, byte
 * array or Java serialization) or built from a subject, public key, issuer and issuer private key
 * and then signed. Parsing in input() splits the outer sequence into the to-be-signed (TBS) part,
 * the algorithm identifier and the signature bits, then reads each TBS field into its own member
 * while keeping the parsed TBS sequence. Building works the other way: getTBSCert() assembles the
 * TBS sequence from the fields on demand, sign() signs its encoding, and toASN1Sequence() caches
 * the full encoding in contents. Setters call resetAll() to drop the cached TBS, signature and
 * encoding, so the next output re-encodes and re-signs, which needs the issuer private key.
 * verify() combines the extension, date, issuer-certificate and CRL checks, and most getters first
 * call the decode() hook that subclasses can use to finish decoding lazily.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Date;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Tag;
import com.ixvetro.cert.extension.BasicConstraintsExtension;
import com.ixvetro.cert.extension.KeyUsageExtension;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.OutputGenerationException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * X509 Version 3 certificate.
 */
public class X509 extends Certificate
    implements ASN1Object, java.io.Externalizable 
{
    /**
     * Encoded certificate.
     */
    private ASN1Sequence tbsCert;

    /**
     * Signature algorithm ID.
     */
    private AlgorithmIdentifier sigAlgID;

    /**
     * Signature byte string.
     */
    private byte[] sigBytes;

    /**
     * Serial no.
     */
    private BigInteger serialNo;

    /**
     * Issuer CA name.
     */
    private X500Name issuer;

    /**
     * Not-before date.
     */
    private Date notBeforeDate;

    /**
     * Not-after date.
     */
    private Date notAfterDate;

    /**
     * Extensions.
     */
    private X509ExtensionSet extensions = null;

    /**
     * Issuer's private key.
     */
    private PrivateKey issuerPrivateKey;

    /**
     * CRL kept by the CA.
     */
    private CRL issuerCRL;

    /**
     * Previously issued certificate. Used for verifying signatures.
     */
    private X509 issuerCertificate;

    /**
     * Data fully decoded?
     */
    protected boolean isDecoded = false;

    // -----------------------------------------------------------------------
    //
    // Void constructor.
    //
    // -----------------------------------------------------------------------

    public X509()
    {
    }

    // -----------------------------------------------------------------------
    //
    // Constructors.
    //
    // -----------------------------------------------------------------------

    /**
     * Construct from ASN.1 encoded stream/bytes.
     */
    public X509(InputStream input)
        throws IOException
    {
        // The stream is parsed but not closed here; the caller keeps ownership of it.
        input(input);
    }
    
    public X509(java.io.File file)
        throws IOException
    {
        // This constructor owns the file stream, so it closes it after parsing, unlike the
        // InputStream constructor.
        java.io.InputStream is = new java.io.FileInputStream(file);
        input(is);
        is.close();
    }

    public X509(java.net.URL url)
        throws IOException
    {
        // openStream() connects to the URL, and the resulting stream is parsed and then closed
        // here.
        java.io.InputStream is = url.openStream();
        input(is);
        is.close();
    }

    public X509(byte[] bytes)
        throws IOException
    {
        // Wrapping the bytes in a stream routes them through the same input() parser as every
        // other source.
        this(new UnsyncByteArrayInputStream(bytes));
    }

    /**
     * Sign it and get ASN encoded sequence.
     */
    public X509(CertificateRequest pkcs10,    // Public key
                X509 issuerX509,              // Issuer certificate
                PrivateKey privkey,           // Issuer's private key
                BigInteger serial,            // Serial number
                int days)                     // No. of days valid
        throws SignatureException
    {
        // holder and key are inherited fields; the subject name and public key come straight from
        // the certificate request.
        this();
        holder = pkcs10.getSubject();
        key = pkcs10.getPublicKey();
        // issuer is still null on a new object, so this also sets issuer from the issuer
        // certificate's subject, and it stores that certificate for later use by verify().
        setIssuerCertificate(issuerX509);
        issuer = (X500Name) issuerX509.getHolder();
        this.issuerPrivateKey = privkey;
        this.serialNo = serial;
        // The validity must be set before sign(), because getTBSCert() encodes both dates and
        // would fail on nulls.
        this.setValidity(days);
        // sigAlgID is still null here, so getTBSCert() picks the default algorithm for the
        // issuer's private key before the TBS bytes are signed.
        sign();
    }

    /**
     * Speciy SPKAC.
     */
    public X509(X500Name subject,
                SPKAC spkac,
                X509 issuerX509,
                PrivateKey privkey, // Issuer's private key
                BigInteger serial,
                int days)
        throws SignatureException
    {
        this();
        holder = subject;
        // Only the public key is taken from the SPKAC; the subject name is passed separately
        // because an SPKAC carries no name.
        key = spkac.getPublicKey();
        setIssuerCertificate(issuerX509);
        issuer = (X500Name) issuerX509.getHolder();
        this.issuerPrivateKey = privkey;
        this.serialNo = serial;
        this.setValidity(days);
        sign();
    }

    /**
     * To be used by CA to issue new X509.
     */
    public X509(X500Name subject,
                PublicKey publicKey,
                X500Name issuer,
                PrivateKey privkey, // Issuer's private key
                BigInteger serial,
                int days)
        throws SignatureException
    {
        // No issuer certificate is stored, so verify() skips the signer, name and signature checks
        // unless setIssuerCertificate() is called later.
        this();
        holder = subject;
        key = publicKey;
        this.issuer = issuer;
        this.issuerPrivateKey = privkey;
        this.serialNo = serial;
        this.setValidity(days);
        sign();
    }

    public X509(X500Name subject,
                PublicKey publicKey,
                X500Name issuer,
                PrivateKey privkey, // Issuer's private key
                BigInteger serial,
                Date notBeforeDate,
                Date notAfterDate)
        throws SignatureException
    {
        this();
        holder = subject;
        key = publicKey;
        this.issuer = issuer;
        this.issuerPrivateKey = privkey;
        this.serialNo = serial;
        // The explicit dates are encoded exactly as given; unlike setValidity(), nothing is
        // derived from the current time.
        this.notBeforeDate = notBeforeDate;
        this.notAfterDate = notAfterDate;
        sign();
    }

    // -----------------------------------------------------------------------
    //
    // Decode data.
    //
    // -----------------------------------------------------------------------

    /**
     * Should be overridden by subclasses to decode data fully.
     */
    protected void decode()
    {
        // Setting the flag stops every guarded method from calling decode() again; an override
        // that does not set it is re-run on each guarded access.
        isDecoded = true;
    }

    // -----------------------------------------------------------------------
    //
    // Sign the cert.
    //
    // -----------------------------------------------------------------------

    /**
     * Sign it using private key and default sig alg. And also updates
     * sig bytes. Will be called from constructor, and should be called
     * if any field is changed.
     */
    public void sign()
        throws SignatureException
    {
        // Uses the library's default random source, which matters for signature schemes that need
        // fresh randomness.
        sign(RandomBitsSource.getDefault());
    }

    public void sign(RandomBitsSource rand)
        throws SignatureException
    {
        if ( !isDecoded ) {
            decode();
        }
        // If a TBS sequence is cached, as after input(), that exact sequence is re-signed;
        // otherwise it is rebuilt from the fields, which also fills in sigAlgID when it is null.
        ASN1Sequence cert = getTBSCert();
        try {
            // The Signature instance is chosen from the private key type, and setAlgID then pins
            // the exact algorithm that is also written into the TBS.
            Signature sig = Signature.getInstance(this.issuerPrivateKey);
            sig.setAlgID(sigAlgID);
            sig.setRandomBitsSource(rand);
            sig.setDocument(Utils.toBytes(cert));
            sigBytes = sig.sign();
        } catch (AlgorithmIdentifierException ex) {
            throw new SignatureException(ex.toString());
        }
        // Only the full-encoding cache is dropped: the TBS is unchanged, but the outer sequence
        // must be rebuilt to carry the new signature bits.
        reset();
    }

    public byte[] getSigBytes()
        throws SignatureException
    {
        if ( !isDecoded ) {
            decode();
        }
        // sigBytes is null on newly set-up objects or after any setter's resetAll(), so reading it
        // signs on demand with the stored issuer private key.
        if ( null == sigBytes ) 
            sign();
        return sigBytes;
    }

    // -----------------------------------------------------------------------
    //
    // Certificate data.
    //
    // -----------------------------------------------------------------------

    public void initialize(InputStream input)
        throws IOException
    {
        // This is an alias for input(), so the object can be filled from a stream after
        // construction with the no-argument constructor.
        input(input);
    }

    public void save(OutputStream out)
        throws IOException
    {
        output(out);
    }    
    
    public void input(InputStream input)
        throws IOException
    {
        // Main cert sequence
        ASN1ConstructedInputStream s0 =
            new ASN1SequenceInputStream(input);
        // The TBS sequence is kept as parsed, so getTBSCert() returns it for signature checks
        // instead of rebuilding it from the fields.
        tbsCert = new ASN1Sequence(s0);
        sigAlgID = new AlgorithmIdentifier(s0);
        // The signature is the content of the outer BIT STRING, which is the third element after
        // the TBS and the algorithm identifier.
        sigBytes = ASN1BitString.inputValue(s0);
        s0.terminate();
        
        // Decode the TBS part
        ASN1ConstructedInputStream s = 
            new ASN1SequenceInputStream(Utils.toStream(tbsCert));

        // Version
        if ( 0x00 == s.getCurrentTag() ) { // Explicit tag
            // The explicit [0] version is read and thrown away; on output the version is written
            // as v3 only when extensions exist, so a parsed v1 or v2 certificate is not reproduced
            // field for field by a rebuild.
            ASN1ConstructedInputStream ss =
                new ASN1ConstructedInputStream(s);
            ASN1Integer.inputValue(ss);
            ss.terminate();
        }
        
        // Serial no
        serialNo = ASN1Integer.inputValue(s);
        
        // Signature alg ID
        AlgorithmIdentifier tmpAlgID = new AlgorithmIdentifier(s);
        // The algorithm inside the TBS must equal the outer one; any difference rejects the whole
        // certificate.
        if ( !tmpAlgID.equals(sigAlgID) ) {
            throw new IOException("Inconsistent signature algorithm IDs");
        }
        
        // Issuer name
        X500Name tmpIssuer = new X500Name(s);
        // A fresh object takes whatever issuer the data holds, but an object whose issuer was set
        // beforehand accepts only data with that same issuer and otherwise throws an IOException.
        if ( null == issuer ) {
            this.issuer = tmpIssuer;
        } else if ( !issuer.equals(tmpIssuer) ) {
            throw new IOException("Expected issuer {"
                                  + issuer
                                  + "}, got issuer {"
                                  + tmpIssuer
                                  + "}");
        }
        
        // Validity
        ASN1ConstructedInputStream ss = 
            new ASN1SequenceInputStream(s);
        // The validity is a SEQUENCE of two dates, read in the order notBefore then notAfter.
        notBeforeDate = ASN1Date.inputValue(ss);
        notAfterDate = ASN1Date.inputValue(ss);
        ss.terminate();
        
        // Subject name
        holder = new X500Name(s);
        
        // Public key
        key = CryptoUtils.inputSPKI(s);

        // Skip over unique IDs
        if ( 0x01 == s.getCurrentTag() ) {
            // The optional [1] and [2] unique IDs are implicitly tagged bit strings, so retagging
            // the current element as BIT_STRING lets the bit-string reader consume and discard
            // each one.
            s.setCurrentTag(ASN1Tag.BIT_STRING);
            ASN1BitString.inputValue(s);
        }
        if ( 0x02 == s.getCurrentTag() ) {
            s.setCurrentTag(ASN1Tag.BIT_STRING);
            ASN1BitString.inputValue(s);
        }
        
        // Extensions
        if ( 0x03 == s.getCurrentTag() ) { // Explicit tag
            // [3] is an explicit wrapper, so an inner constructed stream is opened around the
            // extension sequence and closed after it.
            ASN1ConstructedInputStream sss =
                new ASN1ConstructedInputStream(s);
            extensions = new X509ExtensionSet(sss);
            sss.terminate();
        } else {
            // Clearing the extensions stops an object that is parsed again from keeping extensions
            // from earlier data.
            extensions = null;
        }
        
        // End of TBS
        s.terminate();
        // tbsCert and sigBytes were just set from the parsed data, so only the stale full-encoding
        // cache is dropped.
        reset();
    }

    public void input(ASN1Sequence seq)
        throws IOException
    {
        // The sequence is encoded to a stream and parsed by the stream form, so both forms follow
        // the same rules.
        input(Utils.toStream(seq));
    }

    private ASN1Sequence getTBSCert()
    {
        if ( !isDecoded ) {
            decode();
        }

        // A TBS is built only when none is cached, either because nothing was parsed or because a
        // setter cleared it with resetAll().
        if ( null == tbsCert ) {
            ASN1Sequence cert = new ASN1Sequence();
            
            // Version
            if ( null != extensions && extensions.size() > 0 ) {
                // The version INTEGER 2 means v3 and is written under explicit tag [0] only when
                // there is at least one extension; without extensions the field is omitted, which
                // X.509 reads as v1.
                cert.addElement
                    (new ASN1GenericConstructed
                        (new ASN1Integer(2L), 0)); // Explicit
            }

            // Serial no
            cert.addElement(new ASN1Integer(serialNo));
            
            // Signature alg ID
            if ( null == sigAlgID ) {
                // getTBSCert() declares no checked exceptions, so a failure to get the key's
                // default algorithm becomes an IllegalStateException.
                try {
                sigAlgID = Signature.getInstance(this.issuerPrivateKey)
                    .getAlgID();
                } catch (SignatureException ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            // The same AlgorithmIdentifier object is later written as the outer signature
            // algorithm by toASN1Sequence(), so the two always match on output.
            cert.addElement(sigAlgID);
            
            // Issuer name
            cert.addElement(issuer);

            // Validity
            ASN1Sequence validity = new ASN1Sequence();
            // The Calendar is used only to read the year in the default time zone; the flag passed
            // to ASN1Date is true only for years above 2049, so a notAfter in 2049 gives false and
            // one in 2050 gives true, the year at which X.509 moves from UTCTime to
            // GeneralizedTime.
            Calendar notBeforeCal = Calendar.getInstance();
            notBeforeCal.setTime(notBeforeDate);
            Calendar notAfterCal = Calendar.getInstance();
            notAfterCal.setTime(notAfterDate);
            validity.addElement(new ASN1Date(notBeforeDate,
                                             notBeforeCal.get
                                             (Calendar.YEAR) > 2049));
            validity.addElement(new ASN1Date(notAfterDate,
                                             notAfterCal.get
                                             (Calendar.YEAR) > 2049));
            cert.addElement(validity);
            
            // Subject name
            cert.addElement((X500Name) holder);
            
            // Subject public key info
            cert.addElement
                (CryptoUtils.subjectPublicKeyInfo(key));
            
            // Extensions
            if ( null != extensions && extensions.size() > 0 ) {
                // As with the version field, an empty extension set is omitted entirely rather
                // than written as an empty [3].
                cert.addElement
                    (new ASN1GenericConstructed
                        (extensions, 0x03)); // Explicit
            }
            
            // The built sequence stays cached until resetAll() clears it, so repeated signing or
            // encoding reuses the same TBS.
            tbsCert = cert;
        }

        return tbsCert;
    }

    /**
     * Cached full certificate encoding (TBS, algorithm, signature); reset() clears it whenever the
     * signature or the TBS changes.
     */
    private ASN1Sequence contents = null;

    private ASN1Sequence toASN1Sequence()
        throws SignatureException
    {
        // On a cache miss getSigBytes() may sign, which is why every caller has to handle
        // SignatureException.
        if ( null == contents ) {
            ASN1Sequence seq = new ASN1Sequence();
            seq.addElement(getTBSCert());
            seq.addElement(sigAlgID);
            seq.addElement(new ASN1BitString(getSigBytes()));
            contents = seq;
        }
        return contents;
    }

    private void reset()
    {
        // Used when only the signature changes, as after sign() or input(); the cached TBS remains
        // valid.
        contents = null;
    }

    private void resetAll()
    {
        // Any field change invalidates the TBS and therefore the signature over it, so all three
        // caches are dropped and the next output rebuilds and re-signs.
        reset();
        tbsCert = null;
        sigBytes = null;
    }

    public void output(OutputStream out)
        throws IOException
    {
        try {
            // A signing failure during lazy signing is wrapped in OutputGenerationException.
            toASN1Sequence().output(out);
        } catch (SignatureException ex) {
            throw new OutputGenerationException(ex.toString());
        }
    }

    public int length()
    {
        try {
            // The length is that of the full encoding, so asking for it may also trigger signing.
            return toASN1Sequence().length();
        } catch (SignatureException ex) {
            throw new StreamableOutputException(ex.toString());
        }
    }

    public byte[] getEncoded()
    {
        try {
            return Utils.toBytes(toASN1Sequence());
        } catch (SignatureException ex) {
            throw new StreamableOutputException(ex.toString());
        }
    }

    /**
     * Verify critical extensions and cert validity dates, plus the
     * signature and revocation when issuer cert and CRL are set.
     */
    public boolean verify()
        throws AuthenticationException
    {
        // Returns false at the first failed check; with neither an issuer certificate nor a CRL
        // set, only the critical extensions and the dates are checked.
        if ( !isDecoded ) {
            decode();
        }

        // Don't handle unrecognized critical extensions
        if ( hasUnrecognizedCriticalExtension() ) {
            return false;
        }

        // Verify cert validity date
        if ( !verifyCertDate() ) {
            return false;
        }
            
        // Verify cert signature if previous cert is set up
        if ( null != issuerCertificate ) {

            // Apply additional check for previous cert
            if ( !verifyCertSigner() ) {
                // verifyCertSigner() looks at the issuer certificate's extensions, not this
                // certificate's.
                return false;
            }
            
            // Verify issuer/subject
            if ( !issuer.equals(issuerCertificate.getSubject()) ) {
                // The issuer name recorded here must equal the subject of the issuer certificate,
                // which catches an issuer certificate that does not belong to this certificate.
                return false;
            }
            
            // Verify signature
            if ( !verifyCertSignature() ) {
                // Returns false for a signature that does not verify, but throws
                // AuthenticationException when the algorithm or key cannot be used at all.
                return false;
            }
        }

        // Verify revocation
        if ( null != issuerCRL ) {
            // verifyCertCRL() would throw if no CRL were set, so it is only called after this null
            // check.
            if ( !verifyCertCRL() ) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * @see X509Extension
     */
    private boolean verifyCertSigner()
    {
        // An issuer certificate without either extension passes; each extension can only reject it
        // when present.
        if ( !isDecoded ) {
            decode();
        }

        // Test basic constraints
        BasicConstraintsExtension basicConstr =
            (BasicConstraintsExtension) issuerCertificate.getExtension
            (PKIX.id_ce_basicConstraints);
        
        if ( null != basicConstr ) {
            // Present basic constraints with the CA flag cleared mean the issuer may not sign
            // certificates.
            if ( !basicConstr.getCA() ) {
                return false;
            }
        }
        
        // Test key usage
        KeyUsageExtension keyUsage =
            (KeyUsageExtension) issuerCertificate.getExtension
            (PKIX.id_ce_keyUsage);
        
        // Without a key usage extension any use is allowed, so only a present extension can reject
        // the issuer.
        if ( null != keyUsage ) {
            // Key usage restricts signing whether or not it is marked critical.
            if ( !keyUsage.hasUsageFlag(KeyUsageExtension.KEY_CERT_SIGN) ) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Verify cert validity date based on current date.
     */
    public boolean verifyCertDate()
    {
        if ( !isDecoded ) {
            decode();
        }
        
        // before() and after() are strict, so a certificate is still valid at the exact notBefore
        // and notAfter instants; for example, now equal to notAfterDate returns true.
        Date now = new Date();
        if ( now.before(notBeforeDate)
            || now.after(notAfterDate) ) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Verify cert signature using issuer cert's public key.
     */
    public boolean verifyCertSignature()
        throws AuthenticationException
    {
        if ( !isDecoded ) {
            decode();
        }

        // Unlike verify(), which skips this check when no issuer certificate is set, a direct call
        // requires one.
        if ( null == issuerCertificate ) {
            throw new IllegalStateException
                ("Issuer certificate not set");
        }
        
        try {
            // The algorithm is rebuilt from the OID alone, so any parameters in the stored
            // identifier are not passed to the verifier.
            Signature sig =
                Signature.getInstance
                (new AlgorithmIdentifier(getSigAlgOID()));
            sig.setPublicKey
                (issuerCertificate.getPublicKey());
            // For a parsed certificate this is the TBS sequence kept from input(); for a built one
            // it is the freshly assembled sequence.
            sig.setDocument(Utils.toBytes
                            (getTBSCert()));
            sig.setSigBytes(getSigBytes());
            return sig.verify();
        } catch (AuthenticationException ex) {
            // A failed verification becomes false, while setup failures are rethrown as
            // AuthenticationException so callers can tell a bad signature from an unusable one.
            return false;
        } catch (AlgorithmIdentifierException ex) {
            throw new AuthenticationException(ex.toString());
        } catch (InvalidKeyException ex) {
            throw new AuthenticationException(ex.toString());
        } catch (StreamableOutputException ex) {
            throw new AuthenticationException(ex.toString());
        } catch (SignatureException ex) {
            throw new AuthenticationException(ex.toString());
        }
    }

    /**
     * Verify revocation using CRL in cache.
     */
    public boolean verifyCertCRL()
    {
        if ( !isDecoded ) {
            decode();
        }

        if ( null == issuerCRL ) {
            throw new IllegalStateException
                ("Issuer CRL not set");
        }
        
        // A certificate is accepted only if its serial number is not listed as revoked in the
        // issuer's CRL.
        return !issuerCRL.isRevoked(serialNo);
    }

    // -----------------------------------------------------------------------
    //
    // Basic get/set.
    //
    // -----------------------------------------------------------------------

    public Entity getHolder()
    {
        if ( !isDecoded ) {
            decode();
        }
        return holder;
    }
    
    public void setHolder(X500Name holder)
    {
        this.holder = holder;
        // Every content setter follows this pattern: the change clears the cached TBS and
        // signature, so the next encoding re-signs with the issuer private key.
        resetAll();
    }

    public PublicKey getKey() 
    {
        // Alias for getPublicKey(), so it also runs the decode() hook.
        return getPublicKey();
    }
    
    public void setKey(PublicKey key)
    {
        setPublicKey(key);
    }
    
    public PublicKey getPublicKey() 
    {
        if ( !isDecoded ) {
            decode();
        }
        return key;
    }
    
    public void setPublicKey(PublicKey key)
    {
        this.key = key;
        resetAll();
    }
    
    public Date getNotBeforeDate()
    {
        if ( !isDecoded ) {
            decode();
        }
        return notBeforeDate;
    }
    
    public void setNotBeforeDate(Date notBeforeDate)
    {
        this.notBeforeDate = notBeforeDate;
        resetAll();
    }
    
    public Date getNotAfterDate()
    {
        if ( !isDecoded ) {
            decode();
        }
        return notAfterDate;
    }
    
    public void setNotAfterDate(Date notAfterDate)
    {
        this.notAfterDate = notAfterDate;
        resetAll();
    }
    
    public void setValidity(int days)
    {
        // The validity starts at the current time and ends days later as computed by
        // Utils.daysFrom; for example, 365 runs from now to about a year from now.
        this.notBeforeDate = new Date();
        this.notAfterDate = Utils.daysFrom(notBeforeDate, days);
        resetAll();
    }

    /**
     * Synonym for getHolder().
     */
    public X500Name getSubject()
    {
        if ( !isDecoded ) {
            decode();
        }
        // holder is cast to X500Name, so a holder of another Entity type makes this throw
        // ClassCastException.
        return (X500Name) this.holder;
    }
    
    public void setSubject(X500Name subject)
    {
        this.holder = subject;
        resetAll();
    }
    
    /**
     * Get issuer name.
     */
    public X500Name getIssuer() 
    {
        if ( !isDecoded ) {
            decode();
        }
        return issuer;
    }

    /**
     * Set issuer name.
     */
    public void setIssuer(X500Name issuer) 
    {
        // With no CRL set any name is accepted; otherwise the new name must equal the CRL's
        // issuer.
        this.issuer = issuer;

        // Verify consistency with issuer CRL
        if ( null != issuerCRL ) {
            if ( !issuer.equals(issuerCRL.getIssuer()) ) {
                throw new IllegalStateException
                    ("Certificate issuer does not match CRL issuer");
            }
        }

        resetAll();
    }

    /**
     * If issuer is null, set to issuer cert's subject name.
     */
    public void setIssuerCertificate(X509 issuerCertificate)
    {
        this.issuerCertificate = issuerCertificate;
        // An existing issuer name is kept and not compared with the issuer certificate's subject
        // here; verify() makes that comparison later.
        if ( null == issuer ) {
            setIssuer(issuerCertificate.getSubject());
        }
    }
    
    public void setIssuerPrivateKey(PrivateKey key)
    {
        // A null algorithm makes getTBSCert() pick the key's default algorithm at the next
        // signing.
        setIssuerPrivateKey(key, null);
    }

    public void setIssuerPrivateKey(PrivateKey issuerPrivateKey,
                                    AlgorithmIdentifier sigAlgID)
    {
        this.issuerPrivateKey = issuerPrivateKey;
        // setSigAlgID() calls resetAll(), so a new key also forces the certificate to be
        // re-signed.
        setSigAlgID(sigAlgID);
    }

    /**
     * Set public issuer's signature algorithm used to verify the signature.
     * 
     * @see #setIssuerPrivateKey
     */
    public void setSigAlgID(AlgorithmIdentifier sigAlgID)
    {
        this.sigAlgID = sigAlgID;
        resetAll();
    }
    
    /**
     * Set issuer's CRL to verify the cert.
     */
    public void setIssuerCRL(CRL crl)
    {
        // Decoding first ensures issuer holds the decoded value before it is compared with the
        // CRL's issuer.
        if ( !isDecoded ) {
            decode();
        }

        this.issuerCRL = crl;
        if ( null != issuer ) {
            if ( !issuer.equals(crl.getIssuer()) ) {
                throw new IllegalStateException
                    ("CRL issuer does not match certificate issuer");
            }
        }
    }
    
    public BigInteger getSerialNo()
    {
        if ( !isDecoded ) {
            decode();
        }
        return serialNo;
    }
        
    public void setSerialNo(BigInteger serialNo)
    {
        this.serialNo = serialNo;
        resetAll();
    }
    
    /**
     * @see X509Extension
     */
    public boolean hasUnrecognizedCriticalExtension()
    {
        if ( !isDecoded ) {
            decode();
        }

        if ( null != extensions ) {
            if ( extensions.hasUnrecognizedCriticalExtension() ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get extensions as Vector of X509Extension's.
     * If there is no extension, return null instead of an empty Vector.
     */
    public Vector getExtensions()
    {
        if ( !isDecoded ) {
            decode();
        }

        // Callers must test for null, because a certificate without extensions does not return an
        // empty Vector.
        return (null != extensions
                ? extensions.getExtensions()
                : null);
    }

    public X509ExtensionSet getExtensionSet()
    {
        if ( !isDecoded ) {
            decode();
        }
        return extensions;
    }

    /**
     * Get specific extension.
     * 
     * @see X509ExtensionSet#getExtension
     */
    public X509Extension getExtension(ASN1ObjectID oid)
    {
        if ( !isDecoded ) {
            decode();
        }
        return (null != extensions
                ? extensions.getExtension(oid)
                : null);
    }

    /**
     * Set extensions.
     */
    public void setExtensions(Vector exts)
    {
        // The Vector is wrapped in a new set, and the overload below clears the caches.
        setExtensions(new X509ExtensionSet(exts));
    }
    
    public void setExtensions(X509ExtensionSet exts)
    {
        this.extensions = exts;
        resetAll();
    }
    
    /**
     * Add extension.
     */
    public void addExtension(X509Extension ext)
    {
        if ( !isDecoded ) {
            decode();
        }

        // The set is created on first use, so a certificate with no extensions keeps extensions
        // null and stays version 1 on output.
        if ( null == extensions ) {
            extensions = new X509ExtensionSet();
        }
        extensions.addExtension(ext);
        resetAll();
    }
    
    /**
     * @see X509Attributes#fromExtensionSet
     */
    public X509Attributes getAttributes() 
    {
        if ( !isDecoded ) {
            decode();
        }

        // The extensions, which may be null, are converted to an attributes view via
        // X509Attributes.fromExtensionSet.
        return X509Attributes.fromExtensionSet
            (extensions, 0);
    }

    /**
     * @see X509Attributes#toExtensionSet
     */
    public void setAttributes(X509Attributes attrs) 
    {
        if ( !isDecoded ) {
            decode();
        }

        // Save old extensions
        X509ExtensionSet oldExts = extensions;

        // The attribute-derived extensions come first, and the previous extensions are then
        // appended after them in their old order.
        extensions = X509Attributes.toExtensionSet(attrs);

        // Add old extensions back
        if ( null != oldExts ) {
            Enumeration e = oldExts.getExtensions().elements();
            while ( e.hasMoreElements() ) {
                extensions.addExtension((X509Extension) e.nextElement());
            }
        }

        resetAll();
    }

    /**
     * Get MD5 cert fingerprint.
     */
    private transient MessageDigest md5 = null;

    /**
     * The MD5 digest covers the full encoding, signature included, so an unsigned certificate is
     * signed before it can be fingerprinted.
     */
    public byte[] getFingerprint()
    {
        if ( !isDecoded ) {
            decode();
        }

        try {
            if ( null == md5 ) {
                // The digest instance is created once and reused; it is transient and so not part
                // of serialized state.
                md5 = MessageDigest.getInstance(AlgID.md5);
            }
            return md5.computeDigest(Utils.toBytes(toASN1Sequence()));
        } catch (AlgorithmIdentifierException ex) {
            throw new IllegalStateException("MD5 class not found. "
                                            + ex.toString());
        } catch (SignatureException ex) {
            throw new IllegalStateException(ex.toString());
        }
    }

    /**
     * Calculate cert ID as a digest of the issuer name and serial number.
     * @see #getCertID
     */
    public static byte[] getCertID(X500Name issuer,
                                   BigInteger serialNo,
                                   MessageDigest md)
    {
        // The ID hashes the issuer's string form followed by the serial number in decimal, not
        // their DER encoding; for example serial 255 contributes the text "255". init() first
        // clears any state left in a reused digest.
        md.init();
        md.updateASCII(issuer.toString()); // Issuer name
        md.updateASCII(serialNo.toString()); // Serial no
        md.computeCurrent();
        return md.getDigestBits();
    }
    
    public byte[] getCertID(MessageDigest md)
    {
        if ( !isDecoded ) {
            decode();
        }
        // Uses the decoded issuer and serial, so certificates with the same issuer name and serial
        // number get the same ID.
        return getCertID(this.issuer, this.serialNo, md);
    }

    /**
     * Get signature algorithm OID.
     */
    public ASN1ObjectID getSigAlgOID()
    {
        // getTBSCert() is called only for its side effect of picking a default algorithm when none
        // is set.
        getTBSCert(); // Sets sigAlgID if not yet set
        if ( null != sigAlgID ) {
            return sigAlgID.getOID();
        } else {
            throw new IllegalStateException("Sig alg not defined");
        }
    }

    public String getSigAlgString()
    {
        return getSigAlgOID().toStringCompact();
    }    

    /**
     * Add functionality of Certificate interface.
     */
    public boolean verifySignature(byte[] signedDoc, byte[] sigBytes)
        throws AuthenticationException
    {
        if ( !isDecoded ) {
            decode();
        }

        // Checks a signature made by this certificate's subject key, with the algorithm chosen by
        // CryptoUtils.
        return CryptoUtils.verifySignature(key,
                                           signedDoc,
                                           sigBytes);
    }

    /**
     * Add functionality of Certificate interface.
     */
    public boolean verifySignature(byte[] signedDoc, byte[] sigBytes,
                                   AlgorithmIdentifier sigAlgID)
        throws AuthenticationException
    {
        if ( !isDecoded ) {
            decode();
        }

        try {
            // Unlike verifyCertSignature(), an AuthenticationException from verify() is not caught
            // here and reaches the caller.
            Signature sig = Signature.getInstance(sigAlgID);
            sig.setPublicKey(key);
            sig.setDocument(signedDoc);
            sig.setSigBytes(sigBytes);
            return sig.verify();
        } catch (AlgorithmIdentifierException ex) {
            throw new AuthenticationException(ex.toString());
        } catch (InvalidKeyException ex) {
            throw new AuthenticationException(ex.toString());
        }
    }

    // -----------------------------------------------------------------------
    //
    // Object general methods.
    //
    // -----------------------------------------------------------------------
    
    public boolean equals(Object o)
    {
        if ( !isDecoded ) {
            decode();
        }

        if ( null != o && o instanceof X509 ) {
            return equals((X509)o);
        } else {
            return false;
        }
    }

    private boolean equals(X509 x509)
    {
        if ( !isDecoded ) {
            decode();
        }
        // Equality compares the full encodings, signature included, so two certificates with
        // identical fields but different signatures are not equal; either side may be signed on
        // demand first.
        return Utils.areEqual(Utils.toBytes(this), Utils.toBytes(x509));
    }

    public int hashCode()
    {
        if ( !isDecoded ) {
            decode();
        }
        // The hash comes from the same encoded bytes that equals() compares, so equal certificates
        // produce equal hash codes.
        return new String(Utils.toBytes(this)).hashCode();
    }
    
    public String toString()
    {
        if ( !isDecoded ) {
            decode();
        }

        String str = "";
        // Computing the fingerprint may sign an unsigned certificate, just as getSigAlgString()
        // may pick a default algorithm.
        str += "{ fingerprint = " + Utils.toHexString(getFingerprint());
        str += ", notBefore = " + notBeforeDate;
        str += ", notAfter = " + notAfterDate;
        str += ", holder = " + holder;
        str += ", issuer = " + issuer;
        str += ", serialNo = " + serialNo;
        str += ", sigAlgOID = " + getSigAlgString();
        str += ", key = " + key;
        if ( null != extensions && extensions.size() > 0 ) {
            str += ", extensions = {";
            // The flag puts separators only between extensions, giving output like "{ a, b }".
            boolean commaNeeded = false;
            Enumeration e = extensions.getExtensions().elements();
            while ( e.hasMoreElements() ) {
                if ( commaNeeded ) {
                    str += ", ";
                }
                str += (X509Extension) e.nextElement();
                commaNeeded = true;
            }
            str += " }";
        }
        str += " }";
        return str;
    }

    // -----------------------------------------------------------------------
    //
    // Externalizable.
    //
    // -----------------------------------------------------------------------
    
    public void writeExternal(java.io.ObjectOutput out)
	throws IOException
    {
	// The certificate is serialized as its complete DER encoding in one byte array, so
	// readExternal() can parse it with input().
	out.writeObject(Utils.toBytes(this));
    }

    public void readExternal(java.io.ObjectInput in)
        throws IOException, ClassNotFoundException
    {
	byte[] bytes;
	try {
	    // A stored object that is not a byte array is reported as InvalidInputException rather
	    // than as ClassCastException.
	    bytes = (byte[]) in.readObject();
	} catch (ClassCastException ex) {
	    throw new InvalidInputException(ex);
	} 
        // Deserialization uses the no-argument constructor, so issuer is null and input() takes
        // the issuer from the data.
        input(new UnsyncByteArrayInputStream(bytes));
    }
}
