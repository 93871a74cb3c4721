package com.ixvetro.SSL;

import com.ixvetro.cert.CertificateTrustPolicy;
import com.ixvetro.cert.X500Name;
import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.RSAPrivateKey;
import com.ixvetro.crypto.RandomBitsSource;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Hashtable;
import java.util.Vector;

/**
   SSLParams is a holder for objects which have to be passed as
   parameters to SSLSockets and SSLServerSockets.

   If you have incompatibilities with peers, one
   approach is to call <code>configureForMaximumCompatibility()
   </code>
*/
public class SSLParams implements Cloneable {

  // cipher suites
  public static final short 
    SSL_NULL_WITH_NULL_NULL = 0x00, 
    SSL_RSA_WITH_NULL_MD5 = 0x01, 
    SSL_RSA_WITH_NULL_SHA = 0x02, 
    SSL_RSA_EXPORT_WITH_RC4_40_MD5 = 0x03, 
    SSL_RSA_WITH_RC4_128_MD5 = 0x04, 
    SSL_RSA_WITH_RC4_128_SHA = 0x05, 
    SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5 = 0x06,
    //  skip 0x07
    SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA = 0x08,
    SSL_RSA_WITH_DES_CBC_SHA = 0x09,
    SSL_RSA_WITH_3DES_EDE_CBC_SHA = 0x0A, 
    SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA = 0x11,  
    SSL_DHE_DSS_WITH_DES_CBC_SHA = 0x12, 
    SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA = 0x13, 
    SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA = 0x14, 
    SSL_DHE_RSA_WITH_DES_CBC_SHA = 0x15,
    SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA = 0x16,
    SSL_DH_anon_EXPORT_WITH_RC4_40_MD5 = 0x17,
    SSL_DH_anon_WITH_RC4_128_MD5= 0x18,
    SSL_DH_anon_EXPORT_WITH_DES_40_CBC_SHA = 0x19,
    SSL_DH_anon_WITH_DES_CBC_SHA = 0x1A,
    SSL_DH_anon_WITH_3DES_EDE_CBC_SHA = 0x1B,

    /* Cipher Suites for TLS */
    TLS_RSA_WITH_AES_128_CBC_SHA = 0x2F,
    TLS_DHE_DSS_WITH_AES_128_CBC_SHA = 0x32,
    TLS_DHE_RSA_WITH_AES_128_CBC_SHA = 0x33,
    TLS_DH_anon_WITH_AES_128_CBC_SHA = 0x34,
    TLS_RSA_WITH_AES_256_CBC_SHA = 0x35,
    TLS_DHE_DSS_WITH_AES_256_CBC_SHA = 0x38,
    TLS_DHE_RSA_WITH_AES_256_CBC_SHA = 0x39,
    TLS_DH_anon_WITH_AES_256_CBC_SHA = 0x3A,

    /* 56-bit export cipher suites */
    TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA = 0x62,
    TLS_RSA_EXPORT1024_WITH_RC4_56_SHA = 0x64,
    TLS_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA = 0x63, 
    TLS_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA = 0x65, 
    TLS_DHE_DSS_WITH_RC4_128_SHA = 0x66;

  // SSL 2.0 cipher kinds
  public static final int
    SSL2_CK_RC4_128_WITH_MD5 = 0x010080,
    SSL2_CK_RC4_128_EXPORT40_WITH_MD5 = 0x020080,
    SSL2_CK_RC2_128_CBC_WITH_MD5 = 0x030080,
    SSL2_CK_RC2_128_CBC_EXPORT40_WITH_MD5 = 0x040080,
    SSL2_CK_DES_64_CBC_WITH_MD5 = 0x060040,
    SSL2_CK_DES_192_EDE3_CBC_WITH_MD5 = 0x0700C0;

  //private cipher suites
  public static final short
    SSL_RSA_WITH_BLOWFISH_CBC_MD5 = (short)0xFF01,
    SSL_RSA_WITH_BLOWFISH_CBC_SHA = (short)0xFF02,
    SSL_DHE_DSS_WITH_BLOWFISH_CBC_MD5 = (short)0xFF03,
    SSL_DHE_DSS_WITH_BLOWFISH_CBC_SHA = (short)0xFF04,
    SSL_DHE_RSA_WITH_BLOWFISH_CBC_MD5 = (short)0xFF05,
    SSL_DHE_RSA_WITH_BLOWFISH_CBC_SHA = (short)0xFF06,
    SSL_DH_anon_WITH_BLOWFISH_CBC_MD5 = (short)0xFF07,
    SSL_DH_anon_WITH_BLOWFISH_CBC_SHA = (short)0xFF08;

