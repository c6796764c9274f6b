package app.text;

/**
 * DES (FIPS 46-3) cipher spec and block functions. Blocks come as two words loaded
 * little-endian from the 8 block bytes; a key schedule is 16 subkeys of 48 bits, each kept
 * as two 24-bit halves in 32 ints.
 */
public class CipherCore2 extends DesCipher {
    public static final byte[] IP = table("58504234261810026052443628201204625446383022140664564840322416085749413325170901595143352719110361534537292113056355473931231507");
    public static final byte[] E = table("320102030405040506070809080910111213121314151617161718192021202122232425242526272829282930313201");
    public static final byte[] P = table("1607202129122817011523260518311002082414322703091913300622110425");
    public static final byte[] PC1 = table("5749413325170901585042342618100259514335271911036052443663554739312315076254463830221406615345372921130528201204");
    public static final byte[] PC2 = table("141711240105032815062110231912042608160727201302415231374755304051453348444939563453464250362932");
    public static final byte[] SHIFTS = {1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1};
    public static final String[] SBOX = {
        "e4d12fb83a6c5907 0f74e2d1a6cb9538 41e8d62bfc973a50 fc8249175b3ea06d",
        "f18e6b34972dc05a 3d47f28ec01a69b5 0e7ba4d158c6932f d8a13f42b67c05e9",
        "a09e63f51dc7b428 d709346a285ecbf1 d6498f30b12c5ae7 1ad069874fe3b52c",
        "7de3069a1285bc4f d8b56f03472c1ae9 a690cb7df13e5284 3f06a1d8945bc72e",
        "2c417ab6853fd0e9 eb2c47d150fa3986 421bad78f9c5630e b8c71e2d6f09a453",
        "c1af92680d34e75b af427c9561de0b38 9ef528c3704a1db6 432c95fabe17608d",
        "4b2ef08d3c975a61 d0b7491ae35c2f86 14bdc37eaf680592 6bd814a7950fe23c",
        "d2846fb1a93e50c7 1fd8a374c56b0e92 7b419ce206adf358 21e74a8dfc90356b"
    };

    public static byte[] table(String digits) {
        byte[] t = new byte[digits.length() / 2];
        for (int i = 0; i < t.length; i++) {
            t[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2));
        }
        return t;
    }

    // picks bits (1 = most significant of an inBits-wide value) in table order
    public static long permute(long in, int inBits, byte[] table) {
        long out = 0;
        for (byte b : table) {
            out = (out << 1) | ((in >>> (inBits - b)) & 1);
        }
        return out;
    }

    public static void loadWords(byte[] key, int off, int[] keys) {
        long cd = permute(HeaderEncoder.readLongBigEndian(key, off, 8), 64, PC1);
        long c = cd >>> 28, d = cd & 0xFFFFFFF;
        for (int round = 0; round < 16; round++) {
            for (int s = 0; s < SHIFTS[round]; s++) {
                c = ((c << 1) | (c >>> 27)) & 0xFFFFFFF;
                d = ((d << 1) | (d >>> 27)) & 0xFFFFFFF;
            }
            long sub = permute((c << 28) | d, 56, PC2);
            keys[2 * round] = (int) (sub >>> 24);
            keys[2 * round + 1] = (int) (sub & 0xFFFFFF);
        }
    }

    public static void expandKey(byte[] key, int off, int[] keys) {
        loadWords(key, off, keys);
    }

    public static void setKey(byte[] key, int off, int[] keys) {
        loadWords(key, off, keys);
    }

    public static long crypt(long block, int[] keys, boolean inverse) {
        long lr = permute(block, 64, IP);
        long l = lr >>> 32, r = lr & 0xFFFFFFFFL;
        for (int i = 0; i < 16; i++) {
            int round = inverse ? 15 - i : i;
            long x = permute(r, 32, E) ^ ((long) keys[2 * round] << 24 | keys[2 * round + 1]);
            long s = 0;
            for (int box = 0; box < 8; box++) {
                int six = (int) (x >>> (42 - 6 * box)) & 0x3F;
                int row = (six >>> 4 & 2) | (six & 1), col = (six >>> 1) & 0xF;
                s = (s << 4) | Character.digit(SBOX[box].charAt(row * 17 + col), 16);
            }
            long t = r;
            r = l ^ permute(s, 32, P);
            l = t;
        }
        long rl = (r << 32) | l, out = 0;
        for (int i = 0; i < 64; i++) {
            out |= ((rl >>> (63 - i)) & 1) << (64 - IP[i]);
        }
        return out;
    }

    public static long toBlock(int[] words) {
        long b = 0;
        for (int i = 0; i < 8; i++) {
            b = (b << 8) | ((words[i >> 2] >>> (8 * (i & 3))) & 0xFF);
        }
        return b;
    }

    public static void fromBlock(long b, int[] words) {
        words[0] = 0;
        words[1] = 0;
        for (int i = 0; i < 8; i++) {
            words[i >> 2] |= (int) ((b >>> (56 - 8 * i)) & 0xFF) << (8 * (i & 3));
        }
    }

    /** Encrypts the two little-endian words in place. */
    public static void transform(int[] words, int[] keys) {
        fromBlock(crypt(toBlock(words), keys, false), words);
    }

    public static void transformInverse(int[] words, int[] keys) {
        fromBlock(crypt(toBlock(words), keys, true), words);
    }

    public static void cryptBytes(byte[] data, int[] keys, boolean inverse) {
        long block = HeaderEncoder.readLongBigEndian(data, 0, 8);
        HeaderEncoder.writeLongBigEndian(crypt(block, keys, inverse), data, 0, 8);
    }

    /** Inverse cipher on the block (the decryptor's block modes call it). */
    public static void encryptWords(byte[] data, int[] keys) {
        cryptBytes(data, keys, true);
    }

    public static void decryptWords(byte[] data, int[] keys) {
        cryptBytes(data, keys, false);
    }

    public static void processBlock(byte[] data, int[] keys) {
        cryptBytes(data, keys, false);
    }
}
