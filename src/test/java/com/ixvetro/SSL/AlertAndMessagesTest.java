/*
 * Checks message parsing and encoding against fixed byte strings. Alerts are read through
 * Message.inputInstance under content type 21. A TLS ClientHello is followed by one trailing byte
 * to prove the parser reads exactly its length. An SSL 2 ClientHello is written and read back
 * while the input stream records what it consumes. Each case also re-encodes with Utils.toBytes
 * and compares bytes.
 */
package com.ixvetro.SSL;

import static org.junit.Assert.*;

import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class AlertAndMessagesTest
{
    @Test
    public void alertsReadFromBytes() throws Exception {
        // A warning comes back as the canonical constants (the handshake compares with ==).
        Message m = Message.inputInstance(21, new SSLByteArrayInputStream(new byte[] { 1, 41 }));
        assertSame(Alert.Error.NO_CERTIFICATE, ((Alert) m).getError());
        assertSame(Alert.Level.WARNING, ((Alert) m).getLevel());
        // A fatal alert is thrown, carrying its error.
        try {
            Message.inputInstance(21, new SSLByteArrayInputStream(new byte[] { 2, 40 }));
            fail();
        } catch (SSLException e) {
            assertSame(Alert.Error.HANDSHAKE_FAILURE, e.getError());
        }
        // Encoding writes level then error, so FATAL with INTERNAL_ERROR gives these two bytes.
        assertArrayEquals(new byte[] { 2, 80 },
                Utils.toBytes(new Alert(Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR)));
    }

    @Test
    public void clientHelloV3ConsumesItsLengthAndIgnoresExtensions() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[] { 3, 1 });
        for (int i = 0; i < 32; i++) b.write(i);
        b.write(new byte[] { 2, 7, 8 });                 // session id of 2 bytes
        b.write(new byte[] { 0, 4, 0, 5, 0, 0x0A });     // two suites
        b.write(new byte[] { 1, 0 });                    // null compression
        b.write(new byte[] { 0, 5, (byte) 0xFF, 1, 0, 1, 0 }); // extensions: renegotiation_info
        // length counts 2 version, 32 random, 3 session ID, 6 suite, 2 compression and 7 extension
        // bytes: 52, without the trailing 0x77.
        int length = b.size();
        b.write(0x77);                                   // the next message

        ByteArrayInputStream in = new ByteArrayInputStream(b.toByteArray());
        ClientHelloV3 hello = new ClientHelloV3(in, length);
        assertEquals(ProtocolVersion.TLS1, hello.getVersion());
        // Suite bytes 0,5 and 0,0x0A read as big-endian shorts give 5 and 10.
        assertArrayEquals(new short[] { 5, 10 }, hello.getCipherSuites());
        assertEquals(new SessionID(new byte[] { 7, 8 }), hello.getSessionID());
        // Reading 0x77 next shows the constructor stopped at length, with the extensions consumed.
        assertEquals(0x77, in.read());
        // Re-encoded as received (the peer hashed these bytes).
        byte[] again = new byte[length];
        System.arraycopy(b.toByteArray(), 0, again, 0, length);
        assertArrayEquals(again, Utils.toBytes(hello));
    }

    @Test
    public void clientHelloV2ParsesAsTheClientHashedIt() throws Exception {
        ClientHelloV2 sent = new ClientHelloV2();
        sent.setVersion(ProtocolVersion.SSL3);
        sent.setCipherKinds(new int[] { 0x010080, 0x000004, 0x00000A }); // an SSL 2 kind, two suites
        sent.setSessionID(new SessionID());
        byte[] challenge = new byte[16];
        for (int i = 0; i < 16; i++) challenge[i] = (byte) (i + 1);
        sent.setChallengeData(challenge);
        byte[] wire = Utils.toBytes(sent);
        // The 16 challenge bytes and three 3-byte cipher kinds add up with 9 fixed bytes to 34;
        // the empty session ID adds none.
        assertEquals(9 + 9 + 16, wire.length);
        assertEquals(1, wire[0]);

        byte[] withNext = new byte[wire.length + 1];
        System.arraycopy(wire, 0, withNext, 0, wire.length);
        SSLByteArrayInputStream in = new SSLByteArrayInputStream(withNext);
        // With recording on, getOSBufferAndReset returns the bytes the parse took from the stream.
        in.setRecordOS(true);
        ClientHelloV2 got = (ClientHelloV2) Message.inputInstance(1, in, null, null, null, null);
        // The server's handshake hash gets the very bytes the client hashed.
        assertArrayEquals(wire, in.getOSBufferAndReset());
        // The one extra byte appended above is left unread.
        assertEquals(1, in.available());

        assertEquals(ProtocolVersion.SSL3, got.getVersion());
        // The SSL 2 kind 0x010080 is dropped, and the two kinds with a zero top byte become suites
        // 4 and 10.
        assertArrayEquals(new short[] { 4, 10 }, got.getCipherSuites());
        assertTrue(got.getSessionID().isEmpty());
        // The client random is the challenge right-aligned in 32 zero bytes.
        byte[] random = new byte[32];
        System.arraycopy(challenge, 0, random, 16, 16);
        assertArrayEquals(random, Utils.toBytes(got.getRandom()));
        assertArrayEquals(random, Utils.toBytes(sent.getRandom()));
    }
}
