/*
 * Signs and verifies with elliptic-curve keys held in one mutable EdxKey, choosing a path by the
 * key's algorithm. Curves described by CurveParameters are worked with BigNat arithmetic and the
 * FieldOps ladders. The fixed 32- and 57-byte curves are handled through CurveOps with a
 * hash-and-clamp of a stored seed. generateKey, decodeKey or importKeyPair fill the key first.
 * decrypt and verify then produce and check an (r, s) pair in raw or DER form, while sign and
 * verifyRaw build and check 64- or 114-byte signatures from a domain prefix, an optional context,
 * the key and the message. The instance fields mode, strictMode, prehash, context, checked and
 * finalized are read by these calls and decide output format, message shortening and which branch
 * runs, so they must be set before the call they should affect.
 */
package app.text;

/**
 * Every instance method reads the single key field, so replacing or overwriting it through
 * generateKey, importKeyPair or decodeKey changes what each later sign, verify or key check works
 * on.
 */
public class EdDsaSigner extends ProtocolHandler {

    public static final String algorithmName1 = StringTable.joinInts(0, 17, 122);
    public static final String algorithmName2 = StringTable.joinInts(17, 4, 80);
    public static final String algorithmName3 = StringTable.joinInts(21, 4, 109);
    public static final String algorithmName4 = StringTable.joinInts(25, 7, 7);
    public static final String algorithmName5;

    /**
     * Shared zero-length array used as the default context, so sign and verifyRaw see an empty
     * context until context is assigned.
     */
    public static byte[] emptyBytes;
    /**
     * Thrown by sign when the seed or public key is not 32 bytes on the Ed25519 paths or not 57
     * bytes on the Ed448 paths.
     */
    public static final String keyLengthError;
    /**
     * Thrown by verifyRaw when, inside a branch, the public key is not the 32 or 57 bytes that
     * branch needs.
     */
    public static final String publicKeyLengthError;
    /**
     * Thrown when a signature buffer has the wrong size for its curve.
     */
    public static final String signatureLengthError;
    /**
     * Thrown by the prehash branches when the message is not exactly 64 bytes.
     */
    public static final String preHashLengthError;
    /**
     * Thrown when the context exceeds 255 bytes, and on the Ed25519 branches that require a
     * context also when it is empty.
     */
    public static final String contextLengthError;

    /**
     * The two 32-byte-curve prefixes are identical except for the last byte, 0x00 for the plain
     * form and 0x01 for the prehash form; the two 57-byte-curve prefixes follow the same rule.
     * Each is hashed first, before the context length and context.
     */
    public static final byte[] domainPrefixEd25519;
    public static final byte[] domainPrefixEd25519Ph;
    public static final byte[] domainPrefixEd448;
    public static final byte[] domainPrefixEd448Ph;

    static {
        StringTable.joinInts(32, 16, 40);
        algorithmName5 = StringTable.joinInts(48, 8, 14);
        StringTable.joinInts(56, 10, 38);
        StringTable.joinInts(66, 10, 102);
        StringTable.joinInts(76, 10, 55);
        StringTable.joinInts(86, 5, 40);
        StringTable.joinInts(91, 39, 58);
        emptyBytes = new byte[0];
        keyLengthError = StringTable.joinInts(1948, 24, 104);
        publicKeyLengthError = StringTable.joinInts(1972, 31, 10);
        StringTable.joinInts(2003, 31, 15);
        signatureLengthError = StringTable.joinInts(2034, 30, 47);
        preHashLengthError = StringTable.joinInts(2064, 23, 95);
        contextLengthError = StringTable.joinInts(2087, 28, 126);

        domainPrefixEd25519 = new byte[] {
            0x53, 0x69, 0x67, 0x45, 0x64, 0x32, 0x35, 0x35, 0x31, 0x39, 0x20, 0x6E, 0x6F, 0x20,
            0x45, 0x64, 0x32, 0x35, 0x35, 0x31, 0x39, 0x20, 0x63, 0x6F, 0x6C, 0x6C, 0x69, 0x73, 0x69, 0x6F, 0x6E, 0x73, 0x00
        };
        domainPrefixEd25519Ph = new byte[] {
            0x53, 0x69, 0x67, 0x45, 0x64, 0x32, 0x35, 0x35, 0x31, 0x39, 0x20, 0x6E, 0x6F, 0x20, 0x45, 0x64, 0x32, 0x35, 0x35,
            0x31, 0x39, 0x20, 0x63, 0x6F, 0x6C, 0x6C, 0x69, 0x73, 0x69, 0x6F, 0x6E, 0x73, 0x01
        };
        domainPrefixEd448 = new byte[] {
            0x53, 0x69, 0x67, 0x45,  0x64, 0x34, 0x34, 0x38, 0x00
        };
        domainPrefixEd448Ph = new byte[] {
            0x53, 0x69, 0x67, 0x45, 0x64, 0x34, 0x34, 0x38, 0x01
        };

        byte[] derivePkTag = {0x64, 0x65, 0x72, 0x69, 0x76, 0x65, 0x70, 0x6B};
        byte[] signNonceTag = {0x73, 0x69, 0x67, 0x6E, 0x6F, 0x6E, 0x63, 0x65};
    }

    /**
     * Builds an engine chosen by mode and returns its digest over input, then extra1, then extra2.
     * Modes 0 to 6, and any value outside 0 to 11, get a plain engine from newCipherEngine. Modes
     * 7 to 11 get one from newMacEngine and are keyed with key, so key is read only for those
     * modes. input, extra1 and extra2 are dereferenced for their lengths and must be non-null; an
     * empty array adds nothing to the digest.
     */
    public static byte[] transformWithEngine(int mode, byte[] input, byte[] extra1, byte[] extra2, byte[] key) throws CryptoException {

        CipherHandle engine = null;

        int x = mode;
        switch (x) {
        case 0:
            engine = RandomBytes.newCipherEngine(StringTable.joinInts(1335, 4, 63));
            break;
        case 1:
            engine = RandomBytes.newCipherEngine(StringTable.joinInts(1347, 6, 41));
            break;
        case 2:
            engine = RandomBytes.newCipherEngine(StringTable.joinInts(1363, 6, 40));
            break;
        case 3:
            engine = RandomBytes.newCipherEngine(StringTable.joinInts(1379, 6, 117));
            break;
        case 4:
            engine = RandomBytes.newCipherEngine(StringTable.joinInts(1395, 3, 103));
            break;
        case 5:
            engine = RandomBytes.newCipherEngine(StringTable.joinInts(1398, 3, 88));
            break;
        case 6:
            engine = RandomBytes.newCipherEngine(StringTable.joinInts(1401, 3, 40));
            break;
        case 7:
            engine = RandomBytes.newMacEngine(StringTable.joinInts(1339, 8, 98));
            break;
        case 8:
            engine = RandomBytes.newMacEngine(StringTable.joinInts(1353, 10, 7));
            break;
        case 9:
            engine = RandomBytes.newMacEngine(StringTable.joinInts(1369, 10, 56));
            break;
        case 10:
            engine = RandomBytes.newMacEngine(StringTable.joinInts(1385, 10, 59));
            break;
        case 11:
            engine = RandomBytes.newMacEngine(StringTable.joinInts(1404, 7, 66));
            break;
        default:
            engine = RandomBytes.newCipherEngine(StringTable.joinInts(1411, 4, 45));
            break;
        }


        // The cast depends on newMacEngine returning a CipherHandleB; it runs only for the MAC
        // modes, so plain engines are never cast.
        if (x >= 7 && x <= 11) {
            CipherHandleB engineB = (CipherHandleB) engine;
            engineB.setData(key);
        }


        int len = input.length;
        engine.update(input, 0, len);
        System.arraycopy(input, 0, input, 0, len);


        len = extra1.length;
        engine.update(extra1, 0, len);
        System.arraycopy(extra1, 0, extra1, 0, len);

        // doFinal takes the last part, so the three inputs are processed in the fixed order input,
        // extra1, extra2; swapping them changes the result.
        engine.doFinal(extra2, 0, extra2.length);

        byte[] result = RandomBytes.getDigestBytes(engine);
        return result;
    }

    /**
     * Joins p1 to p5 in order into one new array sized to their total length. p1, p2 and p3 must
     * be non-null, while a null p4 or p5 is skipped both in the size and in the copy. Example:
     * lengths 2, 0, 3, null, 1 give a 6-byte array holding p1, p3 and p5 back to back.
     */
    public static byte[] concatParts(byte[] p1, byte[] p2, byte[] p3, byte[] p4, byte[] p5) throws CryptoException {

        int total = 0;
        total += p1.length;
        total += p2.length;
        total += p3.length;

        if (p4 != null) {
            total += p4.length;
        }
        if (p5 != null) {
            total += p5.length;
        }

        byte[] combined = new byte[total];

        // pos always points at the next free index in combined and advances by each copied length.
        int pos = 0;
        System.arraycopy(p1, 0, combined, pos, p1.length);
        pos += p1.length;

        System.arraycopy(p2, 0, combined, pos, p2.length);
        pos += p2.length;

        System.arraycopy(p3, 0, combined, pos, p3.length);
        pos += p3.length;

        if (p4 != null) {
            System.arraycopy(p4, 0, combined, pos, p4.length);
            pos += p4.length;
        }

        if (p5 != null) {
            System.arraycopy(p5, 0, combined, pos, p5.length);
        }

        return combined;
    }

