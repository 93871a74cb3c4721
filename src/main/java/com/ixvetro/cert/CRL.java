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
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.OutputGenerationException;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * X.509 certificate revocation list, signed by the issuer's <tt>PrivateKey</tt>.
 * It can be converted back and forth between an ASN1Sequence and an IO stream.
 */
public class CRL implements ASN1Object
{
    /**
     * Cached tbs part; every setter that changes a tbs field clears it through reset(), so the
     * next sign or output recomposes it with the current fields.
     */
    private ASN1Sequence tbsCertList = null;
    private AlgorithmIdentifier sigAlgID = null;
    private byte[] sigBytes = null;
    private X500Name issuer;
    private Date thisUpdate = new Date();
    private Date nextUpdate = null;
    /**
     * Keyed by serial number, so a second entry with the same serial replaces the first. A
     * Hashtable keeps no order, so entries are output in hash order, not insertion order.
     */
    private Hashtable revokedCertificates = null;
    private X509ExtensionSet extensions = null;
    private PrivateKey privKey;
    private PublicKey pubKey;
    private X509 issuerCert;
    /**
     * Cached outer SEQUENCE of tbs part, algorithm id and signature bits; cleared by reset() and
     * after every sign(), so output never pairs a stale signature with new content.
     */
    private ASN1Sequence contents = null;

   /**
    * Creates an empty CRL.
    */
    public CRL()
    {
    }

   /**
    * Reads a CRL; the InputStream is assumed to be a DER
    * formated CRL.
    */
    public CRL(InputStream in) throws IOException
    {
        this();
        this.input(in);
    }

   /**
    * Reads a CRL; the file is assumed to be a DER
    * formated CRL.
    */
    public CRL(File file) throws IOException
    {
        this();
        InputStream in = new FileInputStream(file);
        this.input(in);
        in.close();
    }

    /**
     * Reads a CRL; the URL content is assumed to be a DER
     * formated CRL.
     */
    public CRL(URL url) throws IOException
    {
        this();
        InputStream in = url.openStream();
        this.input(in);
        in.close();
    }

   /**
    * Use for domestic input. Callers take responsibility to verify the
    * signature properly using issuer's self-signed certificate.
    */
    public CRL(ASN1Sequence asn1) throws IOException
    {
        // This constructor does not chain to this(), but the field initializers still set
        // thisUpdate to now before input() overwrites it.
        this.input(asn1);
    }

   /**
    * Create a CRL skeleton from issuer's X.509 certificate, with default
    * update date set to "now" and next update date unset.
    * Callers must at least set the signing key, and other optional properties
    * such as update dates, revocation entries and tbs extensions.
    */
    public CRL(X509 cert)
    {
        // Setting the issuer name first makes input() check that a parsed CRL names this
        // certificate's subject as its issuer.
        this.setIssuer (cert.getSubject());
        this.setPublicKey (cert.getPublicKey());
    }

   /**
    * @see #CRL(X509)
    */
    public CRL(X509 cert, InputStream in) throws IOException
    {
        this(cert);
        this.input(in);
    }

   /**
    * @see #CRL(X509)
    */
    public CRL(X509 cert, File file) throws FileNotFoundException, IOException
    {
        // The stream is not closed if input() throws.
        this(cert);
        InputStream in = new FileInputStream(file);
        this.input(in);
        in.close();
    }

   /**
    * @see #CRL(X509)
    */
    public CRL(X509 cert, URL url) throws IOException
    {
        this(cert);
        InputStream in = url.openStream();
        this.input(in);
        in.close();
    }

   /**
    * @see #CRL(X509)
    */
    public CRL(X509 cert, ASN1Sequence crl) throws IOException
    {
        this(cert);
        this.input(crl);
    }

   /**
    * Creates a ready to sign CRL from revocation entries which is a vector
    * of {@link com.ixvetro.cert.RevokedCertificate RevokedCertificate} entries,
    * update dates, signer's name, and signer's private key.
    * Callers may add these parameters to the CRL:
    * <ul>
    *   <li><tt>setPublicKey</tt> (optional for signature verification)</li>
    *   <li><tt>setAttributes</tt> (optional tbs extensions)</li>
    * </ul>
    * @see #CRL(X500Name, PrivateKey, int)
    * @see RevokedCertificate
    */
    public CRL
    (
        X500Name issuer, PrivateKey privKey,
        Date updateDate, Date nextUpdate, Vector rcs
    )
    {
        this(issuer, privKey);
        this.setDates (updateDate, nextUpdate);
        this.setRevokedCertificates (rcs);
    }

