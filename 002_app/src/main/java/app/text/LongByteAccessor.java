/*
 * Abstract contract for reading and writing a long across a byte range.
 */
package app.text;

public abstract class LongByteAccessor {
    public abstract long readLong(byte[] buf, int offset, int length);

    public abstract void writeLong(long value, byte[] buf, int offset, int length);
}
