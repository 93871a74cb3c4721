/*
 * Maps a numeric cipher suite code to the settings of one connection state: the key-exchange kind,
 * the server certificate kind, two key sizes, and a pair of SSLCipher objects, one for writing and
 * one for reading. A constructor stores the SSLCrypto helper and then runs one switch that fills
 * every field for a known code, or throws an AlertException carrying a fatal TLS1 internal_error
 * alert and a fatal SSL3 handshake_failure alert. Afterwards the fields are read through getters,
 * either cipher can be replaced through a setter, and erase resets the suite to the null code and
 * asks both ciphers to erase themselves. The static matches method groups the same suite codes by
 * certificate kind to decide whether a given SSLCertificate can serve a suite, without needing an
 * instance.
 */
package com.ixvetro.SSL;

import com.ixvetro.crypto.AlgID;
import com.ixvetro.crypto.AlgorithmIdentifierException;

/**
 * Holds the suite code table and one instance's chosen parameters. Every code is kept as a short,
 * so the Blowfish codes from 0xff01 upward are stored as negative numbers; for example
 * (short)0xff01 is -255. Any int passed in is cast the same way before it is compared, so the int
 * 65281 and the constant still match.
 */
public final class CipherSpec {
    //
    //cipher suite table
    //
    public static final short SSL_NULL_WITH_NULL_NULL = (short)(0),             
          SSL_RSA_WITH_NULL_MD5 = (short)(1),
          SSL_RSA_WITH_NULL_SHA = (short)(2), 
          SSL_RSA_EXPORT_WITH_RC4_40_MD5 = (short)(3),
          SSL_RSA_WITH_RC4_128_MD5 = (short)(4),
          SSL_RSA_WITH_RC4_128_SHA = (short)(5),
          SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5 = (short)(6),
          SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA = (short)(8),
          SSL_RSA_WITH_DES_CBC_SHA = (short)(9),
          SSL_RSA_WITH_3DES_EDE_CBC_SHA = (short)(10),
		
          SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA = (short)(17),
          SSL_DHE_DSS_WITH_DES_CBC_SHA = (short)(18),
          SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA = (short)(19),
          SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA = (short)(20),
          SSL_DHE_RSA_WITH_DES_CBC_SHA = (short)(21),
          SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA = (short)(22),
		
          SSL_DH_anon_EXPORT_WITH_RC4_40_MD5 = (short)(23),
          SSL_DH_anon_WITH_RC4_128_MD5 = (short)(24),
          SSL_DH_anon_EXPORT_WITH_DES_40_CBC_SHA = (short)(25),
          SSL_DH_anon_WITH_DES_CBC_SHA = (short)(26),
          SSL_DH_anon_WITH_3DES_EDE_CBC_SHA = (short)(27),

          // TLS/AES suites
          TLS_RSA_WITH_AES_128_CBC_SHA = (short)(0x2f),
          TLS_DHE_DSS_WITH_AES_128_CBC_SHA = (short)(0x32),
          TLS_DHE_RSA_WITH_AES_128_CBC_SHA = (short)(0x33),
          TLS_DH_anon_WITH_AES_128_CBC_SHA = (short)(0x34),
          TLS_RSA_WITH_AES_256_CBC_SHA = (short)(0x35),
          TLS_DHE_DSS_WITH_AES_256_CBC_SHA = (short)(0x38),
          TLS_DHE_RSA_WITH_AES_256_CBC_SHA = (short)(0x39),
          TLS_DH_anon_WITH_AES_256_CBC_SHA = (short)(0x3a),

          // export 1024 suites
          TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA = (short)(0x62),
          TLS_RSA_EXPORT1024_WITH_RC4_56_SHA = (short)(0x64),

          TLS_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA = (short)(0x63),
          TLS_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA = (short)(0x65),
          TLS_DHE_DSS_WITH_RC4_128_SHA = (short)(0x66),
		
          //
          // Blowfish suites
          //
          SSL_RSA_WITH_BLOWFISH_CBC_MD5               = (short)(0xff01),
          SSL_RSA_WITH_BLOWFISH_CBC_SHA               = (short)(0xff02),
          SSL_DHE_DSS_WITH_BLOWFISH_CBC_MD5           = (short)(0xff03),
          SSL_DHE_DSS_WITH_BLOWFISH_CBC_SHA           = (short)(0xff04),
          SSL_DHE_RSA_WITH_BLOWFISH_CBC_MD5           = (short)(0xff05),
          SSL_DHE_RSA_WITH_BLOWFISH_CBC_SHA           = (short)(0xff06),
          SSL_DH_anon_WITH_BLOWFISH_CBC_MD5           = (short)(0xff07),
          SSL_DH_anon_WITH_BLOWFISH_CBC_SHA           = (short)(0xff08);
		
