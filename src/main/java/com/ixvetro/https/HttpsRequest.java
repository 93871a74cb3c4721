package com.ixvetro.https;

import com.ixvetro.SSL.SSLParams;
import com.ixvetro.SSL.SSLSocket;
import com.ixvetro.SSL.SSLTunneledSocket;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.util.Vector;

/**
 * Class to represent one HTTPS request.
 */
class HttpsRequest {

  /**
   * Used both for the server and for the proxy when either port is given as -1.
   */
  private static final int DEFAULT_PORT = 443;

  // destination host and port
  private String host;
  private int port;

  // request headers and content
  private String headers;
  private byte[] content;

  // SSL data
  private SSLSocket socket;
  private SSLParams params;

  // tunneling proxy data
  private String proxyHost;
  private int proxyPort;
  private String proxyReqHeaders;
  private int httpProxyVersionMinor;
  private boolean usingProxy;
  
  // pipelining
  private boolean connAlive;
  private boolean doingPipeline;

  // list of HttpsURLConnection objects (requests) in this request's
  // pipeline
  private Vector plRequests = new Vector();

  // buffered stream on the socket output so that headers and body
  // can be sent in two different calls
  private OutputStream sockOut;

  // whether the headers of the current request have been sent
  private boolean sentHeaders;

  // lock objects used to synchronize access to the socket
  // (sending and receiving)
  private final Object receivingLock = new Object();
  private final Object sendingLock = new Object();
    
  /**
   * Create an HTTPS request, performing the handshake on connection.*/

  public HttpsRequest(String host, int port, SSLParams params,
		      int httpProxyVersionMinor,
		      String proxyHost, int proxyPort, String proxyReqHeaders)
  throws IOException {
                      
    this(host,port,params,httpProxyVersionMinor,proxyHost,proxyPort,proxyReqHeaders,true);
  }
  
  /** Create an HTTPS request.*/
  public HttpsRequest(String host, int port, SSLParams params,
                      int httpProxyVersionMinor,
                      String proxyHost, int proxyPort, String proxyReqHeaders,
                      boolean conn)
  throws IOException {
    
    this.host = host;
    this.port = port;
      
    // -1 means no port given, matching the default proxyPort used by the stream handler.
    if (this.port == -1)
      this.port = DEFAULT_PORT;
    
    this.params = params;
    
    if (this.params == null)
      this.params = new SSLParams();
    
    this.proxyHost = proxyHost;
    this.proxyPort = proxyPort;
    
    if (this.proxyPort == -1)
      this.proxyPort = DEFAULT_PORT;
    
    this.proxyReqHeaders = proxyReqHeaders;
    
    if (this.proxyReqHeaders == null)
      this.proxyReqHeaders = "";
    
    this.httpProxyVersionMinor = httpProxyVersionMinor;
    
    connect (conn);
  }
    
  /**
   * Connect to remote server and perform handshake if conn is true.
   */
  public void connect(boolean conn)
  throws IOException {

    // Calling connect again never replaces an existing socket, so performHandshake can reuse the
    // one opened by the constructor.
    if (socket != null)
      return;
    
    // is a tunneling proxy given ?
    if (proxyHost != null) {
      
      // The tunnel is set up in stages: proxy HTTP version, then the proxy CONNECT exchange, and
      // only then the SSL handshake, which needs the tunnel in place.
      socket = new SSLTunneledSocket(host,port,
				     proxyHost,proxyPort,proxyReqHeaders,
				     params,
				     false);
      
      usingProxy = true;

      // set the HTTP version
      ((SSLTunneledSocket)socket).setHttpProxyVersionMinor(httpProxyVersionMinor);
      
      // make connection to proxy; this is not the SSL handshake
      ((SSLTunneledSocket)socket).connectToProxy(proxyReqHeaders);
      
      // if needed, perform SSL handshake
      if (conn)
	socket.performClientHandshake();
    } else {
      // For a direct connection the handshake flag is passed to the socket constructor instead of
      // being performed here.
      socket = new SSLSocket(host,port,params,conn);
    }
  }
  
  /** 
   * Set timeout on socket.
   * @throws IllegalArgumentException if the timeout is negative.
   */
  public void setSoTimeout(int timeout) 
    throws IOException {
    if (timeout < 0)
      throw new IllegalArgumentException("Illegal timeout value "+timeout);
    if (socket != null) {
      socket.setSoTimeout(timeout);
    }
  }

