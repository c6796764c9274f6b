/*
 * Implements the ChaCha20 stream cipher. init loads the constants, a 256-bit key, a counter and a
 * nonce into a 16-word state, and processBytes XORs data in place with keystream produced 64 bytes
 * at a time. The state, the scratch words, the last keystream block and the position within it all
 * persist between calls. As a result, data split over several processBytes calls comes out the
 * same as in one call. reset zeroes everything, and init must run before any processing.
 */
package app.text;

public class ChaCha20Engine {
    public static final int[] EMPTY = {0x61707865, 0x3320646e, 0x79622d32, 0x6b206574}; // "expand 32-byte k" (RFC 8439)
    /**
     * Input block: four constant words, eight key words, the counter in word 12 and the nonce in
     * the rest. Word 12 advances after every generated block.
     */
    public int[] state;
    /**
     * The last generated 64-byte block, reused when a call starts mid-block.
     */
    public byte[] keystream;
    /**
     * Offset from 0 to 63 into keystream where the next call resumes.
     */
    public int keystreamPos;
    /**
     * Scratch copy that the rounds work on, so state keeps the original words for the final
     * addition.
     */
    public int[] workingState;

    public ChaCha20Engine() {
        super();
        this.state = new int[16];
        this.workingState = new int[16];
        this.keystream = new byte[64];
        this.keystreamPos = 0;
        this.reset();
    }

    public static int readLe32(byte[] pInput, int pOffset) {
        // Assembles four bytes in little-endian order. Each mask strips the sign extension Java
        // applies when a negative byte is widened before shifting. For example, byte 0x80 at
        // offset+1 gives 0x8000 rather than 0xFFFF8000.
        return pInput[pOffset] & 255 | pInput[pOffset + 1] << 8 & 65280 |
            pInput[pOffset + 2] << 16 & 16711680 |
            pInput[pOffset + 3] << 24 & -16777216;
    }

    public static int rotateLeft(int pValue, int pShift) {
        // Java masks shift counts to five bits, so >>> -pShift acts as >>> (32 - pShift); a shift
        // of 7 pairs << 7 with >>> 25.
        return pValue << pShift | pValue >>> -pShift;
    }