    /**
     * Multiplies a point by the scalar in input. Keys for which isX25519 or isX448 holds go
     * straight to CurveOps with encryptedKey and give 32 or 56 bytes. All other keys take the
     * point from publicKey and sharedSecret and the curve from getCurveParams, then run ladderA or
     * ladderB. Only the first ladder output is returned, cut to the coordinate width.
     */
    public static byte[] scalarMult(byte[] input, EdxKey key, boolean includeBits) throws CryptoException {

        if (key.isX25519()) {
            byte[] result = new byte[32];
            CurveOps.x25519Scalar(input, key.encryptedKey, result);
            return result;
        }

        if (key.isX448()) {
            byte[] result = new byte[56];
            CurveOps.x448Scalar(input, key.encryptedKey, result);
            return result;
        }

        CurveParameters params = key.getCurveParams();

        // publicKey and sharedSecret serve as the two coordinates of the point to multiply; both
        // must be non-null, since fromBytesRange reads their lengths.
        byte[] pub = key.publicKey;
        byte[] aux = key.sharedSecret;
        byte[] modulus = params.modulus;
        byte[] order = params.order;
        byte[] coefA = params.coefA;
        byte[] coefD = params.coefD;
        int bitLen = params.scalarBits;
        int curveType = params.variant;

        BigNat pubNat = new BigNat();
        BigNat auxNat = new BigNat();
        BigNat aNat = new BigNat();
        BigNat dNat = new BigNat();
        BigNat modNat = new BigNat();
        BigNat ordNat = new BigNat();
        BigNat scalar = new BigNat();

        BigNat output1 = new BigNat();
        BigNat output2 = new BigNat();

        BigNat.fromBytesRange(pub, 0, pub.length, pubNat);
        BigNat.fromBytesRange(aux, 0, aux.length, auxNat);
        BigNat.fromBytesRange(modulus, 0, modulus.length, modNat);
        BigNat.fromBytesRange(input, 0, input.length, scalar);
        BigNat.fromBytesRange(order, 0, order.length, ordNat);
        BigNat.fromBytesRange(coefA, 0, coefA.length, aNat);
        BigNat.fromBytesRange(coefD, 0, coefD.length, dNat);

        // With includeBits and more than one round, the scalar is multiplied by params.rounds
        // through repeated addition: temp keeps the original value and is added rounds-1 times.
        // Example: scalar 5 with rounds 3 becomes 5+5+5 = 15. With rounds 0 or 1 the scalar stays
        // unchanged.
        if (includeBits && params.rounds > 1) {
            BigNat temp = new BigNat();
            BigNat.copyFrom(temp, scalar);
            for (int i = 1; i < params.rounds; i++) {
                BigNat.add(scalar, temp, scalar);
            }
        }


        // Variant 24577 selects ladderA and 24578 selects ladderB, the two values validateKey
        // accepts; any other variant throws before output is touched.
        if (curveType == 24577) {
            FieldOps.ladderA(pubNat, auxNat, ordNat, aNat, scalar, bitLen, output1, output2);
        } else if (curveType == 24578) {
            FieldOps.ladderB(pubNat, auxNat, aNat, dNat, ordNat, scalar, bitLen, output1, output2);
        } else {
            throw new CryptoException(StringTable.joinInts(1318, 17, 47));
        }

        // toFixedBytes writes output1 at its full word width, four bytes per word, so the array
        // may be longer than the coordinate size.
        byte[] rawResult = FieldOps.toFixedBytes(output1, output1.wordCount * 4);
        byte[] finalResult;

        int coord2Width;
        // The width comes from fieldBitLength for variant 24578 and from the bit length of
        // params.order otherwise, rounded up to whole bytes. Example: 521 bits give (521+7)>>>3 =
        // 66 bytes.
        int field2Bits = params.variant == 24578 ? params.fieldBitLength :
                CurveParameters.bitLengthOf(params.order);
        int expectedBits = (field2Bits + 7) >>> 3;
        coord2Width = expectedBits;

        // Only the trailing coord2Width bytes are kept, dropping the front of the array. A result
        // no longer than the width is returned as is, without padding.
        if (rawResult.length > coord2Width) {
            finalResult = new byte[coord2Width];
            System.arraycopy(rawResult, rawResult.length - coord2Width, finalResult, 0, coord2Width);
        } else {
            finalResult = rawResult;
        }

        return finalResult;
    }

    /**
     * Turns a DER-encoded pair into its two values laid side by side, each fitted by
     * EdxKey.fitLength to EdxKey.fieldBits(algorithm). Input that parseDerSignature rejects is
     * returned unchanged, so callers get either the fixed form or their own bytes back. The output
     * length is the sum of the two fitted lengths.
     */
    public static byte[] reduceSecret(byte[] derBytes, int algorithm) {

        BytePair result = new BytePair();
        if (!RandomBytes.parseDerSignature(derBytes, result)) {
            return derBytes;
        }

        int trimLength = EdxKey.fieldBits(algorithm);
        result.data = EdxKey.fitLength(result.data, trimLength);
        result.tag = EdxKey.fitLength(result.tag, trimLength);

        byte[] combined = new byte[result.data.length + result.tag.length];
        System.arraycopy(result.data, 0, combined, 0, result.data.length);
        System.arraycopy(result.tag, 0, combined, result.data.length, result.tag.length);
        return combined;
    }

    /**
     * Works in the opposite direction from reduceSecret: it splits combined into two equal halves
     * and DER-encodes them as a pair. Each half is combined.length/2 bytes. Example: a 65-byte
     * input gives halves covering bytes 0 to 31 and 32 to 63, and byte 64 is not read.
     */
    public static byte[] joinHalves(byte[] combined) {

        byte[] part1 = new byte[combined.length / 2];
        byte[] part2 = new byte[part1.length];

        System.arraycopy(combined, 0, part1, 0, part1.length);
        System.arraycopy(combined, part1.length, part2, 0, part2.length);

        return RandomBytes.encodeDerSignature(part1, part2);
    }

    /**
     * Output format and message-shortening selector for decrypt and verify. decrypt joins r and s
     * raw when mode is 0 and DER-encodes them otherwise. Mode 1 together with strictMode changes
     * how the message is turned into a number.
     */
    public int mode = 0;
    /**
     * Passed to EdxKey.isValid by importKeyPair and validateKey.
     */
    public boolean checked = false;
    /**
     * Once true, sign, verifyRaw, decrypt and verify throw. generateKey also throws when it would
     * have to create a key.
     */
    public boolean finalized;
    /**
     * The single key all methods act on; generateKey replaces it with a new object, while
     * importKeyPair and decodeKey write into the existing one.
     */
    public EdxKey key = new EdxKey();
    /**
     * Only has effect together with mode 1, where it switches decrypt and verify from shifting the
     * message to the modPow step.
     */
    public boolean strictMode = false;
    /**
     * Context bytes hashed after the domain prefix by the Ed branches of sign and verifyRaw; every
     * branch refuses more than 255 bytes.
     */
    public byte[] context = emptyBytes;
    /**
     * Selects the prehash branches of sign and verifyRaw. It is also the only way decrypt and
     * verify reach those methods for EdDSA keys. In those branches the message must already be a
     * 64-byte digest.
     */
    public boolean prehash = false;

    public EdDsaSigner() {
        finalized = false;
    }

    /**
     * Sets only the algorithm number and leaves the key's byte arrays as they are, so a later
     * generateKey on a key without a secret builds a key of this type.
     */
    public void setKeyType(int type) {
        key.algorithm = type;
    }

    /**
     * Returns a copy of the instance key, first creating a new key when the current one has no
     * secret. An existing secret is kept, so repeated calls return copies of the same pair.
     * Private parts are copied only when includePrivate is true. A newly built key replaces the
     * instance key, and later calls use it.
     */
    public EdxKey generateKey(boolean includePrivate) throws CryptoException {

        if (!key.hasSecret()) {
            // Creating a key is refused once finalized. Standard algorithms get a CodecException
            // with code 702, and others get one without a code.
            if (finalized) {
                if (key.isStandardAlgorithm()) {
                    throw new CodecException(702, StringTable.joinInts(956, 16, 39));
                }
                throw new CodecException(StringTable.joinInts(173, 27, 2));
            }

            EdxKey newKey;
            int alg = key.algorithm;
            // Algorithms 0, 1, 2 and 7 to 10 use the CurveParameters and BigNat path in the else
            // branch. Every other number takes the seed path, which accepts only the four CurveOps
            // types and throws for the rest.
            if (alg != 0 &&
                alg != 1 &&
                alg != 2 &&
                alg != 7 &&
                alg != 8 &&
                alg != 9 &&
                alg != 10) {

                newKey = new EdxKey();
                newKey.algorithm = alg;

                // The value from getBitLength is used directly as the array size for both the seed
                // and the public value.
                int byteLen = newKey.getBitLength();

                newKey.encryptedSecret = new byte[byteLen];
                newKey.encryptedKey = new byte[byteLen];

                // The whole seed is random before clamping; only the bits changed below are fixed.
                RandomBytes.fillRandom(newKey.encryptedSecret);

                // Clamping for the 32-byte type clears the low three bits of byte 0, clears the
                // top bit of byte 31 and sets bit 6. Example: byte 31 = 0xFF becomes 0x7F, and
                // 0x00 becomes 0x40.
                if (newKey.isX25519()) {
                    newKey.encryptedSecret[0] &= 0xF8;
                    newKey.encryptedSecret[31] &= 0x7F;
                    newKey.encryptedSecret[31] |= 0x40;
                } else if (newKey.isX448()) {
                    // For the 56-byte type, the low two bits of byte 0 are cleared and the top bit
                    // of byte 55 is set.
                    newKey.encryptedSecret[0] &= 0xFC;
                    newKey.encryptedSecret[55] |= 0x80;
                }

                // The public value is derived from the seed into encryptedKey. A type none of the
                // four checks accepts throws here, after random bytes were already drawn, and the
                // instance key is left as it was.
                if (newKey.isEd25519()) {
                    EdxKey.deriveEd25519Public(newKey.encryptedSecret, newKey.encryptedKey);
                } else if (newKey.isEd448()) {
                    EdxKey.deriveEd448Public(newKey.encryptedSecret, newKey.encryptedKey);
                } else if (newKey.isX25519()) {
                    EdxKey.deriveX25519Public(newKey.encryptedSecret, newKey.encryptedKey);
                } else if (newKey.isX448()) {
                    EdxKey.deriveX448Public(newKey.encryptedSecret, newKey.encryptedKey);
                } else {
                    throw new CodecException(StringTable.composeInts(151, 24, 108));
                }

            } else {

                newKey = new EdxKey();
                newKey.algorithm = alg;
                CurveParameters params = newKey.getCurveParams();

                BigNat baseXNat = new BigNat();
                BigNat baseYNat = new BigNat();
                BigNat aNat = new BigNat();
                BigNat dNat = new BigNat();
                BigNat modNat = new BigNat();
                BigNat ordNat = new BigNat();
                BigNat qNat = new BigNat();
                BigNat pubNat = new BigNat();
                BigNat sharedNat = new BigNat();
                BigNat rawValue = new BigNat();

                // modNat, built from params.modulus, is the modulus for the private scalar.
                // ordNat, built from params.order, is the modulus toField uses for the base point
                // and coefficients. decrypt and verify use the two the same way.
                byte[] order = params.order;
                BigNat.fromBytesRange(order, 0, order.length, ordNat);
                byte[] modulus = params.modulus;
                BigNat.fromBytesRange(modulus, 0, modulus.length, modNat);
                CurveParameters.toField(params.baseX, ordNat, baseXNat);
                CurveParameters.toField(params.baseY, ordNat, baseYNat);
                CurveParameters.toField(params.coefA, ordNat, aNat);
                CurveParameters.toField(params.coefD, ordNat, dNat);

                // draw random words until the reduced private scalar is non-zero
                while (true) {

                    // readWords draws as many words as modNat has, so the raw value can exceed
                    // modNat before the modPow step; the loop repeats only while that step gives
                    // zero.
                    BigNat.readWords(rawValue, modNat.wordCount);

                    BigNat.modPow(rawValue, modNat, qNat);

                    if (!BigNat.isZero(qNat)) {
                        break;
                    }
                }

                // scalarByteLen rounds the bit length of params.modulus up to bytes, while the
                // coordinates use params.order instead. For variant 24578 one less is added before
                // the shift. Example: a 257-bit order gives (257+7)>>>3 = 33 bytes for 24577 but
                // (257+6)>>>3 = 32 for 24578; a 256-bit order gives 32 for both.
                int scalarByteLen = (CurveParameters.bitLengthOf(params.modulus) + 7) >>> 3;
                int coordByteLen;
                int bitLen = params.scalarBits;
                int coordMode = params.variant;
                if (coordMode == 24577) {
                    coordByteLen = (CurveParameters.bitLengthOf(params.order) + 7) >>> 3;

                    FieldOps.ladderA(baseXNat, baseYNat, ordNat, aNat, qNat, bitLen, pubNat, sharedNat);
                } else if (coordMode == 24578) {
                    coordByteLen = (CurveParameters.bitLengthOf(params.order) + 7 - 1) >>> 3;

                    FieldOps.ladderB(baseXNat, baseYNat, aNat, dNat, ordNat, qNat, bitLen, pubNat, sharedNat);
                } else {
                    throw new CryptoException(StringTable.composeInts(134, 17, 72));
                }

                // The private scalar is stored as privateSeed and the two ladder outputs as
                // publicKey and sharedSecret, each padded by toFixedBytes to the widths above.
                // decrypt, verify and scalarMult read these same fields.
                newKey.privateSeed = FieldOps.toFixedBytes(qNat, scalarByteLen);
                newKey.publicKey = FieldOps.toFixedBytes(pubNat, coordByteLen);
                newKey.sharedSecret = FieldOps.toFixedBytes(sharedNat, coordByteLen);
            }

            // This is the only place the instance key is replaced; if anything above throws, the
            // old key stays.
            key = newKey;
        }

        EdxKey result = new EdxKey();
        result.copyFrom(key, includePrivate);
        return result;
    }

