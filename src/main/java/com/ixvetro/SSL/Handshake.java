/*
 * Runs the hello phase of an SSL/TLS handshake on one record layer, as client or server, and then
 * passes the rest to a version-specific finisher. startHandshake calls clientInit or serverInit.
 * These exchange and check the hello messages, and store the outgoing protocol version, session ID
 * and pending cipher spec on the record's session state, or resume a cached session. If the peer
 * sent an SSL 2 hello and the switch is allowed, the socket takes over and the SSL 3 path stops.
 * Otherwise HandshakeV31 for TLS1, or HandshakeV3 for any other version, receives both hellos and
 * finishes the handshake. On failure an alert is sent where one exists, state is erased except
 * where a client-authentication error is reported, and a typed exception is thrown.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * One instance serves the first handshake and any renegotiation, so startHandshake resets the
 * progress and resumption flags at the start of each run.
 */
class Handshake {
	private Record record;
	private SSLCrypto sslCrypto;
	private HandshakeParams handshakeParams;
	private ClientHello clientHello;
	private ServerHello serverHello;
	/**
	 * Stays null until the hello phase succeeds; the SSLException handler checks for that before
	 * reading its CertificateRequest.
	 */
	private HandshakeV3 endHandshake;
	private String serverName;
	private int port;
	/**
	 * Set true by clientInit when the server echoes our session with the same version and suite,
	 * or by checkServerSessionIDCached on the server side.
	 */
	private boolean resumed;
	private boolean swappedToSSL2 = false; //Was switched to SSL 2

	private SessionID sessionID;
	private RecordInputStream recordIS;
	private SSLSocket socket;
	private SessionParams sessionParams;
	private boolean handshakePerformed;
	private boolean handshakeInProgress;
 	/**
 	 * Set by startRenegotiation when its EmptyIS argument is false; while set, both init methods
 	 * drain recordIS first and the client skips the V2 hello and the V2 server-hello check.
 	 */
 	private boolean renegotiationAndEmptyIS;

	/**
	 * While true, sendClientHello ignores configured and cached sessions and offers none.
	 */
	private boolean renegotiation = false;

	/**
	 * Constructor for clients
	 */
	public Handshake ( Record record, SSLParams sslParams,
					   String serverName, int port, boolean client,
					   SSLCrypto sslCrypto, SSLSocket socket ) throws IOException{
		// Delegates first so that handshakeParams exists before the server name is stored on it.
		this(record, sslParams, client, sslCrypto, socket);
		handshakeParams.setServerName(serverName);

		this.serverName = serverName;
		this.port = port;
		this.socket = socket;
	}

	/**
	 * Constructor for servers (and clients that don't need the server name).
	 */
	public Handshake ( Record record, SSLParams sslParams,
					   boolean client, SSLCrypto sslCrypto,
					   SSLSocket socket )throws IOException {
		this.record = record;
		this.sslCrypto = sslCrypto;
		this.socket = socket;
		handshakeParams =
			new HandshakeParams( sslParams, client, sslCrypto );
	}

	public HandshakeParams getHandshakeParams() {
		return handshakeParams;
	}

