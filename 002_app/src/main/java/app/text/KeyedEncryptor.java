package app.text;

/**
 * Block cipher session with 8-byte blocks and an IV of 8 bytes that processes each block
 * with a key schedule of 52 entries.
 */
public class  KeyedEncryptor  extends  SessionBase  {
	/**
	 * Expanded key schedule used for every block.
	 */
	public short keySchedule[] = new short[52];

	/**
	 * Constructs a new cipher instance with the specified parameters.
	 * 
	 * @param key The encryption key to use
	 * @param iV The initialization vector to use
	 * @param encryptDirection The encryption direction
	 * @param cipherMode The cipher mode of operation
	 * @param feedbackBits The number of feedback bits 
	 */
	public KeyedEncryptor(byte key[], byte iV[], int encryptDirection, int cipherMode, int feedbackBits) {
		// Both the block size and the IV length are 8 bytes.
		super(iV, 8, 8, encryptDirection, cipherMode, feedbackBits);
		
			// The key is expanded once into the 52-entry schedule and every processBlock reuses
			// it, so a new key needs a new instance.
			BlockCipher.expandKey(key, keySchedule);
	
		finished = true;
	}

	/**
	 * Processes the current block with the key schedule.
	 * 
	 * @throws Exception if any error occurs during processing
	 */
	@Override
	public void processBlock()throws Exception {
		BlockCipher.cipherBlock(blockBuf, keySchedule);
	}
}
