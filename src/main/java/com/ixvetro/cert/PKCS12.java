package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.DigestInfo;
import com.ixvetro.crypto.HMAC;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.PKCS5;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents a PKCS#12 object in password integrity mode.
 * 
 * @see KeyPairPKCS12
 */
public class PKCS12 implements ASN1Object {

    /**
     * Cached encoding from toASN1(). Anything that changes the safes or the password clears it; a
     * change of safes clears macBytes too, a change of password sets macStale.
     */
    private ASN1Sequence contents;

    private Vector authSafes;

    private String passwd;

    // MAC algorithm and value, read in or computed on demand
    private AlgorithmIdentifier macAlg;
    private byte[] macBytes;

    // Salt for the MAC key derivation
    private byte[] macSalt;

    private BigInteger iterations;

    // Set when the last input carried no MAC data
    private boolean readWithoutMac;

    // Set when the password changed after macBytes was read or computed: output computes a new
    // MAC, while verify() still checks macBytes against the current password
    private boolean macStale;

    /**
     * Default constructor. For input only. To specify password, use <link>setPassword(String)</link>.
     */
    public PKCS12() {
        super();
        authSafes = new Vector();
    }

    /**
     * Reads in PKCS#12 object from an input stream. If any exception occurs, caller is responsible for terminating the stream, and any
     * component may be omitted (left null) so be prepared. <p> Use this version when no password is required. Use other signature for
     * password-protected PKCS#12 objects.
     * 
     * @param i
     *            an <link>InputStream</link> positioned at the beginning of a deterministic encoding of a PKCS#12 object
     * @exception IOException
     *                error parsing the input stream as a PKCS#12 object
     * @see #PKCS12(String,InputStream)
     */
    public PKCS12(InputStream i) throws IOException {
        this();
        input(i);
    }

    /**
     * Reads in PKCS#12 object from an input stream, using given password to interpret the MAC. If any exception occurs, caller is
     * responsible for terminating the stream, and any component may be omitted (left null) so be prepared.
     * 
     * @param password
     *            password for the MAC
     * @param i
     *            an <link>InputStream</link> positioned at the beginning of a deterministic encoding of a PKCS#12 object
     * @exception IOException
     *                error parsing the input stream as a PKCS#12 object
     */
    public PKCS12(String password, InputStream i) throws IOException {
        this();
        setPassword(password);
        input(i);
    }

    /**
     * Reads in PKCS#12 object from an already parsed ASN.1 sequence. If any exception occurs, caller is responsible for terminating the
     * stream, and any component may be omitted (left null) so be prepared.
     * 
     * @param password
     *            password for the MAC
     * @param ps
     *            an <link>ASN1Sequence</link> containing a PKCS#12 object
     * @exception IOException
     *                error parsing the input sequence as a PKCS#12 object
     * @see #input(InputStream)
     */
    public PKCS12(String password, ASN1Sequence ps) throws IOException {
        this();
        setPassword(password);
        input(ps);
    }

