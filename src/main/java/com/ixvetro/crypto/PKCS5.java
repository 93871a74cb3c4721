package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1FormatException;
import com.ixvetro.ASN1.ASN1Integer;
import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1OctetString;
import com.ixvetro.ASN1.ASN1Sequence;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigInteger;

/**
 * The PKCS5 class implements password-based encryption as described in PKCS#5,
 * together with the password-based encryption algorithms of PKCS#12.
 */
public class PKCS5 implements ASN1Object, Serializable {

	/** Disable encryption */
	public static final int NONE = -2;

	/**
	 * Value indicating that the password and initialization vectors should be
	 * combined using MD2, and the DES algorithm run in cipher-block chaining
	 * mode.
	 */
	public static final int MD2_DES = -1;

	/**
	 * Value indicating that the password and initialization vectors should be
	 * combined using MD5, and the DES algorithm run in cipher-block chaining
	 * mode.
	 */
	public static final int MD5_DES = 0;

	/** Value indicating that the RC4 encryption algorithm should be used */
	public static final int SHA_128RC4 = 1;

	/** Value indicating that the RC4 40-bit encryption algorithm should be used */
	public static final int SHA_40RC4 = 2;

	/** Value indicating that the DES-EDE3 encryption algorithm should be used */
	public static final int SHA_3DES = 3;

	/** Value indicating that the DES-EDE2 encryption algorithm should be used */
	public static final int SHA_2DES = 4;

	/** Value indicating that the RC2 128 bit encryption algorithm should be used */
	public static final int SHA_128RC2 = 5;

	/** Value indicating that the RC2 40 bit encryption algorithm should be used */
	public static final int SHA_40RC2 = 6;

	/** Default length of the salt, in bytes */
	public static final int DEFAULT_SALT_LEN = 8;

	/** Default number of iterations for key generation */
	public static final int DEFAULT_ITER_COUNT = 1024;

	// encryption password
	private transient String passwd;

	private byte[] salt;

	private int count;

	private int mode;

	// Used to cache the results of a call to outputASN1():
	private transient ASN1Sequence contents;

	/**
	 * Construct a PKCS5 implementation for the default mode (DES_EDE3).
	 **/
	public PKCS5() {
		this(SHA_3DES);
	}

	/**
	 * Construct a PKCS5 implementation for a nominated mode by generating a
	 * salt.
	 * 
	 * @param mode
	 *            the mode used for key derivation and encryption
	 **/
	public PKCS5(int mode) {
		this(mode, DEFAULT_ITER_COUNT, RandomBitsSource.getDefault());
	}

	/**
	 * Construct a PKCS5 implementation for a nominated mode and iteration
	 * count by generating a salt with a provided random bits source.
	 * 
	 * @param mode
	 *            the mode used for key derivation and encryption
	 * @param count
	 *            number of iterations to use.
	 * @param rand
	 *            a random bits source used to generate the salt.
	 **/
	public PKCS5(int mode, int count, RandomBitsSource rand) {
		setMode(mode);
		setCount(count);
		makeSalt(rand);
	}

	/**
	 * make an array random bytes of an appropriate size for the config mode
	 * this.mode
	 */
	private void makeSalt(RandomBitsSource rand) {
		int saltLen = 0;
		switch (this.mode) {
		case PKCS5.NONE:
			break;
		case PKCS5.MD2_DES:
		case PKCS5.MD5_DES:
		case PKCS5.SHA_128RC4:
		case PKCS5.SHA_40RC4:
		case PKCS5.SHA_3DES:
		case PKCS5.SHA_2DES:
		case PKCS5.SHA_128RC2:
		case PKCS5.SHA_40RC2:
			saltLen = DEFAULT_SALT_LEN;
		}
		byte[] salt = new byte[saltLen];
		setSalt(rand.randomBytes(salt));
	}

	/**
	 * Construct a PKCS5 implementation for a nominated mode by generating a
	 * salt with a provided random bits source.
	 * 
	 * @param mode
	 *            the mode used for key derivation and encryption
	 **/
	public PKCS5(int mode, RandomBitsSource rand) {
		this(mode, DEFAULT_ITER_COUNT, rand);
	}

	/**
	 * Constructs a PKCS5 implementation for the default algorithm.
	 * 
	 * @param rand
	 *            a random bits source used to generate the salt.
	 **/
	public PKCS5(RandomBitsSource rand) {
		this(SHA_3DES, rand);
	}

	public PKCS5(String passwd, byte[] salt, int count, int mode) {
		this.passwd = passwd;
		this.salt = salt;
		this.count = count;
		setMode(mode);
	}

	public PKCS5(String passwd, byte[] salt, int mode) {
		this(passwd, salt, DEFAULT_ITER_COUNT, mode);
	}

