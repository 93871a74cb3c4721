package com.ixvetro.SSL;

import com.ixvetro.utils.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * An SSLSocket to a target host reached through an HTTP proxy: a TCP
 * connection is opened to the proxy, which is asked with
 * <code>CONNECT host:port HTTP/1.x</code> to open a tunnel to the target;
 * the SSL handshake then runs with the target through that tunnel.
 * <p>
 * The proxy's answer is read from the unbuffered socket stream, byte by
 * byte, so that no SSL byte following it is consumed. The socket reports
 * the target host and port (getServerName, getPort), which also key the
 * client session cache.
 */
public class SSLTunneledSocket extends SSLSocket {

	private static final String EOL = "\r\n";

	// target
	private String host;
	private int port;

	// proxy
	private String proxyHost;
	private int proxyPort;
	private String proxyHdrs;
	private int httpProxyVersionMinor = 1;

	// proxy response
	private String proxyStatusLine;
	/**
	 * This stays -1 until a status line has been parsed.
	 */
	private int proxyResponseCode = -1;
	private String proxyResponseMessage;
	private Properties proxyHeaders = new Properties();
	private Vector proxyHeaderKeys = new Vector();

	/**
	 * Creates a socket to <code>host:port</code> tunneled through the HTTP
	 * proxy at <code>proxyHost:proxyPort</code>.
	 *
	 * @param proxyHdrs extra header lines for the CONNECT request, each
	 *                  ended by CR LF (may be null or empty)
	 * @param handshake if true, connect to the proxy, open the tunnel and
	 *                  perform the client handshake now; if false, nothing
	 *                  is connected until connectToProxy is called
	 * @exception IOException if the proxy cannot be reached, refuses the
	 *            tunnel, or the handshake fails
	 */
	public SSLTunneledSocket(String host, int port,
				 String proxyHost, int proxyPort, String proxyHdrs,
				 SSLParams params, boolean handshake) throws IOException {
		// The socket is unconnected here; the proxy connection waits for connectToProxy.
		super(params);
		this.host = host;
		this.port = port;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyHdrs = proxyHdrs;
		if (handshake) {
			connectToProxy(proxyHdrs);
			performClientHandshake();
		}
	}

	/**
	 * Sets the minor version x of the "HTTP/1.x" sent in the CONNECT request
	 * (default 1). Must be called before connectToProxy.
	 */
	public void setHttpProxyVersionMinor(int minor) {
		this.httpProxyVersionMinor = minor;
	}

	/**
	 * Connects to the proxy and asks it to open the tunnel to the target.
	 * The SSL handshake is not performed.
	 *
	 * @param proxyHdrs extra header lines for the CONNECT request, each
	 *                  ended by CR LF (may be null or empty)
	 * @exception IOException if the proxy answers with a status other than
	 *            2xx (the socket is then closed) or with no valid answer
	 */
	public void connectToProxy(String proxyHdrs) throws IOException {
		// A null argument keeps the headers given to the constructor.
		if (proxyHdrs != null)
			this.proxyHdrs = proxyHdrs;
		String hdrs = this.proxyHdrs == null ? "" : this.proxyHdrs;

		connect(new InetSocketAddress(proxyHost, proxyPort));
		// initialize needs the socket connected, since it takes the TCP streams.
		initialize();
		// the raw socket streams; the record layer has not read anything yet
		InputStream in = getRecord().getIS();
		OutputStream out = getRecord().getOS();

		String target = host + ":" + port;
		StringBuffer req = new StringBuffer();
		// Example: target h:443 gives "CONNECT h:443 HTTP/1.1" followed by CRLF.
		req.append("CONNECT ").append(target).append(" HTTP/1.").append(httpProxyVersionMinor).append(EOL);
		// The CRLF prefix makes "host:" match only at the start of a header line, in any case.
		// Without such a line, a Host header naming the target is added.
		if ((EOL + hdrs.toLowerCase()).indexOf(EOL + "host:") == -1)
			req.append("Host: ").append(target).append(EOL);
		// hdrs must end with CRLF, or the blank line below would not end the request.
		req.append(hdrs);
		req.append(EOL);
		// ISO-8859-1 writes one byte per character.
		out.write(req.toString().getBytes("ISO-8859-1"));
		out.flush();

		// On a failed or refused answer, the TCP connection is closed without any SSL record, as
		// no handshake has run.
		try {
			readProxyResponse(in);
		} catch (IOException e) {
			closeQuietly();
			throw e;
		}
		// Any 2xx opens the tunnel: 200 / 100 = 2, while 407 gives 4 and fails.
		if (proxyResponseCode / 100 != 2) {
			closeQuietly();
			throw new IOException("Proxy " + proxyHost + ":" + proxyPort +
					      " refused CONNECT to " + target + ": " + proxyStatusLine);
		}
	}

