/*
 * Tests check the SSL/TLS state code against independent computations: the TLS 1.0 PRF against
 * fixed known answers, SSL 3.0 master secret and key block against an MD5/SHA-1 expansion written
 * with the JDK, and TLS 1.0 record protection against JDK AES and HMAC. Deterministic inputs come
 * from bytes(), which gives counting byte runs, and random(), which reads a Random from 32 such
 * bytes. pair() keys a writer and a reader from one master secret, so a record sealed by one opens
 * with the other. The remaining tests cover oversize records, read timeouts that rewind to the
 * record start, session-cache sweeping, handshake messages refused when their check fails, and
 * wrong-length RSA premaster secrets being replaced.
 */
package com.ixvetro.SSL;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvetro.cert.X500Name;
import com.ixvetro.cert.X509;
import com.ixvetro.crypto.PublicKey;
import com.ixvetro.crypto.RandomBitsSource;
import com.ixvetro.crypto.SymmetricKey;
import com.ixvetro.utils.CryptoUtils;
import com.ixvetro.utils.UnsyncByteArrayInputStream;
import com.ixvetro.utils.Utils;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * The rules of the SSL state: TLS 1.0 PRF, SSL 3.0 key derivation and record protection.
 */
public class SSLStateTest {

    /**
     * Returns n bytes counting up from `from`; the byte cast wraps modulo 256, so bytes(0xfe, 3)
     * gives fe ff 00.
     */
    private static byte[] bytes(int from, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte)(from + i);
        return b;
    }

    /**
     * Returns a new array holding a followed by b; neither input is changed.
     */
    private static byte[] cat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * Builds a Random by reading it from a stream of the 32 bytes counting up from `from`, so
     * equal arguments give equal inputs and pair() can rebuild the same two randoms for both
     * sides.
     */
    private static Random random(int from) throws Exception {
        return new Random(new UnsyncByteArrayInputStream(bytes(from, 32)));
    }

    /** Known answers from `openssl kdf ... TLS1-PRF` (an even and an odd secret length). */
    @Test
    public void tls1PRFKnownAnswers() throws Exception {
        // The 64-byte seed and 48-byte secret and output match the shape of a master-secret
        // computation, where the seed is two 32-byte randoms.
        byte[] seed = bytes(0xa0, 64);
        // Output is compared in lowercase hex so the case that toHexString uses does not matter.
        byte[] out = MACHashV31.PRF(new SymmetricKey(bytes(0, 48)), "master secret".getBytes(),
                                    seed, 48, SSLCrypto.getInstance());
        assertEquals("9cc6f95639a139474bfc01b1baf10246d104ec90ca3baba31dcec86ff3850eb1"
                     + "ce794a3dd21e30727202f36a5a3f2b31", Utils.toHexString(out).toLowerCase());
        // A 5-byte secret is odd, so the TLS 1.0 halves for P_MD5 and P_SHA1 are 3 bytes each and
        // share the middle byte; 20 bytes is not a multiple of 16, so the P_MD5 stream is cut
        // short.
        out = MACHashV31.PRF(new SymmetricKey(bytes(1, 5)), "test label".getBytes(),
                             new byte[] {10, 11, 12}, 20, SSLCrypto.getInstance());
        assertEquals("c58472fa386298e33dfb47625cc55c5b9fd8a4a7", Utils.toHexString(out).toLowerCase());
    }

    /** MD5(secret + SHA('A'.. + secret + seed)) + ... as SSL 3.0 specifies, with the JDK. */
    private static byte[] ssl3Expand(byte[] secret, byte[] seed, int n) throws Exception {
        // Grows by one 16-byte MD5 block per round until at least n bytes exist, then the first n
        // are kept.
        byte[] out = new byte[0];
        for (int i = 0; out.length < n; i++) {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            // Round i hashes i+1 copies of the letter 'A'+i: "A", then "BB", then "CCC"; for n =
            // 48 that is three rounds.
            for (int j = 0; j <= i; j++)
                sha.update((byte)('A' + i));
            sha.update(secret);
            sha.update(seed);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(secret);
            // digest(input) adds the SHA-1 result after the secret already in the MD5, so each
            // block is MD5(secret + SHA-1(letters + secret + seed)).
            out = cat(out, md5.digest(sha.digest()));
        }
        // For n = 104 seven rounds give 112 bytes and the last 8 are dropped; for n = 42 three
        // rounds give 48.
        byte[] r = new byte[n];
        System.arraycopy(out, 0, r, 0, n);
        return r;
    }

    @Test
    public void ssl3MasterSecretAndKeyBlock() throws Exception {
        SSLCrypto crypto = SSLCrypto.getInstance();
        SessionState ss = new SessionState(new SSLParams(), crypto);
        Random cr = random(0x10), sr = random(0x40);
        byte[] pms = bytes(3, 48);
        SecretsV3 secrets = new SecretsV3(crypto, ss);
        // The premaster secret must be set before computeMasterSecret, which reads it.
        secrets.setPreMasterSecret(pms);
        SymmetricKey ms = secrets.computeMasterSecret(cr, sr);
        // The encoded randoms are the bytes fed to the expansion; the master secret seed is client
        // random then server random.
        byte[] crb = Utils.toBytes(cr), srb = Utils.toBytes(sr);
        assertArrayEquals(ssl3Expand(pms, cat(crb, srb), 48), ms.getBytes());

        // 3DES-EDE-CBC-SHA: MAC 20, key 24, IV 8 per side; a server passes its own random first
        CipherSpec cs = new CipherSpec(CipherSpec.SSL_RSA_WITH_3DES_EDE_CBC_SHA,
                                       ProtocolVersion.SSL3, crypto);
        // false marks the server side, and a server passes its own random first; the key block
        // seed is still server random followed by client random.
        secrets.computeSecrets(ms, cs, false, sr, cr);
        ConnectionState server = new ConnectionState();
        server.setSecrets(secrets);
        // 104 = 2 × (20 MAC + 24 key + 8 IV), laid out as client MAC, server MAC, client key,
        // server key, client IV, server IV.
        byte[] block = ssl3Expand(ms.getBytes(), cat(srb, crb), 104);
        // On the server, read values are the client's write values, so read takes the first slice
        // of each pair and write the second.
        assertArrayEquals(slice(block, 0, 20), server.getReadMACSecret());
        assertArrayEquals(slice(block, 20, 20), server.getWriteMACSecret());
        assertArrayEquals(slice(block, 40, 24), server.getReadKey());
        assertArrayEquals(slice(block, 64, 24), server.getWriteKey());
        assertArrayEquals(slice(block, 88, 8), server.getReadIV());
        assertArrayEquals(slice(block, 96, 8), server.getWriteIV());

        // export RC4-40: final client key = MD5(client_write_key + client random + server random)
        cs = new CipherSpec(CipherSpec.SSL_RSA_EXPORT_WITH_RC4_40_MD5, ProtocolVersion.SSL3, crypto);
        // true marks the client side, which passes its own random first.
        secrets.computeSecrets(ms, cs, true, cr, sr);
        // 42 = 2 × 16 MD5 MAC secrets + 2 × 5 export key bytes, so the 5-byte client write key
        // starts at offset 32.
        block = ssl3Expand(ms.getBytes(), cat(srb, crb), 42);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(slice(block, 32, 5));
        md5.update(crb);
        // The final export key is the 16-byte MD5 result, not the 5 raw key-block bytes.
        assertArrayEquals(md5.digest(srb), secrets.getWriteKey());
    }

    /**
     * Copies n bytes starting at off into a new array.
     */
    private static byte[] slice(byte[] b, int off, int n) {
        byte[] r = new byte[n];
        System.arraycopy(b, off, r, 0, n);
        return r;
    }

    /** Keys a writer (client side) and a reader (server side) for one suite. */
    private static SSLCipher[] pair(short suite, ProtocolVersion v, ConnectionState[] states)
        throws Exception {
        // Secrets.getSecret picks the Secrets type for the version, so the same helper serves SSL
        // 3.0 and TLS 1.0.
        SSLCrypto crypto = SSLCrypto.getInstance();
        Secrets secrets = Secrets.getSecret(v, crypto, new SessionState(new SSLParams(), crypto));
        SymmetricKey ms = new SymmetricKey(bytes(7, 48));
        // Each direction gets its own CipherSpec, and so its own cipher objects, as two peers
        // would have.
        CipherSpec w = new CipherSpec(suite, v, crypto), r = new CipherSpec(suite, v, crypto);
        states[0] = new ConnectionState();
        states[1] = new ConnectionState();
        // The client side passes random(1) first and the server side passes random(2) first, so
        // both sides see the same client and server randoms and the writer's write keys equal the
        // reader's read keys.
        secrets.computeSecrets(ms, w, true, random(1), random(2));
        // Each state takes its secrets right after its own computeSecrets call, because the one
        // Secrets object is recomputed for the other side next.
        states[0].setSecrets(secrets);
        secrets.computeSecrets(ms, r, false, random(2), random(1));
        states[1].setSecrets(secrets);
        // The writer is keyed from the client state's write material and the reader from the
        // server state's read material.
        w.getWriteCipher().setWriteKeyMaterials(states[0]);
        r.getReadCipher().setReadKeyMaterials(states[1]);
        return new SSLCipher[] {w.getWriteCipher(), r.getReadCipher()};
    }

    /** A TLS 1.0 AES record, checked with the JDK: AES-CBC of data + HMAC-SHA1 + padding. */
    @Test
    public void tls1BlockCipherRecord() throws Exception {
        ConnectionState[] st = new ConnectionState[2];
        SSLCipher[] c = pair(SSLParams.TLS_RSA_WITH_AES_128_CBC_SHA, ProtocolVersion.TLS1, st);
        byte[] data = "application data".getBytes();
        // The arguments are sequence number, content type 23 (application data) and length; record
        // 0 is sealed only to move the CBC chain forward.
        byte[] rec0 = c[0].digestAndEncrypt(data, 0, 23, data.length);
        byte[] rec = c[0].digestAndEncrypt(data, 1, 23, data.length);
        // 16 data bytes + 20 HMAC-SHA1 = 36, padded to the next multiple of 16, 48, with 12 bytes
        // of padding including the length byte.
        assertEquals(48, rec.length);                       // 16 + 20 + 12 padding bytes

        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        // The JDK decrypts with the writer's own key and IV, so what is checked is the record
        // format and not just agreement with the library's reader.
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(st[0].getWriteKey(), "AES"),
                 new IvParameterSpec(st[0].getWriteIV()));
        // TLS 1.0 uses the last ciphertext block of the previous record as the next IV, so record
        // 0 must pass through the same cipher before record 1 decrypts.
        aes.update(rec0);                                   // the CBC chain carries over
        byte[] plain = aes.doFinal(rec);
        assertArrayEquals(data, slice(plain, 0, 16));
        Mac hmac = Mac.getInstance("HmacSHA1");
        hmac.init(new SecretKeySpec(st[0].getWriteMACSecret(), "HmacSHA1"));
        // The MAC input header is the 8-byte sequence number 1, type 23, version 3.1, and the
        // 2-byte length 16.
        hmac.update(new byte[] {0, 0, 0, 0, 0, 0, 0, 1, 23, 3, 1, 0, 16});
        assertArrayEquals(hmac.doFinal(data), slice(plain, 16, 20));
        // Every TLS padding byte holds the padding length: 12 bytes each hold 11, from the first
        // at 36 to the length byte at 47.
        assertEquals(11, plain[47]);
        assertEquals(11, plain[36]);
    }

    /**
     * Records go through and back (SSL 3.0 padding is the least, below the block size); a record
     * whose MAC was changed is refused.
     */
    @Test
    public void recordRoundTripAndChangedMAC() throws Exception {
        // One stream suite (RC4 with MD5) and one block suite (3DES with SHA-1) cover both record
        // layouts.
        short[] suites = {SSLParams.SSL_RSA_WITH_RC4_128_MD5, SSLParams.SSL_RSA_WITH_3DES_EDE_CBC_SHA};
        for (int i = 0; i < suites.length; i++) {
            ConnectionState[] st = new ConnectionState[2];
            SSLCipher[] c = pair(suites[i], ProtocolVersion.SSL3, st);
            byte[] data = "hello, record data!".getBytes();
            byte[] rec = c[0].digestAndEncrypt(data, 0, 23, data.length);
            // RC4: 19 + 16 MD5 = 35 with no padding; 3DES: 19 + 20 SHA-1 + 1 length byte = 40,
            // already a multiple of 8.
            assertEquals(i == 0 ? 35 : 40, rec.length); // 3DES: 19 + 20 + padding_length 0 (below 8)
            assertArrayEquals(data, c[1].digestAndDecrypt(rec, 0, 23));
            // verifyMAC reports the check made by the preceding digestAndDecrypt, so it must be
            // called after it.
            assertTrue(c[1].verifyMAC());
            rec = c[0].digestAndEncrypt(data, 1, 23, data.length);
            // Byte 21 lies inside the RC4 MD5 (bytes 19 to 34); in 3DES it garbles plaintext block
            // 16 to 23 and flips byte 29, both inside the MAC, while the last block and its
            // padding stay intact.
            rec[data.length + 2] ^= 1;           // a byte of the MAC (RC4) or a block before it
            // The reader uses sequence number 1 to match the writer, so only the changed byte can
            // make the check fail.
            c[1].digestAndDecrypt(rec, 1, 23);
            assertFalse(c[1].verifyMAC());
        }
    }

    /** A record announcing more than 2^14 + 2048 bytes (here 0x8000) is a record_overflow. */
    @Test
    public void oversizedRecordIsRecordOverflow() throws Exception {
        SSLCrypto crypto = SSLCrypto.getInstance();
        // Only the 5-byte header is supplied; the length is refused before any body is read.
        RecordCipherText r = new RecordCipherText(ProtocolVersion.TLS1,
                                                  new SessionState(new SSLParams(), crypto),
                                                  new ConnectionState());
        try {
            // Type 23, version 3.1, length 0x8000 = 32768, above 16384 + 2048 = 18432.
            r.input(new java.io.BufferedInputStream(new java.io.ByteArrayInputStream
                                                    (new byte[] {23, 3, 1, (byte)0x80, 0})));
            fail();
        } catch (AlertException e) {
            assertEquals(Alert.Error.RECORD_OVERFLOW, e.getAlertTLS1().getError());
        }
    }

    /** Gives b, with one read timeout at byte n. */
    private static java.io.InputStream timingOut(final byte[] b, final int n) {
        // Reads before position n stop at n, the first read at n throws SocketTimeoutException,
        // and later reads run to the end of b.
        return new java.io.InputStream() {
            int pos;
            boolean timedOut;
            public int read() throws java.io.IOException {
                byte[] one = new byte[1];
                // Single-byte reads go through the array read, so they meet the timeout too.
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }
            public int read(byte[] buf, int off, int len) throws java.io.IOException {
                // The timeout is thrown once only, so a retry reads on past n.
                if (pos == n && !timedOut) {
                    timedOut = true;
                    throw new java.net.SocketTimeoutException();
                }
                // Before n a read may reach n but not cross it; after that it may reach the end of
                // b.
                len = Math.min(len, (pos < n ? n : b.length) - pos);
                if (len <= 0)
                    return -1;
                System.arraycopy(b, pos, buf, off, len);
                pos += len;
                return len;
            }
        };
    }

    /**
     * A read timeout inside a record longer than the stream's buffer, or inside an SSL 2 server
     * hello, is thrown as a timeout with the stream back at the record start, and the record is
     * then read whole.
     */
    @Test
    public void readTimeoutRewindsToTheRecordStart() throws Exception {
        // 0x2710 = 10000, the body length announced in the TLS 1.0 application-data header.
        byte[] rec = new byte[5 + 10000];
        System.arraycopy(new byte[] {23, 3, 1, 0x27, 0x10}, 0, rec, 0, 5);
        // The timeout at 9000 lies past the 8192-byte default buffer of BufferedInputStream.
        java.io.BufferedInputStream in = new java.io.BufferedInputStream(timingOut(rec, 9000));
        RecordCipherText r = new RecordCipherText(ProtocolVersion.TLS1,
                                                  new SessionState(new SSLParams(), SSLCrypto.getInstance()),
                                                  new ConnectionState());
        try {
            r.input(in);
            fail();
        } catch (java.net.SocketTimeoutException e) {
            // expected
        }
        // The retry gets the whole record, and the end-of-stream check shows all 10005 bytes were
        // used exactly once.
        r.input(in);
        assertEquals(-1, in.read());

        in = new java.io.BufferedInputStream(timingOut(cat(new byte[] {(byte)0x80, 100}, bytes(0, 100)), 50));
        try {
            r.readServerHelloV2(in);
            fail();
        } catch (java.net.SocketTimeoutException e) {
            // Reading 0x80 again shows the stream was put back to the first header byte.
            assertEquals(0x80, in.read());
        }
    }

    /**
     * The cache sweep drops expired client sessions though the cache has no server table,
     * and keeps a newer session added for the same host:port.
     */
    @Test
    public void sessionCacheSweep() throws Exception {
        HashtableSessionCache cache = new HashtableSessionCache();
        // Sessions added under expiration 1 are past it after the 1100 ms sleep below.
        cache.setExpirationTime(1);
        cache.setCheckInterval(1);
        SSLParams p = new SSLParams();
        p.setClientSessionCache(cache);
        // Sessions go in through the client view of the cache the parameters were given.
        ClientSessionCache c = p.getClientSessionCache();
        c.addSession("a", 443, new SessionParams(null, ProtocolVersion.TLS1, null, null, (short)0, null));
        c.addSession("b", 443, new SessionParams(null, ProtocolVersion.TLS1, null, null, (short)0, null));
        // The newer session for "a" is added under a 60 expiration, so the sweep must keep it.
        cache.setExpirationTime(60);
        SessionParams newer = new SessionParams(null, ProtocolVersion.TLS1, null, null, (short)0, null);
        // This replaces the older session for the same host and port.
        c.addSession("a", 443, newer);
        Thread.sleep(1100);
        // Identity, not equality, shows the newer object itself survived.
        assertTrue(newer == c.getSession("a", 443));
        // "b" expired and was dropped; only "a" with its newer session is left.
        assertEquals(1, cache.getClientCache().size());

        // a cache writes to an object stream and sweeps when read back; an SSL 2 session clones
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // A fresh cache is written and read back; checkNow on the copy must complete without
        // throwing.
        new java.io.ObjectOutputStream(out).writeObject(new HashtableSessionCache());
        ((HashtableSessionCache) new java.io.ObjectInputStream(new ByteArrayInputStream(out.toByteArray()))
            .readObject()).checkNow();
        // The SSL 2 form takes an int cipher code and one more argument; clone must complete
        // without throwing.
        new SessionParams(null, ProtocolVersion.SSL2, null, null, 0x010080, null, null).clone();
    }

    /**
     * Passes only when the call throws AlertException; a normal return fails, and any other
     * exception leaves the test.
     */
    private static void refused(Callable<?> c) throws Exception {
        try {
            c.call();
            fail();
        } catch (AlertException expected) {
        }
    }

    /**
     * The peer's handshake messages that fail their check are refused: a Finished with a changed
     * byte, a CertificateVerify signed over other handshake messages, a DHE ServerKeyExchange
     * with a changed signature (and a DSS one is checked with DSA and SHA-1).
     */
    @Test
    public void handshakeMessagesFailingTheirCheckAreRefused() throws Exception {
        SSLCrypto crypto = SSLCrypto.getInstance();
        SessionState state = new SessionState(new SSLParams(), crypto);
        SymmetricKey ms = new SymmetricKey(bytes(7, 48));
        // msgs are the handshake bytes the messages are computed over; other differs, for the
        // CertificateVerify check.
        byte[] msgs = bytes(1, 100), other = bytes(2, 100);
        // Each Finished is encoded, then parsed back with the same inputs, which must succeed
        // before the changed copies are tried.
        byte[] v3 = Utils.toBytes(new FinishedV3(true, msgs, ms, crypto));
        byte[] v31 = Utils.toBytes(new FinishedV31(true, msgs, ms, crypto));
        new FinishedV3(true, msgs, ms, crypto, new ByteArrayInputStream(v3));
        new FinishedV31(true, msgs, ms, crypto, new ByteArrayInputStream(v31));
        // One byte of each encoding is flipped, so the parsed value no longer matches what is
        // computed from msgs and ms.
        v3[30] ^= 1;
        v31[11] ^= 1;
        refused(() -> new FinishedV3(true, msgs, ms, crypto, new ByteArrayInputStream(v3)));
        refused(() -> new FinishedV31(true, msgs, ms, crypto, new ByteArrayInputStream(v31)));

        RandomBitsSource rbs = RandomBitsSource.getDefault();
        PublicKey pub = SSLFixture.CLIENT.getPublicKey();
        // Signed with the client's private key over msgs and ms.
        byte[] cv = Utils.toBytes(new CertificateVerify(msgs, ms, SSLFixture.CLIENT.getPrivateKey(),
                                                        rbs, crypto, state));
        byte[] cv31 = Utils.toBytes(new CertificateVerifyV31(msgs, ms, SSLFixture.CLIENT.getPrivateKey(),
                                                             rbs, crypto, state));
        // Checking with the matching public key and the same messages must pass.
        new CertificateVerify(msgs, ms, pub, crypto, new ByteArrayInputStream(cv), state);
        new CertificateVerifyV31(msgs, ms, pub, crypto, new ByteArrayInputStream(cv31), state);
        // The same signature checked against other messages must be refused.
        refused(() -> new CertificateVerify(other, ms, pub, crypto, new ByteArrayInputStream(cv), state));
        refused(() -> new CertificateVerifyV31(other, ms, pub, crypto, new ByteArrayInputStream(cv31),
                                               state));

        CipherSpec dhe = new CipherSpec(CipherSpec.SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA,
                                        ProtocolVersion.SSL3, crypto);
        SSLParams p = new SSLParams();
        Random cr = random(1), sr = random(2);
        // The server signs its DH parameters with the key in SSLFixture.SERVER.
        byte[] ske = Utils.toBytes(new ServerKeyExchange(rbs, p.getDHModulus(), p.getDHGenerator(), dhe,
                                                         SSLFixture.SERVER, sr, cr, crypto));
        new ServerKeyExchange(dhe, cr, sr, SSLFixture.SERVER, crypto, new ByteArrayInputStream(ske));
        // The last byte is part of the signature, so the parsed message fails its check.
        ske[ske.length - 1] ^= 1;
        refused(() -> new ServerKeyExchange(dhe, cr, sr, SSLFixture.SERVER, crypto,
                                            new ByteArrayInputStream(ske)));

        // a DSS signature is DSA with SHA-1, whatever the certificate's issuer signed it with
        java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("DSA");
        g.initialize(1024);
        java.security.KeyPair dsa = g.generateKeyPair();
        SSLCertificate dss = new SSLCertificate();
        // The certificate holds the DSA public key but its issuer signs it with the fixture
        // server's RSA key.
        dss.addCertificate(new X509(new X500Name("CN=dss"), CryptoUtils.inputSPKI(dsa.getPublic().getEncoded()),
                                    new X500Name("CN=localhost, O=Example"), SSLFixture.SERVER.getPrivateKey(),
                                    java.math.BigInteger.ONE, 30));
        dss.setPrivateKey(CryptoUtils.inputPrivateKey(new UnsyncByteArrayInputStream(dsa.getPrivate().getEncoded())));
        CipherSpec dheDss = new CipherSpec(CipherSpec.SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA, ProtocolVersion.SSL3, crypto);
        byte[] dssSke = Utils.toBytes(new ServerKeyExchange(rbs, p.getDHModulus(), p.getDHGenerator(), dheDss,
                                                            dss, sr, cr, crypto));
        // Parsing must check the DSS signature with the certificate's DSA key.
        new ServerKeyExchange(dheDss, cr, sr, dss, crypto, new ByteArrayInputStream(dssSke));
    }

    /**
     * A server's RSA ClientKeyExchange whose secret decrypts to other than 48 bytes gets a random
     * 48-byte secret, as for a wrong version, in SSL 3.0 (no length prefix) and TLS 1.0.
     */
    @Test
    public void rsaPreMasterSecretOfWrongLengthIsReplaced() throws Exception {
        SSLCrypto crypto = SSLCrypto.getInstance();
        CipherSpec rsa = new CipherSpec(CipherSpec.SSL_RSA_WITH_3DES_EDE_CBC_SHA, ProtocolVersion.SSL3, crypto);
        // The server's public key encrypts each secret as a client would.
        com.ixvetro.crypto.Cipher enc = com.ixvetro.crypto.Cipher.getInstance(SSLFixture.SERVER.getPublicKey());
        // A 1-byte secret and a 47-byte secret that starts 3, 0; neither has the 48 bytes
        // required.
        byte[][] secrets = { { 3 }, cat(new byte[] { 3, 0 }, bytes(0, 45)) };
        for (int i = 0; i < secrets.length; i++) {
            byte[] e = enc.encrypt(secrets[i]);
            ClientKeyExchange v3 = ClientKeyExchange.getClientKeyExchange(ProtocolVersion.SSL3);
            // The SSL 3.0 body is the bare encrypted block, with its length passed alongside.
            v3.initialize(rsa, ProtocolVersion.SSL3, SSLFixture.SERVER.getPrivateKey(), e.length,
                          RandomBitsSource.getDefault(), crypto, false, new ByteArrayInputStream(e));
            // The wrong-length secret was replaced by a 48-byte one.
            assertEquals(48, v3.rsaPreMasterSecret().length);
            ClientKeyExchange v31 = ClientKeyExchange.getClientKeyExchange(ProtocolVersion.TLS1);
            // The TLS 1.0 body has a 2-byte length prefix; its high byte is fixed at 0, so it
            // holds only for blocks under 256 bytes.
            byte[] body = cat(new byte[] { 0, (byte) e.length }, e);
            v31.initialize(rsa, ProtocolVersion.SSL3, SSLFixture.SERVER.getPrivateKey(), body.length,
                           RandomBitsSource.getDefault(), crypto, false, new ByteArrayInputStream(body));
            assertEquals(48, v31.rsaPreMasterSecret().length);
        }
    }
}
