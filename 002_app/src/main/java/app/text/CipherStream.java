/*
 * A session whose per-block step transforms blockBuf in place with WordBlockCipherSpec, using a
 * four-word key loaded from the key bytes. The initial vector's length fills both SessionBase size
 * arguments.
 */
package app.text;

public class CipherStream extends SessionBase {
    public int[] workingKey = new int[4];

    public CipherStream(byte[] workingKey, byte[] initialVector, int type, int length, int mode) {
        super(initialVector, initialVector.length, initialVector.length, type, length, mode);
        WordBlockCipherSpec.loadWords(workingKey, this.workingKey);
        this.finished = true;
    }

    @Override
    public void processBlock() throws Exception {
        WordBlockCipherSpec.transformBlock(this.blockBuf, this.workingKey);
    }
}
