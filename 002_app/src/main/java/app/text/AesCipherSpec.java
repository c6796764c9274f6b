/*
 * Describes an AES-style block cipher setup. The constructor fixes the allowed key and IV size
 * ranges and the default sizes. The generate methods fill the key and IV with random bytes sized
 * from those defaults. The two factory methods pass the current mode, padding, IV byte length and
 * block size to separate encryptor and decryptor classes.
 */
package app.text;

public class AesCipherSpec
    extends CipherBase {
    public AesCipherSpec() {
        super();
        this.keySizes = new KeySizeRange[]{new KeySizeRange(128, 256, 64)};
        this.ivSizes = new KeySizeRange[]{new KeySizeRange(128, 256, 64)};
        this.ivBits = 128;
        this.blockBits = 128;
        this.keyBits = 256;
        this.mode = 1;
        this.padding = 1;
    }

    public void generateKey() throws CryptoException {
        // keyBits is 256, so this draws 32 random bytes; ivBits is 128, so generateIv draws 16.
        this.setKey(CipherUtil.randomBytes(this.keyBits / 8));
    }

    public void generateIv() throws CryptoException {
        this.setIv(CipherUtil.randomBytes(this.ivBits / 8));
    }

    public BlockEncryptor createEncryptor(byte[] pKey, byte[] pIv) throws
                                                                 CryptoException {
        return new DualTableCipher(pKey,
            pIv,
            this.mode,
            this.padding,
            this.ivBits / 8,
            this.blockBits);
    }

    public BlockEncryptor createDecryptor(byte[] pKey, byte[] pIv) throws
                                                                 CryptoException {
        return new TableCipherStream(pKey,
            pIv,
            this.mode,
            this.padding,
            this.ivBits / 8,
            this.blockBits);
    }
}
