/*
 * Describes a 64-bit-block cipher setup with a 128-bit key, a 64-bit IV and a 64-bit MAC length,
 * and builds the encryptor and decryptor from these settings. Keys and IVs come from random bytes
 * sized by the bit fields.
 */
package app.text;

public class CipherParams extends CipherSpec
{
  public int macLength = 0;
  public int tagLength = 0;

  public CipherParams()
  {
    this.keySizes = new KeySizeRange[] { new KeySizeRange(128, 128, 0) };
    this.ivSizes = new KeySizeRange[] { new KeySizeRange(64, 64, 0) };

    this.macLength = 64;

    this.ivBits = 64;
    this.blockBits = 64;
    this.keyBits = 128;
    this.mode = 1;
    this.padding = 1;
  }

  @Override
  public void generateKey() throws CryptoException
  {
    // keyBits / 8 gives 16 random bytes for the default 128-bit key.
    setKey(RandomBytes.randomBytes(this.keyBits / 8));
  }

  @Override
  public void generateIv() throws CryptoException
  {
    setIv(RandomBytes.randomBytes(this.ivBits / 8));
  }

  @Override
  public BlockEncryptor createEncryptor(byte[] key, byte[] iv) throws CryptoException
  {
    // The encryptor and decryptor both receive the same mode, padding, MAC, tag and block
    // settings, so the two sides stay matched.
    return new TeaCipher2(key, iv, this.mode, this.padding, this.macLength, this.tagLength, this.blockBits);
  }

  @Override
  public BlockEncryptor createDecryptor(byte[] key, byte[] iv) throws CryptoException
  {
    return new KeyedStreamCipher2(key, iv, this.mode, this.padding, this.macLength, this.tagLength, this.blockBits);
  }
}