    /**
     * Shared scale for keyExchange and serverCertType. Within this class DSA is only ever assigned
     * to serverCertType, and keyExchange only ever takes NULL, RSA or DH.
     */
    public final static int
        ANON = 0,
        RSA = 1,
        DH = 2,
        DSA = 3;

    /**
     * Used only as the keyExchange value of the null suite. It has the same value 0 as ANON, so
     * the two cannot be told apart by number.
     */
    public final static int
        NULL = 0;

    /**
     * Narrowed to a short in initialize, so it compares directly against the short constants
     * above.
     */
    private short cipherSuite;
    /**
     * Helper handed unchanged to every SSLCipher.getInstance call in initialize. It must be
     * assigned before initialize runs.
     */
    private SSLCrypto sslCrypto;

    /**
     * Built by initialize from the suite, or replaced later through setWriteCipher. erase calls
     * erase on it when it is not null.
     */
    private SSLCipher writeCipher;
    /**
     * Made by its own getInstance call with the same arguments as writeCipher, so each direction
     * gets its own object from the factory.
     */
    private SSLCipher readCipher;

    /**
     * Set to NULL for the null suite, RSA for suites named RSA, and DH for all DHE and DH_anon
     * suites.
     */
    private int keyExchange;	//based on cipherSuite
    /**
     * ANON for the null suite and the DH_anon suites, RSA for the RSA and DHE_RSA suites, and DSA
     * for the DHE_DSS suites. This is the same grouping that matches uses.
     */
    private int serverCertType;

    /**
     * Key size in bytes before any export expansion: 0 for the null-cipher suites, 5 for 40-bit
     * export, 7 for the 56-bit RC4 export suites, 8 for DES, 16 for RC4-128, AES-128 and Blowfish,
     * 24 for 3DES and 32 for AES-256.
     */
    private int keyMaterial;

    // expanded key size for exportable ciphers; same as keyMaterial for non-export ciphers
    private int expKeyMaterial; 


    /**
     * Starts a connection state with no encryption. It uses the null suite under protocol version
     * 3.0.
     */
    public CipherSpec(SSLCrypto s) throws java.io.IOException {
        this(SSL_NULL_WITH_NULL_NULL, new ProtocolVersion(3, 0), s);
    }

    /**
     * The order of these two steps matters. sslCrypto is assigned first because initialize passes
     * it to both getInstance calls. Any AlertException from initialize reaches the caller as an
     * IOException subtype, as this throws clause requires.
     */
    public CipherSpec(int cipherSuite, ProtocolVersion protocol, SSLCrypto s) throws java.io.IOException {
        sslCrypto = s;
        initialize(cipherSuite, protocol);
    }

