/*
 * Describes one block cipher setup and builds its key, IV and transforms. The constructor fixes
 * the sizes, mode and padding, and the generate methods fill the key and IV with random bytes of
 * those sizes. The create methods return a NullTransform when mode is 7 and a CBC transform
 * otherwise.
 */
package app.text;

public class CipherFactory extends CipherSpec {
    
    public CipherFactory() {
        super();
        this.keySizes = new KeySizeRange[] {new KeySizeRange(128, 256, 64)};
        this.ivSizes = new KeySizeRange[] {new KeySizeRange(128, 128, 0)};
        this.blockBits = 128;
        this.ivBits = 128;
        this.keyBits = 256;
        this.mode = 1;
        this.padding = 1;
    }

    @Override
    public void generateKey() throws CryptoException {
        // With keyBits at 256, this asks for 32 random bytes.
        setKey(CipherUtil.randomBytes(this.keyBits / 8));
    }

    @Override
    public void generateIv() throws CryptoException {
        // The IV length follows blockBits, not ivBits: 128 / 8 gives 16 bytes.
        setIv(CipherUtil.randomBytes(this.blockBits / 8));
    }

    @Override
    public BlockEncryptor createEncryptor(byte[] bytes, byte[] bytes2) throws CryptoException {
        if (this.mode == 7) {
            return new NullTransform(bytes, false);
        } else {
            return new CbcEncryptor(bytes, bytes2, this.mode, this.padding, this.ivBits);
        }
    }

    @Override
    public BlockEncryptor createDecryptor(byte[] bytes, byte[] bytes2) throws CryptoException {
        if (this.mode == 7) {
            return new NullTransform(bytes, true);
        } else {
            return new CbcDecryptor(bytes, bytes2, this.mode, this.padding, this.ivBits);
        }
    }   
}
