package app.text;

public abstract class SessionBase extends BlockCipherBase {

	public SessionBase(byte[] key, int keyOffset, int keyLength, int blockLength,
			int cipherMode, int paddingMode) {
		super(key, keyOffset, keyLength, blockLength, cipherMode, paddingMode);
	}

	/**
	 * Transforms each block on its own, with no state carried between blocks or calls. len must be
	 * a multiple of blockSize.
	 */
	@Override
	public void processCbc(byte[] in, int inOff, int len, byte[] out,
			int outOff) throws Exception {
		while (len > 0) {
			System.arraycopy(in, inOff, this.blockBuf, 0, this.blockSize);
			inOff += this.blockSize;
			this.processBlock();
			System.arraycopy(this.blockBuf, 0, out, outOff, this.blockSize);
			outOff += this.blockSize;
			len -= this.blockSize;
		}

	}

	/**
	 * Each input block is XORed into the previous result before processBlock, starting from iv.
	 * The last result is stored back into iv, so the next call continues the chain. len must be a
	 * multiple of blockSize.
	 */
	@Override
	public void processEcb(byte[] in, int inOff, int len, byte[] out,
			int outOff) throws Exception {
		System.arraycopy(this.iv, 0, this.blockBuf, 0, this.blockSize);

		while (len > 0) {
			for (int i = 0; i < this.blockSize; ++i) {
				this.blockBuf[i] ^= in[inOff++];
			}

			this.processBlock();
			System.arraycopy(this.blockBuf, 0, out, outOff, this.blockSize);
			outOff += this.blockSize;
			len -= this.blockSize;
		}

		System.arraycopy(this.blockBuf, 0, this.iv, 0, this.blockSize);
	}

	/**
	 * Keystream comes from running the buffer through processBlock again on every pass, and input
	 * never feeds back into it. A short last pass uses only the first count bytes, and the inner
	 * loop decrements len once per byte.
	 */
	@Override
	public void processCfb(byte[] in, int inOff, int len, byte[] out,
			int outOff) throws Exception {
		System.arraycopy(this.iv, 0, this.blockBuf, 0, this.blockSize);

		while (len > 0) {
			this.processBlock();
			int count = Math.min(len, this.blockSize);

			for (int i = 0; i < count; --len) {
				out[outOff++] = (byte) (this.blockBuf[i++] ^ in[inOff++]);
			}
		}

		System.arraycopy(this.blockBuf, 0, this.iv, 0, this.blockSize);
	}

	/**
	 * One processBlock per byte: the register shifts left by a byte and the keystream byte enters
	 * at the end.
	 */
	@Override
	public void processCfb8(byte[] in, int inOff, int len, byte[] out,
			int outOff) throws Exception {
		System.arraycopy(this.iv, 0, this.blockBuf, 0, this.blockSize);
		byte[] previous = new byte[this.blockSize];

		while (len > 0) {
			int position = outOff;
			System.arraycopy(this.blockBuf, 0, previous, 0, this.blockSize);
			this.processBlock();
			outOff += 1;
			out[position] = (byte) (this.blockBuf[0] ^ in[inOff++]);
			--len;
			this.blockBuf[this.blockSize - 1] = this.blockBuf[0];
			System.arraycopy(previous, 1, this.blockBuf, 0, this.blockSize - 1);
		}

		System.arraycopy(this.blockBuf, 0, this.iv, 0, this.blockSize);
	}

	/**
	 * Same as processCfb8, except that the output byte enters the register instead of the
	 * keystream byte.
	 */
	@Override
	public void processOfb8(byte[] in, int inOff, int len, byte[] out,
			int outOff) throws Exception {
		System.arraycopy(this.iv, 0, this.blockBuf, 0, this.blockSize);
		byte[] previous = new byte[this.blockSize];

		while (len > 0) {
			System.arraycopy(this.blockBuf, 0, previous, 0, this.blockSize);
			this.processBlock();
			this.blockBuf[this.blockSize - 1] = (byte) (this.blockBuf[0] ^ in[inOff++]);
			out[outOff++] = this.blockBuf[this.blockSize - 1];
			--len;
			System.arraycopy(previous, 1, this.blockBuf, 0, this.blockSize - 1);
		}

		System.arraycopy(this.blockBuf, 0, this.iv, 0, this.blockSize);
	}

	/**
	 * Output bytes overwrite the buffer, so the next block is computed from them. After a short
	 * last block the unused keystream bytes stay in the buffer and are saved into iv.
	 */
	@Override
	public void processOfb(byte[] in, int inOff, int len, byte[] out,
			int outOff) throws Exception {
		System.arraycopy(this.iv, 0, this.blockBuf, 0, this.blockSize);

		while (len > 0) {
			this.processBlock();
			int count = Math.min(len, this.blockSize);

			for (int i = 0; i < count; --len) {
				this.blockBuf[i] = (byte) (in[inOff++] ^ this.blockBuf[i]);
				out[outOff++] = this.blockBuf[i++];
			}
		}

		System.arraycopy(this.blockBuf, 0, this.iv, 0, this.blockSize);
	}

