/*
 * Implements Galois/Counter Mode over a shared CipherParameters record: init derives a hash subkey
 * by encrypting a zero block with AesBlockCipher and builds a 16-entry table of its multiples, and
 * multiplyH uses that table to multiply the running hash in parameters.key four bits at a time.
 * Calls follow the state in parameters.length: updateAad while it is 0, absorbCiphertext to move
 * it to 1 and hash further data, processBytes to move it to 2 and run counter-mode processing, and
 * doFinal to write the tag and return to 0. offset tracks the fill of the current 16-byte block
 * across calls, while counter and position count hashed bits.
 */
package app.text;

public class GcmCore extends AeadCipherFactory
{
  /**
   * Reduction terms for the four bits shifted off the low end in multiplyH, moved into the top 16
   * bits by << 48; each entry is the XOR of the entries for its set bits, e.g. entry 3 = 0x1c20 ^
   * 0x3840 = 0x2460.
   */
  public static final long[] REDUCTION_TABLE = new long[] {
    0x0000, 0x1c20, 0x3840, 0x2460,
    0x7080, 0x6ca0, 0x48c0, 0x54e0,
    0xe100, 0xfd20, 0xd940, 0xc560,
    0x9180, 0x8da0, 0xa9c0, 0xb5e0 };

  /**
   * Initializes Galois/Counter mode.
   */
  public GcmCore()
    throws CryptoException
  {
  }

  /**
   * Initializes the memory needed by Galois/Counter Mode.
   */
  public static void init(CipherParameters parameters)
  {
    // Resets per-message state; table and tableIndex are left alone and must already hold the
    // block cipher key, since encryptBlock below uses them.
    parameters.key = new byte[16];
    parameters.iv = new byte[16];
    parameters.salt = new byte[16];
    parameters.nonce = new byte[16];
    parameters.offset = 0;
    parameters.length = 0;
    parameters.encrypt = true;
    parameters.counter = 0;
    parameters.position = 0;
    parameters.sequence = new long[16];
    parameters.history = new long[16];
    parameters.buffer = null;
    parameters.lastIndex = -1;

    byte[] block = new byte[16];

    // Encrypting the all-zero block gives the hash subkey H.
    AesBlockCipher.encryptBlock(block, parameters.table, parameters.tableIndex);

    long sequence, history;

    // Bytes 0–7 go to history and 8–15 to sequence, big-endian, the same layout multiplyH writes
    // back; readInt returns an unsigned value so the OR does not smear sign bits.
    history = readInt(block, 0) << 32;
    history = history | readInt(block, 4);

    sequence = readInt(block, 8) << 32;
    sequence = sequence | readInt(block, 12);

    // Entry 8 holds H; entries 4, 2 and 1 receive successive one-bit shifts of it.
    parameters.sequence[8] = sequence;
    parameters.history[8] = history;

    for (int index = 4; index > 0; index /= 2)
    {
      // 0xE1000000 sign-extends when cast to long, but the << 32 below discards those upper bits,
      // leaving 0xE1 in the top byte as the reduction applied when a 1 bit is shifted out.
      long value = (sequence & 1) * (long)0xE1000000;

      // 128-bit right shift by 1 bit.
      sequence = (history << 63) | (sequence >>> 1);
      history = (history >>> 1) ^ (value << 32);

      parameters.sequence[index] = sequence;
      parameters.history[index] = history;
    }

    // Fills the other entries by linearity: entry d+i = entry d XOR entry i, e.g. 3 = 2^1, 6 =
    // 4^2, 13 = 8^5; entry 0 stays zero from the fresh array.
    for (int dimension = 2;
         dimension <= 8;
         dimension *= 2)
    {
      sequence = parameters.sequence[dimension];
      history = parameters.history[dimension];

      for (int index = 0; index < dimension; index++)
      {
        parameters.sequence[dimension + index] =
            sequence ^ parameters.sequence[index];
        parameters.history[dimension + index] =
            history ^ parameters.history[index];
      }
    }
  }

