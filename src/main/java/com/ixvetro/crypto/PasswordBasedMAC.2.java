package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1Object;
import com.ixvetro.ASN1.ASN1ObjectID;

import java.math.BigInteger;

/**
 * Message digest whose value is an HMAC keyed by a base key derived from a password, salt and
 * one-way function iterated count times. Until init() runs, no key exists and update() must not be
 * called.
 */
public class PasswordBasedMAC extends MessageDigest {
	/** The default length of the salt, in bytes. */
	public static final int DEFAULT_SALT_LEN = 8;

	/** Default OWF algorithm identifier: SHA-1. */
	public static final AlgorithmIdentifier DEFAULT_OWF = AlgID.sha1;

	/** Default number of iterations. */
	public static final int DEFAULT_ITER_COUNT = 1024;

	/** Default MAC algorithm identifier: HMAC-SHA. */
	public static final AlgorithmIdentifier DEFAULT_MAC = AlgID.hmacSHA;

	private byte[] salt;
	private AlgorithmIdentifier owfAlgID;
	private int count;
	private AlgorithmIdentifier macAlgID;
	private RandomBitsSource rbs;
	private byte[] password;
	private byte[] baseKey;
	private MessageDigest owf;
	private MessageDigest mac;

	/**
	 * Create a new, uninitialized <code>PasswordBasedMAC</code>.
	 * No algorithm identifier or password is set at this time.
	 */
	public PasswordBasedMAC() {
	}

	/**
	 * Create a new <code>PasswordBasedMAC</code> with the default algorithm
	 * identifier (DEFAULT_OWF, DEFAULT_MAC). Set the password using a binary key.
	 */
	public PasswordBasedMAC(byte[] password) throws AlgorithmIdentifierException {
		// Without explicit parameters, setAlgID falls back to the defaults: 8-byte salt, SHA-1,
		// 1024 iterations, HMAC-SHA.
		this(AlgID.PasswordBasedMac, password);
	}

	/**
	 * Create a new <code>PasswordBasedMAC</code> with the given algorithm
	 * identifier and password.
	 *
	 * @param	algID	algorithm ID, which must be the OID for PasswordBasedMAC.
	 * @param	password	a password to use in the key generation.
	 */
	public PasswordBasedMAC(AlgorithmIdentifier algID, byte[] password)
		throws AlgorithmIdentifierException {
		setAlgID(algID);
		setPassword(password);
	}

	public PasswordBasedMAC(AlgorithmIdentifier algID, byte[] password, RandomBitsSource rbs)
		throws AlgorithmIdentifierException {
		// The random source is set first so that setAlgID can draw a fresh salt when the
		// identifier carries no parameters.
		setRandomBitsSource(rbs);
		setAlgID(algID);
		setPassword(password);
	}

	public void setAlgID(AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
		ASN1ObjectID oid = algID.getOID();
		if (!oid.equals(AlgID.PasswordBasedMac.getOID())) {
			throw new AlgorithmIdentifierException("Invalid algorithm OID: "+
							       oid);
		}
		
		// Parameters present means the values were parsed from an encoding; this.algID is then
		// kept so getAlgID returns the parsed form unchanged.
		ASN1Object params = algID.getParameters();
		if (params != null) {
			PBMacAlgID pid = new PBMacAlgID(params);
			salt = pid.getSalt();
			owfAlgID = pid.getOwfAlgID();
			count = pid.getCount().intValue();
			setMacAlgID(pid.getMacAlgID());
			this.algID = pid;
		} else {
			// The salt stays null here when no random source is set yet. genBaseKey then creates
			// it with the default source, so a salt is fixed at most once.
			if (rbs != null) {
				salt = new byte[DEFAULT_SALT_LEN];
				rbs.randomBytes(salt);
			} else {
				salt = null; // will set when creating base key, if needed
			}				
			owfAlgID = DEFAULT_OWF;
			count = DEFAULT_ITER_COUNT;
			macAlgID = DEFAULT_MAC;
		}
		
		// Any earlier key or digest was made for other parameters, so both are dropped.
		baseKey = null;
		owf = MessageDigest.getInstance(owfAlgID);
		mac = MessageDigest.getInstance(macAlgID);
		digestBits = new byte[mac.getDigestLength()];
		digestValid = false;
	}

	public AlgorithmIdentifier getAlgID() {
		if (algID == null) {
			// The salt is generated here if missing, so an encoded identifier always carries the
			// salt that keying will then use.
			if (salt == null && rbs != null) {
				salt = new byte[DEFAULT_SALT_LEN];
				rbs.randomBytes(salt);
			}
			if (salt != null && owfAlgID != null && count > 0 && macAlgID != null) {
				try {
					algID = new PBMacAlgID(salt, owfAlgID,
							       BigInteger.valueOf(count),
							       macAlgID);
				} catch (AlgorithmIdentifierException e) {
					throw new IllegalStateException(e.toString());
				}
			} else {
				// With parameters incomplete, such as no salt and no random source, only the bare
				// OID is returned and nothing is cached.
				return AlgID.PasswordBasedMac;
			}
		}
		return algID;
	}

