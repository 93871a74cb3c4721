/*
 * Runs the library's HTTPS URL handler against the JDK's HttpsServer. The server runs on a free
 * localhost port and is started once per class with a key from a PKCS12 resource. Three contexts
 * serve: /hello, which records request headers and the client port; /echo, which returns the
 * request body; and /moved, which redirects to /hello. Tests open URLs with the factory's handler
 * and cover keep-alive reuse, POST, redirects, and the in-file Proxy thread. That thread either
 * answers CONNECT and relays bytes both ways or refuses with 403. Static fields share the server,
 * port and last-seen headers between server threads and tests.
 */
package com.ixvetro.https;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvetro.SSL.SSLCertificateVerifier;
import com.ixvetro.SSL.SSLParams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLStreamHandler;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The library's HTTPS handler against the JDK's HttpsServer,
 * directly and through an HTTP CONNECT proxy.
 */
public class HttpsURLConnectionTest {

	static {
		// legacy protocols and suites for the JDK peer, before javax.net.ssl is used
		Security.setProperty("jdk.tls.disabledAlgorithms", "");
	}

	private static HttpsServer server;
	private static int port;
	/**
	 * Server threads add to this list, so the handler locks on it. Tests read it after their
	 * responses are complete.
	 */
	private static final List<Integer> clientPorts = new ArrayList<Integer>();  // remote port per /hello request
	/**
	 * volatile because these are written on a server thread and read on the test thread.
	 */
	private static volatile String lastReqHeader, lastIfModifiedSince;

