/*
 * Transforms an 8-byte block in place as two big-endian 32-bit words, using a 4-word key for the
 * given number of rounds. sum grows by delta each round. The first half-step picks key[sum & 3]
 * and the second picks key by bits 11-12 of sum, so round one uses key[0], then key[3]. The modes
 * differ only in where the add sits inside each mixing term.
 */
package app.text;

public class XteaCipher extends CipherParams {
    /**
     * Big-endian: the byte at offset becomes the top byte of the result.
     */
    public static int readInt(byte[] buffer, int offset) {
        return (buffer[offset] << 24) & ~0xffffff | (buffer[offset + 1] << 16) & 0xff0000 | (buffer[offset + 2] << 8) & 0xff00 | buffer[offset + 3] & 0xff;
    }

    public static void writeInt(int value, byte[] buffer, int offset) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    public static void bytesToWords(byte[] input, int[] output) {
        for (int i = 0; i < 4; i++) {
            output[i] = readInt(input, i * 4);
        }
    }

    public static void transformBlock(byte[] buffer, int[] key, int rounds, int mode) {
        int delta = -1640531527;
        int sum = 0;
        int v0 = readInt(buffer, 0);
        int v1 = readInt(buffer, 4);
        if (mode == 0) {
            // mode 0 adds the value to its right shift before xoring with the left shift
            int i = 0;
            while (i < rounds) {
                v0 += (v1 << 4) ^ ((v1 >>> 5) + v1) ^ (sum + key[sum & 3]);
                sum += delta;
                v1 += (v0 << 4) ^ ((v0 >>> 5) + v0) ^ (sum + key[(sum >>> 11) & 3]);
                i++;
            }
        } else {
            int i2 = 0;
            while (i2 < rounds) {
                v0 += ((((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (key[sum & 3] + sum));
                sum += delta;
                v1 += ((((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key[(sum >>> 11) & 3]));
                i2++;
            }
        }
        writeInt(v0, buffer, 0);
        writeInt(v1, buffer, 4);
    }
}
