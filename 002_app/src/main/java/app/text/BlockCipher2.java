package app.text;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wraps a JCE Cipher and KeyGenerator for the algorithm named at construction. The key, IV and
 * block sizes set in the constructor feed generateKey, generateIv and the encryptors built by
 * newEncryptor and newDecryptor.
 */
public class BlockCipher2 extends CipherSpec2 {

/**
 * Builds its JCE Cipher lazily on first use, so a bad transformation or provider name surfaces
 * from processBytes or doFinal rather than from this constructor.
 */
public class Encryptor extends SessionBase {

  public Cipher cipher;
  public byte[] key;
  public String algorithmName;
  public String transformation;
  public String providerName;

  public Encryptor(byte[] key, byte[] iv, int paddingScheme, int mode,
    int dataLength, String algorithm, String provider)
    throws CryptoException {
    super(iv, 16, 16, paddingScheme, mode, dataLength);
    cipher = null;
    algorithmName = algorithm;
    // The transformation is "algorithm/mode/padding", fixed once here. A number that modeName or
    // checkParameter does not know leaves that segment empty.
    transformation = MessageBuilder.newBuilderWith(
      algorithm, "/").append(modeName(paddingScheme)).
      append("/").append(checkParameter(mode,
      providerName)).toString();

    this.key = key;
    providerName = provider;
  }

  @Override
  public void processBlock() throws Exception {
    // Single-block processing is refused; all data must go through processBytes and doFinal.
    throw new CodecException(DecodeTable.decodeKey(311, 29, 69));
  }

  @Override
  public int processBytes(byte[] b, int off, int len,
    byte[] out, int outOff) throws Exception {

    initCipher();
    byte[] tmp = cipher.update(b, off, len);

    // Cipher.update returns null when the input only fills its internal buffer, so zero bytes are
    // reported as written.
    if (tmp == null) {
      return 0;
    }
    else {
      // out must have room for tmp.length bytes from outOff, or arraycopy throws
      // IndexOutOfBoundsException.
      System.arraycopy(tmp, 0, out, outOff, tmp.length);
      return tmp.length;
    }

  }

  @Override
  public byte[] doFinal(byte[] b, int off, int len) throws Exception {
    initCipher();
    // doFinal flushes buffered input and returns a new array; the Cipher is then reset to its
    // initialized state.
    return cipher.doFinal(b, off, len);
  }

  public final void initCipher() throws Exception {

    // Runs once. Later calls reuse the same Cipher with the key and IV given at construction.
    if (cipher != null) {
      return;
    }

    // A null provider lets the JCE pick the highest-priority installed provider.
    if (providerName != null) {
      cipher = Cipher.getInstance(transformation, providerName);
    }
    else {
      cipher = Cipher.getInstance(transformation);
    }

    // mode 2 takes no IV
    cipher.init(Cipher.ENCRYPT_MODE,
      new SecretKeySpec(key, algorithmName),
      mode == 2 ? null : new IvParameterSpec(iv));

  }

}


public class Decryptor extends CipherModeBase {

  public Cipher cipher;
  public byte[] key;
  public String algorithmName;
  public String transformation;
  public String providerName;

  public Decryptor(byte[] key, byte[] iv, int dataLength, int paddingScheme,
    int scheme, String algorithm, String provider)
    throws CryptoException {
    super(iv, 16, 16, dataLength, paddingScheme, scheme);
    cipher = null;
    algorithmName = algorithm;
    transformation = MessageBuilder.newBuilderWith(
      algorithm, "/").append(modeName(dataLength)).
      append("/").append(checkParameter(paddingScheme,
      providerName)).toString();

    this.key = key;
    providerName = provider;
  }

  @Override
  public void encryptBlock() throws Exception {
    throw new CodecException(DecodeTable.decodeKey(340, 29, 121));
  }

  @Override
  public int processBytes(byte[] b, int off, int len,
    byte[] out, int outOff) throws Exception {

    initCipher();
    byte[] tmp = cipher.update(b, off, len);

    if (tmp == null) {
      return 0;
    }
    else {
      System.arraycopy(tmp, 0, out, outOff, tmp.length);
      return tmp.length;
    }

  }

  @Override
  public byte[] doFinal(byte[] b, int off, int len) throws Exception {
    initCipher();
    return cipher.doFinal(b, off, len);
  }

