/*
 * Computes a sponge-style digest over a 5x5 array of 64-bit lanes. update collects input in buffer
 * and passes each full blockSize-byte block to absorbBlocks, which XORs the block's words into the
 * lanes and runs 24 permutation rounds. finish pads the tail, absorbs it and reads mode/8 bytes
 * back out of the lanes, so the defaults give 72-byte blocks and a 64-byte result. init allocates
 * lanes and buffer and must run before use; the constructor calls it.
 */
package app.text;

public class RoundedCipher extends CipherHandle {
	public static final long[] ROUND_CONSTANTS = { 0x1L, 0x8082L, 0x800000000000808aL,
			0x8000000080008000L, 0x808bL, 0x80000001L, 0x8000000080008081L, 0x8000000000008009L, 0x8aL, 0x88L,
			0x80008009L, 0x8000000aL, 0x8000808bL, 0x800000000000008bL, 0x8000000000008089L, 0x8000000000008003L,
			0x8000000000008002L, 0x8000000000000080L, 0x800aL, 0x800000008000000aL, 0x8000000080008081L,
			0x8000000000008080L, 0x80000001L, 0x8000000080008008L };
	public static final long[][] ROTATION_OFFSETS = { { 0L, 36L, 3L, 41L, 18L }, { 1L, 44L, 10L, 45L, 2L },
			{ 62L, 6L, 43L, 15L, 61L }, { 28L, 55L, 25L, 21L, 56L }, { 27L, 20L, 39L, 8L, 14L } };
	public long[][] lanes = null;
	public byte[] buffer = null;
	public int bufferLength = 0;
	public int blockSize;
	public int paddingMode;

	public RoundedCipher() {
		this.mode = 512;
		this.blockSize = 72;
		this.paddingMode = 1;
		init();
	}

	/**
	 * Returns a remainder in 0..rhs-1 even for negative lhs, e.g. mod(-3, 5): -3 % 5 is -3, plus 5
	 * gives 2; a negative divisor flips both signs first.
	 */
	public static int mod(int lhs, int rhs) {
		if (rhs < 0)
			return mod(-lhs, -rhs);
		int result = lhs % rhs;
		if (result < 0)
			result += rhs;
		return result;
	}

	public void setPaddingMode(int mode) {
		// Mode 1 starts the padding with 0x01 and mode 2 with 0x06; see finish.
		if (mode == 1 || mode == 2) {
			paddingMode = mode;
		} else {
			throw new CodecException(StringDecoder.decodeName(0, 16, 40));
		}
	}

	public void copyTo(RoundedCipher other) {
		for (int rowIdx = 0; rowIdx < 5; rowIdx++) {
			for (int colIdx = 0; colIdx < 5; colIdx++) {
				other.lanes[rowIdx][colIdx] = lanes[rowIdx][colIdx];
			}
		}
		// other's buffer must be at least as long as this one's, which holds for two instances set
		// up by init.
		System.arraycopy(buffer, 0, other.buffer, 0, buffer.length);
		other.bufferLength = bufferLength;
		other.blockSize = blockSize;
		other.mode = mode;
		other.paddingMode = paddingMode;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		RoundedCipher digest = new RoundedCipher();
		copyTo(digest);
		return digest;
	}

	@Override
	public byte[] finish() {
		// Because update leaves bufferLength below blockSize, this comes to one block: with 10
		// bytes buffered, 10 + 72 - 10 = 72.
		byte[] paddedData = new byte[bufferLength + blockSize - bufferLength % blockSize];
		System.arraycopy(buffer, 0, paddedData, 0, bufferLength);

		// True only when 71 of 72 bytes are used, so the start marker and the 0x80 end bit share
		// that last byte; otherwise the start marker goes at bufferLength and 0x80 in the final
		// byte.
		if (bufferLength % blockSize > blockSize - 2) {
			paddedData[bufferLength] = (byte) (this.paddingMode == 2 ? 0x86 : 0x81);
		} else {
			if (this.paddingMode == 2)
				paddedData[bufferLength] = 0x06;
			else
				paddedData[bufferLength] = 0x01;

			paddedData[paddedData.length - 1] = -128;
		}

		absorbBlocks(paddedData, blockSize);

		output = new byte[mode / 8];

		int outIndex = 0;

		for (int yIndex = 0; yIndex < 5; yIndex++) {
			for (int xIndex = 0; xIndex < 5; xIndex++) {
				// Only lanes that take input are read, in the same x + 5y order, low byte first;
				// the 64-byte cap stops after the first 8 of those 9 lanes.
				if (xIndex + yIndex * 5 < blockSize / 8) {
					long currentLane = lanes[xIndex][yIndex];

					for (int j = 0; j < 8 && outIndex < mode / 8; j++) {
						output[outIndex] = (byte) currentLane;

						currentLane >>= 8;
						outIndex++;
					}
				}
			}
		}

		return output;
	}

