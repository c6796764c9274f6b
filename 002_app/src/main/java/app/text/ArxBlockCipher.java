/*
 * A block cipher session over 8-byte blocks that loads the key as four ints and runs each block
 * through TeaCipher.encipher.
 */
package app.text;

public class ArxBlockCipher extends SessionBase {

	public int[] keyWords;
	public int counterWidth;


	public ArxBlockCipher(byte[] key, byte[] iv, int operationMode, int padding, int rounds, int reserved) {
		super(iv, 8, 8, operationMode, padding, reserved);

		keyWords = new int[4];
		counterWidth = 32;

		TeaCipher.readInts(key, keyWords);
		// The rounds argument replaces the default of 32 set above, and every encipher call passes
		// it on.
		counterWidth = rounds;
		finished = true;
	}


	@Override
	public void processBlock() throws Exception {
		TeaCipher.encipher(blockBuf, keyWords, counterWidth);
	}

}