	/**
	 * Construct a PKCS5 implementation by generating a random salt using a
	 * provided random bits source, for a given mode.
	 * 
	 * @param passwd
	 *            password used to encrypt the data. If this is written using a
	 *            <code>String</code> literal, be careful not to backup or
	 *            transmit your source code, as this would effectively publish
	 *            your password.
	 * 
	 * @param mode
	 *            the mode used for key derivation and encryption
	 * @param rand
	 *            a random bits source used to generate the salt.
	 **/
	public PKCS5(String passwd, int mode, int count, RandomBitsSource rand) {
		this(mode, count, rand);
		this.passwd = passwd;
	}

	/**
	 * Construct a PKCS5 implementation by generating a random salt using a
	 * provided random bits source.
	 * 
	 * @param passwd
	 *            password used to encrypt the data. If this is written using a
	 *            <code>String</code> literal, be careful not to backup or
	 *            transmit your source code, as this would effectively publish
	 *            your password.
	 * 
	 * @param rand
	 *            a random bits source used to generate the salt.
	 **/
	public PKCS5(String passwd, int mode, RandomBitsSource rand) {
		this(mode, rand);
		this.passwd = passwd;
	}

	/**
	 * Construct a PKCS5 implementation by generating a random salt using the
	 * default mode, DES_EDE3.
	 * 
	 * @param passwd
	 *            password used to encrypt the data. If this is written using a
	 *            <code>String</code> literal, be careful not to backup or
	 *            transmit your source code, as this would effectively publish
	 *            your password.
	 * 
	 * @param rand
	 *            a random bits source used to generate the salt.
	 **/
	public PKCS5(String passwd, RandomBitsSource rand) {
		this(rand);
		this.passwd = passwd;
	}

	/**
	 * Construct a PKCS5 implementation from already known salt.
	 * 
	 * @param password
	 *            password used to encrypt the data.
	 * @param salt
	 *            The salt used to seed the password-based encryption.
	 * @param count
	 *            number of interations to use.
	 * @param mode
	 *            the mode used for key derivation and encryption
	 **/
	public PKCS5(byte[] password, byte[] salt, int count, int mode) {
		setPassword(password);
		setSalt(salt);
		setCount(count);
		setMode(mode);
	}

	/**
	 * Construct a PKCS5 implementation from already known salt and the default
	 * mode MD5_DES.
	 * 
	 * @param password
	 *            password used to encrypt the data.
	 * @param salt
	 *            The salt used to seed the password-based encryption.
	 * @param count
	 *            number of interations to use.
	 **/
	public PKCS5(byte[] password, byte[] salt, int count) {
		this(password, salt, count, MD5_DES);
	}

	/**
	 * This method pads the input with the standard PKCS padding string. The
	 * padding string is described in PKCS #5, PKCS #7 and in RFC 1423.
	 * 
	 * @param data
	 *            <code>byte</code> array to be padded
	 * @param blocksize
	 *            the block size, in bytes. This must be between 0 and 255 (the
	 *            maximum that can be encoded in the padding string).
	 **/
	public byte[] pad(byte[] data, int blocksize) throws CipherException {
		// The pad byte value equals the pad length, so a block size above 255 could not be written
		// into one byte. For example, 13 bytes with block size 8 gain 3 bytes of 0x03, and 16
		// bytes gain a full block of eight 0x08 bytes.
		if (blocksize < 0 || blocksize > 0xff) {
			throw new CipherException("Block size has to be between 0 and 255");
		}
		// In the next line, `blocksize - data.length%blocksize' is
		// the number of pad bytes we need to append to the input. As
		// specified by the standard, each of these must have a value
		// equal to the number of pad bytes. This is always at least
		// one; if the input data is an exact multiple of blocksize, a
		// whole new block containing the correct padding string is
		// added.
		byte[] pad = new byte[blocksize - (data.length % blocksize)];
		Utils.setArray(pad, (byte) pad.length);
		byte[] result = new byte[data.length + pad.length];
		System.arraycopy(data, 0, result, 0, data.length);
		System.arraycopy(pad, 0, result, data.length, pad.length);
		return result;
	}

	/**
	 * This method strips the padding string from the end of the message.
	 * 
	 * @param data
	 *            data to be stripped.
	 **/
	public byte[] unpad(byte[] data) throws CipherException {
		// Count, and validate, the number of pad bytes at the end of
		// the block:
		int npadbytes = (data[data.length - 1] & 0xff);
		// The last byte gives the pad length as an unsigned value. A length longer than the data,
		// or any trailing byte that differs from it, means a wrong key or corrupt input.
		if (npadbytes > data.length)
			throw new CipherException(
					"Invalid padding string (or incorrect password)");
		for (int i = data.length - npadbytes; i < data.length; i++) {
			if (data[i] != npadbytes)
				throw new CipherException(
						"Invalid padding string (or incorrect password)");
		}
		// Only the leading data.length - npadbytes bytes are kept.
		byte[] result = new byte[data.length - npadbytes];
		System.arraycopy(data, 0, result, 0, result.length);
		return result;
	}