  //certificate types
  public static final int
    rsa_sign         = 1,
    dss_sign         = 2,
    rsa_fixed_dh     = 3,
    dss_fixed_dh     = 4,
    rsa_ephemeral_dh = 5, 
    dss_ephemeral_dh = 6, 
    fortezza_dms     = 20; 

  /**
   * useV2Hello starts true; requestClientCert and requireClientCert start false.
   * setRequireClientCert(true) also turns requestClientCert on, but setting it back to false
   * leaves requestClientCert on.
   */
  private boolean 
    useV2Hello = true, 
    requestClientCert, 
    requireClientCert;

  /**
   * Each list is in preference order, most desirable first. setServerCert narrows
   * serverCipherSuites in place, so this default server list is what the first such call filters.
   */
  private short[] 
    clientCipherSuites = {
      SSL_RSA_WITH_RC4_128_SHA,
      SSL_RSA_WITH_RC4_128_MD5,
      TLS_RSA_WITH_AES_256_CBC_SHA,
      TLS_RSA_WITH_AES_128_CBC_SHA,
      SSL_RSA_WITH_3DES_EDE_CBC_SHA,
      SSL_RSA_WITH_DES_CBC_SHA,
      SSL_RSA_EXPORT_WITH_RC4_40_MD5,
      SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5,
      SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA,
      TLS_DHE_DSS_WITH_AES_256_CBC_SHA,
      TLS_DHE_DSS_WITH_AES_128_CBC_SHA,
      SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA,
      SSL_DHE_DSS_WITH_DES_CBC_SHA},
                                        
    serverCipherSuites = {
      SSL_RSA_WITH_RC4_128_SHA,
      SSL_RSA_WITH_RC4_128_MD5,
      TLS_RSA_WITH_AES_256_CBC_SHA,
      TLS_RSA_WITH_AES_128_CBC_SHA,
      SSL_RSA_WITH_3DES_EDE_CBC_SHA,
      SSL_RSA_WITH_DES_CBC_SHA,
      TLS_RSA_EXPORT1024_WITH_RC4_56_SHA,
      TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA,
      SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA,
      SSL_RSA_EXPORT_WITH_RC4_40_MD5,
      SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5,
      TLS_DHE_RSA_WITH_AES_256_CBC_SHA,
      TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
      SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA,
      SSL_DHE_RSA_WITH_DES_CBC_SHA,
      SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA,
      TLS_DHE_DSS_WITH_AES_256_CBC_SHA,
      TLS_DHE_DSS_WITH_AES_128_CBC_SHA,
      SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA,
      SSL_DHE_DSS_WITH_DES_CBC_SHA,
      SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA,
      TLS_DH_anon_WITH_AES_256_CBC_SHA,
      TLS_DH_anon_WITH_AES_128_CBC_SHA,
      SSL_DH_anon_WITH_RC4_128_MD5,
      SSL_DH_anon_WITH_3DES_EDE_CBC_SHA,
      SSL_DH_anon_WITH_DES_CBC_SHA,
      SSL_DH_anon_EXPORT_WITH_DES_40_CBC_SHA,
      SSL_DH_anon_EXPORT_WITH_RC4_40_MD5 };

  /**
   * Only the six SSL2_CK_ kinds get through the setters below. The client and server defaults hold
   * the same three kinds in different orders.
   */
  private int[] 
    ssl2ClientCipherKinds = {
      SSL2_CK_RC4_128_WITH_MD5,         //0x010080
       SSL2_CK_RC4_128_EXPORT40_WITH_MD5,  // 0x020080
      SSL2_CK_RC2_128_CBC_WITH_MD5 },      // 0x030080
    ssl2ServerCipherKinds = {
      SSL2_CK_RC4_128_WITH_MD5,           //0x010080
      SSL2_CK_RC2_128_CBC_WITH_MD5,         // 0x030080
       SSL2_CK_RC4_128_EXPORT40_WITH_MD5    // 0x020080
      };
    