   /**
    * Creates a CRL without revocation entries.
    * @param validDays nextUpdate date of this CRL is current date plus this value;
    * dates are left unchanged if it is not positive.
    * @see #CRL(X500Name, PrivateKey)
    * @see #CRL(X500Name, PrivateKey, Date, Date, Vector)
    */
    public CRL(X500Name issuer, PrivateKey privKey, int validDays)
    {
        this(issuer, privKey);
        if (validDays > 0)
            this.setDates (validDays);
    }

   /**
    * Creates a CRL with the issuer's name and signing key.
    */
    public CRL(X500Name issuer, PrivateKey privKey)
    {
        this.setIssuer (issuer);
        this.setPrivateKey (privKey);
    }

   /**
    * Set issuer's name.
    */
    public void setIssuer (X500Name issuer)
    {
        this.issuer = issuer;
        this.reset();
    }

   /**
    * Set the issuer's certificate. Its subject becomes the issuer's name if none
    * is set yet, and its public key is used for signature verification.
    */
    public void setIssuerCertificate (X509 issuer)
    {
        this.issuerCert = issuer;
        // An issuer name already set is kept, even if it differs from this certificate's subject.
        if (this.issuer == null)
            this.issuer = issuer.getSubject();
        // Unlike setIssuer, this does not call reset(), since the public key only matters for
        // verification and takes no part in the encoding.
        this.setPublicKey (issuer.getPublicKey());
    }

   /**
    * Get issuer's name already set, either by {@link #setIssuer setIssuer}
    * or from the input CRL.
    */
    public X500Name getIssuer()
    {
        return (this.issuer);
    }

    /**
     * set public key of the issuer
     */
    public void setPublicKey (PublicKey pubKey)
    {
        this.pubKey = pubKey;
    }

    /**
     * set private key of the issuer
     */
    public void setPrivateKey (PrivateKey privKey)
    {
        this.setPrivateKey (privKey, null);
    }

   /**
    * set private key of the issuer and the signature algorithm id.
    */
    public void setPrivateKey (PrivateKey privKey, AlgorithmIdentifier sigAlgId)
    {
        this.privKey = privKey;
        this.setSigAlgID (sigAlgId);
    }

   /**
    * (Optional) used for re-calculating signature. Set this CRL's signature algorithm
    * id. If it is not set, it is inferred from the issuer's private key.
    * The one set here overrides the inferred one.
    */
    public void setSigAlgID (AlgorithmIdentifier sigAlgId)
    {
        this.sigAlgID = sigAlgId;
        this.reset();
    }

    public Date getDate()
    {
        return (this.thisUpdate);
    }

    /**
     * @return next update date, nullable
     */
    public Date getNextDate()
    {
        return (this.nextUpdate);
    }

    public Vector getRevokedCertificates()
    {
        // Returns null, not an empty Vector, when no entries were set or read. The copy is new,
        // but its entries are the same objects held by this CRL.
        Vector rcs = null;
        if (this.revokedCertificates != null)
        {
            rcs = new Vector();
            Enumeration scan = this.revokedCertificates.elements();
            while (scan.hasMoreElements())
                rcs.addElement (scan.nextElement());
        }
        return (rcs);
    }

    /**
     * @return an enumeration of serial numbers of those revoked certificates
     */
    public Enumeration revokedSerialNos()
    {
        return (
            (this.revokedCertificates != null) ?
            this.revokedCertificates.keys() : (new Hashtable()).keys() );
    }

    /**
     * set all revoked certificates to this CRL, i.e. those which are specified in <tt>rcs</tt>.
     * Nothing changes if <tt>rcs</tt> is null or empty.
     * @param rcs a Vector of {@link com.ixvetro.cert.RevokedCertificate RevokedCertificate}.
     */
    public void setRevokedCertificates (Vector rcs)
    {
        // A null or empty Vector leaves the existing entries in place; there is no way to clear
        // them through this method.
        if ((rcs != null) && (rcs.size() > 0))
        {
            // Replaces, not merges: entries added before are dropped.
            this.revokedCertificates = new Hashtable();
            Enumeration scan = rcs.elements();
            while (scan.hasMoreElements())
            {
                RevokedCertificate rc = (RevokedCertificate ) scan.nextElement();
                this.revokedCertificates.put (rc.getSerialNo(), rc);
            }
            this.reset();
        }
    }