	/**
	 * This method encrypts the input data using the password-based encryption
	 * scheme described in PKCS #5, or a variant as specified by PKCS #12.
	 * 
	 * @param data
	 *            data to be encrypted
	 **/
	public byte[] encrypt(byte[] data) throws CipherException {
		// Only MD2_DES and MD5_DES use the PKCS#5 scheme. Every other accepted mode goes through
		// the PKCS#12 derivation.
		if (this.mode == PKCS5.MD2_DES || this.mode == PKCS5.MD5_DES)
			return encryptPKCS5(data);
		else
			return encryptPKCS12(data);
	}

	/** Private method that does the work of encrypt(). */
	private byte[] encryptPKCS5(byte[] data) throws CipherException {
		MessageDigest m = null;
		try {
			if (this.mode == PKCS5.MD5_DES)
				m = MessageDigest.getInstance(AlgID.md5);
			else
				m = MessageDigest.getInstance(AlgID.md2);
		} catch (AlgorithmIdentifierException ee) {
			throw new CipherException(ee.toString());
		}
		// MD5 and MD2 both give 16 bytes. The first 8 become the DES key and the next 8 become the
		// CBC IV.
		byte[] digestBits = new byte[16];

		if (passwd == null) {
			throw new CipherException("Encryption password not set");
		}
		// The password goes in through updateASCII here. The PKCS#12 path converts it with
		// Utils.unicodeToBytes instead, so the same password feeds different bytes to the two
		// schemes.
		m.updateASCII(passwd);
		m.update(salt);
		m.computeCurrent();
		// The loop feeds digestBits back into m, so it keeps its own copy instead of m's array.
		System.arraycopy(m.digestBits, 0, digestBits, 0, digestBits.length);
		// The first hash counts as one iteration, so count 1024 means 1 + 1023 hashes. A count of
		// 1 or less gives a single hash.
		for (int i = 0; i < count - 1; i++) {
			m.init();
			m.update(digestBits);
			m.computeCurrent();
			System.arraycopy(m.digestBits, 0, digestBits, 0, digestBits.length);
		}
		byte[] initializationVector = new byte[8];
		byte[] finalKey = new byte[8];
		System.arraycopy(digestBits, 0, finalKey, 0, finalKey.length);
		System.arraycopy(digestBits, finalKey.length, initializationVector, 0,
				initializationVector.length);
		try {
			Cipher sc = Cipher.getInstance(new CBCAlgorithmIdentifier(
					AlgID.desCBC.getOID(),
					new ASN1OctetString(initializationVector)));
			sc.setKey(new SymmetricKey(finalKey));
			return sc.encrypt(data, true);
		} catch (AlgorithmIdentifierException ee) {
			throw new CipherException(ee.toString());
		} catch (InvalidKeyException ee) {
			throw new CipherException(ee.toString());
		}
	}

