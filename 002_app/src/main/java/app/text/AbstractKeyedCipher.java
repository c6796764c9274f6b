/*
 * Keeps the key size, IV, additional data and a seed, and passes them to the subclass factories
 * createCipher and createCipherAad. The no-argument encryptor first calls generateKey when no seed
 * is set, then uses createCipher. The no-argument decryptor uses createCipherAad with the stored
 * additional data. The two-argument forms take the seed and session key from the caller and pair
 * the factories the other way round. setKey stores a copy into seed, and setNonce stores a copy
 * into key.
 */
package app.text;

public abstract class AbstractKeyedCipher extends CipherSpec {
    public int keySize;
    public KeySizeRange[] keySizeRanges = null;
    public byte[] iv = new byte[0];
    public byte[] additionalData = new byte[0];
    public byte[] seed;

    static {
        StringPool.buildString(0, 7, 54);
        StringPool.buildString(7, 17, 48);
        StringPool.buildString(24, 7, 53);
    }

    public abstract IvCipher createCipher(byte[] seed, byte[] key, byte[] iv) throws CryptoException;

    public abstract IvCipher createCipherAad(byte[] seed, byte[] key, byte[] iv, byte[] aad) throws CryptoException;

    @Override
    public BlockEncryptor createEncryptor() throws CryptoException {
        if (this.seed == null) {
            generateKey();
        }
        return createCipher(this.seed, this.key, this.iv);
    }

    @Override
    public BlockEncryptor createDecryptor() throws CryptoException {
        return createCipherAad(this.seed, this.key, this.iv, this.additionalData);
    }

    @Override
    public BlockEncryptor createEncryptor(byte[] seed, byte[] sessionKey) throws CryptoException {
        return createCipherAad(seed, sessionKey, this.iv, this.additionalData);
    }

    @Override
    public BlockEncryptor createDecryptor(byte[] seed, byte[] sessionKey) throws CryptoException {
        return createCipher(seed, sessionKey, this.iv);
    }

    public void setIv(byte[] iv) {
        this.iv = (byte[]) iv.clone();
    }

    /**
     * Zero is accepted without looking at any range. Any other size is accepted only if some range
     * reaches it by stepping from minSize by increment up to maxSize. For a range 128..256 step
     * 64, 192 passes and 160 throws CryptoException. keySizeRanges must be set before a non-zero
     * size is given.
     */
    public void setKeySize(int keySize) throws CryptoException {
        boolean supported = true;
        if (keySize != 0) {
            supported = false;
            int i = 0;
            while (true) {
                if (i >= this.keySizeRanges.length) {
                    break;
                }
                int k = this.keySizeRanges[i].minSize;
                while (true) {
                    if (k > this.keySizeRanges[i].maxSize) {
                        i++;
                        break;
                    } else if (k == keySize) {
                        supported = true;
                        break;
                    } else {
                        k += this.keySizeRanges[i].increment;
                    }
                }
                if (supported) {
                    break;
                }
            }
            if (!supported) {
                throw new CryptoException(StringPool.buildString(31, 24, 107));
            }
        }
        this.keySize = keySize;
    }

    @Override
    public void setKey(byte[] key) {
        this.seed = (byte[]) key.clone();
    }

    public boolean setNonce(byte[] key) {
        // The length is tested in bits, so a 16-byte array is checked as 128. On rejection it
        // returns false and the previous key stays.
        if (isValidLength(key.length * 8)) {
            this.key = (byte[]) key.clone();
            return true;
        }
        return false;
    }

    public boolean isValidLength(int len) {
        return true;
    }
}
