package com.ixvetro.utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.Vector;

/**

Provides overrides for String in order to accommodate UNICODE and UTF-8
conversions, conversion routines for Java primitive types, extra IO functions,
string, date and Streamable routines.

@see java.util.Date
@see com.ixvetro.utils.Streamable

*/

public class Utils
{

// Number conversions

    /**

    Circularly left rotate an <tt>int</tt> by <i>a</i> bits.
    <p>
    <i>n</i> is internally masked with 0xffff. If this value masked with 0xffff
    is zero, then the return is a zero. Otherwise, each bit is rotated
    <i>a</i> bits to the left. Bits that are to the left of bit 15 are
    rotated around (circularly) to the beginning of the <tt>short</tt>.

    @param   n   A bit pattern of a primitive <tt>int</tt>.
    @param   a   number of bits by which to rotate <i>n</i> left.
    */

    public static short rotlShort(int n, int a)
    {
        // Masking first makes the right shift bring in zeros from the upper half, not sign bits.
        n = (n & 0xffff);
        // Bits moved past bit 15 are dropped by the short cast. Example: 0x8001 rotated by 1 gives
        // 0x10002 | 0x1, which casts to 0x0003.
        return (short) ((n << a) | (n >> (16-a)));
    }

    /**

    Circularly right rotate an <tt>int</tt> by <i>a</i> bits.
    <p>
    <i>n</i> is internally masked with 0xffff. If this value masked with 0xffff
    is zero, then the return is a zero. Otherwise, each bit is rotated
    <i>a</i> bits to the right. Bits that are to the right of bit 0 are
    rotated around (circularly) to the end of the <tt>short</tt>.

    @param   n   A bit pattern of a primitive <tt>int</tt>.
    @param   a   number of bits by which to rotate <i>n</i> right.
    */

    public static short rotrShort(int n, int a)
    {
        n = (n & 0xffff);
        // Example: 0x0001 rotated right by 1 gives 0 | 0x10000 >> 1 = 0x8000 after the cast.
        return (short) ((n >> a) | (n << (16-a)));
    }

    /**

    Initializes or erases the contents of <i>array</i> by setting every element
    in it to <i>value</i>. Does nothing if <i>array</i> is null.

    @param        array   byte array to fill.
    @param        value   ASCII equivalent of the byte to fill by.
    */

    public static void setArray(byte[] array, byte value)
    {
        if (array == null) return;

        for (int idx = 0, len = array.length;  idx < len;  idx++)
            array[idx] = value;
    }

    /**

    Initializes or erases the contents of <i>array</i> by setting every element
    in it to <i>value</i>. Does nothing if <i>array</i> is null.

    @param        array   array of <tt>short</tt>s to fill.
    @param        value   <tt>short</tt> for fill by.
    */

    public static void setArray(short[] array, short value)
    {
        if (array == null) return;

        for (int idx = 0, len = array.length;  idx < len;  idx++)
            array[idx] = value;
    }

    /**

    Initializes or erases the contents of <i>array</i> by setting every element
    in it to <i>value</i>. Does nothing if <i>array</i> is null.

    @param        array   array of <tt>int</tt>s to fill.
    @param        value   <tt>int</tt> for fill by.
    */
                                        
    public static void setArray(int[] array, int value)
    {
        if (array == null) return;

        for (int idx = 0, len = array.length;  idx < len;  idx++)
            array[idx] = value;
    }

    /**

    Initializes or erases the contents of <i>array</i> by setting every element
    between <i>offset</i> and <i>offset</i> + <i>count</i> in it to
    <i>value</i>. Does nothing if <i>array</i> is null.

    @param        array   byte array to fill.
    @param        offset  offset into <i>array</i>.
    @param        count   length of region of <i>array</i> to fill.
    @param        value   ASCII equivalent of the byte to fill by.
    @exception java.lang.IndexOutOfBoundsException if <i>offset</i> or
               <i>offset</i> + <i>count</i> are negative or greater than the
               length of <i>array</i>.
    */

    public static void setArray(byte[] array, int offset, int count,
                                byte value)
    {
        if (array == null) return;

        // Indexes are checked only by the array accesses; a count of zero or less writes nothing.
        for (int idx = offset;  idx < offset + count;  idx++)
            array[idx] = value;
    }

    /**

    Circularly left rotate an <tt>int</tt> by <i>amount</i> bits.
    <p>
      Each bit is rotated <i>amount</i> bits to the left.  Bits that are to
      the left of bit 31 are rotated around (circularly) to the beginning of
      the <tt>int</tt>.

    @param       n       A bit pattern of a primitive <tt>int</tt>.
    @param       amount  Number of bits by which to rotate <i>n</i> left.
    */

    public static int rotl(int n, int amount)
    {
        // Java masks int shift counts to five bits, so an amount of 0 gives n >>> 0 = n, and the
        // OR is still n.
        return (n << amount) | (n >>> (32-amount));
    }

    /**

    Circularly right rotate an <tt>int</tt> by <i>amount</i> bits.
    <p>
      Each bit is rotated <i>amount</i> bits to the right.  Bits that are to
      the right of bit 0 are rotated around (circularly) to the end of
      the <tt>int</tt>.

    @param       n       A bit pattern of a primitive <tt>int</tt>.
    @param       amount  Number of bits by which to rotate <i>n</i> right.
    */

    public static int rotr(int n, int amount)
    {
        // An amount of 0 works the same way, because n << 32 is taken as n << 0.
        return (n >>> amount) | (n << (32-amount));
    }

    /**

    Converts the four bytes, <i>byte3</i> through <i>byte0</i>, into an
    <tt>int</tt>.

    @param       byte3   The most significant byte.
    @param       byte2   The next most significant byte.
    @param       byte1   The next most significant byte.
    @param       byte0   The least significant byte.
    */

    public static int bytesToWord(int byte3, int byte2,
                                  int byte1, int byte0)

    {
        int word;
        
        // The masks undo sign extension when byte values are passed in: (byte)0x80 counts as 0x80,
        // not 0xFFFFFF80.
        byte3 &= 0xff;
        byte2 &= 0xff;
        byte1 &= 0xff;
        byte0 &= 0xff;
        
        word =  byte0                   |
                (byte1 << 8)            |
                (byte2 << 16)           |
                (byte3 << 24);

        return word;
    }

    /**

    Converts the two bytes, <i>byte1</i> and <i>byte0</i>, into a
    <tt>short</tt>.

    @param       byte1   The most significant byte.
    @param       byte0   The least significant byte.
    */

    public static short bytesToShort(int byte1, int byte0)

    {
        int value;
        
        byte1 &= 0xff;
        byte0 &= 0xff;
        
        value =  byte0                  |
                 (byte1 << 8);

        return (short) value;
    }

    /**

    Converts every four bytes starting at offset <i>srcidx</i> from <i>src</i>
    into an <tt>int</tt>, for <i>len</i> <tt>int</tt>s.

    @param       src     Source byte array.
    @param       srcidx  Offset into <i>src</i>.
    @param       dst     Destination array of <tt>int</tt>s.
    @param       dstidx  Offset into <i>dst</i>.
    @param       len     Number of <tt>int</tt>s to produce.

    @exception   java.lang.IndexOutOfBoundsException if <i>srcidx</i> or
                 <i>dstidx</i> is less than zero or greater than the length
                 of the array they index.

    @exception   java.lang.IndexOutOfBoundsException if <i>4 * len
                 + srcidx</i> is greater than the length of <i>src</i>.

    @exception   java.lang.IndexOutOfBoundsException if <i>len +
                 dstidx</i> is greater than the length of <i>dst</i>.
    */

