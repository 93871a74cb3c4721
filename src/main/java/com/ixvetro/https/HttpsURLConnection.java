package com.ixvetro.https;

import com.ixvetro.SSL.SSLCertificate;
import com.ixvetro.SSL.SSLParams;
import com.ixvetro.SSL.SSLSocket;
import com.ixvetro.SSL.SSLTunneledSocket;
import com.ixvetro.SSL.SessionParams;
import com.ixvetro.utils.HttpUtils;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * An HttpURLConnection for https URLs. It keeps one SSL request object per connection, reused from
 * a static pool keyed by "host:port", and buffers the whole response body in memory before handing
 * out the input stream.
 */
public class HttpsURLConnection extends HttpURLConnection {
    private static final int    DEFAULT_PORT = 443;
    private static final String EOL          = "\r\n";

    /**
     * Maps "host:port" to a Vector of HttpsRequest objects that can be reused. Every instance
     * shares it. Its lists are looked up and changed under lockHashtable.
     */
    private static Hashtable httpReqs;  // table of HTTP/1.1 objects

    private int httpVersionMinor = 1; // request header HTTP minor version
    // 0 -> HTTP/1.0   1 -> HTTP/1.1
    private SSLParams    params;             // parameters for SSLSockets
    private String             proxyHost;    // hostname of the proxy host
    private int                proxyPort = -1;              // port of the proxy port
    private Properties         proxyReqProperties = new Properties();
    private HttpsRequest httpReq;            // HTTP/1.1 object for this HUC
    private Properties         reqProperties = new Properties();
    private String             respStatusLine;                // status line from resp header
    private String             respVersion;                   // resp HTTP version string
    private Properties         respHeaders;                   // response headers
    private Vector             respHeaderKeys;                // vector of all keys of headers

    private boolean doPipelining = false;   // enable request pipelining?
    private boolean connAlive    = true;    // keep the connection alive?
    private int     contTimeout  = 3000;    // 100-continue timeout in pipelining

    private boolean sentRequest;             // request has been sent?
    private boolean readHeaders;             // response headers has been read?
    private boolean readInput;               // input stream has been created?

    private OutputStream output;	     // body of request being sent
    private InputStream  input;              // body of response received
    private int          msgLen = -1;        // length of the response message
    private int          soTimeout;
    private boolean      tcpNoDelay;

    // sync for Hashtable for HTTP/1.1 requests
    static private final Object lockHashtable = new Object();

    /**
     * Creates a URL connection to a URL using the default
     * SSL parameters with default port 443.
     *
     * @param url      target URL, in string format.
     */
    public HttpsURLConnection(String url) throws MalformedURLException {
	this(fromURLString(url), new SSLParams(), false);
    }

    /**
     * Transforms an "https://" string into an "http://" URL with an
     * explicit port, using 443 when the string gives no port.
     */
    private static URL fromURLString(String s) throws MalformedURLException {
	// The scheme check is case-insensitive, but the host keeps its original case when it is copied
	// into the new URL.
	if (!s.toLowerCase().startsWith("https://"))
	    throw new MalformedURLException("Protocol scheme must be 'https'");
	String    hp     = "";             // host:port
	String    host   = "";             // host name
	String    port   = null;           // may or may not have a port number
	StringTokenizer t =
	    new StringTokenizer(s.substring("https://".length()), "/");
	if (t.hasMoreTokens()) {
	    hp = t.nextToken();
	    // A trailing colon is rejected here. Otherwise the tokenizer would yield no port token and
	    // the port would quietly default to 443.
	    if (hp.endsWith(":"))
		throw new MalformedURLException("bad port specifier: " + s);
	    
	    // Only the first two colon-separated tokens are used: the host and an optional port.
	    // Anything after a second colon is dropped.
	    StringTokenizer t1 = new StringTokenizer(hp, ":");
	    if (t1.hasMoreTokens())
		host = t1.nextToken();
	    if (t1.hasMoreTokens())
		port = t1.nextToken();
	}
	return new URL("http://" + host + ":" + (port == null ? "443" : port) +
		       s.substring("https://".length()+hp.length()));
    }

    /**
     * Creates an HTTPS URL connection to a URL using the default
     * SSL parameters with default port 443.
     *
     * @param url      target URL, in URL format.
     */
    protected HttpsURLConnection(URL url) {
	this(url, new SSLParams(), false);
    }

    /**
     * Creates an HTTPS URL connection to a URL using the SSL
     * SSL parameters with default port 443.
     *
     * @param url      target URL, in URL format.
     * @param params   SSL parameters
     */
    protected HttpsURLConnection(URL url, SSLParams params) {
	this(url, params, false);
    }

    /**
     * Creates an HTTPS URL connection to a URL using the SSL
     * SSL parameters with default port 443.
     *
     * @param url           target URL, in URL format.
     * @param params        SSL parameters
     * @param doPipelining  make pipelining requests on the connection
     */
    protected HttpsURLConnection(URL url, SSLParams params, 
				 boolean doPipelining) {
	super(url);

	this.params = params;
	this.doPipelining = doPipelining;

	// initialize request object hash table
	if (httpReqs == null)
	    httpReqs = new Hashtable();
    }

    /**
     * Creates an HTTPS URL connection to a URL using the default
     * SSL parameters with default port 443 via an HTTPS proxy server.
     *
     * @param url           target URL, in URL format.
     * @param proxyHost     host name of the HTTPS proxy
     * @param proxyPort     port number of the HTTPS proxy
     */
    protected HttpsURLConnection(URL url, String proxyHost, int proxyPort) {
	this(url, new SSLParams(), proxyHost, proxyPort, false);
    }

    /**
     * Creates an HTTPS URL connection to a URL using the SSL
     * SSL parameters with default port 443 via an HTTPS proxy server.
     *
     * @param url           target URL, in URL format.
     * @param params        SSL parameters
     * @param proxyHost     host name of the HTTPS proxy
     * @param proxyPort     port number of the HTTPS proxy
     */
    protected HttpsURLConnection(URL url, SSLParams params, 
			         String proxyHost, int proxyPort) {
	this(url, params, proxyHost, proxyPort, false);
    }

    /**
     * Creates an HTTPS URL connection to a URL using the SSL
     * SSL parameters with default port 443 via an HTTPS proxy server.
     *
     * @param url           target URL, in URL format.
     * @param params        SSL parameters
     * @param proxyHost     host name of the HTTPS proxy
     * @param proxyPort     port number of the HTTPS proxy
     * @param doPipelining  make pipelining requests on the connection
     */
    protected HttpsURLConnection(URL url, SSLParams params, 
			         String proxyHost, int proxyPort,
				 boolean doPipelining) {
	this(url, params, doPipelining);

	this.proxyHost = proxyHost;
	this.proxyPort = proxyPort;
    }

