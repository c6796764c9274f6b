package app.text;

import java.math.BigInteger;

/** Ed25519/Ed448 (RFC 8032) scalar and point steps for EdDsaSigner, on CurveScalarMult's arithmetic. */
public class CurveOps extends CurveScalarMult {

    public static void x25519Scalar(byte[] k, byte[] u, byte[] out) {
        scalarMult(k, u, out);
    }

    public static void x448Scalar(byte[] k, byte[] u, byte[] out) {
        scalarMultAlt(k, u, out);
    }

    // Ed25519: reduces the 64-byte little-endian value modulo L into its first 32 bytes.
    public static void prepareScalar(byte[] b) {
        BigInteger v = fromLittleEndian(b, 0, b.length).mod(L25519);
        java.util.Arrays.fill(b, (byte) 0);
        toLittleEndian(v, b, 0, 32);
    }

    public static void decodeScalar(QuadSlots q, byte[] r) {
        decodeScalarQuad(q, r);
    }

    public static void encodeSlots(byte[] out, QuadSlots q) {
        encodeQuad(out, q);
    }

    // S = (r + h * a) mod L, written at out[off].
    public static void signCombine(byte[] out, int off, byte[] h, byte[] a, byte[] r) {
        BigInteger s = fromLittleEndian(r, 0, 32).add(fromLittleEndian(h, 0, 32).multiply(fromLittleEndian(a, 0, 32))).mod(L25519);
        toLittleEndian(s, out, off, 32);
    }

    public static boolean isValidPoint(QuadSlots q, byte[] encoded) {
        BigInteger[] pt = decodePoint(encoded, 0, false);
        if (pt == null) {
            return false;
        }
        toSlots(pt, q);
        return true;
    }

    // [S]B - [h]A
    public static void hashTranscript(HandshakeHashes out, byte[] h, QuadSlots a, byte[] s) {
        BigInteger[] ha = edMultiply(fromSlots(a), fromLittleEndian(h, 0, 32), false);
        BigInteger[] r = edAdd(edMultiply(B25519, fromLittleEndian(s, 0, 32), false), new BigInteger[] {P25519.subtract(ha[0]).mod(P25519), ha[1]}, false);
        toBlock(r[0], out.transcriptHash);
        toBlock(r[1], out.sideHash);
    }

    public static void finishHash(byte[] out, HandshakeHashes in) {
        encodePoint(new BigInteger[] {fromBlock(in.transcriptHash), fromBlock(in.sideHash)}, out, 0, false);
    }

    // Ed448: the 448-bit little-endian scalar; 1 when it is below L.
    public static int unpackLimbs(int[] limbs, byte[] b) {
        decodeLimbs(limbs, b);
        return (b.length <= 56 || b[56] == 0) && fromInts(limbs, 14).compareTo(L448) < 0 ? 1 : 0;
    }

    public static void unpackInts(int[] limbs, byte[] b, int length) {
        toInts(fromLittleEndian(b, 0, length).mod(L448), limbs, 14);
    }

    public static void packInts(StateBlock2 st, int[] limbs) {
        computeState(st, limbs);
    }

    public static void packBytes(byte[] out, StateBlock2 st) {
        encodeState(out, st);
    }

    // r = (r + h * a) mod L
    public static void addScaled(int[] r, int rLen, int[] h, int hLen, int[] a, int aLen, int sign) {
        toInts(fromInts(r, rLen).add(fromInts(h, hLen).multiply(fromInts(a, aLen))).mod(L448), r, rLen);
    }

    public static void packBytesN(byte[] out, int[] limbs, int length) {
        toLittleEndian(fromInts(limbs, limbs.length), out, 0, length);
    }

    public static boolean decodePointChecked(StateBlock2 st, byte[] encoded) {
        BigInteger[] pt = decodePoint(encoded, 0, true);
        if (pt == null) {
            return false;
        }
        toInts(pt[0], st.roundKeys, 16);
        toInts(pt[1], st.work, 16);
        return true;
    }

    public static BigInteger[] point(BlockState st) {
        return new BigInteger[] {fromInts(st.keyA, 16), fromInts(st.keyB, 16)};
    }

    public static void setPoint(BigInteger[] pt, BlockState st) {
        toInts(pt[0], st.keyA, 16);
        toInts(pt[1], st.keyB, 16);
    }

    // st = [s]B
    public static void loadStateBits(BlockState st, int[] s, int bits) {
        setPoint(edMultiply(B448, fromInts(s, 14), true), st);
    }

    public static void convertState(BlockState st, StateBlock2 from) {
        setPoint(new BigInteger[] {fromInts(from.roundKeys, 16), fromInts(from.work, 16)}, st);
    }

    // st = [h]st
    public static void loadState(BlockState st, int[] h) {
        setPoint(edMultiply(point(st), fromInts(h, 14), true), st);
    }

    public static void mixState(CipherContext t, BlockState st) {
        System.arraycopy(st.keyA, 0, t.state.state, 0, 16);
        System.arraycopy(st.keyB, 0, t.state.work, 0, 16);
    }

    // st = st + t
    public static void mixStateBack(BlockState st, CipherContext t) {
        setPoint(edAdd(point(st), new BigInteger[] {fromInts(t.state.state, 16), fromInts(t.state.work, 16)}, true), st);
    }

    public static void normalizeState(BlockState st) {
        // points are kept affine
    }

    public static boolean statesEqual(BlockState a, BlockState b) {
        return java.util.Arrays.equals(a.keyA, b.keyA) && java.util.Arrays.equals(a.keyB, b.keyB);
    }
}
