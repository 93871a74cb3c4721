/*
 * Creates and checks a signed public key and challenge: the subject public key info and an IA5
 * challenge string are put in a sequence and signed with the private key. Parsing, from Base64 or
 * a stream, extracts the key and challenge and verifies the signature with the enclosed key. The
 * signed sequence is cached in contents and shared by output(), length() and toBase64().
 */
package com.ixvetro.cert;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.ASN1.ASN1Tag;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.SignatureException;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.FixedByteArrayOutputStream;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Represents a Signed Public Key and Challenge in PKAC data
 *
 */
public class SPKAC implements ASN1Object
{
	private PublicKey pubKey;
    private String challenge;
	private PrivateKey privKey;

    private ASN1Sequence contents;   // signed encoding, cached

	private transient RandomBitsSource rbs;

	public SPKAC(){}

	public SPKAC(KeyPair kp)
	{
		this(kp,RandomBitsSource.getDefault());
	}

	public SPKAC(KeyPair kp,RandomBitsSource rbs)
	{
		// Without a challenge argument the challenge is the empty string, still encoded as an IA5
		// string.
		this("",kp,rbs);
	}

	public SPKAC(String chal,KeyPair kp)
	{
		this(chal,kp,RandomBitsSource.getDefault());
	}

	public SPKAC(String chal,KeyPair kp,RandomBitsSource rbs)
	{
		pubKey = kp.getPublic();
		privKey = kp.getPrivate();
		challenge = chal;
		this.rbs = rbs;
	}

	public SPKAC(String chal)
	{
		// Sets only the expected challenge, which input() then enforces.
		challenge = chal;
	}

	public SPKAC(InputStream stream) throws IOException
	{
		this();
		input(stream);
	}

	public SPKAC(String chal,InputStream stream) throws IOException
	{
		this(chal);
		input(stream);
	}

	public SPKAC(String chal,String pkac) throws IOException
	{
		this(chal);
		input(pkac);
	}

	/** Get the public key that is validated by this request
	 */
	public PublicKey getPublicKey(){return pubKey;}

	/** Get the challenge that is associated with this request
	 */
	public String getChallenge(){return challenge;}

	public void output(OutputStream stream) throws IOException
	{
	    outputASN1().output(stream);
	}

	private ASN1Sequence outputASN1()
	{
		// Reused once built, because signing draws on rbs and regenerating could give different
		// bytes between length() and output().
		if (contents != null)
			return contents;

		ASN1Sequence sequ = new ASN1Sequence();
		sequ.addElement(CryptoUtils.subjectPublicKeyInfo(pubKey));
		sequ.addElement(new ASN1String(challenge,ASN1Tag.IA5_STRING));
		try
		{
			contents = CryptoUtils.signASN1(sequ,privKey,rbs);
		}
		catch(SignatureException sig)
		{
			// StreamableOutputException must be unchecked, since this method declares no
			// exceptions; signing failures thus surface from output(), length() and toBase64().
			throw new StreamableOutputException(sig.toString());
		}
		return contents;
	}

	public void input(InputStream stream) throws IOException
	{
		input(new ASN1Sequence(stream));
	}

	void input(ASN1Sequence contents) throws IOException
	{
		this.contents = contents;

		ASN1Sequence sequ = null;
		String chal = null;
		try
		{
			// Element 0 of the signed structure is the inner sequence, whose element 0 is the key
			// info and element 1 the challenge; a wrong element type becomes ASN1FormatException.
			sequ = (ASN1Sequence)contents.elementAt(0);
			pubKey =
				CryptoUtils.inputSPKI((ASN1Sequence)sequ.elementAt(0));
			chal = ((ASN1String)sequ.elementAt(1)).getValue();
		}
		catch(ClassCastException cast)
		{
			throw new ASN1FormatException(cast.toString());
		}
		// A null expected challenge accepts whatever was received; otherwise an exact match is
		// required.
		if (challenge == null)
		{
			challenge = chal;
		}
		else if (!challenge.equals(chal))
		{
			throw new IOException("Challenge does not equal the expected value");
		}

		// Checked with the public key taken from the request itself, showing the request was
		// signed by the holder of that key.
		if (!CryptoUtils.verifySignedASN1(contents,pubKey))
			throw new IOException("Invalid signature");
	}

	public void input(String pkac) throws IOException
	{
		byte[] bytes = Utils.fromBase64(pkac);
		UnsyncByteArrayInputStream in = new UnsyncByteArrayInputStream(bytes);
		input(in);
	}

	public int length()
	{
	    return outputASN1().length();
	}

	public String toBase64() throws IOException
	{
		// Sized by length(), which also builds and caches the signed sequence, so output() writes
		// exactly that many bytes.
		FixedByteArrayOutputStream out =
			new FixedByteArrayOutputStream(length());
		output(out);
		return Utils.toBase64(out.getBytes());
	}
}
