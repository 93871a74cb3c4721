/*
 * Exercises our SSLSocket and SSLServerSocket against the JDK's TLS over loopback, in both roles,
 * under SSL 3.0 and TLS 1.0. Each test opens a listening socket on a free port and runs the other
 * side as a Callable on a daemon thread through start. It drives its own side on the test thread,
 * then waits up to 20 seconds for the peer's result string. jdkServer and jdkClient pin the JDK
 * side to one protocol and one suite, and SSLFixture.params and serverParams pin ours, so a
 * passing handshake proves that exact suite. Rule tests check the exception type or alert name
 * each side sees.
 */
package com.ixvetro.SSL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvetro.cert.CertificateTrustPolicy;
import com.ixvetro.cert.TrustedCAPolicy;
import com.ixvetro.utils.Utils;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The SSL engine and its rules against an independent peer: the JDK's own TLS in the
 * same JVM (SSLFixture turns its SSL 3.0, TLS 1.0 and old suites back on).
 */
public class SSLJdkTest {

    /**
     * Runs the callable on a daemon thread so a peer stuck in accept or read cannot keep the JVM
     * alive. get on the returned task rethrows the peer's exception wrapped in ExecutionException
     * and enforces the timeout.
     */
    private static <T> FutureTask<T> start(Callable<T> c) {
        FutureTask<T> f = new FutureTask<T>(c);
        Thread t = new Thread(f);
        t.setDaemon(true);
        t.start();
        return f;
    }

    private static String read(Socket s, int n) throws Exception {
        byte[] b = new byte[n];
        // readFully blocks until exactly n bytes arrive and throws EOFException if the stream ends
        // first, so a short reply fails the test.
        new DataInputStream(s.getInputStream()).readFully(b);
        return new String(b, "ASCII");
    }

    private static void write(Socket s, String text) throws Exception {
        s.getOutputStream().write(text.getBytes("ASCII"));
    }

    private static javax.net.ssl.SSLServerSocket jdkServer(boolean tls, String suite)
        throws Exception {
        // Port 0 takes a free port, which callers read back through getLocalPort.
        javax.net.ssl.SSLServerSocket ss = (javax.net.ssl.SSLServerSocket)
            SSLFixture.JDK_SERVER.getServerSocketFactory().createServerSocket(0);
        // SSLv2Hello lets this server accept a ClientHello in SSL 2 format alongside the single
        // record protocol.
        ss.setEnabledProtocols(new String[] {tls ? "TLSv1" : "SSLv3", "SSLv2Hello"});
        ss.setEnabledCipherSuites(new String[] {suite});
        return ss;
    }