    /**
     * Copies other, private parts included, into the existing key object, but only after
     * isValid(checked) accepts it. On rejection the current key is left untouched.
     */
    public void importKeyPair(EdxKey other) throws CryptoException {
        if (!other.isValid(checked)) {
            throw new CryptoException(StringTable.joinInts(200, 37, 96));
        }
        key.copyFrom(other, true);
    }

    /**
     * Signs input as a number reduced to the size of modNat. A random k is drawn; r comes from the
     * first output of k times the base point after the modPow step against modNat, and s from k's
     * inverse times (privateSeed·r + input). EdDSA keys are passed to sign when prehash is set and
     * refused otherwise. r and s are each padded to the byte length of modNat, then joined raw
     * when mode is 0 and DER-encoded otherwise.
     */
    public byte[] decrypt(byte[] input) throws CryptoException {

        if (key.isEddsa()) {
            if (prehash) {
                return sign(input);
            }
            throw new CodecException(StringTable.joinInts(237, 39, 36));
        }

        // input is checked before the key fields; both public fields and privateSeed must be set,
        // as generateKey's curve branch does, or decodeKey with a third part.
        if (input == null) {
            throw new NullArgumentException(StringTable.joinInts(276, 7, 75));
        }
        if (key.publicKey == null || key.sharedSecret == null) {
            throw new CryptoException(StringTable.joinInts(283, 37, 27));
        }
        if (key.privateSeed == null) {
            throw new CryptoException(StringTable.joinInts(320, 34, 70));
        }

        if (finalized) {
            throw new CodecException(702, StringTable.joinInts(924, 16, 80));
        }

        CurveParameters params = key.getCurveParams();

        byte[] modulus = params.modulus;
        byte[] order = params.order;
        byte[] secret = key.privateSeed;
        byte[] a4 = params.coefA;
        byte[] field = params.coefD;
        byte[] baseXBytes = params.baseX;
        byte[] baseYBytes = params.baseY;
        int bitLen = params.scalarBits;
        int curveMode = params.variant;

        // Every curve array and the secret must be non-empty before any BigNat is built. This runs
        // before validateKey, which checks the parameters again together with key validity.
        if (modulus == null || modulus.length == 0 ||
            order == null || order.length == 0 ||
            secret == null || secret.length == 0 ||
            a4 == null || a4.length == 0 ||
            field == null || field.length == 0 ||
            baseXBytes == null || baseXBytes.length == 0 ||
            baseYBytes == null || baseYBytes.length == 0) {
            throw new CryptoException(StringTable.joinInts(1071, 17, 95));
        }

        validateKey();

        BigNat inputNat = new BigNat();
        BigNat baseXNat = new BigNat();
        BigNat baseYNat = new BigNat();
        BigNat aNat = new BigNat();
        BigNat dNat = new BigNat();
        BigNat modNat = new BigNat();
        BigNat ordNat = new BigNat();
        BigNat qNat = new BigNat();
        BigNat rNat = new BigNat();
        BigNat sNat = new BigNat();
        BigNat pointX = new BigNat();
        BigNat pointY = new BigNat();
        BigNat kNat = new BigNat();
        BigNat kInvNat = new BigNat();
        BigNat tempNat = new BigNat();

        BigNat.fromBytesRange(order, 0, order.length, ordNat);
        BigNat.fromBytesRange(modulus, 0, modulus.length, modNat);
        CurveParameters.toField(baseXBytes, ordNat, baseXNat);
        CurveParameters.toField(baseYBytes, ordNat, baseYNat);
        CurveParameters.toField(a4, ordNat, aNat);
        CurveParameters.toField(field, ordNat, dNat);

        // rMaxBits holds a byte count, the bit length of modNat rounded up. Example: a 256-bit
        // modNat gives 32, so r and s are 32 bytes each and a mode-0 signature is 64 bytes.
        int rMaxBits = (BigNat.bitLength(modNat) + 7) >> 3;

        BigNat.fromBytesRange(input, 0, input.length, inputNat);
        BigNat.fromBytesRange(secret, 0, secret.length, qNat);


        // With mode 1 and strictMode, the message number goes through modPow only when it exceeds
        // modNat. In every other case its surplus low bits are shifted off. Example: a 64-byte
        // input against a 256-bit modNat gives a shift of 512-256 = 256, keeping the top 256 bits.
        // An input no longer than modNat is kept whole.
        if (mode == 1 && strictMode) {
            if (BigNat.isGreater(inputNat, modNat)) {
                BigNat.modPow(inputNat, modNat, tempNat);
                BigNat.copyFrom(inputNat, tempNat);
            }
        } else {
            int shift = (input.length << 3) - BigNat.bitLength(modNat);
            if (shift > 0) {
                BigNat.shiftRightBits(inputNat, shift);
            }
        }

        // Each pass draws a fresh k and runs the ladder. The loop repeats until r is non-zero,
        // since r multiplies the secret in s.
        do {
            // (rMaxBits + 3) >> 2 turns the byte count into 32-bit words, rounding up: 32 bytes
            // give 8 words and 66 bytes give 17.
            BigNat.readWords(kNat, (rMaxBits + 3) >> 2);

            BigNat.modPow(kNat, modNat, tempNat);

            if (BigNat.isZero(tempNat)) {
                // kNat = tempNat + 1
                int increment = 1;
                // The 768-word cap bounds the word arrays. Reaching it, before the add or when a
                // carry would add a word, throws with BigNat.rangeMessage.
                int count = tempNat.wordCount;
                if (count > 768) {
                    throw new CryptoException(BigNat.rangeMessage);
                }
                kNat.wordCount = count;

                if (tempNat.wordCount != 0) {
                    int[] words = tempNat.words;
                    // Word 0 overflows only when it is 0xFFFFFFFF. The carry then zeroes each
                    // following all-ones word until one can take the +1. Example: {0xFFFFFFFF,
                    // 0xFFFFFFFF, 5} becomes {0, 0, 6}. If every word is all ones, a new top word
                    // of 1 is appended and wordCount grows by one.
                    if ((words[0] & 0xFFFFFFFFL) > 0xFFFFFFFFL - (increment & 0xFFFFFFFFL)) {
                        kNat.words[0] = words[0] + increment;

                        int k = 1;
                        while (k < tempNat.wordCount) {
                            if (tempNat.words[k] == -1) {
                                kNat.words[k] = 0;
                                k++;
                            } else {
                                break;
                            }
                        }

                        if (k >= tempNat.wordCount) {
                            int oldCount = kNat.wordCount;
                            if (oldCount >= 768) {
                                throw new CryptoException(BigNat.rangeMessage);
                            }
                            kNat.words[k] = 1;
                            kNat.wordCount = oldCount + 1;
                        } else {
                            kNat.words[k] = tempNat.words[k] + 1;
                        }
                    } else {
                        // Without overflow, only word 0 changes and the higher words are copied as
                        // they are.
                        kNat.words[0] = words[0] + increment;
                        for (int k = 1; k < tempNat.wordCount; k++) {
                            kNat.words[k] = tempNat.words[k];
                        }
                    }
                }
            } else {
                BigNat.copyFrom(kNat, tempNat);
            }

            if (curveMode == 24577) {
                FieldOps.ladderA(baseXNat, baseYNat, ordNat, aNat, kNat, bitLen, pointX, pointY);
            } else if (curveMode == 24578) {
                FieldOps.ladderB(baseXNat, baseYNat, aNat, dNat, ordNat, kNat, bitLen, pointX, pointY);
            } else {
                throw new CryptoException(StringTable.joinInts(1088, 17, 91));
            }

            // r is the ladder's first output after the modPow step against modNat; a zero here
            // sends the loop back for another k.
            BigNat.modPow(pointX, modNat, rNat);

        } while (BigNat.isZero(rNat));

        // s = k⁻¹ · (privateSeed · r + input), computed with modInverse, a product, a sum and a
        // second product, and only the last result goes through modPow against modNat. pointX and
        // pointY are reused as scratch because the point is no longer needed.
        BigNat.modInverse(kNat, modNat, tempNat, kInvNat);
        BigNat.multiply(qNat, rNat, pointY);
        BigNat.add(pointY, inputNat, pointX);
        BigNat.multiply(pointX, kInvNat, pointY);
        BigNat.modPow(pointY, modNat, sNat);

        // Both values are padded to rMaxBits bytes, so the raw form has two equal halves that
        // verify can split evenly.
        byte[] rBytes = FieldOps.toFixedBytes(rNat, rMaxBits);
        byte[] sBytes = FieldOps.toFixedBytes(sNat, rMaxBits);

        byte[] result;

        if (mode == 0) {
            result = new byte[rBytes.length + sBytes.length];
            System.arraycopy(rBytes, 0, result, 0, rBytes.length);
            System.arraycopy(sBytes, 0, result, rBytes.length, sBytes.length);
        } else {
            result = RandomBytes.encodeDerSignature(rBytes, sBytes);
        }

        return result;
    }