    /**
     * Each case fills all six fields, so nothing is left over from an earlier value. A code with
     * no case falls to the default branch and throws. In the getInstance calls, the fourth
     * argument is 0 for RC4 and the null cipher, 8 for the 8-byte-block ciphers (DES, 3DES, RC2,
     * Blowfish) and 16 for AES. The fifth argument is 0 for the null suite, 1 for MD5 suites and 2
     * for SHA suites.
     */
    private void initialize(int ciphersuite, ProtocolVersion protocol) throws java.io.IOException { 
        // The cast makes the switch on short constants work for any int input. For example, 0xff08
        // passed as an int becomes -248, which is exactly the value stored in
        // SSL_DH_anon_WITH_BLOWFISH_CBC_SHA.
        cipherSuite = (short) ciphersuite;
        try {
        switch(cipherSuite) {

        // The null suite has no key exchange and no key bytes, and passes a null algorithm and a
        // fifth argument of 0 to both ciphers.
        case SSL_NULL_WITH_NULL_NULL:
            keyExchange = NULL;
            serverCertType = ANON;
            keyMaterial = 0;
            expKeyMaterial = 0;
            writeCipher = SSLCipher.getInstance(null, true, 64, 0, 0, protocol, sslCrypto);
            readCipher = SSLCipher.getInstance(null, true, 64, 0, 0, protocol, sslCrypto);
            break;

        // These two suites also pass a null algorithm and 0 key bytes. They differ from the null
        // suite only in the fifth argument, 1 here and 2 in the SHA case below.
        case SSL_RSA_WITH_NULL_MD5:
            keyExchange = RSA;
            serverCertType = RSA;
            keyMaterial = 0;
            expKeyMaterial = 0;
            writeCipher = SSLCipher.getInstance(null, true, 64, 0, 1, protocol, sslCrypto);
            readCipher = SSLCipher.getInstance(null, true, 64, 0, 1, protocol, sslCrypto);
            break;

        case SSL_RSA_WITH_NULL_SHA:
            keyExchange = RSA;
            serverCertType = RSA;
            keyMaterial = 0;
            expKeyMaterial = 0;
            writeCipher = SSLCipher.getInstance(null, true, 64, 0, 2, protocol, sslCrypto);
            readCipher = SSLCipher.getInstance(null, true, 64, 0, 2, protocol, sslCrypto);
            break;

        // Export suites pass true with 64 as the second and third arguments. Their 5-byte key is
        // recorded together with a larger expanded size, here 16 for RC4.
        case SSL_RSA_EXPORT_WITH_RC4_40_MD5:
            keyExchange = RSA;
            serverCertType = RSA;
            keyMaterial = 5;
            expKeyMaterial = 16;
            writeCipher = SSLCipher.getInstance(AlgID.RC4, true, 64, 0, 1, protocol, sslCrypto);
            readCipher = SSLCipher.getInstance(AlgID.RC4, true, 64, 0, 1, protocol, sslCrypto);
            break;

        // Non-export suites pass false and 0 where export suites pass true and 64, and their
        // expKeyMaterial equals keyMaterial.
        case SSL_RSA_WITH_RC4_128_MD5:
            keyExchange = RSA;
            serverCertType = RSA;
            keyMaterial = 16;
            expKeyMaterial = 16;
            writeCipher = SSLCipher.getInstance(AlgID.RC4, false, 0, 0, 1, protocol, sslCrypto);
            readCipher = SSLCipher.getInstance(AlgID.RC4, false, 0, 0, 1, protocol, sslCrypto);
            break;

        case SSL_RSA_WITH_RC4_128_SHA:
            keyExchange = RSA;
            serverCertType = RSA;
            keyMaterial = 16;
            expKeyMaterial = 16;
            writeCipher = SSLCipher.getInstance(AlgID.RC4, false, 0, 0, 2, protocol, sslCrypto);
            readCipher = SSLCipher.getInstance(AlgID.RC4, false, 0, 0, 2, protocol, sslCrypto);
            break; 

        // RC2 export keeps 5 key bytes, expands to 16, and uses a fourth argument of 8 for its
        // 8-byte block.
        case SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5:   
            keyExchange = RSA;
            serverCertType = RSA;
            keyMaterial = 5;
            expKeyMaterial = 16;
            writeCipher = SSLCipher.getInstance(AlgID.RC2_CBC, true, 64, 8, 1, protocol, sslCrypto);
            readCipher = SSLCipher.getInstance(AlgID.RC2_CBC, true, 64, 8, 1, protocol, sslCrypto);
            break;

        // DES export expands the 5-byte key only to 8, the DES key length, rather than 16.
        case SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA:
            keyExchange = RSA;
            serverCertType = RSA;
            keyMaterial = 5;
            expKeyMaterial = 8;
            writeCipher = SSLCipher.getInstance(AlgID.desCBC, true, 64, 8, 2, protocol, sslCrypto);
            readCipher = SSLCipher.getInstance(AlgID.desCBC, true, 64, 8, 2, protocol, sslCrypto);
            break;

        case SSL_RSA_WITH_DES_CBC_SHA:
            keyExchange = RSA;
            serverCertType = RSA;
            keyMaterial = 8;
            expKeyMaterial = 8;
            writeCipher = SSLCipher.getInstance(AlgID.desCBC, false, 0, 8, 2, protocol, sslCrypto);
            readCipher = SSLCipher.getInstance(AlgID.desCBC, false, 0, 8, 2, protocol, sslCrypto);
            break;
    		
        // 3DES uses 24 key bytes with the same 8-byte block value as single DES.
        case SSL_RSA_WITH_3DES_EDE_CBC_SHA:
            keyExchange = RSA;
            serverCertType = RSA;
            keyMaterial = 24;
            expKeyMaterial = 24;
            writeCipher = SSLCipher.getInstance(AlgID.DES_EDE3_CBC, false, 0, 8, 2, protocol, sslCrypto);
            readCipher = SSLCipher.getInstance(AlgID.DES_EDE3_CBC, false, 0, 8, 2, protocol, sslCrypto);
            break;

        // The DHE_DSS suites set keyExchange to DH and serverCertType to DSA. The cipher arguments
        // are the same as in the RSA suites with the same cipher.
        case SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA:
            keyExchange = DH;
            serverCertType = DSA;
            keyMaterial = 5;
            expKeyMaterial = 8;
            writeCipher = SSLCipher.getInstance(AlgID.desCBC, true, 64, 8, 2, protocol, sslCrypto);
            readCipher = SSLCipher.getInstance(AlgID.desCBC, true, 64, 8, 2, protocol, sslCrypto);
            break;

        case SSL_DHE_DSS_WITH_DES_CBC_SHA:
            keyExchange = DH;
            serverCertType = DSA;
            keyMaterial = 8;
            expKeyMaterial = 8;
            writeCipher = SSLCipher.getInstance(AlgID.desCBC, false, 0, 8, 2, protocol, sslCrypto);
            readCipher = SSLCipher.getInstance(AlgID.desCBC, false, 0, 8, 2, protocol, sslCrypto);
            break;
    		
        case SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA:
            keyExchange = DH;
            serverCertType = DSA;
            keyMaterial = 24;
            expKeyMaterial = 24;
            writeCipher = SSLCipher.getInstance(AlgID.DES_EDE3_CBC, false, 0, 8, 2, protocol, sslCrypto);
            readCipher = SSLCipher.getInstance(AlgID.DES_EDE3_CBC, false, 0, 8, 2, protocol, sslCrypto);
            break;   

        // DHE_RSA suites pair a DH key exchange with an RSA server certificate, so the two fields
        // differ here.
        case SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA:
            keyExchange = DH;
            serverCertType = RSA;
            keyMaterial = 5;
            expKeyMaterial = 8;
            writeCipher = SSLCipher.getInstance(AlgID.desCBC, true, 64, 8, 2, protocol, sslCrypto);
            readCipher = SSLCipher.getInstance(AlgID.desCBC, true, 64, 8, 2, protocol, sslCrypto);
            break;

        case SSL_DHE_RSA_WITH_DES_CBC_SHA:
            keyExchange = DH;
            serverCertType = RSA;
            keyMaterial = 8;
            expKeyMaterial = 8;
            writeCipher = SSLCipher.getInstance(AlgID.desCBC, false, 0, 8, 2, protocol, sslCrypto);
            readCipher = SSLCipher.getInstance(AlgID.desCBC, false, 0, 8, 2, protocol, sslCrypto);
            break;

        case SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA:
            keyExchange = DH;
            serverCertType = RSA;
            keyMaterial = 24;
            expKeyMaterial = 24;
            writeCipher = SSLCipher.getInstance(AlgID.DES_EDE3_CBC, false, 0, 8, 2, protocol, sslCrypto);
            readCipher = SSLCipher.getInstance(AlgID.DES_EDE3_CBC, false, 0, 8, 2, protocol, sslCrypto);
            break;

        // The DH_anon suites record ANON as the certificate type. That is why matches accepts them
        // without any certificate.
        case SSL_DH_anon_EXPORT_WITH_RC4_40_MD5:
            keyExchange = DH;
            serverCertType = ANON;
            keyMaterial = 5;
            expKeyMaterial = 16;
            writeCipher = SSLCipher.getInstance(AlgID.RC4, true, 64, 0, 1, protocol, sslCrypto);
            readCipher = SSLCipher.getInstance(AlgID.RC4, true, 64, 0, 1, protocol, sslCrypto);
            break;


        case SSL_DH_anon_WITH_RC4_128_MD5:
            keyExchange = DH;
            serverCertType = ANON;
            keyMaterial = 16;
            expKeyMaterial = 16;
            writeCipher = SSLCipher.getInstance(AlgID.RC4, false, 0, 0, 1, protocol, sslCrypto);
            readCipher = SSLCipher.getInstance(AlgID.RC4, false, 0, 0, 1, protocol, sslCrypto);
            break;

        case SSL_DH_anon_EXPORT_WITH_DES_40_CBC_SHA:
            keyExchange = DH;
            serverCertType = ANON;
            keyMaterial = 5;
            expKeyMaterial = 8;
            writeCipher = SSLCipher.getInstance(AlgID.desCBC, true, 64, 8, 2, protocol, sslCrypto);
            readCipher = SSLCipher.getInstance(AlgID.desCBC, true, 64, 8, 2, protocol, sslCrypto);
            break;

        case SSL_DH_anon_WITH_DES_CBC_SHA:
            keyExchange = DH;
            serverCertType = ANON;
            keyMaterial = 8;
            expKeyMaterial = 8;
            writeCipher = SSLCipher.getInstance(AlgID.desCBC, false, 0, 8, 2, protocol, sslCrypto);
            readCipher = SSLCipher.getInstance(AlgID.desCBC, false, 0, 8, 2, protocol, sslCrypto);
            break;

        case SSL_DH_anon_WITH_3DES_EDE_CBC_SHA:
            keyExchange = DH;
            serverCertType = ANON;
            keyMaterial = 24;
            expKeyMaterial = 24;
            writeCipher = SSLCipher.getInstance(AlgID.DES_EDE3_CBC, false, 0, 8, 2, protocol, sslCrypto);
            readCipher = SSLCipher.getInstance(AlgID.DES_EDE3_CBC, false, 0, 8, 2, protocol, sslCrypto);
            break;


        // TLS/AES support
        case TLS_RSA_WITH_AES_128_CBC_SHA:
            // AES suites pass 16 as the fourth argument for the 16-byte AES block. Their key size
            // is 16 for AES-128 and 32 for AES-256.
            keyExchange = RSA;
            serverCertType = RSA;
            keyMaterial = 16;
            expKeyMaterial = 16;
            writeCipher = SSLCipher.getInstance(AlgID.aes128_CBC, false, 0, 16, 2, protocol, sslCrypto);
            readCipher = SSLCipher.getInstance(AlgID.aes128_CBC, false, 0, 16, 2, protocol, sslCrypto);
            break;

        case TLS_DHE_DSS_WITH_AES_128_CBC_SHA:
            keyExchange = DH;
            serverCertType = DSA;
            keyMaterial = 16;
            expKeyMaterial = 16;
            writeCipher = SSLCipher.getInstance(AlgID.aes128_CBC, false, 0, 16, 2, protocol, sslCrypto);
            readCipher = SSLCipher.getInstance(AlgID.aes128_CBC, false, 0, 16, 2, protocol, sslCrypto);
            break;

        case TLS_DHE_RSA_WITH_AES_128_CBC_SHA:
            keyExchange = DH;
            serverCertType = RSA;
            keyMaterial = 16;
            expKeyMaterial = 16;
            writeCipher = SSLCipher.getInstance(AlgID.aes128_CBC, false, 0, 16, 2, protocol, sslCrypto);
            readCipher = SSLCipher.getInstance(AlgID.aes128_CBC, false, 0, 16, 2, protocol, sslCrypto);
            break;

        case TLS_DH_anon_WITH_AES_128_CBC_SHA:
            keyExchange = DH;
            serverCertType = ANON;
            keyMaterial = 16;
            expKeyMaterial = 16;
            writeCipher = SSLCipher.getInstance(AlgID.aes128_CBC, false, 0, 16, 2, protocol, sslCrypto);
            readCipher = SSLCipher.getInstance(AlgID.aes128_CBC, false, 0, 16, 2, protocol, sslCrypto);
            break;

        // The 256-bit variants differ from the 128-bit cases only in the algorithm identifier and
        // the 32-byte key size.
        case TLS_RSA_WITH_AES_256_CBC_SHA:
            keyExchange = RSA;
            serverCertType = RSA;
            keyMaterial = 32;
            expKeyMaterial = 32;
            writeCipher = SSLCipher.getInstance(AlgID.aes256_CBC, false, 0, 16, 2, protocol, sslCrypto);
            readCipher = SSLCipher.getInstance(AlgID.aes256_CBC, false, 0, 16, 2, protocol, sslCrypto);
            break;

        case TLS_DHE_DSS_WITH_AES_256_CBC_SHA:
            keyExchange = DH;
            serverCertType = DSA;
            keyMaterial = 32;
            expKeyMaterial = 32;
            writeCipher = SSLCipher.getInstance(AlgID.aes256_CBC, false, 0, 16, 2, protocol, sslCrypto);
            readCipher = SSLCipher.getInstance(AlgID.aes256_CBC, false, 0, 16, 2, protocol, sslCrypto);
            break;

        case TLS_DHE_RSA_WITH_AES_256_CBC_SHA:
            keyExchange = DH;
            serverCertType = RSA;
            keyMaterial = 32;
            expKeyMaterial = 32;
            writeCipher = SSLCipher.getInstance(AlgID.aes256_CBC, false, 0, 16, 2, protocol, sslCrypto);
            readCipher = SSLCipher.getInstance(AlgID.aes256_CBC, false, 0, 16, 2, protocol, sslCrypto);
            break;

        case TLS_DH_anon_WITH_AES_256_CBC_SHA:
            keyExchange = DH;
            serverCertType = ANON;
            keyMaterial = 32;
            expKeyMaterial = 32;
            writeCipher = SSLCipher.getInstance(AlgID.aes256_CBC, false, 0, 16, 2, protocol, sslCrypto);
            readCipher = SSLCipher.getInstance(AlgID.aes256_CBC, false, 0, 16, 2, protocol, sslCrypto);
            break;

        // This 1024-bit export suite passes true with 128 rather than 64. It still uses the full
        // 8-byte DES key for both sizes.
        case TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA:
            keyExchange = RSA;
            serverCertType = RSA;
            keyMaterial = 8;
            expKeyMaterial = 8;
            writeCipher = SSLCipher.getInstance(AlgID.desCBC, true, 128, 8, 2, protocol, sslCrypto);
            readCipher = SSLCipher.getInstance(AlgID.desCBC, true, 128, 8, 2, protocol, sslCrypto);
            break;

        // RC4_56 keeps 7 key bytes and expands them to 8. It also passes true with 128.
        case TLS_RSA_EXPORT1024_WITH_RC4_56_SHA:
            keyExchange = RSA;
            serverCertType = RSA;
            keyMaterial = 7;
            expKeyMaterial = 8;
            writeCipher = SSLCipher.getInstance(AlgID.RC4, true, 128, 0, 2, protocol, sslCrypto);
            readCipher = SSLCipher.getInstance(AlgID.RC4, true, 128, 0, 2, protocol, sslCrypto);
            break;

        case TLS_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA:
            keyExchange = DH;
            serverCertType = DSA;
            keyMaterial = 8;
            expKeyMaterial = 8;
            writeCipher = SSLCipher.getInstance(AlgID.desCBC, true, 128, 8, 2, protocol, sslCrypto);
            readCipher = SSLCipher.getInstance(AlgID.desCBC, true, 128, 8, 2, protocol, sslCrypto);
            break;

        case TLS_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA:
            keyExchange = DH;
            serverCertType = DSA;
            keyMaterial = 7;
            expKeyMaterial = 8;
            writeCipher = SSLCipher.getInstance(AlgID.RC4, true, 128, 0, 2, protocol, sslCrypto);
            readCipher = SSLCipher.getInstance(AlgID.RC4, true, 128, 0, 2, protocol, sslCrypto);
            break;

        // This is the one non-export RC4 suite with a DH key exchange and a DSA certificate. It
        // uses 16 key bytes and the SHA value 2.
        case TLS_DHE_DSS_WITH_RC4_128_SHA:
            keyExchange = DH;
            serverCertType = DSA;
            keyMaterial = 16;
            expKeyMaterial = 16;
            writeCipher = SSLCipher.getInstance(AlgID.RC4, false, 0, 0, 2, protocol, sslCrypto);
            readCipher = SSLCipher.getInstance(AlgID.RC4, false, 0, 0, 2, protocol, sslCrypto);
            break;

	    // blowfish
        case SSL_RSA_WITH_BLOWFISH_CBC_MD5:
            // This case sets serverCertType before keyExchange, unlike the other cases. Every
            // field is still assigned, so the order has no effect. Blowfish uses a 16-byte key and
            // 8 as the fourth argument.
            serverCertType = RSA;
            keyExchange = RSA;
            keyMaterial = 16;
            expKeyMaterial = 16;
            writeCipher =  SSLCipher.getInstance(AlgID.BLOWFISH, false, 0, 8, 1, protocol, sslCrypto);
            readCipher =  SSLCipher.getInstance(AlgID.BLOWFISH, false, 0, 8, 1, protocol, sslCrypto);
            break;
        case SSL_RSA_WITH_BLOWFISH_CBC_SHA:
            serverCertType = RSA;
            keyExchange = RSA;
            keyMaterial = 16;
            expKeyMaterial = 16;
            writeCipher =  SSLCipher.getInstance(AlgID.BLOWFISH, false, 0, 8, 2, protocol, sslCrypto);
            readCipher =  SSLCipher.getInstance(AlgID.BLOWFISH, false, 0, 8, 2, protocol, sslCrypto);
            break;
        case SSL_DHE_DSS_WITH_BLOWFISH_CBC_MD5:
            keyExchange = DH;
            serverCertType = DSA;
            keyMaterial = 16;
            expKeyMaterial = 16;
            writeCipher =  SSLCipher.getInstance(AlgID.BLOWFISH, false, 0, 8, 1, protocol, sslCrypto);
            readCipher =  SSLCipher.getInstance(AlgID.BLOWFISH, false, 0, 8, 1, protocol, sslCrypto);
            break;
        case SSL_DHE_DSS_WITH_BLOWFISH_CBC_SHA:
            keyExchange = DH;
            serverCertType = DSA;
            keyMaterial = 16;
            expKeyMaterial = 16;
            writeCipher =  SSLCipher.getInstance(AlgID.BLOWFISH, false, 0, 8, 2, protocol, sslCrypto);
            readCipher =  SSLCipher.getInstance(AlgID.BLOWFISH, false, 0, 8, 2, protocol, sslCrypto);
            break;
        case SSL_DHE_RSA_WITH_BLOWFISH_CBC_MD5:
            keyExchange = DH;
            serverCertType = RSA;
            keyMaterial = 16;
            expKeyMaterial = 16;
            writeCipher =  SSLCipher.getInstance(AlgID.BLOWFISH, false, 0, 8, 1, protocol, sslCrypto);
            readCipher =  SSLCipher.getInstance(AlgID.BLOWFISH, false, 0, 8, 1, protocol, sslCrypto);
            break;
        case SSL_DHE_RSA_WITH_BLOWFISH_CBC_SHA:
            keyExchange = DH;
            serverCertType = RSA;
            keyMaterial = 16;
            expKeyMaterial = 16;
            writeCipher =  SSLCipher.getInstance(AlgID.BLOWFISH, false, 0, 8, 2, protocol, sslCrypto);
            readCipher =  SSLCipher.getInstance(AlgID.BLOWFISH, false, 0, 8, 2, protocol, sslCrypto);
            break;
        case SSL_DH_anon_WITH_BLOWFISH_CBC_MD5:
            keyExchange = DH;
            serverCertType = ANON;
            keyMaterial = 16;
            expKeyMaterial = 16;
            writeCipher =  SSLCipher.getInstance(AlgID.BLOWFISH, false, 0, 8, 1, protocol, sslCrypto);
            readCipher =  SSLCipher.getInstance(AlgID.BLOWFISH, false, 0, 8, 1, protocol, sslCrypto);
            break;
        case SSL_DH_anon_WITH_BLOWFISH_CBC_SHA:
            keyExchange = DH;
            serverCertType = ANON;
            keyMaterial = 16;
            expKeyMaterial = 16;
            writeCipher =  SSLCipher.getInstance(AlgID.BLOWFISH, false, 0, 8, 2, protocol, sslCrypto);
            readCipher =  SSLCipher.getInstance(AlgID.BLOWFISH, false, 0, 8, 2, protocol, sslCrypto);
            break;
        // An unknown code carries two alerts, one labelled TLS1 and one labelled SSL3. This lets
        // whichever layer handles the exception pick the alert that fits the negotiated protocol.
        default:
            AlertException ae = new AlertException("Ciphersuite unknown",
                                "TLS1",
                                new Alert(Alert.Level.FATAL,
                                Alert.Error.INTERNAL_ERROR));
            ae.addAlert("SSL3", new Alert(Alert.Level.FATAL,
                                Alert.Error.HANDSHAKE_FAILURE));
            throw ae;
        }
        } catch (AlgorithmIdentifierException e) {
            // An AlgorithmIdentifierException raised while building either cipher is turned into
            // the same pair of alerts as an unknown suite, with the original exception text as the
            // message. If the read cipher fails, the fields assigned before it in that case keep
            // their new values.
            AlertException ae = new AlertException(e.toString(), "TLS1", 
                        new Alert(Alert.Level.FATAL, Alert.Error.INTERNAL_ERROR));
            ae.addAlert("SSL3", new Alert(Alert.Level.FATAL, Alert.Error.HANDSHAKE_FAILURE));
            throw ae;
        }
    }

