package app.text;

/** RIPEMD-160 (ISO/IEC 10118-3), on the MD4 block handling. */
public class Sha3Digest extends Md4Digest {
    public static final int[] R1 = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 7, 4, 13, 1, 10, 6, 15, 3, 12, 0, 9, 5, 2, 14, 11, 8,
        3, 10, 14, 4, 9, 15, 8, 1, 2, 7, 0, 6, 13, 11, 5, 12, 1, 9, 11, 10, 0, 8, 12, 4, 13, 3, 7, 15, 14, 5, 6, 2,
        4, 0, 5, 9, 7, 12, 2, 10, 14, 1, 3, 8, 11, 6, 15, 13};
    public static final int[] R2 = {5, 14, 7, 0, 9, 2, 11, 4, 13, 6, 15, 8, 1, 10, 3, 12, 6, 11, 3, 7, 0, 13, 5, 10, 14, 15, 8, 12, 4, 9, 1, 2,
        15, 5, 1, 3, 7, 14, 6, 9, 11, 8, 12, 2, 10, 0, 4, 13, 8, 6, 4, 1, 3, 11, 15, 0, 5, 12, 2, 13, 9, 7, 10, 14,
        12, 15, 10, 4, 1, 5, 8, 7, 6, 2, 13, 14, 0, 3, 9, 11};
    public static final int[] S1 = {11, 14, 15, 12, 5, 8, 7, 9, 11, 13, 14, 15, 6, 7, 9, 8, 7, 6, 8, 13, 11, 9, 7, 15, 7, 12, 15, 9, 11, 7, 13, 12,
        11, 13, 6, 7, 14, 9, 13, 15, 14, 8, 13, 6, 5, 12, 7, 5, 11, 12, 14, 15, 14, 15, 9, 8, 9, 14, 5, 6, 8, 6, 5, 12,
        9, 15, 5, 11, 6, 8, 13, 12, 5, 12, 13, 14, 11, 8, 5, 6};
    public static final int[] S2 = {8, 9, 9, 11, 13, 15, 15, 5, 7, 7, 8, 11, 14, 14, 12, 6, 9, 13, 15, 7, 12, 8, 9, 11, 7, 7, 12, 7, 6, 15, 13, 11,
        9, 7, 15, 11, 8, 6, 6, 14, 12, 13, 5, 14, 13, 13, 7, 5, 15, 5, 8, 11, 14, 14, 6, 14, 6, 9, 12, 9, 12, 5, 15, 8,
        8, 5, 12, 9, 12, 5, 14, 6, 8, 13, 6, 5, 15, 13, 11, 11};
    public static final int[] K1 = {0, 0x5a827999, 0x6ed9eba1, 0x8f1bbcdc, 0xa953fd4e};
    public static final int[] K2 = {0x50a28be6, 0x5c4dd124, 0x6d703ef3, 0x7a6d76e9, 0};

    public Sha3Digest() {
        this.mode = 160;
    }

    public static int f(int j, int x, int y, int z) {
        switch (j) {
            case 0: return x ^ y ^ z;
            case 1: return (x & y) | (~x & z);
            case 2: return (x | ~y) ^ z;
            case 3: return (x & z) | (y & ~z);
            default: return x ^ (y | ~z);
        }
    }

    @Override
    public void compress(int[] x) {
        int a1 = state[0], b1 = state[1], c1 = state[2], d1 = state[3], e1 = state[4];
        int a2 = a1, b2 = b1, c2 = c1, d2 = d1, e2 = e1;
        for (int j = 0; j < 80; j++) {
            int t = Integer.rotateLeft(a1 + f(j / 16, b1, c1, d1) + x[R1[j]] + K1[j / 16], S1[j]) + e1;
            a1 = e1; e1 = d1; d1 = Integer.rotateLeft(c1, 10); c1 = b1; b1 = t;
            t = Integer.rotateLeft(a2 + f(4 - j / 16, b2, c2, d2) + x[R2[j]] + K2[j / 16], S2[j]) + e2;
            a2 = e2; e2 = d2; d2 = Integer.rotateLeft(c2, 10); c2 = b2; b2 = t;
        }
        int t = state[1] + c1 + d2;
        state[1] = state[2] + d1 + e2;
        state[2] = state[3] + e1 + a2;
        state[3] = state[4] + a1 + b2;
        state[4] = state[0] + b1 + c2;
        state[0] = t;
    }
}
