package app.text;

public class AesCipherSpec
    extends CipherBase {
    public AesCipherSpec() {
        super();
        this.encryptionKeySizes = new KeySizeRange[]{new KeySizeRange(128, 256, 64)};
        this.macKeySizes = new KeySizeRange[]{new KeySizeRange(128, 256, 64)};
        this.macKeyBits = 128;
        this.blockBits = 128;
        this.encryptionKeyBits = 256;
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
        return new DualTableCipher(pKey,
            pIv,
            this.modeParam,
            this.paddingParam,
            this.macKeyBits / 8,
            this.blockBits);
    }

    public StreamCipher createDecryptor(byte[] pKey, byte[] pIv) throws
                                                                 SslException2 {
        return new TableCipherStream(pKey,
            pIv,
            this.modeParam,
            this.paddingParam,
            this.macKeyBits / 8,
            this.blockBits);
    }
}
