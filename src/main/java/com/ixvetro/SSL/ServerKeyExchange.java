/*
 * Builds and parses the server's key exchange handshake message, which carries either
 * Diffie-Hellman values (p, g, gx) or RSA values (modulus, exponent), plus an optional signature.
 * The server constructors take or derive the values, encode them into paramBytes and then sign
 * clientRandom, serverRandom and paramBytes with the certificate's private key. The client
 * constructor reads the same values from the stream, re-encodes them into paramBytes, and checks
 * the received signature against the server certificate. Which fields are filled and which branch
 * runs depends on pendingCS. Errors surface as AlertException carrying a TLS1 alert together with
 * a fatal handshake-failure alert for SSL.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.DiffieHellman;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RSAPublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.Signature;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

class ServerKeyExchange extends HandshakeBody {

  static private final int handshakeType = SERVER_KEY_EXCHANGE;
 
  private SSLCrypto sslCrypto;
  /**
   * Only one group is filled per message: p, g and gx for a DH key exchange, modulus and exponent
   * otherwise, as chosen by pendingCS.getKeyExchange().
   */
  private Biguint p, g, gx;
  private Biguint modulus, exponent;
  /**
   * paramBytes is the encoded parameter block, which is both sent on the wire and covered by the
   * signature; sigBytes stays null when no signature is made or received.
   */
  private byte paramBytes[];
  private byte sigBytes[] = null;
  private CipherSpec pendingCS;
  private Random clientRandom, serverRandom;
  private SSLCertificate serverCert;
  private DiffieHellman dh;
  private RandomBitsSource rbs;

  // Client -----------------------------------------------------------

  public ServerKeyExchange(CipherSpec pendingCS, Random clientRandom, 
			   Random serverRandom,
			   SSLCertificate serverCert, 
			   SSLCrypto sslCrypto,
			   InputStream inputStream)   throws IOException
    {
    // These fields must be set before input runs, because parsing and verification read pendingCS,
    // both randoms and serverCert.
    this.pendingCS = pendingCS; 
    this.clientRandom = clientRandom;
    this.serverRandom = serverRandom;
    this.serverCert = serverCert;
    this.sslCrypto = sslCrypto;
    input(inputStream);
    }
  
  // Server -----------------------------------------------------------

  // server known p and g for DH
  public ServerKeyExchange(RandomBitsSource rbs, BigInteger p, 
			   BigInteger g,
			   CipherSpec pendingCS, SSLCertificate serverCert,
			   Random serverRandom, Random clientRandom,
			   SSLCrypto sslCrypto)
       throws IOException
    {
    this.rbs = rbs;
    this.sslCrypto = sslCrypto;
    this.p=new Biguint(p);
    this.g=new Biguint(g);
    try
      {
      // The DH instance produces the server's own public value, stored as gx below; getDH hands
      // the same instance to the caller.
      this.dh=sslCrypto.getDiffieHellmanInstance(this.p.getValue(),
						 this.g.getValue(),
						 rbs);
      }
    catch (AlgorithmIdentifierException aie)
      {
      AlertException ae;
      // The exception carries one alert per protocol family: an internal error for TLS1 and a
      // handshake failure for SSL_TLS.
      ae=new AlertException(aie.toString(),
			    "TLS1",
			    new Alert(Alert.Level.FATAL,
				      Alert.Error.INTERNAL_ERROR));
      ae.addAlert("SSL_TLS",
		  new Alert(Alert.Level.FATAL,
			    Alert.Error.HANDSHAKE_FAILURE));
      throw ae;
      }
    this.gx=new Biguint(dh.myValue());
    this.pendingCS=pendingCS;
    this.serverCert=serverCert;
    this.clientRandom = clientRandom;
    this.serverRandom = serverRandom;
    // Order matters: the signature is computed over paramBytes, so they must be encoded first. rbs
    // must already be set, because the DSA signer draws from it.
    computeParamBytes();
    computeSigBytes();
    }
  
  /**
   * RSA variant: the modulus and exponent of rsaKey become the parameters that are encoded and
   * signed, and no DH fields are set.
   */
  public ServerKeyExchange(RSAPublicKey rsaKey, CipherSpec pendingCS,
			   SSLCertificate serverCert, Random serverRandom,
			   Random clientRandom, SSLCrypto sslCrypto)
       throws IOException
    {
    this.sslCrypto = sslCrypto;

    this.modulus=new Biguint(rsaKey.getModulus());
    this.exponent=new Biguint(rsaKey.getExponent());
    this.pendingCS=pendingCS;
    this.serverCert=serverCert;
    this.clientRandom = clientRandom;
    this.serverRandom = serverRandom;
    computeParamBytes();
    computeSigBytes();
    }
  
   public int getHandshakeType()
    {
    return handshakeType;
    }

   /**
    * Only the DH server constructor assigns dh, so on the client side and in the RSA case this
    * returns null.
    */
   public DiffieHellman getDH()
     {
     return dh;
     }

  // UTIL ---------------------------------------------------------

  public void output(OutputStream outputStream) throws IOException
    {
    // Wire layout is paramBytes, then, if a signature exists, its length as a short followed by
    // its bytes; a 128-byte signature adds 2 + 128 bytes.
    outputStream.write(paramBytes);
    if (sigBytes != null)
      {
      Utils.outputShort((short) sigBytes.length, outputStream);
      outputStream.write(sigBytes);
      }
    }

  // called by client
  public void input(InputStream inputStream) throws IOException
    {
    // params: a DH key exchange carries DH values, anything else RSA values
    if (pendingCS.getKeyExchange() != CipherSpec.DH) {
      // The read order must match the encoding order in computeParamBytes.
      modulus=new Biguint(inputStream);
      exponent=new Biguint(inputStream);
    } else {
      this.p=new Biguint(inputStream);
      this.g=new Biguint(inputStream);
      this.gx=new Biguint(inputStream);
    }

    // Re-encoding the parsed values gives verifySignature the same bytes the server signed.
    computeParamBytes();

    // sig length
    if (pendingCS.getServerCertType() != CipherSpec.ANON) {
      // An anonymous server sends no signature, so sigBytes stays null.
      int sigLength=Utils.inputShort(inputStream);
      sigBytes=new byte[sigLength];
    
      Utils.inputByteArray(sigBytes, inputStream);
      verifySignature();
    } else
      sigBytes=null;
    }

  /**
   * Matches output: for 200 parameter bytes and a 128-byte signature the result is 200 + 2 + 128 =
   * 330.
   */
  public int length()
    {
    int sigLen=0;
    if (sigBytes != null && sigBytes.length != 0)
        sigLen= 2+sigBytes.length;// (2 for length)
    return paramBytes.length + sigLen;
    }


  public String toString()
    {
    if (pendingCS.getKeyExchange() != CipherSpec.DH)
    return "modulus = " + modulus + ", exponent = " + exponent;
    else
      return "p = " + p + ", g = " + g + ", gx = " + gx + ", dh = " + dh;
    }


  private void computeParamBytes() throws IOException 
    {
    try {
      UnsyncByteArrayOutputStream baos =
	new UnsyncByteArrayOutputStream();
      // The same key exchange test as in input decides what is encoded, so sender and receiver
      // build identical bytes.
      if (pendingCS.getKeyExchange() != CipherSpec.DH) {
	modulus.output(baos);
	exponent.output(baos);
      } else {
	p.output(baos);
	g.output(baos);
	gx.output(baos);
      }
      paramBytes = baos.toByteArray();
    } catch (IOException ioe) {
      AlertException ae;
      ae=new AlertException(ioe.toString(), "TLS1",
			    new Alert(Alert.Level.FATAL, 
				      Alert.Error.INTERNAL_ERROR), 2);
      ae.addAlert("SSL3",
		  new Alert(Alert.Level.FATAL,
			    Alert.Error.HANDSHAKE_FAILURE));
      throw ae;
    }
  }


  // must be called after parambytes computed
  private void computeSigBytes() throws SSLException
    { 
    try
      {
      if (pendingCS.getServerCertType() == CipherSpec.RSA) {

	// RSA hashes clientRandom, serverRandom and paramBytes with both MD5 and SHA-1. It then
	// signs their 36-byte concatenation (16 + 20) as a ready-made hash.
	Signature sig=sslCrypto.getSignatureInstance(serverCert.getPrivateKey());

	MessageDigest md5=sslCrypto.getMessageDigestInstance(AlgID.md5 );
	md5.init();
	md5.update(Utils.toBytes(clientRandom));
	md5.update(Utils.toBytes(serverRandom));
	md5.update(paramBytes);
	md5.computeCurrent();
	
	MessageDigest sha=
	  sslCrypto.getMessageDigestInstance(AlgID.sha_1);
	sha.init();
	sha.update(Utils.toBytes(clientRandom));
	sha.update(Utils.toBytes(serverRandom));
	sha.update(paramBytes);
	sha.computeCurrent();
	
	
	UnsyncByteArrayOutputStream baos = new UnsyncByteArrayOutputStream();
	baos.write(md5.digestBits);
	baos.write(sha.digestBits);
      
	// The 36 bytes go in through setHash, so the signer signs them as given instead of hashing
	// them again.
	sig.setHash(baos.toByteArray());
	sigBytes = sig.sign();
      } else if (pendingCS.getServerCertType() == CipherSpec.DSA) {
	// DSA hands over the whole document, and the signer hashes it under dsaWithSHA1. For any
	// other cert type, sigBytes stays null and no signature is sent.
	UnsyncByteArrayOutputStream baos = new UnsyncByteArrayOutputStream();
	clientRandom.output(baos);
	serverRandom.output(baos);
	baos.write(paramBytes);
	Signature sig=sslCrypto.getSignatureInstance(serverCert.getPrivateKey());
	sig.setAlgID(AlgID.dsaWithSHA1);
	sig.setRandomBitsSource(rbs);
	sig.setDocument(baos.toByteArray());
	sigBytes = sig.sign();
      }
      }
    catch (Exception e)
      {
      AlertException ae;
      ae=new AlertException(e.toString(), "TLS1",
			    new Alert(Alert.Level.FATAL, 
				      Alert.Error.INTERNAL_ERROR));
      ae.addAlert("SSL3",
		  new Alert(Alert.Level.FATAL,
			    Alert.Error.HANDSHAKE_FAILURE));
      throw ae;
      }
    }

  /**
   * Mirrors computeSigBytes: DSA checks the received signature against the bottom certificate, and
   * RSA rebuilds the MD5 and SHA-1 concatenation and verifies it with the server's public key. A
   * mismatch or an AuthenticationException becomes a decrypt-error alert plus a handshake failure.
   */
  private void verifySignature() throws IOException
    {
    try
    {
    // to set: 
    //  serverCert
    //  paramBytes
    //  clientRandom
    //  serverRandom
    PublicKey pk=serverCert.getPublicKey();
    if (pendingCS.getServerCertType() == CipherSpec.DSA) {
      UnsyncByteArrayOutputStream baos = new UnsyncByteArrayOutputStream();
      clientRandom.output(baos);
      serverRandom.output(baos);
      baos.write(paramBytes);
      
      if (! serverCert.getBottomCert().verifySignature(baos.toByteArray(), sigBytes, AlgID.dsaWithSHA1)) {
	AlertException ae=new AlertException("Invalid signature", 
					     "TLS1",
					     new Alert(Alert.Level.FATAL, 
						       Alert.Error.DECRYPT_ERROR));
	ae.addAlert("SSL_TLS",
		    new Alert(Alert.Level.FATAL,
			      Alert.Error.HANDSHAKE_FAILURE));
	throw ae;
      }
    } else if (pendingCS.getServerCertType() == CipherSpec.RSA){
      Signature sig=sslCrypto.getSignatureInstance(pk);

      try
          {
          MessageDigest md5=sslCrypto.getMessageDigestInstance(AlgID.md5 );
	  md5.init();
          md5.update(Utils.toBytes(clientRandom));
          md5.update(Utils.toBytes(serverRandom));
          md5.update(paramBytes);
          md5.computeCurrent();
      
          MessageDigest sha=
            sslCrypto.getMessageDigestInstance(AlgID.sha_1);
	  sha.init();
	  sha.update(Utils.toBytes(clientRandom));
	  sha.update(Utils.toBytes(serverRandom));
	  sha.update(paramBytes);
	  sha.computeCurrent();

          UnsyncByteArrayOutputStream baos=new UnsyncByteArrayOutputStream();
          baos.write(md5.digestBits);
          baos.write(sha.digestBits);
      
          sig.setHash(baos.toByteArray());
          }
      catch (AlgorithmIdentifierException aie)
          {
          // Unlike the other failures, an unknown digest algorithm surfaces as an unchecked
          // exception, not an alert.
          throw new RuntimeException(aie.toString());
          }
      sig.setSigBytes(sigBytes);
      if (! sig.verify())
          {
          AlertException ae;
          ae=new AlertException("Invalid signature", 
                                "TLS1",
                                new Alert(Alert.Level.FATAL, 
                                      Alert.Error.DECRYPT_ERROR));
          ae.addAlert("SSL_TLS",
                new Alert(Alert.Level.FATAL,
                          Alert.Error.HANDSHAKE_FAILURE));
          throw ae;
          }
        }
    }
    catch (AuthenticationException ae)
      {
      AlertException ae2;
      ae2=new AlertException(ae.toString(), "TLS1",
			     new Alert(Alert.Level.FATAL, Alert.Error.DECRYPT_ERROR));
      ae2.addAlert("SSL_TLS",
		   new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
      throw ae2;
      }
    }

  /**
   * The getters unwrap the Biguint holders; getPublicKey builds a new RSAPublicKey on each call.
   */
  public BigInteger getP()
    {
    return p.getValue();
    }

  public BigInteger getG()
    {
    return g.getValue();
    }
  
  public BigInteger getGx()
    {
    return gx.getValue();
    }
  
  public RSAPublicKey getPublicKey()
    {
    return new RSAPublicKey(modulus.getValue(), exponent.getValue());
    }

  /**
   * Drops the key exchange values, overwrites the encoded parameters with zeros and erases both
   * randoms when present.
   */
  public void erase()
    {
    gx = null;
    g = null;
    p = null;
    dh = null;
    exponent = null;
    modulus = null;
    Utils.setArray(paramBytes, (byte)0);
    if (clientRandom != null)
      clientRandom.erase();
    if (serverRandom != null)
      serverRandom.erase();
    }
}
