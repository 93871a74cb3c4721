package com.ixvetro.SSL;

import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;

import java.io.IOException;

/** An object containing references to variables and objects used in the
 *  handshake protocol. This prevents redundant parameter passing in
 *  the handshake methods between the client and server classes.
 *  For example, this collects the protocol
 *  versions, indication of certificate requested,
 *  SSLParams object for this connection, and the <b>perpetually</b> latest
 *  client version.
 *  <p>
 *  For client, the <b>perpetually</b> latest
 *  client version is what was initially contained in the params.
 */
class HandshakeParams 
{
  //the protocol variables that are to be started out with
  private boolean certRequested;
  private boolean client;
  private SSLParams params;
  private ProtocolVersion latestClientVersion;
  //this should be the address user wants to connect to;
  //if null, not specified
  private String serverName;
  private PrivateKey tempPrivateKey;
  //the message recorded for finished message creation/input
  private byte[] messageRecorded;
  private UnsyncByteArrayOutputStream messageRecordedOS;
  private RandomBitsSource rbs;
  //the crypto engine
  private SSLCrypto sslCrypto;
  
  /** Creates HandshakeParams with given parameters.
   *  @param params the SSLParams object containing info about the protocols
   *  @param client true if client
   *  @exception IOException if an I/O error occurs
   */
  public HandshakeParams(SSLParams params, boolean client, SSLCrypto c)
    throws IOException
  {
    // client and sslCrypto must be assigned before setParams, which uses sslCrypto for rbs and
    // client for latestClientVersion.
    this.client = client;
    sslCrypto = c;
    setParams(params);
    // The transcript starts empty. It only grows through addMessage and is never reset here.
    messageRecordedOS = new UnsyncByteArrayOutputStream();
  }
    
  /**
   * Sets the SSLParams for this HandshakeParams.
   * @param params the SSLParams to use
   */
  public final void setParams(SSLParams params) throws IOException
  {
    this.params = params;
    // rbs is rebuilt on every setParams call. setSSLParams replaces params only and leaves rbs and
    // latestClientVersion as they were.
    rbs = sslCrypto.getRBS(params.getRNG());
    // On a server this starts as null and stays null until setLatestClientVersion is called.
    latestClientVersion = client? params.getProtocolVersion() : null;
  }

