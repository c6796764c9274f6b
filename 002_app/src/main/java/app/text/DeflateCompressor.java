/*
 * Compresses the byte window in buffer into Deflate literals and (length, distance) pairs, which
 * it passes to DeflateHuffman; each tally call returns whether to stop early. hashHead maps a
 * 14-bit hash of three bytes to the latest position with that hash, and prevChain links each
 * position to the previous one with the same hash. compressChunk walks the input, uses
 * findLongestMatch to scan these chains for the longest earlier copy, and inserts each position it
 * passes. It also tries one byte ahead and emits a literal first when a match starting there is
 * longer.
 */
package app.text;

/**
 * LZ77-style Deflate compressor using hash chains.
 */
public class DeflateCompressor extends BufferedSource {

    /**
     * Positions are stored in shorts and read back with & 0xFFFF; the buffer holds 65535 bytes, so
     * every index fits below the NIL value 0xFFFF.
     */
    private static final int WINDOW_SIZE = 32768;
    private static final int MIN_MATCH = 3;
    private static final int MAX_MATCH = 258;
    private static final int HASH_BITS = 14;
    private static final int HASH_SIZE = 1 << HASH_BITS;
    private static final int HASH_MASK = HASH_SIZE - 1;
    private static final int NIL = 0xFFFF;

    /**
     * maxChainLength caps how far one search walks a chain; chainLimits holds caps from 6 to 1000
     * in ascending order.
     */
    public int maxChainLength = 80;
    public int maxMatchLength;
    public int matchLength;
    public int matchStart;

    public short[] hashHead;
    public short[] prevChain;

    public int[] chainLimits = new int[6];
    public DeflateHuffman encoder;

    /**
     * Sets both cursors to 1 and fills both hash tables with NIL.
     */
    public DeflateCompressor() {
        chainLimits[0] = 6;
        chainLimits[1] = 20;
        chainLimits[2] = 45;
        chainLimits[3] = 80;
        chainLimits[4] = 200;
        chainLimits[5] = 1000;

        encoder = new DeflateHuffman();

        source = new BitWriter();
        pending = 0;
        bytesRead = 0;

        buffer = new byte[WINDOW_SIZE * 2 - 1];
        bufferPos = 0;
        bufferLen = 0;

        hashHead = new short[HASH_SIZE];
        for (int i = 0; i < HASH_SIZE; i++) {
            hashHead[i] = (short) NIL;
        }
        prevChain = new short[WINDOW_SIZE * 2 - 1];
        for (int i = 0; i < WINDOW_SIZE * 2 - 1; i++) {
            prevChain[i] = (short) NIL;
        }

        pending = 0;
        bytesRead = 0;
        BitWriter out = source;
        out.bitBuffer = 0;
        out.bitCount = 0;
        out.outPos = 0;
        bufferPos = 1;
        bufferLen = 1;

        encoder.reset();

        for (int i = 0; i < HASH_SIZE; i++) {
            hashHead[i] = (short) NIL;
        }
        for (int i = 0; i < WINDOW_SIZE * 2 - 1; i++) {
            prevChain[i] = (short) NIL;
        }
    }

    /**
     * Shifts the three bytes by 6, 3 and 0 bits and XORs them, masked to 14 bits; bytes 1, 2, 3
     * give 64 ^ 16 ^ 3 = 83.
     */
    public final int hash(int b0, int b1, int b2) {
        return ((b0 << 6) ^ (b1 << 3) ^ b2) & HASH_MASK;
    }

    /**
     * Pushes pos onto the front of its hash chain, with the old head as its predecessor.
     */
    public final void insertString(int b0, int b1, int b2, int pos) {
        int h = ((b0 << 6) ^ (b1 << 3) ^ b2) & HASH_MASK;

        short old = hashHead[h];
        hashHead[h] = (short) pos;
        prevChain[pos] = old;
    }

    /**
     * pos is a hash bucket; candidates are compared against bufferPos + lookAhead and must lie
     * within WINDOW_SIZE behind it. The result goes into matchLength and matchStart, and only a
     * strictly longer match replaces them.
     */
    public final void findLongestMatch(int pos, int lookAhead) {
        int matchPos;
        int chainLen = maxChainLength;
        int scanEnd;
        matchPos = hashHead[pos] & 0xFFFF;
        scanEnd = bufferPos + lookAhead;

        // chainLen is decremented here and again below, so each visited candidate uses two units
        // of the budget.
        while (matchPos != NIL && matchPos >= scanEnd - WINDOW_SIZE && chainLen-- > 0) {
            // A candidate can only beat the current best if it also matches at offset matchLength,
            // so that byte is checked first.
            if (buffer[matchPos + matchLength] == buffer[scanEnd + matchLength]) {
                int len = 0;
                while (len < maxMatchLength && buffer[matchPos + len] == buffer[scanEnd + len]) {
                    len++;
                }

                if (len > matchLength) {
                    matchLength = len;
                    matchStart = matchPos;

                    if (len == maxMatchLength) {
                        break;
                    }
                }
            }

            // chain budget used up: cut the chain off at this entry
            if (--chainLen == 0) {
                prevChain[matchPos] = (short) NIL;
                return;
            }

            matchPos = prevChain[matchPos] & 0xFFFF;
        }
    }

