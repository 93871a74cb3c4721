/*
 * Runs one HTTPS request and response within a single process, with both ends on localhost and
 * using this library's SSL classes. A self-signed server certificate is built from an RSA key pair
 * read from disk. A background thread accepts exactly one connection on the SSLServerSocket,
 * answers it with a fixed plain-text response, and closes the server. The main thread fetches that
 * response through HttpsURLConnection and prints the status, body, cipher suite and protocol.
 */
import com.ixvetro.SSL.ProtocolVersion;
import com.ixvetro.SSL.SSLCertificate;
import com.ixvetro.SSL.SSLCertificateVerifier;
import com.ixvetro.SSL.SSLParams;
import com.ixvetro.SSL.SSLServerSocket;
import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509;
import com.ixvetro.crypto.KeyPair;
import com.ixvetro.https.HttpsURLConnection;
import com.ixvetro.https.HttpsURLStreamHandler;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.HttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

/**
 * Serves one HTTPS response from this library's SSLServerSocket on localhost
 * and fetches it with the library's HttpsURLConnection.
 *
 * Run from the project directory:
 *   mvn -B -q package -DskipTests && java -cp target/classes examples/HttpsExample.java
 */
public class HttpsExample {

	public static void main(String[] args) throws Exception {
		// server key (PKCS#1 RSA key, DER) and a self-signed certificate issued with the cert package
		InputStream keyIn = new FileInputStream(new java.io.File(baseDir(), "server-key.der"));
		KeyPair kp = CryptoUtils.inputKeyPair(keyIn);
		keyIn.close();
		X500Name name = new X500Name("CN=localhost");
		// The subject and issuer are the same name, and the certificate is signed with the pair's
		// own private key, so it is self-signed; its serial number is 1.
		X509 cert = new X509(name, kp.getPublic(), name, kp.getPrivate(), BigInteger.ONE, 30);
		SSLCertificate serverCert = new SSLCertificate();
		serverCert.addCertificate(cert);
		serverCert.setPrivateKey(kp.getPrivate());

		SSLParams serverParams = new SSLParams();
		serverParams.setAllowTLS1(true);
		serverParams.setServerCert(serverCert);
		// Port 0 binds to any free port; the client learns the chosen port from getLocalPort.
		final SSLServerSocket server =
			new SSLServerSocket(0, 1, InetAddress.getByName("localhost"), serverParams);

		Thread serving = new Thread() {
			public void run() {
				try {
					// The client's getResponseCode blocks until this accept completes the
					// handshake and the reply is written.
					Socket s = server.accept();  // handshake done
					InputStream in = s.getInputStream();
					HttpUtils.readCanonicalLine(in);  // request line
					// Reads the request headers into throwaway collections so the request is
					// consumed before the reply is written.
					HttpUtils.parseHeaderStream(in, new Properties(), new Vector());
					byte[] body = "Hello over HTTPS\n".getBytes("US-ASCII");
					OutputStream out = s.getOutputStream();
					// Content-Length and Connection: close tell the client where the body ends.
					out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: "
						   + body.length + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
					out.write(body);
					out.flush();
					s.close();
					server.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		serving.start();

		// client: trusts the self-signed certificate (no known root CA required)
		SSLParams clientParams = new SSLParams();
		clientParams.setAllowTLS1(true);
		clientParams.setCertVerifier(new SSLCertificateVerifier(false));
		URL url = new URL(null, "https://localhost:" + server.getLocalPort() + "/",
				  new HttpsURLStreamHandler(clientParams));
		HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();

		System.out.println("Status: " + conn.getResponseCode() + " " + conn.getResponseMessage());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = conn.getInputStream();
		for (int b; (b = in.read()) != -1; )
			body.write(b);
		System.out.print("Body: " + body.toString("US-ASCII"));
		short suite = conn.getSessionParams().getCipherSuite();
		ProtocolVersion v = conn.getSessionParams().getProtocolVersion();
		System.out.println("Cipher suite: " + suiteName(suite) + " ("
				   + (v.getMinor() == 0 ? "SSL 3.0" : "TLS 1." + (v.getMinor() - 1)) + ")");
		conn.disconnect();
		// Waits for the server thread to finish closing its socket and the server.
		serving.join();
	}

	// the directory of this source file (examples/)
	private static java.io.File baseDir() {
		java.io.File f = new java.io.File("examples");
		// Falls back to the current directory when the program is started from inside examples/.
		return f.isDirectory() ? f : new java.io.File(".");
	}

	// the name of the SSLParams constant with this value
	private static String suiteName(short suite) throws IllegalAccessException {
		Field[] fs = SSLParams.class.getFields();
		for (int i = 0; i < fs.length; i++)
			if (fs[i].getType() == short.class && Modifier.isStatic(fs[i].getModifiers())
			    && fs[i].getShort(null) == suite)
				return fs[i].getName();
		// Masking keeps the hex unsigned: a suite of -16 prints 0xfff0 rather than 0xfffffff0.
		return "0x" + Integer.toHexString(suite & 0xffff);
	}
}