    //-----------------------------------------------------------------
    // set various parameters of the connection

    /**
     * Sets the minor version number of the 1.x HTTP version that will
     * appear in the first line of this HTTP request.  If not set, the
     * default request version is "HTTP/1.1".
     *
     * @param minorVers HTTP minor version number: 0 or 1
     * @exception       IllegalStateException will be thrown if called
     *                  when the connection has been established
     */
    public void setHttpVersionMinor(int minorVers) {
	// The version can only change before connect(), because the pooled request object is chosen
	// with the proxy version at connect time.
	if (this.connected)
	    throw new IllegalStateException("Already connected");
	if (!(minorVers == 0 || minorVers == 1))
	    throw new IllegalArgumentException
		("Unsupported HTTP 1.x minor version number, must be 0 or 1");
	this.httpVersionMinor = minorVers;
    }
    public int getHttpVersionMinor() { return httpVersionMinor; }

    // HTTP minor version used when talking to the proxy
    private int httpProxyVersionMinor = 1;
    public void setHttpProxyVersionMinor(int minorVers) {
	if (this.connected)
	    throw new IllegalStateException("Already connected");
	if (!(minorVers == 0 || minorVers == 1))
	    throw new IllegalArgumentException
		("Unsupported HTTP 1.x minor version number, must be 0 or 1");
	this.httpProxyVersionMinor = minorVers;
    }
    public int getHttpProxyVersionMinor() {
	return httpProxyVersionMinor;
    }


    /**
     * Sets the SSL parameter of this HTTPS URL connetion.
     *
     * @param params SSL parameters, must be set before the connection
     *               has been established
     * @exception    IllegalStateException will be thrown if called
     *               when the connection has been established
     */
    public void setSSLParams(SSLParams params) {
	if (this.connected)
	    throw new IllegalStateException("Already connected");
	this.params = params;
    }

    /**
     * Sets the proxy server properties for this connection.
     *
     * @param host  host name of the host running the proxy server
     * @param port  port number of the proxy server
     */
    public void setProxy(String host, int port) {
	if (this.connected)
	    throw new IllegalStateException("Already connected");
	this.proxyHost = host;
	// Passing a null host also resets the port to -1, so no proxy port is left over without a
	// host.
	this.proxyPort = proxyHost == null ? -1 : port;
    }

    /**
     * Sets the HTTP pipelining enabling/disabling request for
     * this connection.
     *
     * @param doPipelining  true to enable, false to disable
     */
    public void setPipelineRequests(boolean doPipelining) {
	if (this.connected)
	    throw new IllegalStateException("Already connected");
	this.doPipelining = doPipelining;
    }

    /**
     * @return enabling/disabling request for HTTP pipelining
     */
    public boolean getPipelineRequests() { return doPipelining; }


    /**
     * Sets the number of milliseconds to wait for the "100 Continue" 
     * response upon sending the "Expect: 100-continue" header.
     *
     * @param milliseconds    number milliseconds to wait, or 0 for infinite wait
     */
    public void setContinueTimeout(int milliseconds) {
	if (this.connected)
	    throw new IllegalStateException("Already connected");
	this.contTimeout = milliseconds;
    }
    public int getContinueTimeout() { return contTimeout; }

    /**
     * Sets the specified request header field to the specified value,
     * replacing any previous value.  A null value removes the field.
     *
     * @param name     request field name
     * @param value    request field value
     */
     public void setRequestProperty(String name, String value) {
	// Header setters are checked against sentRequest, not connected. Headers can still change
	// after connect() but not once the request is written.
	if (this.sentRequest)
	    throw new IllegalStateException("Already connected");
	// Names are normalised with toTitleCase, so "content-type" and "Content-Type" refer to the
	// same entry.
	if (value == null) 
	    this.reqProperties.remove(HttpUtils.toTitleCase(name));
	else
	    this.reqProperties.put(HttpUtils.toTitleCase(name), value);
     }

    /**
     * Adds the specified request header field to the specified value.
     *
     * @param name     request field name
     * @param value    request field value
     */
    public void addRequestProperty(String name, String value) {
	if (this.sentRequest)
	    throw new IllegalStateException("Already connected");
	String oldVal = this.reqProperties.getProperty(HttpUtils.toTitleCase(name));
	if (oldVal != null) {
	    // Repeated adds fold into one comma-separated value. For example, adding "a" and then "b"
	    // gives "a, b".
	    value = oldVal + ", " + value;
	}
	this.reqProperties.put(HttpUtils.toTitleCase(name), value);
    }

    /**
     * Gets the value of the specified request header field.
     *
     * @param name     request field name
     */
    public String getRequestProperty(String name) {
        return reqProperties.getProperty(HttpUtils.toTitleCase(name));
    }

    /**
     * Overwrites the specified request header sent to proxy with 
     * the specified value.  Setting the header value to null causes
     * the header to be deleted.
     *
     * @param name     request field name
     * @param value    request field value
     */
    public void setProxyRequestProperty(String name, String value) {
	if (this.sentRequest)
	    throw new IllegalStateException("Already connected");
	if (value == null) 
	    this.proxyReqProperties.remove(HttpUtils.toTitleCase(name));
	else
	    this.proxyReqProperties.put(HttpUtils.toTitleCase(name), value);
    }

    /**
     * Adds the specified request header sent to proxy with the 
     * specified value.
     *
     * @param name     request field name
     * @param value    request field value
     */
    public void addProxyRequestProperty(String name, String value) {
	if (this.sentRequest)
	    throw new IllegalStateException("Already connected");
	// A null value is ignored here. In setProxyRequestProperty, a null value removes the header
	// instead.
	if (value == null)
	    return;
	String oldVal = this.proxyReqProperties.getProperty(HttpUtils.toTitleCase(name));
	if (oldVal != null) {
	    value = oldVal + ", " + value;
	}
	this.proxyReqProperties.put(HttpUtils.toTitleCase(name), value);
    }

    /**
     * Gets the value of the specified request header sent to proxy.
     *
     * @param name     request field name
     */
    public String getProxyRequestProperty(String name) {
	return this.proxyReqProperties != null ?
	       this.proxyReqProperties.getProperty(HttpUtils.toTitleCase(name)) :
	       null;
    }

    /**
     * Returns if a proxy has been used.
     *
     * @return true if a proxy has been used; false otherwise
     */
    public boolean usingProxy() {
	return httpReq == null ? false : httpReq.usingProxy();
    }

