/*
 * Maps algorithm names to fresh processor instances, with one lookup method per processor family.
 * Each lookup lowercases the requested name and walks an if-else chain where the first match wins.
 * An unknown name raises a CryptoException whose message is built from table text and the
 * requested name. All names come from StringTable.formatInts, and the constructor fills five
 * public name lists in a fixed order. getKeyFactory forwards to getCertificateFactory, so both
 * accept the same names.
 */
package app.text;

import java.util.List;
import java.util.Vector;

public class CoderRegistry extends BaseRegistry {
    /**
     * Computed once when the class loads; getName returns this same value on every call.
     */
    public static final String name = StringTable.formatInts(1103, 35, 54);
    /**
     * These lists are Vector instances behind raw List types and are filled only in the
     * constructor. They are public and mutable, so other code can add to or remove from them after
     * construction.
     */
    public List codecNames = new Vector();
    public List filterNames = new Vector();
    public List cipherNames = new Vector();
    public List hashNames = new Vector();
    public List extraNames = new Vector();

    public CoderRegistry() {
        // Entries are added in a fixed order that Vector preserves. Nothing checks for duplicates,
        // and no shown method consults these lists when it resolves a name.
        this.codecNames.add(StringTable.formatInts(1138, 3, 102));
        this.codecNames.add(StringTable.formatInts(1141, 3, 19));
        this.codecNames.add(StringTable.formatInts(1144, 7, 126));
        this.codecNames.add(StringTable.formatInts(1151, 5, 39));
        this.codecNames.add(StringTable.formatInts(1156, 5, 32));
        // filterNames gets thirteen entries, the largest list built here.
        this.filterNames.add(StringTable.formatInts(1161, 4, 116));
        this.filterNames.add(StringTable.formatInts(1165, 6, 108));
        this.filterNames.add(StringTable.formatInts(1171, 7, 29));
        this.filterNames.add(StringTable.formatInts(1178, 6, 114));
        this.filterNames.add(StringTable.formatInts(1184, 7, 53));
        this.filterNames.add(StringTable.formatInts(1191, 6, 64));
        this.filterNames.add(StringTable.formatInts(1197, 7, 81));
        this.filterNames.add(StringTable.formatInts(1204, 6, 49));
        this.filterNames.add(StringTable.formatInts(1210, 7, 3));
        this.filterNames.add(StringTable.formatInts(1217, 3, 91));
        this.filterNames.add(StringTable.formatInts(1220, 3, 66));
        this.filterNames.add(StringTable.formatInts(1223, 3, 84));
        this.filterNames.add(StringTable.formatInts(1226, 7, 108));
        // cipherNames, hashNames and extraNames follow the same pattern: each entry is one
        // StringTable lookup, appended in sequence.
        this.cipherNames.add(StringTable.formatInts(1233, 8, 3));
        this.cipherNames.add(StringTable.formatInts(1241, 10, 102));
        this.cipherNames.add(StringTable.formatInts(1251, 7, 40));
        this.cipherNames.add(StringTable.formatInts(1258, 10, 80));
        this.cipherNames.add(StringTable.formatInts(1268, 10, 1));
        this.cipherNames.add(StringTable.formatInts(1278, 10, 45));
        this.cipherNames.add(StringTable.formatInts(1288, 13, 70));
        this.hashNames.add(StringTable.formatInts(1301, 3, 20));
        this.hashNames.add(StringTable.formatInts(1304, 3, 40));
        this.hashNames.add(StringTable.formatInts(1307, 9, 116));
        this.extraNames.add(StringTable.formatInts(1316, 3, 121));
        this.extraNames.add(StringTable.formatInts(1319, 6, 72));
        this.extraNames.add(StringTable.formatInts(1325, 4, 125));
        this.extraNames.add(StringTable.formatInts(1329, 9, 87));
        this.extraNames.add(StringTable.formatInts(1338, 3, 95));
        this.extraNames.add(StringTable.formatInts(1341, 5, 22));
        this.extraNames.add(StringTable.formatInts(1346, 7, 114));
        this.extraNames.add(StringTable.formatInts(1353, 8, 83));
        this.extraNames.add(StringTable.formatInts(1361, 7, 81));
        this.extraNames.add(StringTable.formatInts(1368, 17, 38));
        this.extraNames.add(StringTable.formatInts(1385, 7, 1));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ProtocolHandler openSession(String algorithm) throws CryptoException {
        ProtocolHandler signatureVerifier;
        // Lowercasing makes the match case-insensitive. String.toLowerCase uses the default
        // locale, and a null algorithm fails here with a NullPointerException before any branch
        // runs.
        String algo = algorithm.toLowerCase();
        // Each branch constructs a new object, so every call returns an instance the caller owns
        // alone and nothing is cached between calls.
        if (algo.equals(StringTable.formatInts(1392, 3, 115))) {
            signatureVerifier = new RsaEngine();
        } else if (algo.equals(StringTable.formatInts(1395, 3, 73))) {
            signatureVerifier = new RsaSignatureVerifier();
        } else if (algo.equals(StringTable.formatInts(1398, 7, 30))) {
            signatureVerifier = new KeyParams();
        } else if (algo.equals(StringTable.formatInts(1405, 3, 77))
                || algo.equals(StringTable.formatInts(1408, 5, 9))
                || algo.equals(StringTable.formatInts(1413, 4, 22))
                || algo.equals(StringTable.formatInts(1417, 5, 51))
                || algo.equals(StringTable.formatInts(1422, 5, 62))) {
            // Five accepted spellings share this branch. The new signer has finalized set to false
            // before it is returned.
            EdDsaSigner verifier = new EdDsaSigner();
            verifier.finalized = false;
            signatureVerifier = verifier;
        } else {
            // The message is built in two steps, from StringTable text and the caller's original
            // argument rather than its lowercased form.
            throw new CryptoException(MessageBuilder.appendFormatted(1467, 16, 98, MessageBuilder.appendFormattedThen(1427, 40, 109, new StringBuilder(), algorithm)));
        }
        return signatureVerifier;
    }

    @Override
    public CipherHandle getCertificateFactory(String algorithm) throws CryptoException {
        CipherHandle keyFactory;
        String algo = algorithm.toLowerCase();
        // Example: "SHA-256" lowercases to "sha-256" and falls through the earlier tests to the
        // Sha256Digest branch. "Sha256" becomes "sha256" and lands on the same branch.
        if (algo.equals(StringTable.formatInts(1483, 4, 26)) || algo.equals(StringTable.formatInts(1487, 5, 100))) {
            keyFactory = new Sha1Digest();
        } else if (algo.equals(StringTable.formatInts(1492, 3, 100))) {
            keyFactory = new Md5Digest();
        } else if (algo.equals(StringTable.formatInts(1495, 3, 70))) {
            keyFactory = new Md4Digest();
        } else if (algo.equals(StringTable.formatInts(1498, 3, 104))) {
            keyFactory = new Md2Digest();
        } else if (algo.equals(StringTable.formatInts(1501, 7, 100))) {
            keyFactory = new CascadeHash();
        } else if (algo.equals(StringTable.formatInts(1508, 6, 1)) || algo.equals(StringTable.formatInts(1514, 7, 103))) {
            keyFactory = new Sha224Digest();
        } else if (algo.equals("sha256") || algo.equals("sha-256")) { // FIPS 180-4 / JCA digest names
            keyFactory = new Sha256Digest();
        } else if (algo.equals(StringTable.formatInts(1534, 6, 52)) || algo.equals(StringTable.formatInts(1540, 7, 73))) {
            keyFactory = new Sha512Digest();
        } else if (algo.equals(StringTable.formatInts(1547, 6, 99)) || algo.equals(StringTable.formatInts(1553, 7, 45))) {
            keyFactory = new LongDigest();
        } else if (algo.equals(StringTable.formatInts(1560, 10, 101)) || algo.equals(StringTable.formatInts(1570, 11, 26))) {
            keyFactory = new LongStateDigest();
        } else if (algo.equals(StringTable.formatInts(1581, 10, 96)) || algo.equals(StringTable.formatInts(1591, 11, 119))) {
            keyFactory = new Sha512Digest2();
        } else if (algo.equals(StringTable.formatInts(1602, 9, 50)) || algo.equals(StringTable.formatInts(1611, 10, 94)) || algo.equals(StringTable.formatInts(1621, 5, 108))) {
            keyFactory = new Sha3Digest();
        } else if (algo.equals(StringTable.formatInts(1626, 8, 126)) || algo.equals(StringTable.formatInts(1634, 8, 82))) {
            keyFactory = new CipherParams2();
        } else if (algo.equals(StringTable.formatInts(1642, 8, 85)) || algo.equals(StringTable.formatInts(1650, 8, 54))) {
            keyFactory = new Keccak256();
        } else if (algo.equals(StringTable.formatInts(1658, 8, 20)) || algo.equals(StringTable.formatInts(1666, 8, 71))) {
            keyFactory = new ConfigBlock();
        } else if (algo.equals(StringTable.formatInts(1674, 8, 40)) || algo.equals(StringTable.formatInts(1682, 8, 88))) {
            keyFactory = new RoundedCipher();
        } else if (algo.equals(StringTable.formatInts(1690, 8, 26))) {
            keyFactory = new LargeBufferConfig();
        } else if (algo.equals(StringTable.formatInts(1698, 8, 27))) {
            keyFactory = new ShakeDigest();
        } else if (algo.equals(StringTable.formatInts(1706, 7, 123))) {
            keyFactory = new DigestState();
        } else {
            // As in openSession, the error text carries the caller's original, un-lowercased
            // argument.
            throw new CryptoException(MessageBuilder.appendFormatted(1747, 16, 74, MessageBuilder.appendFormattedThen(1713, 34, 86, new StringBuilder(), algorithm)));
        }
        return keyFactory;
    }

    @Override
    public CipherHandle getKeyFactory(String algorithm) throws CryptoException {
        return getCertificateFactory(algorithm);
    }

    @Override
    public CipherHandleB getSignatureFactory(String algorithm) throws CryptoException {
        CipherHandleB recordSerializer;
        // Hyphens are removed before lowercasing. For example, "Hmac-SHA256" becomes "HmacSHA256",
        // then "hmacsha256", which matches the DefaultKeyParams branch.
        String stripped = algorithm.replace("-", "");
        String algo = stripped.toLowerCase();
        if (algo.equals(StringTable.formatInts(1763, 8, 41))) {
            // Both blob types are created with a null constructor argument.
            recordSerializer = new PrivateKeyBlob(null);
        } else if (algo.equals(StringTable.formatInts(1771, 7, 54))) {
            recordSerializer = new SealedBlob(null);
        } else if (algo.equals(StringTable.formatInts(1778, 10, 32))) {
            recordSerializer = new DefaultParams();
        } else if (algo.equals("hmacsha256")) { // JCA Mac name HmacSHA256 (RFC 2104, FIPS 180-4)
            recordSerializer = new DefaultKeyParams();
        } else if (algo.equals(StringTable.formatInts(1798, 10, 6))) {
            recordSerializer = new CipherSuiteException();
        } else if (algo.equals(StringTable.formatInts(1808, 10, 97))) {
            recordSerializer = new InvalidPathException();
        } else if (algo.equals(StringTable.formatInts(1818, 13, 107))) {
            recordSerializer = new DefaultOptions();
        } else {
            // Unlike the other lookups, the error text uses the hyphen-stripped string, still in
            // its original case.
            throw new CryptoException(MessageBuilder.appendFormatted(1871, 16, 16, MessageBuilder.appendFormattedThen(1831, 40, 23, new StringBuilder(), stripped)));
        }
        return recordSerializer;
    }

    @Override
    public StreamCipherBase getCipherFactory(String algorithm) throws CryptoException {
        StreamCipherBase streamCipherBase;
        String algo = algorithm.toLowerCase();
        if (algo.equals(StringTable.formatInts(1887, 3, 65))) {
            streamCipherBase = new SecureRandomSource2();
        } else if (algo.equals(StringTable.formatInts(1890, 3, 89))) {
            streamCipherBase = new Rc4Cipher();
        } else if (algo.equals(StringTable.formatInts(1893, 9, 114))) {
            streamCipherBase = new CounterDrbg();
        } else {
            throw new CryptoException(MessageBuilder.appendFormatted(1945, 16, 47, MessageBuilder.appendFormattedThen(1902, 43, 0, new StringBuilder(), algorithm)));
        }
        return streamCipherBase;
    }

    @Override
    public CipherSpec2 getDigestFactory(String algorithm) throws CryptoException {
        CipherSpec2 paddingScheme;
        String algo = algorithm.toLowerCase();
        if (algo.equals(StringTable.formatInts(1961, 3, 61))) {
            paddingScheme = new CipherFactory();
        } else if (algo.equals(StringTable.formatInts(1964, 4, 62)) || algo.equals(StringTable.formatInts(1968, 9, 105))) {
            paddingScheme = new SymmetricCipher();
        } else if (algo.equals(StringTable.formatInts(1977, 3, 15))) {
            paddingScheme = new CipherCore2();
        } else if (algo.equals(StringTable.formatInts(1980, 3, 32))) {
            paddingScheme = new WordKeySchedule();
        } else if (algo.equals(StringTable.formatInts(1983, 5, 82)) || algo.equals(StringTable.formatInts(1988, 7, 14))) {
            paddingScheme = new BlockKeyUtil();
        } else if (algo.equals(StringTable.formatInts(1995, 8, 60))) {
            paddingScheme = new ArxCipherSpec();
        } else if (algo.equals(StringTable.formatInts(2003, 7, 94))) {
            paddingScheme = new AesCipherSpec3();
        } else if (algo.equals(StringTable.formatInts(2010, 4, 116))) {
            paddingScheme = new BlockCipher();
        } else if (algo.equals(StringTable.formatInts(2014, 3, 38)) || algo.equals(StringTable.formatInts(2017, 7, 60))) {
            paddingScheme = new CipherEngine();
        } else if (algo.equals(StringTable.formatInts(2024, 3, 6))) {
            paddingScheme = new TeaCipher();
        } else if (algo.equals(StringTable.formatInts(2027, 4, 74)) || algo.equals(StringTable.formatInts(2031, 8, 110))) {
            paddingScheme = new XteaCipher();
        } else if (algo.equals(StringTable.formatInts(2039, 5, 72)) || algo.equals(StringTable.formatInts(2044, 17, 2))) {
            paddingScheme = new WordBlockCipherSpec();
        } else if (algo.equals(StringTable.formatInts(2061, 8, 87))) {
            paddingScheme = new TableKeySchedule();
        } else if (algo.equals(StringTable.formatInts(2069, 7, 124))) {
            paddingScheme = new GcmCore();
        } else if (algo.equals(StringTable.formatInts(2076, 7, 26))) {
            paddingScheme = new CcmMode();
        } else if (algo.equals(StringTable.formatInts(2083, 8, 32))) {
            paddingScheme = new CipherSpec();
        } else if (algo.equals(StringTable.formatInts(2091, 17, 29))) {
            paddingScheme = new AesCipherSpec2();
        } else if (algo.equals(StringTable.formatInts(2108, 7, 94))) {
            paddingScheme = new SymmetricCipherSpec();
        } else {
            // Same two-step message construction as the other lookups, using the caller's original
            // argument.
            throw new CryptoException(MessageBuilder.appendFormatted(2154, 16, 88, MessageBuilder.appendFormattedThen(2115, 39, 113, new StringBuilder(), algorithm)));
        }
        return paddingScheme;
    }
}