	/** Private method that does the work of encrypt() for PKCS#12 algoritms. */
	private byte[] encryptPKCS12(byte[] data) throws CipherException {
		byte[] initializationVector;
		int keyLen = 0;
		int ivLen = 0;
		AlgorithmIdentifier hashAlg = null;

		// Key and IV lengths are in bytes. RC4 is a stream cipher and gets no IV, and the 40-bit
		// variants use 5-byte keys.
		switch (mode) {
		case PKCS5.SHA_128RC4:
			keyLen = 16;
			ivLen = 0;
			hashAlg = AlgID.sha_1;
			break;
		case PKCS5.SHA_40RC4:
			keyLen = 5;
			ivLen = 0;
			hashAlg = AlgID.sha_1;
			break;
		case PKCS5.SHA_3DES:
			keyLen = 24;
			ivLen = 8;
			hashAlg = AlgID.sha_1;
			break;
		case PKCS5.SHA_2DES:
			keyLen = 16;
			ivLen = 8;
			hashAlg = AlgID.sha_1;
			break;
		case PKCS5.SHA_128RC2:
			keyLen = 16;
			ivLen = 8;
			hashAlg = AlgID.sha_1;
			break;
		case PKCS5.SHA_40RC2:
			keyLen = 5;
			ivLen = 8;
			hashAlg = AlgID.sha_1;
			break;
		}

		if (passwd == null) {
			throw new CipherException("Encryption password not set");
		}
		// PKCS#12 diversifier 1 derives key bytes and 2 derives IV bytes. Both calls use the same
		// password, salt and count, so decryption reproduces them.
		byte[] finalKey = pkcs12PseudoRandomBytes((byte) 1, keyLen, hashAlg,
				passwd, salt, count);
		if (ivLen != 0)
			initializationVector = pkcs12PseudoRandomBytes((byte) 2, ivLen,
					hashAlg, passwd, salt, count);
		else
			initializationVector = null;

		Cipher sc = null;
		try {
			switch (mode) {
			case PKCS5.SHA_128RC4:
			case PKCS5.SHA_40RC4:
				sc = Cipher.getInstance(AlgID.RC4);
				break;
			case PKCS5.SHA_3DES:
				sc = Cipher
						.getInstance(new CBCAlgorithmIdentifier(
								AlgID.DES_EDE3_CBC.getOID(),
								new ASN1OctetString(initializationVector)));
				break;
			case PKCS5.SHA_2DES: {
				// DES_EDE3 takes a 24-byte key. The 16 derived bytes k1,k2 are followed by bytes
				// 0..7 again to form k1,k2,k1.
				byte[] key3 = new byte[24];// 24 bytes k1, k2, k1
				System.arraycopy(finalKey, 0, key3, 0, 16);
				System.arraycopy(finalKey, 0, key3, 16, 8);
				finalKey = key3;
				sc = Cipher
						.getInstance(new CBCAlgorithmIdentifier(
								AlgID.DES_EDE3_CBC.getOID(),
								new ASN1OctetString(initializationVector)));

				break;
			}
			case PKCS5.SHA_128RC2:
			case PKCS5.SHA_40RC2:
				// The effective RC2 key size in bits is the key length times 8: 16 bytes give 128
				// and 5 bytes give 40.
				sc = Cipher.getInstance(new RC2AlgorithmIdentifier(
						initializationVector, finalKey.length * 8));
				break;
			}
			sc.setKey(new SymmetricKey(finalKey));
		} catch (AlgorithmIdentifierException ee) {
			throw new CipherException(ee.toString());
		} catch (InvalidKeyException ee) {
			throw new CipherException(ee.toString());
		}

		return sc.encrypt(data, true);
	}

	/**
	 * Returns size bytes of PKCS#12 key material for the given diversifier (direction), hash,
	 * password, salt and iteration count.
	 */
	public static byte[] pkcs12PseudoRandomBytes(byte direction, int size,
			AlgorithmIdentifier hashAlg, String passwd, byte[] salt,
			int iterations) throws CipherException {
		// Derives key material as described in PKCS#12 appendix B: the hash
		// is iterated over D,S,P where
		// D=diversifier
		// S=salt
		// P=password
		MessageDigest hash;
		try {
			hash = MessageDigest.getInstance(hashAlg);
		} catch (AlgorithmIdentifierException ee) {
			throw new CipherException(ee.toString());
		}
		int u = hash.getDigestLength();// hash output length
		// v is fixed at 64, the block length of SHA-1, which is the only hash the callers here
		// pass in.
		int v = 64;// hash block length in bytes
		byte[] lastDigest = new byte[u];
		if (passwd == null)
			throw new CipherException("Encryption password not set");

		// Two zero bytes are appended after the converted password as its terminator. An empty
		// password therefore still contributes 2 bytes.
		byte[] uPasswd = Utils.unicodeToBytes(passwd);// no terminating null
		byte[] password = new byte[uPasswd.length + 2];// need room for a null
		System.arraycopy(uPasswd, 0, password, 0, uPasswd.length);
		password[password.length - 1] = 0;
		password[password.length - 2] = 0;

		// The master state input for the hash algorithm is S,P. The salt
		// and the password are each repeated to fill the smallest multiple
		// of v that is not shorter than them.
		int uPasswdLength = password.length;
		int uSaltLength = salt.length;
		byte[] identifier = new byte[v];
		Utils.setArray(identifier, direction);
		// Each length is rounded up to a multiple of v, and 0 stays 0. An 8-byte salt gives 64, a
		// 70-byte salt gives 128, and an 8-byte password block gives 64, so finallen is 128.
		int saltlen = (uSaltLength == 0 ? 0 : v
				* (1 + ((uSaltLength - 1) / v)));
		int finallen = saltlen;
		finallen += (uPasswdLength == 0 ? 0 : v
				* (1 + ((uPasswdLength - 1) / v)));
		byte[] p_s = new byte[finallen];
		// The salt is copied whole as often as it fits, and the final copy is cut short. An empty
		// salt skips the loop because saltlen is 0.
		for (int i = 0; i < saltlen; i += uSaltLength) {
			System.arraycopy(salt, 0, p_s, i, Math.min(saltlen - i,
					uSaltLength));
		}
		for (int i = saltlen; i < p_s.length; i += uPasswdLength) {
			System.arraycopy(password, 0, p_s, i, Math.min(p_s.length - i,
					uPasswdLength));
		}

		byte[] result = new byte[size];
		// Each round yields u bytes. With SHA-1 (u = 20) and size 24, two rounds run, and the
		// second contributes only 4 bytes.
		for (int i = 0; i < size; i += u) {
			hash.init();
			hash.update(identifier);
			hash.update(p_s);
			hash.computeCurrent();
			System.arraycopy(hash.digestBits, 0, lastDigest, 0, u);
			// As in the PKCS#5 path, iterations counts the first hash, so only iterations - 1
			// further hashes follow.
			for (int j = 0; j < iterations - 1; j++) {
				hash.init();
				hash.update(lastDigest);
				hash.computeCurrent();
				System.arraycopy(hash.digestBits, 0, lastDigest, 0, u);
			}
			byte[] b = new byte[v];
			// B is the digest repeated to fill v bytes: 20 + 20 + 20 + 4 for SHA-1.
			for (int j = 0; j < v; j += u) {
				System.arraycopy(hash.digestBits, 0, b, j, Math.min(v - j, u));
			}
			BigInteger bi_1 = BigInteger.valueOf(1);
			final BigInteger b_big = new BigInteger(1, b).add(bi_1);
			// The mask 2^(8v) - 1 keeps each sum within v bytes, so the addition below is taken
			// modulo 2^(8v).
			BigInteger r_bi = bi_1.shiftLeft(v * 8); // create '2**(8v)'
			r_bi = r_bi.subtract(bi_1); // create '2**(8v) - 1'
			// now r is a mask with 8v ones in it
			for (int j = 0; j < p_s.length; j += v) {
				byte[] ij = new byte[v];
				System.arraycopy(p_s, j, ij, 0, v);
				BigInteger ij_big = new BigInteger(1, ij).add(b_big);
				ij_big = ij_big.and(r_bi);
				// The sum is written back into p_s at offset j, v bytes wide.
				Utils.toByteArray(ij_big, p_s, j, v);
			}
			// This copies the digest of the current round, which the update of p_s above does not
			// touch.
			System.arraycopy(hash.digestBits, 0, result, i, Math.min(size - i,
					u));
		}
		return result;
	}