	@Override
	public void processDirect(byte[] in, int inOff, int len,
			byte[] out, int outOff) throws Exception {
		// The buffer is resized to len, so the whole input goes through processBlock as one unit.
		if (this.blockBuf == null || this.blockBuf.length != len) {
			this.blockBuf = new byte[len];
		}

		System.arraycopy(in, inOff, this.blockBuf, 0, len);
		this.processBlock();
		System.arraycopy(this.blockBuf, 0, out, outOff, len);
	}

	@Override
	public void processCts(byte[] in, int inOff, int len, byte[] out,
			int outOff) throws Exception {
		int count;
		for (; len > 0; len -= count) {
			if (this.flags == 0) {
				System.arraycopy(this.iv, 0, this.blockBuf, 0, this.blockSize);
				this.processBlock();
			}

			// flags is the offset already used within the current keystream block, and 0 means a
			// fresh block is computed from iv. Example with blockSize 16: flags 10 and len 4 leave
			// flags at 14. A later len of 20 uses 2 bytes, steps iv and continues with 18.
			int position = this.flags;
			if ((count = this.blockSize - position) > len) {
				this.flags = position + len;
				count = len;
			} else {
				// keystream block used up, step the counter
				increment(this.iv);
				this.flags = 0;
			}

			int end = position + count;
			for (; position < end; ++position) {
				out[outOff++] = (byte) (this.blockBuf[position] ^ in[inOff++]);
			}
		}

	}

	public abstract void processBlock() throws Exception;

	public void prepare(byte[] key, byte[] params, int option)
			throws CryptoException {
	}

	@Override
	public byte[] doFinal(byte[] in, int offset, int length) throws Exception {
		// The range from offset to offset + length must lie within in.
		if (offset + length > in.length) {
			throw new Exception(StringTable.resolve(183, 58, 77));
		} else if (this.direct) {
			byte[] result = new byte[length];
			this.processDirect(in, offset, length, result, 0);
			return result;
		} else if (this.mode == 5) {
			byte[] processed = new byte[length + this.pendingLength];
			int processedLength = this.bufferAndProcess(in, offset, length, processed, 0);
			// the last two blocks are swapped and the final one is cut to the pending length
			if (this.pendingLength > this.blockSize) {
				byte[] firstBlock = new byte[this.blockSize];
				// processEcb carries its chain through iv, so the first block must be processed
				// before the second.
				this.processEcb(this.pending, 0, this.blockSize, firstBlock, 0);

				// Bytes past pendingLength are zeroed so that the short tail is processed
				// zero-filled.
				for (int i = this.pendingLength; i < this.pending.length; ++i) {
					this.pending[i] = 0;
				}

				byte[] secondBlock = new byte[this.blockSize];
				this.processEcb(this.pending, this.blockSize, this.blockSize,
						secondBlock, 0);
				byte[] result = new byte[processedLength + this.pendingLength];
				System.arraycopy(processed, 0, result, 0, processedLength);
				System.arraycopy(secondBlock, 0, result, processedLength, secondBlock.length);
				System.arraycopy(firstBlock, 0, result, processedLength + secondBlock.length,
						this.pendingLength - this.blockSize);
				return result;
			} else {
				throw new Exception(StringTable.resolve(129, 54, 94));
			}
		} else {
			byte[] source = in;
			int sourceOffset = offset;
			int sourceLength = length;
			// Mode 3 accepts any length and adds no padding.
			if (this.mode != 3) {
				int remainder = length % this.blockSize;
				if (remainder > 0 && this.subMode == 1 && this.mode != 4
						&& this.mode != 6) {
					throw new Exception(StringTable.resolve(241, 70, 75));
				}

				// blockSize - remainder is never 0, so an exact multiple still gets a full pad
				// block. Example with blockSize 16: length 20 gets 12 bytes of value 12, and
				// length 32 gets 16 bytes of value 16.
				if (this.subMode != 1 && this.blockSize - remainder > 0) {
					byte[] padded = new byte[length
							+ (this.blockSize - remainder)];
					System.arraycopy(in, offset, padded, 0, length);
					byte padByte;
					switch (this.subMode) {
					case 2:
					case 4:
					case 5:
						padByte = (byte) (this.blockSize - remainder);
						break;
					case 3:
						padByte = 0;
						break;
					default:
						padByte = 0;
					}

					byte[] randomPad = null;
					// Random padding needs SdkStreamBase.verbose to be set; otherwise it fails
					// with error 702.
					if (this.subMode == 5) {
						if (SdkStreamBase.verbose) {
							randomPad = RandomBytes.randomBytes(this.blockSize);
						} else {
							throw new CodecException(702, StringTable.resolve(
									311, 23, 94));
						}
					}

					for (; length < padded.length; ++length) {
						byte value = padByte;
						// In sub-modes 4 and 5 only the final pad byte holds the count. The
						// earlier pad bytes are zero or random.
						if (length < padded.length - 1) {
							if (this.subMode == 4) {
								value = 0;
							}

							if (this.subMode == 5) {
								value = randomPad[length % this.blockSize];
							}
						}

						padded[length] = value;
					}

					sourceOffset = 0;
					sourceLength = padded.length;
					source = padded;
				}
			}

			byte[] result = new byte[sourceLength];
			this.processBlocks(source, sourceOffset, sourceLength, result, 0);
			return result;
		}
	}

}
