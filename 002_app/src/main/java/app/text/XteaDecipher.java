/*
 * Decrypts a buffer in place with four key words loaded from keyBytes. Modes other than 3 and 4
 * run XXTEA inverse rounds over the buffer's words, while modes 3 and 4 use
 * WordBlockCipherSpec.transformBlock instead.
 */
package app.text;

public class XteaDecipher extends CipherModeBase {
   public int[] key = new int[4];

   public XteaDecipher(byte[] keyBytes, byte[] data, int optionA, int optionB, int optionC) {
      super(data, data.length, data.length, optionA, optionB, optionC);
      WordBlockCipherSpec.loadWords(keyBytes, this.key);
      this.finished = true;
   }

   // XXTEA decryption over the block's 32-bit words
   @Override
   public void encryptBlock() throws Exception {
      if(this.mode != 4 && this.mode != 3) {
         byte[] data = this.blockBuf;
         int[] key = this.key;
         // Only whole 4-byte words are decrypted, and trailing bytes past a multiple of four stay
         // unchanged.
         int wordCount = data.length >>> 2;
         // For example, 8 words give 52/8 + 6 = 12 rounds.
         int rounds = 52 / wordCount + 6;
         int delta = -1640531527;
         int sum = rounds * -1640531527;
         int[] words = new int[wordCount];

         for(int i = 0; i < words.length; ++i) {
            words[i] = WordBlockCipherSpec.readIntBE(data, i * 4);
         }

         int firstWord = words[0];

         // sum drops by delta each round and reaches zero after exactly rounds passes.
         for(; sum != 0; sum -= delta) {
            int keyShift = sum >>> 2 & 3;
            int last = wordCount - 1;
            int y = firstWord;

            int p;
            for(p = last; p > 0; --p) {
               int z = words[p - 1];
               words[p] -= (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (key[p & 3 ^ keyShift] ^ z);
               y = words[p];
            }

            int z = words[last];
            // Here p is 0, and word 0 wraps around to use the last word as z.
            words[0] -= (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (key[p & 3 ^ keyShift] ^ z);
            firstWord = words[0];
         }

         for(int i = 0; i < wordCount; ++i) {
            WordBlockCipherSpec.writeIntBE(words[i], data, i * 4);
         }
      } else {
         WordBlockCipherSpec.transformBlock(this.blockBuf, this.key);
      }

   }
}
