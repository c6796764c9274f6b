/*
 * Reverses an XTEA-style round function on one 8-byte block held in blockBuf, using a 128-bit key
 * unpacked into four words. For block modes other than 3 and 4 it runs the inverse rounds inline,
 * with mode2 choosing how the shifted terms are combined; modes 3 and 4 pass the block to
 * XteaCipher.transformBlock.
 */
package app.text;

public class TeaCipher2 extends CipherModeBase {
    public int[] key = new int[4];
    public int rounds = 32;
    public int mode2 = 0;

    public TeaCipher2(byte[] keyBytes, byte[] initialVector, int subMode2, int flags2, int rounds2, int mode1, int mode) {
        super(initialVector, 8, 8, subMode2, flags2, mode);
        XteaCipher.bytesToWords(keyBytes, key);
        rounds = rounds2;
        mode2 = mode1;
        finished = true;
    }

    @Override
    public void encryptBlock() throws Exception {
        int blockMode = mode;
        if (blockMode != 4 && blockMode != 3) {
            byte[] buffer = blockBuf;
            int[] key2 = key;
            int rounds2 = rounds;
            int mode1 = mode2;
            int delta = -1640531527;
            // sum starts at rounds times delta and drops by delta each round, so it reaches 0
            // after the last round; the 32-round value equals 32 * delta wrapped to 32 bits.
            int sum = rounds2 == 32 ? -957401312 : rounds2 * delta;
            int v0 = XteaCipher.readInt(buffer, 0);
            int v1 = XteaCipher.readInt(buffer, 4);
            int j;
            if (mode1 == 0) {
                // In this mode the left shift is xored with the shifted-and-added term
                for (j = 0; j < rounds2; j++) {
                    v1 -= (v0 << 4) ^ ((v0 >>> 5) + v0) ^ (sum + key2[(sum >>> 11) & 3]);
                    sum -= delta;
                    v0 -= (v1 << 4) ^ ((v1 >>> 5) + v1) ^ (sum + key2[sum & 3]);
                }
            } else {
                for (j = 0; j < rounds2; j++) {
                    v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + key2[(sum >>> 11) & 3]);
                    sum -= delta;
                    v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key2[sum & 3]);
                }
            }
            XteaCipher.writeInt(v0, buffer, 0);
            XteaCipher.writeInt(v1, buffer, 4);
            return;
        }
        XteaCipher.transformBlock(blockBuf, key, rounds, mode2);
    }
}
