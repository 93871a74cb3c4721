package com.ixvetro.SSL;

import com.ixvetro.ASN1.ASN1ObjectID;
import com.ixvetro.cert.CertificateTrustPolicy;
import com.ixvetro.cert.IssuerAndSerialNo;
import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.RSAPrivateKey;
import com.ixvetro.crypto.RSAPublicKey;
import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.util.Vector;

/**
 * Handshake class for SSL3.0.  This class implements the protocol
 * handshake.
 *<p>
 * The handshake message is made up of several messages.  Depending on
 * the server and client configuration, some of these messages may not
 * be sent.
 *<p>
 *<table border=1> 
 * <tr>
 *<td><b>Client Message</b></td> <td><b>Server Message</b></td>
 * </tr>
 * <tr><td>ClientHello &rightarrow;</td><td>
 *</td></tr><tr><td></td><td> &leftarrow; ServerHello
 * </td></tr><tr><td></td><td> &leftarrow; Certificate
 *</td></tr><tr><td></td><td> &leftarrow; ServerKeyExchange
 *</td></tr><tr><td></td><td> &leftarrow; CertificateRequest
 *</td></tr><tr><td></td><td> &leftarrow; ServerHelloDone
 *</td></tr><tr><td>Certificate &rightarrow;</td><td>
 *</td></tr><tr><td>ClientKeyExchange &rightarrow;</td><td>
 *</td></tr><tr><td>CertificateVerify &rightarrow;</td><td>
 *</td></tr><tr><td>[ChangeCipherSpec] &rightarrow;</td><td>
 *</td></tr><tr><td>Finished &rightarrow;</td><td>
 *</td></tr><tr><td></td><td> &leftarrow; [ChangeCipherSpec]
 *</td></tr><tr><td></td><td> &leftarrow; Finished
 *</td></tr></table>
 */
class HandshakeV3
{
    ////////////////////////////////////////////////
    // protected data
    ////////////////////////////////////////////////
    /** Holds the handshake parameters for this connection. */
    protected HandshakeParams handshakeParams;
    protected Record record;
    /** Holds methods for computing message digests, entity
        authentication codes for Finished, secrets, and performing RSA
        and DH computations. */
    protected SSLCrypto sslCrypto;
    
    /** Holds the client's Hello message */
    protected ClientHello clientHello;
    /** Holds the server's Hello message */
    protected ServerHello serverHello;
    /** Holds the client's KeyExchange message */
    protected ClientKeyExchange clientKeyExchange;
    /** Holds the server's KeyExchange message */
    protected ServerKeyExchange serverKeyExchange;
    
    /** Holds the server's CertificateRequest message */
    protected CertificateRequest certificateRequest;
    /** Holds the client's CertificateVerify message */
    protected CertificateVerify certificateVerify;
    /** Holds the server's ServerHelloDone message */
    protected ServerHelloDone serverHelloDone;
    /** The local Finished message */
    protected Finished finished;
    
    /** Holds the secrets used to generate the session keys */
    protected Secrets secrets;
    
    ///////////////////////////////////////////
    // private data
    //////////////////////////////////////////

    private boolean resumed;
    /**
     * Key for the client cache. If it is never set, sessions are cached under a null name and port
     * 0, and removeSession skips the client cache.
     */
    private String serverName;
    private int port;
    /** While the peer renegotiates: the stream that keeps application data sent meanwhile */
    RecordInputStream recordIS;

    ///////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////
    
    /**
     * Constructor.
     *
     * @param record a Record object.
     * @param params holds handshake parameters
     * @param  cHello the client's hello
     * @param  sHello the server's hello
     * @param  resumed true if a cached connection is being
     *            restored
     * @param crypto an SSLCrypto instance
     * @exception IOException thrown on IO error
     */

    public HandshakeV3(Record record,
		       HandshakeParams params,
		       ClientHello cHello,
		       ServerHello sHello,
		       boolean resumed,
		       SSLCrypto crypto) throws IOException
    {
        // All fields are assigned before createSecrets, which reads sslCrypto and the record.
        this.record = record;
        this.handshakeParams = params;
        this.clientHello = cHello;
        this.serverHello = sHello;
        this.resumed = resumed;
	    this.sslCrypto = crypto;
        
        createSecrets();
    }
    
    /**
     * Both paths read the pending cipher spec, so it must be set on the session state before this
     * call.
     */
    public void finishHandshake()
        throws IOException
    {
        if(handshakeParams.isClient())
            clientFinishHandshake();
        else
            serverFinishHandshake();
    }
    
    //////////////////////////////////////////////////
    // client side methods
    ///////////////////////////////////////////////////

    private void clientFinishHandshake()
        throws IOException
    {
        // Send client Certificate, ClientKeyExchange,
        // CertificateVerify, ChangeCipherSpec, Finished.

        if(!resumed) {
            
            // Fills serverKeyExchange, certificateRequest and the peer certificate, which the
            // following steps read.
            receiveServerMessages();
            
            if (handshakeParams.getCertRequested()) {
                sendClientCertificate();
            }
            
            // Buffered after the Certificate so that both leave in protocol order on the flush
            // below.
            sendClientKeyExchange();
            
            // Compute master secret right after sending
            // ClientKeyexchange.
            
            computeMasterSecret();
            
            // CertificateVerify uses the master secret and the chosen certificate's private key.
            // It therefore follows computeMasterSecret and is skipped when no certificate was
            // chosen.
            if(handshakeParams.getCertRequested()
               && (record.getSessionState().getCert() != null))
                sendCertificateVerify();
            
            // Send various messages together
            record.sendBufferedMessages();
            
            // Key material is derived before either direction switches. setPendingWriteCS and
            // setPendingReadCS take their keys from the connection state set by this call.
            computeSecrets();
            
            sendChangeCipherSpec();
            // false installs the pending write cipher into the current spec but keeps the pending
            // spec, because setPendingReadCS still reads it. The true call below makes the whole
            // pending spec current and clears it. Swapping the two calls would leave the pending
            // spec null for the second one.
            setPendingWriteCS(false);
            sendFinished();
        
            receiveChangeCipherSpec();
            // Switched before the Finished is read, so the Finished is processed with the new
            // keys.
            setPendingReadCS(true);
            receiveFinished();
        
            // Cached only after the server's Finished was received without error.
            if(handshakeParams.getSSLParams().getResumableSessions())
                cacheClientSession();
        }
        else {
            //resume the session.
            
            computeSecrets();

            // In a resumed session the server sends ChangeCipherSpec first. So the read side
            // switches first (false) and the write side last (true), the reverse of the full
            // handshake.
            receiveChangeCipherSpec();
            setPendingReadCS(false);
            receiveFinished();

            sendChangeCipherSpec();
            setPendingWriteCS(true);
            sendFinished();
        }
    }