    /**
     * Enables/disables <code>SO_TIMEOUT</code> with the specified
     * timeout, in milliseconds. With this option set to a non-zero timeout,
     * a read() call on the InputStream associated with this HTTP 
     * connection will block for only this amount of time.  If the 
     * timeout expires, a java.io.InterruptedIOException is raised, 
     * though the HttpURLConnection  is still valid.
     *
     * @param timeout  the specified timeout, in milliseconds.
     */
    public void setSoTimeout(int timeout) throws IOException {
	if (timeout < 0)
	    throw new IllegalArgumentException("Illegal timeout value " +
					       timeout);
	soTimeout = timeout;
	if (this.connected && httpReq != null)
	    httpReq.setSoTimeout(timeout);
    }

    /**
     * Retrieves setting for <code>SO_TIMEOUT</code>.
     * 0 returned implies that the option is disabled (i.e., timeout of infinity).
     *
    */
    public int getSoTimeout() throws IOException {
	if (this.connected && httpReq != null) {
	    int timeout = httpReq.getSoTimeout();
	    if (timeout != -1)
		soTimeout = timeout;
	}
	return soTimeout;
    }

    public void  setTcpNoDelay(boolean tcpNoDelay) throws IOException {
	this.tcpNoDelay = tcpNoDelay;
	if (this.connected && httpReq != null)
	    httpReq.setTcpNoDelay(tcpNoDelay);
    }

    public boolean getTcpNoDelay() throws IOException {
	if (this.connected && httpReq != null)
	    tcpNoDelay = httpReq.getTcpNoDelay();
	return tcpNoDelay;
    }

    //---------------- extra methods -------------------------------

    /**
     * Queries the SSL parameters for this HTTPS URL connection.
     *
     * @return SSL parameters, must be set before the connection
     *               has been established
     */
    public SSLParams getSSLParams() { return params; }

    /**
     * Gets this SSL session parameters.  This method only returns
     * non null if the connection has been established.
     *
     * @return The SSL session parameters.
     */
    public SessionParams getSessionParams() {
	if (this.connected && httpReq != null) {
	    SSLSocket s = httpReq.getSocket();
	    if (s != null)
		return s.getSessionParams();
	}
	return null;
    }

    /**
     * Queries the server's certificate
     *
     * @return server certificate, or null if not connected
     */
    public SSLCertificate getServerCert() {
	if (this.connected && httpReq != null) {
	    SSLSocket s = httpReq.getSocket();
	    if (s != null)
		return s.getServerCert();
	}
	return null;
    }

    //-----------------------------------------------------------------
    // methods for sending requests

    /**
     * @return  an output stream for writing data to the URL connection,
     *          e.g. POST method's content.
     */
    public OutputStream getOutputStream() throws IOException {
	if (this.sentRequest)
	    throw new ProtocolException("Request already sent");

	// Asking for an output stream on a GET turns the request into a POST. Only POST and PUT may
	// carry a body.
	if (this.method.equals("GET"))
	    this.setRequestMethod("POST");

	if (!this.method.equals("POST") &&
	    !this.method.equals("PUT"))
	    throw new ProtocolException
			("Method " + this.method + " does not support output.");

	if (!this.doOutput)
	    throw new ProtocolException("Output disabled, call setDoOutput(true)");

	// The body is buffered in memory and sent in one piece by sendRequest. This is why sendRequest
	// casts output back to UnsyncByteArrayOutputStream.
	if (output == null)
	    output = new UnsyncByteArrayOutputStream();
	return output;
    }


    /**
     * Try to connect to the url host.
     *
     */
    public void connect()  throws IOException {
	if (this.connected)
	    return;

	// An existing httpReq is kept as is. This happens, for example, during a same-host redirect
	// where the connection was kept.
	if (this.httpReq == null) {
	    // see if we have some HttpsRequest with same host:port in table
	    String host = this.url.getHost().toLowerCase();
	    int    port = this.url.getPort();
	    // Pool keys always include the port, with -1 mapped to 443, so "h" and "h:443" share
	    // entries.
	    if (port == -1)
		port = DEFAULT_PORT;
	    String hostport = host + ":" + port;

	    // first, fall back to the system proxy settings if none given
	    if (proxyHost == null) {
		// System properties are used only when no proxy was set on this connection. A non-numeric
		// port fails the connect instead of being ignored.
		String js_host = System.getProperty("http.proxyHost");
		String js_port = System.getProperty("http.proxyPort", "-1");
		int    proxport = -1;
		try {
		    proxport = Integer.parseInt(js_port);
		} catch (NumberFormatException e) {
		    throw new ProtocolException("Invalid proxy port " + js_port);
		}
		if (js_host != null)
		    this.setProxy(js_host, proxport);
	    }

	    // generate the proxy request headers
	    String proxhdrs = "";
	    // Proxy headers are flattened into a string. That string is part of the match key when a
	    // pooled request is reused, so a request made with different proxy headers gets its own
	    // request object.
	    if (proxyHost != null) {
		StringBuffer hdrs = new StringBuffer();
		if (!this.proxyReqProperties.isEmpty()) {
		    Enumeration enum_ = proxyReqProperties.keys();
		    while (enum_.hasMoreElements()) {
			String key = (String)enum_.nextElement();
			hdrs.append(key);
			hdrs.append(": ");
			hdrs.append(getProxyRequestProperty(key));
			hdrs.append(EOL);
		    }
		}
		proxhdrs = hdrs.toString();
	    }

	    // then, see it requests to the same host:port and SSL params
	    // are in pools
	    this.httpReq = getHttpsRequestFromPool(
				hostport, host, port, params,
				this.httpProxyVersionMinor,
				this.proxyHost, this.proxyPort, proxhdrs);
	}

	// connected is set only after a request object has been obtained. If the handshake throws, the
	// connection stays unconnected.
	this.connected = true;
    }

