/*
 * Encodes printable ASCII text into a packed bit string and decodes it back using static lookup
 * tables. InitTables fills two parallel Vectors, where the bit code at index k in codes belongs to
 * the character at index k in symbols, and it creates the tree that decode walks. encode looks
 * each character up in symbols and writes its code's bits most-significant-first into bytes.
 * decode reads bits in the same order and emits a symbol each time the path from the tree root
 * reaches a leaf.
 */
package app.text;

import java.util.Vector;

public class HuffmanCodec
{
	/**
	 * Runs InitTables during class initialization; at that moment initialized is still false, so
	 * the tables are built.
	 */
	public static boolean initialized = InitTables();
	/**
	 * These three fields have no initializers, so the values InitTables assigns while initialized
	 * is being set are not overwritten afterwards; giving them initializers would reset them after
	 * the tables are built.
	 */
	public static Vector codes;
	public static Vector symbols;
	public static CodeTrieBuilder tree;

	/**
	 * Later calls find initialized true and return it without rebuilding or replacing the shared
	 * tables.
	 */
	public static boolean InitTables()
	{
		boolean shouldInit = !initialized;
		if (!shouldInit)
		{
			return initialized;
		}
		else
		{
			// The flag is set before filling the tables, so a nested call made during the build
			// returns at once.
			initialized = true;
			codes = new Vector();
			symbols = new Vector();
			// Each entry is a byte array holding one bit per element, 1 or 0; there are 95
			// entries, one for each symbol added below, and the order must match symbols.
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			codes.add(new byte[]{});
			// Symbols run from space to tilde in ASCII order, 95 characters, giving the index used
			// to pick a code.
			symbols.add(Character.valueOf(' '));
			symbols.add(Character.valueOf('!'));
			symbols.add(Character.valueOf('"'));
			symbols.add(Character.valueOf('#'));
			symbols.add(Character.valueOf('$'));
			symbols.add(Character.valueOf('%'));
			symbols.add(Character.valueOf('&'));
			symbols.add(Character.valueOf('\''));
			symbols.add(Character.valueOf('('));
			symbols.add(Character.valueOf(')'));
			symbols.add(Character.valueOf('*'));
			symbols.add(Character.valueOf('+'));
			symbols.add(Character.valueOf(','));
			symbols.add(Character.valueOf('-'));
			symbols.add(Character.valueOf('.'));
			symbols.add(Character.valueOf('/'));
			symbols.add(Character.valueOf('0'));
			symbols.add(Character.valueOf('1'));
			symbols.add(Character.valueOf('2'));
			symbols.add(Character.valueOf('3'));
			symbols.add(Character.valueOf('4'));
			symbols.add(Character.valueOf('5'));
			symbols.add(Character.valueOf('6'));
			symbols.add(Character.valueOf('7'));
			symbols.add(Character.valueOf('8'));
			symbols.add(Character.valueOf('9'));
			symbols.add(Character.valueOf(':'));
			symbols.add(Character.valueOf(';'));
			symbols.add(Character.valueOf('<'));
			symbols.add(Character.valueOf('='));
			symbols.add(Character.valueOf('>'));
			symbols.add(Character.valueOf('?'));
			symbols.add(Character.valueOf('@'));
			symbols.add(Character.valueOf('A'));
			symbols.add(Character.valueOf('B'));
			symbols.add(Character.valueOf('C'));
			symbols.add(Character.valueOf('D'));
			symbols.add(Character.valueOf('E'));
			symbols.add(Character.valueOf('F'));
			symbols.add(Character.valueOf('G'));
			symbols.add(Character.valueOf('H'));
			symbols.add(Character.valueOf('I'));
			symbols.add(Character.valueOf('J'));
			symbols.add(Character.valueOf('K'));
			symbols.add(Character.valueOf('L'));
			symbols.add(Character.valueOf('M'));
			symbols.add(Character.valueOf('N'));
			symbols.add(Character.valueOf('O'));
			symbols.add(Character.valueOf('P'));
			symbols.add(Character.valueOf('Q'));
			symbols.add(Character.valueOf('R'));
			symbols.add(Character.valueOf('S'));
			symbols.add(Character.valueOf('T'));
			symbols.add(Character.valueOf('U'));
			symbols.add(Character.valueOf('V'));
			symbols.add(Character.valueOf('W'));
			symbols.add(Character.valueOf('X'));
			symbols.add(Character.valueOf('Y'));
			symbols.add(Character.valueOf('Z'));
			symbols.add(Character.valueOf('['));
			symbols.add(Character.valueOf('\\'));
			symbols.add(Character.valueOf(']'));
			symbols.add(Character.valueOf('^'));
			symbols.add(Character.valueOf('_'));
			symbols.add(Character.valueOf('`'));
			symbols.add(Character.valueOf('a'));
			symbols.add(Character.valueOf('b'));
			symbols.add(Character.valueOf('c'));
			symbols.add(Character.valueOf('d'));
			symbols.add(Character.valueOf('e'));
			symbols.add(Character.valueOf('f'));
			symbols.add(Character.valueOf('g'));
			symbols.add(Character.valueOf('h'));
			symbols.add(Character.valueOf('i'));
			symbols.add(Character.valueOf('j'));
			symbols.add(Character.valueOf('k'));
			symbols.add(Character.valueOf('l'));
			symbols.add(Character.valueOf('m'));
			symbols.add(Character.valueOf('n'));
			symbols.add(Character.valueOf('o'));
			symbols.add(Character.valueOf('p'));
			symbols.add(Character.valueOf('q'));
			symbols.add(Character.valueOf('r'));
			symbols.add(Character.valueOf('s'));
			symbols.add(Character.valueOf('t'));
			symbols.add(Character.valueOf('u'));
			symbols.add(Character.valueOf('v'));
			symbols.add(Character.valueOf('w'));
			symbols.add(Character.valueOf('x'));
			symbols.add(Character.valueOf('y'));
			symbols.add(Character.valueOf('z'));
			symbols.add(Character.valueOf('{'));
			symbols.add(Character.valueOf('|'));
			symbols.add(Character.valueOf('}'));
			symbols.add(Character.valueOf('~'));
			tree = new CodeTrieBuilder();
			return initialized;
		}
	}