  /**
   * Adds the message to the message recording output stream so
   * it can be used to compute the finished message.
   * @param message the message to record
   */
   public final void addMessage(byte[] message) throws IOException
  {
    try
    {
      // Messages are appended in call order. Finished and CertificateVerify hash this exact
      // concatenation, so order and completeness matter.
      messageRecordedOS.write(message);
    }
    catch (IOException e)
    {
      // A write failure is raised as fatal INTERNAL_ERROR under "TLS1" and HANDSHAKE_FAILURE under
      // "SSL3".
      AlertException ec = new AlertException(e.toString(), 
                                             "TLS1", 
                                             new Alert(Alert.Level.FATAL,
                                                       Alert.Error.INTERNAL_ERROR));
      ec.addAlert("SSL3", 
                  new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
      throw ec;
    }
  }
  
  /**
   * Gets the byte array of the messages that were recorded into this object.
   * @return the messages recorded
   */
  public final byte[] getMessageRecord()
  {
    // Returns every message recorded so far, in order; this is the transcript that Finished and
    // CertificateVerify hash.
    return messageRecordedOS.toByteArray();
  }
  
  /** Gets if this handshake is for client or server.
   *  @return true if client, false if server
   */
  public final boolean isClient() { return client; }
  
  /** Sets if this handshake is for client or server.
   *  @param client true if client, false if server
   */
  public final void setClient(boolean client) { this.client = client; }
  
  /** Gets the SSLCrypto for this session
   */
  public final SSLCrypto getSSLCrypto() { return sslCrypto; }
      
  /** Gets the SSLParams object for this HandshakeParams
   * @return the SSLParams object of this HandshakeParams
   */
  public final SSLParams getSSLParams() { return params; }
  
  /** Sets the SSLParams object of this HandshakeParams
   * @param p the SSLParams to set to
   */
  public final void setSSLParams(SSLParams p) { params = p; }
  
  /** Sets if certificate was requested
   *  @param cr the boolean value for certificate requested
   */
  public final void setCertRequested(boolean cr) { certRequested = cr; }
  
  /** Gets the boolean value for certificate requested
   *  @return true if certificate requested, otherwise false
   */
  public final boolean getCertRequested() { return certRequested; }
  
  /** Sets the <b>perpetually</b> latest client version
   *  @param v the ProtocolVersion to use
   */
  public final void setLatestClientVersion(ProtocolVersion v) { latestClientVersion = v; }
  
  /** Gets the <b>perpetually</b> latest client version
   *  @return the <b>perpetually</b> latest client version
   */
  public final ProtocolVersion getLatestClientVersion() { return latestClientVersion; }
    
  /**
   * Tests if the given version is an acceptable version for the SSLParams.
   * @param version the protocol version to test
   * @return true if acceptable; otherwise, false
   */
  public final boolean acceptableVersion(ProtocolVersion version)
                                       throws SSLException
  {
    int major = version.getMajor();
    int minor = version.getMinor();
    
    // SSL3 needs allowSSL3. TLS1 and any other version with major >= 3 pass if either TLS1 or SSL3
    // is allowed. A major version below 3 always yields false.
    if (version.equals(ProtocolVersion.SSL3) && params.getAllowSSL3())
       return true;
    if (version.equals(ProtocolVersion.TLS1) &&
        (params.getAllowTLS1() || params.getAllowSSL3()))
      return true;
    if (!version.equals(ProtocolVersion.SSL3) &&
        major >= 3 && 
        (params.getAllowTLS1() || params.getAllowSSL3()))
      return true;
    return false;
  }
  
  /** 
   * Gets the SSL protocol version the server should use.
   *  @param in ProtocolVersion represented by the latest client version
   *  @return ProtocolVersion to use from now on
   */
  public final ProtocolVersion getProtocolVersionServer(ProtocolVersion in)
       throws SSLException {
    int major = in.getMajor();
    int minor = in.getMinor();
    
    // The highest allowed version the client supports wins. Example: a client at 3.1 with TLS1 off
    // and SSL3 on gets SSL3; a client at 2.0 with only SSL3 allowed gets the exception.
    if (params.getAllowTLS1() && (major >= 3 && minor >= 1))
      return ProtocolVersion.TLS1;
    else if (params.getAllowSSL3() && (major >= 3 && minor >= 0))
      return ProtocolVersion.SSL3;
    else if (params.getAllowSSL2() && (major >= 2 && minor >= 0))
      return ProtocolVersion.SSL2;
    else {
      // The fatal alert is PROTOCOL_VERSION under "TLS1" and HANDSHAKE_FAILURE under "SSL3".
      AlertException e = new AlertException("Unacceptable protocol version", 
                                            "TLS1", 
                                            new Alert(Alert.Level.FATAL, 
                                                      Alert.Error.PROTOCOL_VERSION));
      e.addAlert("SSL3", 
                 new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
      throw e;
    }
  }
  
  /** Gets whether the given cipher suite is among those that this client
   *  or server supports.
   *  @param cs the cipher suite to test
   */
  public final boolean supportedCS(short cs) {
    short[] supported;
    // The list follows the current role, so setClient changes which configured suites are
    // accepted.
    if (client)
      supported = params.getClientCipherSuites();
    else
      supported = params.getServerCipherSuites();
    return supportedCS(supported, cs);
  }
  
  /** Gets whether the given cipher suite is among the given
   *  supported cipher suites.
   *  @param supported the supported cipher suites
   *  @param cs the cipher suite to test
   */
  public final boolean supportedCS(short[] supported, short cs) {
    // This is a linear scan; an empty list always yields false.
    for (int i = 0; i < supported.length; i++)
      if (cs == supported[i])
        return true;
    return false;
  }  
  
  /**
   * Sets the server name the client connects to;
   * it is passed on to certificate handling.
   */
  public final void setServerName(String name) {
    serverName = name;
  }
  
  /**
   * Gets the server name the client is connected to,
   * or <code>null</code> if it wasn't specified.
   * @return server name; null if none specified
   */            
  public final String getServerName() { return serverName; }
  
  /** Gets the secure random number generator
   */
  public final RandomBitsSource getRNG() { return rbs; }
  
}
