package app.text;

/**
 * Cipher spec whose subclasses name their mode factories the other way round (as
 * AbstractKeyedCipher shows): createEncryptor(key, iv) makes the decrypting mode and
 * createDecryptor(key, iv) the encrypting one.
 */
public abstract class CipherBase extends CipherSpec2 {

    public abstract BlockEncryptor createEncryptor(byte[] key, byte[] iv) throws CryptoException;

    public abstract BlockEncryptor createDecryptor(byte[] key, byte[] iv) throws CryptoException;

    @Override
    public BlockEncryptor newEncryptor(byte[] key, byte[] iv) throws CryptoException {
        return createDecryptor(key, iv);
    }

    @Override
    public BlockEncryptor newDecryptor(byte[] key, byte[] iv) throws CryptoException {
        return createEncryptor(key, iv);
    }
}
