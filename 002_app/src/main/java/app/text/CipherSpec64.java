package app.text;

public class CipherSpec64
    extends CipherBase {
    public CipherSpec64() {
        super();
        var minKeyBits = ConfigStore.strict ? 8 : 112;
        this.encryptionKeySizes = new KeySizeRange[]{
            new KeySizeRange(minKeyBits, 128, 8)
        };
        this.macKeySizes = new KeySizeRange[]{new KeySizeRange(64, 64, 0)};
        this.macKeyBits = 64;
        this.blockBits = 64;
        this.encryptionKeyBits = 64;
        this.modeParam = 1;
        this.paddingParam = 1;
    }

    public void generateEncryptionKey() throws SslException2 {
        this.setEncryptionKey(CipherUtil.randomBytes(this.encryptionKeyBits / 8));
    }

    public void generateMacKey() throws SslException2 {
        this.setMacKey(CipherUtil.randomBytes(this.macKeyBits / 8));
    }

    public StreamCipher createEncryptor(byte[] pKey, byte[] pIv) throws
                                                                 SslException2 {
        return new BlockEngine(pKey,
                    pIv,
                    this.modeParam,
                    this.paddingParam,
                    this.blockBits);
    }

    public StreamCipher createDecryptor(byte[] pKey, byte[] pIv) throws
                                                                 SslException2 {
        return new WordCipherStream(pKey,
                    pIv,
                    this.modeParam,
                    this.paddingParam,
                    this.blockBits);
    }
}
