package app.text;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.Hashtable;

/**
 * Parameters of a prime-field curve y^2 = x^3 + ax + b, by curve index; the table is filled from
 * the platform's named curves. The callers name the same values differently: prime = order (p),
 * coefficientA = fieldA = coefA, coefficientB = fieldB = coefD, generatorX = orderN = baseX,
 * generatorY = cofactor = baseY, base = modulus (n).
 */
public class CurveParameters {
    public static final int PRIME_FIELD = 24577;

    public static Hashtable curves = new Hashtable();
    public static Hashtable REGISTRY = curves;

    static {
        String[] names = {"secp256r1", "secp384r1", "secp521r1", "secp160r1", "secp192r1", "secp224r1", "secp256k1"};
        int[] indexes = {0, 1, 2, 7, 10, 12, 14};
        for (int i = 0; i < names.length; i++) {
            try {
                AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
                ap.init(new ECGenParameterSpec(names[i]));
                ECParameterSpec spec = ap.getParameterSpec(ECParameterSpec.class);
                CurveParameters c = new CurveParameters(EcParams.toBytes(((ECFieldFp) spec.getCurve().getField()).getP()),
                        EcParams.toBytes(spec.getCurve().getA()), EcParams.toBytes(spec.getCurve().getB()),
                        EcParams.toBytes(spec.getGenerator().getAffineX()), EcParams.toBytes(spec.getGenerator().getAffineY()),
                        EcParams.toBytes(spec.getOrder()), spec.getCurve().getSeed());
                c.index = indexes[i];
                c.rounds = spec.getCofactor();
                c.scalarBits = c.fieldParams = 24832 + i;
                curves.put(indexes[i], c);
            } catch (Exception e) {
                // the platform lacks this curve
            }
        }
    }

    public byte[] prime, coefficientA, coefficientB, generatorX, generatorY;
    public byte[] fieldA, fieldB, orderN, cofactor, base;
    public byte[] order, coefA, coefD, baseX, baseY, modulus;
    public int index = -1;
    public int fp = PRIME_FIELD;
    public int variant = PRIME_FIELD;
    public int fieldParams;
    public int scalarBits;
    public int rounds = 1;
    public int cofactorBits = 1;
    public int fieldBitLength;

    public CurveParameters(byte[] p, byte[] a, byte[] b, byte[] gx, byte[] gy, byte[] n, byte[] seed) {
        this.prime = this.order = p;
        this.coefficientA = this.fieldA = this.coefA = a;
        this.coefficientB = this.fieldB = this.coefD = b;
        this.generatorX = this.orderN = this.baseX = gx;
        this.generatorY = this.cofactor = this.baseY = gy;
        this.base = this.modulus = n;
        this.fieldBitLength = bitLengthOf(p);
    }

    public int curveId() {
        return index;
    }

    public int byteLength() {
        return (bitLengthOf(prime) + 7) >>> 3;
    }

    // The table index of the curve with these parameters, or -1.
    public int identify() {
        for (Object o : curves.values()) {
            CurveParameters c = (CurveParameters) o;
            if (same(c.prime, prime) && same(c.coefficientA, coefficientA) && same(c.coefficientB, coefficientB)
                    && same(c.generatorX, generatorX) && same(c.generatorY, generatorY) && same(c.base, base)) {
                return c.index;
            }
        }
        return -1;
    }

    public static boolean same(byte[] x, byte[] y) {
        return new BigInteger(1, x).equals(new BigInteger(1, y));
    }

    public static int bitLengthOf(byte[] value) {
        return new BigInteger(1, value).bitLength();
    }

    // A square root of a modulo the odd prime p (Tonelli-Shanks).
    public static BigInteger sqrtMod(BigInteger a, BigInteger p) {
        if (p.testBit(1)) {
            return a.modPow(p.add(BigInteger.ONE).shiftRight(2), p);
        }
        BigInteger q = p.subtract(BigInteger.ONE);
        int s = q.getLowestSetBit();
        q = q.shiftRight(s);
        BigInteger half = p.subtract(BigInteger.ONE).shiftRight(1);
        BigInteger z = BigInteger.valueOf(2);
        while (z.modPow(half, p).equals(BigInteger.ONE)) {
            z = z.add(BigInteger.ONE);
        }
        BigInteger c = z.modPow(q, p);
        BigInteger r = a.modPow(q.add(BigInteger.ONE).shiftRight(1), p);
        BigInteger t = a.modPow(q, p);
        int m = s;
        while (!t.equals(BigInteger.ONE)) {
            if (t.signum() == 0) {
                return BigInteger.ZERO;
            }
            int i = 0;
            BigInteger tt = t;
            while (!tt.equals(BigInteger.ONE)) {
                tt = tt.multiply(tt).mod(p);
                if (++i == m) {
                    return r;
                }
            }
            BigInteger b = c.modPow(BigInteger.ONE.shiftLeft(m - i - 1), p);
            r = r.multiply(b).mod(p);
            c = b.multiply(b).mod(p);
            t = t.multiply(c).mod(p);
            m = i;
        }
        return r;
    }

    public static void decodeCoordinate(byte[] value, BigNat modulus, BigNat dest) throws CryptoException {
        CurveArithmetic.fromBig(new BigInteger(1, value).mod(CurveArithmetic.toBig(modulus)), dest);
    }

    public static void toField(byte[] value, BigNat modulus, BigNat dest) throws CryptoException {
        decodeCoordinate(value, modulus, dest);
    }

    // SEC 1 2.3.3 point encoding: 04 || X || Y, or 02/03 || X when compressed.
    public static byte[] encodeKeyPair(byte[] x, byte[] y, CurveParameters curve, boolean withPrivate, boolean compressed) {
        int len = curve.byteLength();
        byte[] out = new byte[compressed ? len + 1 : 2 * len + 1];
        out[0] = (byte) (compressed ? (new BigInteger(1, y).testBit(0) ? 3 : 2) : 4);
        System.arraycopy(EdxKey.fitLength(x, len), 0, out, 1, len);
        if (!compressed) {
            System.arraycopy(EdxKey.fitLength(y, len), 0, out, 1 + len, len);
        }
        return out;
    }

    // SEC 1 2.3.4 point decoding into x[0] and y[0].
    public static void decodeSecret(byte[] data, int offset, int length, CurveParameters curve, byte[][] x, byte[][] y) throws CryptoException {
        int len = curve.byteLength();
        if (length == 2 * len + 1 && data[offset] == 4) {
            System.arraycopy(data, offset + 1, x[0], 0, len);
            System.arraycopy(data, offset + 1 + len, y[0], 0, len);
        } else if (length == len + 1 && (data[offset] == 2 || data[offset] == 3)) {
            System.arraycopy(data, offset + 1, x[0], 0, len);
            BigInteger p = new BigInteger(1, curve.prime);
            BigInteger px = new BigInteger(1, x[0]);
            BigInteger rhs = px.pow(3).add(new BigInteger(1, curve.coefficientA).multiply(px)).add(new BigInteger(1, curve.coefficientB)).mod(p);
            BigInteger py = sqrtMod(rhs, p);
            if (py.testBit(0) != (data[offset] == 3)) {
                py = p.subtract(py);
            }
            y[0] = EdxKey.fitLength(EcParams.toBytes(py), len);
        } else {
            throw new CryptoException("Invalid EC point encoding.");
        }
    }
}