    public static void bytesToWords(byte[] src, int srcidx,
                                    int[] dst, int dstidx,
                                    int len)
    {
        for (int idx = srcidx, didx = dstidx;
                 didx < (dstidx + len);
                 didx++)
        {
            // Big-endian: source bytes 01 02 03 04 give 0x01020304.
            dst[didx] = ((src[idx++] & 0xff) << 24)
                      | ((src[idx++] & 0xff) << 16)
                      | ((src[idx++] & 0xff) << 8)
                      | (src[idx++] & 0xff);
        }
    }

    /**

    Converts every four bytes from <i>src</i> into an <tt>int</tt>.

    @param       src     Source byte array.
    @param       dst     Destination array of <tt>int</tt>s.

    @exception   java.lang.ArrayIndexOutOfBoundsException if <i>dst</i> is
                 longer than 1/4 the length of <i>src</i>.
    */
                           
    public static void bytesToWords(byte[] src, int[] dst)
    {
        bytesToWords(src, 0, dst, 0, dst.length);
    }

    /**
        Converts every two bytes from <i>src</i> into an <tt>short</tt>.

        @param  src     Source byte array.
        @param  dst     Destination array of <tt>short</tt>s.

        @exception      java.lang.ArrayIndexOutOfBoundsException if <i>dst</i>
                        is longer than 1/2 the length of <i>src</i>.
    */

    public static void bytesToShorts(byte[] src, short[] dst)
    {
        for (int sidx = 0, didx = 0, len = dst.length;
                 didx < len;
                 didx++)
        {
            // Big-endian pairs: bytes 12 34 give 0x1234.
            dst[didx] = (short)(   ((src[sidx++] & 0xff) << 8)
                                 | (src[sidx++] & 0xff));
        }
    }

    /**

    Converts every two bytes from <i>src</i> into an <tt>char</tt>. A trailing
    odd byte becomes a <tt>char</tt> of its own.

    @param       src     Source byte array.
    @param       dst     Destination array of <tt>char</tt>s.

    @exception   java.lang.ArrayIndexOutOfBoundsException if <i>dst</i> is
                 shorter than 1/2 the length of <i>src</i>, rounded up.
    */

    public static void bytesToChars(byte[] src, char[] dst)
    {
        // Full pairs are handled first; an odd trailing byte is handled below.
        for (int sidx = 0, didx = 0, len = src.length / 2;
                 didx < len;
                 didx++)
        {
            dst[didx]  = (char)(   ((src[sidx++] & 0xff) << 8)
                                 | (src[sidx++] & 0xff));
        }

        if (src.length % 2 == 1)
        {
            // The trailing odd byte becomes a char holding only its low 8 bits.
            dst[src.length / 2] = (char)(src[src.length-1] & 0xff);
        }
    }

    /**

    Converts the <i>long</i> <i>n</i> into an eight byte array, most
    significant byte first.

    @param       n      The <tt>long</tt> to convert to a byte array.

    @return <code>byte[]</code>
    */

    public static byte[] longToBytes(long n)
    {
        byte[] dst;
        
        dst = new byte[8];
        dst[0] = (byte)(n >> 56);
        dst[1] = (byte)(n >> 48);
        dst[2] = (byte)(n >> 40);
        dst[3] = (byte)(n >> 32);
        dst[4] = (byte)(n >> 24);
        dst[5] = (byte)(n >> 16);
        dst[6] = (byte)(n >>  8);
        dst[7] = (byte) n;
        return dst;
    }

    /**

    Converts the <i>int</i> <i>n</i> into a four byte array, most
    significant byte first.

    @param       n      The <tt>int</tt> to convert to a byte array.

    @return <code>byte[]</code>
    */

    public static byte[] wordToBytes(int n)
    {
        byte[] dst;
        
        dst = new byte[4];
        dst[0] = (byte)(n >> 24);
        dst[1] = (byte)(n >> 16);
        dst[2] = (byte)(n >>  8);
        dst[3] = (byte) n;
        return dst;
    }

    /**

    Converts the <i>short</i> <i>n</i> into a two byte array, most
    significant byte first.

    @param       n      The <tt>short</tt> to convert to a byte array.

    @return <code>byte[]</code>
    */

    public static byte[] shortToBytes(short n)
    {
        byte[] dst;
        
        dst = new byte[2];
        dst[0] = (byte)(n >> 8);
        dst[1] = (byte)n;
        return dst;
    }

    /**

    Converts every 64-bit <tt>long</tt> from <i>src</i> into eight bytes.

    @param       src     Source <tt>long</tt> array.
    @param       dst     Destination array of bytes.

    @exception   java.lang.ArrayIndexOutOfBoundsException if <i>src</i> is
                 longer than <i>dst</i> / 8.
    */

    public static void longsToBytes(long[] src, byte[] dst)
    {
        for (int idx = 0, didx = 0, len = src.length;
                 idx < len;
                 idx++)
        {
            dst[didx++] = (byte)(src[idx] >> 56);
            dst[didx++] = (byte)(src[idx] >> 48);
            dst[didx++] = (byte)(src[idx] >> 40);
            dst[didx++] = (byte)(src[idx] >> 32);
            dst[didx++] = (byte)(src[idx] >> 24);
            dst[didx++] = (byte)(src[idx] >> 16);
            dst[didx++] = (byte)(src[idx] >>  8);
            dst[didx++] = (byte) src[idx];
        }
    }

    /**

    Converts every 32-bit <tt>int</tt> from <i>src</i> into four bytes.

    @param       src     Source <tt>int</tt> array.
    @param       srcidx  Offset into <i>src</i>.
    @param       dst     Destination array of bytes.
    @param       dstidx  Offset into <i>dst</i>.
    @param       len     number of words to convert.

    @exception   java.lang.ArrayIndexOutOfBoundsException if <i>srcidx</i> or
                 <i>dstidx</i> are negative or greater than the number of
                 elements in their respective arrays.

    @exception   java.lang.ArrayIndexOutOfBoundsException if <i>srcidx +
                 len</i> > <i>src</i> length.

    @exception   java.lang.ArrayIndexOutOfBoundsException if <i>dstidx +
                 4 * len</i> > <i>dst</i> length.
    */

    public static void wordsToBytes(int[]  src, int srcidx,
                                    byte[] dst, int dstidx,
                                    int len)
    {
        for (int idx = srcidx, didx = dstidx;
                 idx < len + srcidx;
                 idx++)
        {
            dst[didx++] = (byte)(src[idx] >> 24);
            dst[didx++] = (byte)(src[idx] >> 16);
            dst[didx++] = (byte)(src[idx] >>  8);
            dst[didx++] = (byte) src[idx];
        }
    }