    /**
     * Works on the caller's arrays. pKey is the data transformed in place, pData the input state
     * whose counter it advances, pSubResult the scratch words, pIndex the 64-byte keystream
     * buffer, and pOffset the resume position. A new block is generated only when the running
     * position reaches a multiple of 64. Starting at offset 60 with 10 bytes, for example, uses
     * the four stored bytes 60 to 63, then generates one block for the remaining six.
     */
    public static void processBlocks(byte[] pKey,
                                     int[] pData,
                                     int[] pSubResult,
                                     byte[] pIndex,
                                     int pOffset) throws CryptoException {
        for (var i = 0; i < pKey.length; ++i) {
            var pos = (i + pOffset) % 64;

            // start of a new 64-byte keystream block
            if (pos == 0) {
                int os;
                System.arraycopy(pData, 0, pSubResult, 0, 16);

                // generate the block - 20 rounds
                var rounds = 20;
                // Each pass does four column quarter rounds (0,4,8,12 and so on) and four diagonal
                // ones (0,5,10,15 and so on), then takes two from the count, so 20 gives ten
                // passes.
                while (rounds > 0) {
                    // quarter round 1
                    pSubResult[0] += pSubResult[4];
                    pSubResult[12] =
                        rotateLeft(pSubResult[12] ^ pSubResult[0], 16);

                    pSubResult[8] += pSubResult[12];
                    pSubResult[4] = rotateLeft(pSubResult[4] ^ pSubResult[8],
                        12);

                    pSubResult[0] += pSubResult[4];
                    pSubResult[12] =
                        rotateLeft(pSubResult[12] ^ pSubResult[0], 8);

                    pSubResult[8] += pSubResult[12];
                    pSubResult[4] = rotateLeft(pSubResult[4] ^ pSubResult[8],
                        7);

                    // quarter round 2
                    pSubResult[1] += pSubResult[5];
                    pSubResult[13] =
                        rotateLeft(pSubResult[13] ^ pSubResult[1], 16);

                    pSubResult[9] += pSubResult[13];
                    pSubResult[5] = rotateLeft(pSubResult[5] ^ pSubResult[9],
                        12);

                    pSubResult[1] += pSubResult[5];
                    pSubResult[13] =
                        rotateLeft(pSubResult[13] ^ pSubResult[1], 8);

                    pSubResult[9] += pSubResult[13];
                    pSubResult[5] = rotateLeft(pSubResult[5] ^ pSubResult[9],
                        7);

                    // quarter round 3
                    pSubResult[2] += pSubResult[6];
                    pSubResult[14] =
                        rotateLeft(pSubResult[14] ^ pSubResult[2], 16);

                    pSubResult[10] += pSubResult[14];
                    pSubResult[6] =
                        rotateLeft(pSubResult[6] ^ pSubResult[10], 12);

                    pSubResult[2] += pSubResult[6];
                    pSubResult[14] =
                        rotateLeft(pSubResult[14] ^ pSubResult[2], 8);

                    pSubResult[10] += pSubResult[14];
                    pSubResult[6] =
                        rotateLeft(pSubResult[6] ^ pSubResult[10], 7);

                    // quarter round 4
                    pSubResult[3] += pSubResult[7];
                    pSubResult[15] =
                        rotateLeft(pSubResult[15] ^ pSubResult[3], 16);

                    pSubResult[11] += pSubResult[15];
                    pSubResult[7] =
                        rotateLeft(pSubResult[7] ^ pSubResult[11], 12);

                    pSubResult[3] += pSubResult[7];
                    pSubResult[15] =
                        rotateLeft(pSubResult[15] ^ pSubResult[3], 8);

                    pSubResult[11] += pSubResult[15];
                    pSubResult[7] =
                        rotateLeft(pSubResult[7] ^ pSubResult[11], 7);

                    // quarter round 5
                    pSubResult[0] += pSubResult[5];
                    pSubResult[15] =
                        rotateLeft(pSubResult[15] ^ pSubResult[0], 16);

                    pSubResult[10] += pSubResult[15];
                    pSubResult[5] =
                        rotateLeft(pSubResult[5] ^ pSubResult[10], 12);

                    pSubResult[0] += pSubResult[5];
                    pSubResult[15] =
                        rotateLeft(pSubResult[15] ^ pSubResult[0], 8);

                    pSubResult[10] += pSubResult[15];
                    pSubResult[5] =
                        rotateLeft(pSubResult[5] ^ pSubResult[10], 7);

                    // quarter round 6
                    pSubResult[1] += pSubResult[6];
                    pSubResult[12] =
                        rotateLeft(pSubResult[12] ^ pSubResult[1], 16);

                    pSubResult[11] += pSubResult[12];
                    pSubResult[6] =
                        rotateLeft(pSubResult[6] ^ pSubResult[11], 12);

                    pSubResult[1] += pSubResult[6];
                    pSubResult[12] =
                        rotateLeft(pSubResult[12] ^ pSubResult[1], 8);

                    pSubResult[11] += pSubResult[12];
                    pSubResult[6] =
                        rotateLeft(pSubResult[6] ^ pSubResult[11], 7);

                    // quarter round 7
                    pSubResult[2] += pSubResult[7];
                    pSubResult[13] =
                        rotateLeft(pSubResult[13] ^ pSubResult[2], 16);

                    pSubResult[8] += pSubResult[13];
                    pSubResult[7] = rotateLeft(pSubResult[7] ^ pSubResult[8],
                        12);

                    pSubResult[2] += pSubResult[7];
                    pSubResult[13] =
                        rotateLeft(pSubResult[13] ^ pSubResult[2], 8);

                    pSubResult[8] += pSubResult[13];
                    pSubResult[7] = rotateLeft(pSubResult[7] ^ pSubResult[8],
                        7);

                    // quarter round 8
                    pSubResult[3] += pSubResult[4];
                    pSubResult[14] =
                        rotateLeft(pSubResult[14] ^ pSubResult[3], 16);

                    pSubResult[9] += pSubResult[14];
                    pSubResult[4] = rotateLeft(pSubResult[4] ^ pSubResult[9],
                        12);

                    pSubResult[3] += pSubResult[4];
                    pSubResult[14] =
                        rotateLeft(pSubResult[14] ^ pSubResult[3], 8);

                    pSubResult[9] += pSubResult[14];
                    pSubResult[4] = rotateLeft(pSubResult[4] ^ pSubResult[9],
                        7);

                    // next
                    rounds -= 2;
                }

                // do the addition of the original state dwords and write out
                for (os = 0; os < 16; ++os) {
                    // Each output word is the sum of its scrambled and original values. It is
                    // stored little-endian at bytes 4n to 4n+3 of the keystream block.
                    var v5 = pSubResult[os] + pData[os];
                    pIndex[os * 4] = (byte) v5;
                    pIndex[os * 4 + 1] = (byte) (v5 >>> 8);
                    pIndex[os * 4 + 2] = (byte) (v5 >>> 16);
                    pIndex[os * 4 + 3] = (byte) (v5 >>> 24);
                }

                // update counter
                os = pData[12];
                pData[12] = os + 1;
                if (os + 1 == 0) {
                    throw new CryptoException(
                        StringDecoder.xorDecode("", 0, 28, 43));
                }
            }

            // xor with keystream
            pKey[i] = (byte) (pIndex[pos] ^ pKey[i]);
        }
    }