    /**
     * Checks an (r, s) pair, DER or raw, against input, using publicKey and sharedSecret as the
     * public point. It forms u1 = s⁻¹·input and u2 = s⁻¹·r, multiplies the base point by u1 and
     * the public point by u2, and adds the two results. It accepts when the sum's first
     * coordinate, after modPow against modNat, equals r. EdDSA keys go to verifyRaw when prehash
     * is set and are refused otherwise. Out-of-range values return false rather than throwing.
     */
    public boolean verify(byte[] input, byte[] signatureBytes) throws CryptoException {

        if (key.isEddsa()) {
            if (prehash) {
                return verifyRaw(input, signatureBytes);
            }
            throw new CodecException(StringTable.joinInts(354, 39, 99));
        }

        if (input == null) {
            throw new NullArgumentException(StringTable.joinInts(393, 7, 80));
        }
        if (signatureBytes == null) {
            throw new NullArgumentException(StringTable.joinInts(400, 12, 108));
        }
        if (key.publicKey == null || key.sharedSecret == null) {
            throw new CryptoException(StringTable.joinInts(412, 37, 91));
        }
        // Once finalized, verification ends in a CodecException with code 702.
        if (finalized) {
            reduceSecret(signatureBytes, key.algorithm);
            throw new CodecException(702, StringTable.joinInts(940, 16, 37));
        }

        CurveParameters params = key.getCurveParams();

        validateKey();

        BytePair result = new BytePair();

        // A signature that parseDerSignature rejects is read as raw r followed by s, and the first
        // half rounds down. Example: 65 bytes give a 32-byte r and a 33-byte s. Only an empty
        // array returns false here.
        boolean isDer = RandomBytes.parseDerSignature(signatureBytes, result);
        if (!isDer) {
            int split = signatureBytes.length >> 1;
            int rem = signatureBytes.length - split;
            if (rem <= 0) {
                return false;
            }
            result.data = new byte[split];
            result.tag = new byte[rem];
            System.arraycopy(signatureBytes, 0, result.data, 0, split);
            System.arraycopy(signatureBytes, split, result.tag, 0, rem);
        }

        byte[] modulus = params.modulus;
        byte[] order = params.order;
        byte[] a4 = params.coefA;
        byte[] field = params.coefD;
        byte[] baseXBytes = params.baseX;
        byte[] baseYBytes = params.baseY;
        byte[] pubKey = key.publicKey;
        byte[] sharedKey = key.sharedSecret;
        int bitLen = params.scalarBits;
        int curveMode = params.variant;

        if (modulus == null || modulus.length == 0 ||
            order == null || order.length == 0 ||
            a4 == null || a4.length == 0 ||
            field == null || field.length == 0 ||
            baseXBytes == null || baseXBytes.length == 0 ||
            baseYBytes == null || baseYBytes.length == 0 ||
            pubKey == null || pubKey.length == 0 ||
            sharedKey == null || sharedKey.length == 0) {
            throw new CryptoException(StringTable.joinInts(1105, 17, 118));
        }

        BigNat inputNat = new BigNat();
        BigNat baseXNat = new BigNat();
        BigNat baseYNat = new BigNat();
        BigNat aNat = new BigNat();
        BigNat dNat = new BigNat();
        BigNat modNat = new BigNat();
        BigNat ordNat = new BigNat();
        BigNat pubXNat = new BigNat();
        BigNat pubYNat = new BigNat();
        BigNat rNat = new BigNat();
        BigNat sNat = new BigNat();
        BigNat sInvNat = new BigNat();
        BigNat p1X = new BigNat();
        BigNat p1Y = new BigNat();
        BigNat p2X = new BigNat();
        BigNat p2Y = new BigNat();
        BigNat scalar1 = new BigNat();
        BigNat scalar2 = new BigNat();
        BigNat tempNat = new BigNat();

        BigNat.fromBytesRange(order, 0, order.length, ordNat);
        BigNat.fromBytesRange(modulus, 0, modulus.length, modNat);
        CurveParameters.toField(baseXBytes, ordNat, baseXNat);
        CurveParameters.toField(baseYBytes, ordNat, baseYNat);
        CurveParameters.toField(a4, ordNat, aNat);
        CurveParameters.toField(field, ordNat, dNat);

        // fieldMaxBits is the byte length of ordNat. Public coordinates longer than that skip the
        // whole check and lead to false.
        int fieldMaxBits = (BigNat.bitLength(ordNat) + 7) >> 3;

        if (pubKey.length <= fieldMaxBits && sharedKey.length <= fieldMaxBits) {

            CurveParameters.toField(pubKey, ordNat, pubXNat);
            CurveParameters.toField(sharedKey, ordNat, pubYNat);

            BigNat.fromBytesRange(input, 0, input.length, inputNat);
            BigNat.fromBytesRange(result.data, 0, result.data.length, rNat);
            BigNat.fromBytesRange(result.tag, 0, result.tag.length, sNat);

            // This is the same shortening as decrypt, so signer and verifier turn input into the
            // same number only when mode and strictMode match on both sides.
            if (mode == 1 && strictMode) {
                if (BigNat.isGreater(inputNat, modNat)) {
                    BigNat.modPow(inputNat, modNat, tempNat);
                    BigNat.copyFrom(inputNat, tempNat);
                }
            } else {
                int shift = (input.length << 3) - BigNat.bitLength(modNat);
                if (shift > 0) {
                    BigNat.shiftRightBits(inputNat, shift);
                }
            }

            // r and s must each be non-zero and not above modNat; otherwise control falls through
            // to false.
            if (!BigNat.isGreater(rNat, modNat) && !BigNat.isGreater(sNat, modNat) &&
                !BigNat.isZero(rNat) && !BigNat.isZero(sNat)) {

                // u1 goes to scalar1 for the base point and u2 to scalar2 for the public point,
                // each passed through modPow against modNat.
                BigNat.modInverse(sNat, modNat, tempNat, sInvNat);
                BigNat.multiply(sInvNat, inputNat, tempNat);
                BigNat.modPow(tempNat, modNat, scalar1);
                BigNat.multiply(sInvNat, rNat, tempNat);
                BigNat.modPow(tempNat, modNat, scalar2);


                // In both curve branches a ladder output with zero wordCount is treated as the
                // neutral point: the sum is then simply the other result.
                if (curveMode == 24577) {
                    FieldOps.ladderA(baseXNat, baseYNat, ordNat, aNat, scalar1, bitLen, p1X, p1Y);
                    FieldOps.ladderA(pubXNat, pubYNat, ordNat, aNat, scalar2, bitLen, p2X, p2Y);
                    if (p1X.wordCount == 0) {
                        // The sum is written into baseXNat and baseYNat, overwriting the base
                        // point, so both ladders must run before this step.
                        BigNat.copyFrom(baseXNat, p2X);
                        BigNat.copyFrom(baseYNat, p2Y);
                    } else if (p2X.wordCount == 0) {
                        BigNat.copyFrom(baseXNat, p1X);
                        BigNat.copyFrom(baseYNat, p1Y);
                    } else {
                        BigNat temp3 = new BigNat();
                        BigNat temp4 = new BigNat();
                        BigNat temp5 = new BigNat();
                        BigNat temp6 = new BigNat();
                        BigNat temp7 = new BigNat();
                        BigNat temp8 = new BigNat();

                        // The coordinate differences mod ordNat pick the case. Equal x and y means
                        // doubling. Equal x with different y gives the neutral point, marked by
                        // wordCount 0. Anything else takes the general addition.
                        FieldOps.modSub(p2X, p1X, ordNat, temp3);
                        FieldOps.modSub(p2Y, p1Y, ordNat, temp4);

                        if (FieldOps.isZeroMod(temp3, ordNat)) {
                            if (FieldOps.isZeroMod(temp4, ordNat)) {
                                // both points are equal: point doubling
                                if (p1X.wordCount != 0 && !FieldOps.isZeroMod(p1Y, ordNat)) {
                                    BigNat t1 = new BigNat();
                                    BigNat t2 = new BigNat();
                                    BigNat t3 = new BigNat();
                                    BigNat t4 = new BigNat();
                                    BigNat t5 = new BigNat();

                                    // Doubling runs only for a non-neutral point with non-zero y.
                                    // Its new x is stored in baseXNat before the y step reads it
                                    // back.
                                    FieldOps.mulWithTemp(p1X, p1X, ordNat, t4, t5, bitLen, t1);
                                    FieldOps.modSquare(t1, t1, ordNat, t2);
                                    FieldOps.modSquare(t2, t1, ordNat, t3);
                                    FieldOps.modSquare(t3, aNat, ordNat, t2);
                                    FieldOps.modSquare(p1Y, p1Y, ordNat, t1);
                                    FieldOps.modMul(t2, t1, ordNat, t3);
                                    FieldOps.mulWithTemp(t3, t3, ordNat, t4, t5, bitLen, t1);
                                    FieldOps.modSquare(p1X, p1X, ordNat, t2);
                                    FieldOps.modSub(t1, t2, ordNat, baseXNat);
                                    FieldOps.modSub(p1X, baseXNat, ordNat, t1);
                                    FieldOps.mulWithTemp(t3, t1, ordNat, t4, t5, bitLen, t2);
                                    FieldOps.modSub(t2, p1Y, ordNat, baseYNat);
                                } else {
                                    baseXNat.wordCount = 0;
                                }
                            } else {
                                baseXNat.wordCount = 0;
                            }
                        } else {
                            // General addition: temp6, built from the y and x differences, enters
                            // both the new x, where both old x values are subtracted, and the new
                            // y.
                            FieldOps.modMul(temp4, temp3, ordNat, temp6);
                            FieldOps.mulWithTemp(temp6, temp6, ordNat, temp7, temp8, bitLen, temp3);

                            FieldOps.modSub(temp3, p1X, ordNat, temp5);
                            FieldOps.modSub(temp5, p2X, ordNat, baseXNat);
                            FieldOps.modSub(p1X, baseXNat, ordNat, temp3);

                            FieldOps.mulWithTemp(temp6, temp3, ordNat, temp7, temp8, bitLen, temp5);
                            FieldOps.modSub(temp5, p1Y, ordNat, baseYNat);
                        }
                    }

                } else if (curveMode == 24578) {
                    // Variant 24578 has the same structure, but equality is tested with compareMod
                    // and doubling needs a non-zero x rather than a non-zero y.
                    FieldOps.ladderB(baseXNat, baseYNat, aNat, dNat, ordNat, scalar1, bitLen, p1X, p1Y);
                    FieldOps.ladderB(pubXNat, pubYNat, aNat, dNat, ordNat, scalar2, bitLen, p2X, p2Y);
                    if (p2X.wordCount == 0) {
                        BigNat.copyFrom(baseXNat, p1X);
                        BigNat.copyFrom(baseYNat, p1Y);
                    } else if (p1X.wordCount == 0) {
                        BigNat.copyFrom(baseXNat, p2X);
                        BigNat.copyFrom(baseYNat, p2Y);
                    } else {
                        BigNat temp3 = new BigNat();
                        BigNat temp4 = new BigNat();
                        BigNat temp5 = new BigNat();
                        BigNat temp6 = new BigNat();

                        if (FieldOps.compareMod(p1X, p2X, ordNat) == 0) {
                            if (FieldOps.compareMod(p1Y, p2Y, ordNat) == 0) {
                                // both points are equal: point doubling
                                if (p1X.wordCount != 0 && !FieldOps.isZeroMod(p1X, ordNat)) {
                                    BigNat t1 = new BigNat();
                                    BigNat t2 = new BigNat();
                                    BigNat t3 = new BigNat();

                                    FieldOps.modAddTo(p1Y, p1X, ordNat, t1);
                                    FieldOps.mulInto(p1X, t1, ordNat, t1);
                                    FieldOps.modInvStep(t1, ordNat, bitLen, t2);
                                    FieldOps.mulInto(t1, t2, ordNat, baseXNat);
                                    FieldOps.mulInto(baseXNat, aNat, ordNat, baseXNat);
                                    FieldOps.modInvStep(p1X, ordNat, bitLen, baseYNat);
                                    FieldOps.mulPow(t1, baseXNat, ordNat, bitLen, t3, t2);
                                    FieldOps.mulInto(baseYNat, t2, ordNat, baseYNat);
                                    FieldOps.mulInto(baseYNat, baseXNat, ordNat, baseYNat);
                                } else {
                                    baseXNat.wordCount = 0;
                                }
                            } else {
                                baseXNat.wordCount = 0;
                            }
                        } else {
                            // The general addition for this variant combines the products of the
                            // matching coordinates of the two points and the curve coefficient
                            // aNat into the new x, then derives the new y from it.
                            FieldOps.mulInto(p1X, p2X, ordNat, temp3);
                            FieldOps.mulInto(p1Y, p2Y, ordNat, temp4);
                            FieldOps.modAddTo(temp4, temp3, ordNat, temp5);
                            FieldOps.modInvStep(temp5, ordNat, bitLen, baseXNat);
                            FieldOps.mulInto(baseXNat, temp5, ordNat, baseXNat);
                            FieldOps.mulInto(baseXNat, temp3, ordNat, baseXNat);
                            FieldOps.mulInto(baseXNat, aNat, ordNat, baseXNat);

                            FieldOps.mulInto(p1X, baseXNat, ordNat, temp3);
                            FieldOps.mulPow(temp5, temp3, ordNat, bitLen, temp6, baseYNat);
                            FieldOps.mulInto(baseYNat, baseXNat, ordNat, baseYNat);
                            FieldOps.mulInto(baseYNat, p1Y, ordNat, baseYNat);
                        }
                    }
                } else {
                    throw new CryptoException(StringTable.joinInts(1122, 17, 82));
                }

                // A neutral sum has no coordinate to compare and reaches the final false.
                if (baseXNat.wordCount != 0) {
                    BigNat.modPow(baseXNat, modNat, tempNat);
                    return BigNat.isEqual(tempNat, rNat);
                }
            }
        }

        return false;
    }

