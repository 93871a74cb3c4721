package com.ixvetro.crypto;

/**
 * Implements a RandomBitsSource based on a digest algorithm.  Seed data is
 * hashed into a pool; generated data is the hash of the pool and a running
 * counter.
 */

public abstract class DigestRandomBitsSource extends RandomBitsSource {
    private MessageDigest md;
  
    // pool is essentially the hash of all the seed data so far
    private byte[] pool;
    /**
     * Empty at first, so the first request computes a fresh block.
     */
    private byte[] current = new byte[0];
  
    /**
     * Block counter. Only clear resets it, so reseeding does not repeat the counter values already
     * used.
     */
    private long count;
    private int index;
  
    private boolean seeded = false;

    /**
	 * Number of bytes taken from an entropy source when seeding.
	 */
    private static final int DEFAULT_SEED_SIZE = 160;

    protected DigestRandomBitsSource() {
    }

    protected synchronized void initialize(AlgorithmIdentifier algID) {
      try {
        md = MessageDigest.getInstance(algID);
      }catch (AlgorithmIdentifierException e) {
        // An unknown digest algorithm becomes an unchecked exception. initialize must succeed
        // before any seed or generation call.
        throw new RuntimeException(e.toString());
			  
      }
      // the pool starts as one zeroed digest block
      pool = new byte[md.blockSize()];
      seeded = false;
    }
  
    public synchronized void seed(byte[] random) {
      md.init();
      // The new pool is the hash of the old pool followed by the seed, so earlier seed material
      // still affects the output.
      md.update(pool);
      md.update(random);
      md.computeCurrent();
      pool = md.digestBits;
      index = 0;
      // Buffered output from the old pool is discarded, so the next bytes come from the new pool.
      current = new byte[0];
      seeded = true;
    }
  
    public synchronized void seed(Object o) {
      md.init();
      md.update(pool);
      // The object contributes both its hash code and its string form.
      md.update(o.hashCode());
      md.update(o.toString());
      md.computeCurrent();
      pool = md.digestBits;
      index = 0;
      current = new byte[0];
      seeded = true;
    }
  
    public synchronized void seed() {
      seed(EntropySource.getDefault());
    }
  
    public synchronized void seed(EntropySource s) {
      // 160 bytes are taken from the entropy source for each seeding.
      byte[] b = new byte[DEFAULT_SEED_SIZE];
      s.generateBytes(b);
      seed(b);
    }
  
    public synchronized byte randomByte() {
      if (!seeded) {
        throw new IllegalStateException("PRNG has not been seeded");
      }
      if (index == current.length) {
        // recompute hash state
        md.init();
        md.update(pool);
        // Each block is the hash of the pool followed by the counter value, and the counter is
        // incremented after use.
        md.update(count++);
        md.computeCurrent();
        current = md.digestBits;
        index = 0;
      }
      return current[index++];
    }

    public synchronized byte[] randomBytes(byte[] b) {
      if (!seeded) {
        throw new IllegalStateException("PRNG has not been seeded");
      }
      int i = 0;
      // Unused bytes of the current block are handed out first.
      int size = Math.min(current.length - index,b.length);
      System.arraycopy(current,index,b,i,size);
      index += size;
      i += size;
  
      while (i < b.length) { // current is all used up
        // recompute hash state
        md.init();
        md.update(pool);
        md.update(count++);
        md.computeCurrent();
        current = md.digestBits;
        size = Math.min(current.length,b.length - i);
        // the bytes copied out of the new block are consumed
        index = size;
        System.arraycopy(md.digestBits,0,b,i,size);
        i += size;
      }
      return b;
    }

    /**
     * The pool is zeroed and seeded is set false, so generation throws until the source is seeded
     * again.
     */
    public synchronized void clear() {
      if (pool != null) {
        for (int i = 0; i < pool.length; i++) {
          pool[i] = 0;
        }
      }
      if (md != null) {
        md.init();
      }
      current = null;
      index = 0;
      count = 0;
      seeded = false;
    }

}