    /**
     * set thisUpdate date.
     */
    public void setDate (Date updateDate)
    {
        this.thisUpdate = updateDate;
        this.reset();
    }

    /**
     * set update dates.
     * @param updateDate thisUpdate date
     * @param nextUpdate nextUpdate date
     */
    public void setDates (Date updateDate, Date nextUpdate)
    {
        this.thisUpdate = updateDate;
        this.nextUpdate = nextUpdate;
        this.reset();
    }

    /**
     * set thisUpdate date to now and next update date to now + validDays
     * @param validDays days until next update date
     */
    public void setDates (int validDays)
    {
        this.setDates (new Date(), Utils.daysFromNow (validDays));
    }

    /**
     * Add a revoked certificate serial num at current date. The revocation entry will
     * have no reason code and hold instr.
     * @param serialNo revoked certificate serial num
     */
    public void addCertificate (BigInteger serialNo)
    {
        this.addCertificate (serialNo, new Date());
    }

    /**
     * Add a revoked certificate serial num at given date. The revocation entry will
     * have no reason code and hold instr.
     * @param serialNo revoked certificate serial num
     * @param revDate certificate's revocation date
     */
    public void addCertificate (BigInteger serialNo, Date revDate)
    {
        this.addCertificate (new RevokedCertificate (serialNo, revDate));
    }

    /**
     * update a revocation entry to this CRL
     */
    public void addCertificate (RevokedCertificate revoked)
    {
        if (this.revokedCertificates == null)
            this.revokedCertificates = new Hashtable();
        this.revokedCertificates.put (revoked.getSerialNo(), revoked);
        this.reset();
    }

    /**
     * Set optional extensions from attributes, keeping the extensions already set.
     * @see #setExtensions(Vector)
     * @see #setExtensions(X509ExtensionSet)
     */
    public void setAttributes (X509Attributes attrs)
    {
        X509ExtensionSet exts = this.extensions;
        // The existing extensions are added after the converted attributes, so an existing
        // extension with the same id may replace the attribute's version, depending on
        // X509ExtensionSet.addExtension.
        X509ExtensionSet newExts = X509Attributes.toExtensionSet(attrs);
        if (exts != null)
        {
            Vector extensions = exts.getExtensions();
            int size = extensions.size();
            for (int i = 0; i < size; ++i)
                newExts.addExtension ((X509Extension )extensions.elementAt(i));
        }
        this.setExtensions (newExts);
    }

    /**
     * @return This CRL's set of extensions.
     * @see #getExtensionSet
     * @see #setExtensions(Vector)
     * @see #setExtensions(X509ExtensionSet)
     */
    public Vector getExtensions()
    {
        return ( (this.extensions != null) ? this.extensions.getExtensions() : null );
    }

    /**
     * Get the opaque collection of extensions. Caller should have a good knowledge
     * on extensions and the X509ExtensionSet class semantics before using this
     * object.
     * @see #setExtensions(X509ExtensionSet)
     * @see #getExtensions
     */
    public X509ExtensionSet getExtensionSet()
    {
        return (this.extensions);
    }

    /**
     * get an extension
     */
     public X509Extension getExtension (ASN1ObjectID extnID)
     {
         return ( (this.extensions != null) ? this.extensions.getExtension(extnID) : null );
     }

    /**
     * Replace the current extensions by a vector of extensions.
     */
    public void setExtensions (Vector exts)
    {
        this.setExtensions (new X509ExtensionSet (exts));
    }

    /**
     * Set an opaque collection of extensions. Caller should have a good knowledge
     * on extensions and the X509ExtensionSet class semantics before using this
     * object.
     * @see #getExtensionSet
     */
    public void setExtensions (X509ExtensionSet exts)
    {
        this.extensions = exts;
        this.reset();
    }

    /**
     * put an extension to a certificate, to a new or existing extension.
     */
    public void addExtension (X509Extension ext)
    {
        if (this.extensions == null)
            this.extensions = new X509ExtensionSet();
        // The set is changed in place, so a set obtained earlier from getExtensionSet sees the new
        // extension too.
        this.extensions.addExtension (ext);
        this.reset();
    }

    /**
     * lookup an RevokedCertificate by serialNo.
     * @return null if there is none.
     */
    public RevokedCertificate getRevokedCertificate (BigInteger serialNo)
    {
        return ( (this.revokedCertificates != null) ? (RevokedCertificate )this.revokedCertificates.get (serialNo) : null );
    }