  private SSLCertificate 
    serverCert,
    serverCertDSA;
  private Vector
    clientCerts;
  private boolean
    requireAcceptableClientRootCAs;

  private CertificateTrustPolicy trustPolicy;
  private boolean verifyHostName;
  private byte[][] rootCAFingerprints;
  private SSLCertificateVerifier certVerifier = new SSLCertificateVerifier();

  /**
   * Starts as an empty array rather than null, though setClientRootCAs will store a null if given
   * one.
   */
  private X500Name[] clientRootCAs = new X500Name[0]; 
  /**
   * Defaults to rsa_sign (1) and dss_sign (2).
   */
  private byte[] clientCertTypes = {rsa_sign, dss_sign };

  // Diffie-Hellman group used for ephemeral key exchange
  private BigInteger dhModulus = 
    new BigInteger("120643146720241146742674304125842117998143805514448411061865279761243058990649481072105630130828388727635875191903594522667236243814198374174583764874551505977117158828808948871254284977481256982921449561013872693509294426425418748315498252459326106907106292694972398318898182271154478282562159489207828934059"); 

  private BigInteger dhGenerator = BigInteger.valueOf(4);

  /**
   * This is shared by every instance that has not called setClientSessionCache.
   */
  private static ClientSessionCache globalClientSessionCache
    = new HashtableSessionCache();
  /**
   * This is read from the static when the object is built. A later setGlobalClientSessionCache
   * therefore does not reach instances that already exist.
   */
  private ClientSessionCache clientSessionCache 
    = globalClientSessionCache;
  private ServerSessionCache serverSessionCache;
  private boolean resumableSessions;
  private SessionParams sessionParams;
  private RandomBitsSource rng;
  private RSAPrivateKey tempKey;
  /**
   * With these defaults only SSL 3 is allowed: SSL 2 and TLS 1.0 stay off until they are set.
   * getProtocolVersion reads these three flags.
   */
  private boolean allowSSL2 = false;
  private boolean allowTLS1;
  private boolean allowSSL3 = true;
  private boolean ignoreUnexpectedEOF;
  private boolean pmsCompatibility;
  private boolean use16ByteChallenge;
  private boolean use16ByteConnectionID;
  private boolean ssl2DESKeyCompatibility;
  private OutputStream debugOut;
  private boolean debug;

  /**
   * debugOut is never null. setDebugOutputStream(null) also falls back to System.out.
   */
  public SSLParams() {
    debugOut = System.out;
  }

  public void setPMSCompatibility(boolean pmsCompatibility) {
    this.pmsCompatibility = pmsCompatibility;
  }
  public boolean getPMSCompatibility() {
    return pmsCompatibility;
  }

  public void setDebug(boolean debug) {
    this.debug = debug;
  }
  public boolean getDebug() {
    return debug;
  }
  /**
   * This keeps only the suites CipherSpec.matches accepts for serverCert, in their existing order.
   * It filters the current list, not the defaults, so suites dropped by an earlier call stay
   * dropped after a call with another certificate.
   */
  public void setServerCert(SSLCertificate serverCert) {
    this.serverCert = serverCert;
    // take out any suites that aren't compatible with serverCert
    short[] original = serverCipherSuites;
    // The first pass counts matches so the new array has the exact size. The second pass copies
    // them.
    int count = 0;
    for (int i = 0; i < original.length; ++i) {
      if (CipherSpec.matches(original[i], serverCert)) {
        ++count;
      }
    }
    serverCipherSuites = new short[count];
    for (int i = 0, index = 0; i < original.length; ++i) {
      if (CipherSpec.matches(original[i], serverCert)) {
        serverCipherSuites[index++] = original[i];
      }
    }
  }

  /**
   * The key OIDs are checked: the first certificate must be rsaEncryption, the second dsaOld or
   * dsa. On a mismatch the method throws IllegalArgumentException before either field is set.
   * Unlike setServerCert, this leaves serverCipherSuites unfiltered.
   */
  public void setServerCerts(SSLCertificate serverCert,
                             SSLCertificate serverCertDSA) {
    if (!serverCert.getPublicKey().getAlgID().getOID().
        equals(AlgID.rsaEncryption.getOID()))
      throw new IllegalArgumentException
        ("The first argument has to be an RSA certificate");

    if (!serverCertDSA.getPublicKey().getAlgID().getOID().
        equals(AlgID.dsaOld.getOID()) &&
        !serverCertDSA.getPublicKey().getAlgID().getOID().
        equals(AlgID.dsa.getOID()))
      throw new IllegalArgumentException
        ("The second argument has to be a DSA certificate");

    this.serverCert = serverCert;
    this.serverCertDSA = serverCertDSA;
  }

