/*
 * Describes a 64-bit-block cipher with a 128-bit key and IVs from 64 bits upward in 32-bit steps.
 * It also carries static helpers for big-endian words and an in-place transform over a whole
 * buffer.
 */
package app.text;

public class WordBlockCipherSpec extends CipherSpec {

	public WordBlockCipherSpec() {
		this.keySizes = new KeySizeRange[] { new KeySizeRange(128, 128, 0) };
		this.ivSizes = new KeySizeRange[] {
				new KeySizeRange(64, 2147483615, 32), };
		this.mode = 1;
		this.padding = 1;
		this.ivBits = 64;
		this.blockBits = 64;
		this.keyBits = 128;
	}

	public static int readIntBE(byte[] bytes, int offset) {
		// Each shifted byte is masked so that the sign extension of a negative byte cannot spill
		// into higher bits; a last byte of 0x80 yields 0x00000080.
		return ((bytes[offset] << 24) & 0xFF000000)
				| ((bytes[(offset + 1)] << 16) & 0xFF0000)
				| ((bytes[(offset + 2)] << 8) & 0xFF00)
				| ((bytes[(offset + 3)] << 0) & 0xFF);
	}

	public static void writeIntBE(int i, byte[] bytes, int offset) {
		bytes[offset] = (byte) (i >>> 24);
		bytes[(offset + 1)] = (byte) (i >>> 16);
		bytes[(offset + 2)] = (byte) (i >>> 8);
		bytes[(offset + 3)] = (byte) i;
	}

	public static void loadWords(byte[] bytes, int[] words) {
		// Reads exactly 16 bytes into words[0..3], so both arrays must be at least that long.
		for (int i = 0; i < 4; i++) {
			words[i] = readIntBE(bytes, i * 4);
		}
	}

	// XXTEA-style encryption of the whole buffer in place with a 4-word key
	public static void transformBlock(byte[] data, int[] key) {
		// Only whole 4-byte words are transformed and trailing bytes stay as they are. A buffer
		// shorter than 4 bytes gives n = 0, and the division below then throws
		// ArithmeticException.
		int n = data.length >>> 2;
		// Shorter buffers get more rounds: n = 2 gives 32, n = 4 gives 19 and n = 52 gives 7.
		int rounds = 52 / n + 6;
		int sum = 0;
		int DELTA = 0x9E3779B9;
		int[] scratch = new int[n];
		for (int i = 0; i < scratch.length; ++i) {
			scratch[i] = WordBlockCipherSpec.readIntBE(data, i * 4);
		}
		int b = n - 1;
		int a = scratch[b];
		do {
			sum += DELTA;
			// sum wraps around through int overflow. Bits 2-3 of sum, combined with p as (p & 3) ^
			// e, pick the key word.
			int e = (sum >>> 2) & 3;
			int p;
			for (p = 0; p < b; p++) {
				int a2 = scratch[(p + 1)];
				scratch[p] += (((a >>> 5) ^ (a2 << 2)) + ((a2 >>> 3) ^ (a << 4))
						^ (sum ^ a2) + (key[(p & 3 ^ e)] ^ a));
				a = scratch[p];
			}
			// The last word mixes with word 0, closing the ring; p equals b here once the loop
			// ends.
			int a2 = scratch[0];
			scratch[b] += (((a >>> 5) ^ (a2 << 2)) + ((a2 >>> 3) ^ (a << 4))
					^ (sum ^ a2) + (key[(p & 3 ^ e)] ^ a));
			a = scratch[b];
		} while ((rounds -= 1) > 0);

		for (int j = 0; j < n; j++) {
			WordBlockCipherSpec.writeIntBE(scratch[j], data, j * 4);
		}
	}

	@Override
	public void generateIv() {
		setIv(RandomBytes.randomBytes(this.ivBits / 8));
	}

	@Override
	public BlockEncryptor createDecryptor(byte[] key, byte[] iv) {
		return new CipherStream(key, iv, this.mode, this.padding, this.blockBits);
	}

	@Override
	public BlockEncryptor createEncryptor(byte[] key, byte[] iv) {
		return new XteaDecipher(key, iv, this.mode, this.padding, this.blockBits);
	}

	@Override
	public void generateKey() throws CryptoException {
		setKey(RandomBytes.randomBytes(this.keyBits / 8));
	}
}