	/**
	 * Changing any key input clears the cached base key so the next init() derives it again. The
	 * same holds for the OWF, the count and the password.
	 */
	public void setSalt(byte[] salt) {
		this.salt = salt;
		baseKey = null;
		digestValid = false;
	}

	public byte[] getSalt() {
		return salt;
	}

	/**
	 * Only the identifier is replaced. The owf digest object made in setAlgID is kept, so the new
	 * OWF takes effect only through setAlgID.
	 */
	public void setOwfAlgID(AlgorithmIdentifier owfAlgID) throws AlgorithmIdentifierException {
		this.owfAlgID = owfAlgID;
		baseKey = null;
		digestValid = false;
	}

	public AlgorithmIdentifier getOwfAlgID() {
		return owfAlgID;
	}

	public void setCount(int count) {
		this.count = count;
		baseKey = null;
		digestValid = false;
	}

	public int getCount() {
		return count;
	}

	/**
	 * Only HMAC-SHA and HMAC-MD5 are accepted, because init() casts mac to HMAC to set its key.
	 */
	public void setMacAlgID(AlgorithmIdentifier macAlgID) throws AlgorithmIdentifierException {
		ASN1ObjectID oid = macAlgID.getOID();

		if (!(oid.equals(AlgID.hmacSHA.getOID())) &&
		    !(oid.equals(AlgID.hmacMD5.getOID()))) {
			throw new AlgorithmIdentifierException("Unsupported MAC algorithm: "+
							       oid);
		} else {
			this.macAlgID = macAlgID;
		}
	}

	public AlgorithmIdentifier getMacAlgID() {
		return macAlgID;
	}

	public void setRandomBitsSource(RandomBitsSource rbs) {
		this.rbs = rbs;
	}
	public void setPassword(byte[] password) {
		this.password = password;
		baseKey = null;
		digestValid = false;
	}

	/**
	 * The first hash is over password then salt, and each later round hashes the previous output.
	 * With count 1024, that is 1 keyed round plus 1023 rehashes. A count of 1 or less gives a
	 * single hash.
	 */
	private byte[] genBaseKey() {
		if (salt == null) {
			if (rbs == null) rbs = RandomBitsSource.getDefault();
			salt = new byte[DEFAULT_SALT_LEN];
			rbs.randomBytes(salt);
		}
		byte[] working = new byte[owf.getDigestLength()];
		owf.init();
		owf.update(password);
		owf.update(salt);
		owf.computeCurrent();
		System.arraycopy(owf.digestBits, 0, working, 0, owf.digestBits.length);
		for (int i = 1; i < count; i++) {
			byte[] psw = owf.computeDigest(working);
			System.arraycopy(psw, 0, working, 0, owf.digestBits.length);
		}
		return working;
	}

	/**
	 * The base key is derived lazily and is reused across init() calls until a key input changes.
	 */
	public void init() {
		try {
			if (owf == null) owf = MessageDigest.getInstance(owfAlgID);
			if (mac == null) {
				mac = MessageDigest.getInstance(macAlgID);
				digestBits = new byte[mac.getDigestLength()];
			}
		} catch (AlgorithmIdentifierException e) {
			throw new IllegalStateException(e.toString());
		}
		if (baseKey == null) {
			baseKey = genBaseKey();
			((HMAC)mac).setKey(baseKey);
		}
		mac.init();
		digestValid = false;
	}

	public int blockSize() {
		return mac.blockSize();
	}

	public void update(byte b) {
		mac.update(b);
		digestValid = false;
	}

	public void update(byte[] b, int i, int l) {
		mac.update(b, i, l);
		digestValid = false;
	}

	public void computeCurrent() {
		mac.computeCurrent();
		System.arraycopy (mac.digestBits, 0, digestBits, 0, digestBits.length);
		digestValid = true;
	}

	/**
	 * Intermediate state is not exposed, so no snapshot of a running MAC can be taken or restored.
	 */
	protected MDState getState() {
		return null;
	}

	protected void setState(MDState state) {
		throw new RuntimeException("Method setState(MDState) not valid for PasswordBasedMAC class");
	}

	public String algName() {
		return "PasswordBasedMac";
	}

	public int getDigestLength() {
		return mac.getDigestLength();
	}

	/**
	 * Every field is copied without a null check, so this fails if salt, password or baseKey is
	 * null, for instance before the first init().
	 */
	public Object clone() {
		PasswordBasedMAC pbm = new PasswordBasedMAC();
		pbm.digestBits = (byte[])digestBits.clone();
		pbm.digestValid = digestValid;
		pbm.salt = (byte[])salt.clone();
		pbm.owfAlgID = new AlgorithmIdentifier(owfAlgID.getOID(),
						       owfAlgID.getParameters());
		pbm.count = count;
		pbm.macAlgID = new AlgorithmIdentifier(macAlgID.getOID(),
						       macAlgID.getParameters());
		pbm.rbs = rbs;
		pbm.password = (byte[])password.clone();
		pbm.baseKey = (byte[])baseKey.clone();
		pbm.owf = (MessageDigest)owf.clone();
		pbm.mac = (MessageDigest)mac.clone();
		return pbm;
	}

}