    /**
     * This is a hook so that our URLConnection handler can send the
     * HTTP request.
     */
    public void sendRequest() throws IOException {
	if (this.sentRequest)
	    return;

	this.connect();   // ensuring that we are connected

	// send the request

	// Set header "Host" if the application did not explictly do this itself.
	if (this.getRequestProperty("Host") == null) {
	    String host = this.url.getHost();
	    int    port = this.url.getPort();
	    // The port is left out of Host when it is absent or 443. For example, "h:8443" sends
	    // "Host: h:8443", while "h:443" sends "Host: h".
	    if (port != -1 && port != 443)
		host += ":" + port;
	    this.setHeaderIfNotSet("Host", host);
	}

	// Set header "If-Modified-Since" if the application did not explictly
	// do this itself.
	if (this.ifModifiedSince > 0) {   // having this variable set by application
	    DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
	    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	    // The date is formatted in GMT as an HTTP date, e.g. "Sun, 06 Nov 1994 08:49:37 GMT".
	    String val = dateFormat.format(new Date(this.ifModifiedSince));
	    this.setHeaderIfNotSet("If-Modified-Since", val);
	}

	// Set header "Pragma if application specified not to use caches.
	if (!this.useCaches)
	    this.setHeaderIfNotSet("Pragma", "no-cache");

	// Set Content-Type and Content-Length if this is a POST/PUT method
	// with some content
	byte[] content = null;
	if (output != null) {
	    // The cast holds because output is only ever assigned in getOutputStream.
	    content = ((UnsyncByteArrayOutputStream)output).toByteArray();
	    if (method.equals("POST"))
		this.setHeaderIfNotSet("Content-Type", 
				       "application/x-www-form-urlencoded");
	    // Content-Length is always overwritten with the buffered size, even if the caller set it.
	    // Content-Type is only filled in when it is missing.
	    if (method.equals("POST") || method.equals("PUT"))
		this.setRequestProperty("Content-Length", 
					String.valueOf(content.length));
	}

	// make the whole request header
	String header = makeRequestHeader();

	// The sending lock serialises writes from every connection that shares this request object, so
	// the header and body of one request are not interleaved with another's.
	synchronized (this.httpReq.getSendingLock()) {
	    httpReq.setHeaders(header);
	    if (output != null)
		httpReq.setContent(content);

	    // send the request
	    boolean expectingDone = false;
	    // The 100-continue wait is only done without pipelining, because otherwise the next
	    // response on the stream could belong to an earlier request.
	    if (!doPipelining) {
		String val = this.getRequestProperty("Expect");
		if (val != null &&
		    val.toLowerCase().indexOf("100-continue") != -1)
		    expectingDone = true;
	    }

	    this.httpReq.sendHeaders(expectingDone);

	    if (expectingDone) {
		// The current socket timeout is saved so the shorter continue timeout applies only while
		// waiting for the interim response.
		int timeout = this.getSoTimeout();

		this.setSoTimeout(contTimeout);    // timeout for 100-cont 
		try {
		    readRespHeaders(httpReq.getInputStream());

		    // should be erasing everything if it has been 100-continue
		    if (this.responseCode == 100)
			this.clearRespHeaders();
		    else {
			this.sentRequest = true;
			return;
		    }
		} catch (InterruptedIOException iioe) {
		    // timeout and do the body send below
		} finally {
		    this.setSoTimeout(timeout); // using restore current timeout
		}
	    }

	    // The body is sent at most once.
	    this.httpReq.sendBody();

	    this.sentRequest = true;

	    // add itself to PL table if it is pipeline request 
	    // and not a POST request
	    if (doPipelining && !method.equals("POST"))
		this.httpReq.addPLRequest(this);
	}
    }

    /**
     * Make HTTP request headers out of all the request properties.
     * This method is not called once the request is sent out.
     *
     * @return request header
     */
    private String makeRequestHeader() {
	StringBuffer buf = new StringBuffer();
	String file = url.getFile();

	// first, the request line
	buf.append(this.method); buf.append(' '); 

	// With a proxy, the request line carries the absolute URL. Without one, it carries only the
	// path and query.
	if (this.usingProxy())
	    buf.append(url.toString());  // get complete path URL from proxy
	else {
	    if (file != null)            // relative URL from standard server
		buf.append(file);
	    else
		buf.append('/');
	}
		
	buf.append(' ');
	buf.append("HTTP/1.");
	buf.append(this.httpVersionMinor);
	// The header order follows Hashtable iteration, not insertion order.
	buf.append(EOL);          // end of line

	// second, the header lines
	Enumeration enum_ = reqProperties.keys();
	while (enum_.hasMoreElements()) {
	    String key = (String)enum_.nextElement();
	    buf.append(key);
	    buf.append(": ");
	    buf.append(getRequestProperty(key));
	    buf.append(EOL);
	}

	// put an empty line to mark the end of request header
	buf.append(EOL);

	return buf.toString();
    }

    /**
     * Clear the response header.
     */
    private void clearRespHeaders() {
	// clear this HttpsRequest's response header info
	this.respStatusLine   = null;
	this.respVersion      = null;
	// -1 marks that no status has been parsed yet. getInputStream's 100-continue handling relies
	// on responseCode being reset before a re-read.
	this.responseCode     = -1;
	this.responseMessage  = null;
	if (this.respHeaders != null)
	    this.respHeaders.clear();
	if (this.respHeaderKeys != null)
	    this.respHeaderKeys.removeAllElements();

	// Clearing readHeaders lets readRespHeaders parse again on the same stream.
	this.readHeaders      = false;  // don't have response info yet
    }

    /**
     * Read the response headers.
     *
     * @param in InputStream from which the headers are to be read
     */
    private void readRespHeaders(InputStream in) throws IOException {
	// Parsing happens at most once until clearRespHeaders resets the flag.
	if (this.readHeaders)
	    return;

	// create the Properties table for holding headers
	if (this.respHeaders == null)
	    this.respHeaders = new Properties();
	if (this.respHeaderKeys == null)
	    this.respHeaderKeys = new Vector();

	// Stale values are cleared before parsing. If parsing throws, no headers from an earlier
	// response remain visible.
	this.clearRespHeaders();

	// first, parse the status line (skipping blank lines)
	String line = null;
	// Blank lines before the status line are skipped, such as the CRLF that can follow an interim
	// 100 response.
	while ((line = HttpUtils.readCanonicalLine(in)) != null) {
	    if (line.length() == 0)
		continue;
	    this.respStatusLine = line;
	    break;
	}
	// With no status line the connection is closed before throwing, so a pool entry whose stream
	// already ended is not reused.
	if (this.respStatusLine == null) {
            this.disconnect();	// close the connection
	    throw new 
		IOException("Missing HTTP response line, connection terminated");
	}
	if (!this.respStatusLine.startsWith("HTTP/") ||
	    this.respStatusLine.indexOf(' ') == -1) {
            this.disconnect();	// close the connection
	    throw new ProtocolException
			("Invalid HTTP response status line '" +
			 this.respStatusLine + "'");
	}
	StringTokenizer toke = new StringTokenizer(this.respStatusLine);
	// the tokenizer is guaranteed to have at least one token (the string
	// doesn't start with white space) and a second token (it has a space
	// in it)
	if (!toke.hasMoreTokens()) {
	    throw new ProtocolException
			("Invalid HTTP response status line '" +
			 this.respStatusLine + "'");
	}

	this.respVersion = toke.nextToken();// extract the version from e.g. "HTTP/1.0"
	// verify the HTTP version string
	if (!this.respVersion.startsWith("HTTP/1.")) {
	    throw new ProtocolException
			("Invalid HTTP version '" + this.respVersion + "'");
	}
	// get the response code
	if (!toke.hasMoreTokens()) {
	    throw new ProtocolException
		("Invalid HTTP response status line '" +
		 this.respStatusLine + "'");
	}
	String respCode = toke.nextToken();
	// The status code must be exactly three characters. For example, "20" and "2000" are both
	// rejected.
	if (respCode.length() != 3) {
	    throw new ProtocolException
		("Invalid HTTP response code '" + respCode + "'");
	}
	try {
	    this.responseCode = Integer.parseInt(respCode);
	} catch (NumberFormatException nfe) {
	    throw new ProtocolException
		("Invalid HTTP response code '" + respCode + "'");
	}
	if (toke.hasMoreTokens()) {
	    // The reason phrase is rebuilt from tokens with single spaces. Runs of spaces collapse, so
	    // "Not  Found" becomes "Not Found".
	    this.responseMessage = toke.nextToken();// status phrases may be multi-word
	    while (toke.hasMoreTokens())
		this.responseMessage =
		    this.responseMessage + " " + toke.nextToken();
	}

	// parse headers, reusing the above Properties object
        try {
	    // Headers go into the same Properties and Vector objects, so earlier references see the
	    // new values.
	    HttpUtils.parseHeaderStream(in, this.respHeaders, this.respHeaderKeys);
        } catch (IOException e) {
            this.disconnect(); // close the connection
	    throw e;
        }


	this.readHeaders = true;
    }

