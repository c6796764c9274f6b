/*
 * An 8-byte-block cipher mode whose encryptBlock runs a Feistel network over the two 32-bit halves
 * of blockBuf. The per-round subkeys and key-table bytes are prepared from ivBytes in the
 * constructor, which also sets the round count; keyBytes goes to the base class.
 */
package app.text;

public class KeyedBlockCipher3 extends CipherModeBase {
    public int[] subkeys = new int[16];
    public byte[] keyTable = new byte[16];
    public int rounds = 16;

    public KeyedBlockCipher3(byte[] ivBytes, byte[] keyBytes, int start, int blockSize, int modeFlags) {
        super(keyBytes, 8, 8, start, blockSize, modeFlags);
        this.rounds = BlockKeyUtil.prepareKeys(ivBytes, this.subkeys, this.keyTable);
        this.finished = true;
    }

    @Override
    public void encryptBlock() throws Exception {
        // Modes 3 and 4 skip the Feistel rounds and fill blockBuf from the key schedule instead.
        if (this.mode == 4 || this.mode == 3) {
            BlockKeyUtil.fillKeySchedule(this.blockBuf, this.subkeys, this.keyTable, this.rounds);
            return;
        }
        byte[] data = this.blockBuf;
        int[] subkeys = this.subkeys;
        byte[] rounds = this.keyTable;
        int right = this.rounds;
        int left = BlockKeyUtil.readWord(data, 0);
        int v = BlockKeyUtil.readWord(data, 4);

        // Rounds run from last to first, with i % 3 cycling the round function; for 16 rounds,
        // i=15 uses 0, i=14 uses 2 and i=13 uses 1. The halves are written back in swapped order,
        // which undoes the final swap.
        for (int i = right - 1; i >= 0; --i) {
            int next = BlockKeyUtil.roundFunction(i % 3, v, subkeys[i], rounds[i]);
            left ^= next;
            int tmp = v;
            v = left;
            left = tmp;
        }

        BlockKeyUtil.writeWord(v, data, 0);
        BlockKeyUtil.writeWord(left, data, 4);
    }


}
