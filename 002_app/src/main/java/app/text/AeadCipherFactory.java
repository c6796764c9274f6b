/*
 * Builds AES-based authenticated ciphers. The factory fixes its size ranges and defaults, makes
 * 32-byte random keys and 12-byte random nonces, and passes key, a second byte array, nonce and
 * its current keySize to a new AeadEncryptor, or with an expected tag to a new AeadDecryptor. Each
 * inner class expands the key into its own 64-int table. Before the first data it feeds the second
 * array and the nonce into GcmCore, then streams bytes through GcmCore. The encryptor keeps the
 * computed tag for getIv, and the decryptor checks the stored tag before it returns plaintext.
 */
package app.text;

/** Factory that produces AEAD-mode symmetric ciphers. */
public class AeadCipherFactory extends AbstractKeyedCipher {

  public AeadCipherFactory() throws CryptoException {
    this.ivSizes = (new KeySizeRange[]{new KeySizeRange(128, 128, 0)});
    this.keySizes = (new KeySizeRange[]{new KeySizeRange(128, 256, 8)});
    this.keySizeRanges = (new KeySizeRange[]{new KeySizeRange(96, 128, 8)});
    // keyBits drives generateKey: 256 / 8 gives a 32-byte random key.
    this.keyBits = 256;
    this.ivBits = 128;
    this.blockBits = 128;
    // keySize (96 here) is what createCipher and createCipherAad hand on, and both inner classes
    // store it as tagBits, so 96 means a 12-byte tag.
    setKeySize(96);
  }

  /** Generate random AEAD key. */
  @Override
  public void generateKey() throws CryptoException {
    setKey(RandomBytes.randomBytes(this.keyBits / 8));
  }

  /** Generate random AEAD nonce (12 bytes). */
  @Override
  public void generateIv() throws CryptoException {
    setNonce(RandomBytes.randomBytes(12));
  }

  /** Create AEAD cipher instance. @return IvCipher instance */
  @Override
  public IvCipher createCipher(byte[] key, byte[] keySchedule, byte[] nonce) throws CryptoException {
    // Each call builds a new encryptor with its own CipherParameters, so no GCM state is shared
    // between ciphers.
    return new AeadEncryptor(key, keySchedule, nonce, this.keySize, this.blockBits);
  }

  /** Create AEAD decryptor that verifies the given tag. @return IvCipher instance */
  @Override
  public IvCipher createCipherAad(byte[] key, byte[] keySchedule, byte[] nonce, byte[] authTag) throws CryptoException {
    // authTag becomes the tag doFinal compares against, and its length must equal keySize / 8.
    return new AeadDecryptor(key, keySchedule, nonce, authTag, this.keySize, this.blockBits);
  }


  /**
   * Decrypts and authenticates in one pass: doFinal compares the stored tag with the one GcmCore
   * computes before any plaintext is returned.
   */
  public class AeadDecryptor extends CipherModeBase implements IvCipher {
    public CipherParameters state = new CipherParameters();
    public byte[] key = null;
    public byte[] nonce = null;
    public byte[] tag = null;
    public int tagBits = 96;

    public AeadDecryptor(final byte[] keyMaterial, final byte[] h, final byte[] nonce, final byte[] t, final int nBits, final int tBits) throws CryptoException {
      super(h, 16, 16, 1, 1, tBits);
      this.finished = true;
      this.direct = true;
      CipherParameters s1 = this.state;
      s1.table = new int[64];
      // key holds the second argument, not keyMaterial, and that is what transform feeds to
      // GcmCore.updateAad; tagBits takes nBits, while tBits goes only to the base constructor.
      this.key = h;
      this.nonce = nonce;
      this.tag = t;
      this.tagBits = nBits;
      // Expands keyMaterial into state.table and records the returned value as tableIndex; the
      // second 64-int array is not kept.
      s1.tableIndex = AesBlockCipher.expandKey(keyMaterial, 0, keyMaterial.length, s1.table, new int[64]);
    }

    @Override
    public void initParams(byte[] h, byte[] nonce, byte[] t, int tBits) throws CryptoException {
      this.key = h;
      this.nonce = nonce;
      this.tag = t;
      this.tagBits = tBits;
    }

    @Override
    public void encryptBlock() throws Exception {
      this.blockBuf = transform(this.blockBuf);
    }

