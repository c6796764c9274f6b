/*
 * Computes a 20-byte SHA-1 hash: update copies input into a 64-byte buffer, counts message bits in
 * countHigh:countLow and compresses each full block, and finish pads the last block, appends the
 * bit count and writes the five state words out big-endian. Both throw CodecException 702 unless
 * SdkStreamBase.verbose is set, and init must run before hashing again.
 */
package app.text;

/** Message digest with the SHA-1 initial values and round structure. */
public class Sha1Digest extends CipherHandle {
    /** Added to each round's sum, one entry per group of 20 rounds. */
    public static final int[] roundConstants = {0x5a827999, 0x6ed9eba1, 0x8f1bbcdc, 0xca62c1d6};
    /**
     * Only the first five words hold the chaining value; the rest stay unused.
     */
    public int[] state = new int[20];
    public int bufferOffset = 0;
    public byte[] buffer = new byte[64];
    /**
     * Together a 64-bit count of message bits, high word first.
     */
    public int countHigh = 0;
    public int countLow = 0;
    public boolean finished = false;
    public int[] words = new int[80];

    /** Creates and initializes the digest state immediately. */
    public Sha1Digest() {
        this.mode = 160;
        this.init();
    }

    /** Clones all hashing state so the digest can be copied mid-stream. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // The constructor's init values are overwritten by the copied fields, so the copy
        // continues from this digest's exact position.
        Sha1Digest copy = new Sha1Digest();

        int i;
        for(i = 0; i < 20; ++i) {
            copy.state[i] = this.state[i];
        }

        copy.bufferOffset = this.bufferOffset;

        for(i = 0; i < this.buffer.length; ++i) {
            copy.buffer[i] = this.buffer[i];
        }

        copy.countHigh = this.countHigh;
        copy.countLow = this.countLow;
        copy.finished = this.finished;

        for(i = 0; i < this.words.length; ++i) {
            copy.words[i] = this.words[i];
        }

        return copy;
    }

    /** Resets the digest state and internal counters. */
    @Override
    public void init() {
        // The buffer is not cleared; with bufferOffset at 0, update and finish overwrite its old
        // bytes from that index before they are read.
        this.countLow = this.countHigh = 0;
        this.bufferOffset = 0;
        this.state[0] = 1732584193;
        this.state[1] = -271733879;
        this.state[2] = -1732584194;
        this.state[3] = 271733878;
        this.state[4] = -1009589776;
        this.finished = false;
    }

    /** Finalizes the hash and returns the resulting digest bytes. */
    @Override
    public byte[] finish() {
        if (SdkStreamBase.verbose) {
            if (!this.finished) {
                // Terminator byte, then zero padding up to the 64-bit length field
                if (this.bufferOffset > 55) {
                    this.buffer[this.bufferOffset++] = Byte.MIN_VALUE;

                    while(this.bufferOffset < 64) {
                        this.buffer[this.bufferOffset++] = 0;
                    }

                    this.processBlock();

                    while(this.bufferOffset < 56) {
                        this.buffer[this.bufferOffset++] = 0;
                    }
                } else {
                    this.buffer[this.bufferOffset++] = Byte.MIN_VALUE;

                    while(this.bufferOffset < 56) {
                        this.buffer[this.bufferOffset++] = 0;
                    }
                }

                byte[] block = this.buffer;
                block[56] = (byte)(this.countHigh >>> 24);
                block[57] = (byte)(this.countHigh >>> 16);
                block[58] = (byte)(this.countHigh >>> 8);
                block[59] = (byte)this.countHigh;
                block[60] = (byte)(this.countLow >>> 24);
                block[61] = (byte)(this.countLow >>> 16);
                block[62] = (byte)(this.countLow >>> 8);
                block[63] = (byte)this.countLow;
                this.processBlock();

                // Wiping the buffer and counts and setting finished makes repeated finish calls
                // return the same digest without more compression.
                for(int i = 0; i < 64; ++i) {
                    this.buffer[i] = 0;
                }

                this.countLow = this.countHigh = 0;
                this.finished = true;
            }

            this.output = new byte[20];

            for(int i = 0; i < 20; ++i) {
                // Byte i takes state[i/4] shifted right by (3 - i%4)*8; byte 5 is bits 23-16 of
                // state[1].
                this.output[i] = (byte)(this.state[i >>> 2] >>> (3 - (i & 3)) * 8);
            }

            return this.output;
        } else {
            throw new CodecException(702, StringDecoder2.decodeTitle(0, 19, 102));
        }
    }

    /** Adds {@code length} bytes from {@code data} starting at {@code offset}. */
    @Override
    public void update(byte[] data, int offset, int length) {
        if (SdkStreamBase.verbose) {
            if (data != null) {
                while(length > 0) {
                    // Copies only up to the buffer's 64-byte end so each full block is compressed
                    // before more input is copied.
                    int chunk = Math.min(length, 64 - this.bufferOffset);
                    System.arraycopy(data, offset, this.buffer, this.bufferOffset, chunk);
                    offset += chunk;
                    length -= chunk;
                    this.bufferOffset += chunk;
                    int previousLow = this.countLow;
                    int newLow = chunk * 8 + previousLow;
                    // Carry into the high word when the low bit count wraps
                    if (previousLow < 0 && newLow >= 0) {
                        ++this.countHigh;
                        // If the high word also wraps to zero the method returns before storing
                        // countLow or compressing the copied bytes.
                        if (this.countHigh == 0) {
                            return;
                        }
                    }

                    this.countLow = newLow;
                    if (this.bufferOffset == 64) {
                        this.processBlock();
                    }
                }

            } else {
                throw new NullArgumentException(StringDecoder2.decodeTitle(38, 4, 95));
            }
        } else {
            throw new CodecException(702, StringDecoder2.decodeTitle(19, 19, 24));
        }
    }

    public final void processBlock() {
        for(int i = 0; i < 16; ++i) {
            // Big-endian load; the masks strip the sign extension Java applies when shifting a
            // byte.
            this.words[i] = this.buffer[i * 4] << 24 & -16777216 | this.buffer[i * 4 + 1] << 16 & 16711680 | this.buffer[i * 4 + 2] << 8 & 0xFF00 | this.buffer[i * 4 + 3] & 255;
        }

        for(int i = 16; i < 80; ++i) {
            // Each later word is the XOR of the words 3, 8, 14 and 16 back, rotated left by one.
            int mixed = this.words[i - 3] ^ this.words[i - 8] ^ this.words[i - 14] ^ this.words[i - 16];
            this.words[i] = mixed << 1 | mixed >>> 31;
        }

        int a = this.state[0];
        int b = this.state[1];
        int c = this.state[2];
        int d = this.state[3];
        int e = this.state[4];

        int round;
        for(round = 0; round < 20; ++round) {
            // Rounds 0-19 use the choice function: bits of c where b is set, of d otherwise.
            int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + this.words[round] + roundConstants[0];
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        while(round < 40) {
            // Rounds 20-39, like 60-79, use the parity b ^ c ^ d.
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + this.words[round] + roundConstants[1];
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
            ++round;
        }

        while(round < 60) {
            // Rounds 40-59 use the bitwise majority of b, c and d.
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + this.words[round] + roundConstants[2];
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
            ++round;
        }

        while(round < 80) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + this.words[round] + roundConstants[3];
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
            ++round;
        }

        // Adds the round results back into the chaining value, then resets bufferOffset so the
        // next block, and finish's padding, start at index 0.
        this.state[0] += a;
        this.state[1] += b;
        this.state[2] += c;
        this.state[3] += d;
        this.state[4] += e;
        this.bufferOffset = 0;
    }
}
