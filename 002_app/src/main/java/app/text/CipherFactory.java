package app.text;

public class CipherFactory extends CipherBase {
    
    public CipherFactory() {
        super();
        this.validKeySizes = new KeySizeRange[] {new KeySizeRange(128, 256, 64)};
        this.validBlockSizes = new KeySizeRange[] {new KeySizeRange(128, 128, 0)};
        this.blockBits = 128;
        this.ivBits = 128;
        this.keyBits = 256;
        this.mode = 1;
        this.padding = 1;
    }

    @Override
    public void generateKey() throws SslException2 {
        setKey(CipherUtil.randomBytes(this.keyBits / 8));
    }

    @Override
    public void generateIv() throws SslException2 {
        setIv(CipherUtil.randomBytes(this.blockBits / 8));
    }

    @Override
    public StreamCipher createEncryptor(byte[] bytes, byte[] bytes2) throws SslException2 {
        if (this.mode == 7) {
            return new ExtraInfo(bytes, false);
        } else {
            return new StreamTransformer(bytes, bytes2, this.mode, this.padding, this.ivBits);
        }
    }

    @Override
    public StreamCipher createDecryptor(byte[] bytes, byte[] bytes2) throws SslException2 {
        if (this.mode == 7) {
            return new ExtraInfo(bytes, true);
        } else {
            return new RoundKeyCipher(bytes, bytes2, this.mode, this.padding, this.ivBits);
        }
    }   
}
