package com.ixvetro.SSL;

import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.UnsyncByteArrayInputStream;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Keys and certificates of the SSL tests: 1024-bit RSA keys made by the JDK, self-signed
 * certificates made with the project's X509 class, and a JDK SSLContext holding the same key and
 * certificate and trusting both certificates.
 */
final class SSLFixture {

    /** "CN=localhost": the server's certificate and private key */
    static final SSLCertificate SERVER;
    /** "CN=client": a client certificate and private key */
    static final SSLCertificate CLIENT;
    /** the JDK's side: the server key and certificate, trusting SERVER and CLIENT */
    static final SSLContext JDK_SERVER;
    /** the JDK's side: the client key and certificate, trusting SERVER and CLIENT */
    static final SSLContext JDK_CLIENT;

    static {
        // before javax.net.ssl is first used: SSL 3.0, TLS 1.0 and their old suites back on
        Security.setProperty("jdk.tls.disabledAlgorithms", "");
        try {
            // Two distinct key pairs, so the SERVER and CLIENT fingerprints differ and a verifier
            // holding only one of them refuses the other.
            java.security.KeyPair sk = jdkKeyPair(), ck = jdkKeyPair();
            SERVER = sslCertificate("CN=localhost, O=Example", sk);
            CLIENT = sslCertificate("CN=client, O=Example", ck);
            // SERVER and CLIENT must be assigned first, because jdkContext reads both to fill the
            // truststore.
            JDK_SERVER = jdkContext(sk, SERVER);
            JDK_CLIENT = jdkContext(ck, CLIENT);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private SSLFixture() {}

    private static java.security.KeyPair jdkKeyPair() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        return g.generateKeyPair();
    }

    private static SSLCertificate sslCertificate(String name, java.security.KeyPair jdk)
        throws Exception {
        // The JDK's encodings are carried over: the public key as SubjectPublicKeyInfo, the
        // private key as PKCS#8.
        KeyPair kp = new KeyPair(CryptoUtils.inputSPKI(jdk.getPublic().getEncoded()),
                                 CryptoUtils.inputPrivateKey(new UnsyncByteArrayInputStream
                                                             (jdk.getPrivate().getEncoded())));
        X500Name n = new X500Name(name);
        SSLCertificate c = new SSLCertificate();
        // Self-signed: subject and issuer are the same name, signed with the certificate's own
        // private key, serial 1.
        c.addCertificate(new X509(n, kp.getPublic(), n, kp.getPrivate(), BigInteger.ONE, 30));
        c.setPrivateKey(kp.getPrivate());
        return c;
    }

    static Certificate jdkCert(SSLCertificate c) throws Exception {
        return CertificateFactory.getInstance("X.509").generateCertificate
            (new ByteArrayInputStream(c.getBottomCert().getEncoded()));
    }

    private static SSLContext jdkContext(java.security.KeyPair key, SSLCertificate cert)
        throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading with null makes an empty keystore.
        ks.load(null, null);
        // The key entry password must be the one given to kmf.init below.
        ks.setKeyEntry("key", key.getPrivate(), "pw".toCharArray(),
                       new Certificate[] {jdkCert(cert)});
        ks.setCertificateEntry("server", jdkCert(SERVER));
        ks.setCertificateEntry("client", jdkCert(CLIENT));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, "pw".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        // Every certificate entry is trusted, so either side accepts both SERVER and CLIENT.
        tmf.init(ks);
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return c;
    }

    /** Params that verify a peer certificate by the fingerprints of SERVER and CLIENT. */
    static SSLParams params(boolean tls, short suite) {
        // A peer passes verification only if its bottom certificate's fingerprint is one of these
        // two.
        SSLParams p = new SSLParams();
        p.setAllowTLS1(tls);
        p.setClientCipherSuites(new short[] {suite});
        p.setRootCAFingerprints(new byte[][] {SERVER.getBottomCert().getFingerprint(),
                                              CLIENT.getBottomCert().getFingerprint()});
        return p;
    }
}
