package app.text;

/** RC2 decrypting mode: the block modes that run the cipher backwards use the inverse rounds. */
public class BlockEngine extends CipherModeBase {
    public int[] keys;

    public BlockEngine(byte[] key, byte[] iv, int mode, int padding, int blockBits) {
        super(iv, 8, 8, mode, padding, blockBits);
        keys = WordKeySchedule.expand(key);
        finished = true;
    }

    @Override
    public void encryptBlock() throws Exception {
        if (mode == 3 || mode == 4 || mode == 6) {
            WordKeySchedule.transform(blockBuf, keys);
        } else {
            WordKeySchedule.transformInverse(blockBuf, keys);
        }
    }
}
