package app.text;

/** Word-oriented cipher engine storing the full key schedule in {@link #keySchedule}. */
public class WordKeyCipher extends SessionBase {
    public int[] keySchedule;

    /** Prepares the key schedule through {@link CipherCore2#setKey(byte[], int, int[])}. */
    public WordKeyCipher(byte[] key, byte[] iv, int first, int second, int third) {
        super(iv, 8, 8, first, second, third);
        this.keySchedule = new int[32];
        CipherCore2.setKey(key, 0, this.keySchedule);
        super.finished = true;
    }

    /** Runs the block primitive on the current block. */
    @Override
    public void processBlock() throws Exception {
        CipherCore2.processBlock(super.blockBuf, this.keySchedule);
    }
}
