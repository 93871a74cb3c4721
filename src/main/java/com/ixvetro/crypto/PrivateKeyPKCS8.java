package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ConstructedInputStream;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1SequenceInputStream;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.InvalidInputException;
import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.StreamableOutputException;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encode private keys in PKCS 8 format.  This format permits the keys
 * to be password protected.
 */
public class PrivateKeyPKCS8 implements ASN1Object, PrivateKey {
	/**
	 * Holds either the plain key, the encrypted bytes or both. Setters clear the derived
	 * encryption and encoding so they are rebuilt from the key.
	 */
	private PKCS5 pkcs5;
	private byte[] encKey;
	private PrivateKey key;
	private ASN1Sequence contents;
	private RandomBitsSource rbs;

	/**
	 * Create a new <code>PrivateKeyPKCS8</code> with default PKCS#5
	 * parameters.
	 * These parameters can be overriden using the
	 * <code>setSalt</code>, <code>setCount</code>, <code>setMode</code>
	 * and <code>setPassword</code> methods.
	 */
	public PrivateKeyPKCS8() {
		pkcs5 = new PKCS5();
	}

	/**
	 * Create a new <code>PrivateKeyPKCS8</code>, using the
	 * specified PKCS#5 mode, to encrypt the key.  These
	 * parameters can be overriden using the <code>setSalt</code>,
	 * <code>setCount</code>, <code>setMode</code> and
	 * <code>setPassword</code> methods.
	 */
	public PrivateKeyPKCS8(int mode, RandomBitsSource rbs) {
		pkcs5 = new PKCS5(mode, rbs);
		this.rbs = rbs;
	}
	public PrivateKeyPKCS8(int mode) {
		this(mode, RandomBitsSource.getDefault());
	}

	public PrivateKeyPKCS8(PrivateKey key, RandomBitsSource rbs) {
		this(key, PKCS5.SHA_3DES, rbs);
	}

	public PrivateKeyPKCS8(PrivateKey key) {
		this(key, RandomBitsSource.getDefault());
	}

	public PrivateKeyPKCS8(PrivateKey key, int pkcs5Mode, RandomBitsSource rbs) {
		this(pkcs5Mode, rbs);
		this.key = key;
	}

	public PrivateKeyPKCS8(PrivateKey key, int pkcs5Mode) {
		this(key, pkcs5Mode, RandomBitsSource.getDefault());
	}

	/**
	 * Create a new <code>PrivateKeyPKCS8</code> for the specified
	 * key, protected with the given password, using PKCS#5 mode SHA_3DES.
	 */
	public PrivateKeyPKCS8(String password, PrivateKey key, RandomBitsSource rbs) {
		this(key, password, PKCS5.SHA_3DES, rbs);
	}

	public PrivateKeyPKCS8(String password, PrivateKey key) {
		this(password, key, RandomBitsSource.getDefault());
	}

	public PrivateKeyPKCS8(PrivateKey key, String password, int pkcs5Mode, RandomBitsSource rbs) {
		this(key, pkcs5Mode, rbs);
		setPassword(password);
	}

	public PrivateKeyPKCS8(PrivateKey key, String password, int pkcs5Mode) {
		this(key, password, pkcs5Mode, RandomBitsSource.getDefault());
	}

	/**
	 * Create from an input stream, password protected.
	 *
	 * @param is    The stream.
	 * @param password  The password.
	 *
	 * @exception InvalidInputException when the input is malformed,
	 * or if the passed in password is incorrect with respect to the
	 * encrypted key.
	 */
	public PrivateKeyPKCS8(String password, InputStream is) throws IOException {
		// The password is set before input() so that input() decrypts at once and reports a wrong
		// password as malformed input.
		pkcs5 = new PKCS5 ();
		pkcs5.setPassword(password);
		input(is);
	}

	/**
	 * Create from an input stream.  Password must be set before
	 * asking for the encrypted private key.
	 *
	 * @param is    The stream.
	 *
	 * @exception InvalidInputException when the input is malformed.
	 */
	public PrivateKeyPKCS8(InputStream is) throws IOException {
		pkcs5 = new PKCS5();
		input(is);
	}

