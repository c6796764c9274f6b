/*
 * Runs an 8-byte block cipher over the CipherModeBase buffer, using 32 int round keys expanded
 * once from the key in the constructor. encryptBlock applies the inverse transform when the mode
 * is 3 or 4 and the forward transform for every other mode. The transform runs in place on
 * blockBuf.
 */
package app.text;

public class KeyedBlockCipher extends CipherModeBase {
  public int[] roundKeys = new int[32];

  public KeyedBlockCipher(byte[] key, byte[] ivBytes, int mode, int padding, int flags) {
    super(ivBytes, 8, 8, mode, padding, flags);
    CipherCore2.expandKey(key, 0, this.roundKeys);
    this.finished = true;
  }

  @Override
  public void encryptBlock() throws Exception {
    if(this.mode != 4 && this.mode != 3) {
      CipherCore2.encryptWords(this.blockBuf, this.roundKeys);
    } else {
      CipherCore2.decryptWords(this.blockBuf, this.roundKeys);
    }

  }
}