    /**
     * Get the status code of the proxy response.
     */
    public int getProxyResponseCode() {
	// The cast relies on a proxied request using an SSLTunneledSocket.
	return usingProxy() ? 
	       ((SSLTunneledSocket)this.httpReq.getSocket()).getProxyResponseCode() :
	       -1;
    }

   /**
     * Get the status message of the proxy response.
     */
    public String getProxyResponseMessage() {
	return usingProxy() ? 
	       ((SSLTunneledSocket)this.httpReq.getSocket()).getProxyResponseMessage() :
	       null;
    }

    /**
     * Gets the proxy reply header field value, null if no such field exists.
     *
     * @param  name   name of the reply header field (such as Content-Length) 
     * @return reply header field value  
     */
    public String getProxyHeaderField(String name) {
	return usingProxy() ? 
	       ((SSLTunneledSocket)this.httpReq.getSocket()).getProxyHeaderField(name) :
	       null;
    }

    /**
     * Gets a proxy reply header field value, null if no such field exists.
     *
     * @param n    offset of the reply header field
     * @return value of the header field 
     */
    public String getProxyHeaderField(int n) {
	return usingProxy() ? 
	   ((SSLTunneledSocket)this.httpReq.getSocket()).getProxyHeaderField(n) :
	   null;
    }


    /**
     * Gets a proxy reply header field key, null if no such field exists.
     *
     * @param n    header field offset
     * @return key of the header field
     */
    public String getProxyHeaderFieldKey(int n) {
	return usingProxy() ? 
	   ((SSLTunneledSocket)this.httpReq.getSocket()).getProxyHeaderFieldKey(n) :
	   null;
    }


    //-------------------------------------------------------
    // methods for receiving responses

    /**
     * @return the HTTP responds version string
     */
    public String getResponseVersion() throws IOException {
	// This reads the whole response first, which may send the request.
	this.getInputStream();
	return this.respVersion;
    }

    /**
     * Gets the reply header field value, null if no such field exists.
     *
     * @param  name   name of the reply header field (such as Content-Length) 
     * @return reply header field value  
     */
    public String getHeaderField(String name) {
	try {
	    this.getInputStream();
	} catch (IOException e) {
	    // The IOException is wrapped because this method cannot declare it.
	    throw new RuntimeException(e.toString()); // unexpected 
	}
	return this.respHeaders.getProperty(HttpUtils.toTitleCase(name));
    }

    public String getHeaderFieldKey(int n) {
	try {
	    this.getInputStream();
	} catch (IOException e) {
	    throw new RuntimeException(e.toString()); // unexpected 
	}
	// Header keys are numbered from 1. Index 0 is the status line, which only getHeaderField(int)
	// returns.
	if (n <= 0 || n > this.respHeaderKeys.size())
	    return null;
	else
	    return (String)respHeaderKeys.elementAt(n-1);
    }

    public String getHeaderField(int n) {
	try {
	    this.getInputStream();
	} catch (IOException e) {
	    throw new RuntimeException(e.toString()); // unexpected 
	}
	if (n == 0)      // should return the entire status line
	    return this.respStatusLine;
	else if (n > 0 && n <= this.respHeaderKeys.size()) {
	    String key = (String)this.respHeaderKeys.elementAt(n-1);
	    return this.respHeaders.getProperty(key);
	} else
	    return null;
    }