    /**
     * Fills key.algorithm, publicKey, sharedSecret and, when present, privateSeed from a blob with
     * an 8-byte header followed by two or three equal-length parts. The part length is
     * (data.length - 8) divided by the part count, and that length alone picks the algorithm;
     * unknown lengths throw CodecException. When no third part exists, privateSeed keeps whatever
     * value it had. data needs at least four bytes, since the header is read before any length
     * check.
     */
    public void decodeKey(byte[] data) {

        // Blobs whose first four bytes match neither header value take this branch. Here an even
        // byte 3 means three parts and an odd one means two.
        if ((data[0] != 0x45 || data[1] != 0x43 || data[2] != 0x44 || data[3] != 0x50) &&
            (data[0] != 0x45 || data[1] != 0x43 || data[2] != 0x44 || data[3] != 0x56)) {

            int pLen = (data[3] % 2 == 0) ? 3 : 2;

            // Example: 104 bytes with an even byte 3 give (104-8)/3 = 32, so algorithm 0 with
            // 32-byte parts; part lengths 48 and 66 select algorithms 1 and 2.
            int yLen = (data.length - 8) / pLen;

            if (yLen == 32) {
                key.algorithm = 0;
            } else if (yLen == 48) {
                key.algorithm = 1;
            } else if (yLen == 66) {
                key.algorithm = 2;
            } else {
                throw new CodecException(StringTable.joinInts(894, 14, 62));
            }

            key.publicKey = new byte[yLen];
            key.sharedSecret = new byte[yLen];

            int start = 8;
            System.arraycopy(data, start, key.publicKey, 0, key.publicKey.length);
            start += yLen;
            System.arraycopy(data, start, key.sharedSecret, 0, key.sharedSecret.length);
            start += yLen;

            if (pLen == 3) {
                key.privateSeed = new byte[yLen];
                System.arraycopy(data, start, key.privateSeed, 0, key.privateSeed.length);
            }

        } else {

            if (data[3] != 0x56 && data[3] != 0x50) {
                throw new CodecException(StringTable.joinInts(986, 20, 119));
            }

            // Header byte 3 equal to 0x56 adds a third part holding privateSeed; 0x50 gives two
            // parts.
            boolean hasSeed = (data[3] == 0x56);

            int pLen = 2;
            if (hasSeed) {
                pLen++;
            }

            int yLen = (data.length - 8) / pLen;

            // Part lengths 29 and 21 are one byte longer than the stored values. yLen is cut to 28
            // or 20, one byte is skipped after publicKey and, with a seed, two bytes before
            // privateSeed. Example: a 95-byte three-part blob gives (95-8)/3 = 29, so algorithm 9
            // reads publicKey from bytes 8 to 35, sharedSecret from 37 to 64 and privateSeed from
            // 67 to 94.
            boolean isType2 = false;
            if (yLen == 32) {
                key.algorithm = 10;
            } else if (yLen == 29) {
                key.algorithm = 9;
                yLen--;
                isType2 = true;
            } else if (yLen == 24) {
                key.algorithm = 8;
            } else if (yLen == 21) {
                key.algorithm = 7;
                yLen--;
                isType2 = true;
            } else {
                throw new CodecException(StringTable.joinInts(972, 14, 25));
            }

            key.publicKey = new byte[yLen];
            key.sharedSecret = new byte[yLen];

            int start = 8;

            System.arraycopy(data, start, key.publicKey, 0, key.publicKey.length);
            start += yLen;

            if (isType2) {
                start++;
            }

            System.arraycopy(data, start, key.sharedSecret, 0, key.sharedSecret.length);
            start += yLen;

            if (hasSeed) {
                key.privateSeed = new byte[yLen];

                if (isType2) {
                    start += 2;
                }

                System.arraycopy(data, start, key.privateSeed, 0, key.privateSeed.length);
            }
        }
    }