    /**

    Converts every 32-bit <tt>int</tt> from <i>src</i> into four bytes.

    @param       src     Source <tt>int</tt> array.
    @param       dst     Destination array of bytes.

    @exception   java.lang.ArrayIndexOutOfBoundsException if <i>src</i> is
                 longer than <i>dst</i> / 4.
    */

    public static void wordsToBytes(int[] src, byte[] dst)
    {
        wordsToBytes(src, 0, dst, 0, src.length);
    }

    /**

    Converts every 16-bit <tt>short</tt> from <i>src</i> into two bytes.

    @param       src     Source <tt>short</tt> array.
    @param       dst     Destination array of bytes (twice the length of
                         <i>src</i>.

    @exception   java.lang.ArrayIndexOutOfBoundsException if <i>src</i> is
                 longer than <i>dst</i> /2.
    */
    
    public static void shortsToBytes(short src[], byte dst[])
    {
        for (int idx = 0, didx = 0, len = src.length;
                 idx < len;
                 idx++)
        {
            dst[didx++] = (byte)(src[idx] >> 8);
            dst[didx++] = (byte) src[idx];
        }
    }

    /**

    Converts every 16-bit <tt>char</tt> from <i>src</i> into two bytes.

    @param       src     Source <tt>char</tt> array.
    @param       dst     Destination array of bytes.

    @exception   java.lang.ArrayIndexOutOfBoundsException if <i>src</i> is
                 longer than <i>dst</i>/2.
    */
    
    public static void charsToBytes(char src[], byte dst[])
    {
        for (int idx = 0, didx = 0, len = src.length;
                 idx < len;
                 idx++)
        {
            dst[didx++] = (byte)(src[idx] >> 8);
            dst[didx++] = (byte) src[idx];
        }
    }

    /**

    Converts every `char' from <i>str</i> into 2 bytes, then returns the array
    of bytes.

    @param       str     Source <code>java.lang.String</code>.

    @return <code>byte[]</code>
    */

    public static byte[] unicodeToBytes(String str)
    {
        char[] chars = new char[str.length()];
        // Two bytes per char, high byte first.
        byte[] bytes = new byte[chars.length << 1];

        str.getChars(0, chars.length, chars, 0);
        charsToBytes(chars, bytes);
        return bytes;
    }

    /**

    Converts every 2 bytes from <i>src</i> into a char and forms a unicode
    string of these chars.

    @param       src     Source array of bytes.

    @return <code>java.lang.String</code>
    */

    public static String bytesToUnicode(byte[] src)
    {
        // (length + 1) / 2 rounds length / 2 up, e.g. 5 bytes give 3 chars and none give none.
        char[] chars = new char[(src.length+1)/2];

        bytesToChars(src, chars);
        return new String(chars);
    }

    /**
    
    Returns a byte array containing the source integer, without the leading 0
    sign byte that <tt>BigInteger.toByteArray</tt> adds when the most
    significant bit is set.

    @param n number to convert to bytes.
    */

    public static byte[] toByteArray(BigInteger n)
    {
        byte[] src = n.toByteArray();

        // toByteArray adds a leading zero only to keep the sign bit clear on positive values;
        // dropping it leaves the unsigned magnitude. Example: 255 gives 00 FF, returned as FF.
        // Zero keeps its single 00 byte, as length(BigInteger) counts it.
        if (src[0] == 0 && src.length > 1)
        {
            byte[] dst = new byte[src.length - 1];
            System.arraycopy(src, 1, dst, 0, dst.length);
            return dst;
        }

        return src;
    }

    /**

    Writes the source integer into <i>len</i> bytes of <i>dst</i> starting at
    <i>off</i>, right aligned and padded with leading 0 bytes.
    This version can be used when the <tt>byte[]</tt> can be passed in, so
    that the buffer can be reused.
    @param n number to convert to bytes.

    @param dst   Destination <tt>byte[]</tt>.
    @param off   Offset into destination buffer.
    @param len   Number of bytes to fill.

    @exception   java.lang.ArithmeticException if the number needs more than
                 <i>len</i> bytes.
    */

    public static void toByteArray(BigInteger n, byte[] dst, int off, int len)
        throws ArithmeticException
    {
        byte[] src = toByteArray(n);

        if (src.length > len)
        {
            throw new ArithmeticException("The argument is too big to fit in "+
                                          "the destination buffer");
        }

        // The whole field is cleared first so that the leading bytes act as zero padding. Example:
        // len 4 and 0x0102 give 00 00 01 02.
        setArray(dst, off, len, (byte)0);
        System.arraycopy(src, 0, dst, (off + (len - src.length)), src.length);
    }

    /**
        Returns the number of bytes needed to hold the given 
        <tt>math.BigInteger</tt>
    */

    public static int length(BigInteger n)
    {
        int length = n.bitLength();

        if (length == 0)
            return 1;

        // Bits are rounded up to bytes: 9 bits give 2 and 8 bits give 1. Zero has bitLength 0 yet
        // still counts as one byte.
        return (1 + (length - 1) / 8);
    }

// String and array comparisions

    /**

    Compare <i>A</i> with <i>B</i> for equality.

    @param A <code>byte[]</code> A.
    @param B <code>byte[]</code> B.

    @return true if both arrays contain the same bytes.
    */

    public static boolean areEqual(byte[] A, byte[] B)
    {
        // Same reference, which covers both being null.
        if (A == B)
        {
            // is it the same array
            
            return true;
        }
        else if (A == null || B == null)
        {
            // is one of them null
            
            return false;
        }
        else if (A.length != B.length)
        {
            // if not null, are they the same length
            
            return false;
        }
        else
        {
            for (int idx = 0, len = A.length;  idx < len;  idx++)
                if (A[idx] != B[idx])
                    return false;
            
            return true;
        }
    }

    /**
    Returns a string of the form "x thing" or "x things", where the 
    singularity or plurality of "things" depend on the <tt>int</tt>
    specifying the quantity.
    
    @param  qty     Quantity
    @param  thing   Thing to count
    
    */
    
    public static String plural(int qty, String thing)
    {
        return new StringBuffer(String.valueOf(qty)).
                    append(" ").
                    append(thing).
                    append(qty == 1 ? "" : "s").toString();
    }

// String representations

    /**
    Constructs a <tt>String</tt> from <i>buf</i>.  The bytes are presumed to
    be encoded UTF-8.
    
    @param  buf     <tt>byte[]</tt> buffer.
    */
    
