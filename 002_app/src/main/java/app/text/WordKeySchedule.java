package app.text;

/**
 * RC2 (RFC 2268) cipher spec and block functions; the effective key length is the key
 * length in bits.
 */
public class WordKeySchedule extends CipherSpec64 {
    public static final byte[] PITABLE = java.util.HexFormat.of().parseHex(
        "d978f9c419ddb5ed28e9fd794aa0d89dc67e37832b76538e624c6488448bfba2179a59f587b34f1361456d8d09817d32"
        + "bd8f40eb86b77b0bf09521225c6b4e8254d66593ce60b21c7356c014a78cf1dc1275ca1f3bbee4d1423dd430a33cb626"
        + "6fbf0eda4669075727f21d9bbc944303f811c7f690ef3ee706c3d52fc8661ed708e8eade8052eef784aa72ac354d6a2a"
        + "961ad2715a1549744b9fd05e0418a4ecc2e0416e0f51cbcc2491af50a1f47039997c3a8523b8b47afc02365b25559731"
        + "2d5dfa98e38a92ae05df2910676cbac9d300e6cfe19ea82c6316013f58e289a90d38341bab33ffb0bb480c5fb9b1cd2e"
        + "c5f3db47e5a59c770aa62068fe7fc1ad");
    public static final int[] SHIFTS = {1, 2, 3, 5};

    public static int[] expand(byte[] key) {
        int t = key.length;
        int[] l = new int[128];
        for (int i = 0; i < t; i++) {
            l[i] = key[i] & 0xFF;
        }
        for (int i = t; i < 128; i++) {
            l[i] = PITABLE[(l[i - 1] + l[i - t]) & 0xFF] & 0xFF;
        }
        l[128 - t] = PITABLE[l[128 - t]] & 0xFF;
        for (int i = 127 - t; i >= 0; i--) {
            l[i] = PITABLE[l[i + 1] ^ l[i + t]] & 0xFF;
        }
        int[] k = new int[64];
        for (int i = 0; i < 64; i++) {
            k[i] = l[2 * i] | l[2 * i + 1] << 8;
        }
        return k;
    }

    /** Encrypts the 8-byte block in place. */
    public static void transform(byte[] block, int[] k) {
        int[] r = readWords(block);
        int j = 0;
        for (int round = 0; round < 16; round++) {
            for (int i = 0; i < 4; i++) {
                int v = r[i] + k[j++] + (r[(i + 3) & 3] & r[(i + 2) & 3]) + (~r[(i + 3) & 3] & r[(i + 1) & 3]);
                v &= 0xFFFF;
                r[i] = (v << SHIFTS[i] | v >>> (16 - SHIFTS[i])) & 0xFFFF;
            }
            if (round == 4 || round == 10) {
                for (int i = 0; i < 4; i++) {
                    r[i] = (r[i] + k[r[(i + 3) & 3] & 63]) & 0xFFFF;
                }
            }
        }
        writeWords(r, block);
    }

    public static void transformInverse(byte[] block, int[] k) {
        int[] r = readWords(block);
        int j = 63;
        for (int round = 15; round >= 0; round--) {
            for (int i = 3; i >= 0; i--) {
                int v = (r[i] >>> SHIFTS[i] | r[i] << (16 - SHIFTS[i])) & 0xFFFF;
                r[i] = (v - k[j--] - (r[(i + 3) & 3] & r[(i + 2) & 3]) - (~r[(i + 3) & 3] & r[(i + 1) & 3])) & 0xFFFF;
            }
            if (round == 5 || round == 11) {
                for (int i = 3; i >= 0; i--) {
                    r[i] = (r[i] - k[r[(i + 3) & 3] & 63]) & 0xFFFF;
                }
            }
        }
        writeWords(r, block);
    }

    public static int[] readWords(byte[] block) {
        int[] r = new int[4];
        for (int i = 0; i < 4; i++) {
            r[i] = (block[2 * i] & 0xFF) | (block[2 * i + 1] & 0xFF) << 8;
        }
        return r;
    }

    public static void writeWords(int[] r, byte[] block) {
        for (int i = 0; i < 4; i++) {
            block[2 * i] = (byte) r[i];
            block[2 * i + 1] = (byte) (r[i] >>> 8);
        }
    }
}
