package com.ixvetro.crypto;

import com.ixvetro.utils.OIDManager;
import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Abstract base class of message digests or fingerprints. It provides the
 * interface that each message digest algorithm must implement as well as some
 * helper methods.
 */
public abstract class MessageDigest implements Cloneable {
   /** The computed digest, if digestValid is true. */
   public byte[] digestBits;

   /** Indicates if digestBits holds the current digest. */
   public boolean digestValid;

   protected AlgorithmIdentifier algID;

   /** Sets AlgorithmIdentifier for this computation. */
   public void setAlgID(AlgorithmIdentifier algID) throws AlgorithmIdentifierException {
      this.algID = algID;
   }

   /** Returns AlgorithmIdentifier for this computation. */
   public abstract AlgorithmIdentifier getAlgID();

   /** Returns the block size in bytes. */
   public abstract int blockSize();

   protected MessageDigest() {
   }

   /**
    * Returns an instance of the MessageDigest subclass specified by the AlgorithmIdentifier.
    *
    * @throws AlgorithmIdentifierException if no class is found or some other problem occurs.
    */
   public static MessageDigest getInstance(AlgorithmIdentifier algID)
         throws AlgorithmIdentifierException {
      OIDManager om = OIDManager.getOIDManager();
      // The OID is looked up in the "messageDigest" category; a null result means no class is
      // registered for it, which is reported rather than left to fail as a NullPointerException.
      Class theClass = om.getMapping(algID.getOID(), "messageDigest");
      if (theClass == null) {
         throw new AlgorithmIdentifierException("No class found for " + algID.getOID());
      }

      MessageDigest md;
      try {
         // The mapped class needs an accessible no-argument constructor and must extend
         // MessageDigest; a wrong type surfaces as ClassCastException and is turned into an
         // AlgorithmIdentifierException.
         md = (MessageDigest) theClass.newInstance();
      } catch (IllegalAccessException e) {
         throw new AlgorithmIdentifierException("Unable to instantiate " + theClass + ":"
               + e.toString());
      } catch (InstantiationException e) {
         throw new AlgorithmIdentifierException("Unable to instantiate " + theClass + ":"
               + e.toString());
      } catch (ClassCastException e) {
         throw new AlgorithmIdentifierException("Class does not implement Message Digest.");
      }

      // The identifier is applied after construction so that a subclass overriding setAlgID can
      // read its parameters or reject it.
      md.setAlgID(algID);
      return md;
   }

   /**
    * Initializes this instance in preparation for the update() method in expectation of new data.
    */
   public abstract void init();

   public abstract void update(byte b);

   /**
    * A boolean goes in as a single byte, 1 or 0.
    */
   public void update(boolean b) {
      if (b) {
         update((byte) 1);
      } else {
         update((byte) 0);
      }
   }

   public void update(short s) {
      update(Utils.shortToBytes(s));
   }

   public void update(int i) {
      update(Utils.wordToBytes(i));
   }

   public void update(long l) {
      update(Utils.longToBytes(l));
   }

   public void update(byte[] bytes, int offset, int numBytes) {
      // Each byte goes through update(byte). The range is not checked here, so bytes before an
      // out-of-range index are already absorbed when the exception is thrown.
      for (int i = offset; i < (offset + numBytes); i++) {
         update(bytes[i]);
      }
   }

   public void update(byte[] b) {
      update(b, 0, b.length);
   }

   public void update(short[] b) {
      // Two bytes per short, so 3 shorts give a 6-byte buffer.
      byte[] buf = new byte[b.length << 1];
      Utils.shortsToBytes(b, buf);
      update(buf);
   }

   public void update(int[] b) {
      // Four bytes per int, so 3 ints give a 12-byte buffer.
      byte[] buf = new byte[b.length << 2];
      Utils.wordsToBytes(b, buf);
      update(buf);
   }

   public void update(long[] b) {
      // Eight bytes per long, so 3 longs give a 24-byte buffer.
      byte[] buf = new byte[b.length << 3];
      Utils.longsToBytes(b, buf);
      update(buf);
   }

   public void update(String s) {
      update(Utils.unicodeToBytes(s));
   }

   /**
    * This should only be used to update with ASCII strings.
    */
   public void updateASCII(String s) {
      // getBytes() uses the platform default charset, so only ASCII text digests the same on every
      // platform.
      update(s.getBytes());
   }

   /**
    * Update the MD from an InputStream.
    *
    * @throws IOException
    */
   public void update(InputStream is) throws IOException {
      // The stream is read in 4096-byte chunks until end of stream. It is not closed here.
      byte[] buffer = new byte[4096];

      int bytesRead;
      while ((bytesRead = is.read(buffer)) != -1) {
         // A read may return fewer bytes than the buffer holds, so only bytesRead bytes are fed
         // in.
         update(buffer, 0, bytesRead);
      }
   }

   /** Computes digestBits from current state. */
   public abstract void computeCurrent();

   /**
    * Returns a clone of digestBits.
    */
   public byte[] getDigestBits() {
      return (byte[]) digestBits.clone();
   }

   /**
    * Performs the following sequence of operations:
    * <OL>
    * <LI>Initialize</LI>
    * <LI>Update with input</LI>
    * <LI>Compute digest</LI>
    * <LI>Return computed digest</LI>
    * </OL>
    */
   public byte[] computeDigest(byte[] input) {
      // Resetting first keeps earlier updates out of this digest.
      init();
      update(input);
      computeCurrent();
      return getDigestBits();
   }

   public byte[] computeDigest(Streamable s) throws IOException {
      return computeDigest(Utils.toBytes(s));
   }

   /**
    * Returns true if the contents of the two byte arrays are the same and have the same length;
    * false otherwise.
    */
   public static boolean isEqual(byte[] b1, byte[] b2) {
      return Utils.areEqual(b1, b2);
   }

   /**
    * Returns true iff this's current digest equals b
    */
   public boolean isEqual(byte[] b) {
      // This compares whatever digestBits holds, even when digestValid is false.
      return Utils.areEqual(digestBits, b);
   }

   /**
    * Returns the name of this digest algorithm.
    */
   public abstract String algName();

   /**
    * Returns the digest length (in bytes) of this algorithm.
    */
   public abstract int getDigestLength();

   public String toString() {
      // The hex digest is appended only while digestValid is true.
      return algName() + (digestValid ? (" " + Utils.toHexString(digestBits)) : "");
   }

   /** Returns a copy of this message digest */
   public abstract Object clone();

   /**
    * Gets an object containing a snapshot of this's current state.
    */
   protected abstract MDState getState();

   /**
    * Resets current state to "state".
    */
   protected abstract void setState(MDState state);

   /**
    * This class contains the current state of a digest computation.
    */
   public abstract class MDState {
      protected MDState() {
      }

      public abstract void init();

      public abstract Object clone();

      /**
       * Copies this state into dest.
       */
      public abstract void copyTo(MDState dest);
   }
}
