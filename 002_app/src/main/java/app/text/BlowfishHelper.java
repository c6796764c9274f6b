package app.text;

import java.math.BigInteger;

/**
 * Blowfish block functions. The initial P-array and S-boxes are the hexadecimal digits of
 * pi after the point, computed once with Machin's formula.
 */
public class BlowfishHelper {
    public static final int[] PI_WORDS = piWords(18 + 4 * 256);

    public static int[] piWords(int count) {
        int bits = 32 * count + 64;
        BigInteger one = BigInteger.ONE.shiftLeft(bits);
        BigInteger pi = arctan(5, one).shiftLeft(4).subtract(arctan(239, one).shiftLeft(2));
        BigInteger frac = pi.subtract(BigInteger.valueOf(3).shiftLeft(bits)).shiftRight(64);
        int[] words = new int[count];
        for (int i = 0; i < count; i++) {
            words[i] = frac.shiftRight(32 * (count - 1 - i)).intValue();
        }
        return words;
    }

    // arctan(1/x) scaled by one
    public static BigInteger arctan(int x, BigInteger one) {
        BigInteger x2 = BigInteger.valueOf((long) x * x), term = one.divide(BigInteger.valueOf(x)), sum = term;
        for (int k = 1; term.signum() != 0; k++) {
            term = term.divide(x2);
            BigInteger t = term.divide(BigInteger.valueOf(2L * k + 1));
            sum = (k & 1) != 0 ? sum.subtract(t) : sum.add(t);
        }
        return sum;
    }

    public static void initTables(int[] p, int[] s0, int[] s1, int[] s2, int[] s3) {
        System.arraycopy(PI_WORDS, 0, p, 0, 18);
        System.arraycopy(PI_WORDS, 18, s0, 0, 256);
        System.arraycopy(PI_WORDS, 274, s1, 0, 256);
        System.arraycopy(PI_WORDS, 530, s2, 0, 256);
        System.arraycopy(PI_WORDS, 786, s3, 0, 256);
    }

    /** Key schedule; salt (may be null) is mixed into the blocks as in bcrypt's expandKey. */
    public static void expandKey(byte[] key, byte[] salt, int[] p, int[] s0, int[] s1, int[] s2, int[] s3) {
        int k = 0;
        for (int i = 0; i < 18; i++) {
            int w = 0;
            for (int j = 0; j < 4; j++, k++) {
                w = (w << 8) | (key[k % key.length] & 0xFF);
            }
            p[i] ^= w;
        }
        byte[] block = new byte[8];
        int[][] tables = {p, s0, s1, s2, s3};
        int pos = 0;
        for (int[] table : tables) {
            for (int i = 0; i < table.length; i += 2) {
                if (salt != null) {
                    for (int j = 0; j < 8; j++, pos++) {
                        block[j] ^= salt[pos % salt.length];
                    }
                }
                runRounds(block, p, s0, s1, s2, s3);
                table[i] = readIntBigEndian(block, 0);
                table[i + 1] = readIntBigEndian(block, 4);
            }
        }
    }

    public static int feistel(int[] p, int[] s0, int[] s1, int[] s2, int[] s3, int a, int b, int round) {
        return a ^ p[round] ^ (((s0[b >>> 24] + s1[(b >>> 16) & 0xFF]) ^ s2[(b >>> 8) & 0xFF]) + s3[b & 0xFF]);
    }

    /** Encrypts the 8-byte block in place. */
    public static void runRounds(byte[] block, int[] p, int[] s0, int[] s1, int[] s2, int[] s3) {
        int left = readIntBigEndian(block, 0) ^ p[0];
        int right = readIntBigEndian(block, 4);
        for (int round = 1; round < 17; ) {
            right = feistel(p, s0, s1, s2, s3, right, left, round++);
            left = feistel(p, s0, s1, s2, s3, left, right, round++);
        }
        right ^= p[17];
        writeIntBigEndian(right, block, 0);
        writeIntBigEndian(left, block, 4);
    }

    public static int readIntBigEndian(byte[] b, int off) {
        return WordBlockCipherSpec.readIntBE(b, off);
    }

    public static void writeIntBigEndian(int v, byte[] b, int off) {
        WordBlockCipherSpec.writeIntBE(v, b, off);
    }
}