	public void startHandshake() throws IOException {
		try {
			handshakePerformed = false;
			handshakeInProgress = true;
			resumed = false;

			/* ---------- */
			if (handshakeParams.isClient()) {
				clientInit();
			}
			else { /* server */
				serverInit();
			}
			/* ---------- */

			if (swappedToSSL2) { //Must stop SSLV3 process
				// The socket now runs the SSL 2 protocol itself, so the handshake counts as done
				// and no finisher is built.
				handshakePerformed = true;
				handshakeInProgress = false;
				return;
			}

			//Check with which protocol version the handshake proceeds
			if (record.getProtocolVersionOut().equals(ProtocolVersion.TLS1) ) {
				// Only an exact TLS1 match selects HandshakeV31; every other outgoing version, SSL
				// 3.0 included, uses the base HandshakeV3.
				endHandshake = new HandshakeV31( record, handshakeParams,
										 clientHello, serverHello, resumed,
										 sslCrypto );
			}
			else {
				endHandshake = new HandshakeV3( record, handshakeParams,
										 clientHello, serverHello, resumed,
										 sslCrypto );
			}

			if (handshakeParams.isClient()) {
				endHandshake.setServerNameAndPort(serverName, port);
			}
			// The finisher reads from the stream given to startRenegotiation; this field is null
			// unless that method set it.
			endHandshake.recordIS = recordIS;

			endHandshake.finishHandshake();
			handshakeInProgress = false;
			handshakePerformed = true;
		}
		catch ( AlertException ae ) {
			// A generic SSL_TLS alert wins when present; otherwise the alert keyed to the current
			// outgoing version is sent. For example, an unacceptable server version carries
			// PROTOCOL_VERSION under TLS1 and HANDSHAKE_FAILURE under SSL3, so the alert sent
			// depends on which version is outgoing at that moment.
			if (record.getProtocolVersionOut().equals(ProtocolVersion.TLS1)) {

				if (ae.getAlertSSL_TLS() != null) {
					record.send(ae.getAlertSSL_TLS());
				}
				else if (ae.getAlertTLS1() != null) {
					record.send(ae.getAlertTLS1());
				}
			}
			else {
				if (ae.getAlertSSL_TLS() != null) {
					record.send(ae.getAlertSSL_TLS());
				}
				else if (ae.getAlertSSL3() != null) {
					record.send(ae.getAlertSSL3());
				}
			}
			// Record and handshake state are wiped before the exception leaves.
			record.erase();
			erase();
			// Type 0 becomes SSLException, 1 becomes BadMACException, any other value becomes
			// RuntimeException; only the message text is carried over.
			if (ae.getExceptionType() == 0) {
				throw new com.ixvetro.SSL.SSLException( ae.toString() );
			}
			else if (ae.getExceptionType() == 1) {
				throw new com.ixvetro.SSL.BadMACException( ae.toString() );
			}
			else {
				throw new RuntimeException( ae.toString() );
			}
		}
		catch (SSLException sslE) {
			if (
				/* If the server rejected our certificate with one of
				 * NO_CERTIFICATE, BAD_CERTIFICATE, UNSUPPORTED_CERTIFICATE,
				 * CERTIFICATE_REVOKED, CERTIFICATE_EXPIRED, CERTIFICATE_UNKNOWN,
				 * UNKNOWN_CA, or the lack of one with HANDSHAKE_FAILURE (as SSL 3.0
				 * and TLS 1.0 servers requiring one do), report a client
				 * authentication failure
				 */

				handshakeParams.isClient() && sslE.getError() != null &&
				endHandshake != null && endHandshake.getCertificateRequest() != null &&
						(sslE.getError().getValue() == Alert.Error.NO_CERTIFICATE.getValue() ||
						 sslE.getError().getValue() == Alert.Error.BAD_CERTIFICATE.getValue() ||
						 sslE.getError().getValue() == Alert.Error.UNSUPPORTED_CERTIFICATE.getValue() ||
						 sslE.getError().getValue() == Alert.Error.CERTIFICATE_REVOKED.getValue() ||
						 sslE.getError().getValue() == Alert.Error.CERTIFICATE_EXPIRED.getValue() ||
						 sslE.getError().getValue() == Alert.Error.CERTIFICATE_UNKNOWN.getValue() ||
						 sslE.getError().getValue() == Alert.Error.UNKNOWN_CA.getValue() ||
						 (sslE.getError().getValue() == Alert.Error.HANDSHAKE_FAILURE.getValue() &&
						  record.getSessionState().getCert() == null))

			 ) {
				// Unlike the other failure paths, this one does not erase record or handshake
				// state; the CA names from the server's CertificateRequest are attached to the
				// exception.
				ClientAuthenticationException cae=
					new ClientAuthenticationException(sslE.toString());

				cae.setRootCAsNames(
						endHandshake.getCertificateRequest().cas());
				throw cae;
			}
			else {
				record.erase();
				erase();
				throw sslE;
			}
		}
		catch (InterruptedIOException iioE) {
			// Must precede the IOException handler, since InterruptedIOException is its subclass;
			// it rethrows without erasing anything.
			throw iioE;
		}
		catch ( IOException ioe ) {
			record.erase();
			erase();
			throw ioe;
		}
	}

