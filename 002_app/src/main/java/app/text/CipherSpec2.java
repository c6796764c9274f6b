/*
 * Holds cipher parameters (bit sizes, mode, padding, key and IV bytes) and checks requested key
 * and IV sizes against lists of allowed ranges before storing them. Subclasses supply key and IV
 * generation and build the encryptor objects. createEncryptor first fills in a missing key or IV,
 * while createDecryptor passes on whatever is stored.
 */
package app.text;

public abstract class CipherSpec2
{
    public int ivBits;
    public int keyBits;          //In bits.
    public int blockBits;
    public int mode;
    public int padding;

    public byte[] iv;
    public byte[] key;

    public KeySizeRange[] keySizes;
    public KeySizeRange[] ivSizes;
    
    public CipherSpec2() {
        this.iv = null;
        this.key = null;
    }
    
    /**
     * Accepts len if one of keySizes reaches it by stepping from minSize by increment up to
     * maxSize. For example, a range of 128..256 with step 64 accepts 128, 192 or 256. Any other
     * value throws and leaves keyBits unchanged.
     */
    public void setDataLength(final int len) 
            throws CryptoException
    {
        boolean lengthOk = false;
        outer:
        for (int i = 0; i < this.keySizes.length; ++i) {
            final KeySizeRange range = this.keySizes[i];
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
            throw new CryptoException(StringDecoder.decodeKey(0, 41, 120));
        }
        this.keyBits = len;
    }
    
    public void setBlockSize(final int len) 
            throws CryptoException
    {
        boolean lengthOk = false;
        outer:
        for (int i = 0; i < this.keySizes.length; ++i) {
            final KeySizeRange range = this.ivSizes[i];
            // A non-positive increment means that only the two end values, minSize and maxSize,
            // are accepted.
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
            throw new CryptoException(StringDecoder.decodeKey(41, 43, 24));
        }
        this.ivBits = len;
    }
    
    public void setFeedbackSize(final int len) 
    {
        this.blockBits = len;
    }
    
    public void setIv(final byte[] iv) 
    {
        // setFeedbackSize also writes blockBits, so whichever of the two runs last decides its
        // value.
        this.blockBits = iv.length * 8;
        this.iv = iv.clone();
    }
    
    public void setKey(final byte[] key) 
            throws CryptoException
    {
        // The bit length is checked before the copy, so a key whose size is not listed (for
        // example 16 bytes, which is 128 bits) throws and the stored key stays as it was.
        this.setDataLength(key.length * 8);
        this.key = key.clone();
    }
    
    public abstract void generateKey() 
            throws CryptoException;
    
    public abstract void generateIv() 
            throws CryptoException;
    
    public BlockEncryptor createEncryptor() 
            throws CryptoException
    {
        // A key or IV that has not been set is generated on first use, so a later createDecryptor
        // sees the same values.
        if (this.key == null) {
            this.generateKey();
        }
        if (this.iv == null) {
            this.generateIv();
        }
        final BlockEncryptor c = this.newEncryptor(this.key, this.iv);
        return c;
    }
    
    public BlockEncryptor createDecryptor() 
            throws CryptoException
    {
        return this.newDecryptor(this.key, this.iv);
    }
    
    public abstract BlockEncryptor newEncryptor(byte[] p0, byte[] p1) 
            throws CryptoException;
    
    public abstract BlockEncryptor newDecryptor(byte[] p0, byte[] p1) 
            throws CryptoException;
}