  public SSLCertificate getServerCert() {
    return serverCert;
  }

  public SSLCertificate getServerCertDSA() {
    return serverCertDSA;
  }

  /**
   * This replaces any existing list with a one-element list. addClientCert appends instead,
   * creating the list on first use.
   */
  public void setClientCert(SSLCertificate certificate) {
    clientCerts = new Vector();
    clientCerts.addElement(certificate);
  }

  public void addClientCert(SSLCertificate certificate) {
    if (clientCerts == null) {
      clientCerts = new Vector();
    }
    clientCerts.addElement(certificate);
  }

  /**
   * The caller's Vector itself is stored, so later changes to it show up here.
   */
  public void setClientCerts(Vector clientCerts) {
    this.clientCerts = clientCerts;
  }

  public Vector getClientCerts() {
    return clientCerts;
  }

  /**
   * Returns null only when no list was set. An empty Vector makes elementAt(0) throw
   * ArrayIndexOutOfBoundsException.
   */
  public SSLCertificate getClientCert() {
    return (clientCerts != null) 
      ? (SSLCertificate) clientCerts.elementAt(0)
      : null;
  }

  public void setRequireAcceptableClientRootCAs(boolean requireAcceptableClientRootCAs) {
    this.requireAcceptableClientRootCAs = requireAcceptableClientRootCAs;
  }

  public boolean getRequireAcceptableClientRootCAs() {
    return requireAcceptableClientRootCAs;
  }

  /**
     Sets preferred client cipher suites, sorted from
     most desirable to least desirable.
     Uses the cipher suite codes: SSL_RSA_WITH_RC4_128_MD5, etc.
  */

  public void setClientCipherSuites(short[] clientCipherSuites){
    // The array is stored as passed, not copied. The getter returns the same array, so edits
    // through either side change this object's list.
    this.clientCipherSuites = clientCipherSuites;
  }

  /**
     Returns preferred client cipher suites, sorted from
     most desirable to least desirable.
     Uses the cipher suite codes: SSL_RSA_WITH_RC4_128_MD5, etc.
  */
  public short[] getClientCipherSuites(){
    return clientCipherSuites;
  }

  /**
     Sets server cipher suites.
     Uses the cipher suite codes: SSL_RSA_WITH_RC4_128_MD5, etc.
  */
  public void setServerCipherSuites(short[] serverCipherSuites){
    this.serverCipherSuites = serverCipherSuites;
  }

  /**
     Returns server cipher suites.
     Uses the cipher suite codes: SSL_RSA_WITH_RC4_128_MD5, etc.
  */
  public short[] getServerCipherSuites(){
    return serverCipherSuites;
  }

  /**
     Sets whether or not to use a version 2 hello message
     to initiate a SSL handshake.
     Defaults to true.
  */
  public void setUseV2Hello(boolean useV2Hello){
    this.useV2Hello = useV2Hello;
  }
  /**
     Returns whether or not to use a version 2 hello message
     to initiate a SSL handshake.
     Defaults to true.
  */
  public boolean getUseV2Hello(){
    return useV2Hello;
  }
  /**
     Sets whether or not to request a client certificate.
     Defaults to false.
  */
  public void setRequestClientCert(boolean requestClientCert){
    this.requestClientCert = requestClientCert;
  }
  /**
     Returns whether or not to request a client certificate.
     Defaults to false.
  */
  public boolean getRequestClientCert(){
    return requestClientCert;
  }
  /**
     Sets whether or not to require a client certificate.
     Defaults to false.
     Sets requestClientCert to true if this
     flag is set to true.
  */
  public void setRequireClientCert(boolean requireClientCert){
    this.requireClientCert = requireClientCert;
    // Only a true value touches requestClientCert.
    if( this.requireClientCert ) {
      requestClientCert = true;
    }
  }
  /**
     Returns whether or not to require a client certificate.
     Defaults to false.
  */
  public boolean getRequireClientCert(){
    return requireClientCert;
  }

  public byte[][] getRootCAFingerprints() {
    return rootCAFingerprints;
  }

