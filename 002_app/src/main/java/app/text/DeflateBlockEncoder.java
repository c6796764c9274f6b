/*
 * Run-length encodes the codeLengths array into the DEFLATE code-length alphabet. That alphabet
 * has literal lengths, 16 to repeat the previous length, and 17 and 18 for runs of zeros. Each
 * repeat symbol carries an extra value and its bit count. tokenize must run first; countSymbols
 * then adds the symbol frequencies to a table, and writeBlock emits each symbol through a table
 * followed by its extra bits.
 */
package app.text;

public class DeflateBlockEncoder extends HuffmanTable
{
  public byte[] symbols;
  public int[] extras, extraBits;
  public int symbolCount = 0;

  public DeflateBlockEncoder (int maxcodes, int bufSize)
  {
    super (maxcodes, bufSize);
    
    symbolCount = 0;
  }

  public void tokenize()
  {
    int i = 0;
    // Sized to codeLengths, which is enough since every symbol covers at least one entry.
    symbols = new byte [codeLengths.length];
    extras = new int [codeLengths.length];
    extraBits = new int [codeLengths.length];
	
    while (i < codeLengths.length)
    {
      if (codeLengths [i] != 0)
      {
        int n;
        int value = codeLengths [i];
            
        i++;
                
        // n counts this length plus up to 6 equal followers, so at most 7.
        n = 1 + countRepeats (value, i, 6);
            
        symbols [symbolCount++] = codeLengths [i - 1];
            
        // The literal is already written, so 16 covers the n-1 repeats with extra n-4 in 2 bits;
        // e.g. five 8s give 8, then 16 with extra 1. Runs under 4 advance one entry at a time.
        if (n >= 4)
        {
          extras [symbolCount] = (byte)(n - 4);
          extraBits [symbolCount] = 2;
          symbols [symbolCount++] = 16;
          i = i + n - 1;
        }
      }
      else
      {
        i++;
        // Zero runs are capped at 138 entries.
        int n = 1 + countRepeats (0, i, 137);

        // index just past the run of zeros
        int next = i - 1 + n;

        // a run of zeros reaching the end is not written
        if (next == codeLengths.length)
        {
          if (symbolCount == 0)
            symbols [symbolCount++] = 0;
          return;
        }

        // Runs of 11 to 138 zeros use 18 with extra n-11 in 7 bits, and runs of 3 to 10 use 17
        // with extra n-3 in 3 bits; e.g. 5 zeros give 17 with extra 2. Shorter runs write one 0
        // and move on by one entry.
        if (n >= 11)
        {
          extraBits [symbolCount] = 7;
          extras [symbolCount] = n - 11;
          symbols [symbolCount++] = 18;
        }
        else if (n >= 3)
        {
          extraBits [symbolCount] = 3;
          extras [symbolCount] = n - 3;
          symbols [symbolCount++] = 17;
        }
        else
        {
          symbols [symbolCount++] = 0;
          next = i;
        }

        i = next;
      }
    }
  }

  /**
   * Returns how many consecutive entries from start equal code, stopping at the array end and
   * capped at max.
   */
  public final int countRepeats (int code, int start, int max)
  {
    int c;

    for (c = 0 ; start < codeLengths.length ; c++)
      if ((codeLengths [start++] != code) || (c >= max))
        break;

    return c;
  }

  public void writeBlock (BitWriter writer, HuffmanTable table)
  {
    table.writer = writer;
		
    for (int n = 0 ; n < symbolCount ; n++)
    {
      table.writeSymbol (symbols [n]);
		
      if (symbols [n] > 15)
        writer.writeBits (extras [n], extraBits [n]);
    }
  }
	
  public void countSymbols (HuffmanTable writer)
  {
    for (int n = 0 ; n < symbolCount ; n++)
    {
      writer.frequencies [symbols [n]]++;
    }
  }

}