	/**
	 * When EmptyIS is false, a server first sends a HelloRequest and drops its old client hello,
	 * so serverInit reads the client's answer. Either side then drains recordIS before the hellos.
	 * When EmptyIS is true, a client hello already stored through setClientHello is used as it is.
	 * The flags are reset only after startHandshake returns normally.
	 */
	public void startRenegotiation( boolean EmptyIS, RecordInputStream recordIS ) throws IOException {
		this.recordIS = recordIS;

		//If renegotiating at the behest of the server ONLY!!!!
		if (!EmptyIS &&  !handshakeParams.isClient() ) {
				sendHelloRequest();
				// the client answers with a new hello, read in serverInit
				clientHello = null;
		}
		if (!EmptyIS)
			renegotiationAndEmptyIS = true;

		renegotiation = true;
		startHandshake();
		renegotiation = false;
		renegotiationAndEmptyIS = false;
		this.recordIS = null;
	}

	/**
	 * Stores a client hello that was read elsewhere and passes its encoded bytes to
	 * handshakeParams.addMessage; because clientHello is then non-null, serverInit does not read
	 * another.
	 */
	public void setClientHello( Message msg) throws IOException{
		clientHello = (ClientHello)((HandshakeMessage)msg).getBody();
		handshakeParams.addMessage( Utils.toBytes(msg) );
	}

	/**
	 * Client order: send the hello, optionally drain the input, read the server hello, then switch
	 * to SSL 2, accept resumption, or verify the new session.
	 */
	private void clientInit() throws IOException {
		sendClientHello();
		if (renegotiationAndEmptyIS) {
			record.emptyIS( recordIS );
		}
		receiveServerHello();
		//Give the socket a chance to load the sslv2 connection
		if ( serverHello instanceof ServerHelloV2 &&
			 handshakeParams.getSSLParams().getAllowSSL2() &&
			 SSLSocket.supportsSSL2() ) {
			socket.clientSwap(
				(ClientHelloV2)clientHello,
				(ServerHelloV2)serverHello,
				sessionParams);
			swappedToSSL2 = true;
			return;
		}
		else if ( serverHello instanceof ServerHelloV2 &&
				(!handshakeParams.getSSLParams().getAllowSSL2() ||
				 !SSLSocket.supportsSSL2()) ) {
			if ( handshakeParams.getSSLParams().getAllowSSL2() )
				throw new com.ixvetro.SSL.SSLException("SSL v2 not supported");
			else throw new com.ixvetro.SSL.SSLException("SSL v2 not allowed");
		}

		// Resumption needs all four: a non-empty session id of our own, the server echoing it, the
		// same outgoing version, and the same suite as the pending cipher spec. Otherwise
		// verifyServerHello adopts the server's id, version and suite.
		if (record.getSessionState().getSessionID() != null &&
			!record.getSessionState().getSessionID().isEmpty() &&
			// the server accepted our id for resumption
			record.getSessionState().getSessionID().
				equals(serverHello.getSessionID()) &&
			// the version is the same
			serverHello.getVersion().
				equals(record.getProtocolVersionOut()) &&
			// the ciphersuite is the same
			(serverHello.getCipherSuite() ==
				record.getSessionState().getPendingCS().getCipherSuite() )) {

				resumed = true;
				if( record.getSessionState().getDebug() ) {
				record.getSessionState().debugln( "Resuming session " +
							  record.getSessionState().getSessionID() );
				record.getSessionState().
					   debugln( "Using session params " +
								record.getSessionState().
											   getSessionParams(record.getProtocolVersionOut()) );
			}
		}
		else {
			verifyServerHello();
		}
	}

