package com.ixvetro.SSL;

import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.Utils;

import java.io.Serializable;
import java.util.Date;

/**
 * Records what an established SSL session needs in order to be resumed: its ID, protocol version,
 * certificates, negotiated cipher (an SSL V2 cipher kind with init data, or a V3/TLS cipher suite)
 * and master secret. Constructors and getters copy the ID, version, peer certificate and master
 * secret, while the local certificate is shared by reference. A session is valid until the earlier
 * of its own expiry time and the peer certificate's notAfter date. erase and finalize wipe the
 * master secret held here.
 */
public class SessionParams implements Serializable, Cloneable
    {
    public final SessionID sessionID;
    public final ProtocolVersion protocolVersion;
    
    public final SSLCertificate peerCertificate; 
 
    private SSLCertificate cert; 
    public final short cipherSuite;
    
    /**
     * Set only through the V2 constructor; the V3 constructor leaves it 0, and clone uses that 0
     * to choose which constructor to call.
     */
    private int cipherKindV2;
    private byte initializationDataV2[];

    public final SymmetricKey masterSecret;

    /**
     * Absolute time in milliseconds since the epoch; it stays 0 until setExpirationDate runs,
     * which makes verifyExpiration return false.
     */
    private long timeExp; // expiration time for this session
    private String serverNameAndPort;




    // for SSL V2
    public SessionParams(SessionID sessionID,
		  ProtocolVersion protocolVersion,
		  SSLCertificate cert,
		  SSLCertificate peerCert,
		  int cipherKindV2,
		  byte [] initializationDataV2,
		  SymmetricKey masterSecret)
    	{
    	// A null session ID becomes an empty one, and a null master secret becomes a key with no
    	// bytes, so later getters need no null checks.
    	this.sessionID=(sessionID != null) ?
	    new SessionID(sessionID.getID()) : new SessionID();
    	this.protocolVersion=new ProtocolVersion(protocolVersion.getMajor(),
			protocolVersion.getMinor());
	this.cert = cert;
    	this.peerCertificate=((peerCert != null) ?
			   (SSLCertificate) peerCert.clone() : null);
    	// V2 sessions carry no V3 cipher suite, so it is fixed at 0.
    	this.cipherSuite = 0;
	this.masterSecret=(masterSecret != null) ?
	    (SymmetricKey) masterSecret.clone() : new SymmetricKey(new byte[0]);
    	this.cipherKindV2 = cipherKindV2;
       	this.initializationDataV2=(initializationDataV2 != null) ?
			    (byte[]) initializationDataV2.clone() :null;
	}

    // for SSL V3 (and TLS)
    public SessionParams(SessionID sessionID,
		  ProtocolVersion protocolVersion,
		  SSLCertificate cert,
		  SSLCertificate peerCert,
		  short cipherSuite,
		  SymmetricKey masterSecret)
	{
    	this.sessionID=(sessionID != null) ?
	    new SessionID(sessionID.getID()) : new SessionID();
    	this.protocolVersion=new ProtocolVersion(protocolVersion.getMajor(),
			protocolVersion.getMinor());
	this.cert = cert;
    	this.peerCertificate=((peerCert != null) ?
			   (SSLCertificate) peerCert.clone() : null);
    	this.cipherSuite = cipherSuite;
    	this.masterSecret=(masterSecret != null) ?
	    (SymmetricKey) masterSecret.clone() : new SymmetricKey(new byte[0]);
    	this.cipherKindV2 = 0;
	}

    public com.ixvetro.SSL.SessionID getSessionID()
	{
	// Returns a fresh SessionID built from a copy of the bytes.
	return new SessionID(sessionID.getID());
	}

    public com.ixvetro.SSL.ProtocolVersion getProtocolVersion()
	{
	return new ProtocolVersion(protocolVersion.getMajor(),
				   protocolVersion.getMinor());
	}


    public com.ixvetro.SSL.SSLCertificate getPeerCert()
	{
	return (peerCertificate != null ?
		(SSLCertificate) peerCertificate.clone() : null);
	}

    public com.ixvetro.SSL.SSLCertificate getCert()
    {
	return cert;
    }

    public short getCipherSuite()
	{
	return cipherSuite;
	}

    public int getCipherKindV2()
	{
	return cipherKindV2;
	}
    
    public byte[] getInitializationDataV2()
	{
	return (initializationDataV2 != null ?
		(byte[]) initializationDataV2.clone() : null);
	}

    public com.ixvetro.crypto.SymmetricKey getMasterSecretKey()
	{
	return (SymmetricKey) masterSecret.clone();
	}

    public byte[] getMasterSecret()
	{
	return masterSecret.getBytes();
	}

    void setServerNameAndPort(String name)
	{
	serverNameAndPort = name;
	}

    String getServerNameAndPort()
	{
	return serverNameAndPort;
	}

    void setExpirationDate(long millis)
	{
	// The argument is a lifetime, not a date: 3600000 sets expiry to one hour from now.
	timeExp = millis + (new Date()).getTime();
	}

    /**
     * Uses the earlier of the session expiry and the bottom peer certificate's notAfter; with
     * expiry in 60 minutes and notAfter in 10, the session is valid for 10 minutes. It returns
     * false once the current time reaches that limit.
     */
    boolean verifyExpiration()
	{
	long exp, exp2;
	exp = timeExp;
	/* check against certificate notAfter date too */
	if (peerCertificate != null && peerCertificate.certificateList != null
	    && peerCertificate.certificateList.size() > 0)
	    {
	    exp2 = peerCertificate.getBottomCert().getNotAfterDate().getTime();
	    if (exp2 < exp)
		{
		exp = exp2;
		}
	    }
	if ((new Date()).getTime() >= exp)
	    {
	    return false;
	    }
	return true;
	}

    public void erase()
	{
	if (masterSecret != null)
		masterSecret.erase();
	}

    public void finalize()
	{
	// Wipes the master secret when the object is collected.
	erase();
	}

    public String toString()
	{
	return "(SessionParams){" +
	    "sessionID={" + sessionID + "}, " + 
	    "protocolVersion={" + protocolVersion + "}, " + 
	    "masterSecret={" + masterSecret + "}, " + 
	    "cipherSuite=" + Integer.toString(cipherSuite, 16) + 
	    ", cipherKindV2=" + cipherKindV2 +
	    ", initializationData={" +
	    Utils.toHexString(initializationDataV2) + 
	    "}, peerCertificate={" + peerCertificate + "}" +  "}";
	}

    public java.lang.Object clone()
	{
	SessionParams sps2;
	// A cipherKindV2 of 0 marks a V3/TLS session, so the V3 constructor is used; otherwise the V2
	// constructor rebuilds the cipher kind and init data. Unlike the constructors, this also
	// clones the local certificate.
	if (cipherKindV2 == 0)
	    sps2 = new SessionParams(new SessionID((byte[])sessionID.getID().clone()),
				     new ProtocolVersion(protocolVersion.getMajor(),
							 protocolVersion.getMinor()),
				     (cert != null ? (SSLCertificate) cert.clone() : null),
				     (peerCertificate != null ? (SSLCertificate) peerCertificate.clone(): null),
				     cipherSuite,
				     (masterSecret != null ? (SymmetricKey) masterSecret.clone() : new SymmetricKey(new byte[0])));
	else
	    sps2 = new SessionParams(new SessionID((byte[])sessionID.getID().clone()),
				     new ProtocolVersion(protocolVersion.getMajor(),
							 protocolVersion.getMinor()),
				     (cert != null ? (SSLCertificate) cert.clone() : null),
				     (peerCertificate != null ? (SSLCertificate) peerCertificate.clone(): null),
				     cipherKindV2,
				     (initializationDataV2 != null ? (byte[])initializationDataV2.clone() : null),
				     (masterSecret != null ? (SymmetricKey) masterSecret.clone() : new SymmetricKey(new byte[0])));
	return sps2;
	}
    }
