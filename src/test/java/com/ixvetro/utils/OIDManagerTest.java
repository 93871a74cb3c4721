/*
 * Checks OIDManager. The default manager must map algorithm OIDs and property names to crypto
 * classes, and mappings must load from text. A child manager layers changes over the default
 * without touching it, and a mapping added at run time must reach MessageDigest.getInstance.
 */
package com.ixvetro.utils;

import static org.junit.Assert.*;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.crypto.AlgID;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import org.junit.Test;

public class OIDManagerTest {

	/**
	 * Strips the crypto package prefix to give the simple class name, or returns null when nothing
	 * is mapped.
	 */
	private static String cls(com.ixvetro.crypto.AlgorithmIdentifier id, String name) {
		Class c = OIDManager.getOIDManager().getMapping(id.getOID(), name);
		return c == null ? null : c.getName().substring("com.ixvetro.crypto.".length());
	}

	/** The default manager maps the algorithm OIDs to the crypto classes. */
	@Test
	public void defaultAlgorithmMappings() {
		assertEquals("RSApkcs1", cls(AlgID.rsaEncryption, "cipher"));
		assertEquals("RSAPublicKey", cls(AlgID.rsaEncryption, "publicKey"));
		assertEquals("RSAPrivateKey", cls(AlgID.rsaEncryption, "privateKey"));
		// A key OID answers "useSignature", while a signature OID such as SHA-1 with RSA answers
		// "signature".
		assertEquals("RSAMDSignature", cls(AlgID.rsaEncryption, "useSignature"));
		assertEquals("RSAMDSignature", cls(AlgID.sha_1WithRSAEncryption, "signature"));
		assertEquals("DSAPrivateKey", cls(AlgID.dsa, "privateKey"));
		assertEquals("DSA", cls(AlgID.dsaOld, "useSignature"));
		assertEquals("DSA", cls(AlgID.dsaWithSHA1, "signature"));
		assertEquals("DiffieHellman", cls(AlgID.dhKeyAgreement, "cipher"));
		assertEquals("MD2", cls(AlgID.md2, "messageDigest"));
		assertEquals("MD5", cls(AlgID.md5, "messageDigest"));
		assertEquals("SHA", cls(AlgID.sha1, "messageDigest"));
		assertEquals("HMAC", cls(AlgID.hmacMD5, "messageDigest"));
		assertEquals("PasswordBasedMAC", cls(AlgID.PasswordBasedMac, "messageDigest"));
		// The default manager has no key pair generator mapped for RSA.
		assertNull(cls(AlgID.rsaEncryption, "keyPairGenerator"));
		// "cn" must map to an attribute type whose name comes back as CN.
		assertEquals("CN", OIDManager.getOIDManager().getAttributeName(OIDManager.getOIDManager().getAttributeType("cn")));
	}

	/**
	 * load reads OID blocks ended by '&', skipping comments, also when the file ends with a newline;
	 * a child's setProperty stays in the child, and its String values are read back with the Class ones.
	 */
	@Test
	public void loadReadsMappingFile() throws IOException {
		// Two blocks, each made of an OID line, key=value lines and a closing '&'. Lines starting
		// with '#' or '!' are comments, and leading spaces before an OID are allowed.
		String text = "# test mappings\n1.2.3.4\nmessageDigest=com.ixvetro.crypto.SHA\n&\n"
			+ "  1.2.3.5\n! a comment\ncipher=com.ixvetro.crypto.RSApkcs1\n&\n";
		// A child of the default manager. Lookups it cannot answer fall through to the parent.
		OIDManager m = new OIDManager(OIDManager.getOIDManager());
		m.load(new ByteArrayInputStream(text.getBytes("US-ASCII")));
		// getProperty returns the class name exactly as loaded, as a String.
		assertEquals("com.ixvetro.crypto.SHA", m.getProperty(new ASN1ObjectID("1.2.3.4"), "messageDigest"));
		assertEquals(com.ixvetro.crypto.RSApkcs1.class, m.getMapping(new ASN1ObjectID("1.2.3.5"), "cipher"));
		// MD5 is not in the loaded text, so this mapping comes from the parent.
		assertEquals(com.ixvetro.crypto.MD5.class, m.getMapping(AlgID.md5.getOID(), "messageDigest"));
		m.setProperty(AlgID.md5.getOID(), "messageDigest", "com.ixvetro.crypto.SHA");
		assertEquals(com.ixvetro.crypto.SHA.class, m.getMapping(AlgID.md5.getOID(), "messageDigest"));
		// The parent keeps its own mapping after the child's change.
		assertEquals(com.ixvetro.crypto.MD5.class, OIDManager.getOIDManager().getMapping(AlgID.md5.getOID(), "messageDigest"));
		ASN1ObjectID oid = new ASN1ObjectID("1.2.3.4");
		m.setProperty(oid, "cipher", "com.ixvetro.crypto.RSApkcs1");
		assertEquals("com.ixvetro.crypto.RSApkcs1", m.getProperties(oid).get("cipher"));
		// setProperties replaces the OID's set and returns the previous one, which still holds the
		// loaded messageDigest.
		assertEquals("com.ixvetro.crypto.SHA", m.setProperties(oid, new java.util.Properties()).get("messageDigest"));
		try {
			// An OID with a non-numeric component must make load throw IOException.
			m.load(new ByteArrayInputStream("1.x.3\nk=v\n".getBytes("US-ASCII")));
			fail();
		} catch (IOException expected) {
		}
	}

	/** A digest class mapped with setMapping for a new OID is what MessageDigest.getInstance makes for it. */
	@Test
	public void setMappingReachesMessageDigestGetInstance() throws Exception {
		ASN1ObjectID oid = new ASN1ObjectID("1.2.3.4.99.1");
		// Set on the shared default manager, so the new OID's mapping is visible to every later
		// lookup in the process.
		OIDManager.getOIDManager().setMapping(oid, "messageDigest", com.ixvetro.crypto.SHA.class);
		assertTrue(com.ixvetro.crypto.MessageDigest.getInstance(
			new com.ixvetro.crypto.AlgorithmIdentifier(oid)) instanceof com.ixvetro.crypto.SHA);
	}
}