    // Send the client's Certificate message.  A certificate whose
    // root CA is among the server's acceptable CAs is preferred.
    // Otherwise the first certificate is sent, unless acceptable
    // root CAs are required, in which case no certificate is sent.
    // Without a certificate, SSL 3.0 sends a NO_CERTIFICATE warning alert
    // and TLS 1.0 an empty Certificate message.

    void sendClientCertificate()
        throws IOException
    {
        Vector certificates = handshakeParams.getSSLParams().getClientCerts();
        X500Name[] acceptableRootCAs = certificateRequest.cas();

        if(certificates == null || certificates.size() == 0)
            record.getSessionState().setCert(null);
        else if(acceptableRootCAs.length == 0) {
            if(handshakeParams.getSSLParams().getRequireAcceptableClientRootCAs() == true)
                record.getSessionState().setCert(null);
            else
                record.getSessionState().setCert((SSLCertificate)certificates.elementAt(0));
        }
        else {
            boolean foundRootCA = false;
            // Certificates are tried in list order, each against every acceptable CA, and the
            // first root CA subject match wins. With certificates A, B and acceptable CAs X, Y, B
            // is sent if only B's root is Y, even though A comes first.
            for(int i = 0; i < certificates.size() && !foundRootCA; i++) {
                SSLCertificate cert = (SSLCertificate) certificates.elementAt(i);
                for(int j = 0; j < acceptableRootCAs.length && !foundRootCA; j++) {
                    if(acceptableRootCAs[j].equals(cert.rootCA().getSubject())) {
                        record.getSessionState().setCert(cert);
                        foundRootCA = true;
                    }
                }
            }
            // When nothing matched, the require flag decides between sending no certificate and
            // falling back to the first one.
            if(!foundRootCA
               && handshakeParams.getSSLParams().getRequireAcceptableClientRootCAs() == true)
                record.getSessionState().setCert(null);
            else if(!foundRootCA
               && handshakeParams.getSSLParams().getRequireAcceptableClientRootCAs() == false)
                record.getSessionState().setCert((SSLCertificate) certificates.elementAt(0));
        }
        
        // Only TLS 1.0 sends an empty Certificate; any other outgoing version gets the warning
        // alert. The alert goes out at once through send, not through the buffer.
        if(record.getSessionState().getCert() == null
           && !record.getProtocolVersionOut().equals(ProtocolVersion.TLS1)) {
	    Alert alert = new Alert(Alert.Level.WARNING, Alert.Error.NO_CERTIFICATE);
            record.send(alert);
        }
        else {
            record.addToSend(new HandshakeMessage(record.getSessionState().getCert() == null ?
                                                  new SSLCertificate() : record.getSessionState().getCert()),
			     handshakeParams);
            if(record.getSessionState().getDebug())
                record.getSessionState().debugln("Certificate sent: " + record.getSessionState().getCert());
        }
        // used in creating pre master secret
        handshakeParams.setLatestClientVersion(record.getProtocolVersionOut());
    }
    
    void sendClientKeyExchange()
        throws IOException
    {
        // Created before the NULL check, so the object exists even when nothing is sent. For RSA,
        // the key comes from the ServerKeyExchange when the server sent one, otherwise from the
        // server certificate.
        clientKeyExchange = ClientKeyExchange.getClientKeyExchange(ProtocolVersion.SSL3);
	
	// no key exchange
	if(record.getSessionState().getPendingCS().getKeyExchange() == CipherSpec.NULL)
	    return;
	
	// DH key exchange
	else if(record.getSessionState().getPendingCS().getKeyExchange() ==
            CipherSpec.DH)
	{
	    // serverKeyExchange is non-null here, because receiveServerMessages fails the handshake
	    // for DH without one.
	    clientKeyExchange.initialize(serverKeyExchange.getP(),
				   serverKeyExchange.getG(),
				   serverKeyExchange.getGx(),
				   handshakeParams.getRNG(),
				   sslCrypto);
        }
        else
	    clientKeyExchange.
		initialize((serverKeyExchange == null)? record.getSessionState().getPeerCert().getPublicKey() :
			   serverKeyExchange.getPublicKey(),
			   handshakeParams.getLatestClientVersion(),
			   handshakeParams.getRNG(),
			   sslCrypto);
	
	record.addToSend(new HandshakeMessage(clientKeyExchange),
			 handshakeParams);
	
	if(record.getSessionState().getDebug())
	    record.getSessionState().debugln("ClientKeyExchange sent: " + clientKeyExchange);
    }
    
    void sendCertificateVerify()
        throws IOException
    {
        certificateVerify = new CertificateVerify(handshakeParams.getMessageRecord(),
						  record.getSessionState().getMasterSecret(),
						  record.getSessionState().getCert().getPrivateKey(),
						  handshakeParams.getRNG(),
	    sslCrypto,
	    record.getSessionState());
        
        record.addToSend(new HandshakeMessage(certificateVerify),
			 handshakeParams);
        
        if(record.getSessionState().getDebug())
            record.getSessionState().debugln("CertificateVerify sent: " + certificateVerify);
    }
    
