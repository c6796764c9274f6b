/*
 * A three-stage cipher over 64-bit blocks, built on DesCipher, with 64-bit IVs and 128- or 192-bit
 * keys. encryptBlock and decryptBlock work in place on the first 8 bytes: they unpack them into
 * two little-endian ints, run three CipherCore2 passes with the given stage schedules, and pack
 * the result back.
 */
package app.text;

public class SymmetricCipher extends DesCipher {

	@Override
	public void setKey(byte[] key) throws CryptoException {
		super.setKey(key);
		checkKey(this.key);
		checkKey(this.key);
		if (this.key.length == 24) {
			checkKey(this.key);
		}
	}

	/**
	 * The array needs at least 8 bytes; any bytes after the first 8 are left as they are.
	 */
	public static void encryptBlock (byte[] in, int[] stage0, int[] stage1, int[] stage2) {
		int[] sessionMetrics = new int[2];
		int index = 0;
		for (int i = 0; i < sessionMetrics.length; i++) {
			// The masks undo Java's sign extension: byte 0x80 is -128, and shifted left 8 it gives
			// 0xFFFF8000, which the mask cuts to 0x00008000.
			int byteOne = in[index] & 0x000000FF;
			index++;
			int byteTwo = (((int) in[index]) << 8) & 0x0000FF00;
			index++;
			int byteThree = (((int) in[index]) << 16) & 0x00FF0000;
			index++;
			int byteFour = (((int) in[index]) << 24) & 0xFF000000;
			sessionMetrics[i] = byteOne | byteTwo | byteThree | byteFour;
			index++;
		}

		// Forward, inverse, then forward, each with its own schedule; decryptBlock runs the
		// inverse steps in reverse order to undo this.
		CipherCore2.transform(sessionMetrics, stage0);
		CipherCore2.transformInverse(sessionMetrics, stage1);
		CipherCore2.transform(sessionMetrics, stage2);

		index = 0;
		for (int i = 0; i < sessionMetrics.length; i++) {
			// The byte cast keeps only the low 8 bits, so the ints go back out low byte first.
			in[index] = (byte) sessionMetrics[i];
			index++;
			in[index] = (byte) (sessionMetrics[i] >>> 8);
			index++;
			in[index] = (byte) (sessionMetrics[i] >>> 16);
			index++;
			in[index] = (byte) (sessionMetrics[i] >>> 24);
			index++;
		}
	}

	public static void decryptBlock (byte[] out, int[] stage0, int[] stage1, int[] stage2) {
		int[] sessionMetrics = new int[2];
		int index = 0;
		for (int i = 0; i < sessionMetrics.length; i++) {
			int byteOne = out[index] & 0x000000FF;
			index++;
			int byteTwo = (((int) out[index]) << 8) & 0x0000FF00;
			index++;
			int byteThree = (((int) out[index]) << 16) & 0x00FF0000;
			index++;
			int byteFour = (((int) out[index]) << 24) & 0xFF000000;
			sessionMetrics[i] = byteOne | byteTwo | byteThree | byteFour;
			index++;
		}

		// The schedules run in reverse, stage2 then stage1 then stage0, so the steps of
		// encryptBlock are undone from last to first.
		CipherCore2.transformInverse(sessionMetrics, stage2);
		CipherCore2.transform(sessionMetrics, stage1);
		CipherCore2.transformInverse(sessionMetrics, stage0);

		index = 0;
		for (int i = 0; i < sessionMetrics.length; i++) {
			out[index] = (byte) sessionMetrics[i];
			index++;
			out[index] = (byte) (sessionMetrics[i] >>> 8);
			index++;
			out[index] = (byte) (sessionMetrics[i] >>> 16);
			index++;
			out[index] = (byte) (sessionMetrics[i] >>> 24);
			index++;
		}
	}

	@Override
	public BlockEncryptor createDecryptor(byte[] key, byte[] iv) {
		return new SubkeyCipher(key, iv, mode, padding, blockBits);
	}

	@Override
	public BlockEncryptor createEncryptor(byte[] key, byte[] iv) {
		return new SubkeyDecipher(key, iv, mode, padding, blockBits);
	}

	public SymmetricCipher() {
		keySizes = new KeySizeRange[] {
			new KeySizeRange(128, 192, 64)
		};
		// The default key is 128 bits; setKey also tests for a 24-byte key, the 192-bit size.
		keyBits = 128;
		ivBits = 64;
		blockBits = 64;
	}
}
