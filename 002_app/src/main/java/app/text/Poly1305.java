package app.text;

import java.math.BigInteger;

/**
 * Poly1305 one-time authenticator (RFC 8439). The accumulator h is kept in 32-bit
 * little-endian words, reduced modulo 2^130 - 5 after each block.
 */
public class Poly1305 {
    public static final BigInteger P = BigInteger.ONE.shiftLeft(130).subtract(BigInteger.valueOf(5));

    public int[] h;
    public int[] r;
    public int[] pad;
    public byte[] block;
    public int bufferedBytes;
    public byte[] mac;

    public Poly1305() {
        reset();
    }

    public void reset() {
        h = new int[5];
        r = new int[4];
        pad = new int[4];
        block = new byte[16];
        bufferedBytes = 0;
        mac = null;
    }

    public void update(byte[] data, int off, int len) {
        while (len > 0) {
            int n = Math.min(len, 16 - bufferedBytes);
            System.arraycopy(data, off, block, bufferedBytes, n);
            bufferedBytes += n;
            off += n;
            len -= n;
            if (bufferedBytes == 16) {
                processBlocks(block, 16, 0, 1, this);
                bufferedBytes = 0;
            }
        }
    }

    /** Adds each 16-byte block (with hibit set above it) to h and multiplies by r. */
    public static void processBlocks(byte[] data, int len, int off, int hibit, Poly1305 p) {
        BigInteger acc = toBig(p.h), key = toBig(p.r);
        for (int i = off; i + 16 <= off + len; i += 16) {
            byte[] be = new byte[17];
            be[0] = (byte) hibit;
            for (int j = 0; j < 16; j++) {
                be[16 - j] = data[i + j];
            }
            acc = acc.add(new BigInteger(1, be)).multiply(key).mod(P);
        }
        for (int k = 0; k < p.h.length; k++) {
            p.h[k] = acc.shiftRight(32 * k).intValue();
        }
    }

    public static BigInteger toBig(int[] words) {
        BigInteger v = BigInteger.ZERO;
        for (int k = words.length - 1; k >= 0; k--) {
            v = v.shiftLeft(32).or(BigInteger.valueOf(words[k] & 0xFFFFFFFFL));
        }
        return v;
    }

    public void readWords(byte[] src, int off, int len, int[] dst) {
        for (int i = 0; i < len / 4; i++) {
            dst[i] = ChaCha20Engine.readLe32(src, off + 4 * i);
        }
    }

    public byte[] getMac() {
        return mac;
    }
}