    /**
     * The first loop runs while more than MAX_MATCH bytes remain, so match scans stay inside
     * bufferLen. Returns true when the encoder asks to stop or the tail is done, and false when
     * finish is set.
     */
    public final boolean compressChunk(boolean finish) {
        int end = bufferLen - MAX_MATCH - 1;
        maxMatchLength = MAX_MATCH;

        while (bufferPos < end) {
            int h;
            int i;
            int j;
            int prevLength;
            boolean drop;
            h = hash(buffer[bufferPos], buffer[bufferPos + 1], buffer[bufferPos + 2]);
            matchLength = 0;

            if (hashHead[h] != (short) NIL) {
                findLongestMatch(h, 0);
            }

            prevLength = matchLength;
            // Lazy match: searches again one byte ahead, keeping the current matchLength so that
            // only a longer match counts.
            if (prevLength >= MIN_MATCH) {
                i = hash(buffer[bufferPos + 1], buffer[bufferPos + 2], buffer[bufferPos + 3]);
                if (hashHead[i] != (short) NIL) {
                    findLongestMatch(i, 1);
                    if (prevLength < matchLength) {
                        // a longer match starts one byte later: emit this byte as a literal first
                        j = hashHead[h];
                        hashHead[h] = (short) bufferPos;
                        prevChain[bufferPos] = (short) j;
                        drop = encoder.tallyLiteral(buffer[bufferPos++] & 0xFF);
                        if (drop) {
                            return true;
                        }
                    }
                }

                insertString(buffer[bufferPos], buffer[bufferPos + 1], buffer[bufferPos + 2], bufferPos);
                // Distance is bufferPos - matchStart. If the encoder stops here, bufferPos jumps
                // past the match without hashing the skipped positions.
                drop = encoder.tallyDistance(matchLength, bufferPos - matchStart);
                h = bufferPos;
                int matchEnd = h + matchLength;
                bufferPos = h + 1;
                if (drop) {
                    bufferPos = matchEnd;
                    return true;
                }

                // Inserts every position inside the match so that later searches can find them.
                for (; bufferPos < matchEnd; bufferPos += 1) {
                    j = bufferPos;
                    h = ((buffer[j] << 6) ^ (buffer[j + 1] << 3) ^ buffer[j + 2]) & HASH_MASK;
                    i = hashHead[h];
                    hashHead[h] = (short) bufferPos;
                    prevChain[bufferPos] = (short) i;
                }
            } else {
                i = bufferPos;
                h = ((buffer[i] << 6) ^ (buffer[i + 1] << 3) ^ buffer[i + 2]) & HASH_MASK;
                i = hashHead[h];
                hashHead[h] = (short) bufferPos;
                prevChain[bufferPos] = (short) i;
                drop = encoder.tallyLiteral(buffer[bufferPos++] & 0xFF);
            }
            if (drop) {
                return true;
            }
        }

        // With finish set, the bytes in the last MAX_MATCH+1 positions are left unprocessed.
        if (finish) {
            return false;
        }

        int h;
        int i;
        int j;
        boolean drop;
        do {
            // Fewer than three bytes cannot be hashed, so they become literals; with bufferLen 10,
            // positions 8 and 9 are emitted as literals.
            if (bufferPos >= bufferLen - MIN_MATCH + 1) {
                while (bufferPos < bufferLen) {
                    drop = encoder.tallyLiteral(buffer[bufferPos++] & 0xFF);
                    if (drop) {
                        break;
                    }
                }
                return true;
            }

            h = hash(buffer[bufferPos], buffer[bufferPos + 1], buffer[bufferPos + 2]);
            matchLength = 0;

            if (hashHead[h] != (short) NIL) {
                // Caps the match length at the bytes remaining so that scans do not pass
                // bufferLen.
                maxMatchLength = Math.min(MAX_MATCH, bufferLen - bufferPos);
                findLongestMatch(h, 0);
            }

            h = bufferPos;
            i = ((buffer[h] << 6) ^ (buffer[h + 1] << 3) ^ buffer[h + 2]) & HASH_MASK;
            h = hashHead[i];
            hashHead[i] = (short) bufferPos;
            prevChain[bufferPos] = (short) h;

            if (matchLength >= MIN_MATCH) {
                drop = encoder.tallyDistance(matchLength, bufferPos - matchStart);
                h = bufferPos;
                end = h + matchLength;
                bufferPos = h + 1;

                for (; bufferPos < end; bufferPos += 1) {
                    i = bufferPos;
                    // Only positions with two following bytes are hashed.
                    if (i < bufferLen - 2) {
                        j = bufferPos;
                        insertString(buffer[j], buffer[j + 1], buffer[j + 2], bufferPos);
                    }
                }
            } else {
                drop = encoder.tallyLiteral(buffer[bufferPos++] & 0xFF);
            }
        } while (!drop);

        return true;
    }
}
