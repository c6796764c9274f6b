package app.text;

/**
 * AES (FIPS-197) block functions (the AES cipher spec is CipherFactory). The callers pass the
 * forward key schedule (first array of expandKey) to encryptBlock, decryptBlock and
 * decryptRounds, and the inverse schedule (second array) to encryptRounds.
 */
public class AesBlockCipher {
    public static final int[] SBOX = new int[256];
    public static final int[] INV_SBOX = new int[256];

    static {
        int p = 1, q = 1;
        do {
            p = (p ^ (p << 1) ^ ((p & 0x80) != 0 ? 0x1B : 0)) & 0xFF;
            q ^= q << 1;
            q ^= q << 2;
            q ^= q << 4;
            q &= 0xFF;
            if ((q & 0x80) != 0) {
                q ^= 0x09;
            }
            int x = q ^ rotl8(q, 1) ^ rotl8(q, 2) ^ rotl8(q, 3) ^ rotl8(q, 4);
            SBOX[p] = (x ^ 0x63) & 0xFF;
        } while (p != 1);
        SBOX[0] = 0x63;
        for (int i = 0; i < 256; i++) {
            INV_SBOX[SBOX[i]] = i;
        }
    }

    public static int rotl8(int x, int s) {
        return ((x << s) | (x >>> (8 - s))) & 0xFF;
    }

    public static int mul(int a, int b) {
        int r = 0;
        for (; b != 0; b >>>= 1) {
            if ((b & 1) != 0) {
                r ^= a;
            }
            a = (a << 1) ^ ((a & 0x80) != 0 ? 0x11B : 0);
        }
        return r;
    }

    public static int subWord(int w) {
        return SBOX[w >>> 24] << 24 | SBOX[(w >>> 16) & 0xFF] << 16 | SBOX[(w >>> 8) & 0xFF] << 8 | SBOX[w & 0xFF];
    }

    /** Fills the forward and the inverse round keys; returns the number of rounds. */
    public static int expandKey(byte[] key, int off, int len, int[] forward, int[] inverse) {
        return expandKey(key, off, len, 4, forward, inverse);
    }

    /** Rijndael key schedule for blocks of nb words. */
    public static int expandKey(byte[] key, int off, int len, int nb, int[] forward, int[] inverse) {
        int nk = len / 4, rounds = Math.max(nk, nb) + 6, total = nb * (rounds + 1), rcon = 1;
        for (int i = 0; i < nk; i++) {
            forward[i] = WordBlockCipherSpec.readIntBE(key, off + 4 * i);
        }
        for (int i = nk; i < total; i++) {
            int t = forward[i - 1];
            if (i % nk == 0) {
                t = subWord(t << 8 | t >>> 24) ^ rcon << 24;
                rcon = mul(rcon, 2);
            } else if (nk > 6 && i % nk == 4) {
                t = subWord(t);
            }
            forward[i] = forward[i - nk] ^ t;
        }
        for (int r = 0; r <= rounds; r++) {
            System.arraycopy(forward, nb * (rounds - r), inverse, nb * r, nb);
        }
        return rounds;
    }

    public static void addRoundKey(byte[] block, int[] keys, int k, int nb) {
        for (int c = 0; c < nb; c++) {
            int w = keys[k + c];
            block[4 * c] ^= (byte) (w >>> 24);
            block[4 * c + 1] ^= (byte) (w >>> 16);
            block[4 * c + 2] ^= (byte) (w >>> 8);
            block[4 * c + 3] ^= (byte) w;
        }
    }

    // row r moves left by its Rijndael offset (inverse: right)
    public static void shiftRows(byte[] block, boolean inverse, int nb) {
        byte[] old = new byte[4 * nb];
        System.arraycopy(block, 0, old, 0, old.length);
        for (int r = 1; r < 4; r++) {
            int shift = nb == 8 && r > 1 ? r + 1 : nb == 7 && r == 3 ? 4 : r;
            for (int c = 0; c < nb; c++) {
                block[r + 4 * c] = old[r + 4 * ((c + (inverse ? nb - shift : shift)) % nb)];
            }
        }
    }

    public static void mixColumns(byte[] block, int[] m, int nb) {
        int[] a = new int[4];
        for (int c = 0; c < nb; c++) {
            for (int i = 0; i < 4; i++) {
                a[i] = block[4 * c + i] & 0xFF;
            }
            for (int i = 0; i < 4; i++) {
                int v = 0;
                for (int j = 0; j < 4; j++) {
                    v ^= mul(a[j], m[(j - i) & 3]);
                }
                block[4 * c + i] = (byte) v;
            }
        }
    }

    /** Forward cipher on the first 4 * nb bytes of block. */
    public static void cipher(byte[] block, int[] keys, int rounds, int nb) {
        addRoundKey(block, keys, 0, nb);
        for (int r = 1; r <= rounds; r++) {
            for (int i = 0; i < 4 * nb; i++) {
                block[i] = (byte) SBOX[block[i] & 0xFF];
            }
            shiftRows(block, false, nb);
            if (r < rounds) {
                mixColumns(block, new int[]{2, 3, 1, 1}, nb);
            }
            addRoundKey(block, keys, nb * r, nb);
        }
    }

    /** Inverse cipher with the inverse schedule of expandKey. */
    public static void invCipher(byte[] block, int[] keys, int rounds, int nb) {
        addRoundKey(block, keys, 0, nb);
        for (int r = 1; r <= rounds; r++) {
            shiftRows(block, true, nb);
            for (int i = 0; i < 4 * nb; i++) {
                block[i] = (byte) INV_SBOX[block[i] & 0xFF];
            }
            addRoundKey(block, keys, nb * r, nb);
            if (r < rounds) {
                mixColumns(block, new int[]{14, 11, 13, 9}, nb);
            }
        }
    }

    public static void encryptBlock(byte[] block, int[] keys, int rounds) {
        cipher(block, keys, rounds, 4);
    }

    public static void decryptBlock(byte[] block, int[] keys, int rounds) {
        cipher(block, keys, rounds, 4);
    }

    public static void decryptRounds(byte[] block, int[] keys, int rounds) {
        cipher(block, keys, rounds, 4);
    }

    public static void encryptRounds(byte[] block, int[] keys, int rounds) {
        invCipher(block, keys, rounds, 4);
    }
}
