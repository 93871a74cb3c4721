package com.ixvetro.SSL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The SSL jobs against an independent peer: the JDK's own TLS in the same JVM (SSLFixture turns
 * its SSL 3.0, TLS 1.0 and old suites back on).
 */
public class SSLJdkTest {

    private static <T> FutureTask<T> start(Callable<T> c) {
        FutureTask<T> f = new FutureTask<T>(c);
        Thread t = new Thread(f);
        t.setDaemon(true);
        t.start();
        return f;
    }

    private static String read(InputStream in, int n) throws Exception {
        byte[] b = new byte[n];
        new DataInputStream(in).readFully(b);
        return new String(b, "ASCII");
    }

    private static javax.net.ssl.SSLServerSocket jdkServer(boolean tls, String suite)
        throws Exception {
        javax.net.ssl.SSLServerSocket ss = (javax.net.ssl.SSLServerSocket)
            SSLFixture.JDK_SERVER.getServerSocketFactory().createServerSocket(0);
        ss.setEnabledProtocols(new String[] {tls ? "TLSv1" : "SSLv3", "SSLv2Hello"});
        ss.setEnabledCipherSuites(new String[] {suite});
        return ss;
    }

    /** Job 21: our client, JDK server; returns after checking data both ways and close_notify. */
    private static void client(boolean tls, short suite, String jdkSuite) throws Exception {
        final javax.net.ssl.SSLServerSocket ss = jdkServer(tls, jdkSuite);
        FutureTask<String> peer = start(new Callable<String>() {
            public String call() throws Exception {
                Socket s = ss.accept();
                String got = read(s.getInputStream(), 4);
                s.getOutputStream().write("pong".getBytes("ASCII"));
                int end = s.getInputStream().read();
                s.close();
                return got + end;
            }
        });
        SSLSocket c = new SSLSocket("localhost", ss.getLocalPort(), SSLFixture.params(tls, suite),
                                    true);
        c.getOutputStream().write("ping".getBytes("ASCII"));
        assertEquals("pong", read(c.getInputStream(), 4));
        c.close();
        assertEquals("ping-1", peer.get(20, TimeUnit.SECONDS));
        assertEquals(suite, c.getSessionParams().getCipherSuite());
        ss.close();
    }

    @Test(timeout = 60000)
    public void clientRSA() throws Exception {
        client(true, SSLParams.TLS_RSA_WITH_AES_128_CBC_SHA, "TLS_RSA_WITH_AES_128_CBC_SHA");
        client(false, SSLParams.SSL_RSA_WITH_RC4_128_SHA, "SSL_RSA_WITH_RC4_128_SHA");
    }

    @Test(timeout = 60000)
    public void clientDHE() throws Exception {
        client(true, SSLParams.TLS_DHE_RSA_WITH_AES_128_CBC_SHA, "TLS_DHE_RSA_WITH_AES_128_CBC_SHA");
        client(false, SSLParams.SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA,
               "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA");
    }

    @Test(timeout = 60000)
    public void clientExportTemporaryRSAKey() throws Exception {
        client(true, SSLParams.SSL_RSA_EXPORT_WITH_RC4_40_MD5, "SSL_RSA_EXPORT_WITH_RC4_40_MD5");
        client(false, SSLParams.SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA,
               "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA");
    }

