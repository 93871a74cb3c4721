package com.ixvetro.SSL;

import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.RSAPublicKey;
import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The handshake body structure that defines the contents of a
 *  handshake message.
 *  @see Streamable
 */
abstract class HandshakeBody implements Streamable {
  
  //handshake type constants
  public static final int HELLO_REQUEST = 0;
  /**
   * These constants are the type byte read from and written to the wire, so changing one breaks
   * interoperability with peers.
   */
  public static final int CLIENT_HELLO = 1;
  public static final int SERVER_HELLO = 2;
  public static final int CERTIFICATE = 11;
  public static final int SERVER_KEY_EXCHANGE = 12;
  public static final int CERTIFICATE_REQUEST = 13;
  public static final int SERVER_DONE = 14;
  public static final int CERTIFICATE_VERIFY = 15;
  public static final int CLIENT_KEY_EXCHANGE = 16;
  public static final int FINISHED = 20;
  
  /** Creates a handshake body instance from an input stream
   *  of a handshake message.
   *  The type of the body determines how the contents of the stream
   *  will be read and the body created.
   *  @param is the input stream to get the data from
   *  @param type the type of the body
   *  @param length the number of bytes in the body
   *  @param version the version the SSL record layer uses
   *  @return the handshake body created
   *  @exception IOException if an I/O error occurs
   */
  static HandshakeBody inputInstance(InputStream is, 
                                     int type,
                                     int length,
                                     ProtocolVersion version,
                                     SessionState sessionState,
                                     ConnectionState connectionState,
                                     HandshakeParams hsp)
       throws IOException {
    // Dispatch happens on the type byte. Each body reads its own fields from is; only the
    // ClientHello and ClientKeyExchange constructors receive the header length.
    switch (type) {
      case HELLO_REQUEST: 
        return new HelloRequest();
        
      case CLIENT_HELLO: 
        return new ClientHelloV3(is, length);
        
      case SERVER_HELLO: 
        return new ServerHello(is);
        
      case CERTIFICATE: 
        if (hsp.isClient())
          return new SSLCertificate(hsp.getSSLParams().getRootCAFingerprints(), hsp.getServerName(), hsp.getSSLCrypto(), is);
        else
          return new SSLCertificate(hsp.getSSLParams().getRootCAFingerprints(), hsp.getSSLCrypto(), is);
        
      case SERVER_KEY_EXCHANGE: 
        // Both randoms and the peer certificate come from state gathered earlier, so sessionState
        // must already hold the peer certificate.
        return new ServerKeyExchange(sessionState.getPendingCS(), 
                                     connectionState.getOwnRandom(), 
                                     connectionState.getPeerRandom(),
                                     sessionState.getPeerCert(), 
                                     hsp.getSSLCrypto(), 
                                     is);
        
      case CERTIFICATE_REQUEST: 
        return new CertificateRequest(is);
        
      case SERVER_DONE: 
        return new ServerHelloDone(is);
        
      case CERTIFICATE_VERIFY: 
        // Only TLS1 gets CertificateVerifyV31; every other version uses the SSLv3 form. The check
        // is made against the peer certificate's public key.
        if (version.equals(ProtocolVersion.TLS1))
          return new CertificateVerifyV31(hsp.getMessageRecord(), 
                                          sessionState.getMasterSecret(), 
                                          sessionState.getPeerCert().getPublicKey(),
                                          hsp.getSSLCrypto(),
                                          is,
                                          sessionState);
        else
          return new CertificateVerify(hsp.getMessageRecord(), 
                                       sessionState.getMasterSecret(), 
                                       sessionState.getPeerCert().getPublicKey(),
                                       hsp.getSSLCrypto(),
                                       is,
                                       sessionState);
        
      case CLIENT_KEY_EXCHANGE:
        {
          ClientKeyExchange ret;
          
          if (sessionState.getPendingCS().getKeyExchange() != CipherSpec.DH) {
            /*
             * if export cipher suite &&
             * the modulus is greater than max exportable key length &&
             * there is a temporary key
             * then use the temporary key.
             * Otherwise, use the certificate private key.
             */
            PrivateKey key;
            // The cast assumes this side's certificate carries an RSA key. Any other key type
            // throws ClassCastException before the temporary key is considered.
            if (sessionState.getPendingCS().getWriteCipher().getIsExportable() &&
                Utils.length(((RSAPublicKey)sessionState.getCert().getBottomCert().getPublicKey()).getModulus()) > 
                sessionState.getPendingCS().getWriteCipher().getMaxExportableKeySize() &&
                hsp.getSSLParams().getTempKey() != null) {
              key = hsp.getSSLParams().getTempKey();
            }
            else
              key = sessionState.getCert().getPrivateKey();
            // The factory picks the implementation by version. initialize then reads the body from
            // is using the chosen private key.
            ret = ClientKeyExchange.getClientKeyExchange(version);
            ret.initialize(sessionState.getPendingCS(), 
                           hsp.getLatestClientVersion(),
                           key,
                           length, 
                           hsp.getRNG(), 
                           hsp.getSSLCrypto(),
                           hsp.getSSLParams().getPMSCompatibility(),
                           is);
          }
          else{
            // Diffie-Hellman takes no private key and no length; the body is read from is as-is.
            ret = ClientKeyExchange.getClientKeyExchange(version);
            ret.initialize(sessionState.getPendingCS(), 
                           hsp.getLatestClientVersion(),
                           hsp.getRNG(), 
                           hsp.getSSLCrypto(),
                           hsp.getSSLParams().getPMSCompatibility(),
                           is);
          }
          return ret;
        }
        
      case FINISHED: {
        // The role is inverted because an incoming Finished was produced by the peer and must be
        // checked against the peer's label.
        if (version.equals(ProtocolVersion.TLS1))
          return new FinishedV31(!hsp.isClient(), 
                                 hsp.getMessageRecord(), 
                                 sessionState.getMasterSecret(), 
                                 hsp.getSSLCrypto(),
                                 is);
        else
          return new FinishedV3(!hsp.isClient(), 
                                hsp.getMessageRecord(), 
                                sessionState.getMasterSecret(), 
                                hsp.getSSLCrypto(),
                                is);
      }
      
      default: 
        throw new AlertException("Unrecognized type" + type, 
                                 "SSL_TLS",
                                 new Alert(Alert.Level.FATAL, 
                                           Alert.Error.HANDSHAKE_FAILURE));
    }
  }
  
  
  /** Creates a hello message instance.
   *  The type of the body determines how the contents of the stream
   *  will be read and the body created.
   *  @param is the input stream to get the data from
   *  @param type the type of the body
   *  @param length the number of bytes in the body
   *  @return the handshake body created
   *  @exception IOException if an I/O error occurs
   */
  static HandshakeBody inputInstance(InputStream is, 
                                     int type,
                                     int length)
       throws IOException {
   
    // This variant is for use before session state exists, so only the three hello types are
    // accepted. Any other type is fatal.
    switch (type) {
      case HELLO_REQUEST: 
        return new HelloRequest();
        
      case CLIENT_HELLO: 
        return new ClientHelloV3(is, length);
        
      case SERVER_HELLO: 
        return new ServerHello(is);
        
      default: 
        //unexpected or unrecognized message
        throw new AlertException("Unexpected or unrecognized message" + type, 
                                 "SSL_TLS",
                                 new Alert(Alert.Level.FATAL, 
                                           Alert.Error.HANDSHAKE_FAILURE));
    }
  }
  
  /** Gets the handshake type of this body.
   *  @return the handshake type
   */     
  public abstract int getHandshakeType();
  
  
  /** Creates a string representation of this object.
   *  @return String representation
   */
  public abstract String toString();
  
  public abstract void output(OutputStream os) throws IOException;
  //gets the number of bytes in this object
  public abstract int length();
  //inputs info into this object
  public abstract void input(InputStream is) throws IOException;
}