  /**
   * Hashes the next portion of the initialization vector for
   * Galois/Counter Mode.
   *
   * @param data The next portion of the initialization vector,
   * or null for none.
   */
  public static void updateAad(CipherParameters parameters, byte[] data)
    throws CryptoException
  {
    // Only allowed before absorbCiphertext moves length to 1.
    if (parameters.length != 0)
      throw new CryptoException
        (StringDecoder.formatInts(0, 13, 51));

    if (parameters.offset < 0 || parameters.offset >= 16)
      throw new CryptoException
        (StringDecoder.formatInts(13, 18, 27));

    if (data == null) data = new byte[0];

    // Once the total exceeds 12 bytes the direct 12-byte counter path in absorbCiphertext is ruled
    // out; calls of 8 then 4 bytes leave offset 12 and encrypt true, while one 13-byte call clears
    // it.
    if (parameters.offset + data.length >
        12)
      parameters.encrypt = false;

    int dataOffset = 0;
    int index = 0;

    // Whole blocks are hashed straight from data only when no partial block is pending; otherwise
    // bytes first fill parameters.nonce.
    if (parameters.offset == 0)
    {
      while (index < (data.length & ~0xf))
      {
        for (int jndex = 0;
             jndex < 16;
             jndex++)
          parameters.key[jndex] ^= data[index + jndex];

        multiplyH(parameters, parameters.key);

        // counter holds the number of bits hashed so far, 128 per block.
        parameters.counter += 128;

        index += 16;
      }

      dataOffset += index;
    }

    // Leftover bytes are buffered in nonce; a full buffer is XORed into the hash and multiplied, a
    // partial one waits for the next call or absorbCiphertext.
    while (index < data.length)
    {
      parameters.nonce[parameters.offset++] = data[dataOffset++];

      if (parameters.offset == 16)
      {
      	for (int jndex = 0;
             jndex < 16;
             jndex++)
          parameters.key[jndex] ^= parameters.nonce[jndex];

        multiplyH(parameters, parameters.key);

        parameters.offset = 0;
        parameters.counter += 128;
      }

      index++;
    }
  }

  /**
   * Processes bytes for Galois/Counter Mode.
   *
   * @param input The plain text; read for an encryption operation and
   * written for a decryption operation.
   * @param output The cipher text; written for an encryption operation
   * and read for a decryption operation.
   * @param direction True for encryption, false for decryption.
   */
  public static void processBytes
    (CipherParameters parameters, byte[] input, byte[] output,
     boolean direction)
    throws CryptoException
  {
    // offset may equal 16 here because a finished block is only rolled over when the next byte
    // arrives or in doFinal.
    if (parameters.offset > 16 ||
        parameters.offset < 0)
      throw new CryptoException
        (StringDecoder.formatInts(67, 18, 64));

    // First call after absorbCiphertext: closes any partial block, whose bytes are already XORed
    // into key (20 bytes give 128 + 4 << 3 = 160 bits), builds the first keystream block from the
    // counter block incremented once, and enters state 2.
    if (parameters.length == 1)
    {
      if (parameters.offset > 0)
      {
        parameters.counter +=
            parameters.offset << 3;
        multiplyH(parameters, parameters.key);
      }

      incrementCounter(parameters);

      System.arraycopy(parameters.iv, 0, parameters.nonce, 0,
                       16);

      AesBlockCipher.encryptBlock
        (parameters.nonce, parameters.table, parameters.tableIndex);

      parameters.offset = 0;
      parameters.length = 2;
    }

    if (parameters.length != 2)
      throw new CryptoException
        (StringDecoder.formatInts(85, 18, 10));

    // input.length sets the byte count in both directions, so for decryption input must be sized
    // to the ciphertext in output; null processes nothing.
    if (input == null) input = new byte[0];

    int index = 0;

    if (parameters.offset == 0)
    {
      // The hash always takes the ciphertext bytes, which live in output for both directions.
      if (direction)
      {
        while (index < (input.length & ~0xf))
        {
          for (int jndex = 0;
               jndex < 16;
               jndex++)
          {
            output[index + jndex] =
              (byte)(input[index + jndex] ^ parameters.nonce[jndex]);

            parameters.key[jndex] ^= output[index + jndex];
          }

          // position counts ciphertext bits for the length block in doFinal.
          parameters.position +=
              128;

          multiplyH(parameters, parameters.key);

          // The next keystream block is the encrypted counter block after incrementing its low 32
          // bits.
          incrementCounter(parameters);

          System.arraycopy(parameters.iv, 0, parameters.nonce, 0,
                           16);

          AesBlockCipher.encryptBlock
            (parameters.nonce, parameters.table, parameters.tableIndex);

          index += 16;
        }
      }
      else
      {
        while (index < (input.length & ~0xf))
        {
          for (int jndex = 0;
               jndex < 16;
               jndex++)
          {
            // Hashing the ciphertext byte before writing the plaintext keeps this correct when
            // input and output are the same array.
            parameters.key[jndex] ^= output[index + jndex];

            input[index + jndex] = (byte)
              (output[index + jndex] ^ parameters.nonce[jndex]);
          }

          parameters.position +=
              128;

          multiplyH(parameters, parameters.key);

          incrementCounter(parameters);

          System.arraycopy(parameters.iv, 0, parameters.nonce, 0,
                           16);

          AesBlockCipher.encryptBlock
            (parameters.nonce, parameters.table, parameters.tableIndex);

          index += 16;
        }
      }
    }

    // Byte-wise path for leftovers or a partly used block; offset indexes both the keystream in
    // nonce and the pending hash block in key.
    while (index < input.length)
    {
      if (parameters.offset == 16)
      {
        parameters.position +=
            128;

        multiplyH(parameters, parameters.key);

        incrementCounter(parameters);

        System.arraycopy(parameters.iv, 0, parameters.nonce, 0,
                         16);

        AesBlockCipher.encryptBlock
          (parameters.nonce, parameters.table, parameters.tableIndex);

        parameters.offset = 0;
      }

      byte cipherByte;

      if (direction)
      {
        output[index] =
          (byte)(input[index] ^ parameters.nonce[parameters.offset]);
        cipherByte = output[index];
      }
      else
      {
        cipherByte = output[index];
        input[index] =
          (byte)(output[index] ^ parameters.nonce[parameters.offset]);
      }

      // At offset 16 the block is multiplied on the next byte or in doFinal.
      parameters.key[parameters.offset++] ^= cipherByte;
      index++;
    }
  }