	private void serverInit() throws IOException {
		handshakeInProgress = true;
		resumed = false;
		if (renegotiationAndEmptyIS) {
			record.emptyIS( recordIS );
		}
		// Only a null hello triggers a read; one supplied by setClientHello, or kept across a
		// renegotiation, is used as it is.
		if (clientHello==null) {
			receiveClientHello();
		}
		//Give the socket a chance to load the sslv2 connection
		if ( clientHello instanceof ClientHelloV2 &&
			 handshakeParams.getSSLParams().getAllowSSL2() &&
			 SSLSocket.supportsSSL2() )
			if (clientHello.getVersion().equals(ProtocolVersion.SSL2)) {
				socket.serverSwap( (ClientHelloV2)clientHello );
				swappedToSSL2 = true;
				return;
			}
			else if (clientHello.getVersion().equals(ProtocolVersion.TLS1) &&
				(!handshakeParams.getSSLParams().getAllowSSL3() &&
				 !handshakeParams.getSSLParams().getAllowTLS1())) {
				socket.serverSwap( (ClientHelloV2)clientHello );
				swappedToSSL2 = true;
				return;
			}
			else if (clientHello.getVersion().equals(ProtocolVersion.SSL3) &&
				 !handshakeParams.getSSLParams().getAllowSSL3()) {
				socket.serverSwap( (ClientHelloV2)clientHello );
				swappedToSSL2 = true;
				return;
			}

		// verifyClientHello stores the client's session id, which checkServerSessionIDCached then
		// looks up, so this order is required.
		verifyClientHello();
		checkServerSessionIDCached();
		// A fresh random id is made only for resumable, non-resumed sessions; otherwise a
		// non-resumed session gets an empty SessionID, which the cache check returns early on.
		if (handshakeParams.getSSLParams().getResumableSessions() &&
		    !resumed) {
			sessionID = new SessionID( handshakeParams.getRNG() );
			record.getSessionState().setSessionID(sessionID);
		}
		else
			if (!resumed)
			    record.getSessionState().setSessionID( new SessionID() );
		// A resumed session already has its suite from the cached params, so suite selection is
		// skipped.
		if (!resumed)
			chooseCipherSuite();
		else if( record.getSessionState().getDebug() ) {
					record.getSessionState().debugln( "Resuming session " +
								  record.getSessionState().getSessionID() );
		}
		sendServerHello();
	}

// For SSL V3.0 Renegotiation
 	private void sendHelloRequest() throws IOException {
 		// Sent as a handshake record; the client answers with a new ClientHello.
 		record.send( new HandshakeMessage( new HelloRequest() ) );
 		if (record.getSessionState().getDebug())
 				 record.getSessionState().debugln( "Hello Request sent" );
 	}

	/**
	 * Picks the session to offer: the one configured in SSLParams, or else, if sessions are
	 * resumable, one looked up by server name and port. The lookup uses the per-params cache, then
	 * the global cache, creating a HashtableSessionCache as the global cache if there is none.
	 * During renegotiation no session is offered.
	 */
	private void sendClientHello() throws IOException {
		SSLParams sslParams = handshakeParams.getSSLParams();
		if (!renegotiation) {
			sessionParams = sslParams.getSessionParams();
			if (sslParams.getResumableSessions() && sessionParams == null) {
				ClientSessionCache csc = sslParams.getClientSessionCache();
				// check global cache if we don't have our own
				if (csc == null) {
					csc = SSLParams.getGlobalClientSessionCache();
					if (csc == null){
						csc = new HashtableSessionCache();
						SSLParams.setGlobalClientSessionCache(csc);
					}
				}
				if (record.getSessionState().getDebug())
					record.getSessionState().debugln( "Checking for a session on: Server: " +
											   socket.getServerName() +
											   " Port: " +
											   socket.getPort() );
				sessionParams = csc.getSession(socket.getServerName(), socket.getPort());
			}
		}
		else {
				sessionParams = null;
		}
		// if V2 allowed and available, and no past sessions are v3
		if ((sslParams.getAllowSSL2() && SSLSocket.supportsSSL2()
			 || sslParams.getUseV2Hello()) && !renegotiationAndEmptyIS &&
			(sessionParams == null ||
			 sessionParams.getProtocolVersion().equals(ProtocolVersion.SSL2))){
			// send V2 ClientHello
			buildClientHelloV2();
			if( record.getSessionState().getDebug() ) {
					record.getSessionState().
					debugln( "Sending V2 client hello: " + clientHello );
			}
			record.sendClientHelloV2((ClientHelloV2)clientHello, handshakeParams);
			// The client random goes into the connection state before any reply arrives.
			record.getConnectionState().setOwnRandom(clientHello.getRandom());
			// remember version for alerts
			handshakeParams.setLatestClientVersion(clientHello.getVersion());
		}
		else {
			// otherwise, send V3 ClientHello
			// if past sessions, make sure we reuse them
			if (sessionParams != null)
				record.setSessionParams(sessionParams);
			// Offers the record's outgoing version, the configured client suites, and the session
			// id held in the session state.
			clientHello = new ClientHelloV3( record.getProtocolVersionOut(),
								handshakeParams.getSSLParams().getClientCipherSuites(),
								handshakeParams.getRNG(),
								record.getSessionState().getSessionID(), record.getSessionState());
			record.getConnectionState().setOwnRandom(clientHello.getRandom());
			record.send( new HandshakeMessage( (ClientHelloV3)clientHello ),
						 handshakeParams );
			// remember version for alerts
			handshakeParams.setLatestClientVersion(record.getProtocolVersionOut());
			if( record.getSessionState().getDebug() ) {
						record.getSessionState().
						debugln( "V3 client hello sent: " + clientHello );
			}
		}

	}

