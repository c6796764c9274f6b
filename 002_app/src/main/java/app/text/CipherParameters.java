/*
 * Mutable holder of cipher inputs and running state, with public fields and no logic. The
 * constructor sets the arrays to null, the counters to zero, the direction to encrypt and
 * lastIndex to -1.
 */
package app.text;

public class CipherParameters {

    public byte[] key;

    public byte[] iv;

    public byte[] salt;

    public byte[] nonce;

    public int offset;

    public int length;

    public boolean encrypt;

    public long counter;

    public long position;

    public long[] sequence;
    public long[] history;

    public byte[] buffer;

    public int[] table;
    public int tableIndex;
    public int lastIndex;

    public CipherParameters() {
        this.key = null;
        this.iv = null;
        this.salt = null;
        this.nonce = null;
        this.offset = 0;
        this.length = 0;
        this.encrypt = true;
        this.counter = 0;
        this.position = 0;
        this.sequence = null;
        this.history = null;
        this.buffer = null;
        this.table = null;
        this.tableIndex = 0;
        this.lastIndex = -1;
    }
}