    /**
     * Builds an Ed25519 or Ed448 signature from encryptedSecret as the seed and encryptedKey as
     * the public key. The seed is hashed and one part is clamped into the secret scalar. The other
     * part goes with the message into a first hash that yields the nonce and its encoding in the
     * first half of out. A second hash over that encoding, the public key and the message is then
     * combined with both scalars into the second half. The 32-byte curve returns 64 bytes and the
     * 57-byte curve 114; any other key type throws.
     */
    public byte[] sign(byte[] message) throws CryptoException {

        if (finalized) {
            throw new CryptoException(StringTable.joinInts(1854, 30, 37));
        }

        byte[] seed = key.encryptedSecret;
        byte[] publicKey = key.encryptedKey;

        // Seed and public key must both exist and have equal length; each curve branch then
        // requires exactly 32 or 57 bytes.
        if (seed == null || publicKey == null || seed.length != publicKey.length) {
            throw new CryptoException(StringTable.joinInts(1884, 17, 50));
        }


        byte[] out = null;


        if (key.isEd25519()) {

            out = new byte[64];

            if (prehash) {

                int messageOff = 0;
                int messageLen = message.length;
                // prehashInput is fixed to true, so message is taken as an already computed
                // 64-byte digest and copied; other lengths throw preHashLengthError.
                boolean prehashInput = true;
                byte[] contextData = context;

                byte[] key2 = key.encryptedKey;
                byte[] seedData = key.encryptedSecret;

                if (seedData.length != 32 || key2.length != 32) {
                    throw new CryptoException(keyLengthError);
                }

                if (contextData.length > 255) {
                    throw new CryptoException(contextLengthError);
                }

                if (out.length < 64) {
                    throw new CryptoException(signatureLengthError);
                }


                QuadSlots s = new QuadSlots();

                CipherHandle hash = RandomBytes.newCipherEngine(StringTable.joinInts(2127, 6, 55));

                byte[] hashedMessage;

                if (prehashInput) {

                    if (messageLen != 64) {
                        throw new CryptoException(preHashLengthError);
                    }

                    hashedMessage = new byte[messageLen];
                    System.arraycopy(message, messageOff, hashedMessage, 0, messageLen);

                } else {
                    hashedMessage = hash.processRange(message, messageOff, messageLen);
                    hash.init();
                }

                // hashedKey is the seed's digest and nonceKey points at the same array, so the
                // clamping below changes both. Bytes 32 to 63 stay unclamped for the nonce hash.
                byte[] hashedKey = hash.processRange(seedData, 0, seedData.length);

                byte[] nonceKey = hashedKey;
                // Bytes 0 to 31 are clamped into the secret scalar: the low three bits of byte 0
                // are cleared, the top two bits of byte 31 are cleared and bit 6 is set. Example:
                // byte 31 = 0xFF becomes 0x3F and then 0x7F.
                nonceKey[0] &= 0xF8;
                nonceKey[31] &= 0x3F;
                nonceKey[31] |= 0x40;

                // init resets the engine, because the seed digest above was taken with the same
                // engine and the nonce hash must start fresh.
                hash.init();

                // The nonce hash covers, in order, the prehash domain prefix, the context length,
                // the context, digest bytes 32 to 63, and finally the 64-byte message digest
                // through doFinal.
                hash.processBytes(domainPrefixEd25519Ph, 0, domainPrefixEd25519Ph.length, domainPrefixEd25519Ph, 0);

                byte[] contextLength = HeaderEncoder.minimalBigEndianBytes(contextData.length);

                int contextLengthLen = contextLength.length;
                hash.update(contextLength, 0, contextLengthLen);
                System.arraycopy(contextLength, 0, contextLength, 0, contextLengthLen);

                int len = contextData.length;
                hash.update(contextData, 0, len);
                System.arraycopy(contextData, 0, contextData, 0, len);

                hash.update(nonceKey, 32, 32);
                System.arraycopy(nonceKey, 32, nonceKey, 32, 32);

                hash.doFinal(hashedMessage, 0, hashedMessage.length);

                // The nonce digest goes through prepareScalar and decodeScalar, and encodeSlots
                // writes the result into out[0..31], which the second hash reads next.
                byte[] dRaw = hash.output;

                CurveOps.prepareScalar(dRaw);
                CurveOps.decodeScalar(s, dRaw);
                CurveOps.encodeSlots(out, s);

                // The second hash repeats the prefix and context, then takes out[0..31], the
                // 32-byte public key and the message digest. Its result goes with the clamped
                // scalar and the nonce into signCombine, which fills out[32..63].
                hash.init();

                hash.processBytes(domainPrefixEd25519Ph, 0, domainPrefixEd25519Ph.length,
                				  domainPrefixEd25519Ph, 0);

                int contextLengthLen1 = contextLength.length;
                hash.update(contextLength, 0, contextLengthLen1);
                System.arraycopy(contextLength, 0, contextLength, 0, contextLengthLen1);

                len = contextData.length;
                hash.update(contextData, 0, len);
                System.arraycopy(contextData, 0, contextData, 0, len);

                hash.update(out, 0, 32);
                System.arraycopy(out, 0, out, 0, 32);

                hash.update(key2, 0, 32);
                System.arraycopy(key2, 0, key2, 0, 32);

                hash.doFinal(hashedMessage, 0, hashedMessage.length);

                byte[] hRaw = hash.output;
                CurveOps.prepareScalar(hRaw);

                CurveOps.signCombine(out, 32, hRaw, nonceKey, dRaw);

            } else {

                byte[] contextData = context;

                // A null or empty context selects the plain scheme, with no domain prefix or
                // context in either hash; a non-empty one takes the prefixed branch below.
                if (contextData == null || contextData.length == 0) {

                    int messageOff = 0;
                    int messageLen = message.length;

                    byte[] key2 = key.encryptedKey;
                    byte[] seedData = key.encryptedSecret;

                    if (seedData.length != 32 || key2.length != 32) {
                        throw new CryptoException(keyLengthError);
                    }

                    if (out.length < 64) {
                        throw new CryptoException(signatureLengthError);
                    }


                    QuadSlots s = new QuadSlots();

                    CipherHandle hash = RandomBytes.newCipherEngine(StringTable.joinInts(2115, 6, 60));

                    byte[] hashedKey = hash.processRange(seedData, 0, seedData.length);

                    byte[] nonceKey = hashedKey;
                    nonceKey[0] &= 0xF8;
                    nonceKey[31] &= 0x3F;
                    nonceKey[31] |= 0x40;

                    hash.init();

                    hash.update(nonceKey, 32, 32);
                    System.arraycopy(hashedKey, 32, nonceKey, 32, 32);

                    // Here the message itself ends the nonce hash, in any length, instead of a
                    // 64-byte digest.
                    hash.doFinal(message, messageOff, messageLen);

                    byte[] dRaw = hash.output;
                    CurveOps.prepareScalar(dRaw);
                    CurveOps.decodeScalar(s, dRaw);
                    CurveOps.encodeSlots(out, s);
                    hash.init();

                    // The second hash takes out[0..31], the public key and again the whole
                    // message, with nothing in front.
                    hash.update(out, 0, 32);
                    System.arraycopy(out, 0, out, 0, 32);

                    hash.update(key2, 0, 32);
                    System.arraycopy(key2, 0, key2, 0, 32);

                    hash.doFinal(message, messageOff, messageLen);

                    byte[] hRaw = hash.output;
                    CurveOps.prepareScalar(hRaw);

                    CurveOps.signCombine(out, 32, hRaw, nonceKey, dRaw);

                } else {

                    int messageOff = 0;
                    int messageLen = message.length;

                    byte[] key2 = key.encryptedKey;
                    byte[] seedData = key.encryptedSecret;

                    if (seedData.length != 32 || key2.length != 32) {
                        throw new CryptoException(keyLengthError);
                    }

                    // On this path the context must be 1 to 255 bytes.
                    if (contextData.length == 0 || contextData.length > 255) {
                        throw new CryptoException(contextLengthError);
                    }

                    if (out.length < 64) {
                        throw new CryptoException(signatureLengthError);
                    }


                    QuadSlots s = new QuadSlots();

                    CipherHandle hash = RandomBytes.newCipherEngine(StringTable.joinInts(2121, 6, 126));

                    byte[] hashedKey = hash.processAll(seedData);

                    byte[] nonceKey = hashedKey;
                    nonceKey[0] &= 0xF8;
                    nonceKey[31] &= 0x3F;
                    nonceKey[31] |= 0x40;

                    hash.init();

                    // Unlike the plain branch, both hashes start with the non-prehash domain
                    // prefix followed by the context length and the context.
                    hash.processBytes(domainPrefixEd25519, 0, domainPrefixEd25519.length, domainPrefixEd25519, 0);

                    byte[] contextLength = HeaderEncoder.minimalBigEndianBytes(contextData.length);

                    int contextLengthLen = contextLength.length;
                    hash.update(contextLength, 0, contextLengthLen);
                    System.arraycopy(contextLength, 0, contextLength, 0, contextLengthLen);

                    int len = contextData.length;
                    hash.update(contextData, 0, len);
                    System.arraycopy(contextData, 0, contextData, 0, len);

                    hash.update(nonceKey, 32, 32);
                    System.arraycopy(nonceKey, 32, nonceKey, 32, 32);

                    hash.doFinal(message, messageOff, messageLen);

                    byte[] dRaw = hash.output;
                    CurveOps.prepareScalar(dRaw);
                    CurveOps.decodeScalar(s, dRaw);
                    CurveOps.encodeSlots(out, s);
                    hash.init();

                    hash.processBytes(domainPrefixEd25519, 0, domainPrefixEd25519.length, domainPrefixEd25519, 0);

                    int contextLengthLen1 = contextLength.length;
                    hash.update(contextLength, 0, contextLengthLen1);
                    System.arraycopy(contextLength, 0, contextLength, 0, contextLengthLen1);

                    len = contextData.length;
                    hash.update(contextData, 0, len);
                    System.arraycopy(contextData, 0, contextData, 0, len);

                    hash.update(out, 0, 32);
                    System.arraycopy(out, 0, out, 0, 32);

                    hash.update(key2, 0, 32);
                    System.arraycopy(key2, 0, key2, 0, 32);

                    hash.doFinal(message, messageOff, messageLen);

                    byte[] hRaw = hash.output;
                    CurveOps.prepareScalar(hRaw);

                    CurveOps.signCombine(out, 32, hRaw, nonceKey, dRaw);
                }
            }

        } else if (key.isEd448()) {

            out = new byte[114];

            if (prehash) {

                int messageOff = 0;
                int messageLen = message.length;
                boolean prehashInput = true;
                byte[] contextData = context;

                byte[] key2 = key.encryptedKey;
                byte[] seedData = key.encryptedSecret;

                // The 57-byte curve needs a 57-byte seed and public key, and its signature buffer
                // is fixed at 114 bytes.
                if (seedData.length != 57 || key2.length != 57) {
                    throw new CryptoException(keyLengthError);
                }

                if (contextData.length > 255) {
                    throw new CryptoException(contextLengthError);
                }

                if (out.length != 114) {
                    throw new CryptoException(signatureLengthError);
                }

                StateBlock2 keySlot = new StateBlock2();

                LargeBufferConfig hash = new LargeBufferConfig();

                byte[] hashedMessage;

                if (prehashInput) {
                    if (messageLen != 64) {
                        throw new CryptoException(preHashLengthError);
                    }

                    hashedMessage = new byte[messageLen];
                    System.arraycopy(message, messageOff, hashedMessage, 0, messageLen);

                } else {
                    hash.mode = 512;
                    hashedMessage = hash.processRange(message, messageOff, messageLen);
                }

                hash.init();

                hash.mode = 912;
                // The seed is hashed and the result read as two 57-byte halves. Bytes 0 to 56
                // become the secret after clamping, which clears the low two bits of byte 0 and
                // sets the top bit of byte 55 (0xFF in byte 0 becomes 0xFC). Bytes 57 to 113 feed
                // the nonce hash.
                byte[] seedBytes = hash.processRange(seedData, 0, 57);
                byte[] secretKey = seedBytes;

                secretKey[0] &= 0xFC;
                secretKey[55] |= 0x80;

                int[] s = new int[14];
                // s receives the clamped scalar unpacked into 14 ints; it is used again only by
                // addScaled at the end.
                CurveOps.unpackLimbs(s, seedBytes);

                hash.init();

                hash.mode = 912;
                // The nonce hash takes the prehash prefix for this curve, the context length, the
                // context, digest bytes 57 to 113 and the 64-byte message digest.
                hash.processBytes(domainPrefixEd448Ph, 0, domainPrefixEd448Ph.length, domainPrefixEd448Ph, 0);

                byte[] contextLength = HeaderEncoder.minimalBigEndianBytes(contextData.length);

                int contextLengthLen = contextLength.length;
                hash.update(contextLength, 0, contextLengthLen);
                System.arraycopy(contextLength, 0, contextLength, 0, contextLengthLen);

                int len = contextData.length;
                hash.update(contextData, 0, len);
                System.arraycopy(contextData, 0, contextData, 0, len);

                hash.update(secretKey, 57, 57);
                System.arraycopy(seedBytes, 57, secretKey, 57, 57);

                hash.doFinal(hashedMessage, 0, hashedMessage.length);

                // The digest is unpacked into dRaw, and packInts with packBytes fill the start of
                // out, which the second hash reads as out[0..56].
                byte[] digest = RandomBytes.getDigestBytes(hash);

                int[] dRaw = new int[14];
                CurveOps.unpackInts(dRaw, digest, digest.length);

                CurveOps.packInts(keySlot, dRaw);
                CurveOps.packBytes(out, keySlot);

                hash.init();

                // The second hash repeats the prefix and context, then takes out[0..56], the
                // 57-byte public key and the message digest.
                hash.mode = 912;
                hash.processBytes(domainPrefixEd448Ph, 0, domainPrefixEd448Ph.length, domainPrefixEd448Ph, 0);

                int contextLengthLen1 = contextLength.length;
                hash.update(contextLength, 0, contextLengthLen1);
                System.arraycopy(contextLength, 0, contextLength, 0, contextLengthLen1);

                len = contextData.length;
                hash.update(contextData, 0, len);
                System.arraycopy(contextData, 0, contextData, 0, len);

                hash.update(out, 0, 57);
                System.arraycopy(out, 0, out, 0, 57);

                hash.update(key2, 0, 57);
                System.arraycopy(key2, 0, key2, 0, 57);

                hash.doFinal(hashedMessage, 0, hashedMessage.length);

                byte[] nonceBytes = hash.output;

                int[] hRaw = new int[14];
                CurveOps.unpackInts(hRaw, nonceBytes, nonceBytes.length);

                // addScaled combines dRaw, hRaw and s, 14 ints each, with factor -1 and leaves the
                // result in dRaw. packBytesN takes 56 bytes of it for out[57..112], and out[113]
                // is set to zero.
                CurveOps.addScaled(dRaw, 14, hRaw, 14, s, 14, -1);

                byte[] partial = new byte[56];

                CurveOps.packBytesN(partial, dRaw, 56);

                System.arraycopy(partial, 0, out, 57, 56);

                out[113] = 0;

            } else {

                // Unlike the 32-byte curve, this curve always hashes its domain prefix and the
                // context length, even for an empty context. The prefix differs from the prehash
                // one only in its last byte, and the message itself takes the place of the 64-byte
                // digest.
                byte[] contextData = context;

                int messageOff = 0;
                int messageLen = message.length;

                byte[] key2 = key.encryptedKey;
                byte[] seedData = key.encryptedSecret;

                if (seedData.length != 57 || key2.length != 57) {
                    throw new CryptoException(keyLengthError);
                }

                if (contextData.length > 255) {
                    throw new CryptoException(contextLengthError);
                }

                if (out.length != 114) {
                    throw new CryptoException(signatureLengthError);
                }


                StateBlock2 keySlot = new StateBlock2();

                LargeBufferConfig hash = new LargeBufferConfig();

                hash.mode = 912;
                byte[] seedBytes = hash.processRange(seedData, 0, 57);
                byte[] secretKey = seedBytes;

                secretKey[0] &= 0xFC;
                secretKey[55] |= 0x80;

                int[] s = new int[14];
                CurveOps.unpackLimbs(s, seedBytes);

                hash.init();

                hash.mode = 912;
                hash.processBytes(domainPrefixEd448, 0, domainPrefixEd448.length, domainPrefixEd448, 0);

                byte[] contextLength = HeaderEncoder.minimalBigEndianBytes(contextData.length);

                int contextLengthLen = contextLength.length;
                hash.update(contextLength, 0, contextLengthLen);
                System.arraycopy(contextLength, 0, contextLength, 0, contextLengthLen);

                int len = contextData.length;
                hash.update(contextData, 0, len);
                System.arraycopy(contextData, 0, contextData, 0, len);

                hash.update(seedBytes, 57, 57);
                System.arraycopy(seedBytes, 57, secretKey, 57, 57);

                hash.doFinal(message, messageOff, messageLen);
                byte[] hashedKey = RandomBytes.getDigestBytes(hash);

                int[] dRaw = new int[14];
                CurveOps.unpackInts(dRaw, hashedKey, hashedKey.length);

                CurveOps.packInts(keySlot, dRaw);
                CurveOps.packBytes(out, keySlot);

                hash.init();

                hash.mode = 912;
                hash.processBytes(domainPrefixEd448, 0, domainPrefixEd448.length, domainPrefixEd448, 0);

                int contextLengthLen1 = contextLength.length;
                hash.update(contextLength, 0, contextLengthLen1);
                System.arraycopy(contextLength, 0, contextLength, 0, contextLengthLen1);

                len = contextData.length;
                hash.update(contextData, 0, len);
                System.arraycopy(contextData, 0, contextData, 0, len);

                hash.update(out, 0, 57);
                System.arraycopy(out, 0, out, 0, 57);

                hash.update(key2, 0, 57);
                System.arraycopy(key2, 0, key2, 0, 57);

                hash.doFinal(message, messageOff, messageLen);

                byte[] nonceBytes = hash.output;
                int[] hRaw = new int[14];
                CurveOps.unpackInts(hRaw, nonceBytes, nonceBytes.length);

                CurveOps.addScaled(dRaw, 14, hRaw, 14, s, 14, -1);

                byte[] partial = new byte[56];

                CurveOps.packBytesN(partial, dRaw, 56);

                System.arraycopy(partial, 0, out, 57, 56);

                out[113] = 0;
            }

        } else {
            throw new CryptoException(StringTable.joinInts(1901, 17, 9));
        }

        return out;
    }