  public final void initCipher() throws Exception {

    if (cipher != null) {
      return;
    }

    if (providerName != null) {
      cipher = Cipher.getInstance(transformation, providerName);
    }
    else {
      cipher = Cipher.getInstance(transformation);
    }

    // mode 2 takes no IV
    cipher.init(Cipher.DECRYPT_MODE,
      new SecretKeySpec(key, algorithmName),
      mode == 2 ? null : new IvParameterSpec(iv));

  }

}


  /**
   * Created on the first generateKey call and reused after that.
   */
  public KeyGenerator generator = null;
  public String algorithm;
  public String provider;

  public BlockCipher2(String algorithm, String provider) {
    // Names are compared in upper case; a name matching neither branch keeps the inherited
    // defaults.
    this.algorithm = algorithm.toUpperCase();
    this.provider = provider;

    if (this.algorithm.equals(DecodeTable.decodeKey(188, 3, 34))) {
      // Keys from 128 to 256 bits in 64-bit steps (128, 192, 256); the IV is fixed at 128 bits.
      keySizes = new KeySizeRange[] { new KeySizeRange(128, 256, 64)
      };
      ivSizes = new KeySizeRange[] { new KeySizeRange(128, 128, 0)
      };

      ivBits = 128;
      blockBits = 128;
      keyBits = 256;
      mode = 1;
      padding = 1;
    }
    else if (this.algorithm.equals(DecodeTable.decodeKey(191, 4, 10)) ||
      this.algorithm.equals(DecodeTable.decodeKey(195, 9, 112))) {
      // Both accepted aliases are replaced by one name before KeyGenerator or Cipher sees it.
      this.algorithm = DecodeTable.decodeKey(204, 6, 109);

      keySizes = new KeySizeRange[] {
        new KeySizeRange(128, 192, 64)
      };
      ivBits = 64;
      keyBits = 128;
      blockBits = 64;
    }

  }

  @Override
  public void generateKey() throws CryptoException {

    if (generator == null) {

      try {

        if (provider != null) {
          generator = KeyGenerator.getInstance(algorithm, provider);
        }
        else {
          generator = KeyGenerator.getInstance(algorithm);
        }

      }
      catch (Exception x) {
        // Lookup failures are rethrown carrying only the original message.
        throw new CryptoException(x.getMessage());
      }

      // Sized once; a keyBits change after the first call is not picked up.
      generator.init(keyBits);

    }

    setKey(generator.generateKey().getEncoded());
  }

  @Override
  public void generateIv() throws CryptoException {
    // ivBits / 8 bytes, e.g. 128 bits gives 16 bytes and 64 bits gives 8.
    setIv(SecureRandomSource.randomBytes(ivBits / 8));
  }

  @Override
  public BlockEncryptor newEncryptor(byte[] key, byte[] iv)
    throws CryptoException {
    return new Encryptor(key, iv, mode,
      padding, blockBits, algorithm, provider);
  }

  @Override
  public BlockEncryptor newDecryptor(byte[] key, byte[] iv)
    throws CryptoException {
    return new Decryptor(key, iv, mode,
      padding, blockBits, algorithm, provider);
  }

  /**
   * Maps mode numbers 1 to 6 to a transformation segment; any other value gives an empty string.
   */
  public static String modeName(int mode) {
    String s;

    switch (mode) {
    case 1:
      s = DecodeTable.decodeKey(210, 3, 10);
      break;
    case 2:
      s = DecodeTable.decodeKey(213, 3, 95);
      break;
    case 3:
      s = DecodeTable.decodeKey(216, 3, 39);
      break;
    case 4:
      s = DecodeTable.decodeKey(219, 3, 46);
      break;
    case 5:
      s = DecodeTable.decodeKey(222, 3, 71);
      break;
    case 6:
      s = DecodeTable.decodeKey(225, 3, 48);
      break;
    default:
      s = "";
    }

    return s;
  }

  /**
   * Number 2 picks a different name depending on whether a provider is named. Number 3 always
   * throws CryptoException.
   */
  public static String checkParameter(int mode, String provider)
  throws CryptoException {
    String s;

    switch (mode) {
    case 1:
      s = DecodeTable.decodeKey(228, 9, 97);
      break;
    case 2:
      if (provider == null) {
        s =
          DecodeTable.decodeKey(237, 12, 82);
      }
      else {
        s =
          DecodeTable.decodeKey(249, 12, 59);
      }
      break;
    case 3:
      throw
        new CryptoException(DecodeTable.decodeKey(290, 21, 127));
    case 4:
      s = DecodeTable.decodeKey(278, 12, 69);
      break;
    case 5:
      s = DecodeTable.decodeKey(261, 17, 17);
      break;
    default:
      s = "";
    }

    return s;
  }

}