	/**
	 * This method decrypts using the algorithm described in PKCS#5.
	 * 
	 * @param data
	 *            data to be decrypted
	 **/
	public byte[] decrypt(byte[] data) throws CipherException {
		if (this.mode == PKCS5.MD2_DES || this.mode == PKCS5.MD5_DES)
			return decryptPKCS5(data);
		else
			return decryptPKCS12(data);
	}

	/** Private method that does the work of decrypt() for PKCS#5 algorithms. */
	private byte[] decryptPKCS5(byte[] data) throws CipherException {
		MessageDigest m = null;
		try {
			if (this.mode == PKCS5.MD5_DES)
				m = MessageDigest.getInstance(AlgID.md5);
			else
				m = MessageDigest.getInstance(AlgID.md2);
		} catch (AlgorithmIdentifierException ee) {
			throw new CipherException(ee.toString());
		}
		if (passwd == null) {
			throw new CipherException("Decryption password not set");
		}
		m.updateASCII(passwd);
		m.update(salt);
		m.computeCurrent();
		byte[] digestBits = m.digestBits;
		for (int i = 0; i < count - 1; i++) {
			m.init();
			m.update(digestBits);
			m.computeCurrent();
			digestBits = m.digestBits;
		}
		byte[] initializationVector = new byte[8];
		byte[] finalKey = new byte[8];
		System.arraycopy(digestBits, 0, finalKey, 0, finalKey.length);
		System.arraycopy(digestBits, finalKey.length, initializationVector, 0,
				initializationVector.length);
		Cipher sc = null;
		try {
			sc = Cipher.getInstance(new CBCAlgorithmIdentifier(
					AlgID.desCBC.getOID(),
					new ASN1OctetString(initializationVector)));
			sc.setKey(new SymmetricKey(finalKey));
		} catch (AlgorithmIdentifierException ee) {
			throw new CipherException(ee.toString());
		} catch (InvalidKeyException ee) {
			throw new CipherException(ee.toString());
		}

		return sc.decrypt(data, true);
	}

