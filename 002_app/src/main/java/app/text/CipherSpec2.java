package app.text;

public abstract class CipherSpec2
{
    public int keySize;
    public int blockSize;          //In bits.
    public int dataLength;
    public int blockBytes;
    public int ivBytes;

    public byte[] iv;
    public byte[] key;

    public KeySizeRange[] keySizeRanges;
    public KeySizeRange[] blockSizeRanges;
    
    public CipherSpec2() {
        this.iv = null;
        this.key = null;
    }
    
    public void setDataLength(final int len) 
            throws SslException2
    {
        boolean lengthOk = false;
        outer:
        for (int i = 0; i < this.keySizeRanges.length; ++i) {
            final KeySizeRange range = this.keySizeRanges[i];
            for (int j = range.minSize; ; j += range.increment) {
                if (j == len) {
                    lengthOk = true;
                    break outer;
                }
                if (j == range.maxSize) {
                    break;
                }
            }
        }
        if (!lengthOk) {
            throw new SslException2(StringDecoder.decodeKey(0, 41, 120));
        }
        this.blockSize = len;
    }
    
    public void setBlockSize(final int len) 
            throws SslException2
    {
        boolean lengthOk = false;
        outer:
        for (int i = 0; i < this.keySizeRanges.length; ++i) {
            final KeySizeRange range = this.blockSizeRanges[i];
            if (range.increment > 0) {
                for (int j = range.minSize; j <= range.maxSize; j += range.increment) {
                    if (j == len) {
                        lengthOk = true;
                        break outer;
                    }
                }
            }
            else if (len == range.minSize || len == range.maxSize) {
                lengthOk = true;
                break;
            }
        }
        if (!lengthOk) {
            throw new SslException2(StringDecoder.decodeKey(41, 43, 24));
        }
        this.keySize = len;
    }
    
    public void setKeySize(final int len) 
    {
        this.dataLength = len;
    }
    
    public void setIv(final byte[] iv) 
    {
        this.dataLength = iv.length * 8;
        this.iv = iv.clone();
    }
    
    public void setKey(final byte[] key) 
            throws SslException2
    {
        this.setDataLength(key.length * 8);
        this.key = key.clone();
    }
    
    public abstract void generateKey() 
            throws SslException2;
    
    public abstract void generateIv() 
            throws SslException2;
    
    public StreamCipher createEncryptor() 
            throws SslException2
    {
        if (this.key == null) {
            this.generateKey();
        }
        if (this.iv == null) {
            this.generateIv();
        }
        final StreamCipher c = this.newEncryptor(this.key, this.iv);
        return c;
    }
    
    public StreamCipher createDecryptor() 
            throws SslException2
    {
        return this.newDecryptor(this.key, this.iv);
    }
    
    public abstract StreamCipher newEncryptor(byte[] p0, byte[] p1) 
            throws SslException2;
    
    public abstract StreamCipher newDecryptor(byte[] p0, byte[] p1) 
            throws SslException2;
}
