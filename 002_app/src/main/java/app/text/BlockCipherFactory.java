package app.text;

public class BlockCipherFactory extends CipherSpec {
    public int blockLength = 0;

    public BlockCipherFactory() {
        keySizeRanges = new KeySizeRange[]{new KeySizeRange(128, 128, 0)};
        blockSizeRanges = new KeySizeRange[]{new KeySizeRange(64, 64, 0)};
        blockLength = 64;
        blockSize = 64;
        dataLength = 64;
        keySize = 128;
        subMode = 1;
        flags = 1;
    }

    @Override
    public void generateKey() throws CryptoException {
        setKey(RandomBytes.randomBytes(keySize / 8));
    }

    @Override
    public void generateIv() throws CryptoException {
        setIv(RandomBytes.randomBytes(blockSize / 8));
    }

    @Override
    public BlockEncryptor createEncryptor(byte[] keyBytes, byte[] initialVector) throws CryptoException {
        return new XteaCipher2(keyBytes, initialVector, subMode, flags, blockLength, dataLength);
    }

    @Override
    public BlockEncryptor createDecryptor(byte[] keyBytes, byte[] initialVector) throws CryptoException {
        return new ArxBlockCipher(keyBytes, initialVector, subMode, flags, blockLength, dataLength);
    }
}