	@BeforeClass
	public static void startServer() throws Exception {
		char[] pw = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// The same password opens the store and the key inside it.
		ks.load(HttpsURLConnectionTest.class.getResourceAsStream("/https/server.p12"), pw);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, pw);
		final SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);

		// Port 0 lets the system choose. The real port is read once the server has started.
		server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx) {
			public void configure(HttpsParameters p) {
				// Limits the server to TLSv1 and SSLv3, accepting an SSLv2Hello, to meet a client
				// that enables TLS 1.
				p.setProtocols(new String[] {"TLSv1", "SSLv3", "SSLv2Hello"});
				// Enables every supported suite so that the client's suites find one in common.
				p.setCipherSuites(ctx.getSupportedSSLParameters().getCipherSuites());
			}
		});
		server.createContext("/hello", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				synchronized (clientPorts) {
					clientPorts.add(Integer.valueOf(ex.getRemoteAddress().getPort()));
				}
				lastReqHeader = ex.getRequestHeaders().getFirst("X-Req");
				lastIfModifiedSince = ex.getRequestHeaders().getFirst("If-Modified-Since");
				// Two values under one name. The client must report them joined as "one, two".
				ex.getResponseHeaders().add("X-Test", "one");
				ex.getResponseHeaders().add("X-Test", "two");
				send(ex, 200, "hello world".getBytes("US-ASCII"));
			}
		});
		server.createContext("/echo", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				send(ex, 200, readAll(ex.getRequestBody()));
			}
		});
		server.createContext("/moved", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				// port is read when a request arrives, by which time startServer has set it.
				ex.getResponseHeaders().add("Location", "https://localhost:" + port + "/hello");
				send(ex, 302, "see /hello".getBytes("US-ASCII"));
			}
		});
		server.start();
		port = server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		// A nonzero length makes HttpExchange send a Content-Length header. A length of 0 would
		// mean a chunked response.
		ex.sendResponseHeaders(code, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) != -1)
			bos.write(b, 0, n);
		return bos.toByteArray();
	}

	private static SSLParams clientParams() {
		SSLParams p = new SSLParams();
		p.setAllowTLS1(true);
		p.setCertVerifier(new SSLCertificateVerifier(false));  // self-signed server
		return p;
	}

	/** The handler as callers get it: from the factory, for "https". */
	private static URLStreamHandler handler(HttpsURLStreamHandlerFactory f) {
		return f.createURLStreamHandler("https");
	}

	private static HttpsURLConnection open(URLStreamHandler h, String path) throws IOException {
		// Passing the handler explicitly bypasses the JVM's default https handler, so the
		// library's connection class comes back and the cast holds.
		return (HttpsURLConnection)new URL(null, "https://localhost:" + port + path, h).openConnection();
	}

	private static String body(HttpsURLConnection c) throws IOException {
		return new String(readAll(c.getInputStream()), "US-ASCII");
	}

	@Test
	public void getTwiceOverOneKeptAliveConnection() throws Exception {
		URLStreamHandler h = handler(new HttpsURLStreamHandlerFactory(clientParams()));
		// Other tests also hit /hello on the shared server, so the count is taken relative to this
		// point.
		int before = clientPorts.size();
		for (int i = 0; i < 2; i++) {
			HttpsURLConnection c = open(h, "/hello");
			c.setRequestProperty("x-req", "r" + i);
			// The value is epoch milliseconds. The server must receive it as the RFC 1123 GMT
			// string checked below.
			c.setIfModifiedSince(784111777000L);
			assertEquals(200, c.getResponseCode());
			// The name is given in lower case, so the header lookup must ignore case.
			assertEquals("one, two", c.getHeaderField("x-test"));
			assertEquals("hello world", body(c));
			assertEquals("r" + i, lastReqHeader);
			assertEquals("Sun, 06 Nov 1994 08:49:37 GMT", lastIfModifiedSince);
		}
		assertEquals(before + 2, clientPorts.size());
		// The same client port on both requests shows that the second request reused the first
		// connection.
		assertEquals(clientPorts.get(before), clientPorts.get(before + 1));
	}

	@Test
	public void postBodyEchoed() throws Exception {
		HttpsURLConnection c = open(handler(new HttpsURLStreamHandlerFactory(clientParams())), "/echo");
		// The output stream is left open when getResponseCode is called. The echoed body must
		// still be complete.
		c.setDoOutput(true);
		c.getOutputStream().write("a=1&b=2".getBytes("US-ASCII"));
		assertEquals(200, c.getResponseCode());
		assertEquals("a=1&b=2", body(c));
	}

	@Test
	public void redirectFollowed() throws Exception {
		HttpsURLConnection c = open(handler(new HttpsURLStreamHandlerFactory(clientParams())), "/moved");
		// The 302 from /moved must be followed, so the code seen is the final 200.
		assertEquals(200, c.getResponseCode());
		assertEquals("hello world", body(c));
	}

	@Test
	public void getThroughConnectProxy() throws Exception {
		Proxy proxy = new Proxy(true);
		// The proxy host and port are given to the factory directly here.
		URLStreamHandler h = handler(new HttpsURLStreamHandlerFactory(clientParams(), "localhost", proxy.port()));
		HttpsURLConnection c = open(h, "/hello");
		assertEquals("hello world", body(c));
		assertTrue(c.usingProxy());
		assertEquals(200, c.getProxyResponseCode());
		assertEquals("test", c.getProxyHeaderField("proxy-agent"));
		// The CONNECT target is the URL's host and port, sent as HTTP/1.1.
		assertEquals("CONNECT localhost:" + port + " HTTP/1.1", proxy.requestLine);
		proxy.close();
	}

	@Test
	public void proxyFromSystemPropertiesRefusingConnectGivesIOException() throws Exception {
		Proxy proxy = new Proxy(false);
		// The factory gets no proxy here, so the proxy must come from these system properties.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(proxy.port()));
		try {
			open(handler(new HttpsURLStreamHandlerFactory(clientParams())), "/hello").getInputStream();
			fail("proxy refused CONNECT");
		} catch (IOException e) {
			// The proxy's 403 status must appear in the exception message.
			assertTrue(e.getMessage(), e.getMessage().indexOf("403") != -1);
			assertEquals("CONNECT localhost:" + port + " HTTP/1.1", proxy.requestLine);
		} finally {
			// Cleared in finally so that later tests run without a proxy.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			proxy.close();
		}
	}

	/** A minimal HTTP CONNECT proxy: answers CONNECT (or refuses it) and relays bytes. */
	static class Proxy extends Thread {
		/**
		 * Any free port, a backlog of 5, and all local addresses.
		 */
		private final ServerSocket ss = new ServerSocket(0, 5, null);
		private final boolean accept;
		volatile String requestLine;

		/**
		 * Starts accepting at once. As a daemon thread, it does not keep the JVM running.
		 */
		Proxy(boolean accept) throws IOException {
			this.accept = accept;
			setDaemon(true);
			start();
		}

		int port() {
			return ss.getLocalPort();
		}

		void close() throws IOException {
			ss.close();
		}

		/**
		 * The loop ends when close shuts the server socket and accept throws.
		 */
		public void run() {
			try {
				while (true) {
					Socket client = ss.accept();
					InputStream in = client.getInputStream();
					OutputStream out = client.getOutputStream();
					StringBuffer head = new StringBuffer();
					// Reads one byte at a time up to the blank line that ends the request head.
					while (!head.toString().endsWith("\r\n\r\n"))
						head.append((char)in.read());
					requestLine = head.substring(0, head.indexOf("\r\n"));
					if (!accept) {
						out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes("US-ASCII"));
						client.close();
						continue;
					}
					// The second token is host:port. Only the part after the colon is used, and
					// the connection always goes to localhost.
					String hp = requestLine.split(" ")[1];
					Socket target = new Socket("localhost", Integer.parseInt(hp.substring(hp.indexOf(':') + 1)));
					out.write("HTTP/1.1 200 Connection established\r\nProxy-Agent: test\r\n\r\n".getBytes("US-ASCII"));
					// One relay thread per direction, so the accept loop goes on at once.
					relay(target.getInputStream(), out);
					relay(in, target.getOutputStream());
				}
			} catch (IOException e) {
				// server socket closed
			}
		}

		/**
		 * Copies until end of stream, then closes out so the far side sees end of stream too.
		 * Flushing after each write passes data on without waiting for a full buffer.
		 */
		private static void relay(final InputStream in, final OutputStream out) {
			Thread t = new Thread() {
				public void run() {
					byte[] b = new byte[4096];
					int n;
					try {
						while ((n = in.read(b)) != -1) {
							out.write(b, 0, n);
							out.flush();
						}
						out.close();
					} catch (IOException e) {
					}
				}
			};
			t.setDaemon(true);
			t.start();
		}
	}
}
