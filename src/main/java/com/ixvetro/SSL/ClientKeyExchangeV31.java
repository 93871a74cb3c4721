/*
 * Builds and reads the TLS 1.0 client key exchange message. On the client, computeDH or computeRSA
 * fills in the key material. computeDH sets the Diffie-Hellman public value and shared key;
 * computeRSA sets a 48-byte premaster secret and its RSA encryption. output then writes it. On the
 * server, input reads either the DH public value or the encrypted secret, which it decrypts into
 * pms. Throughout, gx being null selects the RSA form in output, length and toString.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.Cipher;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.UnsyncByteArrayOutputStream;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * This class represents a TLS/SSLv3.1 version of 
 * client_key_exchange handshake message.
 */
public class ClientKeyExchangeV31 extends ClientKeyExchange {


  /**
   * gx takes this side's public value and k the shared value derived from the peer's. An
   * unavailable DH instance becomes a fatal internal_error alert, plus handshake_failure for
   * SSL_TLS.
   */
  protected void computeDH(BigInteger p, BigInteger g, BigInteger peerValue, RandomBitsSource rng) 
	throws IOException {
    try {
	dh = sslCrypto.getDiffieHellmanInstance(p, g, rng);
    }
    catch(AlgorithmIdentifierException e) {
	AlertException ae = new AlertException(e.toString(), "TLS1",
			new Alert (Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR));
	ae.addAlert("SSL_TLS", new Alert (Alert.Level.FATAL, 
			Alert.Error.HANDSHAKE_FAILURE));
	throw ae;
    }

    gx = new Biguint(dh.myValue());
    k = dh.getKey(peerValue);
  }

  protected void computeRSA(RandomBitsSource rng) throws IOException {
    // Two version bytes plus these 46 random bytes give the 48-byte premaster secret.
    byte[] tmp = new byte[46];
    rng.randomBytes(tmp);
    UnsyncByteArrayOutputStream mssgBuffer = 
	new UnsyncByteArrayOutputStream(48);
    try {
	// The version goes first because the receiver checks the first two bytes against the
	// ClientHello version.
	latestClientVersion.output(mssgBuffer);
	mssgBuffer.write(tmp);
    }
    catch(IOException e) {
	// The buffer is in memory, so an IOException here is treated as an internal error, not an I/O
	// failure.
	throw new InternalError(e.toString());
    }
    pms = new SymmetricKey(mssgBuffer.toByteArray());

    try {
      // The rng is handed to the cipher for the randomness RSA encryption needs.
      Cipher pki = sslCrypto.getCipherInstance(AlgID.rsaEncryption, 
							publicKey);
      pki.setRandomBitsSource(rng);
      encryptedPMS = pki.encrypt(pms.getBytes());
    }
    catch(AlgorithmIdentifierException aie) {
	AlertException ae = new AlertException(aie.toString(), "TLS1",
	    new Alert (Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR));
	ae.addAlert("SSL3", new Alert (Alert.Level.FATAL, 
			Alert.Error.HANDSHAKE_FAILURE));
	throw ae;
    }
    catch(CipherException ce) {
	AlertException ae = new AlertException(ce.toString(), "TLS1",
	    new Alert (Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR));
	ae.addAlert("SSL3", new Alert (Alert.Level.FATAL, 
			Alert.Error.HANDSHAKE_FAILURE));
	throw ae;
    }
    catch(InvalidKeyException ike) {
	AlertException ae = new AlertException(ike.toString(), "TLS1",
	    new Alert (Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR));
	ae.addAlert("SSL3", new Alert (Alert.Level.FATAL, 
			Alert.Error.HANDSHAKE_FAILURE));
	throw ae;
    }
  }

  public void output(OutputStream s) throws IOException{
    //put 2 byte length sequence
    if(gx == null)
      Utils.outputShort(encryptedPMS.length, s);
    // Only the RSA form gets the 2-byte length of encryptedPMS ahead of the body.
    super.output(s);
  }