    public static String fromUTF8(byte[] buf)
    {
        // The byte count is enough capacity, since no sequence yields more chars than it has
        // bytes.
        StringBuffer result = new StringBuffer(buf.length);

        int i = 0;
        while (i < buf.length)
        {
            int b = (buf[i] & 0xff);
            if (b < 0x80)
            {	//  0... ....
                result.append( (char) b );     // 00-7f --> 0000 to 007f
            }
            else if ((b & 0xe0) == 0xc0)
            {   // 110. ....
                // A two-byte lead in the last position has no continuation byte to read.
                if (i == buf.length-1) throw new InvalidFormatException("Illegal UTF encoding");
                
                i++;
                int b2 = (buf[i] & 0xff);
                
                if ((b2 & 0xc0) != 0x80) throw new InvalidFormatException("Illegal UTF encoding");
                
                // Example: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
                b = ((b & 0x1f) << 6) | (b2 & 0x3f);
                result.append((char)b);
            }
            else if ((b & 0xf0) == 0xe0)
            {   // 1110 ....
                // Two more bytes are needed, so the lead may sit at most at length-3.
                if (i >= buf.length-2) throw new InvalidFormatException("Illegal UTF encoding");
                
                i++;
                int b2 = (buf[i] & 0xff);
                i++;
                int b3 = (buf[i] & 0xff);
                
                if ((b2 & 0xc0) != 0x80) throw new InvalidFormatException("Illegal UTF encoding");
                if ((b3 & 0xc0) != 0x80) throw new InvalidFormatException("Illegal UTF encoding");
                
                // Example: E2 82 AC gives (0x2 << 12) | (0x02 << 6) | 0x2C = 0x20AC.
                b = (((b & 0x0f) << 12) |
                    ((b2 & 0x3f) << 6)  |
                    (b3 & 0x3f));
	
                result.append((char)b);
            }
            else if ((b & 0xf8) == 0xf0)
            {   // 1111 0 ...
                // Three more bytes are needed after the lead.
                if (i >= buf.length-3) throw new InvalidFormatException("Illegal UTF encoding");
                
                i++;
                int b2 = (buf[i] & 0xff);
                i++;
                int b3 = (buf[i] & 0xff);
                i++;
                int b4 = (buf[i] & 0xff);
                
                if ((b2 & 0xc0) != 0x80) throw new InvalidFormatException("Illegal UTF encoding");
                if ((b3 & 0xc0) != 0x80) throw new InvalidFormatException("Illegal UTF encoding");
                if ((b4 & 0xc0) != 0x80) throw new InvalidFormatException("Illegal UTF encoding");
                
                b = (((b & 0x07) << 18)  |
                     ((b2 & 0x3f) << 12) |
                     ((b3 & 0x3f) << 6)  |
                     (b4 & 0x3f));
	
                // split the code point into a surrogate pair
                b = b - 0x10000;
                // Example: code point 0x1F600 minus 0x10000 is 0xF600; its high ten bits 0x3D give
                // 0xD83D and its low ten bits 0x200 give 0xDE00.
                result.append( (char) (0xd800 + (b>>10)) );
                result.append( (char) (0xdc00 + (b&0x3ff)) );
            }
            else
            {
                // Bytes F8-FF and stray continuation bytes (10xx xxxx) in lead position end up
                // here.
                throw new InvalidFormatException("Illegal UTF encoding");  // 1111 1... 
            }
            
            // increment onto next byte
            i++;
        }
        
        return result.toString();
    }
    
    /**
    Returns a UTF-8 encoding of this <tt>String</tt> instance.
    
    @param  str   String to encode.
    */
    
    public static byte[] toUTF8(String str)
    {
        // This is an initial capacity only; the stream grows if the three-byte forms need more
        // than two bytes per char.
        UnsyncByteArrayOutputStream bout = new UnsyncByteArrayOutputStream( 2 * str.length());
        
        try
        {
            for (int i = 0, n = str.length(); i < n; i++)
            {
                char c = str.charAt(i);
                
                if (c < 0x80)               // 0x0000 - 0x007f
                {                           // 0... ....
                    bout.write( (byte)c );
                }
                else if (c < 0x0800)        // 0x0080 - 0x07ff
                {                           // 110. .... 10.. ....
                    // c below 0x800 means c >> 6 fits in five bits, so the lead byte is 0xC0-0xDF.
                    bout.write( 0xc0 | (c >> 6) );
                    bout.write( 0x80 | (c & 0x3f) );
                }
                else if ((c >= 0xd800) && 
                            (c < 0xdc00) && 
                            (i != str.length()-1) && 
                            (str.charAt(i+1) >= 0xdc00) &&
                            (str.charAt(i+1) < 0xe000))
                {                           // surrogate pair
                    // This reverses the decoder's split. The pair 0xD83D,0xDE00 gives (0x3D << 10)
                    // + 0x200 + 0x10000 = 0x1F600, written as F0 9F 98 80. The pair is joined only
                    // when a low surrogate follows; a lone surrogate goes to the three-byte
                    // branch.
                    int v = ((c-0xd800) << 10) + (str.charAt(i+1) - 0xdc00) + 0x10000;
                    // Skips the low surrogate, which is already folded into v.
                    i++;
                    
                    bout.write( 0xf0 | (v >> 18) );
                    bout.write( 0x80 | ((v >> 12) & 0x3f) );
                    bout.write( 0x80 | ((v >> 6) & 0x3f) );
                    bout.write( 0x80 | (v & 0x3f) );
                }
                else                        // 0x0800 - 0xffff
                {                           // 1110 .... 10.. .... 10.. ....
                    // c is a char, so c >> 12 is at most 0x0F and the lead byte stays within
                    // 0xE0-0xEF.
                    bout.write( 0xe0 | (c >> 12) );
                    bout.write( 0x80 | ((c >> 6) & 0x3f) );
                    bout.write( 0x80 | (c & 0x3f) );
                }
            }
        }
        catch (java.io.IOException ex)
        {
        	// The sink is in memory, so the checked IOException is rethrown unchecked to keep the
        	// signature plain.
        	throw new RuntimeException(ex.toString());
        }
        
        return bout.toByteArray();
    }

// Input
    
    /**
        Reads the <tt>int</tt> stored in 4 bytes in big-endian notation in the
        next four bytes on <i>src</i>.

        @param       src     InputStream to scan.

        @exception   java.io.IOException if an error occurs.
    */

    public static int inputWord(InputStream src)
        throws IOException
    {
        int     byte3 = src.read();
        int     byte2 = src.read();
        int     byte1 = src.read();
        int     byte0 = src.read();

        // All four reads happen before this check, so a short stream has already been consumed up
        // to its end.
        if ((byte0 == -1) || (byte1 == -1) || (byte2 == -1) || (byte3 == -1))    
        {
            throw new EOFException();
        }
        
        return bytesToWord(byte3, byte2, byte1, byte0);
    }

    /**
        Reads the <tt>int</tt> stored in 3 bytes in big-endian notation in the
        next three bytes on <i>src</i>.

        @param       src     InputStream to scan.

        @exception   java.io.IOException if an error occurs.
    */

    public static int input24bit(InputStream src)
        throws IOException
    {
        int     byte2 = src.read();
        int     byte1 = src.read();
        int     byte0 = src.read();

        if ((byte0 == -1) || (byte1 == -1) || (byte2 == -1))    
        {
            throw new EOFException();
        }
        
        // The top byte is fixed at zero, so the result is 0..0xFFFFFF.
        return bytesToWord(0, byte2, byte1, byte0);
    }

    /**
        Reads the <tt>short</tt> stored in 2 bytes in big-endian notation in
        the next two bytes on <i>src</i>.

        @param       src     InputStream to scan.

        @exception   java.io.IOException if an error occurs.
    */

    public static short inputShort(InputStream src)
        throws IOException
    {
        int     byte1 = src.read();
        int     byte0 = src.read();

        if ((byte0 == -1) || (byte1 == -1))
        {
            throw new EOFException();
        }
        
        return bytesToShort(byte1, byte0);
    }