  public void setRootCAFingerprints(byte[][] rootCAFingerprints) {
    this.rootCAFingerprints = rootCAFingerprints;
  }

  /**
     Sets the names of the client root CAs.
  */
  public void setClientRootCAs(X500Name[] clientRootCAs) {
    this.clientRootCAs = clientRootCAs;
  }

  /**
     Returns the names of the client root CAs.
  */
  public X500Name[] getClientRootCAs() {
    return clientRootCAs;
  }

  public void setVerifyHostName(boolean verifyHostName) {
    this.verifyHostName = verifyHostName;
  }

  public boolean getVerifyHostName() {
    return verifyHostName;
  }

  /**
     Set the object which determines whether a certificate chain
     is to be considered trusted or not in addition to 
     SSLCertificateVerifier.
  */
  public void setCertificateTrustPolicy(CertificateTrustPolicy 
                                        trustPolicy) {
    this.trustPolicy = trustPolicy;
  }

  public CertificateTrustPolicy getCertificateTrustPolicy() {
    return this.trustPolicy;
  }

  /**
     Set the object which determines whether a certificate chain
     is to be considered trusted or not.
  */
  public void setCertVerifier(SSLCertificateVerifier certVerifier) {
    this.certVerifier = certVerifier;
  }

  public SSLCertificateVerifier getCertVerifier() {
    return certVerifier;
  }

  public void setClientCertTypes(byte[] clientCertTypes) {
    this.clientCertTypes = clientCertTypes;
  }
  public byte[] getClientCertTypes() {
    return clientCertTypes;
  }
  public void setDHModulus(BigInteger dhModulus) {
    this.dhModulus = dhModulus;
  }
  public BigInteger getDHModulus() {
    return dhModulus;
  }
  public void setDHGenerator(BigInteger dhGenerator) {
    this.dhGenerator = dhGenerator;
  }
  public BigInteger getDHGenerator() {
    return dhGenerator;
  }
  /**
   * This also turns resumable sessions on, even when the argument is null.
   */
  public void setServerSessionCache(ServerSessionCache serverSessionCache) {
    this.serverSessionCache = serverSessionCache;
    setResumableSessions(true);
  }
  public ServerSessionCache getServerSessionCache() {
    return serverSessionCache;
  }

  /**
   * The Hashtable is wrapped, not copied. Setting it also enables resumable sessions through
   * setServerSessionCache.
   */
  public void setSessionCache(Hashtable cache) {
    setServerSessionCache(new HashtableSessionCache(false, cache));
  }
  public Hashtable getSessionCache() {
    // A null cache fails instanceof as well, so it also ends in IllegalStateException.
    if (getServerSessionCache() instanceof HashtableSessionCache) {
      return ((HashtableSessionCache)
              getServerSessionCache()).getServerCache();
    } else {
      throw new IllegalStateException("serverSessionCache is not " 
                                      + "an instance of HashtableSessionCache");
    }
  }

  public void setClientSessionCache(ClientSessionCache clientSessionCache) {
    // Like the server cache setter, this switches resumable sessions on.
    this.clientSessionCache = clientSessionCache;
    setResumableSessions(true);
  }

  public ClientSessionCache getClientSessionCache() {
    return clientSessionCache;
  }

  /**
     Sets a cache that will be shared between all SSLParams objects
     in the VM that have not called 
     SSLParams.setClientSessionCache().
     You should pass an instance of a thread safe class,
     if you can access this cache from more than one thread
     in this VM.
  */
  public static void setGlobalClientSessionCache(ClientSessionCache 
                                          globalClientSessionCache) {
    // Only instances created after this call pick up the new cache, because each one copies the
    // static when it is built.
    SSLParams.globalClientSessionCache = globalClientSessionCache;
  }
  /**
     Returns the ClientSessionCache that is shared between all SSLParams 
     objects in the vm that have not called SSLParams.setClientSessionCache().
  */
  public static ClientSessionCache getGlobalClientSessionCache() {
    return globalClientSessionCache;
  }

  /**
     Sets whether sessions can be resumed by the client, or by
     the server.
     Leave this false for one time sessions.
  */
  public void setResumableSessions(boolean resumableSessions) {
    this.resumableSessions = resumableSessions;
  }

  public boolean getResumableSessions() {
    return resumableSessions;
  }

