/*
 * Describes one fixed cipher setup with a 256-bit key, a 512-bit IV and block, and padding setting
 * 1. It builds GcmCipher objects for both directions from the key, IV, mode, padding and nonce.
 */
package app.text;

public class CipherSpec extends CipherBase {
    public long nonce = 0;

    public CipherSpec() {
        this.keySizes = new KeySizeRange[]{new KeySizeRange(256, 256, 0)};
        this.ivSizes = new KeySizeRange[]{new KeySizeRange(512, 512, 0)};
        this.ivBits = 512;
        this.blockBits = 512;
        this.keyBits = 256;
        this.padding = 1;
    }

    @Override
    public void setIv(byte[] bArr) {
        // Stores a copy of the array, so later changes to the caller's array do not alter the IV.
        this.iv = (byte[]) bArr.clone();
    }

    @Override
    public void generateKey() throws CryptoException {
        // keyBits / 8 gives 32 random bytes for the 256-bit key.
        setKey(RandomBytes.randomBytes(this.keyBits / 8));
    }

    @Override
    public void generateIv() throws CryptoException {
        // ivBits / 8 gives 64 random bytes.
        setIv(RandomBytes.randomBytes(this.ivBits / 8));
    }

    @Override
    public BlockEncryptor createEncryptor(byte[] bArr, byte[] bArr2) throws CryptoException {
        return new GcmCipher(bArr, bArr2, this.mode, this.padding, this.nonce);
    }

    @Override
    public BlockEncryptor createDecryptor(byte[] bArr, byte[] bArr2) throws CryptoException {
        // Built exactly like the encryptor; no direction is passed, so GcmCipher gets the same
        // arguments either way.
        return new GcmCipher(bArr, bArr2, this.mode, this.padding, this.nonce);
    }
}