    /**
        Reads the next byte from <i>src</i>.

        @param       src     InputStream to scan.

        @exception   java.io.IOException if an error occurs.
    */

    public static byte inputByte(InputStream src)
        throws IOException
    {
        int i = src.read();

        if (i == -1)
        {
            throw new EOFException();
        }
        
        return (byte)i;
    }

    /**

    Reads the byte array of <i>n</i> length from <i>src</i>.

    @param       n       Number of bytes to read.
    @param       src     InputStream to scan.

    @exception   java.io.IOException if an error occurs.
    */

    public static byte[] inputBytes(InputStream src, int n)
        throws IOException
    {
        byte[] buf = new byte[n];
        
        return inputByteArray(buf, src);
    }

    /**
        Reads <i>dst</i>.length bytes from <i>src</i>.

        @param        dst     <tt>byte[]</tt> to fill.
        @param        src     InputStream to read from.

        @exception   java.io.IOException if an error occurs.
    */

    public static byte[] inputByteArray(byte[] dst, InputStream src)
        throws IOException
    {
        inputByteArray(dst, 0, dst.length, src);
        return dst;
    }

    /**
        Reads <i>len</i> bytes from <i>src</i> and putting them in <i>dst</i>
        beginning at offset <i>off</i>.

        @param        dst     <tt>byte[]</tt> to fill.
        @param        src     InputStream to read from.

        @exception   java.io.IOException if an error occurs, or the specified
                     number of bytes cannot be read before hitting the
                     end-of-stream.
    */

    public static void inputByteArray(byte[] dst, int off, int len,
                                      InputStream src)
        throws IOException
    {
        int idx, n;

        idx     = off;

        while (idx <  off + len)
        {
            // read may return fewer bytes than asked for, so the loop runs until len bytes are in
            // place. A len of 0 reads nothing.
            n = src.read(dst, idx, (off + len) - idx);

            if ( n == -1 )
               throw new IOException(
                       "End of stream reached before all " + len
                               + " expected bytes could be read."
                               + " Only received " + ( idx - off )
                               + " bytes before the end of the stream"
                               + " was reached" );

            idx += n;
        }
    }
    
    /**

    Reads all the bytes from <i>src</i> until the end of stream is reached.

    @param  src     InputStream to read from.

    @exception   java.io.IOException if an error occurs.
    */

    public static byte[] toBytes(InputStream src)
        throws IOException
    {
        UnsyncByteArrayOutputStream os = new UnsyncByteArrayOutputStream();
        byte[]  buffer = new byte[4096];
        int     count;
        
        // This reads until end of stream and blocks on a stream that never ends.
        while ((count = src.read(buffer)) != -1)
        {
            os.write(buffer, 0, count);
        }
        
        return os.toByteArray();
    }

// Output

    /**

    Write <i>n</i> to <i>sink</i>.

    @param       n       <tt>long</tt> to output.
    @param       sink    <code>OutputStream</code> to write to.

    @exception java.io.IOException if an error occurs.
    */

    public static void output(long n, OutputStream sink)
        throws IOException
    {
        outputLong(n, sink);
    }

    /**
       
    Write <i>n</i> to <i>sink</i>.

    @param       n       <tt>word</tt> to output.
    @param       sink    <code>OutputStream</code> to write to.

    @exception java.io.IOException if an error occurs.
    */

    public static void output(int n, OutputStream sink)
        throws IOException
    {
        outputWord(n, sink);
    }

    /**
       
    Write <i>n</i> to <i>sink</i>.

    @param       n       <tt>short</tt> to output.
    @param       sink    <code>OutputStream</code> to write to.

    @exception java.io.IOException if an error occurs.
    */

    public static void output(short n, OutputStream sink)
        throws IOException
    {
        outputShort(n, sink);
    }

    /**
       
    Write <i>n</i> to <i>sink</i>.

    @param       n       <code>math.BigInteger</code> to output.
    @param       sink    <code>OutputStream</code> to write to.

    @exception java.io.IOException if an error occurs.
    */

    public static void output(BigInteger n, OutputStream sink)
        throws IOException
    {
        outputBignum(n, sink);
    }

    /**
       
    Write <i>n</i> to <i>sink</i>.

    @param       n       <tt>long</tt> to output.
    @param       sink    <code>OutputStream</code> to write to.

    @exception java.io.IOException if an error occurs.
    */

    public static void outputLong(long n, OutputStream sink)
        throws IOException
    {
        // Big-endian, the same layout as longToBytes.
        sink.write((byte)(n >> 56));
        sink.write((byte)(n >> 48));
        sink.write((byte)(n >> 40));
        sink.write((byte)(n >> 32));
        sink.write((byte)(n >> 24));
        sink.write((byte)(n >> 16));
        sink.write((byte)(n >>  8));
        sink.write((byte) n);
    }

    /**
       
    Write <i>t</i> to <i>sink</i>.

    @param       t       <tt>word</tt> to output.
    @param       sink    <code>OutputStream</code> to write to.

    @exception   java.io.IOException if an error occurs.
    */

    public static void outputWord(int t, OutputStream sink)
        throws IOException
    {
        sink.write((byte)(t >> 24));
        sink.write((byte)(t >> 16));
        sink.write((byte)(t >>  8));
        sink.write((byte) t);
    }

        /**
           
        Write the low three bytes of <i>t</i> to <i>sink</i>.

        @param       t       <tt>word</tt> to output.
        @param       sink    <code>OutputStream</code> to write to.

        @exception   java.io.IOException if an error occurs.
        */

        public static void output24bit(int t, OutputStream sink)
            throws IOException
        {
            sink.write((byte)(t >> 16));
            sink.write((byte)(t >>  8));
            sink.write((byte) t);
        }

    /**
       
    Write <i>t</i> to <i>sink</i>.

    @param       t       <tt>short</tt> to output.
    @param       sink    <code>OutputStream</code> to write to.

    @exception   java.io.IOException if an error occurs.
    */
       
    public static void outputShort(int t, OutputStream sink)
        throws IOException
    {
        sink.write((byte)(t >> 8));
        sink.write((byte)t);
    }

    /**

    Write <i>n</i> to <i>sink</i>.

    @param       n      <code>math.BigInteger</code> to output.
    @param       sink    <code>OutputStream</code> to write to.

    @exception java.io.IOException if an error occurs.
    */

    public static void outputBignum(BigInteger n, OutputStream sink  )
        throws IOException
    {
        // Writes the minimal unsigned bytes with no length prefix, so the reader must know the
        // length, as inputBignum takes it.
        sink.write(toByteArray(n));
    }

// Input tool
    
    /**
    Reads <i>length</i> bytes from <i>src</i> as an unsigned big-endian
    integer.
    */

    public static BigInteger inputBignum(int length, InputStream src)
        throws IOException
    {
        byte[] dst = new byte[length];

        inputByteArray(dst, src);

        BigInteger num = BigInteger.valueOf(0);

        try
        {
            // Signum 1 reads the bytes as an unsigned magnitude, so a leading 0x80 stays positive.
            num = new BigInteger(1, dst);
        }
        catch (NumberFormatException e)
        {
            throw new IOException(e.toString());
        }

        return num;
    }

// Print methods
    