	/**
	 * Echoes the outgoing version, the pending suite and the session id, all fixed by serverInit
	 * beforehand.
	 */
	private void sendServerHello() throws IOException {
		serverHello = new ServerHello(handshakeParams.getRNG());
		serverHello.setParams( record.getProtocolVersionOut(),
					   record.getSessionState().getPendingCS().getCipherSuite(),
					   record.getSessionState().getSessionID() );
		record.getConnectionState().setOwnRandom(serverHello.getRandom());
		record.send(new HandshakeMessage(serverHello), handshakeParams);
		if( record.getSessionState().getDebug() )
			record.getSessionState().debugln("Server hello sent: " + serverHello);
	}

	/**
	 * A peek at the record type decides between the V3 record format and the V2 format.
	 */
	private void receiveClientHello() throws IOException {
		if (record.isHandshakeType())
			receiveClientHelloV3();
		else
			receiveClientHelloV2();
	}

	private void receiveClientHelloV2() throws IOException {
		Message msg;
		msg = record.receiveV2(handshakeParams);
		// 1: client hello
		if (msg.getType() == 1)
			clientHello = (ClientHello)msg;
		else
			throw new AlertException( "Unexpected message", "SSL_TLS",
									  new Alert( Alert.Level.FATAL,
												 Alert.Error.UNEXPECTED_MESSAGE ) );
	}

	private void receiveClientHelloV3() throws IOException {
		Message msg;
		msg = record.receive(handshakeParams);
		// 22: handshake record
		if ( msg.getType() == 22 &&
			 ((HandshakeMessage)msg).getBody().getHandshakeType() ==
			 HandshakeBody.CLIENT_HELLO)
			clientHello = (ClientHello)((HandshakeMessage)msg).getBody();
		else
			throw new AlertException( "Unexpected message", "SSL_TLS",
									  new Alert( Alert.Level.FATAL,
												 Alert.Error.UNEXPECTED_MESSAGE )  );
	}