    void sendChangeCipherSpec()
        throws IOException
    {
        // A pending alert from the peer is consumed and answered with a fatal unexpected_message
        // instead of a ChangeCipherSpec.
        if(record.isAvailable()
	   && record.isAlertType()) {
	    // we have a pending alert
	    record.receive();
	    throw new AlertException("Unexpected message", "SSL_TLS",
			new Alert(Alert.Level.FATAL, Alert.Error.UNEXPECTED_MESSAGE));
	}
	
	// Records after the ChangeCipherSpec count from zero again, hence the reset right after
	// sending it.
	record.send(new ChangeCipherSpec());
	
	// reset the out sequence number
	record.getConnectionState().resetSeqOut();

	if(record.getSessionState().getDebug())
	    record.getSessionState().debugln("ChangeCipherSpec sent");
    }
    
    void sendFinished()
        throws IOException
    {
	// Built over the handshake messages recorded so far. The role is passed because the client and
	// server Finished values differ.
	finished = new FinishedV3(handshakeParams.isClient(),
				  handshakeParams.getMessageRecord(),
				  record.getSessionState().getMasterSecret(),
				  sslCrypto);
	// sense pending alerts
	if(record.isAvailable()
	   && record.isAlertType()) {
	    // we have a pending alert
	    record.receive();
	    throw new AlertException("Unexpected message", "SSL_TLS",
			new Alert(Alert.Level.FATAL, Alert.Error.UNEXPECTED_MESSAGE));
	}
	
	record.send(new HandshakeMessage(finished), handshakeParams);
	if(record.getSessionState().getDebug())
	    record.getSessionState().debugln("Finished sent: " + finished);
    }
    
    void receiveServerCertificate() throws IOException
    {
	// perform consistency checks
	switch(record.getSessionState().getPendingCS().getServerCertType()) {
	// The expected type comes from the negotiated cipher spec. A type other than ANON, RSA or DSA
	// gets no key check and only goes through chain verification.
	case CipherSpec.ANON:
	    throw new AlertException("An anonymous server sent a certificate", "SSL_TLS",
			new Alert(Alert.Level.FATAL, Alert.Error.UNEXPECTED_MESSAGE));
	case CipherSpec.RSA:
	    if(!record.getSessionState().getPeerCert().getPublicKey().getAlgID().getOID().
	       equals(AlgID.rsaEncryption.getOID()))
		// incorrect cert type
		throw new AlertException("Certificate of type " +
			    record.getSessionState().getPeerCert().getPublicKey().getAlgorithm() +
			    " was received instead of RSA", "SSL_TLS",
			    new Alert(Alert.Level.FATAL, Alert.Error.UNSUPPORTED_CERTIFICATE));
	    break;
	// Both the current and the older DSA identifiers are accepted.
	case CipherSpec.DSA:
	    if(!record.getSessionState().getPeerCert().getPublicKey().getAlgID().getOID().equals(AlgID.dsa.getOID())
	       && !record.getSessionState().getPeerCert().getPublicKey().getAlgID().getOID().equals(AlgID.dsaOld.getOID()))
		// incorrect cert type
		throw new AlertException("Certificate of type " +
			    record.getSessionState().getPeerCert().getPublicKey().getAlgorithm() +
			    " was received instead of DSA", "SSL_TLS",
			    new Alert(Alert.Level.FATAL, Alert.Error.UNSUPPORTED_CERTIFICATE));
	    break;
	}
	
	// Runs after the key type check, so a mismatched certificate fails with
	// UNSUPPORTED_CERTIFICATE before any chain verification.
	verifyCertificate(record.getSessionState().getPeerCert());
    }
    
    void receiveServerKeyExchange()
        throws IOException
    {
        // Outside anonymous suites a ServerKeyExchange must follow a Certificate.
        if(record.getSessionState().getPendingCS().getServerCertType() != CipherSpec.ANON
	   && record.getSessionState().getPeerCert() == null)
	    throw new AlertException("ServerKeyExchange received before certificate", "SSL_TLS",
			new Alert(Alert.Level.FATAL, Alert.Error.UNEXPECTED_MESSAGE));
    }
    
    void receiveCertificateRequest()
        throws IOException
    {
	if(record.getSessionState().getPendingCS().getServerCertType() == CipherSpec.ANON)
        // anonymous servers may not request a certificate
	    throw new AlertException("An anonymous server is requesting a client certificate", "SSL_TLS",
			new Alert(Alert.Level.FATAL, Alert.Error.UNEXPECTED_MESSAGE));
	
	// This flag, not the presence of certificateRequest, makes the client answer with a
	// Certificate.
	handshakeParams.setCertRequested(true);
    }
    
    void receiveClientCertificate()
        throws IOException
    {
	// A Certificate is rejected unless this server sent a CertificateRequest; the condition
	// mirrors sendCertificateRequest.
	if(!handshakeParams.getSSLParams().getRequestClientCert()
	   || record.getSessionState().getPendingCS().getServerCertType() == CipherSpec.ANON)
	    // shouldn't have gotten here
	    throw new AlertException("Unexpected message", "SSL_TLS",
			new Alert(Alert.Level.FATAL, Alert.Error.UNEXPECTED_MESSAGE));
	// examine the certificate
	if(!record.getSessionState().getPeerCert().getPublicKey().getAlgID().getOID().
	       equals(AlgID.rsaEncryption.getOID())
	   && !record.getSessionState().getPeerCert().getPublicKey().getAlgID().getOID().
	       equals(AlgID.dsaOld.getOID()) 
	   && !record.getSessionState().getPeerCert().getPublicKey().getAlgID().getOID().
	       equals(AlgID.dsa.getOID())) // incorrect cert type
	    throw new AlertException("Certificate of type " +
			record.getSessionState().getPeerCert().getPublicKey().getAlgID() +
			" was received instead of RSA or DSA", "SSL_TLS",
			new Alert(Alert.Level.FATAL, Alert.Error.UNSUPPORTED_CERTIFICATE));
	
	if(record.getSessionState().getDebug())
	    record.getSessionState().debugln("Client certificate received: " + record.getSessionState().getPeerCert());
	
	// verify the certificate
	verifyCertificate(record.getSessionState().getPeerCert());
	
	// used in creating pre master secret
	handshakeParams.setLatestClientVersion(record.getProtocolVersionIn());
    }
    
