package app.text;

public class CipherEngine extends CipherSpec {
  public CipherEngine() {
    keySizes = new KeySizeRange[]{new KeySizeRange(
        SdkStreamBase.strict ? 8 : 112, 2048, 8)};
    ivSizes = new KeySizeRange[]{new KeySizeRange(8, 2048, 8)};
    ivBits = 64;
    blockBits = 64;
    keyBits = 128;
    padding = 1;
  }

  /**
   * XORs the byte array in place with a keystream taken from the cipher.
   *
   * @param data  The byte array to be encrypted or decrypted.
   * @param cipher The KeySchedule object supplying the keystream.
   */
  public static void applyKeystream(byte[] data, Rc4Cipher cipher) {
    byte[] keyStream = new byte[data.length];

    cipher.write(keyStream);

    for (int i = 0; i < data.length; i++) {
      data[i] = (byte) (data[i] ^ keyStream[i]);
    }
  }

  @Override
  public void generateIv() {
    setIv(RandomBytes.randomBytes(ivBits / 8));
  }

  @Override
  public BlockEncryptor createDecryptor(byte[] keyBytes, byte[] ivBytes)
      throws CryptoException {
    if (!SdkStreamBase.verbose) {
      throw new CryptoException(
          ErrorMessages.formatPartTwentyOne(18, 18, 54));
    }

    return new KeyedStreamCipher(keyBytes, ivBytes, mode,
        padding);
  }

  @Override
  public BlockEncryptor createEncryptor(byte[] keyBytes, byte[] ivBytes)
      throws CryptoException {
    if (!SdkStreamBase.verbose) {
      throw new CryptoException(
          ErrorMessages.formatPartTwentyOne(0, 18, 94));
    }

    return new CfbCipher(keyBytes, ivBytes, mode,
        padding);
  }

  /**
   * Sets internal key field to an array of random bytes.
   */
  @Override
  public void generateKey() throws CryptoException {
    setKey(RandomBytes.randomBytes(keyBits / 8));
  }
}
