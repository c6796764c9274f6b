package app.text;

import java.math.BigInteger;

/**
 * Field arithmetic mod p = 2^448 - 2^224 - 1 for CipherTables' Ed448 comb table, on CurveScalarMult's
 * int[16] little-endian 32-bit words. Points: StateBlock2 is an extensible point (x, y, z, t, u) with
 * T = t * u on Ed448; BlockState is one on the 4-isogenous twisted curve (a = -1, d - 1);
 * CipherContext holds it as (y - x, y + x, 2 (d - 1) T) over 2 Z.
 */
public class FieldArithmetic extends CurveScalarMult {

    static BigInteger get(int[] a) {
        return fromInts(a, 16);
    }

    static void set(int[] out, BigInteger v) {
        toInts(v.mod(P448), out, 16);
    }

    public static void multiply(int[] out, int[] a, int[] b) {
        set(out, get(a).multiply(get(b)));
    }

    public static void add(int[] out, int[] a, int[] b) {
        set(out, get(a).add(get(b)));
    }

    public static void subtract(int[] out, int[] a, int[] b) {
        set(out, get(a).subtract(get(b)));
    }

    // a^(p-2): 0 stays 0
    public static void invert(int[] out, int[] a) {
        set(out, get(a).modPow(P448.subtract(BigInteger.TWO), P448));
    }

    public static void normalize(int[] a) {
        set(a, get(a));
    }

    // all ones when a = 0 mod p
    public static int isZero(int[] a) {
        return get(a).mod(P448).signum() == 0 ? -1 : 0;
    }

    public static void setOne(int[] a) {
        set(a, BigInteger.ONE);
    }

    public static void copy(int[] out, int[] a) {
        System.arraycopy(a, 0, out, 0, out.length);
    }

    // the RFC 8032 Ed448 base point, affine
    public static void initialize(StateBlock2 ws) {
        set(ws.roundKeys, B448[0]);
        set(ws.work, B448[1]);
    }

    public static void copyElement(StateBlock2 out, StateBlock2 a) {
        copy(out.roundKeys, a.roundKeys);
        copy(out.work, a.work);
        copy(out.tmp, a.tmp);
        copy(out.buf, a.buf);
        copy(out.out, a.out);
    }

    public static void copyBlock(BlockState out, BlockState a) {
        copy(out.keyA, a.keyA);
        copy(out.keyB, a.keyB);
        copy(out.keyC, a.keyC);
        copy(out.keyD, a.keyD);
        copy(out.keyE, a.keyE);
    }

    public static void copyBuffers(WorkBuffers out, WorkBuffers a) {
        copy(out.state, a.state);
        copy(out.work, a.work);
        copy(out.temp, a.temp);
    }

    // b = the twisted image of 2a: (2xy, x^2 + y^2) over (y^2 - x^2, 2z^2 - x^2 - y^2)
    public static void load(BlockState b, StateBlock2 a) {
        int[] l0 = new int[16];
        multiply(b.keyA, a.roundKeys, a.roundKeys);
        multiply(b.keyC, a.work, a.work);
        add(b.keyE, b.keyA, b.keyC);
        add(b.keyD, a.work, a.roundKeys);
        multiply(l0, b.keyD, b.keyD);
        subtract(b.keyD, l0, b.keyE);
        subtract(l0, b.keyC, b.keyA);
        multiply(b.keyA, a.tmp, a.tmp);
        add(b.keyC, b.keyA, b.keyA);
        subtract(b.keyB, b.keyC, b.keyE);
        multiply(b.keyC, l0, b.keyB);
        multiply(b.keyA, b.keyB, b.keyD);
        multiply(b.keyB, l0, b.keyE);
    }

    // a = 2a on the twisted curve
    public static void doubleBlock(BlockState a) {
        int[] l0 = new int[16];
        int[] l1 = new int[16];
        int[] l2 = new int[16];
        multiply(l2, a.keyA, a.keyA);
        multiply(l0, a.keyB, a.keyB);
        add(a.keyE, l2, l0);
        add(a.keyD, a.keyB, a.keyA);
        multiply(l1, a.keyD, a.keyD);
        subtract(a.keyD, l1, a.keyE);
        subtract(l1, l0, l2);
        multiply(a.keyA, a.keyC, a.keyC);
        add(a.keyC, a.keyA, a.keyA);
        subtract(l0, a.keyC, l1);
        multiply(a.keyC, l1, l0);
        multiply(a.keyA, l0, a.keyD);
        multiply(a.keyB, l1, a.keyE);
    }

    public static void toContext(CipherContext c, BlockState a) {
        subtract(c.state.state, a.keyB, a.keyA);
        add(c.state.work, a.keyA, a.keyB);
        multiply(c.words, a.keyE, a.keyD);
        set(c.state.temp, get(c.words).multiply(D448.subtract(BigInteger.ONE).shiftLeft(1)));
        add(c.words, a.keyC, a.keyC);
    }

    // d = d + c
    public static void addContext(BlockState d, CipherContext c) {
        int[] l0 = new int[16];
        int[] l1 = new int[16];
        multiply(d.keyC, d.keyC, c.words);
        subtract(l1, d.keyB, d.keyA);
        multiply(l0, c.state.state, l1);
        add(l1, d.keyA, d.keyB);
        multiply(d.keyB, c.state.work, l1);
        multiply(l1, d.keyE, d.keyD);
        multiply(d.keyA, c.state.temp, l1);
        add(d.keyE, l0, d.keyB);
        subtract(d.keyD, d.keyB, l0);
        subtract(d.keyB, d.keyC, d.keyA);
        add(l0, d.keyA, d.keyC);
        multiply(d.keyC, l0, d.keyB);
        multiply(d.keyA, d.keyB, d.keyD);
        multiply(d.keyB, l0, d.keyE);
    }

    // a (n words, plus carry above them) mod q = 2^(32 (size - 1) + offset) - table
    public static void reduceModulo(int[] a, int n, int carry, LookupTable q) {
        BigInteger m = BigInteger.ONE.shiftLeft(32 * (q.size - 1) + q.offset).subtract(fromInts(q.table, q.count));
        toInts(fromInts(a, n).add(BigInteger.valueOf(carry & 0xffffffffL).shiftLeft(32 * n)).mod(m), a, n);
    }

    // out[off..off + n) = a + k * b, mod 2^(32 n)
    public static void mixWords(int[] out, int off, int[] a, int n, int[] b, int bLen, int k) {
        BigInteger v = fromInts(a, n).add(fromInts(b, bLen).multiply(BigInteger.valueOf(k)));
        for (int i = 0; i < n; i++) {
            out[off + i] = v.shiftRight(32 * i).intValue();
        }
    }
}
