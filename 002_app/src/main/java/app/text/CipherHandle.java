/*
 * Base for incremental byte processors whose subclasses supply init, update and finish, while the
 * methods here drive them. processAll, processRange and processStream each call init, feed data
 * through update, store finish's result in output and return a clone of it. processBytes and
 * doFinal also feed update, but they hand back the input bytes unchanged; doFinal leaves the
 * finished result only in output. output is shared state that each finishing call overwrites.
 */
package app.text;

import java.io.IOException;
import java.io.InputStream;

public abstract class CipherHandle implements BlockEncryptor {
    public static final String label;
    public static final String tag;
    public int mode = 0;
    public byte[] output = new byte[0];

    static {
        // The first four lookups are not stored.
        StringTable.decodeThird(0, 3, 13);
        StringTable.decodeThird(3, 4, 112);
        StringTable.decodeThird(7, 6, 123);
        StringTable.decodeThird(13, 6, 105);
        label = StringTable.decodeThird(19, 6, 32);
        tag = StringTable.decodeThird(25, 6, 47);
    }

    @Override
    public boolean isPadded() {
        return true;
    }

    @Override
    public int processBytes(byte[] input, int inOff, int len, byte[] output, int outOff) throws CryptoException {
        // Update sees the bytes first; the caller's buffer then gets a verbatim copy of the input,
        // so the return value is always len.
        update(input, inOff, len);
        if (output != null) {
            System.arraycopy(input, inOff, output, outOff, len);
        }
        return len;
    }

    @Override
    public byte[] doFinal(byte[] input, int offset, int length) throws CryptoException {
        update(input, offset, length);
        // The result of finish is kept only in output; the returned array is a copy of the input
        // range.
        this.output = finish();
        byte[] result = new byte[length];
        System.arraycopy(input, offset, result, 0, length);
        return result;
    }

    public abstract void init() throws CryptoException;

    public byte[] processAll(byte[] data) throws CryptoException {
        return processRange(data, 0, data.length);
    }

    public byte[] processRange(byte[] buf, int offset, int len) throws CryptoException {
        // init runs first, so every call starts from fresh state; the clone means changing the
        // returned array leaves output intact.
        init();
        update(buf, offset, len);
        this.output = finish();
        return (byte[]) this.output.clone();
    }

    public byte[] processStream(InputStream in) throws CryptoException, IOException {
        init();
        byte[] chunk = new byte[32768];
        int read;
        // Reads in 32768-byte chunks and passes only the count actually read to update; the loop
        // ends when read returns zero or less.
        while ((read = in.read(chunk, 0, chunk.length)) > 0) {
            update(chunk, 0, read);
        }
        this.output = finish();
        return (byte[]) this.output.clone();
    }

    public abstract void update(byte[] data, int offset, int length) throws CryptoException;

    public abstract byte[] finish() throws CryptoException;
}
