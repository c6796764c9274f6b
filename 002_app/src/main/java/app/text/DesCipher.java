/*
 * Describes a 64-bit block cipher with 64-bit keys and IVs, mode 1 and padding 1. Key setting is
 * guarded by two fixed tables of 8-byte keys. setKey runs checkKey before storing the key.
 * generateKey and generateIv draw keyBits / 8 = 8 random bytes and pass them through setKey and
 * setIv, so a generated key that matches a table row throws instead of being retried. The
 * encryptor and decryptor are built only while SdkStreamBase.verbose is true.
 */
package app.text;

public class DesCipher extends CipherSpec {

  /**
   * Four 8-byte rows, checked by isWeakKey.
   */
  public static byte[][] weakKeys = {{(byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01}, {(byte) 0xfe, (byte) 0xfe, (byte) 0xfe, (byte) 0xfe, (byte) 0xfe, (byte) 0xfe, (byte) 0xfe, (byte) 0xfe}, {(byte) 0x1f, (byte) 0x1f, (byte) 0x1f, (byte) 0x1f, (byte) 0xe, (byte) 0xe, (byte) 0xe, (byte) 0xe}, {(byte) 0xe0, (byte) 0xe0, (byte) 0xe0, (byte) 0xe0, (byte) 0xf1, (byte) 0xf1, (byte) 0xf1, (byte) 0xf1}};

  /**
   * Twelve 8-byte rows, checked by isSemiWeakKey.
   */
  public static byte[][] semiWeakKeys = {{(byte) 0x01, (byte) 0xfe, (byte) 0x01, (byte) 0xfe, (byte) 0x01, (byte) 0xfe, (byte) 0x01, (byte) 0xfe}, {(byte) 0xfe, (byte) 0x01, (byte) 0xfe, (byte) 0x01, (byte) 0xfe, (byte) 0x01, (byte) 0xfe, (byte) 0x01}, {(byte) 0x1f, (byte) 0xe0, (byte) 0x1f, (byte) 0xe0, (byte) 0xe, (byte) 0xf1, (byte) 0xe, (byte) 0xf1}, {(byte) 0xe0, (byte) 0x1f, (byte) 0xe0, (byte) 0x1f, (byte) 0xf1, (byte) 0xe, (byte) 0xf1, (byte) 0xe}, {(byte) 0x01, (byte) 0xe0, (byte) 0x01, (byte) 0xe0, (byte) 0x01, (byte) 0xf1, (byte) 0x01, (byte) 0xf1}, {(byte) 0xe0, (byte) 0x01, (byte) 0xe0, (byte) 0x01, (byte) 0xf1, (byte) 0x01, (byte) 0xf1, (byte) 0x01}, {(byte) 0x1f, (byte) 0xfe, (byte) 0x1f, (byte) 0xfe, (byte) 0xe, (byte) 0xfe, (byte) 0xe, (byte) 0xfe}, {(byte) 0xfe, (byte) 0x1f, (byte) 0xfe, (byte) 0x1f, (byte) 0xfe, (byte) 0xe, (byte) 0xfe, (byte) 0xe}, {(byte) 0x01, (byte) 0x1f, (byte) 0x01, (byte) 0x1f, (byte) 0x01, (byte) 0xe, (byte) 0x01, (byte) 0xe}, {(byte) 0x1f, (byte) 0x01, (byte) 0x1f, (byte) 0x01, (byte) 0xe, (byte) 0x01, (byte) 0xe, (byte) 0x01}, {(byte) 0xe0, (byte) 0xfe, (byte) 0xe0, (byte) 0xfe, (byte) 0xf1, (byte) 0xfe, (byte) 0xf1, (byte) 0xfe}, {(byte) 0xfe, (byte) 0xe0, (byte) 0xfe, (byte) 0xe0, (byte) 0xfe, (byte) 0xf1, (byte) 0xfe, (byte) 0xf1}};

  public DesCipher() {
    // A single allowed size of 64 bits for both the key and the IV.
    keySizes = new KeySizeRange[] {new KeySizeRange(64, 64, 0)};
    ivSizes = new KeySizeRange[] {new KeySizeRange(64, 64, 0)};
    ivBits = 64;
    blockBits = 64;
    keyBits = 64;
    mode = 1;
    padding = 1;
  }

  /**
   * Checks only the 8 bytes at offset 0; a match in either table throws, so setKey never stores
   * such a key.
   */
  public static void checkKey(byte [] key) throws CryptoException {
    if (isWeakKey(key, 0) || isSemiWeakKey(key, 0)) {
      throw new CryptoException(StringTable.formatInts2(36, 22, 16));
    }
  }

  public static boolean isSemiWeakKey(byte [] key) {
    return isSemiWeakKey(key, 0);
  }

  /**
   * The inner loop stops at the first differing byte, and j reaching 8 means all eight bytes
   * matched that row. The key needs at least offset + 8 bytes whenever a row's leading bytes
   * match, or the indexing throws.
   */
  public static boolean isSemiWeakKey(byte [] key, int offset) {
    int i;
    for (i = 0; i < semiWeakKeys.length; i++) {
      int j;
      for (j = 0; j < 8; j++) {
        if (semiWeakKeys[i][j] != key[j + offset]) {
          break;
        }
      }
      if (j == 8) {
        return true;
      }
    }
    return false;
  }

  public static boolean isWeakKey(byte [] key) {
    return isWeakKey(key, 0);
  }

  /**
   * Uses the same row-by-row match as isSemiWeakKey, checked against weakKeys.
   */
  public static boolean isWeakKey(byte [] key, int offset) {
    int i;
    for (i = 0; i < weakKeys.length; i++) {
      int j;
      for (j = 0; j < 8; j++) {
        if (weakKeys[i][j] != key[j + offset]) {
          break;
        }
      }
      if (j == 8) {
        return true;
      }
    }
    return false;
  }

  @Override
  public BlockEncryptor createEncryptor(byte [] key, byte [] iv) throws CryptoException {
    BlockEncryptor result;
    // When this static flag is false, no encryptor is built and CryptoException is thrown.
    if (SdkStreamBase.verbose) {
      result = new KeyedBlockCipher(key, iv, mode, padding, blockBits);
      return result;
    }
    throw new CryptoException(StringTable.formatInts2(0, 18, 74));
  }

  @Override
  public BlockEncryptor createDecryptor(byte [] key, byte [] iv) throws CryptoException {
    BlockEncryptor result;
    if (SdkStreamBase.verbose) {
      // Decryption uses WordKeyCipher while encryption uses KeyedBlockCipher; both get the current
      // mode, padding and blockBits.
      result = new WordKeyCipher(key, iv, mode, padding, blockBits);
      return result;
    }
    throw new CryptoException(StringTable.formatInts2(18, 18, 25));
  }

  @Override
  public void generateKey() throws CryptoException {
    setKey(RandomBytes.randomBytes(keyBits / 8));
  }

  @Override
  public void generateIv() throws CryptoException {
    setIv(RandomBytes.randomBytes(ivBits / 8));
  }

  @Override
  public void setKey(byte [] value) throws CryptoException {
    // Rejects a key from either table before the base class stores it.
    checkKey(value);
    super.setKey(value);
  }

}
