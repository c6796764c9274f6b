/*
 * Reads the header of a DEFLATE dynamic-Huffman block in resumable steps: the code counts, the
 * code-length code lengths, then the run-length-coded lengths of both alphabets, which are split
 * into output and outputTail. Whenever input runs out, readHeader returns false and continues from
 * state, position, phase and symbol on the next call.
 */
package app.text;

public class HuffmanDecoder2 {
    /**
     * Stream order of the code-length code lengths: the i-th value read goes to
     * codeLengths[CODE_LENGTH_ORDER[i]].
     */
    public static int[] CODE_LENGTH_ORDER = new int[19];
    public int distanceLength;
    public byte[] output;
    public byte[] outputTail;
    public int literalLength;
    public int state;
    public int position;
    public byte[] codeBuffer;
    public HuffmanDecoder codeTable;
    public int phase;
    public byte[] codeLengths;
    public int symbol;
    public int codeLengthCount;

    public HuffmanDecoder2() {
        CODE_LENGTH_ORDER = new int[]{16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
        state = 0;
    }

    /**
     * Phase 6 means a new symbol is needed; phase 7 keeps a decoded symbol whose extra bits are
     * still missing, so a retry does not decode it twice.
     */
    public boolean decodeSymbols(BitReader input, byte[] dst, HuffmanDecoder table) throws ArrayIndexOutOfBoundsException {
        while (position < dst.length) {
            if (phase == 6) {
                symbol = table.decodeSymbol(input);
                if (symbol == -1) {
                    return false;
                }
                phase = 7;
            }
            int value = symbol;
            // A bit read of -1 means more input is needed; the state lets the call resume
            switch (value) {
                case 16: {
                    // Symbol 16 repeats the previous length 3 to 6 times; at position 0 the index
                    // -1 throws, and that error, like a run past the end of dst, reaches the
                    // caller of readHeader as a CodecException.
                    byte prev = dst[position - 1];
                    int count = input.tryReadBits(2) + 3;
                    // tryReadBits gives -1 when bits are missing, making count 2; phase stays 7 so
                    // the run is retried.
                    if (count == 2) {
                        return false;
                    }
                    phase = 6;
                    for (int index = 0; index < count; index++) {
                        dst[position++] = prev;
                    }
                    continue;
                }
                case 17: {
                    int count = input.tryReadBits(3) + 3;
                    if (count == 2) {
                        return false;
                    }
                    phase = 6;
                    for (int index = 0; index < count; index++) {
                        dst[position++] = 0;
                    }
                    continue;
                }
                case 18: {
                    // Symbol 18 gives 11 to 138 zeros, e.g. extra bits 5 give 16; count 10 is the
                    // out-of-input case.
                    int count = input.tryReadBits(7) + 11;
                    if (count == 10) {
                        return false;
                    }
                    phase = 6;
                    for (int index = 0; index < count; index++) {
                        dst[position++] = 0;
                    }
                    continue;
                }
                default: {
                    dst[position++] = (byte) value;
                    phase = 6;
                    continue;
                }
            }
        }
        return true;
    }

    public boolean readHeader(BitReader input) throws CodecException {
        try {
            // Each step falls through to the next once its bits are available
            switch (state) {
                case 0: {
                    int v = input.readBits(5);
                    if (v == -1) {
                        return false;
                    }
                    // Five bits give 257 to 288 literal/length codes; the next five give 1 to 32
                    // distance codes.
                    literalLength = v + 257;
                    state = 1;
                }
                case 1: {
                    int v = input.readBits(5);
                    if (v == -1) {
                        return false;
                    }
                    distanceLength = v + 1;
                    state = 2;
                    codeBuffer = new byte[(literalLength + distanceLength)];
                }
                case 2: {
                    int v = input.readBits(4);
                    if (v == -1) {
                        return false;
                    }
                    // Four bits give 4 to 19 entries; the slots of codeLengths that are not read
                    // stay 0.
                    codeLengthCount = v + 4;
                    codeLengths = new byte[19];
                    position = 0;
                    state = 3;
                }
                case 3:
                    while (position < codeLengthCount) {
                        int v = input.tryReadBits(3);
                        if (v == -1) {
                            return false;
                        }
                        codeLengths[CODE_LENGTH_ORDER[position]] = (byte) v;
                        position++;
                    }
                    codeTable = new HuffmanDecoder(codeLengths);
                    position = 0;
                    state = 4;
                    phase = 6;
                    break;
                case 4:
                    break;
                default:
                    return true;
            }
            // The first literalLength lengths go to output and the rest to outputTail, e.g. 257
            // and 1 split a 258-byte buffer.
            if (decodeSymbols(input, codeBuffer, codeTable)) {
                output = new byte[literalLength];
                outputTail = new byte[distanceLength];
                System.arraycopy(codeBuffer, 0, output, 0, output.length);
                System.arraycopy(codeBuffer, output.length, outputTail, 0, outputTail.length);
                return true;
            }
            return false;
        } catch (Exception ex) {
            // CodecExceptions pass through; any other exception, such as an index out of range,
            // becomes a new CodecException.
            if (ex instanceof CodecException) {
                throw ((CodecException) ex);
            }
            throw new CodecException(101, StringDecoder.xorDecode("Fpsou&lj+l`dj.eirvtb", 0, 20, 23));
        }
    }
}
