/*
 * Describes a cipher with keys of 128 to 256 bits in 8-bit steps and a fixed 128-bit IV and block,
 * builds the Cbc encryptor and decryptor objects from a key and IV, and generates random keys of
 * 256 bits and IVs of 128 bits.
 */
package app.text;

public class AesCipherSpec3 extends CipherSpec {
    public AesCipherSpec3() {
        this.keySizes = new KeySizeRange[] {
                new KeySizeRange(128, 256, 8)
        };
        this.ivSizes = new KeySizeRange[]{
                new KeySizeRange(128, 128, 0)
        };
        this.ivBits = 128;
        this.blockBits = 128;
        this.keyBits = 256;
        this.mode = 1;
        this.padding = 1;
    }
    @Override
    public BlockEncryptor createEncryptor(byte[] keyBits, byte[] iv) throws CryptoException {
        return new CbcEncryptor(keyBits, iv, this.mode, this.padding, this.blockBits);
    }
    @Override
    public BlockEncryptor createDecryptor(byte[] keyBits, byte[] iv) throws CryptoException {
        return new CbcDecryptor(keyBits, iv, this.mode, this.padding, this.blockBits);
    }
    @Override
    public void generateKey() throws CryptoException {
        // keyBits counts bits, so 256 / 8 asks for a 32-byte random key, which goes straight to
        // the superclass setter.
        super.setKey(RandomBytes.randomBytes(this.keyBits / 8));
    }
    @Override
    public void generateIv() throws CryptoException {
        // 128 / 8 gives a 16-byte random IV.
        this.setIv(RandomBytes.randomBytes(this.ivBits / 8));
    }
    @Override
    public void setKey(byte[] bits) throws CryptoException {
        super.setKey(bits);
    }
}