	@Override
	public void update(byte[] data, int pos, int len) {
		if (data == null) {
			throw new NullArgumentException(StringDecoder.decodeName(16, 4, 53));
		}

		// Input that doesn't fill the open block is only appended: with 70 bytes buffered, len 1
		// stays buffered, while len 2 completes the block.
		if (len < blockSize - bufferLength) {
			System.arraycopy(data, pos, buffer, bufferLength, len);
			bufferLength += len;
			return;
		}

		int consumed = 0;

		// Tops up a partial block first: with 70 buffered and len 5, consumed is 2, that block is
		// absorbed, and the last 3 bytes of data become the new buffer.
		if (bufferLength > 0) {
			consumed = blockSize - bufferLength;
			System.arraycopy(data, pos, buffer, bufferLength, consumed);
			absorbBlocks(buffer, blockSize);
		}

		int remaining = len - consumed;

		if (remaining >= blockSize) {
			byte[] blocks = new byte[remaining - remaining % blockSize];
			System.arraycopy(data, pos + consumed, blocks, 0, blocks.length);
			absorbBlocks(blocks, blocks.length);
		}

		bufferLength = remaining % blockSize;

		if (bufferLength > 0) {
			System.arraycopy(data, pos + len - bufferLength, buffer, 0, bufferLength);
		}
	}

	@Override
	public void init() {
		bufferLength = 0;
		lanes = new long[5][];

		for (int i = 0; i < lanes.length; i++) {
			lanes[i] = new long[5];
		}

		buffer = new byte[168];
	}

	public void absorbBlocks(byte[] data, int length) {
		if (length % blockSize != 0) {
			throw new CodecException(StringDecoder.decodeName(20, 64, 74));
		}

		int laneBytes = blockSize / 8;

		for (int blockIndex = 0; blockIndex < length / blockSize; blockIndex++) {
			// XOR the little-endian block words into the state lanes
			for (int yIndex = 0; yIndex < 5; yIndex++) {
				for (int xIndex = 0; xIndex < 5; xIndex++) {
					if (xIndex + yIndex * 5 < laneBytes) {
						// Word x + 5y of the block is XORed into lane [x][y], little-endian; with
						// 72-byte blocks only the first 9 lanes take input. A length that is not a
						// whole number of blocks throws before this loop.
						int offset = (blockIndex * laneBytes + xIndex + 5 * yIndex) * 8;
						lanes[xIndex][yIndex] ^= ((long) (data[offset + 7] & 0xFF) << 56)
								| ((long) (data[offset + 6] & 0xFF) << 48) | ((long) (data[offset + 5] & 0xFF) << 40)
								| ((long) (data[offset + 4] & 0xFF) << 32) | ((long) (data[offset + 3] & 0xFF) << 24)
								| ((long) (data[offset + 2] & 0xFF) << 16) | ((long) (data[offset + 1] & 0xFF) << 8)
								| (long) (data[offset] & 0xFF);
					}
				}
			}

			long[][] state = lanes;

			// 24 permutation rounds
			for (int roundIndex = 0; roundIndex < 24; roundIndex++) {
				long roundConstant = ROUND_CONSTANTS[roundIndex];
				long[] rowParity = new long[5];
				long[] columnParity = new long[5];
				long[][] nextState = new long[5][];

				for (int i = 0; i < 5; i++) {
					nextState[i] = new long[5];
				}

				// Parity of the five lanes in each x column, then combined per column as left
				// neighbour's parity XOR right neighbour's parity rotated left by one.
				for (int j = 0; j < 5; j++) {
					rowParity[j] = state[j][0] ^ state[j][1] ^ state[j][2] ^ state[j][3] ^ state[j][4];
				}

				for (int k = 0; k < 5; k++) {
					columnParity[k] = rowParity[(k + 4) % 5]
							^ ((rowParity[(k + 1) % 5] << 1) | (rowParity[(k + 1) % 5] >>> 63));
				}

				for (int rowIdx = 0; rowIdx < 5; rowIdx++) {
					for (int colIdx = 0; colIdx < 5; colIdx++) {
						state[rowIdx][colIdx] = state[rowIdx][colIdx] ^ columnParity[rowIdx];
					}
				}

				for (int rowIdx = 0; rowIdx < 5; rowIdx++) {
					for (int colIdx = 0; colIdx < 5; colIdx++) {
						// Rotates each lane by its offset and moves lane (x, y) to (y, 2x + 3y mod
						// 5); for offset 0 the right shift by 64 is masked to 0 in Java, so that
						// lane passes through unchanged.
						nextState[colIdx][mod(colIdx * 3 + rowIdx * 2, 5)] = (state[rowIdx][colIdx]
								<< (int) ROTATION_OFFSETS[rowIdx][colIdx])
								| (state[rowIdx][colIdx] >>> (64 - (int) ROTATION_OFFSETS[rowIdx][colIdx]));
					}
				}

				for (int rowIdx = 0; rowIdx < 5; rowIdx++) {
					for (int colIdx = 0; colIdx < 5; colIdx++) {
						// Nonlinear step along x that reads only nextState, so lanes already
						// rewritten in state don't feed back within the round.
						state[rowIdx][colIdx] = nextState[rowIdx][colIdx]
								^ (~nextState[mod(rowIdx + 1, 5)][colIdx] & nextState[mod(rowIdx + 2, 5)][colIdx]);
					}
				}

				state[0][0] = state[0][0] ^ roundConstant;
			}
		}
	}
}
