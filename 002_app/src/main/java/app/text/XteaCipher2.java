package app.text;

/**
 *  XTEA cipher on 8 byte blocks, built on CipherModeBase.
 *@see TeaCipher
 */
public class XteaCipher2 extends CipherModeBase {

	public int i[] = new int[4];
	public int rounds = 32;

	/**
	 *  Constructor for the XteaCipher2 object.
	 *
	 *@param  keyArray           key used for keying this XTEA cipher
	 *@param  iv                 initialization vector
	 *@param  cipherMode         cipher mode
	 *@param  padding            padding scheme for this cipher
	 *@param  feedbackWidth      number of rounds
	 *@see    TeaCipher
	 */
	public XteaCipher2(byte keyArray[], byte iv[], int cipherMode, int padding,
			int feedbackWidth, int nPlain) {
		// Block size is 8 bytes. The key is read into four ints in i.
		super(iv, 8, 8, cipherMode, padding, nPlain);
		TeaCipher.readInts(keyArray, i);
		// feedbackWidth sets the round count.
		rounds = feedbackWidth;
		finished = true;
	}

	@Override
	public void encryptBlock() throws Exception {
		// Modes 3 and 4 run TeaCipher.encipher; every other mode runs the inverse rounds below.
		if(mode == 4 || mode == 3){
			TeaCipher.encipher(blockBuf, i, rounds);
			return;
		}
		int y, z;
		y = TeaCipher.readInt(blockBuf, 0);
		z = TeaCipher.readInt(blockBuf, 4);
		int sum = 0, delta = 0x9E3779B9;
		// 0xC6EF3720 equals 0x9E3779B9 * 32 wrapped to 32 bits, so both branches start at delta *
		// rounds.
		if (rounds == 32) sum = 0xC6EF3720;
		else sum = delta * rounds;
		// XTEA rounds run backwards, starting from delta * rounds
		for (int n = 0; n < rounds; n++) {
			// In Java + binds tighter than ^, so this is ((y<<4)+i[2]) ^ (y+sum) ^ ((y>>>5)+i[3]).
			z -= (y << 4) + i[2] ^ y + sum ^ (y >>> 5) + i[3];
			y -= (z << 4) + i[0] ^ z + sum ^ (z >>> 5) + i[1];
			sum -= delta;
		}
		TeaCipher.writeInt(y, blockBuf, 0);
		TeaCipher.writeInt(z, blockBuf, 4);
	}

}