	/**
	 * The V2 checks run only under the same conditions in which sendClientHello could have sent a
	 * V2 hello, ignoring its session test.
	 */
	private void receiveServerHello() throws IOException {
		SSLParams sslParams = handshakeParams.getSSLParams();
		if ((sslParams.getAllowSSL2() && SSLSocket.supportsSSL2() ||
			 sslParams.getUseV2Hello()) && !renegotiationAndEmptyIS) {
			if (record.isServerHelloV2()) {
				// We don't know whether this is a V3 or V2 Server Hello.
				// Attempt to read a V2 Server Hello, if that fails,
				// attempt to read a V3 Server Hello.
				try {
					if( record.getSessionState().getDebug() )
					record.getSessionState().debugln("Attempting to receive a V2 Server Hello");
					receiveServerHelloV2(); // will be version 2
					if( record.getSessionState().getDebug() )
						record.getSessionState().debugln( "Received message: " + serverHello );
				} catch (IOException ioE) {
					if( record.getSessionState().getDebug() ) {
						record.getSessionState().debugln("Failed to receive a V2 Server Hello, Attempting to receive a V3 ServerHello");
					}
					// A failed V2 parse falls back to a V3 read, and the V2 exception is dropped.
					receiveServerHelloV3();
				}
			}
			else if ( record.isNoCipherErrorV2() ) {
				throw new IOException( "Received an SSLv2 NO_CIPHER error message indicating that the server did not have any cipher kinds in common with this client." );
			}
			else {
				receiveServerHelloV3();  // will be version 3
			}
		}
		else {
			receiveServerHelloV3();
		}
	}

	private void receiveServerHelloV2() throws IOException {
		serverHello = record.readServerHelloV2();
	}

	private void receiveServerHelloV3() throws IOException {
		Message msg = record.receive( handshakeParams );
		// 22: handshake record
		if ( msg.getType() == 22 &&
			 ((HandshakeMessage)msg).getBody().getHandshakeType() ==
			 HandshakeBody.SERVER_HELLO ) {
			serverHello = (ServerHello)((HandshakeMessage)msg).getBody();
			// The peer random is stored before the version check, so it is set even when the
			// version is then rejected.
			record.getConnectionState().setPeerRandom(serverHello.getRandom());
			//Check the protocol version was accepted
			boolean acceptableVersion = handshakeParams.acceptableVersion(serverHello.getVersion());
			if (!acceptableVersion){
				AlertException ae = new AlertException("Unacceptable protocol version",
						  "TLS1",
						  new Alert( Alert.Level.FATAL,
									 Alert.Error.PROTOCOL_VERSION ));
				ae.addAlert("SSL3",new Alert(Alert.Level.FATAL,
					 		      Alert.Error.HANDSHAKE_FAILURE));
				throw ae;
			}
			if( record.getSessionState().getDebug() ) {
				record.getSessionState().debugln( "Proceeding with SSL3 handshake" );
				record.getSessionState().debugln(
					"state.sessionID = " + record.getSessionState().getSessionID() +
					", serverHello.sessionID = " + serverHello.getSessionID() +
					", state.currentCS.cipherSuite = " +
					record.getSessionState().getCurrentCS().getCipherSuite() +
					", sh.cipherSuite = " +
					serverHello.getCipherSuite() );
			}
		}
		else {
			AlertException ae = new AlertException( "Unexpected message", "SSL_TLS",
									  new Alert( Alert.Level.FATAL,
												 Alert.Error.UNEXPECTED_MESSAGE ) );
			throw ae;
		}
	}

	/**
	 * Runs only when sessions are resumable and a server cache exists; an empty client id returns
	 * at once. A cached session resumes only if the client still offers its suite. For example,
	 * cached 0x000A with client offers {0x0035, 0x000A} resumes.
	 */
	private void checkServerSessionIDCached() throws IOException {
		if (handshakeParams.getSSLParams().getResumableSessions() &&
			handshakeParams.getSSLParams().getServerSessionCache() != null) {
			if (record.getSessionState().getSessionID().isEmpty())
				return;

			if( record.getSessionState().getDebug() )
			      record.getSessionState().debugln("Checking whether " +
							   record.getSessionState().getSessionID() +
							   " is in cache" );
			SessionParams params =
				handshakeParams.getSSLParams().getServerSessionCache().
					getSession(record.getSessionState().getSessionID());
			if (params != null) {
				if( record.getSessionState().getDebug() )
				record.getSessionState().debugln("Session in cache" );
				// Even if the session is cached, only resume it if the
				// client offers the ciphersuite of the cached session.
				if (handshakeParams.supportedCS(clientHello.getCipherSuites(),
								params.getCipherSuite()) ) {
					resumed = true;
					if( record.getSessionState().getDebug() )
						record.getSessionState().
								debugln("Using session params " + params);
					record.setSessionParams(params);
				}
			}
		}
	}

