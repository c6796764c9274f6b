/*
 * Describes a 64-bit block cipher with a fixed 128-bit key and 64-bit IV, makes random keys and
 * IVs of those sizes, and builds an XteaCipher2 encryptor or an ArxBlockCipher decryptor from the
 * stored mode, padding and block sizes.
 */
package app.text;

public class BlockCipherFactory extends CipherSpec {
    public int blockLength = 0;

    public BlockCipherFactory() {
        keySizes = new KeySizeRange[]{new KeySizeRange(128, 128, 0)};
        ivSizes = new KeySizeRange[]{new KeySizeRange(64, 64, 0)};
        blockLength = 64;
        ivBits = 64;
        blockBits = 64;
        keyBits = 128;
        mode = 1;
        padding = 1;
    }

    @Override
    public void generateKey() throws CryptoException {
        // keyBits is 128, so this draws 16 random bytes; generateIv draws 8.
        setKey(RandomBytes.randomBytes(keyBits / 8));
    }

    @Override
    public void generateIv() throws CryptoException {
        setIv(RandomBytes.randomBytes(ivBits / 8));
    }

    @Override
    public BlockEncryptor createEncryptor(byte[] keyBytes, byte[] initialVector) throws CryptoException {
        return new XteaCipher2(keyBytes, initialVector, mode, padding, blockLength, blockBits);
    }

    @Override
    public BlockEncryptor createDecryptor(byte[] keyBytes, byte[] initialVector) throws CryptoException {
        return new ArxBlockCipher(keyBytes, initialVector, mode, padding, blockLength, blockBits);
    }
}
