/*
 * Models one CRL distribution point, made of an optional name, optional reason flags and optional
 * CRL issuer names, and input requires at least one of them to be present. It is encoded as a
 * SEQUENCE whose fields carry context tags 0, 1 and 2. input replaces all three fields from a
 * stream, and toASN1 builds the encoding lazily into the cached contents. Each setter calls update
 * to drop that cache, so the next output or length call rebuilds it from the current fields.
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1BitString;
import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1GenericConstructed;
import com.ixvetro.ASN1.ASN1GenericPrimitive;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.ASN1.ASN1Tag;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class CRLDistPoint implements ASN1Object
{
    private CRLDistPointName distPointName = null;
    /** Reason flags, indexed by CRLReason value. */
    private boolean[] reasons;
    /** Nonzero once reason flags have been set or read; reasons are output only then. */
    private int reasonsCount;
    private Vector crlIssuer = null; // Vector<GeneralName>
    /**
     * Cached encoding; null means toASN1 must rebuild it from the fields.
     */
    private transient ASN1Object contents = null;

    /**
     * Create a CRL distribution point with a distribution point name.
     */
    public CRLDistPoint (CRLDistPointName distPointName)
    {
        this.distPointName = distPointName;
    }

    /**
     * Create a CRL distribution point with a single CRL issuer name.
     */
    public CRLDistPoint (GeneralName name)
    {
        this.crlIssuer = new Vector();
        this.crlIssuer.addElement (name);
    }

    /**
     * for domestic input.
     */
    public CRLDistPoint (InputStream in)
        throws IOException
    {
        this.input (in);
    }

    public void setDistPointName (CRLDistPointName distPointName)
    {
        this.distPointName = distPointName;
        this.update();
    }

    /**
     * @return null if not set
     */
    public CRLDistPointName getDistPointName()
    {
        return (this.distPointName);
    }

    /**
     * @param reason a CRLReason in the CRLReason lookup table.
     * @return whether a CRLReason flag is set
     */
    public boolean hasReasonFlag (CRLReason reason)
    {
        // The reason value is used directly as an array index. An index at or past the array's
        // length reads as unset rather than throwing, so an array of length 2 read from input
        // answers false for a reason with value 5.
        int ind = reason.getValue();
        return ( ((this.reasons != null) && (ind < this.reasons.length)) ?
            this.reasons[ind] : false );
    }

    /**
     * set a reason code. <tt>setReasonFlag(CRLReason.keyCompromise)</tt>
     */
    public void setReasonFlag (CRLReason reason)
    {
        this.doSetReasonFlag (reason);
        this.update();
    }

    /**
     * set several reason codes
     */
    public void setReasonFlags (CRLReason[] reasons)
    {
        for (int ind = 0; ind < reasons.length; ++ind)
            this.doSetReasonFlag (reasons[ind]);
        this.update();
    }

    /**
     * clear a reason code
     */
    public void clearReasonFlag (CRLReason reason)
    {
        int ind = reason.getValue();
        if ((this.reasons != null) && (ind < this.reasons.length))
            this.reasons[ind] = false;
        this.update();
    }

    /**
     * clear all reason codes
     */
    public void clearAllReasonFlags()
    {
        if (this.reasons != null)
        {
            for (int i = 0, n = this.reasons.length; i < n; ++i)
                this.reasons[i] = false;
            this.update();
        }
    }

    /**
     * Set a reason code bit to <tt>this.reasons</tt>, growing it to hold all known reasons.
     */
    private void doSetReasonFlag (CRLReason reason)
    {
        // Grows the array to the full reason list and copies the existing flags, so an array of
        // length 2 from input keeps its first two flags.
        if ((this.reasons == null) || (this.reasons.length < CRLReason.LIST.length))
        {
            boolean[] oldReasons = this.reasons;
            this.reasons = new boolean[CRLReason.LIST.length];
            if (oldReasons != null)
                System.arraycopy (oldReasons, 0, this.reasons, 0, oldReasons.length);
        }
        this.reasons[reason.getValue()] = true;
        // This counts every call, including repeats of the same reason, so it only marks that
        // flags exist and is not a count of distinct flags.
        this.reasonsCount++;
    }

    public void addCRLIssuerName (GeneralName cIssuer)
    {
        if (this.crlIssuer == null)
            this.crlIssuer = new Vector();
        this.crlIssuer.addElement (cIssuer);
        this.update();
    }

    /**
     * @return null if not set
     */
    public Vector getCRLIssuerNames()
    {
        return (this.crlIssuer);
    }

    /**
     * Reads the distribution point; at least one field must be present.
     */
    public void input (InputStream in)
        throws IOException
    {
        // Drops the cached encoding before the fields are replaced, so later output reflects what
        // was read.
        this.update();
        ASN1ConstructedInputStream inCtx = new ASN1SequenceInputStream (in);
        // The fields are optional and come in tag order 0, 1, 2. Each one is read only if data
        // remains and the current tag matches; otherwise the field is set to null.
        if (inCtx.hasMoreData() && inCtx.getCurrentTag() == 0)
        { // distributionPoint
            ASN1ConstructedInputStream bCtx =
                new ASN1ConstructedInputStream (inCtx, 0);
            this.distPointName = new CRLDistPointName (bCtx);
            bCtx.terminate();
        }
        else
            this.distPointName = null;
        if (inCtx.hasMoreData() && inCtx.getCurrentTag() == 1)
        { // reasons
            // The reasons field arrives implicitly tagged [1], so the current element is retagged
            // as BIT STRING to let ASN1BitString parse it.
            inCtx.setCurrentTag (ASN1Tag.BIT_STRING);
            ASN1BitString bs = new ASN1BitString (inCtx);
            // The array is sized by the encoded bit length, so it may be shorter than the reason
            // list. A zero-length string leaves the count unchanged, so an input with a count of
            // zero omits reasons on output.
            this.reasons = new boolean[bs.bitLength()];
            int ind = 0;
            try
            {
                for (; ind < this.reasons.length; ++ind)
                {
                    this.reasons[ind] = bs.testBit (ind);
                    ++this.reasonsCount;
                }
            }
            catch (ArrayIndexOutOfBoundsException ex)
                { throw new ASN1FormatException ("Unknown reasons flag: " + ind); }
        }
        else
        {
            this.reasons = null;
            this.reasonsCount = 0;
        }
        if (inCtx.hasMoreData() && inCtx.getCurrentTag() == 2)
        { // cIssuer
            // Retagged as SEQUENCE for the same reason as the reasons field, since the issuer
            // names are implicitly tagged [2].
            inCtx.setCurrentTag (ASN1Tag.SEQUENCE);
            this.crlIssuer = new Vector();
            ASN1ConstructedInputStream aCtx = new ASN1SequenceInputStream (inCtx);
            while (aCtx.hasMoreData())
                this.crlIssuer.addElement (new GeneralName (aCtx));
            aCtx.terminate();
        }
        else
            this.crlIssuer = null;
        inCtx.terminate();
        // An empty SEQUENCE carries none of the three fields and is rejected.
        if (this.distPointName == null && this.reasons == null && this.crlIssuer == null)
            throw new ASN1FormatException ("Empty DRLDistPoint input");
    }

    private ASN1Object toASN1()
    {
        if (this.contents == null)
        {
            // The same at-least-one-field rule that input applies is enforced before encoding.
            if (this.distPointName == null && this.reasons == null && this.crlIssuer == null)
                throw new IllegalStateException ("Invalid CRLDistPoint, all fields missing");
            ASN1Sequence contents = new ASN1Sequence();
            if (this.distPointName != null)
                contents.addElement (new ASN1GenericConstructed (this.distPointName, 0));
            if ((this.reasons != null) && (this.reasonsCount > 0))
            { // not empty reasons
                // The bit string length equals the array length, and bit i is set for each true
                // flag, so bit positions line up with reason values.
                ASN1BitString reasonsString = new ASN1BitString (this.reasons.length);
                for (int i = 0; i < this.reasons.length; ++i)
                { // copy from a whole list of flags ...
                    if (this.reasons[i])
                        reasonsString.setBit (i);
                }
                // The primitive [1] wrapper matches what input expects for reasons.
                contents.addElement (new ASN1GenericPrimitive (reasonsString, 1));
            }
            if (this.crlIssuer != null)
                contents.addElement (new ASN1GenericConstructed (crlIssuer, 2));
            this.contents = contents;
        }
        return (this.contents);
    }

    public void output (OutputStream out)
        throws IOException
    {
        this.toASN1().output (out);
    }

    public int length()
    {
        return (this.toASN1().length());
    }

    private void update()
    {
        // Clearing the cache is all that is needed, because toASN1 rebuilds the encoding from the
        // fields on its next call.
        this.contents = null;
    }
}