    /** Job 22: our server, JDK client. */
    private static void server(final boolean tls, short suite, final String jdkSuite)
        throws Exception {
        SSLParams p = SSLFixture.params(tls, suite);
        p.setServerCert(SSLFixture.SERVER);
        p.setServerCipherSuites(new short[] {suite});
        final SSLServerSocket ss = new SSLServerSocket(0, p);
        FutureTask<String> peer = start(new Callable<String>() {
            public String call() throws Exception {
                javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket)
                    SSLFixture.JDK_CLIENT.getSocketFactory().createSocket("localhost",
                                                                          ss.getLocalPort());
                s.setEnabledProtocols(new String[] {tls ? "TLSv1" : "SSLv3"});
                s.setEnabledCipherSuites(new String[] {jdkSuite});
                s.getOutputStream().write("ping".getBytes("ASCII"));
                String got = read(s.getInputStream(), 4);
                String v = s.getSession().getProtocol();
                s.close();
                return got + " " + v;
            }
        });
        Socket s = ss.accept();
        assertEquals("ping", read(s.getInputStream(), 4));
        s.getOutputStream().write("pong".getBytes("ASCII"));
        assertEquals("pong " + (tls ? "TLSv1" : "SSLv3"), peer.get(20, TimeUnit.SECONDS));
        assertEquals(-1, s.getInputStream().read());
        s.close();
        ss.close();
    }

    @Test(timeout = 60000)
    public void serverRSA() throws Exception {
        server(true, SSLParams.TLS_RSA_WITH_AES_256_CBC_SHA, "TLS_RSA_WITH_AES_256_CBC_SHA");
        server(false, SSLParams.SSL_RSA_WITH_3DES_EDE_CBC_SHA, "SSL_RSA_WITH_3DES_EDE_CBC_SHA");
    }

    /** Job 23, client side: the second connection resumes the first session. */
    @Test(timeout = 60000)
    public void clientResumesSession() throws Exception {
        final javax.net.ssl.SSLServerSocket ss = jdkServer(true, "TLS_RSA_WITH_AES_128_CBC_SHA");
        FutureTask<String> peer = start(new Callable<String>() {
            public String call() throws Exception {
                String ids = "";
                for (int i = 0; i < 2; i++) {
                    javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket)ss.accept();
                    s.getOutputStream().write('x');
                    ids += com.ixvetro.utils.Utils.toHexString(s.getSession().getId()) + " ";
                    s.getInputStream().read();
                    s.close();
                }
                return ids;
            }
        });
        SSLParams p = SSLFixture.params(true, SSLParams.TLS_RSA_WITH_AES_128_CBC_SHA);
        p.setResumableSessions(true);
        SessionID[] ids = new SessionID[2];
        for (int i = 0; i < 2; i++) {
            SSLSocket c = new SSLSocket("localhost", ss.getLocalPort(), p, true);
            assertEquals('x', c.getInputStream().read());
            ids[i] = c.getSessionParams().getSessionID();
            c.close();
        }
        String jdk = peer.get(20, TimeUnit.SECONDS);
        assertEquals(32, ids[0].getID().length);
        assertEquals(ids[0], ids[1]);
        assertEquals(jdk.substring(0, jdk.length() / 2), jdk.substring(jdk.length() / 2));
        ss.close();
    }

    /** Job 23, server side: the JDK client's second connection resumes the first session. */
    @Test(timeout = 60000)
    public void serverResumesSession() throws Exception {
        SSLParams p = SSLFixture.params(false, SSLParams.SSL_RSA_WITH_RC4_128_MD5);
        p.setServerCert(SSLFixture.SERVER);
        p.setResumableSessions(true);
        final SSLServerSocket ss = new SSLServerSocket(0, p);
        FutureTask<String> peer = start(new Callable<String>() {
            public String call() throws Exception {
                String ids = "";
                for (int i = 0; i < 2; i++) {
                    javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket)
                        SSLFixture.JDK_CLIENT.getSocketFactory().createSocket("localhost",
                                                                              ss.getLocalPort());
                    s.setEnabledProtocols(new String[] {"SSLv3"});
                    s.setEnabledCipherSuites(new String[] {"SSL_RSA_WITH_RC4_128_MD5"});
                    s.getOutputStream().write('x');
                    ids += com.ixvetro.utils.Utils.toHexString(s.getSession().getId()) + " ";
                    s.close();
                }
                return ids;
            }
        });
        SessionID[] ids = new SessionID[2];
        for (int i = 0; i < 2; i++) {
            Socket s = ss.accept();
            assertEquals('x', s.getInputStream().read());
            ids[i] = ((SSLSocket)s).getSessionParams().getSessionID();
            s.close();
        }
        String jdk = peer.get(20, TimeUnit.SECONDS);
        assertEquals(ids[0], ids[1]);
        assertEquals(jdk.substring(0, jdk.length() / 2), jdk.substring(jdk.length() / 2));
        ss.close();
    }

    /** Job 24, our client against a JDK server that needs a client certificate. */
    private static void clientAuth(boolean tls, SSLCertificate cert) throws Exception {
        final javax.net.ssl.SSLServerSocket ss = jdkServer(tls, "SSL_RSA_WITH_3DES_EDE_CBC_SHA");
        ss.setNeedClientAuth(true);
        FutureTask<String> peer = start(new Callable<String>() {
            public String call() throws Exception {
                javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket)ss.accept();
                try {
                    s.getOutputStream().write('x');
                    return ((java.security.cert.X509Certificate)s.getSession()
                            .getPeerCertificates()[0]).getSubjectX500Principal().getName();
                } finally {
                    s.close();
                }
            }
        });
        SSLParams p = SSLFixture.params(tls, SSLParams.SSL_RSA_WITH_3DES_EDE_CBC_SHA);
        if (cert != null)
            p.setClientCert(cert);
        SSLSocket c = new SSLSocket("localhost", ss.getLocalPort(), p, true);
        assertEquals('x', c.getInputStream().read());
        c.close();
        assertEquals("CN=client,O=Example", peer.get(20, TimeUnit.SECONDS));
        ss.close();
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
                clientAuth(i == 0, null);
                fail();
            } catch (ClientAuthenticationException e) {
                // expected
            } catch (SSLException e) {
                throw new AssertionError("tls " + (i == 0) + ": " + e);
            }
        }
    }
}
