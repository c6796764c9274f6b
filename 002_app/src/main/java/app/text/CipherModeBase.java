/*
 * Runs the per-mode block loops and the final step for a block cipher whose single-block transform
 * comes from subclasses through encryptBlock, which works in place on the shared blockBuf. doFinal
 * picks a path from the direct flag, mode and subMode: a one-shot transform, a stealing path for
 * mode 5, or a block loop followed by padding removal. The loops use iv and blockBuf as chaining
 * state, and several leave their final register in iv so that a later call continues from it.
 */
package app.text;

public abstract class CipherModeBase extends BlockCipherBase
{
    public CipherModeBase(byte[] keyData, int cipherMode, int padding, int pos, int length, int blockSize)
    {
        super(keyData, cipherMode, padding, pos, length, blockSize);
    }

    @Override
    public byte[] doFinal(byte[] input, int offset, int length) throws
        Exception {
        // The range offset to offset+length must lie inside input; otherwise this throws before
        // any state is touched.
        if (offset + length > input.length) {
            throw new Exception(StringTable.resolveTitle(390, 58, 102));
        }

        // In direct mode the whole range goes through one encryptBlock call, with no block-size
        // check and no padding removal.
        if (this.direct) {
            byte[] output = new byte[length];
            this.processDirect(input, offset, length, output, 0);
            return output;
        }

        int currentMode = this.mode;
        if (currentMode == 5) {
            // Sized for the new bytes plus those already pending; the return value of
            // bufferAndProcess is used as the count of finished bytes at the front of this array.
            byte[] buffered = new byte[length + this.pendingLength];
            int processed = this.bufferAndProcess(input, offset, length, buffered, 0);
            // Stealing needs more than one block pending, so one block or less is rejected.
            if (this.pendingLength <= this.blockSize) {
                throw new Exception(StringTable.resolveTitle(334, 56, 5));
            }

            // The last two blocks are decrypted with ciphertext stealing.
            byte[] savedIv = new byte[this.blockSize];
            // processEcb overwrites iv with each block it reads, so the chaining value is saved
            // here and restored before the second call.
            System.arraycopy(this.iv, 0, savedIv, 0, this.blockSize);
            // For the first call iv holds the partial tail padded with zeros; with a block size of
            // 16 and 20 bytes pending, that is 4 tail bytes followed by 12 zeros.
            System.arraycopy(this.pending, this.blockSize, this.iv, 0, this.pendingLength - this.blockSize);

            for (int index = this.pendingLength - this.blockSize; index < this.blockSize; ++index) {
                this.iv[index] = 0;
            }

            byte[] lastBlock = new byte[this.blockSize];
            this.processEcb(this.pending, 0, this.blockSize, lastBlock, 0);
            System.arraycopy(savedIv, 0, this.iv, 0, this.blockSize);
            byte[] tail = new byte[this.blockSize];
            System.arraycopy(this.pending, this.blockSize, tail, 0, this.pendingLength - this.blockSize);
            int tailLength = this.pendingLength - this.blockSize;
            // tail is completed from lastBlock: it keeps its first tailLength pending bytes, and
            // the remaining 2*blockSize-pendingLength bytes come from lastBlock, so 16 and 20 give
            // 4 plus 12.
            System.arraycopy(lastBlock, tailLength, tail, tailLength, this.blockSize * 2 - this.pendingLength);
            byte[] tailOut = new byte[this.blockSize];
            this.processEcb(tail, 0, this.blockSize, tailOut, 0);
            // Output order is the finished bytes, then the full block from tail, then the first
            // tailLength bytes of lastBlock, so 20 pending bytes yield 20 output bytes.
            byte[] result = new byte[processed + this.pendingLength];
            System.arraycopy(buffered, 0, result, 0, processed);
            System.arraycopy(tailOut, 0, result, processed, tailOut.length);
            System.arraycopy(lastBlock, 0, result, processed + tailOut.length, this.pendingLength - this.blockSize);
            return result;
        }

        // Unless mode is 3, or mode is 4 with subMode 1, the length must be a whole number of
        // blocks.
        if (currentMode != 3 && (currentMode != 4 || subMode != 1) && length % this.blockSize != 0) {
            throw new Exception(StringTable.resolveTitle(448, 44, 38));
        }

        byte[] output = new byte[length];
        this.processBlocks(input, offset, length, output, 0);
        // Output in mode 3 is never unpadded.
        if (this.mode != 3) {
            // Padding length: taken from the last byte, or the count of trailing zero bytes.
            int padLength = 0;
            switch (subMode) {
            case 2:
            case 4:
            case 5:
                // The byte is signed, so a last byte of 128 or more gives a negative length that
                // fails the check below; 16 bytes ending in 4 return 12.
                padLength = output[output.length - 1];
                break;
            case 3:
                // Counts trailing zero bytes and stops at the array start, so an all-zero output
                // counts its full length and leaves an empty result.
                while (output.length > padLength && output[output.length - (padLength + 1)] == 0) {
                    ++padLength;
                }
                break;
            default:
                break;
            }

            if (padLength < 0 || padLength > output.length) {
                throw new CryptoException(StringTable.resolveTitle(492, 69, 93));
            }

            if (padLength > 0) {
                byte[] unpadded = new byte[output.length - padLength];
                System.arraycopy(output, 0, unpadded, 0, unpadded.length);
                output = unpadded;
            }
        }

        return output;
    }