    /**
     * Replaces input with an in-memory stream holding the de-chunked body, and rewrites the
     * headers as if the body had a fixed length.
     */
    private void decodeChunkedBody() throws IOException {
	// assuming "chunked" is the last one of the comma separated
	// transfer-codings
	
	UnsyncByteArrayOutputStream out = new UnsyncByteArrayOutputStream();

	int    msgLen    = 0;
	byte[] chunkData = null;
	try {
	    while (true) {
		String line = HttpUtils.readCanonicalLine(input);
		// Anything after ';' is a chunk extension and is dropped before the hex size is parsed.
		// For example, "1a;x=y" gives 26.
		int i = line.indexOf(';');
		if (i != -1)
		    line = line.substring(0, i); // ignore any "chunk-extension"
		int chunkSize = 0;
		try {
		    chunkSize = Integer.parseInt(line.trim(), 16);
		} catch (NumberFormatException nfe) {
		    throw new ProtocolException("Invalid chunk size " + 
					    line.trim());
		}

		// Integer.parseInt accepts a leading '-', so negative sizes need this explicit check.
		if (chunkSize < 0)
		    throw new ProtocolException("Invalid chunk size " + 
					    line.trim());

		if (chunkSize == 0)                 // EOF indicator
		    break;

		// This keeps the running total within int range. For example, a total of 2147483000 plus a
		// chunk of 1000 would overflow, so it is rejected.
		if (msgLen > Integer.MAX_VALUE - chunkSize)
		    throw new ProtocolException("Chunked message too large");

		// The buffer is capped at 8192 bytes. A large chunk is read in pieces rather than through
		// one huge allocation.
		int bufSize = Math.min(chunkSize, 8192);
		if (chunkData == null ||            // reallocate chunk buffer 
		    chunkData.length < bufSize)     // if chunk size grows
		    chunkData = new byte[bufSize];
		int offset    = 0;
		int bytesRead = 0;
		while (offset < chunkSize) {
		    bytesRead = input.read(chunkData, 0,
					   Math.min(chunkData.length, chunkSize-offset));
		    if (bytesRead == -1)
			break;
		    out.write(chunkData, 0, bytesRead);
		    offset += bytesRead;
		}

		// A stream that ends mid-chunk is an error, so a truncated body is never returned as
		// complete.
		if (offset < chunkSize)
		    throw new IOException("Unexpected end of chunk data: expected " + 
		                          chunkSize + " bytes, received " + offset + " bytes");

		// read the CRLF
		line = HttpUtils.readCanonicalLine(input);
		// Each chunk must be followed by an empty line, meaning the CRLF.
		if (line.length() != 0)
		    throw new ProtocolException("Missing CRLF after chunked data");

		msgLen += chunkSize;
	    }

	    // parse trailer headers into the existing response headers
	    HttpUtils.parseHeaderStream(input, this.respHeaders, this.respHeaderKeys);
	} catch (IOException e) {
	    // Any read or parse error closes the connection, because the stream position is no longer
	    // known.
	    disconnect();
	    throw e;
	}

	// fix up headers Content-Length and remove the "chunked" Transfer-Encoding
	String teHdr     = (String)this.respHeaders.get("Transfer-Encoding");
	int    teHdrIdx  = this.respHeaderKeys.indexOf("Transfer-Encoding");
	// Only the last coding, "chunked", is removed. For example, "gzip, chunked" becomes "gzip" and
	// a lone "chunked" removes the header. The key itself is not trimmed.
	int    commaIdx  = teHdr.lastIndexOf(',');
	if (commaIdx == -1) {
	    this.respHeaderKeys.removeElementAt(teHdrIdx);
	    this.respHeaders.remove("Transfer-Encoding");
	} else
	    this.respHeaders.put("Transfer-Encoding", teHdr.substring(0, commaIdx));

	if (this.respHeaderKeys.indexOf("Content-Length") == -1)
	    this.respHeaderKeys.addElement("Content-Length");
	// Content-Length reports the de-chunked size, for example 26 + 10 = 36 for two chunks. If the
	// header is absent, its key goes at the end of the key list.
	this.respHeaders.put("Content-Length", String.valueOf(msgLen));

	// create a stream from the message data
	this.msgLen = msgLen;
	// A zero-length body gets EmptyInputStream rather than an empty byte stream.
	if (msgLen > 0)
	    this.input = new UnsyncByteArrayInputStream(out.toByteArray());
	else
	    this.input = new EmptyInputStream();
    }

    /**
     * Returns an input stream from which the URL connection's
     * content can be read.  This method will automatically keep
     * track of the response's HTTP header fields, and de-chunk
     * the response message body so the stream provide by this
     * method contains only message body data and no header/control
     * fields.
     *
     * @return an input stream from the URL connection
     */
    public InputStream getInputStream() throws IOException {
	if (!this.doInput)
	    throw new ProtocolException("Input disabled, call setDoInput(true)");
	// Later calls return the same stream, which is already buffered. The request is not sent
	// again.
	if (this.readInput)
	    return this.input;

	// send the request; on failure, retry once without pipelining
	// unless this is a POST, a response status line has already been
	// read, or the connection is known to be dead
	try {
	    this.sendRequest();
	} catch (IOException e) {
	    // Only one retry is allowed. It is skipped for POST, when a status line was already read,
	    // or when the request object reports a dead connection. The retry always runs without
	    // pipelining.
	    if ((this.httpReq == null || this.httpReq.isConnAlive()) &&
		(this.respStatusLine == null && !method.equals("POST"))) {
		this.disconnect();        // about to retry this request
		this.doPipelining = false; // disable PL this time around
		try {
		    this.sendRequest();
		} catch (IOException e1) {
		    this.disconnect();    // connection broken
		    throw new IOException("Exception retrying request: " + 
		                          e1.toString());
		}
	    } else {
		this.disconnect();    // connection broken
		throw e;
	    }
	}

	// wait for response, queuing request and/or parsing if necessary
	try {
	    // The receiving lock keeps pipelined responses on the shared stream in order.
	    synchronized (httpReq.getReceivingLock()) {
	    try {
		// A queued request takes its own queue position. A request that is not queued waits behind
		// every request still pending.
		int currReqIdx =
			httpReq.indexOfRequest(this);
		if (currReqIdx >= 0)
		    httpReq.removePLRequest(currReqIdx);
		else
		    currReqIdx = httpReq.getPLRequestCount();

		// The responses of requests queued ahead are read first, so the stream is positioned at
		// this request's response.
		if (currReqIdx > 0) // requesting this stream before
                                // other requests
		    httpReq.requestGetInputStream(currReqIdx-1);
		this.input = httpReq.getInputStream();
		readRespHeaders(this.input);
		// clear the response header if this request is 100-continue
		if (this.responseCode == 100) {
		    this.clearRespHeaders();
		    readRespHeaders(this.input);
		}
		// With pipelining the body is read right away. This frees the stream for the next queued
		// response while the lock is held.
		if (doPipelining) { // pull the response's message body
		    readInputStream();
		}
	    } catch (IOException e) {
		// Closing the shared request object also fails every other request pipelined on it.
		httpReq.close();
		throw e;
	    }
	    }
	} catch (IOException e) {
	    // retry once unless this is a POST, a response status line has
	    // already been read, or the connection is known to be dead
	    if ((this.httpReq == null || this.httpReq.isConnAlive()) &&
		(this.respStatusLine == null && !method.equals("POST"))) {
		this.disconnect();    // connection broken
		this.doPipelining = false; // disable PL this time around
		try {
		    this.sendRequest();
		    this.input = httpReq.getInputStream();
		    readRespHeaders(this.input);
		    // clear the response header if this request is 100-continue
		    if (this.responseCode == 100) {
			this.clearRespHeaders();
			readRespHeaders(this.input);
		    }
		} catch (IOException e1) {
		    this.disconnect(); // connection broken
		    throw new IOException("Exception retrying request: " + 
		                          e1.toString());
		}
	    } else {
		this.disconnect(); // connection broken
		throw e;
	    }
	}

	String location = null;
	// Redirects are followed only for GET and HEAD without pipelining, and at most four times.
	if (!doPipelining && HttpURLConnection.getFollowRedirects() &&
	    (method.equals("GET") || method.equals("HEAD"))) {   // using redirect
	    final int maxRedirects = 4; // max number of redirects to follow
	    for (int i = 0; i < maxRedirects; i++) {
		location = this.respHeaders.getProperty("Location"); // redirect location
		// A 3xx status other than 304 redirects only when a Location header is present.
		if (!((responseCode/100) == 3 &&          // response code of 3xx
		    responseCode != 304 &&                // except, not modified
		    location != null))                    // non-null redirect
		    break;    // no redirection for this round

		// do handshake, create a new HTTP connection object if
		// necessary
		URL qualLoc = null;     // qualified redirect
		try {
		    // Only absolute https Locations are followed. Any other Location stops redirecting,
		    // and the 3xx response is returned as is.
		    qualLoc = fromURLString(location);
		} catch (MalformedURLException e)  {
		    break;    // badly formed URL, no redirection
		}

		// reached only when it is a valid redirection

		// read the message body before redirecting in case of
		// keep-alive
		readInputStream();

		// default to the default port
		int  locPort  = qualLoc.getPort();
		// The body of the 3xx response has just been drained, so a kept-alive stream starts at the
		// next response. Missing ports default to 443 before they are compared.
		if (locPort == -1)
		    locPort = DEFAULT_PORT;
		int  urlPort  = url.getPort();
		if (urlPort == -1)
		    urlPort = DEFAULT_PORT;

		// The same connection is reused only for the same host and port, a status other than 305,
		// and a connection that is still kept alive. In that case sentRequest and readHeaders are
		// reset, so the next response's headers are read.
		if (qualLoc.getHost().equalsIgnoreCase(url.getHost()) &&
		    locPort == urlPort && responseCode != 305 && connAlive) {
		    sentRequest = false;
		    readHeaders = false;
		} else {
		    this.disconnect();
		}
		// For 305 the Location becomes the proxy and the target URL stays the same. This only
		// takes effect on a new connection because disconnect was called above.
		if (responseCode == 305) {
		    setProxy(qualLoc.getHost(), qualLoc.getPort());
		} else {
		    // After a switch to another host, the Host header is dropped so sendRequest rebuilds
		    // it from the new URL.
		    this.url = qualLoc;

		    // if not in keep-alive connection, reset the Host header
		    if (!connected)
		        this.setRequestProperty("Host", null); // force reset
		}

		try {
		    this.sendRequest();
		    this.input = httpReq.getInputStream();
		    readRespHeaders(this.input);
		    // clear the response header if this request is 100-continue
		    if (this.responseCode == 100) {
			this.clearRespHeaders();
			readRespHeaders(this.input);
		    }
		} catch (IOException e1) {
		    this.disconnect();  // connection broken
		    throw new IOException("Exception redirecting to " + location + 
					  ": " + e1.toString());
		}
	    }
	}

	// Without pipelining the body is read here, after all redirects. With pipelining it was
	// already read under the receiving lock.
	if (!doPipelining) {
	    readInputStream();
	}

	this.readInput = true;

	return this.input;
    }

