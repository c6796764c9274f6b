package app.text;

/**
 * A TLS cipher suite: its IANA code and, read from its name, the bulk cipher,
 * key length, mode and IV length.
 */
public class CipherSuite2 {

    // name, IANA code; codes of suites FIPS 140 allows are listed in FIPS_CODES
    public static final String[] NAMES = {
        "TLS_AES_128_GCM_SHA256", "TLS_AES_256_GCM_SHA384", "TLS_CHACHA20_POLY1305_SHA256",
        "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256", "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256",
        "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
        "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
        "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
        "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
        "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_RSA_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_RSA_WITH_AES_128_CBC_SHA256", "TLS_RSA_WITH_AES_256_CBC_SHA256",
        "TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_256_CBC_SHA",
        "TLS_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_RSA_WITH_NULL_SHA256", "TLS_EMPTY_RENEGOTIATION_INFO_SCSV"
    };
    public static final int[] CODES = {
        0x1301, 0x1302, 0x1303,
        0xC02B, 0xC02C, 0xC02F, 0xC030, 0xCCA9, 0xCCA8,
        0xC023, 0xC024, 0xC027, 0xC028, 0xC009, 0xC00A, 0xC013, 0xC014,
        0x009E, 0x009F, 0x009C, 0x009D, 0x003C, 0x003D, 0x002F, 0x0035,
        0x000A, 0x003B, 0x00FF
    };
    public static final int[] FIPS_CODES = {0x1301, 0x1302, 0xC02B, 0xC02C, 0xC02F, 0xC030, 0xC023, 0xC024, 0xC027, 0xC028,
        0xC009, 0xC00A, 0xC013, 0xC014, 0x009E, 0x009F, 0x009C, 0x009D, 0x003C, 0x003D, 0x002F, 0x0035, 0x00FF};

    public String suiteName = "";
    public String cipherName = "";
    public int keyBytes = 0;
    public String mode = "";
    public int ivLength = 0;
    public CipherSpec2 keyParams;
    public byte[] ivBytes;
    public byte[] buffer = new byte[0];

    /** The IANA code of the named suite, 0 when it is unknown (or not FIPS approved and fips is set). */
    public static int lookupCode(String name, boolean fips) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equalsIgnoreCase(name) || NAMES[i].substring(4).equalsIgnoreCase(name)) {
                if (fips) {
                    for (int j = 0; j < FIPS_CODES.length; j++)
                        if (FIPS_CODES[j] == CODES[i])
                            return CODES[i];
                    return 0;
                }
                return CODES[i];
            }
        }
        return 0;
    }

    /** The suite of the given code; its cipher, key length and mode are read from its name. */
    public static CipherSuite2 create(int code, boolean encrypting) {
        CipherSuite2 suite = new CipherSuite2();
        for (int i = 0; i < CODES.length; i++)
            if (CODES[i] == code)
                suite.suiteName = NAMES[i];
        String name = suite.suiteName;
        int with = name.indexOf("_WITH_");
        String[] parts = (with >= 0 ? name.substring(with + 6) : name.length() > 4 ? name.substring(4) : "").split("_");
        if (parts.length >= 2 && !parts[0].equals("NULL")) {
            suite.cipherName = parts[0];
            if (parts[0].equals("AES")) {
                suite.keyBytes = Integer.parseInt(parts[1]) / 8;
                suite.mode = parts[2];
            } else if (parts[0].equals("3DES")) {
                suite.cipherName = "DESede";
                suite.keyBytes = 24;
                suite.mode = parts[2];
            } else if (parts[0].equals("CHACHA20")) {
                suite.keyBytes = 32;
                suite.mode = parts[1];
            }
            suite.ivLength = suite.mode.equals("CBC") ? (suite.cipherName.equals("AES") ? 16 : 8) : 12;
        }
        return suite;
    }

    /** Installs the traffic key and IV in the bulk cipher. */
    public void setKeyMaterial(byte[] key, byte[] iv) throws CryptoException {
        ivBytes = iv;
        if (keyParams != null) {
            keyParams.setKey(key);
            keyParams.setIv(iv);
        }
    }

    /** The handshake hash for the protocol version: 0 MD5+SHA-1 before TLS 1.2, else 1 SHA-256 or 2 SHA-384. */
    public int selectAlgorithm(int version) {
        if (version < 0x0303)
            return 0;
        return suiteName.endsWith("SHA384") ? 2 : 1;
    }

    /** True for an export suite, which needs an ephemeral RSA key of at most 512 bits. */
    public boolean isReady() {
        return suiteName.indexOf("EXPORT") >= 0;
    }

    public boolean isNullCipher() {
        return keyBytes == 0;
    }

    public String getModeName() {
        return mode;
    }

    public int getIvLength() {
        return ivLength;
    }

    public String getPadding() {
        return mode.equals("CBC") ? "TLS" : "None";
    }
}
