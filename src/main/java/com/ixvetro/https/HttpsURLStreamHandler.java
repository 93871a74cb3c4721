package com.ixvetro.https;

import com.ixvetro.SSL.SSLParams;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
A URL stream handler intended to be used for HTTPS.
<P>

This stream handler comes with optional parameters: SSL parameters, a tunneling proxy host and port, and a pipelining flag. If a proxy host is set, connections opened through this handler are tunneled through that proxy; otherwise they go directly to the server.

<P> To use this stream handler, one can install it via a URLStreamHandlerFactory with
<P><code><pre> URL.setURLStreamHandlerFactory(new HttpsURLStreamHandlerFactory());</pre></code>
*/

public class HttpsURLStreamHandler extends URLStreamHandler {

  private SSLParams params;
  private String proxyHost = null;
  /**
   * -1 is carried through to HttpsRequest, which turns it into port 443.
   */
  private int proxyPort = -1;
  private boolean doPipelining = false;

  public HttpsURLStreamHandler() {
    this(false);
  }

  public HttpsURLStreamHandler(boolean pipelining) {
    // Each handler built this way gets its own new SSLParams.
    this(new SSLParams(),pipelining);
  }

  public HttpsURLStreamHandler(SSLParams params) {
    this(params,false);
  }

  /**
   * This constructor does not check params for null; HttpsRequest replaces a null with new
   * SSLParams().
   */
  public HttpsURLStreamHandler(SSLParams params, boolean pipelining) {
    this.params = params;
    this.doPipelining = pipelining;
  }

  public HttpsURLStreamHandler(SSLParams params, String proxyHost, int proxyPort) {
    this(params,proxyHost,proxyPort,false);
  }

  public HttpsURLStreamHandler(SSLParams params,
			       String proxyHost,
			       int proxyPort,
			       boolean pipelining) {
      
    this.params = params;
    this.proxyHost = proxyHost;
    this.proxyPort = proxyPort;
    this.doPipelining = pipelining;
  }

  public HttpsURLStreamHandler(String proxyHost, int proxyPort) {
    this(proxyHost,proxyPort,false);
  }

  public HttpsURLStreamHandler(String proxyHost, int proxyPort, boolean pipelining) {
    this(new SSLParams(),proxyHost,proxyPort,pipelining);
  }

  protected URLConnection openConnection(URL url)
  throws IOException {
    URLConnection urlConn = null;
    
    // A non-null proxy host alone decides tunneling; the proxy port is passed as given.
    if (proxyHost != null) {
      urlConn = new HttpsURLConnection(url,params,proxyHost,proxyPort,doPipelining);
    } else {
      urlConn = new HttpsURLConnection(url,params,doPipelining);
    }

    return urlConn;
  }
}