    /**
     * @return a special "revoked date" of a certificate named by serial number
     * or null if it is not yet revoked
     * @param serialNo a certificate's serial number claiming to have been revoked.
     */
    public Date revocationDate (BigInteger serialNo)
    {
        RevokedCertificate rc = this.getRevokedCertificate (serialNo);
        return ( (rc != null) ? rc.getRevocationDate() : null );
    }

    /**
     * @return whether serial number is revoked (supposed being issued).
     * @param serialNo a certificate's serial number claiming to have been revoked.
     */
    public boolean isRevoked (BigInteger serialNo)
    {
        return (this.getRevokedCertificate (serialNo) != null);
    }

   /**
    * Tell if this CRL or one of its entries has unrecognized critical extensions.
    */
    public boolean hasUnrecognizedCriticalExtension()
    {
        if ((this.extensions != null) && this.extensions.hasUnrecognizedCriticalExtension())
            return (true);
        if (this.revokedCertificates != null)
        { // check for RC extension attributes
            // Iterating keys and looking each one up again; the null checks guard against a key
            // with no entry and an entry without extensions.
            Enumeration scan = this.revokedSerialNos();
            while (scan.hasMoreElements())
            {
                RevokedCertificate rc = this.getRevokedCertificate ((BigInteger )scan.nextElement());
                if ((rc != null) && (rc.getExtensionSet() != null)
                    && rc.getExtensionSet().hasUnrecognizedCriticalExtension())
                    return (true);
            }
        }
        return (false);
    }

   /**
    * Verify critical extensions, update dates and signature. Callers beware of the fact
    * that this cannot confirm the issuer's name and public key on the signer's certificate.
    */
    public boolean verify() throws AuthenticationException
    {
        // Checks run cheapest first; the signature is checked last and only when extensions and
        // dates pass.
        if (this.hasUnrecognizedCriticalExtension())
            return (false);
        if (!this.verifyDate())
            return (false);
        if (!this.verifySignature())
            return (false);
        return (true);
    }

    /**
     * verify issue and update dates always within today's range.
     */
    public boolean verifyDate()
    {
        Date now = new Date();
        // Both bounds are exclusive: a CRL is valid at exactly thisUpdate and at exactly
        // nextUpdate. A null nextUpdate means no expiry check.
        if (now.before (this.thisUpdate))
            return (false); // date not effective yet
        if (this.nextUpdate != null)
        {
            if (now.after (this.nextUpdate))
                return (false); // expired CRL
        }
        return (true);
    }

    /**
     * Verify signature.
     */
    public boolean verifySignature()
        throws AuthenticationException
    {
        try {
            // toASN1Sequence signs the tbs part first if no signature bytes are held, so verifying
            // a freshly built CRL checks a signature it just made.
            return (CryptoUtils.verifySignedASN1 (this.toASN1Sequence(), this.pubKey));
        }
        catch (SignatureException ex) {
            throw new AuthenticationException (ex.toString());
        }
    }

    /**
     * (Re)Generate the signature bytes from the tbs part with the issuer's
     * private key. It does <em>not</em> verify if an original signature is correct.
     */
    public void sign() throws SignatureException
    {
        this.sign (RandomBitsSource.getDefault());
    }

    public void sign (RandomBitsSource randObj)
        throws SignatureException
    {
        // Composing the tbs part also fills in sigAlgID from the private key when none was set, so
        // it must come before Signature.getInstance.
        ASN1Sequence tbs = this.getTBSCertList();
        try
        {
            Signature sig = Signature.getInstance (this.sigAlgID);
            sig.setPrivateKey (this.privKey);
            sig.setRandomBitsSource (randObj);
            sig.setDocument (Utils.toBytes (tbs));
            this.sigBytes = sig.sign();
        }
        catch (AlgorithmIdentifierException ex)
            { throw new SignatureException (ex.toString()); }
        catch (InvalidKeyException ex)
            { throw new SignatureException (ex.toString()); }
        finally
            { this.resetContents(); }
    }

    public byte[] getSigBytes() throws SignatureException
    {
        // Lazy signing: any output path with no signature yet signs with the default random source
        // and needs the private key.
        if (this.sigBytes == null)
            this.sign();
        return (this.sigBytes);
    }

