/*
 * Describes a cipher with a 64-bit block, a 64-bit IV and a default 128-bit key. It builds
 * encryptor and decryptor objects from the chosen mode, padding and block size, and its random key
 * and IV generators size their output from keyBits and ivBits.
 */
package app.text;

public class BlockCipherSpec extends CipherSpec {

  public BlockCipherSpec() {
    // The minimum key size is 40 bits when SdkStreamBase.strict is set and 112 bits otherwise,
    // rising in 8-bit steps up to 128.
    this.keySizes = new KeySizeRange[] { new KeySizeRange(SdkStreamBase.strict ? 40 : 112, 128, 8) };
    this.ivSizes = new KeySizeRange[] { new KeySizeRange(64, 64, 0) };
    this.mode = 1;
    this.padding = 1;
    this.ivBits = 64;
    this.blockBits = 64;
    this.keyBits = 128;
  }

  @Override
  public BlockEncryptor createEncryptor(byte[] key, byte[] iv) throws CryptoException {
    return new KeyedBlockCipher3(key, iv, this.mode, this.padding, this.blockBits);
  }

  @Override
  public BlockEncryptor createDecryptor(byte[] key, byte[] iv) throws CryptoException {
    return new BlockKeyCipher(key, iv, this.mode, this.padding, this.blockBits);
  }

  @Override
  public void generateKey() throws CryptoException {
    super.setKey(RandomBytes.randomBytes(this.keyBits / 8));
  }

  @Override
  public void generateIv() throws CryptoException {
    setIv(RandomBytes.randomBytes(this.ivBits / 8));
  }

  @Override
  public void setKey(byte[] key) throws CryptoException {
    super.setKey(key);
  }

}