    public byte[] transform(byte[] h) throws Exception {
      CipherParameters s1 = this.state;
      // The setup runs whenever state.length is not 2, so the value GcmCore.init leaves there
      // decides whether later calls repeat the feed of key and nonce.
      if (s1.length != 2) {
        GcmCore.init(s1);
        GcmCore.updateAad(this.state, this.key);
        GcmCore.absorbCiphertext(this.state, this.nonce);
      }
      byte[] s = new byte[h.length];
      GcmCore.processBytes(this.state, s, h, false);
      return s;
    }

    /** Decrypt and verify ciphertext. */
    @Override
    public byte[] doFinal(byte[] h, int off, int len) throws Exception {
      if (off + len <= h.length) {
        // An empty stored tag is rejected up front unless tagBits is zero.
        if (this.tag.length <= 0 && this.tagBits != 0) {
          throw new CodecException(StringPool.formatTuple(116, 22, 51));
        }
        String s = StringPool.formatTuple(138, 38, 105);
        // The length must match exactly: with tagBits 96 the tag must be 12 bytes, otherwise the
        // same 2001 error as for a wrong tag is thrown.
        if (this.tagBits / 8 == this.tag.length) {
          byte[] out;
          byte[] c = out = new byte[len];
          System.arraycopy(h, off, out, 0, len);
          byte[] plain = transform(c);
          byte[] t = new byte[this.tag.length];
          byte[] tg;
          int diff = 0;
          GcmCore.doFinal(this.state, t);
          // The XOR of each pair of bytes is OR-ed in over the full tag with no early exit, so any
          // differing byte leaves diff nonzero.
          for (int i = 0; i < (tg = this.tag).length; i++) {
            diff |= t[i] ^ tg[i];
          }
          if (diff != 0) {
            throw new CodecException(2001, s);
          }
          // Plaintext leaves only after the tags match; on a mismatch it is discarded along with
          // the exception.
          return plain;
        }
        throw new CodecException(2001, s);
      }
      throw new Exception(StringPool.formatTuple(58, 58, 65));
    }

    @Override
    public byte[] getIv() {
      // For the decryptor, getIv and setIv read and write the expected tag, not the nonce.
      return this.tag;
    }

    @Override
    public void setIv(byte[] h) {
      this.tag = h;
    }
  }


  /**
   * Encrypts and produces a tag of tagBits / 8 bytes; getIv returns that tag after doFinal, and
   * setIv ignores its argument.
   */
  public class AeadEncryptor extends SessionBase implements IvCipher {
    public CipherParameters state = new CipherParameters();
    public byte[] key = null;
    public byte[] nonce = null;
    public int tagBits = 96;

    public AeadEncryptor(final byte[] keyMaterial, final byte[] h, final byte[] nonce, final int t, final int a) throws CryptoException {
      super(h, 16, 16, 1, 1, a);
      this.finished = true;
      this.direct = true;
      CipherParameters s1 = this.state;
      s1.table = new int[64];
      this.key = h;
      this.nonce = nonce;
      this.tagBits = t;
      s1.tableIndex = AesBlockCipher.expandKey(keyMaterial, 0, keyMaterial.length, s1.table, new int[64]);
    }

    @Override
    public void prepare(byte[] h, byte[] nonce, int t) throws CryptoException {
      this.key = h;
      this.nonce = nonce;
      this.tagBits = t;
    }

    @Override
    public void processBlock() throws Exception {
      this.blockBuf = transform(this.blockBuf);
    }

    public byte[] transform(byte[] h) throws Exception {
      CipherParameters s1 = this.state;
      if (s1.length != 2) {
        GcmCore.init(s1);
        GcmCore.updateAad(this.state, this.key);
        GcmCore.absorbCiphertext(this.state, this.nonce);
      }
      byte[] s = new byte[h.length];
      GcmCore.processBytes(this.state, h, s, true);
      return s;
    }

    /** Encrypt plaintext and compute the tag, kept in the cipher state. */
    @Override
    public byte[] doFinal(byte[] h, int off, int len) throws Exception {
      if (off + len <= h.length) {
        byte[] scratch = new byte[len];
        byte[] out;
        byte[] c = out = new byte[len];
        System.arraycopy(h, off, out, 0, len);
        byte[] s = transform(c);
        // With tagBits 96, the tag is 12 bytes, filled by GcmCore.doFinal after the data has
        // passed through transform.
        byte[] t = new byte[this.tagBits / 8];
        GcmCore.doFinal(this.state, t);
        // Kept in state.buffer so that getIv can return it after doFinal.
        this.state.buffer = t;
        return s;
      }
      throw new Exception(StringPool.formatTuple(0, 58, 106));
    }

    @Override
    public byte[] getIv() {
      return this.state.buffer;
    }

    @Override
    public void setIv(byte[] h) {
    }
  }
}