	/** Private method that does the work of decrypt() for PKCS#12 algorithms. */
	private byte[] decryptPKCS12(byte[] data) throws CipherException {
		byte[] initializationVector;
		int keyLen = 0;
		int ivLen = 0;
		AlgorithmIdentifier hashAlg = null;

		switch (mode) {
		case PKCS5.SHA_128RC4:
			keyLen = 16;
			ivLen = 0;
			hashAlg = AlgID.sha_1;
			break;
		case PKCS5.SHA_40RC4:
			keyLen = 5;
			ivLen = 0;
			hashAlg = AlgID.sha_1;
			break;
		case PKCS5.SHA_3DES:
			keyLen = 24;
			ivLen = 8;
			hashAlg = AlgID.sha_1;
			break;
		case PKCS5.SHA_2DES:
			keyLen = 16;
			ivLen = 8;
			hashAlg = AlgID.sha_1;
			break;
		case PKCS5.SHA_128RC2:
			keyLen = 16;
			ivLen = 8;
			hashAlg = AlgID.sha_1;
			break;
		case PKCS5.SHA_40RC2:
			keyLen = 5;
			ivLen = 8;
			hashAlg = AlgID.sha_1;
			break;
		}

		if (passwd == null) {
			throw new CipherException("Decryption password not set");
		}
		byte[] finalKey = pkcs12PseudoRandomBytes((byte) 1, keyLen, hashAlg,
				passwd, salt, count);
		if (ivLen != 0)
			initializationVector = pkcs12PseudoRandomBytes((byte) 2, ivLen,
					hashAlg, passwd, salt, count);
		else
			initializationVector = null;

		Cipher sc = null;
		try {
			switch (mode) {
			case PKCS5.SHA_128RC4:
			case PKCS5.SHA_40RC4:
				sc = Cipher.getInstance(AlgID.RC4);
				break;
			case PKCS5.SHA_3DES:
				sc = Cipher
						.getInstance(new CBCAlgorithmIdentifier(
								AlgID.DES_EDE3_CBC.getOID(),
								new ASN1OctetString(initializationVector)));
				break;
			case PKCS5.SHA_2DES: {
				byte[] key3 = new byte[24];// 24 bytes k1, k2, k1
				System.arraycopy(finalKey, 0, key3, 0, 16);
				System.arraycopy(finalKey, 0, key3, 16, 8);
				finalKey = key3;
				sc = Cipher
						.getInstance(new CBCAlgorithmIdentifier(
								AlgID.DES_EDE3_CBC.getOID(),
								new ASN1OctetString(initializationVector)));
				break;
			}
			case PKCS5.SHA_128RC2:
			case PKCS5.SHA_40RC2:
				sc = Cipher.getInstance(new RC2AlgorithmIdentifier(
						initializationVector, finalKey.length * 8));
				break;
			}
			sc.setKey(new SymmetricKey(finalKey));
		} catch (AlgorithmIdentifierException ee) {
			throw new CipherException(ee.toString());
		} catch (InvalidKeyException ee) {
			throw new CipherException(ee.toString());
		}

		return sc.decrypt(data, true);
	}

	/**
	 * Returns the length that data of the given length has after encryption,
	 * including any padding.
	 */
	public int encryptedLength(int len) {
		// Stream modes leave the length unchanged. Block modes always add 1 to 8 bytes of padding,
		// matching pad(): 13 becomes 16 and 16 becomes 24.
		int blocksize = 0;
		switch (mode) {
		case PKCS5.SHA_128RC4:
		case PKCS5.SHA_40RC4:
			blocksize = 1;
			break;
		case PKCS5.MD2_DES:
		case PKCS5.MD5_DES:
		case PKCS5.SHA_3DES:
		case PKCS5.SHA_2DES:
		case PKCS5.SHA_128RC2:
		case PKCS5.SHA_40RC2:
			blocksize = 8;
			break;
		}
		if (blocksize == 1)
			return len;
		else
			return len + blocksize - len % blocksize;
	}

	/**
	 * Set the mode used for encryption. This should be one of the predefined
	 * constants, PKCS5.MD2_DES, PKCS5.MD5_DES, PKCS5.SHA_128RC4,
	 * PKCS5.SHA_40RC4, PKCS5.SHA_3DES, PKCS5.SHA_2DES, PKCS5.SHA_128RC2, or
	 * PKCS5.SHA_40RC2.
	 * 
	 * <P>
	 * The mode value of PKCS5.MD2_DES is -1, while PKCS5.MD5_DES is 0.
	 * 
	 * @param mode
	 *            the mode in which to use the PKCS5 encryption mode.
	 **/
	public void setMode(int mode) {
		this.mode = mode;
		// The accepted range is MD2_DES (-1) through SHA_40RC2 (6). NONE (-2) is outside it.
		if (this.mode < MD2_DES || this.mode > SHA_40RC2)
			throw new IllegalArgumentException("Unsupported mode " + mode);
		// Each setter that feeds output clears the cached parameter sequence, so outputASN1
		// rebuilds it.
		contents = null;
	}

