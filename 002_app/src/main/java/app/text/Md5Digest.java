package app.text;

import java.security.MessageDigest;

/** MD5 (RFC 1321), handed on to java.security. */
public class Md5Digest extends CipherHandle {
    public MessageDigest digest;

    public Md5Digest() throws CryptoException {
        this("MD5", 128);
    }

    public Md5Digest(String algorithm, int bits) throws CryptoException {
        try {
            this.digest = MessageDigest.getInstance(algorithm);
        } catch (Exception e) {
            throw new CryptoException(e.getMessage());
        }
        this.mode = bits;
    }

    @Override
    public void init() {
        digest.reset();
    }

    @Override
    public void update(byte[] data, int offset, int length) {
        if (data == null) {
            throw new NullArgumentException("data");
        }
        digest.update(data, offset, length);
    }

    @Override
    public byte[] finish() {
        this.output = digest.digest();
        return output;
    }
}
