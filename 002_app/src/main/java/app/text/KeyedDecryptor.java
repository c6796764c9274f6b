package app.text;

/**
 * IDEA decryptor: the block modes that run the cipher backwards get the inverted key schedule.
 */
public class KeyedDecryptor extends CipherModeBase {
	public short keySchedule[] = new short[52];

	public KeyedDecryptor(byte key[], byte iV[], int mode, int padding, int feedbackBits) {
		super(iV, 8, 8, mode, padding, feedbackBits);
		BlockCipher.expandKey(key, keySchedule);
		if (mode != 3 && mode != 4 && mode != 6) {
			keySchedule = invertKey(keySchedule);
		}
		finished = true;
	}

	// decryption subkeys: inverses and negations of the encryption subkeys in reverse round order
	public static short[] invertKey(short[] ek) {
		short[] dk = new short[52];
		for (int i = 0; i < 9; i++) {
			int e = 48 - 6 * i, d = 6 * i;
			boolean outer = i == 0 || i == 8;
			dk[d] = BlockCipher.inverse(ek[e]);
			dk[d + 1] = (short) -ek[e + (outer ? 1 : 2)];
			dk[d + 2] = (short) -ek[e + (outer ? 2 : 1)];
			dk[d + 3] = BlockCipher.inverse(ek[e + 3]);
			if (i < 8) {
				dk[d + 4] = ek[e - 2];
				dk[d + 5] = ek[e - 1];
			}
		}
		return dk;
	}

	@Override
	public void encryptBlock() throws Exception {
		BlockCipher.cipherBlock(blockBuf, keySchedule);
	}
}