    /**
     * Checks a signature in sign's format against message, with encryptedKey as the public key,
     * following sign's branches. The same prefix, context and prehash rules decide the hashed
     * bytes. The hash result, the decoded public key and the signature's second half are then
     * combined by CurveOps and compared with the first half. A wrong sig length, a public key that
     * fails to decode or a rejected scalar returns false, while context, prehash-length and
     * per-branch key-length violations throw.
     */
    public boolean verifyRaw(byte[] message, byte[] sig) throws CryptoException {

        if (finalized) {
            throw new CryptoException(StringTable.joinInts(1918, 30, 61));
        }

        // A missing public key, or one whose length differs from getBitLength(), yields false
        // rather than an exception.
        if (key.encryptedKey == null || key.encryptedKey.length != key.getBitLength()) {
            return false;
        }

        if (key.isEd25519()) {

            if (sig.length != 64) {
                return false;
            }

            if (prehash) {

                int messageOff = 0;
                int messageLen = message.length;
                boolean prehashInput = true;
                byte[] contextData = context;

                byte[] key2 = key.encryptedKey;
                if (key2.length != 32) {
                    throw new CryptoException(publicKeyLengthError);
                }

                if (sig.length != 64) {
                    throw new CryptoException(signatureLengthError);
                }

                if (contextData.length > 255) {
                    throw new CryptoException(contextLengthError);
                }


                QuadSlots s = new QuadSlots();

                HandshakeHashes transcript = new HandshakeHashes();

                // Byte 63 must have its top three bits clear and the public key must pass
                // isValidPoint before any hashing is done.
                boolean ok = ((sig[63] & 0xE0) == 0) && CurveOps.isValidPoint(s, key2);
                if (!ok) {
                    return false;
                }

                CipherHandle hash = RandomBytes.newCipherEngine(StringTable.joinInts(2145, 6, 105));

                byte[] hashedMessage;

                if (prehashInput) {

                    if (messageLen != 64) {
                        throw new CryptoException(preHashLengthError);
                    }

                    hashedMessage = new byte[messageLen];
                    System.arraycopy(message, messageOff, hashedMessage, 0, messageLen);

                } else {
                    hashedMessage = hash.processRange(message, messageOff, messageLen);
                    hash.init();
                }

                // sigS holds signature bytes 32 to 63, the half that sign filled through
                // signCombine.
                byte[] sigS = new byte[32];
                System.arraycopy(sig, 32, sigS, 0, 32);

                byte[] contextLength = HeaderEncoder.minimalBigEndianBytes(contextData.length);

                // The hash order matches sign's second hash: prehash prefix, context length,
                // context, sig[0..31], public key, message digest.
                hash.processBytes(domainPrefixEd25519Ph, 0, domainPrefixEd25519Ph.length, domainPrefixEd25519Ph, 0);

                int contextLengthLen = contextLength.length;
                hash.update(contextLength, 0, contextLengthLen);
                System.arraycopy(contextLength, 0, contextLength, 0, contextLengthLen);

                int len = contextData.length;
                hash.update(contextData, 0, len);
                System.arraycopy(contextData, 0, contextData, 0, len);

                hash.update(sig, 0, 32);
                System.arraycopy(sig, 0, sig, 0, 32);

                hash.update(key2, 0, 32);
                System.arraycopy(key2, 0, key2, 0, 32);

                hash.doFinal(hashedMessage, 0, hashedMessage.length);

                byte[] hRaw = hash.output;
                CurveOps.prepareScalar(hRaw);

                // hashTranscript and finishHash turn hRaw, the decoded public key and sigS into 32
                // bytes that must equal sig[0..31]. The loop returns false at the first differing
                // byte.
                CurveOps.hashTranscript(transcript, hRaw, s, sigS);

                byte[] computed = new byte[32];
                CurveOps.finishHash(computed, transcript);

                boolean valid = true;

                int i = 0;
                while (i < 32) {
                    if (computed[i] != sig[i]) {
                        valid = false;
                        break;
                    }
                    i++;
                }

                return valid;

            } else {

                byte[] contextData = context;

                // A non-empty context takes the prefixed branch. Null or empty falls through to
                // the plain branch after it, matching sign's choice.
                if (contextData != null && contextData.length != 0) {

                    int messageOff = 0;
                    int messageLen = message.length;

                    byte[] key2 = key.encryptedKey;
                    if (key2.length != 32) {
                        throw new CryptoException(publicKeyLengthError);
                    }

                    if (sig.length != 64) {
                        throw new CryptoException(signatureLengthError);
                    }

                    if (contextData.length == 0 || contextData.length > 255) {
                        throw new CryptoException(contextLengthError);
                    }


                    QuadSlots s = new QuadSlots();

                    HandshakeHashes transcript = new HandshakeHashes();

                    CipherHandle h = RandomBytes.newCipherEngine(StringTable.joinInts(2139, 6, 94));

                    boolean ok = ((sig[63] & 0xE0) == 0) && CurveOps.isValidPoint(s, key2);
                    if (!ok) {
                        return false;
                    }

                    byte[] sigS = new byte[32];
                    System.arraycopy(sig, 32, sigS, 0, 32);

                    byte[] contextLength = HeaderEncoder.minimalBigEndianBytes(contextData.length);

                    h.processBytes(domainPrefixEd25519, 0, domainPrefixEd25519.length, domainPrefixEd25519, 0);

                    int contextLengthLen = contextLength.length;
                    h.update(contextLength, 0, contextLengthLen);
                    System.arraycopy(contextLength, 0, contextLength, 0, contextLengthLen);

                    int len = contextData.length;
                    h.update(contextData, 0, len);
                    System.arraycopy(contextData, 0, contextData, 0, len);

                    h.update(sig, 0, 32);
                    System.arraycopy(sig, 0, sig, 0, 32);

                    h.update(key2, 0, 32);
                    System.arraycopy(key2, 0, key2, 0, 32);

                    h.doFinal(message, messageOff, messageLen);

                    byte[] hRaw = h.output;
                    CurveOps.prepareScalar(hRaw);

                    CurveOps.hashTranscript(transcript, hRaw, s, sigS);

                    byte[] computed = new byte[32];
                    CurveOps.finishHash(computed, transcript);

                    boolean valid = true;

                    int i = 0;
                    while (i < 32) {
                        if (computed[i] != sig[i]) {
                            valid = false;
                            break;
                        }
                        i++;
                    }

                    return valid;
                }

                int messageOff = 0;
                int messageLen = message.length;

                byte[] key2 = key.encryptedKey;
                if (key2.length != 32) {
                    throw new CryptoException(publicKeyLengthError);
                }

                if (sig.length != 64) {
                    throw new CryptoException(signatureLengthError);
                }


                QuadSlots s = new QuadSlots();

                HandshakeHashes transcript = new HandshakeHashes();

                CipherHandle h = RandomBytes.newCipherEngine(StringTable.joinInts(2133, 6, 81));

                boolean ok = ((sig[63] & 0xE0) == 0) && CurveOps.isValidPoint(s, key2);
                if (!ok) {
                    return false;
                }

                byte[] sigS = new byte[32];
                System.arraycopy(sig, 32, sigS, 0, 32);

                // The plain branch has no prefix or context, only sig[0..31], the public key and
                // the whole message.
                h.update(sig, 0, 32);
                System.arraycopy(sig, 0, sig, 0, 32);

                h.update(key2, 0, 32);
                System.arraycopy(key2, 0, key2, 0, 32);

                h.doFinal(message, messageOff, messageLen);

                byte[] hRaw = h.output;
                CurveOps.prepareScalar(hRaw);

                CurveOps.hashTranscript(transcript, hRaw, s, sigS);

                byte[] computed = new byte[32];
                CurveOps.finishHash(computed, transcript);

                boolean valid = true;

                int i = 0;
                while (i < 32) {
                    if (computed[i] != sig[i]) {
                        valid = false;
                        break;
                    }
                    i++;
                }

                return valid;

            }

        } else if (key.isEd448()) {

            // The 57-byte curve needs exactly 114 bytes with the last byte zero, and both the
            // public key and the signature's first 57 bytes must pass decodePointChecked.
            if (sig.length != 114) {
                return false;
            }

            if (prehash) {

                int messageOff = 0;
                int messageLen = message.length;
                boolean prehashInput = true;
                byte[] contextData = context;

                byte[] key2 = key.encryptedKey;
                if (key2.length != 57) {
                    throw new CryptoException(publicKeyLengthError);
                }

                if (sig.length != 114) {
                    throw new CryptoException(signatureLengthError);
                }

                if (contextData.length > 255) {
                    throw new CryptoException(contextLengthError);
                }


                StateBlock2 A = new StateBlock2();
                StateBlock2 B = new StateBlock2();

                BlockState h = new BlockState();
                BlockState lhs = new BlockState();
                BlockState rhs = new BlockState();

                CipherContext t = new CipherContext();

                boolean ok = (sig[113] == 0)
                        && CurveOps.decodePointChecked(A, key2)
                        && CurveOps.decodePointChecked(B, sig);
                if (!ok) {
                    return false;
                }

                byte[] sigS = new byte[57];
                int[] s = new int[14];

                System.arraycopy(sig, 57, sigS, 0, 57);

                // The scalar half, bytes 57 to 113, must get a non-zero result from unpackLimbs
                // before any hashing is done.
                boolean scalarOk = CurveOps.unpackLimbs(s, sigS) != 0;
                if (!scalarOk) {
                    return false;
                }

                LargeBufferConfig hash = new LargeBufferConfig();

                byte[] hashedMessage;

                if (prehashInput) {
                    if (messageLen != 64) {
                        throw new CryptoException(preHashLengthError);
                    }

                    hashedMessage = new byte[messageLen];
                    System.arraycopy(message, messageOff, hashedMessage, 0, messageLen);

                } else {
                    hash.mode = 512;
                    hashedMessage = hash.processRange(message, messageOff, messageLen);
                }

                hash.init();

                hash.mode = 912;
                // The hash order matches sign's second hash for this curve: prehash prefix,
                // context length, context, sig[0..56], public key, message digest.
                hash.processBytes(domainPrefixEd448Ph, 0, domainPrefixEd448Ph.length, domainPrefixEd448Ph, 0);

                byte[] contextLength = HeaderEncoder.minimalBigEndianBytes(contextData.length);

                int contextLengthLen = contextLength.length;
                hash.update(contextLength, 0, contextLengthLen);
                System.arraycopy(contextLength, 0, contextLength, 0, contextLengthLen);

                int len = contextData.length;
                hash.update(contextData, 0, len);
                System.arraycopy(contextData, 0, contextData, 0, len);

                hash.update(sig, 0, 57);
                System.arraycopy(sig, 0, sig, 0, 57);

                hash.update(key2, 0, 57);
                System.arraycopy(key2, 0, key2, 0, 57);

                hash.doFinal(hashedMessage, 0, hashedMessage.length);

                byte[] nonceBytes = RandomBytes.getDigestBytes(hash);

                int[] hRaw = new int[14];
                int[] sigLimbs = new int[14];
                CurveOps.unpackInts(hRaw, nonceBytes, nonceBytes.length);
                CurveOps.unpackLimbs(sigLimbs, sig);

                // The unpacked scalar, the hash result and the two decoded encodings are combined
                // by CurveOps into two states, which are normalized and compared; their equality
                // is the result.
                CurveOps.loadStateBits(lhs, s, 448);
                CurveOps.convertState(h, A);
                CurveOps.loadState(h, hRaw);
                CurveOps.convertState(rhs, B);
                CurveOps.mixState(t, rhs);
                CurveOps.mixStateBack(h, t);

                CurveOps.normalizeState(lhs);
                CurveOps.normalizeState(h);

                return CurveOps.statesEqual(h, lhs);

            } else {

                int messageOff = 0;
                int messageLen = message.length;

                byte[] contextData = context;

                byte[] key2 = key.encryptedKey;
                if (key2.length != 57) {
                    throw new CryptoException(publicKeyLengthError);
                }

                if (sig.length != 114) {
                    throw new CryptoException(signatureLengthError);
                }

                if (contextData.length > 255) {
                    throw new CryptoException(contextLengthError);
                }


                StateBlock2 A = new StateBlock2();
                StateBlock2 B = new StateBlock2();

                BlockState h = new BlockState();
                BlockState lhs = new BlockState();
                BlockState rhs = new BlockState();

                CipherContext t = new CipherContext();

                boolean ok = (sig[113] == 0)
                        && CurveOps.decodePointChecked(A, key2)
                        && CurveOps.decodePointChecked(B, sig);
                if (!ok) {
                    return false;
                }

                byte[] sigS = new byte[57];
                int[] s = new int[14];

                System.arraycopy(sig, 57, sigS, 0, 57);

                boolean scalarOk = CurveOps.unpackLimbs(s, sigS) != 0;
                if (!scalarOk) {
                    return false;
                }

                CipherHandle hash = new LargeBufferConfig();

                hash.mode = 912;
                // The non-prehash branch still hashes its own prefix and the context length first,
                // then sig[0..56], the public key and the whole message.
                hash.processBytes(domainPrefixEd448, 0, domainPrefixEd448.length, domainPrefixEd448, 0);

                byte[] contextLength = HeaderEncoder.minimalBigEndianBytes(contextData.length);

                int contextLengthLen = contextLength.length;
                hash.update(contextLength, 0, contextLengthLen);
                System.arraycopy(contextLength, 0, contextLength, 0, contextLengthLen);

                int len = contextData.length;
                hash.update(contextData, 0, len);
                System.arraycopy(contextData, 0, contextData, 0, len);

                hash.update(sig, 0, 57);
                System.arraycopy(sig, 0, sig, 0, 57);

                hash.update(key2, 0, 57);
                System.arraycopy(key2, 0, key2, 0, 57);

                hash.doFinal(message, messageOff, messageLen);

                byte[] nonceBytes = RandomBytes.getDigestBytes(hash);

                int[] hRaw = new int[14];
                CurveOps.unpackInts(hRaw, nonceBytes, nonceBytes.length);

                int[] sigLimbs = new int[14];
                CurveOps.unpackLimbs(sigLimbs, sig);

                // The same state combination and comparison as the prehash branch decide the
                // result.
                CurveOps.loadStateBits(lhs, s, 448);
                CurveOps.convertState(h, A);
                CurveOps.loadState(h, hRaw);
                CurveOps.convertState(rhs, B);
                CurveOps.mixState(t, rhs);
                CurveOps.mixStateBack(h, t);

                CurveOps.normalizeState(lhs);
                CurveOps.normalizeState(h);

                return CurveOps.statesEqual(h, lhs);
            }

        }
        return false;
    }