	/**
	 * The client's order wins: the first client suite that is also in the server list is chosen.
	 * For example, client {0x0035, 0x002F} and server {0x002F, 0x0035} gives 0x0035.
	 */
	private void chooseCipherSuite() throws IOException{
		int cs = -1;
      		short[] csa = clientHello.getCipherSuites();
		short[] ourcsa = handshakeParams.getSSLParams().getServerCipherSuites();
 		for (int i=0; i < csa.length && cs == -1; i++)
			for (int j=0; j < ourcsa.length && cs == -1; j++)
				if (csa[i]==ourcsa[j])
					cs = csa[i] & 0xffff;
		if (cs==-1)
			throw new AlertException( "Unsupported ciphersuites requested",
									  "SSL_TLS",
									  new Alert( Alert.Level.FATAL,
												 Alert.Error.HANDSHAKE_FAILURE )  );
		else {
			if( record.getSessionState().getDebug() )
				record.getSessionState().
					   debugln("Using ciphersuite " + Integer.toString(cs, 16));

			record.getSessionState().
				setPendingCS(new CipherSpec(cs,record.getProtocolVersionOut(),
												sslCrypto));
			// Pick appropriate server certificate (DSS signing)
			if (record.getSessionState().getPendingCS().getServerCertType() ==
				CipherSpec.DSA
				&& handshakeParams.getSSLParams().getServerCertDSA() != null)
				record.getSessionState().setCert(handshakeParams.getSSLParams().getServerCertDSA());
			else record.getSessionState().setCert(handshakeParams.getSSLParams().getServerCert());
		}
	}

	/**
	 * Rejects a version that handshakeParams does not accept. Otherwise it derives the server's
	 * outgoing version from the client's, and stores the client's random and session id on the
	 * connection and session state.
	 */
	private void verifyClientHello() throws IOException{
		boolean acceptableVersion =
			handshakeParams.acceptableVersion( clientHello.getVersion());

		if (!acceptableVersion) {
			AlertException ae = new AlertException("Unacceptable protocol version",
						 "TLS1",
						  new Alert( Alert.Level.FATAL,
							 Alert.Error.PROTOCOL_VERSION ));
			ae.addAlert("SSL3",new Alert(Alert.Level.FATAL,
				 		      Alert.Error.HANDSHAKE_FAILURE));
			throw ae;
		}

		record.setProtocolVersionOut(handshakeParams.
					     getProtocolVersionServer(clientHello.getVersion()));
		// remember version for send alerts
		handshakeParams.setLatestClientVersion(clientHello.getVersion());
		record.getConnectionState().setPeerRandom(clientHello.getRandom());
  		record.getSessionState().setSessionID(clientHello.getSessionID());
	}

	/**
	 * The server's id and version are adopted before the suite check, so an unsupported suite
	 * raises its alert under the server's chosen version.
	 */
	private void verifyServerHello() throws IOException{

		record.getSessionState().setSessionID(serverHello.getSessionID());
		record.setProtocolVersionOut(serverHello.getVersion());

		if (!handshakeParams.supportedCS(serverHello.getCipherSuite()))
			throw new AlertException( "Unsupported ciphersuites requested",
									  "SSL_TLS",
									  new Alert( Alert.Level.FATAL,
												 Alert.Error.HANDSHAKE_FAILURE )  );
		else {
			if( record.getSessionState().getDebug() )
				record.getSessionState().
					   debugln("Using ciphersuite " +
							   Integer.toString(serverHello.getCipherSuite(),16));

			record.getSessionState().setPendingCS(
					  new CipherSpec(serverHello.getCipherSuite(),
							 record.getProtocolVersionOut(),
							 sslCrypto));
		}
	}

	/**
	 * Can run at any stage, since hellos and the finisher that are still null are skipped.
	 */
	public void erase() throws IOException {
		if (clientHello != null)
			clientHello.erase();
		if (serverHello != null)
			serverHello.erase();
		if (endHandshake != null)
			endHandshake.erase();
	}