    /**
     * Subclasses transform blockBuf in place; every loop here reads the result back from blockBuf.
     */
    public abstract void encryptBlock() throws Exception;

    public void initParams(byte[] keyBytes, byte[] ivBytes, byte[] extraBytes, int option) throws CryptoException {
    }

    @Override
    public void processCbc(byte[] input, int inOffset, int length, byte[] output, int outOffset)
        throws Exception {
    // Each block is transformed on its own with no chaining, and iv is left untouched; length is
    // expected to be a whole number of blocks.
    while (length > 0) {
        System.arraycopy(input, inOffset, this.blockBuf, 0, this.blockSize);
        inOffset += this.blockSize;
        this.encryptBlock();
        System.arraycopy(this.blockBuf, 0, output, outOffset, this.blockSize);
        outOffset += this.blockSize;
        length -= this.blockSize;
    }

}

    @Override
    public void processCfb(byte[] input, int inOffset, int length, byte[] output, int outOffset)
        throws Exception {
    // The register starts from iv and is re-encrypted each round without taking in input, so the
    // keystream depends only on iv; the inner loop counts length down byte by byte, and a short
    // last round uses only its first count bytes.
    System.arraycopy(this.iv, 0, this.blockBuf, 0, this.blockSize);

    while (length > 0) {
        this.encryptBlock();
        int count = Math.min(length, this.blockSize);

        for (int index = 0; index < count; --length) {
            output[outOffset] = (byte) (this.blockBuf[index] ^ input[inOffset]);
            ++inOffset;
            ++outOffset;
            ++index;
        }
    }

    // Stores the last register in iv so that a following call continues the same stream.
    System.arraycopy(this.blockBuf, 0, this.iv, 0, this.blockSize);
}

    @Override
    public void processCfb8(byte[] input, int inOffset, int length, byte[] output, int outOffset)
        throws Exception {
    System.arraycopy(this.iv, 0, this.blockBuf, 0, this.blockSize);
    byte[] previous = new byte[this.blockSize];

    while (length > 0) {
        System.arraycopy(this.blockBuf, 0, previous, 0, this.blockSize);
        this.encryptBlock();
        byte[] block = this.blockBuf;
        output[outOffset] = (byte) (block[0] ^ input[inOffset]);
        ++outOffset;
        ++inOffset;
        --length;
        // The new register is the old one shifted left by one byte, with the first byte from
        // encryptBlock appended, so the stream advances one byte per step.
        block[this.blockSize - 1] = block[0];
        System.arraycopy(previous, 1, block, 0, this.blockSize - 1);
    }

    System.arraycopy(this.blockBuf, 0, this.iv, 0, this.blockSize);
}

