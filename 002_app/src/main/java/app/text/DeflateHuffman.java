/*
 * Buffers literals and length/distance matches for one deflate block while counting symbol
 * frequencies. It then writes a dynamic-Huffman block: the header, the code-length code, both code
 * tables, the buffered symbols with their extra bits, and finally end-of-block. The two
 * DeflateBlockEncoder trees and the code-length HuffmanTable are shared state built during
 * flushBlock. flushBlock leaves the buffers and counts as they are, so reset must run before the
 * next block is gathered.
 */
package app.text;

public class DeflateHuffman {
    public int bufferSize;
    /**
     * Each entry is either a literal byte or a match length minus 3; the matching distanceBuf
     * entry tells which, with 0 meaning literal. Both hold 0x4000 = 16384 entries.
     */
    public byte[] literalBuf = new byte[0x4000];
    public short[] distanceBuf = new short[0x4000];

    public DeflateBlockEncoder literalTree;
    public DeflateBlockEncoder distanceTree;
    public HuffmanTable codeLengthTree;

    public byte[] bitLengthOrder = new byte[19];

    /**
     * Tree sizes follow deflate: 286 literal/length symbols and 30 distance codes with lengths up
     * to 15 bits, and 19 code-length symbols up to 7 bits.
     */
    public DeflateHuffman() {
        // order in which the code length code lengths are written
        int[] order = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
        for (int i = 0; i < 19; i++) {
            bitLengthOrder[i] = (byte) order[i];
        }

        literalTree = new DeflateBlockEncoder(286, 15);
        distanceTree = new DeflateBlockEncoder(30, 15);
        codeLengthTree = new HuffmanTable(19, 7);

        bufferSize = 0;
    }

    /**
     * Replaces the trees with new ones, which drops all frequency counts, and zeroes both buffers.
     */
    public void reset() {
        literalTree = new DeflateBlockEncoder(286, 15);
        distanceTree = new DeflateBlockEncoder(30, 15);
        codeLengthTree = new HuffmanTable(19, 7);

        for (int i = 0; i < 0x4000; i++) {
            literalBuf[i] = 0;
            distanceBuf[i] = 0;
        }
        bufferSize = 0;
    }

    /**
     * Returns true once the buffer is full; the caller must flush before tallying again, or the
     * next store indexes past the end.
     */
    public boolean tallyLiteral(int value) {
        literalBuf[bufferSize] = (byte) value;
        distanceBuf[bufferSize] = 0;
        bufferSize++;
        literalTree.frequencies[value]++;
        return bufferSize == 0x4000;
    }

    public boolean tallyDistance(int length, int distance) {
        // Storing length minus 3 fits lengths 3..258 into one byte as 0..255.
        literalBuf[bufferSize] = (byte) (length - 3);
        distanceBuf[bufferSize] = (short) distance;
        bufferSize++;
        literalTree.frequencies[lengthCode(length - 3)]++;
        distanceTree.frequencies[distanceSlot(distance)]++;
        return bufferSize == 0x4000;
    }

    public void flushBlock(BitWriter writer, boolean isFinal) throws CodecException {
        // Counts end-of-block (symbol 256) once, so it receives a code before the trees are built.
        literalTree.frequencies[256]++;
        literalTree.build();
        distanceTree.build();
        literalTree.tokenize();
        distanceTree.tokenize();
        literalTree.countSymbols(codeLengthTree);
        distanceTree.countSymbols(codeLengthTree);
        codeLengthTree.build();

        // Scans the permuted order from index 18 downward and stops at the first nonzero length,
        // with a floor of 4. For example, if index 15 is the highest nonzero, hclen becomes 16.
        int hclen = 4;
        for (int i = 18; i > hclen; i--) {
            if (codeLengthTree.codeLengths[bitLengthOrder[i]] != 0) {
                hclen = i + 1;
            }
        }

        // BFINAL bit, then BTYPE 2 for dynamic Huffman codes; the following counts are written as
        // deflate expects, minus 257, minus 1 and minus 4.
        writer.writeBits(isFinal ? 1 : 0, 1);
        writer.writeBits(2, 2);
        writer.writeBits(literalTree.lastNonZeroLength() - 257, 5);
        writer.writeBits(distanceTree.lastNonZeroLength() - 1, 5);
        writer.writeBits(hclen - 4, 4);

        for (int i = 0; i < hclen; i++) {
            writer.writeBits(codeLengthTree.codeLengths[bitLengthOrder[i]], 3);
        }

        literalTree.writeBlock(writer, codeLengthTree);
        distanceTree.writeBlock(writer, codeLengthTree);

        // writeSymbol needs the writer set, which happens only after the tables are written.
        literalTree.writer = writer;
        distanceTree.writer = writer;

        for (int i = 0; i < bufferSize; i++) {
            if (distanceBuf[i] == 0) {
                literalTree.writeSymbol(literalBuf[i] & 0xff);
            } else {
                int length = literalBuf[i] & 0xff;
                int distance = distanceBuf[i] & 0xffff;
                int lenCode = lengthCode(length);
                int distSlot = distanceSlot(distance);

                literalTree.writeSymbol(lenCode);

                // Codes 261..284 carry (code-261)/4 extra bits. For length 20, the stored value 17
                // gives code 269, 2 extra bits and the value 17 & 3 = 1.
                if (lenCode >= 261 && lenCode <= 284) {
                    int extraBits = (lenCode - 261) / 4;
                    writer.writeBits(length & ((1 << extraBits) - 1), extraBits);
                }

                distanceTree.writeSymbol(distSlot);

                // For slot 13 (distance 100), (13-2)/2 = 5 extra bits carry (100-1) & 31 = 3.
                if (distSlot >= 4) {
                    int extraBits = (distSlot - 2) / 2;
                    writer.writeBits((distance - 1) & ((1 << extraBits) - 1), extraBits);
                }
            }
        }

        literalTree.writeSymbol(256);
    }

    /**
     * Takes length minus 3, not the length itself. The value 17 halves to 8 and then to 4, adding
     * 4 at each step, so 257+8+4 = 269; the value 255 (length 258) maps straight to 285.
     */
    public final int lengthCode(int length) {
        if (length == 255) {
            return 285;
        }
        int code = 257;
        int val = length;
        while (val >= 8) {
            val = val >> 1;
            code += 4;
        }
        return code + val;
    }

    /**
     * Narrows distance minus 1 by shifts of 8, 4, 2 and 1. Distance 100 gives 99, which becomes
     * slot 8 with value 6 and then slot 10 with value 3, so the result is 13; distances 1..4 give
     * slots 0..3.
     */
    public final int distanceSlot(int distance) {
        int slot = 0;
        int val = distance - 1;
        if (val > 511) {
            slot = 16;
            val = val >> 8;
        }
        if (val > 31) {
            slot += 8;
            val = val >> 4;
        }
        if (val > 7) {
            slot += 4;
            val = val >> 2;
        }
        if (val > 3) {
            slot += 2;
            val = val >> 1;
        }
        return slot + val;
    }
}