  /**
   * Completes the counter block setup on first use and hashes the given
   * data into the authentication state for Galois/Counter Mode.
   */
  public static void absorbCiphertext
    (CipherParameters parameters, byte[] data)
    throws CryptoException
  {
    if (parameters.offset > 16 ||
        parameters.offset < 0)
      throw new CryptoException
        (StringDecoder.formatInts(31, 18, 17));

    // First call finalizes the counter block from the vector hashed by updateAad.
    if (parameters.length == 0)
    {
      if (parameters.encrypt && parameters.offset == 12)
      {
        // A 12-byte vector is used directly with a counter of 1.
        System.arraycopy(parameters.nonce, 0, parameters.iv, 0, 12);
        parameters.iv[12] = 0;
        parameters.iv[13] = 0;
        parameters.iv[14] = 0;
        parameters.iv[15] = 1;
      }
      else
      {
        // Otherwise the vector is hashed: leftover bytes, then a block with zeros in bytes 0–7 and
        // its bit count in 8–15; a 16-byte vector leaves counter 128, so nonce[15] is 0x80. The
        // hash becomes the counter block.
        for (int index = 0; index < parameters.offset; index++)
          parameters.key[index] ^= parameters.nonce[index];

        if (parameters.offset > 0)
        {
          parameters.counter +=
            parameters.offset << 3;

          multiplyH(parameters, parameters.key);
        }

        for (int index = 0; index < 8; index++)
          parameters.nonce[index] = 0;

        writeInt((int)(parameters.counter >>> 32),
                 parameters.nonce, 8);
        writeInt((int)parameters.counter,
                 parameters.nonce, 12);

        for (int index = 0; index < 16; index++)
          parameters.key[index] ^= parameters.nonce[index];

        multiplyH(parameters, parameters.key);

        System.arraycopy(parameters.key, 0, parameters.iv, 0, 16);

        // Cleared so the hash of the following data starts from zero.
        parameters.key = new byte[16];
      }

      // salt keeps this initial counter block for the tag, while iv is incremented during
      // processing.
      System.arraycopy(parameters.iv, 0, parameters.salt, 0, 16);

      parameters.nonce = new byte[16];
      parameters.offset = 0;
      parameters.counter = 0;
      // counter now counts bits of the data hashed in state 1.
      parameters.length = 1;
    }

    // In state 1 offset stays below 16 because the byte loop multiplies and resets at 16.
    if (parameters.length != 1 || parameters.offset >= 16)
      throw new CryptoException
        (StringDecoder.formatInts(49, 18, 44));

    if (data == null) data = new byte[0];

    int dataOffset = 0;
    int index = 0;

    if (parameters.offset == 0)
    {
      while (index < (data.length & ~0xf))
      {
        for (int jndex = 0;
             jndex < 16;
             jndex++)
          parameters.key[jndex] ^= data[index + jndex];

        multiplyH(parameters, parameters.key);

        parameters.counter += 128;

        index += 16;
      }

      dataOffset += index;
    }

    while (index < data.length)
    {
      parameters.key[parameters.offset++] ^= data[dataOffset++];

      if (parameters.offset == 16)
      {
        multiplyH(parameters, parameters.key);

        parameters.offset = 0;
        parameters.counter += 128;
      }

      index++;
    }
  }