	/**
	 * Create from an ASN1 sequence.  Password must be set before
	 * asking for the encrypted private key.
	 *
	 * @param as    The sequence.
	 *
	 * @exception InvalidInputException when the input is malformed.
	 */
	public PrivateKeyPKCS8 (ASN1Sequence as) throws IOException {
		this (Utils.toStream(as));
	}

	public PrivateKeyPKCS8(String password, ASN1Sequence as) throws IOException {
		this(password, Utils.toStream(as));
	}

	/**
	 * Create from a file, password protected.
	 *
	 * @param password      The password.
	 * @param file      File containing the encoded key.
	 *
	 * @exception FileNotFoundException when unable to open file.
	 * @exception InvalidInputException when the input is malformed, or when
	 * the passed in password is incorrect with respect to the encrypted key.
	 */
	public PrivateKeyPKCS8(String password, File file) throws IOException, FileNotFoundException {
		this(password, new FileInputStream(file));
	}

	public void input(InputStream is) throws IOException {
		ASN1ConstructedInputStream as = new ASN1SequenceInputStream(is);
		pkcs5.inputAlgID(as);
		encKey = ASN1OctetString.inputValue(as);
		// terminate() checks that the sequence ends after the algorithm ID and octet string.
		as.terminate();
		key = null;
		contents = null;

		// decrypt right away so that a wrong password is reported here
		if (pkcs5.getPassword() != null) 
			try {
				getKey();
			} catch (IllegalStateException e) {
				throw new InvalidInputException(e.toString());
			}
	}

	public void input(ASN1Sequence as) throws IOException {
		input(Utils.toStream(as));
	}

	public void output(OutputStream os) throws IOException {
		try {
			outputASN1().output(os);
		} catch (StreamableOutputException e) {
			throw new IOException(e.toString());
		}
	}

	/**
	 * The encoding is cached in contents. Every setter that changes key or PKCS#5 parameters
	 * clears it.
	 */
	private ASN1Sequence outputASN1() throws StreamableOutputException {
		if (contents == null) {
			ASN1Sequence s = new ASN1Sequence();
			s.addElement(pkcs5.outputAlgIDASN1());
			try {
				s.addElement(new ASN1OctetString(getEncryptedKey()));
			} catch (CipherException e) {
				throw new StreamableOutputException(e.toString());
			}
			contents = s;
		}
		return contents;
	}

	public int length() {
		return outputASN1().length();
	}

	/**
	 * Double-checked under the object lock so concurrent callers encrypt once. This needs the
	 * plain key, or it throws IllegalStateException.
	 */
	private byte[] getEncryptedKey() throws CipherException {
		if (encKey == null) {
			synchronized (this) {
				if (encKey == null) {
					if (key == null) throw new IllegalStateException ("Private key not found for encryption");
					byte[] ki = Utils.toBytes(CryptoUtils.privateKeyInfo(key));
					encKey = pkcs5.encrypt(ki);
				}
			}
		}
		return encKey;
	}

	public void setPassword(String password) {
		pkcs5.setPassword(password);
		// With no plain key, encKey is the only copy of the key, so it is kept even though it was
		// made under the old parameters.
		if (key != null) encKey = null;
		contents = null;
	}

	public void setMode(int mode) {
		// A key held only encrypted is decrypted under the old parameters first, so that it can be
		// encrypted again under the new ones; setCount and setSalt do the same.
		if (key == null && encKey != null) getKey();
		pkcs5.setMode(mode);
		if (key != null) encKey = null;
		contents = null;
	}

	public int getMode() {
		return pkcs5.getMode();
	}

	public void setCount(int count) {
		if (key == null && encKey != null) getKey();
		pkcs5.setCount(count);
		if (key != null) encKey = null;
		contents = null;
	}

	public void setSalt(byte[] salt) {
		if (key == null && encKey != null) getKey();
		pkcs5.setSalt(salt);
		if (key != null) encKey = null;
		contents = null;
	}