  public void input(InputStream s) throws IOException {
    // a Diffie-Hellman key exchange carries the public value
    if(pendingCS.getKeyExchange() == CipherSpec.DH)
	gx = new Biguint(s);
    else {
	// Once the 2 prefix bytes are removed, the remaining length must equal the prefix. For
	// example, 130 bytes leave 128, so the prefix must read 128.
	encryptedPMSLengthInput-=2;
	int premasterLength = Utils.inputShort(s);
	if(premasterLength != encryptedPMSLengthInput)
	  throw new AlertException("Incorrect message format", "TLS1",
	  	new Alert (Alert.Level.FATAL, Alert.Error.DECODE_ERROR));
	encryptedPMS = new byte[encryptedPMSLengthInput];
	Utils.inputByteArray(encryptedPMS, s);
        // A failed decryption, a wrong length or a wrong version throws nothing here. It only sets
        // dummy, so a random secret replaces it and this step reacts the same way to good and bad
        // ciphertexts.
        boolean dummy = false;
        try{
          Cipher pki = sslCrypto.getCipherInstance(AlgID.rsaEncryption, 
						    privateKey);
          pms = new SymmetricKey (pki.decrypt(encryptedPMS));
          // the secret is 48 bytes whose first 2 must match the expected version
          if(pms.getBytes().length != 48)
            dummy = true;
          else if(allowBadPMS) {
            //version number is from ClientHello
            if(    (pms.getBytes()[0] != latestClientVersion.getMajor()) 
                || !(   (pms.getBytes()[1] == 0) 
                     || (pms.getBytes()[1] == 1) ) ){
              // With allowBadPMS, only the major version must match, and the minor may be 0 or 1.
              // So a ClientHello major of 3 accepts a secret starting 3,0 or 3,1.
              dummy = true;
            }
          }
          else {
              //version number must match client hello version
              if(!latestClientVersion.equals(new ProtocolVersion(pms.getBytes()[0],
                                          pms.getBytes()[1]) ) ) {
                  dummy = true;
              } 
          }
        } catch (CipherException ce) {
             // A decryption failure is handled exactly like bad content, so no separate alert
             // reveals it.
             dummy = true;
        } catch (InvalidKeyException ike) {
	   // Key or algorithm errors, unlike a bad ciphertext, abort with a fatal decrypt_error.
	   AlertException ae = new AlertException(ike.toString(), "TLS1",
		new Alert (Alert.Level.FATAL, Alert.Error.DECRYPT_ERROR));
	   ae.addAlert("SSL3", new Alert (Alert.Level.FATAL, 
				Alert.Error.HANDSHAKE_FAILURE));
	   throw ae;
        }
        catch(AlgorithmIdentifierException aie) {
	  AlertException ae = new AlertException(aie.toString(), "TLS1",
		new Alert (Alert.Level.FATAL, Alert.Error.DECRYPT_ERROR));
	  ae.addAlert("SSL3", new Alert (Alert.Level.FATAL, 
				Alert.Error.HANDSHAKE_FAILURE));
	  throw ae;
	}
        if(dummy == true) {
           // if decryption or the version check failed set pms to a random string of length 48
           byte[] dummy_pms=new byte[48];
           // The replacement secret comes from rng and is the same 48-byte size as a valid one.
           rng.randomBytes(dummy_pms);
           pms = new SymmetricKey (dummy_pms);
        }
    }
  }

  public int length() {
    // The RSA form adds the 2 length bytes written in output.
    return (gx != null ? 0 : 2) + super.length();
  }

  protected void erasePMS() {
    // k is replaced with zero, and the pms bytes are erased only if a secret was set.
    k = BigInteger.valueOf(0);
    if(pms != null)
	pms.erase();
  }

  public String toString() {
    // A set gx means the DH form, so its values are shown; otherwise the premaster secret is shown
    // in hex.
    if(gx != null)
	return new StringBuffer("gx = ").append(gx).append(", dh = ").
	  append(dh).append(", k = ").append(k).toString();
    else
	return new StringBuffer("pms = ").append(Utils.
			toHexString(pms.getBytes())).toString();
	
  }
}
