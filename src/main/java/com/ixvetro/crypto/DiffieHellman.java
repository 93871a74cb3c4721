package com.ixvetro.crypto;

import com.ixvetro.math.Prime;
import com.ixvetro.utils.OIDManager;

import java.math.BigInteger;

/**
 * Implementation of the Diffie Hellman key exchange algorithm.
 * 
 * This class is a basic implementation of the Diffie Hellman key exchange
 * protocol.  It allows two parties to share a secret, with neither having to
 * know the other's secret.  The other party's value must lie strictly
 * between 1 and p-1.
 *
 * A DiffieHellman object is created with methods that set the parameters
 * (the prime p, and the generator g).  The object can then generate
 * an agreed secret, given the value computed by the other party.  This is done
 * by calling the getKey(BigInteger) method.
 *
 */

public class DiffieHellman {
    protected BigInteger p;
    protected BigInteger g;
    /**
     * Local secret exponent; gx is g^x mod p, computed from it.
     */
    protected BigInteger x;
    protected BigInteger gx;
	
    public DiffieHellman() {
    }
	
    /**
     * Constructor -- generates the p and g values, the random x value, and the
     * initial result, gx.
     *
     * @param bitLen - the number of bits to use when generating the prime p.
     * @param rand - a random-bits source.
     */
    public DiffieHellman(RandomBitsSource rand, int bitLen) 
    						throws IllegalArgumentException {
      this();
      initialize(rand, bitLen);
    }

    private static final BigInteger ONE = BigInteger.valueOf(1);

    public DiffieHellman(BigInteger p, BigInteger g, RandomBitsSource rand) {
      this();
      initialize(p, g, rand);
    }
		
    public static DiffieHellman getInstance() 
		   throws AlgorithmIdentifierException {
      // The implementing class is named by the "cipher" property registered for the Diffie-Hellman
      // key agreement OID. It needs an accessible no-argument constructor and must extend
      // DiffieHellman.
      String className = OIDManager.getOIDManager().getProperty(
                      AlgID.dhKeyAgreement.getOID(), "cipher");
      if (className == null) {
        throw new AlgorithmIdentifierException(
      				"DiffieHellman algID not found");
      }
      try {
        Class c = Class.forName(className);
        // The instance has no p, g or x until one of the initialize methods is called.
        return (DiffieHellman) c.newInstance();
      } catch (IllegalAccessException e) {
        throw new AlgorithmIdentifierException(
        				new StringBuffer(
        			    "Unable to instantiate ").append(className).
						append(":").append(e.toString()).toString());
      } catch (InstantiationException e) {
        throw new AlgorithmIdentifierException(
        				new StringBuffer(
        		    "Unable to instantiate ").append(className).
					append(":").append(e.toString()).toString());
      } catch (ClassNotFoundException e) {
        throw new AlgorithmIdentifierException(
        					new StringBuffer(
        				"Class ").append(className).append(
        				" not found.").toString());
      } catch (ClassCastException e) {
        throw new AlgorithmIdentifierException(
        			"Class does not implement Cipher.");
      }
    }
		
    public static DiffieHellman getInstance(RandomBitsSource rand, int bitLen) 
        throws IllegalArgumentException, AlgorithmIdentifierException {
      DiffieHellman x = DiffieHellman.getInstance();
      x.initialize(rand, bitLen);
      return x;
    }
		
    public static DiffieHellman getInstance(BigInteger p, BigInteger g, 
									RandomBitsSource rand) 
		   					throws AlgorithmIdentifierException {
      DiffieHellman x = DiffieHellman.getInstance();
      x.initialize(p, g, rand);
      return x;
    }

    /**
     * Generates a new prime p and generator g, and sets the local secret x
     * and current result gx.
     */
    public void initialize(RandomBitsSource rand, int bitLen) {
      generatePandG(rand, bitLen);
      generateValues(rand);
    }
		
    /**
     * Sets the prime p and generator g, and sets the local secret x and current 
     * result gx.
     */
    public void initialize(BigInteger p, BigInteger g, RandomBitsSource rand) {
      // p and g are taken as given. generateValues loops until g^x mod p is not 1, so g must not
      // be 1 modulo p.
      this.p = p;
      this.g = g;
      generateValues(rand);
    }
			
    /**
     * Generates a prime p of the form 2q + 1 and sets g to 4.
     */
    protected void generatePandG(RandomBitsSource rand, int bitLen) {
      do {
          // p = 2q + 1 for a generated prime q, retried until p is also probably prime. For
          // example, q = 11 gives p = 23, which is kept; q = 13 gives 27, which is retried.
          p = Prime.generatePrime(bitLen, rand).shiftLeft(1).add(ONE);
      } while (!p.isProbablePrime(100));
      // 4 = 2^2 is a square mod p, so it lies in the subgroup of order q. With p = 23, 4^11 mod 23
      // = 1.
      g = BigInteger.valueOf(4);
    }
		
    /**
     * Generates the local secret (x) and initial value (gx).
     */
    protected void generateValues(RandomBitsSource rand) {
      while (true) {
        // Candidates outside 1 < x < p are drawn again.
        x = rand.randomBigInteger(p.bitLength());
        if (x.compareTo(ONE) <= 0 || x.compareTo(p) >= 0) {
          continue;
        }
        gx = g.modPow(x, p);
        // An x giving gx = 1 is rejected, so myValue is never 1.
        if (!gx.equals(ONE))
          break;
      }
    }

    /**
     * Returns p.
     */
    public BigInteger getPrime() {
      return p;
    }
    
    /**
     * Returns the generator g.
     */
    public BigInteger getGen() {
      return g;
    }
	
    /**
     * Returns g^x mod p, with x as the secret.
     */
    public BigInteger myValue() {
      return gx;
    }

    /**
     * Returns the shared secret value, given the value supplied by the other 
     * party.
     */
    public BigInteger getKey(BigInteger value) {
      // Accepted values lie strictly between 1 and p-1. With p = 23 that is 2 to 21; null, 0, 1,
      // 22 and anything larger are refused.
      if (value == null || value.compareTo(ONE) <= 0 ||
          value.compareTo(p.subtract(ONE)) >= 0) {
        throw new IllegalArgumentException(
                          "Diffie-Hellman value out of range");
      }
      // The shared secret is value^x mod p. Both sides get g^(xy) mod p.
      return value.modPow(x, p);
    }

    public String toString() {
      // x is secret and is not shown.
      return new StringBuffer("p = ").append(p).append(", g = ").
		  append(g).append(", gx = ").
		  append(gx).toString();
    }
}
