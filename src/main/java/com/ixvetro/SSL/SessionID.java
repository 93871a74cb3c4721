/*
 * Holds an SSL session identifier of at most 32 bytes, created empty, from given bytes, from the
 * stream, or as four time bytes followed by random bytes. It is written as a one-byte length
 * followed by the bytes, and compared by content.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.utils.Streamable;
import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SessionID implements Streamable
    {
    static final private int MAX_LENGTH=32;
    static final private int LENGTH_SIZE=1;
    private byte id[];

    public SessionID()
      {
      id=new byte[0];
      }

    public SessionID(InputStream inputStream) throws IOException
      {
      input(inputStream);
      }

    public SessionID(RandomBitsSource rbs)
	{
      	id=new byte[MAX_LENGTH];
	// The first 4 bytes come from the current time in whole seconds; the other 28 of the 32 are
	// random.
	System.arraycopy(Utils.wordToBytes(
	    (int) (System.currentTimeMillis()/1000)),
			 0, id, 0, 4);
	byte remainder[] = new byte[MAX_LENGTH - 4];
	rbs.randomBytes(remainder);
	System.arraycopy(remainder, 0, id, 4, remainder.length);
      }


    public SessionID(byte id[])
	{
	if (id.length > MAX_LENGTH)
	    {
	    throw new IllegalStateException(
		    "SessionID too long: " + id.length);
      }
    this.id=id;
  }

  public byte[] getID()
    {
    // Callers get a copy, so changing it does not alter this ID.
    return (byte[]) id.clone();
    }

  public void output(OutputStream outputStream) throws IOException
    {
    outputStream.write(id.length);
    outputStream.write(id);
    }

  public void input(InputStream inputStream) throws IOException
    {
    int len=Utils.inputByte(inputStream);
    // Masking turns the read byte into 0..255, so a length byte of 0xC8 reads as 200 rather than a
    // negative number and is rejected as above 32.
    len &= 0xff;
    if (len > MAX_LENGTH)
      throw new SSLException("Session ID too long: " + len);
    id=new byte[len];
    Utils.inputByteArray(id, inputStream);
    }
  
  public boolean isEmpty()
    {
    if (id.length == 0)
      return true;
    else
      return false;
    }

  public int length()
    {
    // Counts the one-byte length prefix: a 32-byte ID takes 33 bytes on the wire.
    return id.length + LENGTH_SIZE;
    }
  
  public String toString()
    {
    return "Length = " + id.length + " " + Utils.toHexString(id);
    }

  public boolean equals(Object o)
    {
    if (! (o instanceof SessionID)) return false;
    return Utils.areEqual(id, ((SessionID) o).getID());
    }

  public void erase()
    {
    Utils.setArray(id, (byte) 0);
    }
  }