  /** 
   * Return the timeout currently set on the underlying socket.
   */
  public int getSoTimeout()
    throws IOException {
    // -1 and false below are returned when no socket exists.
    if (socket != null)
      return socket.getSoTimeout();
    else
      return -1;
  }
  
  /** 
   * Set TCP_NODELAY flag on socket.
   */
  public void setTcpNoDelay(boolean on)
    throws IOException {
    if (socket != null) {
      socket.setTcpNoDelay(on);
    }
  }

  /** 
   * Get the value of the TCP_NODELAY flag.
   */
  public boolean getTcpNoDelay()
    throws IOException {
    if (socket != null)
      return socket.getTcpNoDelay();
    else
      return false;
  }
  
  /** Performs the client handshake. */
  public void performHandshake()
  throws IOException {
    connect(false);
    if (!socket.handshakePerformed()) {
      socket.performClientHandshake();
    }
  }

  /**
   * Set the request headers.
   */
  public void setHeaders(String headers) {
    // Headers and content may be set once per request; sendBody clears both so the next request
    // can set them again.
    if (this.headers != null)
      throw new IllegalStateException("HTTP Request headers already set.");
    
    this.headers = headers;
  }

  /**
   * Set the request content.
   */

  public void setContent(byte[] content) {
    if (this.content != null)
      throw new IllegalStateException("HTTP Request content already set.");

    this.content = content;
  }

  public void setConnAlive(boolean connAlive) {
    this.connAlive = connAlive;
  }

  public boolean isConnAlive() {
    return connAlive;
  }

  public void setDoingPipeline(boolean doingPipeline) {
    this.doingPipeline = doingPipeline;
  }

  public boolean isDoingPipeline() {
    return doingPipeline;
  }

  public void addPLRequest(HttpsURLConnection urlConn) {
    plRequests.addElement(urlConn);
  }

  public void removePLRequest(int k) {
    plRequests.removeElementAt(k);
  }

  public int getPLRequestCount() {
    return plRequests.size();
  }

  public int indexOfRequest(HttpsURLConnection urlConn) {
    return plRequests.indexOf(urlConn);
  }

  public void requestGetInputStream(int k)
    throws IOException {
    ((HttpsURLConnection)plRequests.elementAt(k)).getInputStream();
  }

  public SSLSocket getSocket() {
    return socket;
  }

  public SSLParams getSSLParams() {
    return params;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public String getProxyHost() {
    return proxyHost;
  }

  public int getProxyPort() {
    return proxyPort;
  }

  public String getProxyReqHeaders() {
    return proxyReqHeaders;
  }

  public void sendHeaders(boolean flush) throws IOException {
    if (sentHeaders)
      throw new ProtocolException("HTTP headers already sent");

    // Uses the platform default charset. Requires setHeaders to have run, or this throws
    // NullPointerException.
    byte[] hb = headers.getBytes(); // headers bytes
    int hblen = hb.length;          // headers bytes length
    int cblen = (content != null) ? content.length : 0;
    // The buffer holds headers and body up to 16384 bytes, so a small request goes out in one
    // write. Example: 300 header bytes and 1000 content bytes give a 1300-byte buffer.
    int outbufSize = Math.min(hblen + cblen,16384);
    
    // The buffered stream lets headers and body be sent in two calls while still being written
    // together when flush is false.
    sockOut = new BufferedOutputStream(socket.getOutputStream(),outbufSize);
    sockOut.write(hb);
    
    if (flush)
      sockOut.flush();
    
    sentHeaders = true;
  }

  public void sendBody() throws IOException {

    if (!sentHeaders)
      throw new ProtocolException("HTTP headers not yet sent");
      
    if (content != null)
      sockOut.write(content);
    
    sockOut.flush();
    
    headers = null;
    content = null;
    // The stream is dropped, not closed, so the connection can carry the next request.
    sockOut = null; // doesn't get closed, i.e., the underlying socket isn't closed
    sentHeaders = false;
  }

  public InputStream getInputStream() throws IOException {
    return socket.getInputStream();
  }

  public boolean usingProxy() {
    return usingProxy;
  }

  public void close() {
    try {
      if (socket != null)
	socket.close();
    } catch (IOException e) {
    }
  }

  /**
   * Callers synchronize on these two objects; sending and receiving use separate locks so one need
   * not wait for the other.
   */
  public Object getSendingLock() {
    return sendingLock;
  }

  public Object getReceivingLock() {
    return receivingLock;
  }
}