    /**
     * Returns whatever was last stored, either by initialize or by setWriteCipher.
     */
    public final SSLCipher getWriteCipher() {
        return writeCipher;
    }

    public final SSLCipher getReadCipher() {
        return readCipher;
    }

    /**
     * Replaces the write cipher without erasing the old one. erase acts only on the cipher stored
     * at the time it runs.
     */
    public final void setWriteCipher(SSLCipher c) {
        writeCipher = c;
    }

    /**
     * Same rule as setWriteCipher, for the read direction.
     */
    public final void setReadCipher(SSLCipher c) {
        readCipher = c;
    }

    /**
     * Returns the stored short, so the Blowfish codes come back negative. For example, 0xff01 is
     * returned as -255.
     */
    public final short getCipherSuite() {
        return cipherSuite;
    }

    // return key exchange value.
    public final int getKeyExchange() {
        return keyExchange;
    }

    public final int getServerCertType() {
        return serverCertType;
    }

    /**
     * Key size before export expansion. For example, it returns 5 for
     * SSL_RSA_EXPORT_WITH_RC4_40_MD5.
     */
    public final int getKeyMaterial() {
        return keyMaterial;
    }


    /**
     * Expanded size. For example, it returns 16 for the same RC4_40 suite and 8 for the DES40
     * suites.
     */
    public final int getExpKeyMaterial() {
        return expKeyMaterial;
    }


