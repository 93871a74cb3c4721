package com.ixvetro.https;

import com.ixvetro.SSL.SSLParams;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
A URL stream handler factory intended to be used for HTTPS urls. This factory comes with optional parameters: SSL parameters, a tunneling proxy host and port, and a pipelining flag, which are passed on to the HttpsURLStreamHandler it creates for the "https" protocol. For other protocols it returns null.

To use this factory, one must install it via URL.setURLStreamHandlerFactory():<P>
<pre><code> URL.setURLStreamHandlerFactory(new HttpsURLStreamHandlerFactory());</code></pre>
*/
 
public class HttpsURLStreamHandlerFactory implements URLStreamHandlerFactory {

    /**
     * params stays null only if one of the SSLParams constructors is given null.
     */
    private SSLParams params = null;
    private String proxyHost = null;
    private int proxyPort = -1;
    private boolean doPipelining = false;
    
    public HttpsURLStreamHandlerFactory() {
      this(false);
    }
    
    public HttpsURLStreamHandlerFactory(boolean pipelining) {
      this(new SSLParams(),pipelining);
    }

    public HttpsURLStreamHandlerFactory(SSLParams params) {
      this(params,false);
    }

    public HttpsURLStreamHandlerFactory(SSLParams params, boolean pipelining) {
	this.params = params;
        this.doPipelining = pipelining;
    }
    
    public HttpsURLStreamHandlerFactory(SSLParams params, String proxyHost, int proxyPort) {
      this(params,proxyHost,proxyPort,false);
    }

    public HttpsURLStreamHandlerFactory(String proxyHost, int proxyPort) {
      this(proxyHost,proxyPort,false);
    }
    public HttpsURLStreamHandlerFactory(String proxyHost, int proxyPort, boolean pipelining) {
      this(new SSLParams(),proxyHost,proxyPort,pipelining);
    }
    
    public HttpsURLStreamHandlerFactory(SSLParams params,
                                        String proxyHost, int proxyPort,
                                        boolean pipelining) {

      this.params = params;
      this.proxyHost = proxyHost;
      this.proxyPort = proxyPort;
      this.doPipelining = pipelining;
    }

    public URLStreamHandler createURLStreamHandler(String protocol) {

	// Matched without regard to case. A null protocol throws NullPointerException.
	if (protocol.equalsIgnoreCase("https")) {
                
          if (proxyHost != null) {
            // Each call creates a new handler, but all of them share this factory's SSLParams
            // instance.
            return new HttpsURLStreamHandler(params,proxyHost,proxyPort,doPipelining);
          } else {
            return new HttpsURLStreamHandler(params,doPipelining);
          }
	}

	// Returning null leaves other protocols to the default handlers of the URL class.
	return null;
    }
    
}
