/*
 * A keyed cipher whose constructor fixes 128-bit IV and block sizes, a key bit count of 256 and a
 * key size of 128, and whose two factory methods return buffering cipher objects. Both nested
 * ciphers gather all input into a ByteAccumulator. In doFinal they hand the whole buffer to
 * CcmMode.ccmProcess, together with a CipherParams holding salt, key, nonce, IV and a byte size.
 * They differ in the boolean passed and in where the IV comes from.
 */
package app.text;

public class BlockCipherFactory2 extends AbstractKeyedCipher {
  public BlockCipherFactory2() throws CryptoException {
    this.ivSizes = new KeySizeRange[] { new KeySizeRange(128, 128, 0) };
    this.keySizes = new KeySizeRange[] { new KeySizeRange(128, 256, 64) };
    this.keySizeRanges = new KeySizeRange[] { new KeySizeRange(8, 128, 8) };
    this.keyBits = 256;
    this.ivBits = 128;
    this.blockBits = 128;
    setKeySize(128);
  }

  @Override
  public IvCipher createCipher(byte[] keyData, byte[] blockData, byte[] additional) throws CryptoException {
    // this.keySize is passed as blockSize, so with the 128 set in the constructor,
    // CipherParams.blockSizeBytes becomes 16.
    return new CipherDecryptor(keyData, blockData, additional, this.keySize, this.blockBits);
  }

  /**
   * CipherEncryptor's parameters are ordered key, randomData, tag, additional, so authData lands
   * in the nonce field and tagData in the iv field.
   */
  @Override
  public IvCipher createCipherAad(byte[] keyData, byte[] blockData, byte[] authData, byte[] tagData)
      throws CryptoException { return new CipherEncryptor(keyData, blockData, authData, tagData, this.keySize, this.blockBits); }

  public class CipherParams {
    public byte[] salt = null;

    public byte[] key = null;

    public byte[] nonce = null;
    public byte[] iv = null;

    /**
     * Default byte size; both cipher constructors overwrite it with blockSize / 8.
     */
    public int blockSizeBytes = 12;
  }

  public class CipherDecryptor extends SessionBase implements IvCipher {

    public BlockCipherFactory2.CipherParams cipherParams = new CipherParams();
    public ByteAccumulator output = new ByteAccumulator();

    public CipherDecryptor(byte[] key, byte[] randomData, byte[] additional, int blockSize, int ivSizeBits) {
      super(randomData, 16, 16, 1, 1, ivSizeBits);
      this.finished = true;
      this.direct = true;
      BlockCipherFactory2.CipherParams cipherParams = this.cipherParams;
      cipherParams.salt = randomData;
      cipherParams.key = key;
      cipherParams.nonce = additional;
      cipherParams.blockSizeBytes = blockSize / 8;
    }

    @Override
    public void processBlock() throws Exception {}

    @Override
    public byte[] getIv() {
      return this.cipherParams.iv;
    }

    @Override
    public void setIv(byte[] iv) {
      this.cipherParams.iv = iv;
    }

    /**
     * Only accumulates input; output1 is never written, so every result comes from doFinal.
     */
    @Override
    public void processDirect(byte[] input1, int input1Offset, int input1Len, byte[] output1, int output1Offset) throws Exception {
      this.output.write(input1, input1Offset, input1Len);
    }

    @Override
    public byte[] doFinal(byte[] input, int inputOffset, int inputlen) throws Exception {
      this.output.write(input, inputOffset, inputlen);
      CipherParams cipherUnit = this.cipherParams;
      // The IV is replaced by a zero-filled array of blockSizeBytes on every doFinal, so any value
      // given through setIv is discarded here.
      cipherUnit.iv = new byte[cipherUnit.blockSizeBytes];
      // ccmProcess receives the accumulator's backing buffer and its current size, and the
      // accumulated bytes are returned afterwards.
      CcmMode.ccmProcess(cipherUnit, this.output.buffer, 0, this.output.size, true);
      return this.output.toByteArray();
    }
  }

  public class CipherEncryptor extends CipherModeBase implements IvCipher {

    public BlockCipherFactory2.CipherParams cipherParams = new CipherParams();
    public ByteAccumulator output = new ByteAccumulator();

    public CipherEncryptor(byte[] key, byte[] randomData, byte[] tag, byte[] additional, int blockSize, int ivSizeBits) {
      super(randomData, 16, 16, 1, 1, ivSizeBits);
      this.finished = true;
      this.direct = true;
      this.cipherParams.salt = randomData;
      this.cipherParams.key = key;
      this.cipherParams.nonce = tag;
      this.cipherParams.blockSizeBytes = blockSize / 8;
      // Unlike CipherDecryptor, the IV comes from the constructor, and doFinal keeps it.
      this.cipherParams.iv = additional;
    }

    @Override
    public void encryptBlock() throws Exception {}

    @Override
    public byte[] getIv() {
      return this.cipherParams.iv;
    }

    @Override
    public void setIv(byte[] iv) {
      this.cipherParams.iv = iv;
    }

    @Override
    public void processDirect(byte[] input1, int input1Offset, int input1Len, byte[] output1, int output1Offset) throws Exception {
      this.output.write(input1, input1Offset, input1Len);
    }

    @Override
    public byte[] doFinal(byte[] input, int inputOffset, int inputlen) throws Exception {
      this.output.write(input, inputOffset, inputlen);
      CcmMode.ccmProcess(this.cipherParams, this.output.buffer, 0, this.output.size, false);
      return this.output.toByteArray();
    }
  }

  /**
   * keyBits is 256, so the key is 32 random bytes.
   */
  @Override
  public void generateKey() throws CryptoException { setKey(RandomBytes.randomBytes(this.keyBits / 8)); }

  /**
   * IVs are generated as 11 random bytes.
   */
  @Override
  public void generateIv() throws CryptoException { setIv(RandomBytes.randomBytes(11)); }
}
