/*
 * Produces keystream from a 16-word state by add-rotate-xor rounds and XORs it into byte buffers,
 * so the same call encrypts and decrypts. initialize loads constants, key, nonce and a 64-bit
 * block counter into workingState, first deriving a subkey when a 24-byte nonce is used.
 * processBytes then makes 64-byte keystream blocks on demand through arxRounds and advances the
 * counter in words 8 and 9. streamOffset carries the position inside the current block across
 * calls, so initialize must run before the first processBytes.
 */
package app.text;

public class ArxStreamEngine {

	public static final int[] constants32Key = {0x61707865, 0x3320646e, 0x79622d32, 0x6b206574}; // "expand 32-byte k"

	public static final int[] constants16Key = {0x61707865, 0x3120646e, 0x79622d36, 0x6b206574}; // "expand 16-byte k"


	/**
	 * Input state: constants at words 0, 5, 10 and 15, key words at 1-4 and 11-14, nonce at 6-7
	 * and the block counter at 8-9, low word first.
	 */
	public int[] workingState;
	/**
	 * Scratch words that arxRounds overwrites; keyStream holds the 64 output bytes made from them.
	 */
	public int[] outputState;
	public byte[] keyStream;
	/**
	 * Position inside keyStream, kept in 0-63; zero means the next byte needs a fresh block.
	 */
	public int streamOffset;
	public int rounds;


	public ArxStreamEngine() {
		workingState = new int[16];
		outputState = new int[16];
		keyStream = new byte[64];
		streamOffset = 0;
		rounds = 20;
	}


	/**
	 * Copies source into scratch, runs the rounds, adds source back word by word and writes the 16
	 * sums little-endian into output's 64 bytes. Each loop pass does a column round then a row
	 * round and subtracts 2, so 20 iterations give 10 passes.
	 */
	public static void arxRounds(int iterations, int[] source, int[] scratch, byte[] output) {
		System.arraycopy(source, 0, scratch, 0, 16);

		while (iterations > 0) {
			scratch[4] ^= rotateLeft(scratch[0] + scratch[12], 7);
			scratch[8] ^= rotateLeft(scratch[4] + scratch[0], 9);
			scratch[12] ^= rotateLeft(scratch[8] + scratch[4], 13);
			scratch[0] ^= rotateLeft(scratch[12] + scratch[8], 18);
			scratch[9] ^= rotateLeft(scratch[5] + scratch[1], 7);
			scratch[13] ^= rotateLeft(scratch[9] + scratch[5], 9);
			scratch[1] ^= rotateLeft(scratch[13] + scratch[9], 13);
			scratch[5] ^= rotateLeft(scratch[1] + scratch[13], 18);
			scratch[14] ^= rotateLeft(scratch[10] + scratch[6], 7);
			scratch[2] ^= rotateLeft(scratch[14] + scratch[10], 9);
			scratch[6] ^= rotateLeft(scratch[2] + scratch[14], 13);
			scratch[10] ^= rotateLeft(scratch[6] + scratch[2], 18);
			scratch[3] ^= rotateLeft(scratch[15] + scratch[11], 7);
			scratch[7] ^= rotateLeft(scratch[3] + scratch[15], 9);
			scratch[11] ^= rotateLeft(scratch[7] + scratch[3], 13);
			scratch[15] ^= rotateLeft(scratch[11] + scratch[7], 18);
			scratch[1] ^= rotateLeft(scratch[0] + scratch[3], 7);
			scratch[2] ^= rotateLeft(scratch[1] + scratch[0], 9);
			scratch[3] ^= rotateLeft(scratch[2] + scratch[1], 13);
			scratch[0] ^= rotateLeft(scratch[3] + scratch[2], 18);
			scratch[6] ^= rotateLeft(scratch[5] + scratch[4], 7);
			scratch[7] ^= rotateLeft(scratch[6] + scratch[5], 9);
			scratch[4] ^= rotateLeft(scratch[7] + scratch[6], 13);
			scratch[5] ^= rotateLeft(scratch[4] + scratch[7], 18);
			scratch[11] ^= rotateLeft(scratch[10] + scratch[9], 7);
			scratch[8] ^= rotateLeft(scratch[11] + scratch[10], 9);
			scratch[9] ^= rotateLeft(scratch[8] + scratch[11], 13);
			scratch[10] ^= rotateLeft(scratch[9] + scratch[8], 18);
			scratch[12] ^= rotateLeft(scratch[15] + scratch[14], 7);
			scratch[13] ^= rotateLeft(scratch[12] + scratch[15], 9);
			scratch[14] ^= rotateLeft(scratch[13] + scratch[12], 13);
			scratch[15] ^= rotateLeft(scratch[14] + scratch[13], 18);

			iterations -= 2;
		}

		// The keystream uses these feed-forward sums; the extended path in initialize subtracts
		// the input again to get the bare permuted words.
		for (int i = 0; i < 16; i++) {
			scratch[i] += source[i];
			int val = scratch[i];

			int idx = 4 * i;
			output[idx++] = (byte)(val);
			output[idx++] = (byte)(val >>> 8);
			output[idx++] = (byte)(val >>> 16);
			output[idx++] = (byte)(val >>> 24);
		}
	}