    /**
     * Reads in PKCS#12 object from an input stream, possibly replacing contents read in from an early input operation. If any exception
     * occurs, caller is responsible for terminating the stream, and any component may be omitted (left null) so be prepared.
     * 
     * @param i
     *            an <link>InputStream</link> positioned at the beginning of a deterministic encoding of a PKCS#12 object
     * @exception IOException
     *                error parsing the input stream as a PKCS#12 object
     */
    public void input(InputStream i) throws IOException {
        // Drops the cached encoding. Safes read below are appended to the existing authSafes.
        this.contents = null;

        ASN1ConstructedInputStream objsIn = new ASN1SequenceInputStream(i);

        // Version
        int version = ASN1Integer.inputValue(objsIn).intValue();
        // Only version 3 is accepted.
        if (version != 3) {
            throw new ASN1FormatException("Expecting version 3, got version " + version);
        }

        // Integrity mode + content
        ASN1ConstructedInputStream in = new ASN1SequenceInputStream(objsIn);
        ASN1ObjectID theOID = new ASN1ObjectID(in);
        // The pkcs-7 data OID marks password integrity mode; the pkcs-7 signedData OID marks
        // public-key mode.
        if (theOID.equals(ASN1Utils.pkcsID, 7, 1)) {
            // Password integrity mode.
            if (in.hasMoreData()) {
                // Get [0] explicit context-specific ASN1OctetString, which in turn
                // contains octet string from which DER readable sequence can be
                // extracted
                ASN1ConstructedInputStream ccin = new ASN1ConstructedInputStream(in, 0);
                byte[] octBytes = ASN1OctetString.inputValue(ccin);
                ccin.terminate();
                ASN1ConstructedInputStream safesIn = new ASN1SequenceInputStream(
                        new UnsyncByteArrayInputStream(octBytes));

                // Read each PKCS12Safe
                while (safesIn.hasMoreData()) {
                    PKCS12Safe aSafe = new PKCS12Safe(this, new ASN1Sequence(safesIn));
                    addAuthSafe(aSafe);
                }
                safesIn.terminate();
            }
            in.terminate();
            // The MAC is read only after all safes are added, because addAuthSafe() clears
            // macBytes.
            if (objsIn.hasMoreData()) {
                // Extract MAC info -- registered algorithm id, and plaintext MAC
                // value; wrap in it's own stream
                in = new ASN1SequenceInputStream(objsIn);
                DigestInfo dinfo = new DigestInfo(in);
                macAlg = dinfo.getDigestAlgID();
                macBytes = dinfo.getDigest();
                // The digest salt
                macSalt = ASN1OctetString.inputValue(in);
                // Number of iterations
                if (in.hasMoreData()) {
                    iterations = ASN1Integer.inputValue(in);
                } else {
                    // A missing iteration count means 1. toASN1() omits it on output when it is 1,
                    // which keeps read and write symmetric.
                    iterations = BigInteger.valueOf(1);
                }
                in.terminate();
                readWithoutMac = false;
                macStale = false;
            } else {
                macAlg = null;
                macBytes = null;
                macSalt = null;
                iterations = null;
                // Records the missing MAC so verify() reports failure instead of computing a MAC
                // that would trivially match.
                readWithoutMac = true;
            }
            objsIn.terminate();
        } else if (theOID.equals(ASN1Utils.pkcsID, 7, 2)) {
            // Public-key integrity mode, unsupported
            throw new ASN1FormatException("Public-key integrity mode not supported");
        } else {
            throw new ASN1FormatException("Invalid integrity mode OID "
                    + theOID.toStringCompact());
        }
    }

    /**
     * Reads in PKCS#12 object from an ASN.1 sequence, possibly replacing contents read in from an early input operation.
     * 
     * @param ps
     *            an <link>ASN1Sequence</link> containing a PKCS#12 object
     * @exception IOException
     *                error parsing the input sequence as a PKCS#12 object
     */
    public void input(ASN1Sequence ps) throws IOException {
        input(Utils.toStream(ps));
    }

    /**
     * Writes out PKCS#12 object to an output stream using PKCS #12-specified DER output. The MAC is computed if it is not known yet.
     * 
     * @param os
     *            an <link>OutputStream</link> to hold the deterministic encoding of a PKCS#12 object
     * @exception IOException
     *                error writing to the output stream
     */
    public void output(OutputStream os) throws IOException {
        toASN1().output(os);
    }

    /**
     * Builds the ASN.1 form of this object, computing the MAC if needed. The result is cached until the contents change.
     * 
     * @return ASN.1 sequence of this PKCS#12 object
     */
    private ASN1Sequence toASN1() {
        if (contents != null) {
            // Deja Vu
            return contents;
        }
        ASN1Sequence pkcs12 = new ASN1Sequence();

        // Version and integrity type
        pkcs12.addElement(new ASN1Integer(3L));
        ASN1Sequence contentWrapper = new ASN1Sequence();
        contentWrapper.addElement(new ASN1ObjectID(ASN1Utils.pkcsID, 7, 1));
        // Bytes version of data
        byte[] macData = Utils.toBytes(new ASN1Sequence(authSafes));
        contentWrapper.addElement(new ASN1GenericConstructed(new ASN1OctetString(macData), 0));
        pkcs12.addElement(contentWrapper);

        try {
            // digestInfo wrapped in itself.
            ASN1Sequence macWrapper = new ASN1Sequence();
            // The MAC is computed lazily, using any algorithm, salt and iteration count read in,
            // or the defaults from computeMAC().
            if (macBytes == null || macStale) {
                // Never computed, or computed with an old password: compute mac
                computeMAC();
            }
            macWrapper.addElement(new DigestInfo(macAlg, macBytes));
            macWrapper.addElement(new ASN1OctetString(macSalt));
            if (iterations.intValue() != 1) {
                macWrapper.addElement(new ASN1Integer(iterations));
            }
            pkcs12.addElement(macWrapper);
        } catch (AlgorithmIdentifierException aie) {
            throw new StreamableOutputException(aie.toString());
        } catch (CipherException ce) {
            throw new StreamableOutputException(ce.toString());
        }

        contents = pkcs12;
        return contents;
    }

