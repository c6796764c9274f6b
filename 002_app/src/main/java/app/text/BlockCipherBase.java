package app.text;

/**
 * Base class for block ciphers. Checks the buffers and hands the data to the
 * implementation of the selected mode.
 * <br />
 */
public abstract class BlockCipherBase implements BlockEncryptor {

	public boolean finished = false;
	public int blockSize = 0;
	public int blockBits = 0;
	public byte[] blockBuf = null;
	public byte[] iv = null;
	/**
	 * Mode numbers select the method in processBlocks: 1 ECB, 2 CBC, 3 CFB, 4 OFB, 5 buffered ECB,
	 * 6 CTS; any other value processes nothing but still returns the length.
	 */
	public int mode = 2;
	public int subMode = 1;
	/**
	 * When set, processBytes skips the mode dispatch and the rounding to whole blocks and reports
	 * the full input length as written.
	 */
	public boolean direct = false;
	public byte[] pending = null;
	public int pendingLength = 0;
	public int flags = 0;

	public BlockCipherBase(byte[] iv, int keySize, int keyBits, int mode, int subMode, int blockBits) {
		// The block size in bytes comes from the keySize argument; blockBits only chooses the
		// 8-bit CFB and OFB variants.
		blockSize = keySize;
		this.blockBits = blockBits;
		this.mode = mode;
		this.subMode = subMode;
		// The caller's array is cloned, so later changes to it do not affect this cipher.
		this.iv = iv == null ? null : iv.clone();
		blockBuf = new byte[blockSize];
		// Sized for two blocks, which is the most bufferAndProcess ever holds back.
		pending = new byte[blockSize * 2];
		pendingLength = 0;
		flags = 0;
	}

	/**
	 * Returns the value of {@link #finished}.
	 * @return True if set, false otherwise.
	 */
	@Override
	public boolean isPadded() {
		return finished;
	}

	/**
	 * Processes bytes through the attached cipher.
	 * @param source The data to process.
	 * @param sourceOffset The offset into source at which to begin reading data.
	 * @param sourceLength The number of bytes to read.
	 * @param target The array into which processed bytes will be placed.
	 * @param targetOffset The offset into target at which processed data will be written.
	 * @return The number of bytes actually written to target.
	 * @throws Exception on error.
	 */
	@Override
	public int processBytes(byte[] source, int sourceOffset, int sourceLength, byte[] target, int targetOffset) throws Exception {
		// The target check uses sourceLength because output is written at the same length as the
		// input.
		if (sourceOffset + sourceLength > source.length) {
			throw new Exception(StringTable.resolveTitle(0, 64, 115));
		}
		if (targetOffset + sourceLength > target.length) {
			throw new Exception(StringTable.resolveTitle(64, 65, 82));
		}
		if (direct) {
			processDirect(source, sourceOffset, sourceLength, target, targetOffset);
			return sourceLength;
		}
		// Except for CFB, OFB and CTS with subMode 1, the length is cut down to whole blocks; with
		// blockSize 16 an input of 37 bytes processes and reports 32, and the last 5 bytes are
		// dropped.
		if (mode != 4 && mode != 3 && !(mode == 6 && subMode == 1)) {
			sourceLength /= blockSize;
			sourceLength *= blockSize;
		}
		return processBlocks(source, sourceOffset, sourceLength, target, targetOffset);
	}

	// processes one or more blocks of data.
	public int processBlocks(byte[] source, int sourceOffset, int sourceLength, byte[] target, int targetOffset) throws Exception {
		if (mode == 2) {
			processCbc(source, sourceOffset, sourceLength, target, targetOffset);
		} else if (mode == 1) {
			processEcb(source, sourceOffset, sourceLength, target, targetOffset);
		} else if (mode == 3) {
			if (blockBits == 8) {
				processCfb8(source, sourceOffset, sourceLength, target, targetOffset);
			} else {
				processCfb(source, sourceOffset, sourceLength, target, targetOffset);
			}
		} else if (mode == 4) {
			if (blockBits == 8) {
				processOfb8(source, sourceOffset, sourceLength, target, targetOffset);
			} else {
				processOfb(source, sourceOffset, sourceLength, target, targetOffset);
			}
		} else if (mode == 5) {
			// Mode 5 reports only the bytes it actually wrote, which can be 0 while input is still
			// buffered.
			sourceLength = bufferAndProcess(source, sourceOffset, sourceLength, target, targetOffset);
		} else if (mode == 6) {
			processCts(source, sourceOffset, sourceLength, target, targetOffset);
		}
		return sourceLength;
	}

	// buffers incoming data and passes whole blocks to the ECB method, always holding back
	// up to two blocks for later calls.
	public int bufferAndProcess(byte[] source, int sourceOffset, int sourceLength, byte[] target, int targetOffset) throws Exception {
		int targetAmount = 0;
		// Releases whole blocks until no more than two blocks remain. With blockSize 16, 10
		// pending and 30 new bytes, 16 are processed and 24 are kept.
		while ((pendingLength + sourceLength) - targetAmount > blockSize * 2) {
			targetAmount += blockSize;
		}
		if (targetAmount > 0) {
			byte[] tmp = new byte[pendingLength + sourceLength];
			System.arraycopy(pending, 0, tmp, 0, pendingLength);
			System.arraycopy(source, sourceOffset, tmp, pendingLength, sourceLength);
			processEcb(tmp, 0, targetAmount, target, targetOffset);
			pendingLength = tmp.length - targetAmount;
			System.arraycopy(tmp, targetAmount, pending, 0, pendingLength);
		} else {
			// Reached only when the total is at most two blocks, so it always fits in pending.
			System.arraycopy(source, sourceOffset, pending, pendingLength, sourceLength);
			pendingLength += sourceLength;
		}
		return targetAmount;
	}

	// Increments the byte array that comprises this block.
	public void increment(byte[] block) {
		// Big-endian increment with carry: the last byte changes first, and a block of all 0xFF
		// bytes wraps to all zeros.
		for (int i = block.length - 1; i >= 0; i--) {
			block[i] = (byte) (block[i] + 1 & 0xFF);
			if (block[i] != 0) {
				break;
			}
		}
	}

	// process data using CBC method.
	public abstract void processCbc(byte[] source, int sourceOffset, int sourceLength, byte[] target, int targetOffset) throws Exception;


	// process data using ECB method.
	public abstract void processEcb(byte[] source, int sourceOffset, int sourceLength, byte[] target, int targetOffset) throws Exception;

	// process data using CFB method.
	public abstract void processCfb(byte[] source, int sourceOffset, int sourceLength, byte[] target, int targetOffset) throws Exception;

	//   process data using CFB method (8-bit blocks)
	public abstract void processCfb8(byte[] source, int sourceOffset, int sourceLength, byte[] target, int targetOffset) throws Exception;

	// process data using OFB method.
	public abstract void processOfb(byte[] source, int sourceOffset, int sourceLength, byte[] target, int targetOffset) throws Exception;


	// process data using OFB method (8-bit blocks)
	public abstract void processOfb8(byte[] source, int sourceOffset, int sourceLength, byte[] target, int targetOffset) throws Exception;

	public abstract void processDirect(byte[] source, int sourceOffset, int sourceLength, byte[] target, int targetOffset) throws Exception;

	public abstract void processCts(byte[] source, int sourceOffset, int sourceLength, byte[] target, int targetOffset) throws Exception;
}