    //need to verify that the certificate matches the ciphersuite
    public static boolean matches(int cs_int, SSLCertificate c) {
        // Narrows the input the same way initialize does, so ints above 0x7fff compare equal to
        // the negative Blowfish constants.
        short cs = (short) cs_int;
        // Stays -1 when the code is in none of the three lists. In that case every clause of the
        // result expression fails and the method returns false.
        int certType = -1;
        boolean result =false;
        if (cs == SSL_NULL_WITH_NULL_NULL ||
            cs == SSL_DH_anon_EXPORT_WITH_RC4_40_MD5 ||
            cs == SSL_DH_anon_WITH_RC4_128_MD5 ||
            cs == SSL_DH_anon_EXPORT_WITH_DES_40_CBC_SHA ||
            cs == SSL_DH_anon_WITH_DES_CBC_SHA ||
            cs == SSL_DH_anon_WITH_3DES_EDE_CBC_SHA ||
            cs == TLS_DH_anon_WITH_AES_128_CBC_SHA ||
            cs == TLS_DH_anon_WITH_AES_256_CBC_SHA ||
            cs == SSL_DH_anon_WITH_BLOWFISH_CBC_MD5 ||
            cs == SSL_DH_anon_WITH_BLOWFISH_CBC_SHA)
            certType = ANON;
        else if (cs == SSL_RSA_WITH_NULL_MD5 ||
            cs == SSL_RSA_WITH_NULL_SHA ||
            cs == SSL_RSA_EXPORT_WITH_RC4_40_MD5 ||
            cs == SSL_RSA_WITH_RC4_128_MD5 ||
            cs == SSL_RSA_WITH_RC4_128_SHA ||
            cs == SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5 ||
            cs == SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA ||
            cs == SSL_RSA_WITH_DES_CBC_SHA ||
            cs == SSL_RSA_WITH_3DES_EDE_CBC_SHA ||
            cs == SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA ||
            cs == SSL_DHE_RSA_WITH_DES_CBC_SHA ||
            cs == SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA ||
            cs == TLS_RSA_WITH_AES_128_CBC_SHA ||
            cs == TLS_DHE_RSA_WITH_AES_128_CBC_SHA ||
            cs == TLS_RSA_WITH_AES_256_CBC_SHA ||
            cs == TLS_DHE_RSA_WITH_AES_256_CBC_SHA ||
            cs == TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA ||
            cs == TLS_RSA_EXPORT1024_WITH_RC4_56_SHA ||
            cs == SSL_RSA_WITH_BLOWFISH_CBC_MD5 ||
            cs == SSL_RSA_WITH_BLOWFISH_CBC_SHA ||
            cs == SSL_DHE_RSA_WITH_BLOWFISH_CBC_MD5 ||
            cs == SSL_DHE_RSA_WITH_BLOWFISH_CBC_SHA)
            certType = RSA;
        else
            if (cs == SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA ||
                cs == SSL_DHE_DSS_WITH_DES_CBC_SHA ||
                cs == SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA ||
                cs == TLS_DHE_DSS_WITH_AES_128_CBC_SHA ||
                cs == TLS_DHE_DSS_WITH_AES_256_CBC_SHA ||
                cs == TLS_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA ||
                cs == TLS_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA ||
                cs == TLS_DHE_DSS_WITH_RC4_128_SHA ||
                cs == SSL_DHE_DSS_WITH_BLOWFISH_CBC_MD5 ||
                cs == SSL_DHE_DSS_WITH_BLOWFISH_CBC_SHA)
                certType = DSA;

	    // anonymous suites always match; RSA and DSA suites need a non-empty certificate with a key of that type
        result = ( certType == ANON ||
              (certType == RSA && c != null && c.certificateList.size() > 0 && c.getPublicKey().getAlgID().getOID().equals(AlgID.rsaEncryption.getOID())) ||
              (certType == DSA && c != null && c.certificateList.size() > 0 && (c.getPublicKey().getAlgID().getOID().equals(AlgID.dsaOld.getOID()) ||
                                c.getPublicKey().getAlgID().getOID().equals(AlgID.dsa.getOID()))));
        // In the RSA and DSA clauses, the null check comes before certificateList.size(), and the
        // size check comes before getPublicKey(), so a null or empty certificate yields false. The
        // DSA clause accepts either the dsaOld or the dsa OID. For example,
        // SSL_DHE_RSA_WITH_DES_CBC_SHA needs an rsaEncryption key even though its key exchange is
        // DH.
        return result;
    }

