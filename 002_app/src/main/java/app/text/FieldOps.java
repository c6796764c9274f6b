package app.text;

import java.math.BigInteger;

/** Field and point operations for EdDsaSigner's curve code; prime-field only, like CurveArithmetic. */
public class FieldOps extends CurveArithmetic {

    public static void ladderA(BigNat x, BigNat y, BigNat p, BigNat a, BigNat k, int field, BigNat outX, BigNat outY) throws CryptoException {
        computeKeys(x, y, p, a, k, field, outX, outY);
    }

    public static void ladderB(BigNat x, BigNat y, BigNat a, BigNat b, BigNat p, BigNat k, int field, BigNat outX, BigNat outY) throws CryptoException {
        computeKeysAlt(x, y, a, b, p, k, field, outX, outY);
    }

    public static byte[] toFixedBytes(BigNat a, int length) {
        return toBytes(a, length);
    }

    public static boolean isZeroMod(BigNat a, BigNat m) {
        return a.wordCount == 0 || toBig(a).mod(toBig(m)).signum() == 0;
    }

    public static void modSub(BigNat a, BigNat b, BigNat m, BigNat out) throws CryptoException {
        fromBig(toBig(a).subtract(toBig(b)).mod(toBig(m)), out);
    }

    public static void modSquare(BigNat a, BigNat b, BigNat m, BigNat out) throws CryptoException {
        fromBig(toBig(a).add(toBig(b)).mod(toBig(m)), out);
    }

    // out = a / b mod m
    public static void modMul(BigNat a, BigNat b, BigNat m, BigNat out) throws CryptoException {
        BigInteger mod = toBig(m);
        fromBig(toBig(a).multiply(toBig(b).modInverse(mod)).mod(mod), out);
    }

    public static void mulWithTemp(BigNat a, BigNat b, BigNat m, BigNat t1, BigNat t2, int field, BigNat out) throws CryptoException {
        fromBig(toBig(a).multiply(toBig(b)).mod(toBig(m)), out);
    }

    public static void mulInto(BigNat a, BigNat b, BigNat m, BigNat out) throws CryptoException {
        throw new CryptoException("Binary-field curves are not supported.");
    }

    public static void modAddTo(BigNat a, BigNat b, BigNat m, BigNat out) throws CryptoException {
        throw new CryptoException("Binary-field curves are not supported.");
    }

    public static void modInvStep(BigNat a, BigNat m, int field, BigNat out) throws CryptoException {
        throw new CryptoException("Binary-field curves are not supported.");
    }

    public static void mulPow(BigNat a, BigNat b, BigNat m, int field, BigNat t, BigNat out) throws CryptoException {
        throw new CryptoException("Binary-field curves are not supported.");
    }
}