    /**

    Write <i>str</i> as bytes to <i>sink</i>.

    @param       str     <code>java.lang.String</code> to output.
    @param       sink    <code>OutputStream</code> to write to.

    @exception java.io.IOException if an error occurs.
    */

    public static void outputString(String str, OutputStream sink)
        throws IOException
    {
        // getBytes uses the platform default charset.
        sink.write(str.getBytes());
    }

    /**
    Print a hex dump of the byte array to <i>ps</i>.

    @param ps    <code>PrintStream</code> to write to.
    @param bytes <code>byte[]</code> to dump.
    */

    public static void dumpHex(PrintStream ps, byte bytes[])
    {
        String str  = "";
        String hstr = "";
        byte   bstr[] = new byte[1];
        // Rounds up to a multiple of 16 so the last row is padded to full width; e.g. 20 bytes
        // give lim 32.
        int    lim    = bytes.length + (bytes.length % 16 == 0 ? 
                                                0 : 16 - (bytes.length % 16));

        for (int i = 0;   i < lim;  i++)
        {
            if (i < bytes.length)
            {
                bstr[0] = bytes[i];
                str  += toHexString(bstr);
             
                // Bytes 32..125 print as themselves; all others print as '.'.
                if (bytes[i] >=  32 &&  bytes[i] <= 125)
                    hstr += (char)(bytes[i] & 0xff);
                else
                    hstr += ".";
            }
            else
            {
                str += "  ";
            }
             
            if ((i+1) % 16 == 0)
            {
                ps.println(str+"\t"+hstr);
                hstr  = "";
                str   = "";
            }
            else
            {
                str += " ";
            }
        }
    }

// Hex

    /**

    Returns the bytes in <i>bytes</i> between <i>off</i> and 
    <i>off</i> + <i>len</i> as a <code>java.lang.String</code> of lowercase
    hex.

    @param  bytes   array of bytes to convrt to hex.
    @param  off     Offset into <i>bytes</i> to start copying.
    @param  len     Number of bytes to convert.

    @return <code>java.lang.String</code>
    */

    public static String toHexString(byte[] bytes, int off, int len)
    {
        String hex = "0123456789abcdef";
        StringBuffer  result = new StringBuffer();

        for (int idx = off;  idx < off + len;  idx++)
        {
            // High nibble first, then low nibble; e.g. 0xA5 gives "a5".
            result.append(hex.charAt( (bytes[idx] & 0xff) >> 4 ));
            result.append(hex.charAt( (bytes[idx] & 0x0f)      ));      
        }

        return result.toString();
    }

    /**
    Returns the bytes in <i>bytes</i> as a <code>java.lang.String</code>
    of lowercase hex, or an empty string if <i>bytes</i> is null.

    @param  bytes   array of bytes to convrt to hex.

    @return <code>java.lang.String</code>
    */
    
    public static String toHexString(byte[] bytes)
    {
        if (bytes == null)
            return "";
        
        return Utils.toHexString(bytes, 0, bytes.length);
    }

    /**

    Converts an String of Hex numbers (upper or lower case, and without a 0x
    separating them) into the corresponding bytes.

    @param  hex    hex string to convert to bytes.

    @return <code>byte[]</code>
    @exception java.lang.NumberFormatException if there's a parse error
                parsing the input as an integer.
    */

    public static byte[] fromHexString(String hex)
    {
        // Every byte needs two hex digits, so an odd length is rejected before parsing.
        if (hex.length() % 2 != 0)
        {
            throw new NumberFormatException(
                                    "malformed hex string (non-even length)");
        }
        
        byte[] bytes = new byte[hex.length() / 2];
        
        for (int idx = 0, len = hex.length() / 2;  idx < len;  idx++)
            bytes[idx] = (byte) Integer.parseInt(hex.substring(2*idx, 2*idx+2),
                                                 16);
        return bytes;
    }

// Base64

    /**
        Converts <i>bytes</i> to a <code>java.lang.String</code> of base 64
        characters. A line break is inserted after every 48 bytes of input
        (64 characters).

        @param  bytes   bytes to convert to base 64.

        @return <code>java.lang.String</code>
    */

    public static String toBase64(byte[] bytes)
    {
        return toBase64(bytes, true);
    }

    /**
        Converts <i>bytes</i> to a <code>java.lang.String</code> of base 64
        characters.

        @param  bytes       bytes to convert to base 64.
        @param  lineBreaks  whether or not linebreaks should be inserted.

        @return <code>java.lang.String</code>
    */

    public static String toBase64(byte[] bytes, boolean lineBreaks)
    {
        return toBase64(bytes,
            lineBreaks ? System.getProperty("line.separator") : "");
    }

    /**
        Converts <i>bytes</i> to a <code>java.lang.String</code> of base 64
        characters.

        @param  bytes       bytes to convert to base 64.
        @param  lineBreak   character(s) to insert at linebreaks.

        @return <code>java.lang.String</code>
    */

    public static String toBase64(byte[] bytes, String lineBreak)
    {
        // Example: 100 bytes give 34 groups of 4 = 136 characters, plus room for 3 line breaks.
        StringBuffer buf = new StringBuffer(
            (bytes.length + 2) / 3 * 4             // base64
            + (bytes.length/48 + 1) * lineBreak.length());  // CRLF

        for (int i = 0; i < bytes.length; i += 3)
        {
            // This is the count of input bytes in this group, 1 to 3; it is below 3 only for the
            // final group.
            int left = Math.min(bytes.length - i, 3);

            // The first sextet is the top six bits of the first byte.
            buf.append(base64_encode((bytes[i] & 0xfc) >> 2));

            switch (left)
            {
                case 1:
                    buf.append(base64_encode((bytes[i] & 0x03) << 4));
                    break;
                case 2:
                case 3:
                    buf.append(base64_encode(((bytes[i] & 0x03) << 4) + 
                                            ((bytes[i + 1] & 0xf0) >> 4)));
                    break;
            }

            switch (left)
            {
                case 1:
                    buf.append('=');
                    break;
                case 2:
                    buf.append(base64_encode((bytes[i + 1] & 0x0f) << 2));
                    break;
                case 3:
                    buf.append(base64_encode(((bytes[i + 1] & 0x0f) << 2) +
                                            ((bytes[i + 2] & 0xc0) >> 6)));
                    break;
            }

            switch (left)
            {
                case 1:
                case 2:
                    buf.append('=');
                    break;
                case 3:
                    buf.append(base64_encode((bytes[i + 2] & 0x3f)));
                    break;
            }

            // add a line break after every 48 bytes (64 characters)
            if (i % 48 == 48 - 3)
            {
                // i steps by 3 from 0, so i % 48 == 45 marks the 16th group, which ends each 48
                // input bytes (64 characters).
                buf.append(lineBreak);
            }
        }

        // terminate the last line
        if (bytes.length == 0 || (bytes.length % 48 != 0 && bytes.length % 48 <= 48 - 3))
        {
            // A length with remainder 46, 47 or 0 already got its break in the loop. Any other
            // remainder gets one here, and so does an empty input.
            buf.append(lineBreak);
        }

        return buf.toString();
    }

    /**
        Converts a Base 64 encoded <code>java.lang.String</code> into a
        byte array. Line breaks are skipped.

        @param  str     base64 encoded string to convert.

        @return <code>byte[]</code>
    */

