/*
 * Tests write a certificate request with attributes, read it back, check its signature, subject,
 * key and attributes, then issue a certificate from it and verify it against the fixture CA.
 * Another test reads a fixture request file, and a third changes one signed byte and expects the
 * parse to fail.
 */
package com.ixvetro.cert;

import static com.ixvetro.cert.CertFixture.*;
import static org.junit.Assert.*;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.ASN1.ASN1String;
import com.ixvetro.ASN1.ASN1Utils;
import com.ixvetro.crypto.RSAPublicKey;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Vector;

import org.junit.Test;

public class CertificateRequestTest
{
	/**
	 * Keys are compared by RSA modulus because the parsed key is a different object.
	 */
	private static BigInteger modulus(com.ixvetro.crypto.PublicKey key) {
		return ((RSAPublicKey) key).getModulus();
	}

	@Test
	public void requestIsWrittenReadBackAndCertified() throws Exception {
		X500Name subject = new X500Name("CN=Request, O=Example");
		CertificateRequest req = new CertificateRequest(subject, LEAF_KEYS);
		ASN1ObjectID unstructuredName = new ASN1ObjectID(ASN1Utils.pkcsID, 9, 2);
		Vector names = new Vector();
		// Tag 22 is the ASN.1 IA5String tag; the attribute holds two values.
		names.addElement(new ASN1String("one", 22));
		names.addElement(new ASN1String("two", 22));
		req.addAttribute(new Attribute(unstructuredName, names));

		CertificateRequest read = new CertificateRequest(Utils.toBytes(req));
		assertTrue(read.verifySignature());
		assertEquals(subject, read.getSubject());
		assertEquals(modulus(LEAF_KEYS.getPublic()), modulus(read.getPublicKey()));
		assertEquals(2, read.getAttribute(unstructuredName).size());

		// The certificate uses the parsed request's subject and key, with serial 10.
		X509 cert = new X509(read, copy(CA), CA_KEYS.getPrivate(), BigInteger.TEN, 30);
		// Re-parsing and setting a parsed issuer checks the encoded certificate, not the built
		// object.
		cert = copy(cert);
		cert.setIssuerCertificate(copy(CA));
		assertTrue(cert.verify());
		assertEquals(subject, cert.getSubject());
	}

	@Test
	public void openSSLRequestIsReadAndItsSignatureChecked() throws Exception {
		CertificateRequest req = new CertificateRequest(resource("ossl-req.der"));
		assertTrue(req.verifySignature());
		assertEquals("CN=Request, O=Example, C=US", req.getSubject().toString());
		assertEquals(modulus(cert("ossl-leaf.der").getPublicKey()), modulus(req.getPublicKey()));
	}

	@Test(expected = IOException.class)
	public void tamperedRequestIsRefused() throws Exception {
		byte[] der = resource("ossl-req.der");
		// ISO-8859-1 maps each byte to one char, so the string index is the byte offset; the first
		// "Request" is in the subject.
		der[new String(der, "ISO-8859-1").indexOf("Request")] = 'r'; // signed subject changed
		new CertificateRequest(der);
	}
}
