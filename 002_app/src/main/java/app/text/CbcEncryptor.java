/*
 * Runs AES rounds over one block for a CipherModeBase. The constructor expands the key once into
 * table and stores the round count. encryptBlock then applies decryptRounds to blockBuf for modes
 * 3, 4 and 6, and encryptRounds for every other mode.
 */
package app.text;

public class CbcEncryptor extends CipherModeBase
{
  public int[] table = new int[64];
  public int rounds = 10;

  public CbcEncryptor(byte[] key, byte[] iv, int mode, int padding, int blockSize) {
    super(iv, 16, 16, mode, padding, blockSize);
    if (this.mode == 4 || this.mode == 3 || this.mode == 6) {
      this.rounds = AesBlockCipher.expandKey(key, 0, key.length, this.table, new int[64]);
    } else {
      this.rounds = AesBlockCipher.expandKey(key, 0, key.length, new int[64], this.table);
    }  this.finished = true;
  }

  @Override
  public void encryptBlock() throws Exception {
    if (this.mode == 4 || this.mode == 3 || this.mode == 6) {
      AesBlockCipher.decryptRounds(this.blockBuf, this.table, this.rounds);
    } else {
      AesBlockCipher.encryptRounds(this.blockBuf, this.table, this.rounds);
    } 
  }
}
