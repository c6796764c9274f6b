/*
 * Holds one elliptic-curve key under a small integer algorithm id, and checks, derives and
 * serializes its parts. The id decides which fields matter. Ids 3 to 6 use encryptedSecret and
 * encryptedKey with the fixed-length scalar routines. Ids 0–2 and 7–10 use privateSeed, publicKey
 * and sharedSecret with the CurveParameters entry that curveId selects, reached through the cache
 * in getCurveParams. derivePublic fills in the public side from the secret, isValid checks that
 * parts are present and, if asked, that they agree, and encode/decode move publicKey and
 * sharedSecret to and from bytes.
 */
package app.text;

public class EdxKey {
    /**
     * Names for algorithm ids 0 to 10, where the suffix is the id; algorithmIdOf and algorithmName
     * translate between these strings and the ids.
     */
    public static final String ALGORITHM_NAME_0;
    public static final String ALGORITHM_NAME_1;
    public static final String ALGORITHM_NAME_2;
    public static final String ALGORITHM_NAME_3;
    public static final String ALGORITHM_NAME_4;
    public static final String ALGORITHM_NAME_5;
    public static final String ALGORITHM_NAME_6;
    public static final String ALGORITHM_NAME_7;
    public static final String ALGORITHM_NAME_8;
    public static final String ALGORITHM_NAME_9;
    public static final String ALGORITHM_NAME_10;
    /**
     * Fixed point inputs for deriveX25519Public (32 bytes) and deriveX448Public (56 bytes); only
     * the first byte is nonzero.
     */
    public static final byte[] X25519_BASE_POINT;
    public static final byte[] X448_BASE_POINT;

