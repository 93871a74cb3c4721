package com.ixvetro.crypto;

import java.math.BigInteger;

/**
 * Class to provide random bits for use by cryptographic algorithms.
 * This class is the default source of random bits for most cryptographic algorithms.
 * It is implemented as a single, global object to which all Ciphers default, but you are free 
 * to specify alternative random bits sources for 
 * use by particular object.  See the <code>setDefault()</code> method.
 *
 */
public abstract class RandomBitsSource
{
    private static RandomBitsSource defaultRBS=null;
    private static final Object lock=new Object();
    protected RandomBitsSource() {}

    /**
     * Seed the random bits source with the specified seed.
     * @param seed random bits.
     */
    public abstract void seed(byte[] seed);

    /**
     * Seed the random bits source with the specified entropy source.
     * @param es Entropy source.
     */
    public abstract void seed(EntropySource es);

    /**
     * Seed the random bits source with the default entropy source.
     */
    public void seed()
    { seed(EntropySource.getDefault()); }

    /**
     * Return the next byte of random bits.
     * A good random bits source will produce a smooth distribution of byte values.  
     * @return random byte.
     */
    public abstract byte randomByte();

    /**
     * Fills the input array with random bytes.
     * @param array to fill with random bytes.
     * @return a reference to the filled array.
     */
    public byte[] randomBytes(byte[] array)
    {
        for(int i=0;i<array.length;i++) { array[i]=randomByte(); }
        return array;
    }

    /**
     * Returns a random big integer of the given length in bits.
     * @param bitLength length in bits of required integer.
     * @return random big integer.
     */
    public BigInteger randomBigInteger(int bitLength)
    {
        if( bitLength<0 ) { throw new IllegalArgumentException("Invalid length "+bitLength); }
        // The length is the bit length rounded up to whole bytes. For example, 12 bits gives 2
        // bytes.
        byte[] array=new byte[bitLength%8==0 ? bitLength/8 : bitLength/8+1];
        randomBytes(array);
        // Clear the unused high bits of the first byte
        if( bitLength%8!=0 ) { array[0]=(byte)(array[0]&((1<<(bitLength%8))-1)); }
        return new BigInteger(1,array);
    }

    /**
     * Get the default source of random bits used by cryptographic objects.
     * The returned object has been seeded with default entropy.<p>
     * Multiple threads can access the default random bits source.
     * @return the default global random bits source.
     */
    public static RandomBitsSource getDefault()
    {
        // The default source is created lazily, only once, while holding the lock. A null passed
        // to setDefault makes the next call create a new one.
        synchronized(lock){ if( defaultRBS == null ) { defaultRBS=new MD5RandomBitsSource(true); } }
        return defaultRBS;
    }

    /**
     * Set the default source of random bits for all objects needing such to the specified object.
     * <br><b>Warning:</b> This method may severely compromise some security features if a poor source of random bits is used <br>
     * @param rbs A random bits source.
     */
    public static void setDefault(RandomBitsSource rbs)
    {
        synchronized(lock){ defaultRBS=rbs; }
    }

    /**
     * Clear out any state associated with this object.
     * If you need to ensure that your keys or other secrets aren't compromised, even  
     * in the event of your program crashing, you may want to call clear().
     * <br><b>Warning:</b> Use of this method may degrade the security of
     * some objects severely <br>
     */
    public abstract void clear();
}