  /**
     Sets the state for pending SSL connections.

     Changes clientCipherSuites[] to contain only
     the cipherSuite code of sessionParams.
  */
  public void setSessionParams(SessionParams  
                               sessionParams) {
    this.sessionParams = sessionParams;
    // This pins the client to the resumed session's suite. The previous list is replaced, not
    // kept.
    clientCipherSuites = new short[] {sessionParams.cipherSuite};
  }

  public SessionParams getSessionParams() {
    return sessionParams;
  }

  public void setRNG(RandomBitsSource rng) {
    this.rng = rng;
  }

  public RandomBitsSource getRNG() {
    return rng;
  }

  public void setTempKey(RSAPrivateKey tempKey) {
    this.tempKey = tempKey;
  }

  public RSAPrivateKey getTempKey() {
    return tempKey;
  }

  public void setAllowSSL2(boolean allowSSL2) {
    this.allowSSL2 = allowSSL2;
  }

  public boolean getAllowSSL2() {
    return allowSSL2;
  }

  public void setAllowSSL3(boolean allowSSL3) {
    this.allowSSL3 = allowSSL3;
  }
  
  public boolean getAllowSSL3() {
    return allowSSL3;
  }

  /**
     TLS 1.0 is disabled by default.
  */
  public void setAllowTLS1(boolean allowTLS1) {
    this.allowTLS1 = allowTLS1;
  }

  public boolean getAllowTLS1() {
    return allowTLS1;
  } 

  /**
     Flag to ignore an unexpected EOF, so that the session
     can still be recovered.
  */
  public void setIgnoreUnexpectedEOF(boolean ignoreUnexpectedEOF) {
    this.ignoreUnexpectedEOF = ignoreUnexpectedEOF;
  }

  public boolean getIgnoreUnexpectedEOF() {
    return ignoreUnexpectedEOF;
  }

