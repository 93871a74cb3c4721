package com.ixvetro.SSL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A TCP socket carrying SSL 3.0 or TLS 1.0. Its streams read and write application data through
 * the record layer. A client socket is made with SSLSocket(host, port, params, handshake); a
 * server socket comes from SSLServerSocket.accept(), which runs the server handshake.
 */
public class SSLSocket extends Socket {

    private SSLParams params;
    private SSLCrypto sslCrypto;
    private Record record;
    private Handshake handshake;
    private RecordInputStream in;
    private RecordOutputStream out;
    private String serverName;
    /**
     * Only the handshake methods set this. Before either runs it is false, so getServerCert
     * returns this side's own certificate.
     */
    private boolean client;
    private boolean closeNotifyReceived;
    private boolean closed;

    /**
     * Creates an unconnected socket; SSLServerSocket connects it with implAccept and then calls
     * initialize().
     * @param params the SSL parameters
     */
    public SSLSocket(SSLParams params) {
	super();
	this.params = params;
    }

    /**
     * Connects to host:port and, if handshake is true, performs the client handshake.
     * @param host the server name
     * @param port the server port
     * @param params the SSL parameters
     * @param handshake whether to handshake now (otherwise performClientHandshake does it)
     */
    public SSLSocket(String host, int port, SSLParams params, boolean handshake)
	throws IOException {
	super(host, port);
	this.params = params;
	// Stored before initialize and the handshake, which name the server through getServerName.
	this.serverName = host;
	initialize();
	if (handshake)
	    performClientHandshake();
    }

    /**
     * Sets up the record layer over the connected TCP streams.
     */
    public void initialize() throws IOException {
	sslCrypto = SSLCrypto.getInstance();
	// The super streams are the raw TCP ones; this class's getInputStream and getOutputStream
	// return the record streams, which are not made yet. The socket must be connected, as
	// Socket.getInputStream throws otherwise.
	record = new Record(params.getProtocolVersion(), new SessionState(params, sslCrypto),
			    new ConnectionState(), super.getInputStream(), super.getOutputStream());
	in = new RecordInputStream(this);
	out = new RecordOutputStream(this);
    }

    /** Returns the record layer of this socket. */
    Record getRecord() {
	return record;
    }

    /** Performs the client handshake (a new one each time). */
    public void performClientHandshake() throws IOException {
	client = true;
	// getServerName and getPort are overridable, so a subclass can name a host other than the one
	// connected to.
	handshake = new Handshake(record, params, getServerName(), getPort(), true, sslCrypto, this);
	handshake.startHandshake();
    }

    /** Performs the server handshake (a new one each time). */
    public void performAcceptHandshake() throws IOException {
	client = false;
	handshake = new Handshake(record, params, false, sslCrypto, this);
	handshake.startHandshake();
    }

    /**
     * Tells whether SSL 2 connections are supported: there is no SSL 2 engine, so never.
     */
    public static boolean supportsSSL2() {
	return false;
    }

    /** Hands the connection to an SSL 2 engine; there is none. */
    void clientSwap(ClientHelloV2 clientHello, ServerHelloV2 serverHello,
		    SessionParams sessionParams) throws IOException {
	throw new SSLException("SSL v2 not supported");
    }

    /** Hands the connection to an SSL 2 engine; there is none. */
    void serverSwap(ClientHelloV2 clientHello) throws IOException {
	throw new SSLException("SSL v2 not supported");
    }

    /** Tells whether a handshake has completed. */
    public boolean handshakePerformed() {
	return handshake != null && handshake.isPerformed();
    }

    /** Tells whether a handshake is running. */
    public boolean handshakeInProgress() {
	return handshake != null && handshake.isInProgress();
    }

    /**
     * Renegotiates as a client, after the server sent a HelloRequest. The hello offers the current
     * session, which the server may resume.
     */
    void renegotiate() throws IOException {
	record.setSessionParams(record.getSessionParams());
	handshake = new Handshake(record, params, getServerName(), getPort(), true, sslCrypto, this);
	handshake.startRenegotiation(false, in);
    }

    /**
     * Renegotiates as a server, after the client sent a new ClientHello.
     * @param clientHello the handshake message holding the ClientHello
     */
    void renegotiateServer(Message clientHello) throws IOException {
	handshake = new Handshake(record, params, false, sslCrypto, this);
	handshake.setClientHello(clientHello);
	handshake.startRenegotiation(true, in);
    }

    /** Returns the stream of the application data received. */
    public InputStream getInputStream() throws IOException {
	return in;
    }

    /** Returns the stream that sends application data. */
    public OutputStream getOutputStream() throws IOException {
	return out;
    }

    /** Returns the name of the server (the host given to the client constructor). */
    public String getServerName() {
	// A server-side socket has no serverName, and getHostName may then do a reverse lookup.
	return serverName != null ? serverName : getInetAddress().getHostName();
    }

    /** Returns the SSL parameters. */
    public SSLParams getParams() {
	return params;
    }

    /** Returns the parameters of the current session. */
    public SessionParams getSessionParams() {
	return record.getSessionParams();
    }

    /**
     * Returns the server's certificate: the peer's on a client, this side's own on a server.
     */
    public SSLCertificate getServerCert() {
	return client ? record.getSessionState().getPeerCert() : record.getSessionState().getCert();
    }

    /** Sends a close_notify alert, once. */
    void sendCloseNotify() throws IOException {
	if (record.isCloseSent())
	    return;
	// Marked as sent before sending, so a failed or repeated call never sends a second
	// close_notify.
	record.setCloseSent(true);
	record.send(new Alert(Alert.Level.WARNING, Alert.Error.CLOSE_NOTIFY));
    }

    /** Notes that the peer sent close_notify. */
    void setCloseNotifyReceived() {
	closeNotifyReceived = true;
    }

    /** Makes reads return end of stream. */
    void disableInputStream() {
	in.disable();
    }

    /** Makes writes fail as closed by the peer. */
    void disableOutputStream() {
	out.disable();
    }

    /** Erases the keys of the connection. */
    void eraseRecordSecrets() {
	record.getConnectionState().erase();
	record.getSessionState().erase();
    }

    /** Closes the streams and the TCP connection without sending anything. */
    void internalClose() throws IOException {
	// Unlike close(), this sends no close_notify and erases no keys.
	closed = true;
	in.socketClose();
	out.socketClose();
	super.close();
    }

    /**
     * Sends close_notify (unless the connection broke or one was sent) and closes the
     * connection.
     */
    public synchronized void close() throws IOException {
	// Set first so a second or nested call returns at once.
	if (closed)
	    return;
	closed = true;
	// record is null when initialize never ran.
	if (record != null) {
	    try {
		// close_notify goes out only on an open connection and not in answer to the peer's own. A
		// send failure must not stop the TCP close.
		if (record.getStatus() == Record.OPENED && !closeNotifyReceived)
		    sendCloseNotify();
	    } catch (IOException e) {
		// the peer may be gone already
	    }
	    record.setStatus(Record.CLOSED);
	    in.socketClose();
	    out.socketClose();
	    // Only the connection keys are erased. Unlike eraseRecordSecrets, the session state is
	    // left.
	    record.getConnectionState().erase();
	}
	super.close();
    }
}