	/**
	 * Returns the mode used for encryption. It should be one of the predefined
	 * constants, PKCS5.MD2_DES, PKCS5.MD5_DES, PKCS5.SHA_128RC4,
	 * PKCS5.SHA_40RC4, PKCS5.SHA_3DES, PKCS5.SHA_2DES, PKCS5.SHA_128RC2, or
	 * PKCS5.SHA_40RC2.
	 * 
	 * <P>
	 * The mode value of PKCS5.MD2_DES is -1, while PKCS5.MD5_DES is 0.
	 **/
	public int getMode() {
		return this.mode;
	}

	/**
	 * Sets the password.
	 **/
	public void setPassword(String passwd) {
		this.passwd = passwd;
	}

	/**
	 * Sets the password, taking each byte as one character.
	 **/
	public void setPassword(byte[] passbytes) {
		// Each byte, taken unsigned, becomes the char of the same value 0..255.
		StringBuffer passwd = new StringBuffer(passbytes.length);
		for (int i = 0; i < passbytes.length; i++) {
			passwd.append((char) (0x000000ff & (passbytes[i])));
		}
		this.passwd = passwd.toString();
	}

	/**
	 * Returns the password used for key derivation.
	 **/
	public String getPassword() {
		return passwd;
	}

	/**
	 * Sets the salt used for key derivation.
	 **/
	public void setSalt(byte[] salt) {
		this.salt = salt;
		contents = null;
	}

	/**
	 * Returns the salt used for key derivation.
	 **/
	public byte[] getSalt() {
		return salt;
	}

	/**
	 * Sets the iteration count used for key derivation.
	 **/
	public void setCount(int count) {
		this.count = count;
		contents = null;
	}

	/**
	 * Returns the iteration count used for key derivation.
	 **/
	public int getCount() {
		return count;
	}

	/**
	 * Sets the mode used for encryption given the unique identifier for the
	 * algorithm as defined by PKCS #5 and PKCS #12.
	 * 
	 * @exception IOException
	 *                if <code>oid</code> does not correspond to a known PKCS5
	 *                algorithm.
	 **/
	public void setMode(ASN1ObjectID oid) throws IOException {
		// This mapping must stay the exact inverse of getModeID: pkcs-5 1 and 3, then pkcs-12 1.1
		// to 1.6 in constant order.
		if (oid.equals(ASN1Utils.pkcsID, 5, 1))
			setMode(MD2_DES);
		else if (oid.equals(ASN1Utils.pkcsID, 5, 3))
			setMode(MD5_DES);
		else if (oid.equals(ASN1Utils.pkcsID, 12, 1, 1))
			setMode(SHA_128RC4);
		else if (oid.equals(ASN1Utils.pkcsID, 12, 1, 2))
			setMode(SHA_40RC4);
		else if (oid.equals(ASN1Utils.pkcsID, 12, 1, 3))
			setMode(SHA_3DES);
		else if (oid.equals(ASN1Utils.pkcsID, 12, 1, 4))
			setMode(SHA_2DES);
		else if (oid.equals(ASN1Utils.pkcsID, 12, 1, 5))
			setMode(SHA_128RC2);
		else if (oid.equals(ASN1Utils.pkcsID, 12, 1, 6))
			setMode(SHA_40RC2);
		else
			throw new IOException("Unknown PKCS5/12 algorithm");
	}

	/**
	 * Gets the unique identifier for the PKCS5/12 algorithm used for
	 * encryption. This corresponds to the mode returned by getMode().
	 **/
	public ASN1ObjectID getModeID() {
		// Values outside the known constants give null.
		switch (this.mode) {
		case MD2_DES:
			return new ASN1ObjectID(ASN1Utils.pkcsID, 5, 1);
		case MD5_DES:
			return new ASN1ObjectID(ASN1Utils.pkcsID, 5, 3);
		case SHA_128RC4:
			return new ASN1ObjectID(ASN1Utils.pkcsID, 12, 1, 1);
		case SHA_40RC4:
			return new ASN1ObjectID(ASN1Utils.pkcsID, 12, 1, 2);
		case SHA_3DES:
			return new ASN1ObjectID(ASN1Utils.pkcsID, 12, 1, 3);
		case SHA_2DES:
			return new ASN1ObjectID(ASN1Utils.pkcsID, 12, 1, 4);
		case SHA_128RC2:
			return new ASN1ObjectID(ASN1Utils.pkcsID, 12, 1, 5);
		case SHA_40RC2:
			return new ASN1ObjectID(ASN1Utils.pkcsID, 12, 1, 6);
		default:
			return null;
		}
	}

