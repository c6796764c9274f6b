package app.text;

import java.math.BigInteger;

/**
 * Affine point arithmetic on the prime-field curves y^2 = x^3 + ax + b (SEC 1), on BigNat values.
 * A point whose x has no words is the point at infinity. The curve table holds no binary-field
 * curves, so the binary-field variants report that.
 */
public class CurveArithmetic {

    public static BigInteger toBig(BigNat a) {
        byte[] bytes = new byte[a.wordCount * 4];
        for (int i = 0; i < a.wordCount; i++) {
            int w = a.words[a.wordCount - 1 - i];
            bytes[i * 4] = (byte) (w >>> 24);
            bytes[i * 4 + 1] = (byte) (w >>> 16);
            bytes[i * 4 + 2] = (byte) (w >>> 8);
            bytes[i * 4 + 3] = (byte) w;
        }
        return new BigInteger(1, bytes);
    }

    public static void fromBig(BigInteger v, BigNat dest) throws CryptoException {
        byte[] bytes = v.toByteArray();
        BigNat.setToOne(dest);
        BigNat.fromBytesRange(bytes, 0, bytes.length, dest);
        dest.positive = true;
    }

    public static int compareMod(BigNat a, BigNat b, BigNat m) {
        return toBig(a).compareTo(toBig(b));
    }

    public static boolean verifyPoint(BigNat x, BigNat y, BigNat a, BigNat b, BigNat p, int field) {
        BigInteger px = toBig(x), py = toBig(y), mod = toBig(p);
        BigInteger rhs = px.pow(3).add(toBig(a).multiply(px)).add(toBig(b)).mod(mod);
        return py.pow(2).mod(mod).equals(rhs);
    }

    public static boolean verifyPointAlt(BigNat x, BigNat y, BigNat a, BigNat b, BigNat p, int field) throws CryptoException {
        throw new CryptoException("Binary-field curves are not supported.");
    }

    // (outX, outY) = k * (x, y)
    public static void computeKeys(BigNat x, BigNat y, BigNat p, BigNat a, BigNat k, int field, BigNat outX, BigNat outY) throws CryptoException {
        BigInteger[] r = multiply(new BigInteger[] {toBig(x), toBig(y)}, toBig(k), toBig(a), toBig(p));
        setPoint(r, outX, outY);
    }

    public static void computeKeysAlt(BigNat x, BigNat y, BigNat a, BigNat b, BigNat p, BigNat k, int field, BigNat outX, BigNat outY) throws CryptoException {
        throw new CryptoException("Binary-field curves are not supported.");
    }

    public static byte[] toBytes(BigNat a, int length) {
        byte[] bytes = toBig(a).toByteArray();
        byte[] out = new byte[length];
        int n = Math.min(bytes.length, length);
        System.arraycopy(bytes, bytes.length - n, out, length - n, n);
        return out;
    }

    public static void setPoint(BigInteger[] r, BigNat outX, BigNat outY) throws CryptoException {
        if (r == null) {
            BigNat.setToOne(outX);
            BigNat.setToOne(outY);
            outX.wordCount = 0;
            outY.wordCount = 0;
            return;
        }
        fromBig(r[0], outX);
        fromBig(r[1], outY);
    }

    // Double-and-add; null is the point at infinity.
    public static BigInteger[] multiply(BigInteger[] point, BigInteger k, BigInteger a, BigInteger p) {
        BigInteger[] result = null;
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            result = add(result, result, a, p);
            if (k.testBit(i)) {
                result = add(result, point, a, p);
            }
        }
        return result;
    }

    public static BigInteger[] add(BigInteger[] s, BigInteger[] t, BigInteger a, BigInteger p) {
        if (s == null) {
            return t;
        }
        if (t == null) {
            return s;
        }
        BigInteger lambda;
        if (s[0].equals(t[0])) {
            if (!s[1].equals(t[1]) || s[1].signum() == 0) {
                return null;
            }
            lambda = s[0].pow(2).multiply(BigInteger.valueOf(3)).add(a).multiply(s[1].shiftLeft(1).modInverse(p)).mod(p);
        } else {
            lambda = t[1].subtract(s[1]).multiply(t[0].subtract(s[0]).modInverse(p)).mod(p);
        }
        BigInteger x = lambda.pow(2).subtract(s[0]).subtract(t[0]).mod(p);
        BigInteger y = lambda.multiply(s[0].subtract(x)).subtract(s[1]).mod(p);
        return new BigInteger[] {x, y};
    }
}
