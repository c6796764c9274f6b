package app.text;

/**
 * Uniform facade over {@link app.text.AsymmetricCrypto} and
 * {@link app.text.RsaEngine}. It keeps a reference to the active engine and
 * forwards init/encrypt/decrypt/verify calls to the matching backend; the
 * static {@link SdkStreamBase#secure} flag selects which one is in use.
 *
 * @see app.text.RsaEngine
 * @see app.text.SdkStreamBase
 */
public class EngineAdapter {

    /**
     * Every method casts this by the static secure flag: AsymmetricCrypto when set, RsaEngine
     * otherwise. An engine of the other class fails the cast.
     */
    public ProtocolHandler engine = null;

    /**
     * Construct the adapter around an engine. The int argument is not used.
     */
    public EngineAdapter(ProtocolHandler engine, int hashLen) {
        this.engine = engine;
    }

    /**
     * Returns the key size reported for the engine.
     */
    public int getStatus() {
        try {
            return RandomBytes.getKeySize(engine);
        } catch (CryptoException e) {
            // The checked CryptoException is rethrown as a CodecException.
            throw new CodecException(e);
        }
    }

    /**
     * Release transient key parts, leaving the engine ready for GC.
     */
    public void reset() {
        // secure is static and read on each call, so it must have the same value here as at init,
        // or the other cast is taken.
        if (SdkStreamBase.secure) {
            AsymmetricCrypto aes = (AsymmetricCrypto) engine;
            aes.privateKey = null;
            aes.publicKey = null;
        } else {
            RsaEngine rsa = (RsaEngine) engine;
            rsa.modulus = null;
            rsa.publicExponent = null;
            rsa.privateExponent = null;
            rsa.primeP = null;
            rsa.primeQ = null;
            rsa.crtCoefficient = null;
            rsa.primeExponentP = null;
            rsa.primeExponentQ = null;
        }
    }

    /**
     * Initialization with key parts.
     *
     * @param parts Working key parts for this engine.
     */
    public void init(RsaKeyParts parts)
            throws CryptoException {
        if (SdkStreamBase.secure) {
            AsymmetricCrypto aes = (AsymmetricCrypto) engine;
            aes.loadKey(parts);
        } else {
            RsaEngine rsa = (RsaEngine) engine;
            rsa.setKey(parts);
        }
    }

    /**
     * Encryption.
     */
    public byte[] encrypt(byte[] data, boolean isPublic, byte[] key, Object algo, String useTrailer)
            throws CryptoException {
        if (SdkStreamBase.secure) {
            AsymmetricCrypto aes = (AsymmetricCrypto) engine;
            return aes.wrapKey(data, isPublic, key, algo, useTrailer);
        } else {
            RsaEngine rsa = (RsaEngine) engine;
            return rsa.encodeBlock(data, isPublic, key, algo, useTrailer);
        }
    }

    /**
     * Decryption.
     */
    public byte[] decrypt(byte[] data, boolean isPublic, byte[] key, Object algo, String useTrailer)
            throws CryptoException {
        if (SdkStreamBase.secure) {
            AsymmetricCrypto aes = (AsymmetricCrypto) engine;
            return aes.unwrapKey(data, isPublic, key, algo, useTrailer);
        } else {
            RsaEngine rsa = (RsaEngine) engine;
            return rsa.decodeBlock(data, isPublic, key, algo, useTrailer);
        }
    }

    /**
     * Verifies a signature with the active backend; the last two arguments
     * are only passed to the RsaEngine backend.
     *
     * @return True if verification succeeds.
     * @throws CryptoException on cryptographic error.
     */
    public boolean verify(byte[] bits, String salt, byte[] hash, boolean recover,
                          int expected, boolean name)
            throws CryptoException {
        if (SdkStreamBase.secure) {
            AsymmetricCrypto aes = (AsymmetricCrypto) engine;
            return aes.verifyMessage(bits, salt, hash, recover);
        } else {
            RsaEngine rsa = (RsaEngine) engine;
            return rsa.verifySignature(bits, salt, hash, recover, salt, expected, name);
        }
    }

}