    /**
     * Prints the suite code in hex, followed by both ciphers, both key sizes, and the names of the
     * key-exchange and certificate kinds.
     */
    public String toString() {
        // Indexed by keyExchange, so it covers only 0 to 2. That is all initialize ever assigns to
        // keyExchange.
        final String[] keys = {"NULL", "RSA", "DH"};
        // Indexed by serverCertType. Position 3 holds "DSA" to match the DSA constant, and
        // position 2 is never reached because initialize never sets serverCertType to DH.
        final String[] certs = {"ANON", "RSA", "DH", "DSA"};
        StringBuffer result = new StringBuffer("cipherSuite = 0x");
        result.append(Integer.toString(cipherSuite, 16));
        result.append(", writeCipher = ");
        result.append(writeCipher);
        result.append(", readCipher = ");
        result.append(readCipher);
        result.append(", keyMaterial = ");
        result.append(keyMaterial);
        result.append(", expKeyMaterial = ");
        result.append(expKeyMaterial);
        result.append(", keyExchange = ");
        result.append(keys[keyExchange]);
        result.append(", serverCertType = ");
        result.append(certs[serverCertType]);
        return result.toString();
    }

    // Let go of keys
    public void erase() {
        // Resetting the code makes getCipherSuite report the null suite. keyExchange,
        // serverCertType and both key sizes keep their earlier values.
        cipherSuite = CipherSpec.SSL_NULL_WITH_NULL_NULL; // kill
        // The null checks are needed because either setter may have stored null.
        if (writeCipher != null)
        	writeCipher.erase();
        if (readCipher != null)
        	readCipher.erase();
    }
}
