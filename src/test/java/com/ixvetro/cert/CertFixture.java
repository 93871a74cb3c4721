package com.ixvetro.cert;

import com.ixvetro.cert.extension.AuthorityKeyIDExtension;
import com.ixvetro.cert.extension.BasicConstraintsExtension;
import com.ixvetro.cert.extension.KeyUsageExtension;
import com.ixvetro.cert.extension.SubjectAltNameExtension;
import com.ixvetro.cert.extension.SubjectKeyIDExtension;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.UnsyncByteArrayInputStream;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;

/**
 * Keys and certificates shared by the cert tests. Keys are 512-bit RSA made by the JDK.
 * <p>
 * The files under src/test/resources/cert were made once with OpenSSL 3.0 (512-bit RSA, SHA-1):
 * ossl-ca.der, a self-signed CA "C=US, O=Example, CN=OpenSSL CA", serial 1, with critical basic
 * constraints and key usage; ossl-leaf.der, "CN=leaf.example.com" signed by it, serial 2, with
 * DNS:leaf.example.com; ossl-crl.der, its CRL revoking serial 3 for keyCompromise;
 * ossl-req.der, `openssl req` for "C=US, O=Example, CN=Request" with the leaf key;
 * ossl-bundle.p7b, `openssl crl2pkcs7 -certfile` of the CRL, CA and leaf;
 * ossl.p12, `openssl pkcs12 -export -legacy` of the leaf key, leaf and CA, password "test".
 */
final class CertFixture
{
	static final java.security.KeyPair JDK_CA_KEYS;
	static final KeyPair CA_KEYS;
	static final KeyPair LEAF_KEYS;
	static final X500Name CA_NAME = new X500Name("CN=Test CA, O=Example, C=US");
	static final X500Name LEAF_NAME = new X500Name("CN=leaf, O=Example, C=US");
	/** Self-signed CA, serial 1. */
	static final X509 CA;
	/** Leaf issued by CA, serial 2. */
	static final X509 LEAF;

	static {
		try {
			// The CA keys are kept in JDK form as well, so JDK code can verify what this CA signs.
			JDK_CA_KEYS = jdkKeyPair();
			CA_KEYS = toKeyPair(JDK_CA_KEYS);
			LEAF_KEYS = toKeyPair(jdkKeyPair());
			// The certificate is self-signed: subject and issuer are both CA_NAME, and it is
			// signed with its own private key.
			CA = new X509(CA_NAME, CA_KEYS.getPublic(), CA_NAME, CA_KEYS.getPrivate(),
						  BigInteger.ONE, 30);
			CA.addExtension(new BasicConstraintsExtension(true, true));
			// The KeyUsage bits are 5 keyCertSign and 6 cRLSign.
			CA.addExtension(new KeyUsageExtension(new int[] {5, 6}, true));
			CA.addExtension(new SubjectKeyIDExtension(keyID(CA_KEYS.getPublic())));
			LEAF = issue(LEAF_NAME, LEAF_KEYS.getPublic(), BigInteger.valueOf(2));
			LEAF.addExtension(new BasicConstraintsExtension(false));
			// The KeyUsage bits are 0 digitalSignature and 2 keyEncipherment.
			LEAF.addExtension(new KeyUsageExtension(new int[] {0, 2}, false));
			LEAF.addExtension(new SubjectKeyIDExtension(keyID(LEAF_KEYS.getPublic())));
			// The authority key ID equals the CA's subject key ID, which links the leaf to the CA.
			LEAF.addExtension(new AuthorityKeyIDExtension(keyID(CA_KEYS.getPublic())));
			LEAF.addExtension(new SubjectAltNameExtension
							  (new GeneralName(GeneralName.Type.DNS_NAME, "leaf.example.com")));
		} catch (Exception e) {
			// A failure here fails class initialization, and every later use of CertFixture then
			// fails too.
			throw new ExceptionInInitializerError(e);
		}
	}

	private CertFixture() { }

	static java.security.KeyPair jdkKeyPair() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		// 512-bit keys keep key generation fast for tests.
		g.initialize(512);
		return g.generateKeyPair();
	}

	static KeyPair toKeyPair(java.security.KeyPair kp) throws Exception {
		// The JDK encodes the public key as SubjectPublicKeyInfo and the private key as PKCS#8,
		// and both are read back as library keys.
		return new KeyPair(CryptoUtils.inputSPKI(kp.getPublic().getEncoded()),
						   CryptoUtils.inputPrivateKey(new UnsyncByteArrayInputStream
													   (kp.getPrivate().getEncoded())));
	}

	static byte[] keyID(PublicKey key) {
		return CryptoUtils.generateKeyID(key);
	}

	/** A certificate for key issued by CA (no extensions). */
	static X509 issue(X500Name subject, PublicKey key, BigInteger serial) throws Exception {
		return new X509(subject, key, CA_NAME, CA_KEYS.getPrivate(), serial, 30);
	}

	/** A fresh parsed copy, so tests may set issuer certificates and CRLs on it. */
	static X509 copy(X509 cert) throws Exception {
		return new X509(cert.getEncoded());
	}

	static X509 cert(String resource) throws Exception {
		return new X509(resource(resource));
	}

	static byte[] resource(String name) throws Exception {
		// The resource is looked up from the classpath root. A missing file gives null and fails
		// at the read below.
		InputStream in = CertFixture.class.getResourceAsStream("/cert/" + name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[2048];
		// The loop ends at -1. It cannot get 0, because buf is never empty.
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	static java.security.cert.CertificateFactory jdkFactory() throws Exception {
		return java.security.cert.CertificateFactory.getInstance("X.509");
	}
}
