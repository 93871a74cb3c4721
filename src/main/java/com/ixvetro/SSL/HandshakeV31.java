/*
 * Carries out the TLS 1.0 versions of the handshake steps that HandshakeV3 drives: building and
 * queueing ClientKeyExchange and CertificateVerify, sending Finished, checking a received client
 * certificate and choosing the secret producer. Each step reads shared state from record's session
 * state and from handshakeParams, which holds the RNG and the recorded handshake bytes.
 * CertificateVerify and Finished are both computed over the message record as it stands when they
 * are built, so every earlier handshake message must already be recorded by then.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgID;

import java.io.IOException;

/** Contains code used by HandshakeV3 to process TLS1 specifics.
 */
class HandshakeV31 extends HandshakeV3 
{
  public HandshakeV31(Record record,
                      HandshakeParams handshakeParams,
                      ClientHello clientHello,
                      ServerHello serverHello,
                      boolean resumed,
                      SSLCrypto crypto)
       throws IOException 
  {
    super(record, handshakeParams, clientHello, serverHello, resumed, crypto);
  }
  
  /**
   * When the pending cipher spec's key exchange is NULL, nothing is built or queued.
   */
  void sendClientKeyExchange() throws IOException
  {
    //if no key exchange, don't send
    if (!(record.getSessionState().getPendingCS().getKeyExchange() == CipherSpec.NULL))
    {
    
      //client key exchange creation; handshake
      clientKeyExchange = ClientKeyExchange.getClientKeyExchange(ProtocolVersion.TLS1);
    
      // For DH, the client answers with the server's p, g and Gx values, so a ServerKeyExchange
      // must have been received. Otherwise it encrypts to the ServerKeyExchange key if one
      // arrived, or else to the peer certificate's key.
      if (record.getSessionState().getPendingCS().getKeyExchange() == CipherSpec.DH)
        clientKeyExchange.initialize(serverKeyExchange.getP(), 
                                     serverKeyExchange.getG(),
                                     serverKeyExchange.getGx(),
                                     handshakeParams.getRNG(), 
                                     sslCrypto);
      else
        clientKeyExchange.initialize(serverKeyExchange == null?
                                     record.getSessionState().getPeerCert().
                                       getPublicKey() : serverKeyExchange.getPublicKey(),
                                     handshakeParams.getLatestClientVersion(), 
                                     handshakeParams.getRNG(), sslCrypto);
                              
                               
      record.addToSend(new HandshakeMessage(clientKeyExchange), 
                       handshakeParams);
                                       
      if (record.getSessionState().getDebug())
        record.getSessionState().debugln("ClientKeyExchange sent: " + 
                                         clientKeyExchange);
    }
  }
  
  void sendCertificateVerify() throws IOException
  {
    // Signs the recorded handshake bytes with this side's own certificate private key, using the
    // master secret.
    certificateVerify = new CertificateVerifyV31(handshakeParams.getMessageRecord(),
                            record.getSessionState().getMasterSecret(),
                            record.getSessionState().getCert().getPrivateKey(),
                            handshakeParams.getRNG(), 
                            sslCrypto, 
                            record.getSessionState());
    record.addToSend(new HandshakeMessage(certificateVerify), 
                     handshakeParams);
    if (record.getSessionState().getDebug())
      record.getSessionState().
        debugln("CertificateVerify sent: " + certificateVerify);  
  }
                     
  /**
   * Built with this side's own client flag. On input, HandshakeBody uses the negated flag, so each
   * side checks the Finished that the other side built.
   */
  void sendFinished() throws IOException
  {                  
    //finished creation; handshake
    finished = new FinishedV31(handshakeParams.isClient(),
                        handshakeParams.getMessageRecord(),
                        record.getSessionState().getMasterSecret(),
                        sslCrypto);
                                      
    //check for a pending alert that can be read without blocking
    if (record.isAvailable() && record.isAlertType()) {
      // A peer alert already waiting aborts the handshake before our Finished goes out: a fatal
      // one is thrown as received; any other raises UNEXPECTED_MESSAGE.
      record.receive();
      throw new AlertException("Unexpected message", 
                               "SSL_TLS", 
                               new Alert(Alert.Level.FATAL, 
                                         Alert.Error.UNEXPECTED_MESSAGE));
    }
    
    // Unlike the earlier steps, which go through addToSend, Finished is passed to record.send.
    record.send(new HandshakeMessage(finished), handshakeParams);
    if (record.getSessionState().getDebug())
      record.getSessionState().debugln("Finished sent: " + finished);
  }
  
  /**
   * Accepts a client certificate only when the server asked for one and the pending suite's server
   * certificate type is not ANON. Any other case raises UNEXPECTED_MESSAGE.
   */
  void receiveClientCertificate() throws IOException
  {
    if (handshakeParams.getSSLParams().getRequestClientCert() &&
      record.getSessionState().getPendingCS().getServerCertType() != CipherSpec.ANON )
    {
      //if the list is empty, the client sent no certificate
      if (record.getSessionState().getPeerCert().getCertificateList().size() == 0) {
        // An empty chain means the client declined to send a certificate. The peer certificate is
        // cleared and verification is skipped.
        record.getSessionState().setPeerCert(null);
        if (record.getSessionState().getDebug())
          record.getSessionState().debugln("The client certificate chain is empty.");
        return;
      }
      // Only RSA keys and the two DSA OIDs pass. Any other key algorithm ends the handshake with
      // UNSUPPORTED_CERTIFICATE.
      if (!record.getSessionState().getPeerCert().getPublicKey().getAlgID().getOID().
        equals(AlgID.rsaEncryption.getOID()) &&
        !record.getSessionState().getPeerCert().getPublicKey().getAlgID().getOID().
        equals(AlgID.dsaOld.getOID()) &&
        !record.getSessionState().getPeerCert().getPublicKey().getAlgID().getOID().
        equals(AlgID.dsa.getOID()))
        throw new AlertException("Certificate of type " + 
                                   record.getSessionState().getPeerCert().getPublicKey().getAlgID() + 
                                   " was received instead of RSA or DSA",
                                 "SSL_TLS", 
                                 new Alert(Alert.Level.FATAL,
                                           Alert.Error.UNSUPPORTED_CERTIFICATE));
      if (record.getSessionState().getDebug())
        record.getSessionState().debugln("Client certificate received: " + 
                                           record.getSessionState().getPeerCert());
      verifyCertificate(record.getSessionState().getPeerCert());
      // Once the certificate is verified, the latest client version becomes the record's incoming
      // protocol version.
      handshakeParams.setLatestClientVersion(record.getProtocolVersionIn());
    }
    else
      //unexpected message
      throw new AlertException("Unexpected message", 
                               "SSL_TLS", 
                               new Alert(Alert.Level.FATAL, 
                                         Alert.Error.UNEXPECTED_MESSAGE));
  }
  
    
  /**
   * The TLS1 producer from Secrets derives the secrets from this session state.
   */
  void createSecrets() throws IOException
  {
    //use TLS1 producer
    secrets = Secrets.getSecret(ProtocolVersion.TLS1,
                                      sslCrypto, record.getSessionState());                              
  } 
}
