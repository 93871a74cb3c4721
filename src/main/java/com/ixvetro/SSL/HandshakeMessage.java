package com.ixvetro.SSL;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The handshake message structure of an SSL record.
 *  @see Message
 */
class HandshakeMessage extends Message {
  /** The handshake type of an SSL record */
  private static final int type = 22;
  
  /** The contents of the message */
  private HandshakeBody body;
  
  /** Creates a new handshake message from the given handshake body.
   *  @param h the handshake body
   */
  public HandshakeMessage(HandshakeBody h) { 
    // The message keeps a reference to h; length and output are read from the body each time they
    // are called.
    body = h; 
  }
  
  /** Creates a new handshake message by inputting the handshake body
   *  data from the input stream.
   *  This constructor should only be used on <b>inbound</b> data.
   *  @param is the input stream
   *  @param version the version the SSL record layer uses
   *  @param hsp HandshakeParams
   *  @exception IOException if an I/O error occurs
   */
  public HandshakeMessage(InputStream is, 
                          ProtocolVersion version,
                          SessionState sessionState,
                          ConnectionState connectionState,
                          HandshakeParams hsp)
       throws IOException {
    //get the handshake type
    int t = is.read();
    // The header is 1 type byte plus a 24-bit body length, which is the 4 counted in length().
    int length = Utils.input24bit(is);
    body = HandshakeBody.inputInstance(is, t, length, version, sessionState, connectionState, hsp);
  }
  
  /** Creates a new handshake message by inputting the handshake body
   *  data from the input stream.
   *  This constructor should only be used on <b>inbound</b> data
   *  for handshake data without the SessionState during
   *  ClientHello and ServerHello.
   *  @param is the input stream
   *  @exception IOException if an I/O error occurs
   */
  public HandshakeMessage(InputStream is)
       throws IOException {
    // At end of stream read() returns -1. That value matches no handshake type and is rejected as
    // unexpected.
    int t = is.read();
    int length = Utils.input24bit(is);
    body = HandshakeBody.inputInstance(is, t, length);
  }
 
  /** Gets the type of this message record.
   *  @return the message type
   */
  public int getType() { return type; }
  
  /** Gets the body of this handshake message.
   *  @return the handshake body structure
   */
  public HandshakeBody getBody() { return body; }
  
  /** Receiving method for the HandshakeMessage; throws an exception.
   *  @param is the input stream to get the data from
   *  @exception IOException if an I/O error occurs
   */
  public void input(InputStream is) throws IOException {
    // Inbound messages are built only through the stream constructors, so this entry point is
    // rejected.
    throw new RuntimeException("Invalid use of HandshakeMessage.input");
  }
  
  
  /** Writes the data in this message to the output stream.
   *  @param os the output stream to put the data to
   *  @exception IOException if an I/O error occurs
   */
  public void output(OutputStream os) throws IOException {
    // write(int) keeps only the low 8 bits, which holds every defined type, the largest being 20.
    os.write(body.getHandshakeType());
    // body.length() must equal the byte count body.output writes, or the header misstates the body
    // size.
    Utils.output24bit(body.length(), os);
    body.output(os);
  }
  
  /** Gets the number of bytes in this message.
   *  @return the number of bytes in this message
   */
  public int length() { return 4 + body.length(); }
  
  /** Gets a String representation of this object.
   *  @return this message
   */
  public String toString() { 
    return "Handshake message: " + body; 
  }
  
}
