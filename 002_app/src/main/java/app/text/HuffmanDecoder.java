/*
 * Builds a two-level lookup table from per-symbol code lengths and decodes symbols from a
 * BitReader with it. Codes are kept left-aligned in 16 bits. Codes of up to 9 bits fill the first
 * 512 slots directly. Longer codes go into sub-tables after those slots, reached through negative
 * pointer entries. Each entry packs a value shifted left by 4 with a length in the low 4 bits.
 */
package app.text;

public class HuffmanDecoder
{
    public short[] table;

    
    public HuffmanDecoder(byte[] codeLengths)
    throws CodecException
    {
    	int[] blCount = new int[16];
    	for (int i = 0; i < 16; ++i)
    		blCount[i] = 0;
    	int[] nextCode = new int[16];
    	for (int i = 0; i < 16; ++i)
    		nextCode[i] = 0;
    	for (int i = 0; i < codeLengths.length; ++i)
    	{
			if (codeLengths[i] > 0)
				++blCount[codeLengths[i]];
    	}
    	int code = 0;
    	int length = 1;
    	int tableSize = 512;
    	while (length <= 15)
    	{
			nextCode[length] = code;
			// Worked example with lengths {1,2,2}: length 1 starts at 0 and moves code to 32768,
			// then length 2 starts at 32768 and moves code to 65536.
			code += blCount[length] << (16 - length);
			if (length >= 10)
			{
			    int codeIndex = code & 130944;
                int nextCodeIndex = nextCode[length] & 130944;
                // The masked difference counts 9-bit prefixes in steps of 128. Shifting by 16 -
                // length turns each one into 1 << (length - 9) slots, the same block the pointer
                // pass reserves per prefix.
                tableSize += codeIndex - nextCodeIndex >> 16 - length;
			}
			++length;
    	}
    	// Rejects the lengths with error 101 when the final sum has any of its low 15 bits set.
    	if ((code & 32767) != 0)
    		throw new CodecException(101, StringDecoder.xorDecode("Xu}}?rxrtfyc7rzz,~)ikj-ys\"", 0, 26, 1));
        table = new short[tableSize];
    	// Entries for codes longer than 9 bits point to second-level tables after the first 512 slots
    	int tableIdx = 512;
    	length = 15;
    	// Walks back from 15 to 10, subtracting each length's share from the total to recover its
    	// start. Each 9-bit prefix gets a pointer entry and a block of 1 << (length - 9) slots.
    	while (length >= 10)
    	{
    		int codeIndex = code & 130944;
    		code -= blCount[length] << 16 - length;
    		int nextCodeIndex = code & 130944;
    		for (int i = nextCodeIndex; i < codeIndex; i += 128)
    		{
    			int token = HuffmanTable.reverseBits(i);
                table[token] = (short) (-tableIdx << 4 | length);
                tableIdx += 1 << length - 9;
    		}
    		--length;
    	}
    	code = 0;
    	while (code < codeLengths.length)
    	{
    		int currentLength = codeLengths[code];
    		if (currentLength != 0)
    		{
    			int currentCode = nextCode[currentLength];
    			int currentCodeIndex = HuffmanTable.reverseBits(currentCode);
    			if (currentLength <= 9)
    			{
					// Fills every slot whose low bits match the code, stepping by 1 << length, so
					// the bits after a short code don't matter; a 1-bit code fills 256 of the 512
					// slots.
					do
					{
                        table[currentCodeIndex] = (short) (code << 4 | currentLength);
                        currentCodeIndex += 1 << currentLength;
					} while (currentCodeIndex < 512);
                }
                else
    			{
    				int token = currentCodeIndex & 511;
    				short tablePart = table[token];
    				int capacity = 1 << (tablePart & 15);
    				int offset = -(tablePart >> 4);
    				do
    				{
	    				int index = offset | currentCodeIndex >> 9;
	                    table[index] = (short) (code << 4 | currentLength);
                        currentCodeIndex += 1 << currentLength;
    				} while (currentCodeIndex < capacity);
                }
    			// Adding 1 << (16 - length) moves to the next left-aligned code of that length.
    			nextCode[currentLength] = currentCode + (1 << 16 - currentLength);
    		}
    		++code;
    	}
    }

    
    public int decodeSymbol(BitReader source)
    {
    	short token;
    	// Returns the symbol and consumes its bits, or returns -1 without consuming anything when
    	// too few bits are left.
    	int bits = source.peekBits(9);
    	
    	if (bits >= 0)
    	{
    		token = table[bits];
    		if (token >= 0)
    		{
    			source.consumeBits(token & 15);
    			return token >> 4;
    		}
    		else
    		{
    			int index = -(token >> 4);
    			int segment = source.peekBits(token & 15);
    			if (segment >= 0)
    			{
    				token = table[index | segment >> 9];
        			source.consumeBits(token & 15);
        			return token >> 4;
    			}
    			else
    			{
    				// After a negative peek only source.bitCount bits are read, and the match
    				// stands only if the entry's length fits in them.
    				int l = source.bitCount;
    				int s = source.peekBits(l);
    				token = table[index | s >> 9];
    				int codeLength = token & 15;
    				if (codeLength > l)
    					return -1;
    				else
    				{
    					source.consumeBits(codeLength);
    					return token >> 4;
    				}
    			}
    		}
    	}
    	else
		{
    		int codeLength;
    		int l = source.bitCount;
    		int s = source.peekBits(l);
    		token = table[s];
    		if (token >= 0 && (codeLength = token & 15) <= l)
    		{
    			source.consumeBits(codeLength);
    			return token >> 4;
    		}
    		else
    			return -1;
		}
    }
}
