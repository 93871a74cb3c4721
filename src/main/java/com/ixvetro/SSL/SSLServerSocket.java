package com.ixvetro.SSL;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
   SSLServerSocket is used like ServerSocket, but with 
   a constructor that includes an SSLParams parameter.
   accept() is overridden here so that the SSLSocket that it 
   returns is already handshaked.
*/
public class SSLServerSocket extends ServerSocket {
    
  /**
   * This can be a clone made by initialize, so it is not always the caller's SSLParams object.
   */
  private SSLParams params;
  public SSLServerSocket(int port) throws IOException {
    this(port, new SSLParams());
  }
  public SSLServerSocket(int port, SSLParams params) throws IOException {
    super(port);
    this.params = params;
    initialize();
  }
  public SSLServerSocket(int port, int backlog) throws IOException {
    this(port, backlog, new SSLParams());
  }
  public SSLServerSocket(int port, int backlog, SSLParams params) 
    throws IOException {
    super(port, backlog);
    this.params = params;
    initialize();
  }
  public SSLServerSocket(int port, int backlog, InetAddress ifAddr) 
    throws IOException {
    this(port, backlog, ifAddr, new SSLParams());
  }
  public SSLServerSocket(int port, int backlog, InetAddress ifAddr, 
                         SSLParams params) 
    throws IOException {
    super(port, backlog, ifAddr);
    this.params = params;
    initialize();
  }

  // gives resumable params their own server session cache
  private void initialize() 
    throws IOException 
  {
    // The clone is made first so the caller's SSLParams gains no cache. Because the clone is
    // shallow, its arrays and other caches are still shared.
    if (params.getResumableSessions()
        && params.getServerSessionCache() == null) {
      params = (SSLParams) params.clone();
      params.setServerSessionCache(new HashtableSessionCache());
    } 
  }

  /**
     Returns a socket that is already SSL handshaked.
     At the same time, the current thread is blocked until
     a client connects.
     If you want the socket to be returned without being
     handshaked, use acceptNoHandshake().
  */
  public Socket accept() throws IOException {
    // The cast holds because acceptNoHandshake always creates an SSLSocket. If the handshake
    // throws, the exception propagates and no socket is returned.
    SSLSocket socket = (SSLSocket) acceptNoHandshake();
    socket.performAcceptHandshake();
    return socket;
  }

  /**
     Returns a socket without having a handshake negotiated.
     This method blocks while waiting for a connection request.
  */
  public Socket acceptNoHandshake() 
    throws IOException 
  {
    // Every accepted socket shares this one params object.
    SSLSocket socket = new SSLSocket(params);
    implAccept(socket);    
    // must run after implAccept
    socket.initialize();
    if (socket.getRecord().getSessionState().getDebug()) {
      socket.getRecord().getSessionState().debugln("Connection from " + 
                                socket.getInetAddress().getHostName());
    }
    return socket;
  } 

  public ServerSessionCache getServerSessionCache() {
    return params.getServerSessionCache();
  }

  public void clearServerSessionCache() {
    // When sessions are not resumable and no cache was set, this throws NullPointerException.
    params.getServerSessionCache().clearServerSessionCache();
  }

}