    public static byte[] fromBase64(String str)
    {
        // Capacity is only an estimate; line breaks and padding make it run slightly high.
        UnsyncByteArrayOutputStream bout = new UnsyncByteArrayOutputStream( (str.length() / 4) * 3);
        
        for (int i = 0; i < str.length();)
        {
            for ( ;
                  (i < str.length()) && ((str.charAt(i) == '\r') ||
                  (str.charAt(i) == '\n'));
                  i++
                ) ;
            
            // Fewer than four characters left after skipping line breaks are ignored.
            if ((i + 4) > str.length())
                break;
            
            int blocksize;
            
            // '=' in the third position means one output byte; '=' only in the fourth means two;
            // otherwise three.
            if (str.charAt(i + 2) == '=')
                blocksize = 1;
            else if (str.charAt(i + 3) == '=')
                blocksize = 2;
            else
                blocksize = 3;
            
            int sextet1 = base64_decode(str.charAt(i));
            int sextet2 = base64_decode(str.charAt(i + 1));
            int sextet3 = 0, sextet4 = 0;
            
            // Padding positions are never passed to base64_decode, which would throw on '='.
            switch (blocksize)
            {
                case 3:
                    sextet4 = base64_decode(str.charAt(i + 3));
                                                  // fall through
                case 2:
                    sextet3 = base64_decode(str.charAt(i + 2));
                    break;
                default:
                    break;
            }
            
            try
            {
                // Example: "TWFu" decodes to 19, 22, 5, 46, giving bytes 0x4D 0x61 0x6E.
                bout.write((sextet1 << 2) + ((sextet2 & 0x30) >> 4));
                
                if (blocksize > 1)
                {
                    bout.write(((sextet2 & 0x0f) << 4) + ((sextet3 & 0x3c) >> 2));
                
                }
            
                if (blocksize > 2)
                {
                    bout.write(((sextet3 & 0x03) << 6) + sextet4);
                }
            }
            catch (java.io.IOException ex)
            {
            	throw new RuntimeException(ex.toString());
            }
            
            i += 4;
        }
        
        return bout.toByteArray();
    }

    /**
     * Maps 0..63 onto A-Z, a-z, 0-9, '+', '/'; any other value throws.
     */
    private static char base64_encode(int val)
    {
        if (val < 26)
            return (char) ('A' + val);
        else if (val < 52)
            return (char) ('a' + val - 26);
        else if (val < 62)
            return (char) ('0' + val - 52);
        else if (val == 62)
            return '+';
        else if (val == 63)
            return '/';
        else
            throw new IllegalArgumentException();
    }

    /**
     * Only alphabet characters are accepted; '=', whitespace and anything else throw
     * IllegalArgumentException.
     */
    private static int base64_decode(char val)
    {
        if (val >= 'A' && val <= 'Z')
            return val - 'A';
        else if (val >= 'a' && val <= 'z')
            return val - 'a' + 26;
        else if (val >= '0' && val <= '9')
            return val - '0' + 52;
        else if (val == '+')
            return 62;
        else if (val == '/')
            return 63;
        else
            throw new IllegalArgumentException();
    }

// Strings

    /**
        Returns <i>str</i> with all carriage returns and line feeds removed.
    */

    public static String stripEOL(String str)
    {
        StringBuffer sb = new StringBuffer(str.length());
                
        for (int i = 0, k = str.length(); i < k; i++)
        {
            char c = str.charAt(i);
            
            if (c == '\r' || c == '\n')
                continue;            
            else
                sb.append(c);
        }
        
        return sb.toString();
    }

    /**
        Convert an URL-encoded string to it's ASCII representation.
        Returns it as a new <code>java.lang.String</code>.

        @param str      string to convert.
    */

    public static String fromURLEncoded(String str)
    {
        UnsyncByteArrayOutputStream bout = new UnsyncByteArrayOutputStream(str.length());

        int i = 0;

        while (i < str.length())
        {

            int j = str.charAt(i);
            // '+' stands for a space; "%41" becomes 0x41.
            if (j == '+')
            {
                j = ' ';
            }
            else if (j == '%')
            {
                i++;
                j =  Character.digit(str.charAt(i), 16) & 0x0f;
                i++;
                j <<= 4;
                j += (Character.digit(str.charAt(i), 16) & 0x0f);
            }
            try {
                bout.write(j);
            }
                catch (java.io.IOException ex)
                {
                    throw new RuntimeException(ex.toString());
                }
            i++;
        }

        return bout.toString();
    }

    /**
        Convert an ASCII string to an URL encoded string.
        Characters that must be encoded using '%' are escaped accordingly.
        Returns it as a new <code>java.lang.String</code>.

        @param str      string to convert.
    */

    public static String toURLEncoded(String str)
    {
        return URLEncoder.encode(str);
    }

// Dates

        /**
            Parses a UTC format string and returns a <tt>java.util.Date</tt>.
            UTC format consists of two or four digits for the year followed by
            four digits for the month/day and four digits for the hour/minute
            with an optional set of two digits for the second (assumed to be zero
            if not in the string), followed by either "Z" for Zulu time, or a
            signed four digit timezone offset.  The year has four digits if
            the "Z" or sign is at position 14, otherwise two; two-digit years
            below 50 are taken as 20xx, the others as 19xx.<p>
            
            Valid: <ul><li>0703020112Z</li><li>0304251200-0800
            </li></ul>
            Invalid: <ul><li>030702230412.348Z</li><li>0312012340-0800
            </li></ul>
                
            @return  A <tt>java.util.Date</tt> representing the date parsed
                     from <tt>s</tt>, or null if <tt>s</tt> is null.
        */

        public static Date parseDate(String s)
        {
        	return parseDate(s, false);
        }

        /**
            Like <code>parseDate(String)</code>, but always reads a four
            digit year if <i>fourDigitYear</i> is set.
        */

        public static Date parseDate(String s, boolean fourDigitYear)
        {
            if (s == null)
                return null;        

            // pos starts at -2 so that every field, the first included, is read after the same pos
            // += 2.
            int pos = -2, year, month, day, hour_of_day, minute, second;

            // A 'Z' or sign at index 14 means 14 leading digits: a four-digit year plus month,
            // day, hour, minute and second.
            if (fourDigitYear || 
                (s.indexOf('Z') == 14) || 
                (s.indexOf('+') == 14) ||
                (s.indexOf('-') == 14))
            {   
                // 4-digit year
                
                pos += 2;
                year = 100 * parseDateInt(s, pos);
                pos += 2;
                year += parseDateInt(s, pos);
            }
            else
            {   
                // 2-digit year
                
                pos += 2;
                year = 1900 + parseDateInt(s, pos);
                
                // Example: "49" gives 2049, "50" gives 1950.
                if (year < 1950)
                    year += 100;
            }

            pos += 2;
            month       = parseDateInt(s, pos);

            pos += 2;
            day         = parseDateInt(s, pos);

            pos += 2;
            hour_of_day      = parseDateInt(s, pos);

            pos += 2;
            minute      = parseDateInt(s, pos);

            second      = 0;

            // Seconds are present only when a digit follows the minutes; otherwise that character
            // is 'Z' or the sign.
            if ((s.charAt(pos + 2) >= '0') && (s.charAt(pos + 2) <= '9'))
            {
                pos += 2;
                second      = parseDateInt(s, pos);
            }

            int timezone_ms = 0;

            pos += 2;
            
            if (s.charAt(pos) != 'Z')
            {
                // Example: "-0800" gives (8 * 60 + 0) * 60 * 1000 = 28,800,000 ms, negated below.
                timezone_ms = ((parseDateInt(s, (pos + 1)) * 60) +
                                parseDateInt(s, (pos + 3))) * 60 * 1000;

                if (s.charAt(pos) == '-')
                    timezone_ms = -timezone_ms;
            }

            // The fields are read in the parsed offset, so getTime returns the absolute instant.
            Calendar cal = Calendar.getInstance(new SimpleTimeZone(timezone_ms,""));
            cal.set(year, month - 1, day, hour_of_day, minute, second);
            cal.set(Calendar.MILLISECOND, 0);

            return cal.getTime();
        }
    
