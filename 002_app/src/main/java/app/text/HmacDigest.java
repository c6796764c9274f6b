package app.text;

/**
 * HMAC over a named digest: the inner digest takes innerPad and then the message, and the outer
 * digest takes outerPad and then the inner result. finished becomes true once update has fed
 * innerPad.
 */
public abstract class HmacDigest extends CipherHandleB
{
  public String algorithm;
  public boolean finished = false;

  public int blockSize = 64;
  public CipherHandle innerDigest = null;
  public CipherHandle outerDigest = null;
  public byte[] innerPad, outerPad;

  public byte[] buffer = null;
  public int bufferOffset = 0;

  /**
   * Initializes a new instance of this class using the provided base
   * algorithm of hash or message digest.
   */
  public HmacDigest(String algorithmPrm, byte[] keyData)
    throws CryptoException
  {
    // Block sizes in bytes follow the digest, and names are matched ignoring case. A name that
    // matches none of these throws.
    if (HeaderEncoder.equalsIgnoreCase
          (algorithmPrm, StringTable.decodeSecond(111, 4, 75)))
      blockSize = 64;
    else if (algorithmPrm.equalsIgnoreCase
               (StringTable.decodeSecond(115, 6, 64)))
      blockSize = 64;
    else if (algorithmPrm.equalsIgnoreCase
               ("SHA256")) // FIPS 180-4 digest name
      blockSize = 64;
    else if (algorithmPrm.equalsIgnoreCase
               (StringTable.decodeSecond(127, 6, 39)))
      blockSize = 128;
    else if (algorithmPrm.equalsIgnoreCase
               (StringTable.decodeSecond(133, 6, 116)))
      blockSize = 128;
    else if (algorithmPrm.equalsIgnoreCase
               (StringTable.decodeSecond(139, 3, 59)))
      blockSize = 64;
    else
    {
      if (!algorithmPrm.equalsIgnoreCase
             (StringTable.decodeSecond(142, 9, 32)))
        throw new CryptoException
          (StringTable.decodeSecond(151, 21, 124) + algorithmPrm + StringTable.decodeSecond(172, 18, 93));

      blockSize = 64;
    }

    innerPad = new byte[blockSize];
    outerPad = new byte[blockSize];

    algorithm = algorithmPrm;
    innerDigest = createDigest(algorithm);
    outerDigest = createDigest(algorithm);
    finished = false;

    // mode is in bits, e.g. 256 gives a 32-byte output.
    mode = RandomBytes.getBlockLength(outerDigest);
    output = new byte[mode / 8];

    setData(keyData);
  }

  /**
   * Creates an instance of a message or hash digest for use with the
   * implementation of the HMAC class.
   */
  public CipherHandle createDigest(String algorithm)
    throws CryptoException
  {
    return RandomBytes.newCipherEngine(algorithm);
  }

  /**
   * Sets the data to be used as the key in the inner cipher.
   */
  @Override
  public void setData(byte[] data)
    throws CryptoException
  {
    // The key cannot change once update has started hashing.
    if (finished)
      throw new CryptoException(StringTable.decodeSecond(190, 38, 106));

    // A null key acts as an empty key. Keys longer than blockSize are hashed first, and shorter
    // ones end up zero padded to blockSize.
    if (data == null)
      this.data = new byte[0];
    else if (data.length > blockSize)
      this.data = innerDigest.processAll(data);
    else
      this.data = (byte[])data.clone();

    // Zero the inner and outer pads.
    for (int index = 0; index < blockSize; index++)
      innerPad[index] = outerPad[index] = 0;

    System.arraycopy(this.data, 0, innerPad, 0, this.data.length);
    System.arraycopy(this.data, 0, outerPad, 0, this.data.length);

    // Pad bytes past the end of the key become plain 0x36 and 0x5C.
    for (int index = 0; index < blockSize; index++)
    {
      // XOR with 0x36.
      innerPad[index] ^= 0x36;

      // XOR with 0x5C.
      outerPad[index] ^= 0x5C;
    }
  }

  /**
   * Initializes the MAC operation.
   */
  @Override
  public void init()
    throws CryptoException
  {
    // This clears pending input; innerPad is fed again on the next update.
    finished = false;
    bufferOffset = 0;

    innerDigest.init();
    outerDigest.init();
  }

  /**
   * Updates the MAC with new input.
   *
   * @param index The starting offset into the input array.
   * @param count The number of bytes to submit.
   */
  @Override
  public void update(byte[] input, int index, int count)
    throws CryptoException
  {
    if (!finished)
    {
      innerDigest.init();

      innerDigest.processBytes
        (innerPad, 0, blockSize, innerPad, 0);

      // Input is collected into whole blocks before it reaches the inner digest.
      buffer = new byte[blockSize];
      finished = true;
    }

    int loaded = 0;

    while (loaded < count)
    {
      // This copies as much as fits, e.g. with blockSize 64, bufferOffset 50 and 30 bytes of
      // input, 14 bytes go in and then 16.
      int increment = Math.min
        (buffer.length - bufferOffset, count - loaded);
      System.arraycopy
        (input, index + loaded, buffer, bufferOffset, increment);
      bufferOffset += increment;
      loaded += increment;

      if (bufferOffset == buffer.length)
      {
        innerDigest.processBytes
          (buffer, 0, buffer.length, buffer, 0);

        bufferOffset = 0;
      }
    }
  }

  /**
   * Completes the MAC operation and returns the result.
   */
  @Override
  public byte[] finish()
    throws CryptoException
  {
    // With no input, innerPad is still hashed, which gives the MAC of an empty message.
    if (!finished)
      update(new byte[0], 0, 0);

    innerDigest.doFinal(buffer, 0, bufferOffset);
    bufferOffset = 0;

    byte[] innerOutput = RandomBytes.getDigestBytes(innerDigest);

    outerDigest.init();

    outerDigest.processBytes
      (outerPad, 0, blockSize, outerPad, 0);

    // The outer digest hashes outerPad followed by the inner digest's result.
    outerDigest.doFinal
      (innerOutput, 0, innerOutput.length);

    System.arraycopy
      (outerDigest.output, 0, output, 0, mode / 8);

    // This returns the instance's own output array, which the next finish overwrites.
    return output;
  }
}
