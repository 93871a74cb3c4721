package com.ixvetro.crypto;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.utils.Utils;

/**
 *  The DES block cipher (FIPS 46-3) for desECB and desCBC, and the static DES core that DES_EDE
 *  runs three times per block.
 */

public final class DES extends KeyedBlockCipher {

	private static final int BLOCK_SIZE = 8;

	/**
	 * Encryption and decryption schedules of 32 ints each. They stay null until a key is set,
	 * which the block methods check.
	 */
	private int[] kEnc;
	private int[] kDec;
	/**
	 * Scratch for processBlock, shared by every block of this instance, so one instance must not
	 * process blocks from two threads at once.
	 */
	private int[] halves;

	/** A DES cipher in ECB mode without a key. */
	public DES() {
		super(BLOCK_SIZE);
		halves = new int[2];
	}

	int modeOf(ASN1ObjectID oid) {
		if (oid.equals(AlgID.desECB.getOID()))
			return Cipher.ECB;
		if (oid.equals(AlgID.desCBC.getOID()))
			return Cipher.CBC;
		return -1;
	}

	ASN1ObjectID modeOID(int mode) {
		return mode == Cipher.CBC ? AlgID.desCBC.getOID() : AlgID.desECB.getOID();
	}

	void setKeyMaterial(SymmetricKey key) throws InvalidKeyException {
		// Exactly 8 bytes including the parity bits, which initKey ignores.
		if (key.getBytes().length != 8)
			throw new InvalidKeyException("DES key must be 8 bytes long.");
		kEnc = new int[32];
		kDec = new int[32];
		initKey(key.getBytes(), kEnc, true);
		initKey(key.getBytes(), kDec, false);
	}

	void eraseKeyMaterial() {
		Utils.setArray(kEnc, 0);
		Utils.setArray(kDec, 0);
	}

	protected void encryptBlock(byte[] in, int offset, byte[] out, int ooff) throws CipherException {
		if (kEnc == null)
			throw new CipherException("No key set for DES");
		processBlock(in, offset, out, ooff, kEnc, halves);
	}

	protected void decryptBlock(byte[] in, int offset, byte[] out, int ooff) throws CipherException {
		if (kDec == null)
			throw new CipherException("No key set for DES");
		processBlock(in, offset, out, ooff, kDec, halves);
	}

	public String algName() {
		return "DES";
	}

	//
	// The DES core. A schedule is 16 rounds of two ints: the 48-bit round key split into the
	// 24 bits for S-boxes 1-4 and the 24 bits for S-boxes 5-8. A decryption schedule holds the
	// same round keys in reverse order. Bits are numbered from 1 at the most significant end,
	// as in FIPS 46-3.
	//

	/**
	 * Builds the 32-int schedule for an 8-byte key (parity bits ignored), for encryption or
	 * for decryption.
	 */
	static void initKey(byte[] key, int[] sched, boolean encrypt) {
		long k = 0;
		// Key bytes are read big-endian, so key[0] holds bits 1-8.
		for (int i = 0; i < 8; i++)
			k = (k << 8) | (key[i] & 0xff);
		// PC1 drops the parity bits 8, 16, ..., 64 and keeps 56: C in the top 28 bits, D in the
		// low 28.
		long cd = permute(k, 64, PC1);
		int c = (int)(cd >>> 28);
		int d = (int)cd & 0x0fffffff;
		for (int r = 0; r < 16; r++) {
			int s = SHIFTS[r];
			// A 28-bit left rotation. The SHIFTS sum to 28, so C and D are back at their start
			// after round 16.
			c = ((c << s) | (c >>> (28 - s))) & 0x0fffffff;
			d = ((d << s) | (d >>> (28 - s))) & 0x0fffffff;
			long sub = permute(((long)c << 28) | d, 56, PC2);
			// Decryption stores round r at slot 15-r, so processBlock runs the same loop for both
			// directions.
			int at = encrypt ? 2 * r : 2 * (15 - r);
			// PC2 gives 48 bits: the top 24 feed S-boxes 1-4, the low 24 feed S-boxes 5-8.
			sched[at] = (int)(sub >>> 24);
			sched[at + 1] = (int)sub & 0xffffff;
		}
	}