        static int parseDateInt(String s, int pos)
        {
            // Each character is taken as its distance from '0'; no digit check is made here.
            return ((s.charAt(pos) - '0') * 10) + (s.charAt(pos + 1) - '0');
        }
    
        /**
            Formats a date in UTC format.
    
            @return  A <tt>java.lang.String</tt> instance.
    
            @param   date             A <tt>java.util.Date</tt> instance to be
                                            formatted as a UTC date.
        */
    
        public static String formatDate(Date date)
        {
        	return formatDate(date, false);
        }

        /**
            Like <code>formatDate(Date)</code>, but writes a four digit year
            if <i>fourDigitYear</i> is set.
        */

        public static String formatDate(Date date, boolean fourDigitYear)
        {
            if (date == null)
                return null;
            
            // A zero offset makes the fields come out in UTC, which matches the trailing "Z".
            GregorianCalendar cal = new GregorianCalendar(new SimpleTimeZone(0, ""));
            cal.setTime(date);
    
            StringBuffer s = new StringBuffer();
    
            if (fourDigitYear)
            {
                // This writes the century digits, e.g. 2024 / 100 = 20.
                s.append(formatDateInt(cal.get(Calendar.YEAR) / 100));
            }

            s.append(formatDateInt(cal.get(Calendar.YEAR) % 100));
            s.append(formatDateInt(cal.get(Calendar.MONTH) + 1));
            s.append(formatDateInt(cal.get(Calendar.DAY_OF_MONTH)));
    
            // HOUR runs 0-11; adding 12 for PM gives the 0-23 hour of day.
            int hh = cal.get(Calendar.HOUR);
    
            if (cal.get(Calendar.AM_PM) == 1)
                hh += 12;
    
            s.append(formatDateInt(hh));
            s.append(formatDateInt(cal.get(Calendar.MINUTE)));
            s.append(formatDateInt(cal.get(Calendar.SECOND)));
    
            s.append("Z");          // Always GMT
    
            return s.toString();
        }
    
        /**
         * One-digit values are padded to two digits; any text other than two characters long gets
         * the leading "0" too, so values of three or more digits come out one character longer.
         */
        static String formatDateInt(int n)
        {
            String digits = Integer.toString(n);
    
            if (digits.length() == 2)
                return digits;
            else
                return "0" + digits;
        }

    /**

    Adds <i>days</i> days to the <tt>java.util.Date</tt> <i>d</i> and
    returns the result.

    @param       d       Date to add to.
    @param       days    number of days to add.

    @return <code>java.util.Date</code>
    */

    public static Date daysFrom(Date d, int days)
    {
        Calendar c = Calendar.getInstance();

        c.setTime(d);
        
        // The add runs in the default time zone, so a day keeps the local wall-clock time across
        // daylight-saving shifts.
        c.add(Calendar.DAY_OF_MONTH, days);

        return c.getTime();
    }

    /**
    Adds <i>days</i> of days to the current date.
    
    @param days the number of days to add.

    @return <code>java.util.Date</code>
    */

    public static Date daysFromNow(int days)
    {
        return daysFrom(new Date(), days);
    }

    /**

    Adds <i>minutes</i> minutes to the <tt>java.util.Date</tt> <i>d</i> and
    returns the result.

    @param       d       Date to add to.
    @param       minutes Number of minutes to add.

    @return <code>java.util.Date</code>
    */

    public static Date minutesFrom(Date d, int minutes)
    {
        Calendar c = Calendar.getInstance();

        c.setTime(d);
        
        c.add(Calendar.MINUTE, minutes);

        return c.getTime();
    }

// Streamables

    /**
       Converts the contents of this <tt>Streamable</tt> instance
       into a byte[].
    */
    
    public static byte[] toBytes(Streamable s)
    {
        try
        {
            // The buffer is sized from s.length(), so output must write exactly that many bytes.
            FixedByteArrayOutputStream buf = new FixedByteArrayOutputStream(s.length());
            s.output(buf);
            return buf.getBytes();
        }
        catch (IOException ex)
        {
            throw new StreamableOutputException(ex);
        }
        
    }

    /**
       Like <code>toBytes(Streamable)</code>, but lets the
       <tt>IOException</tt> through.
    */

    public static byte[] toBytesUnsafe(Streamable s)
        throws IOException
        
    {
        FixedByteArrayOutputStream buf = new FixedByteArrayOutputStream(s.length());
        s.output(buf);
        return buf.getBytes();
    }

    public static InputStream toStream(Streamable s)
    {
        return new UnsyncByteArrayInputStream(toBytes(s));
    }

// Miscellaneous

    /**

    Returns a hash code computed from the encoded bytes of <i>s</i>.
    
    @param     s       Streamable to hash.

    @return <code>int</code>
       */

    public static int hashBytes(Streamable s)
    {
        // The bytes are turned into a String with the default charset; equal encodings give equal
        // hashes.
        return new String(toBytes(s)).hashCode();
    }

    /**
    Returns the <tt>String</tt> representation of this vector
    and its elements, calling <tt>toString()</tt> on each element.
    
    @return The <tt>String</tt> representation of this vector.
    */
    
    public static String toString(Vector v)
    {
        if (v == null) return "null";
        
        StringBuffer buf = new StringBuffer();
        
        buf.append("{ ");
        
        for (int i = 0, n = v.size(); i < n; i++)
        {
            // A null element throws NullPointerException.
            buf.append(v.elementAt(i).toString());
            
            if (i != n-1)
                buf.append(", ");
        }
        
        buf.append(" }");
        
        return buf.toString();
    }

    /**
        XOR's <i>a</i> and <i>b</i>.
    */
    
    public static byte[] xor(byte[] a, byte[] b)
    {
        int aLength = a.length;
        int bLength = b.length;

        // The result takes the longer length; bytes past the end of the shorter array are copied
        // from the longer one.
        if (aLength >= bLength)
        {
            byte[] temp = new byte[aLength];
            
            for (int i = 0; i < aLength; i++)
            {
                if (i < bLength)
                {
                    temp[i] = (byte)(a[i] ^ b[i]);
                }
                else
                {
                    temp[i] = a[i];
                }
            }

            return temp;
        }
                            
        // shift over if B is larger than A

        return xor(b, a);
    }

}
