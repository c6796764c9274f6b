package app.text;

/**
 * A {@link CipherHandle} that holds a byte payload.
 */
public abstract class CipherHandleB extends CipherHandle {

    public byte[] data = new byte[0];

    /**
     * Stores a defensive copy of the supplied payload.
     */
    public void setData(byte[] newData) throws CryptoException {
        // A later change to the caller's array does not reach data; a null argument throws
        // NullPointerException.
        data = newData.clone();
    }

    public void reset() throws CryptoException {
        init();
    }
}