    /**
     * Reads body message from the response and fix up the response headers.
     */
    private void readInputStream() throws IOException {
	String transEnc  = null;
	String lenStr    = null;
	int    length    = -1;
	       // Header lookups go through Properties, so they are case-sensitive on the stored
	       // title-case keys.
	       transEnc  = this.respHeaders.getProperty("Transfer-Encoding");
	       lenStr    = this.respHeaders.getProperty("Content-Length");

	if (lenStr != null) {
	    try {
		length = Integer.parseInt(lenStr);
	    } catch (NumberFormatException nfe) {
		throw new ProtocolException("Invalid Content-Length " + lenStr);
	    }
	}

	// These responses never have a body, whatever the headers say, so nothing is read from the
	// stream.
	if (method.equals("HEAD") || responseCode < 200 || 
	    responseCode == 204 || responseCode == 205 || responseCode == 304) {
	    this.msgLen = 0;
	    this.input = new EmptyInputStream();

	} else if (transEnc != null && 
	    transEnc.trim().toLowerCase().endsWith("chunked")) {
	    // Transfer-encoding "chunked" must always be the last 
	    // transfer-coding
	    decodeChunkedBody();

	} else if (length != -1) {
	    // A body is read as chunked when Transfer-Encoding ends in "chunked", even if
	    // Content-Length is present.
	    this.msgLen = length;
	    if (msgLen > 0) {
		UnsyncByteArrayOutputStream body = new UnsyncByteArrayOutputStream();
		// The buffer is capped at 8192 bytes. Reading stops at Content-Length, so bytes of the
		// next response are not consumed.
		byte[] buf       = new byte[Math.min(msgLen, 8192)];
		int    offset    = 0;
		int    bytesRead = 0;
		try {
		    while (offset < msgLen) {
			bytesRead = input.read(buf, 0,
					       Math.min(buf.length, msgLen-offset));
			if (bytesRead == -1)
			    break;
			body.write(buf, 0, bytesRead);
			offset += bytesRead;
		    }

		    if (offset < msgLen)
			throw new IOException("Unexpected end of response data: expected " + 
					      msgLen + " bytes, received " + offset + " bytes");
		    this.input = new ByteArrayInputStream(body.toByteArray());
		} catch (IOException e) {
		    disconnect();
		    throw e;
		}
	    } else
		this.input = new EmptyInputStream();
	}

	// determine if we keep the connection alive
	String httpReqHd = this.getRequestProperty("Connection");
	if (httpReqHd != null)
	    httpReqHd = httpReqHd.toLowerCase();
	// For HTTP/1.0 requests the connection is kept only if the request asked for keep-alive. For
	// HTTP/1.1 it is kept unless the request said close. The response then gets the same test
	// against its own version.
	this.connAlive =
	    (this.httpVersionMinor == 0 && (httpReqHd != null && 
					    httpReqHd.indexOf("keep-alive") != -1)) ||
	    (this.httpVersionMinor == 1 && (httpReqHd == null ||
		 			    httpReqHd.indexOf("close") == -1));
	if (this.connAlive) {
	    String resHd = (String)this.respHeaders.get("Connection");
	    if (resHd != null)
		resHd = resHd.toLowerCase();
	    // Any response version other than 1.0 or 1.1 closes the connection.
	    this.connAlive =
	        (this.respVersion.equalsIgnoreCase("HTTP/1.0") && 
		 (resHd != null && resHd.indexOf("keep-alive") != -1)) ||
	        (this.respVersion.equalsIgnoreCase("HTTP/1.1") && 
		 (resHd == null || resHd.indexOf("close") == -1));
	    // A body with no known length can only be delimited by closing, so the connection cannot
	    // be reused.
	    if (this.connAlive && this.msgLen == -1)
		this.connAlive = false;
	}

	// remove this request from HTTP/1.1 hashtable if it
	// shall be closed, otherwise return it to the pool
	httpReq.setConnAlive(this.connAlive);
	// A dead request object is removed from its host:port list. A live request that is not
	// pipelined is put back so later connections can reuse it. A pipelined one is already listed.
	// The lists change under the lock that the pool lookup holds while it walks them.
	synchronized (lockHashtable) {
	    if (this.connAlive == false) {
		Vector v = (Vector)httpReqs.get(this.httpReq.getHost() + ":" +
				 httpReq.getPort());
		if (v != null) 
		    v.removeElement(httpReq);
	    } else if (!httpReq.isDoingPipeline()) {
		String key = this.httpReq.getHost() + ":" + httpReq.getPort();
		Vector v = (Vector)httpReqs.get(key);
		if (v == null) {
		    v = new Vector();
		    httpReqs.put(key, v);
		}
		v.addElement(httpReq);
	    }
	}
    }