    @Override
    public void processCts(byte[] input, int inOffset, int length, byte[] output, int outOffset)
        throws Exception {
    while (length > 0) {
        // Each round encrypts a copy of iv as a counter and XORs up to one block; iv is then
        // incremented and stays advanced for the next call.
        System.arraycopy(this.iv, 0, this.blockBuf, 0, this.blockSize);
        this.encryptBlock();
        int count;
        if (length < this.blockSize) {
            count = length;
        } else {
            count = this.blockSize;
        }

        for (int index = 0; index < count; ++index) {
            output[outOffset] = (byte) (this.blockBuf[index] ^ input[inOffset]);
            ++outOffset;
            ++inOffset;
        }

        length -= count;
        increment(this.iv);
    }

}

    @Override
    public void processDirect(byte[] input, int inOffset, int length, byte[] output, int outOffset)
        throws Exception {
    byte[] current = this.blockBuf;
    // blockBuf is replaced whenever its size differs from length, so encryptBlock sees exactly the
    // input range.
    if (current == null || current.length != length) {
        this.blockBuf = new byte[length];
    }

    System.arraycopy(input, inOffset, this.blockBuf, 0, length);
    this.encryptBlock();
    System.arraycopy(this.blockBuf, 0, output, outOffset, length);
}

    @Override
    public void processEcb(byte[] input, int inOffset, int length, byte[] output, int outOffset)
        throws Exception {
    while (length > 0) {
        System.arraycopy(input, inOffset, this.blockBuf, 0, this.blockSize);
        this.encryptBlock();

        for (int index = 0; index < this.blockSize; ++index) {
            // Each transformed block is XORed with iv, and iv then takes this input block, which
            // chains every block to the one before; with length 32, the second block is XORed with
            // the first input block.
            this.blockBuf[index] = (byte) (this.blockBuf[index] ^ this.iv[index]);
            this.iv[index] = input[inOffset];
            ++inOffset;
        }

        System.arraycopy(this.blockBuf, 0, output, outOffset, this.blockSize);
        outOffset += this.blockSize;
        length -= this.blockSize;
    }

}

    @Override
    public void processOfb(byte[] input, int inOffset, int length, byte[] output, int outOffset)
        throws Exception {
    System.arraycopy(this.iv, 0, this.blockBuf, 0, this.blockSize);

    while (length > 0) {
        this.encryptBlock();
        int count = Math.min(length, this.blockSize);

        for (int index = 0; index < count; --length) {
            byte[] block = this.blockBuf;
            byte keyByte = block[index];
            // Each input byte replaces the register byte it was XORed with, so the next register
            // is built from the input rather than from the keystream.
            block[index] = input[inOffset];
            output[outOffset] = (byte) (keyByte ^ block[index]);
            ++outOffset;
            ++inOffset;
            ++index;
        }
    }

    System.arraycopy(this.blockBuf, 0, this.iv, 0, this.blockSize);
}

    @Override
    public void processOfb8(byte[] input, int inOffset, int length, byte[] output, int outOffset)
        throws Exception {
    System.arraycopy(this.iv, 0, this.blockBuf, 0, this.blockSize);
    byte[] previous = new byte[this.blockSize];

    while (length > 0) {
        System.arraycopy(this.blockBuf, 0, previous, 0, this.blockSize);
        this.encryptBlock();
        byte result = (byte) (this.blockBuf[0] ^ input[inOffset]);
        // Puts the input byte in the register's last position; the shift below then fills the
        // other bytes from the previous register.
        this.blockBuf[this.blockSize - 1] = input[inOffset];
        output[outOffset] = result;
        --length;
        ++inOffset;
        ++outOffset;
        System.arraycopy(previous, 1, this.blockBuf, 0, this.blockSize - 1);
    }

    System.arraycopy(this.blockBuf, 0, this.iv, 0, this.blockSize);
}
}
