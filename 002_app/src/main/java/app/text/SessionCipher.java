/*
 * Holds a CipherSuite2 created by init, together with a counter and a closed flag. init must run
 * before setIv or getBuffer, since both dereference cipherState.
 */
package app.text;

public class SessionCipher {
    public boolean closed = false;
    public long counter = 0L;
    public boolean encrypting = true;
    public int mode;
    public CipherSuite2 cipherState;

    public void init(int cipherMode) throws Exception {
        // The encrypting field is read here, so it must be set before init is called.
        cipherState = CipherSuite2.create(cipherMode, encrypting);
    }

    /**
     * Marks the cipher closed and restarts the counter, so the next nextCounter call returns 0.
     */
    public void reset() {
        this.closed = true;
        this.counter = 0L;
    }

    public boolean isClosed() {
        return closed;
    }

    public long nextCounter() {
        // Post-increment: the first call returns 0, the second returns 1.
        return this.counter++;
    }


    public void setIv(byte[] keyMaterial) throws CryptoException {
        CipherSuite2 impl = cipherState;
        RandomBytes.setKeyBytes(impl.keyParams, keyMaterial);
        impl.ivBytes = keyMaterial;
    }


    public byte[] getBuffer() {
        return cipherState.buffer;
    }
}