  /**
   * Generates the last block of output for Galois/Counter Mode.
   *
   * @param output The byte array to receive the output.
   */
  public static void doFinal(CipherParameters parameters, byte[] output)
    throws CryptoException
  {
    if (parameters.offset > 16 ||
        parameters.offset < 0)
      throw new CryptoException
        (StringDecoder.formatInts(103, 18, 91));

    if (parameters.length != 2)
      throw new CryptoException
        (StringDecoder.formatInts(121, 18, 47));

    // Offset 16 left by processBytes adds the full 128 bits here.
    if (parameters.offset > 0)
    {
      parameters.position +=
        parameters.offset << 3;

      multiplyH(parameters, parameters.key);
    }

    // Length block: counter in bytes 0–7, position in bytes 8–15.
    writeInt((int)(parameters.counter >>> 32),
             parameters.nonce, 0);
    writeInt((int)parameters.counter,
             parameters.nonce, 4);

    writeInt((int)(parameters.position >>> 32),
             parameters.nonce, 8);

    writeInt((int)parameters.position,
             parameters.nonce, 12);

    for (int index = 0; index < 16; index++)
      parameters.key[index] ^= parameters.nonce[index];

    multiplyH(parameters, parameters.key);

    // Tag is the encrypted salt XOR the final hash, truncated when output is shorter than 16
    // bytes.
    System.arraycopy(parameters.salt, 0, parameters.nonce, 0,
                     16);

    AesBlockCipher.encryptBlock
      (parameters.nonce, parameters.table, parameters.tableIndex);

    for (int index = 0;
         index < 16 && index < output.length;
         index++)
      output[index] =
        (byte)(parameters.nonce[index] ^ parameters.key[index]);

    // Only the state returns to 0; key, iv, salt and the counts stay until init resets them.
    parameters.length = 0;
  }

  /**
   * Reads a 32-bit integer stored in the most significant byte first.
   */
  public static long readInt(byte[] data, int offset)
  {
    // The first byte is shifted as an int and may go negative; masking with a long constant keeps
    // only bits 24–31, so the result lies in 0..2^32−1.
    long value =
      (data[offset] << 24) & 0xff000000L;
    value = value | ((((long)data[offset + 1]) << 16) & 0x00ff0000);
    value = value | ((((long)data[offset + 2]) << 8) & 0x0000ff00);
    return value | (((long)data[offset + 3]) & 0x000000ff);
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
   * Multiplies H by the input and places the results into the input.
   */
  public static void multiplyH(CipherParameters parameters, byte[] input)
  {
    // Starts from the table entry for byte 15's low nibble; nibbles are then taken from byte 15
    // down to 0, low before high, each step shifting the 128-bit value right by four (history is
    // the high word), reducing the dropped bits via REDUCTION_TABLE and XORing in the nibble's
    // entry.
    byte index = (byte)(input[15] & 0x0f);

    long sequence = parameters.sequence[index];
    long history = parameters.history[index];

    for (int jndex = 15; jndex >= 0; jndex--)
    {
      byte nibble0 = (byte)(input[jndex] & 0x0f);
      byte nibble1 = (byte)((input[jndex] & 0xff) >>> 4);

      // Byte 15's low nibble was loaded above, so only its high nibble is processed.
      if (jndex != 15)
      {
        index = (byte)(sequence & 0x0f);

        long temp0 = history << 60;
        long temp1 = sequence >>> 4;
        temp0 = temp0 | temp1;

        temp1 = history >>> 4;
        temp1 = temp1 ^ (REDUCTION_TABLE[index] << 48);

        sequence = temp0 ^ parameters.sequence[nibble0];
        history = temp1 ^ parameters.history[nibble0];
      }

      index = (byte)(sequence & 0x0f);

      long temp0 = history << 60;
      long temp1 = sequence >>> 4;
      temp0 = temp0 | temp1;

      temp1 = history >>> 4;
      temp1 = temp1 ^ (REDUCTION_TABLE[index] << 48);

      sequence = temp0 ^ parameters.sequence[nibble1];
      history = temp1 ^ parameters.history[nibble1];
    }

    // Writes the product back in place, high word first, matching the layout init reads.
    writeInt((int)(history >>> 32), input, 0);
    writeInt((int)history, input, 4);

    writeInt((int)(sequence >>> 32), input, 8);
    writeInt((int)sequence, input, 12);
  }

  /**
   * Increments the lower 4 bytes of the counter block.
   */
  public static void incrementCounter(CipherParameters parameters)
    throws CryptoException
  {
    // lastIndex starts at -1 from init and reaches 0 only after wrapping the int range, so the
    // call after 2^32−1 increments throws.
    if (parameters.lastIndex == 0)
      throw new CryptoException
        (StringDecoder.formatInts(139, 16, 119));

    parameters.lastIndex--;

    int index = 15;

    // Only bytes 12–15 change, big-endian with carry: ..00 00 00 ff becomes ..00 00 01 00, and all
    // ff wraps to zero without touching byte 11.
    while (index >= 12)
    {
      if (++parameters.iv[index--] != 0) break;
    }
  }
}
