/*
 * Checks HMAC and PasswordBasedMAC, both reached through MessageDigest.getInstance with an
 * algorithm identifier, against RFC 2202 vectors and javax.crypto.Mac. The key is set after
 * getInstance through setKey or setPassword; the HMAC tests also cover continuing after
 * computeCurrent, cloning mid-stream and init to restart. The password-based test rebuilds the key
 * by hand as SHA-1 iterated over password and salt, then shows that salt, count and the one-way
 * and MAC identifiers set one at a time give the same identifier and MAC as a PBMacAlgID built at
 * once.
 */
package com.ixvetro.crypto;

import static org.junit.Assert.*;

import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.utils.Utils;
import java.math.BigInteger;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

public class HMACTest {

	private static byte[] fill(int n, int b) {
		byte[] a = new byte[n];
		java.util.Arrays.fill(a, (byte) b);
		return a;
	}

	private static String hmac(AlgorithmIdentifier id, byte[] key, String data) throws Exception {
		// getInstance must return an HMAC for an HMAC identifier, since the cast below relies on
		// it.
		MessageDigest mac = MessageDigest.getInstance(id);
		((HMAC) mac).setKey(key);
		return Utils.toHexString(mac.computeDigest(data.getBytes("US-ASCII"))).toLowerCase();
	}

	/** RFC 2202 test cases 1 and 6 (key longer than a block) for HMAC-MD5 and HMAC-SHA1. */
	@Test
	public void rfc2202Vectors() throws Exception {
		assertEquals("9294727a3638bb1c13f48ef8158bfc9d", hmac(AlgID.hmacMD5, fill(16, 0x0b), "Hi There"));
		assertEquals("b617318655057264e28bc0b6fb378c8ef146be00", hmac(AlgID.hmacSHA, fill(20, 0x0b), "Hi There"));
		String big = "Test Using Larger Than Block-Size Key - Hash Key First";
		assertEquals("6b1ab7fe4bd7bf8f0b62e6ce61b9d0cd", hmac(AlgID.hmacMD5, fill(80, 0xaa), big));
		assertEquals("aa4ae5e15272d00e95705637ce8a3b55ed402112", hmac(AlgID.hmacSHA, fill(80, 0xaa), big));
	}

	/** The (digest identifier, key) constructor, a continued computation and a clone agree with javax.crypto.Mac. */
	@Test
	public void digestIdConstructorContinuationAndClone() throws Exception {
		byte[] key = fill(10, 0x31);
		HMAC mac = new HMAC(AlgID.sha_1, key);
		mac.update("hello ".getBytes("US-ASCII"));
		// Cloned after "hello ", so the copy's MAC covers that alone.
		HMAC copy = (HMAC) mac.clone();
		mac.update("world".getBytes("US-ASCII"));
		mac.computeCurrent();
		Mac jdk = Mac.getInstance("HmacSHA1");
		jdk.init(new SecretKeySpec(key, "HmacSHA1"));
		// doFinal resets the JDK Mac, so the same instance and key serve the next two checks.
		assertArrayEquals(jdk.doFinal("hello world".getBytes("US-ASCII")), mac.digestBits);
		copy.computeCurrent();
		assertArrayEquals(jdk.doFinal("hello ".getBytes("US-ASCII")), copy.digestBits);
		// init restarts with the same key, so the next result is the MAC of empty input.
		mac.init();
		mac.computeCurrent();
		assertArrayEquals(jdk.doFinal(new byte[0]), mac.digestBits);
	}

	/** PasswordBasedMAC = HMAC keyed with SHA-1 iterated over password || salt. */
	@Test
	public void passwordBasedMac() throws Exception {
		byte[] salt = { 1, 2, 3, 4, 5, 6, 7, 8 };
		byte[] pw = "secret".getBytes("US-ASCII");
		byte[] data = "some data".getBytes("US-ASCII");
		PBMacAlgID id = new PBMacAlgID(salt, AlgID.sha1, BigInteger.valueOf(5), AlgID.hmacSHA);
		PasswordBasedMAC pbm = (PasswordBasedMAC) MessageDigest.getInstance(id);
		pbm.setPassword(pw);
		byte[] got = pbm.computeDigest(data);

		java.security.MessageDigest sha = java.security.MessageDigest.getInstance("SHA-1");
		sha.update(pw);
		// First round is SHA-1 over password then salt; the loop adds 4 more rounds for a count of
		// 5.
		byte[] k = sha.digest(salt);
		for (int i = 1; i < 5; i++)
			k = sha.digest(k);
		Mac jdk = Mac.getInstance("HmacSHA1");
		jdk.init(new SecretKeySpec(k, "HmacSHA1"));
		assertArrayEquals(jdk.doFinal(data), got);

		// set after construction (on a clone made before init): the identifier and MAC follow
		PasswordBasedMAC later = (PasswordBasedMAC) new PasswordBasedMAC(pw).clone();
		later.setSalt(new byte[8]);
		// getAlgID is called before the real salt is set; the asserts below show later setters
		// still change the identifier.
		later.getAlgID();
		later.setSalt(salt);
		assertArrayEquals(salt, ((PBMacAlgID) later.getAlgID()).getSalt());
		later.setCount(5);
		// With salt and count set, the encoding equals that of id.
		assertArrayEquals(Utils.toBytes(id), Utils.toBytes(later.getAlgID()));
		assertArrayEquals(got, later.computeDigest(data));
		// Switching to MD5 and HMAC-MD5 must match an instance built with those identifiers.
		later.setOwfAlgID(AlgID.md5);
		later.setMacAlgID(AlgID.hmacMD5);
		PasswordBasedMAC md5 = (PasswordBasedMAC) MessageDigest.getInstance(
			new PBMacAlgID(salt, AlgID.md5, BigInteger.valueOf(5), AlgID.hmacMD5));
		md5.setPassword(pw);
		assertArrayEquals(md5.computeDigest(data), later.computeDigest(data));
		assertArrayEquals(Utils.toBytes(md5.getAlgID()), Utils.toBytes(later.getAlgID()));
		pbm.setAlgID(AlgID.PasswordBasedMac);
		assertSame(AlgID.PasswordBasedMac, pbm.getAlgID());
		// A clone of an argument-free PBMacAlgID has ASN.1 NULL as its parameters.
		assertTrue(((PBMacAlgID) new PBMacAlgID().clone()).getParameters() instanceof ASN1Null);
	}
}