    private static javax.net.ssl.SSLSocket jdkClient(ServerSocket ss, boolean tls, String suite)
        throws Exception {
        javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket)SSLFixture.JDK_CLIENT
            .getSocketFactory().createSocket("localhost", ss.getLocalPort());
        // One protocol and one suite, so the handshake either agrees on exactly these or fails.
        s.setEnabledProtocols(new String[] {tls ? "TLSv1" : "SSLv3"});
        s.setEnabledCipherSuites(new String[] {suite});
        return s;
    }

    /** Our server with the SERVER certificate, offering one suite. */
    private static SSLParams serverParams(boolean tls, short suite) {
        SSLParams p = SSLFixture.params(tls, suite);
        p.setServerCert(SSLFixture.SERVER);
        // Both the client and server suite lists hold only this suite, so our server can choose
        // nothing else.
        p.setServerCipherSuites(new short[] {suite});
        return p;
    }

    /**
     * Our client, JDK server; the certificate is checked by fingerprint through the
     * params' verifier, or by the trust policy given; data both ways, close() sends close_notify.
     */
    private static void client(boolean tls, short suite, String jdkSuite,
                               CertificateTrustPolicy policy) throws Exception {
        final javax.net.ssl.SSLServerSocket ss = jdkServer(tls, jdkSuite);
        FutureTask<String> peer = start(new Callable<String>() {
            public String call() throws Exception {
                Socket s = ss.accept();
                String got = read(s, 4);
                write(s, "pong");
                // Our close sends close_notify, which the JDK reports as end of stream: read
                // returns -1 and got becomes "ping-1".
                got += s.getInputStream().read();
                s.close();
                return got;
            }
        });
        SSLParams p = SSLFixture.params(tls, suite);
        p.setCertificateTrustPolicy(policy);
        // The constructor runs the handshake, so certificate checks by fingerprint or by policy
        // happen here.
        SSLSocket c = new SSLSocket("localhost", ss.getLocalPort(), p, true);
        write(c, "ping");
        assertEquals("pong", read(c, 4));
        c.close();
        assertEquals("ping-1", peer.get(20, TimeUnit.SECONDS));
        // The session params stay readable after close and hold the suite actually negotiated.
        assertEquals(suite, c.getSessionParams().getCipherSuite());
        ss.close();
    }

    @Test(timeout = 60000)
    public void clientRSA() throws Exception {
        client(true, SSLParams.TLS_RSA_WITH_AES_128_CBC_SHA, "TLS_RSA_WITH_AES_128_CBC_SHA", null);
        // The false flag makes both sides speak SSL 3.0.
        client(false, SSLParams.SSL_RSA_WITH_RC4_128_SHA, "SSL_RSA_WITH_RC4_128_SHA", null);
    }

    @Test(timeout = 60000)
    public void clientDHE() throws Exception {
        TrustedCAPolicy policy = new TrustedCAPolicy();
        // Trusting the self-signed SERVER certificate as a CA lets the policy accept the JDK
        // server's chain.
        policy.addTrustedCA(SSLFixture.SERVER.getBottomCert());
        client(true, SSLParams.TLS_DHE_RSA_WITH_AES_128_CBC_SHA, "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
               policy);
        client(false, SSLParams.SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA,
               "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", policy);
    }

    @Test(timeout = 60000)
    public void clientExportTemporaryRSAKey() throws Exception {
        client(true, SSLParams.SSL_RSA_EXPORT_WITH_RC4_40_MD5, "SSL_RSA_EXPORT_WITH_RC4_40_MD5",
               null);
        // The JDK spells this suite DES40 where our constant says DES_40.
        client(false, SSLParams.SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA,
               "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA", null);
    }

    /** Our server, JDK client (its hello in the SSL 2 format if v2Hello). */
    private static void server(final boolean tls, short suite, final String jdkSuite,
                               final boolean v2Hello) throws Exception {
        final SSLServerSocket ss = new SSLServerSocket(0, serverParams(tls, suite));
        FutureTask<String> peer = start(new Callable<String>() {
            public String call() throws Exception {
                // The JDK socket exists but has not handshaken yet, so protocols set before the
                // first write still apply.
                javax.net.ssl.SSLSocket s = jdkClient(ss, tls, jdkSuite);
                if (v2Hello)
                    s.setEnabledProtocols(new String[] {tls ? "TLSv1" : "SSLv3", "SSLv2Hello"});
                write(s, "ping");
                // The JDK's session protocol shows which version our server agreed to.
                String got = read(s, 4) + " " + s.getSession().getProtocol();
                s.close();
                return got;
            }
        });
        Socket s = ss.accept();
        assertEquals("ping", read(s, 4));
        write(s, "pong");
        assertEquals("pong " + (tls ? "TLSv1" : "SSLv3"), peer.get(20, TimeUnit.SECONDS));
        // The JDK client's close reaches us as end of stream.
        assertEquals(-1, s.getInputStream().read());
        s.close();
        ss.close();
    }

    @Test(timeout = 60000)
    public void serverRSAAndDHE() throws Exception {
        server(true, SSLParams.TLS_RSA_WITH_AES_256_CBC_SHA, "TLS_RSA_WITH_AES_256_CBC_SHA", false);
        // The middle case runs SSL 3.0 with the SSL 2 format hello.
        server(false, SSLParams.SSL_RSA_WITH_3DES_EDE_CBC_SHA, "SSL_RSA_WITH_3DES_EDE_CBC_SHA", true);
        server(true, SSLParams.TLS_DHE_RSA_WITH_AES_128_CBC_SHA, "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
               false);
    }

    /** Client side: the second connection resumes the first session. */
    @Test(timeout = 60000)
    public void clientResumesSession() throws Exception {
        final javax.net.ssl.SSLServerSocket ss = jdkServer(true, "TLS_RSA_WITH_AES_128_CBC_SHA");
        FutureTask<String> peer = start(new Callable<String>() {
            public String call() throws Exception {
                String ids = "";
                // Each pass appends the session ID in hex and a space; the read waits for our side
                // to close before the next accept.
                for (int i = 0; i < 2; i++) {
                    javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket)ss.accept();
                    write(s, "x");
                    ids += Utils.toHexString(s.getSession().getId()) + " ";
                    s.getInputStream().read();
                    s.close();
                }
                return ids;
            }
        });
        SSLParams p = SSLFixture.params(true, SSLParams.TLS_RSA_WITH_AES_128_CBC_SHA);
        // One params object serves both connections, so the second one can offer the session of
        // the first.
        p.setResumableSessions(true);
        SessionID[] ids = new SessionID[2];
        for (int i = 0; i < 2; i++) {
            SSLSocket c = new SSLSocket("localhost", ss.getLocalPort(), p, true);
            assertEquals("x", read(c, 1));
            ids[i] = c.getSessionParams().getSessionID();
            c.close();
        }
        String jdk = peer.get(20, TimeUnit.SECONDS);
        // A 32-byte ID shows the first connection received a full session ID rather than an empty
        // one.
        assertEquals(32, ids[0].getID().length);
        assertEquals(ids[0], ids[1]);
        // Both hex IDs have the same length, so equal halves mean the JDK saw the same ID twice; a
        // 32-byte ID gives 64 hex digits plus a space, 65 characters per half.
        assertEquals(jdk.substring(0, jdk.length() / 2), jdk.substring(jdk.length() / 2));
        ss.close();
    }

    /** Server side: the JDK client's second connection resumes the first session. */
    @Test(timeout = 60000)
    public void serverResumesSession() throws Exception {
        SSLParams p = serverParams(false, SSLParams.SSL_RSA_WITH_RC4_128_MD5);
        p.setResumableSessions(true);
        final SSLServerSocket ss = new SSLServerSocket(0, p);
        FutureTask<String> peer = start(new Callable<String>() {
            public String call() throws Exception {
                String ids = "";
                for (int i = 0; i < 2; i++) {
                    javax.net.ssl.SSLSocket s = jdkClient(ss, false, "SSL_RSA_WITH_RC4_128_MD5");
                    write(s, "x");
                    ids += Utils.toHexString(s.getSession().getId()) + " ";
                    s.close();
                }
                return ids;
            }
        });
        SessionID[] ids = new SessionID[2];
        for (int i = 0; i < 2; i++) {
            Socket s = ss.accept();
            assertEquals("x", read(s, 1));
            // The accepted socket is our SSLSocket, whose session params carry the session ID.
            ids[i] = ((SSLSocket)s).getSessionParams().getSessionID();
            s.close();
        }
        String jdk = peer.get(20, TimeUnit.SECONDS);
        assertEquals(ids[0], ids[1]);
        assertEquals(jdk.substring(0, jdk.length() / 2), jdk.substring(jdk.length() / 2));
        ss.close();
    }

    /** Our client against a JDK server that needs a client certificate. */
    private static void clientAuth(boolean tls, SSLCertificate cert) throws Exception {
        final javax.net.ssl.SSLServerSocket ss = jdkServer(tls, "SSL_RSA_WITH_3DES_EDE_CBC_SHA");
        // The JDK server aborts the handshake when the client sends no certificate.
        ss.setNeedClientAuth(true);
        FutureTask<String> peer = start(new Callable<String>() {
            public String call() throws Exception {
                javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket)ss.accept();
                try {
                    write(s, "x");
                    // getName gives the RFC 2253 form with no space after commas, hence the
                    // expected string below.
                    return s.getSession().getPeerPrincipal().getName();
                } finally {
                    s.close();
                }
            }
        });
        SSLParams p = SSLFixture.params(tls, SSLParams.SSL_RSA_WITH_3DES_EDE_CBC_SHA);
        if (cert != null)
            p.setClientCert(cert);
        try {
            SSLSocket c = new SSLSocket("localhost", ss.getLocalPort(), p, true);
            assertEquals("x", read(c, 1));
            c.close();
            assertEquals("CN=client,O=Example", peer.get(20, TimeUnit.SECONDS));
        } finally {
            ss.close();
        }
    }

    @Test(timeout = 60000)
    public void clientAuthentication() throws Exception {
        clientAuth(true, SSLFixture.CLIENT);
        clientAuth(false, SSLFixture.CLIENT);
    }

    @Test(timeout = 60000)
    public void clientWithoutCertificateRefused() throws Exception {
        for (int i = 0; i < 2; i++) {
            try {
                // i == 0 runs TLS 1.0 and i == 1 runs SSL 3.0; with no client certificate,
                // clientAuth throws before fail.
                clientAuth(i == 0, null);
                fail();
            } catch (ClientAuthenticationException e) {
                // The JDK's certificate request lists the two certificates in its trust store,
                // SERVER and CLIENT, and the exception carries their names.
                assertEquals(2, e.getRootCAsNames().length);
            }
        }
    }

    /** Our server requiring a certificate from the JDK client. */
    @Test(timeout = 60000)
    public void serverSeesClientCertificate() throws Exception {
        for (int i = 0; i < 2; i++) {
            final boolean tls = i == 0;
            SSLParams p = serverParams(tls, SSLParams.SSL_RSA_WITH_RC4_128_SHA);
            // The JDK client then sends the CLIENT certificate from the key manager of JDK_CLIENT.
            p.setRequireClientCert(true);
            final SSLServerSocket ss = new SSLServerSocket(0, p);
            FutureTask<String> peer = start(new Callable<String>() {
                public String call() throws Exception {
                    javax.net.ssl.SSLSocket s = jdkClient(ss, tls, "SSL_RSA_WITH_RC4_128_SHA");
                    write(s, "x");
                    s.close();
                    return "";
                }
            });
            SSLSocket s = (SSLSocket)ss.accept();
            assertEquals("x", read(s, 1));
            // Compares the leaf of the chain our server received with the fixture's CLIENT
            // certificate.
            assertEquals(SSLFixture.CLIENT.getBottomCert(),
                         s.getSessionParams().getPeerCert().getBottomCert());
            peer.get(20, TimeUnit.SECONDS);
            s.close();
            ss.close();
        }
    }

    /** The JDK server renegotiates (HelloRequest) and writes at once to our client. */
    @Test(timeout = 60000)
    public void renegotiationByServer() throws Exception {
        for (int i = 0; i < 2; i++) {
            final javax.net.ssl.SSLServerSocket ss = jdkServer(i == 0, "SSL_RSA_WITH_RC4_128_MD5");
            FutureTask<String> peer = start(new Callable<String>() {
                public String call() throws Exception {
                    javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket)ss.accept();
                    String got = read(s, 4);
                    // startHandshake on an established JDK server socket sends HelloRequest, and
                    // the pong written right after must reach our client through the new
                    // handshake.
                    s.startHandshake();
                    write(s, "pong");
                    got += read(s, 4);
                    s.close();
                    return got;
                }
            });
            SSLSocket c = new SSLSocket("localhost", ss.getLocalPort(),
                                        SSLFixture.params(i == 0, SSLParams.SSL_RSA_WITH_RC4_128_MD5),
                                        true);
            write(c, "ping");
            assertEquals("pong", read(c, 4));
            write(c, "more");
            // The JDK received ping before the renegotiation and more after it.
            assertEquals("pingmore", peer.get(20, TimeUnit.SECONDS));
            c.close();
            ss.close();
        }
    }

    /**
     * Server side: the JDK client renegotiates (a new ClientHello on the live connection)
     * and writes at once, before the new handshake ends. It renegotiates only while the
     * TLS_EMPTY_RENEGOTIATION_INFO_SCSV pseudo-suite is enabled. With resumable sessions (SSL
     * 3.0 here) it resumes the current session.
     */
    @Test(timeout = 60000)
    public void renegotiationByClient() throws Exception {
        for (int i = 0; i < 2; i++) {
            SSLParams p = serverParams(i == 0, SSLParams.SSL_RSA_WITH_RC4_128_SHA);
            // Resumable sessions are on only in the second pass, which runs SSL 3.0.
            p.setResumableSessions(i == 1);
            final SSLServerSocket ss = new SSLServerSocket(0, p);
            final boolean tls = i == 0;
            FutureTask<String> peer = start(new Callable<String>() {
                public String call() throws Exception {
                    javax.net.ssl.SSLSocket s = jdkClient(ss, tls, "SSL_RSA_WITH_RC4_128_SHA");
                    s.setEnabledCipherSuites(new String[] {"SSL_RSA_WITH_RC4_128_SHA",
                                                           "TLS_EMPTY_RENEGOTIATION_INFO_SCSV"});
                    write(s, "ping");
                    String got = read(s, 4);
                    // The write right after startHandshake goes out while the new handshake is
                    // still running, so our server's read below must return more while it handles
                    // that handshake.
                    s.startHandshake();
                    write(s, "more");
                    got += read(s, 4);
                    s.close();
                    return got;
                }
            });
            Socket s = ss.accept();
            assertEquals("ping", read(s, 4));
            write(s, "pong");
            assertEquals("more", read(s, 4));
            write(s, "done");
            assertEquals("pongdone", peer.get(20, TimeUnit.SECONDS));
            s.close();
            ss.close();
        }
    }

    /**
     * Rule: a peer offering only suites the params refuse gets a handshake_failure alert; the
     * default suites hold no null-cipher one (server) and no anonymous one (client).
     */
    @Test(timeout = 60000)
    public void noCommonSuiteHandshakeFailure() throws Exception {
        SSLParams defaults = new SSLParams();
        defaults.setServerCert(SSLFixture.SERVER);
        // The first server offers only AES while its JDK client offers only DES. The second runs
        // default params against a client offering only a null cipher.
        SSLParams[] servers = { serverParams(true, SSLParams.TLS_RSA_WITH_AES_128_CBC_SHA), defaults };
        String[] clientSuites = { "SSL_RSA_WITH_DES_CBC_SHA", "SSL_RSA_WITH_NULL_SHA" };
        for (int i = 0; i < 2; i++) {
            final SSLServerSocket ss = new SSLServerSocket(0, servers[i]);
            final String suite = clientSuites[i];
            FutureTask<String> peer = start(() -> {
                try {
                    jdkClient(ss, true, suite).startHandshake();
                    return "handshake done";
                } catch (javax.net.ssl.SSLException e) {
                    return e.getMessage();
                }
            });
            try {
                // accept runs our server's handshake and throws when no suite is shared.
                ss.accept();
                fail();
            } catch (SSLException e) {
                // expected
            }
            // The JDK names the alert our server sent in its exception message.
            assertTrue(peer.get(20, TimeUnit.SECONDS).indexOf("handshake_failure") >= 0);
            ss.close();
        }
        final javax.net.ssl.SSLServerSocket jss = jdkServer(false, "SSL_DH_anon_WITH_3DES_EDE_CBC_SHA");
        // The JDK side only needs to accept and read; its result is never checked.
        start(() -> jss.accept().getInputStream().read());
        try {
            // Default params against an anonymous-only server: our client refuses, and the
            // exception carries HANDSHAKE_FAILURE.
            new SSLSocket("localhost", jss.getLocalPort(), new SSLParams(), true);
            fail();
        } catch (SSLException e) {
            assertEquals(Alert.Error.HANDSHAKE_FAILURE, e.getError());
        }
        jss.close();
    }

    /** Relays localhost:port, changing the last byte of each application data record sent back. */
    private static int tamperingRelay(final int port) throws Exception {
        final ServerSocket rs = new ServerSocket(0);
        start(() -> {
            // a is our client's connection, and b is the connection to the real server at port.
            final Socket a = rs.accept(), b = new Socket("localhost", port);
            start(() -> {
                byte[] buf = new byte[4096];
                // Client-to-server bytes pass unchanged until read returns -1 or throws.
                for (int n; (n = a.getInputStream().read(buf)) > 0; )
                    b.getOutputStream().write(buf, 0, n);
                return null;
            });
            DataInputStream in = new DataInputStream(b.getInputStream());
            OutputStream out = a.getOutputStream();
            for (byte[] h = new byte[5]; ; ) {
                // readFully throws once either side closes, which is the only way this loop ends.
                in.readFully(h);
                // The header is type, two version bytes and a big-endian body length; length bytes
                // 0x01 and 0x20 give 256 + 32 = 288 body bytes.
                byte[] body = new byte[((h[3] & 0xff) << 8) | (h[4] & 0xff)];
                in.readFully(body);
                // Type 23 is application data. Under RC4 the last ciphertext byte maps to the last
                // MAC byte, so flipping its lowest bit makes only data records fail verification.
                if (h[0] == 23)
                    body[body.length - 1] ^= 1;
                out.write(h);
                out.write(body);
            }
        });
        return rs.getLocalPort();
    }

    /** Rule: a record with a changed MAC ends the connection with bad_record_mac. */
    @Test(timeout = 60000)
    public void changedMACEndsConnection() throws Exception {
        final javax.net.ssl.SSLServerSocket ss = jdkServer(true, "SSL_RSA_WITH_RC4_128_MD5");
        // The JDK server writes pong and then waits; the alert our client sends shows up as the
        // exception message of its read.
        FutureTask<String> peer = start(() -> {
            Socket s = ss.accept();
            write(s, "pong");
            try {
                return "read " + s.getInputStream().read();
            } catch (javax.net.ssl.SSLException e) {
                return e.getMessage();
            }
        });
        SSLSocket c = new SSLSocket("localhost", tamperingRelay(ss.getLocalPort()),
                                    SSLFixture.params(true, SSLParams.SSL_RSA_WITH_RC4_128_MD5), true);
        try {
            // The first data record arrives altered, so the first read fails.
            c.getInputStream().read();
            fail();
        } catch (BadMACException e) {
            // expected
        }
        assertTrue(peer.get(20, TimeUnit.SECONDS).indexOf("bad_record_mac") >= 0);
        ss.close();
    }

    /** Rule: a server certificate that fails verification, or none, is refused. */
    @Test(timeout = 60000)
    public void unverifiedServerCertificateRefused() throws Exception {
        final javax.net.ssl.SSLServerSocket ss = jdkServer(false, "SSL_RSA_WITH_RC4_128_MD5");
        FutureTask<String> peer = start(() -> {
            try {
                ((javax.net.ssl.SSLSocket)ss.accept()).startHandshake();
                return "handshake done";
            } catch (javax.net.ssl.SSLException e) {
                return e.getMessage();
            }
        });
        SSLParams p = SSLFixture.params(false, SSLParams.SSL_RSA_WITH_RC4_128_MD5);
        // Only CLIENT's fingerprint is accepted, so the JDK server's SERVER certificate fails
        // verification.
        p.setRootCAFingerprints(new byte[][] {SSLFixture.CLIENT.getBottomCert().getFingerprint()});
        try {
            new SSLSocket("localhost", ss.getLocalPort(), p, true);
            fail();
        } catch (SSLException e) {
            // expected
        }
        // Our client sends bad_certificate, which the JDK names in its handshake exception.
        assertTrue(peer.get(20, TimeUnit.SECONDS).indexOf("bad_certificate") >= 0);
        ss.close();
        // a chain of no certificates is not a verified one
        assertEquals(SSLCertificateVerifier.BAD, new SSLCertificateVerifier(false).verifyCertificate(new SSLCertificate()));
        assertEquals(SSLCertificateVerifier.BAD, new SSLCertificateVerifier(true).verifyCertificate(new SSLCertificate()));
    }
}