	/**
	 * Runs one 8-byte block through the 16 rounds of the schedule; halves is a 2-int scratch
	 * array for the left and right halves. in and out may be the same block.
	 */
	static void processBlock(byte[] in, int inOff, byte[] out, int outOff, int[] sched, int[] halves) {
		long x = 0;
		for (int i = 0; i < 8; i++)
			x ^= IP_T[i][in[inOff + i] & 0xff];
		halves[0] = (int)(x >>> 32);
		halves[1] = (int)x;
		// r steps by two over 32 ints, giving 16 rounds that each use one schedule pair.
		for (int r = 0; r < 32; r += 2) {
			int right = halves[1];
			int f = 0;
			for (int j = 0; j < 8; j++) {
				// E takes the six bits 4j .. 4j+5 of R (bit 0 meaning bit 32).
				int k = j < 4 ? sched[r] >>> (18 - 6 * j) : sched[r + 1] >>> (42 - 6 * j);
				// Rotating right by 27-4j brings E's six bits for S-box j to the bottom; for j=0
				// that is bit 32 followed by bits 1-5.
				f ^= SP[j][(Integer.rotateRight(right, 27 - 4 * j) ^ k) & 0x3f];
			}
			// Feistel step: new R = L xor f(R, K), and new L = old R.
			halves[1] = halves[0] ^ f;
			halves[0] = right;
		}
		// The output of the last round is R16 L16.
		long y = ((long)halves[1] << 32) | (halves[0] & 0xffffffffL);
		x = 0;
		for (int i = 0; i < 8; i++)
			x ^= FP_T[i][(int)(y >>> (56 - 8 * i)) & 0xff];
		// All input was read before this loop, so out may be the same block as in.
		for (int i = 7; i >= 0; i--) {
			out[outOff + i] = (byte)x;
			x >>>= 8;
		}
	}

	/** Output bit i is input bit table[i-1], of inBits input bits. */
	private static long permute(long in, int inBits, byte[] table) {
		long out = 0;
		for (int i = 0; i < table.length; i++)
			out = (out << 1) | ((in >>> (inBits - table[i])) & 1);
		return out;
	}

	private static final byte[] IP = {
		58, 50, 42, 34, 26, 18, 10, 2, 60, 52, 44, 36, 28, 20, 12, 4,
		62, 54, 46, 38, 30, 22, 14, 6, 64, 56, 48, 40, 32, 24, 16, 8,
		57, 49, 41, 33, 25, 17,  9, 1, 59, 51, 43, 35, 27, 19, 11, 3,
		61, 53, 45, 37, 29, 21, 13, 5, 63, 55, 47, 39, 31, 23, 15, 7 };

	private static final byte[] P = {
		16,  7, 20, 21, 29, 12, 28, 17,  1, 15, 23, 26,  5, 18, 31, 10,
		 2,  8, 24, 14, 32, 27,  3,  9, 19, 13, 30,  6, 22, 11,  4, 25 };

	private static final byte[] PC1 = {
		57, 49, 41, 33, 25, 17,  9,  1, 58, 50, 42, 34, 26, 18,
		10,  2, 59, 51, 43, 35, 27, 19, 11,  3, 60, 52, 44, 36,
		63, 55, 47, 39, 31, 23, 15,  7, 62, 54, 46, 38, 30, 22,
		14,  6, 61, 53, 45, 37, 29, 21, 13,  5, 28, 20, 12,  4 };

	private static final byte[] PC2 = {
		14, 17, 11, 24,  1,  5,  3, 28, 15,  6, 21, 10,
		23, 19, 12,  4, 26,  8, 16,  7, 27, 20, 13,  2,
		41, 52, 31, 37, 47, 55, 30, 40, 51, 45, 33, 48,
		44, 49, 39, 56, 34, 53, 46, 42, 50, 36, 29, 32 };

	private static final byte[] SHIFTS = { 1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1 };

