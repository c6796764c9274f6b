package app.text;

public class TeaCipher extends BlockCipherFactory
{
  /**
   * Reads a 32-bit integer stored in the most significant byte first.
   */
  public static int readInt(byte[] data, int offset)
  {
    // The masks remove sign extension from each byte.
    int value = (((int)data[offset]) << 24) & 0xff000000;
    value = value | (((int)data[offset + 1]) << 16) & 0x00ff0000;
    value = value | (((int)data[offset + 2]) << 8) & 0x0000ff00;
    return value | (((int)data[offset + 3]) & 0x000000ff);
  }

  /**
   * Writes a 32-bit integer encoded most significant byte first.
   */
  public static void writeInt(int value, byte[] data, int offset)
  {
    data[offset] = (byte)(value >>> 24);
    data[offset + 1] = (byte)(value >>> 16);
    data[offset + 2] = (byte)(value >>> 8);
    data[offset + 3] = (byte)value;
  }

  /**
   * Interprets block data as an array of four integers.
   * 
   * @param block The block of data to interpret.
   * @param subKey The array to write the integer values.
   */
  public static void readInts(byte[] block, int[] subKey)
  {
    // block must hold at least 16 bytes, which are read as four big-endian words.
    for (int index = 0; index < 4; index++)
      subKey[index] = readInt(block, index * 4);
  }

  /**
   * Enciphers a block of 8 bytes using the TEA algorithm.
   * 
   * @param block The block containing the input data.  This is replaced with
   *          the encrypted data.
   * @param subKey The key used for the operation.
   * @param rounds The number of rounds of enciphering.
   */
  public static void encipher(byte[] block, int[] subKey, int rounds)
  {
    int sum = 0;
    // sum grows by delta each round and wraps modulo 2^32 through int overflow.
    int delta = 0x9e3779b9;

    int y = readInt(block, 0);
    int z = readInt(block, 4);

    // Each round updates both halves. A rounds value of 0 leaves the block unchanged.
    for (int index = 0; index < rounds; index++)
    {
      sum += delta;
      // By Java precedence this is ((z << 4) + subKey[0]) ^ (z + sum) ^ ((z >>> 5) + subKey[1]),
      // and >>> keeps the shift unsigned.
      y += ((z << 4) + subKey[0] ^ z + sum ^ (z >>> 5) + subKey[1]);
      z += ((y << 4) + subKey[2] ^ y + sum ^ (y >>> 5) + subKey[3]);
    }

    writeInt(y, block, 0);
    writeInt(z, block, 4);
  }
}