    /**
     * Computes the MAC of all authentication-protected safes, defaulting to sha1, a random 8-byte salt and 1024 iterations.
     * 
     * @throws AlgorithmIdentifierException
     *             error accessing requested algorithm
     * @throws CipherException
     *             error computing proper password-based derivative key
     */
    private void computeMAC() throws AlgorithmIdentifierException, CipherException {
        if (macAlg == null) {
            macAlg = AlgID.sha_1;
        }
        if (macSalt == null) {
            macSalt = RandomBitsSource.getDefault().randomBytes(new byte[PKCS5.DEFAULT_SALT_LEN]);
        }
        if (iterations == null) {
            iterations = BigInteger.valueOf(PKCS5.DEFAULT_ITER_COUNT);
        }
        // ID byte 3 selects MAC key material in the PKCS #12 key derivation. The key length equals
        // the digest length, for example 20 bytes for SHA-1.
        byte[] key = PKCS5.pkcs12PseudoRandomBytes((byte) 3,
                MessageDigest.getInstance(macAlg).getDigestLength(),
                macAlg, passwd, macSalt, iterations.intValue());
        // The MAC covers the DER encoding of the sequence of safes, the same bytes that toASN1()
        // wraps as content.
        macBytes = new HMAC(macAlg, key).computeDigest(Utils.toBytes(new ASN1Sequence(authSafes)));
        readWithoutMac = false;
        macStale = false;
    }

    /**
     * Determines length of deterministic encoding of this object.
     * 
     * @return number of bytes
     */
    public int length() {
        return toASN1().length();
    }

    /**
     * Returns the password (if any) used in authenticating each of the safes.
     * 
     * @return authentication password of this object
     */
    public String getPassword() {
        return passwd;
    }

    /**
     * Sets the password to use in authenticating this PKCS#12 object. We must have a valid password if we are in password-authenticated
     * mode.
     * 
     * @param p
     *            password of this object
     */
    public void setPassword(String p) {
        // Changing an existing password invalidates the MAC for output. Setting one for the first
        // time, when passwd is null, keeps a MAC that was read in.
        if (passwd != null && !passwd.equals(p)) {
            // Old MAC no longer correct for output; verify() still checks it, so a wrong password
            // fails
            contents = null;
            macStale = true;
        }
        passwd = p;
    }

    /**
     * Returns authentication-protected safes.
     * 
     * @return read-only vector of 0+ PKCS#12 integrity safe sub-objects
     * @see PKCS12Safe
     */
    public Vector getAuthSafes() {
        return authSafes;
    }

    /**
     * Sets authentication-protected safes.
     * 
     * @param v
     *            read-only vector of 0+ PKCS#12 integrity safe sub-objects
     * @see PKCS12Safe
     */
    public void setAuthSafes(Vector v) {
        authSafes = v;
        contents = null;
        macBytes = null;
    }

    /**
     * Adds an authenticated safe to the end of the PKCS#12 object's list of authenticated sub-objects.
     * 
     * @param aSafe
     *            PKCS#12 integrity safe sub-object to authenticate
     * @see PKCS12Safe
     */
    public void addAuthSafe(PKCS12Safe aSafe) {
        authSafes.addElement(aSafe);

        contents = null;
        macBytes = null;
    }

    /**
     * Verifies authentication-protected safes.
     * 
     * @return true for ok, false for an authentication failure
     * @throws AuthenticationException
     *             cannot verify because of underlying error (algorithm failure)
     */
    public boolean verify() throws AuthenticationException {
        try {
            if (macBytes == null) {
                if (readWithoutMac) {
                    // Input carried no MAC, so there is nothing to verify against
                    return false;
                }
                computeMAC();
            }

            // The key is derived again from the current password, so a wrong password gives a
            // mismatch and false rather than an exception.
            byte[] key = PKCS5.pkcs12PseudoRandomBytes(
                    (byte) 3,
                    MessageDigest.getInstance(macAlg).getDigestLength(),
                    macAlg, passwd, macSalt, iterations.intValue());
            byte[] computedMac = new HMAC(macAlg, key).computeDigest(Utils
                    .toBytes(new ASN1Sequence(authSafes)));
            return Utils.areEqual(macBytes, computedMac);

        } catch (CipherException ce) {
            throw new AuthenticationException(ce.toString());
        } catch (AlgorithmIdentifierException aie) {
            throw new AuthenticationException(aie.toString());
        }
    }

    /**
     * Nice printout of PKCS#12 object, listing its authenticated safes.
     * 
     * @return PKCS#12 object as a string
     */
    public String toString() {
        // An object with two safes prints as "{[a], [b]}", and one with no safes prints as "{}".
        final StringBuffer str = new StringBuffer();

        str.append('{');
        {
            boolean gotone = false;
            for (final Enumeration e = authSafes.elements(); e.hasMoreElements();) {
                if (gotone) {
                    str.append(", ");
                } else {
                    gotone = true;
                }
                str.append('['); str.append(e.nextElement().toString()); str.append(']');
            }
        }
        str.append('}');
        return str.toString();
    }

}