	/**
	 * Output an ASN.1 representation of the algorithm id (PKCS5/12 algorithm
	 * number, salt and the number of interations) for this encryption
	 * implementation.
	 * 
	 * @exception IOException
	 *                if an I/O error occurs.
	 **/
	public void outputAlgID(OutputStream out) throws IOException {
		outputAlgIDASN1().output(out);
	}

	/**
	 * Get an ASN.1 representation of the algorithm id (PKCS5/12 algorithm
	 * number, salt and the number of interations) for this encryption
	 * implementation. The ASN.1 can then be included in a larger protocol
	 * message.
	 **/
	public ASN1Sequence outputAlgIDASN1() {
		ASN1Sequence s = new ASN1Sequence();
		s.addElement(getModeID());
		// The parameter part may come from the cache, so this returns whatever outputASN1
		// currently holds.
		s.addElement(this.outputASN1());
		return s;
	}

	/**
	 * Output an ASN.1 representation of the "parameters" of the algorithm. For
	 * PKCS #5, these are the salt and the number of interations. The algorithm
	 * number is NOT output.
	 * 
	 * @exception IOException
	 *                if an I/O error occurs.
	 **/
	public void output(OutputStream out) throws IOException {
		outputASN1().output(out);
	}

	/**
	 * Get an ASN.1 representation of the "parameters" of the algorithm.
	 **/
	private ASN1Sequence outputASN1() {
		ASN1Sequence s;
		// The cache is returned as is. setSalt, setCount and setMode clear it, and input()
		// replaces it with the parsed sequence.
		if (contents != null) {
			return contents;
		}
		s = new ASN1Sequence();
		s.addElement(new ASN1OctetString(salt));
		s.addElement(new ASN1Integer(count));
		contents = s;
		return contents;
	}

	/**
	 * Input the algorithm id (PKCS5/12 algorithm number, salt and the number
	 * of interations) for this encryption implementation from an
	 * <code>InputStream</code>.
	 **/
	public void inputAlgID(InputStream in) throws IOException {
		inputAlgID(new ASN1Sequence(in));
	}

	/**
	 * Input the algorithm id (PKCS5/12 algorithm number, salt and the number
	 * of interations) for this encryption implementation from an ASN.1
	 * sequence.
	 **/
	public void inputAlgID(ASN1Sequence in) throws IOException {
		try {
			// Element 0 must be the algorithm OID and element 1 the parameter sequence. A wrong
			// type or a missing element is reported as ASN1FormatException.
			setMode((ASN1ObjectID) in.elementAt(0));
			input((ASN1Sequence) in.elementAt(1));
		} catch (ClassCastException ee) {
			throw new ASN1FormatException(ee.toString());
		} catch (IndexOutOfBoundsException ee) {
			throw new ASN1FormatException(ee.toString());
		}
	}

	/**
	 * Input the algorithm "parameters" (salt and the number of interations)
	 * for this encryption implementation from an <code>InputStream</code>.
	 **/
	public void input(InputStream in) throws IOException {
		input(new ASN1Sequence(in));
	}

	/**
	 * Input the algorithm "parameters" (salt and the number of interations)
	 * for this encryption implementation from an ASN.1 sequence.
	 **/
	private void input(ASN1Sequence in) throws IOException {
		// The received sequence itself becomes the cache, so output() re-emits the parameters as
		// they were read.
		contents = in;
		try {
			// Element 0 must be the salt octet string and element 1 the iteration count integer.
			this.salt = ((ASN1OctetString) in.elementAt(0)).getValue();
			this.count = ((ASN1Integer) in.elementAt(1)).getValue().intValue();
		} catch (ClassCastException ee) {
			throw new ASN1FormatException(ee.toString());
		} catch (IndexOutOfBoundsException ee) {
			throw new ASN1FormatException(ee.toString());
		}
	}

	/**
	 * Returns the length of the ASN.1 representation of the encryption
	 * "parameters" (salt and the number of interations).
	 **/
	public int length() {
		return outputASN1().length();
	}

	/**
	 * Returns the name of the algorithm, "PKCS5".
	 **/
	public String algName() {
		return "PKCS5";
	}

	public static String modeString(int ival) {
		// The index ival + 2 maps NONE (-2) to 0 and SHA_40RC2 (6) to 8. The array order must
		// follow the constant values.
		return new String[] { "NONE", "MD2_DES", "MD5_DES", "SHA_128RC4",
				"SHA_40RC4", "SHA_3DES", "SHA_2DES", "SHA_128RC2",
				"SHA_40RC2" }[ival + 2];
	}

	/**
	 * Returns the debugging info about this module
	 **/
	public String toString() {
		return "mode = " + modeString(this.mode) + ", salt = "
				+ Utils.toHexString(this.salt) + ", count = " + this.count;
	}
}