  /**
   * The copy is shallow. Arrays, the certificate Vector, caches, the verifier and the RNG are
   * shared with the clone. A setter that assigns a new value affects only one object, but editing
   * a shared array or Vector affects both. Cloneable is implemented, so the catch does not run.
   */
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException ex) {
      throw new InternalError(ex.toString());
    }
  }

  ProtocolVersion getProtocolVersion() 
    throws IOException
  {
    // With the defaults this allows SSL 3 only.
    return new ProtocolVersion(allowSSL2, allowSSL3, allowTLS1); 
  }

  public int[] getSSL2ClientCipherKinds() {
    return ssl2ClientCipherKinds;
  }

  /**
   * Kinds other than the six SSL2_CK_ constants are dropped, and the order of the rest is kept.
   * For example, {0x010080, 0x050080, 0x060040} becomes {0x010080, 0x060040}. An empty array is
   * stored as given, and a null argument throws NullPointerException.
   */
  public void setSSL2ClientCipherKinds(int[] p) {
    int nLegalCipherKinds = 0;
    for (int i = 0; i < p.length; i++) {
      switch(p[i]) {
      case SSL2_CK_RC4_128_WITH_MD5         :
      case SSL2_CK_RC4_128_EXPORT40_WITH_MD5  :
      case SSL2_CK_RC2_128_CBC_WITH_MD5      :  
      case SSL2_CK_RC2_128_CBC_EXPORT40_WITH_MD5:      
      case SSL2_CK_DES_64_CBC_WITH_MD5         :   
      case SSL2_CK_DES_192_EDE3_CBC_WITH_MD5   :        
      {   
        nLegalCipherKinds++;    
        break;
      }            
      default :
        {
          // unknown cipher kinds are dropped
        }
      }
    }
    // The counts match only when every entry is known. In that case the caller's array is kept as
    // is, not copied.
    if (nLegalCipherKinds != p.length) {
      ssl2ClientCipherKinds = new int[nLegalCipherKinds];
      int nCount = 0;
      for (int i = 0; i < p.length; i++) {
        switch(p[i]) {
        case SSL2_CK_RC4_128_WITH_MD5         :
        case SSL2_CK_RC4_128_EXPORT40_WITH_MD5  :
        case SSL2_CK_RC2_128_CBC_WITH_MD5      :  
        case SSL2_CK_RC2_128_CBC_EXPORT40_WITH_MD5:      
        case SSL2_CK_DES_64_CBC_WITH_MD5         :   
        case SSL2_CK_DES_192_EDE3_CBC_WITH_MD5   :        
        {   
          ssl2ClientCipherKinds[nCount++] = p[i];
          break;
        }            
        default :
          {
            // unknown cipher kinds are dropped
          }
        }
      }
    }
    else {
      ssl2ClientCipherKinds = p;
    }
  }


  /**
     Returns preferred SSL 2.0 server cipher kinds.
     There are no options for IDEA_128_CBC_md5 or for
     IDEA_40_CBC_md5.
  */
  public int[] getSSL2ServerCipherKinds() {
    return ssl2ServerCipherKinds;
  }
  /**
     Sets preferred SSL 2.0 server cipher kinds.
     Unknown cipher kinds are dropped.
     There are no options for
     IDEA_128_CBC_md5 or for IDEA_40_CBC_md5.
  */
  public void setSSL2ServerCipherKinds( int[] p ){
    // Same rules as setSSL2ClientCipherKinds: unknown kinds are dropped, order is kept, and a
    // fully known array is stored without copying.
    int nLegalCipherKinds = 0;
    for(int i = 0; i<p.length ; i++){
      switch(p[i]){
      case SSL2_CK_RC4_128_WITH_MD5         :
      case SSL2_CK_RC4_128_EXPORT40_WITH_MD5  :
      case SSL2_CK_RC2_128_CBC_WITH_MD5      :  
      case SSL2_CK_RC2_128_CBC_EXPORT40_WITH_MD5:      
      case SSL2_CK_DES_64_CBC_WITH_MD5         :   
      case SSL2_CK_DES_192_EDE3_CBC_WITH_MD5   :        
        {   
          nLegalCipherKinds++;    
          break;
        }            
      default:{
        // unknown cipher kinds are dropped
      }
      }
    }
    if(nLegalCipherKinds != p.length){
      ssl2ServerCipherKinds = new int[ nLegalCipherKinds ];
      int nCount = 0;
      for (int i = 0; i<p.length;i++){
        switch(p[i]){
        case SSL2_CK_RC4_128_WITH_MD5         :
        case SSL2_CK_RC4_128_EXPORT40_WITH_MD5  :
        case SSL2_CK_RC2_128_CBC_WITH_MD5      :  
        case SSL2_CK_RC2_128_CBC_EXPORT40_WITH_MD5:      
        case SSL2_CK_DES_64_CBC_WITH_MD5         :   
        case SSL2_CK_DES_192_EDE3_CBC_WITH_MD5   :        
          {   
            ssl2ServerCipherKinds[ nCount++ ] = p[i] ;  
            break;
          }            
        default:{
          // unknown cipher kinds are dropped
        }
        }
      }
    }
    else{
      ssl2ServerCipherKinds = p;
    }
  }
  public void setSSL2DESKeyCompatibility(boolean ssl2DESKeyCompatibility){
    this.ssl2DESKeyCompatibility = ssl2DESKeyCompatibility;
  }
  public boolean getSSL2DESKeyCompatibility() {
    return ssl2DESKeyCompatibility;
  }
  
  public boolean getSSL2Use16ByteChallenge() {
    return use16ByteChallenge;
  }

  public void  setSSL2Use16ByteChallenge(boolean use16ByteChallenge) {
    this.use16ByteChallenge = use16ByteChallenge;
  }

  public boolean getSSL2Use16ByteConnectionID() {
    return use16ByteConnectionID;
  }

  public void setSSL2Use16ByteConnectionID(boolean use16ByteConnectionID) {
    this.use16ByteConnectionID = use16ByteConnectionID;
  }

  /**
   * Only these five flags change. Protocol allow flags and cipher lists stay as they are, so SSL 2
   * remains off unless setAllowSSL2(true) is called.
   */
  public void configureForMaximumCompatibility() {
    setIgnoreUnexpectedEOF(true);
    setPMSCompatibility(true);         
    setSSL2Use16ByteChallenge(true);  
    setSSL2Use16ByteConnectionID(true);
    setSSL2DESKeyCompatibility(true);  
  }

  public OutputStream getDebugOutputStream() {
    return debugOut;
  }

  public void setDebugOutputStream(OutputStream debugOut) {
    // A null argument restores System.out, which keeps debugOut non-null.
    if (debugOut == null) {
      this.debugOut = System.out;
    } else {
      this.debugOut = debugOut;
    }
  }

}