    public void reset() {
        // Zeroes both word arrays, the keystream block and the position, so no earlier key or
        // keystream survives.
        for (var os = 0; os < 16; ++os) {
            this.workingState[os] = 0;
            this.state[os] = 0;
        }

        for (var os = 0; os < 64; ++os) {
            this.keystream[os] = 0;
        }

        this.keystreamPos = 0;
    }

    /**
     * Reads 32 key bytes at offsets 0 to 28. A 12-byte nonce puts the low 32 bits of pOffset in
     * word 12 and the nonce in words 13 to 15. An 8-byte nonce spreads pOffset over words 12 and
     * 13 and the nonce over words 14 and 15.
     */
    public void init(byte[] pKey, byte[] pData, long pOffset) {
        var words = this.state;
        System.arraycopy(EMPTY, 0, words, 0, 4);
        words[4] = ChaCha20Engine.readLe32(pKey, 0);
        words[5] = ChaCha20Engine.readLe32(pKey, 4);
        words[6] = ChaCha20Engine.readLe32(pKey, 8);
        words[7] = ChaCha20Engine.readLe32(pKey, 12);
        words[8] = ChaCha20Engine.readLe32(pKey, 16);
        words[9] = ChaCha20Engine.readLe32(pKey, 20);
        words[10] = ChaCha20Engine.readLe32(pKey, 24);
        words[11] = ChaCha20Engine.readLe32(pKey, 28);
        if (pData.length == 12) {
            words[12] = (int) pOffset;
            words[13] = ChaCha20Engine.readLe32(pData, 0);
            words[14] = ChaCha20Engine.readLe32(pData, 4);
            words[15] = ChaCha20Engine.readLe32(pData, 8);
        } else if (pData.length == 8) {
            words[12] = (int) pOffset;
            words[13] = (int) (pOffset >>> 32);
            words[14] = ChaCha20Engine.readLe32(pData, 0);
            words[15] = ChaCha20Engine.readLe32(pData, 4);
        }
    }

    public void processBytes(byte[] pData) throws CryptoException {
        ChaCha20Engine.processBlocks(pData,
            this.state,
            this.workingState,
            this.keystream,
            this.keystreamPos);
        // The position advances by the number of bytes processed, modulo 64. For example, 100
        // bytes from 0 leave it at 36, after generating two blocks.
        this.keystreamPos += pData.length;
        this.keystreamPos %= 64;
    }
}
