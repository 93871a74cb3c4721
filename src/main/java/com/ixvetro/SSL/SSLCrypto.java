/*
 * Supplies the SSL layer with its ciphers, digests, signatures, Diffie-Hellman objects and random
 * sources. getInstance either builds a plain instance or instantiates the class last registered
 * through setClass, which is held in one static field shared by all callers. A registered class
 * must extend SSLCrypto and be instantiable through a no-argument constructor. Otherwise
 * getInstance throws an AlertException carrying a TLS1 internal-error alert and an SSL3
 * handshake-failure alert.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgorithmIdentifier;
import com.ixvetro.crypto.AlgorithmIdentifierException;
import com.ixvetro.crypto.AuthenticationException;
import com.ixvetro.crypto.Cipher;
import com.ixvetro.crypto.CipherException;
import com.ixvetro.crypto.DiffieHellman;
import com.ixvetro.crypto.InvalidKeyException;
import com.ixvetro.crypto.Key;
import com.ixvetro.crypto.MessageDigest;
import com.ixvetro.crypto.PrivateKey;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.Signature;
import com.ixvetro.crypto.SignatureException;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Factory through which the SSL code obtains its crypto objects. Every method here defers to the
 * com.ixvetro.crypto static factories, so a subclass registered with setClass can override any of
 * them.
 */
public class SSLCrypto {

    /**
     * Null means nothing is registered, so getInstance falls back to a plain SSLCrypto; the field
     * is static and unsynchronized, so a registration affects every later getInstance call.
     */
    private static Class sslCryptoClass = null;
    
    /**
     * No check is made on sc here; passing null restores the default, and a class that is not an
     * SSLCrypto only fails later, inside getInstance.
     */
    protected static void setClass( Class sc) {
        sslCryptoClass = sc;
    }
    
    /**
     * Builds a fresh object on every call; nothing is cached.
     */
    public static SSLCrypto getInstance() throws IOException {
        if (sslCryptoClass == null) {
            return new SSLCrypto();
        } else {
            try {
                // Class.newInstance runs the no-argument constructor, and the cast throws
                // ClassCastException when the registered class does not extend SSLCrypto.
                return (SSLCrypto) sslCryptoClass.newInstance();
            } catch (IllegalAccessException e) {
                // Each failure is recorded once per protocol name: internal_error under TLS1 and
                // handshake_failure under SSL3.
                AlertException ae = new AlertException("Unable to instantiate " +
                                            sslCryptoClass.getName() + ":" + e.toString(),
                                            "TLS1",
                                            new Alert(Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR),
                                            2);
                ae.addAlert("SSL3",
                            new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
                throw ae;
            } catch (InstantiationException e) {
                // Raised when the class is abstract or an interface, or has no no-argument
                // constructor.
                AlertException ae = new AlertException("Unable to instantiate " +
                                            sslCryptoClass.getName() + ":" + e.toString(),
                                            "TLS1",
                                            new Alert(Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR),
                                            2);
                ae.addAlert("SSL3",
                            new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
                throw ae;
            } catch (ClassCastException e) {
                // Same two alerts as above, but the message names the cast failure.
                AlertException ae = new AlertException("Class does not implement  " +
                                            sslCryptoClass.getName() + ":" + e.toString(),
                                            "TLS1",
                                            new Alert(Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR),
                                            2);
                ae.addAlert("SSL3",
                            new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
                throw ae;
            }
        } 
    }

    public Cipher getCipherInstance(AlgorithmIdentifier ai, Key k) 
         throws AlgorithmIdentifierException, InvalidKeyException, CipherException {

        return Cipher.getInstance( ai, k);
    }

    public MessageDigest getMessageDigestInstance(AlgorithmIdentifier ai) 
         throws AlgorithmIdentifierException {
        return MessageDigest.getInstance( ai);
    }

    public Signature getSignatureInstance( AlgorithmIdentifier ai) 
          throws AlgorithmIdentifierException {
        return Signature.getInstance( ai);
    }

    /**
     * Which of these Signature overloads runs is fixed at compile time by the argument's declared
     * type, PublicKey or PrivateKey.
     */
    public Signature getSignatureInstance( PublicKey k) 
     throws AuthenticationException {
        return Signature.getInstance( k);
    }

    public Signature getSignatureInstance( PrivateKey k) 
     throws SignatureException {
        return Signature.getInstance( k);
    }

    public DiffieHellman getDiffieHellmanInstance( BigInteger p, BigInteger g,
                                               RandomBitsSource r) 
     throws AlgorithmIdentifierException {
        return DiffieHellman.getInstance( p, g, r);
    }

    /**
     * r and b are handed on unchanged; their meaning is decided by DiffieHellman.getInstance.
     */
    public DiffieHellman getDiffieHellmanInstance( RandomBitsSource r, int b) 
          throws AlgorithmIdentifierException {
        return DiffieHellman.getInstance( r, b);
    }

    public DiffieHellman getDiffieHellmanInstance() 
          throws AlgorithmIdentifierException {
        return DiffieHellman.getInstance();
    }

    /**
     * Lets callers pass null for an optional source: getRBS(null) yields
     * RandomBitsSource.getDefault(), while any non-null source is returned as it is.
     */
    public RandomBitsSource getRBS(RandomBitsSource rbs) {
        if (rbs == null) {
            return RandomBitsSource.getDefault();
        }
        return rbs;
    }
}