    static {
        // Assignment order differs from suffix order, but each constant is set exactly once, so
        // the order has no effect on the values.
        ALGORITHM_NAME_0 = StringTable.composeInts(0, 19, 95);
        ALGORITHM_NAME_1 = StringTable.composeInts(19, 12, 22);
        ALGORITHM_NAME_2 = StringTable.composeInts(31, 12, 70);
        ALGORITHM_NAME_7 = StringTable.composeInts(43, 11, 54);
        ALGORITHM_NAME_8 = StringTable.composeInts(54, 12, 48);
        ALGORITHM_NAME_9 = StringTable.composeInts(66, 12, 57);
        ALGORITHM_NAME_10 = StringTable.composeInts(78, 12, 63);
        ALGORITHM_NAME_5 = StringTable.composeInts(90, 11, 0);
        ALGORITHM_NAME_6 = StringTable.composeInts(101, 11, 127);
        ALGORITHM_NAME_3 = StringTable.composeInts(112, 11, 77);
        ALGORITHM_NAME_4 = StringTable.composeInts(123, 11, 26);
        X25519_BASE_POINT = new byte[]{9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0};
        X448_BASE_POINT = new byte[]{5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    /**
     * Parts used by ids 0–2 and 7–10: privateSeed is the private scalar, and publicKey and
     * sharedSecret hold the outX and outY results that deriveKeys computes from it.
     */
    public byte[] privateSeed = null;
    public byte[] publicKey = null;
    public byte[] sharedSecret = null;
    public CurveParameters curveParams = null;
    /**
     * Parts used by ids 3–6: encryptedSecret is the secret input to the derive*Public routines,
     * and encryptedKey receives their output.
     */
    public byte[] encryptedKey = null;
    public byte[] encryptedSecret = null;
    /**
     * Id from algorithmIdOf; -1 marks an unknown name and makes isValid return false at once.
     */
    public int algorithm = 0;

    // Pads with leading zeros, or strips leading zero bytes, towards the requested length.
    public static byte[] fitLength(byte[] bArr, int i) {
        // A null array, or one already of length i, comes back as the same reference.
        if (bArr != null && bArr.length != i) {
            if (bArr.length < i) {
                ByteAccumulator byteAccumulator = new ByteAccumulator();
                // Pads on the left, for example a 30-byte value with i = 32 becomes two zero bytes
                // followed by the original 30.
                while (byteAccumulator.size + bArr.length < i) {
                    byteAccumulator.write((byte) 0);
                }
                byteAccumulator.write(bArr);
                bArr = byteAccumulator.toByteArray();
            } else {
                // Strips only while the first byte is zero, so a longer array that starts with a
                // nonzero byte comes back still longer than i.
                while (bArr.length > 0 && bArr[0] == 0 && bArr.length > i) {
                    bArr = RandomBytes.stripLeadingZero(bArr);
                }
            }
        }
        return bArr;
    }

    /**
     * The first matching name wins; any other string yields -1, which isValid treats as invalid.
     */
    public static int algorithmIdOf(String algorithm) {
        if (algorithm.equals(ALGORITHM_NAME_0)) {
            return 0;
        }
        if (algorithm.equals(ALGORITHM_NAME_1)) {
            return 1;
        }
        if (algorithm.equals(ALGORITHM_NAME_2)) {
            return 2;
        }
        if (algorithm.equals(ALGORITHM_NAME_3)) {
            return 3;
        }
        if (algorithm.equals(ALGORITHM_NAME_4)) {
            return 4;
        }
        if (algorithm.equals(ALGORITHM_NAME_5)) {
            return 5;
        }
        if (algorithm.equals(ALGORITHM_NAME_6)) {
            return 6;
        }
        if (algorithm.equals(ALGORITHM_NAME_10)) {
            return 10;
        }
        if (algorithm.equals(ALGORITHM_NAME_9)) {
            return 9;
        }
        if (algorithm.equals(ALGORITHM_NAME_8)) {
            return 8;
        }
        return algorithm.equals(ALGORITHM_NAME_7) ? 7 : -1;
    }

    /**
     * Inverse of algorithmIdOf; an unknown id gives an empty string rather than null.
     */
    public static String algorithmName(int algoType) {
        if (algoType == 0) {
            return ALGORITHM_NAME_0;
        }
        if (algoType == 1) {
            return ALGORITHM_NAME_1;
        }
        if (algoType == 2) {
            return ALGORITHM_NAME_2;
        }
        if (algoType == 3) {
            return ALGORITHM_NAME_3;
        }
        if (algoType == 4) {
            return ALGORITHM_NAME_4;
        }
        if (algoType == 5) {
            return ALGORITHM_NAME_5;
        }
        if (algoType == 6) {
            return ALGORITHM_NAME_6;
        }
        if (algoType == 10) {
            return ALGORITHM_NAME_10;
        }
        if (algoType == 9) {
            return ALGORITHM_NAME_9;
        }
        if (algoType == 8) {
            return ALGORITHM_NAME_8;
        }
        return algoType == 7 ? ALGORITHM_NAME_7 : "";
    }

    /**
     * Despite the name, callers use these values as byte counts: validateEncrypted compares them
     * to array lengths, and derivePublic sizes encryptedKey with them (32, 56, 57). Unknown ids
     * give -1.
     */
    public static int fieldBits(int i) {
        if (i == 0) {
            return 32;
        }
        if (i == 1) {
            return 48;
        }
        if (i == 2) {
            return 66;
        }
        if (i == 3) {
            return 32;
        }
        if (i == 4) {
            return 57;
        }
        if (i == 5) {
            return 32;
        }
        if (i == 6) {
            return 56;
        }
        if (i == 10) {
            return 32;
        }
        if (i == 9) {
            return 28;
        }
        if (i == 8) {
            return 24;
        }
        return i == 7 ? 20 : -1;
    }

    /**
     * With isValid false, only checks that a private seed exists, or that both public coordinates
     * do. With true, it decodes the curve, range-checks the coordinates, tests them with
     * verifyPoint or verifyPointAlt, bounds the scalar by base, and recomputes the coordinates
     * from the scalar to compare them. Any exception counts as failure.
     */
    public static boolean checkConsistency(EdxKey edxKey, boolean isValid) {
        int length = edxKey.publicKey == null ? 0 : edxKey.publicKey.length;
        int length2 = edxKey.sharedSecret == null ? 0 : edxKey.sharedSecret.length;
        int length3 = edxKey.privateSeed == null ? 0 : edxKey.privateSeed.length;
        // A key with no private seed must carry both coordinates; with only one of them there is
        // nothing to check.
        if (length3 == 0 && (length == 0 || length2 == 0)) {
            return false;
        }
        if (!isValid) {
            return true;
        }
        CurveParameters curveParams = edxKey.getCurveParams();
        BigNat coefA = new BigNat();
        BigNat coefB = new BigNat();
        BigNat modulus = new BigNat();
        BigNat pointX = new BigNat();
        BigNat pointY = new BigNat();
        BigNat outX = new BigNat();
        BigNat outY = new BigNat();
        BigNat base = new BigNat();
        BigNat privScalar = new BigNat();
        BigNat pubY = new BigNat();
        BigNat sharedY = new BigNat();
        try {
            BigNat.fromBytesRange(curveParams.prime, 0, curveParams.prime.length, modulus);
            BigNat.fromBytesRange(curveParams.base, 0, curveParams.base.length, base);
            CurveParameters.decodeCoordinate(curveParams.fieldA, modulus, coefA);
            CurveParameters.decodeCoordinate(curveParams.fieldB, modulus, coefB);
            // orderN and cofactor are decoded into pointX and pointY, which computeKeys and
            // computeKeysAlt take as the starting point.
            CurveParameters.decodeCoordinate(curveParams.orderN, modulus, pointX);
            CurveParameters.decodeCoordinate(curveParams.cofactor, modulus, pointY);
            if (length > 0) {
                CurveParameters.decodeCoordinate(edxKey.publicKey, modulus, pubY);
            }
            if (length2 > 0) {
                CurveParameters.decodeCoordinate(edxKey.sharedSecret, modulus, sharedY);
            }
            if (length3 > 0) {
                BigNat.fromBytesRange(edxKey.privateSeed, 0, edxKey.privateSeed.length, privScalar);
            }
            boolean isValid2 = false;
            // The curve checks run only when both coordinates are present; a single coordinate is
            // never tested on its own.
            if (length > 0 && length2 > 0) {
                // Both public values must lie below the field modulus.
                boolean inRange;
                if (curveParams.fp == 24577) {
                    inRange = CurveArithmetic.compareMod(pubY, modulus, modulus) == -1
                            && CurveArithmetic.compareMod(sharedY, modulus, modulus) == -1;
                } else {
                    inRange = CurveArithmetic.compareMod(pubY, modulus, modulus) == -1
                            && CurveArithmetic.compareMod(sharedY, modulus, modulus) == -1;
                }
                if (!inRange) {
                    return false;
                }
                if (curveParams.fp == 24577) {
                    isValid2 = CurveArithmetic.verifyPoint(pubY, sharedY, coefA, coefB, modulus, curveParams.fieldParams);
                } else {
                    isValid2 = CurveArithmetic.verifyPointAlt(pubY, sharedY, coefA, coefB, modulus, curveParams.fieldParams);
                }
                if (!isValid2) {
                    return false;
                }
            }
            // Public-only key: the result is the outcome of the point check above.
            if (length3 <= 0) {
                return isValid2;
            }
            // The private scalar must be strictly below base.
            isValid2 = BigNat.isGreater(base, privScalar);
            if (!isValid2) {
                return false;
            }
            // If either coordinate is absent, a scalar within range is enough.
            if (length <= 0 || length2 <= 0) {
                return isValid2;
            }
            // The public values must match the ones derived from the private scalar.
            if (curveParams.fp == 24577) {
                CurveArithmetic.computeKeys(pointX, pointY, modulus, coefA, privScalar, curveParams.fieldParams, outX, outY);
            } else {
                CurveArithmetic.computeKeysAlt(pointX, pointY, coefA, coefB, modulus, privScalar, curveParams.fieldParams, outX, outY);
            }
            return CurveArithmetic.compareMod(pubY, outX, modulus) == 0 && CurveArithmetic.compareMod(sharedY, outY, modulus) == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Works on the id 3–6 fields. At least one of encryptedKey and encryptedSecret must be
     * present, and each present array must be exactly getBitLength() bytes long. With isValid true
     * and both present, the public bytes are recomputed from encryptedSecret and must equal
     * encryptedKey byte for byte.
     */
    public static boolean validateEncrypted(EdxKey edxKey, boolean isValid) {
        boolean hasPublicBytes = true;
        byte[] encPriv = edxKey.encryptedKey;
        byte[] encSecret = edxKey.encryptedSecret;
        boolean present = encPriv != null && encPriv.length > 0;
        boolean present2 = encSecret != null && encSecret.length > 0;
        if (!present && !present2) {
            return false;
        }
        int bitLength = edxKey.getBitLength();
        if (present) {
            hasPublicBytes = encPriv.length == bitLength;
        }
        if (present2) {
            hasPublicBytes = hasPublicBytes && encSecret.length == bitLength;
        }
        if (!hasPublicBytes || !isValid) {
            return hasPublicBytes;
        }
        try {
            // With only one side present there is nothing to compare, so the length check alone
            // decides.
            if (!present || !present2) {
                return hasPublicBytes;
            }
            byte[] bArr = new byte[edxKey.getBitLength()];
            if (edxKey.isEd25519()) {
                deriveEd25519Public(encSecret, bArr);
            } else if (edxKey.isEd448()) {
                deriveEd448Public(encSecret, bArr);
            } else if (edxKey.isX25519()) {
                deriveX25519Public(encSecret, bArr);
            } else if (edxKey.isX448()) {
                deriveX448Public(encSecret, bArr);
            } else {
                return false;
            }
            return HeaderEncoder.bytesEqual(edxKey.encryptedKey, bArr);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fills publicKey and sharedSecret from privateSeed by scalar arithmetic on the registry
     * curve. It throws CryptoException when hasSecret is false.
     */
    public static void deriveKeys(EdxKey edxKey) throws CryptoException {
        if (edxKey.hasSecret()) {
            int byteLength;
            CurveParameters curveParams = edxKey.getCurveParams();
            BigNat coefA = new BigNat();
            BigNat coefB = new BigNat();
            BigNat privScalar = new BigNat();
            BigNat modulus = new BigNat();
            BigNat pointX = new BigNat();
            BigNat pointY = new BigNat();
            BigNat outX = new BigNat();
            BigNat outY = new BigNat();
            BigNat.fromBytesRange(curveParams.prime, 0, curveParams.prime.length, modulus);
            CurveParameters.decodeCoordinate(curveParams.fieldA, modulus, coefA);
            CurveParameters.decodeCoordinate(curveParams.fieldB, modulus, coefB);
            CurveParameters.decodeCoordinate(curveParams.orderN, modulus, pointX);
            CurveParameters.decodeCoordinate(curveParams.cofactor, modulus, pointY);
            BigNat.fromBytesRange(edxKey.privateSeed, 0, edxKey.privateSeed.length, privScalar);
            if (curveParams.fp == 24577) {
                // The two branches size the output differently. For a 521-bit prime this gives
                // 528>>>3 = 66 bytes here and 527>>>3 = 65 bytes below; for 256 bits both give 32.
                byteLength = (CurveParameters.bitLengthOf(curveParams.prime) + 7) >>> 3;
                CurveArithmetic.computeKeys(pointX, pointY, modulus, coefA, privScalar, curveParams.fieldParams, outX, outY);
            } else {
                byteLength = ((CurveParameters.bitLengthOf(curveParams.prime) + 7) - 1) >>> 3;
                CurveArithmetic.computeKeysAlt(pointX, pointY, coefA, coefB, modulus, privScalar, curveParams.fieldParams, outX, outY);
            }
            edxKey.publicKey = CurveArithmetic.toBytes(outX, byteLength);
            edxKey.sharedSecret = CurveArithmetic.toBytes(outY, byteLength);
            return;
        }
        throw new CryptoException(StringTable.composeInts(175, 15, 75));
    }

    /**
     * Needs 57-byte input and output arrays. It hashes the input through the engine, adjusts the
     * bits of bytes 0 and 55, and turns the result into the encoded point.
     */
    public static void deriveEd448Public(byte[] bArr, byte[] bArr2) throws CryptoException {
        if (bArr.length == 57 && bArr2.length == 57) {
            StateBlock2 stateBlock2 = new StateBlock2();
            int[] iArr = new int[14];
            CipherHandle newCipherEngine = new LargeBufferConfig();
            newCipherEngine.mode = 912;
            byte[] processRange = newCipherEngine.processRange(bArr, 0, 57);
            // Clears the low two bits of byte 0 and sets the top bit of byte 55; byte 56 is left
            // as the engine produced it.
            processRange[0] = (byte) (processRange[0] & 252);
            processRange[55] = (byte) (processRange[55] | 128);
            CurveScalarMult.decodeLimbs(iArr, processRange);
            CurveScalarMult.computeState(stateBlock2, iArr);
            CurveScalarMult.encodeState(bArr2, stateBlock2);
            return;
        }
        throw new CryptoException(StringTable.composeInts(190, 24, 84));
    }

    /**
     * Needs 32-byte input and output arrays; the input is hashed, its bits adjusted, and the
     * result turned into the encoded point.
     */
    public static void deriveEd25519Public(byte[] bArr, byte[] bArr2) throws CryptoException {
        if (bArr.length == 32 && bArr2.length == 32) {
            QuadSlots quadSlots = new QuadSlots();
            byte[] processRange = RandomBytes.newCipherEngine(StringTable.composeInts(238, 6, 123)).processRange(bArr, 0, bArr.length);
            // Clears the low three bits of byte 0, clears the top two bits of byte 31 and then
            // sets bit 6 of it; for example a last byte of 0xFF becomes 0x7F.
            processRange[0] = (byte) (processRange[0] & 248);
            processRange[31] = (byte) (processRange[31] & 63);
            processRange[31] = (byte) (processRange[31] | 64);
            CurveScalarMult.decodeScalarQuad(quadSlots, processRange);
            CurveScalarMult.encodeQuad(bArr2, quadSlots);
            return;
        }
        throw new CryptoException(StringTable.composeInts(214, 24, 78));
    }

    /**
     * Only the output length is checked here; the input goes straight to scalarMult with the fixed
     * X25519_BASE_POINT.
     */
    public static void deriveX25519Public(byte[] bArr, byte[] bArr2) throws CryptoException {
        if (bArr2.length == 32) {
            CurveScalarMult.scalarMult(bArr, X25519_BASE_POINT, bArr2);
            return;
        }
        throw new CryptoException(StringTable.composeInts(244, 24, 121));
    }

    /**
     * Same as the X25519 case but with a 56-byte output and X448_BASE_POINT.
     */
    public static void deriveX448Public(byte[] bArr, byte[] bArr2) throws CryptoException {
        if (bArr2.length == 56) {
            CurveScalarMult.scalarMultAlt(bArr, X448_BASE_POINT, bArr2);
            return;
        }
        throw new CryptoException(StringTable.composeInts(268, 24, 4));
    }

    /**
     * Takes the id and curve parameters by reference and passes the public parts through
     * copyBytes. The secret parts (privateSeed and encryptedSecret) are carried over only when z
     * is true; otherwise they are set to null.
     */
    public void copyFrom(EdxKey edxKey, boolean z) {
        this.algorithm = edxKey.algorithm;
        this.curveParams = edxKey.curveParams;
        if (edxKey.encryptedKey != null) {
            this.encryptedKey = HeaderEncoder.copyBytes(edxKey.encryptedKey);
        } else {
            this.encryptedKey = null;
        }
        if (edxKey.publicKey != null) {
            this.publicKey = HeaderEncoder.copyBytes(edxKey.publicKey);
        } else {
            this.publicKey = null;
        }
        if (edxKey.sharedSecret != null) {
            this.sharedSecret = HeaderEncoder.copyBytes(edxKey.sharedSecret);
        } else {
            this.sharedSecret = null;
        }
        if (z && edxKey.privateSeed != null) {
            this.privateSeed = HeaderEncoder.copyBytes(edxKey.privateSeed);
        } else {
            this.privateSeed = null;
        }
        if (z && edxKey.encryptedSecret != null) {
            this.encryptedSecret = HeaderEncoder.copyBytes(edxKey.encryptedSecret);
        } else {
            this.encryptedSecret = null;
        }
    }

    /**
     * Returns the object to its initial state; algorithm 0 is a valid id, not the unknown marker.
     */
    public void clear() {
        this.privateSeed = null;
        this.publicKey = null;
        this.sharedSecret = null;
        this.encryptedKey = null;
        this.encryptedSecret = null;
        this.curveParams = null;
        this.algorithm = 0;
    }

    /**
     * Maps an algorithm id to its key in CurveParameters.REGISTRY. Ids 3 and 5 share key 3, ids 4
     * and 6 share key 4, and 8, 9 and 10 map to 10, 12 and 14.
     */
    public int curveId() {
        switch (this.algorithm) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
            case 5:
                return 3;
            case 4:
            case 6:
                return 4;
            case 7:
                return 7;
            case 8:
                return 10;
            case 9:
                return 12;
            case 10:
                return 14;
            default:
                return -1;
        }
    }

    public boolean hasPublicPart() {
        // Ids 3–6 count as public when encryptedKey is non-empty; all other ids need both
        // publicKey and sharedSecret to be non-empty.
        return (isCurve25519Family() || isCurve448Family()) ? this.encryptedKey != null && this.encryptedKey.length > 0 : (this.publicKey == null || this.sharedSecret == null || this.publicKey.length <= 0 || this.sharedSecret.length <= 0) ? false : true;
    }

    public boolean hasSecret() {
        // Ids 3–6 look at encryptedSecret and all others at privateSeed, so the result depends on
        // the algorithm id being set first.
        return (isCurve25519Family() || isCurve448Family()) ? this.encryptedSecret != null && this.encryptedSecret.length > 0 : (this.privateSeed == null || this.privateSeed.length <= 0) ? false : true;
    }

    public CurveParameters getCurveParams() {
        int curveId = curveId();
        // Reloads the cached entry when the algorithm has changed since it was fetched, so
        // changing algorithm directly cannot leave a stale curve behind.
        if (this.curveParams == null || this.curveParams.curveId() != curveId) {
            this.curveParams = (CurveParameters) CurveParameters.REGISTRY.get(curveId);
        }
        return this.curveParams;
    }

    public int getBitLength() {
        return fieldBits(this.algorithm);
    }

    /**
     * Has a side effect: before encoding, it pads or strips publicKey and sharedSecret in place to
     * the curve's byteLength(). Any failure is rethrown as CodecException.
     */
    public byte[] encode(boolean withPrivate) {
        try {
            CurveParameters curveParams = getCurveParams();
            int byteLength = curveParams.byteLength();
            this.publicKey = fitLength(this.publicKey, byteLength);
            this.sharedSecret = fitLength(this.sharedSecret, byteLength);
            return CurveParameters.encodeKeyPair(this.publicKey, this.sharedSecret, curveParams, withPrivate, false);
        } catch (Exception e) {
            throw new CodecException(e);
        }
    }

    /**
     * The one-element arrays act as out parameters for decodeSecret and are pre-sized to the
     * curve's byte length. The fields are replaced only if decoding returns normally; on failure
     * the old values stay and a CodecException is thrown.
     */
    public void decode(byte[] bArr) {
        int i = 0;
        int length = bArr.length;
        CurveParameters curveParams = getCurveParams();
        int byteLength = curveParams.byteLength();
        byte[][] bArr2 = new byte[1][];
        byte[][] bArr3 = new byte[1][];
        bArr2[0] = new byte[byteLength];
        bArr3[0] = new byte[byteLength];
        try {
            CurveParameters.decodeSecret(bArr, i, length, curveParams, bArr2, bArr3);
            this.publicKey = bArr2[0];
            this.sharedSecret = bArr3[0];
        } catch (Exception e) {
            throw new CodecException(e);
        }
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithmIdOf(algorithm);
    }

    public String getAlgorithmName() {
        return algorithmName(this.algorithm);
    }

    public void derivePublic() {
        // Does nothing when there is no secret or when the public part already exists, so existing
        // public values are never overwritten.
        if (hasSecret() && !hasPublicPart()) {
            try {
                if (isStandardAlgorithm()) {
                    deriveKeys(this);
                    return;
                }
                // Ids 3–6 reach this line; the array is sized by fieldBits, for example 57 for
                // Ed448 and 56 for X448.
                this.encryptedKey = new byte[getBitLength()];
                if (isEd25519()) {
                    deriveEd25519Public(this.encryptedSecret, this.encryptedKey);
                } else if (isEd448()) {
                    deriveEd448Public(this.encryptedSecret, this.encryptedKey);
                } else if (isX25519()) {
                    deriveX25519Public(this.encryptedSecret, this.encryptedKey);
                } else if (isX448()) {
                    deriveX448Public(this.encryptedSecret, this.encryptedKey);
                }
            } catch (CryptoException e) {
                throw new CodecException(e);
            }
        }
    }

    public boolean isX25519() {
        return this.algorithm == 5;
    }

    public boolean isX448() {
        return this.algorithm == 6;
    }

    public boolean isEd448() {
        return this.algorithm == 4;
    }

    public boolean isEd25519() {
        return this.algorithm == 3;
    }

    public boolean isEddsa() {
        return isEd25519() || isEd448();
    }

    public boolean isCurve25519Family() {
        return this.algorithm == 3 || this.algorithm == 5;
    }

    public boolean isCurve448Family() {
        return this.algorithm == 4 || this.algorithm == 6;
    }

    public boolean isStandardAlgorithm() {
        return this.algorithm == 0 || this.algorithm == 1 || this.algorithm == 2 || this.algorithm == 10 || this.algorithm == 9 || this.algorithm == 8 || this.algorithm == 7;
    }

    /**
     * Unknown ids (-1) fail at once. Ids 3–6 go to validateEncrypted and all others to
     * checkConsistency, with z choosing between the presence-only check and the full check.
     * Exceptions become false.
     */
    public boolean isValid(boolean z) {
        if (this.algorithm == -1) {
            return false;
        }
        try {
            return (isCurve25519Family() || isCurve448Family()) ? validateEncrypted(this, z) : checkConsistency(this, z);
        } catch (Exception e) {
            return false;
        }
    }
}