    /**
     * Compose the tbs part --- all fields before <tt>signature</tt>.
     */
    private ASN1Sequence getTBSCertList()
    {
        if (this.tbsCertList == null)
        {
            ASN1Sequence tbs = new ASN1Sequence();
            // The version INTEGER 1 (v2) is written only if the CRL or some entry has extensions;
            // otherwise the version field is left out, which encodes v1.
            if (this.extensions != null && this.extensions.size() > 0)
                tbs.addElement (new ASN1Integer (1L));
            else if (this.revokedCertificates != null && this.revokedCertificates.size() > 0)
            { // check for RC extension attributes --- in a V2 CRL
                Enumeration scan = this.revokedCertificates.elements();
                while (scan.hasMoreElements())
                {
                    RevokedCertificate rc = (RevokedCertificate )scan.nextElement();
                    if ((rc.getExtensions() != null) && (rc.getExtensions().size() > 0))
                    {
                        tbs.addElement (new ASN1Integer (1L));
                        break;
                    }
                }
            }
            if (this.sigAlgID == null)
            {
                try
                    { this.sigAlgID = Signature.getInstance (this.privKey).getAlgID(); }
                catch (SignatureException ex)
                    { throw new IllegalStateException (ex.toString()); }
                catch (NullPointerException ex)
                    { throw new IllegalStateException ("Issuer signing key must be set befor" +
                        " output"); }
            }
            tbs.addElement (this.sigAlgID);
            tbs.addElement (this.issuer);
            Calendar cal = Calendar.getInstance();
            cal.setTime (this.thisUpdate);
            int thisYear = cal.get (Calendar.YEAR);
            // Years after 2049 use GeneralizedTime, earlier years UTCTime, as X.509 requires: 2049
            // encodes as UTCTime, 2050 as GeneralizedTime.
            tbs.addElement (new ASN1Date (this.thisUpdate, thisYear > 2049));
            if (this.nextUpdate != null)
            {
                cal = Calendar.getInstance();
                cal.setTime (this.nextUpdate);
                int nextYear = cal.get (Calendar.YEAR);
                tbs.addElement (new ASN1Date (this.nextUpdate, nextYear > 2049));
            }
            // An empty entry table writes no revokedCertificates field at all, rather than an
            // empty SEQUENCE.
            if (this.revokedCertificates != null && this.revokedCertificates.size() > 0)
            { // add an RC sequence
                ASN1Sequence rcs = new ASN1Sequence();
                Enumeration scan = this.revokedCertificates.elements();
                while (scan.hasMoreElements())
                    rcs.addElement ((RevokedCertificate )scan.nextElement());
                tbs.addElement (rcs);
            }
            if (this.extensions != null && this.extensions.size() > 0)
                tbs.addElement (new ASN1GenericConstructed (this.extensions, 0));
            this.tbsCertList = tbs;
        }
        return (this.tbsCertList);
    }

   /**
    * @exception IOException if <tt>this.sign()</tt> has a problem.
    */
    public ASN1Sequence outputASN1()
        throws IOException
    {
        try
        { // this removes the throwing of SignatureException so it doesn't
          // have to be deal with in this method ....
            return ( this.toASN1Sequence() );
        }
        catch (SignatureException ex)
            { throw new OutputGenerationException (ex.toString()); }
    }

    private ASN1Sequence toASN1Sequence() throws SignatureException
    {
        if (this.contents == null)
        {
            ASN1Sequence contents = new ASN1Sequence();
            contents.addElement (this.getTBSCertList());
            // The outer algorithm id is the same object as the one inside the tbs part, so the two
            // always match on output.
            contents.addElement (this.sigAlgID);
            contents.addElement (new ASN1BitString (this.getSigBytes()));
            this.contents = contents;
        }
        return (this.contents);
    }

    /**
     * @see #outputASN1
     */
    public void output (OutputStream out)
        throws IOException
    {
        try
        {
            this.toASN1Sequence().output (out);
        }
        catch (SignatureException ex)
            { throw new OutputGenerationException (ex.toString()); }
    }

