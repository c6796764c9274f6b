/*
 * Describes a cipher setup with 64-bit blocks. It holds key and IV size ranges and default sizes,
 * generates random keys and IVs, and has factories that pass mode, padding and block size to
 * separate encryptor and decryptor classes.
 */
package app.text;

public class CipherSpec64
    extends CipherBase {
    public CipherSpec64() {
        super();
        // The smallest allowed key length depends on the global strict flag: 8 bits when it is
        // set, 112 when it is not.
        var minKeyBits = SdkStreamBase.strict ? 8 : 112;
        this.keySizes = new KeySizeRange[]{
            new KeySizeRange(minKeyBits, 128, 8)
        };
        this.ivSizes = new KeySizeRange[]{new KeySizeRange(64, 64, 0)};
        this.ivBits = 64;
        this.blockBits = 64;
        this.keyBits = 64;
        this.mode = 1;
        this.padding = 1;
    }

    public void generateKey() throws CryptoException {
        // keyBits and ivBits are both 64, so each generate call draws 8 random bytes.
        this.setKey(CipherUtil.randomBytes(this.keyBits / 8));
    }

    public void generateIv() throws CryptoException {
        this.setIv(CipherUtil.randomBytes(this.ivBits / 8));
    }

    public BlockEncryptor createEncryptor(byte[] pKey, byte[] pIv) throws
                                                                 CryptoException {
        return new BlockEngine(pKey,
                    pIv,
                    this.mode,
                    this.padding,
                    this.blockBits);
    }

    public BlockEncryptor createDecryptor(byte[] pKey, byte[] pIv) throws
                                                                 CryptoException {
        return new WordCipherStream(pKey,
                    pIv,
                    this.mode,
                    this.padding,
                    this.blockBits);
    }
}