	/**
	 * Decrypts on first use, with the same double-checked locking as encryption. Cipher and parse
	 * failures surface as IllegalStateException.
	 */
	public PrivateKey getKey() {
		if (key == null) {
			synchronized (this) {
				if (key == null) {
					byte[] decKey;
					try {
						if (encKey == null) throw new IllegalStateException ("Encrypted private key not found");
						decKey = pkcs5.decrypt(encKey);
						key = CryptoUtils.inputPrivateKey(new UnsyncByteArrayInputStream(decKey));
					} catch(CipherException e) {
						throw new IllegalStateException(e.toString());
					} catch(IOException e) {
						throw new IllegalStateException(e.toString());
					}
				}
			}
		}
		return key;
	}

	public void setKey(PrivateKey key) {
		this.key = key;
		encKey = null;
		contents = null;
	}

	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append("pkcs5 = {");
		s.append(pkcs5);
		s.append("}, key = {");
		s.append(key);
		s.append("}");
		return s.toString();
	}

	/**
	 * Returns null rather than throwing when the key cannot be decrypted, for example when no
	 * password is set. getAlgorithm, getBitLength and getFormat follow the same pattern.
	 */
	public AlgorithmIdentifier getAlgID() {
		try {
			return getKey().getAlgID();
		} catch (RuntimeException e) {
			return null;
		}
	}

	public ASN1Object getContents() {
		return outputASN1();
	}

	public void initialize(AlgorithmIdentifier algID, ASN1Object obj) throws InvalidInputException,
	AlgorithmIdentifierException {


		if (key == null) {
			// The key class is found through the OID manager's "privateKey" mapping and must have
			// a public no-argument constructor.
			Class keyClass= OIDManager.getOIDManager().getMapping (algID.getOID(), "privateKey");
			if (keyClass != null) 
				try {
					PrivateKey k = (PrivateKey) keyClass.newInstance();
					k.initialize(algID, obj);
					key = k;
				}
				catch (IllegalAccessException e) {
					throw new AlgorithmIdentifierException("Unable to instantiate " + keyClass + ": " + e.toString());
				}
				catch (InstantiationException e) {
					throw new AlgorithmIdentifierException("Unable to instantiate " + keyClass + ": " + e.toString());
				}
				catch (ClassCastException e) {
					throw new AlgorithmIdentifierException("Class does not implement PrivateKey.");
				}
			else 
				throw new AlgorithmIdentifierException("Unrecognized algorithm OID " + algID.getOID());
		} else
			key.initialize(algID, obj);
		encKey = null;
		contents = null;
	}

	public Object clone() {
		PrivateKeyPKCS8 pk = new PrivateKeyPKCS8();
		if (key != null) pk.key = (PrivateKey)key.clone();
		if (encKey != null) pk.encKey = (byte[])encKey.clone();
		if (pkcs5 != null) {
			// A fresh PKCS5 is built from this object's mode, count, salt and password rather than
			// sharing the instance, so the copies can change independently.
			pk.pkcs5 = new PKCS5(pkcs5.getMode(),rbs);
			pk.pkcs5.setCount(pkcs5.getCount());
			if (pkcs5.getSalt()!= null)
				pk.pkcs5.setSalt( (byte[])pkcs5.getSalt().clone());
			pk.pkcs5.setPassword(pkcs5.getPassword());
		} else pk.pkcs5 = null;
		pk.rbs = rbs;
		return pk;
	}

	/**
	 * After this call pkcs5 is null, so the object cannot be used again until a new PKCS5 is set
	 * up.
	 */
	public void erase() {
		if (key != null) {
			key.erase();
			key = null;
		}
		pkcs5 = null;
		encKey = null;
		contents = null;
		rbs = null;
	}

	public String getAlgorithm() {
		try {
			return getKey().getAlgorithm();
		} catch (RuntimeException e) {
			return null;
		}
	}

	public int getBitLength() {
		try {
			return getKey().getBitLength();
		} catch (RuntimeException e) {
			return 0;
		}
	}

	public byte[] getEncoded() {
		return Utils.toBytes(outputASN1());
	}

	public String getFormat() {
		try {
			return getKey().getFormat();
		} catch (RuntimeException e) {
			return null;
		}
	}
}
