/*
 * Abstract padding schemes: pad extends data toward a block size, unpad strips it, and the nested
 * ID constant names the scheme chosen.
 */
package com.ixvetro.crypto;

import com.ixvetro.utils.IntConstant;

public abstract class Padding {
  protected Padding() {}

  public abstract String algName();

  public abstract byte[] pad(byte[] data, int blocksize)
    throws CipherException;
  public abstract byte[] unpad(byte[] data) throws CipherException;

  public static final ID NONE=new ID(0);
  public static final ID PKCS5=new ID(1);
  
  public static final class ID extends IntConstant {
    /**
     * Private, so only Padding can create IDs, such as NONE (0) and PKCS5 (1).
     */
    private ID(int value) {
      super(value);
    }

    public String toString() {
      switch(getValue()) {
      case 0:
        return "NONE";
      case 1:
        return "PKCS5";
      default:
        return "UNKNOWN PADDING MODE";
      }
    }
  }
}