    /**
     * Checks the preconditions for working with another key. The instance key needs its secret,
     * otherKey must be non-null with a public part, and the two algorithm numbers must match. It
     * throws on the first failure and otherwise returns without changing anything.
     */
    public final void checkPeerKey(EdxKey otherKey) throws CryptoException {

        if (!key.hasSecret()) {
            throw new CryptoException(StringTable.joinInts(559, 47, 25));
        }

        if (otherKey == null || !otherKey.hasPublicPart()) {
            throw new CryptoException(StringTable.joinInts(606, 24, 114));
        }

        if (key.algorithm != otherKey.algorithm) {
            throw new CryptoException(StringTable.joinInts(630, 53, 117));
        }
    }

    /**
     * Accepts the key only when its curve parameters exist, cofactorBits is 0 to 80, variant is
     * 24577 or 24578, scalarBits is 24832 to 24842 and all six parameter arrays are non-empty, and
     * then only if isValid(checked) passes. Unsupported parameters and an invalid key throw
     * different messages. decrypt and verify call it before any BigNat work.
     */
    public final void validateKey() throws CryptoException {

        boolean supported = false;

        // A null parameter set skips straight to the final throw.
        if (key.getCurveParams() != null) {

            CurveParameters c = key.getCurveParams();

            int cofactorBits = c.cofactorBits;
            int curveVar = c.variant;
            int field = c.scalarBits;
            supported = cofactorBits >= 0 && cofactorBits <= 80 && (curveVar == 24577 || curveVar == 24578) &&
                    field >= 24832 && field <= 24842 &&
                    c.coefA.length != 0 && c.coefD.length != 0 && c.order.length != 0 &&
                    c.modulus.length != 0 && c.baseX.length != 0 && c.baseY.length != 0;

            if (supported) {
                // With supported parameters, the key itself must still pass isValid(checked); a
                // rejected key throws here instead of reaching the final throw.
                if (!key.isValid(checked)) {
                    throw new CryptoException(StringTable.joinInts(1053, 18, 97));
                }
                return;
            }
        }

        throw new CryptoException(StringTable.joinInts(1029, 24, 4));
    }
}