	/**
	 * Characters that are not in symbols are skipped silently, so an input made only of such
	 * characters, or an empty string, gives an empty array.
	 */
	public static byte[] encode(String str)
	{
		ByteAccumulator output = new ByteAccumulator();
		int bitPos = 0;
		byte current = 0;

		for (int strIdx = 0; strIdx < str.length(); strIdx++)
		{
			int symIdx = symbols.indexOf(Character.valueOf(str.charAt(strIdx)));
			if (symIdx >= 0)
			{
				byte[] code = (byte[]) codes.get(symIdx);
				for (int codeIdx = 0; codeIdx < code.length; codeIdx++)
				{
					if (code[codeIdx] == 1)
					{
						// bitPos 0 is the byte's highest bit, so bits are packed most-significant
						// first.
						current |= (byte) (1 << (7 - bitPos));
					}
					// When eight bits are filled the byte is emitted and a fresh one begins.
					if (++bitPos == 8)
					{
						output.append(current);
						current = 0;
						bitPos = 0;
					}
				}
			}
		}

		// pad the last byte with 1 bits
		if (bitPos != 0)
		{
			// Unused low bits of a partial last byte become 1; e.g. bits 1,0,1 give 0xA0, and
			// padding bits 4 to 0 adds 0x1F, so 0xBF is written.
			while (bitPos < 8)
			{
				current |= (byte) (1 << (7 - bitPos));
				bitPos++;
			}
			output.append(current);
		}

		return output.toByteArray();
	}

	/**
	 * Input is read most-significant bit first, matching encode; an empty array returns an empty
	 * string.
	 */
	public static String decode(byte[] data)
	{
		StringBuffer result = new StringBuffer();
		ByteAccumulator buffer = new ByteAccumulator();
		int nodeLen = data.length;
		boolean done = false;

		for (int byteIdx = 0; byteIdx < nodeLen; byteIdx++)
		{
			// Bits gathered so far for the current code are held in buffer until they reach a
			// leaf.
			for (byte bit = 0; bit < 8; bit++)
			{
				// check current bit
				if ((data[byteIdx] & (1 << (7 - bit))) > 0)
				{
					buffer.append(1);
				}
				else // current bit == 0
				{
					buffer.append(0);
				}
				// traverse from root by length (depth)
				byte[] bufferBytes = buffer.toByteArray();
				// The path is walked again from the root over every buffered bit after each new
				// bit, with 1 going right and 0 going left.
				HuffmanNode node = tree.root;
				for (int i = 0; i < bufferBytes.length; i++)
				{
					if (bufferBytes[i] == 1)
					{
						node = node.right;
					}
					else
					{
						node = node.left;
					}
				}
				// leaf node? append its char and start a new code
				if ((node.left == null) && (node.right == null))
				{
					// A node with no children ends a code, so its symbol is output and the buffer
					// is cleared for the next code.
					result.append(node.symbol);
					done = true;
				}
				if (done)
				{
					done = false;
					buffer = new ByteAccumulator();
				}
			}
		}

		// Trailing bits that never reach a leaf, such as the 1-bit padding written by encode, stay
		// in the buffer and produce no output.
		return result.toString();
	}
}
