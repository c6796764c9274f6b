package app.text;

/** Block cipher using per-round keys derived from {@link BlockKeyUtil#expandKey}. */
public class BlockKeyCipher extends SessionBase {
    public int[] roundKeys;
    public byte[] blockBuffer;
    public int rounds;

    /** Sets up round keys and processing buffers for the provided key. */
    public BlockKeyCipher(byte[] key, byte[] iv, int first, int second, int third) {
        super(iv, 8, 8, first, second, third);
        this.roundKeys = new int[16];
        this.blockBuffer = new byte[16];
        this.rounds = 16;
        this.rounds = BlockKeyUtil.expandKey(key, this.roundKeys, this.blockBuffer);
        super.finished = true;
    }

    /** Processes the current block in place using the expanded key schedule. */
    @Override
    public void processBlock() throws Exception {
        BlockKeyUtil.processBlock(super.blockBuf, this.roundKeys, this.blockBuffer, this.rounds);
    }
}
