package app.text;

/**
 * Builds canonical Huffman code tables and writes coded symbols.
 */
public class HuffmanTable {

    /** Cached reversal of each 4-bit nibble value. See {@link #reverseBits(int)}. */
    public static byte[] bitReverse = new byte[16];

    static {
        bitReverse[0] = 0;
        bitReverse[1] = 8;
        bitReverse[2] = 4;
        bitReverse[3] = 12;
        for (int i = 0; i < 4; i++) {
            bitReverse[i + 4] = (byte) ((bitReverse[i] + 2) & 0xF);
            bitReverse[i + 8] = (byte) ((bitReverse[i] + 1) & 0xF);
            bitReverse[i + 12] = (byte) ((bitReverse[i] + 3) & 0xF);
        }
    }

    /**
     * Reverses the low 16 bits of {@code b}.
     *
     * @param b the value whose low 16 bits should be reversed (logically unsigned)
     * @return the bit-reversed 16-bit value, INT cast to SHORT
     * @throws RuntimeException if {@code b} lies outside 0..65535
     */
    public static short reverseBits(int b) throws java.lang.RuntimeException {
        return (short) (bitReverse[b & 0xF] << 12 | bitReverse[(b >> 4) & 0xF] << 8 |
                bitReverse[(b >> 8) & 0xF] << 4 | bitReverse[b >> 12] & 0xF);
    }

    /** Codes and lengths */
    public byte[] codeLengths;
    public short[] codes;

    /** Largest code size */
    public byte maxBits = 15;

    /** How many times each symbol occurs */
    public short[] frequencies;

    /** Sink for bits to be written out */
    public BitWriter writer = null;

    public HuffmanTable(int s, int maxBits) {
        this.maxBits = (byte) maxBits;
        frequencies = new short[s];
        codes = new short[s];
        codeLengths = new byte[s];
        for (int i = 0; i < s; i++) {
            frequencies[i] = 0;
            codes[i] = 0;
            codeLengths[i] = 0;
        }
    }

    /**
     * Builds the canonical Huffman code lengths and codes for the
     * current symbol frequencies.
     *
     * @throws CodecException if the tree cannot be encoded or assigned
     */
    public void build() throws CodecException {
        try {
            CodeNode root = buildTree(frequencies);
            root.encode(codeLengths, 0);
            short nCodes[] = computeLengths(codeLengths);
            assignCodes(codeLengths, nCodes);
        }
        catch (CodecException e) {
            // On error 132 give the first used symbol (or symbol 0) a one-bit code.
            if (e.errorCode == 132) {
                int p;
                for (p = 0; p < frequencies.length; p++) {
                    if (frequencies[p] != 0)
                        break;
                }
                if (p != frequencies.length) {
                    codeLengths[p] = 1;
                } else {
                    codeLengths[0] = 1;
                }
            } else {
                throw e;
            }
        }
    }

    /**
     * Outputs code for the given symbol.
     *
     * @param val symbol to encode
     */
    public void writeSymbol(int val) {
        writer.writeBits(codes[val], codeLengths[val]);
    }

    /**
     * Finds the index of the last nonzero member of the array of code
     * sizes.
     *
     * @return index of the last nonzero array member + 1
     */
    public int lastNonZeroLength() {
        int last;
        for (last = codeLengths.length - 1; (codeLengths[last] == 0) && (last > 0); last--)
            ;
        return last + 1;
    }

    /**
     * Builds the Huffman tree of the given symbol frequencies.
     *
     * @param freq frequencies of the symbols in the table
     * @return the Huffman tree
     * @throws CodecException on over-flow of the array where the tree is stored
     */
    public final CodeNode buildTree(short freq[]) throws CodecException {
        NodeQueue queue = new NodeQueue(freq, freq.length);
        while (queue.size > 1) {
            CodeNode tmp = queue.poll();
            CodeNode tmp2 = queue.poll();
            CodeNode merged = new CodeNode(tmp, tmp2);
            /* Manually add new node to the queue */
            if (queue.size == queue.nodes.length)
                throw new CodecException(199, ErrorMessages.formatPartFourteen(54, 14, 85));
            queue.size++;
            int p;
            for (p = queue.size - 1; p > 0 && queue.nodes[(p - 1) / 2].weight >
                    merged.weight; p = (p - 1) / 2)
                queue.nodes[p] = queue.nodes[(p - 1) / 2];
            queue.nodes[p] = merged;
        }
        /* Last node is the tree */
        return queue.poll();
    }

