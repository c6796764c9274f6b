package app.text;

public class AesCipherSpec2 extends AbstractKeyedCipher {

  public long sequence = 0;
  public Boolean paddingEnabled = false;

  public AesCipherSpec2() throws CryptoException {
    ivSizes = new KeySizeRange[]{
        new KeySizeRange(128 ,128, 0)
    };
    keySizes = new KeySizeRange[]{
        new KeySizeRange(256 ,256, 0)
    };
    keySizeRanges = new KeySizeRange[]{
        new KeySizeRange(128 , 128 , 64)
    };
    keyBits = 256;
    ivBits = 128;
    blockBits = 128;
    paddingEnabled = false;
    setKeySize(128);
  }

  @Override
  public boolean isValidLength(int length){
    return length == 64 || length == 96;
  }

  @Override
  public void generateKey() throws CryptoException {
    setKey(RandomBytes.randomBytes(keyBits/8));
  }
  @Override
  public void generateIv() throws CryptoException {
    setNonce(RandomBytes.randomBytes(12));
  }

  @Override
  public IvCipher createCipher(byte[] key, byte[] iv, byte[] associatedData) throws CryptoException {
    return new Decryptor(key,iv,associatedData,keySize,sequence,paddingEnabled);
  }

  @Override
  public IvCipher createCipherAad(byte[] key, byte[] iv, byte[] associatedData, byte[] outIv) throws CryptoException {
    return new Encryptor(key, iv, associatedData, outIv, sequence,paddingEnabled);
  }

  public class Encryptor extends CipherModeBase implements IvCipher {

    public ChaCha20Poly1305 engine;

    public Encryptor(byte[] key, byte[] iv, byte[] associatedData, byte[] outIv, long sequence, boolean paddingEnabled) throws CryptoException {
      super(iv, 16, 16,1,1,16);
      this.engine = new ChaCha20Poly1305();
      finished = true;
      direct = true;
      engine.init(key,iv,associatedData,outIv,16,sequence,false);
      this.engine.finalized = paddingEnabled;
    }

    @Override
    public void initParams(byte[] key, byte[] iv, byte[] associatedData, int keySize) throws CryptoException {
      this.engine.reset(key, iv, associatedData, keySize);
    }
    @Override
    public void encryptBlock() throws Exception {
      blockBuf = this.engine.processChunk(blockBuf,false);
      this.engine.encrypting = false;
    }
    @Override
    public byte[] doFinal(byte[] data, int offset, int length) throws Exception {
      return this.engine.doFinal(data, offset, length);
    }
    @Override
    public byte[] getIv() {
      return this.engine.tag;
    }
    @Override
    public void setIv(byte[] iv) {
      this.engine.tag = iv;
    }
  }
  public class Decryptor extends SessionBase implements IvCipher  {

    public ChaCha20Poly1305 engine;

    public Decryptor(byte[] nonce, byte[] iv, byte[] associatedData, int keySize, long sequence, boolean paddingEnabled) throws CryptoException {
      super(iv, 16, 16,1,1,16);
      this.engine = new ChaCha20Poly1305();
      finished = true;
      direct = true;
      engine.init(nonce,iv,associatedData,null,keySize,sequence,true);
      this.engine.finalized = paddingEnabled;
    }

    @Override
    public void prepare(byte[] key , byte[] iv, int keySize) throws CryptoException {
      engine.reset(key, iv , null, keySize);
    }
    @Override
    public void processBlock() throws Exception {
      blockBuf = engine.processChunk(blockBuf,true);
      engine.encrypting = true;
    }
    @Override
    public byte[] doFinal(byte[] data, int offset, int length) throws Exception  {
      return engine.doFinal(data, offset, length);
    }
    @Override
    public byte[] getIv() {
      return engine.tag;
    }
    @Override
    public void setIv(byte[] iv) {
      throw new CodecException(StringDecoder.xorDecode("\u0002(&6:25`,/#\"$>i;2\"u 25\u007f", 0, 23, 80));
    }
  }
}