    /**
     * Tests if the connection should be kept alive for the next request on the
     * same host.
     *
     * @return <code>true</code> if the connection can be kept alive,
     *         <code>false</code> otherwise
     */
    public boolean isConnAlive() {
	// The full response must be read before keep-alive is known. A failure counts as not alive.
	try {
	    getInputStream();
	} catch (IOException e) {
	    connAlive = false;
	}
	return connAlive;
    }

    /**
     * Closes this connection, and try to remove it from
     * the HTTP/1.1 corresponding request pool in the cache.
     */
    public void disconnect() {
	if (this.httpReq != null) {
	    // The whole host:port list is dropped, not just this entry.
	    httpReqs.remove(this.httpReq.getHost() + ":" + httpReq.getPort());
	    this.httpReq.close();
	    this.httpReq = null;
	}
	this.readInput     = false;
	this.readHeaders   = false;
	this.sentRequest   = false;
	this.connAlive     = false;
	// Every flag is reset, so a later call resends from scratch on a new request object.
	this.connected     = false;
    }

    //-----------------------------------------------------------------
    // routines for HTTP/1.1 HttpsRequests pool maintenance

    // set specified request header if it is not set
    private void setHeaderIfNotSet(String key, String val) {
	// A header the caller set explicitly always wins over the defaults filled in here.
	if (this.getRequestProperty(key) == null)
	    this.setRequestProperty(key, val);
    }



    /**
     * Returns a HTTP/1.1 connection whether from an HttpsRequest from 
     * the pool or a new one, removing the request object from the 
     * HttpsRequest pool.
     */
    private HttpsRequest getHttpsRequestFromPool(
	String hp, String host, int port, SSLParams params, int httpProxyVersionMinor,
	String proxyHost, int proxyPort, String proxyReqHdrs) 
        throws IOException {
	// All pool lookups and changes run under one class-wide lock. This includes the handshake for
	// a new request.
	synchronized (lockHashtable) {
	    Vector httpRequestVector = (Vector)httpReqs.get(hp);
	    if (httpRequestVector == null) {
		httpRequestVector = new Vector();
		httpReqs.put(hp, httpRequestVector);
	    }

	    HttpsRequest httpRequest = null;

	// first, see if there is a non-locked request with the same proxy
	// setting (if any) and the same SSL params
	boolean matchFound = false;
	int     size       = httpRequestVector.size();
	for (int i = 0; i < size; i++) {
	    httpRequest = (HttpsRequest)httpRequestVector.elementAt(i);

	    // A non-pipelined caller takes only an idle, non-pipelined entry, and removes it from the
	    // pool so no other caller can use it.
	    if (!matchFound && !this.doPipelining && 
		!httpRequest.isDoingPipeline()) {
		String pHost = httpRequest.getProxyHost();
		// SSL params must be the same object, not merely equal. Proxy hosts match on identity or
		// case-insensitively, so two null proxy hosts also match.
		if (params == httpRequest.getSSLParams() &&
		    (proxyHost == pHost ||
		     proxyHost != null && proxyHost.equalsIgnoreCase(pHost) &&
		     proxyPort == httpRequest.getProxyPort() &&
		     proxyReqHdrs.equalsIgnoreCase(httpRequest.getProxyReqHeaders()))) {
		    httpRequestVector.removeElement(httpRequest); // taken out of the pool while in use
		    matchFound = true;
		}
	    }

	    // A pipelined match stays in the pool, so other pipelined requests can share it.
	    if (!matchFound && doPipelining && !this.method.equals("POST") &&
		httpRequest.isDoingPipeline()) {
		String pHost = httpRequest.getProxyHost();
		if (params == httpRequest.getSSLParams() &&
		    (proxyHost == pHost ||
		     proxyHost != null && proxyHost.equalsIgnoreCase(pHost) &&
		     proxyPort == httpRequest.getProxyPort() &&
		     proxyReqHdrs.equalsIgnoreCase(httpRequest.getProxyReqHeaders()))) {
		    matchFound = true;
		}
	    }

	    if (matchFound)
		break;
	}

	if (matchFound) { // using matched non-locked request
	    httpRequest.setSoTimeout(this.soTimeout);
	    httpRequest.setTcpNoDelay(this.tcpNoDelay);
	    return httpRequest;
	}


	// second, if doing pipeline op and not a POST request, 
	// search request list and see if there is a request 
	// with same proxy setting and SSL params
	if (doPipelining && !method.equals("POST")) {
	    matchFound = false;
	    size = httpRequestVector.size();
	    for (int i = 0; i < size; i++) {
		httpRequest = (HttpsRequest)httpRequestVector.elementAt(i);

		String pHost = httpRequest.getProxyHost();
		if (params == httpRequest.getSSLParams() &&
		    (proxyHost == pHost ||
		     proxyHost != null && proxyHost.equalsIgnoreCase(pHost) &&
		     proxyPort == httpRequest.getProxyPort() &&
		     proxyReqHdrs.equalsIgnoreCase(httpRequest.getProxyReqHeaders())))
		    matchFound = true;

		if (matchFound) {
		    httpRequest.setDoingPipeline(true);
		    matchFound = true;
		}

		if (matchFound)
		    break;
	    }

	    if (matchFound) { // using matched pipeline request
		httpRequest.setSoTimeout(this.soTimeout);
	        httpRequest.setTcpNoDelay(this.tcpNoDelay);
		return httpRequest;
	    }
	}

	// third, no request with the matched settings is found
	// create a new request object
	httpRequest = new HttpsRequest(
			      host, port, params, 
			      httpProxyVersionMinor, proxyHost, proxyPort,
			      proxyReqHdrs, false);
	// Socket options are applied before the handshake, so the timeout also covers the handshake.
	httpRequest.setSoTimeout(soTimeout);
	httpRequest.setTcpNoDelay(tcpNoDelay);
	httpRequest.performHandshake();
	// Only pipelined objects join the pool at creation. Others join later in readInputStream, once
	// they are known to stay alive.
	if (doPipelining) {
	    httpRequest.setDoingPipeline(true);
	    httpRequestVector.addElement(httpRequest);
	}
	return httpRequest;
	}
    }

    /**
     * Stands for a response with no body. available() and read() both report nothing to read.
     */
    private static class EmptyInputStream extends InputStream {
	public int available() {
	    return 0;
	}

	public int read() {
	    return -1;
	}
    }
}