	/**
	 * Assembles four bytes little-endian, e.g. bytes 01 02 03 04 give 0x04030201; the masks stop
	 * sign extension of the lower bytes, and the top byte's extra sign bits fall off the shift.
	 */
	public static int readLeWord(byte[] data, int offset) {
		return ((data[offset] & 0xff)) | ((data[offset + 1] << 8) & 0xff00) | ((data[offset + 2] << 16) & 0xff0000) | (data[offset + 3] << 24);
	}


	/**
	 * Java uses only the low five bits of a shift count, so -shift acts as 32 - shift; shift 7
	 * gives value >>> 25.
	 */
	public static int rotateLeft(int value, int shift) {
		return (value << shift) | (value >>> (-shift));
	}


	/**
	 * keyType 1 selects the extended mode, which needs a 32-byte key and a 24-byte nonce;
	 * otherwise the key is 16 or 32 bytes and the nonce 8. A mismatch throws CryptoException
	 * before any state changes.
	 */
	public void initialize(byte[] key, byte[] nonce, long counter, int rounds, int keyType) throws CryptoException {
		boolean extendedNonce = (keyType == 1);

		if (!extendedNonce && key.length != 32 && key.length != 16) {
			throw new CryptoException(ErrorMessages.formatPartThirteen(0, 37, 98));
		}

		if (extendedNonce && key.length != 32) {
			throw new CryptoException(ErrorMessages.formatPartThirteen(37, 31, 64));
		}

		if (!extendedNonce && nonce.length != 8) {
			throw new CryptoException(ErrorMessages.formatPartThirteen(68, 34, 26));
		}

		if (extendedNonce && nonce.length != 24) {
			throw new CryptoException(ErrorMessages.formatPartThirteen(102, 36, 127));
		}

		// A 16-byte key selects the other constant set and is loaded twice, into words 1-4 and
		// again into 11-14.
		boolean shortKey = (key.length == 16);

		for (int i = 0; i < 4; i++) {
			workingState[i * 5] = shortKey ? constants16Key[i] : constants32Key[i];
		}

		workingState[1] = readLeWord(key, 0);
		workingState[2] = readLeWord(key, 4);
		workingState[3] = readLeWord(key, 8);
		workingState[4] = readLeWord(key, 12);
		workingState[11] = readLeWord(key, shortKey ? 0 : 16);
		workingState[12] = readLeWord(key, shortKey ? 4 : 20);
		workingState[13] = readLeWord(key, shortKey ? 8 : 24);
		workingState[14] = readLeWord(key, shortKey ? 12 : 28);

		workingState[6] = readLeWord(nonce, 0);
		workingState[7] = readLeWord(nonce, 4);

		// The low 32 bits go to word 8 and the high bits to word 9; counter 0x100000002 gives word
		// 8 = 2 and word 9 = 1.
		workingState[8] = (int) counter;
		workingState[9] = (int) (counter >>> 32);

		if (extendedNonce) {
			// Derive a subkey from the first 16 nonce bytes, then use the remaining 8 as the nonce
			workingState[8] = readLeWord(nonce, 8);
			workingState[9] = readLeWord(nonce, 12);

			byte[] scratch = new byte[64];
			int[] derived = new int[16];
			// The derivation always uses 20 rounds, whatever rounds was passed in.
			arxRounds(20, workingState, derived, scratch);

			// arxRounds added the input back, so subtracting it leaves the permuted words; words
			// 0, 5, 10, 15 and 6-9 of the result become the new key in words 1-4 and 11-14.
			workingState[1] = derived[0] - workingState[0];
			workingState[2] = derived[5] - workingState[5];
			workingState[3] = derived[10] - workingState[10];
			workingState[4] = derived[15] - workingState[15];
			workingState[11] = derived[6] - workingState[6];
			workingState[12] = derived[7] - workingState[7];
			workingState[13] = derived[8] - workingState[8];
			workingState[14] = derived[9] - workingState[9];
			workingState[6] = readLeWord(nonce, 16);
			workingState[7] = readLeWord(nonce, 20);

			// The counter words held nonce bytes during derivation, so they are set back to the
			// caller's counter.
			workingState[8] = (int) counter;
			workingState[9] = (int) (counter >>> 32);
		}

		this.rounds = rounds;
	}


	/**
	 * XORs keystream into buffer in place, continuing from streamOffset. Example: offset 60 with
	 * 10 bytes uses keystream bytes 60-63, then makes a new block for the last 6 bytes and leaves
	 * streamOffset at 70 & 63 = 6.
	 */
	public void processBytes(byte[] buffer) throws Exception {
		int[] working = workingState;
		int[] output = outputState;
		byte[] keystream = keyStream;
		int offset = streamOffset;
		int iterations = rounds;

		for (int i = 0; i < buffer.length; i++) {
			int idx = (i + offset) % 64;

			if (idx == 0) {
				arxRounds(iterations, working, output, keystream);

				// Advances the 64-bit counter after each block; word 9 takes the carry only when
				// word 8 wraps to zero.
				working[8]++;

				if (working[8] == 0) {
					working[9]++;
				}
			}

			buffer[i] = (byte) (keystream[idx] ^ buffer[i]);
		}

		streamOffset += buffer.length;
		streamOffset &= 63;
	}

}