    /**
     * Reads a DER encoded CRL.
     */
    public void input (InputStream in)
        throws IOException
    {
        // Clears cached encodings before the parsed tbs and signature bytes replace them, so the
        // input bytes are output unchanged until a setter calls reset().
        this.reset();
        ASN1ConstructedInputStream inCtx =
            new ASN1SequenceInputStream (in);
        // The tbs part is kept as read, so verifySignature checks the exact received bytes rather
        // than a re-encoding.
        this.tbsCertList = new ASN1Sequence (inCtx);
        this.sigAlgID = new AlgorithmIdentifier (inCtx);
        this.sigBytes = ASN1BitString.inputValue (inCtx);
        inCtx.terminate();
        // then parse the tbs part
        ASN1ConstructedInputStream tbsInCtx =
            new ASN1SequenceInputStream (Utils.toStream (this.tbsCertList));
        // first parse version
        if (tbsInCtx.getCurrentTag() == ASN1Tag.INTEGER)
            ASN1Integer.inputValue (tbsInCtx);
        // then parse signature algorithm id
        AlgorithmIdentifier inAlgId = new AlgorithmIdentifier (tbsInCtx);
        // The inner and outer algorithm ids must match, or the input is rejected.
        if (!inAlgId.equals (this.sigAlgID))
            throw new IOException ("Inconsistent signature algorithm IDs");
        // then parse issuer
        X500Name inIssuer = new X500Name (tbsInCtx);
        // An issuer set before input, from a constructor or setIssuer, must equal the parsed one,
        // or an IOException is thrown.
        if (this.issuer == null)
            this.issuer = inIssuer;
        else if (!this.issuer.equals (inIssuer))
            throw new IOException ("Expected issuer {" + this.issuer + "}, got issuer {" + inIssuer + "}");
        this.thisUpdate = ASN1Date.inputValue (tbsInCtx);
        // then parse optional next update date
        if (tbsInCtx.getCurrentTag() == ASN1Tag.UTCTIME || tbsInCtx.getCurrentTag() == ASN1Tag.GENERALIZED_TIME)
            this.nextUpdate = ASN1Date.inputValue (tbsInCtx);
        else
            this.nextUpdate = null;
        // Tag 16 (SEQUENCE) marks the optional revoked entry list; a duplicate serial keeps only
        // the last entry read.
        if (tbsInCtx.getCurrentTag() == ASN1Tag.SEQUENCE)
        { // parse RCs sequence
            ASN1ConstructedInputStream rcsInCtx =
                new ASN1SequenceInputStream (tbsInCtx);
            this.revokedCertificates = new Hashtable();
            while (rcsInCtx.hasMoreData())
            {
                RevokedCertificate rc = new RevokedCertificate (rcsInCtx);
                this.revokedCertificates.put (rc.getSerialNo(), rc);
            }
            rcsInCtx.terminate();
        }
        else
            this.revokedCertificates = null;
        // Context tag [0] marks the optional extension set.
        if (tbsInCtx.getCurrentTag() == 0)
        {
            ASN1ConstructedInputStream extsInCtx =
                new ASN1ConstructedInputStream (tbsInCtx);
            this.extensions = new X509ExtensionSet (extsInCtx);
            extsInCtx.terminate();
        }
        else
            this.extensions = null;
        tbsInCtx.terminate();
    }

    private void input (ASN1Sequence asn1) throws IOException
    {
        this.input (Utils.toStream (asn1));
    }

    private void reset()
    {
        this.resetContents();
        this.tbsCertList = null;
        this.sigBytes = null;
    }

    private void resetContents()
    {
        this.contents = null;
    }

    /**
     * @see com.ixvetro.ASN1.ASN1Object#length
     */
    public int length()
    {
        try
            { return (this.toASN1Sequence().length()); }
        catch (SignatureException ex)
            { throw new StreamableOutputException (ex.toString()); }
    }

    public boolean equals (Object obj)
    {
        return ((obj != null) && (obj instanceof CRL) ? this.equals ((CRL )obj) : false);
    }

    private boolean equals (CRL val)
    {
        // Equality compares full DER encodings, so comparing a CRL without a signature signs it
        // first; entries in a different hash order compare unequal.
        return Utils.areEqual (Utils.toBytes (this), Utils.toBytes (val));
    }

    public String toString()
    {
        String s = "issuer = " + this.issuer + ", "
            + "thisUpdate = " + this.thisUpdate;
        if (this.nextUpdate != null)
            s += ", nextUpdate = " + this.nextUpdate;
        s += ", revokedCertificates = {";
        if (this.revokedCertificates != null)
        {
            Enumeration scan = this.revokedCertificates.elements();
            while (scan.hasMoreElements())
            {
                RevokedCertificate rc = (RevokedCertificate )scan.nextElement();
                s += "(" + rc + ")";
                if (scan.hasMoreElements())
                    s += ", ";
            }
        }
        s += "}";
        if ((this.extensions != null) && (this.extensions.size() > 0))
            s += ", extensions = " + this.extensions;
        return (s);
    }

    public byte[] getEncoded()
    {
        try
            { return (Utils.toBytes (this.toASN1Sequence())); }
        catch (SignatureException ex)
            { throw new StreamableOutputException (ex.toString()); }
    }
}