	// reads the status line and the header lines of the proxy's answer
	private void readProxyResponse(InputStream in) throws IOException {
		String line;
		// Blank lines before the status line are skipped.
		do {
			line = HttpUtils.readCanonicalLine(in);
		} while (line != null && line.length() == 0);
		if (line == null)
			throw new IOException("Proxy closed the connection without a response");
		proxyStatusLine = line;
		StringTokenizer toke = new StringTokenizer(line);
		String version = toke.hasMoreTokens() ? toke.nextToken() : "";
		String code = toke.hasMoreTokens() ? toke.nextToken() : "";
		// The code must be exactly three characters; parseInt still rejects non-digits.
		if (!version.startsWith("HTTP/") || code.length() != 3)
			throw new ProtocolException("Invalid proxy response line '" + line + "'");
		try {
			proxyResponseCode = Integer.parseInt(code);
		} catch (NumberFormatException e) {
			throw new ProtocolException("Invalid proxy response code '" + code + "'");
		}
		// nextToken("") takes the rest of the line, spaces included, as the reason phrase.
		if (toke.hasMoreTokens())
			proxyResponseMessage = toke.nextToken("").trim();
		// The headers end the answer; what follows belongs to the tunnel.
		HttpUtils.parseHeaderStream(in, proxyHeaders, proxyHeaderKeys);
	}

	// closes the TCP connection without sending any SSL record
	private void closeQuietly() {
		try {
			internalClose();
		} catch (IOException e) {
		}
	}

	/**
	 * Returns the status code of the proxy's answer to CONNECT, or -1 before
	 * it was read.
	 */
	public int getProxyResponseCode() {
		return proxyResponseCode;
	}

	/**
	 * Returns the reason phrase of the proxy's answer to CONNECT, or null.
	 */
	public String getProxyResponseMessage() {
		return proxyResponseMessage;
	}

	/**
	 * Returns the value of the named header of the proxy's answer, or null.
	 */
	public String getProxyHeaderField(String name) {
		return proxyHeaders.getProperty(HttpUtils.toTitleCase(name));
	}

	/**
	 * Returns the value of the n-th header (from 1) of the proxy's answer,
	 * the status line for 0, or null.
	 */
	public String getProxyHeaderField(int n) {
		if (n == 0)
			return proxyStatusLine;
		String key = getProxyHeaderFieldKey(n);
		return key == null ? null : proxyHeaders.getProperty(key);
	}

	/**
	 * Returns the name of the n-th header (from 1) of the proxy's answer, or
	 * null.
	 */
	public String getProxyHeaderFieldKey(int n) {
		// Index 1 is the first header; an index out of range gives null.
		if (n <= 0 || n > proxyHeaderKeys.size())
			return null;
		return (String)proxyHeaderKeys.elementAt(n - 1);
	}

	/**
	 * Returns the target host name (not the proxy's).
	 */
	public String getServerName() {
		// Overridden so the handshake and the client session cache use the target, not the proxy.
		return host;
	}

	/**
	 * Returns the target port (not the proxy's).
	 */
	public int getPort() {
		return port;
	}
}