	/** The S-boxes, each as four rows of 16. */
	private static final byte[][] S = {
		{ 14,  4, 13,  1,  2, 15, 11,  8,  3, 10,  6, 12,  5,  9,  0,  7,
		   0, 15,  7,  4, 14,  2, 13,  1, 10,  6, 12, 11,  9,  5,  3,  8,
		   4,  1, 14,  8, 13,  6,  2, 11, 15, 12,  9,  7,  3, 10,  5,  0,
		  15, 12,  8,  2,  4,  9,  1,  7,  5, 11,  3, 14, 10,  0,  6, 13 },
		{ 15,  1,  8, 14,  6, 11,  3,  4,  9,  7,  2, 13, 12,  0,  5, 10,
		   3, 13,  4,  7, 15,  2,  8, 14, 12,  0,  1, 10,  6,  9, 11,  5,
		   0, 14,  7, 11, 10,  4, 13,  1,  5,  8, 12,  6,  9,  3,  2, 15,
		  13,  8, 10,  1,  3, 15,  4,  2, 11,  6,  7, 12,  0,  5, 14,  9 },
		{ 10,  0,  9, 14,  6,  3, 15,  5,  1, 13, 12,  7, 11,  4,  2,  8,
		  13,  7,  0,  9,  3,  4,  6, 10,  2,  8,  5, 14, 12, 11, 15,  1,
		  13,  6,  4,  9,  8, 15,  3,  0, 11,  1,  2, 12,  5, 10, 14,  7,
		   1, 10, 13,  0,  6,  9,  8,  7,  4, 15, 14,  3, 11,  5,  2, 12 },
		{  7, 13, 14,  3,  0,  6,  9, 10,  1,  2,  8,  5, 11, 12,  4, 15,
		  13,  8, 11,  5,  6, 15,  0,  3,  4,  7,  2, 12,  1, 10, 14,  9,
		  10,  6,  9,  0, 12, 11,  7, 13, 15,  1,  3, 14,  5,  2,  8,  4,
		   3, 15,  0,  6, 10,  1, 13,  8,  9,  4,  5, 11, 12,  7,  2, 14 },
		{  2, 12,  4,  1,  7, 10, 11,  6,  8,  5,  3, 15, 13,  0, 14,  9,
		  14, 11,  2, 12,  4,  7, 13,  1,  5,  0, 15, 10,  3,  9,  8,  6,
		   4,  2,  1, 11, 10, 13,  7,  8, 15,  9, 12,  5,  6,  3,  0, 14,
		  11,  8, 12,  7,  1, 14,  2, 13,  6, 15,  0,  9, 10,  4,  5,  3 },
		{ 12,  1, 10, 15,  9,  2,  6,  8,  0, 13,  3,  4, 14,  7,  5, 11,
		  10, 15,  4,  2,  7, 12,  9,  5,  6,  1, 13, 14,  0, 11,  3,  8,
		   9, 14, 15,  5,  2,  8, 12,  3,  7,  0,  4, 10,  1, 13, 11,  6,
		   4,  3,  2, 12,  9,  5, 15, 10, 11, 14,  1,  7,  6,  0,  8, 13 },
		{  4, 11,  2, 14, 15,  0,  8, 13,  3, 12,  9,  7,  5, 10,  6,  1,
		  13,  0, 11,  7,  4,  9,  1, 10, 14,  3,  5, 12,  2, 15,  8,  6,
		   1,  4, 11, 13, 12,  3,  7, 14, 10, 15,  6,  8,  0,  5,  9,  2,
		   6, 11, 13,  8,  1,  4, 10,  7,  9,  5,  0, 15, 14,  2,  3, 12 },
		{ 13,  2,  8,  4,  6, 15, 11,  1, 10,  9,  3, 14,  5,  0, 12,  7,
		   1, 15, 13,  8, 10,  3,  7,  4, 12,  5,  6, 11,  0, 14,  9,  2,
		   7, 11,  4,  1,  9, 12, 14,  2,  0,  6, 10, 13, 15,  3,  5,  8,
		   2,  1, 14,  7,  4, 10,  8, 13, 15, 12,  9,  0,  3,  5,  6, 11 } };

	/** SP[j][x]: S-box j+1 on the six bits x, placed in its nibble and permuted by P. */
	private static final int[][] SP = new int[8][64];

	/** IP_T[i][v] and FP_T[i][v]: IP and its inverse applied to byte v at byte position i. */
	private static final long[][] IP_T = new long[8][256];
	private static final long[][] FP_T = new long[8][256];

	static {
		for (int j = 0; j < 8; j++)
			for (int x = 0; x < 64; x++) {
				// The row comes from outer bits 1 and 6 of the six-bit input and the column from
				// bits 2-5. For example, x=0b100001 gives row 3, column 0.
				int row = ((x >> 4) & 2) | (x & 1);
				int col = (x >> 1) & 0xf;
				// S-box j's four output bits go to nibble j counted from the top, so P sees them
				// at positions 4j+1..4j+4.
				long s = ((long)S[j][row * 16 + col]) << (28 - 4 * j);
				SP[j][x] = (int)permute(s, 32, P);
			}
		byte[] fp = new byte[64];
		for (int i = 0; i < 64; i++)
			fp[IP[i] - 1] = (byte)(i + 1);
		for (int i = 0; i < 8; i++)
			for (int v = 0; v < 256; v++) {
				// Byte v is placed at byte position i, where 0 is the most significant byte.
				long b = ((long)v) << (56 - 8 * i);
				IP_T[i][v] = permute(b, 64, IP);
				FP_T[i][v] = permute(b, 64, fp);
			}
	}
}
