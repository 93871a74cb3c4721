package com.ixvetro.SSL;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.Test;

/**
 * Jobs 21 and 22 in their simplest form: this library's client talks to its own SSLServerSocket
 * on localhost with an RSA key and a self-signed certificate (SSLFixture).
 */
public class SSLConnectionTest {

    /** Runs one connection: data goes both ways over the given version and suite. */
    private static void exchange(final boolean tls, final short suite) throws Exception {
        SSLParams sp = SSLFixture.params(tls, suite);
        sp.setServerCert(SSLFixture.SERVER);
        final SSLServerSocket server = new SSLServerSocket(0, sp);
        final String[] got = new String[1];
        final Exception[] failed = new Exception[1];
        Thread t = new Thread() {
            public void run() {
                try {
                    Socket s = server.accept();
                    InputStream in = s.getInputStream();
                    byte[] b = new byte[5];
                    int n = 0;
                    while (n < 5)
                        n += in.read(b, n, 5 - n);
                    got[0] = new String(b, "ASCII");
                    s.getOutputStream().write("world!".getBytes("ASCII"));
                    s.close();
                } catch (Exception e) {
                    failed[0] = e;
                }
            }
        };
        t.start();
        SSLSocket c = new SSLSocket("localhost", server.getLocalPort(),
                                    SSLFixture.params(tls, suite), true);
        OutputStream out = c.getOutputStream();
        out.write("hello".getBytes("ASCII"));
        InputStream in = c.getInputStream();
        StringBuffer sb = new StringBuffer();
        int ch;
        while ((ch = in.read()) != -1)
            sb.append((char)ch);
        c.close();
        t.join(10000);
        server.close();
        if (failed[0] != null)
            throw failed[0];
        assertEquals("hello", got[0]);
        assertEquals("world!", sb.toString());
        assertEquals(tls ? ProtocolVersion.TLS1 : ProtocolVersion.SSL3,
                     c.getSessionParams().getProtocolVersion());
    }

    @Test(timeout = 30000)
    public void tls1WithAES() throws Exception {
        exchange(true, SSLParams.TLS_RSA_WITH_AES_128_CBC_SHA);
    }

    @Test(timeout = 30000)
    public void ssl3WithRC4() throws Exception {
        exchange(false, SSLParams.SSL_RSA_WITH_RC4_128_MD5);
    }
}