	public boolean isResumed() {
		return resumed;
	}

	public boolean isPerformed() {
		return handshakePerformed;
	}

	public boolean isInProgress() {
		return handshakeInProgress;
	}
	/**
	 * Create a V2 client hello, either for a new session or for resuming
	 * a previous session.
	 */
	private void buildClientHelloV2() throws IOException {
		// The highest allowed version is offered: TLS1 as (3,1), then SSL3 as (3,0), then SSL2 as
		// (0,2).
		ProtocolVersion pv = null;
		SessionID sessionID;
		int[] cipherKinds;

		ClientHelloV2 ch2 = new ClientHelloV2();
		RandomBitsSource rbs;
		SSLParams sslParams = handshakeParams.getSSLParams();

		if (sessionParams != null) {

			sessionID = sessionParams.getSessionID();
			if( record.getSessionState().getDebug() )
				record.getSessionState().debugln("Attempting to resume session: " + sessionID);
		}
		else
			sessionID = new SessionID();
		//Set allowable protocol version
		if ( sslParams.getAllowTLS1() ) {
			pv = new ProtocolVersion(3,1);
		}
		else if ( sslParams.getAllowSSL3() ) {
			pv = new ProtocolVersion(3,0);
		}
		else if ( sslParams.getAllowSSL2() ) {
			pv = new ProtocolVersion(0, 2);
		}

		if (pv == null) {
			throw new IOException( "No protocol versions were allowed in SSLParams,unable to perform handshake" );
		}

		//If SSL2 and SSL3/TLS1 are both allowed, offer the cipher specs of both
		if ( sslParams.getAllowSSL2() &&
			 (sslParams.getAllowSSL3() || sslParams.getAllowTLS1()) ) {
			int[] ssl2ClientCipherKinds = sslParams.getSSL2ClientCipherKinds();
			short[] clientCipherSuites = sslParams.getClientCipherSuites();
			cipherKinds = new int[ssl2ClientCipherKinds.length +
								  clientCipherSuites.length];
			System.arraycopy(ssl2ClientCipherKinds, 0,
					 cipherKinds, 0, ssl2ClientCipherKinds.length);
			int x = ssl2ClientCipherKinds.length;
			for (int i=0; i<clientCipherSuites.length; i++, x++) {
				cipherKinds[x] = clientCipherSuites[i] & 0xffff;
			}
		}
		//If SSL2 is not allowed, offer only the SSL3/TLS1 cipher suites
		else if ( !sslParams.getAllowSSL2() ) {
			short[] clientCipherSuites = sslParams.getClientCipherSuites();
            cipherKinds = new int[clientCipherSuites.length];
            for (int x=0; x<clientCipherSuites.length; x++)
    			cipherKinds[x] = clientCipherSuites[x] & 0xffff;
		}
		else //Must use only SSL2 Cipher kinds if set AND SSL3_TLS1 not enabled
			cipherKinds = sslParams.getSSL2ClientCipherKinds().clone();

		ch2.setCipherKinds(cipherKinds);

		ch2.setSessionID(sessionID);
		ch2.setVersion(pv);

		rbs = sslCrypto.getRBS(null);
		byte[] challenge;

		// The length is fixed at 16, or else it is random from 16 to 32. One random byte is masked
		// to 0..127, since Java bytes are signed and a negative % would shrink the length. For
		// example, 0x9B masks to 27, and 27 % 17 = 10 gives 26 bytes.
		if ( sslParams.getSSL2Use16ByteChallenge() && sslParams.getAllowSSL2() )
			challenge = new byte[16];
		else {
			byte[] tmp1;

			tmp1 = new byte[1];
			rbs.randomBytes(tmp1);
			tmp1[0] &= 0x7f;
			challenge = new byte[16 + (tmp1[0] % 17)];
		}

		// The challenge is filled with random bytes on both paths, whatever its length.
		rbs.randomBytes(challenge);
		ch2.setChallengeData(challenge);
		clientHello = ch2;

	}
}
