package app.text;

import java.math.BigInteger;

/**
 * Curve25519 and Curve448 arithmetic on BigInteger: X25519/X448 (RFC 7748) and the Edwards
 * curves of Ed25519/Ed448 (RFC 8032). Points are held as affine (x, y) in the callers' int holders.
 */
public class CurveScalarMult {
    public static final BigInteger P25519 = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    public static final BigInteger D25519 = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P25519)).mod(P25519);
    public static final BigInteger L25519 = BigInteger.ONE.shiftLeft(252).add(new BigInteger("27742317777372353535851937790883648493"));
    public static final BigInteger P448 = BigInteger.ONE.shiftLeft(448).subtract(BigInteger.ONE.shiftLeft(224)).subtract(BigInteger.ONE);
    public static final BigInteger D448 = BigInteger.valueOf(-39081).mod(P448);
    public static final BigInteger L448 = BigInteger.ONE.shiftLeft(446).subtract(new BigInteger("13818066809895115352007386748515426880336692474882178609894547503885"));
    public static final BigInteger[] B25519 = decodePoint(BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(P25519)).mod(P25519), 0, false);
    public static final BigInteger[] B448 = decodePoint(new BigInteger("298819210078481492676017930443930673437544040154080242095928241372331506189835876003536878655418784733982303233503462500531545062832660"), 0, true);

    public static BigInteger fromLittleEndian(byte[] b, int off, int len) {
        byte[] be = new byte[len];
        for (int i = 0; i < len; i++) {
            be[i] = b[off + len - 1 - i];
        }
        return new BigInteger(1, be);
    }

    public static void toLittleEndian(BigInteger v, byte[] out, int off, int len) {
        for (int i = 0; i < len; i++) {
            out[off + i] = (byte) v.shiftRight(8 * i).intValue();
        }
    }

    public static BigInteger fromInts(int[] words, int count) {
        BigInteger v = BigInteger.ZERO;
        for (int i = count - 1; i >= 0; i--) {
            v = v.shiftLeft(32).or(BigInteger.valueOf(words[i] & 0xffffffffL));
        }
        return v;
    }

    public static void toInts(BigInteger v, int[] words, int count) {
        for (int i = 0; i < count; i++) {
            words[i] = v.shiftRight(32 * i).intValue();
        }
    }

    public static BigInteger[] fromSlots(QuadSlots q) {
        return new BigInteger[] {fromBlock(q.first), fromBlock(q.second)};
    }

    public static void toSlots(BigInteger[] pt, QuadSlots q) {
        toBlock(pt[0], q.first);
        toBlock(pt[1], q.second);
    }

    public static BigInteger fromBlock(ParamBlock b) {
        return fromInts(new int[] {b.first, b.second, b.third, b.fourth, b.fifth, b.sixth, b.seventh, b.eighth}, 8);
    }

    public static void toBlock(BigInteger v, ParamBlock b) {
        int[] w = new int[8];
        toInts(v, w, 8);
        b.first = w[0];
        b.second = w[1];
        b.third = w[2];
        b.fourth = w[3];
        b.fifth = w[4];
        b.sixth = w[5];
        b.seventh = w[6];
        b.eighth = w[7];
    }

    // Edwards addition: a = -1, d = D25519 on Curve25519; a = 1, d = D448 on Curve448.
    public static BigInteger[] edAdd(BigInteger[] s, BigInteger[] t, boolean ed448) {
        BigInteger p = ed448 ? P448 : P25519;
        BigInteger d = ed448 ? D448 : D25519;
        BigInteger xx = s[0].multiply(t[0]), yy = s[1].multiply(t[1]);
        BigInteger dxy = d.multiply(xx).multiply(yy).mod(p);
        BigInteger x = s[0].multiply(t[1]).add(s[1].multiply(t[0])).multiply(BigInteger.ONE.add(dxy).modInverse(p)).mod(p);
        BigInteger y = (ed448 ? yy.subtract(xx) : yy.add(xx)).multiply(BigInteger.ONE.subtract(dxy).mod(p).modInverse(p)).mod(p);
        return new BigInteger[] {x, y};
    }

    public static BigInteger[] edMultiply(BigInteger[] pt, BigInteger k, boolean ed448) {
        BigInteger[] r = {BigInteger.ZERO, BigInteger.ONE};
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            r = edAdd(r, r, ed448);
            if (k.testBit(i)) {
                r = edAdd(r, pt, ed448);
            }
        }
        return r;
    }

    // RFC 8032 5.1.3 / 5.2.3: the point with this y and x parity, or null.
    public static BigInteger[] decodePoint(BigInteger y, int sign, boolean ed448) {
        BigInteger p = ed448 ? P448 : P25519;
        if (y.compareTo(p) >= 0) {
            return null;
        }
        BigInteger yy = y.multiply(y).mod(p);
        BigInteger u = yy.subtract(BigInteger.ONE);
        BigInteger v = ed448 ? D448.multiply(yy).subtract(BigInteger.ONE) : D25519.multiply(yy).add(BigInteger.ONE);
        BigInteger xx = u.multiply(v.mod(p).modInverse(p)).mod(p);
        BigInteger x;
        if (ed448) {
            x = xx.modPow(p.add(BigInteger.ONE).shiftRight(2), p);
        } else {
            x = xx.modPow(p.add(BigInteger.valueOf(3)).shiftRight(3), p);
            if (!x.multiply(x).mod(p).equals(xx)) {
                x = x.multiply(BigInteger.TWO.modPow(p.subtract(BigInteger.ONE).shiftRight(2), p)).mod(p);
            }
        }
        if (!x.multiply(x).mod(p).equals(xx) || (x.signum() == 0 && sign == 1)) {
            return null;
        }
        if (x.testBit(0) != (sign == 1)) {
            x = p.subtract(x);
        }
        return new BigInteger[] {x, y};
    }

    public static BigInteger[] decodePoint(byte[] b, int off, boolean ed448) {
        int len = ed448 ? 57 : 32;
        int sign = (b[off + len - 1] >>> 7) & 1;
        BigInteger y = fromLittleEndian(b, off, len).clearBit(8 * len - 1);
        return decodePoint(y, sign, ed448);
    }

    public static void encodePoint(BigInteger[] pt, byte[] out, int off, boolean ed448) {
        int len = ed448 ? 57 : 32;
        toLittleEndian(pt[1], out, off, len);
        if (pt[0].testBit(0)) {
            out[off + len - 1] |= (byte) 0x80;
        }
    }

    public static void decodeLimbs(int[] limbs, byte[] h) {
        for (int i = 0; i < limbs.length; i++) {
            limbs[i] = HeaderEncoder.readIntOrdered(h, 4 * i, 4, true);
        }
    }

    public static void computeState(StateBlock2 state, int[] limbs) {
        BigInteger[] pt = edMultiply(B448, fromInts(limbs, limbs.length), true);
        toInts(pt[0], state.roundKeys, 16);
        toInts(pt[1], state.work, 16);
    }

    public static void encodeState(byte[] out, StateBlock2 state) {
        encodePoint(new BigInteger[] {fromInts(state.roundKeys, 16), fromInts(state.work, 16)}, out, 0, true);
    }

    public static void decodeScalarQuad(QuadSlots q, byte[] h) {
        toSlots(edMultiply(B25519, fromLittleEndian(h, 0, 32), false), q);
    }

    public static void encodeQuad(byte[] out, QuadSlots q) {
        encodePoint(fromSlots(q), out, 0, false);
    }

    // X25519 (RFC 7748 5)
    public static void scalarMult(byte[] k, byte[] u, byte[] out) {
        byte[] kc = k.clone();
        kc[0] &= (byte) 248;
        kc[31] &= 127;
        kc[31] |= 64;
        byte[] uc = u.clone();
        uc[31] &= 127;
        toLittleEndian(ladder(fromLittleEndian(kc, 0, 32), fromLittleEndian(uc, 0, 32), P25519, 121665, 255), out, 0, 32);
    }

    // X448 (RFC 7748 5)
    public static void scalarMultAlt(byte[] k, byte[] u, byte[] out) {
        byte[] kc = k.clone();
        kc[0] &= (byte) 252;
        kc[55] |= (byte) 128;
        toLittleEndian(ladder(fromLittleEndian(kc, 0, 56), fromLittleEndian(u, 0, 56), P448, 39081, 448), out, 0, 56);
    }

    public static BigInteger ladder(BigInteger k, BigInteger u, BigInteger p, int a24, int bits) {
        BigInteger x1 = u.mod(p), x2 = BigInteger.ONE, z2 = BigInteger.ZERO, x3 = x1, z3 = BigInteger.ONE, t;
        BigInteger a = BigInteger.valueOf(a24);
        boolean swap = false;
        for (int i = bits - 1; i >= 0; i--) {
            boolean bit = k.testBit(i);
            if (swap ^ bit) {
                t = x2; x2 = x3; x3 = t;
                t = z2; z2 = z3; z3 = t;
            }
            swap = bit;
            BigInteger aa = x2.add(z2).pow(2).mod(p);
            BigInteger bb = x2.subtract(z2).pow(2).mod(p);
            BigInteger e = aa.subtract(bb);
            BigInteger da = x3.subtract(z3).multiply(x2.add(z2));
            BigInteger cb = x3.add(z3).multiply(x2.subtract(z2));
            x3 = da.add(cb).pow(2).mod(p);
            z3 = x1.multiply(da.subtract(cb).pow(2)).mod(p);
            x2 = aa.multiply(bb).mod(p);
            z2 = e.multiply(aa.add(a.multiply(e))).mod(p);
        }
        if (swap) {
            x2 = x3;
            z2 = z3;
        }
        return x2.multiply(z2.modPow(p.subtract(BigInteger.TWO), p)).mod(p);
    }
}
