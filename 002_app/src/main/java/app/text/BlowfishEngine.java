/*
 * Runs a 16-round Feistel network on 8-byte blocks held in blockBuf, using an 18-entry P array and
 * four 256-entry S-boxes. The constructor loads the initial tables and expands the key into them
 * before any block is processed. For modes 3 and 4, BlowfishHelper.runRounds does the work;
 * otherwise the block is transformed in place here.
 */
package app.text;

public class BlowfishEngine extends CipherModeBase {
  public int[] pArray = new int[18];
  public int[] sBox0 = new int[256];
  public int[] sBox1 = new int[256];
  public int[] sBox2 = new int[256];
  public int[] sBox3 = new int[256];

  public BlowfishEngine(byte[] keyData, byte[] iv, int blockSize, int mode, int paddingMode) {
    super(iv, 8, 8, blockSize, mode, paddingMode);
    BlowfishHelper.initTables(this.pArray, this.sBox0, this.sBox1, this.sBox2, this.sBox3);
    BlowfishHelper.expandKey(keyData, null, this.pArray, this.sBox0, this.sBox1, this.sBox2, this.sBox3);
    this.finished = true;
  }

  @Override
  public void encryptBlock() throws Exception {
    if (this.mode == 4 || this.mode == 3) {
      BlowfishHelper.runRounds(this.blockBuf, this.pArray, this.sBox0, this.sBox1, this.sBox2, this.sBox3);
      return;
    }
    byte[] oldBlock = this.blockBuf;
    int ip = 0;
    int left = BlowfishHelper.readIntBigEndian(oldBlock, ip);
    int right = BlowfishHelper.readIntBigEndian(oldBlock, ip + 4);
    int[] p = this.pArray;
    int[] s0 = this.sBox0;
    int[] s1 = this.sBox1;
    int[] s2 = this.sBox2;
    int[] s3 = this.sBox3;
    // left is mixed with p[17] first and right with p[0] last, so the subkeys run in descending
    // order from 17 to 0.
    left ^= p[17];
    // Two Feistel rounds per pass, running the subkeys from 16 down to 1
    for (int round = 16; round > 0; ) {
      right = BlowfishHelper.feistel(p, s0, s1, s2, s3, right, left, round); round--;
      left = BlowfishHelper.feistel(p, s0, s1, s2, s3, left, right, round); round--;
    } 
    right ^= p[0];
    // The halves are swapped before being written back big-endian over the same 8 bytes.
    int temp = left;
    left = right;
    right = temp;
    BlowfishHelper.writeIntBigEndian(left, oldBlock, ip);
    BlowfishHelper.writeIntBigEndian(right, oldBlock, ip + 4);
  }
}