    void receiveClientKeyExchange()
        throws IOException
    {
        // Checked here because a client that skips its Certificate, or answers with a
        // NO_CERTIFICATE alert, leaves the peer certificate null.
        if(record.getSessionState().getPeerCert() == null
	   && handshakeParams.getSSLParams().getRequireClientCert())
	    throw new AlertException("No client certificate received", "SSL_TLS",
			new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
    }
	
    void receiveCertificateVerify()
        throws IOException
    {
        // Without a client certificate nothing is read here, so the next message must be the
        // client's ChangeCipherSpec.
        if(record.getSessionState().getPeerCert() != null) {
	    // receive only if certificate was received
	    ASN1ObjectID oid = record.getSessionState().getPeerCert().getPublicKey().getAlgID().getOID();
	    if(oid.equals(AlgID.rsaEncryption.getOID())
	       || oid.equals(AlgID.dsaOld.getOID())
	       || oid.equals(AlgID.dsa.getOID()))
		// 15: CertificateVerify
		processIncomingClientMessage(new int[] { 15 }, record.receive(handshakeParams));
        }
    }
    
    void receiveServerHelloDone()
        throws IOException
    {
        // do nothing
    }
    
    void receiveChangeCipherSpec()
        throws IOException
    {
	Message msg = record.receive();
	// 20 is the ChangeCipherSpec content type; anything else, a handshake message included, is
	// fatal.
	if(msg.getType() != 20) // not a ChangeCipherSpec, unexpected message
	    throw new AlertException("Unexpected message", "SSL_TLS",
			new Alert(Alert.Level.FATAL, Alert.Error.UNEXPECTED_MESSAGE));
	
	// Incoming records count from zero again after the peer's ChangeCipherSpec.
	record.getConnectionState().resetSeqIn();
	if(record.getSessionState().getDebug())
	    record.getSessionState().debugln("ChangeCipherSpec received");
    }
    
    void receiveFinished()
        throws IOException
    {
	Message msg = record.receive(handshakeParams);
	// 22: handshake message
	if(msg.getType() != 22
	   || ((HandshakeMessage) msg).getBody().getHandshakeType() !=
	   HandshakeBody.FINISHED) // unexpected message
	    throw new AlertException("Unexpected message", "SSL_TLS",
			new Alert(Alert.Level.FATAL, Alert.Error.UNEXPECTED_MESSAGE));
	else if(record.getSessionState().getDebug())
	    record.getSessionState().debugln("Received " + msg);
    }
    
    void receiveServerMessages()
        throws IOException
    {
        // Unset all messages stored
        
        record.getSessionState().setPeerCert(null);
        // Cleared so that values from an earlier handshake on this connection cannot satisfy the
        // checks below.
        serverKeyExchange = null;
        certificateRequest = null;
        handshakeParams.setCertRequested(false);
        serverHelloDone = null;
        
        // Handshake types: 11 Certificate, 12 ServerKeyExchange,
        // 13 CertificateRequest, 14 ServerHelloDone.  Type 0 is
        // accepted as well; it yields 0 and the next message is read.
        
        int ret;
        
        // Certificate should occur first
        ret = processIncomingServerMessage(new int[] { 11, 12, 14, 0 },
                                           record.receive(handshakeParams));
        
        // A type 0 message returns 0, so each of these loops reads past any number of them before
        // the phase ends.
        while(ret == 0) {
            ret = processIncomingServerMessage(new int[] { 11, 12, 14, 0 },
                                               record.receive(handshakeParams));
        }
        
        // Checked after the first phase. A non-anonymous server that goes straight to
        // ServerKeyExchange or ServerHelloDone fails here.
        if(record.getSessionState().getPendingCS().getServerCertType() != CipherSpec.ANON
           && record.getSessionState().getPeerCert() == null)
            throw new AlertException("No certificate was received", "SSL_TLS",
                                     new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
        
        // ServerKeyExchange, CertificateRequest or ServerHelloDone should occur next
        
        if(ret != 14) {
            // Skipped once ServerHelloDone has arrived. For example, Certificate then
            // ServerHelloDone returns 11, then 14, and the last two phases are skipped.
            ret = processIncomingServerMessage(new int[] { 12, 13, 14, 0 },
                                               record.receive(handshakeParams));
            
            while(ret == 0) {
                ret = processIncomingServerMessage(new int[] { 12, 13, 14, 0 },
                                                   record.receive(handshakeParams));
            }
        }
        
        // DH key exchange requires a ServerKeyExchange
        if(record.getSessionState().getPendingCS().getKeyExchange() == CipherSpec.DH
           && serverKeyExchange == null)
                throw new AlertException("No serverKeyExchange was received for DH", "SSL_TLS",
                                         new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
        
        // CertificateRequest or ServerHelloDone should occur next
        
        if(ret != 14) {
            // ServerKeyExchange is not accepted from this phase on, so the DH check above has seen
            // every chance of one.
            ret = processIncomingServerMessage(new int[] { 13, 14, 0 },
                                               record.receive(handshakeParams));
            
            while(ret == 0) {
                ret = processIncomingServerMessage(new int[] { 13, 14, 0 },
                                                   record.receive(handshakeParams));
            }
        }
        
        // Server Hello done must occur next
        
        if(ret != 14) {
            // Only reached while ServerHelloDone is still outstanding. Anything other than type 0
            // or 14 is fatal.
            ret = processIncomingServerMessage(new int[] { 14, 0 },
                                               record.receive(handshakeParams));
            
            while(ret == 0) {
                ret = processIncomingServerMessage(new int[] { 14, 0 },
                                                   record.receive(handshakeParams));
            }
        }
    }
    
    /**
     * Returns the handshake type read, or 11 for a NO_CERTIFICATE alert. The alert counts as a
     * Certificate with no certificate whatever expectedMsgs holds. Any other non-handshake
     * message, or a type not in expectedMsgs, throws before h is used.
     */
    int processIncomingClientMessage(int expectedMsgs[], Message msg)
        throws IOException
    {
        if(record.getSessionState().getDebug())
            record.getSessionState().debugln("Message type: " + msg.getType());
        
        boolean expected = false;
        HandshakeMessage h = null;
        
        if(msg.getType() == 22) { // handshake message
            h = (HandshakeMessage) msg;
            if(record.getSessionState().getDebug())
                record.getSessionState().debugln("Handshake Message type: " + h.getBody().getHandshakeType());
            // is one of the expected Messages?
            for(int i = 0; i < expectedMsgs.length && !expected; i++) {
                if(h.getBody().getHandshakeType() == expectedMsgs[i])
                    expected = true;
            }
        }
        else if(msg.getType() == 21 // alert
                && ((Alert) msg).getError() == Alert.Error.NO_CERTIFICATE) 
                // client sent no certificate, and that is OK
            {
                // Leaves the peer certificate null. receiveClientKeyExchange then applies the
                // require check, and receiveCertificateVerify reads nothing.
                record.getSessionState().setPeerCert(null);
                return 11;
            }
        
        if(!expected) // not what we are expecting
            throw new AlertException("Unexpected message", "SSL_TLS",
                                     new Alert(Alert.Level.FATAL, Alert.Error.UNEXPECTED_MESSAGE));
        
        switch(h.getBody().getHandshakeType()) {
        case 11: // Certificate
            // Stored before receiveClientCertificate, which reads the certificate back from the
            // session state.
            record.getSessionState().setPeerCert((SSLCertificate) h.getBody());
            receiveClientCertificate();
            break;
        case 16: // ClientKeyExchange
            clientKeyExchange = (ClientKeyExchange) h.getBody();
            receiveClientKeyExchange();
            break;
        case 15: // CertificateVerify
            certificateVerify = (CertificateVerify) h.getBody();
            break;
        default:
            break;
        }
        
        return h.getBody().getHandshakeType();
    }

    /**
     * Same dispatch as for client messages, but no alert is ever accepted. The returned type tells
     * receiveServerMessages which phase it reached.
     */
    int processIncomingServerMessage(int expectedMsgs[], Message msg)
        throws IOException
    {
        if(record.getSessionState().getDebug())
            record.getSessionState().debugln("Message type: " + msg.getType());
        
        boolean expected = false;
        HandshakeMessage h = null;
        
        if(msg.getType() == 22) { // handshake message
            h = (HandshakeMessage) msg;
            if(record.getSessionState().getDebug())
                record.getSessionState().debugln("Handshake Message type: " + h.getBody().getHandshakeType());
            // is one of the expected Messages?
            for(int i = 0; i < expectedMsgs.length && !expected; i++) {
                if(h.getBody().getHandshakeType() == expectedMsgs[i])
                    expected = true;
            }
        }
        
        if(!expected) // not what we are expecting
            throw new AlertException("Unexpected message", "SSL_TLS",
                                     new Alert(Alert.Level.FATAL, Alert.Error.UNEXPECTED_MESSAGE));
        
        switch(h.getBody().getHandshakeType()) {
        case 11: // Certificate
            // Stored before receiveServerCertificate, which reads the certificate back from the
            // session state.
            record.getSessionState().setPeerCert((SSLCertificate) h.getBody());
            receiveServerCertificate();
            break;
        case 12: // ServerKeyExchange
            serverKeyExchange = (ServerKeyExchange) h.getBody();
            receiveServerKeyExchange();
            break;
        case 13: // CertificateRequest
            // Stored before the flag is set, so certificateRequest is non-null whenever
            // getCertRequested is true.
            certificateRequest = (CertificateRequest) h.getBody();
            receiveCertificateRequest();
            break;
        case 14: // ServerHelloDone
            serverHelloDone = (ServerHelloDone) h.getBody();
            receiveServerHelloDone();
            break;
        default:
            break;
        }
        
        return h.getBody().getHandshakeType();
    }
   
    
    ///////////////////////////////////////////////////////////////
    // server side methods
    ///////////////////////////////////////////////////////////////

    private void serverFinishHandshake()
        throws IOException
    {
        // Server hello has already been sent.
	// send server Certificate, ServerKeyExchange,
	// CertificateRequest, HelloDone together
	// Then receive client Certificate, ClientKeyExchange,
	// CertificateVerify, ChangeCipherSpec, Finished
	// Then send ChangeCipherSpec, Finished
        
	if(!resumed) {
            
            // Each send only buffers. The flush after ServerHelloDone sends the whole flight at
            // once.
            sendServerCertificate();
            
            sendServerKeyExchange();
            
            sendCertificateRequest();
            
            sendServerHelloDone();
            
            record.sendBufferedMessages();
            
            // a renegotiating client may send application data before its next messages,
            // here and below
            if(recordIS != null)
                record.emptyIS(recordIS);
            // Renegotiating clients may interleave application data; it is handed to recordIS
            // before each handshake read.
            receiveClientMessages();
            
            // Compute master secret right after client key exchange.
            
            computeMasterSecret();
            
            receiveCertificateVerify();
            
            computeSecrets();
            
            receiveChangeCipherSpec();
            // In a full handshake the client switches first. The server therefore installs its
            // read keys first (false) and makes the spec current only after sending its own
            // ChangeCipherSpec (true).
            setPendingReadCS(false);
            receiveFinished();
            
            sendChangeCipherSpec();
            setPendingWriteCS(true);
            sendFinished();
            
            // Cached only after the server's own Finished has been sent.
            if(handshakeParams.getSSLParams().getResumableSessions())
                cacheServerSession();
        }
        else {
            //resume the session
            
            computeSecrets();
            
            // On resumption the server sends first. The write side switches with false and the
            // read side makes the spec current with true.
            sendChangeCipherSpec();
            this.setPendingWriteCS(false);
            sendFinished();
            
            if(recordIS != null)
                record.emptyIS(recordIS);
            receiveChangeCipherSpec();
            this.setPendingReadCS(true);
            receiveFinished();
        }
    }

    void sendServerCertificate()
        throws IOException
    {
	if(record.getSessionState().getPendingCS().getServerCertType() == CipherSpec.ANON)
	    return;

	// send server cert
	if(record.getSessionState().getCert() == null) // no cert was set
	    throw new AlertException("No server certificate set", "SSL_TLS",
			new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
	
	// The local certificate must match the suite's certificate type. A mismatch is a
	// HANDSHAKE_FAILURE, not a certificate alert.
	if(record.getSessionState().getPendingCS().getServerCertType() == CipherSpec.RSA
	   && !record.getSessionState().getCert().getPublicKey().getAlgID().getOID().
	       equals(AlgID.rsaEncryption.getOID())) // incorrect cert type
	    throw new AlertException("RSA server certificate expected, " +
			record.getSessionState().getCert().getPublicKey().getAlgID() +
			" present", "SSL_TLS",
			new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
	else if(record.getSessionState().getPendingCS().getServerCertType() == CipherSpec.DSA
	       && !record.getSessionState().getCert().getPublicKey().getAlgID().getOID().
	       equals(AlgID.dsaOld.getOID())
	       && !record.getSessionState().getCert().getPublicKey().getAlgID().getOID().
	       equals(AlgID.dsa.getOID())) // incorrect cert type
		throw new AlertException("DSA server certificate expected, " +
			record.getSessionState().getCert().getPublicKey().getAlgID() +
			" present", "SSL_TLS",
			new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
	
	record.addToSend(new HandshakeMessage(record.getSessionState().getCert()),
			 handshakeParams);
	
	if(record.getSessionState().getDebug())
	    record.getSessionState().debugln("Server certificate sent: " + record.getSessionState().getCert());
    }

    // set up temp keys/message to run through RSA
    void sendServerKeyExchange()
        throws IOException
    {
	// DH enabled ciphers, always send serverKeyExchange
	if(record.getSessionState().getPendingCS().getKeyExchange() == CipherSpec.DH) {
	    // Always sent for DH, built from the configured modulus and generator and tied to the
	    // certificate and both randoms.
	    serverKeyExchange =
		new ServerKeyExchange(handshakeParams.getRNG(),
				      handshakeParams.getSSLParams().getDHModulus(),
				      handshakeParams.getSSLParams().getDHGenerator(),
				      record.getSessionState().getPendingCS(),
				      record.getSessionState().getCert(),
				      record.getConnectionState().getOwnRandom(),
				      record.getConnectionState().getPeerRandom(),
				      sslCrypto);
	    
	    record.addToSend(new HandshakeMessage(serverKeyExchange),
			     handshakeParams);
	    
	    if(record.getSessionState().getDebug())
		record.getSessionState().debugln("Server key exchange sent: " + serverKeyExchange);
	}
	// RSA enabled ciphers, send key exchange if required
	else if(record.getSessionState().getPendingCS().getKeyExchange()
		== CipherSpec.RSA
	   && record.getSessionState().getPendingCS().getWriteCipher().getIsExportable()
	   // cipher is exportable
	   && Utils.length(((RSAPublicKey)
                            record.getSessionState().getCert().
			    getBottomCert().getPublicKey()).getModulus())
	   > (record.getSessionState().getPendingCS().getWriteCipher().getMaxExportableKeySize())
	   // cipher key size is larger than maxExportableKeySize
	   && handshakeParams.getSSLParams().getTempKey() != null) {
	    
	    // Reached only when the write cipher is exportable, the certificate's RSA modulus is
	    // longer than its export limit, and a temporary key is configured. Otherwise no
	    // ServerKeyExchange is sent and the client uses the certificate key. The public half is
	    // rebuilt from the temporary key's modulus and public exponent.
	    RSAPrivateKey k = handshakeParams.getSSLParams().getTempKey();
	    RSAPublicKey key = new RSAPublicKey(k.getModulus(), k.getPublicExponent());
	    
	    serverKeyExchange = new ServerKeyExchange(key,
				      record.getSessionState().getPendingCS(),
				      record.getSessionState().getCert(),
				      record.getConnectionState().getOwnRandom(),
				      record.getConnectionState().getPeerRandom(),
				      sslCrypto);
	    
	    record.addToSend(new HandshakeMessage(serverKeyExchange),
			     handshakeParams);
	    
	    if(record.getSessionState().getDebug())
		record.getSessionState().debugln("Server key exchange sent: " + serverKeyExchange);
	}
    }
    
    void sendCertificateRequest()
        throws IOException
    {
        // Same condition that receiveClientCertificate uses to accept a client Certificate.
        if(handshakeParams.getSSLParams().getRequestClientCert()
           && record.getSessionState().getPendingCS().getServerCertType() != CipherSpec.ANON) {
            certificateRequest = new CertificateRequest(handshakeParams.getSSLParams().getClientCertTypes(),
                                                        handshakeParams.getSSLParams().getClientRootCAs());
            
            record.addToSend(new HandshakeMessage(certificateRequest),
                             handshakeParams);
            
            if(record.getSessionState().getDebug())
                record.getSessionState().debugln("Certificate request sent: " + certificateRequest);
        }
    }
    
    void sendServerHelloDone()
        throws IOException
    {
        record.addToSend(new HandshakeMessage(new ServerHelloDone()),
                         handshakeParams);
        if(record.getSessionState().getDebug())
            record.getSessionState().debugln("ServerHelloDone sent");
    }
    
    void receiveClientMessages()
        throws IOException
    {
	// no key exchange, no client messages
	if(record.getSessionState().getPendingCS().getKeyExchange() == CipherSpec.NULL)
	    return;
	
        // Unset all messages stored
	record.getSessionState().setPeerCert(null);
	// A Certificate (or a NO_CERTIFICATE alert, which also yields 11) must be followed by a
	// ClientKeyExchange. If the first message is already the ClientKeyExchange, no Certificate is
	// read.
	clientKeyExchange = null;
	
	// 11: Certificate, 16: ClientKeyExchange
	if(processIncomingClientMessage(new int[] { 11,
					    16 },
				     record.receive(handshakeParams)) == 11)
	    processIncomingClientMessage(new int[] { 16 },
					 record.receive(handshakeParams));
    }
    
    //////////////////////////////////////////////////
    // common methods to client and server
    //////////////////////////////////////////////////
    
    void createSecrets()
        throws IOException
    {
        secrets = Secrets.getSecret(ProtocolVersion.SSL3, sslCrypto, record.getSessionState());
    }
    
    void computeMasterSecret()
        throws IOException
    {
        // no key exchange:
        // master secret is set to a symmetric key of no bytes
        if(record.getSessionState().getPendingCS().getKeyExchange() == CipherSpec.NULL)
            record.getSessionState().setMasterSecret(new SymmetricKey(new byte[0]));
        else {
            if(record.getSessionState().getPendingCS().getKeyExchange() == CipherSpec.DH) {
                // client and server present different versions of the function
                if(handshakeParams.isClient())
                    secrets.setPreMasterSecret(clientKeyExchange.dhPreMasterSecret());
                else
                    secrets.setPreMasterSecret(clientKeyExchange.
                                               dhPreMasterSecret(serverKeyExchange.getDH()));
            }
            else // RSA key exchange
                secrets.setPreMasterSecret(clientKeyExchange.rsaPreMasterSecret());
            
            // The client random always goes first and the server random second, so own and peer
            // swap by role. On the client its own random leads; on the server the peer's random
            // leads.
            record.getSessionState().setMasterSecret(secrets.computeMasterSecret((handshakeParams.isClient())?
                                                               record.getConnectionState().getOwnRandom():
                                                               record.getConnectionState().getPeerRandom(),
                                                               (handshakeParams.isClient())?
						record.getConnectionState().getPeerRandom():
						record.getConnectionState().getOwnRandom()));
            
            // erase the pre master secret
            clientKeyExchange.erasePMS();
        }
    }
    
    void computeSecrets()
        throws IOException
    {
        secrets.computeSecrets(record.getSessionState().getMasterSecret(),
                               record.getSessionState().getPendingCS(),
                               handshakeParams.isClient(),
                               record.getConnectionState().getOwnRandom(),
                               record.getConnectionState().getPeerRandom());
            
        record.getConnectionState().setSecrets(secrets);
        // Runs after setSecrets. Any later use of secrets sees erased values, so key material must
        // not be read from it after this point.
        secrets.erase();
    }
    
    // makeCurrent should set to true if pending CS should be
    // made current.  This is the case after a change cipher spec
    // message has been sent or received
    void setPendingReadCS(boolean makeCurrent)
        throws IOException
    {
        // The pending spec must be non-null here, so in each handshake the makeCurrent true call
        // must be the later of the two. With false, current and pending share this cipher object,
        // so the later true call keeps it in use.
        SSLCipher r = record.getSessionState().getPendingCS().getReadCipher();
        // sets new keys, makes new ciphers
	r.setReadKeyMaterials(record.getConnectionState());
	
	if(makeCurrent) {
	    record.getSessionState().getCurrentCS().getReadCipher().erase();
	    record.getSessionState().setCurrentCS(record.getSessionState().getPendingCS());
	    record.getSessionState().setPendingCS(null);
	    if(record.getSessionState().getDebug())
		record.getSessionState().debugln("cipherSpec = " + record.getSessionState().getCurrentCS());
	}
	else {
	    // set the cipher but do not switch in new keys
	    record.getSessionState().getCurrentCS().getReadCipher().erase();
	    record.getSessionState().getCurrentCS().setReadCipher(r);
        }
    }
    
    // makeCurrent should set to true if pending CS should be
    // made current.  This is the case after a change cipher spec
    // message has been sent or received
    void setPendingWriteCS(boolean makeCurrent)
    throws IOException
    {
        // Same rules as setPendingReadCS. Only the later of the two calls in a handshake may pass
        // true, because that call nulls the pending spec.
        SSLCipher w = record.getSessionState().getPendingCS().getWriteCipher();
        // sets new keys, makes new ciphers
        w.setWriteKeyMaterials(record.getConnectionState());
        
        if(makeCurrent) {
            record.getSessionState().getCurrentCS().getWriteCipher().erase();
            record.getSessionState().setCurrentCS(record.getSessionState().getPendingCS());
            record.getSessionState().setPendingCS(null);
            if(record.getSessionState().getDebug())
                record.getSessionState().debugln("cipherSpec = " + record.getSessionState().getCurrentCS());
        }
        else {
            // set the cipher but do not switch in new keys
            record.getSessionState().getCurrentCS().getWriteCipher().erase();
            record.getSessionState().getCurrentCS().setWriteCipher(w);
        }
    }    
    
    void verifyCertificate(SSLCertificate cert)
    throws IOException
    {
	// An empty chain returns without host name or trust checks.
	if(cert.getCertificateList().size() == 0) // no certificates in the chain
	    return;
	
	if(record.getSessionState().getDebug()) {
	    record.getSessionState().debugln("Verifying certificate chain: \n");
	    for(int j = 0; j < cert.getCertificateList().size(); j++)
		record.getSessionState().debugln(cert.getCertificateList().elementAt(j) + "\n");
	}
			
	// verify host name if set. only client needs to do this
	X509 bottomCert= cert.getBottomCert();
	
	// Verify the hostname
	if(handshakeParams.getSSLParams().getVerifyHostName() == true && handshakeParams.isClient()) {
	    // Exact, case-sensitive match against the bottom certificate's common name. A certificate
	    // without a common name fails.
	    String hostName = cert.getHostName();
	    String CN = ((X500Name)bottomCert.getHolder()).getCommonName();
	    if(CN == null || !hostName.equals(CN))
		throw new AlertException("Certificate contains invalid host name", "SSL_TLS",
			    new Alert(Alert.Level.FATAL, Alert.Error.BAD_CERTIFICATE));
        }
        
	// verify the certificate
	CertificateTrustPolicy policy = handshakeParams.getSSLParams().getCertificateTrustPolicy();
	if(policy != null) {
	    try {
		// With a trust policy, the bottom certificate must come back as valid by issuer and serial
		// number. Null maps to CERTIFICATE_UNKNOWN and an AuthenticationException to
		// BAD_CERTIFICATE.
		if(policy.makeCertificateVerifier(cert.getCertificateList(), null)
		   .getValidCertificate(new IssuerAndSerialNo(bottomCert.getIssuer(),
									  bottomCert.getSerialNo()))== null) {
		    throw new AlertException("Certificate is missing", "SSL_TLS",
				new Alert(Alert.Level.FATAL, Alert.Error.CERTIFICATE_UNKNOWN));
		}
	    }catch(AuthenticationException ae) {
		throw new AlertException(ae.toString(), "SSL_TLS",
			    new Alert(Alert.Level.FATAL, Alert.Error.BAD_CERTIFICATE));
	    }
	}
	else {
	    SSLCertificateVerifier certVerifier = handshakeParams.getSSLParams().getCertVerifier();
	
	    // set the debug stream
	    certVerifier.setDebug(handshakeParams.getSSLParams().getDebug());
	    certVerifier.setDebugOutputStream(handshakeParams.getSSLParams().getDebugOutputStream());
	
	    // Each verifier result maps to its own fatal alert. An unrecognized result becomes
	    // CERTIFICATE_UNKNOWN.
	    switch(certVerifier.verifyCertificate(cert)) {
	    case SSLCertificateVerifier.OK:
		if(record.getSessionState().getDebug())
		    record.getSessionState().debugln("Certificate is valid");
		break;
	    case SSLCertificateVerifier.BAD:
		throw new AlertException("Certificate is invalid", "SSL_TLS",
			    new Alert(Alert.Level.FATAL, Alert.Error.BAD_CERTIFICATE));
	    case SSLCertificateVerifier.UNSUPPORTED:
		throw new AlertException("Certificate is unsupported", "SSL_TLS",
			    new Alert(Alert.Level.FATAL, Alert.Error.UNSUPPORTED_CERTIFICATE));
	    case SSLCertificateVerifier.REVOKED:
		throw new AlertException("Certificate has been revoked", "SSL_TLS",
			    new Alert(Alert.Level.FATAL, Alert.Error.CERTIFICATE_REVOKED));
	    case SSLCertificateVerifier.EXPIRED:
		throw new AlertException("Certificate has expired", "SSL_TLS",
			    new Alert(Alert.Level.FATAL, Alert.Error.CERTIFICATE_EXPIRED));
	    default:
		throw new AlertException("Unknown error processing certificate", "SSL_TLS",
			    new Alert(Alert.Level.FATAL, Alert.Error.CERTIFICATE_UNKNOWN));
	    }
	}
    }

    /**
     * Save the current session state in the session cache.
     */
    public void cacheServerSession()
    {
        SSLParams params = handshakeParams.getSSLParams();
        
        // If the session isn't resumeable, we're done.
        if (!params.getResumableSessions())
            return;
        
        // Get or create a server session cache
        ServerSessionCache cache = params.getServerSessionCache();

        // The new cache is stored in params, so later handshakes with the same params reuse it.
        if (cache == null) {
            if (record.getSessionState().getDebug())
	      record.getSessionState().debugln("Creating a new ServerSessionCache instance");
              
            cache = new HashtableSessionCache();
            params.setServerSessionCache(cache);
        }
        
        SessionParams sessionParams = record.getSessionParams();
        
        if (record.getSessionState().getDebug())
            record.getSessionState().debugln("Server session params added to cache: SessionID: " + sessionParams.getSessionID());
        
        // Save the session params in the server session cache
        cache.addSession(sessionParams);
    }
    
    /**
     * Save the client session state in the client session cache.
     */
    public void cacheClientSession()
    {
        SSLParams params = handshakeParams.getSSLParams();

        // If the session isn't resumable, we're done.
        if (!params.getResumableSessions())
            return;
            
        // Get or create a client session cache
        
        ClientSessionCache cache = params.getClientSessionCache();
        
        // Falls back to the global cache, creating it once if absent. All params without their own
        // cache then share it.
        if (cache == null) {
            // see if the global cache has been set
            cache = SSLParams.getGlobalClientSessionCache();
            if (cache == null) {
                if (record.getSessionState().getDebug())
                    record.getSessionState().debugln("Creating a new global client session cache");
                
                cache = new HashtableSessionCache();
                
                SSLParams.setGlobalClientSessionCache(cache);
            }
        }
        
        SessionParams sessionParams = record.getSessionParams();
        
        if (record.getSessionState().getDebug())
            record.getSessionState().debugln("Client Session Params added to cache: Server Name: " +
					      serverName + " Port: " + port + " SessionID: " + sessionParams.getSessionID());
        
        // Save the client session params in the client session cache
        cache.addSession(serverName, port, sessionParams);
    }

    /**
     * Removes a given session from the session cache.
     */
    public void removeSession()
    {
        SSLParams params = handshakeParams.getSSLParams();

        // servers remove from the server cache, clients from the client cache

        if (!handshakeParams.isClient() &&
            params.getServerSessionCache() != null &&
            record.getSessionState().getSessionID() != null) {

            // Server sessions are removed by session ID, which must be non-null.
            params.getServerSessionCache().removeSession(record.getSessionState().getSessionID());
        }
        else if (handshakeParams.isClient() && serverName != null) {
            // a client without its own cache cached the session in the global one
            ClientSessionCache cache = params.getClientSessionCache() != null ?
                params.getClientSessionCache() : SSLParams.getGlobalClientSessionCache();
            if (cache != null)
                cache.removeSession(serverName, port);
        }
    }

    /**
     * Sets the server name and port of the server to which this handshake's
     * SSL connection is connected.
     */
    public void setServerNameAndPort(String serverName, int port)
    {
        this.serverName = serverName;
        this.port = port;
    }

     /** Returns the CertificateRequest object */
     CertificateRequest getCertificateRequest() {
         return certificateRequest;
     }

    /** Erases the secrets if possible */
    void erase()
        throws IOException
    {
        // Any of these messages may be absent; a resumed handshake creates no key exchange
        // messages.
        if(clientHello != null)
            clientHello.erase();
        if(serverHello != null)
            serverHello.erase();
        if(clientKeyExchange != null)
            clientKeyExchange.erase();
        if(serverKeyExchange != null)
            serverKeyExchange.erase();
        if(certificateVerify != null)
            certificateVerify.erase();
    }
}
