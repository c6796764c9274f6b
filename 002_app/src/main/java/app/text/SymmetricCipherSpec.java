package app.text;

public class SymmetricCipherSpec extends CipherSpec {

    /** Message counter passed to the created ciphers */
    public long messageCount = 0;

    /** Number of rounds passed to the created ciphers */
    public int rounds = 0;

    /** Initial block counter passed to the created ciphers */
    public int initialCounter = 1;

    public SymmetricCipherSpec() {
        keySizes = new KeySizeRange[]{new KeySizeRange(128, 256, 128)};
        ivSizes = new KeySizeRange[]{new KeySizeRange(512, 512, 0)};
        blockBits = 512;
        ivBits = 512;
        keyBits = 256;
        this.rounds = 20;
        padding = 1;
    }

    /** Sets the number of rounds; valid arguments are 8, 12 or 20. */
    public void setRounds(int rounds) throws CryptoException {
        if (rounds == 8 || rounds == 12 || rounds == 20)
            this.rounds = rounds;
        else
            throw new CryptoException(StringDecoder.xorDecode("", 0, 42, 84));
    }

    /**
     * Sets the symmetric encryption key.
     *
     * @param key an array holding the key
     */
    @Override
    public void setIv(byte[] key) {
        iv = (byte[]) key.clone();
    }

    /**
     * Generates a random encryption key.
     */
    @Override
    public void generateKey() throws CryptoException {
        setKey(RandomBytes.randomBytes(keyBits / 8));
    }

    /**
     * Generates a random initialization vector.
     */
    @Override
    public void generateIv() throws CryptoException {
        setIv(RandomBytes.randomBytes(ivBits / 8));
    }

    /**
     * Creates a BlockEncryptor using the given key and iv.
     */
    @Override
    public BlockEncryptor createEncryptor(byte[] key, byte[] iv) throws CryptoException {
        return new CipherSession(key, iv, mode, padding, messageCount, rounds, initialCounter);
    }

    /**
     * Creates a BlockEncryptor using the given key and iv.
     */
    @Override
    public BlockEncryptor createDecryptor(byte[] key, byte[] iv) throws CryptoException {
        return new CipherSession(key, iv, mode, padding, messageCount, rounds, initialCounter);
    }
}