    /**
     * Counts the codes of each length, limiting the lengths to maxBits
     * where needed.
     *
     * @param lengths array to return the computed lengths in (if length limiting is performed then this array will be updated)
     * @return the number of codes in each length
     * @throws CodecException if the lengths cannot be limited
     */
    public final short[] computeLengths(byte lengths[]) throws CodecException {
        byte lengthCount[] = new byte[100 + maxBits];
        for (int i = 0; i < 100 + maxBits; i++)
            lengthCount[i] = 0;
        short nCodes[] = new short[maxBits + 1];
        for (int i = 0; i <= maxBits; i++)
            nCodes[i] = 0;
        boolean sizeIssue = false;

        /* Count occurences of each code length */
        for (int i = 0; i < lengths.length; i++) {
            if (lengths[i] > maxBits) {
                sizeIssue = true;
                lengthCount[lengths[i]]++;
                lengths[i] = maxBits;
            }
            nCodes[lengths[i]]++;
        }

        /* Limit length if necessary */
        if (sizeIssue) {
            int overFlow = 0;
            int underFlow = 0;
            for (int i = 100 + maxBits - 1; i >= 1 + maxBits; i--) {
                if (underFlow % 2 != 0)
                    throw new CodecException(199, ErrorMessages.formatPartFourteen(92, 16, 82));
                overFlow += lengthCount[i] + (underFlow / 2);
                underFlow = (underFlow / 2) + lengthCount[i];
            }
            int i = maxBits;
            while (true) {
                if (nCodes[--i] != 0) {
                    do {
                        nCodes[i]--; /* Move one leaf down the tree */
                        nCodes[i + 1]++; /* Move one overflow item as its brother */
                        /*Adjust count of overflow */
                        overFlow -= 1 << (maxBits - i);
                        i++;
                    } while ((overFlow > 0) && (i < maxBits));
                    if (overFlow <= 0) {
                        if (overFlow < 0) {
                            nCodes[maxBits] += overFlow / 2;
                            nCodes[maxBits - 1] -= overFlow / 2;
                        }
                        /* Replace code lengths for overflow symbols */
                        NodeQueue queue;
                        try {
                            queue = new NodeQueue(frequencies, frequencies.length);
                            for (int bits = maxBits; bits >= 1; bits--) {
                                for (int j = 0; j < nCodes[bits]; j++) {
                                    CodeNode node = queue.poll();
                                    lengths[node.index] = (byte) bits;
                                }
                            }
                        }
                        catch (CodecException e) {
                            if (e.errorCode == 132)
                                throw new CodecException(199, ErrorMessages.formatPartFourteen(68, 24, 41));
                            throw e;
                        }
                        break;
                    }
                }
            }
        }
        return nCodes;
    }

    /**
     * Assigns the canonical Huffman codes to the table given the lengths.
     *
     * @param length array of bit lengths for the codes
     * @param nCodes bits number with given lengths (already computed)
     * @throws CodecException if the lengths do not form a complete code
     */
    public final void assignCodes(byte length[], short nCodes[]) throws CodecException {
        int code = 0;
        nCodes[0] = 0;
        int next[] = new int[maxBits + 1];
        int i;

        for (i = 1; i <= maxBits; i++) {
            next[i] = code;
            code += nCodes[i] << (16 - i);
        }
        if (code != 65536)
            throw new CodecException(199, ErrorMessages.formatPartFourteen(108, 19, 67));

        /* Now we assign numerical values for codes, using the next values */
        int lastLength;
        for (i = 0; i < length.length; i++)
            if ((lastLength = length[i]) != 0) {
                codes[i] = reverseBits(next[lastLength]);
                next[lastLength] += 1 << (16 - lastLength);
            }
    }
}
