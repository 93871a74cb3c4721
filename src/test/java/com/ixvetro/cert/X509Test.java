/*
 * Exercises X509 certificates and their extensions. Certificates come from the fixture (CA, LEAF,
 * issue, copy) or DER resources; each test calls setIssuerCertificate before verify, and verify is
 * shown refusing an expired validity, a wrong issuer, a flipped signature bit, an unknown critical
 * extension and an issuer that is not a CA or lacks certificate signing. Extensions go through
 * reread, which encodes and decodes them as a certificate does, to show that content added after
 * reading is kept alongside what was read. The JDK certificate factory reads the same encodings as
 * a cross-check.
 */
package com.ixvetro.cert;

import static com.ixvetro.cert.CertFixture.*;
import static org.junit.Assert.*;

import com.ixvetro.ASN1.ASN1Null;
import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.cert.extension.AuthorityKeyIDExtension;
import com.ixvetro.cert.extension.BasicConstraintsExtension;
import com.ixvetro.cert.extension.CRLCertificateIssuerExtension;
import com.ixvetro.cert.extension.CRLDistPointExtension;
import com.ixvetro.cert.extension.CertificatePoliciesExtension;
import com.ixvetro.cert.extension.ExtKeyUsageExtension;
import com.ixvetro.cert.extension.IssuerAltNameExtension;
import com.ixvetro.cert.extension.IssuingDistPointExtension;
import com.ixvetro.cert.extension.KeyUsageExtension;
import com.ixvetro.cert.extension.NameConstraintsExtension;
import com.ixvetro.cert.extension.NetscapeCertTypeExtension;
import com.ixvetro.cert.extension.SubjectAltNameExtension;
import com.ixvetro.cert.extension.SubjectKeyIDExtension;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class X509Test
{
	/**
	 * Takes only the first subject alternative name; any later names are ignored.
	 */
	private static GeneralName altName(X509 cert) {
		SubjectAltNameExtension san =
			(SubjectAltNameExtension) cert.getExtension(PKIX.id_ce_subjectAltName);
		return (GeneralName) san.subjectAltName().nextElement();
	}

	private static String dnsName(X509 cert) {
		// Relies on the first alternative name holding an ASN1String, as the DNS names here do.
		return ((ASN1String) altName(cert).getValue()).getValue();
	}

	/** The extension written and read back the way a certificate reads it. */
	private static X509Extension reread(X509Extension ext) throws Exception {
		// inputInstance returns the matching extension subclass, which the casts in the tests rely
		// on.
		return X509Extension.inputInstance(new ByteArrayInputStream(Utils.toBytes(ext)));
	}

	@Test
	public void issuedCAAndLeafParseVerifyAndCarryTheirExtensions() throws Exception {
		X509 ca = copy(CA);
		X509 leaf = copy(LEAF);
		// A self-signed CA is its own issuer, so its signature is checked with its own key.
		ca.setIssuerCertificate(ca);
		assertTrue(ca.verify());
		leaf.setIssuerCertificate(ca);
		assertTrue(leaf.verify());
		assertEquals("CN=Test CA, O=Example, C=US", leaf.getIssuer().toString());
		assertEquals("leaf", leaf.getSubject().getCommonName());
		assertEquals(BigInteger.valueOf(2), leaf.getSerialNo());

		assertTrue(((BasicConstraintsExtension) ca.getExtension(PKIX.id_ce_basicConstraints)).getCA());
		assertFalse(((BasicConstraintsExtension) leaf.getExtension(PKIX.id_ce_basicConstraints)).getCA());
		KeyUsageExtension ku = (KeyUsageExtension) ca.getExtension(PKIX.id_ce_keyUsage);
		// Bit 5 (keyCertSign in RFC 5280 numbering) set, bit 0 clear, and the extension is
		// critical.
		assertTrue(ku.getCritical() && ku.hasUsageFlag(5) && !ku.hasUsageFlag(0));
		byte[] caKeyID = ((SubjectKeyIDExtension) ca.getExtension(PKIX.id_ce_subjectKeyIdentifier))
			.getSubjectKeyID();
		// The leaf's authority key ID must equal the CA's subject key ID so the two can be linked.
		assertArrayEquals(caKeyID, ((AuthorityKeyIDExtension) leaf.getExtension
									(PKIX.id_ce_authorityKeyIdentifier)).getAuthorityKeyID());
		assertEquals("leaf.example.com", dnsName(leaf));
		// Names parsed apart find each other as hash keys.
		Hashtable byName = new Hashtable();
		byName.put(altName(leaf), "leaf");
		// equals and hashCode must agree on names from two separate parses.
		assertEquals("leaf", byName.get(altName(copy(LEAF))));

		// The JDK reads the same certificate and checks its signature with the CA key.
		java.security.cert.X509Certificate jdk = (java.security.cert.X509Certificate)
			jdkFactory().generateCertificate(new ByteArrayInputStream(LEAF.getEncoded()));
		// Throws, failing the test, if the signature does not check out.
		jdk.verify(JDK_CA_KEYS.getPublic());
		assertEquals("CN=leaf,O=Example,C=US", jdk.getSubjectX500Principal().getName());
		// The JDK reports version 3 for this certificate.
		assertEquals(3, jdk.getVersion());
	}

	@Test
	public void extensionsReadInKeepTheirContentsWhenAddedTo() throws Exception {
		GeneralName a = new GeneralName(GeneralName.Type.DNS_NAME, "a.example");
		GeneralName b = new GeneralName(GeneralName.Type.DNS_NAME, "b.example");
		Vector one = new Vector();
		one.addElement(a);
		// Each block reads an extension back, adds to it, reads it again and checks the value
		// first read is still there.
		SubjectAltNameExtension san = (SubjectAltNameExtension) reread(new SubjectAltNameExtension(a));
		san.addSubjectAltName(b);
		assertEquals(a, ((SubjectAltNameExtension) reread(san)).subjectAltName().nextElement());
		IssuerAltNameExtension ian = (IssuerAltNameExtension) reread(new IssuerAltNameExtension(a));
		ian.addIssuerAltName(b);
		assertEquals(a, ((IssuerAltNameExtension) reread(ian)).issuerAltName().nextElement());
		// A new extension with no names enumerates nothing.
		assertFalse(new IssuerAltNameExtension().issuerAltName().hasMoreElements());
		CRLCertificateIssuerExtension cie =
			(CRLCertificateIssuerExtension) reread(new CRLCertificateIssuerExtension(a));
		cie.addIssuerName(b);
		assertEquals(a, ((CRLCertificateIssuerExtension) reread(cie)).certificateIssuer().nextElement());
		NameConstraintsExtension nc =
			(NameConstraintsExtension) reread(new NameConstraintsExtension(one, one));
		nc.addPermittedSubtree(b);
		// Adding a permitted subtree leaves the one excluded subtree as it was; the next block
		// checks the reverse.
		assertEquals(1, ((NameConstraintsExtension) reread(nc)).getExcludedSubtrees().size());
		nc = (NameConstraintsExtension) reread(new NameConstraintsExtension(one, one));
		nc.addExcludedSubtree(b);
		assertEquals(1, ((NameConstraintsExtension) reread(nc)).getPermittedSubtrees().size());
		CRLDistPointExtension dp =
			(CRLDistPointExtension) reread(new CRLDistPointExtension(new CRLDistPoint(a)));
		dp.addCRLDistPoint(new CRLDistPoint(b));
		// One point read plus one added gives 2.
		assertEquals(2, ((CRLDistPointExtension) reread(dp)).getCRLDistPoints().size());
		CertificatePoliciesExtension cp = (CertificatePoliciesExtension) reread
			(new CertificatePoliciesExtension(new X509PolicyInformation(PKIX.anyPolicy)));
		cp.addCertificatePolicy(new X509PolicyInformation(new ASN1ObjectID("1.2.3.4")));
		assertEquals(2, ((CertificatePoliciesExtension) reread(cp)).getCertificatePolicies().size());
		ExtKeyUsageExtension eku =
			(ExtKeyUsageExtension) reread(new ExtKeyUsageExtension(PKIX.id_kp_serverAuth));
		eku.addKeyPurpose(PKIX.id_kp_clientAuth);
		assertTrue(((ExtKeyUsageExtension) reread(eku)).hasKeyPurpose(PKIX.id_kp_serverAuth));

		// Flags 0 and 2 start set; setting 5 or clearing 2 must leave flag 0 set.
		KeyUsageExtension ku = (KeyUsageExtension) reread(new KeyUsageExtension(new int[] {0, 2}, false));
		ku.setUsageFlag(5);
		assertTrue(((KeyUsageExtension) reread(ku)).hasUsageFlag(0));
		ku = (KeyUsageExtension) reread(new KeyUsageExtension(new int[] {0, 2}, false));
		ku.clearUsageFlag(2);
		assertTrue(((KeyUsageExtension) reread(ku)).hasUsageFlag(0));
		NetscapeCertTypeExtension ns =
			(NetscapeCertTypeExtension) reread(new NetscapeCertTypeExtension(new int[] {0, 1}, false));
		ns.setUsageFlag(2);
		assertTrue(((NetscapeCertTypeExtension) reread(ns)).hasUsageFlag(0));
		ns = (NetscapeCertTypeExtension) reread(new NetscapeCertTypeExtension(new int[] {0, 1}, false));
		ns.clearUsageFlag(1);
		assertTrue(((NetscapeCertTypeExtension) reread(ns)).hasUsageFlag(0));
		IssuingDistPointExtension idp = new IssuingDistPointExtension(false);
		idp.setOnlyContainsUserCerts(true);
		// Reread before setIsIndirectCRL, so the second flag is added to a decoded extension.
		idp = (IssuingDistPointExtension) reread(idp);
		idp.setIsIndirectCRL(true);
		assertTrue(((IssuingDistPointExtension) reread(idp)).onlyContainsUserCerts());
	}

	@Test
	public void openSSLCertificatesParseAndVerify() throws Exception {
		X509 ca = cert("ossl-ca.der");
		X509 leaf = cert("ossl-leaf.der");
		ca.setIssuerCertificate(ca);
		assertTrue(ca.verify());
		leaf.setIssuerCertificate(ca);
		assertTrue(leaf.verify());
		assertEquals("CN=OpenSSL CA, O=Example, C=US", ca.getSubject().toString());
		assertEquals(BigInteger.valueOf(2), leaf.getSerialNo());
		assertEquals("leaf.example.com", dnsName(leaf));
		// Re-encoding matches the resource byte for byte, so parsing keeps the exact DER.
		assertArrayEquals(resource("ossl-leaf.der"), leaf.getEncoded());
	}

	@Test
	public void expiredCertificateIsRefused() throws Exception {
		long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
		X509 expired = new X509(LEAF_NAME, LEAF_KEYS.getPublic(), CA_NAME, CA_KEYS.getPrivate(),
								BigInteger.TEN, new Date(now - 10 * day), new Date(now - day));
		expired = copy(expired);
		expired.setIssuerCertificate(copy(CA));
		assertFalse(expired.verify());
	}

	@Test
	public void wrongIssuerIsRefused() throws Exception {
		X509 leaf = copy(LEAF);
		leaf.setIssuerCertificate(cert("ossl-ca.der"));
		assertFalse(leaf.verify());
	}

	@Test
	public void tamperedSignatureIsRefused() throws Exception {
		byte[] der = LEAF.getEncoded();
		// Flips the low bit of the last byte, which lies in the signature value at the end of a
		// certificate's DER.
		der[der.length - 1] ^= 1;
		X509 leaf = new X509(der);
		leaf.setIssuerCertificate(copy(CA));
		assertFalse(leaf.verify());
	}

	@Test
	public void unknownCriticalExtensionIsRefused() throws Exception {
		ASN1ObjectID unknown = new ASN1ObjectID("1.2.3.4.5");
		X509 critical = issue(LEAF_NAME, LEAF_KEYS.getPublic(), BigInteger.TEN);
		critical.addExtension(new X509Extension(unknown, true, new ASN1Null()));
		critical = copy(critical);
		critical.setIssuerCertificate(copy(CA));
		// The same extension marked non-critical, below, verifies, so criticality alone decides.
		assertFalse(critical.verify());

		X509 plain = issue(LEAF_NAME, LEAF_KEYS.getPublic(), BigInteger.TEN);
		plain.addExtension(new X509Extension(unknown, false, new ASN1Null()));
		plain = copy(plain);
		plain.setIssuerCertificate(copy(CA));
		assertTrue(plain.verify());
	}

	@Test
	public void certificateIssuedByANonCAIsRefused() throws Exception {
		// LEAF carries basic constraints with CA false; its key signs a valid certificate.
		X509 cert = new X509(new X500Name("CN=sub, O=Example, C=US"), CA_KEYS.getPublic(),
							 LEAF_NAME, LEAF_KEYS.getPrivate(), BigInteger.TEN, 30);
		cert = copy(cert);
		cert.setIssuerCertificate(copy(LEAF));
		// The signature itself is valid, so the refusal comes from the issuer's CA-false
		// constraint.
		assertFalse(cert.verify());

		// A CA whose key usage, though not critical, leaves out certificate signing.
		X500Name midName = new X500Name("CN=mid, O=Example, C=US");
		X509 mid = issue(midName, LEAF_KEYS.getPublic(), BigInteger.TEN);
		mid.addExtension(new BasicConstraintsExtension(true, true));
		// Only flag 0 is set, and the extension is non-critical.
		mid.addExtension(new KeyUsageExtension(new int[] {0}, false));
		cert = new X509(new X500Name("CN=sub, O=Example, C=US"), CA_KEYS.getPublic(),
						midName, LEAF_KEYS.getPrivate(), BigInteger.ONE, 30);
		cert = copy(cert);
		cert.setIssuerCertificate(copy(mid));
		assertFalse(cert.verify());
	}
}
